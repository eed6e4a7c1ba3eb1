/*
 * Wraps one open camera so the rest of the app can query its capabilities and change its settings
 * through plain getters and setters, and can take pictures. The class keeps no copy of the
 * camera's parameters: each getter reads them fresh from the camera, and each setter reads them,
 * changes one value and writes them back at once. Its only state of its own is the burst count and
 * the ISO and exposure time read from the EXIF of the last picture. A picture call chains one
 * capture after another through the camera's callbacks, updating those EXIF values before each
 * JPEG is passed to the caller.
 */
package com.fennoren.promanual.camera.controller;

import android.hardware.Camera;
import android.media.ExifInterface;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's own layer over one open android.hardware.Camera. Every answer comes from the
 * parameters the camera reports. Flash and focus modes are handed out under the app's "flash_*"
 * and "focus_mode_*" names. The manual controls that Camera.Parameters has no method for are read
 * from the extra parameters the device reports ("iso-values", "min-iso", "min-exposure-time",
 * "min-wb-cct", "min-focus-pos-index" and their "max-" partners).
 */
public class CameraController {
	/**
	 * Tag for the log message written when a picture's EXIF can't be read.
	 */
	private static final String TAG = "CameraController";

	// Camera API names and the app's names, at matching positions
	private static final List<String> FLASH_MODES = Arrays.asList("off", "auto", "on", "torch", "red-eye");
	/**
	 * Must stay the same length and order as FLASH_MODES, since names are mapped by position; for
	 * example "torch" at index 3 becomes "flash_torch".
	 */
	private static final List<String> FLASH_VALUES = Arrays.asList("flash_off", "flash_auto", "flash_on", "flash_torch", "flash_red_eye");
	private static final List<String> FOCUS_MODES = Arrays.asList("auto", "infinity", "macro", "fixed", "edof", "continuous-picture", "continuous-video", "manual");
	/**
	 * Paired by position with FOCUS_MODES, so "manual" becomes "focus_mode_manual2" and
	 * "continuous-picture" becomes "focus_mode_continuous_picture".
	 */
	private static final List<String> FOCUS_VALUES = Arrays.asList("focus_mode_auto", "focus_mode_infinity", "focus_mode_macro", "focus_mode_fixed", "focus_mode_edof", "focus_mode_continuous_picture", "focus_mode_continuous_video", "focus_mode_manual2");

	/**
	 * Kept only for the Camera.getCameraInfo lookup in canDisableShutterSound.
	 */
	private final int cameraId;
	private final Camera camera;
	/**
	 * Read once when takePicture starts; the running burst counts down its own argument, so a
	 * change during a burst applies only to the next one.
	 */
	private int burstImageCount = 1;
	// From the EXIF of the last picture taken; -1 until one carried them
	private int captureResultIso = -1;
	/**
	 * In nanoseconds, like the value given to setExposureTime.
	 */
	private long captureResultExposureTime = -1;

	/**
	 * Receives each JPEG of a takePicture call, then onCompleted once all are taken.
	 */
	public interface PictureCallback {
		void onPictureTaken(byte[] data);

		void onCompleted();
	}

	/**
	 * Opens the camera; throws RuntimeException when it can't be opened.
	 */
	public CameraController(int cameraId) {
		this.cameraId = cameraId;
		this.camera = Camera.open(cameraId);
	}

	public Camera getCamera() {
		return camera;
	}

	public void release() {
		camera.release();
	}

	/**
	 * Returns a fresh copy from the camera on every call, so each getter sees values already
	 * written by the setters.
	 */
	private Camera.Parameters getParameters() {
		return camera.getParameters();
	}

	/**
	 * Read, change, write back: every setter call is one setParameters round trip, and
	 * Camera.setParameters throws RuntimeException when the camera rejects a value.
	 */
	private void set(String key, String value) {
		Camera.Parameters parameters = getParameters();
		parameters.set(key, value);
		camera.setParameters(parameters);
	}

	private String get(String key) {
		return getParameters().get(key);
	}

	/**
	 * Integer.parseInt throws NumberFormatException for a missing key, so callers check the
	 * matching supports method first.
	 */
	private int getInt(String key) {
		return Integer.parseInt(get(key));
	}

	private boolean has(String key) {
		return get(key) != null;
	}

