/*
 * Checks the rules the preview keeps between the app's setting names and the camera's own values,
 * reading the camera parameters back after each change. Flash and focus values are the camera's
 * modes renamed, the ISO index is an offset from the minimum ISO, stored white balance and picture
 * size are applied on resume and fall back where a camera lacks them, a second press cancels the
 * timer, and slow-motion rates depend on the preview frame rate. Several tests switch to the front
 * camera, which has no ISO range, no shade white balance and no rates below 1.
 */
package com.fennoren.promanual;

import android.hardware.Camera;

import com.fennoren.promanual.Preview.PreviewController;
import com.fennoren.promanual.camera.controller.CameraController;
import com.fennoren.promanual.camera.controller.Resolution;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

/**
 * The rules the app's jobs rest on: how the preview maps, reads back and applies the camera's
 * values and the stored settings.
 */
public class PreviewRulesTest extends AppTestBase {

	private PreviewController preview() {
		return activity.getPreview();
	}

	/**
	 * Read from the live camera on each call, so every assertion sees the values as they are at
	 * that moment.
	 */
	private Camera.Parameters parameters() {
		return preview().getCameraController().getCamera().getParameters();
	}

	@Test
	public void flashAndFocusValuesAreTheCameraModesUnderTheAppsNames() {
		PreviewController preview = preview();
		assertEquals(parameters().getSupportedFlashModes().size(), preview.getSupportedFlashValues().size());
		for (String value : preview.getSupportedFlashValues()) {
			preview.updateFlash(value);
			// The app's name is "flash_" plus the camera mode with '-' made '_'; "red-eye" maps to
			// "flash_red_eye".
			assertEquals(value, "flash_" + parameters().getFlashMode().replace('-', '_'));
			assertEquals(value, preview.getCurrentFlashValue());
		}
		assertEquals(parameters().getSupportedFocusModes().size(), preview.getSupportedFocusValues().size());
		for (String value : preview.getSupportedFocusValues()) {
			preview.updateFocus(value, true, false);
			String mode = parameters().getFocusMode();
			// Focus maps the same way, except that the camera's "manual" is the app's
			// "focus_mode_manual2"; "continuous-picture" maps to "focus_mode_continuous_picture".
			assertEquals(value, mode.equals("manual") ? "focus_mode_manual2" : "focus_mode_" + mode.replace('-', '_'));
			assertEquals(value, preview.getCurrentFocusValue());
		}
		assertTrue(preview.supportsFocusDistance());

		// the same camera without focus positions: no manual focus to offer
		Map<String, String> device = ReflectionHelpers.getField(Shadow.extract(preview.getCameraController().getCamera()), "parameters");
		device.remove("min-focus-pos-index");
		device.remove("max-focus-pos-index");
		assertFalse(preview.supportsFocusDistance());
		assertFalse(preview.getSupportedFocusValues().contains("focus_mode_manual2"));
	}

	@Test
	public void isoIndexIsThePlaceInTheIsoRange() {
		PreviewController preview = preview();
		int min = preview.getMinimumIso(), max = preview.getMaximumIso();
		// The index is the ISO minus the minimum: with a range of 100 to 3200, "100" gives 0 and
		// "3200" gives 3100.
		assertEquals(0, preview.getIsoIndex(String.valueOf(min)));
		assertEquals(max - min, preview.getIsoIndex(String.valueOf(max)));
		// Values outside the range, non-numeric text and the empty string all give -1.
		for (String outside : new String[]{String.valueOf(min - 1), String.valueOf(max + 1), "auto", "ISO800", ""}) {
			assertEquals(outside, -1, preview.getIsoIndex(outside));
		}
		// setIsoIndex turns the index back into its ISO, stores it under preference_iso and sets
		// the camera's "iso" parameter.
		preview.setIsoIndex(preview.getIsoIndex("800"));
		assertEquals("800", prefs.getString("preference_iso", null));
		assertEquals("800", parameters().get("iso"));

		tap(R.id.switch_camera);
		// The front camera has no ISO range, so every lookup gives -1.
		assertFalse(preview.supportsIsoRange());
		assertEquals(-1, preview.getIsoIndex("800"));
	}

