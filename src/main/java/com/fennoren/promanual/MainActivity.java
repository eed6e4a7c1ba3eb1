/*
 * Acts as the hub for the screen: onCreate builds ApplicationInterface, then PreviewController,
 * which takes it, then CameraUiController, and routes clicks, seek bars, keys and orientation to
 * them. The camera is opened in onResume and closed in onPause. Opening, switching the camera or
 * the photo/video mode, and applying settings all end in updateButtons, which redraws the controls
 * and then moves the seek bars to the camera's values. Most seek bar positions are offsets from
 * the camera's minimum for that value; the zoom bar runs reversed.
 */
package com.fennoren.promanual;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.ZoomControls;

import com.fennoren.promanual.Preview.PreviewController;
import com.fennoren.promanual.UI.CameraUiController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The camera screen. Creates the preview, the application interface and the screen's controller,
 * opens the camera while resumed, and hands the buttons, seek bars, keys and device orientation on
 * to them.
 */
public class MainActivity extends Activity implements View.OnClickListener {
	/**
	 * Request codes, told apart in onRequestPermissionsResult and onActivityResult.
	 */
	private static final int REQUEST_PERMISSIONS = 1;
	private static final int CHOOSE_SAVE_FOLDER_SAF = 2;

	/**
	 * Every id here gets this activity as click listener, and setControlsEnabled switches all of
	 * them together; a new button needs an id here and a branch in onClick.
	 */
	private static final int[] BUTTON_IDS = {R.id.current_flash, R.id.set_timer, R.id.current_focus_button, R.id.current_wb,
			R.id.current_scene_mode, R.id.current_filter, R.id.ic_photo_mode, R.id.exp_bracket_button, R.id.video_speed_button,
			R.id.iso_button, R.id.shutter_button, R.id.exposure_button, R.id.popup, R.id.settings, R.id.take_photo,
			R.id.switch_video, R.id.switch_camera, R.id.pause_video, R.id.take_photo_when_video_recording, R.id.preview};
	/**
	 * All share one listener, which dispatches by id in onSeekBarChanged.
	 */
	private static final int[] SEEK_BAR_IDS = {R.id.zoom_seekbar, R.id.exposure_seekbar, R.id.exposure_seekbar2, R.id.iso_seekbar,
			R.id.exposure_time_seekbar, R.id.focus_seekbar, R.id.white_balance_seekbar};

	private PreviewController preview;
	private ApplicationInterface applicationInterface;
	private CameraUiController mainUI;
	private final CameraMessage cameraMessage = new CameraMessage();
	private OrientationEventListener orientationEventListener;
	/**
	 * Cache for getPreloadedBitmap, keyed by drawable resource id.
	 */
	private final Map<Integer, Bitmap> preloadedBitmaps = new Hashtable<>();
	// Set while the seek bars are moved to the camera's values, so that their listener doesn't
	// apply those values back
	private boolean updatingSeekBars;
	// Whether the system folder picker was opened from the Select Folder popup
	private boolean safFromPopup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// ApplicationInterface asks this activity for the preview (for capture rates), so both
		// fields must be set before either is used.
		applicationInterface = new ApplicationInterface(this);
		preview = new PreviewController(this, applicationInterface);
		mainUI = new CameraUiController(this);
		((SurfaceView) findViewById(R.id.preview)).getHolder().addCallback(preview);

