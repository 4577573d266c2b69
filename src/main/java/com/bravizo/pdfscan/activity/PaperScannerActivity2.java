/*
 * Runs a two-mode camera screen: a barcode mode that decodes live frames or a gallery image and
 * hands the decoded text back to the caller, and a document-photo mode that takes JPEG shots with
 * android.hardware.Camera and saves them in the background. The "what2do" extra chooses the first
 * mode once CAMERA and WRITE_EXTERNAL_STORAGE are granted, and the tab radios switch between modes
 * later; each switch stops the other mode's camera before starting its own. In multi-shot photo
 * mode, captures pile up in the pages list, with pendingCount and savedCount tracking unfinished
 * and finished saves. The list is posted on EventBus when the user finishes. The mode field and
 * the two surface-ready flags tie the lifecycle methods to the surface callbacks, so a camera
 * opens either at once or when its surface is created.
 */
package com.bravizo.pdfscan.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bravizo.doc88lib.diyview.CountBadge;
import com.bravizo.doc88lib.util.ViewHelper;
import com.bravizo.doc88lib.util.PermissionUtils;
import com.bravizo.pdfscan.R;
import com.bravizo.pdfscan.application.StoragePaths;
import com.bravizo.pdfscan.dialog.PaperStyleDialog;
import com.bravizo.pdfscan.model.PageResult;
import com.bravizo.pdfscan.model.SessionManager;
import com.bravizo.pdfscan.scancode.ResultSource;
import com.bravizo.pdfscan.scancode.BeepManager;
import com.bravizo.pdfscan.scancode.ScanHelper;
import com.bravizo.pdfscan.scancode.CaptureLifecycle;
import com.bravizo.pdfscan.scancode.InactivityTimer;
import com.bravizo.pdfscan.scancode.camera.CameraManager;
import com.bravizo.pdfscan.scancode.common.ImageCompressor;
import com.bravizo.pdfscan.scancode.decode.ScanDecoder;
import com.bravizo.pdfscan.scancode.decode.ScanDecodeHandler;
import com.bravizo.pdfscan.scancode.view.ViewfinderView;
import com.bravizo.pdfscan.utils.DevLog;
import com.bravizo.pdfscan.utils.ScanManager;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.pdfscan.utils.BitmapUtils;
import com.bravizo.pdfscan.view.GridSurfaceView;
import com.bravizo.pdfscan.view.MultiShowImageView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.client.result.ResultParser;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PaperScannerActivity2 extends WaitingActivity implements SurfaceHolder.Callback, View.OnClickListener, PermissionUtils.PermissionCallback {

    private static final String TAG = "_O00OO00OOO0O00OO";

    /**
     * Created on the activity's thread during construction, so it posts to the main looper and its
     * messages can touch views and finish the activity safely from the gallery-decode worker
     * thread.
     */
    private Handler mHandler = new MyHandler(this);

    /**
     * Uses find(), so the first "p-" anywhere in the text starts the match, and the lazy group
     * stops at the next ".html"; for "x/p-ab12.html" group 2 is "ab12". Returns null when there is
     * no match.
     */
    public static String getPcode(String url) {
        Pattern pattern = Pattern.compile("(p-)(.*?)(\\.html)");
        Matcher matcher = pattern.matcher(url);
        if (matcher.find() == true) {
            return matcher.group(2);
        }
        return null;
    }

    /**
     * Same lazy-match scheme as getPcode with the "b-" prefix; "x/b-77.html" gives "77", and no
     * match gives null.
     */
    public static String getBookId(String url) {
        Pattern pattern = Pattern.compile("(b-)(.*?)(\\.html)");
        Matcher matcher = pattern.matcher(url);
        if (matcher.find() == true) {
            return matcher.group(2);
        }
        return null;
    }

    /**
     * Same lazy-match scheme with the "t-" prefix; "x/t-5a.html" gives "5a", and no match gives
     * null.
     */
    public static String getTaskId(String url) {
        Pattern pattern = Pattern.compile("(t-)(.*?)(\\.html)");
        Matcher matcher = pattern.matcher(url);
        if (matcher.find() == true) {
            return matcher.group(2);
        }
        return null;
    }

    /**
     * Same lazy-match scheme with the "d-" prefix; "x/d-9.html" gives "9", and no match gives
     * null.
     */
    public static String getNoDocId(String url) {
        Pattern pattern = Pattern.compile("(d-)(.*?)(\\.html)");
        Matcher matcher = pattern.matcher(url);
        if (matcher.find() == true) {
            return matcher.group(2);
        }
        return null;
    }


    /**
     * Holds the activity only through a WeakReference, so a message still queued after the
     * activity is gone does not keep it in memory.
     */
    static class MyHandler extends Handler {
        private WeakReference<Activity> activityReference;

        public MyHandler(Activity activity) {
            this.activityReference = new WeakReference<>(activity);
        }


        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Success writes the decoded text into the activity's own launch Intent under
                // "scan_result", then returns that Intent with result code 6 and closes the
                // screen. Both the live-preview path and the gallery path end here.
                case PARSE_BARCODE_SUC:
                    DevLog.log("\u89e3\u6790\u6210\u529f\uff0c\u7ed3\u679c\u4e3a\uff1a" + (String) msg.obj);
                    // 被调用的 activity 的回调结果
                    String codeInfo = (String) msg.obj;
                    activityReference.get().getIntent().putExtra("scan_result", codeInfo);
                    activityReference.get().setResult(6, activityReference.get().getIntent());
                    activityReference.get().finish();
                    break;
                // Failure only shows a toast and leaves the scanner open, so the user can pick
                // another image.
                case PARSE_BARCODE_FAIL:
                    ToastUtils.showToast(activityReference.get(), "\u89e3\u6790\u56fe\u7247\u5931\u8d25", 0);
                    break;
            }
            super.handleMessage(msg);
        }

        /**
         * 获取url地址里面的某个参数的值
         *
         * @param url
         * @param name
         * @return
         */
        public static String getValueByName(String url, String name) {
            String result = "";
            int index = url.indexOf("?");
            String temp = url.substring(index + 1);
            String[] keyValue = temp.split("&");
            for (String str : keyValue) {
                if (str.contains(name)) {
                    result = str.replace(name + "=", "");
                    break;
                }
            }
            return result;
        }

    }
    /**
     * What codes for mHandler messages: 200 means the text decoded, 300 means the gallery image
     * could not be decoded.
     */
    private static final int PARSE_BARCODE_SUC = 200;
    private static final int PARSE_BARCODE_FAIL = 300;

    /**
     * Request code for the gallery image picker opened from the capture_scan_photo button;
     * onActivityResult uses it to start decoding.
     */
    private static final int REQUEST_CODE = 100;

    /**
     * True while the barcode preview SurfaceView's surface exists; startCodeScanning opens the
     * camera at once only when this is set, and otherwise waits for surfaceCreated.
     */
    private boolean hasSurface;
    /**
     * Starts in single-shot mode; it decides whether a capture opens the page editor or is added
     * to the pages list, and whether pendingCount counts it.
     */
    private boolean singleMode = true;
    private Collection<BarcodeFormat> decodeFormats;
    private Map<DecodeHintType, ?> decodeHints;
    private String characterSet;
    private InactivityTimer inactivityTimer;
    private BeepManager beepManager;
    private CameraManager cameraManager;
    private CaptureLifecycle captureLifecycle;
    private ViewfinderView viewfinderView;
    /**
     * Torch state for the barcode mode's flashlight button, kept apart from flashOn, which tracks
     * the photo mode's light panel.
     */
    private boolean isFlashlightOpen;

    SurfaceView previewView;
    private TextView multiShowCount;
    //        下面是扫码UI
    View codeParent;

    //  --------------------------以下是PDF模式UI------------------
    View pdfParent;
    View tabParent;

    View multiOperationParent;

    TextView multiStyleText;
    private ImageView lightImage;
    private ImageView flashlightImage;


    private String photoPath;
    private MultiShowImageView multiShowImage;
    private TextView lightAutoText;
    private TextView lightOpenText;
    private TextView lightCloseText;
    private TextView lightAlwaysText;
    private LinearLayout lightModeParent;
    private ImageView gridImage;
    /**
     * Index chosen in the style dialog; it indexes photoStyleValues and is handed to the save
     * task, where 1 is gray, 2 black-and-white, 3 brighter, 4 sharpened and brighter, and 0 or
     * anything else is a plain copy.
     */
    private int selectedStyle = 0;
    /**
     * Photo-mode camera, opened in startPdfPreview and released by stopPdfPreview or
     * releaseCamera; null whenever photo mode is not previewing, and the flash and capture
     * handlers check for that.
     */
    private Camera camera = null;
    private SurfaceHolder surfaceholder;
    private Context appContext;
    private View hideView;
    private FrameLayout captureParent;


    // 扫描控件
    private ResultSource source;
    private ScanDecodeHandler handler;
    /**
     * Set by handleDecode and cleared by resetStatusView; while it is set and source is NONE, the
     * back key restarts the preview instead of leaving.
     */
    private com.google.zxing.Result lastResult;
    /**
     * Holds a result that arrived before the decode handler existed, so decodeOrStoreSavedBitmap
     * can pass it on once the handler is created.
     */
    private com.google.zxing.Result savedResultToShow;


    /**
     * Number of multi-mode captures whose save task has not reached onPostExecute; finishing waits
     * for this to reach zero.
     */
    private int pendingCount = 0;
    /**
     * Number of multi-mode pages saved so far, shown on the badge; it is also reset to the list
     * size when the page list screen returns.
     */
    private int savedCount = 0;
    private RadioButton multiRadio;
    private RadioButton singleRadio;
    RadioButton scanCodeRadio;
    RadioButton pdfTabRadio;
    /**
     * Pages collected in multi mode; passed to the page list screen, replaced by what that screen
     * returns, and posted on EventBus when finishing.
     */
    private ArrayList<PageResult> pages = new ArrayList<>();
    private String[] photoStyleValues;
    private FrameLayout surfaceParent;
    private GridSurfaceView pdfSurfaceView;


    private int REQUEST_FROM_ALBUM = 1;
    /**
     * Folder for multi-mode images, read from the "folder_path" extra; if it is empty when a save
     * runs, the current session's directory is used and kept.
     */
    private String folderPath = "";
    private int pageListRequestCode = 123;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_paper_scanner_daoke);
        EventBus.getDefault().register(this);
        initComponents();
        initData();
        PermissionUtils.requestPermissions(this, this, 1, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        photoStyleValues = getResources().getStringArray(R.array.photo_style_values);
    }

    @Override
    public void onGranted2(int requestCode) {
        initScanMode();
        onResume();
    }

    @Override
    public void onDenied2(int requestCode) {
        ToastUtils.showToast(this,"\u7f3a\u5c11\u90e8\u5206\u6743\u9650\uff0c\u65e0\u6cd5\u4f7f\u7528\u6b64\u529f\u80fd");
        finish();
    }

    /**
     * Must run after setContentView, because findViews wires click handlers to views in the
     * layout; the beep, inactivity and lifecycle helpers are created once here and started or
     * paused by the scanning methods.
     */
    private void initComponents() {
        findViews();
        captureLifecycle = new CaptureLifecycle(this);
        beepManager = new BeepManager(this);
        inactivityTimer = new InactivityTimer(this);
        ScanManager.getInstance().start(this);
    }


    private void findViews() {
        scanCodeRadio = (RadioButton) this.findViewById(R.id.scan_rbtn_code);
        pdfTabRadio = (RadioButton) this.findViewById(R.id.scan_rbtn_pdf);
        tabParent = this.findViewById(R.id.scan_tab_parent);
        codeParent = this.findViewById(R.id.scan_code_parent);
        pdfParent = this.findViewById(R.id.scan_pdf_parent);
        multiOperationParent = this.findViewById(R.id.paper_scanner_multi_operation_parent);
        multiStyleText = (TextView) this.findViewById(R.id.paper_scanner_multi_operation_style_txt);
        viewfinderView = (ViewfinderView) this.findViewById(R.id.capture_viewfinder_view);
        flashlightImage = (ImageView) this.findViewById(R.id.capture_flashlight);
        previewView = (SurfaceView) this.findViewById(R.id.capture_preview_view);


        // Each ViewHelper binding connects a layout id to a method reference; the multi-operation
        // panel, its OK button and the finish button all go to onFinishClick.
        ViewHelper.setOnClick(this, R.id.paper_scanner_surfaceview, this::onAutoFocusClick);
        ViewHelper.setOnClick(this, R.id.light_auto, this::onLightAutoClick);
        ViewHelper.setOnClick(this, R.id.light_open, this::onLightOpenClick);
        ViewHelper.setOnClick(this, R.id.light_close, this::onLightCloseClick);
        ViewHelper.setOnClick(this, R.id.light_always, this::onLightAlwaysClick);
        ViewHelper.setOnClick(this, R.id.paper_scanner_light, this::onLightToggleClick);
        ViewHelper.setOnClick(this, R.id.paper_scanner_single, this::onSingleClick);
        ViewHelper.setOnClick(this, R.id.paper_scanner_multi, this::onMultiClick);
        ViewHelper.setOnClick(this, R.id.paper_scanner_grid, this::onGridClick);
        ViewHelper.setOnClick(this, R.id.paper_scanner_multi_ok, this::onFinishClick);
        ViewHelper.setOnClick(this, R.id.paper_scanner_capture, this::onCaptureClick);
        ViewHelper.setOnClick(this, R.id.paper_scanner_multi_operation_parent, this::onFinishClick);
        ViewHelper.setOnClick(this, R.id.paper_scanner_multi_operation_style_txt, this::onStyleClick);
        ViewHelper.setOnClick(this, R.id.paper_scanner_daoke_finish, this::onFinishClick);
        ViewHelper.setOnClick(this, R.id.paper_scanner_multi_show_img, v -> openPageList());

        scanCodeRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCodeMode();
            }
        });

        pdfTabRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPdfMode();
            }
        });


        // These three buttons go to this class's onClick, which tells them apart by view id.
        findViewById(R.id.capture_scan_photo).setOnClickListener(this);
        flashlightImage.setOnClickListener(this);
        findViewById(R.id.capture_button_cancel).setOnClickListener(this);

    }


    /**
     * Resets both surface flags so the chosen mode registers its surface callback again. "what2do"
     * 0 opens barcode mode, 1 opens photo mode, and any other value changes no mode.
     */
    public void initScanMode() {
        hasSurface = false;
        pdfSurfaceReady = false;
        int chooseMode = getIntent().getIntExtra("what2do", 0);

        switch (chooseMode) {
            case 0:
                showCodeMode();
                break;
            case 1:
                showPdfMode();
                break;
            default:
                break;
        }

    }

    /**
     * Stops the barcode camera before the photo surface is shown, so the two modes never hold the
     * camera at the same time; StoragePaths.mode mirrors the mode for other code.
     */
    private void showPdfMode() {
        mode = 1;
        StoragePaths.mode = mode;
        pdfTabRadio.setChecked(true);
        codeParent.setVisibility(View.GONE);
        pdfParent.setVisibility(View.VISIBLE);
        stopScanning();
        pdfSurfaceView.setVisibility(View.VISIBLE);
        previewView.setVisibility(View.GONE);
        startPdfScanning();
    }

    /**
     * Mirror of showPdfMode: the photo camera is released before the barcode preview surface is
     * shown and scanning starts.
     */
    private void showCodeMode() {
        mode = 0;
        StoragePaths.mode = mode;
        scanCodeRadio.setChecked(true);
        pdfParent.setVisibility(View.GONE);
        codeParent.setVisibility(View.VISIBLE);
        stopPdfPreview();
        pdfSurfaceView.setVisibility(View.GONE);
        previewView.setVisibility(View.VISIBLE);
        startCodeScanning();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    initScanMode();
                    onResume();
                } else {
                    ToastUtils.showToast(this,"\u7f3a\u5c11\u90e8\u5206\u6743\u9650\uff0c\u65e0\u6cd5\u4f7f\u7528\u6b64\u529f\u80fd");
                    finish();
                }
            } else {
                initScanMode();
                onResume();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideView.setVisibility(View.GONE);

        List<PageResult> currentPages = SessionManager.getInstance(getApplication()).getCurrentSession().getPages();
        if (currentPages != null && currentPages.size() > 0) {
            this.tabParent.setVisibility(View.GONE);
        }
        if (this.mode == 1) {
            startPdfScanning();
        } else {
            startCodeScanning();
        }
    }


    /**
     * Builds a fresh CameraManager on each start, so the viewfinder must be given the new one.
     * With a surface already present the driver opens at once; otherwise this registers for
     * surfaceCreated, which opens it.
     */
    private void startCodeScanning() {
        cameraManager = new CameraManager(getApplication());
        viewfinderView.setCameraManager(cameraManager);
        handler = null;
        lastResult = null;
        SurfaceHolder surfaceHolder = previewView.getHolder();
        if (hasSurface) {
            initCodeCamera(surfaceHolder);
        } else {
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            surfaceHolder.addCallback(this);
        }
        if (beepManager != null) {
            beepManager.updatePrefs();
        }
        if (inactivityTimer != null) {
            inactivityTimer.start(cameraManager);
        }
        if (captureLifecycle != null) {
            captureLifecycle.onResume();
        }
        source = ResultSource.NONE;
        decodeFormats = null;
        characterSet = null;
    }


    @Override
    protected void onPause() {
        // Stops both modes whatever the current one is, because each stop method ignores parts
        // that were never started.
        super.onPause();
        // Between M and R, camera resources are released only when both permissions are held,
        // since nothing was started otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                stopScanning();
                stopPdfPreview();
            }
        } else {
            stopScanning();
            stopPdfPreview();
        }

    }


    /**
     * The decode handler is quit before the driver closes, so no decode step uses a closed camera.
     * The surface callback is removed only when no surface exists, so a late surfaceCreated cannot
     * reopen the camera after a stop.
     */
    private void stopScanning() {
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }
        if (captureLifecycle != null) {
            captureLifecycle.onPause();
        }
        if (inactivityTimer != null) {
            inactivityTimer.stop();
        }
        if (beepManager != null) {
            beepManager.close();
        }
        if (cameraManager != null) {
            cameraManager.closeDriver();
        }
        if (!hasSurface) {
            SurfaceHolder surfaceHolder = previewView.getHolder();
            surfaceHolder.removeCallback(this);
        }
        ScanManager.getInstance().stop();
    }

    @Override
    protected void onDestroy() {
        stopScanning();
        if (captureLifecycle != null) {
            captureLifecycle.shutdown();
        }
        releaseCamera();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            if (keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_FOCUS) {
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                cameraManager.zoomIn();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                cameraManager.zoomOut();
                return true;
            }
        } else if (source == ResultSource.NONE && lastResult != null) {
            restartPreviewAfterDelay(0L);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The page list screen returns the pages left after its edits and deletes, and the badge
        // count follows the list size.
        if (requestCode == pageListRequestCode && data != null) {
            // the page list gives back the pages left after its deletes and edits
            pages = (ArrayList<PageResult>) data.getSerializableExtra("pages");
            savedCount = pages.size();
            multiShowCount.setText(savedCount + "");
        }
        // A gallery image is turned into a file path and decoded on a worker thread behind a
        // non-cancelable progress dialog; the outcome goes through mHandler, so toasts and finish
        // run on the main thread.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE) {
                // 判断手机系统版本号
                if (Build.VERSION.SDK_INT >= 19) {
                    // 4.4及以上系统使用这个方法处理图片
                    photoPath = handleImageOnKitKat(data);
                } else {
                    // 4.4以下系统使用这个方法处理图片
                    photoPath = handleImageBeforeKitKat(data);
                }
                final ProgressDialog dialog = new ProgressDialog(PaperScannerActivity2.this);
                dialog.setMessage("\u6b63\u5728\u626b\u63cf...");
                dialog.setCancelable(false);
                dialog.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap scanBitmap = ImageCompressor.getCompressedBitmap(photoPath);
                        ScanDecoder decoder = new ScanDecoder(PaperScannerActivity2.this);
                        com.google.zxing.Result result = decoder.getRawResult(scanBitmap);
                        if (result != null) {
                            Message m = mHandler.obtainMessage();
                            m.what = PARSE_BARCODE_SUC;
                            m.obj = ResultParser.parseResult(result).toString();
                            mHandler.sendMessage(m);
                        } else {
                            Message m = mHandler.obtainMessage();
                            m.what = PARSE_BARCODE_FAIL;
                            mHandler.sendMessage(m);
                        }
                        dialog.dismiss();
                    }
                }).start();
            }
        }
    }

    /**
     * 4.4及以上系统处理图片的方法
     *
     * @param data
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private String handleImageOnKitKat(Intent data) {
        String imagePath = null;
        Uri uri = data.getData();
        // DocumentProvider
        if (DocumentsContract.isDocumentUri(this, uri)) {
            // 如果是document类型的Uri，则通过Document id处理
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // 解析出数字格式的id
                String id = docId.split(":")[1];
                String selection = MediaStore.Images.Media._ID + "=" + id;
                imagePath = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                try {
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                    imagePath = getImagePath(contentUri, null);
                } catch (NumberFormatException e) {
                    Log.w(TAG, e);
                }
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // 如果是content类型的Uri，则使用普通方式处理
            imagePath = getImagePath(uri, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // 如果是file类型的Uri，直接获取图片路径即可
            imagePath = uri.getPath();
        }
        return imagePath;
    }

    /**
     * 4.4以下系统处理图片的方法
     *
     * @param data
     */
    private String handleImageBeforeKitKat(Intent data) {
        Uri uri = data.getData();
        String imagePath = getImagePath(uri, null);
        return imagePath;
    }

    /**
     * 通过uri和selection来获取真实的图片路径
     *
     * @param uri
     * @param selection
     */
    private String getImagePath(Uri uri, String selection) {
        String path = null;
        Cursor cursor = getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }

        return path;
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (holder == null) {
            Log.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
        }
        if (!hasSurface) {
            hasSurface = true;
            initCodeCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }


    /**
     * A valid barcode has been found, so give an indication of success and
     * pass the result on.
     *
     * @param rawResult   The contents of the barcode.
     * @param barcode     The bitmap drawn over the viewfinder.
     * @param scaleFactor
     */
    public void handleDecode(com.google.zxing.Result rawResult, Bitmap barcode, float scaleFactor) {
        if (captureLifecycle != null) {
            captureLifecycle.onActivity();
        }
        lastResult = rawResult;

        viewfinderView.drawResultBitmap(barcode);
        if (beepManager != null) {
            beepManager.playBeepSoundAndVibrate();
        }
        if (rawResult != null) {
            Message m = mHandler.obtainMessage();
            m.what = PARSE_BARCODE_SUC;
            m.obj = ResultParser.parseResult(rawResult).toString();
            mHandler.sendMessage(m);
        } else {
            Message m = mHandler.obtainMessage();
            m.what = PARSE_BARCODE_FAIL;
            mHandler.sendMessage(m);
        }
    }

    /**
     * The restart happens on the decode handler after the delay, but the status view is reset at
     * once, so lastResult is cleared even when no handler exists.
     */
    public void restartPreviewAfterDelay(long delayMS) {
        if (handler != null) {
            handler.sendEmptyMessageDelayed(R.id.restart_preview, delayMS);
        }
        resetStatusView();
    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    public Handler getHandler() {
        return handler;
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    private void resetStatusView() {
        viewfinderView.setVisibility(View.VISIBLE);
        lastResult = null;
    }

    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }


    /**
     * A null holder is a programming error and throws; an already-open driver means a repeated
     * surface callback and is ignored. The decode handler is created only once per start, and any
     * result stored before it existed is sent right after. Camera errors open a dialog that ends
     * the screen.
     */
    private void initCodeCamera(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        if (cameraManager.isOpen()) {
            Log.w(TAG, "initPdfCameraParam() while already open -- late SurfaceView callback?");
            return;
        }
        try {
            cameraManager.openDriver(surfaceHolder);
            if (handler == null) {
                handler = new ScanDecodeHandler(this, decodeFormats, decodeHints, characterSet, cameraManager);
            }
            decodeOrStoreSavedBitmap(null, null);
        } catch (IOException ioe) {
            Log.w(TAG, ioe);
            displayFrameworkBugMessageAndExit();
        } catch (RuntimeException e) {
            Log.w(TAG, "Unexpected error initializing camera", e);
            displayFrameworkBugMessageAndExit();
        }
    }

    /**
     * With no handler yet, the result is kept for later. With a handler, a new result replaces the
     * stored one and the stored result is sent once as decode_succeeded, then cleared. The call
     * from initCodeCamera passes null, so it only sends what was stored before.
     */
    private void decodeOrStoreSavedBitmap(Bitmap bitmap, com.google.zxing.Result result) {
        if (handler == null) {
            savedResultToShow = result;
        } else {
            if (result != null) {
                savedResultToShow = result;
            }
            if (savedResultToShow != null) {
                Message message = Message.obtain(handler, R.id.decode_succeeded, savedResultToShow);
                handler.sendMessage(message);
            }
            savedResultToShow = null;
        }
    }

    private void displayFrameworkBugMessageAndExit() {
        // The same ScanHelper type handles both the OK button and cancelling, so either way of
        // dismissing the dialog is treated the same.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.msg_camera_framework_bug));
        builder.setPositiveButton(R.string.button_ok, new ScanHelper(this));
        builder.setOnCancelListener(new ScanHelper(this));
        builder.show();
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.capture_scan_photo) {
//            打开手机中的相册
            Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT); // "android.intent.action.GET_CONTENT"
            String wantType = "image/*";
            innerIntent.setType(wantType);
            // 回调处理，这个请求码用来识别调用结果
            startActivityForResult(Intent.createChooser(innerIntent, "\u9009\u62e9\u4e8c\u7ef4\u7801\u56fe\u7247"), REQUEST_CODE);

        } else if (id == R.id.capture_flashlight) {
            // The icon and the torch change together, and isFlashlightOpen records the new state
            // for the next tap.
            if (isFlashlightOpen) {
                flashlightImage.setImageResource(R.drawable.scan_flashlight_normal);
                cameraManager.setTorch(false);
                isFlashlightOpen = false;
            } else {
                flashlightImage.setImageResource(R.drawable.scan_flashlight_pressed);
                cameraManager.setTorch(true);
                isFlashlightOpen = true;
            }
        } else if (id == R.id.capture_button_cancel) {
            // Returns the launch Intent with RESULT_CANCELED and no "scan_result" extra.
            setResult(RESULT_CANCELED, getIntent());
            finish();
        }
    }


    /**
     * Opens the default camera and sets rotation parameters from the screen configuration.
     * setCameraDisplayOrientation then replaces the display orientation using the window rotation.
     * Picture and preview sizes are chosen to match the GridSurfaceView's current size, which must
     * already be laid out. Capture is allowed only after the preview has started. If setting the
     * preview display fails, the camera is released.
     */
    private void startPdfPreview(SurfaceHolder holder) {

        camera = Camera.open();
        try {
            camera.setPreviewDisplay(holder);

            Parameters param = camera.getParameters();
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                param.set("orientation", "portrait");
                camera.setDisplayOrientation(90);
                param.setRotation(90);
            } else {
                param.set("orientation", "landscape");
                camera.setDisplayOrientation(0);
                param.setRotation(0);
            }
            setCameraDisplayOrientation(camera);
            param.setPictureFormat(ImageFormat.JPEG);
            param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

            Camera.Size s = findClosestSize(param.getSupportedPictureSizes(), pdfSurfaceView.getWidth(), pdfSurfaceView.getHeight());
            param.setPictureSize(s.width, s.height);
            s = findClosestSize(param.getSupportedPreviewSizes(), pdfSurfaceView.getWidth(), pdfSurfaceView.getHeight());
            param.setPreviewSize(s.width, s.height);
            camera.setParameters(param);
            camera.cancelAutoFocus();
            camera.startPreview();
            safeToTakePicture = true;
        } catch (IOException e) {
            e.printStackTrace();
            camera.release();
        }

    }

    //是否自动结束
    boolean finishAfterSave = false;

    /**
     * Depends on the layout already being set, because findPdfViews looks views up; StoragePaths
     * supplies the cache folder used by single-shot saves.
     */
    private void initData() {
        //初始化PDF扫描folderPath
        folderPath = getIntent().getStringExtra("folder_path");

        findPdfViews();
        appContext = this;
        scanCacheConfig = new StoragePaths(this);

        //拍照存储
        photoFile = new File(getExternalFilesDir("img"), "scan.jpg");
    }

    /**
     * Registers the surface callback only until the surface has been created once; after that the
     * callback stays on the holder, so a surface recreated after a resume reopens the camera
     * through surfaceCreated.
     */
    private void startPdfScanning() {
        finishAfterSave = false;

        SurfaceHolder holder = pdfSurfaceView.getHolder();
        surfaceholder = holder;

        if (!pdfSurfaceReady) {
            holder.setFixedSize(176, 155);
            surfaceholder.setKeepScreenOn(true);
            surfaceholder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            surfaceholder.addCallback(pdfSurfaceHolderCallback);
        }

    }

    /**
     * The callback is removed only while the surface was never created, to match startPdfScanning.
     * The camera is stopped, released and nulled so the flash and capture handlers see that it is
     * gone.
     */
    private void stopPdfPreview() {
        hideView.setVisibility(View.GONE);
        if (!pdfSurfaceReady && surfaceholder != null) {
            surfaceholder.removeCallback(pdfSurfaceHolderCallback);
        }
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Same release as stopPdfPreview but with errors caught, since onDestroy may run when the
     * camera is already in a failed state.
     */
    private void releaseCamera() {
        try {
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void findPdfViews() {

        surfaceParent = (FrameLayout) findViewById(R.id.paper_scanner_surfaceview_parent);
        pdfSurfaceView = (GridSurfaceView) findViewById(R.id.paper_scanner_surfaceview);
        lightModeParent = (LinearLayout) findViewById(R.id.light_mode_parent);
        hideView = (View) findViewById(R.id.hide_view);

        captureParent = (FrameLayout) findViewById(R.id.paper_scanner_capture);
        singleRadio = (RadioButton) findViewById(R.id.paper_scanner_single);
        multiShowImage = (MultiShowImageView) findViewById(R.id.paper_scanner_multi_show_img);
        gridImage = (ImageView) findViewById(R.id.paper_scanner_grid_img);
        lightImage = (ImageView) findViewById(R.id.paper_scanner_light_img);
        multiShowCount = (TextView) findViewById(R.id.paper_scanner_multi_show_count);
        multiRadio = (RadioButton) findViewById(R.id.paper_scanner_multi);
        lightAutoText = (TextView) findViewById(R.id.light_auto);
        lightOpenText = (TextView) findViewById(R.id.light_open);
        lightCloseText = (TextView) findViewById(R.id.light_close);
        lightAlwaysText = (TextView) findViewById(R.id.light_always);

        // The badge is attached to the count view that the multi-mode save updates.
        CountBadge.create(this).attach(multiShowCount);

        // While a save is running this view covers the controls, so taps reach it and only get a
        // wait toast instead of starting another action.
        hideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToastUtils.showToast(getApplicationContext(), "\u8bf7\u7a0d\u540e\uff0c\u6b63\u5728\u4fdd\u5b58\u56fe\u7247");
            }

        });
    }


    private Camera.Size findBestPictureSize(List<Camera.Size> list) {
        Camera.Size myCameraSize = null;
        Camera.Size myCameraSize_1 = null;
        Camera.Size myCameraSize_2 = null;
        Camera.Size myCameraSize_3 = null;
        for (Camera.Size size : list) {
            if (size.width == 4032 && size.height == 3024) {
                myCameraSize = size;
            }
            if (size.width == 2048 && size.height == 1536) {
                myCameraSize_1 = size;
            }
            if (size.width == 1280 && size.height == 960) {
                myCameraSize_2 = size;
            }
            if (size.width == 640 && size.height == 480) {
                myCameraSize_3 = size;
            }
        }
        if (myCameraSize != null) return myCameraSize;
        else if (myCameraSize_1 != null) return myCameraSize_1;
        else if (myCameraSize_2 != null) return myCameraSize_2;
        else if (myCameraSize_3 != null) return myCameraSize_3;
        else return list.get(list.size() >> 2);
    }

    /**
     * Compares the target height/width with each size's width/height, because camera sizes are
     * listed in landscape while the view is usually portrait. The first pass keeps sizes within
     * 0.1 of that ratio and picks the height closest to the view's height; if none qualify, the
     * second pass ignores the ratio. For a 1080x1920 view (ratio 1.78), both 1920x1080 and
     * 1280x720 pass, and their heights differ from 1920 by 840 and 1200, so 1920x1080 wins. Ties
     * keep the earlier size, and an empty list gives null.
     */
    private static Camera.Size findClosestSize(List<Camera.Size> objects, int sourceWidth, int sourceHeight) {
        double curRatio;
        double targetRatio = (double) sourceHeight / (double) sourceWidth;
        double minDiff = Double.MAX_VALUE;
        Camera.Size closestSize = null;
        for (Camera.Size size : objects) {
            curRatio = (double) size.width / (double) size.height;
            if ((Math.abs(curRatio - targetRatio) <= 0.1d) && (Math.abs(size.height - sourceHeight) < minDiff)) {
                closestSize = size;
                minDiff = Math.abs(size.height - sourceHeight);
            }
        }
        if (closestSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : objects) {
                if (Math.abs(size.height - sourceHeight) < minDiff) {
                    closestSize = size;
                    minDiff = Math.abs(size.height - sourceHeight);
                }
            }
        }
        return closestSize;
    }

    private void setDisplayOrientation(Camera camera, int angle) {
        Method downPolymorphic;
        try {
            downPolymorphic = camera.getClass().getMethod("setDisplayOrientation", new Class[]{Integer.TYPE});
            if (downPolymorphic != null)
                downPolymorphic.invoke(camera, new Object[]{Integer.valueOf(angle)});
        } catch (Exception e) {
            e.printStackTrace();
            DevLog.log("Came_e", "\u56fe\u50cf\u51fa\u9519");
        }
    }

    /**
     * Camera info is read for camera id 0, the value of CAMERA_FACING_BACK. A back camera mounted
     * at 90 degrees on a window at ROTATION_0 gives (90 - 0 + 360) % 360 = 90. A front camera adds
     * the angles and mirrors the sum, so 270 + 0 gives (360 - 270) % 360 = 90.
     */
    public void setCameraDisplayOrientation(android.hardware.Camera camera) {
        int degrees;

        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK, info);

        //获取当前窗口的旋转角度
        int rotation = getWindowManager().getDefaultDisplay().getRotation();

        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
        }

        //设置图像的翻转角度，保证图像的“上方向”和人眼看到的方向是一致的
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }

    /**
     * Drives the photo preview from the surface's life: creation marks the surface ready and opens
     * the camera, and destruction only stops the preview. Releasing the camera is left to
     * stopPdfPreview.
     */
    private SurfaceHolder.Callback pdfSurfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (!pdfSurfaceReady) {
                pdfSurfaceReady = true;
            }
            startPdfPreview(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Each size or format change runs one autofocus; only a successful focus applies the
            // parameters again and restarts the preview through initPdfCameraParam.
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean b, Camera camera) {
                    if (!b) return;
                    initPdfCameraParam();
                    camera.cancelAutoFocus();
                }
            });
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (camera != null) {
                camera.stopPreview();
            }
        }
    };

    Parameters parameters;

    //    初始化摄像属性
    private void initPdfCameraParam() {
        parameters = camera.getParameters();
        camera.setParameters(parameters);
        camera.cancelAutoFocus();
        camera.startPreview();
        safeToTakePicture = true;
    }

    /**
     * Guards takePicture: cleared as soon as a shot starts and set again only when the preview
     * restarts, so a second tap cannot call takePicture while a capture is running.
     */
    private boolean safeToTakePicture = false;

    /**
     * Switches to AUTO focus for one focus pass started by a tap on the preview. After a
     * successful focus, continuous-picture focus is restored, except on one device model, which
     * stays in AUTO. A failed focus leaves the camera in AUTO.
     */
    private void doAutoFocus() {
        parameters = camera.getParameters();
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        camera.setParameters(parameters);
        camera.cancelAutoFocus();
        camera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean b, Camera camera) {
                if (b) {
                    camera.cancelAutoFocus();
                    if (!Build.MODEL.equals("KORIDY H30")) {
                        parameters = camera.getParameters();
                        parameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                        camera.setParameters(parameters);
                    } else {
                        parameters = camera.getParameters();
                        parameters.setFocusMode(Parameters.FOCUS_MODE_AUTO);
                        camera.setParameters(parameters);
                    }
                }
            }
        });
    }

    public void onAutoFocusClick(View view) {
        doAutoFocus();
    }

    /**
     * The icon is chosen from the state before the toggle, so it shows what the grid will look
     * like after this tap.
     */
    public void onGridClick(View view) {
        if (pdfSurfaceView.isShowGridLine()) {
            gridImage.setImageResource(R.mipmap.icon_paper_scanner_grid);
        } else {
            gridImage.setImageResource(R.mipmap.icon_paper_scanner_grid_checked);
        }
        pdfSurfaceView.setShowGridLine(!pdfSurfaceView.isShowGridLine());
    }

    private boolean flashOn = false;

    /**
     * Opening the light panel applies auto flash right away; closing it hides the panel and forces
     * the flash off, so the panel and the camera agree.
     */
    public void onLightToggleClick(View view) {
        if (flashOn) {      //关闭闪光灯
            lightModeParent.setVisibility(View.GONE);
            lightImage.setImageResource(R.mipmap.icon_paper_scanner_light);
            turnOffFlash();
        } else {
            lightModeParent.setVisibility(View.VISIBLE);
            lightImage.setImageResource(R.mipmap.icon_paper_scanner_light_checked);
            onLightAutoClick(null);
        }
        flashOn = !flashOn;
    }

    //开启闪光灯
    public void turnOnFlash() {
        if (camera != null) {
            try {
                Parameters parameters = camera.getParameters();
                parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //关闭闪光灯
    public void turnOffFlash() {
        if (camera != null) {
            try {
                Parameters parameters = camera.getParameters();
                parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns with no effect while no photo camera is open. onFinishClick also calls this with a
     * null view to take a shot when finishing with no pages.
     */
    public void onCaptureClick(View view) {
        Camera c = camera;
        if (c == null) return;
        if (safeToTakePicture) {
            c.takePicture(null, null, new TakePictureCallback());
            safeToTakePicture = false;
            // pendingCount counts only multi-mode shots whose save has not finished yet. It is
            // decremented in onPostExecute when the save finishes, whether or not it succeeded.
            // Single mode leaves it unchanged.
            pendingCount = singleMode ? pendingCount : (pendingCount + 1);
        }
    }

    /**
     * Highlights the auto option and sets auto flash; a camera that rejects the mode leaves the
     * highlight changed without the setting.
     */
    public void onLightAutoClick(View v) {
        highlightLightMode(0);

        if (camera != null) {
            try {
                Parameters parameters = camera.getParameters();
                parameters.setFlashMode(Parameters.FLASH_MODE_AUTO);
                camera.setParameters(parameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Flash fires on each shot, which is different from the torch used by the always-on option.
     */
    public void onLightOpenClick(View v) {
        highlightLightMode(1);
        if (camera != null) {
            try {
                Parameters parameters = camera.getParameters();
                parameters.setFlashMode(Parameters.FLASH_MODE_ON);
                camera.setParameters(parameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onLightCloseClick(View v) {
        highlightLightMode(2);
        turnOffFlash();

    }

    public void onLightAlwaysClick(View v) {
        highlightLightMode(3);
        turnOnFlash();
    }

    /***
     * 0自动  1开启 2关闭 3常亮
     *
     * @param mode
     */

    private void highlightLightMode(int mode) {
        lightAutoText.setBackground(ContextCompat.getDrawable(this, R.color.hide_50p));
        lightOpenText.setBackground(ContextCompat.getDrawable(this, R.color.hide_50p));
        lightCloseText.setBackground(ContextCompat.getDrawable(this, R.color.hide_50p));
        lightAlwaysText.setBackground(ContextCompat.getDrawable(this, R.color.hide_50p));

        switch (mode) {
            case 0:
                lightAutoText.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_light_text_select));
                break;
            case 1:
                lightOpenText.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_light_text_select));
                break;
            case 2:
                lightCloseText.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_light_text_select));
                break;
            case 3:
                lightAlwaysText.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_light_text_select));
                break;
            default:
                break;
        }
    }

    /**
     * Shows the multi-shot panel; counts and pages from earlier multi-shot work are kept.
     */
    public void onMultiClick(View v) {
        singleMode = false;
        multiRadio.setChecked(true);
        multiOperationParent.setVisibility(View.VISIBLE);

    }

    /**
     * Clears the saved count and puts the placeholder back on the thumbnail, so the badge does not
     * show multi-shot work while in single mode.
     */
    public void onSingleClick(View v) {
        multiOperationParent.setVisibility(View.INVISIBLE);

        if (savedCount > 0) {
            savedCount = 0;
            multiShowImage.setImageDrawable(getResources().getDrawable(R.drawable.bg_scan_pic_border));
            multiShowCount.setVisibility(View.GONE);
        }

        singleMode = true;
        singleRadio.setChecked(true);
    }

    /**
     * The page list screen gets the folder and the current pages and returns the edited list under
     * "pages" to onActivityResult with pageListRequestCode.
     */
    private void openPageList() {
        Intent intent = new Intent(appContext, PageListActivity.class);
        intent.putExtra("folder_path", folderPath);
        intent.putExtra("pages", pages);
        startActivityForResult(intent, pageListRequestCode);
    }

    private StoragePaths scanCacheConfig;


    private class TakePictureCallback implements Camera.PictureCallback {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // The JPEG is decoded on the main thread so the save task can work on a Bitmap; empty
            // data is ignored, and in that case the preview is not restarted and capture stays
            // blocked.
            if (data != null && data.length > 0) {
                Camera.CameraInfo camInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, camInfo);
                DevLog.log("scanPic orientation:++++++++++++", "" + camInfo.orientation);
                final Bitmap origBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                DevLog.log("scanPic height:++++++++++++", "" + origBitmap.getHeight());
                AsyncTask<Integer, Integer, String> task = new AsyncTask<Integer, Integer, String>() {
                    File savedFile;

                    @Override
                    protected String doInBackground(Integer... params) {
                        String pageResultPath = "";

                        String scanPicPath;

                        if (singleMode) {
                            scanPicPath = scanCacheConfig.getScanImageCacheSavePath() + System.currentTimeMillis() + ".jpg";
                        } else {
                            if (folderPath.equals("")) {
                                folderPath = SessionManager.getInstance(getApplication()).getCurrentSession().getDirPath();
                            }
                            scanPicPath = folderPath + System.currentTimeMillis() + ".jpg";


                            Bitmap processBitmap = null;
                            switch (params[0]) {
                                case 1:
                                    processBitmap = BitmapUtils.toGray(origBitmap);
                                    break;
                                case 2:
                                    processBitmap = BitmapUtils.toBlackWhite(origBitmap, -1);
                                    break;
                                case 3:
                                    processBitmap = BitmapUtils.toBrightness(origBitmap, 50);
                                    break;
                                case 4:
                                    processBitmap = BitmapUtils.toSharpen(origBitmap);
                                    processBitmap = BitmapUtils.toBrightness(processBitmap, 50);
                                    break;
                                case 0:
                                default:
                                    processBitmap = origBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                    break;
                            }
                            File pageResultFile = BitmapUtils.saveCompressBitmap(processBitmap, folderPath + System.currentTimeMillis() + ".jpg");
                            if (pageResultFile != null) {
                                pageResultPath = pageResultFile.getAbsolutePath();
                            }
                        }

                        DevLog.log("scanPicPath:++++++++++++", scanPicPath);
                        savedFile = BitmapUtils.saveCompressBitmap(origBitmap, scanPicPath);
                        return pageResultPath;

                    }

                    @Override
                    protected void onPostExecute(String pageResultPath) {
                        if (singleMode) {
                            Intent intent1 = new Intent(appContext, PageEditActivity.class);
                            if (savedFile != null) {
                                PageResult pageResult = new PageResult();
                                pageResult.setImagePath(savedFile.getAbsolutePath());
                                intent1.putExtra("page", pageResult);
                                appContext.startActivity(intent1);
                            } else {
                                ToastUtils.showToast(getApplicationContext(), "\u56fe\u7247\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
                            }
                        } else {
                            pendingCount--;
                            if (savedFile != null) {
                                savedCount++;
                                PageResult pageResult = new PageResult();
                                if (pageResultPath != null && pageResultPath.length() > 0) {
                                    pageResult.setPageResultPath(pageResultPath);
                                }
                                pageResult.setImagePath(savedFile.getAbsolutePath());
                                pages.add(pageResult);

                                multiShowCount.setText(savedCount + "");
                                multiShowCount.setVisibility(View.VISIBLE);
                                multiShowImage.setVisibility(View.VISIBLE);
                                multiShowImage.setImageBitmap(BitmapUtils.getImageThumbnail(savedFile.getAbsolutePath(), multiShowImage.getWidth(), multiShowImage.getHeight()));

                            } else {
                                ToastUtils.showToast(getApplicationContext(), "\u56fe\u7247\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
                            }
                            // The activity posts the pages and closes only after the user has
                            // pressed finish and every outstanding save has completed. A
                            // failed save also decrements pendingCount.
                            if (pendingCount == 0 && finishAfterSave) {
                                EventBus.getDefault().post(pages);
                                PaperScannerActivity2.this.finish();
                            }
                        }

                    }
                };
                // takePicture stops the preview. In single mode it stays stopped and the overlay
                // blocks input while the editor is prepared; in multi mode the preview restarts at
                // once, so the user can shoot again while earlier saves are still running.
                if (singleMode) {
                    ToastUtils.showToast(appContext, "\u8bf7\u7a0d\u540e");
                    hideView.setVisibility(View.VISIBLE);
                } else {
                    camera.startPreview();
                    safeToTakePicture = true;
                }
                // The thread pool lets saves run side by side instead of one after another. The
                // style is passed at capture time, so changing it later does not affect this shot.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedStyle);
            }
        }
    }

    /**
     * In multi mode the finish request is recorded first. With saves pending, the overlay waits
     * and the last onPostExecute posts and closes. With nothing saved, one shot is taken, and its
     * save then posts and closes. Otherwise the pages are posted and the screen closes now. If
     * that shot cannot start because capture is blocked, the screen stays open with the flag set.
     */
    public void onFinishClick(View v) {
        if (singleMode) {
            ToastUtils.showToast(this, "\u5f53\u524d\u4e3a\u5355\u5f20\u6a21\u5f0f,\u8bf7\u62cd\u6444");
        } else {
            finishAfterSave = true;
            multiOperationParent.setVisibility(View.INVISIBLE);
            if (pendingCount > 0) {
                ToastUtils.showToast(this, "\u8bf7\u7a0d\u540e");
                hideView.setVisibility(View.VISIBLE);
            } else if (savedCount == 0) {
                onCaptureClick(null);
            } else {
                EventBus.getDefault().post(pages);
                PaperScannerActivity2.this.finish();
            }

        }

    }

    /**
     * The dialog reports -1 when no style was chosen, which leaves the style as it was; any other
     * value must be a valid index into photoStyleValues.
     */
    public void onStyleClick(final View clickedView) {
        PaperStyleDialog dialog = (PaperStyleDialog) PaperStyleDialog.create(this).setClickedView(clickedView).setOffsetY(10);

        dialog.setOnPaperStyleChangeListener(new PaperStyleDialog.OnPaperStyleChangeListener() {
            @Override
            public void onPaperStyleChanged(int mode) {
                if (mode == -1) {
                    return;
                }
                selectedStyle = mode;
                multiStyleText.setText(photoStyleValues[mode]);
            }
        });
        dialog.show();
    }

    /**
     * Any ArrayList of PageResult posted on the default EventBus closes this screen, including the
     * list this activity posts itself when finishing; the isFinishing check avoids a second finish
     * call.
     */
    @Subscribe
    public void onPagesEvent(ArrayList<PageResult> pd) {
        if (!PaperScannerActivity2.this.isFinishing()) {
            this.finish();
        }
    }

    /**
     * Set by the photo surface's first creation and cleared by initScanMode; while it is false,
     * the photo callback is registered on start and removed on stop.
     */
    private boolean pdfSurfaceReady = false;
    /**
     * 0 for barcode mode, 1 for photo mode; onResume uses it to restart the right camera.
     */
    private int mode = 0;


    File photoFile;
}
