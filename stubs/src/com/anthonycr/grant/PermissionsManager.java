/*
 * A small stand-in replacing com.anthonycr.grant's PermissionsManager (the "grant" permissions
 * library, not served by any registry), over the platform permission calls. Permissions already
 * held (or any below API 23) give onGranted at once. Otherwise the missing ones are requested from
 * the activity; the app never forwards onRequestPermissionsResult, so the outcome is read when the
 * activity resumes after the system dialog: all granted gives onGranted, else onDenied with the
 * first refused permission.
 */
package com.anthonycr.grant;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class PermissionsManager {

	private static final int REQUEST_CODE = 0x6772;
	private static PermissionsManager mInstance = null;

	public static synchronized PermissionsManager getInstance() {
		if (mInstance == null) {
			mInstance = new PermissionsManager();
		}
		return mInstance;
	}

	public synchronized void requestPermissionsIfNecessaryForResult(final Activity activity, final String[] permissions,
			final PermissionsResultAction action) {
		final List<String> missing = missing(activity, permissions);
		if (missing.isEmpty()) {
			action.onGranted();
			return;
		}
		final Application application = activity.getApplication();
		application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityResumed(Activity resumed) {
				if (resumed != activity) {
					return;
				}
				application.unregisterActivityLifecycleCallbacks(this);
				List<String> refused = missing(activity, permissions);
				if (refused.isEmpty()) {
					action.onGranted();
				} else {
					action.onDenied(refused.get(0));
				}
			}

			@Override
			public void onActivityCreated(Activity a, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityStarted(Activity a) {
			}

			@Override
			public void onActivityPaused(Activity a) {
			}

			@Override
			public void onActivityStopped(Activity a) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity a, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity a) {
				if (a == activity) {
					application.unregisterActivityLifecycleCallbacks(this);
				}
			}
		});
		activity.requestPermissions(missing.toArray(new String[missing.size()]), REQUEST_CODE);
	}

	private static List<String> missing(Activity activity, String[] permissions) {
		List<String> missing = new ArrayList<String>();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return missing;
		}
		for (String permission : permissions) {
			if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
					&& !missing.contains(permission)) {
				missing.add(permission);
			}
		}
		return missing;
	}
}
