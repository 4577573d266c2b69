/*
 * Shows a bubble-shaped popup with three sort rows (date, ci, page), forwards row taps to an
 * OnSortListener, and highlights the active sort from an integer code. The constructor inflates
 * the layout into a BubbleLayout, sizes its pointer, installs it as content and binds the rows. It
 * then adds a touch handler that closes the popup when a release lands above the menu. The dialog
 * keeps no sort state of its own: the caller picks the new order from the tapped view and pushes
 * it back with updateSortState.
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

/**
 * 文档排序弹窗
 */
public class DocSortDialog extends BubbleDialog {

    /**
     * Used only to resolve text colors in updateSortState.
     */
    private Context context;
    // 布局
    private BubbleLayout bubbleLayout;
    // 主菜单
    View menu;
    // 根据日期排序
    View dateItem;
    // 根据ci排序
    View ciItem;
    // 根据页面
    View pageItem;
    // 根据日期(文字)
    TextView dateText;
    // 根据ci(文字)
    TextView ciText;
    // 根据页面(文字)
    TextView pageText;
    // 根据日期(图标)
    ImageView dateImg;
    // 根据ci(图标)
    ImageView ciImg;
    // 根据页面(图标)
    ImageView pageImg;

    // 排序监听
    private OnSortListener sortListener;
    /**
     * Invoked by dismiss() with null, and also with the touched view for an outside tap, just
     * before that dismiss() call.
     */
    private View.OnClickListener dismissListener;

