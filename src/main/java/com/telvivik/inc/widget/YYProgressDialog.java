/*
 * Shows a title-less spinner dialog fragment with a message: show puts the message in the
 * fragment's arguments and onCreateView reads it back into the message view.
 */
package com.telvivik.inc.widget;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvivik.inc.R;

/**
 * A spinner with a message, shown while something runs in the background.
 */
public class YYProgressDialog extends DialogFragment {

	private static final String KEY_MESSAGE = "message";

	/**
	 * Keeping the message in the arguments rather than a field lets a fragment the system
	 * rebuilds, as after rotation, still find it; the cancelable flag decides whether the dialog
	 * can be cancelled.
	 */
	public static YYProgressDialog show(Activity activity, String message, boolean cancelable) {
		YYProgressDialog dialog = new YYProgressDialog();
		Bundle args = new Bundle();
		args.putString(KEY_MESSAGE, message);
		dialog.setArguments(args);
		dialog.setCancelable(cancelable);
		dialog.setStyle(STYLE_NO_TITLE, 0);
		dialog.show(activity.getFragmentManager(), "YYProgressDialog");
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.yy_progress_dialog, container, false);
		((TextView) view.findViewById(R.id.ecp_progress_dialog_msg)).setText(getArguments().getString(KEY_MESSAGE));
		return view;
	}
}
