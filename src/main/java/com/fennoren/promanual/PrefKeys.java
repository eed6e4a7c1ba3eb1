/*
 * Gathers the setting key strings, so popups, the settings screen and PreviewController read and
 * write the same entries. Plain keys are fixed strings; the per-camera ones append the camera id,
 * so each camera keeps its own value.
 */
package com.fennoren.promanual;

/**
 * Keys of the stored settings that more than one part of the app reads or writes. One value has
 * one key; the per-camera keys carry the camera id.
 */
public class PrefKeys {

	public static String getCaptureModePreferenceKey() {
		return "preference_capture_mode";
	}

	public static String getBurstModePreferenceKey() {
		return "preference_burst_mode";
	}

	public static String getBurstIntervalPreferenceKey() {
		return "preference_burst_interval";
	}

	public static String getBracketingStopsPreferenceKey() {
		return "preference_expo_bracketing_stops";
	}

	public static String getTimerPreferenceKey() {
		return "preference_timer";
	}

	/**
	 * Set while a self-timer counts down, and cleared when it fires or is called off.
	 */
	public static String getTimerActivePreferenceKey() {
		return "preference_timer_active";
	}

	public static String getVideoBitratePreferenceKey() {
		return "preference_video_bitrate";
	}

	public static String getVideoQualityPreferenceKey(int cameraId, boolean highSpeed) {
		// Camera 1 in high speed gives "video_quality_1_high_speed", kept apart from
		// "video_quality_1".
		return "video_quality_" + cameraId + (highSpeed ? "_high_speed" : "");
	}

	public static String getVideoCaptureRatePreferenceKey(int cameraId) {
		return "video_capture_rate_" + cameraId;
	}

	public static String getResolutionPreferenceKey(int cameraId) {
		return "camera_resolution_" + cameraId;
	}

	public static String getUsingSAFPreferenceKey() {
		return "preference_using_saf";
	}

	public static String getUIPlacementPreferenceKey() {
		return "preference_ui_placement";
	}

	public static String getShutterSoundPreferenceKey() {
		return "preference_shutter_sound";
	}

	public static String getRecordAudioPreferenceKey() {
		return "preference_record_audio";
	}
}
