package com.telvivik.inc.application;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The application: the one instance the settings are kept through, the app language, and the
 * screens that exit() closes.
 */
public class MyApplication extends Application {

	private static MyApplication instance;

	private final List<Activity> activities = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static MyApplication getInstance() {
		return instance;
	}

	/**
	 * The app's texts are English, so its resources use English whatever the phone is set to.
	 */
	@SuppressWarnings("deprecation")
	public void setLanguage() {
		Resources resources = getResources();
		Configuration config = resources.getConfiguration();
		config.locale = Locale.ENGLISH;
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	/**
	 * Finishes every screen added with addActivity.
	 */
	public void exit() {
		for (Activity activity : activities) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activities.clear();
	}
}
