/*
 * Robolectric tests that open the titled popups through taps and then step, pick or dismiss their
 * controls. They check the shown values, stored preferences, camera-controller state, and
 * Robolectric's toast and dialog records. Arrows, stepper values, view lists, lookup by content
 * description and clicks come from helpers statically imported from PopupSceneTest, as do the
 * preference-key constants. Stepper checks rely on the next and previous arrow lists lining up by
 * index, with each index being one stepper. closePopup() is called between phases so the next tap
 * opens a fresh popup instead of closing one.
 */
package com.fennoren.promanual.UI;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.RadioButton;

import com.fennoren.promanual.AppTestBase;
import com.fennoren.promanual.PrefKeys;
import com.fennoren.promanual.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.fennoren.promanual.UI.PopupSceneTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the titled popups rest on: stepper ends and the capture modes the steppers switch,
 * the fast-burst cap, bitrate labels, capture-rate matching, the slow-motion toast, and which
 * options the Capture Mode, Focus Mode and Photo Mode popups offer.
 */
public class PopupSceneRulesTest extends AppTestBase {
	private List<View> next() {
		return arrows(activity, true);
	}

	private List<View> previous() {
		return arrows(activity, false);
	}

	private String pref(String key) {
		return prefs.getString(key, null);
	}

	/**
	 * Clicks the arrow until it hides, then once more: that last click changes neither the value
	 * shown nor anything stored.
	 */
	private void stepToEnd(View arrow) {
		// Stops after 20 clicks, so an arrow that never hides fails the test instead of looping
		// forever.
		for (int i = 0; arrow.getVisibility() == View.VISIBLE; i++) {
			assertTrue("arrow never hides", i < 20);
			click(arrow);
		}
		String shown = stepperValue(arrow);
		// The snapshot is copied so that the extra click can be shown to leave every stored value,
		// as well as the label, unchanged.
		Map<String, ?> stored = new HashMap<>(prefs.getAll());
		click(arrow);
		assertEquals(shown, stepperValue(arrow));
		assertEquals(stored, prefs.getAll());
	}

	private void checkSteppers() {
		List<View> previous = previous(), next = next();
		// An empty list would let the loop pass without checking anything.
		assertFalse(next.isEmpty());
		for (int i = 0; i < next.size(); i++) {
			// Reaching one end must leave the opposite arrow visible, so the stepper can always
			// move back.
			stepToEnd(previous.get(i));
			assertEquals(View.VISIBLE, next.get(i).getVisibility());
			stepToEnd(next.get(i));
			assertEquals(View.VISIBLE, previous.get(i).getVisibility());
		}
		activity.closePopup();
	}

	private void openCaptureMode(String mode) {
		tap(R.id.exp_bracket_button);
		tapOption(R.id.popup_wrapped_container, mode);
	}

	private void openPhotoMode(int label) {
		tap(R.id.ic_photo_mode);
		tapOption(R.id.popup_button_container, activity.getString(label));
	}

	/**
	 * Returns the single checked radio button in the container, or null if none is checked. It
	 * fails if two are checked.
	 */
	private View checkedRadio(int containerId) {
		View checked = null;
		for (View view : views(activity.findViewById(containerId))) {
			if (view instanceof RadioButton && ((RadioButton) view).isChecked()) {
				assertNull("two checked", checked);
				checked = view;
			}
		}
		return checked;
	}

	@Test
	public void steppersHideTheirArrowsAndStopAtTheEnds() {
		openPhotoMode(R.string.photo_mode_expo_bracketing);
		checkSteppers();
		openCaptureMode("photo_mode_interval");
		checkSteppers();
		openCaptureMode("photo_mode_burst");
		checkSteppers();
		tap(R.id.switch_video);
		tap(R.id.video_speed_button);
		checkSteppers();
	}

