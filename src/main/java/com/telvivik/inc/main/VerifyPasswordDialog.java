/*
 * Asks for the current password and hands the typed text to the host MainActivity through
 * onActivityResponse. The request code travels in the fragment arguments, and onCreateDialog
 * re-reads both the host and the code, so they hold after recreation. Only the OK button reports,
 * and closing the dialog any other way sends nothing.
 */
package com.telvivik.inc.main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.telvivik.inc.R;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class VerifyPasswordDialog extends DialogFragment {
    public static final String TAG = "VerifyPasswordDialog";
    /**
     * Extra key for the typed password in the result intent; classes in this package read the text
     * back with it.
     */
    static final String KEY_PASSWORD = "key.password";
    private MainActivity mTarget;
    private int mRequestCode;

    /**
     * Must be called before the dialog is shown. The request code is kept in the arguments, and
     * the target is the hosting screen, so both hold again after the system recreates the dialog.
     */
    public void setTargetActivity(MainActivity target, int requestCode) {
        mTarget = target;
        mRequestCode = requestCode;
        Bundle args = new Bundle();
        args.putInt("requestCode", requestCode);
        setArguments(args);
    }

    @SuppressLint("InflateParams")
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast means the dialog must be hosted by a MainActivity, and any other host fails
        // here with a ClassCastException.
        mTarget = (MainActivity) getActivity();
        // getArguments is null unless setTargetActivity ran first, in which case this line throws.
        mRequestCode = getArguments().getInt("requestCode");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.label_verify_password);
        final View contentView = LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_verify_password, null);
        builder.setView(contentView);

        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    EditText edit = (EditText) contentView.findViewById(R.id.edittext_current_password);
                    Intent intent = new Intent();
                    // The text is passed exactly as typed, including an empty string, with no
                    // check here.
                    intent.putExtra(KEY_PASSWORD, edit.getText().toString());
                    mTarget.onActivityResponse(mRequestCode, Activity.RESULT_OK, intent);
                    dismiss();
                }
        });
        return builder.create();
    }
}
