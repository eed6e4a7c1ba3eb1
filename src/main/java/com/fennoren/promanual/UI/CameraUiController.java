/*
 * Drives the camera screen's on-screen controls: it turns views to follow the device's physical
 * orientation, shows and hides bars, panels and popups, rebuilds the ISO button row, refreshes
 * icons and labels from the default SharedPreferences and the preview, and maps hardware keys to
 * camera actions. Orientation flows from onOrientationChanged, which snaps the sensor angle to a
 * 90-degree step in deviceRotation, into refreshLayout and applyOrientation, which combine it with
 * the display rotation into uiRotation and push that to the preview and to each rotated view. The
 * visibility flags uiHidden, barsShown and controlsShown and the open flags popupOpen, sceneOpen
 * and expBracketOpen are shared state; updateBarVisibility, closePopupContainer and
 * closeScenePopups read and reset them. The update methods read the stored preferences, while the
 * ISO button listener and the volume-key handler write them.
 */
package com.fennoren.promanual.UI;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennoren.promanual.MainActivity;
import com.fennoren.promanual.PrefKeys;
import com.fennoren.promanual.R;
import com.fennoren.promanual.Preview.PreviewController;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Keeps only a reference to the activity and looks up its views by id on each call; the only view
 * list it keeps is isoButtons, built by showIsoPopup and read by updateIsoSelection.
 */
public class CameraUiController {

	// Map handed to PopupView when the ISO buttons are created
	private final Map<String, View> viewCache = new Hashtable<>();
	// Index of the ISO button selected when the current value has no own button, -1 if none
	private int selectedIsoIndex = -1;

	private final MainActivity activity;
	/**
	 * Loaded once in the constructor and replayed by openScenePopup: slide-down for the flash and
	 * timer popups, slide-right for the focus, white balance and color effect popups.
	 */
	Animation slideDownAnim, slideRightAnim;
	/**
	 * Buttons returned by PopupView.createButtonOptions for the latest ISO list; null until
	 * showIsoPopup has run, and replaced each time it runs.
	 */
	private List<View> isoButtons;

	// UI side preference
	private boolean uiOnRight = true;
	// Layout visibility states
	private boolean uiHidden;
	/**
	 * Both flags start true; updateBarVisibility shows the control buttons only when both are true
	 * and the panel views whenever barsShown is true.
	 */
	private boolean barsShown = true;
	private boolean controlsShown = true;
	// Device and UI rotation tracking
	public int deviceRotation, uiRotation;
	/**
	 * Set to true only around the refreshLayout call in onOrientationChanged, so rotateView
	 * animates from the current angle instead of jumping straight to the target.
	 */
	public boolean isRotating;

	// Panel visibility states
	private volatile boolean popupOpen, sceneOpen, expBracketOpen;

	/**
	 * Built lazily in openPopup; closePopupContainer clears popupOpen and then calls closePopup,
	 * which sets this to null, so each opening builds a fresh popup.
	 */
	private PopupView popupView;

	/**
	 * Built in openScenePopup with that call's title; closeScenePopups ends in closeScene, which
	 * sets this to null, so the next popup is built with its own title rather than reusing an old
	 * one.
	 */
	private PopupScene popupScene;

	// Pressed state of the volume keys
	private boolean volumeUpPressed, volumeDownPressed;

