/*
 * Shows a fade-in popup for choosing how documents are sorted: by date, by letter, or by page
 * count. The constructor inflates the layout and caches each option's title, check mark, status
 * text and icon. Tapping an option only forwards the tapped view to the OnSortListener, which
 * decides what happens next. The host calls selectSortType with a code from 0 to 5 to redraw which
 * option appears selected. Tapping the root layout, or any other dismissal, closes the window and
 * then notifies the optional dismiss callback.
 */
package com.bravizo.lib.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bravizo.doc88lib.util.ViewHelper;
import com.bravizo.lib.R;

/**
 * @description 排序方式选择对话框
 */
public class SortPopupWindow extends PopupWindow {

    /**
     * 关闭回调
     */
    private View.OnClickListener dismissListener;

    /**
     * 上下文
     */
    private Context context;

    /**
     * 内容视图
     */
    private View contentView;

    /**
     * 排序菜单视图
     */
    private View sortMenu;

    /**
     * 日期选项视图
     */
    private View dateItem;

    /**
     * 日期选项选中标志
     */
    private ImageView dateChooseImg;

    /**
     * 日期选项排序图标
     */
    private ImageView dateImg;

    /**
     * 日期选项标题
     */
    private TextView dateText;

    /**
     * 日期状态文本
     */
    private TextView dateStateText;

    /**
     * 字母选项视图
     */
    private View ciItem;

    /**
     * 字母选项选中标志
     */
    private ImageView ciChooseImg;

    /**
     * 字母选项排序图标
     */
    private ImageView ciImg;

    /**
     * 字母选项标题
     */
    private TextView ciText;

    /**
     * 字母状态文本
     */
    private TextView ciStateText;

    /**
     * 页数选项视图
     */
    private View pageItem;

    /**
     * 页数选项选中标志
     */
    private ImageView pageChooseImg;

    /**
     * 页数选项排序图标
     */
    private ImageView pageImg;

    /**
     * 页数选项标题
     */
    private TextView pageText;

    /**
     * 页数状态文本
     */
    private TextView pageStateText;

    /**
     * 排序事件回调
     */
    private OnSortListener sortListener;

    /**
     * Building the views here ensures that every cached view is set before selectSortType can be
     * called.
     */
    public SortPopupWindow(Activity context) {
        super(context);
        this.context = context;
        initContentView();
    }

