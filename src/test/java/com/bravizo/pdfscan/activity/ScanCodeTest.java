/*
 * Tests the scanner's code mode, reached from the main screen's "+" menu through MultiPdfActivity
 * to PaperScannerActivity2. picture writes a PNG that either carries a QR code or is blank. The
 * camera test hands that file to ShadowFileCamera through the FRAMES system property, and the
 * gallery test returns it as a picked image. Robolectric does not pass results between activities
 * on its own, so after the scanner finishes the test relays its result by hand to the page list
 * and then to the main screen, using the for-result intents kept in the fields.
 */
package com.bravizo.pdfscan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.TextView;

import com.bravizo.lib.activity.MainActivity;
import com.bravizo.lib.popup.ExtendOperationPopupWindow;
import com.bravizo.pdfscan.R;
import com.bravizo.pdfscan.scancode.camera.ShadowFileCamera;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanCodeTest extends ScannerScreens {
    private static final String CODE_TEXT = "DOC88-4242 scan me";
    private MainActivity main;
    private MultiPdfActivity pdf;
    /**
     * The intents main and the page list started for a result, kept so results can be fed back to
     * those screens.
     */
    private ShadowActivity.IntentForResult toPdf, toScanner;

    /**
     * A 400 x 400 picture: white, with the QR code of text in its middle when text is not null.
     */
    private String picture(String name, String text) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        if (text != null) {
            // The 240 x 240 matrix drawn at offset 80 leaves an 80-pixel white border on every
            // side of the 400-pixel picture.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    if (matrix.get(x, y)) {
                        bitmap.setPixel(80 + x, 80 + y, Color.BLACK);
                    }
                }
            }
        }
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the code's modules stay pure black and white.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /**
     * The main screen's "+" menu's scan-to-PDF entry, through the page list to the scanner.
     */
    private PaperScannerActivity2 openScannerFromMenu() {
        main = start(MainActivity.class, new Intent(app, MainActivity.class));
        // The popup is built over main and its scan entry tapped; main starts the page list for a
        // result, and the page list at once starts the scanner the same way.
        new ExtendOperationPopupWindow(main).getContentView().findViewById(R.id.daokehd_recent_scan_pdf).performClick();
        toPdf = shadowOf(main).getNextStartedActivityForResult();
        pdf = start(MultiPdfActivity.class, toPdf.intent);
        toScanner = shadowOf(pdf).getNextStartedActivityForResult();
        return start(PaperScannerActivity2.class, toScanner.intent);
    }

    @Test
    public void codeSeenByTheCameraGoesBackAsResultSix() throws Exception {
        // The property has to be set before the scanner opens its camera.
        System.setProperty(ShadowFileCamera.FRAMES, picture("code.png", CODE_TEXT));
        PaperScannerActivity2 scanner = openScannerFromMenu();
        scanner.findViewById(R.id.scan_rbtn_code).performClick();
        // Robolectric never creates the preview surface by itself; creating it starts the camera,
        // which then feeds the picture.
        surfaceCreated(scanner.findViewById(R.id.capture_preview_view));
        settleUntil(scanner::isFinishing);
        // The scanner finishes with result code 6 and the decoded text in scan_result; the relays
        // below pass the same code on.
        assertEquals(6, shadowOf(scanner).getResultCode());
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals(CODE_TEXT, result.getStringExtra("scan_result"));

        // the page list hands the code on to the screen that opened the "+" menu
        shadowOf(pdf).receiveResult(toScanner.intent, 6, result);
        assertEquals(6, shadowOf(pdf).getResultCode());
        assertEquals(CODE_TEXT, shadowOf(pdf).getResultIntent().getStringExtra("scan_result"));
        // and the main screen shows it
        shadowOf(main).receiveResult(toPdf.intent, 6, shadowOf(pdf).getResultIntent());
        assertEquals(CODE_TEXT, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void pictureWithoutCodeFromTheGalleryReturnsNothing() throws Exception {
        PaperScannerActivity2 scanner = openScannerFromMenu();
        scanner.findViewById(R.id.scan_rbtn_code).performClick();
        scanner.findViewById(R.id.capture_scan_photo).performClick();
        Intent pick = shadowOf(scanner).getNextStartedActivityForResult().intent;
        shadowOf(scanner).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(picture("blank.png", null)))));
        // The wait ends when the toast the scanner shows for a picture without a readable code
        // appears.
        settleUntil(() -> "解析图片失败".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(scanner.isFinishing());
        // No result was set, so Robolectric reports Android's default RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
    }
}
