/*
 * Base activity for reader screens. It makes the window full-screen with no title bar and, on API
 * 28 and later, lets layout extend into display cutouts along the short edges. On each resume it
 * calls readClipboard while the static refreshOnResume flag is set. Toasts default to a long
 * duration and are shown through ToastUtils.
 */
package com.bravizo.reader.core;

import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.bravizo.doc88lib.BaseActivity;
import com.bravizo.doc88lib.util.ToastUtils;

public class BaseReaderActivity extends BaseActivity {
    /**
     * 标注正则公式
     */
    public static final String markupPattern = "(即可看到文辑:《)(.*?)(》,)(.*?)(###)(.*?)(###)";
    /**
     * 从resume接口回来是否需要刷新剪切板
     */
    public static boolean refreshOnResume = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is attached, so this runs ahead of
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is static, so switching it off affects every instance of this activity and its
        // subclasses until it is set again.
        if (refreshOnResume) {
            readClipboard();
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    /**
     * Does nothing here, so the resume-time refresh has no effect unless a subclass overrides
     * this.
     */
    @Override
    public void readClipboard() {

    }

    //重写showToast方法
    @Override
    public void showToast(String msg) {
        showToast(msg, Toast.LENGTH_LONG);
    }
    @Override
    public void showToast(String msg, int duration) {
        ToastUtils.showToast(this, msg, duration);
    }

}
