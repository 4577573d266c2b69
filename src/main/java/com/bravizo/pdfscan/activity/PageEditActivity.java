/*
 * Lets the user adjust the crop corners of one scanned page, then hands the cropped result to
 * PaperFilterActivity. onCreate loads the image of the PageResult from the "page" extra into the
 * CropImageView and applies any stored corners. The rotate, full-image, re-capture and album
 * actions replace or reshape what that view holds. save runs the crop and PNG write on a pool
 * thread while a side thread ticks the progress bar, then passes the updated PageResult on. A
 * posted list of pages closes the screen, and onDestroy unregisters from EventBus and recycles the
 * bitmaps decoded here.
 */
package com.bravizo.pdfscan.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bravizo.doc88lib.util.ViewHelper;
import com.bravizo.pdfscan.R;
import com.bravizo.pdfscan.application.StoragePaths;
import com.bravizo.pdfscan.model.PageResult;
import com.bravizo.pdfscan.utils.BitmapUtils;
import com.bravizo.pdfscan.view.DigitProgressBar;
import com.bravizo.pdfscan.view.CropImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.opencv.core.Point;

public class PageEditActivity extends WaitingActivity {

    private static final String EXTRA_FROM_ALBUM = "extra_fro_0O00OO0OOO00OOOO";
    private static final String EXTRA_CROPPED_FILE = "extra_cropped_file";
    private static final int REQUEST_CODE_TAKE_PHOTO = 100;
    private static final int REQUEST_CODE_SELECT_ALBUM = 200;

    /**
     * Request code for takePhoto's camera intent; on RESULT_OK, onActivityResult reloads the page
     * image from its unchanged path.
     */
    private static final int REQUEST_CODE_RECAPTURE = 300;
    private Context context;

    private PageResult page;
    private CropImageView cropImageView;
    /**
     * Bitmap decoded from the page's image path; each rotation replaces it with the rotated copy,
     * and onDestroy recycles it.
     */
    private Bitmap currentBitmap = null;
    /**
     * Downsampled gallery image; it is shown in the crop view but never written into page.
     */
    private Bitmap albumBitmap = null;
    /**
     * Corners read from the crop view right after an image is loaded; toggleFullScreen puts these
     * back when leaving full-image mode.
     */
    private Point[] cropPoints;

    private LinearLayout waitingLayout;
    private DigitProgressBar loadingProgress;
    private RecyclerView recyclerView;

    /**
     * True while the crop spans the whole image; toggleFullScreen flips it as its last step.
     */
    private boolean isFullScreen = false;
    private ImageView fullScreenImage;
    private StoragePaths storagePaths;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When StoragePaths.isDaokeVersion is set, the layout and the full-screen icons use their
        // alternate resources.
        if(StoragePaths.isDaokeVersion){
            setContentView(R.layout.activity_paper_scanner_crop_daoke);
        }else{
            setContentView(R.layout.activity_paper_scanner_crop);
        }
        // Registration lets onFinishEvent close this screen; onDestroy undoes it.
        EventBus.getDefault().register(this);
        context = this;

