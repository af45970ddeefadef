/*
 * A rename dialog: it fills a text field with the stored name and, on OK, passes a non-empty new
 * name back to its host through onActivityResponse along with the request code it was given. The
 * host activity and the request code are read again in onCreateDialog rather than taken from the
 * fields set by setTargetActivity. The host must be a DealerSettingActivity, or the cast in
 * onCreateDialog throws a ClassCastException.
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
import com.telvivik.inc.application.ConfKeyValue;
import com.telvivik.inc.setting.DealerSettingActivity;
import com.telvivik.inc.utils.StringUtil;
import com.telvivik.inc.utils.ToastUtil;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ChangeNameDialog extends DialogFragment{
	/**
	 * Extra key under which the entered name is returned in the result Intent.
	 */
	public static final String KEY_NAME = "key.name";
	public static final String TAG = "ChangeNameDialog";

	private DealerSettingActivity mTarget;

	private int mRequestCode;

	/**
	 * Must be called before the dialog is shown. The request code is kept in the arguments, and
	 * the target is the hosting screen, so both hold again after the system recreates the dialog.
	 */
	public void setTargetActivity(final DealerSettingActivity target, final int requestCode) {
		mTarget = target;
		mRequestCode = requestCode;
		Bundle args = new Bundle();
		args.putInt("requestCode", requestCode);
		setArguments(args);
	}

	
	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A recreated fragment has lost both fields, so they are reloaded here from the current
		// host and the saved arguments.
		mTarget = (DealerSettingActivity) getActivity();
		mRequestCode = getArguments().getInt("requestCode");
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.label_change_name);
		final View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_change_name, null);
		builder.setView(contentView);
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				EditText edit = (EditText) contentView.findViewById(R.id.edittext_name);
				// Blank input only shows a toast and sends no result to the host.
				if(StringUtil.isEmpty(edit.getText().toString())){
					ToastUtil.showToast(mTarget, "Please Input New Name");
				}else {
					final Intent intent = new Intent();
					intent.putExtra(KEY_NAME, edit.getText().toString());
					mTarget.onActivityResponse(mRequestCode,Activity.RESULT_OK, intent);
					ChangeNameDialog.this.dismiss();
				}
			}
		});
		String oldname = ConfKeyValue.getBltName();
		EditText edit = (EditText) contentView.findViewById(R.id.edittext_name);
		edit.setText(oldname);
		// Puts the cursor after the old name, e.g. at position 6 for a six-letter name, so typing
		// appends to it.
		edit.setSelection(oldname.length());
		return builder.create();
	}

}
