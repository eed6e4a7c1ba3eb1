/*
 * Prepares each test by granting the camera and audio permissions, driving MainActivity through
 * its lifecycle with Robolectric, then calling surfaceCreated on every callback registered on the
 * preview's fake surface holder so the camera can open. The controller, activity and default
 * preferences stay in fields for subclasses. Subclasses act on the screen through tap and
 * tapOption, which both drain the main looper afterwards so posted work has finished before a test
 * asserts. findByDescription is the lookup tapOption uses to find an option by its content
 * description.
 */
package com.fennoren.promanual;

import android.Manifest;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the device does: permissions granted, MainActivity through its lifecycle, the
 * preview surface created. Helpers tap what a user taps.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;
	protected SharedPreferences prefs;

	@Before
	public void startApp() {
		// Granted before the activity is built, so the grants hold from its first lifecycle
		// callback.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		// setup() runs create, start, post-create, resume and makes the activity visible in one
		// call.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Robolectric gives the SurfaceView a fake holder that never reports a surface, so its
		// callbacks are called by hand here.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.preview)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// Runs the work the surface callbacks posted, such as opening the camera, before any test
		// starts.
		idle();
	}

	/**
	 * Runs the tasks queued on the main looper that are due now.
	 */
	protected static void idle() {
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	protected void tap(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/**
	 * The view under root whose content description is the given text, or null.
	 */
	protected static View findByDescription(View root, String description) {
		// A null description is compared as an empty string, so contentEquals is never handed
		// null.
		if (description.contentEquals(root.getContentDescription() == null ? "" : root.getContentDescription())) {
			return root;
		}
		// The search is depth-first and checks the root before its children, so the first match in
		// layout order wins.
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findByDescription(group.getChildAt(i), description);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Taps the option with that description in the open popup container.
	 */
	protected void tapOption(int containerId, String description) {
		View option = findByDescription(activity.findViewById(containerId), description);
		// Fails with the missing description named, instead of a NullPointerException on the click
		// below.
		if (option == null) {
			throw new AssertionError("no option " + description);
		}
		option.performClick();
		idle();
	}
}