	@Test
	public void bracketAndRepeatCountsSwitchTheCaptureMode() {
		// A repeat count of 5 is stored first, so the test can see bracketing reset it to 1.
		// Stepping back down returns the capture mode to single.
		prefs.edit().putString(REPEAT, "5").apply();
		openPhotoMode(R.string.photo_mode_expo_bracketing);
		// The default covers the case where the key is not yet stored.
		assertEquals("photo_mode_single", prefs.getString(CAPTURE, "photo_mode_single"));
		click(next().get(0));
		assertEquals("photo_mode_bracketing", pref(CAPTURE));
		assertEquals("1", pref(REPEAT));
		click(previous().get(0));
		assertEquals("photo_mode_single", pref(CAPTURE));
		activity.closePopup();

		openCaptureMode("photo_mode_interval");
		View repeatNext = next().get(0);
		while (repeatNext.getVisibility() == View.VISIBLE) {
			// Single mode and a bracket count of 3 are written before every click, so each step,
			// not only the first, must switch to interval and reset the bracket count to 1.
			prefs.edit().putString(CAPTURE, "photo_mode_single").putString(BRACKET_COUNT, "3").apply();
			click(repeatNext);
			assertEquals("photo_mode_interval", pref(CAPTURE));
			assertEquals("1", pref(BRACKET_COUNT));
		}
		// The repeat stepper's top end is "unlimited". Its bottom end is "1", which also switches
		// the capture mode back to single.
		assertEquals("unlimited", pref(REPEAT));
		View repeatPrevious = previous().get(0);
		while (repeatPrevious.getVisibility() == View.VISIBLE) {
			click(repeatPrevious);
		}
		assertEquals("1", pref(REPEAT));
		assertEquals("photo_mode_single", pref(CAPTURE));
	}

	@Test
	public void fastBurstCountsAreCappedByTheSaverQueue() {
		// The cap is the saver's queue size plus one, but at least 2. A queue of 0 gives 2, and a
		// queue of 5 gives 6.
		int cap = Math.max(2, activity.getApplicationInterface().getImageSaver().getQueueSize() + 1);
		openCaptureMode("photo_mode_burst");
		View burstNext = next().get(0);
		while (burstNext.getVisibility() == View.VISIBLE) {
			click(burstNext);
		}
		int last = Integer.parseInt(pref("preference_fast_burst_n_images"));
		assertEquals(String.valueOf(last), stepperValue(burstNext));
		for (String value : activity.getResources().getStringArray(R.array.preference_fast_burst_n_images_values)) {
			int n = Integer.parseInt(value);
			// No listed value lies above the reached end and still within the cap, so stepping
			// stopped at the largest allowed count.
			assertTrue(value + " allowed past " + last, n <= last || n > cap);
		}
		assertTrue(last <= cap);
		assertEquals(last, activity.getPreview().getCameraController().getBurstImageCount());
	}

	@Test
	public void bitratesShowInWholeMbpsAndTheStoredOneIsChecked() {
		tap(R.id.switch_video);
		openFromPopupButton(activity, "Bitrate Mode");
		assertEquals("default", checkedRadio(R.id.popup_scene_container).getContentDescription());
		for (View view : views(activity.findViewById(R.id.popup_scene_container))) {
			if (view instanceof RadioButton && !"default".contentEquals(view.getContentDescription())) {
				String label = ((RadioButton) view).getText().toString();
				assertTrue(label, label.matches("\\d+ Mbps"));
				// Each label is whole Mbps and its description is bits per second, so "10 Mbps"
				// pairs with "10000000".
				assertEquals(Long.parseLong(view.getContentDescription().toString()), Long.parseLong(label.split(" ")[0]) * 1000000);
			}
		}
		tapOption(R.id.popup_scene_container, "10000000");
		openFromPopupButton(activity, "Bitrate Mode");
		assertEquals("10000000", checkedRadio(R.id.popup_scene_container).getContentDescription());
	}

	@Test
	public void storedCaptureRateIsMatchedElseNormal() {
		tap(R.id.switch_video);
		String normal = activity.getString(R.string.preference_video_capture_rate_normal);
		// A stored 2.0 matches the "2.0x" option. A stored 0.7 matches no option, so Normal is
		// checked, and the stepper shows the same value.
		for (Object[] rate : new Object[][]{{2.0f, "2.0x"}, {0.7f, normal}}) {
			prefs.edit().putFloat(PrefKeys.getVideoCaptureRatePreferenceKey(0), (Float) rate[0]).apply();
			openFromPopupButton(activity, "Video Rate");
			assertEquals(rate[1], checkedRadio(R.id.popup_scene_container).getContentDescription());
			activity.closePopup();
			tap(R.id.video_speed_button);
			assertEquals(rate[1], stepperValue(next().get(0)));
			activity.closePopup();
		}
	}

