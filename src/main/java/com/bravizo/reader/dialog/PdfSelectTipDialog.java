/*
 * A bubble-shaped popup of actions for a text selection. It wraps an inflated layout in a
 * BubbleLayout and shows a horizontal row of tip items in a RecyclerView, sending taps on those
 * items to a PdfSelectTipListener by their position. Releasing a touch above the board view closes
 * the popup. Any dismissal also notifies an optional dismiss listener. Both listeners are set
 * after construction, and taps on items are ignored until a tip listener is present.
 */
package com.bravizo.reader.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravizo.doc88lib.BaseActivity;
import com.bravizo.doc88lib.diyview.bubble.BubbleDialog;
import com.bravizo.doc88lib.diyview.bubble.BubbleLayout;
import com.bravizo.doc88lib.manager.WrapLinearLayoutManager;
import com.bravizo.doc88lib.util.DensityUtil;
import com.bravizo.reader.adapter.PdfSelectTipAdapter;
import com.bravizo.reader.model.TipItem;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.doc88reader.R;

import java.util.ArrayList;
import java.util.List;

public class PdfSelectTipDialog extends BubbleDialog {

    private BubbleLayout bubbleLayout;
    private RecyclerView tipRecycler;
    private View.OnClickListener dismissClickListener;
    private PdfSelectTipListener selectTipListener;
    private PdfSelectTipAdapter tipAdapter;
    /**
     * The second list is built but never handed to the adapter.
     */
    private List<TipItem> firstRowItems;
    private List<TipItem> secondRowItems;

    /**
     * Kept for the layout manager in initViews, so it must be assigned before initViews runs, as
     * the constructor does.
     */
    private Context context;

    /**
     * Set to 0 here and not read or changed by any shown method.
     */
    private int selectedIndex = 0;

    public PdfSelectTipDialog(final BaseActivity context) {
        super(context);
        calBar(true);
        setTransParentBackground();
        this.context = context;
        // 获取Dialog布局
        bubbleLayout = new BubbleLayout(context);
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_pdf_select_tip, null);
        // 设置自定义弹窗内容
        bubbleLayout.addView(contentView);
        // The look length and width are 12 dp converted to pixels, so they keep the same physical
        // size on any screen density.
        bubbleLayout.setLookLength(DensityUtil.dip2px(context,12));
        bubbleLayout.setLookWidth(DensityUtil.dip2px(context,12));
        bubbleLayout.setmBubblePadding(5);
        addContentView(bubbleLayout);
        // 查找具体的view
        initViews(bubbleLayout);
        bubbleLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The board's top edge is the cut-off: a release at y 150 with the board top at
                // 200 closes the popup, while a release at y 250 does not.
                int boardTop = bubbleLayout.findViewById(R.id.dialog_pdf_select_tip_board).getTop();
                int touchY = (int) motionEvent.getY();
                if (motionEvent.getAction() == MotionEvent.ACTION_UP && touchY < boardTop) {
                    if (dismissClickListener != null) {
                        dismissClickListener.onClick(view);
                    }
                    dismiss();
                }
                // Returning true consumes every touch, including ACTION_DOWN, so the gesture keeps
                // reaching this listener through ACTION_UP.
                return true;
            }
        });
    }

    private void initViews(View view) {
        tipRecycler = view.findViewById(R.id.dialog_pdf_select_tip_rv);
        // Horizontal and not reversed, so the items read left to right in the order they were
        // added.
        tipRecycler.setLayoutManager(new WrapLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        firstRowItems = new ArrayList<>();
        firstRowItems.add(new TipItem("复制"));
        firstRowItems.add(new TipItem("分享"));
        firstRowItems.add(new TipItem("批注"));
        secondRowItems = new ArrayList<>();
        secondRowItems.add(new TipItem("删除批注"));
        secondRowItems.add(new TipItem("高亮"));
        secondRowItems.add(new TipItem("下划线"));
        secondRowItems.add(new TipItem("波浪线"));
        secondRowItems.add(new TipItem("删除线"));
        // Only the three-item list feeds the adapter, so positions 0 to 2 are the only ones a tap
        // can report.
        tipAdapter = new PdfSelectTipAdapter(context, firstRowItems);
        tipAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View v, int position) {
                // Without a listener a tap does nothing, so the listener can be set at any time
                // after construction.
                if (selectTipListener == null) return;
                // Positions follow the order items were added to firstRowItems: 0 is the first
                // label, 1 the second and 2 the third.
                if (position == 0) selectTipListener.onCopy();
                else if (position == 1) selectTipListener.onShare();
                else if (position == 2) selectTipListener.onNote();
            }
        });
        tipRecycler.setAdapter(tipAdapter);
    }

    public void setDismissClickListener(View.OnClickListener dismissClickListener) {
        this.dismissClickListener = dismissClickListener;
    }

    public void setSelectTipListener(PdfSelectTipListener selectTipListener) {
        this.selectTipListener = selectTipListener;
    }

    /**
     * The base dismissal runs first, then the listener is called with a null view, so
     * implementations must not depend on the argument.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (dismissClickListener != null) {
            dismissClickListener.onClick(null);
        }
    }

    /**
     * From this dialog, item taps reach only onCopy, onShare and onNote.
     */
    public interface PdfSelectTipListener {
        void onCopy();

        void onShare();

        void onNote();

        void onDeleteNote();

        void onHighlight();

        void onUnderline();

        void onWaveLine();
    }
}