    /**
     * 初始化内容视图
     */
    private void initContentView() {
        this.contentView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.popup_docs_sort, null);
        bindViews(this.contentView);
        setContentView(this.contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setAnimationStyle(R.style.fade_popup_animation_style);
        setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    /**
     * 绑定视图
     */
    private void bindViews(View parentView) {
        //选项菜单
        this.sortMenu = parentView.findViewById(R.id.daokehd_docs_sort_menu);

        //日期选项
        this.dateItem = parentView.findViewById(R.id.daokehd_docs_sort_by_date);
        // selectSortType touches every one of these title, check, status and icon views, so the
        // layout must define all of these ids.
        this.dateChooseImg = parentView.findViewById(R.id.daokehd_docs_sort_by_date_choose_img);
        this.dateStateText = parentView.findViewById(R.id.daokehd_docs_sort_by_date_state_txt);
        this.dateText = parentView.findViewById(R.id.daokehd_docs_sort_by_date_txt);
        this.dateImg = parentView.findViewById(R.id.daokehd_docs_sort_by_date_img);

        //字母选项
        this.ciItem = parentView.findViewById(R.id.daokehd_docs_sort_by_ci);
        this.ciChooseImg = parentView.findViewById(R.id.daokehd_docs_sort_by_ci_choose_img);
        this.ciStateText = parentView.findViewById(R.id.daokehd_docs_sort_by_ci_state_txt);
        this.ciText = parentView.findViewById(R.id.daokehd_docs_sort_by_ci_txt);
        this.ciImg = parentView.findViewById(R.id.daokehd_docs_sort_by_ci_img);

        //页数选项
        this.pageItem = parentView.findViewById(R.id.daokehd_docs_sort_by_page);
        this.pageChooseImg = parentView.findViewById(R.id.daokehd_docs_sort_by_page_choose_img);
        this.pageStateText = parentView.findViewById(R.id.daokehd_docs_sort_by_page_state_txt);
        this.pageText = parentView.findViewById(R.id.daokehd_docs_sort_by_page_txt);
        this.pageImg = parentView.findViewById(R.id.daokehd_docs_sort_by_page_img);


        // Option clicks pass the tapped view through unchanged, so the listener tells date, letter
        // and page apart by view id; the popup itself stays open after such a click.
        ViewHelper.setOnClick(parentView, R.id.daokehd_docs_sort_by_date, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sortListener != null) {
                    sortListener.onSortItemClick(v);
                }
            }
        });
        ViewHelper.setOnClick(parentView, R.id.daokehd_docs_sort_by_ci, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sortListener != null) {
                    sortListener.onSortItemClick(v);
                }
            }
        });
        ViewHelper.setOnClick(parentView, R.id.daokehd_docs_sort_by_page, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sortListener != null) {
                    sortListener.onSortItemClick(v);
                }
            }
        });
        // Taps on the root that no option handles close the popup through the overridden dismiss,
        // so the dismiss callback fires here too.
        ViewHelper.setOnClick(parentView, R.id.popup_docs_sort_parent, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }


    /**
     * Optional; when unset, dismissal just closes the window.
     */
    public void setDismissCallback(View.OnClickListener dismiss) {
        this.dismissListener = dismiss;
    }

    /**
     * 选择排序方式
     */
    public void selectSortType(int type) {
        // First resets all three options to the unselected look: gray titles and hidden check
        // marks, status texts and icons. The switch then reveals only the chosen option's three
        // views, so repeated calls never leave two options marked. Titles stay gray even for the
        // selected option.
        this.dateText.setTextColor(ContextCompat.getColor(context, R.color.doc88_gray_33));
        //隐藏所有的选择、状态、标志
        this.dateChooseImg.setVisibility(View.INVISIBLE);
        this.ciChooseImg.setVisibility(View.INVISIBLE);
        this.pageChooseImg.setVisibility(View.INVISIBLE);
        this.dateStateText.setVisibility(View.GONE);
        this.ciStateText.setVisibility(View.GONE);
        this.pageStateText.setVisibility(View.GONE);
        this.dateImg.setVisibility(View.GONE);
        this.ciText.setTextColor(ContextCompat.getColor(context, R.color.doc88_gray_33));
        this.ciImg.setVisibility(View.GONE);
        this.pageText.setTextColor(ContextCompat.getColor(context, R.color.doc88_gray_33));
        this.pageImg.setVisibility(View.GONE);
        // Two codes per option: 0 and 1 for date, 2 and 3 for letters, 4 and 5 for pages. For
        // example, type 3 sets the letter status to 字母顺序 and shows the letter check, status and
        // icon. Both codes of an option show the same icon view; only the status text differs.
        switch (type) {
            case 0://日期最近优先
                this.dateStateText.setText("最近优先");
                this.dateChooseImg.setVisibility(View.VISIBLE);
                this.dateStateText.setVisibility(View.VISIBLE);
                this.dateImg.setVisibility(View.VISIBLE);
                break;
            case 1://日期最远优先
                this.dateStateText.setText("最远优先");
                this.dateChooseImg.setVisibility(View.VISIBLE);
                this.dateStateText.setVisibility(View.VISIBLE);
                this.dateImg.setVisibility(View.VISIBLE);
                break;
            case 2://字母逆序
                this.ciStateText.setText("字母逆序");
                this.ciChooseImg.setVisibility(View.VISIBLE);
                this.ciStateText.setVisibility(View.VISIBLE);
                this.ciImg.setVisibility(View.VISIBLE);
                break;
            case 3://字母顺序
                this.ciStateText.setText("字母顺序");
                this.ciChooseImg.setVisibility(View.VISIBLE);
                this.ciStateText.setVisibility(View.VISIBLE);
                this.ciImg.setVisibility(View.VISIBLE);
                break;
            case 4://页数最多优先
                this.pageStateText.setText("最多优先");
                this.pageChooseImg.setVisibility(View.VISIBLE);
                this.pageStateText.setVisibility(View.VISIBLE);
                this.pageImg.setVisibility(View.VISIBLE);
                break;
            case 5://页数最少优先
                this.pageStateText.setText("最少优先");
                this.pageChooseImg.setVisibility(View.VISIBLE);
                this.pageStateText.setVisibility(View.VISIBLE);
                this.pageImg.setVisibility(View.VISIBLE);
                break;
            // Any other value, such as -1 or 6, leaves every option unselected after the reset.
            default:
                break;
        }
    }

    /**
     * Implemented by the host to apply a sort; it is given the option's root view, whose id names
     * the option.
     */
    public interface OnSortListener {
        /**
         * 排序选项点击回调
         */
        void onSortItemClick(View view);
    }

    /**
     * Null is accepted; option taps are then ignored while the popup stays open.
     */
    public void setOnSortListener(OnSortListener listener) {
        this.sortListener = listener;
    }

    /**
     * Shared by the root tap handler and outside callers: the window closes first, then the
     * callback runs with a null view.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (dismissListener != null) {
            dismissListener.onClick(null);
        }
    }
}
