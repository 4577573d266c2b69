/*
 * Base fragment that adds no-network and no-data placeholders into the container it is given and
 * returns that container as its view, then shows and hides them much as BaseActivity does. The
 * no-data placeholder can be swapped for a custom layout, and every later no-data method then
 * works on that layout. The waiting spinner is not its own: showWaiting and hideWaiting forward to
 * the host when the host is a BaseActivity. Through CallTracker it keeps a list of okhttp calls
 * that cancelAll cancels together.
 */
package com.bravizo.doc88lib;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.bravizo.doc88lib.util.CommonUtils;
import com.bravizo.doc88lib.util.PermissionUtils;
import com.bravizo.doc88lib.util.ToastUtils;
import com.trello.rxlifecycle2.components.support.RxFragment;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

public class BaseFragment extends RxFragment implements CallTracker {

    /**
     * Calls recorded by addCall; cancelAll cancels them and then sets the list to null.
     */
    private List<Call> pendingCalls = new ArrayList<>();
    /**
     * Container from onCreateView, kept as the parent for custom no-data layouts.
     */
    private ViewGroup container;


    public interface NoDataRetryListener {
        void onRetry();
    }

    public interface DisconnectRetryListener {
        void onRetry();
    }


    public void showToast(String message) {
        showToast(message, Toast.LENGTH_SHORT);
    }

    /**
     * The toast shows only while the fragment is added and its activity exists and is not
     * finishing.
     */
    public void showToast(String message, int duration) {
        FragmentActivity activity = getActivity();
        if (isAdded() && activity != null && !activity.isFinishing())
            ToastUtils.showToast(activity,message, duration);
    }

    public View disconnectView;
    public View noDataView;

    private Button noDataButton;


