/*
 * Shows a bubble-shaped popup where the user picks one of three display modes (0, 1 or 2),
 * highlights the chosen option, and reports the choice to a listener. The constructor wraps the
 * inflated layout in a BubbleLayout, binds the option views and installs a touch handler. A click
 * goes through onModeClick, which stores the mode, restyles the options, notifies the listener and
 * closes the popup. The overridden dismiss then reports the current mode to both listeners.
 */
package com.bravizo.lib.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bravizo.doc88lib.diyview.bubble.BubbleDialog;
import com.bravizo.doc88lib.diyview.bubble.BubbleLayout;
import com.bravizo.doc88lib.util.DensityUtil;
import com.bravizo.lib.R;
import com.bravizo.lib.activity.BaseActivity;

public class RecentModeDialog extends BubbleDialog {

    private BubbleLayout bubbleLayout;
    
    private View.OnClickListener dismissListener;
    private OnRecentModeListener modeListener;
    private Context context;
    /**
     * Selected mode: 0 thumbnail, 1 list, 2 cover. It stays 0 until setMode or a click changes it.
     */
    private int mode;
    
    View menuView;
    ImageView thumbImage, listImage, coverImage;
    TextView thumbText, listText, coverText;

	public RecentModeDialog(BaseActivity context) {
		super(context);
		calBar(true);
		setTransParentBackground();
		this.context = context;
		bubbleLayout = new BubbleLayout(context);
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_recent_mode, null);
        bubbleLayout.addView(contentView);
        // The bubble's pointer is 12 dp long and 12 dp wide, converted to pixels for the current
        // screen density.
        bubbleLayout.setLookLength(DensityUtil.dip2px(context, 12.0F));
        bubbleLayout.setLookWidth(DensityUtil.dip2px(context, 12.0F));
        bubbleLayout.setmBubblePadding(5);
        addContentView(bubbleLayout);
        bindViews(bubbleLayout);
        // A tap released above the menu closes the dialog
        bubbleLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// The menu's top edge is the cutoff, so a release higher on screen (smaller y)
				// than that edge closes the dialog.
				int bottom = bubbleLayout.findViewById(R.id.daokehd_recent_mode_menu).getTop();
				int y = (int) event.getY();
				// Only the release is tested, so a press that starts above the menu but ends
				// inside it does not close the dialog.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < bottom) {
						if (dismissListener != null) {
							dismissListener.onClick(view);
						}
						dismiss();
					}
				}
				// Returning true consumes every event, including the initial press, so the later
				// ACTION_UP still reaches this handler.
				return true;
			}
		});
	}
	
	private void bindViews(View rootView) {
        menuView = rootView.findViewById(R.id.daokehd_recent_mode_menu);

        thumbImage = rootView.findViewById(R.id.daokehd_mode_thumb_image);
        thumbText = rootView.findViewById(R.id.daokehd_mode_thumb_text);

        listImage = rootView.findViewById(R.id.daokehd_mode_list_image);
        listText = rootView.findViewById(R.id.daokehd_mode_list_text);

        coverImage = rootView.findViewById(R.id.daokehd_mode_cover_image);
        coverText = rootView.findViewById(R.id.daokehd_mode_cover_text);

        // All three options share one handler, which tells them apart by view id.
        rootView.findViewById(R.id.daokehd_mode_thumb).setOnClickListener(this::onModeClick);
        rootView.findViewById(R.id.daokehd_mode_list).setOnClickListener(this::onModeClick);
        rootView.findViewById(R.id.daokehd_mode_cover).setOnClickListener(this::onModeClick);
    }
	
	private void onModeClick(View view) {
        int viewId = view.getId();
        // An id that matches no branch leaves mode unchanged, but that mode is still reported
        // below.
        if (viewId == R.id.daokehd_mode_thumb) {
            mode = 0;
            updateModeViews(0);
        } else if (viewId == R.id.daokehd_mode_list) {
            mode = 1;
            updateModeViews(1);
        } else if (viewId == R.id.daokehd_mode_cover) {
            mode = 2;
            updateModeViews(2);
        }
        // onModeSelected fires first, then dismiss calls onDialogDismissed with the same mode.
        modeListener.onModeSelected(mode);
        dismiss();
    }

    /**
     * Every option is first reset to its inactive icon and gray text, then the switch highlights
     * one option. Any value other than 0, 1 or 2 leaves all three gray.
     */
    private void updateModeViews(int selectedMode) {
        thumbImage.setImageResource(R.mipmap.icon_mode_suolvetu);
        listImage.setImageResource(R.mipmap.icon_mode_liebiao);
        coverImage.setImageResource(R.mipmap.icon_mode_fengpi);

        thumbText.setTextColor(ContextCompat.getColor(context, R.color.doc88_gray_99));
        listText.setTextColor(ContextCompat.getColor(context, R.color.doc88_gray_99));
        coverText.setTextColor(ContextCompat.getColor(context, R.color.doc88_gray_99));

        switch (selectedMode) {
            case 0:
                thumbImage.setImageResource(R.mipmap.icon_mode_suolvetu_active);
                thumbText.setTextColor(ContextCompat.getColor(context, R.color.global_select_text));
                break;
            case 1:
                listImage.setImageResource(R.mipmap.icon_mode_liebiao_active);
                listText.setTextColor(ContextCompat.getColor(context, R.color.global_select_text));
                break;
            case 2:
                coverImage.setImageResource(R.mipmap.icon_mode_fengpi_active);
                coverText.setTextColor(ContextCompat.getColor(context, R.color.global_select_text));
                break;
        }
    }
	
	public void setDismissListener(View.OnClickListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void setModeListener(OnRecentModeListener modeListener) {
        this.modeListener = modeListener;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Unlike a click, this only restyles the views; it neither notifies the listener nor closes
     * the dialog.
     */
    public void setMode(int mode) {
        this.mode = mode;
        updateModeViews(mode);
    }
    
    @Override
    public void dismiss() {
        // The window closes before the callbacks run. The dismiss listener receives a null view
        // here, since no clicked view exists.
        super.dismiss();
        if (dismissListener != null) {
            dismissListener.onClick(null);
        }
        if (modeListener != null) {
            modeListener.onDialogDismissed(mode);
        }
    }

    /**
     * Both callbacks receive the mode value 0, 1 or 2 described above.
     */
    public interface OnRecentModeListener {
        void onModeSelected(int mode);

        void onDialogDismissed(int mode);
    }
}