	@Test
	public void captureResultsAreReadFromTheLastPicture() {
		PreviewController preview = preview();
		CameraController camera = preview.getCameraController();
		// No capture results exist before the first picture.
		assertFalse(camera.hasCaptureResultIso());
		assertFalse(camera.hasCaptureResultExposureTime());
		preview.setIsoIndex(preview.getIsoIndex("800"));
		// The middle of the exposure-time steps, a manual time set before the shot.
		preview.setExposureTimeIndex(PreviewController.EXPOSURE_TIME_STEPS / 2);
		tap(R.id.take_photo);
		assertTrue(camera.hasCaptureResultIso());
		assertEquals(800, camera.getCaptureResultIso());
		assertTrue(camera.hasCaptureResultExposureTime());
		// The captured exposure time equals the one stored when the index was set.
		assertEquals(prefs.getLong("preference_exposure_time", 0), camera.getCaptureResultExposureTime());
	}

	@Test
	public void storedWhiteBalanceIsAppliedWhereSupportedAndSkippedElsewhere() {
		prefs.edit().putString("preference_white_balance", "shade").apply();
		controller.pause().resume();
		// The stored white balance is applied when the camera is reopened on resume.
		assertEquals("shade", parameters().getWhiteBalance());

		tap(R.id.switch_camera);
		assertNotNull(preview().getCameraController());
		// The front camera lacks shade: it keeps one of its own supported values and the stored
		// preference is left as it was.
		assertFalse(parameters().getSupportedWhiteBalance().contains("shade"));
		assertTrue(parameters().getSupportedWhiteBalance().contains(parameters().getWhiteBalance()));
		assertEquals("shade", prefs.getString("preference_white_balance", null));

		tap(R.id.switch_camera);
		// Since the preference was kept, the back camera gets shade again.
		assertEquals("shade", parameters().getWhiteBalance());
	}

	@Test
	public void storedPictureSizeIsReadBackAsItsIndex() {
		List<Resolution> sizes = preview().getSupportedPictureSizes();
		int last = sizes.size() - 1;
		String key = PrefKeys.getResolutionPreferenceKey(preview().getCameraId());
		// A size is stored as its width and height separated by a space.
		prefs.edit().putString(key, sizes.get(last).width + " " + sizes.get(last).height).apply();
		controller.pause().resume();
		// Reading back finds the index of the matching size, and that size is the one set on the
		// camera.
		assertEquals(last, preview().getCurrentPictureSizeIndex());
		assertEquals(sizes.get(last).width, parameters().getPictureSize().width);
		assertEquals(sizes.get(last).height, parameters().getPictureSize().height);

		// a size this camera doesn't have: its first one
		prefs.edit().putString(key, "1 1").apply();
		controller.pause().resume();
		assertEquals(0, preview().getCurrentPictureSizeIndex());
		assertEquals(sizes.get(0).width, parameters().getPictureSize().width);
	}

	@Test
	public void secondPressCancelsTheTimer() throws Exception {
		prefs.edit().putString(PrefKeys.getTimerPreferenceKey(), "3").apply();
		tap(R.id.take_photo);
		assertTrue(preview().isBusy());
		// The first tap starts the 3 s countdown: the preview is busy and the timer-active flag is
		// set.
		assertTrue(prefs.getBoolean(PrefKeys.getTimerActivePreferenceKey(), false));
		tap(R.id.take_photo);
		assertFalse(preview().isBusy());
		// The second tap cancels the countdown, clearing both.
		assertFalse(prefs.getBoolean(PrefKeys.getTimerActivePreferenceKey(), true));
		MainActivityTest.later(5000);
		// Five seconds later, past the 3 s mark, no picture was saved.
		assertEquals(0, MainActivityTest.saved(activity));
	}

	@Test
	public void slowMotionRatesOnlyWhereTheFrameRatesAllowThem() {
		ApplicationInterface app = activity.getApplicationInterface();
		List<Float> rates = app.getSupportedVideoCaptureRates();
		assertTrue(rates.contains(1.0f));
		assertTrue(Collections.min(rates) < 1.0f);
		for (float rate : rates) {
			// A rate below 1 needs the frame rate divided by the rate within the preview's maximum
			// fps: 30 fps at 0.25 needs 120 fps.
			assertTrue(rate + "", rate >= 1.0f || app.getVideoFrameRate() / rate <= preview().getMaximumPreviewFps());
		}
		tap(R.id.switch_camera);
		rates = app.getSupportedVideoCaptureRates();
		assertTrue(rates.contains(1.0f));
		// On the front camera 1.0 is the lowest rate offered.
		assertEquals(1.0f, Collections.min(rates), 0);
	}
}
