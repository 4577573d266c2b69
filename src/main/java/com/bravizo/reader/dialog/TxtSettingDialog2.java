/*
 * A bubble popup of reading settings for a text reader. Two buttons step a font-size index within
 * 0 to indexCount-1, a seek bar reports brightness, and three options report a Chinese text mode,
 * each through OnTxtSettingChangeListener. init() supplies the starting index, count and
 * brightness. The change listener must be set before any control is used. On dismissal the popup
 * notifies the dismiss listener, reports onSettingsChanged when a tracked value has moved from its
 * start, and applies immersive flags when hosted by TxtReaderActivity.
 */
package com.bravizo.reader.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bravizo.doc88lib.BaseActivity;
import com.bravizo.doc88lib.diyview.bubble.BubbleDialog;
import com.bravizo.doc88lib.diyview.bubble.BubbleLayout;
import com.bravizo.doc88lib.util.ViewHelper;
import com.bravizo.doc88lib.util.DensityUtil;
import com.bravizo.doc88lib.util.CommonUtils;
import com.bravizo.reader.ReaderApp;
import com.bravizo.reader.activity.TxtReaderActivity;
import com.doc88reader.R;

public class TxtSettingDialog2 extends BubbleDialog {

    private BubbleLayout bubbleLayout;
    private TextView txtSizeBigView;
    private TextView txtSizeSmallView;
    private TextView simplifiedView;
    private TextView traditionalView;
    private TextView fontMoreView;
    private SeekBar lightBar;
    
    private View.OnClickListener dismissClickListener;
    private OnTxtSettingChangeListener settingChangeListener;

    private Context context;

    private boolean isM_is_buliding_index_finish;

    /**
     * Moves by one per size tap. It is compared with initialIndex on dismissal to decide whether
     * settings changed.
     */
    private int currentIndex = 0;
    private int initialIndex = 0;
    /**
     * Stays at 0 here and in currentSecondValue, so in the shown code only the size index can
     * trigger onSettingsChanged.
     */
    private int initialSecondValue = 0;
    private int currentSecondValue=0;

    /**
     * While this is 0, before init, neither size button can move the index: with a current index
     * of 0, 0 < -1 fails for the big button and 0 > 0 fails for the small one.
     */
    private int indexCount = 0;
    /**
     * Default brightness, replaced by init.
     */
    private int brightness = 80;
    /** 程序同步亮度进度条时忽略回调，避免误判为用户拖动 */
    private boolean ignoreNextProgress = false;

