/*
 * The constructor merges the hints, starts a HandlerThread with its own handler, starts the camera
 * preview and asks for the first frame. Each frame goes to the decode handler as DECODE and is
 * decoded there. The answer comes back to this main-thread handler: DECODE_FAILED asks for another
 * frame, decode_succeeded carries the Result and a thumbnail to the activity, and restart_preview
 * asks for a frame and redraws the viewfinder. The running flag, cleared by quitSynchronously,
 * stops new decodes and frame requests.
 */
package com.bravizo.pdfscan.scancode.decode;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.bravizo.pdfscan.R;
import com.bravizo.pdfscan.activity.PaperScannerActivity2;
import com.bravizo.pdfscan.scancode.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

/**
 * Runs the scan on the main thread's side: preview frames from the camera are decoded one at a
 * time on a background thread until a code is found, which goes to the activity's handleDecode.
 */
public final class ScanDecodeHandler extends Handler {
    // messages of the decode thread and its answers; the activity's own are R.id values
    private static final int DECODE = 1;
    private static final int DECODE_FAILED = 2;
    /**
     * Bundle keys under which decode stores the thumbnail and its width ratio to the frame.
     */
    public static final String BARCODE_BITMAP = "barcode_bitmap";
    public static final String BARCODE_SCALED_FACTOR = "barcode_scaled_factor";

    private final PaperScannerActivity2 activity;
    private final CameraManager cameraManager;
    private final MultiFormatReader reader = new MultiFormatReader();
    private final HandlerThread decodeThread = new HandlerThread("scan-decode");
    private final Handler decodeHandler;
    /**
     * volatile because the main thread writes it and the decode thread reads it.
     */
    private volatile boolean running = true;

    public ScanDecodeHandler(PaperScannerActivity2 activity, Collection<BarcodeFormat> decodeFormats,
                             Map<DecodeHintType, ?> baseHints, String characterSet, CameraManager cameraManager) {
        super(Looper.getMainLooper());
        this.activity = activity;
        this.cameraManager = cameraManager;
        // A new map, so the entries added below do not change the caller's map.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (baseHints != null) {
            hints.putAll(baseHints);
        }
        // no formats given means every format zxing knows
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        // Hints are set once here; decodeWithState reuses them for every frame.
        reader.setHints(hints);
        // The thread must be started before getLooper, which gives null for a thread that is not
        // running.
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Once running is false, frames still queued are dropped.
                if (running && msg.what == DECODE) {
                    decode((byte[]) msg.obj, msg.arg1, msg.arg2);
                }
            }
        };
        // The preview must be running before the first request, since requestPreviewFrame does
        // nothing otherwise.
        cameraManager.startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == R.id.restart_preview) {
            restartPreviewAndDecode();
        } else if (message.what == R.id.decode_succeeded) {
            Bundle bundle = message.getData();
            Bitmap barcode = bundle == null ? null : (Bitmap) bundle.getParcelable(BARCODE_BITMAP);
            // Missing data gives no bitmap and a factor of 1.
            float scaleFactor = bundle == null ? 1.0f : bundle.getFloat(BARCODE_SCALED_FACTOR, 1.0f);
            activity.handleDecode((Result) message.obj, barcode, scaleFactor);
        } else if (message.what == DECODE_FAILED) {
            // Only failures ask for the next frame; after a success no frame is asked for until
            // restart_preview arrives.
            cameraManager.requestPreviewFrame(decodeHandler, DECODE);
        }
    }

    /**
     * On the decode thread: one frame, the whole of it, read as its luminance (Y) plane.
     */
    private void decode(byte[] data, int width, int height) {
        Result result = null;
        PlanarYUVLuminanceSource source = null;
        try {
            // The crop starts at 0,0 with the full size, so the whole frame is searched and not
            // just the framing square; the last false means no mirroring.
            source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException | IllegalArgumentException e) {
            // no code in this frame, or a frame of another size: ask for the next one
        } finally {
            // In finally, so the reader's saved state is cleared whether or not a code was found.
            reader.reset();
        }
        if (result == null) {
            // obtainMessage of this handler, so the answer is handled on the main thread.
            obtainMessage(DECODE_FAILED).sendToTarget();
            return;
        }
        Message message = obtainMessage(R.id.decode_succeeded, result);
        Bundle bundle = new Bundle();
        // source is not null here, because result can only be set after source was built.
        int[] pixels = source.renderThumbnail();
        int thumbWidth = source.getThumbnailWidth();
        bundle.putParcelable(BARCODE_BITMAP, Bitmap.createBitmap(pixels, 0, thumbWidth, thumbWidth,
                source.getThumbnailHeight(), Bitmap.Config.ARGB_8888));
        // zxing's thumbnails are half the frame size, so the factor is about 0.5: a 1280-wide
        // frame gives a 640-wide thumbnail and 640/1280 = 0.5.
        bundle.putFloat(BARCODE_SCALED_FACTOR, (float) thumbWidth / source.getWidth());
        message.setData(bundle);
        message.sendToTarget();
    }

    private void restartPreviewAndDecode() {
        if (running) {
            cameraManager.requestPreviewFrame(decodeHandler, DECODE);
            activity.drawViewfinder();
        }
    }

    public void quitSynchronously() {
        running = false;
        // Stopping the preview also clears the one-shot callback, so no further frames arrive.
        cameraManager.stopPreview();
        // quit drops messages still queued for the decode thread; join waits at most half a second
        // for a decode already running.
        decodeThread.quit();
        try {
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // leave the thread to end by itself
        }
        // Removes answers the decode thread already posted, so handleDecode is not called after
        // quitting.
        removeMessages(R.id.decode_succeeded);
        removeMessages(DECODE_FAILED);
    }
}
