/*
 * A fragment base that mounts two full-size placeholder overlays, one for a lost connection and
 * one for no data, into the view group with id placeholder_parent, then switches them on and off.
 * onCreateView fills disconnectView, noDataView and noDataButton, and the show and hide methods
 * read them; most return early while these are null, so calls made before onCreateView or without
 * placeholder_parent do nothing. Retry clicks check network availability first and either call
 * back or toast a network error. Toasts are dropped once the fragment is detached or its activity
 * is finishing.
 */
package com.bravizo.lib.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.bravizo.doc88lib.BaseActivity;
import com.bravizo.doc88lib.BaseFragment;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.doc88lib.util.CommonUtils;
import com.bravizo.doc88lib.util.ScreenUtils;
import com.bravizo.lib.R;
import com.bravizo.lib.application.Doc88Application;

public class PlaceholderFragment extends BaseFragment {

    /**
     * Holds the view returned by onCreateView and is passed to inflateNoDataLayout when a custom
     * no-data layout is requested.
     */
    private ViewGroup rootView;
    /**
     * Null until onCreateView finds placeholder_parent; the null checks in the show and hide
     * methods rely on that.
     */
    public View disconnectView;
    public View noDataView;
    /**
     * Looked up on the whole root view rather than inside noDataView.
     */
    private Button noDataButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container itself is used as the root: it is searched for placeholder_parent and the
        // status bar and then returned, with no layout inflated for it.
        ViewGroup view = container;
        ViewGroup placeholderParent = (ViewGroup) view.findViewById(R.id.placeholder_parent);
        if (placeholderParent != null) {
            // Both overlays are inflated without a parent so that addView can give them
            // FrameLayout params that fill placeholder_parent; noDataView is added second, so it
            // is drawn above disconnectView.
            disconnectView = inflater.inflate(R.layout.placehodler_disconnect_internet, null);
            placeholderParent.addView(disconnectView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            noDataView = inflater.inflate(R.layout.placehodler_no_data, null);
            placeholderParent.addView(noDataView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            noDataButton = (Button) view.findViewById(R.id.no_data_framelayout_btn);
        }
        rootView = view;
        // The status bar spacer is resized to the application's reported status bar height so
        // content below it is not covered.
        View statusBar = view.findViewById(R.id.status_bar);
        if (statusBar != null) {
            ViewGroup.LayoutParams statusBarParams = statusBar.getLayoutParams();
            statusBarParams.height = Doc88Application.getStatusBarHeight();
            statusBar.setLayoutParams(statusBarParams);
        }

        // 适配刘海屏
        if (isAdded()){
            if (ScreenUtils.hasNotchScreen(getActivity())) {
                if (rootView.findViewById(R.id.liuhai_top_bar) != null){
                    rootView.findViewById(R.id.liuhai_top_bar).setVisibility(View.VISIBLE);
                }
            }
        }

        return rootView;
    }

    /**
     * Passes a null view, so the lookup goes straight to the activity's hierarchy.
     */
    public <T extends View> T findViewSafely(Activity activity, int resId){
        return findViewSafely(activity, null, resId);
    }

    /**
     * Searches the given view first and falls back to the activity; the result is null when
     * neither contains resId, and T is taken from the caller's assignment without a check.
     */
    public <T extends View> T findViewSafely(Activity activity, View view, int resId){
        if(view != null){
            T v = view.findViewById(resId);
            if(v != null){
                return v;
            }
        }
        return activity.findViewById(resId);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void hideSoftInputView() {
        // A detached fragment has no activity, so nothing is done.
        if (getActivity() == null)
            return ;
        InputMethodManager manager = ((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE));
        if (manager != null) {
            if (getActivity().getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
                // HIDE_NOT_ALWAYS leaves the keyboard open if the user forced it open explicitly.
                if (getActivity().getCurrentFocus() != null)
                    manager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    @Override
    public void hidePlaceholders() {
        // Both overlays are set together in onCreateView, so a null disconnectView means there is
        // nothing to hide.
        if(disconnectView == null)
            return;
        if (disconnectView.getVisibility() == View.VISIBLE) {
            disconnectView.setVisibility(View.GONE);
        }
        if(noDataView == null)
            return;
        if (noDataView.getVisibility() == View.VISIBLE) {
            noDataView.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps the no-data overlay for the disconnect overlay; each call replaces the click listener,
     * so only the latest callback is used.
     */
    public void showDisconnectView(final ReconnectCallback reconnectCallback){
        if (noDataView.getVisibility() == View.VISIBLE) {
            noDataView.setVisibility(View.GONE);
        }
        disconnectView.setVisibility(View.VISIBLE);
        disconnectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getContext is null after the fragment is detached, and a late click is then
                // ignored.
                if(getContext() == null)
                    return;
                // When the network is back, the overlay is hidden before onRetry so the callback
                // can show new content or another placeholder.
                if(CommonUtils.isNetworkAvailable(getContext())){
                    disconnectView.setVisibility(View.GONE);
                    reconnectCallback.onRetry();
                } else {
                    if (isAdded()) {
                        PlaceholderFragment.this.showToast(PlaceholderFragment.this.getString(R.string.network_error));
                    }
                }
            }
        });
    }

    /**
     * Unlike showNoDataLayout, this makes no isAdded check and keeps whatever content noDataView
     * already has.
     */
    @Override
    public void showNoData() {
        if(disconnectView == null)
            return;
        if (disconnectView.getVisibility() == View.VISIBLE) {
            disconnectView.setVisibility(View.GONE);
        }
        if(noDataView == null)
            return;
        noDataView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showNoDataLayout(int resId) {
        if (!isAdded()) return;
        if (disconnectView == null || noDataView == null){
            return;
        }
        // Runs before the overlays are switched, so noDataView becomes visible with the requested
        // layout.
        inflateNoDataLayout(rootView, resId);
        if (disconnectView.getVisibility() == View.VISIBLE) {
            disconnectView.setVisibility(View.GONE);
        }
        noDataView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showNoDataMessage(CharSequence text) {
        if (disconnectView == null || noDataView == null)
            return;
        if (disconnectView.getVisibility() == View.VISIBLE) {
            disconnectView.setVisibility(View.GONE);
        }
        noDataView.setVisibility(View.VISIBLE);
        // The message view is found inside noDataView; when it is absent the overlay is still
        // shown, but no text is set.
        TextView noDataMessageText = noDataView.findViewById(R.id.no_data_framelayout_message);
        if (noDataMessageText == null)
            return;
        noDataMessageText.setText(text);
        // LinkMovementMethod makes links in the text respond to taps.
        noDataMessageText.setMovementMethod(LinkMovementMethod.getInstance());
        noDataView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets touch events go on to the overlay's normal handling instead
                // of consuming them.
                return false;
            }
        });
    }

    @Override
    public void showNoDataLayoutWithButton(int resId, String btnText, final BaseActivity.NoDataRetryListener retryListener) {
        if (!isAdded()){
            return;
        }
        if (disconnectView == null || noDataView == null)
            return;
        inflateNoDataLayout(rootView, resId);
        if (disconnectView.getVisibility() == View.VISIBLE) {
            disconnectView.setVisibility(View.GONE);
        }
        noDataView.setVisibility(View.VISIBLE);
        // This button is found inside noDataView, which may have been changed by
        // inflateNoDataLayout, not through the cached noDataButton.
        Button btn = (Button)noDataView.findViewById(R.id.no_data_personalindex_btn);
        btn.setVisibility(View.VISIBLE);
        btn.setText(btnText);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getContext() == null)
                    return;
                if(CommonUtils.isNetworkAvailable(getContext())){
                    retryListener.onRetry();
                } else if(isAdded()){
                    // Offline, the listener is not called and a toast reports the network error
                    // instead.
                    showToast(getString(R.string.network_error));
                }
            }
        });
    }

    @Override
    public void showNoDataButton(String btnText, final BaseActivity.NoDataRetryListener retryListener) {
        // Without noDataButton, neither the overlay nor the button is shown.
        if(noDataButton == null)
            return;
        // showNoData hides the disconnect overlay and reveals noDataView before the button is set
        // up.
        showNoData();
        noDataButton.setVisibility(View.VISIBLE);
        noDataButton.setText(btnText);
        noDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getContext() == null)
                    return;
                if(CommonUtils.isNetworkAvailable(getContext())){
                    retryListener.onRetry();
                } else {
                    if (isAdded()) {
                        showToast(getString(R.string.network_error));
                    }
                }
            }
        });
    }

    @Override
    public void showToast(String message) {
        // Short display is the default length.
        showToast(message, Toast.LENGTH_SHORT);
    }

    @Override
    public void showToast(String message, int length) {
        FragmentActivity activity = getActivity();
        // A toast is skipped when the fragment is detached or its activity is closing, so no toast
        // is shown with a finishing context.
        if(!isAdded() || activity == null || activity.isFinishing())
            return;
        ToastUtils.showToast(activity, message, length);
    }

    /**
     * Called from the disconnect overlay only after the network is available again.
     */
    public interface ReconnectCallback {
        void onRetry();
    }

    public interface RetryCallback {
        void onRetry();
    }

}
