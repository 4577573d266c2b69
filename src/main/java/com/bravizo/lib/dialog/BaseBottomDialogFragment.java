/*
 * A DialogFragment base where subclasses supply the layout, view setup and gravity. onStart then
 * sizes and places the window from overridable getters, which default to full width, wrapped
 * height, 0.5 dim and a transparent background under a bottom-dialog theme. show() is debounced by
 * isShow. show() sets that flag and a Handler clears it 1000 ms later, while the view lifecycle
 * sets it on creation and clears it on destruction.
 */
package com.bravizo.lib.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.bravizo.lib.R;

public abstract class BaseBottomDialogFragment extends DialogFragment {
    /**
     * True while a show call is inside its 1000 ms window or the dialog view exists; while true,
     * show() returns at once.
     */
    private boolean isShow = false;//弹窗显示标识

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        // onStart runs later and sets the Dialog itself cancelable and closable by an outside
        // touch, so that is what the shown dialog uses.
        setCancelable(false);
        initView(view);

        isShow = true;
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isShow = false;
    }
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        if (null != dialog) {
            initDialog(dialog);
            Window window = dialog.getWindow();
            if (null != window) {
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = getWidth();
                params.height = getHeight();
                params.gravity = getGravity();
                window.setDimAmount(getDimAmount());
                // The params are edited in place and written back here so the window picks up the
                // new width, height and gravity.
                window.setAttributes(params);
                window.setBackgroundDrawableResource(getBackgroundDrawableResource());
            }
        }
    }

    protected void initDialog(Dialog dialog) {
    }

    public abstract int getLayoutId();

    public abstract void initView(View view);

    public abstract int getGravity();

    public float getDimAmount() {
        return 0.5f;
    }

    public int getWidth() {
        return WindowManager.LayoutParams.MATCH_PARENT;
    }

    public int getHeight() {
        return WindowManager.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public int getTheme() {
        return R.style.style_bottomdialog;
    }

    public int getBackgroundDrawableResource() {
        return R.drawable.shape_transparent;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        if (isShow) {
            return;
        }
        // The flag is set before the checks below, so a call that is refused because the fragment
        // is added or its tag is taken still blocks further calls for a second.
        isShow = true;
        //1000ms后重置显示标识
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isShow = false;
            }
        }, 1000);
        if (isAdded()) {
            return;
        }
        // A tag is only looked up when it is non-empty; any fragment in this manager with an equal
        // tag cancels the show.
        if (!TextUtils.isEmpty(tag)) {
            if (manager.findFragmentByTag(tag) != null) {
                return;
            }
        }
        super.show(manager, tag);
    }
}