	/**
	 * Keeps the camera's order and drops values with no app name; for example ["auto", "torch",
	 * "foo"] gives ["flash_auto", "flash_torch"]. An empty result becomes null, the same as the
	 * camera reporting nothing.
	 */
	private static List<String> convert(List<String> values, List<String> from, List<String> to) {
		if (values == null) {
			return null;
		}
		List<String> result = new ArrayList<>();
		for (String value : values) {
			int index = from.indexOf(value);
			if (index != -1) {
				result.add(to.get(index));
			}
		}
		return result.isEmpty() ? null : result;
	}

	/**
	 * Passes null through, so callers can tell that a list was not reported from an empty one.
	 */
	private static List<Resolution> toResolutions(List<Camera.Size> sizes) {
		if (sizes == null) {
			return null;
		}
		List<Resolution> result = new ArrayList<>();
		for (Camera.Size size : sizes) {
			result.add(new Resolution(size.width, size.height));
		}
		return result;
	}

	public List<String> getSupportedWhiteBalances() {
		return getParameters().getSupportedWhiteBalance();
	}

	public String getWhiteBalance() {
		return getParameters().getWhiteBalance();
	}

	public void setWhiteBalance(String value) {
		set("whitebalance", value);
	}

	public List<String> getSupportedSceneModes() {
		return getParameters().getSupportedSceneModes();
	}

	public String getSceneMode() {
		return getParameters().getSceneMode();
	}

	public void setSceneMode(String value) {
		set("scene-mode", value);
	}

	public List<String> getSupportedColorEffects() {
		return getParameters().getSupportedColorEffects();
	}

	public String getColorEffect() {
		return getParameters().getColorEffect();
	}

	public void setColorEffect(String value) {
		set("effect", value);
	}

	public List<String> getSupportedFlashValues() {
		return convert(getParameters().getSupportedFlashModes(), FLASH_MODES, FLASH_VALUES);
	}

	public String getFlashValue() {
		int index = FLASH_MODES.indexOf(getParameters().getFlashMode());
		return index == -1 ? null : FLASH_VALUES.get(index);
	}

	/**
	 * value must be one of FLASH_VALUES; any other name gives index -1 and get throws
	 * IndexOutOfBoundsException.
	 */
	public void setFlashValue(String value) {
		set("flash-mode", FLASH_MODES.get(FLASH_VALUES.indexOf(value)));
	}

	/**
	 * Manual focus is listed only where the camera reports its focus positions.
	 */
	public List<String> getSupportedFocusValues() {
		List<String> values = convert(getParameters().getSupportedFocusModes(), FOCUS_MODES, FOCUS_VALUES);
		// Checked again afterwards because this removal can empty the list; a camera that reports
		// only "manual" without focus positions gives ["focus_mode_manual2"], then an empty list,
		// then null.
		if (values != null && !supportsFocusDistance()) {
			values.remove("focus_mode_manual2");
		}
		return values == null || values.isEmpty() ? null : values;
	}

	public String getFocusValue() {
		int index = FOCUS_MODES.indexOf(getParameters().getFocusMode());
		return index == -1 ? null : FOCUS_VALUES.get(index);
	}

	/**
	 * As with flash, value must be one of FOCUS_VALUES or get(-1) throws.
	 */
	public void setFocusValue(String value) {
		set("focus-mode", FOCUS_MODES.get(FOCUS_VALUES.indexOf(value)));
	}

	public boolean supportsFocusDistance() {
		return has("min-focus-pos-index") && has("max-focus-pos-index");
	}

	public int getMinimumFocusDistance() {
		return getInt("min-focus-pos-index");
	}

	public int getMaximumFocusDistance() {
		return getInt("max-focus-pos-index");
	}

	public void setFocusDistance(int position) {
		set("manual-focus-position", String.valueOf(position));
	}

