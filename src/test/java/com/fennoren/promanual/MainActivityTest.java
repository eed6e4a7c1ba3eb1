/*
 * Drives the camera screen as a user would and checks what it shows and what it saves. Saved
 * pictures are counted by saved(), which pushes a one-byte mark through the image saver behind any
 * pending pictures and polls the save folder until that mark appears, deleting everything it
 * finds. Timed steps move the main looper's clock with later() and tapAndWait(), so timer and
 * interval captures run without real waiting. Each test starts from the state AppTestBase leaves:
 * back camera open, photo mode, default preferences.
 */
package com.fennoren.promanual;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennoren.promanual.Preview.PreviewController;
import com.fennoren.promanual.camera.controller.CameraController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's jobs from the start: the camera screen opened, its buttons tapped.
 */
public class MainActivityTest extends AppTestBase {

	/**
	 * A JPEG always starts with the two bytes FF D8, so this one-byte file can't be taken for a
	 * picture.
	 */
	private static final byte[] MARK = {'M'};

	/**
	 * The JPEGs the image saver wrote since the last call (then deleted), once it has written all
	 * it was handed: a mark queued behind them shows that.
	 */
	public static int saved(MainActivity activity) throws Exception {
		activity.getApplicationInterface().getImageSaver().saveImage(MARK);
		File folder = activity.getApplicationInterface().getStorageUtils().getSaveFolder();
		// Polls every 10 ms for up to 5 s of wall time; the loop ends only by the return below or
		// by the stall assertion failing.
		for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(10)) {
			File[] files = folder.listFiles();
			List<byte[]> pictures = new ArrayList<>();
			boolean marked = false;
			// listFiles gives null when the folder is missing or unreadable; that counts as an
			// empty folder.
			for (File file : files == null ? new File[0] : files) {
				byte[] data = Files.readAllBytes(file.toPath());
				if (Arrays.equals(data, MARK)) {
					marked = true;
				} else {
					pictures.add(data);
				}
			}
			if (marked) {
				// The mark and the pictures are all deleted, so the next call counts only pictures
				// saved after this one; a burst of 3 returns 3 and leaves the folder empty.
				for (File file : files) {
					file.delete();
				}
				for (byte[] data : pictures) {
					// Masking with 0xff turns the signed byte -1 into 255, so it can equal 0xff;
					// the check is the JPEG start marker FF D8.
					assertTrue("not a JPEG", (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8);
				}
				return pictures.size();
			}
			// Five seconds without the mark fails the test instead of polling forever.
			assertTrue("image saver stalled", System.currentTimeMillis() < end);
		}
	}

