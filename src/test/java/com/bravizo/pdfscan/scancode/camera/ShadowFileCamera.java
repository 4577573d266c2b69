// Stand-in for the device camera under Robolectric (the camera is a device and is not rebuilt).
// Each picture taken, and each preview frame asked for, is the next picture file named in the
// setting camera.frames (a system property: file paths separated by commas, used in turn), handed
// over afterwards on the main thread as a camera does. Without
// the setting it behaves as Robolectric's own camera, whose pictures are empty. It also reports a
// back camera turned 90 degrees when no camera was described.
package com.bravizo.pdfscan.scancode.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(Camera.class)
public class ShadowFileCamera extends ShadowCamera {
    public static final String FRAMES = "camera.frames";
    /**
     * The setting last seen and the position in its list are static, so every camera shares them
     * and they carry over between tests until the property changes.
     */
    private static String frames = "";
    /**
     * This only grows and the modulo wraps it, so with two files the calls give the first, the
     * second, then the first again.
     */
    private static int next;

    @RealObject
    private Camera camera;

    /**
     * Returns null when the setting is empty, which both callers take as the cue to fall back to
     * the superclass.
     */
    private static byte[] nextPicture() {
        String setting = System.getProperty(FRAMES, "");
        // A changed setting restarts from its first file.
        if (!setting.equals(frames)) {
            frames = setting;
            next = 0;
        }
        if (setting.isEmpty()) {
            return null;
        }
        String[] files = setting.split(",");
        try {
            // The trim allows spaces after the commas; a missing file surfaces as an
            // UncheckedIOException, since the overridden methods declare no checked exception.
            return Files.readAllBytes(Paths.get(files[next++ % files.length].trim()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        if (getNumberOfCameras() == 0) {
            info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            info.orientation = 90;
            return;
        }
        ShadowCamera.getCameraInfo(cameraId, info);
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        byte[] picture = nextPicture();
        if (picture == null) {
            super.takePicture(shutter, raw, jpeg);
            return;
        }
        // Because the callbacks are posted, they run only once the test idles the main looper,
        // never inside takePicture; the raw callback is never called on this path.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (shutter != null) {
                shutter.onShutter();
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(picture, camera);
            }
        });
    }

    /**
     * The picture scaled to the preview size, as NV21: its gray levels, then neutral colour.
     */
    @Implementation
    protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
        // A null callback never reads a file, so the rotation stays where it was.
        byte[] picture = callback == null ? null : nextPicture();
        if (picture == null) {
            super.setOneShotPreviewCallback(callback);
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The picture is stretched to exactly the preview size, so its aspect ratio is not kept.
        Bitmap frame = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(picture, 0, picture.length),
                size.width, size.height, true);
        // A luma plane of width times height, plus half as much chroma: a 640 by 480 preview gives
        // 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                int c = frame.getPixel(x, y);
                // The weights sum to 1000, so the level stays within 0 to 255; pure red gives 255
                // * 299 / 1000 = 76.
                nv21[y * size.width + x] = (byte) ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000);
            }
        }
        // 128 is the zero point of NV21 chroma.
        for (int i = size.width * size.height; i < nv21.length; i++) {
            nv21[i] = (byte) 128;
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onPreviewFrame(nv21, camera));
    }
}
