/*
 * Owns the single CameraController and MediaRecorder. Settings live in SharedPreferences:
 * applySettings pushes all of them into the camera after each open or mode switch, and the set
 * methods both store and apply one value so it survives a reopen. A picture goes from
 * takePicturePressed through an optional timer to startCapture and takePhotos, which chains shot
 * after shot through Handler posts; isBusy covers all of these and blocks camera and mode
 * switches. Without a camera most queries return null, 0 or false, but the minimum and maximum
 * getters need one open.
 */
package com.fennoren.promanual.Preview;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.fennoren.promanual.ApplicationInterface;
import com.fennoren.promanual.CameraMessage;
import com.fennoren.promanual.MainActivity;
import com.fennoren.promanual.PhotoModes.PhotoMode;
import com.fennoren.promanual.PrefKeys;
import com.fennoren.promanual.R;
import com.fennoren.promanual.camera.controller.CameraController;
import com.fennoren.promanual.camera.controller.CameraControllerManager;
import com.fennoren.promanual.camera.controller.Resolution;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Runs the camera for the screen: opens and closes it, applies the stored settings to it, answers
 * what it supports, takes pictures as the stored timer and capture mode ask and records video.
 * Everything runs on the main thread.
 */
public class PreviewController implements SurfaceHolder.Callback {
	private static final String TAG = "PreviewController";
	/**
	 * Positions on the exposure time seek bar, shared with MainActivity.
	 */
	public static final int EXPOSURE_TIME_STEPS = 100;

	private final MainActivity activity;
	private final ApplicationInterface applicationInterface;
	private final CameraControllerManager cameraControllerManager = new CameraControllerManager();
	private final VideoQualityHandler videoQualityHandler;
	/**
	 * Runs the timer countdown and the delays between repeat shots on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private CameraController cameraController;
	/**
	 * Index of the open camera; starts at 0 and advances in switchCamera.
	 */
	private int cameraId;
	private boolean isVideo;
	private SurfaceHolder surfaceHolder;
	/**
	 * Lets startPreview and stopPreview act only once each, however often they are called.
	 */
	private boolean previewStarted;
	/**
	 * Set while an autofocus runs, so a second request is ignored until the callback clears it.
	 */
	private boolean focusBusy;
	private boolean takingPhoto;
	// Pending timer countdown and pending next shot of a repeat series
	private Runnable timerRunnable, repeatRunnable;
	// The device's orientation, from the UI rotation the screen hands over
	private int deviceOrientation;

	private MediaRecorder mediaRecorder;
	private boolean videoRecording, videoRecordingPaused;

	public PreviewController(MainActivity activity, ApplicationInterface applicationInterface) {
		this.activity = activity;
		this.applicationInterface = applicationInterface;
		this.videoQualityHandler = new VideoQualityHandler(activity);
	}