	static void later(long ms) {
		// Moves the main looper's clock forward by ms and runs every task that falls due on the
		// way.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Taps the button, then runs the main looper until just before ms past the tap (idling may
	 * move the clock on by a frame).
	 */
	private void tapAndWait(int id, long ms) {
		long start = SystemClock.uptimeMillis();
		tap(id);
		// If idling in tap moved the clock 16 ms, only ms - 16 more pass, so the total is ms from
		// before the tap; with ms = 2999 and a 3 s timer the clock stops 1 ms short of the shot.
		later(start + ms - SystemClock.uptimeMillis());
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	private Object tag(int id) {
		return activity.findViewById(id).getTag();
	}

	@Test
	public void startOpensCameraAndShowsItsControls() {
		PreviewController preview = activity.getPreview();
		assertNotNull(preview.getCameraController());
		// At start the camera opened is id 0.
		assertEquals(0, preview.getCameraId());
		for (int id : new int[]{R.id.shutter_button, R.id.iso_button, R.id.exposure_button, R.id.current_focus_button, R.id.current_wb, R.id.switch_camera}) {
			assertEquals(View.VISIBLE, visibility(id));
		}
		assertEquals(View.GONE, visibility(R.id.pause_video));
		// The button's tag holds the drawable resource it shows, which is how the tests tell the
		// photo, recording and video icons apart.
		assertEquals(R.drawable.take_photo_selector, tag(R.id.take_photo));
		// The zoom bar's range is set from the camera's maximum zoom.
		assertEquals(preview.getMaxZoom(), ((SeekBar) activity.findViewById(R.id.zoom_seekbar)).getMax());
	}

	@Test
	public void takePhotoHonoursTimerAndCaptureModes() throws Exception {
		tap(R.id.take_photo);
		// With no timer one tap saves exactly one picture.
		assertEquals(1, saved(activity));

		tap(R.id.set_timer);
		// The timer choices open in the flash container; "3" is a 3 s delay, as the 2999 ms and
		// 1000 ms waits below show.
		tapOption(R.id.popup_flash_container, "3");
		tapAndWait(R.id.take_photo, 2999);
		assertEquals(0, saved(activity));
		// The extra second carries the clock past 3000 ms, when the picture is taken.
		later(1000);
		assertEquals(1, saved(activity));
		tap(R.id.set_timer);
		tapOption(R.id.popup_flash_container, "0");

		// The capture mode is written straight to preferences; pause and resume make the activity
		// read it again before the next tap.
		prefs.edit().putString(PrefKeys.getCaptureModePreferenceKey(), "photo_mode_burst").putString("preference_photo_mode", "preference_photo_mode_fast_burst")
				.putString("preference_fast_burst_n_images", "3").apply();
		controller.pause().resume();
		tap(R.id.take_photo);
		assertEquals(3, saved(activity));
		// back to single through the Capture Mode popup: one picture again
		tap(R.id.exp_bracket_button);
		tapOption(R.id.popup_wrapped_container, "photo_mode_single");
		tap(R.id.take_photo);
		assertEquals(1, saved(activity));

		prefs.edit().putString(PrefKeys.getCaptureModePreferenceKey(), "photo_mode_interval").putString(PrefKeys.getBurstModePreferenceKey(), "2")
				.putString(PrefKeys.getBurstIntervalPreferenceKey(), "2").apply();
		// Interval mode with 2 shots 2 s apart: the first shot is taken at the tap, the second at
		// 2000 ms, so at 1999 ms only one is saved.
		tapAndWait(R.id.take_photo, 1999);
		assertEquals(1, saved(activity));
		later(1000);
		assertEquals(1, saved(activity));
		// After the second shot the preview is idle again, so the series stopped at its count of
		// 2.
		assertFalse(activity.getPreview().isBusy());

		prefs.edit().putString(PrefKeys.getCaptureModePreferenceKey(), "photo_mode_bracketing").putString("preference_expo_bracketing_n_images", "3")
				.putString(PrefKeys.getBracketingStopsPreferenceKey(), "1").apply();
		CameraController camera = activity.getPreview().getCameraController();
		TreeSet<Integer> exposures = new TreeSet<>();
		// Clicked without idling so that the loop below runs the looper one task at a time.
		activity.findViewById(R.id.take_photo).performClick();
		// Exposure compensation is sampled between tasks, so each value the bracketing sequence
		// sets is seen.
		while (activity.getPreview().isBusy()) {
			exposures.add(camera.getExposureCompensation());
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertEquals(3, saved(activity));
		// Compensation is in camera steps; with a step of 1/3 EV one stop is 3 steps, and the
		// expected set is {-3, 0, 3}.
		int stop = Math.round(1 / camera.getExposureStep());
		assertEquals(new TreeSet<>(Arrays.asList(-stop, 0, stop)), exposures);
		// After the sequence the compensation is back at 0.
		assertEquals(0, camera.getExposureCompensation());
	}

	@Test
	public void videoStartsPausesResumesAndStops() throws Exception {
		// Video mode first; in it the take-photo button starts and stops recording.
		tap(R.id.switch_video);
		tap(R.id.take_photo);
		assertTrue(activity.getPreview().isVideoRecording());
		assertEquals(R.drawable.take_video_recording, tag(R.id.take_photo));
		assertEquals(View.VISIBLE, visibility(R.id.pause_video));
		// the recorder holds the preview: a second photo while recording, and one after it
		tap(R.id.take_photo_when_video_recording);
		tap(R.id.take_photo_when_video_recording);
		assertEquals(2, saved(activity));

		tap(R.id.pause_video);
		assertTrue(activity.getPreview().isVideoRecordingPaused());
		// While paused the button's description names what the next tap does: resume.
		assertEquals(activity.getString(R.string.resume_video), activity.findViewById(R.id.pause_video).getContentDescription());
		tap(R.id.pause_video);
		assertFalse(activity.getPreview().isVideoRecordingPaused());
		assertEquals(activity.getString(R.string.pause_video), activity.findViewById(R.id.pause_video).getContentDescription());

		// A second tap on the take-photo button stops the recording.
		tap(R.id.take_photo);
		assertFalse(activity.getPreview().isVideoRecording());
		assertEquals(R.drawable.take_video_selector, tag(R.id.take_photo));
		assertEquals(View.GONE, visibility(R.id.pause_video));
		assertEquals(View.GONE, visibility(R.id.take_photo_when_video_recording));
		tap(R.id.switch_video);
		// Back in photo mode a tap saves one picture; the count starts from zero because the
		// saved() call above deleted the earlier files.
		tap(R.id.take_photo);
		assertEquals(1, saved(activity));
	}

	@Test
	public void switchCameraAndPhotoVideo() {
		// From the back camera, id 0, to the front one.
		tap(R.id.switch_camera);
		PreviewController preview = activity.getPreview();
		assertTrue(preview.getCameraControllerManager().isFrontFacing(preview.getCameraId()));
		// Manual shutter and focus buttons are hidden on the front camera.
		assertEquals(View.GONE, visibility(R.id.shutter_button));
		assertEquals(View.GONE, visibility(R.id.current_focus_button));
		assertEquals("F", ((TextView) activity.findViewById(R.id.current_camera_id)).getText().toString());
		// the front camera has no face detection and can't mute its shutter
		assertEquals(View.GONE, visibility(R.id.face_detect_switcher_btn));
		assertEquals(View.GONE, visibility(R.id.sound_btn_switcher));
		// The description names what the next tap does, here going back to the back camera.
		assertEquals(activity.getString(R.string.switch_to_back_camera), activity.findViewById(R.id.switch_camera).getContentDescription());

		tap(R.id.switch_video);
		assertTrue(preview.isVideo());
		// In video mode the switch shows the photo icon, the mode a tap returns to.
		assertEquals(R.drawable.ic_photo_camera_white_48dp, tag(R.id.switch_video));
		assertEquals(View.VISIBLE, visibility(R.id.video_speed_button));
		// Exposure bracketing is not offered in video mode.
		assertEquals(View.GONE, visibility(R.id.exp_bracket_button));
		tap(R.id.switch_video);
		assertFalse(preview.isVideo());
		assertEquals(R.drawable.take_photo_selector, tag(R.id.take_photo));

		tap(R.id.switch_camera);
		// Back on the back camera its hidden controls show again.
		assertFalse(preview.getCameraControllerManager().isFrontFacing(preview.getCameraId()));
		assertEquals(View.VISIBLE, visibility(R.id.shutter_button));
		assertEquals(View.VISIBLE, visibility(R.id.face_detect_switcher_btn));
		assertEquals(View.VISIBLE, visibility(R.id.sound_btn_switcher));
	}

	private boolean faceDetectionRunning() {
		// Reads the field named faceDetectionRunning from the camera object's shadow by
		// reflection.
		return ReflectionHelpers.getField(Shadow.extract(activity.getPreview().getCameraController().getCamera()), "faceDetectionRunning");
	}

	@Test
	public void settingsChangedThereShowOnTheCameraScreen() throws Exception {
		tap(R.id.settings);
		// The settings tap starts an activity; the intent is checked by its target class name.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

		// Setting values through the Preference objects writes them to the same default shared
		// preferences the camera screen reads.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		((ListPreference) settings.findPreference("preference_quality")).setValue("50");
		((ListPreference) settings.findPreference("preference_grid")).setValue("preference_grid_3x3");
		((CheckBoxPreference) settings.findPreference("preference_show_take_photo")).setChecked(false);
		((CheckBoxPreference) settings.findPreference("preference_face_detection")).setChecked(true);
		// Pause and resume make the camera screen apply the new settings; idle runs what that
		// posts.
		controller.pause().resume();
		idle();
		assertEquals(View.GONE, visibility(R.id.take_photo));
		// face detection runs, and again after each picture
		assertTrue(faceDetectionRunning());
		// Called directly because the take-photo button is hidden by the setting above.
		activity.takePicture(false);
		idle();
		assertEquals(1, saved(activity));
		assertTrue(faceDetectionRunning());

		// The quality shows as text over two lines and the same value reaches the camera's JPEG
		// quality.
		assertEquals("JPG\n50%", ((TextView) activity.findViewById(R.id.current_jpg_quality_txt)).getText().toString());
		assertEquals(50, activity.getPreview().getCameraController().getCamera().getParameters().getJpegQuality());
		assertEquals(R.drawable.ic_grid_on_black_24dp, shadowOf(((ImageView) activity.findViewById(R.id.show_grid)).getDrawable()).getCreatedFromResId());
	}
}
