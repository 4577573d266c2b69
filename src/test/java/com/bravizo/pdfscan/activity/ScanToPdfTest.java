/*
 * Walks the scan-to-PDF feature end to end under Robolectric with native graphics, so bitmaps are
 * really drawn, compressed and read back. Robolectric only records started intents, so each test
 * follows the chain of screens by hand from the bookshelf's "+" menu: page list, camera screen,
 * editor and filter. The camera is fed the JPEG files named in the ShadowFileCamera.FRAMES system
 * property. picture() makes each frame as wide as its argument, so pages in the saved PDF are told
 * apart by the width of their image. start, surfaceCreated, settleUntil and app come from
 * ScannerScreens.
 */
package com.bravizo.pdfscan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravizo.lib.activity.MainActivity;
import com.bravizo.lib.activity.ViewFileActivity;
import com.bravizo.lib.application.DeviceApplication;
import com.bravizo.lib.popup.ExtendOperationPopupWindow;
import com.bravizo.pdfscan.R;
import com.bravizo.pdfscan.adapter.PaperMultDraggableAdapter;
import com.bravizo.pdfscan.model.PageResult;
import com.bravizo.pdfscan.model.SessionManager;
import com.bravizo.pdfscan.scancode.camera.ShadowFileCamera;
import com.bravizo.pdfscan.utils.BitmapUtils;
import com.bravizo.pdfscan.view.GridSurfaceView;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStream;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanToPdfTest extends ScannerScreens {
    /**
     * Text that the saved pages are searched for; the VIP test expects it to be absent.
     */
    private static final String WATERMARK = "Created by Acme";
    /**
     * The intent the bookshelf started for a result, kept so that the final step can hand the
     * saved PDF back through it.
     */
    private ShadowActivity.IntentForResult toPdf;

    /**
     * A reddish page width x 400 with a dark block, as a JPEG file.
     */
    static String picture(File dir, int width) throws IOException {
        // Every picture is 400 px tall; only the width varies, and that width is what imageWidth
        // later reads.
        Bitmap bitmap = Bitmap.createBitmap(width, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(220, 90, 80));
        // The default Paint fills black, so the block leaves a 40 px margin at each side and runs
        // from y 60 to y 120.
        canvas.drawRect(40, 60, width - 40, 120, new Paint());
        // The file name comes from the width, so two pictures of the same width in one folder
        // share one file.
        File file = new File(dir, "shot" + width + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file.getPath();
    }

    /**
     * The "+" menu's scan-to-PDF entry shown over host; returns the page list screen.
     */
    private MultiPdfActivity openScanToPdf(Activity host) {
        new ExtendOperationPopupWindow(host).getContentView().findViewById(R.id.daokehd_recent_scan_pdf).performClick();
        // The menu entry starts the page list for a result, and the next line pins the request
        // code to 713.
        toPdf = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(713, toPdf.requestCode);
        return start(MultiPdfActivity.class, toPdf.intent);
    }

    private PaperScannerActivity2 openScanner(MultiPdfActivity pdf) {
        // The camera screen is the next activity the page list started for a result, again with
        // request code 713.
        ShadowActivity.IntentForResult toScanner = shadowOf(pdf).getNextStartedActivityForResult();
        assertEquals(713, toScanner.requestCode);
        PaperScannerActivity2 scanner = start(PaperScannerActivity2.class, toScanner.intent);
        // The surface callback is raised here by hand before any capture is tapped.
        surfaceCreated(scanner.findViewById(R.id.paper_scanner_surfaceview));
        return scanner;
    }

    /**
     * The count of pages taken shown on the multi-page thumbnail.
     */
    private static String shown(PaperScannerActivity2 scanner) {
        return ((TextView) scanner.findViewById(R.id.paper_scanner_multi_show_count)).getText().toString();
    }

    /**
     * Saves the PDF; the page list closes with result 7 and the file's path and name.
     */
    private Intent savePdf(MultiPdfActivity pdf) {
        pdf.findViewById(R.id.paper_mult_pdf_save).performClick();
        // Confirms the save dialog, which is the latest dialog shown.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        settleUntil(pdf::isFinishing);
        assertEquals(7, shadowOf(pdf).getResultCode());
        Intent result = shadowOf(pdf).getResultIntent();
        // The file_name extra must be the last segment of local_path.
        assertEquals(new File(result.getStringExtra("local_path")).getName(), result.getStringExtra("file_name"));
        return result;
    }

    /**
     * The user's drag: a long press on one page, moved onto another, a little past its centre, and
     * let go there.
     */
    private static void drag(RecyclerView grid, View from, View to) {
        // The centre of the page being dragged.
        float x = from.getX() + from.getWidth() / 2f, y = from.getY() + from.getHeight() / 2f;
        // The end point overshoots by a quarter of the gap: from a centre at x 100 towards one at
        // x 300, the drag ends at 100 + 200 × 1.25 = 350.
        DeviceApplication.drag(grid, x, y, x + (to.getX() - from.getX()) * 1.25f, y + (to.getY() - from.getY()) * 1.25f);
        settleUntil(() -> true);
    }

    /**
     * Width of the first XObject on a page; iText numbers pages from 1, and the page's resources
     * must hold an XObject dictionary whose first entry is the image.
     */
    private static int imageWidth(PdfReader reader, int page) {
        PdfDictionary xObjects = reader.getPageN(page).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
        // getPdfObject resolves the indirect reference to the image stream.
        PdfStream image = (PdfStream) PdfReader.getPdfObject(xObjects.get(xObjects.getKeys().iterator().next()));
        return image.getAsNumber(PdfName.WIDTH).intValue();
    }

    @Test
    public void threeCapturedPagesBecomeAWatermarkedPdfInTheOrderSet() throws Exception {
        File dir = app.getFilesDir();
        // Four frames 300, 320, 340 and 360 px wide, which the captures below use in that order.
        System.setProperty(ShadowFileCamera.FRAMES, picture(dir, 300) + "," + picture(dir, 320) + ","
                + picture(dir, 340) + "," + picture(dir, 360));
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        MultiPdfActivity pdf = openScanToPdf(main);
        // The live list of the session's pages; the sizes asserted below read it after each step.
        List<PageResult> pages = SessionManager.getInstance(app).getCurrentSession().getPages();

        // first page: one shot, cropped, then filtered gray
        PaperScannerActivity2 scanner = openScanner(pdf);
        // The capture leads to the edit screen, whose save then leads to the filter screen; each
        // is started from the intent of the screen before it.
        scanner.findViewById(R.id.paper_scanner_capture).performClick();
        settleUntil(() -> shadowOf(scanner).peekNextStartedActivity() != null);
        PageEditActivity edit = start(PageEditActivity.class, shadowOf(scanner).getNextStartedActivity());
        edit.findViewById(R.id.paper_scanner_result_save).performClick();
        settleUntil(() -> shadowOf(edit).peekNextStartedActivity() != null);
        PaperFilterActivity filter = start(PaperFilterActivity.class, shadowOf(edit).getNextStartedActivity());
        RecyclerView styles = filter.findViewById(R.id.paper_filter_style_rv);
        // The second filter style; the assertion below expects it to make the page gray.
        styles.getChildAt(1).performClick();
        filter.findViewById(R.id.paper_filter_ok).performClick();
        settleUntil(filter::isFinishing);
        // Confirming the filter must close the whole single-shot chain.
        assertTrue(scanner.isFinishing() && edit.isFinishing());
        assertEquals(1, pages.size());
        // Pixel (150, 300) lies below the dark block on the reddish background, whose red 220 and
        // blue 80 differ by 140; gray means they now differ by 2 or less.
        int gray = BitmapUtils.getBitmap(pages.get(0).getPageResultPath()).getPixel(150, 300);
        assertEquals(Color.red(gray), Color.blue(gray), 2);

        // three more in multi-page mode, the first of them deleted again in the page list
        pdf.findViewById(R.id.paper_scanner_capture).performClick();
        PaperScannerActivity2 multi = openScanner(pdf);
        multi.findViewById(R.id.paper_scanner_multi).performClick();
        // Each capture must show its running count before the next tap: 1, 2 and 3, for the 320,
        // 340 and 360 frames.
        for (int taken = 1; taken <= 3; taken++) {
            multi.findViewById(R.id.paper_scanner_capture).performClick();
            String count = String.valueOf(taken);
            settleUntil(() -> shown(multi).equals(count));
        }
        // The thumbnail opens the batch's page list, whose result is delivered back by hand below.
        multi.findViewById(R.id.paper_scanner_multi_show_img).performClick();
        ShadowActivity.IntentForResult toList = shadowOf(multi).getNextStartedActivityForResult();
        PageListActivity list = start(PageListActivity.class, toList.intent);
        // This removes the 320 px page, leaving 340 and 360.
        list.findViewById(R.id.paper_scanner_mult_result_delete).performClick();
        list.findViewById(R.id.paper_scanner_mult_result_back).performClick();
        shadowOf(multi).receiveResult(toList.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals("2", shown(multi));
        multi.findViewById(R.id.paper_scanner_multi_ok).performClick();
        settleUntil(multi::isFinishing);
        // The earlier page plus the two kept pages gives widths 300, 340 and 360.
        assertEquals(3, pages.size());

        // the first page dragged onto the second
        RecyclerView grid = pdf.findViewById(R.id.paper_mult_pdf_grid_rv);
        // Waits until the third thumbnail is laid out, so all three pages are there to drag
        // between.
        settleUntil(() -> grid.findViewHolderForAdapterPosition(2) != null);
        // Dragging page 0 past the centre of page 1 swaps them to 340, 300, 360, the widths
        // asserted in the PDF.
        drag(grid, grid.findViewHolderForAdapterPosition(0).itemView, grid.findViewHolderForAdapterPosition(1).itemView);
        // The long press that starts a drag must not leave the grid in select mode.
        assertFalse(((PaperMultDraggableAdapter) grid.getAdapter()).isM_selectMode());

        Intent result = savePdf(pdf);
        PdfReader reader = new PdfReader(result.getStringExtra("local_path"));
        assertEquals(3, reader.getNumberOfPages());
        assertEquals(340, imageWidth(reader, 1));
        assertEquals(300, imageWidth(reader, 2));
        assertEquals(360, imageWidth(reader, 3));
        for (int page = 1; page <= 3; page++) {
            assertTrue(PdfTextExtractor.getTextFromPage(reader, page).contains(WATERMARK));
        }

        // back on the bookshelf the new PDF opens
        shadowOf(main).receiveResult(toPdf.intent, 7, result);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewFileActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(result.getStringExtra("local_path"), view.getData().getPath());
    }

    @Test
    public void theOnlyPageDeletedTwiceInThePageListLeavesNoPages() throws Exception {
        // one page taken in multi-page mode, then delete tapped twice in the page list
        System.setProperty(ShadowFileCamera.FRAMES, picture(app.getFilesDir(), 300));
        // The page list is opened straight off the bookshelf's menu, and the camera screen
        // straight off the page list.
        PaperScannerActivity2 multi = openScanner(openScanToPdf(start(MainActivity.class, new Intent(app, MainActivity.class))));
        multi.findViewById(R.id.paper_scanner_multi).performClick();
        multi.findViewById(R.id.paper_scanner_capture).performClick();
        settleUntil(() -> shown(multi).equals("1"));
        multi.findViewById(R.id.paper_scanner_multi_show_img).performClick();
        ShadowActivity.IntentForResult toList = shadowOf(multi).getNextStartedActivityForResult();
        PageListActivity list = start(PageListActivity.class, toList.intent);
        list.findViewById(R.id.paper_scanner_mult_result_delete).performClick();
        // Lets posted work run, so the second delete arrives when no page is left.
        settleUntil(() -> true);
        list.findViewById(R.id.paper_scanner_mult_result_delete).performClick();
        list.findViewById(R.id.paper_scanner_mult_result_back).performClick();
        shadowOf(multi).receiveResult(toList.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // After both deletes the counter reads 0.
        assertEquals("0", shown(multi));
    }

    @Test
    public void theGridStartsOffAsItsIconSaysAndATapDrawsItOverThePreview() throws Exception {
        System.setProperty(ShadowFileCamera.FRAMES, picture(app.getFilesDir(), 300));
        PaperScannerActivity2 scanner = openScanner(openScanToPdf(start(MainActivity.class, new Intent(app, MainActivity.class))));
        GridSurfaceView grid = scanner.findViewById(R.id.paper_scanner_surfaceview);
        // Grid lines start off.
        assertFalse(grid.isShowGridLine());
        scanner.findViewById(R.id.paper_scanner_grid).performClick();
        assertTrue(grid.isShowGridLine());
        // a SurfaceView draws its own content only when told that it does
        assertFalse(grid.willNotDraw());
    }

    @Test
    public void vipPdfHasNoWatermarkAndAnEditedPageKeepsItsPlace() throws Exception {
        // what the personal page stores once the server has reported a VIP
        app.getSharedPreferences("READER_SETTINGS", 0).edit().putBoolean("VIP_STATE", true).commit();
        File dir = app.getFilesDir();
        // A plain Activity hosts the menu; no camera is used, because pages arrive as an EventBus
        // post of a list.
        MultiPdfActivity pdf = openScanToPdf(start(Activity.class, new Intent()));
        ArrayList<PageResult> shots = new ArrayList<>();
        for (int width : new int[]{300, 320}) {
            PageResult page = new PageResult();
            page.setImagePath(picture(dir, width));
            shots.add(page);
        }
        // Two pages, 300 and 320 px wide.
        EventBus.getDefault().post(shots);
        // the first page comes back from the editor: it replaces itself, it is not added
        PageResult edited = new PageResult();
        // The shared image path ties the edited page to the first shot; its result image is 280 px
        // wide.
        edited.setImagePath(shots.get(0).getImagePath());
        edited.setPageResultPath(picture(dir, 280));
        ArrayList<PageResult> back = new ArrayList<>();
        back.add(edited);
        EventBus.getDefault().post(back);
        settleUntil(() -> true);

        PdfReader reader = new PdfReader(savePdf(pdf).getStringExtra("local_path"));
        assertEquals(2, reader.getNumberOfPages());
        // 280 on page 1 shows that the edit replaced the 300 px page in place, and two pages show
        // that nothing was added.
        assertEquals(280, imageWidth(reader, 1));
        assertEquals(320, imageWidth(reader, 2));
        assertFalse(PdfTextExtractor.getTextFromPage(reader, 1).contains(WATERMARK));
    }
}