	/**
	 * done runs whether or not the camera reports that focus succeeded.
	 */
	public void autoFocus(final Runnable done) {
		camera.autoFocus(new Camera.AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean success, Camera camera) {
				done.run();
			}
		});
	}

	public void cancelAutoFocus() {
		camera.cancelAutoFocus();
	}

	public boolean supportsZoom() {
		return getParameters().isZoomSupported();
	}

	public int getMaxZoom() {
		return getParameters().getMaxZoom();
	}

	public int getZoom() {
		return getParameters().getZoom();
	}

	public void setZoom(int zoom) {
		Camera.Parameters parameters = getParameters();
		parameters.setZoom(zoom);
		camera.setParameters(parameters);
	}

	public int getMinimumExposure() {
		return getParameters().getMinExposureCompensation();
	}

	public int getMaximumExposure() {
		return getParameters().getMaxExposureCompensation();
	}

	public float getExposureStep() {
		return getParameters().getExposureCompensationStep();
	}

	public int getExposureCompensation() {
		return getParameters().getExposureCompensation();
	}

	public void setExposureCompensation(int value) {
		Camera.Parameters parameters = getParameters();
		parameters.setExposureCompensation(value);
		camera.setParameters(parameters);
	}

	public boolean supportsExposureLock() {
		return getParameters().isAutoExposureLockSupported();
	}

	public List<String> getSupportedIsos() {
		// A comma-separated list such as "auto,100,200" becomes ["auto", "100", "200"] in a new
		// ArrayList that callers may change.
		String values = get("iso-values");
		return values == null ? null : new ArrayList<>(Arrays.asList(values.split(",")));
	}

	public boolean supportsIsoRange() {
		return has("min-iso") && has("max-iso");
	}

	public int getMinimumIso() {
		return getInt("min-iso");
	}

	public int getMaximumIso() {
		return getInt("max-iso");
	}

	/**
	 * "auto" or an ISO number.
	 */
	public void setIso(String value) {
		set("iso", value);
	}

	public boolean supportsExposureTime() {
		return has("min-exposure-time") && has("max-exposure-time");
	}

	/**
	 * Long.parseLong throws when the key is missing, so supportsExposureTime is checked first.
	 */
	public long getMinimumExposureTime() {
		return Long.parseLong(get("min-exposure-time"));
	}

	public long getMaximumExposureTime() {
		return Long.parseLong(get("max-exposure-time"));
	}

	/**
	 * In nanoseconds; 0 leaves the exposure time to the camera.
	 */
	public void setExposureTime(long nanoseconds) {
		set("exposure-time", String.valueOf(nanoseconds));
	}

	public boolean supportsWhiteBalanceTemperature() {
		return has("min-wb-cct") && has("max-wb-cct");
	}

	public int getMinimumWhiteBalanceTemperature() {
		return getInt("min-wb-cct");
	}

	public int getMaximumWhiteBalanceTemperature() {
		return getInt("max-wb-cct");
	}

	public void setWhiteBalanceTemperature(int kelvin) {
		set("wb-manual-cct", String.valueOf(kelvin));
	}

	public boolean supportsDRO() {
		// Comparing from the constant side gives false, not an exception, when the key is missing.
		return "true".equals(get("auto-hdr-supported"));
	}

	public void setDRO(boolean enabled) {
		set("auto-hdr-enable", enabled ? "enable" : "disable");
	}

	public boolean supportsNoiseReduction() {
		String values = get("denoise-values");
		// For example "denoise-off,denoise-on" counts as supported; a missing key counts as
		// unsupported.
		return values != null && Arrays.asList(values.split(",")).contains("denoise-on");
	}

	public void setNoiseReduction(boolean enabled) {
		set("denoise", enabled ? "denoise-on" : "denoise-off");
	}

	public boolean supportsRaw() {
		String values = get("picture-format-values");
		return values != null && Arrays.asList(values.split(",")).contains("raw");
	}

	public boolean supportsFaceDetection() {
		return getParameters().getMaxNumDetectedFaces() > 0;
	}

	public void startFaceDetection() {
		camera.startFaceDetection();
	}

	public boolean supportsPhotoVideoRecording() {
		return getParameters().isVideoSnapshotSupported();
	}

	public boolean canDisableShutterSound() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		return info.canDisableShutterSound;
	}

	public void enableShutterSound(boolean enabled) {
		camera.enableShutterSound(enabled);
	}

	public List<Resolution> getSupportedPictureSizes() {
		return toResolutions(getParameters().getSupportedPictureSizes());
	}

	public Resolution getPictureSize() {
		Camera.Size size = getParameters().getPictureSize();
		return new Resolution(size.width, size.height);
	}

	public void setPictureSize(int width, int height) {
		Camera.Parameters parameters = getParameters();
		parameters.setPictureSize(width, height);
		camera.setParameters(parameters);
	}

	/**
	 * The video sizes, or the preview sizes where the camera reports no separate video sizes.
	 */
	public List<Resolution> getSupportedVideoSizes() {
		List<Camera.Size> sizes = getParameters().getSupportedVideoSizes();
		return toResolutions(sizes != null ? sizes : getParameters().getSupportedPreviewSizes());
	}

	/**
	 * The highest preview frame rate, in frames per second.
	 */
	public int getMaximumPreviewFps() {
		int max = 0;
		for (int[] range : getParameters().getSupportedPreviewFpsRange()) {
			// Ranges are reported in thousandths of a frame per second and divided with integer
			// division; [15000, 30000] gives 30.
			max = Math.max(max, range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] / 1000);
		}
		return max;
	}

	public void setJpegQuality(int quality) {
		Camera.Parameters parameters = getParameters();
		parameters.setJpegQuality(quality);
		camera.setParameters(parameters);
	}

	public void setRotation(int degrees) {
		Camera.Parameters parameters = getParameters();
		parameters.setRotation(degrees);
		camera.setParameters(parameters);
	}

	public void setDisplayOrientation(int degrees) {
		camera.setDisplayOrientation(degrees);
	}

	public void setPreviewDisplay(SurfaceHolder holder) throws IOException {
		camera.setPreviewDisplay(holder);
	}

	public void startPreview() {
		camera.startPreview();
	}

	public void stopPreview() {
		camera.stopPreview();
	}

	public int getBurstImageCount() {
		return burstImageCount;
	}

	public void setBurstImageCount(int count) {
		burstImageCount = count;
	}

	/**
	 * Takes as many pictures as the burst count, one after the other, and hands each JPEG on. The
	 * preview is started again after each picture unless restartPreview is false (a picture taken
	 * while recording, where the recorder holds the preview).
	 */
	public void takePicture(final PictureCallback callback, final boolean restartPreview) {
		takePictures(burstImageCount, callback, restartPreview);
	}

	/**
	 * Each next picture is started from inside the previous picture's callback, so captures never
	 * overlap. A burst of 3 runs with remaining 3, 2 and 1, and only the last calls onCompleted. A
	 * count of 0 or less still takes one picture, because the check comes after the capture.
	 */
	private void takePictures(final int remaining, final PictureCallback callback, final boolean restartPreview) {
		camera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				// Read before the caller's callback, so the capture-result getters already
				// describe this picture inside onPictureTaken.
				readCaptureResult(data);
				callback.onPictureTaken(data);
				if (restartPreview) {
					// The camera stops its preview after a picture, so the preview is restarted
					// before the next burst capture; with restartPreview false, later captures run
					// without a restart.
					camera.startPreview();
				}
				if (remaining > 1) {
					takePictures(remaining - 1, callback, restartPreview);
				} else {
					callback.onCompleted();
				}
			}
		});
	}

	private void readCaptureResult(byte[] data) {
		try {
			ExifInterface exif = new ExifInterface(new ByteArrayInputStream(data));
			int iso = exif.getAttributeInt(ExifInterface.TAG_ISO_SPEED_RATINGS, -1);
			double exposureTime = exif.getAttributeDouble(ExifInterface.TAG_EXPOSURE_TIME, -1);
			// A missing tag gives -1 and is skipped like 0, so the value from an earlier picture
			// is kept.
			if (iso > 0) {
				captureResultIso = iso;
			}
			if (exposureTime > 0) {
				// EXIF gives the exposure time in seconds; 0.01 s becomes 10,000,000 ns.
				captureResultExposureTime = Math.round(exposureTime * 1000000000.0);
			}
		} catch (IOException e) {
			// On failure the earlier values stay, and the picture is still passed to the caller.
			Log.e(TAG, "can't read the picture's exif", e);
		}
	}

	public boolean hasCaptureResultIso() {
		// False until some picture's EXIF held a positive ISO.
		return captureResultIso > 0;
	}

	public int getCaptureResultIso() {
		return captureResultIso;
	}

	public boolean hasCaptureResultExposureTime() {
		return captureResultExposureTime > 0;
	}

	public long getCaptureResultExposureTime() {
		return captureResultExposureTime;
	}
}
