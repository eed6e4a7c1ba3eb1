/*
 * Checks the rules behind the camera screen's controls through the activity and its main UI
 * controller, starting each test from the state AppTestBase leaves. Keys are sent through the
 * activity's onKeyDown and onKeyUp, with the volume-key setting written to preferences before each
 * group, so the same key zooms, focuses, steps exposure or ISO, or takes a picture depending on
 * that value. ISO, shutter and popup checks tap buttons and then read preferences, camera
 * parameters, button alpha, visibility and the latest toast.
 */
package com.fennoren.promanual.UI;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.fennoren.promanual.AppTestBase;
import com.fennoren.promanual.Preview.PreviewController;
import com.fennoren.promanual.R;
import com.fennoren.promanual.SettingsActivity;
import com.fennoren.promanual.camera.controller.CameraController;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the camera screen's jobs rest on: orientation snapping, ISO buttons and the auto/manual
 * switch, keys by setting, seek-bar ends, popup toggling and containers.
 */
public class CameraUiControllerRulesTest extends AppTestBase {

	private CameraUiController ui() {
		return activity.getMainUI();
	}

	private PreviewController preview() {
		return activity.getPreview();
	}

	private CameraController camera() {
		return preview().getCameraController();
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	/**
	 * The KeyEvent takes down time, event time, action, code and repeat count; a first press has
	 * its event time equal to its down time (5), any other is 4 ms later.
	 */
	private boolean key(int code, int repeat, boolean firstPress) {
		return activity.onKeyDown(code, new KeyEvent(5, firstPress ? 5 : 9, KeyEvent.ACTION_DOWN, code, repeat));
	}

	private boolean key(int code) {
		return key(code, 0, true);
	}

	private void release(int code) {
		// An up event ends the press that the matching key() call began.
		activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	private void volumeKeys(String value) {
		// Read when the next key arrives, so no pause or resume is needed after changing it.
		prefs.edit().putString("preference_volume_keys", value).apply();
	}

	private List<String> isoButtons() {
		// Labels come from the buttons' content descriptions, in layout order.
		ViewGroup buttons = activity.findViewById(R.id.manual_iso_list_buttons);
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < buttons.getChildCount(); i++) {
			labels.add(buttons.getChildAt(i).getContentDescription().toString());
		}
		return labels;
	}

	private float isoButtonAlpha(String iso) {
		return findByDescription(activity.findViewById(R.id.manual_iso_list_buttons), iso).getAlpha();
	}

	private void takePhoto() {
		tap(R.id.take_photo);
		// Later steps read the captured ISO and exposure time, so the photo must have produced
		// them.
		assertTrue(camera().hasCaptureResultIso());
	}

	@Test
	public void orientationSnapsOnlyPastSixtyDegreesAndIgnoresUnknown() {
		// {orientation, snapped rotation after it}
		int[][] steps = {{60, 0}, {61, 90}, {40, 90}, {29, 0}, {300, 0}, {299, 270}, {-1, 270}, {30, 0}};
		for (int[] step : steps) {
			ui().onOrientationChanged(step[0]);
			assertEquals("after " + step[0], step[1], ui().deviceRotation);
		}
	}

	@Test
	public void isoButtonsFromTheRangeElseFromTheCameraList() {
		tap(R.id.iso_button);
		// With an ISO range the buttons are auto, the minimum, the fixed steps 200 to 1600, then
		// the maximum.
		assertEquals(Arrays.asList("auto", "" + preview().getMinimumIso(), "200", "400", "800", "1600", "" + preview().getMaximumIso()), isoButtons());
		assertEquals(1f, isoButtonAlpha("auto"), 0f);
		// The chosen button, auto, is opaque and the others are dimmed to 0.6.
		assertEquals(0.6f, isoButtonAlpha("100"), 1e-6f);
		tap(R.id.iso_button);
		// A second tap on the ISO button hides the list.
		assertEquals(View.GONE, visibility(R.id.iso_list_buttons_layout));
		// the front camera has an ISO list and no range: its list, and a tap goes straight to the camera
		tap(R.id.switch_camera);
		tap(R.id.iso_button);
		// Without a range the buttons are the camera's own ISO list, and a choice is set on the
		// camera as is.
		assertEquals(camera().getSupportedIsos(), isoButtons());
		tapOption(R.id.manual_iso_list_buttons, "400");
		assertEquals("400", camera().getCamera().getParameters().get("iso"));
	}

	@Test
	public void autoToManualKeepsTheCapturedExposureManualMovesTheIndexAutoResets() {
		// A scene mode stored beforehand, to show it is reset below.
		prefs.edit().putString("preference_scene_mode", "night").apply();
		takePhoto();
		tap(R.id.iso_button);
		// Going from auto to a manual ISO resets the scene mode, copies the captured exposure time
		// into the preference and the camera's "exposure-time", locks the exposure button and
		// shows a toast.
		tapOption(R.id.manual_iso_list_buttons, "200");
		assertEquals("auto", prefs.getString("preference_scene_mode", null));
		assertEquals("auto", camera().getSceneMode());
		assertEquals(camera().getCaptureResultExposureTime(), prefs.getLong("preference_exposure_time", 0));
		assertEquals("" + camera().getCaptureResultExposureTime(), camera().getCamera().getParameters().get("exposure-time"));
		assertFalse(activity.findViewById(R.id.exposure_button).isClickable());
		assertEquals(activity.getString(R.string.toast_exposure_manual), ShadowToast.getTextOfLatestToast());

		tapOption(R.id.manual_iso_list_buttons, "800");
		assertEquals("800", prefs.getString("preference_iso", null));
		assertEquals("800", camera().getCamera().getParameters().get("iso"));
		// Another manual ISO moves the highlight from 200 to 800.
		assertEquals(1f, isoButtonAlpha("800"), 0f);
		assertEquals(0.6f, isoButtonAlpha("200"), 1e-6f);

		tapOption(R.id.manual_iso_list_buttons, "auto");
		// Back to auto the exposure time resets to 1/30 s in nanoseconds, 33,333,333, and the
		// scene mode button shows again.
		assertEquals(1000000000L / 30, prefs.getLong("preference_exposure_time", 0));
		assertEquals("auto", camera().getCamera().getParameters().get("iso"));
		assertEquals(View.VISIBLE, visibility(R.id.current_scene_mode));
		assertTrue(activity.findViewById(R.id.exposure_button).isClickable());
		assertEquals(activity.getString(R.string.toast_exposure_auto), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shutterTakesTheCapturedIsoAndCantChangeWhileRecording() {
		takePhoto();
		tap(R.id.shutter_button);
		// The shutter tap stores the ISO of the last picture as the manual ISO.
		assertEquals("" + camera().getCaptureResultIso(), prefs.getString("preference_iso", null));
		tap(R.id.iso_button);
		// Back to auto, then recording starts; during it the shutter tap opens nothing.
		tapOption(R.id.manual_iso_list_buttons, "auto");
		tap(R.id.switch_video);
		tap(R.id.take_photo);
		tap(R.id.shutter_button);
		assertEquals(View.GONE, visibility(R.id.wheeler_shutter_seekbar_layout));
		assertEquals(activity.getString(R.string.toast_cant_change), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void volumeFocusFocusesTakesAPhotoWithBothKeysOrMovesManualFocus() {
		volumeKeys("volume_focus");
		// The first volume key asks for focus and takes no picture.
		assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP));
		assertTrue(preview().isFocusBusy());
		assertFalse(preview().isBusy());
		// the second key takes a photo, which ends the focus still running
		assertTrue(key(KeyEvent.KEYCODE_VOLUME_DOWN));
		assertTrue(preview().isBusy());
		// Running the looper lets the picture finish; the focus it ended is no longer busy.
		idle();
		assertFalse(preview().isFocusBusy());
		// key up ends the chord; a repeat doesn't ask for focus, a new press does
		release(KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(key(KeyEvent.KEYCODE_VOLUME_DOWN, 1, false));
		assertFalse(preview().isBusy());
		assertFalse(preview().isFocusBusy());
		release(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertTrue(key(KeyEvent.KEYCODE_VOLUME_DOWN));
		assertTrue(preview().isFocusBusy());
		idle();
		release(KeyEvent.KEYCODE_VOLUME_DOWN);

		// In manual focus the volume keys move the focus bar instead of asking for focus.
		preview().updateFocus("focus_mode_manual2", true, false);
		SeekBar focus = activity.findViewById(R.id.focus_seekbar);
		int start = focus.getProgress();
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		release(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(start + 1, focus.getProgress());
		// The distance is the minimum plus the bar's progress: a minimum of 0 and a start of 10
		// give 11.
		assertEquals(preview().getMinimumFocusDistance() + start + 1, preview().getFocusDistance());
		key(KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(start, focus.getProgress());
		assertFalse(preview().isFocusBusy());
	}

	@Test
	public void volumeZoomExposureStabiliseNothingAndUnknown() {
		volumeKeys("volume_zoom");
		assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP));
		// Each volume key steps the zoom by one.
		assertEquals(1, preview().getZoom());
		assertTrue(key(KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(0, preview().getZoom());

		volumeKeys("volume_exposure");
		int exposure = preview().getCurrentExposure();
		assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP));
		// In auto exposure a key steps the exposure compensation by one.
		assertEquals(exposure + 1, preview().getCurrentExposure());
		tap(R.id.iso_button);
		tapOption(R.id.manual_iso_list_buttons, "400");
		// With a manual ISO the keys step the ISO by one instead, 400 down to 399, and leave the
		// compensation alone.
		assertTrue(key(KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals("399", prefs.getString("preference_iso", null));
		assertEquals(exposure + 1, preview().getCurrentExposure());
		// an ISO chosen with the buttons while manual is where the next step starts
		tapOption(R.id.manual_iso_list_buttons, "1600");
		assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals("1601", prefs.getString("preference_iso", null));

		volumeKeys("volume_auto_stabilise");
		assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP));
		// The key flips auto-stabilise on, announces it in a toast and lights its switch.
		assertTrue(prefs.getBoolean("preference_auto_stabilise", false));
		assertEquals(activity.getString(R.string.preference_auto_stabilise) + ": " + activity.getString(R.string.on), ShadowToast.getTextOfLatestToast());
		assertEquals(1f, activity.findViewById(R.id.anti_shake_btn_switcher).getAlpha(), 0f);

		volumeKeys("volume_really_nothing");
		// This value consumes the key and starts nothing.
		assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(preview().isBusy() || preview().isFocusBusy());
		volumeKeys("something_else");
		// An unknown value leaves the key unhandled, so onKeyDown returns false.
		assertFalse(ui().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}

	@Test
	public void mediaKeysNeedAWiredHeadsetUnlessTheyTakePhotos() {
		volumeKeys("volume_zoom");
		activity.zoomIn();
		// Without a wired headset a media key is not handled and the zoom stays at 1.
		assertFalse(ui().onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
		assertEquals(1, preview().getZoom());
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		audio.setWiredHeadsetOn(true);
		// With a headset, previous acts as the down key and zooms back to 0.
		assertTrue(key(KeyEvent.KEYCODE_MEDIA_PREVIOUS));
		assertEquals(0, preview().getZoom());
		audio.setWiredHeadsetOn(false);
		volumeKeys("volume_take_photo");
		// When the keys take photos a media key works without a headset.
		assertTrue(key(KeyEvent.KEYCODE_MEDIA_STOP));
		assertTrue(preview().isBusy());
	}

	@Test
	public void cameraFocusMenuAndZoomKeys() {
		assertTrue(key(KeyEvent.KEYCODE_CAMERA));
		// A camera key press takes a picture.
		assertTrue(preview().isBusy());
		idle();
		// a held camera key focuses instead
		assertTrue(key(KeyEvent.KEYCODE_CAMERA, 1, true));
		assertFalse(preview().isBusy());
		assertTrue(preview().isFocusBusy());
		idle();
		// A focus key with a later event time starts no new focus.
		assertTrue(key(KeyEvent.KEYCODE_FOCUS, 1, false));
		assertFalse(preview().isFocusBusy());

		assertTrue(key(KeyEvent.KEYCODE_ZOOM_IN));
		// The zoom keys step the zoom by one whatever the volume-key setting.
		assertEquals(1, preview().getZoom());
		assertTrue(key(KeyEvent.KEYCODE_ZOOM_OUT));
		assertEquals(0, preview().getZoom());

		assertTrue(key(KeyEvent.KEYCODE_MENU));
		// The menu key opens the settings screen.
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void seekBarsHoldAtBothEnds() {
		SeekBar exposure = activity.findViewById(R.id.exposure_seekbar2);
		exposure.setProgress(exposure.getMax());
		activity.changeExposure(1);
		// At the bar's end a further step keeps the bar at its end and the exposure at the
		// camera's maximum.
		assertEquals(exposure.getMax(), exposure.getProgress());
		assertEquals(preview().getMaximumExposure(), preview().getCurrentExposure());
		exposure.setProgress(0);
		activity.changeExposure(-1);
		// At 0 a step down keeps the bar at 0 and the exposure at the camera's minimum.
		assertEquals(0, exposure.getProgress());
		assertEquals(preview().getMinimumExposure(), preview().getCurrentExposure());
	}

	@Test
	public void eachTitleGoesToItsContainerAndASecondRequestCloses() {
		// Each row pairs a title button with the container its popup opens in.
		Object[][] cases = {{R.id.ic_photo_mode, R.id.popup_button_container}, {R.id.set_timer, R.id.popup_flash_container},
				{R.id.exp_bracket_button, R.id.popup_wrapped_container}, {R.id.current_scene_mode, R.id.popup_scene_container}};
		for (Object[] c : cases) {
			ViewGroup container = activity.findViewById((int) c[1]);
			tap((int) c[0]);
			assertEquals(View.VISIBLE, container.getVisibility());
			assertTrue(container.getChildAt(0) instanceof PopupScene);
			// The second tap hides the container and removes the popup from it.
			tap((int) c[0]);
			assertEquals(View.GONE, container.getVisibility());
			assertEquals(0, container.getChildCount());
		}
		// Opening by title puts the popup in the exp_brk_container.
		ui().openScenePopup("Interval Shot");
		assertTrue(((ViewGroup) activity.findViewById(R.id.exp_brk_container)).getChildAt(0) instanceof PopupScene);
		// a second request with another title only closes
		tap(R.id.current_flash);
		assertFalse(ui().isSceneOpen());
		assertEquals(View.GONE, visibility(R.id.popup_flash_container));
		// the popup view's titles open over it; the seek bars stay hidden
		tap(R.id.popup);
		// Choosing a title in the popup view closes that view and opens the popup for the title.
		tapOption(R.id.popup_container, "Resolution Mode");
		assertEquals(View.GONE, visibility(R.id.popup_container));
		assertTrue(((ViewGroup) activity.findViewById(R.id.popup_scene_container)).getChildAt(0) instanceof PopupScene);
		assertEquals(View.GONE, visibility(R.id.seekbar_layout));
	}

	@Test
	public void closingTheBurstPopupAppliesTheSettings() {
		tap(R.id.exp_bracket_button);
		tapOption(R.id.popup_wrapped_container, "photo_mode_burst");
		// Choosing burst opens its settings popup; the camera keeps a count of 1 while it is open.
		assertTrue(ui().isExpBracketOpen());
		assertEquals(1, camera().getBurstImageCount());
		// Closing the popup applies the app's burst count to the camera.
		tap(R.id.exp_bracket_button);
		assertFalse(ui().isSceneOpen());
		assertEquals(activity.getApplicationInterface().getBurstImageCount(), camera().getBurstImageCount());
	}

	@Test
	public void hidingBarsOrControlsClosesOpenPopups() {
		tap(R.id.popup);
		// Hiding the panel with the second argument true closes the open popup view.
		ui().setPanelVisible(false, true);
		idle();
		assertFalse(ui().isPopupOpen());
		assertEquals(View.GONE, visibility(R.id.popup_container));
		ui().setPanelVisible(true, true);
		tap(R.id.current_wb);
		// Hiding it with the second argument false closes an open scene popup.
		ui().setPanelVisible(false, false);
		idle();
		assertFalse(ui().isSceneOpen());
		assertEquals(View.GONE, visibility(R.id.popup_button_container));
		// hiding the whole UI closes them too
		ui().setPanelVisible(true, false);
		tap(R.id.current_wb);
		// A tap on the preview closes the scene popup too.
		tap(R.id.preview);
		assertFalse(ui().isSceneOpen());
	}
}
