/*
 * Bottom popup for text-to-speech settings: a speed seek bar, horizontal lists of voicers and
 * timers, and a stop button. The constructor inflates and configures the window and loads resource
 * arrays. After that, applySettings must be called to build the list adapters from the saved
 * speed, voicer and timer values and to wire the views. User choices go to the
 * OnTxtTtsSettingChangeListener, which has to be set before the user touches anything. Every
 * dismissal also notifies the dismiss listener.
 */
package com.bravizo.reader.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.bravizo.doc88lib.BaseActivity;
import com.bravizo.reader.ReaderApp;
import com.bravizo.reader.adapter.TtsSettingAdapter;
import com.doc88reader.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 文本阅读页语音设置彈窗
 */

public class TtsSettingsPopup extends PopupWindow
{
    private View.OnClickListener dismissListener;
    private AppCompatSeekBar speedSeekBar;
    private EditText speedEdit;
    private EditText pitchEdit;
    private EditText volumeEdit;
    private View rootView;
    private Button speedBtn;
    private Button pitchBtn;
    private Button volumeBtn;
    private Button voicerBtn;
    private RecyclerView voicerRecycler;
    private RecyclerView timerRecycler;
    /**
     * Seek bar position from 0 to 9, kept as a decimal string and read with Integer.parseInt, so a
     * non-numeric value throws NumberFormatException.
     */
    private String speedValue="5";
    private int defaultPitch=5;
    private int defaultVolume=5;
    /**
     * Voicer list position as a decimal string, parsed the same way for selection and scrolling.
     */
    private String voicerIndex="0";
    private TtsSettingAdapter voicerAdapter;
    private TtsSettingAdapter timerAdapter;
    private int timerIndex=0;
    private Context context;
    private LinearLayout stopLayout;

    private String[] xunfeiEntries; //xunfei TTS
    private String[] xunfeiValues;
    private String[] baiduEntries; //baidu
    private String[] timerEntries;
    private int[] timerValues;