	private SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(activity);
	}

	private static boolean contains(List<String> values, String value) {
		return values != null && values.contains(value);
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * "4000 3000" with " " gives 4000 by 3000; text without two integer parts throws.
	 */
	static Resolution parseResolution(String text, String separator) {
		String[] parts = text.split(separator);
		return new Resolution(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
	}

	public static String getResolutionString(int width, int height) {
		// 4000 by 3000 gives "4000x3000 (12.0 MP)"; Locale.US keeps the decimal point a dot.
		return width + "x" + height + " (" + String.format(Locale.US, "%.1f", width * height / 1000000.0) + " MP)";
	}

	// Opening and closing

	public void openCamera() {
		// Does nothing while a camera is held; closeCamera must come first, as in switchCamera.
		if (cameraController != null) {
			return;
		}
		try {
			cameraController = new CameraController(cameraId);
		} catch (RuntimeException e) {
			Log.e(TAG, "failed to open camera " + cameraId, e);
			// The failure is shown and the controller stays null, which the other methods check.
			showToast(null, R.string.failed_to_open_camera);
			return;
		}
		cameraController.setDisplayOrientation(getDisplayOrientation());
		// Settings go in before the preview starts; if no surface exists yet, surfaceCreated
		// starts the preview later.
		applySettings();
		if (surfaceHolder != null) {
			startPreviewOnSurface();
		}
	}

	public void closeCamera() {
		// Cancelled even with no camera open, so no timer or repeat shot fires after closing.
		cancelPendingPhotos();
		if (cameraController == null) {
			return;
		}
		if (videoRecording) {
			// Recording stops before the preview and the camera, since MediaRecorder is using the
			// unlocked camera.
			stopVideo();
		}
		stopPreview();
		cameraController.release();
		cameraController = null;
		// Reset along with the camera, so a reopened camera doesn't start out busy.
		takingPhoto = false;
		focusBusy = false;
	}

	public CameraController getCameraController() {
		return cameraController;
	}

	public CameraControllerManager getCameraControllerManager() {
		return cameraControllerManager;
	}

	public int getCameraId() {
		return cameraId;
	}

	public boolean canSwitchCamera() {
		return cameraControllerManager.getNumberOfCameras() > 1 && !videoRecording && !isBusy();
	}

	public void switchCamera() {
		if (!canSwitchCamera()) {
			return;
		}
		closeCamera();
		// Cycles through the cameras: with 2 cameras, id 1 goes back to 0.
		cameraId = (cameraId + 1) % cameraControllerManager.getNumberOfCameras();
		openCamera();
	}

	public boolean isVideo() {
		return isVideo;
	}

	public void switchVideo() {
		if (videoRecording || isBusy()) {
			return;
		}
		isVideo = !isVideo;
		// Focus is stored per photo or video (getFocusKey), so flipping isVideo and reapplying
		// loads the other mode's focus.
		applySettings();
	}

	// The preview surface

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		if (cameraController != null) {
			// The camera may have opened before the surface existed; openCamera then skipped the
			// preview, and it starts here.
			startPreviewOnSurface();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The preview stops before the surface goes; dropping the holder makes startPreview wait
		// for the next surface.
		stopPreview();
		surfaceHolder = null;
	}

	private void startPreviewOnSurface() {
		try {
			cameraController.setPreviewDisplay(surfaceHolder);
		} catch (IOException e) {
			Log.e(TAG, "failed to set preview display", e);
			// Without a display the preview isn't started and previewStarted stays false.
			return;
		}
		startPreview();
	}

	public void startPreview() {
		if (cameraController == null || surfaceHolder == null || previewStarted) {
			return;
		}
		cameraController.startPreview();
		previewStarted = true;
		// Face detection is started again each time the preview starts, when it is supported and
		// switched on.
		startFaceDetection();
	}

	private void startFaceDetection() {
		if (supportsFaceDetection() && getPreferences().getBoolean("preference_face_detection", false)) {
			cameraController.startFaceDetection();
		}
	}

	public void stopPreview() {
		if (cameraController == null || !previewStarted) {
			return;
		}
		cameraController.stopPreview();
		previewStarted = false;
	}

	private int getCameraOrientation() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		return info.orientation;
	}

	private int getDisplayOrientation() {
		// getRotation gives 0 to 3 quarter turns, so degrees is 0, 90, 180 or 270.
		int degrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
		if (cameraControllerManager.isFrontFacing(cameraId)) {
			// Front cameras are mirrored, so the angle is inverted: orientation 270 at rotation 0
			// gives (360 - 270) % 360 = 90, while a back camera at 90 with rotation 1 gives (90 -
			// 90 + 360) % 360 = 0.
			return (360 - (getCameraOrientation() + degrees) % 360) % 360;
		}
		return (getCameraOrientation() - degrees + 360) % 360;
	}

	/**
	 * The screen passes its UI rotation; pictures and videos are turned to match.
	 */
	public void setUiRotation(int rotation) {
		// Normalised into 0..359 for any sign or size: rotation 90 gives 270, rotation -90 gives
		// 90.
		deviceOrientation = ((-rotation) % 360 + 360) % 360;
	}

	private int getImageRotation() {
		if (cameraControllerManager.isFrontFacing(cameraId)) {
			// Front cameras turn the other way: orientation 270 with device 90 gives 180; a back
			// camera at 90 with device 270 gives 0.
			return (getCameraOrientation() - deviceOrientation + 360) % 360;
		}
		return (getCameraOrientation() + deviceOrientation) % 360;
	}

	// Settings

	/**
	 * Applies every stored setting the open camera supports.
	 */
	public void applySettings() {
		if (cameraController == null) {
			return;
		}
		SharedPreferences prefs = getPreferences();
		PhotoMode photoMode = applicationInterface.getPhotoMode();

		String whiteBalance = applicationInterface.getWhiteBalance();
		// Each stored value is applied only when the camera lists it; otherwise the camera keeps
		// its own.
		if (contains(getSupportedWhiteBalances(), whiteBalance)) {
			cameraController.setWhiteBalance(whiteBalance);
			if (whiteBalance.equals("manual") && supportsWhiteBalanceTemperature()) {
				// The stored temperature is clamped into the camera's range: 12000 with a range of
				// 2000..8000 gives 8000.
				cameraController.setWhiteBalanceTemperature(clamp(applicationInterface.getWhiteBalanceTemperature(), getMinimumWhiteBalanceTemperature(), getMaximumWhiteBalanceTemperature()));
			}
		}
		// HDR photo mode overrides the stored scene mode.
		String sceneMode = photoMode == PhotoMode.HDR ? "hdr" : prefs.getString("preference_scene_mode", "auto");
		if (contains(getSupportedSceneModes(), sceneMode)) {
			cameraController.setSceneMode(sceneMode);
		}
		String colorEffect = prefs.getString("preference_color_effect", "none");
		if (contains(getSupportedColorEffects(), colorEffect)) {
			cameraController.setColorEffect(colorEffect);
		}

		String iso = prefs.getString("preference_iso", "auto");
		// "auto" is applied when the camera has either an ISO range or a list of ISOs; a number is
		// applied when it lies in the range or is listed.
		if (iso.equals("auto") ? (supportsIsoRange() || getSupportedIsos() != null) : (getIsoIndex(iso) >= 0 || contains(getSupportedIsos(), iso))) {
			cameraController.setIso(iso);
		}
		if (supportsExposureTime()) {
			// 0 is passed while the ISO is auto; otherwise the stored time is clamped to the
			// camera's limits.
			cameraController.setExposureTime(iso.equals("auto") ? 0 : Math.max(getMinimumExposureTime(), Math.min(getMaximumExposureTime(), getExposureTime())));
		}
		// The stored compensation is clamped into the camera's range, and is applied even when
		// that range is a single value.
		cameraController.setExposureCompensation(clamp(prefs.getInt("preference_exposure", 0), getMinimumExposure(), getMaximumExposure()));

		// Flash is stored per camera, and focus per camera and per photo or video; with nothing
		// stored, the null isn't listed and the camera keeps its value.
		String flash = prefs.getString(getFlashKey(), null);
		if (contains(getSupportedFlashValues(), flash)) {
			cameraController.setFlashValue(flash);
		}
		String focus = prefs.getString(getFocusKey(), null);
		if (contains(getSupportedFocusValues(), focus)) {
			cameraController.setFocusValue(focus);
		}
		// The manual distance matters only in focus_mode_manual2, so it is restored only then.
		if (supportsFocusDistance() && "focus_mode_manual2".equals(getCurrentFocusValue())) {
			cameraController.setFocusDistance(clamp(getFocusDistance(), getMinimumFocusDistance(), getMaximumFocusDistance()));
		}

		List<Resolution> sizes = getSupportedPictureSizes();
		int sizeIndex = getCurrentPictureSizeIndex();
		// An index of -1 (no sizes) applies nothing.
		if (sizes != null && sizeIndex >= 0) {
			cameraController.setPictureSize(sizes.get(sizeIndex).width, sizes.get(sizeIndex).height);
		}
		// Stored as a string; a value that isn't a number throws here.
		cameraController.setJpegQuality(Integer.parseInt(prefs.getString("preference_quality", "90")));

		// Fast burst uses the stored burst count; other photo modes take one picture per
		// takePicture.
		cameraController.setBurstImageCount(photoMode == PhotoMode.FastBurst ? applicationInterface.getBurstImageCount() : 1);
		if (cameraController.supportsDRO()) {
			cameraController.setDRO(photoMode == PhotoMode.DRO);
		}
		if (cameraController.supportsNoiseReduction()) {
			cameraController.setNoiseReduction(photoMode == PhotoMode.NoiseReduction);
		}
		if (canDisableShutterSound()) {
			// Sound stays off unless stored otherwise, and is touched only where the camera allows
			// turning it off.
			cameraController.enableShutterSound(prefs.getBoolean(PrefKeys.getShutterSoundPreferenceKey(), false));
		}
	}

	private String getFlashKey() {
		return "flash_value_" + cameraId;
	}

	private String getFocusKey() {
		// Camera 0 in video gives "focus_value_0_true".
		return "focus_value_" + cameraId + "_" + isVideo;
	}

	public List<String> getSupportedWhiteBalances() {
		return cameraController == null ? null : cameraController.getSupportedWhiteBalances();
	}

	public List<String> getSupportedSceneModes() {
		return cameraController == null ? null : cameraController.getSupportedSceneModes();
	}

	public List<String> getSupportedColorEffects() {
		return cameraController == null ? null : cameraController.getSupportedColorEffects();
	}

	public List<String> getSupportedFlashValues() {
		return cameraController == null ? null : cameraController.getSupportedFlashValues();
	}

	public String getCurrentFlashValue() {
		return cameraController == null ? null : cameraController.getFlashValue();
	}

	/**
	 * Applies the flash value and stores it for this camera.
	 */
	public void updateFlash(String flashValue) {
		if (cameraController == null) {
			return;
		}
		cameraController.setFlashValue(flashValue);
		// Stored under the per-camera key that applySettings reads back.
		getPreferences().edit().putString(getFlashKey(), flashValue).apply();
	}

	public List<String> getSupportedFocusValues() {
		return cameraController == null ? null : cameraController.getSupportedFocusValues();
	}

	public String getCurrentFocusValue() {
		return cameraController == null ? null : cameraController.getFocusValue();
	}

	public boolean supportsFocus() {
		List<String> values = getSupportedFocusValues();
		// A single focus mode leaves nothing to choose, so it counts as no focus support.
		return values != null && values.size() > 1;
	}

	/**
	 * Applies the focus value and stores it for this camera in photo or video; quiet skips the
	 * toast, autoFocus asks the camera to focus once.
	 */
	public void updateFocus(String focusValue, boolean quiet, boolean autoFocus) {
		if (cameraController == null) {
			return;
		}
		cameraController.setFocusValue(focusValue);
		getPreferences().edit().putString(getFocusKey(), focusValue).apply();
		// Switching into manual focus restores the stored distance, clamped to the camera's range.
		if (focusValue.equals("focus_mode_manual2") && supportsFocusDistance()) {
			cameraController.setFocusDistance(clamp(getFocusDistance(), getMinimumFocusDistance(), getMaximumFocusDistance()));
		}
		if (!quiet) {
			showToast(null, activity.getResources().getString(R.string.focus_mode) + ": " + focusValue);
		}
		if (autoFocus) {
			requestAutoFocus();
		}
	}

	public boolean isFocusBusy() {
		return focusBusy;
	}

	/**
	 * Focuses once, in the focus modes where the camera focuses on request.
	 */
	public void requestAutoFocus() {
		String focus = getCurrentFocusValue();
		// Only auto and macro focus on request; in other modes, without a running preview or while
		// a focus runs, the call does nothing.
		if (!previewStarted || focusBusy || !("focus_mode_auto".equals(focus) || "focus_mode_macro".equals(focus))) {
			return;
		}
		focusBusy = true;
		cameraController.autoFocus(new Runnable() {
			@Override
			public void run() {
				// Cleared by the camera's callback, which lets the next request run.
				focusBusy = false;
			}
		});
	}

	/**
	 * A popup takes over the screen: a focus still running is cancelled.
	 */
	public void prepareForPopup() {
		if (focusBusy && cameraController != null) {
			cameraController.cancelAutoFocus();
		}
		// Cleared even without a camera, so no stale flag blocks a later focus.
		focusBusy = false;
	}

	public boolean supportsFocusDistance() {
		return cameraController != null && cameraController.supportsFocusDistance();
	}

	public int getMinimumFocusDistance() {
		// The range getters need an open camera; callers check the matching supports method first.
		return cameraController.getMinimumFocusDistance();
	}

	public int getMaximumFocusDistance() {
		return cameraController.getMaximumFocusDistance();
	}

	public int getFocusDistance() {
		// The key has no camera id, so one stored distance serves every camera.
		return getPreferences().getInt("preference_focus_distance", 0);
	}

	public void setFocusDistance(int position) {
		getPreferences().edit().putInt("preference_focus_distance", position).apply();
		cameraController.setFocusDistance(position);
	}

	public boolean supportsZoom() {
		return cameraController != null && cameraController.supportsZoom();
	}

	public int getMaxZoom() {
		return cameraController == null ? 0 : cameraController.getMaxZoom();
	}

	public int getZoom() {
		return cameraController == null ? 0 : cameraController.getZoom();
	}

	public void zoomTo(int zoom) {
		if (supportsZoom()) {
			// Out-of-range values are clamped: 31 with a maximum of 30 sets 30.
			cameraController.setZoom(clamp(zoom, 0, getMaxZoom()));
		}
	}

	public boolean supportsExposures() {
		// A camera whose minimum equals its maximum offers no exposure compensation.
		return cameraController != null && cameraController.getMinimumExposure() != cameraController.getMaximumExposure();
	}

	public int getMinimumExposure() {
		return cameraController.getMinimumExposure();
	}

	public int getMaximumExposure() {
		return cameraController.getMaximumExposure();
	}

	public int getCurrentExposure() {
		// Read back from the camera, not from the stored setting.
		return cameraController.getExposureCompensation();
	}

	public void setExposure(int value) {
		getPreferences().edit().putInt("preference_exposure", value).apply();
		cameraController.setExposureCompensation(value);
	}

	public boolean supportsExposureLock() {
		return cameraController != null && cameraController.supportsExposureLock();
	}

	public List<String> getSupportedIsos() {
		return cameraController == null ? null : cameraController.getSupportedIsos();
	}

	public boolean supportsIsoRange() {
		return cameraController != null && cameraController.supportsIsoRange();
	}

	public int getMinimumIso() {
		return cameraController.getMinimumIso();
	}

	public int getMaximumIso() {
		return cameraController.getMaximumIso();
	}

	/**
	 * The ISO seek bar position of an ISO value: its distance from the minimum ISO, or -1 when it
	 * is no number in the camera's range.
	 */
	public int getIsoIndex(String value) {
		if (!supportsIsoRange()) {
			return -1;
		}
		int iso;
		try {
			iso = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return -1;
		}
		// With a range of 100..3200, "400" gives 300, while "50" and "auto" give -1.
		return iso < getMinimumIso() || iso > getMaximumIso() ? -1 : iso - getMinimumIso();
	}

	/**
	 * Stores and applies the ISO at an ISO seek bar position.
	 */
	public void setIsoIndex(int index) {
		// Reverses getIsoIndex: position 300 with a minimum of 100 stores "400", which also turns
		// the ISO from auto to manual.
		String iso = String.valueOf(getMinimumIso() + index);
		getPreferences().edit().putString("preference_iso", iso).apply();
		cameraController.setIso(iso);
	}

	public boolean supportsExposureTime() {
		return cameraController != null && cameraController.supportsExposureTime();
	}

	public long getMinimumExposureTime() {
		return cameraController.getMinimumExposureTime();
	}

	public long getMaximumExposureTime() {
		return cameraController.getMaximumExposureTime();
	}

	private long getExposureTime() {
		// The default is 1/30 s in nanoseconds, 33,333,333.
		return getPreferences().getLong("preference_exposure_time", 1000000000L / 30);
	}

	/**
	 * The shutter seek bar runs in EXPOSURE_TIME_STEPS even steps of the logarithm between the
	 * shortest and the longest exposure time.
	 */
	public int getExposureTimeIndex() {
		double range = Math.log((double) getMaximumExposureTime() / getMinimumExposureTime());
		// With 1,000,000 to 1,000,000,000 ns (ratio 1000) and 33,333,333 stored: 100 × ln 33.33 /
		// ln 1000 ≈ 100 × 3.507 / 6.908 ≈ 50.8, rounded to 51.
		int index = (int) Math.round(EXPOSURE_TIME_STEPS * Math.log((double) getExposureTime() / getMinimumExposureTime()) / range);
		return clamp(index, 0, EXPOSURE_TIME_STEPS);
	}

	/**
	 * Stores the exposure time at a shutter seek bar position; it reaches the camera while the ISO
	 * is manual.
	 */
	public void setExposureTimeIndex(int index) {
		double ratio = (double) getMaximumExposureTime() / getMinimumExposureTime();
		// The reverse mapping: position 50 on the same range gives 1,000,000 × 1000^0.5 ≈
		// 31,622,777 ns.
		long exposureTime = Math.round(getMinimumExposureTime() * Math.pow(ratio, (double) index / EXPOSURE_TIME_STEPS));
		getPreferences().edit().putLong("preference_exposure_time", exposureTime).apply();
		// With auto ISO the value is only stored; applySettings then passes 0 to the camera.
		if (!applicationInterface.getShutterMode().equals("auto")) {
			cameraController.setExposureTime(exposureTime);
		}
	}

	public boolean supportsWhiteBalanceTemperature() {
		return cameraController != null && cameraController.supportsWhiteBalanceTemperature();
	}

	public int getMinimumWhiteBalanceTemperature() {
		return cameraController.getMinimumWhiteBalanceTemperature();
	}

	public int getMaximumWhiteBalanceTemperature() {
		return cameraController.getMaximumWhiteBalanceTemperature();
	}

	public void setWhiteBalanceTemperature(int kelvin) {
		getPreferences().edit().putInt("preference_white_balance_temperature", kelvin).apply();
		cameraController.setWhiteBalanceTemperature(kelvin);
	}

	public boolean hasManualControls() {
		// Either manual ISO or a manual exposure time counts.
		return supportsIsoRange() || supportsExposureTime();
	}

	public boolean supportsRaw() {
		return cameraController != null && cameraController.supportsRaw();
	}

	public boolean supportsFaceDetection() {
		return cameraController != null && cameraController.supportsFaceDetection();
	}

	public boolean supportsPhotoVideoRecording() {
		return cameraController != null && cameraController.supportsPhotoVideoRecording();
	}

	public boolean canDisableShutterSound() {
		return cameraController != null && cameraController.canDisableShutterSound();
	}

	public int getMaximumPreviewFps() {
		return cameraController == null ? 0 : cameraController.getMaximumPreviewFps();
	}

	public List<Resolution> getSupportedPictureSizes() {
		return cameraController == null ? null : cameraController.getSupportedPictureSizes();
	}

	/**
	 * The position of the stored "width height" among the picture sizes, else of the camera's
	 * current size; -1 without a camera.
	 */
	public int getCurrentPictureSizeIndex() {
		List<Resolution> sizes = getSupportedPictureSizes();
		if (sizes == null) {
			return -1;
		}
		// The stored "width height" is per camera; an empty string or a label falls back to the
		// camera's current picture size.
		String stored = getPreferences().getString(PrefKeys.getResolutionPreferenceKey(cameraId), "");
		// The Resolution Mode popup briefly stores the shown label here before the "w h" it means
		Resolution size = stored.matches("\\d+ \\d+") ? parseResolution(stored, " ") : cameraController.getPictureSize();
		for (int i = 0; i < sizes.size(); i++) {
			if (sizes.get(i).width == size.width && sizes.get(i).height == size.height) {
				return i;
			}
		}
		// A size that isn't in the list gives 0, the first listed size.
		return 0;
	}

	public VideoQualityHandler getVideoQualityHandler() {
		return videoQualityHandler;
	}

	public String getVideoQualityString(String quality) {
		// Qualities are "WxH" strings: "1920x1080" gives "1920x1080 (2.1 MP)".
		Resolution size = parseResolution(quality, "x");
		return getResolutionString(size.width, size.height);
	}

	public void showToast(CameraMessage message, int resourceId) {
		showToast(message, activity.getResources().getString(resourceId));
	}

	/**
	 * Shows a toast; one shown through the same message replaces the one before it.
	 */
	public void showToast(CameraMessage message, String text) {
		Toast toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
		// Without a message the toast is shown on its own and may queue behind others.
		if (message != null) {
			message.show(toast);
		} else {
			toast.show();
		}
	}

	// Taking pictures

	public boolean isBusy() {
		// Busy while a picture is being taken, a timer counts down or a repeat shot is pending;
		// camera and mode switches wait for all three.
		return takingPhoto || timerRunnable != null || repeatRunnable != null;
	}

	/**
	 * The capture button: in video starts or stops recording; in photo takes pictures after the
	 * stored timer, or cancels a countdown or repeat series still pending.
	 */
	public void takePicturePressed() {
		if (cameraController == null) {
			return;
		}
		if (isVideo) {
			// In video the button toggles recording and ignores the timer and the capture mode.
			if (videoRecording) {
				stopVideo();
			} else {
				startVideo();
			}
			return;
		}
		// A press during a countdown or a series cancels it instead of taking a picture.
		if (timerRunnable != null || repeatRunnable != null) {
			cancelPendingPhotos();
			return;
		}
		// A press while a shot is in progress, or before the preview runs, is ignored.
		if (takingPhoto || !previewStarted) {
			return;
		}
		// Stored as a string of seconds; "0" takes the picture at once.
		int timerSeconds = Integer.parseInt(getPreferences().getString(PrefKeys.getTimerPreferenceKey(), "0"));
		if (timerSeconds > 0) {
			// The flag is set before the post, so the Timer Mode popup can see it and clear it.
			getPreferences().edit().putBoolean(PrefKeys.getTimerActivePreferenceKey(), true).apply();
			timerRunnable = new Runnable() {
				@Override
				public void run() {
					// Cleared first, so isBusy is false again while startCapture runs.
					timerRunnable = null;
					// The Timer Mode popup clears the flag to call off a countdown
					if (getPreferences().getBoolean(PrefKeys.getTimerActivePreferenceKey(), false)) {
						getPreferences().edit().putBoolean(PrefKeys.getTimerActivePreferenceKey(), false).apply();
						startCapture();
					}
				}
			};
			// A 10 s timer posts with a 10,000 ms delay.
			handler.postDelayed(timerRunnable, timerSeconds * 1000L);
		} else {
			startCapture();
		}
	}

	private void cancelPendingPhotos() {
		if (timerRunnable != null) {
			handler.removeCallbacks(timerRunnable);
			timerRunnable = null;
			// A cancelled countdown also clears the flag the popup watches.
			getPreferences().edit().putBoolean(PrefKeys.getTimerActivePreferenceKey(), false).apply();
		}
		if (repeatRunnable != null) {
			handler.removeCallbacks(repeatRunnable);
			repeatRunnable = null;
		}
	}

	/**
	 * Takes the pictures the capture mode asks for: a repeat series at the stored interval
	 * ("unlimited" until cancelled), a bracket of exposures the stored stops apart, or one
	 * takePicture (as many pictures as the burst count of the fast-burst photo mode).
	 */
	private void startCapture() {
		SharedPreferences prefs = getPreferences();
		String captureMode = prefs.getString(PrefKeys.getCaptureModePreferenceKey(), "photo_mode_single");
		// Set again here because the photo mode may have changed since applySettings.
		cameraController.setBurstImageCount(applicationInterface.getPhotoMode() == PhotoMode.FastBurst ? applicationInterface.getBurstImageCount() : 1);
		if (captureMode.equals("photo_mode_interval")) {
			String repeat = prefs.getString(PrefKeys.getBurstModePreferenceKey(), "1");
			// "unlimited" becomes -1, which takePhotos treats as having no end.
			int shots = repeat.equals("unlimited") ? -1 : Integer.parseInt(repeat);
			// Stored in seconds: "5" waits 5,000 ms from the end of one shot to the start of the
			// next.
			long intervalMs = Integer.parseInt(prefs.getString(PrefKeys.getBurstIntervalPreferenceKey(), "1")) * 1000L;
			takePhotos(0, shots, intervalMs, null);
		} else if (captureMode.equals("photo_mode_bracketing") && supportsExposures()) {
			int shots = Integer.parseInt(prefs.getString("preference_expo_bracketing_n_images", "1"));
			float stops = Float.parseFloat(prefs.getString(PrefKeys.getBracketingStopsPreferenceKey(), "1"));
			int[] exposures = new int[shots];
			for (int i = 0; i < shots; i++) {
				// Shots are spread evenly around 0: 3 shots 1 stop apart give -1, 0 and +1 EV;
				// with an exposure step of 0.5 EV these become -2, 0 and 2, then are clamped to
				// the camera's range.
				float ev = (i - (shots - 1) / 2.0f) * stops;
				exposures[i] = clamp(Math.round(ev / cameraController.getExposureStep()), getMinimumExposure(), getMaximumExposure());
			}
			// Bracketed shots follow each other with no delay.
			takePhotos(0, shots, 0, exposures);
		} else {
			// Single mode, and bracketing on a camera without exposure support, both take one
			// takePicture.
			takePhotos(0, 1, 0, null);
		}
	}

	private void takePhotos(final int shot, final int shots, final long intervalMs, final int[] exposures) {
		if (cameraController == null) {
			return;
		}
		takingPhoto = true;
		// The camera cancels a focus still running when it takes the picture
		focusBusy = false;
		// Remembered so that a bracketed shot's compensation can be undone after it.
		final int exposureBefore = cameraController.getExposureCompensation();
		if (exposures != null) {
			cameraController.setExposureCompensation(exposures[shot]);
		}
		// Set for every shot, so a series follows the device as it turns between shots.
		cameraController.setRotation(getImageRotation());
		cameraController.takePicture(new CameraController.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data) {
				// Handed to the saver thread; saveImage blocks the caller while 8 pictures are
				// already waiting.
				applicationInterface.getImageSaver().saveImage(data);
			}

			@Override
			public void onCompleted() {
				takingPhoto = false;
				// The preview was started again after the picture; face detection wasn't
				startFaceDetection();
				if (exposures != null) {
					// Restored after each bracketed shot; the next shot sets its own value again.
					cameraController.setExposureCompensation(exposureBefore);
				}
				// Ends after the last shot: with shots 3, the shot with index 2 ends the series;
				// with -1 this test never ends it.
				if (shots >= 0 && shot + 1 >= shots) {
					return;
				}
				repeatRunnable = new Runnable() {
					@Override
					public void run() {
						repeatRunnable = null;
						takePhotos(shot + 1, shots, intervalMs, exposures);
					}
				};
				// The next shot waits the interval; isBusy stays true while it is pending.
				handler.postDelayed(repeatRunnable, intervalMs);
			}
		}, true);
	}

	/**
	 * A photo while recording, where the camera supports it.
	 */
	public void takePictureWhileRecording() {
		// Only while recording; the picture goes to the same saver, with no busy flag and no
		// rotation set.
		if (!videoRecording || !supportsPhotoVideoRecording()) {
			return;
		}
		cameraController.takePicture(new CameraController.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data) {
				applicationInterface.getImageSaver().saveImage(data);
			}

			@Override
			public void onCompleted() {
			}
		}, false);
	}

	// Video

	public boolean isVideoRecording() {
		return videoRecording;
	}

	public boolean isVideoRecordingPaused() {
		return videoRecordingPaused;
	}

	/**
	 * Records at the stored quality and bitrate; a capture rate other than 1 records slow motion or
	 * timelapse (without sound), else sound is recorded when the setting and permission allow.
	 */
	private void startVideo() {
		SharedPreferences prefs = getPreferences();
		float speed = applicationInterface.getVideoSpeed();
		int frameRate = applicationInterface.getVideoFrameRate();
		// Sound needs normal speed (compared with a tolerance, since the speed is a float), the
		// stored setting (on by default) and the RECORD_AUDIO permission.
		boolean audio = Math.abs(speed - 1.0f) < 1.0e-5 && prefs.getBoolean(PrefKeys.getRecordAudioPreferenceKey(), true)
				&& activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
		Resolution size = videoQualityHandler.getCurrentVideoSize();
		File folder = applicationInterface.getStorageUtils().getSaveFolder();
		folder.mkdirs();
		File file = new File(folder, applicationInterface.getStorageUtils().createFileName("VID_", ".mp4"));

		// The camera must be unlocked before MediaRecorder can use it; releaseMediaRecorder
		// reconnects it.
		cameraController.getCamera().unlock();
		mediaRecorder = new MediaRecorder();
		mediaRecorder.setCamera(cameraController.getCamera());
		// MediaRecorder needs its sources set before setOutputFormat and its encoders after it, so
		// the audio steps are split around the video ones.
		if (audio) {
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		}
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mediaRecorder.setVideoSize(size.width, size.height);
		mediaRecorder.setVideoFrameRate(frameRate);
		if (!audio) {
			// The capture rate is the frame rate divided by the speed: 0.25 captures at 120 fps
			// for slow motion and 2.0 at 15 fps for timelapse, and both play back at 30.
			mediaRecorder.setCaptureRate(frameRate / speed);
		}
		String bitrate = prefs.getString(PrefKeys.getVideoBitratePreferenceKey(), "default");
		if (!bitrate.equals("default")) {
			// A stored bitrate in bits per second; "default" leaves the encoder's own.
			mediaRecorder.setVideoEncodingBitRate(Integer.parseInt(bitrate));
		}
		mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		if (audio) {
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		}
		// The rotation is stored in the file as a hint, not applied to the frames.
		mediaRecorder.setOrientationHint(getImageRotation());
		mediaRecorder.setOutputFile(file.getAbsolutePath());
		try {
			mediaRecorder.prepare();
			mediaRecorder.start();
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "failed to start video", e);
			// On failure the recorder is released, the camera is reconnected and recording stays
			// off.
			releaseMediaRecorder();
			showToast(null, R.string.failed_to_record_video);
			return;
		}
		videoRecording = true;
		videoRecordingPaused = false;
		if (audio) {
			activity.getMainUI().showAudioRecording();
		}
	}

	public void stopVideo() {
		if (!videoRecording) {
			return;
		}
		try {
			// stop throws when no valid data was recorded, such as right after start; the recorder
			// is still released below.
			mediaRecorder.stop();
		} catch (RuntimeException e) {
			Log.e(TAG, "no video recorded", e);
		}
		releaseMediaRecorder();
		videoRecording = false;
		videoRecordingPaused = false;
		activity.getMainUI().showAudioIdle();
	}

	private void releaseMediaRecorder() {
		mediaRecorder.release();
		mediaRecorder = null;
		try {
			// Takes the camera back from MediaRecorder, so the preview and photos work again.
			cameraController.getCamera().reconnect();
		} catch (IOException e) {
			Log.e(TAG, "failed to reconnect to camera", e);
		}
	}

	/**
	 * Pauses a recording, or resumes a paused one.
	 */
	public void pauseVideo() {
		// MediaRecorder's pause and resume exist only from API level N.
		if (!videoRecording || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			return;
		}
		if (videoRecordingPaused) {
			mediaRecorder.resume();
		} else {
			mediaRecorder.pause();
		}
		videoRecordingPaused = !videoRecordingPaused;
	}
}
