/*
 * Drives each popup of the camera screen through the real activity: a test taps the control that
 * opens the popup, picks one option by its text or description, then checks the stored preference,
 * the camera's value, the control's icon and whether the popup closed. The static helpers walk the
 * view tree to find stepper arrows, read a row's value and read a view's icon resource. Direct
 * clicks go through click, which runs the main looper afterwards, so work the click posted is done
 * before any assert.
 */
package com.fennoren.promanual.UI;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.fennoren.promanual.AppTestBase;
import com.fennoren.promanual.MainActivity;
import com.fennoren.promanual.MainActivityTest;
import com.fennoren.promanual.PrefKeys;
import com.fennoren.promanual.Preview.PreviewController;
import com.fennoren.promanual.R;
import com.fennoren.promanual.camera.controller.CameraController;
import com.fennoren.promanual.camera.controller.Resolution;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * One test for each titled popup: opened by the button the screen has for it, an
 * option tapped, and what that changes checked.
 */
public class PopupSceneTest extends AppTestBase {
	/**
	 * Keys of the stored choices that several capture-mode tests read back through pref.
	 */
	static final String CAPTURE = PrefKeys.getCaptureModePreferenceKey();
	static final String REPEAT = PrefKeys.getBurstModePreferenceKey();
	static final String BRACKET_COUNT = "preference_expo_bracketing_n_images";
	static final String PHOTO_MODE = "preference_photo_mode";

