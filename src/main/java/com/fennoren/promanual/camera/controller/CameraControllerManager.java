package com.fennoren.promanual.camera.controller;

import android.hardware.Camera;

/**
 * Answers what the device has: how many cameras and which way each one faces.
 */
public class CameraControllerManager {

	public int getNumberOfCameras() {
		return Camera.getNumberOfCameras();
	}

	public boolean isFrontFacing(int cameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
	}
}
