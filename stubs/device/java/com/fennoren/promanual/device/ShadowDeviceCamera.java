package com.fennoren.promanual.device;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

/**
 * Stand-in for the camera hardware: a Robolectric shadow of android.hardware.Camera that reports the
 * one device described in device.properties (its cameras, their info and their parameters) and takes
 * pictures as real JPEGs whose EXIF carries the ISO and exposure time they were taken with. Named in
 * robolectric.properties, so it replaces Robolectric's own ShadowCamera.
 */
@Implements(Camera.class)
public class ShadowDeviceCamera {

    /** The device file, read once. */
    private static Properties device;
    /**
     * Ids of the cameras opened and not yet released, by application: Robolectric resets no static
     * state of a shadow named in robolectric.properties, and each test has a new application.
     */
    private static final Map<Object, Set<Integer>> openIds = new WeakHashMap<>();

    /**
     * Value keys whose range the device names after another word: the manual white balance and the
     * manual focus position.
     */
    private static final Map<String, String> RANGE_NAMES = Map.of(
            "wb-manual-cct", "wb-cct",
            "manual-focus-position", "focus-pos-index");

    @RealObject
    private Camera camera;
    private int cameraId;
    /** The parameters as the camera holds them now; each open starts again from the device file. */
    private final Map<String, String> parameters = new LinkedHashMap<>();
    private boolean released;
    /** Set while the camera is unlocked for a recorder, which then holds the preview. */
    private boolean unlocked;
    private boolean previewRunning;
    private boolean faceDetectionRunning;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pendingFocus;