    public TtsSettingsPopup(BaseActivity act)
    {
        super(act);
        this.context=act;
        LayoutInflater inflater = (LayoutInflater) act.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // The debug flag picks the _hd layout variant, and both layouts must contain every id
        // looked up in bindViews.
        if(ReaderApp.debugMode)
            rootView=inflater.inflate( R.layout.popup_txt_tts_settings_menu_hd,null);
        else
            rootView=inflater.inflate( R.layout.popup_txt_tts_settings_menu,null);

        // Views are looked up directly in the inflated tree, before it becomes the content view.
        bindViews(rootView);

        // 设置布局view
        setContentView( rootView );
        // 设置宽高
        setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        setHeight( ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置是否获取焦点
        setFocusable( true );
        // 设置动画
        setAnimationStyle( R.style.botto_popup_animation_style );
        // 设置背景显示
        setBackgroundDrawable( new ColorDrawable(0000000000) );

        // 点击面板上方区域时关闭弹窗
        rootView.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                // Closes on finger release above the settings board. With the board's top at 300
                // px, an ACTION_UP at y 120 dismisses the popup and one at y 400 does nothing.
                int height = rootView.findViewById(R.id.popup_more_board).getTop();
                int y=(int) event.getY();
                if(event.getAction()==MotionEvent.ACTION_UP)
                {

                    if(y<height)
                    {
                        if(dismissListener!=null)
                        {
                            dismissListener.onClick(v);
                        }
                        dismiss();
                    }
                }
                // Returning true consumes every touch on the root view, including touches inside
                // the board.
                return true;
            }
        });
        // These arrays are loaded last in the constructor, and initRVAdapter reads baiduEntries
        // and timerEntries, so applySettings works only on a fully constructed popup.
        xunfeiEntries=act.getResources().getStringArray(R.array.voicer_xunfei_entries);
        xunfeiValues=act.getResources().getStringArray(R.array.voicer_xunfei_values);
        baiduEntries=act.getResources().getStringArray(R.array.voicer_baidu_entries);
        timerEntries=act.getResources().getStringArray(R.array.tts_timer_entries);
        timerValues=act.getResources().getIntArray(R.array.tts_timer_values);
    }

    private void bindViews(View v)
    {
        speedEdit=v.findViewById(R.id.speed_edittext);
        speedBtn=v.findViewById(R.id.speed_btn);
        pitchEdit=v.findViewById(R.id.pitch_edittext);
        pitchBtn=v.findViewById(R.id.pitch_btn);
        volumeEdit=v.findViewById(R.id.volume_edittext);
        volumeBtn=v.findViewById(R.id.volume_btn);
        voicerBtn=v.findViewById(R.id.voicer_btn);
        stopLayout=v.findViewById(R.id.tts_setting_stop);
        voicerRecycler=v.findViewById(R.id.tts_setting_voicer_rv);
        timerRecycler=v.findViewById(R.id.tts_setting_timer_rv);
        speedSeekBar=v.findViewById(R.id.speed_seekbar);
    }

    /**
     * Builds new adapters from copies of the Baidu voicer names and the timer labels, then
     * preselects the saved positions. A click moves the highlight and reports the clicked
     * position, sending it as a string for the voicer list.
     */
    private void initRVAdapter()
    {
        List<String> listVoicer=new ArrayList<>();
        listVoicer.addAll(Arrays.asList(baiduEntries));
        List<String> listTimer=new ArrayList<>();
        listTimer.addAll(Arrays.asList(timerEntries));
        voicerAdapter=new TtsSettingAdapter(context,listVoicer);
        timerAdapter=new TtsSettingAdapter(context,listTimer);
        voicerAdapter.setSelectedPosition(Integer.parseInt(voicerIndex));
        timerAdapter.setSelectedPosition(timerIndex);
        voicerAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                voicerAdapter.setSelectedPosition(position);
                settingChangeListener.onVoicerChanged(position+"");
            }
        });
        timerAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                timerAdapter.setSelectedPosition(position);
                // The value passed is the clicked position in timerEntries.
                settingChangeListener.onTimerChanged(position);
            }
        });
    }

    private void initView()
    {
        context.getSharedPreferences("TXT_TTS_SETTINGS",Context.MODE_PRIVATE);
        // A max of 9 gives ten speed steps, 0 through 9.
        speedSeekBar.setMax(9);
        speedSeekBar.setProgress(Integer.parseInt(speedValue));
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Starts from the current progress when a touch begins.
            private int progress=5;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                this.progress=progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                this.progress = seekBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Speed is reported once per drag, on release: dragging from 5 to 8 calls
                // onSpeedChanged(8) a single time, not once each for 6 and 7.
                settingChangeListener.onSpeedChanged(progress);
            }
        });
        stopLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is told first, then the popup closes, which also fires the dismiss
                // listener.
                settingChangeListener.onStopClicked();
                dismiss();
            }
        });
        // Needs the adapters built by initRVAdapter, which applySettings runs first.
        setupRecyclerViews();
    }

    private void setupRecyclerViews()
    {
        voicerRecycler.setAdapter(voicerAdapter);
        timerRecycler.setAdapter(timerAdapter);
        voicerRecycler.setLayoutManager(new LinearLayoutManager(context,RecyclerView.HORIZONTAL,false));
        timerRecycler.setLayoutManager(new LinearLayoutManager(context,RecyclerView.HORIZONTAL,false));
        // Scrolls each list so its preselected item is in view when the popup opens.
        voicerRecycler.scrollToPosition(Integer.parseInt(voicerIndex));
        timerRecycler.scrollToPosition(timerIndex);
    }

    public void setDismissListener(View.OnClickListener listener)
    {
        this.dismissListener=listener;
    }

    @Override
    public void dismiss()
    {
        // Every close path, including the stop button and taps above the board, ends here. The
        // dismiss listener receives a null view, so it must not rely on its argument.
        super.dismiss();
        if(dismissListener!=null)
        {
            dismissListener.onClick(null);
        }
    }

    /**
     * Stores the values, then rebuilds the adapters and listeners; a second call replaces those
     * set by the first.
     */
    public void applySettings(String speed,String voicer,int timer)
    {
        this.speedValue=speed;
        this.voicerIndex=voicer;
        this.timerIndex=timer;
        initRVAdapter();
        initView();
    }

    /**
     * Callbacks for user changes; this popup itself calls onSpeedChanged, onVoicerChanged,
     * onTimerChanged and onStopClicked.
     */
    public interface OnTxtTtsSettingChangeListener
    {
        void onSpeedChanged(int speed);
        void onPitchChanged(int pitch);
        void onVolumeChanged(int volume);
        void onVoicerChanged(String voicer);
        void onTimerChanged(int minutes);
        void onStopClicked();
    }
    private OnTxtTtsSettingChangeListener settingChangeListener;

    public void setSettingChangeListener(OnTxtTtsSettingChangeListener l)
    {
        this.settingChangeListener=l;
    }
}