    /**
     * Both placeholders go straight into the container passed in, which is also returned as the
     * fragment's view, so container must be non-null here; noDataButton is the first view with
     * that id found in it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        disconnectView = (View) inflater.inflate(R.layout.placehodler_disconnect_internet, null);
        container.addView(disconnectView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        noDataView = (View) inflater.inflate(R.layout.placehodler_no_data, null);
        container.addView(noDataView,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        noDataButton = (Button)container.findViewById(R.id.no_data_framelayout_btn);
        this.container = container;
        return container;
    }


    public void hidePlaceholders() {
        if (disconnectView.getVisibility() == View.VISIBLE)
            disconnectView.setVisibility(View.GONE);
        if (noDataView.getVisibility() == View.VISIBLE)
            noDataView.setVisibility(View.GONE);
    }

    /**
     * Hides the no-data placeholder first; a tap retries only when CommonUtils reports a network,
     * and hides this view before calling onRetry.
     */
    public void showDisconnectView(final DisconnectRetryListener listener) {
        if (noDataView.getVisibility() == View.VISIBLE)
            noDataView.setVisibility(View.GONE);

        disconnectView.setVisibility(View.VISIBLE);

        disconnectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CommonUtils.isNetworkAvailable(getContext())) {
                    disconnectView.setVisibility(View.GONE);
                    listener.onRetry();
                } else {
                    if (isAdded())
                        showToast(getString(R.string.network_error));
                }
            }
        });



    }

    /**
     * Acts on whatever noDataView currently is, so after inflateNoDataLayout it shows the custom
     * layout.
     */
    public void showNoData() {
        if (disconnectView.getVisibility() == View.VISIBLE)
            disconnectView.setVisibility(View.GONE);
        noDataView.setVisibility(View.VISIBLE);
    }

    /**
     * Most recent custom no-data layout, kept so the next one can remove it from the parent.
     */
    private View customNoDataView;

    /**
     * The current noDataView is hidden first, and only the earlier custom layout is removed, so
     * the original placeholder stays in the parent, hidden. Example: showNoDataLayout(A) then
     * showNoDataLayout(B) leaves the original hidden, A removed and B visible.
     */
    protected void inflateNoDataLayout(ViewGroup parent, int layoutResId) {
        noDataView.setVisibility(View.GONE);
        if (customNoDataView != null)
            parent.removeView(customNoDataView);
        customNoDataView = LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
        parent.addView(customNoDataView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        noDataView = customNoDataView;
    }

    /**
     * Inflates a custom layout into the container; noDataView becomes that layout, replacing
     * any earlier one.
     */
    public void showNoDataLayout(int layoutResId){
        // Does nothing when the fragment is not added.
        if(this.isAdded()){
            inflateNoDataLayout(container, layoutResId);
            if (disconnectView.getVisibility() == View.VISIBLE)
                disconnectView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * The current noDataView, custom or not, must contain a no_data_framelayout_message TextView.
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
     * The custom layout must contain a no_data_personalindex_btn Button; this local variable hides
     * the noDataButton field, which stays untouched.
     */
    public void showNoDataLayoutWithButton(int layoutResId,String text, final BaseActivity.NoDataRetryListener listener){
        if (this.isAdded()) {
            inflateNoDataLayout(container, layoutResId);
            if (disconnectView.getVisibility() == View.VISIBLE)
                disconnectView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);


            Button noDataButton = (Button) noDataView.findViewById(R.id.no_data_personalindex_btn);
            noDataButton.setVisibility(View.VISIBLE);
            noDataButton.setText(text);
            noDataButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (CommonUtils.isNetworkAvailable(getContext()))
                        listener.onRetry();
                    else {
                        if (isAdded())
                            showToast(getString(R.string.network_error));
                    }
                }
            });
        }
    }



    /**
     * showNoData runs first so the placeholder is visible; noDataButton came from the original
     * placeholder, so it belongs to that layout even after a custom one has replaced noDataView.
     */
    public void showNoDataButton(String text, final BaseActivity.NoDataRetryListener listener) {
        showNoData();
        noDataButton.setVisibility(View.VISIBLE);
        noDataButton.setText(text);
        noDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CommonUtils.isNetworkAvailable(getContext()))
                    listener.onRetry();
                else {
                    if (isAdded())
                        showToast(getString(R.string.network_error));
                }
            }
        });
    }


    /**
     * Forwards only when the host is a BaseActivity and its spinner is GONE; any other host gets
     * no spinner.
     */
    public void showWaiting() {
        if(getActivity() instanceof BaseActivity
                && ((BaseActivity)getActivity()).getWaitingView().getVisibility() == View.GONE){
            ((BaseActivity)getActivity()).showWaiting();
        }
    }

    /**
     * Does nothing unless the host is a BaseActivity.
     */
    public void hideWaiting() {

        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).hideWaiting();
        }


    }


    @Override
    public void onPause() {
        super.onPause();
        // getUserVisibleHint is true unless it was set otherwise, so only fragments marked not
        // visible leave the shared spinner alone on pause.
        if (this.getUserVisibleHint()) {
            hideWaiting();
        }
    }


    @Override
    public void cancelAll() {
        // Null entries are skipped, and afterwards the list is dropped rather than cleared.
        for (Call call : pendingCalls) {
            if (call != null) {
                call.cancel();
            }
        }
        pendingCalls = null;
    }

    @Override
    public void addCall(Call call) {
        pendingCalls.add(call);
    }

    /*-----------------------------------------------Attach状态检测-------------------------------*/
    public boolean isAttached() {
        // isAttached and isNotAttached are exact negations of each other.
        return isAdded() && getActivity() != null;
    }

    public boolean isNotAttached() {
        return !isAdded() || getActivity() == null;
    }


    /**
     * The shorter overloads pass null for whichever argument is missing.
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
     * Returns true only while attached and when the all-files permission is needed. A BaseActivity
     * host gets the dialog without permissionStr or listener, and any other host only gets
     * permissionStr as a toast; false means nothing was shown.
     */
    public boolean requestPermission(String permissionStr, final PermissionUtils.DoRequestPermissionListener listener) {
        if (isAttached() && PermissionUtils.needsManageAllFilesPermission()) {
            if (getActivity() instanceof BaseActivity) {
                PermissionUtils.showManageAllFilesDialog((BaseActivity) getActivity());
            } else {
                //这里只做了简单处理，并没有实现真正对权限的跳转
                ToastUtils.showToast(getActivity(), permissionStr);
            }
            return true;
        }
        return false;
    }
}
