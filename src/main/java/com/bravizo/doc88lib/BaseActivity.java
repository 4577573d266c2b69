/*
 * Base activity that, after every setContentView, stacks full-screen overlays on the content
 * frame: a tap-to-dismiss mask, a waiting spinner, and two placeholders for no network and no
 * data. Subclasses and their fragments switch these overlays through show and hide pairs. The mask
 * and spinner fade in and out over 300 ms, and showing one placeholder hides the other. Retry taps
 * on the placeholders check NetworkUtils before calling the supplied listener, and toast a network
 * error otherwise. It also pins the font scale by resetting the configuration in getResources,
 * registers receivers as not exported from API 33, and routes requestPermission to the all-files
 * permission dialog from PermissionUtils.
 */
package com.bravizo.doc88lib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.bravizo.doc88lib.util.NetworkUtils;
import com.bravizo.doc88lib.util.PermissionUtils;
import com.bravizo.doc88lib.util.StatusBarUtils;
import com.bravizo.doc88lib.util.ToastUtils;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

public class BaseActivity extends RxAppCompatActivity {

    // 匹配“即可看到文辑”提示文本的正则
    public static final String ALBUM_LINK_PATTERN = "(\u5373\u53ef\u770b\u5230\u6587\u8f91:\u300a)(.*?)(\u300b,)(.*?)(###)(.*?)(###)";

    public static boolean sEnabled = true;

    /**
     * The app's receivers take its own broadcasts (system broadcasts reach them too): from API 33
     * they are registered as not exported, which API 34 requires of a receiver of app broadcasts.
     * Fragments register through their activity, so theirs are covered as well.
     */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // The RECEIVER_NOT_EXPORTED constant exists only from API 33, so older releases take the
        // two-argument overload.
        if (Build.VERSION.SDK_INT >= 33) {
            return super.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        return super.registerReceiver(receiver, filter);
    }

    /**
     * Full-screen spinner overlay that initWaitingView creates hidden; BaseFragment reads it
     * through getWaitingView to check whether it is already shown.
     */
    protected View waitingView;

    public View getWaitingView() {
        return waitingView;
    }

    /**
     * Translucent full-screen layer added by initMaskView; a tap on it hides both itself and the
     * spinner.
     */
    private View maskView;

    /**
     * Both placeholders are null until setContentView runs initPlaceholders, so every placeholder
     * method needs that call first.
     */
    private View disconnectView;
    private View noDataView;
    /**
     * Button inside the no-data placeholder, made visible only by showNoDataButton.
     */
    private Button noDataButton;

    public BaseActivity() {

    }

    private List<Call> pendingCalls = new ArrayList<>();

    @Override
    protected void onCreate(
            @Nullable
            Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.transparencyBar(this);
        StatusBarUtils.setLightStatusBar(this,true);
    }

    /**
     * Each overlay is added with addContentView, and in the content frame a later child is drawn
     * above an earlier one, so this order stacks the mask lowest, then the spinner, then both
     * placeholders on top.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initMaskView();
        initWaitingView();
        initPlaceholders();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        initMaskView();
        initWaitingView();
        initPlaceholders();
    }

    /**
     * Both layouts are inflated without a parent so the MATCH_PARENT params given to
     * addContentView decide their size; noDataButton is looked up across the window only after the
     * no-data layout is attached.
     */
    private void initPlaceholders() {
        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        disconnectView = (View) inflater.inflate(R.layout.placehodler_disconnect_internet, null);
        this.addContentView(disconnectView, params);
        noDataView = (View) inflater.inflate(R.layout.placehodler_no_data, null);
        this.addContentView(noDataView, params);
        noDataButton = (Button)findViewById(R.id.no_data_framelayout_btn);
    }

    /**
     * Requires setContentView to have created both placeholders; hides whichever one is visible.
     */
    public void hidePlaceholders() {
        if (disconnectView.getVisibility() == View.VISIBLE)
            disconnectView.setVisibility(View.GONE);
        if (noDataView.getVisibility() == View.VISIBLE)
            noDataView.setVisibility(View.GONE);
    }

    public interface DisconnectRetryListener {
        void onRetry();
    }

    /**
     * Hides the no-data placeholder first so only one placeholder shows at a time.
     */
    public void showDisconnectView(final DisconnectRetryListener listener) {
        if (noDataView.getVisibility() == View.VISIBLE)
            noDataView.setVisibility(View.GONE);
        disconnectView.setVisibility(View.VISIBLE);

        //添加顶部距离
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) disconnectView.getLayoutParams();
        // The cast to FrameLayout.LayoutParams holds because addContentView placed the view in the
        // content frame; the top margin keeps the top bar uncovered.
        lp.topMargin = (int)(getResources().getDimension(R.dimen.top_bar_height));
        disconnectView.setLayoutParams(lp);

        disconnectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap while still offline only shows a toast; with a network the placeholder is
                // hidden before onRetry, so the listener is free to show another placeholder or
                // the content.
                if (NetworkUtils.isNetworkAvailable(BaseActivity.this)) {
                    disconnectView.setVisibility(View.GONE);
                    listener.onRetry();
                } else {
                    showToast(getString(R.string.network_error));
                }
            }
        });
        // Returning false leaves each touch to the normal path, so the click listener above still
        // fires.
        disconnectView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
    }

    /**
     * Fills the no-data placeholder with a fixed default message.
     */
    public void showNoData() {
        showNoDataMessage("咦～还没有数据呢～");
    }

    /**
     * The movement method lets clickable spans inside message respond to taps.
     */
    public void showNoDataMessage(CharSequence message) {
        if (disconnectView.getVisibility() == View.VISIBLE)
            disconnectView.setVisibility(View.GONE);
        noDataView.setVisibility(View.VISIBLE);

        TextView tvMessage = (TextView)noDataView.findViewById(R.id.no_data_framelayout_message);
        tvMessage.setText(message);
        tvMessage.setMovementMethod(LinkMovementMethod.getInstance());

        noDataView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });


    }

    /**
     * Works like showNoDataMessage but also replaces the placeholder image with imageResId.
     */
    public void showNoDataMessageWithImage(CharSequence message, int imageResId) {
        if (disconnectView.getVisibility() == View.VISIBLE)
            disconnectView.setVisibility(View.GONE);
        noDataView.setVisibility(View.VISIBLE);

        TextView tvMessage = (TextView)noDataView.findViewById(R.id.no_data_framelayout_message);
        ImageView ivImage = noDataView.findViewById(R.id.no_data_framelayout_image);


        tvMessage.setText(message);
        tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
        ivImage.setImageResource(imageResId);

        noDataView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });


    }

    public interface NoDataRetryListener {
        void onRetry();
    }

    /**
     * Only reveals and wires the button; the no-data placeholder itself must be made visible by
     * one of the showNoData methods.
     */
    public void showNoDataButton(String text, final NoDataRetryListener listener) {
        noDataButton.setVisibility(View.VISIBLE);
        noDataButton.setText(text);
        noDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkUtils.isNetworkAvailable(BaseActivity.this))
                    listener.onRetry();
                else
                    showToast(getString(R.string.network_error));
            }
        });
    }

    /**
     * Protected so subclasses can supply their own spinner; showWaiting reveals it only while it
     * is GONE, and both show and hide look for a dialog_waiting_progress child whose background is
     * an AnimationDrawable.
     */
    protected void initWaitingView() {
        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        waitingView =  (View) inflater.inflate(R.layout.dialog_waiting, null);
        waitingView.setVisibility(View.GONE);
        this.addContentView(waitingView, params);
    }

    /**
     * The mask starts GONE and gets the default click handler, so a tap on the dimmed area hides
     * the spinner and the mask.
     */
    private void initMaskView() {
        maskView = new View(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        maskView.setBackgroundResource(R.color.default_hide);
        maskView.setVisibility(View.GONE);

        this.addContentView(maskView, params);
        setMaskClickListener(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void readClipboard() {
        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData mClipData = cmb.getPrimaryClip();
        String content = "";
        if (mClipData != null) {
            ClipData.Item mItem = mClipData.getItemAt(0);
            if (mItem.getText() != null) {
                content = (mItem.getText()).toString();
            }
        }
    }

    public void showToast(String text) {
        showToast(text, Toast.LENGTH_SHORT);

    }

    /**
     * Skipped once the activity is finishing.
     */
    public void showToast(String text, int duration) {
        if (!isFinishing()) {
            ToastUtils.showToast(this,text,duration);
        }
    }


    /**
     * Returns the first child of the content frame, which is the layout passed to setContentView
     * because the overlays are added after it.
     */
    private static View getRootView(Activity context)
    {
        return ((ViewGroup)context.findViewById(android.R.id.content)).getChildAt(0);
    }



    /**
     * The wrapper always hides the spinner and the mask first, then calls clickListener if it is
     * not null; before setContentView the mask is null and the call does nothing.
     */
    public void setMaskClickListener(View.OnClickListener clickListener) {
        if (maskView != null) {
            maskView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideWaiting();
                    hideMask();

                    if (clickListener != null)
                        clickListener.onClick(view);
                }
            });
        }
    }

    /**
     * Acts only when the spinner is GONE, so repeated calls neither restart the frame animation
     * nor replay the 300 ms fade-in.
     */
    public void showWaiting() {
        if (waitingView != null) {
            if (waitingView.getVisibility() == View.GONE) {
                waitingView.setVisibility(View.VISIBLE);
                View progressBar = waitingView.findViewById(R.id.dialog_waiting_progress);
                if (progressBar != null) {
                    AnimationDrawable frameAnimation = (AnimationDrawable) progressBar.getBackground();
                    frameAnimation.start();
                    AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
                    alphaAnimation.setDuration(300);
                    waitingView.startAnimation(alphaAnimation);
                }
            }
        }
    }

    /**
     * Counts INVISIBLE as showing, and stays true during the hideWaiting fade-out because the view
     * turns GONE only when that animation ends.
     */
    public boolean isWaitingShowing() {
        return waitingView.getVisibility()!= View.GONE;
    }

    public void hideWaiting() {
        if (waitingView != null) {
            // The view stays VISIBLE for the 300 ms fade and becomes GONE in onAnimationEnd, so a
            // showWaiting call during the fade sees VISIBLE and does nothing.
            if (waitingView.getVisibility() == View.VISIBLE) {
                AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
                alphaAnimation.setDuration(300);
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The frame animation is stopped only after the fade, so the spinner keeps
                        // moving while it disappears.
                        View progressBar = waitingView.findViewById(R.id.dialog_waiting_progress);
                        if (progressBar != null) {
                            AnimationDrawable frameAnimation = (AnimationDrawable) progressBar.getBackground();
                            frameAnimation.stop();
                        }
                        waitingView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                waitingView.startAnimation(alphaAnimation);
            }
        }
    }

    /**
     * Fades the mask in over 300 ms only if it is GONE, so repeated calls have no further effect.
     */
    public void showMask() {
        if (maskView != null) {
            if (maskView.getVisibility() == View.GONE) {
                maskView.setVisibility(View.VISIBLE);
                AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
                alphaAnimation.setDuration(300);
                maskView.startAnimation(alphaAnimation);
            }
        }
    }

    /**
     * The mask stays VISIBLE, and keeps catching taps, until the 300 ms fade-out ends.
     */
    public void hideMask() {
        if (maskView != null) {
            if (maskView.getVisibility() == View.VISIBLE) {
                AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
                alphaAnimation.setDuration(300);
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}
                    @Override
                    public void onAnimationEnd(Animation animation) { maskView.setVisibility(View.GONE); }
                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                maskView.startAnimation(alphaAnimation);
            }
        }
    }

    /**
     * Only swaps the reference: the view is not added to the layout here, and it gets the
     * hide-on-tap handler only if setMaskClickListener is called afterwards.
     */
    public void setMaskView(View view) {
        maskView = view;
    }


    //这里过滤禁止应用跟随系统字体改变的bug
    @Override
    public Resources getResources() {//禁止app字体大小跟随系统字体大小调节
        // Runs on every getResources call; setToDefaults resets every field of a fresh
        // Configuration, fontScale becoming 1, and updateConfiguration applies it, so sp text
        // sizes ignore the system font setting.
        Resources resources = super.getResources();
        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        resources.updateConfiguration(configuration,resources.getDisplayMetrics());
        return resources;
    }

    /**
     * The shorter overloads pass null for whichever of permissionStr and listener is missing.
     */
    public boolean requestPermission() {
        return requestPermission(null, null);
    }

    public boolean requestPermission(String permissionStr) {
        return requestPermission(permissionStr, null);
    }

    public boolean requestPermission(PermissionUtils.DoRequestPermissionListener listener) {
        return requestPermission(null, listener);
    }


    /**
     * Returns true only when PermissionUtils reports that the all-files permission is needed,
     * after showing its dialog with permissionStr and listener; false tells the caller that no
     * dialog was shown.
     */
    public boolean requestPermission(String permissionStr, final PermissionUtils.DoRequestPermissionListener listener) {
        if(PermissionUtils.needsManageAllFilesPermission()){
            PermissionUtils.showManageAllFilesDialog(this,permissionStr, listener);
            return true;
        }
        return false;
    }

    /**
     * Empty hooks for subclasses to override; nothing in this class calls them.
     */
    public void onLoadStart() {

    }

    public void onLoadEnd() {

    }

    public void onRetryLoad() {

    }
}