		for (int id : BUTTON_IDS) {
			findViewById(id).setOnClickListener(this);
		}
		SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Drops the moves made by updateSeekBars and any change while no camera is open,
				// since onSeekBarChanged calls the camera directly.
				if (!updatingSeekBars && preview.getCameraController() != null) {
					onSeekBarChanged(seekBar.getId(), progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		};
		for (int id : SEEK_BAR_IDS) {
			((SeekBar) findViewById(id)).setOnSeekBarChangeListener(seekBarListener);
		}
		ZoomControls zoomControls = findViewById(R.id.zoom);
		zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomIn();
			}
		});
		zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomOut();
			}
		});

		// Enabled only between onResume and onPause; raw angles go to the UI controller.
		orientationEventListener = new OrientationEventListener(this) {
			@Override
			public void onOrientationChanged(int orientation) {
				mainUI.onOrientationChanged(orientation);
			}
		};

		// Only missing permissions are requested; onResume tries to open the camera anyway, and
		// the answer triggers another try.
		List<String> missing = new ArrayList<>();
		for (String permission : new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}) {
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		if (!missing.isEmpty()) {
			requestPermissions(missing.toArray(new String[0]), REQUEST_PERMISSIONS);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		orientationEventListener.enable();
		// The camera is held only while resumed; onPause releases it.
		openCamera();
	}

	@Override
	protected void onPause() {
		super.onPause();
		orientationEventListener.disable();
		closePopup();
		preview.closeCamera();
	}

	private void openCamera() {
		// Without the CAMERA permission the camera stays closed, but the layout and buttons are
		// still refreshed.
		if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			preview.openCamera();
		}
		mainUI.refreshLayout();
		updateButtons();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_PERMISSIONS) {
			// openCamera checks the permission again itself, so a refusal leaves the camera
			// closed.
			openCamera();
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.current_flash) {
			mainUI.openScenePopup("Flash Mode");
		} else if (id == R.id.set_timer) {
			mainUI.openScenePopup("Timer Mode");
		} else if (id == R.id.current_focus_button) {
			mainUI.openScenePopup("Focus Mode");
		} else if (id == R.id.current_wb) {
			mainUI.openScenePopup("White balance");
		} else if (id == R.id.current_scene_mode) {
			mainUI.openScenePopup("Scene mode");
		} else if (id == R.id.current_filter) {
			mainUI.openScenePopup("Color effect");
		} else if (id == R.id.ic_photo_mode) {
			mainUI.openScenePopup("Photo Mode");
		} else if (id == R.id.exp_bracket_button) {
			mainUI.openScenePopup("Capture Mode");
		} else if (id == R.id.video_speed_button) {
			mainUI.openScenePopup("Video Speed");
		} else if (id == R.id.iso_button) {
			mainUI.toggleExposureControl("ISO");
		} else if (id == R.id.shutter_button) {
			mainUI.toggleExposureControl("shutter");
			// The shutter panel needs the manual ISO it has just stored on the camera
			if (!preview.isVideoRecording()) {
				applySettings();
			}
		} else if (id == R.id.exposure_button) {
			mainUI.toggleExposureWheeler();
		} else if (id == R.id.popup) {
			mainUI.openPopup();
		} else if (id == R.id.settings) {
			openSettings();
		} else if (id == R.id.take_photo) {
			takePicture(false);
		} else if (id == R.id.take_photo_when_video_recording) {
			takePicture(true);
		} else if (id == R.id.switch_video) {
			closePopup();
			// Refreshes afterwards because the capture button and several visibilities depend on
			// photo or video mode.
			preview.switchVideo();
			updateButtons();
		} else if (id == R.id.switch_camera) {
			closePopup();
			preview.switchCamera();
			updateButtons();
		} else if (id == R.id.pause_video) {
			preview.pauseVideo();
			mainUI.updatePauseButton();
		} else if (id == R.id.preview) {
			// A tap on the preview hides the controls and any open popup, and the next one shows them again
			closePopup();
			mainUI.setUiHidden(!mainUI.isUiHidden());
		}
	}

	private void onSeekBarChanged(int id, int progress) {
		if (id == R.id.zoom_seekbar) {
			// The zoom bar is reversed: with a maximum zoom of 30, progress 0 means zoom 30 and
			// progress 10 means zoom 20.
			preview.zoomTo(preview.getMaxZoom() - progress);
		} else if (id == R.id.exposure_seekbar || id == R.id.exposure_seekbar2) {
			// With a range of -12..12, progress 0 means -12 and progress 12 means 0; both exposure
			// bars map the same way.
			preview.setExposure(preview.getMinimumExposure() + progress);
		} else if (id == R.id.iso_seekbar) {
			// setIsoIndex adds the minimum ISO to the position itself.
			preview.setIsoIndex(progress);
		} else if (id == R.id.exposure_time_seekbar) {
			// PreviewController turns the position into an exposure time on a logarithmic scale.
			preview.setExposureTimeIndex(progress);
		} else if (id == R.id.focus_seekbar) {
			preview.setFocusDistance(preview.getMinimumFocusDistance() + progress);
		} else if (id == R.id.white_balance_seekbar) {
			preview.setWhiteBalanceTemperature(preview.getMinimumWhiteBalanceTemperature() + progress);
			mainUI.refreshLayout();
		}
	}

	/**
	 * Moves each manual control's seek bar to the camera's range and current value.
	 */
	private void updateSeekBars() {
		if (preview.getCameraController() == null) {
			return;
		}
		// Setting max and progress fires onProgressChanged; this flag keeps those moves from being
		// written back to the camera and the settings.
		updatingSeekBars = true;
		updateZoomControls();
		if (preview.supportsExposures()) {
			setSeekBar(R.id.exposure_seekbar, preview.getMaximumExposure() - preview.getMinimumExposure(), preview.getCurrentExposure() - preview.getMinimumExposure());
			setSeekBar(R.id.exposure_seekbar2, preview.getMaximumExposure() - preview.getMinimumExposure(), preview.getCurrentExposure() - preview.getMinimumExposure());
		}
		if (preview.supportsIsoRange()) {
			String iso = PreferenceManager.getDefaultSharedPreferences(this).getString("preference_iso", "auto");
			// A stored "auto" or an ISO outside the range gives -1 from getIsoIndex, so the bar
			// rests at 0.
			setSeekBar(R.id.iso_seekbar, preview.getMaximumIso() - preview.getMinimumIso(), Math.max(0, preview.getIsoIndex(iso)));
		}
		if (preview.supportsExposureTime()) {
			// The exposure time bar has a fixed range of EXPOSURE_TIME_STEPS positions, whatever
			// the camera's limits.
			setSeekBar(R.id.exposure_time_seekbar, PreviewController.EXPOSURE_TIME_STEPS, preview.getExposureTimeIndex());
		}
		if (preview.supportsFocusDistance()) {
			setSeekBar(R.id.focus_seekbar, preview.getMaximumFocusDistance() - preview.getMinimumFocusDistance(), preview.getFocusDistance() - preview.getMinimumFocusDistance());
		}
		if (preview.supportsWhiteBalanceTemperature()) {
			int min = preview.getMinimumWhiteBalanceTemperature();
			// Shows the stored temperature, not one read back from the camera.
			setSeekBar(R.id.white_balance_seekbar, preview.getMaximumWhiteBalanceTemperature() - min, applicationInterface.getWhiteBalanceTemperature() - min);
		}
		updatingSeekBars = false;
	}

	private void setSeekBar(int id, int max, int progress) {
		SeekBar seekBar = findViewById(id);
		// Max before progress: SeekBar clamps progress to the current max, so the other order
		// could cut the value off.
		seekBar.setMax(max);
		seekBar.setProgress(progress);
	}

	public PreviewController getPreview() {
		return preview;
	}

	public ApplicationInterface getApplicationInterface() {
		return applicationInterface;
	}

	public CameraUiController getMainUI() {
		return mainUI;
	}

	public CameraMessage getCameraMessage() {
		return cameraMessage;
	}

	/**
	 * Refreshes every on-screen control from the settings and the open camera.
	 */
	public void updateButtons() {
		mainUI.updateFlashIcon();
		mainUI.updateFocusModeText();
		mainUI.updateWhiteBalanceIcon();
		mainUI.updateSceneModeIcon();
		mainUI.updateColorEffectText();
		mainUI.updatePhotoModeIcon();
		mainUI.updateExpBracketIcon();
		mainUI.updateTimerIcon();
		mainUI.updateRawBitrateText();
		mainUI.updateJpgQualityText();
		mainUI.updateGridIcon();
		mainUI.updateAngleLineIcon();
		mainUI.updateAntiShakeIcon();
		mainUI.updateLocationIcon();
		mainUI.updateFaceDetectIcon();
		mainUI.updateSoundIcon();
		mainUI.updateButtonVisibility();
		mainUI.updateCaptureButton();
		mainUI.updateSwitchCameraButton();
		mainUI.updatePauseButton();
		boolean recording = preview.isVideoRecording();
		// Switch button only with a second camera; pause only while recording at API level N or
		// later; snapshot only while recording on a camera that can take photos during video.
		findViewById(R.id.switch_camera).setVisibility(preview.getCameraControllerManager().getNumberOfCameras() > 1 ? View.VISIBLE : View.GONE);
		findViewById(R.id.pause_video).setVisibility(recording && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? View.VISIBLE : View.GONE);
		findViewById(R.id.take_photo_when_video_recording).setVisibility(recording && preview.supportsPhotoVideoRecording() ? View.VISIBLE : View.GONE);
		findViewById(R.id.audio_control).setVisibility(hasAudioControl() ? View.VISIBLE : View.GONE);
		// Last, so the bars follow everything above; it returns at once when no camera is open.
		updateSeekBars();
	}

	/**
	 * Applies the stored settings to the camera and refreshes the controls.
	 */
	public void applySettings() {
		preview.applySettings();
		updateButtons();
	}

	/**
	 * After a size or quality change: the preview is stopped while the settings are applied.
	 */
	public void updateForSettings() {
		// stopPreview and startPreview each return at once when there is no camera, no surface, or
		// nothing to stop or start.
		preview.stopPreview();
		applySettings();
		preview.startPreview();
	}

	public void updateZoomControls() {
		boolean zoom = preview.supportsZoom();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		findViewById(R.id.zoom).setVisibility(zoom && prefs.getBoolean("preference_show_zoom_controls", false) ? View.VISIBLE : View.GONE);
		findViewById(R.id.zoom_seekbar).setVisibility(zoom && prefs.getBoolean("preference_show_zoom_slider_controls", true) ? View.VISIBLE : View.GONE);
		if (zoom) {
			// Saved and restored because updateSeekBars also calls this method and must keep its
			// own guard up after it returns.
			boolean updating = updatingSeekBars;
			updatingSeekBars = true;
			((SeekBar) findViewById(R.id.zoom_seekbar)).setMax(preview.getMaxZoom());
			mainUI.setZoomProgress(preview.getZoom());
			updatingSeekBars = updating;
		}
	}

	public void zoomIn() {
		// zoomTo clamps to 0..max, so pressing past either end leaves the zoom as it is; the bar
		// is then synced from the camera's actual zoom.
		preview.zoomTo(preview.getZoom() + 1);
		mainUI.setZoomProgress(preview.getZoom());
	}

	public void zoomOut() {
		preview.zoomTo(preview.getZoom() - 1);
		mainUI.setZoomProgress(preview.getZoom());
	}

	public void changeExposure(int step) {
		mainUI.adjustSeekBar(R.id.exposure_seekbar2, step);
	}

	public void changeIso(int step) {
		mainUI.adjustSeekBar(R.id.iso_seekbar, step);
	}

	public void changeFocusDistance(int step) {
		mainUI.adjustSeekBar(R.id.focus_seekbar, step);
	}

	/**
	 * Takes a photo (or starts or stops video) as the capture button does; photoSnapshot takes a
	 * photo while recording.
	 */
	public void takePicture(boolean photoSnapshot) {
		if (photoSnapshot) {
			// Only a photo during recording; the buttons aren't refreshed, since the recording
			// state doesn't change.
			preview.takePictureWhileRecording();
		} else {
			preview.takePicturePressed();
			// The press may have started or stopped recording, which changes the visible buttons.
			updateButtons();
		}
	}

	public void closePopup() {
		mainUI.closePopup();
		// Both the settings popup and the scene popup.
		mainUI.closeScene();
	}

	public void setControlsEnabled(boolean enabled) {
		for (int id : BUTTON_IDS) {
			findViewById(id).setEnabled(enabled);
		}
	}

	public void pausePreview() {
		preview.stopPreview();
	}

	public void resumePreview() {
		preview.startPreview();
	}

	/**
	 * A null text (the Photo Mode popup clears it when a dialog is shown instead) shows nothing.
	 */
	public void showToast(String text) {
		if (text == null) {
			return;
		}
		// Goes through the shared CameraMessage, so each toast replaces the previous one instead
		// of queueing.
		preview.showToast(cameraMessage, text);
	}

	public void onPopupOpened() {
		mainUI.hidePopdownSetting();
	}

	public void onControlsShown() {
		updateButtons();
	}

	/**
	 * The icon bitmaps, each decoded once.
	 */
	public Bitmap getPreloadedBitmap(int resourceId) {
		Bitmap bitmap = preloadedBitmaps.get(resourceId);
		// A resource that fails to decode isn't cached, so it is tried again on the next call.
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(getResources(), resourceId);
			if (bitmap != null) {
				preloadedBitmaps.put(resourceId, bitmap);
			}
		}
		return bitmap;
	}

	public void openSettings() {
		closePopup();
		startActivity(new Intent(this, SettingsActivity.class));
	}

	/**
	 * Lists the folders beside the save folder; the one picked becomes the save folder.
	 */
	public void openFolderChooserDialog() {
		File saveFolder = applicationInterface.getStorageUtils().getSaveFolder();
		// Created first so that it exists and shows up among its siblings.
		saveFolder.mkdirs();
		List<String> names = new ArrayList<>();
		// listFiles returns null when the parent can't be read; the dialog then opens with no
		// items.
		File[] files = saveFolder.getParentFile().listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					names.add(file.getName());
				}
			}
		}
		final String[] folders = names.toArray(new String[0]);
		// Sorted by name, so the list order doesn't depend on the file system.
		Arrays.sort(folders);
		new AlertDialog.Builder(this)
				.setTitle(R.string.preference_save_location)
				.setItems(folders, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which indexes the sorted array that was shown; the chosen folder name is
						// passed on as it stands.
						applicationInterface.getStorageUtils().setSaveLocation(folders[which]);
						closePopup();
					}
				})
				.show();
	}

	/**
	 * Asks the system's folder picker for a document tree to save into.
	 */
	public void openSAFFolderChooser(boolean fromPopup) {
		// Kept across the picker round trip for onActivityResult.
		safFromPopup = fromPopup;
		startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), CHOOSE_SAVE_FOLDER_SAF);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != CHOOSE_SAVE_FOLDER_SAF) {
			return;
		}
		if (resultCode == RESULT_OK && data != null && data.getData() != null) {
			Uri treeUri = data.getData();
			// Persisted read and write grants keep access to the tree after restarts; ImageSaver
			// writes into it from then on.
			getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			applicationInterface.getStorageUtils().setTreeUriSAF(treeUri);
		} else if (safFromPopup) {
			// Nothing picked: the switch turned on in the popup is turned off again
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PrefKeys.getUsingSAFPreferenceKey(), false).apply();
		}
	}

	public boolean supportsHDR() {
		List<String> sceneModes = preview.getSupportedSceneModes();
		// HDR counts as supported when the camera lists an "hdr" scene mode; applySettings
		// switches to that scene mode in HDR photo mode.
		return sceneModes != null && sceneModes.contains("hdr");
	}

	public boolean supportsDRO() {
		return preview.getCameraController() != null && preview.getCameraController().supportsDRO();
	}

	public boolean supportsNoiseReduction() {
		return preview.getCameraController() != null && preview.getCameraController().supportsNoiseReduction();
	}

	public boolean supportsExpoBracketing() {
		// Bracketing needs an exposure compensation range with more than one value.
		return preview.supportsExposures();
	}

	/**
	 * Any camera can take pictures back to back.
	 */
	public boolean supportsFastBurst() {
		return preview.getCameraController() != null;
	}

	/**
	 * Levelling a picture needs the accelerometer.
	 */
	public boolean supportsAutoStabilise() {
		SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		return sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
	}

	public boolean isManualIsoEnabled() {
		return preview.supportsIsoRange();
	}

	public boolean hasAudioControl() {
		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The UI controller gets the first claim on a key; only keys it leaves go to the default
		// handling.
		return mainUI.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Key-up is always passed on to the default handling, whatever the controller did.
		mainUI.onKeyUp(keyCode, event);
		return super.onKeyUp(keyCode, event);
	}
}