	/**
	 * Each view id here must already be in the activity's layout, since every lookup result is
	 * used without a null check.
	 */
	public CameraUiController(MainActivity activity) {
		this.activity = activity;
		slideDownAnim = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_down);
		slideRightAnim = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_right);
		tintSeekBars();
		hideGalleryBackground(R.id.gallery);
		dimButton(R.id.settings);
		dimButton(R.id.popup);
		dimButton(R.id.current_scene_mode2);
		dimButton(R.id.audio_control);
		dimButton(R.id.trash);
		dimButton(R.id.share);
	}

	// Applies a semi-transparent gray background to a button
	private void dimButton(int viewId) {
		ImageButton view = activity.findViewById(viewId);
		// Alpha 63 out of 255 keeps the gray backdrop at roughly a quarter opacity, so the icon
		// stays visible over the preview.
		view.setBackgroundColor(Color.argb(63, 63, 63, 63));
	}

	private void hideGalleryBackground(int viewId) {
		ImageView view = activity.findViewById(viewId);
		view.setBackgroundColor(Color.TRANSPARENT);
	}

	// Tints SeekBars with light colors (API 21+)
	private void tintSeekBars() {
		// setProgressTintList and setThumbTintList were added in API 21, so older devices keep the
		// default seekbar colors.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return;
		}
		ColorStateList progressTint = ColorStateList.valueOf(Color.argb(255, 240, 240, 240));
		ColorStateList thumbTint = ColorStateList.valueOf(Color.WHITE);
		SeekBar seekBar = activity.findViewById(R.id.zoom_seekbar);
		seekBar.setProgressTintList(progressTint);
		seekBar.setThumbTintList(thumbTint);
		seekBar = activity.findViewById(R.id.exposure_seekbar);
		seekBar.setProgressTintList(progressTint);
		seekBar.setThumbTintList(thumbTint);
		seekBar = activity.findViewById(R.id.iso_seekbar);
		seekBar.setProgressTintList(progressTint);
		seekBar.setThumbTintList(thumbTint);
	}

	// Retrieves the navigation bar height for the given orientation
	private int getNavBarHeight(Context c, int ori) {
		int result = 0;
		// The resource name is chosen by comparing ori with Configuration.ORIENTATION_PORTRAIT;
		// getIdentifier returns 0 when the platform has no such dimen, and then the height stays
		// 0.
		int resourceId = c.getResources().getIdentifier(Configuration.ORIENTATION_PORTRAIT == ori ? "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android");
		if (resourceId > 0) {
			result = c.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	// Rotate view with shortest-angle animation
	private void rotateView(View view, float degrees) {
		// Outside a rotation the view is set to the target first, so delta below becomes 0 and the
		// animation does not move it.
		if (!isRotating) {
			view.setRotation(degrees);
		}
		// Wrapping keeps the turn under about half a circle: from 0 to a target of 270 gives delta
		// 270, which becomes -90, a quarter turn back; from 270 to 0 gives -270, which becomes
		// +90. A delta of exactly 180 is kept as is.
		float delta = degrees - view.getRotation();
		if (delta > 181f) {
			delta -= 360f;
		} else if (delta < -181f) {
			delta += 360f;
		}
		view.animate().rotationBy(delta).setDuration(100).setInterpolator(new AccelerateDecelerateInterpolator()).start();
	}

	// Like rotateView, with a shorter animation
	private void rotateViewAdjusted(View view, float degrees) {
		// In both branches the view is aimed at degrees (mod 360). When not rotating, delta is 0.
		// When rotating, the wrapped delta lands on the same angle.
		if (!isRotating) {
			view.setRotation(degrees);
		}
		float delta = degrees - view.getRotation();
		if (delta > 181f) {
			delta -= 360f;
		} else if (delta < -181f) {
			delta += 360f;
		}
		Log.d("rotate_by", " " + delta);
		view.animate().rotationBy(delta).setDuration(10).setInterpolator(new AccelerateDecelerateInterpolator()).start();
	}

	// Re-applies layout/rotation to all UI elements
	public void refreshLayout() {
		// Passes false, so the full path runs: views are turned, the manual seekbars are resized
		// and the capture button is redrawn.
		applyOrientation(false);
	}

	public int getUiRotation() {
		return uiRotation;
	}

	// Rotates all views to match the device orientation and resizes the manual
	// control seekbars. When refreshingOnly is true only the rotation values are
	// updated.
	private void applyOrientation(boolean refreshingOnly) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
		// Read on each call, so a change of placement takes effect on the next refresh; any stored
		// value other than "ui_right" counts as left.
		uiOnRight = sharedPreferences.getString("preference_ui_placement", "ui_right").equals("ui_right");

		Display display = activity.getWindowManager().getDefaultDisplay();
		int rotation = display.getRotation();
		// Stays 0 if the display reports a value outside the four Surface constants.
		int degree = 0;
		switch (rotation) {
			case Surface.ROTATION_0:
				degree = 0;
				break;
			case Surface.ROTATION_90:
				degree = 90;
				break;
			case Surface.ROTATION_180:
				degree = 180;
				break;
			case Surface.ROTATION_270:
				degree = 270;
				break;
		}

		// The outer "360 - ... % 360" turns the sum into the angle that undoes it, and the last
		// % 360 folds 360 back to 0. The result is always a multiple of 90 in 0..270.
		// Worked example: display ROTATION_0 gives degree 0, and with deviceRotation 0 that is
		// (360 - 0) % 360 = 0, upright. Display ROTATION_0 with deviceRotation 90 gives
		// (360 - 90) % 360 = 270.
		uiRotation = (360 - (deviceRotation + degree) % 360) % 360;

		// The preview gets the same angle, to turn pictures and videos to match.
		activity.getPreview().setUiRotation(uiRotation);
		// These metrics feed only the debug log lines here and the height log further down; the
		// layout below does not use them.
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Log.d("display height = ", String.valueOf(metrics.heightPixels));
		Log.d("display width = ", String.valueOf(metrics.widthPixels));
		Log.d("NAVBAR HEIGH = ", String.valueOf(getNavBarHeight(activity, deviceRotation)));

		// Views that sit on top of popups (the popup containers, pager, trash and share) use
		// rotateViewAdjusted with its 10 ms animation; the rest use rotateView with 100 ms.
		if (!refreshingOnly) {
			// Rotate all UI elements
			View guiAnchor = activity.findViewById(R.id.gui_anchor);
			rotateView(guiAnchor, uiRotation);

			rotateView(activity.findViewById(R.id.gallery), uiRotation);
			rotateView(activity.findViewById(R.id.settings), uiRotation);

			rotateViewAdjusted(activity.findViewById(R.id.popup_scene_container), uiRotation);
			rotateViewAdjusted(activity.findViewById(R.id.popup_container), uiRotation);
			rotateViewAdjusted(activity.findViewById(R.id.popup_wrapped_container), uiRotation);
			rotateViewAdjusted(activity.findViewById(R.id.popup_exit_dialog), uiRotation);

			rotateView(activity.findViewById(R.id.switch_camera_layout), uiRotation);
			rotateView(activity.findViewById(R.id.current_flash), uiRotation);
			rotateView(activity.findViewById(R.id.ic_photo_mode), uiRotation);
			rotateView(activity.findViewById(R.id.audio_control), uiRotation);

			rotateView(activity.findViewById(R.id.txt_focus_auto), uiRotation);
			rotateView(activity.findViewById(R.id.img_infinite), uiRotation);

			// This density value is used only by the log line that follows; the seekbar sizing
			// further down reads the density again.
			final float scale = activity.getResources().getDisplayMetrics().density;

			Log.d("Height Display", String.valueOf(metrics.heightPixels / Math.round(scale) / 5));
			rotateView(activity.findViewById(R.id.ic_photo_mode_layout), uiRotation);

			rotateViewAdjusted(activity.findViewById(R.id.pager_main), uiRotation);
			rotateViewAdjusted(activity.findViewById(R.id.pager_tab_strip), uiRotation);

			rotateView(activity.findViewById(R.id.exposure_button), uiRotation);

			rotateView(activity.findViewById(R.id.iso_button), uiRotation);

			rotateView(activity.findViewById(R.id.shutter_button), uiRotation);
			rotateView(activity.findViewById(R.id.current_focus_button), uiRotation);
			rotateView(activity.findViewById(R.id.current_wb), uiRotation);
			rotateView(activity.findViewById(R.id.current_scene_mode), uiRotation);
			rotateView(activity.findViewById(R.id.current_filter), uiRotation);
			rotateView(activity.findViewById(R.id.set_timer_layout), uiRotation);
			rotateView(activity.findViewById(R.id.show_grid), uiRotation);
			rotateViewAdjusted(activity.findViewById(R.id.trash), uiRotation);
			rotateViewAdjusted(activity.findViewById(R.id.share), uiRotation);
			rotateView(activity.findViewById(R.id.take_photo), uiRotation);
			rotateView(activity.findViewById(R.id.switch_video), uiRotation);
			rotateView(activity.findViewById(R.id.pause_video), uiRotation);
			rotateView(activity.findViewById(R.id.take_photo_when_video_recording), uiRotation);

			rotateView(activity.findViewById(R.id.manual_focus), uiRotation);

			rotateView(activity.findViewById(R.id.txt_wb_seekbar), uiRotation);
			rotateView(activity.findViewById(R.id.txt_wb_seekbar_auto), uiRotation);
			rotateView(activity.findViewById(R.id.ic_shutter_seekbar), uiRotation);

			rotateView(activity.findViewById(R.id.txt_shutter_seekbar_auto), uiRotation);
			rotateView(activity.findViewById(R.id.txt_iso_seekbar), uiRotation);
			rotateView(activity.findViewById(R.id.txt_iso_seekbar_auto), uiRotation);

			rotateView(activity.findViewById(R.id.exposure_lock_button), uiRotation);

			rotateView(activity.findViewById(R.id.txt_exp), uiRotation);
			rotateView(activity.findViewById(R.id.ic_audio_disabled), uiRotation);
			rotateView(activity.findViewById(R.id.ic_face_detection), uiRotation);
			rotateView(activity.findViewById(R.id.ic_gps_location), uiRotation);

			rotateView(activity.findViewById(R.id.memory_left_info), uiRotation);
			rotateView(activity.findViewById(R.id.current_res_info), uiRotation);
			rotateView(activity.findViewById(R.id.current_aperture_info), uiRotation);
			rotateView(activity.findViewById(R.id.current_auto_exp_info), uiRotation);
			rotateView(activity.findViewById(R.id.current_iso_info), uiRotation);
			rotateView(activity.findViewById(R.id.txt_current_shutter_info), uiRotation);

			rotateView(activity.findViewById(R.id.current_resolution_text), uiRotation);
			rotateView(activity.findViewById(R.id.current_jpg_raw_txt), uiRotation);
			rotateView(activity.findViewById(R.id.current_bitrate_text), uiRotation);
			rotateView(activity.findViewById(R.id.current_jpg_quality_txt), uiRotation);

			rotateView(activity.findViewById(R.id.enable_mic_icon), uiRotation);

			rotateView(activity.findViewById(R.id.show_angle_icon), uiRotation);
			rotateView(activity.findViewById(R.id.anti_shake_icon), uiRotation);
			rotateView(activity.findViewById(R.id.location_switcher_icon), uiRotation);
			rotateView(activity.findViewById(R.id.face_detect_icon), uiRotation);
			rotateView(activity.findViewById(R.id.sound_btn_icon), uiRotation);
			rotateView(activity.findViewById(R.id.save_folder_icon), uiRotation);
			rotateView(activity.findViewById(R.id.app_info_icon), uiRotation);

			ImageButton button = activity.findViewById(R.id.popup);
			rotateView(button, uiRotation);

			TextView wbManualText = activity.findViewById(R.id.txt_current_wb);

			// The label is touched only when the camera supports a white balance temperature; in
			// manual mode with manual controls it shows the temperature with a "k" suffix (5500
			// gives "5500k"), and otherwise it shows the mode string itself, for example "auto".
			if (activity.getPreview().supportsWhiteBalanceTemperature()) {
				String wb = activity.getApplicationInterface().getWhiteBalance();
				int temperature = activity.getApplicationInterface().getWhiteBalanceTemperature();
				Log.d("WB Value :", wb);

				if (activity.getPreview().hasManualControls() && wb.equals("manual")) {
					wbManualText.setText(String.valueOf(temperature) + "k");
				} else {
					wbManualText.setText(wb);
				}
			}
		}

		if (!refreshingOnly) {
			// Upright or upside-down UI (0 or 180) gets 300 dp wide seekbars and sideways UI gets
			// 200 dp; the height is 50 dp in both cases.
			boolean maxWidth = uiRotation == 0 || uiRotation == 180;
			int parentBottom = maxWidth ? 300 : 200;
			final float scale = activity.getResources().getDisplayMetrics().density;
			// Adding 0.5 before the int cast rounds to the nearest pixel: at density 2.0 that is
			// 300 * 2 + 0.5 = 600.5, giving 600 px, and at 2.625 it is 787.5 + 0.5 = 788 px.
			int scaleWidth = (int) (parentBottom * scale + 0.5f);
			int scaleHeight = (int) (50 * scale + 0.5f);

			// Resize the manual control seekbars
			View expSeekBar = activity.findViewById(R.id.exposure_seekbar2);
			// The cast requires each of these seekbars to sit directly in a RelativeLayout;
			// setLayoutParams is what makes the changed size take effect in the next layout pass.
			RelativeLayout.LayoutParams expParams = (RelativeLayout.LayoutParams) expSeekBar.getLayoutParams();
			expParams.width = scaleWidth;
			expParams.height = scaleHeight;
			expSeekBar.setLayoutParams(expParams);

			View isoSeekBar = activity.findViewById(R.id.iso_seekbar);
			RelativeLayout.LayoutParams isoParams = (RelativeLayout.LayoutParams) isoSeekBar.getLayoutParams();
			isoParams.width = scaleWidth;
			isoParams.height = scaleHeight;
			isoSeekBar.setLayoutParams(isoParams);

			View manualShutter = activity.findViewById(R.id.exposure_time_seekbar);
			RelativeLayout.LayoutParams shutterParams = (RelativeLayout.LayoutParams) manualShutter.getLayoutParams();
			shutterParams.width = scaleWidth;
			shutterParams.height = scaleHeight;
			manualShutter.setLayoutParams(shutterParams);
		}

		if (!refreshingOnly) {
			// Runs last, after rotation and sizing, so the capture icon matches the current photo
			// or video mode.
			updateCaptureButton();
		}
	}

	// Updates the capture button icon/tag to reflect current mode (photo/video,
	// recording state)
	public void updateCaptureButton() {
		// Without a preview there is no mode to show, so the buttons stay as they are.
		if (activity.getPreview() == null) {
			return;
		}
		ImageButton takePhotoButton = activity.findViewById(R.id.take_photo);
		int resource_id, description_id, next_description_id;
		// Three states are possible: video recording (recording icon, "stop"), video idle (video
		// selector, "start") and photo (photo selector, "take photo").
		if (activity.getPreview().isVideo()) {
			if (activity.getPreview().isVideoRecording())
				resource_id = R.drawable.take_video_recording;
			else
				resource_id = R.drawable.take_video_selector;
			description_id = (activity.getPreview().isVideoRecording() ? R.string.stop_video : R.string.start_video);
			next_description_id = R.string.switch_to_photo;
		} else {
			resource_id = R.drawable.take_photo_selector;
			description_id = R.string.take_photo;
			next_description_id = R.string.switch_to_video;
		}
		takePhotoButton.setImageResource(resource_id);
		takePhotoButton.setContentDescription(activity.getResources().getString(description_id));
		// The drawable id is stored as the tag so the current icon can be read back from the view;
		// the same is done for the switch button below.
		takePhotoButton.setTag(resource_id);

		ImageButton switchVideoButton = activity.findViewById(R.id.switch_video);
		switchVideoButton.setContentDescription(activity.getResources().getString(next_description_id));
		resource_id = activity.getPreview().isVideo() ? R.drawable.ic_photo_camera_white_48dp : R.drawable.ic_videocam_white_48dp;
		switchVideoButton.setImageResource(resource_id);
		switchVideoButton.setTag(resource_id);
		// The speed and bracket buttons depend on isVideo too, so they are refreshed along with
		// the capture button.
		updateVideoSpeedButton();
	}

	public void updateVideoSpeedButton() {
		float speed = activity.getApplicationInterface().getVideoSpeed();
		boolean fast_forward = activity.getApplicationInterface().isFastForward();

		ImageView videoSpeedButton = activity.findViewById(R.id.video_speed_button);
		View expBracketButton = activity.findViewById(R.id.exp_bracket_button);

		// Floats are compared with a tolerance of 1e-5: 0.5 gives the slow-motion icon and 4.0
		// gives the timelapse icon, while 1.0 or a disabled speed feature falls through to the
		// else branch.
		if (Math.abs(speed - 1.0f) > 1.0e-5 && activity.getApplicationInterface().isVideoSpeedEnabled()) {
			if (speed < 1.0f)
				videoSpeedButton.setImageResource(R.drawable.ic_slow_motion_video_white_48dp);
			else if (speed > 1.0f)
				videoSpeedButton.setImageResource(R.drawable.ic_timelapse_white_48dp);
		} else {
			// At normal speed the fast-forward icon appears only when fast forward is set and the
			// speed feature is enabled; otherwise the plain play icon appears.
			if (fast_forward && activity.getApplicationInterface().isVideoSpeedEnabled()) {
				videoSpeedButton.setImageResource(R.drawable.ic_fast_forward_white_48dp);
			} else
				videoSpeedButton.setImageResource(R.drawable.ic_play_circle_outline_white_48dp);
		}
		// The video speed button and the exposure bracket button are never visible together: video
		// mode shows the first and photo mode the second.
		if (activity.getPreview().isVideo()) {
			videoSpeedButton.setVisibility(View.VISIBLE);
			expBracketButton.setVisibility(View.GONE);
		} else {
			videoSpeedButton.setVisibility(View.GONE);
			expBracketButton.setVisibility(View.VISIBLE);
		}
	}

	// Updates the switch camera button content description based on current camera
	// facing
	public void updateSwitchCameraButton() {
		// Leaves the description unchanged when there is no preview or the device cannot switch
		// cameras.
		if (activity.getPreview() == null)
			return;
		if (!activity.getPreview().canSwitchCamera())
			return;

		ImageButton switchCameraButton = activity.findViewById(R.id.switch_camera);
		int cameraId = activity.getPreview().getCameraId();
		// The description names the camera that a tap switches to, so a front-facing current
		// camera reads "switch to back camera".
		int description_id = activity.getPreview().getCameraControllerManager().isFrontFacing(cameraId) ? R.string.switch_to_back_camera : R.string.switch_to_front_camera;
		switchCameraButton.setContentDescription(activity.getResources().getString(description_id));
	}

	public void updatePauseButton() {
		ImageButton pauseButton = activity.findViewById(R.id.pause_video);
		int description_id;
		int resource_id;
		// A paused recording shows the play icon with a "resume" description; a running one shows
		// the pause icon.
		if (activity.getPreview().isVideoRecordingPaused()) {
			description_id = R.string.resume_video;
			resource_id = R.drawable.ic_play_circle_outline_white_48dp;
		} else {
			description_id = R.string.pause_video;
			resource_id = R.drawable.ic_pause_circle_outline_white_48dp;
		}
		pauseButton.setImageResource(resource_id);
		pauseButton.setContentDescription(activity.getResources().getString(description_id));
	}

	public boolean isUiOnRight() {
		return uiOnRight;
	}

	// Called when device rotation changes - if difference exceeds 60 degrees,
	// animate UI to new orientation
	public void onOrientationChanged(int orientation) {
		// OrientationEventListener reports ORIENTATION_UNKNOWN when the device lies close to flat,
		// and that reading is ignored so the UI keeps its last orientation.
		if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN)
			return;

		// The gap is measured around the circle: orientation 350 against deviceRotation 0 gives
		// 350, which the next line folds to 10.
		int diff = Math.abs(orientation - deviceRotation);

		diff = diff > 180 ? 360 - diff : diff;

		// The 60-degree hysteresis stops the UI flipping near a boundary: from 0, a reading of 300
		// folds to exactly 60 and changes nothing, while 290 folds to 70 and triggers a snap.
		if (diff > 60) {
			// Rounds to the nearest multiple of 90: 70 gives (115 / 90) * 90 = 90, 290 gives 335 /
			// 90 * 90 = 270, and 359 gives 404 / 90 * 90 = 360, which % 360 folds to 0.
			int snap = ((orientation + 45) / 90 * 90) % 360; // snap interval = 90 degrees
			if (snap != deviceRotation) {
				deviceRotation = snap;
				// isRotating is held true only while refreshLayout runs synchronously, so the
				// rotateView calls it makes start shortest-path animations, and it is cleared
				// right after.
				isRotating = true;
				refreshLayout();
				isRotating = false;
			}
		}
	}

	// Hides/shows all UI elements on UI thread, respecting preferences
	public void setUiHidden(final boolean hide) {
		// The flag changes at once on the calling thread, while the views change later on the UI
		// thread; isUiHidden and updateBarVisibility see the new value before the views do.
		uiHidden = hide;
		// Posting to the UI thread allows this to be called from any thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
				int visibility = hide ? View.GONE : View.VISIBLE;
				final View switchCamera = activity.findViewById(R.id.switch_camera);

				final View topBar = activity.findViewById(R.id.top_bar);
				final View centerBar = activity.findViewById(R.id.center_bar_scroll);
				final View bottomBar = activity.findViewById(R.id.gallery_layout);
				final View switchVideo = activity.findViewById(R.id.switch_video);
				final View switchVideoLayout = activity.findViewById(R.id.switch_video_layout);
				final View settingButtonLayout = activity.findViewById(R.id.setting_button_layout);

				final View seekBar = activity.findViewById(R.id.seekbar_layout);

				final View exposureLockButton = activity.findViewById(R.id.exposure_lock_button);

				final View audio_control = activity.findViewById(R.id.audio_control);

				final View gallery = activity.findViewById(R.id.gallery);
				final View zoom = activity.findViewById(R.id.zoom);
				final View zoomSeekBar = activity.findViewById(R.id.zoom_seekbar);
				final View zoomSeekBarRotate = activity.findViewById(R.id.zoom_seekbar_rotate);

				// The switch-camera button is only touched when there is more than one camera; the
				// exposure lock, mute and zoom views below are likewise changed only when the
				// feature exists or its setting is on.
				if (activity.getPreview().getCameraControllerManager().getNumberOfCameras() > 1) {
					switchCamera.setVisibility(visibility);// camera change
				}

				switchVideo.setVisibility(visibility);// video

				if (activity.getPreview().supportsExposureLock()) {
					exposureLockButton.setVisibility(visibility);// exposure lock
				}
				if (activity.hasAudioControl()) {
					audio_control.setVisibility(visibility);// mute
				}

				seekBar.setVisibility(visibility);

				gallery.setVisibility(visibility);

				topBar.setVisibility(visibility);
				centerBar.setVisibility(visibility);
				bottomBar.setVisibility(visibility);

				switchVideoLayout.setVisibility(visibility);
				settingButtonLayout.setVisibility(visibility);

				zoomSeekBarRotate.setVisibility(visibility);
				if (activity.getPreview().supportsZoom() && sharedPreferences.getBoolean("preference_show_zoom_controls", false)) {
					zoom.setVisibility(visibility);
				}
				if (activity.getPreview().supportsZoom() && sharedPreferences.getBoolean("preference_show_zoom_slider_controls", true)) {
					zoomSeekBar.setVisibility(visibility);
				}

				// Only the "immersive_mode_everything" setting also hides the capture button and
				// the recording-time buttons; other immersive settings leave them visible.
				if (sharedPreferences.getString("preference_immersive_mode", "immersive_mode_low_profile").equals("immersive_mode_everything")) {
					if (sharedPreferences.getBoolean("preference_show_take_photo", true)) {
						activity.findViewById(R.id.take_photo).setVisibility(visibility);
					}
					// The pause button is changed only on API 24 and later while recording; the
					// photo-while-recording button is changed only when that feature is supported
					// and a recording is running.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.getPreview().isVideoRecording()) {
						activity.findViewById(R.id.pause_video).setVisibility(visibility);
					}
					if (activity.getPreview().supportsPhotoVideoRecording() && activity.getPreview().isVideoRecording()) {
						activity.findViewById(R.id.take_photo_when_video_recording).setVisibility(visibility);
					}
				}

				// Setting everything to VISIBLE above ignores barsShown and controlsShown, so on
				// show the bar flags are applied again to hide whatever should stay hidden.
				if (!hide) {
					updateBarVisibility();
				}
			}
		});
	}

	public boolean isUiHidden() {
		return uiHidden;
	}

	// Shows/hides slider panel and/or control panel, then calls
	// updateBarVisibility()
	public void setPanelVisible(boolean visible, boolean main) {
		// main selects the control buttons flag (controlsShown); otherwise the flag for the bars
		// and panel views (barsShown) is changed.
		if (main)
			controlsShown = visible;
		else
			barsShown = visible;
		updateBarVisibility();
	}

	private void updateBarVisibility() {
		// Does nothing while the whole UI is hidden; setUiHidden(false) calls this again once the
		// views come back.
		if (isUiHidden()) {
			return;
		}
		// The activity is notified on the calling thread, before the posted view changes run,
		// whenever at least one of the two groups is shown.
		if (barsShown || controlsShown) {
			activity.onControlsShown();
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// With barsShown true and controlsShown false, the panel views stay visible and
				// the control buttons turn INVISIBLE, which unlike GONE keeps their layout space.
				int controlsEnabled = barsShown && controlsShown ? View.VISIBLE : View.INVISIBLE;
				int panelEnabled = barsShown ? View.VISIBLE : View.INVISIBLE;
				HorizontalScrollView hsScroll = activity.findViewById(R.id.center_bar_scroll);
				// Each call scrolls the center bar back to its right end.
				hsScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);

				final View switchCameraLayout = activity.findViewById(R.id.switch_camera_layout);
				final View setTimerLayout = activity.findViewById(R.id.set_timer_layout);

				final View currentFlash = activity.findViewById(R.id.current_flash);
				final View seekBar = activity.findViewById(R.id.seekbar_layout);
				final View topBar = activity.findViewById(R.id.top_bar);
				final View centerBar = activity.findViewById(R.id.center_bar_scroll);

				final View switchVideo = activity.findViewById(R.id.switch_video);
				final View audio_control = activity.findViewById(R.id.audio_control);

				if (activity.getPreview().getCameraControllerManager().getNumberOfCameras() > 1) {
					switchCameraLayout.setVisibility(controlsEnabled);
				}

				switchVideo.setVisibility(controlsEnabled);

				seekBar.setVisibility(panelEnabled);
				setTimerLayout.setVisibility(controlsEnabled);

				currentFlash.setVisibility(panelEnabled);
				centerBar.setVisibility(panelEnabled);
				topBar.setVisibility(panelEnabled);

				if (activity.hasAudioControl()) {
					audio_control.setVisibility(controlsEnabled);
				}

				// If either group is hidden, any open settings popup or scene popup is closed as
				// well.
				if (!barsShown || !controlsShown) {
					// Hide any open popups
					closePopupContainer();
					closeScenePopups();
				}
			}
		});
	}

	// Show microphone in recording state
	public void showAudioRecording() {
		// Only the icon and the accessibility description change here; the recording itself is not
		// touched. showAudioIdle below restores both.
		ImageButton audioControlButton = activity.findViewById(R.id.audio_control);
		audioControlButton.setImageResource(R.drawable.ic_mic_red_48dp);
		audioControlButton.setContentDescription(activity.getResources().getString(R.string.audio_control_stop));
	}

	// Show microphone when not recording
	public void showAudioIdle() {
		ImageButton audioControlButton = activity.findViewById(R.id.audio_control);
		audioControlButton.setImageResource(R.drawable.ic_mic_white_48dp);
		audioControlButton.setContentDescription(activity.getResources().getString(R.string.audio_control_start));
	}

	private boolean isExposureUiOpen() {
		// Checks six of the eight panels that hideSliders hides; sliders_container and
		// exposure_container are not checked. INVISIBLE and GONE both count as closed.
		int iso_button_layout = activity.findViewById(R.id.iso_list_buttons_layout).getVisibility();
		int isoSeekbarLayout = activity.findViewById(R.id.manual_iso_seekbar_layout).getVisibility();
		int shutterLayout = activity.findViewById(R.id.wheeler_shutter_seekbar_layout).getVisibility();
		int exposureWheeler = activity.findViewById(R.id.exposure_wheeler_layout).getVisibility();
		int focusLayout = activity.findViewById(R.id.wheeler_focus_seekbar_layout).getVisibility();
		int wbLayout = activity.findViewById(R.id.manual_white_balance_container).getVisibility();
		if (iso_button_layout == View.VISIBLE || isoSeekbarLayout == View.VISIBLE || shutterLayout == View.VISIBLE || exposureWheeler == View.VISIBLE || focusLayout == View.VISIBLE || wbLayout == View.VISIBLE) {
			return true;
		} else {
			return false;
		}
	}

	public void toggleExposureWheeler() {
		// Same toggle pattern as the focus and white balance methods below: scene popups close
		// first, nothing changes without a camera controller, and hideSliders runs before opening
		// so only one manual panel is visible at a time.
		final View exposureWheelerLayout = activity.findViewById(R.id.exposure_wheeler_layout);
		closeScenePopups();
		if (activity.getPreview().getCameraController() != null) {
			if (exposureWheelerLayout.getVisibility() == View.GONE) {
				hideSliders();
				exposureWheelerLayout.setVisibility(View.VISIBLE);
			} else {
				exposureWheelerLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Both branches end in showIsoPopup when a camera controller exists; an already open manual
	 * panel is hidden first.
	 */
	public void showExposureSelector(String texttitle) {

		Log.d("isExposureUIOpen : ", String.valueOf(isExposureUiOpen()));
		closeScenePopups();
		if (isExposureUiOpen()) {
			hideSliders();
			if (activity.getPreview().getCameraController() != null) {
				showIsoPopup(texttitle);
			}

		} else {
			if (activity.getPreview().getCameraController() != null) {
				showIsoPopup(texttitle);
			}
		}
	}

	// Manual focus wheeler
	public void toggleFocusWheeler() {

		Log.d("isExposureUIOpen : ", String.valueOf(isExposureUiOpen()));
		// Logs the exposure panel state, then toggles the focus panel under the same rules as
		// toggleExposureWheeler.
		final View wheelerFocusSeekbarLayout = activity.findViewById(R.id.wheeler_focus_seekbar_layout);
		closeScenePopups();
		if (activity.getPreview().getCameraController() != null) {
			if (wheelerFocusSeekbarLayout.getVisibility() == View.GONE) {
				hideSliders();
				wheelerFocusSeekbarLayout.setVisibility(View.VISIBLE);
			} else {
				wheelerFocusSeekbarLayout.setVisibility(View.GONE);
			}
		}
	}

	// Manual white balance temperature wheeler
	public void toggleWhiteBalancePanel() {
		// Toggles the white balance temperature panel under the same rules as
		// toggleExposureWheeler.
		final View whiteBalanceContainer = activity.findViewById(R.id.manual_white_balance_container);
		closeScenePopups();
		if (activity.getPreview().getCameraController() != null) {
			if (whiteBalanceContainer.getVisibility() == View.GONE) {
				hideSliders();
				whiteBalanceContainer.setVisibility(View.VISIBLE);
			} else {
				whiteBalanceContainer.setVisibility(View.GONE);
			}
		}
	}

	// Open ISO or shutter speed manual control panel based on current mode
	public void toggleExposureControl(String texttitle) {
		// The shutter mode is read on every call, though only the "shutter" title uses it.
		String shutter_mode = activity.getApplicationInterface().getShutterMode();

		final View isoButtons = activity.findViewById(R.id.iso_list_buttons_layout);
		final View shutterButtons = activity.findViewById(R.id.wheeler_shutter_seekbar_layout);

		closeScenePopups();

		// "ISO" toggles the ISO buttons. "shutter" in auto shutter mode goes through
		// showIsoPopup("shutter"), which sets a manual ISO and opens the shutter panel; in any
		// other shutter mode it toggles the shutter panel. Other titles only close the scene
		// popups.
		if (texttitle.equals("ISO")) {
			if (isoButtons.getVisibility() == View.GONE) {
				hideSliders();
				showIsoPopup(texttitle);
			} else {
				isoButtons.setVisibility(View.GONE);
			}

		} else if (texttitle.equals("shutter")) {
			if (shutter_mode.equals("auto")) {
				hideSliders();
				showIsoPopup(texttitle);
			} else {
				if (shutterButtons.getVisibility() == View.GONE) {
					hideSliders();
					shutterButtons.setVisibility(View.VISIBLE);
				} else {
					shutterButtons.setVisibility(View.GONE);
				}
			}
		}
	}

	// Builds the ISO buttons; for "shutter" also switches to a manual ISO and
	// shows the shutter controls
	private void showIsoPopup(String texttitle) {
		// The cache is emptied before createButtonOptions fills it again for the new button set.
		viewCache.clear();
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
		final SharedPreferences.Editor editor = sharedPreferences.edit();

		final PreviewController preview = activity.getPreview();
		final View exposure = activity.findViewById(R.id.exposure_button);
		final View isoLayout = activity.findViewById(R.id.manual_iso_seekbar_layout);
		final View isoButtons = activity.findViewById(R.id.iso_list_buttons_layout);
		final View shutterButtons = activity.findViewById(R.id.wheeler_shutter_seekbar_layout);
		final View currentSceneMode = activity.findViewById(R.id.current_scene_mode);
		final ViewGroup manualIsoButtons = activity.findViewById(R.id.manual_iso_list_buttons);
		// For "ISO" with manual ISO enabled and manual controls, the button panel opens only when
		// the camera has an ISO range (both inner branches do the same); otherwise it opens when a
		// supported ISO list exists and is hidden if there is none.
		if (texttitle.equals("ISO")) {
			if (activity.isManualIsoEnabled() && preview.hasManualControls()) {
				String iso_value = sharedPreferences.getString("preference_iso", "auto");
				if (!iso_value.equals("auto")) {
					if (preview.supportsIsoRange()) {
						isoButtons.setVisibility(View.VISIBLE);
						manualIsoButtons.setVisibility(View.VISIBLE);
					}
				} else {
					if (preview.supportsIsoRange()) {
						isoButtons.setVisibility(View.VISIBLE);
						manualIsoButtons.setVisibility(View.VISIBLE);
					}
				}
			} else {
				if (preview.getSupportedIsos() != null) {
					isoButtons.setVisibility(View.VISIBLE);
					manualIsoButtons.setVisibility(View.VISIBLE);
				} else {
					isoButtons.setVisibility(View.GONE);
					manualIsoButtons.setVisibility(View.GONE);
				}
			}
			// The ISO slider is hidden and the old buttons are removed, so the rebuild below does
			// not stack a second set.
			isoLayout.setVisibility(View.GONE);
			manualIsoButtons.removeAllViews();
		}

		final List<String> isoValues;
		// For range ISO the list is "auto", the minimum, each stop strictly between min and max,
		// then the maximum: min 100 and max 3200 gives auto, 100, 200, 400, 800, 1600, 3200.
		if (preview.supportsIsoRange()) {
			int min_iso = preview.getMinimumIso();
			int max_iso = preview.getMaximumIso();
			isoValues = new ArrayList<String>();
			isoValues.add("auto");
			// Index 1 is the minimum-ISO button, since index 0 is "auto"; updateIsoSelection
			// highlights it when a stored manual ISO matches no button.
			selectedIsoIndex = 1;
			// List of sample ISO values to include (should be between min and max)
			int[] isoStops = {50, 100, 200, 400, 800, 1600, 3200, 6400};

			// Min and max are added outside the loop so they are present even when they are not
			// standard stops, for example 40 and 10000 frame 50 through 6400.
			isoValues.add("" + min_iso);

			// Add all valid ISOs within the min-max range
			for (int iso : isoStops) {
				// The strict comparisons keep a stop equal to min or max from appearing twice next
				// to the values added outside the loop.
				if (iso > min_iso && iso < max_iso) {
					isoValues.add("" + iso);
				}
			}

			// Always add the max ISO
			isoValues.add("" + max_iso);

		} else {
			// The list comes straight from the preview and may be null; -1 turns off the fallback
			// highlight in updateIsoSelection.
			isoValues = preview.getSupportedIsos();
			selectedIsoIndex = -1;
		}

		String current_iso = sharedPreferences.getString("preference_iso", "auto");
		Log.d("Button Rotation", "" + (uiRotation));
		Log.d("MainUI", "ISO Get " + current_iso);

		// When the list has an "m" entry and the stored ISO is a number without its own button,
		// "m" is treated as current: a stored "640" in a list lacking "640" highlights "m".
		if (!current_iso.equals("auto") && isoValues != null && isoValues.contains("m")) {
			if (!isoValues.contains(current_iso)) {
				current_iso = "m";
			}
		}

		// The listener both records the tapped value and applies it to the camera, then rebuilds
		// this panel so the highlight follows the new value.
		int size = 300;
		this.isoButtons = PopupView.createButtonOptions(manualIsoButtons, activity, size, viewCache, isoValues, -1, -1, "ISO", false, current_iso, "TEST_ISO", uiRotation, new PopupView.ValueListener() {
			@Override
			public void onValueSelected(String value) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				// The previous value is read before the put below, since the auto-to-manual and
				// manual-to-manual paths need it.
				String old_iso = sharedPreferences.getString("preference_iso", "auto");
				TextView isoTv = activity.findViewById(R.id.current_iso_info);

				if (value.equals("ISO_HJR")) {
					isoTv.setText("ISO\nHJR");
				} else {
					isoTv.setText("ISO\n" + value);
				}

				Log.d("MainUI", "old_iso: " + old_iso);

				// Written first, so that later puts in this listener (the "m" cases) replace it
				// before the editor is applied.
				editor.putString("preference_iso", value);
				Log.d("MainUI", "ISO Set " + value);
				if (preview.supportsIsoRange()) {
					// Only reached with range ISO. Going back to auto resets the exposure time,
					// reapplies settings unless recording, enables the exposure button again and
					// shows the scene mode button.
					if (value.equals("auto")) {
						// 1000000000L / 30 is integer division and stores 33,333,333.
						editor.putLong("preference_exposure_time", 1000000000L / 30);
						editor.apply();
						if (!preview.isVideoRecording()) {
							activity.applySettings();
						}
						exposure.setClickable(true);
						exposure.setAlpha(1f);
						currentSceneMode.setVisibility(View.VISIBLE);
						preview.showToast(null, activity.getResources().getString(R.string.toast_exposure_auto));
					} else {
						// Leaving auto: scene mode is forced to "auto", and the exposure time is
						// taken from the last capture result when one exists, in which case
						// exposure compensation is dimmed and disabled.
						if (old_iso.equals("auto")) {
							// "m" has no number of its own, so it is replaced by the last
							// capture-result ISO when the controller has one, or by "800"
							// otherwise.
							if (value.equals("m")) {
								if (preview.getCameraController() != null && preview.getCameraController().hasCaptureResultIso()) {
									int custom_iso = preview.getCameraController().getCaptureResultIso();
									editor.putString("preference_iso", "" + custom_iso);
								} else {
									editor.putString("preference_iso", "800");
									Log.d("MainUI", "ISO Set 800");
								}
							}
							// Set before apply so the switch to manual ISO and the scene reset
							// reach applySettings together.
							editor.putString("preference_scene_mode", "auto");
							if (preview.getCameraController() != null && preview.getCameraController().hasCaptureResultExposureTime()) {
								editor.putLong("preference_exposure_time", preview.getCameraController().getCaptureResultExposureTime());
								exposure.setClickable(false);
								exposure.setAlpha(0.5f);
							}
							editor.apply();
							currentSceneMode.setVisibility(View.GONE);
							preview.showToast(null, activity.getResources().getString(R.string.toast_exposure_manual));
							if (!preview.isVideoRecording()) {
								activity.applySettings();
							}
						} else {
							// Manual to manual: choosing "m" keeps the previous numeric ISO
							// instead of storing the letter.
							if (value.equals("m")) {
								editor.putString("preference_iso", "" + old_iso);
								Log.d("MainUI", "ISO Set " + old_iso);
							}
							editor.apply();
							// A negative index means the value is not in the preview's ISO list,
							// and then the index, the seekbar and the highlight are left as they
							// are.
							int position = preview.getIsoIndex(value);
							if (position >= 0) {
								preview.setIsoIndex(position);
								((SeekBar) activity.findViewById(R.id.iso_seekbar)).setProgress(position);
								updateIsoSelection();
							}
						}
					}
				} else {
					// Without an ISO range the string is stored and passed straight to the camera
					// controller, with no auto or manual bookkeeping.
					editor.apply();
					if (preview.getCameraController() != null) preview.getCameraController().setIso(value);
				}
				// Rebuilds with "ISO" whatever title opened the panel, so after a tap the panel
				// follows the ISO path.
				showIsoPopup("ISO");
			}
		});
		// Opening shutter control needs a manual ISO: the last capture-result ISO is stored when
		// available, otherwise 800, and the highlight is refreshed.
		if (texttitle.equals("shutter")) {
			if (preview.getCameraController() != null && preview.getCameraController().hasCaptureResultIso()) {
				int custom_iso = preview.getCameraController().getCaptureResultIso();
				editor.putString("preference_iso", "" + custom_iso);
				Log.d("MainUI", "ISO Set " + custom_iso);
				editor.apply();
				updateIsoSelection();

			} else {
				editor.putString("preference_iso", "800");
				Log.d("MainUI", "ISO Set " + 800);
				editor.apply();
				updateIsoSelection();
			}
			// The shutter panel opens only when exposure time can be set and no video is
			// recording; otherwise a "can't change" toast appears and the panel stays closed.
			if (activity.getPreview().supportsExposureTime() && !activity.getPreview().isVideoRecording()) {
				activity.showToast(activity.getResources().getString(R.string.toast_exposure_manual));
				shutterButtons.setVisibility(View.VISIBLE);
			} else
				activity.getPreview().showToast(null, R.string.toast_cant_change);
		}

	}

	public void updateIsoSelection() {
		final View exposure = activity.findViewById(R.id.exposure_button);
		// Returns early unless the camera has an ISO range and one of the manual panels checked by
		// isExposureUiOpen is visible.
		if (!activity.getPreview().supportsIsoRange() || !isExposureUiOpen())
			return;
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
		String current_iso = sharedPreferences.getString("preference_iso", "auto");
		Log.d("MainUI", "current_iso: " + current_iso);

		boolean found = false;
		// A button is selected when its text equals the stored ISO string exactly, so "800"
		// matches the "800" button but not "ISO 800".
		for (View v : isoButtons) {
			Button b = (Button) v;
			String text = b.getText() + "";
			// A button counts as selected when its text is the stored ISO string.
			if (text.equals(current_iso)) {
				PopupView.setButtonSelected(b, true);
				found = true;
			} else {
				PopupView.setButtonSelected(b, false);
			}
		}

		// Fallback for a manual ISO with no button of its own: a stored "640" among buttons auto,
		// 100, 200 and so on highlights index 1, the minimum button.
		if (!found && !current_iso.equals("auto") && selectedIsoIndex >= 0 && selectedIsoIndex < isoButtons.size()) {
			Button b = (Button) isoButtons.get(selectedIsoIndex);
			PopupView.setButtonSelected(b, true);
		}

		// Exposure compensation is usable only with auto ISO, the same rule the ISO listener and
		// updateButtonVisibility apply.
		if (current_iso.equals("auto")) {
			exposure.setClickable(true);
			exposure.setAlpha(1f);
		} else {
			exposure.setClickable(false);
			exposure.setAlpha(0.5f);
		}

	}

	public void setZoomProgress(int progress) {
		SeekBar zoomContainer = activity.findViewById(R.id.zoom_seekbar);
		// The zoom seekbar runs reversed: with a maximum zoom of 50, a zoom of 10 puts the bar at
		// 40, and zoom 0 puts it at the top.
		zoomContainer.setProgress(activity.getPreview().getMaxZoom() - progress);
	}

	public void adjustSeekBar(int id, int direction) {
		SeekBar seekBar = activity.findViewById(id);
		int currentVal = seekBar.getProgress();
		// The step is added and clamped to 0..max: progress 0 with direction -1 stays at 0.
		currentVal = currentVal + direction;
		if (currentVal < 0) {
			currentVal = 0;
		} else if (currentVal > seekBar.getMax()) {
			currentVal = seekBar.getMax();
		}
		// Progress is set only when it actually changed, so nothing happens when the clamped value
		// equals the old one.
		if (currentVal != seekBar.getProgress()) {
			seekBar.setProgress(currentVal);
		}
	}

	public void hideSliders() {
		// Closes every manual control panel; the toggle, ISO and popup methods call this before
		// showing a panel so only one is open.
		activity.findViewById(R.id.sliders_container).setVisibility(View.GONE);
		activity.findViewById(R.id.exposure_container).setVisibility(View.GONE);
		activity.findViewById(R.id.manual_iso_seekbar_layout).setVisibility(View.GONE);
		activity.findViewById(R.id.iso_list_buttons_layout).setVisibility(View.GONE);
		activity.findViewById(R.id.wheeler_shutter_seekbar_layout).setVisibility(View.GONE);
		activity.findViewById(R.id.manual_white_balance_container).setVisibility(View.GONE);
		activity.findViewById(R.id.wheeler_focus_seekbar_layout).setVisibility(View.GONE);
		activity.findViewById(R.id.exposure_wheeler_layout).setVisibility(View.GONE);
	}

	public void updateFlashIcon() {
		ImageView currentFlash = activity.findViewById(R.id.current_flash);
		final String flashValue = activity.getPreview().getCurrentFlashValue();
		// Front-screen flash values share the auto and on icons; null or any unknown value shows
		// the auto icon.
		if (flashValue != null && flashValue.equals("flash_off")) {
			currentFlash.setImageResource(R.drawable.flash_off);
		} else if (flashValue != null && flashValue.equals("flash_torch")) {
			currentFlash.setImageResource(R.drawable.flash_torch);
		} else if (flashValue != null && (flashValue.equals("flash_auto") || flashValue.equals("flash_frontscreen_auto"))) {
			currentFlash.setImageResource(R.drawable.flash_auto);
		} else if (flashValue != null && (flashValue.equals("flash_on") || flashValue.equals("flash_frontscreen_on"))) {
			currentFlash.setImageResource(R.drawable.flash_on);
		} else if (flashValue != null && flashValue.equals("flash_red_eye")) {
			currentFlash.setImageResource(R.drawable.flash_red_eye);
		} else {
			currentFlash.setImageResource(R.drawable.flash_auto);
		}
	}

	public void updateGridIcon() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		ImageButton frame_grid = activity.findViewById(R.id.show_grid);
		String gridvalue = prefs.getString("preference_grid", "preference_grid_none");
		// Any stored value other than "preference_grid_none" counts as grid on.
		if (gridvalue.equals("preference_grid_none")) {
			frame_grid.setImageResource(R.drawable.ic_grid_off_white_24dp);
		} else {
			frame_grid.setImageResource(R.drawable.ic_grid_on_black_24dp);
		}

	}

	public void updateJpgQualityText() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		final TextView jpg_quality_text = activity.findViewById(R.id.current_jpg_quality_txt);

		String jpg_quality_value = prefs.getString("preference_quality", "90");
		boolean mic_enable_value = prefs.getBoolean(PrefKeys.getRecordAudioPreferenceKey(), true);
		ImageView enable_mic_icon = activity.findViewById(R.id.enable_mic_icon);

		// The stored string is shown as-is with a percent sign: the default "90" reads "JPG" then
		// "90%".
		jpg_quality_text.setText("JPG\n" + jpg_quality_value + "%");

		// The mic icon is half transparent when audio recording is off.
		if (mic_enable_value) {
			enable_mic_icon.setAlpha(1.0f);
		} else {
			enable_mic_icon.setAlpha(0.5f);
		}

		// Photo mode shows the quality label and hides the mic icon; video mode does the reverse.
		if (!activity.getPreview().isVideo()) {
			jpg_quality_text.setVisibility(TextView.VISIBLE);
			enable_mic_icon.setVisibility(ImageView.GONE);
		} else {
			jpg_quality_text.setVisibility(TextView.GONE);
			enable_mic_icon.setVisibility(ImageView.VISIBLE);
		}

	}

	public void updateFocusIcon() {
		ImageView selectedFocus = activity.findViewById(R.id.selected_focus);
		final String focusValue = activity.getPreview().getCurrentFocusValue();
		// Null or unknown focus values fall back to the auto icon; "focus_mode_manual2" maps to
		// the manual icon.
		if (focusValue != null && focusValue.equals("focus_mode_auto")) {
			selectedFocus.setImageResource(R.drawable.focus_mode_auto);
		} else if (focusValue != null && focusValue.equals("focus_mode_infinity")) {
			selectedFocus.setImageResource(R.drawable.focus_mode_infinity);
		} else if (focusValue != null && focusValue.equals("focus_mode_macro")) {
			selectedFocus.setImageResource(R.drawable.focus_mode_macro);
		} else if (focusValue != null && focusValue.equals("focus_mode_locked")) {
			selectedFocus.setImageResource(R.drawable.focus_mode_locked);
		} else if (focusValue != null && focusValue.equals("focus_mode_continuous_picture")) {
			selectedFocus.setImageResource(R.drawable.focus_mode_continuous_picture);
		} else if (focusValue != null && focusValue.equals("focus_mode_continuous_video")) {
			selectedFocus.setImageResource(R.drawable.focus_mode_continuous_video);
		} else if (focusValue != null && focusValue.equals("focus_mode_manual2")) {
			selectedFocus.setImageResource(R.drawable.focus_mode_manual);
		} else if (focusValue != null && focusValue.equals("focus_mode_fixed")) {
			selectedFocus.setImageResource(R.drawable.focus_mode_fixed);
		} else if (focusValue != null && focusValue.equals("focus_mode_edof")) {
			selectedFocus.setImageResource(R.drawable.focus_mode_edof);
		} else {
			selectedFocus.setImageResource(R.drawable.focus_mode_auto);
		}
	}

	public void updateFocusModeText() {
		ImageView selectedFocus = activity.findViewById(R.id.selected_focus);
		TextView currentFocusMode = activity.findViewById(R.id.txt_current_focus_mode);
		final String focusValue = activity.getPreview().getCurrentFocusValue();
		// Same value mapping as updateFocusIcon plus a short label; both continuous modes read
		// "Cont.", and null or unknown values read "Auto".
		if (focusValue != null && focusValue.equals("focus_mode_auto")) {
			selectedFocus.setImageResource(R.drawable.focus_mode_auto);
			currentFocusMode.setText("Auto");
		} else if (focusValue != null && focusValue.equals("focus_mode_infinity")) {
			selectedFocus.setImageResource(R.drawable.focus_mode_infinity);
			currentFocusMode.setText("Inf.");
		} else if (focusValue != null && focusValue.equals("focus_mode_macro")) {
			selectedFocus.setImageResource(R.drawable.focus_mode_macro);
			currentFocusMode.setText("Macro");
		} else if (focusValue != null && focusValue.equals("focus_mode_locked")) {
			selectedFocus.setImageResource(R.drawable.focus_mode_locked);
			currentFocusMode.setText("Locked");
		} else if (focusValue != null && focusValue.equals("focus_mode_continuous_picture")) {
			selectedFocus.setImageResource(R.drawable.focus_mode_continuous_picture);
			currentFocusMode.setText("Cont.");
		} else if (focusValue != null && focusValue.equals("focus_mode_continuous_video")) {
			selectedFocus.setImageResource(R.drawable.focus_mode_continuous_video);
			currentFocusMode.setText("Cont.");
		} else if (focusValue != null && focusValue.equals("focus_mode_manual2")) {
			selectedFocus.setImageResource(R.drawable.focus_mode_manual);
			currentFocusMode.setText("Manual");
		} else if (focusValue != null && focusValue.equals("focus_mode_fixed")) {
			selectedFocus.setImageResource(R.drawable.focus_mode_fixed);
			currentFocusMode.setText("Fixed");
		} else if (focusValue != null && focusValue.equals("focus_mode_edof")) {
			selectedFocus.setImageResource(R.drawable.focus_mode_edof);
			currentFocusMode.setText("EDOF");
		} else {
			selectedFocus.setImageResource(R.drawable.focus_mode_auto);
			currentFocusMode.setText("Auto");
		}
	}

	public void updateWhiteBalanceIcon() {
		ImageView currentWhiteBalance = activity.findViewById(R.id.current_wb2);
		TextView currentWhiteBalanceText = activity.findViewById(R.id.txt_current_wb_mode);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// An absent key yields the string "NULL", which matches no branch, so it gets the wb_auto
		// icon and is shown only as the hidden text.
		final String whiteBalanceValue = prefs.getString("preference_white_balance", "NULL");
		currentWhiteBalanceText.setText(whiteBalanceValue);
		if (whiteBalanceValue != null && whiteBalanceValue.equals("auto")) {
			currentWhiteBalance.setImageResource(R.drawable.ic_wb_auto_white_24dp);
		} else if (whiteBalanceValue != null && whiteBalanceValue.equals("incandescent")) {
			currentWhiteBalance.setImageResource(R.drawable.wb_indadescent);
		} else if (whiteBalanceValue != null && whiteBalanceValue.equals("fluorescent")) {
			currentWhiteBalance.setImageResource(R.drawable.wb_flourescent);
		} else if (whiteBalanceValue != null && whiteBalanceValue.equals("warm-fluorescent")) {
			currentWhiteBalance.setImageResource(R.drawable.wb_flourescent_warm);
		} else if (whiteBalanceValue != null && whiteBalanceValue.equals("twilight")) {
			currentWhiteBalance.setImageResource(R.drawable.wb_twilight);
		} else if (whiteBalanceValue != null && whiteBalanceValue.equals("daylight")) {
			currentWhiteBalance.setImageResource(R.drawable.wb_daylight);
		} else if (whiteBalanceValue != null && whiteBalanceValue.equals("cloudy-daylight")) {
			currentWhiteBalance.setImageResource(R.drawable.wb_cloudy);
		} else if (whiteBalanceValue != null && whiteBalanceValue.equals("flash")) {
			currentWhiteBalance.setImageResource(R.drawable.wb_flash);
		} else if (whiteBalanceValue != null && whiteBalanceValue.equals("manual")) {
			currentWhiteBalance.setImageResource(R.drawable.wb_manual);
		} else if (whiteBalanceValue != null && whiteBalanceValue.equals("shade")) {
			currentWhiteBalance.setImageResource(R.drawable.wb_shade);
		} else {
			currentWhiteBalance.setImageResource(R.drawable.wb_auto);
		}

		// Auto and manual are shown as their text label; every other mode is shown as its icon.
		if (whiteBalanceValue.equals("auto") || whiteBalanceValue.equals("manual")) {
			currentWhiteBalanceText.setVisibility(TextView.VISIBLE);
			currentWhiteBalance.setVisibility(ImageView.GONE);
		} else {
			currentWhiteBalanceText.setVisibility(TextView.GONE);
			currentWhiteBalance.setVisibility(ImageView.VISIBLE);
		}
	}

	public void updateSceneModeIcon() {
		ImageView currentSceneMode = activity.findViewById(R.id.current_scene_mode2);
		TextView currentSceneModeText = activity.findViewById(R.id.txt_current_scene);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// An absent key yields "NULL", which falls through to the generic scene icon; only "auto"
		// is shown as text instead of an icon.
		final String sceneModeValue = prefs.getString("preference_scene_mode", "NULL");

		currentSceneModeText.setText(sceneModeValue);
		if (sceneModeValue != null && sceneModeValue.equals("auto")) {
			currentSceneMode.setImageResource(R.drawable.scn_auto1);
		} else if (sceneModeValue != null && sceneModeValue.equals("portrait")) {
			currentSceneMode.setImageResource(R.drawable.scn_portrait);
		} else if (sceneModeValue != null && sceneModeValue.equals("landscape")) {
			currentSceneMode.setImageResource(R.drawable.scn_landscape);
		} else if (sceneModeValue != null && sceneModeValue.equals("night")) {
			currentSceneMode.setImageResource(R.drawable.scn_night);
		} else if (sceneModeValue != null && sceneModeValue.equals("night-portrait")) {
			currentSceneMode.setImageResource(R.drawable.scn_night_portrait);
		} else if (sceneModeValue != null && sceneModeValue.equals("beach")) {
			currentSceneMode.setImageResource(R.drawable.scn_beach);
		} else if (sceneModeValue != null && sceneModeValue.equals("snow")) {
			currentSceneMode.setImageResource(R.drawable.scn_snow);
		} else if (sceneModeValue != null && sceneModeValue.equals("fireworks")) {
			currentSceneMode.setImageResource(R.drawable.scn_fireworks);
		} else if (sceneModeValue != null && sceneModeValue.equals("sports")) {
			currentSceneMode.setImageResource(R.drawable.scn_sports);
		} else if (sceneModeValue != null && sceneModeValue.equals("action")) {
			currentSceneMode.setImageResource(R.drawable.scn_excersise);
		} else if (sceneModeValue != null && sceneModeValue.equals("theatre")) {
			currentSceneMode.setImageResource(R.drawable.scn_theatre);
		} else if (sceneModeValue != null && sceneModeValue.equals("sunset")) {
			currentSceneMode.setImageResource(R.drawable.scn_sunset);
		} else if (sceneModeValue != null && sceneModeValue.equals("steadyphoto")) {
			currentSceneMode.setImageResource(R.drawable.scn_steadyphoto);
		} else if (sceneModeValue != null && sceneModeValue.equals("candlelight")) {
			currentSceneMode.setImageResource(R.drawable.scn_candlelight);
		} else if (sceneModeValue != null && sceneModeValue.equals("sports")) {
			currentSceneMode.setImageResource(R.drawable.scn_sports);
		} else if (sceneModeValue != null && sceneModeValue.equals("party")) {
			currentSceneMode.setImageResource(R.drawable.scn_party);
		} else if (sceneModeValue != null && sceneModeValue.equals("barcode")) {
			currentSceneMode.setImageResource(R.drawable.scn_barcode);
		} else if (sceneModeValue != null && sceneModeValue.equals("hdr")) {
			currentSceneMode.setImageResource(R.drawable.scn_hdr);
		} else {

			currentSceneMode.setImageResource(R.drawable.ic_scn);
		}

		if (sceneModeValue != null && sceneModeValue.equals("auto")) {
			currentSceneModeText.setVisibility(TextView.VISIBLE);
			currentSceneMode.setVisibility(ImageView.GONE);
		} else {
			currentSceneModeText.setVisibility(TextView.GONE);
			currentSceneMode.setVisibility(ImageView.VISIBLE);
		}
	}

	public void updateColorEffectText() {
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
		String color_current_effect_text = sharedPreferences.getString("preference_color_effect", "none");
		final View current_filter = activity.findViewById(R.id.current_filter);
		TextView current_effect = activity.findViewById(R.id.txt_current_effect);
		// The filter button and its label appear only when the preview reports color effects;
		// otherwise the text is left unchanged and the button hidden.
		if (activity.getPreview().getSupportedColorEffects() != null) {
			current_filter.setVisibility(View.VISIBLE);
			current_effect.setText(color_current_effect_text);
		} else {
			current_filter.setVisibility(View.GONE);
		}

	}

	public void updatePhotoModeIcon() {
		ImageView currentHDRMode = activity.findViewById(R.id.ic_photo_mode);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		String photo_mode = prefs.getString("preference_photo_mode", "preference_photo_mode_std");

		Log.d("MainUI", "photo_mode: " + photo_mode);
		// In video mode the HDR-off icon is shown at drawable alpha 180 out of 255, whatever photo
		// mode is stored.
		if (activity.getPreview().isVideo()) {
			currentHDRMode.setImageResource(R.drawable.ic_hdr_off_black_24dp);
			currentHDRMode.getDrawable().setAlpha(180);
		} else {
			// HDR shows the HDR-on icon; every other photo mode shows HDR off.
			if (photo_mode.equals("preference_photo_mode_hdr")) {
				currentHDRMode.setImageResource(R.drawable.ic_hdr_on_white_48dp);
			} else {
				currentHDRMode.setImageResource(R.drawable.ic_hdr_off_black_24dp);
				currentHDRMode.getDrawable().setAlpha(255);
			}
		}
	}

	public void updateButtonVisibility() {
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
		String iso_val = sharedPreferences.getString("preference_iso", "auto");
		final View iso = activity.findViewById(R.id.iso_button);
		final View shutter = activity.findViewById(R.id.shutter_button);
		final View exposure = activity.findViewById(R.id.exposure_button);
		final View filter_button = activity.findViewById(R.id.current_filter);
		final View scene_current = activity.findViewById(R.id.current_scene_mode);
		final View focus = activity.findViewById(R.id.current_focus_button);
		final View wb = activity.findViewById(R.id.current_wb);

		// Each control button is shown only when the preview reports support for its feature.
		if (activity.getPreview().supportsExposureTime()) {
			shutter.setVisibility(View.VISIBLE);
		} else {
			shutter.setVisibility(View.GONE);
		}
		// The ISO button is hidden only when the camera has neither an ISO range nor a list of ISO
		// values.
		if (!activity.getPreview().supportsIsoRange() && activity.getPreview().getSupportedIsos() == null) {
			iso.setVisibility(View.GONE);
		} else {
			iso.setVisibility(View.VISIBLE);
		}

		if (activity.getPreview().supportsExposures()) {
			exposure.setVisibility(View.VISIBLE);
		} else {
			exposure.setVisibility(View.GONE);
		}

		if (activity.getPreview().supportsFocus()) {
			focus.setVisibility(View.VISIBLE);
		} else {
			focus.setVisibility(View.GONE);
		}

		if (activity.getPreview().getSupportedWhiteBalances() != null) {
			wb.setVisibility(View.VISIBLE);
		} else {
			wb.setVisibility(View.GONE);

		}

		if (activity.getPreview().getSupportedColorEffects() != null) {
			filter_button.setVisibility(View.VISIBLE);
		} else {
			filter_button.setVisibility(View.GONE);

		}

		if (activity.getPreview().getSupportedSceneModes() != null) {
			scene_current.setVisibility(View.VISIBLE);
		} else {
			scene_current.setVisibility(View.GONE);
		}

		// The capture button follows its setting; while the UI is hidden, setUiHidden decides.
		if (!isUiHidden()) {
			// Reads the same setting as the immersive branch of setUiHidden, defaulting to shown.
			activity.findViewById(R.id.take_photo).setVisibility(sharedPreferences.getBoolean("preference_show_take_photo", true) ? View.VISIBLE : View.GONE);
		}

		// Runs after the scene mode check above, so a manual ISO hides the scene mode button even
		// when scene modes are supported, and it dims and disables exposure compensation.
		if (iso_val.equals("auto")) {
			scene_current.setVisibility(View.VISIBLE);
			exposure.setClickable(true);
			exposure.setAlpha(1f);
		} else {
			scene_current.setVisibility(View.GONE);
			exposure.setClickable(false);
			exposure.setAlpha(0.5f);
		}

	}

	public void updateExpBracketIcon() {

		ImageView expBracketButton = activity.findViewById(R.id.exp_bracket_button);
		TextView text_current_photo_mode = activity.findViewById(R.id.txt_current_photo_mode);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

		String capture_mode = prefs.getString(PrefKeys.getCaptureModePreferenceKey(), "photo_mode_single");

		// An unknown capture mode is shown as single shot.
		switch (capture_mode) {
			case "photo_mode_single":
				expBracketButton.setImageResource(R.drawable.ic_crop_original_black_24dp);
				text_current_photo_mode.setText("Single");
				break;
			case "photo_mode_interval":
				expBracketButton.setImageResource(R.drawable.ic_interval92);
				text_current_photo_mode.setText("Interval");
				break;
			case "photo_mode_bracketing":
				expBracketButton.setImageResource(R.drawable.brk_icon92);
				text_current_photo_mode.setText("BRK");
				break;
			case "photo_mode_burst":
				expBracketButton.setImageResource(R.drawable.ic_burst_squared_24dp);
				text_current_photo_mode.setText("Burst");
				break;
			case "photo_mode_hdr":
				expBracketButton.setImageResource(R.drawable.ic_hdr_mode193);
				text_current_photo_mode.setText("HDR");
				break;
			case "photo_mode_dro":
				expBracketButton.setImageResource(R.drawable.ic_dro_mode192);
				text_current_photo_mode.setText("DRO");
				break;
			default:
				expBracketButton.setImageResource(R.drawable.ic_crop_original_black_24dp);
				text_current_photo_mode.setText("Single");
				break;
		}
	}

	public void updateTimerIcon() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		String current_timer_value = prefs.getString(PrefKeys.getTimerPreferenceKey(), "0");
		String camera_id_value = String.valueOf(activity.getPreview().getCameraId());

		TextView current_timer_text = activity.findViewById(R.id.current_timer);
		ImageButton setTimerButton = activity.findViewById(R.id.set_timer);

		TextView camera_id_text = activity.findViewById(R.id.current_camera_id);
		// A stored "0" means no timer, giving the plain icon and an empty label; any other value
		// is shown as the label next to the "on" icon.
		if (current_timer_value.equals("0")) {
			setTimerButton.setImageResource(R.drawable.ic_timer_mode);
			current_timer_text.setText("");
		} else {
			setTimerButton.setImageResource(R.drawable.ic_timer_mode_on);
			current_timer_text.setText(current_timer_value);
		}

		String camera_id_text_condition;
		// Camera id 0 shows "B", 1 "F" and 2 "W"; any other id also shows "B".
		switch (camera_id_value) {
			case "0":
				camera_id_text_condition = "B";
				break;
			case "1":
				camera_id_text_condition = "F";
				break;
			case "2":
				camera_id_text_condition = "W";
				break;
			default:
				camera_id_text_condition = "B";
				break;
		}
		camera_id_text.setText(camera_id_text_condition);

	}

	public void updateRawBitrateText() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		String raw_value = prefs.getString("preference_raw", "preference_raw_no");
		String bitrate_value = prefs.getString(PrefKeys.getVideoBitratePreferenceKey(), "default");

		TextView raw_text = activity.findViewById(R.id.current_jpg_raw_txt);
		TextView bitrate_text = activity.findViewById(R.id.current_bitrate_text);
		String bitrate_text_condition = "Bit Rate", jpg_raw_text_condition = "";
		int bitrate = 0;
		if (!bitrate_value.equals("default")) {
			try {
				// Integer division truncates to whole megabits: "20000000" gives "20 Mbps", and
				// "1500000" gives "1 Mbps".
				bitrate = Integer.parseInt(bitrate_value) / 1000000;

				bitrate_text_condition = bitrate + " Mbps";
			} catch (Exception e) {
				// A value that fails to parse keeps the "Bit Rate" label; bitrate is still 0 when
				// logged.
				Log.d("MainUI", "Bitrate" + bitrate);
			}
		}

		// Photo mode shows the JPG/RAW label and hides the bitrate; video mode shows only the
		// bitrate.
		if (!activity.getPreview().isVideo()) {
			// Without RAW support the label is dimmed to half alpha and its text is left as it
			// was.
			if (activity.getPreview().supportsRaw()) {
				raw_text.setAlpha(1.0f);
				if (raw_value.equals("preference_raw_no")) {
					jpg_raw_text_condition = "JPG";
				} else {
					jpg_raw_text_condition = "RAW";
				}
				raw_text.setText(jpg_raw_text_condition);
			} else {
				raw_text.setAlpha(0.5f);
			}

			raw_text.setVisibility(TextView.VISIBLE);
			bitrate_text.setVisibility(TextView.GONE);

		} else {
			bitrate_text.setText(bitrate_text_condition);
			raw_text.setVisibility(TextView.GONE);
			bitrate_text.setVisibility(TextView.VISIBLE);
		}

	}

	public void updateAngleLineIcon() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		Boolean angle_line_value = prefs.getBoolean("preference_show_angle_line", false);
		View angle_line_icon = activity.findViewById(R.id.show_angle_btn);

		// Full alpha marks the angle line as on, half alpha as off; the location icon below uses
		// the same rule.
		if (angle_line_value) {
			angle_line_icon.setAlpha(1.0f);
		} else {
			angle_line_icon.setAlpha(0.5f);
		}

	}

	public void updateAntiShakeIcon() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		Boolean anti_shake_value = prefs.getBoolean("preference_auto_stabilise", false);
		View anti_shake_icon = activity.findViewById(R.id.anti_shake_btn_switcher);

		// When auto-stabilise is unsupported the icon's alpha is left unchanged.
		if (activity.supportsAutoStabilise()) {
			if (anti_shake_value) {
				anti_shake_icon.setAlpha(1.0f);
			} else {
				anti_shake_icon.setAlpha(0.5f);
			}
		}
	}

	public void updateLocationIcon() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		Boolean gps_tagging_value = prefs.getBoolean("preference_location", false);
		View location_icon = activity.findViewById(R.id.location_switcher_btn);

		if (gps_tagging_value) {
			location_icon.setAlpha(1.0f);
		} else {
			location_icon.setAlpha(0.5f);
		}

	}

	public void updateFaceDetectIcon() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		Boolean face_detection_value = prefs.getBoolean("preference_face_detection", false);
		View face_detect_icon = activity.findViewById(R.id.face_detect_switcher_btn);
		// Unsupported face detection hides the icon; supported shows it again.
		if (activity.getPreview().supportsFaceDetection()) {
			face_detect_icon.setVisibility(View.VISIBLE);
			if (face_detection_value) {
				face_detect_icon.setAlpha(1.0f);
			} else {
				face_detect_icon.setAlpha(0.5f);
			}
		} else {
			face_detect_icon.setVisibility(View.GONE);
		}
	}

	public void updateSoundIcon() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		Boolean sound_value = prefs.getBoolean(PrefKeys.getShutterSoundPreferenceKey(), false);
		View sound_switch_icon = activity.findViewById(R.id.sound_btn_switcher);
		// The same applies here: hidden when the shutter sound can't be disabled, else shown.
		if (activity.getPreview().canDisableShutterSound()) {
			sound_switch_icon.setVisibility(View.VISIBLE);
			if (sound_value) {
				sound_switch_icon.setAlpha(1.0f);
			} else {
				sound_switch_icon.setAlpha(0.5f);
			}
		} else {
			sound_switch_icon.setVisibility(View.GONE);
		}

	}

	public void closePopupContainer() {
		// Does nothing when no popup is open.
		if (isPopupOpen()) {
			ViewGroup viewGroup = activity.findViewById(R.id.popup_container);
			viewGroup.removeAllViews();
			viewGroup.setVisibility(ViewGroup.GONE);
			showSeekbarLayout();
			// popupOpen is cleared before closePopup runs, so closePopup sees no open popup and
			// only drops popupView instead of calling back into this method.
			popupOpen = false;
			closePopup();
		}

	}

	public void hidePopdownSetting() {
		final ViewGroup dialLayout = activity.findViewById(R.id.popdown_setting_layout);
		dialLayout.setVisibility(ViewGroup.GONE);
	}

	public void closeScenePopups() {
		// Does nothing unless a scene popup is open.
		if (isSceneOpen()) {
			ViewGroup viewSceneGroup = activity.findViewById(R.id.popup_scene_container);
			ViewGroup viewButtonGroup = activity.findViewById(R.id.popup_button_container);
			ViewGroup viewFlashGroup = activity.findViewById(R.id.popup_flash_container);
			ViewGroup viewExpBrkGroup = activity.findViewById(R.id.exp_brk_container);
			ViewGroup viewWrapped = activity.findViewById(R.id.popup_wrapped_container);
			// All five containers are emptied because openScenePopup may have placed the popup in
			// any of them.
			viewSceneGroup.removeAllViews();
			viewSceneGroup.setVisibility(ViewGroup.GONE);
			viewButtonGroup.removeAllViews();
			viewButtonGroup.setVisibility(ViewGroup.GONE);
			viewFlashGroup.removeAllViews();
			viewFlashGroup.setVisibility(ViewGroup.GONE);
			viewExpBrkGroup.removeAllViews();
			viewExpBrkGroup.setVisibility(ViewGroup.GONE);
			viewWrapped.removeAllViews();
			viewWrapped.setVisibility(ViewGroup.GONE);
			showSeekbarLayout();
			sceneOpen = false;
			closeScene();

			// Closing a bracket, interval, speed or burst popup reapplies camera settings, except
			// during recording.
			if (isExpBracketOpen()) {
				expBracketOpen = false;
				if (!activity.getPreview().isVideoRecording()) {
					activity.applySettings();
				}
			}
		}
	}

	public boolean isPopupOpen() {
		return popupOpen;
	}

	public boolean isSceneOpen() {
		return sceneOpen;
	}

	public boolean isExpBracketOpen() {
		return expBracketOpen;
	}

	public void closePopup() {
		// Safe to call when nothing is open; popupView is dropped either way, so the next
		// openPopup builds a new one.
		if (isPopupOpen()) {
			closePopupContainer();
			Log.d("MainUI", "Popup Destroyed");
		}
		popupView = null;
	}

	public void closeScene() {
		// As with closePopup, popupScene is set to null even when no scene popup was open.
		if (isSceneOpen()) {
			closeScenePopups();
		}
		popupScene = null;
	}

	public void openPopup() {

		// The seekbar layout is hidden first; closing the popup through closePopupContainer brings
		// it back.
		hideSeekbarLayout();
		final ViewGroup viewGroup = activity.findViewById(R.id.popup_container);
		// The container is made visible before the checks below; an open scene popup is closed and
		// the seekbars hidden again, since closeScenePopups shows them.
		viewGroup.setVisibility(ViewGroup.VISIBLE);

		if (this.isSceneOpen()) {
			closeScenePopups();
			hideSeekbarLayout();
		}

		// A second call while the popup is open acts as a toggle: it closes the popup and returns
		// without building a new one.
		if (this.isPopupOpen()) {
			closePopupContainer();
			return;
		}
		if (activity.getPreview().getCameraController() == null)
			return;
		hideSliders();
		activity.getPreview().prepareForPopup();
		activity.onPopupOpened();
		// Black at alpha 180 out of 255 leaves the preview partly visible behind the popup.
		viewGroup.setBackgroundColor(Color.BLACK);
		viewGroup.getBackground().setAlpha(180);

		if (popupView == null)
			popupView = new PopupView(activity);

		viewGroup.addView(popupView);
		popupOpen = true;
		// Once laid out, re-apply the rotation and animate the popup in
		viewGroup.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
			public void onGlobalLayout() {
				// Runs once after the new popup has been laid out, so refreshLayout can rotate the
				// freshly added views.
				refreshLayout();
				// removeOnGlobalLayoutListener exists from API 16; older devices use the earlier,
				// deprecated name.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					viewGroup.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					viewGroup.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
				final float pivot_x;
				final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
				final boolean ui_right = sharedPreferences.getString(PrefKeys.getUIPlacementPreferenceKey(), "ui_right").equals("ui_right");
				pivot_x = ui_right ? 0.0f : 1.0f;
				// The X pivot is fixed at the right edge (1.0), and the value named pivot_x is
				// passed as the Y pivot: top edge when the UI is on the right, bottom edge
				// otherwise. The popup grows from 0 to full size over 100 ms.
				ScaleAnimation scale = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, pivot_x);
				scale.setDuration(100);
				viewGroup.setAnimation(scale);
			}
		});
	}

	public void openScenePopup(String texttitle) {
		hideSeekbarLayout();
		final ViewGroup dialLayout;
		// The title chooses the container: list-style popups use the button container, flash and
		// timer use the flash container and hide the settings pop-down, bracket-style popups use
		// exp_brk_container, folder and capture mode use the wrapped container, and all others use
		// the scene container.
		if (texttitle.equals("Photo Mode") || texttitle.equals("Focus Mode") || texttitle.equals("White balance") || texttitle.equals("Color effect")) {
			dialLayout = activity.findViewById(R.id.popup_button_container);
		} else if (texttitle.equals("Flash Mode") || texttitle.equals("Timer Mode")) {
			dialLayout = activity.findViewById(R.id.popup_flash_container);
			hideSettingLayout();
		} else if (texttitle.equals("Exposure bracket") || texttitle.equals("Interval Shot") || texttitle.equals("Video Speed") || texttitle.equals("Fast Burst")) {
			dialLayout = activity.findViewById(R.id.exp_brk_container);
			// Marks a popup whose closing in closeScenePopups reapplies camera settings.
			expBracketOpen = true;

		} else if (texttitle.equals("Select Folder") || texttitle.equals("Capture Mode")) {
			dialLayout = activity.findViewById(R.id.popup_wrapped_container);
		} else {
			dialLayout = activity.findViewById(R.id.popup_scene_container);
		}

		// Zero padding for white balance, scene mode and color effect, whichever container they
		// use.
		if (texttitle.equals("White balance") || texttitle.equals("Scene mode") || texttitle.equals("Color effect")) {
			dialLayout.setPadding(0, 0, 0, 0);
		}

		dialLayout.setVisibility(ViewGroup.VISIBLE);

		// An open settings popup is closed first; its close shows the seekbar layout, so that
		// layout is hidden again.
		if (this.isPopupOpen()) {
			closePopupContainer();
			hideSeekbarLayout();
		}

		// Acts as a toggle: calling this while a scene popup is open closes it and returns, and
		// for bracket-style titles the expBracketOpen flag set above makes that close reapply
		// settings.
		if (this.isSceneOpen()) {
			closeScenePopups();
			return;
		}
		if (activity.getPreview().getCameraController() == null)
			return;
		hideSliders();
		activity.getPreview().prepareForPopup();
		activity.onPopupOpened();
		if (texttitle.equals("Video Speed") || texttitle.equals("Video Rate") || texttitle.equals("Scene mode") || texttitle.equals("Color effect") || texttitle.equals("Resolution Mode")) {
			dialLayout.setBackgroundResource(R.drawable.rounded_rectangle);
		} else {
			dialLayout.setBackgroundResource(R.drawable.rounded_rectangle);
		}

		// Built with this call's title; closeScenePopups sets it back to null, so each title gets
		// its own popup.
		if (popupScene == null)
			popupScene = new PopupScene(activity, texttitle);

		dialLayout.addView(popupScene);
		sceneOpen = true;

		// Once laid out, re-apply the rotation and animate the popup in
		dialLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
			public void onGlobalLayout() {
				refreshLayout();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					dialLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					dialLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
				ScaleAnimation scale;

				final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
				final boolean ui_right = sharedPreferences.getString(PrefKeys.getUIPlacementPreferenceKey(), "ui_right").equals("ui_right");
				if (ui_right) {
					scale = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				} else {
					scale = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				}
				scale.setDuration(100);

				// Flash and timer slide down, focus, white balance and color effect slide right,
				// and other popups scale from half to full size around their center in 100 ms.
				if (texttitle.equals("Flash Mode") || texttitle.equals("Timer Mode")) {
					dialLayout.startAnimation(slideDownAnim);
				} else if (texttitle.equals("Focus Mode") || texttitle.equals("White balance") || texttitle.equals("Color effect")) {
					dialLayout.startAnimation(slideRightAnim);
				} else {
					dialLayout.setAnimation(scale);
				}

			}
		});
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume and media keys share one path whose action comes from the
		// "preference_volume_keys" setting.
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			case KeyEvent.KEYCODE_MEDIA_STOP:
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				// Held state is tracked so "volume_focus" can tell when both volume keys are down;
				// onKeyUp clears it.
				if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
					volumeUpPressed = true;
				else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
					volumeDownPressed = true;
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
				String volume_keys = sharedPreferences.getString("preference_volume_keys", "volume_take_photo");

				// Media keys only perform the volume key action when a wired headset is connected
				if ((keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_STOP) && !volume_keys.equals("volume_take_photo")) {
					AudioManager audio_manager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
					// break leaves the outer switch, so the method returns false and the system
					// handles the key.
					if (audio_manager == null || !audio_manager.isWiredHeadsetOn())
						break;
				}

				// Each known setting consumes the key by returning true; an unknown value reaches
				// the break below and the key is not consumed.
				switch (volume_keys) {
					case "volume_take_photo":
						activity.takePicture(false);
						return true;
					case "volume_focus":
						// With both volume keys held, a photo is taken instead of focusing.
						if (volumeUpPressed && volumeDownPressed) {
							activity.takePicture(false);
							return true;
						} else if (activity.getPreview().getCurrentFocusValue() != null && activity.getPreview().getCurrentFocusValue().equals("focus_mode_manual2")) {
							// In manual focus, volume up moves the focus distance by -1 and volume
							// down by +1, each press once.
							if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
								activity.changeFocusDistance(-1);
							} else {
								activity.changeFocusDistance(1);
							}
							return true;
						} else {
							// downTime equals eventTime only on the first event of a press, so key
							// repeats do not restart autofocus, and no request is made while
							// focusing is busy.
							if (event.getDownTime() == event.getEventTime() && !activity.getPreview().isFocusBusy()) {
								activity.getPreview().requestAutoFocus();
							}
						}
						return true;
					case "volume_zoom":
						if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
							activity.zoomIn();
						} else {
							activity.zoomOut();
						}
						return true;
					case "volume_exposure":
						if (activity.getPreview().getCameraController() != null) {
							String iso_value = sharedPreferences.getString("preference_iso", "auto");
							Log.d("MainUI", "ISO Get " + iso_value);
							// A manual ISO steps the ISO (only with an ISO range, otherwise
							// nothing happens); auto ISO steps exposure compensation.
							boolean is_iso = !iso_value.equals("auto");
							if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

								if (is_iso) {
									if (activity.getPreview().supportsIsoRange())
										activity.changeIso(1);
								} else
									activity.changeExposure(1);
							} else {
								if (is_iso) {
									if (activity.getPreview().supportsIsoRange())
										activity.changeIso(-1);
								} else
									activity.changeExposure(-1);
							}
						}
						return true;
					case "volume_auto_stabilise":
						// The stored flag is flipped and applied, then a toast, the preview
						// overlay settings, the icon and any open popup are all brought in line
						// with it.
						if (activity.supportsAutoStabilise()) {
							boolean auto_stabilise = sharedPreferences.getBoolean("preference_auto_stabilise", false);
							auto_stabilise = !auto_stabilise;
							SharedPreferences.Editor editor = sharedPreferences.edit();
							editor.putBoolean("preference_auto_stabilise", auto_stabilise);
							editor.apply();

							String message = activity.getResources().getString(R.string.preference_auto_stabilise) + ": " + activity.getResources().getString(auto_stabilise ? R.string.on : R.string.off);
							activity.getPreview().showToast(activity.getCameraMessage(), message);

							activity.getApplicationInterface().getDrawPreview().updateSettings();
							updateAntiShakeIcon();
							closePopup();
						} else
							activity.getPreview().showToast(activity.getCameraMessage(), R.string.auto_stabilise_not_supported);
						return true;
					// Consumes the key without doing anything, so the system volume does not
					// change.
					case "volume_really_nothing":
						return true;
				}
				// Reached when a media key arrives without a wired headset or the setting matches
				// no case; the method then returns false.
				break;
			case KeyEvent.KEYCODE_CAMERA:
				// Only the first event of a camera key press takes a photo; repeats while held
				// fall through to autofocus.
				if (event.getRepeatCount() == 0) {
					activity.takePicture(false);
					return true;
				}
				// repeated camera key presses fall through to the focus handling
			case KeyEvent.KEYCODE_FOCUS:
				// Same first-event check as volume focus: autofocus starts only on the initial
				// press and only when focus is not busy.
				if (event.getDownTime() == event.getEventTime() && !activity.getPreview().isFocusBusy()) {
					activity.getPreview().requestAutoFocus();
				}
				return true;
			case KeyEvent.KEYCODE_MENU:
				activity.openSettings();
				return true;
			case KeyEvent.KEYCODE_ZOOM_IN:
				activity.zoomIn();
				return true;
			case KeyEvent.KEYCODE_ZOOM_OUT:
				activity.zoomOut();
				return true;
		}
		return false;
	}

	public void onKeyUp(int keyCode, KeyEvent event) {
		// Clears the held state recorded in onKeyDown; other keys are ignored.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
			volumeUpPressed = false;
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
			volumeDownPressed = false;
	}

	public void hideSeekbarLayout() {
		final View seekBar = activity.findViewById(R.id.seekbar_layout);
		seekBar.setVisibility(View.GONE);

	}

	public void showSeekbarLayout() {
		final View seekBar = activity.findViewById(R.id.seekbar_layout);
		seekBar.setVisibility(View.VISIBLE);
	}

	public void hideSettingLayout() {
		final View setting_popdown_layout = activity.findViewById(R.id.popdown_setting_layout);
		setting_popdown_layout.setVisibility(View.GONE);
	}

	public String getAntiBandingLabel(String option) {
		// Maps a supported anti-banding value to its display label
		int string_id = -1;
		// Known values map to localized labels; any other option, such as "foo", is returned
		// unchanged.
		switch (option) {
			case "auto":
				string_id = R.string.anti_banding_auto;
				break;
			case "50hz":
				string_id = R.string.anti_banding_50hz;
				break;
			case "60hz":
				string_id = R.string.anti_banding_60hz;
				break;
			case "off":
				string_id = R.string.anti_banding_off;
				break;
		}
		if (string_id != -1)
			return activity.getResources().getString(string_id);
		return option;
	}

}
