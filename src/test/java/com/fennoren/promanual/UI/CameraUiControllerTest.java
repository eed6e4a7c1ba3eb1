/*
 * Robolectric tests that drive the running activity through taps, a volume key press and direct
 * calls on its main UI object, then read back view tags, drawables, visibilities, texts, on-screen
 * angles, stored preferences and values pushed into the camera's parameters. Small helpers turn a
 * view into something comparable: the resource id its drawable came from, a dp size in pixels, and
 * the summed rotation of a view and its ancestors. The activity, prefs and controller fields come
 * from AppTestBase. settle() advances the main looper so that rotation animations have finished
 * before any angle is read.
 */
package com.fennoren.promanual.UI;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennoren.promanual.AppTestBase;
import com.fennoren.promanual.MainActivity;
import com.fennoren.promanual.PrefKeys;
import com.fennoren.promanual.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera screen as CameraUiController keeps it.
 */
public class CameraUiControllerTest extends AppTestBase {

	/**
	 * Compares drawables by the resource id they were created from, read through Robolectric's
	 * drawable shadow, because two Drawable objects from the same resource are not equal.
	 */
	static int icon(MainActivity activity, int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Rounds to the nearest pixel. At density 2.0, 300 dp gives 600.5, which is truncated to 600.
	 * At density 1.5 it gives 450.5, which becomes 450.
	 */
	static int dp(MainActivity activity, int dp) {
		return (int) (dp * activity.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** Lets the rotation animations run to their end. */
	static void settle() {
		// The paused main looper runs whatever tasks fall due within one simulated second, so
		// delayed animation frames complete before the assertions.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String description(int id) {
		return activity.findViewById(id).getContentDescription().toString();
	}

	private String string(int id) {
		return activity.getString(id);
	}

	/**
	 * Reads the raw value the preview actually set on the camera, so tests check what reached the
	 * camera and not only the stored preference.
	 */
	private String cameraParameter(String key) {
		return activity.getPreview().getCameraController().getCamera().getParameters().get(key);
	}

	@Test
	public void layoutDimsTurnsSizesAndLabels() {
		assertEquals(Color.argb(63, 63, 63, 63), ((ColorDrawable) activity.findViewById(R.id.settings).getBackground()).getColor());
		assertEquals(Color.WHITE, ((SeekBar) activity.findViewById(R.id.iso_seekbar)).getThumbTintList().getDefaultColor());
		// display at rotation 0, device upright: the UI is upright, the seek bars are long
		assertEquals(0f, activity.findViewById(R.id.take_photo).getRotation(), 0f);
		// While upright, the exposure-time bar is 300 dp wide. orientationTurnsTheScreen shows the
		// ISO bar narrowed to 200 dp once the screen is turned.
		assertEquals(dp(activity, 300), activity.findViewById(R.id.exposure_time_seekbar).getLayoutParams().width);
		// Buttons whose image depends on the mode keep the drawable id they currently show in
		// their tag, and the test reads that tag.
		assertEquals(R.drawable.take_photo_selector, activity.findViewById(R.id.take_photo).getTag());
		assertEquals("auto", text(R.id.txt_current_wb));
		tap(R.id.current_wb);
		tapOption(R.id.popup_button_container, "manual");
		SeekBar wb = activity.findViewById(R.id.white_balance_seekbar);
		// Moving the bar 500 steps and idling lets its listener rewrite the label as the minimum
		// temperature plus the progress. For example, a minimum of 2000 and a progress of 500 give
		// "2500k".
		wb.setProgress(wb.getProgress() + 500);
		idle();
		assertEquals((activity.getPreview().getMinimumWhiteBalanceTemperature() + wb.getProgress()) + "k", text(R.id.txt_current_wb));
	}

	/** The angle a view is drawn at on the screen: its own rotation and its parents'. */
	private static int turned(View view) {
		// Sums the rotation of the view and of every View ancestor. The double modulo maps any
		// total into 0..359: -90 becomes 270, and 450 becomes 90.
		float degrees = 0;
		// The walk stops at the first parent that is not a View, such as the view root.
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			degrees += v.getRotation();
		}
		return Math.round((degrees % 360 + 360) % 360);
	}

	/** The angles the controls, a popup's option, the popup button's own option and a photo are at. */
	private List<Integer> angles() {
		// Popup options exist only while their popup is open. Each popup is therefore opened, one
		// option is measured, and the same button is tapped again to close it.
		tap(R.id.current_flash);
		int option = turned(findByDescription(activity.findViewById(R.id.popup_flash_container), string(R.string.flash_mode) + "\nflash_off"));
		tap(R.id.current_flash);
		tap(R.id.popup);
		int popupOption = turned(findByDescription(activity.findViewById(R.id.popup_container), "Resolution Mode"));
		tap(R.id.popup);
		// Taking a photo sets the JPEG "rotation" parameter. settle() lets the capture and any
		// animation finish before that parameter is read.
		tap(R.id.take_photo);
		settle();
		return Arrays.asList(turned(activity.findViewById(R.id.take_photo)), turned(activity.findViewById(R.id.current_jpg_quality_txt)),
				option, popupOption, Integer.valueOf(cameraParameter("rotation")));
	}

	@Test
	public void orientationTurnsTheScreen() {
		// upright: everything faces the user; the back camera's photo is turned by its 90 degrees
		assertEquals(Arrays.asList(0, 0, 0, 0, 90), angles());
		// A reading of 80 degrees is handled as a quarter turn. The four UI angles become 270, and
		// the back camera's photo rotation goes from 90 to 180.
		activity.getMainUI().onOrientationChanged(80);
		settle();
		assertEquals(Arrays.asList(270, 270, 270, 270, 180), angles());
		assertEquals(dp(activity, 200), activity.findViewById(R.id.iso_seekbar).getLayoutParams().width);
		// A half turn gives UI angles of 180 and a photo rotation of 270, which is the back
		// camera's 90 plus 180.
		activity.getMainUI().onOrientationChanged(180);
		settle();
		assertEquals(Arrays.asList(180, 180, 180, 180, 270), angles());
		// the front camera, upright
		activity.getMainUI().onOrientationChanged(0);
		tap(R.id.switch_camera);
		// With the front camera upright, the photo rotation is 270, where the back camera gives
		// 90.
		assertEquals(270, (int) angles().get(4));
	}

	@Test
	public void buttonsFollowPhotoVideoRecordingAndCamera() {
		assertEquals(string(R.string.switch_to_front_camera), description(R.id.switch_camera));
		assertEquals(View.VISIBLE, visibility(R.id.exp_bracket_button));
		// A capture rate of 0.5 is stored before switching to video, so the speed button comes up
		// with the slow-motion icon.
		prefs.edit().putFloat(PrefKeys.getVideoCaptureRatePreferenceKey(0), 0.5f).apply();
		tap(R.id.switch_video);
		assertEquals(R.drawable.take_video_selector, activity.findViewById(R.id.take_photo).getTag());
		assertEquals(R.drawable.ic_photo_camera_white_48dp, activity.findViewById(R.id.switch_video).getTag());
		assertEquals(R.drawable.ic_slow_motion_video_white_48dp, icon(activity, R.id.video_speed_button));
		assertEquals(View.GONE, visibility(R.id.exp_bracket_button));
		// The first tap starts recording, which changes the shutter's tag and description. The
		// second tap stops recording, after which the camera switch is tapped.
		tap(R.id.take_photo);
		assertEquals(R.drawable.take_video_recording, activity.findViewById(R.id.take_photo).getTag());
		assertEquals(string(R.string.stop_video), description(R.id.take_photo));
		tap(R.id.pause_video);
		assertEquals(string(R.string.resume_video), description(R.id.pause_video));
		tap(R.id.take_photo);
		tap(R.id.switch_camera);
		assertEquals(string(R.string.switch_to_back_camera), description(R.id.switch_camera));
	}

	@Test
	public void previewTapHidesAndShowsTheUiKeepingHiddenPanels() {
		tap(R.id.preview);
		assertEquals(View.GONE, visibility(R.id.top_bar));
		assertEquals(View.GONE, visibility(R.id.switch_video));
		// while hidden the panel flags are only stored
		activity.getMainUI().setPanelVisible(false, true);
		idle();
		assertEquals(View.GONE, visibility(R.id.top_bar));
		// Showing the UI again applies the flags stored while it was hidden, so switch_video
		// returns INVISIBLE instead of VISIBLE.
		tap(R.id.preview);
		assertEquals(View.VISIBLE, visibility(R.id.top_bar));
		assertEquals(View.INVISIBLE, visibility(R.id.switch_video));
		// Once the UI is shown, the call takes effect at once, and the top bar becomes INVISIBLE
		// rather than GONE.
		activity.getMainUI().setPanelVisible(false, false);
		idle();
		assertEquals(View.INVISIBLE, visibility(R.id.top_bar));
	}

	@Test
	public void manualPanelsShowOneAtATime() {
		// Opening the focus or white-balance panel hides whichever panel was open. Toggling the
		// open panel closes it, and hideSliders closes the exposure panel.
		tap(R.id.exposure_button);
		assertEquals(View.VISIBLE, visibility(R.id.exposure_wheeler_layout));
		activity.getMainUI().toggleFocusWheeler();
		assertEquals(View.VISIBLE, visibility(R.id.wheeler_focus_seekbar_layout));
		assertEquals(View.GONE, visibility(R.id.exposure_wheeler_layout));
		activity.getMainUI().toggleWhiteBalancePanel();
		assertEquals(View.VISIBLE, visibility(R.id.manual_white_balance_container));
		assertEquals(View.GONE, visibility(R.id.wheeler_focus_seekbar_layout));
		activity.getMainUI().toggleWhiteBalancePanel();
		assertEquals(View.GONE, visibility(R.id.manual_white_balance_container));
		tap(R.id.exposure_button);
		activity.getMainUI().hideSliders();
		assertEquals(View.GONE, visibility(R.id.exposure_wheeler_layout));
	}

	@Test
	public void isoButtonSetsAManualIso() {
		tap(R.id.iso_button);
		// One pick stores the preference, sets the camera's "iso" parameter, rewrites the two-line
		// label and hides the scene-mode indicator.
		tapOption(R.id.manual_iso_list_buttons, "400");
		assertEquals("400", prefs.getString("preference_iso", null));
		assertEquals("400", cameraParameter("iso"));
		assertEquals("ISO\n400", text(R.id.current_iso_info));
		assertEquals(View.GONE, visibility(R.id.current_scene_mode));
	}

	@Test
	public void shutterButtonSetsAManualIsoAndOpensTheShutterPanel() {
		tap(R.id.shutter_button);
		// no photo taken yet, so no ISO captured: 800
		assertEquals("800", prefs.getString("preference_iso", null));
		assertEquals("800", cameraParameter("iso"));
		// The same tap opens the shutter wheel and shows the manual-exposure toast.
		assertEquals(View.VISIBLE, visibility(R.id.wheeler_shutter_seekbar_layout));
		assertEquals(string(R.string.toast_exposure_manual), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void iconsShowTheStoredSettings() {
		// The preferences are written before pause and resume, so the icons and labels are rebuilt
		// from storage when the activity resumes.
		prefs.edit().putString("preference_grid", "preference_grid_3x3").putString(PrefKeys.getTimerPreferenceKey(), "5")
				.putString(PrefKeys.getCaptureModePreferenceKey(), "photo_mode_burst").putString("preference_white_balance", "daylight")
				.putString("preference_scene_mode", "night").putString("preference_color_effect", "sepia")
				.putString("preference_quality", "80").putBoolean("preference_location", true).apply();
		controller.pause().resume();
		idle();
		assertEquals(R.drawable.ic_grid_on_black_24dp, icon(activity, R.id.show_grid));
		assertEquals(R.drawable.ic_timer_mode_on, icon(activity, R.id.set_timer));
		assertEquals("5", text(R.id.current_timer));
		assertEquals("B", text(R.id.current_camera_id));
		assertEquals(R.drawable.ic_burst_squared_24dp, icon(activity, R.id.exp_bracket_button));
		assertEquals("Burst", text(R.id.txt_current_photo_mode));
		assertEquals(R.drawable.wb_daylight, icon(activity, R.id.current_wb2));
		// A preset white balance is shown by its icon, and the text label is hidden.
		assertEquals(View.GONE, visibility(R.id.txt_current_wb_mode));
		assertEquals(R.drawable.scn_night, icon(activity, R.id.current_scene_mode2));
		assertEquals("sepia", text(R.id.txt_current_effect));
		assertEquals("JPG\n80%", text(R.id.current_jpg_quality_txt));
		assertEquals(1f, activity.findViewById(R.id.location_switcher_btn).getAlpha(), 0f);
		assertEquals(View.VISIBLE, visibility(R.id.shutter_button));
	}

	@Test
	public void popupButtonAndSceneButtonsToggleTheirPopups() {
		// Each button toggles its popup. The first tap fills the container and hides the seek
		// bars. The second tap hides the container, empties it and shows the seek bars again.
		ViewGroup popup = activity.findViewById(R.id.popup_container);
		tap(R.id.popup);
		assertTrue(popup.getChildAt(0) instanceof PopupView);
		assertEquals(View.GONE, visibility(R.id.seekbar_layout));
		tap(R.id.popup);
		assertEquals(View.GONE, popup.getVisibility());
		assertEquals(0, popup.getChildCount());
		assertEquals(View.VISIBLE, visibility(R.id.seekbar_layout));
		ViewGroup flash = activity.findViewById(R.id.popup_flash_container);
		tap(R.id.current_flash);
		assertTrue(flash.getChildAt(0) instanceof PopupScene);
		assertEquals(View.GONE, visibility(R.id.seekbar_layout));
		tap(R.id.current_flash);
		assertEquals(View.GONE, flash.getVisibility());
		assertEquals(0, flash.getChildCount());
	}

	@Test
	public void volumeKeyTakesAPhoto() {
		// onKeyDown reports the key as handled and leaves the preview busy. After idling, the
		// controller holds an ISO from the capture result.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertTrue(activity.getPreview().isBusy());
		idle();
		assertTrue(activity.getPreview().getCameraController().hasCaptureResultIso());
	}

	@Test
	public void zoomSeekBarRunsBackwardsAndStepsMoveTheExposure() {
		SeekBar zoom = activity.findViewById(R.id.zoom_seekbar);
		// One zoom step in leaves the progress at max - 1, so the bar counts down as zoom rises.
		// Progress 0 is the preview's maximum zoom.
		activity.zoomIn();
		assertEquals(zoom.getMax() - 1, zoom.getProgress());
		zoom.setProgress(0);
		assertEquals(activity.getPreview().getMaxZoom(), activity.getPreview().getZoom());
		int exposure = activity.getPreview().getCurrentExposure();
		activity.changeExposure(1);
		assertEquals(exposure + 1, activity.getPreview().getCurrentExposure());
	}

	@Test
	public void microphoneShowsRecording() {
		tap(R.id.switch_video);
		tap(R.id.take_photo);
		// While recording, the microphone turns red and offers "stop". After stopping, it is white
		// and offers "start".
		assertEquals(R.drawable.ic_mic_red_48dp, icon(activity, R.id.audio_control));
		assertEquals(string(R.string.audio_control_stop), description(R.id.audio_control));
		tap(R.id.take_photo);
		assertEquals(R.drawable.ic_mic_white_48dp, icon(activity, R.id.audio_control));
		assertEquals(string(R.string.audio_control_start), description(R.id.audio_control));
	}

	@Test
	public void antiBandingLabels() {
		assertEquals(string(R.string.anti_banding_50hz), activity.getMainUI().getAntiBandingLabel("50hz"));
		// A value with no label of its own is returned unchanged.
		assertEquals("70hz", activity.getMainUI().getAntiBandingLabel("70hz"));
	}
}
