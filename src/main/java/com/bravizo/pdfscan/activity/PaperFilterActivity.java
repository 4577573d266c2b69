/*
 * Loads the page image once and builds small previews of every style for a horizontal list.
 * Tapping a preview redraws the full image in that style. Saving applies the chosen style again in
 * the background and writes a JPEG. The selected index kept in style lets the save step reproduce
 * exactly what was shown, and saving ignores a second tap while a write is running.
 */
package com.bravizo.pdfscan.activity;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.doc88lib.util.ViewHelper;
import com.bravizo.pdfscan.R;
import com.bravizo.pdfscan.adapter.PaperStyleAdapter;
import com.bravizo.pdfscan.model.PageBitmap;
import com.bravizo.pdfscan.model.PageResult;
import com.bravizo.pdfscan.model.SessionManager;
import com.bravizo.pdfscan.utils.BitmapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Last step for one page: the cropped image is offered in the paper styles (original, gray, black
 * and white, brighter, sharpened). The chosen one is saved into the scan session's folder as the
 * page's result, and the page is posted on the EventBus as an ArrayList<PageResult>: the page
 * list takes it in, and the scanner and crop screens close.
 */
public class PaperFilterActivity extends WaitingActivity {
    /**
     * Previews come from one copy scaled so its longer side is 160 pixels, so the five filters run
     * on a small image.
     */
    private static final int THUMB_SIDE = 160;

    private PageResult page;
    private Bitmap source;
    private int style = 0;
    private ImageView resultImage;
    private boolean saving = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paper_filter);
        page = (PageResult) getIntent().getSerializableExtra("page");
        // The page is read with createBitmapFromFile's 2000-pixel cap; a missing page or an
        // unreadable file ends the screen with a toast.
        source = page == null ? null : BitmapUtils.createBitmapFromFile(page.getPageResultPath());
        if (source == null) {
            ToastUtils.showToast(this, "图片读取失败，请重试");
            finish();
            return;
        }
        resultImage = findViewById(R.id.paper_filter_img);
        resultImage.setImageBitmap(source);
        ViewHelper.setOnClick(this, R.id.paper_filter_back, this::onBackClick);
        ViewHelper.setOnClick(this, R.id.paper_filter_ok, this::onSaveClick);

        // one preview per style, named from photo_style_values in the same order as the styles
        String[] names = getResources().getStringArray(R.array.photo_style_values);
        // Scale never exceeds 1, so small pictures are not enlarged: for 2000x1500 it is 0.08,
        // giving a 160x120 thumb, while a 100x80 picture keeps its size.
        float scale = Math.min(1f, (float) THUMB_SIDE / Math.max(source.getWidth(), source.getHeight()));
        // Math.max(1, …) keeps a very thin image from giving a zero side, which createScaledBitmap
        // rejects.
        Bitmap thumb = Bitmap.createScaledBitmap(source, Math.max(1, (int) (source.getWidth() * scale)),
                Math.max(1, (int) (source.getHeight() * scale)), true);
        List<PageBitmap> previews = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            // The array index is passed as the style, so each name matches its filter only while
            // the array keeps applyStyle's order.
            previews.add(new PageBitmap(applyStyle(thumb, i), names[i]));
        }
        PaperStyleAdapter adapter = new PaperStyleAdapter(this, previews);
        adapter.setOnItemClickListener(new PaperStyleAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Only the index is stored; the full-size styled bitmap shown here is not kept,
                // and saving builds it again from source.
                style = position;
                resultImage.setImageBitmap(applyStyle(source, position));
            }
        });
        RecyclerView styleList = findViewById(R.id.paper_filter_style_rv);
        styleList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        styleList.setAdapter(adapter);
    }

    /**
     * The scanner's paper styles: 0 original, 1 gray, 2 black and white at the mean gray level,
     * 3 brighter by 50, 4 sharpened and brighter by 50. Any other value is the original.
     */
    public static Bitmap applyStyle(Bitmap bitmap, int style) {
        switch (style) {
            case 1:
                return BitmapUtils.toGray(bitmap);
            case 2:
                return BitmapUtils.toBlackWhite(bitmap, -1);
            case 3:
                return BitmapUtils.toBrightness(bitmap, 50);
            case 4:
                return BitmapUtils.toBrightness(BitmapUtils.toSharpen(bitmap), 50);
            default:
                // The copy makes every case return a new mutable bitmap, so source itself is never
                // handed out or changed.
                return bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
    }

    public void onBackClick(View v) {
        finish();
    }

    public void onSaveClick(View v) {
        if (saving) {
            return;
        }
        saving = true;
        showWaiting();
        // The folder is read on the main thread before the task starts, and the file name is
        // appended without a separator, so the path must already end with one.
        final String dir = SessionManager.getInstance(getApplication()).getCurrentSession().getDirPath();
        new AsyncTask<Integer, Void, File>() {
            @Override
            protected File doInBackground(Integer... params) {
                // The file name is the current time in milliseconds.
                return BitmapUtils.saveCompressBitmap(applyStyle(source, params[0]), dir + System.currentTimeMillis() + ".jpg");
            }

            @Override
            protected void onPostExecute(File file) {
                hideWaiting();
                // saving is reset on failure too, so the user can tap save again.
                saving = false;
                if (file == null) {
                    ToastUtils.showToast(PaperFilterActivity.this, "图片保存失败，请重试");
                    return;
                }
                // The PageResult received in the intent is updated in place and posted as a
                // one-item list.
                page.setPageResultPath(file.getAbsolutePath());
                ArrayList<PageResult> pages = new ArrayList<>();
                pages.add(page);
                EventBus.getDefault().post(pages);
                finish();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, style);
    }
}
