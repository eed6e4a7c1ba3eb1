package com.fennoren.promanual;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fennoren.promanual.PhotoModes.PhotoMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the stored settings for the screen and the preview, and hands out the storage, the image
 * saver and the preview overlay.
 */
public class ApplicationInterface {
	// Normal recording is at this frame rate; slower capture rates need this many times more.
	private static final int VIDEO_FRAME_RATE = 30;
	private static final float[] SLOW_MOTION_RATES = {0.25f, 0.5f};
	private static final float[] TIMELAPSE_RATES = {2.0f, 3.0f, 4.0f, 5.0f, 10.0f};

	private final MainActivity activity;
	private final StorageUtils storageUtils;
	private final ImageSaver imageSaver;
	private final DrawPreview drawPreview = new DrawPreview();

	public ApplicationInterface(MainActivity activity) {
		this.activity = activity;
		this.storageUtils = new StorageUtils(activity);
		this.imageSaver = new ImageSaver(storageUtils, activity.getContentResolver());
	}

	private SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(activity);
	}

	public StorageUtils getStorageUtils() {
		return storageUtils;
	}

	public ImageSaver getImageSaver() {
		return imageSaver;
	}

	public DrawPreview getDrawPreview() {
		return drawPreview;
	}

	public PhotoMode getPhotoMode() {
		switch (getPreferences().getString("preference_photo_mode", "preference_photo_mode_std")) {
			case "preference_photo_mode_dro":
				return PhotoMode.DRO;
			case "preference_photo_mode_hdr":
				return PhotoMode.HDR;
			case "preference_photo_mode_expo_bracketing":
				return PhotoMode.ExpoBracketing;
			case "preference_photo_mode_fast_burst":
				return PhotoMode.FastBurst;
			case "preference_photo_mode_noise_reduction":
				return PhotoMode.NoiseReduction;
			default:
				return PhotoMode.Standard;
		}
	}

	public int getBurstImageCount() {
		return Integer.parseInt(getPreferences().getString("preference_fast_burst_n_images", "5"));
	}

	public String getWhiteBalance() {
		return getPreferences().getString("preference_white_balance", "auto");
	}

	public int getWhiteBalanceTemperature() {
		return getPreferences().getInt("preference_white_balance_temperature", 5000);
	}

	/**
	 * "auto" while the ISO is auto, so that the exposure time is the camera's too; else "manual".
	 */
	public String getShutterMode() {
		return getPreferences().getString("preference_iso", "auto").equals("auto") ? "auto" : "manual";
	}

	/**
	 * The capture rate factors for video: slow motion only where the camera's frame rates reach
	 * the rate it needs, normal (1.0), then the timelapse rates.
	 */
	public List<Float> getSupportedVideoCaptureRates() {
		List<Float> rates = new ArrayList<>();
		int maxFps = activity.getPreview().getMaximumPreviewFps();
		for (float rate : SLOW_MOTION_RATES) {
			if (VIDEO_FRAME_RATE / rate <= maxFps) {
				rates.add(rate);
			}
		}
		rates.add(1.0f);
		for (float rate : TIMELAPSE_RATES) {
			rates.add(rate);
		}
		return rates;
	}

	/**
	 * The stored capture rate factor of the current camera: below 1 slow motion, above 1 sped up.
	 */
	public float getVideoSpeed() {
		return getPreferences().getFloat(PrefKeys.getVideoCaptureRatePreferenceKey(activity.getPreview().getCameraId()), 1.0f);
	}

	public boolean isVideoSpeedEnabled() {
		return getSupportedVideoCaptureRates().size() > 1;
	}

	public boolean isFastForward() {
		return getVideoSpeed() > 1.0f;
	}

	public boolean isVideoHighSpeed() {
		return getVideoSpeed() < 1.0f;
	}

	public int getVideoFrameRate() {
		return VIDEO_FRAME_RATE;
	}
}