    static synchronized Properties device() {
        if (device == null) {
            device = new Properties();
            try (InputStream in = ShadowDeviceCamera.class.getResourceAsStream("/device.properties")) {
                device.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return device;
    }

    private static String cameraValue(int cameraId, String key) {
        return device().getProperty("camera." + cameraId + "." + key);
    }

    private static Set<Integer> openIds() {
        return openIds.computeIfAbsent(RuntimeEnvironment.getApplication(), application -> new HashSet<>());
    }

    @Implementation
    protected static int getNumberOfCameras() {
        int count = 0;
        while (cameraValue(count, "info.facing") != null) {
            count++;
        }
        return count;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        if (cameraId < 0 || cameraId >= getNumberOfCameras()) {
            throw new RuntimeException("Fail to get camera info");
        }
        info.facing = "front".equals(cameraValue(cameraId, "info.facing"))
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = Integer.parseInt(cameraValue(cameraId, "info.orientation"));
        info.canDisableShutterSound = Boolean.parseBoolean(cameraValue(cameraId, "info.canDisableShutterSound"));
    }

    @Implementation
    protected static Camera open(int cameraId) {
        if (cameraId < 0 || cameraId >= getNumberOfCameras()) {
            throw new RuntimeException("Unknown camera error");
        }
        if (!openIds().add(cameraId)) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        Camera camera = ReflectionHelpers.callConstructor(Camera.class);
        ShadowDeviceCamera shadow = Shadow.extract(camera);
        shadow.cameraId = cameraId;
        String prefix = "camera." + cameraId + ".";
        for (String name : device().stringPropertyNames()) {
            String key = name.startsWith(prefix) ? name.substring(prefix.length()) : null;
            if (key != null && !key.startsWith("info.") && !key.startsWith("auto.")) {
                shadow.parameters.put(key, device().getProperty(name));
            }
        }
        return camera;
    }

    @Implementation
    protected static Camera open() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < getNumberOfCameras(); i++) {
            getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return open(i);
            }
        }
        return null;
    }

    private void checkOpen() {
        if (released) {
            throw new RuntimeException("Camera is being used after Camera.release() was called");
        }
    }

    @Implementation
    protected String native_getParameters() {
        checkOpen();
        StringBuilder flat = new StringBuilder();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            flat.append(flat.length() == 0 ? "" : ";").append(entry.getKey()).append('=').append(entry.getValue());
        }
        return flat.toString();
    }

    /** Takes the new values only if the camera supports every one, as the HAL does. */
    @Implementation
    protected void native_setParameters(String flattened) {
        checkOpen();
        Map<String, String> values = new LinkedHashMap<>();
        for (String pair : flattened.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (!supports(entry.getKey(), entry.getValue())) {
                throw new RuntimeException("setParameters failed");
            }
        }
        parameters.putAll(values);
    }

    /**
     * A value is supported when it is the one the device starts with, or lies within the key's
     * "min-"/"max-" range, or is one of its "-values" list; a key with neither takes any value.
     */
    private boolean supports(String key, String value) {
        if (value.equals(cameraValue(cameraId, key))) {
            return true;
        }
        String rangeName = RANGE_NAMES.getOrDefault(key, key);
        String min = parameters.get("min-" + rangeName);
        String max = parameters.get("max-" + rangeName);
        String list = parameters.get(key + "-values");
        if (min == null && max == null && list == null) {
            return true;
        }
        if (min != null || max != null) {
            try {
                double number = Double.parseDouble(value);
                if ((min == null || number >= Double.parseDouble(min))
                        && (max == null || number <= Double.parseDouble(max))) {
                    return true;
                }
            } catch (NumberFormatException e) {
                // not a number: only the list can take it
            }
        }
        if (list != null) {
            // fps ranges are listed as "(min,max),(min,max)"
            String[] options = list.startsWith("(") ? list.substring(1, list.length() - 1).split("\\),\\(") : list.split(",");
            for (String option : options) {
                if (option.equals(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Implementation
    protected void release() {
        if (!released) {
            released = true;
            previewRunning = false;
            faceDetectionRunning = false;
            openIds().remove(cameraId);
        }
    }

    @Implementation
    protected void lock() {
        checkOpen();
        unlocked = false;
    }

    @Implementation
    protected void unlock() {
        checkOpen();
        unlocked = true;
    }

    @Implementation
    protected void reconnect() {
        checkOpen();
        unlocked = false;
    }

    @Implementation
    protected void setPreviewDisplay(SurfaceHolder holder) {
        checkOpen();
    }

    @Implementation
    protected void setPreviewTexture(SurfaceTexture texture) {
        checkOpen();
    }

    @Implementation
    protected void setDisplayOrientation(int degrees) {
        checkOpen();
        if (degrees % 90 != 0 || degrees < 0 || degrees > 270) {
            throw new RuntimeException("set display orientation failed");
        }
    }

    @Implementation
    protected void startPreview() {
        checkOpen();
        previewRunning = true;
    }

    @Implementation
    protected void stopPreview() {
        previewRunning = false;
        faceDetectionRunning = false;
        if (pendingFocus != null) {
            handler.removeCallbacks(pendingFocus);
        }
    }

    /** Disabling is refused on a camera whose info says the shutter sound can't be disabled. */
    @Implementation
    protected boolean enableShutterSound(boolean enabled) {
        checkOpen();
        return enabled || Boolean.parseBoolean(cameraValue(cameraId, "info.canDisableShutterSound"));
    }

    /** The device reports no errors. */
    @Implementation
    protected void setErrorCallback(Camera.ErrorCallback callback) {
    }

    /** The device sees no faces. */
    @Implementation
    protected void setFaceDetectionListener(Camera.FaceDetectionListener listener) {
    }

    @Implementation
    protected void startFaceDetection() {
        checkOpen();
        if (faceDetectionRunning) {
            throw new RuntimeException("Face detection is already running");
        }
        String faces = parameters.get("max-num-detected-faces-hw");
        if (faces == null || Integer.parseInt(faces) <= 0) {
            throw new IllegalArgumentException("face detection is not supported");
        }
        faceDetectionRunning = true;
    }

    @Implementation
    protected void stopFaceDetection() {
        faceDetectionRunning = false;
    }

    /** Focuses at once, reporting success on the main looper. */
    @Implementation
    protected void autoFocus(final Camera.AutoFocusCallback callback) {
        checkOpen();
        if (!previewRunning) {
            throw new RuntimeException("autoFocus failed");
        }
        if (pendingFocus != null) {
            handler.removeCallbacks(pendingFocus);
        }
        pendingFocus = () -> {
            pendingFocus = null;
            if (callback != null) {
                callback.onAutoFocus(true, camera);
            }
        };
        handler.post(pendingFocus);
    }

    @Implementation
    protected void cancelAutoFocus() {
        checkOpen();
        if (pendingFocus != null) {
            handler.removeCallbacks(pendingFocus);
            pendingFocus = null;
        }
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        takePicture(shutter, raw, null, jpeg);
    }

    /**
     * Takes a picture with the current parameters and stops the preview, as the real camera does,
     * unless the camera is unlocked for a recorder (a photo while recording keeps the preview); the
     * callbacks follow on the main looper (the raw one without data, as no raw buffer is given).
     */
    @Implementation
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
            Camera.PictureCallback postview, final Camera.PictureCallback jpeg) {
        checkOpen();
        if (!previewRunning) {
            throw new RuntimeException("takePicture failed");
        }
        if (!unlocked) {
            stopPreview();
        }
        final byte[] picture = jpeg == null ? null : capture();
        handler.post(() -> {
            if (shutter != null) {
                shutter.onShutter();
            }
            if (raw != null) {
                raw.onPictureTaken(null, camera);
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(picture, camera);
            }
        });
    }

    /**
     * A small plain picture in the shape of the picture size, carrying the ISO and exposure time:
     * the ones set by hand, else the ones the device picks by itself.
     */
    private byte[] capture() {
        String[] size = parameters.get("picture-size").split("x");
        int width = 160;
        int height = Math.max(1, width * Integer.parseInt(size[1]) / Integer.parseInt(size[0]));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.GRAY);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String iso = parameters.get("iso");
        if (iso == null || !iso.matches("\\d+")) {
            iso = cameraValue(cameraId, "auto.iso");
        }
        String exposure = parameters.get("exposure-time");
        if (exposure == null || Long.parseLong(exposure) <= 0) {
            exposure = cameraValue(cameraId, "auto.exposure-time");
        }
        return withExif(out.toByteArray(), Integer.parseInt(iso), Long.parseLong(exposure));
    }

    /**
     * The JPEG with an EXIF segment after its start marker holding ISOSpeedRatings and ExposureTime,
     * the latter as the exact fraction ns / 1000000000 s (ExifInterface.setAttribute would round it to
     * 1/10000 s).
     */
    private static byte[] withExif(byte[] jpeg, int iso, long exposureNs) {
        ByteBuffer tiff = ByteBuffer.allocate(64);
        // big-endian header, then IFD0 at 8 holding only the pointer to the EXIF IFD at 26
        tiff.putShort((short) 0x4D4D).putShort((short) 42).putInt(8);
        tiff.putShort((short) 1).putShort((short) 0x8769).putShort((short) 4).putInt(1).putInt(26).putInt(0);
        // EXIF IFD: ExposureTime (a rational stored at 56) and ISOSpeedRatings (a short)
        tiff.putShort((short) 2);
        tiff.putShort((short) 0x829A).putShort((short) 5).putInt(1).putInt(56);
        tiff.putShort((short) 0x8827).putShort((short) 3).putInt(1).putShort((short) iso).putShort((short) 0);
        tiff.putInt(0);
        tiff.putInt((int) exposureNs).putInt(1_000_000_000);
        int length = 2 + 6 + tiff.capacity();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(jpeg, 0, 2);
        out.write(new byte[] {(byte) 0xFF, (byte) 0xE1, (byte) (length >> 8), (byte) length, 'E', 'x', 'i', 'f', 0, 0}, 0, 10);
        out.write(tiff.array(), 0, tiff.capacity());
        out.write(jpeg, 2, jpeg.length - 2);
        return out.toByteArray();
    }
}