	/**
	 * Pre-order walk: the root comes first, then each child's whole subtree in child-index order.
	 * A view that is not a group gives a one-element list.
	 */
	static List<View> views(View root) {
		List<View> all = new ArrayList<>(Arrays.asList(root));
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				all.addAll(views(((ViewGroup) root).getChildAt(i)));
			}
		}
		return all;
	}

	/**
	 * Gives the resource id Robolectric recorded when the drawable was made. The view must be an
	 * ImageView whose drawable came from a resource.
	 */
	static int iconOf(View view) {
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	/**
	 * The next (or else previous) arrows of the steppers in the open stepper popup, top row first.
	 */
	static List<View> arrows(MainActivity activity, boolean next) {
		// Arrows are told apart only by their drawable, so the direction picks the resource to
		// match.
		int arrowId = next ? R.drawable.ic_keyboard_arrow_right : R.drawable.ic_keyboard_arrow_left;
		List<View> found = new ArrayList<>();
		// Searches only under the stepper container, so the stepper popup must already be open.
		for (View view : views(activity.findViewById(R.id.exp_brk_container))) {
			// Buttons without a drawable are skipped before iconOf, which needs one.
			if (view instanceof ImageButton && ((ImageButton) view).getDrawable() != null && iconOf(view) == arrowId) {
				found.add(view);
			}
		}
		return found;
	}

	/**
	 * The value a stepper row shows, given either of its arrows.
	 */
	static String stepperValue(View arrow) {
		// Searches the arrow's parent, so the arrow and its value label must share one parent.
		for (View view : views((View) arrow.getParent())) {
			// The exact class test excludes TextView subclasses such as buttons. The
			// positive-width test passes over labels sized by match_parent or wrap_content, which
			// are the negative constants -1 and -2, and over width 0.
			if (view.getClass() == TextView.class && view.getLayoutParams().width > 0) {
				return ((TextView) view).getText().toString();
			}
		}
		throw new AssertionError("no stepper value");
	}

	static void click(View view) {
		// performClick runs the listener at once; idle then runs what it posted, so callers see
		// the finished change.
		view.performClick();
		idle();
	}

	CameraController camera() {
		return activity.getPreview().getCameraController();
	}

	String parameter(String key) {
		// Reads the map the camera holds now, so it shows what reached the camera rather than what
		// was stored.
		return camera().getCamera().getParameters().get(key);
	}

	String pref(String key) {
		// Gives null for a key never written, so an assert against an expected string fails
		// instead of matching a default.
		return prefs.getString(key, null);
	}

	String string(int id) {
		return activity.getString(id);
	}

	/**
	 * Opens a titled popup that the popup button's own popup lists.
	 */
	static void openFromPopupButton(MainActivity activity, String title) {
		// The popup button's own popup must be open, with the looper idled, before its entries can
		// be found by description.
		click(activity.findViewById(R.id.popup));
		click(findByDescription(activity.findViewById(R.id.popup_container), title));
	}

	@Test
	public void whiteBalance() {
		// the temperature the manual bar stored before
		prefs.edit().putInt("preference_white_balance_temperature", 8000).apply();
		tap(R.id.current_wb);
		tapOption(R.id.popup_button_container, "manual");
		assertEquals("manual", camera().getWhiteBalance());
		// The stored 8000 reaches the camera as soon as manual is picked, and the label shows it
		// with a k suffix.
		assertEquals("8000", parameter("wb-manual-cct"));
		assertEquals("8000k", ((TextView) activity.findViewById(R.id.txt_current_wb)).getText().toString());
		assertEquals("manual", pref("preference_white_balance"));
		assertFalse(activity.getMainUI().isSceneOpen());
		assertEquals(R.drawable.wb_manual, iconOf(activity.findViewById(R.id.current_wb2)));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.manual_white_balance_container).getVisibility());
	}

	@Test
	public void sceneMode() {
		tap(R.id.current_scene_mode);
		// The cell is found by its description, but the click goes to its first child.
		ViewGroup cell = (ViewGroup) findByDescription(activity.findViewById(R.id.popup_scene_container), "night");
		click(cell.getChildAt(0));
		assertEquals("night", camera().getSceneMode());
		assertEquals("night", pref("preference_scene_mode"));
		assertFalse(activity.getMainUI().isSceneOpen());
		assertEquals(R.drawable.scn_night, iconOf(activity.findViewById(R.id.current_scene_mode2)));
	}

	@Test
	public void colorEffect() {
		tap(R.id.current_filter);
		tapOption(R.id.popup_button_container, "sepia");
		assertEquals("sepia", camera().getColorEffect());
		assertEquals("sepia", pref("preference_color_effect"));
		assertFalse(activity.getMainUI().isSceneOpen());
		assertEquals("sepia", ((TextView) activity.findViewById(R.id.txt_current_effect)).getText().toString());
	}

	@Test
	public void flashMode() {
		tap(R.id.current_flash);
		// Flash options are described by the popup's title string, a newline, then the value.
		tapOption(R.id.popup_flash_container, string(R.string.flash_mode) + "\nflash_torch");
		assertEquals("flash_torch", camera().getFlashValue());
		assertEquals(R.drawable.flash_torch, iconOf(activity.findViewById(R.id.current_flash)));
		assertFalse(activity.getMainUI().isSceneOpen());
	}

	@Test
	public void focusMode() {
		tap(R.id.current_focus_button);
		tapOption(R.id.popup_button_container, string(R.string.focus_mode) + "\nfocus_mode_manual2");
		assertEquals("focus_mode_manual2", camera().getFocusValue());
		// The manual2 value still shows the manual focus icon and brings up the focus slider.
		assertEquals(R.drawable.focus_mode_manual, iconOf(activity.findViewById(R.id.selected_focus)));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.wheeler_focus_seekbar_layout).getVisibility());
	}

	@Test
	public void timerMode() {
		// The timer starts switched on so that picking "0" can be seen to switch it off.
		prefs.edit().putBoolean(PrefKeys.getTimerActivePreferenceKey(), true).apply();
		tap(R.id.set_timer);
		tapOption(R.id.popup_flash_container, "0");
		assertFalse(prefs.getBoolean(PrefKeys.getTimerActivePreferenceKey(), true));
		tap(R.id.set_timer);
		tapOption(R.id.popup_flash_container, "3");
		assertEquals("3", pref(PrefKeys.getTimerPreferenceKey()));
		assertEquals(R.drawable.ic_timer_mode_on, iconOf(activity.findViewById(R.id.set_timer)));
		// a countdown called off with "0" takes no photo
		tap(R.id.take_photo);
		tap(R.id.set_timer);
		tapOption(R.id.popup_flash_container, "0");
		// 3100 ms is past the 3 s countdown started just above, so a photo would exist by now had
		// "0" not cancelled it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertFalse(camera().hasCaptureResultIso());
		tap(R.id.set_timer);
		tapOption(R.id.popup_flash_container, "3");
		tap(R.id.take_photo);
		// At 2900 ms the 3 s countdown has not ended, so no photo exists yet; 200 ms more makes
		// 3100 ms, past the 3 s mark, and the capture has happened.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertFalse(camera().hasCaptureResultIso());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(camera().hasCaptureResultIso());
	}

	@Test
	public void captureMode() {
		tap(R.id.exp_bracket_button);
		tapOption(R.id.popup_wrapped_container, "photo_mode_bracketing");
		assertEquals("photo_mode_bracketing", pref(CAPTURE));
		// Bracketing opens a stepper popup with two rows, hence two next arrows.
		assertEquals(2, arrows(activity, true).size());
		assertEquals(R.drawable.brk_icon92, iconOf(activity.findViewById(R.id.exp_bracket_button)));
	}

	@Test
	public void exposureBracket() {
		tap(R.id.ic_photo_mode);
		tapOption(R.id.popup_button_container, string(R.string.photo_mode_expo_bracketing));
		List<View> next = arrows(activity, true);
		// One next step on each row gives the count and stop values asserted below.
		click(next.get(0));
		click(next.get(1));
		assertEquals("3", pref(BRACKET_COUNT));
		assertEquals("1.3", pref(PrefKeys.getBracketingStopsPreferenceKey()));
		assertEquals("photo_mode_bracketing", pref(CAPTURE));
		assertEquals(R.drawable.brk_icon92, iconOf(activity.findViewById(R.id.exp_bracket_button)));
	}

	@Test
	public void intervalShot() {
		tap(R.id.exp_bracket_button);
		tapOption(R.id.popup_wrapped_container, "photo_mode_interval");
		List<View> next = arrows(activity, true);
		// One next step on each of the two rows gives a repeat count of 2 and an interval of 2.
		click(next.get(0));
		click(next.get(1));
		assertEquals("2", pref(REPEAT));
		assertEquals("2", pref(PrefKeys.getBurstIntervalPreferenceKey()));
		assertEquals("photo_mode_interval", pref(CAPTURE));
	}

	@Test
	public void fastBurst() {
		tap(R.id.exp_bracket_button);
		tapOption(R.id.popup_wrapped_container, "photo_mode_burst");
		// Burst has one row; a single step stores 6, and the camera's burst count follows the
		// stored value.
		click(arrows(activity, true).get(0));
		assertEquals("6", pref("preference_fast_burst_n_images"));
		assertEquals("photo_mode_burst", pref(CAPTURE));
		assertEquals(6, camera().getBurstImageCount());
	}

	/**
	 * Opens the photo mode popup and picks the option whose text is the given string resource, as
	 * it is shown.
	 */
	void choosePhotoMode(int label) {
		tap(R.id.ic_photo_mode);
		tapOption(R.id.popup_button_container, string(label));
	}

	@Test
	public void photoMode() throws Exception {
		// each mode reaches the camera and the HDR icon at once
		choosePhotoMode(R.string.photo_mode_dro);
		assertEquals("enable", parameter("auto-hdr-enable"));
		choosePhotoMode(R.string.photo_mode_noise_reduction);
		// Moving from DRO to noise reduction must also turn auto-hdr back off, not only set
		// denoise.
		assertEquals("denoise-on", parameter("denoise"));
		assertEquals("disable", parameter("auto-hdr-enable"));
		choosePhotoMode(R.string.photo_mode_hdr);
		assertEquals("hdr", camera().getSceneMode());
		assertEquals(R.drawable.ic_hdr_on_white_48dp, iconOf(activity.findViewById(R.id.ic_photo_mode)));
		// HDR leaves an alert dialog showing; its positive button is pressed so that later taps
		// reach the screen.
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		choosePhotoMode(R.string.photo_mode_fast_burst);
		// Leaving HDR restores the auto scene mode and the off icon.
		assertEquals("auto", camera().getSceneMode());
		assertEquals(R.drawable.ic_hdr_off_black_24dp, iconOf(activity.findViewById(R.id.ic_photo_mode)));
		assertEquals("preference_photo_mode_fast_burst", pref(PHOTO_MODE));
		assertEquals(string(R.string.photo_mode_fast_burst_full), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.getMainUI().isSceneOpen());
		// the next capture takes the stored burst count, and one again in Standard
		tap(R.id.take_photo);
		assertEquals(5, MainActivityTest.saved(activity));
		choosePhotoMode(R.string.photo_mode_standard);
		tap(R.id.take_photo);
		assertEquals(1, MainActivityTest.saved(activity));
	}

	@Test
	public void resolutionMode() {
		// Takes the second supported size, so the device must list at least two.
		Resolution size = activity.getPreview().getSupportedPictureSizes().get(1);
		openFromPopupButton(activity, "Resolution Mode");
		// The option is matched by the same label the preview builds for a size.
		tapOption(R.id.popup_scene_container, PreviewController.getResolutionString(size.width, size.height));
		// The size is stored as width, a space and height under the key for camera 0, and is also
		// applied to the camera.
		assertEquals(size.width + " " + size.height, pref(PrefKeys.getResolutionPreferenceKey(0)));
		assertEquals(size.width, camera().getPictureSize().width);
		assertEquals(size.height, camera().getPictureSize().height);

		// After switching to video, the same popup lists video qualities instead of picture sizes.
		tap(R.id.switch_video);
		String quality = activity.getPreview().getVideoQualityHandler().getSupportedVideoQuality().get(1);
		openFromPopupButton(activity, "Resolution Mode");
		tapOption(R.id.popup_scene_container, activity.getPreview().getVideoQualityString(quality));
		assertEquals(quality, pref(PrefKeys.getVideoQualityPreferenceKey(0, false)));
	}

	@Test
	public void bitrateMode() {
		tap(R.id.switch_video);
		openFromPopupButton(activity, "Bitrate Mode");
		// Bitrate options are matched by their bits-per-second text.
		tapOption(R.id.popup_scene_container, "5000000");
		assertEquals("5000000", pref(PrefKeys.getVideoBitratePreferenceKey()));
		assertFalse(activity.getMainUI().isSceneOpen());
	}

	@Test
	public void videoRate() {
		tap(R.id.switch_video);
		openFromPopupButton(activity, "Video Rate");
		tapOption(R.id.popup_scene_container, "0.5x");
		// Read as a float, with 1.0 as the fallback when it is unset; the zero delta demands
		// exactly 0.5.
		assertEquals(0.5f, prefs.getFloat(PrefKeys.getVideoCaptureRatePreferenceKey(0), 1.0f), 0.0f);
		assertEquals("Slow Motion Recording", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_slow_motion_video_white_48dp, iconOf(activity.findViewById(R.id.video_speed_button)));
	}

	@Test
	public void videoSpeed() {
		tap(R.id.switch_video);
		tap(R.id.video_speed_button);
		// The speed stepper's first previous arrow is a single step back, which gives the 0.5
		// rate.
		click(arrows(activity, false).get(0));
		assertEquals(0.5f, prefs.getFloat(PrefKeys.getVideoCaptureRatePreferenceKey(0), 1.0f), 0.0f);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(string(R.string.slow_motion_enabled)));
	}

	@Test
	public void selectFolder() {
		File other = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Trips");
		// mkdirs returns false if the folder already exists, which would fail the test here.
		assertTrue(other.mkdirs());
		String saveFolder = activity.getApplicationInterface().getStorageUtils().getSaveFolder().getAbsolutePath();
		openFromPopupButton(activity, "Select Folder");
		// The entry showing the current save folder's path is clicked to open the folder chooser
		// dialog.
		for (View view : views(activity.findViewById(R.id.popup_wrapped_container))) {
			if (view instanceof TextView && saveFolder.contentEquals(((TextView) view).getText())) {
				click(view);
			}
		}
		ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Picks the dialog item by its text.
		chooser.clickOnItem(Arrays.asList(chooser.getItems()).indexOf("Trips"));
		// clickOnItem does not run the looper, so it is run here before the check.
		idle();
		assertEquals(other, activity.getApplicationInterface().getStorageUtils().getSaveFolder());

		openFromPopupButton(activity, "Select Folder");
		for (View view : views(activity.findViewById(R.id.popup_wrapped_container))) {
			// Every Switch in this popup is clicked; the test expects that to turn on the storage
			// access framework setting.
			if (view instanceof Switch) {
				click(view);
			}
		}
		assertTrue(prefs.getBoolean(PrefKeys.getUsingSAFPreferenceKey(), false));
		// Turning it on launches the system folder picker, which Robolectric records as the next
		// activity started for a result.
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
	}
}