        storagePaths = new StoragePaths(this);
        // Views must be found before the page is loaded, because loading writes into
        // cropImageView.
        initViews();
        page = (PageResult) getIntent().getSerializableExtra("page");
        if(page!=null){
            currentBitmap = BitmapUtils.createBitmapFromFile(page.getImagePath());
            if (currentBitmap != null) {
                cropImageView.setImageToCrop(currentBitmap);
                // Stored corners are applied only after setImageToCrop, so they land on the newly
                // set image.
                if(page.getCorners()!=null){
                    cropImageView.setCropPoints(page.getCorners());
                }
                // Snapshot of the starting corners, used later to undo full-image mode.
                cropPoints = cropImageView.getCropPoints();
            }
        }

    }

    /**
     * Results come back through onActivityResult with REQUEST_CODE_SELECT_ALBUM; if no app can
     * handle ACTION_PICK, nothing happens.
     */
    public void pickFromAlbum(View v){
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, REQUEST_CODE_SELECT_ALBUM);
        }
    }
    private void initViews() {
        cropImageView = findViewById(R.id.paper_scanner_result_img);
        cropImageView.setShowPoints(true);
        loadingProgress = (DigitProgressBar) findViewById(R.id.loading_progress);
        recyclerView = (RecyclerView) findViewById(R.id.paper_pdf_style_rv);
        waitingLayout = (LinearLayout) findViewById(R.id.paper_scanner_result_waiting);
        fullScreenImage = (ImageView) findViewById(R.id.paper_scanner_result_full_screen_img);
        loadingProgress.setMax(100);
        ViewHelper.setOnClick(this, R.id.paper_scanner_result_back, this::onBackClick);
        ViewHelper.setOnClick(this, R.id.paper_scanner_result_rotate_right, this::rotateRight);
        ViewHelper.setOnClick(this, R.id.paper_scanner_result_full_screen, this::toggleFullScreen);
        ViewHelper.setOnClick(this, R.id.paper_scanner_result_save, this::save);
        // Daoke 版本不绑定向左旋转
        if(!StoragePaths.isDaokeVersion){
            ViewHelper.setOnClick(this, R.id.paper_scanner_result_rotate_left, this::rotateLeft);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Hides the overlay that save shows, so coming back from PaperFilterActivity leaves the
        // editor usable.
        waitingLayout.setVisibility(View.GONE);
    }

    public void onBackClick(View v) {
        finish();
    }

    public void rotateLeft(View v) {
        if (currentBitmap != null) {
            // The rotated copy replaces currentBitmap and is pushed back into the crop view.
            currentBitmap = BitmapUtils.rotateImage(currentBitmap, -90);
            cropImageView.setImageToCrop(currentBitmap);
            // Keeps the turn in the page's width value modulo 360; Java's % keeps the sign, so
            // from 0 a left turn gives -90 and four left turns give 0.
            page.setWidth((page.getWidth()-90)%360);
        }
    }

    public void rotateRight(View v) {
        if (currentBitmap != null) {
            currentBitmap = BitmapUtils.rotateImage(currentBitmap, 90);
            cropImageView.setImageToCrop(currentBitmap);
            // Same modulo step the other way: from 270 a right turn gives 360 % 360 = 0.
            page.setWidth((page.getWidth()+90)%360);
        }
    }

    public void toggleFullScreen(View v) {
        if (isFullScreen) {
            // Leaving full-image mode puts the corners saved at load time back into both the page
            // and the view.
            page.setCorners(cropPoints);
            cropImageView.setCropPoints(cropPoints);
            if(StoragePaths.isDaokeVersion){
                fullScreenImage.setImageResource(R.mipmap.icon_paper_scanner_zoomin_daoke);
            }else{
                fullScreenImage.setImageResource(R.mipmap.icon_paper_scanner_zoomin);
            }

        } else {
            // Entering full-image mode stretches the crop to the whole image and stores those
            // corners on the page.
            cropImageView.setFullImgCrop();
            page.setCorners(cropImageView.getCropPoints());
            if(StoragePaths.isDaokeVersion){
                fullScreenImage.setImageResource(R.mipmap.icon_paper_scanner_zoomout_hd);
            }else{
                fullScreenImage.setImageResource(R.mipmap.icon_paper_scanner_zoomout);
            }
        }
        isFullScreen =!isFullScreen;
    }

    /**
     * The overlay is shown first; the task runs on AsyncTask's thread pool, and onPreExecute
     * builds the path on the UI thread before doInBackground starts.
     */
    public void save(View v) {
        AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>() {
            //加工完成的图片
            Bitmap croppedBitmap;
            //加工完成的图片的保存路径
            String savePath;

            // Each save gets its own name from the current milliseconds, in the form <cache
            // path>crop/<millis>.png.
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // 裁剪完成的图片的保存路径
                savePath = storagePaths.getScanImageCacheSavePath()  +"crop" + File.separator + System.currentTimeMillis() + ".png";
            }

            @Override
            protected Void doInBackground(Void... params) {
                publishProgress(0);
                // A side thread fakes progress by publishing 1, 2, … every 10 ms. It stops once
                // setDone(true) is seen or the count reaches 100, so a long crop holds the bar at
                // 99 until the final publishProgress(100).
                DiyRunnable diyRunnable = new DiyRunnable(){
                    @Override
                    public void run() {
                        int i = 0;
                        while(!isM_isDone()){
                            i ++;
                            if(i<100&&!isM_isDone()){
                                //睡眠模拟处理现象
                                try {
                                    Thread.sleep(10);
                                    publishProgress(i*1);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }else{
                                break;
                            }
                        }
                    }
                };
                Thread thread = new Thread(diyRunnable);
                thread.start();
                // 裁切后的图片
                croppedBitmap = cropImageView.crop();
                // Only after this write returns is the ticker stopped and 100 published.
                BitmapUtils.saveBitmap(new SoftReference<>(croppedBitmap),savePath);

                diyRunnable.setDone(true);
                publishProgress(100);
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                loadingProgress.setProgress(values[0]);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The bitmap is recycled because only its saved file travels on to the next
                // screen.
                BitmapUtils.recycleBitmaps(croppedBitmap);
                Intent intent = new Intent(context, PaperFilterActivity.class);
                // On success the page carries the saved path and the view's current corners into
                // PaperFilterActivity.
                if(savePath!=null&&savePath.length()>0){
                    page.setPageResultPath(savePath);
                    page.setCorners(cropImageView.getCropPoints());
                    intent.putExtra("page", page);
                }
                context.startActivity(intent);
            }
        };
        waitingLayout.setVisibility(View.VISIBLE);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, such as a cancelled picker or camera, are ignored.
        if (resultCode == RESULT_OK) {
            if(requestCode == REQUEST_CODE_RECAPTURE){
                // The camera wrote over the page's own image file, so the same reload steps as in
                // onCreate run again.
                currentBitmap = BitmapUtils.createBitmapFromFile(page.getImagePath());
                if (currentBitmap != null) {
                    cropImageView.setImageToCrop(currentBitmap);
                    if(page.getCorners()!=null){
                        cropImageView.setCropPoints(page.getCorners());
                    }
                    cropPoints = cropImageView.getCropPoints();
                }

            }else if(requestCode == REQUEST_CODE_SELECT_ALBUM){
                if (data == null||data.getData() == null) {
                    return;
                }
                ContentResolver resolver = getContentResolver();
                Uri originalUri = data.getData(); // 获得图片的uri
                try {
                    //先这样读取Bitmap的宽高，不会占用内存
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    // This pass decodes only the size into outWidth and outHeight, allocating no
                    // pixels.
                    BitmapFactory.decodeStream(resolver.openInputStream(originalUri), new Rect(), bounds);
                    // 这里一定要将其设置回false，因为之前我们将其设置成了true
                    bounds.inJustDecodeBounds = false;
                    // The sample size is chosen from the bounds just read, before the real decode.
                    bounds.inSampleSize = calculateSampleSize(bounds);
                    // A fresh stream is opened because the first pass consumed the earlier one.
                    albumBitmap = BitmapFactory.decodeStream(resolver.openInputStream(originalUri), new Rect(), bounds);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                if (albumBitmap != null) {
                    cropImageView.setImageToCrop(albumBitmap);
                }
            }

        }
    }

    /**
     * Builds an intent holding a from-album flag and a cropped File; onCreate reads only the
     * "page" extra.
     */
    public static Intent getJumpIntent(PaperScannerActivity2 context, boolean fromAlbum, File croppedFile) {
        Intent intent = new Intent(context, PageEditActivity.class);
        intent.putExtra(EXTRA_FROM_ALBUM, fromAlbum);
        intent.putExtra(EXTRA_CROPPED_FILE, croppedFile);
        return intent;
    }

    /**
     * Takes the longer side divided by 1000, truncated, as the downsampling factor. For example,
     * 2500x1800 gives 2, 1999x800 gives 1, and anything with both sides at most 1000 stays 1.
     * BitmapFactory rounds non-power-of-two factors down to a power of two.
     */
    private int calculateSampleSize(BitmapFactory.Options options) {
        int size = 1;
        int preferedMax = 1000;
        int width = options.outWidth;
        int height = options.outHeight;
        if (width > preferedMax || height > preferedMax) {
            if (height > width) {
                size = height / preferedMax;
            } else {
                size = width / preferedMax;
            }
        }
        if(size<1){
            size=1;
        }
        return size;
    }

    /**
     * EventBus matches on the event's class, so any posted ArrayList closes this editor; its
     * contents are not read.
     */
    @Subscribe
    public void onFinishEvent(ArrayList<PageResult> pageResults) {
        finish();
    }

    /**
     * 重拍
     * @param v
     */
    public void takePhoto(View v){
        // Asks a camera app to write the new photo over the page's current image file.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = new File(page.getImagePath());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //添加这一句表示对目标应用临时授权该Uri所代表的文件
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri photoUri = FileProvider.getUriForFile(this, getPackageName() +".provider", file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        }
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        // The result returns under REQUEST_CODE_RECAPTURE, which reloads the file that was
        // overwritten.
        startActivityForResult(intent, REQUEST_CODE_RECAPTURE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 解注册EventBus服务
        EventBus.getDefault().unregister(this);

        // 回收这里生成的图片
        BitmapUtils.recycleBitmaps(currentBitmap);
        BitmapUtils.recycleBitmaps(albumBitmap);

    }

    /**
     * Holds the stop flag for save's progress ticker; the anonymous subclass there overrides run,
     * so this empty run is not the one executed.
     */
    class DiyRunnable implements Runnable{
        /**
         * Set by the background task thread and polled by the ticker thread.
         */
        private boolean done;

        public boolean isM_isDone() {
            return done;
        }

        public void setDone(boolean done) {
            this.done = done;
        }

        @Override
        public void run() {}
    }
}
