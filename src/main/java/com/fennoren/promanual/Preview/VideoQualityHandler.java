package com.fennoren.promanual.Preview;

import android.preference.PreferenceManager;

import com.fennoren.promanual.MainActivity;
import com.fennoren.promanual.PrefKeys;
import com.fennoren.promanual.camera.controller.Resolution;

import java.util.ArrayList;
import java.util.List;

/**
 * The video qualities of the open camera, as "WIDTHxHEIGHT" strings, and the one stored for it.
 */
public class VideoQualityHandler {
	private final MainActivity activity;

	VideoQualityHandler(MainActivity activity) {
		this.activity = activity;
	}

	public List<String> getSupportedVideoQuality() {
		List<String> qualities = new ArrayList<>();
		for (Resolution size : activity.getPreview().getCameraController().getSupportedVideoSizes()) {
			qualities.add(size.width + "x" + size.height);
		}
		return qualities;
	}

	/**
	 * The position of the stored quality, or 0 (the largest size) when none is stored.
	 */
	public int getCurrentVideoQualityIndex() {
		String key = PrefKeys.getVideoQualityPreferenceKey(activity.getPreview().getCameraId(), activity.getApplicationInterface().isVideoHighSpeed());
		String quality = PreferenceManager.getDefaultSharedPreferences(activity).getString(key, "");
		return Math.max(0, getSupportedVideoQuality().indexOf(quality));
	}

	public Resolution getCurrentVideoSize() {
		return PreviewController.parseResolution(getSupportedVideoQuality().get(getCurrentVideoQualityIndex()), "x");
	}
}