    public TxtSettingDialog2(final BaseActivity context) {
        super(context);
        calBar(true);
        setTransParentBackground();
        this.context = context;
        // 获取Dialog布局
         bubbleLayout = new BubbleLayout(context);
        View contentView = null;
        // The debug flag picks the _hd layout. Both layouts must contain every id that initViews
        // and the touch listener look up.
        if (ReaderApp.debugMode) {
            contentView = LayoutInflater.from(context).inflate(R.layout.dialog_epub_settings_menu_hd, null);
        } else {
            contentView = LayoutInflater.from(context).inflate(R.layout.dialog_epub_settings_menu, null);
        }
        // 设置自定义弹窗内容
        bubbleLayout.addView(contentView);
        bubbleLayout.setLookLength(DensityUtil.dip2px(context,12));
        bubbleLayout.setLookWidth(DensityUtil.dip2px(context,12));
        addContentView(bubbleLayout);
        // 查找具体的view
        initViews(bubbleLayout);
        bubbleLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Releases above the board's top edge close the popup, and all touches are
                // consumed so ACTION_UP reaches this listener.
                int boardTop = bubbleLayout.findViewById(R.id.dialog_more_board).getTop();
                int touchY = (int) motionEvent.getY();
                if (motionEvent.getAction() == MotionEvent.ACTION_UP && touchY < boardTop) {
                    if (dismissClickListener != null) {
                        dismissClickListener.onClick(view);
                    }
                    dismiss();
                }
                return true;
            }
        });
    }

    private void initViews(View view) {
        txtSizeBigView = view.findViewById(R.id.dialog_txt_setting_txtsize_big);
        txtSizeSmallView = view.findViewById(R.id.dialog_txt_setting_txtsize_small);
        simplifiedView = view.findViewById(R.id.dialog_txt_setting_simplified);
        traditionalView = view.findViewById(R.id.dialog_txt_setting_traditional);
        fontMoreView = view.findViewById(R.id.dialog_txt_setting_font_more);
        lightBar = view.findViewById(R.id.dialog_txt_setting_light_bar);

        // 添加点击事件
        txtSizeBigView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With indexCount 5 and index 3, a tap moves the index to 4 and reports 4. Since 4
                // equals indexCount-1, the big button then takes its pressed look.
                if (currentIndex < indexCount - 1) {
                    currentIndex++;
                    settingChangeListener.onTxtSizeIndexChanged(currentIndex);
                }
                if (currentIndex == indexCount - 1) {
                    txtSizeBigView.setBackgroundResource(R.drawable.bg_txt_settings_btn_pressed);
                    txtSizeBigView.setTextColor(ContextCompat.getColor(context,R.color.daoke_color));

                } else {
                    txtSizeBigView.setBackgroundResource(R.drawable.bg_txt_settings_btn);
                    txtSizeBigView.setTextColor(ContextCompat.getColorStateList(context,R.color.doc88_gray_66));

                }

                // Both buttons' looks are recomputed after every tap, so each end of the range is
                // marked whichever button moved the index.
                if (currentIndex == 0) {
                    txtSizeSmallView.setBackgroundResource(R.drawable.bg_txt_settings_btn_pressed);
                    txtSizeSmallView.setTextColor(ContextCompat.getColor(context,R.color.daoke_color));

                } else {
                    txtSizeSmallView.setBackgroundResource(R.drawable.bg_txt_settings_btn);
                    txtSizeSmallView.setTextColor(ContextCompat.getColorStateList(context,R.color.doc88_gray_66));

                }
            }
        });

        txtSizeSmallView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At index 0 the tap changes nothing and reports nothing, but the button looks are
                // still refreshed.
                if (currentIndex > 0) {
                    currentIndex--;
                    settingChangeListener.onTxtSizeIndexChanged(currentIndex);
                }
                if (currentIndex == indexCount - 1) {
                    txtSizeBigView.setBackgroundResource(R.drawable.bg_txt_settings_btn_pressed);
                    txtSizeBigView.setTextColor(ContextCompat.getColor(context,R.color.daoke_color));

                } else {
                    txtSizeBigView.setBackgroundResource(R.drawable.bg_txt_settings_btn);
                    txtSizeBigView.setTextColor(ContextCompat.getColorStateList(context,R.color.doc88_gray_66));

                }
                if (currentIndex == 0) {
                    txtSizeSmallView.setBackgroundResource(R.drawable.bg_txt_settings_btn_pressed);
                    txtSizeSmallView.setTextColor(ContextCompat.getColor(context,R.color.daoke_color));

                } else {
                    txtSizeSmallView.setBackgroundResource(R.drawable.bg_txt_settings_btn);
                    txtSizeSmallView.setTextColor(ContextCompat.getColorStateList(context,R.color.doc88_gray_66));

                }
            }
        });


        lightBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progres, boolean b) {
                // A programmatic setProgress also fires this callback. The flag drops that one
                // call and resets itself, so only later changes reach the listener.
                if (!ignoreNextProgress) {
                    settingChangeListener.onBrightnessChanged(progres);
                } else {
                    ignoreNextProgress = false;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        // Mode 0 is sent for the simplified option and 1 for the traditional one. The popup stays
        // open for both.
        ViewHelper.setOnClick(simplifiedView, view1 -> {
            selectTxtMode(0);
        });


        ViewHelper.setOnClick(traditionalView, view1 -> {
            selectTxtMode(1);
        });


        // Mode 2 is reported and the popup then closes, which runs the full dismiss sequence.
        ViewHelper.setOnClick(fontMoreView, view1 -> {
            selectTxtMode(2);
            dismiss();
        });

    }

    public void setLightProgress(int progress) {
        // A value of -1 leaves the bar untouched. Any other value raises the flag first, so the
        // resulting callback is not reported as a user change.
        if (progress != -1) {
            ignoreNextProgress = true;
            lightBar.setProgress(progress);
        }
    }


    public void selectTxtMode(int txtMode) {
        settingChangeListener.onChineseModeSelected(txtMode);
    }

    public void setDismissClickListener(View.OnClickListener dismissClickListener) {
        this.dismissClickListener = dismissClickListener;
    }

    @Override
    public void dismiss() {
        // The base dismissal runs first, then the dismiss listener receives a null view, then the
        // change check runs.
        super.dismiss();
        if (dismissClickListener != null) {
            dismissClickListener.onClick(null);
        }
        // If init gave 2 and the user tapped bigger twice and smaller twice, the index is back at
        // 2 and no change is reported.
        if (settingChangeListener != null && (currentIndex != initialIndex||currentSecondValue!=initialSecondValue)) {
            settingChangeListener.onSettingsChanged();
        }

        // The immersive flags are applied only when the popup was built with a TxtReaderActivity.
        if(context instanceof TxtReaderActivity){
            CommonUtils.applyImmersiveFlags(((TxtReaderActivity) context));
        }
    }

    /**
     * 设置亮度与字号索引的初始值
     */
    public void init(int brightness , int initialIndex, int indexCount) {
        // The brightness is stored and pushed to the bar through setLightProgress, so -1 keeps the
        // bar where it was.
        this.brightness = brightness;
        setLightProgress(brightness);
        // Current and initial index start equal, so a dismissal with no size taps reports no
        // change.
        this.currentIndex = initialIndex;
        this.indexCount = indexCount;
        this.initialIndex = initialIndex;
    }

    public void setSettingChangeListener(OnTxtSettingChangeListener settingChangeListener) {
        this.settingChangeListener = settingChangeListener;
    }

    /**
     * From this dialog, only onBrightnessChanged, onTxtSizeIndexChanged, onSettingsChanged and
     * onChineseModeSelected are called.
     */
    public interface OnTxtSettingChangeListener {
        void onBrightnessChanged(int light);

        void onTxtSizeIndexChanged(int index);

        /** 关闭设置弹窗且设置有变化时触发 */
        void onSettingsChanged();

        void onChineseModeSelected(int txtMode);

        void onTxtColorChanged(int color);

        void onFontMoreClicked();

        void onPageModeChanged(int pageMode);

        void onSimplifiedToggled();
    }

}