    public DocSortDialog(BaseActivity baseActivity) {
        super(baseActivity);
        calBar(true);
        // 背景设置透明
        setTransParentBackground();
        this.context = baseActivity;
        bubbleLayout = new BubbleLayout(baseActivity);
        LayoutInflater layoutInflater = LayoutInflater.from(baseActivity);
        // Inflated without a parent and then added to the bubble layout, which bindViews searches.
        final View bubbleView = layoutInflater.inflate(R.layout.dialog_docs_sort, null);
        bubbleLayout.addView(bubbleView);
        // 设置菜单样式
        bubbleLayout.setLookLength(DensityUtil.dip2px(baseActivity, 12.0F));
        bubbleLayout.setLookWidth(DensityUtil.dip2px(baseActivity, 12.0F));
        bubbleLayout.setmBubblePadding(5);
        addContentView(bubbleLayout);
        // 绑定视图
        bindViews(bubbleLayout);
        // Returning true keeps the gesture delivered here through ACTION_UP. Only a release whose
        // y lies above the menu view's getTop closes the popup.
        bubbleLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                View mainBar = bubbleLayout.findViewById(R.id.daokehd_docs_sort_menu);
                int mainBarTop = mainBar.getTop();
                int touchY = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // 如果不是点击在主功能区域上,则关闭窗口
                    if (touchY < mainBarTop) {
                        // 先通知关闭监听,再关闭窗口
                        if(dismissListener != null) dismissListener.onClick(v);
                        // dismiss() below calls dismissListener again with null, so this path
                        // reaches the listener twice.
                        DocSortDialog.this.dismiss();
                    }
                }
                return true;
            }
        });
    }

    /**
     * Caches the row, text and icon of each sort option. updateSortState and the click handlers
     * below rely on them.
     */
    private void bindViews(View bubbleView) {
        this.menu = bubbleView.findViewById(R.id.daokehd_docs_sort_menu);
        this.dateItem = bubbleView.findViewById(R.id.daokehd_docs_sort_by_date);
        this.dateText = bubbleView.findViewById(R.id.daokehd_docs_sort_by_date_txt);
        this.dateImg = bubbleView.findViewById(R.id.daokehd_docs_sort_by_date_img);
        this.ciItem = bubbleView.findViewById(R.id.daokehd_docs_sort_by_ci);
        this.ciText = bubbleView.findViewById(R.id.daokehd_docs_sort_by_ci_txt);
        this.ciImg = bubbleView.findViewById(R.id.daokehd_docs_sort_by_ci_img);
        this.pageItem = bubbleView.findViewById(R.id.daokehd_docs_sort_by_page);
        this.pageText = bubbleView.findViewById(R.id.daokehd_docs_sort_by_page_txt);
        this.pageImg = bubbleView.findViewById(R.id.daokehd_docs_sort_by_page_img);
        // 根据日期排序
        this.dateItem.setOnClickListener(v -> {
            // Taps are only forwarded: the dialog neither changes its highlight nor closes, and
            // with no listener a tap does nothing.
            if (sortListener != null) {
                sortListener.onSortClicked(v);
            }
        });
        // 根据ci排序
        this.ciItem.setOnClickListener(v -> {
            if (sortListener != null) {
                sortListener.onSortClicked(v);
            }
        });
        // 根据页码排序
        this.pageItem.setOnClickListener(v -> {
            if (sortListener != null) {
                sortListener.onSortClicked(v);
            }
        });
    }

    public void setDismissListener(View.OnClickListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * 排序状态
     *
     * @param sort 排序状态
     */
    public void updateSortState(int sort) {
        // Every row is first reset to gray text with its icon hidden, so at most one row ends up
        // highlighted. A code outside 0 to 5 leaves all three reset.
        this.dateText.setTextColor(ContextCompat.getColor(context, R.color.doc88_gray_33));
        this.dateImg.setVisibility(View.GONE);
        this.ciText.setTextColor(ContextCompat.getColor(context, R.color.doc88_gray_33));
        this.ciImg.setVisibility(View.GONE);
        this.pageText.setTextColor(ContextCompat.getColor(context, R.color.doc88_gray_33));
        this.pageImg.setVisibility(View.GONE);

        // 0/1: 日期, 2/3: ci, 4/5: 页码; 偶数显示向下图标, 奇数显示向上图标
        switch (sort) {
            // Example: sort 3 reaches the ci case, coloring ciText and showing the up icon, while
            // sort 2 shows ci with the down icon.
            case 1:
                this.dateText.setTextColor(ContextCompat.getColor(context, R.color.daoke_color));
                this.dateImg.setVisibility(View.VISIBLE);
                this.dateImg.setImageResource(R.mipmap.icon_global_drop_up_gray);
                break;
            case 0:
                this.dateText.setTextColor(ContextCompat.getColor(context, R.color.daoke_color));
                this.dateImg.setVisibility(View.VISIBLE);
                this.dateImg.setImageResource(R.mipmap.icon_global_drop_down_gray);
                break;
            case 3:
                this.ciText.setTextColor(ContextCompat.getColor(context, R.color.daoke_color));
                this.ciImg.setVisibility(View.VISIBLE);
                this.ciImg.setImageResource(R.mipmap.icon_global_drop_up_gray);
                break;
            case 2:
                this.ciText.setTextColor(ContextCompat.getColor(context, R.color.daoke_color));
                this.ciImg.setVisibility(View.VISIBLE);
                this.ciImg.setImageResource(R.mipmap.icon_global_drop_down_gray);
                break;
            case 5:
                this.pageText.setTextColor(ContextCompat.getColor(context, R.color.daoke_color));
                this.pageImg.setVisibility(View.VISIBLE);
                this.pageImg.setImageResource(R.mipmap.icon_global_drop_up_gray);
                break;
            case 4:
                this.pageText.setTextColor(ContextCompat.getColor(context, R.color.daoke_color));
                this.pageImg.setVisibility(View.VISIBLE);
                this.pageImg.setImageResource(R.mipmap.icon_global_drop_down_gray);
                break;
        }
    }


    /**
     * 排序点击监听
     */
    public static interface OnSortListener {
        /**
         * Gets the tapped row view itself: the date, ci or page row bound in bindViews.
         */
        void onSortClicked(View sortItemView);
    }

    /**
     * 设置排序点击监听器
     *
     * @param sortListener 排序点击监听器
     */
    public void setSortListener(OnSortListener sortListener) {
        // Replaces any earlier listener; passing null makes row taps do nothing.
        this.sortListener = sortListener;
    }

    @Override
    public void dismiss() {
        // A set dismissListener gets a call with null after every dismiss() of this dialog.
        super.dismiss();
        if (dismissListener != null) {
            dismissListener.onClick(null);
        }
    }

}
