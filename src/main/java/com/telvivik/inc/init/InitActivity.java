/*
 * Shows a splash layout, then after 1500 ms opens the main screen and finishes itself, so Back
 * does not return to the splash.
 */
package com.telvivik.inc.init;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.telvivik.inc.R;
import com.telvivik.inc.base.BaseActivity;
import com.telvivik.inc.main.MainActivity;

public class InitActivity extends BaseActivity {
	/**
	 * Created with the activity on the main thread, so the posted Runnable runs on the main thread
	 * too.
	 */
	private Handler mhand = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		layoutId = R.layout.activity_init;
		super.onCreate(savedInstanceState);
		mhand.postDelayed(new Runnable() {

			@Override
			public void run() {
				Intent main = new Intent(InitActivity.this, MainActivity.class);
				startActivity(main);
				InitActivity.this.finish();
			}
		}, 1500);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving the splash screen early cancels the pending opening of the main screen.
		mhand.removeCallbacksAndMessages(null);
	}

}