	@Test
	public void slowMotionToastOnlyWhenCrossingIntoOrOutOf() {
		tap(R.id.switch_video);
		tap(R.id.video_speed_button);
		View slower = previous().get(0), faster = next().get(0);
		// The toast starts with the enabled text and may carry more. Steps that stay inside slow
		// motion add no toast. Leaving it shows the disabled toast once, and going further up adds
		// none.
		click(slower);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.slow_motion_enabled)));
		int toasts = ShadowToast.shownToastCount();
		click(slower);
		click(faster);
		assertEquals(toasts, ShadowToast.shownToastCount());
		click(faster);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(activity.getString(R.string.slow_motion_disabled), ShadowToast.getTextOfLatestToast());
		click(faster);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
	}

	@Test
	public void captureModeListsNeitherDroNorHdrAndSingleResetsCounts() {
		// The device supports HDR, yet neither HDR nor DRO is offered here.
		assertTrue(activity.supportsHDR());
		tap(R.id.exp_bracket_button);
		View list = activity.findViewById(R.id.popup_wrapped_container);
		assertNull(findByDescription(list, "photo_mode_hdr"));
		assertNull(findByDescription(list, "photo_mode_dro"));
		for (String mode : new String[]{"photo_mode_single", "photo_mode_interval", "photo_mode_bracketing", "photo_mode_burst"}) {
			assertNotNull(mode, findByDescription(list, mode));
		}
		prefs.edit().putString(CAPTURE, "photo_mode_burst").putString(REPEAT, "5").putString(BRACKET_COUNT, "3")
				.putString(PHOTO_MODE, "preference_photo_mode_fast_burst").apply();
		// Picking single resets both counts to 1 and the photo mode to standard, shows a toast and
		// switches the button icon.
		tapOption(R.id.popup_wrapped_container, "photo_mode_single");
		assertEquals("photo_mode_single", pref(CAPTURE));
		assertEquals("1", pref(REPEAT));
		assertEquals("1", pref(BRACKET_COUNT));
		assertEquals("preference_photo_mode_std", pref(PHOTO_MODE));
		assertEquals("Single Photo", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_crop_original_black_24dp, iconOf(activity.findViewById(R.id.exp_bracket_button)));
	}

	@Test
	public void focusModesFilteredForPhotoAndVideo() {
		String focus = activity.getString(R.string.focus_mode) + "\n";
		assertTrue(activity.getPreview().getSupportedFocusValues().containsAll(Arrays.asList(
				"focus_mode_continuous_picture", "focus_mode_continuous_video", "focus_mode_edof", "focus_mode_fixed")));
		// The first pass checks photo mode. switch_video at the end of each pass makes the second
		// pass video. The EDOF and fixed modes are never listed, even though the preview supports
		// them.
		for (boolean video : new boolean[]{false, true}) {
			tap(R.id.current_focus_button);
			View list = activity.findViewById(R.id.popup_button_container);
			assertNotNull(findByDescription(list, focus + "focus_mode_auto"));
			assertEquals(video, findByDescription(list, focus + "focus_mode_continuous_video") != null);
			assertEquals(!video, findByDescription(list, focus + "focus_mode_continuous_picture") != null);
			assertNull(findByDescription(list, focus + "focus_mode_edof"));
			assertNull(findByDescription(list, focus + "focus_mode_fixed"));
			activity.closePopup();
			tap(R.id.switch_video);
		}
	}

	@Test
	public void hdrInfoShownUntilDontShowAgain() {
		// The first HDR pick shows the info dialog instead of a toast and disables the shutter.
		// Dismissing with "don't show again" stores done_hdr_info and re-enables it. A later pick
		// opens no new dialog and shows a toast.
		openPhotoMode(R.string.photo_mode_hdr);
		assertEquals("preference_photo_mode_hdr", pref(PHOTO_MODE));
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(info.isShowing());
		assertEquals(activity.getString(R.string.hdr_info), shadowOf(info).getMessage().toString());
		assertFalse(activity.findViewById(R.id.take_photo).isEnabled());
		assertEquals("the dialog replaces the toast", 0, ShadowToast.shownToastCount());
		click(info.getButton(DialogInterface.BUTTON_NEGATIVE));
		assertFalse(info.isShowing());
		assertTrue(prefs.getBoolean("done_hdr_info", false));
		assertTrue(activity.findViewById(R.id.take_photo).isEnabled());

		openPhotoMode(R.string.photo_mode_hdr);
		assertSame(info, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(activity.getString(R.string.photo_mode_hdr), ShadowToast.getTextOfLatestToast());
	}
}
