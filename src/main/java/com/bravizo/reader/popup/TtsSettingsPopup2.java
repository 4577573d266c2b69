/*
 * Shows a bottom sheet for text-to-speech settings: a speed seek bar, two horizontal pick lists
 * (voice and sleep timer) and a stop control. The constructor only inflates a layout chosen by
 * ReaderApp.debugMode, sets window options and loads the entry arrays from resources. The seek
 * bar, lists and stop control get their handlers only when applySettings runs, which builds the
 * adapters with initRVAdapter and then wires the widgets in initView. Each user change goes to the
 * OnTxtTtsSettingChangeListener, so setOnSettingChangeListener must be called before the user
 * interacts, and dismiss notifies the dismiss listener if one is set.
 */
package com.bravizo.reader.popup;

import android.app.Activity;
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

public class TtsSettingsPopup2 extends PopupWindow {
    private Context context;
    private View contentView;
    private EditText speedEditText;
    private Button speedButton;
    private EditText pitchEditText;
    private Button pitchButton;
    private EditText volumeEditText;
    private Button volumeButton;
    private Button voicerButton;
    private LinearLayout stopLayout;
    private RecyclerView voicerRecycler;
    private RecyclerView timerRecycler;
    private AppCompatSeekBar speedSeekBar;

    private View.OnClickListener dismissListener;
    private TtsSettingAdapter voicerAdapter;
    private TtsSettingAdapter timerAdapter;

    private OnTxtTtsSettingChangeListener changeListener;

    private String[] xunfeiEntries;
    private String[] xunfeiValues;
    private String[] baiduEntries;
    private String[] timerEntries;
    private int[] timerValues;

    /**
     * These defaults are used until applySettings replaces them; speedLevel and voicerIndex are
     * numeric strings parsed with Integer.parseInt, so a non-numeric value throws
     * NumberFormatException.
     */
    private String speedLevel = "5";
    private int pitchLevel = 5;
    private int volumeLevel = 5;
    private String voicerIndex = "0";
    private int timerIndex = 0;

    public TtsSettingsPopup2(BaseActivity context){
        super(context);
        this.context = context;

        LayoutInflater layoutInflater  = (LayoutInflater) context

                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Both layouts must define the ids looked up in bindViews and popup_more_board, because
        // the later calls on those views assume they were found.
        if(ReaderApp.debugMode){
            this.contentView = layoutInflater.inflate(R.layout.popup_txt_tts_settings_menu_hd, null);
        }else{
            this.contentView = layoutInflater.inflate(R.layout.popup_txt_tts_settings_menu, null);
        }


        bindViews(contentView);

        this.setContentView(contentView);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        this.setAnimationStyle(R.style.botto_popup_animation_style);
        this.setBackgroundDrawable(new ColorDrawable(0));

        // The same outside-tap rule as the board applies: an ACTION_UP above the top of the
        // popup_more_board view closes the popup. The listener gets the touched view first and
        // then null again from dismiss, and every touch is consumed.
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int height = contentView.findViewById(R.id.popup_more_board).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        if(dismissListener != null){
                            dismissListener.onClick(v);
                        }
                        TtsSettingsPopup2.this.dismiss();
                    }
                }
                return true;
            }
        });

        // The voice list shows baiduEntries and the timer list shows timerEntries; loading the
        // arrays here lets applySettings build the lists at any time after construction.
        xunfeiEntries = context.getResources().getStringArray(R.array.voicer_xunfei_entries);
        xunfeiValues = context.getResources().getStringArray(R.array.voicer_xunfei_values);
        baiduEntries = context.getResources().getStringArray(R.array.voicer_baidu_entries);
        timerEntries = context.getResources().getStringArray(R.array.tts_timer_entries);
        timerValues = context.getResources().getIntArray(R.array.tts_timer_values);
    }

    private void bindViews(View contentView) {
        speedEditText = contentView.findViewById(R.id.speed_edittext);
        speedButton = contentView.findViewById(R.id.speed_btn);
        pitchEditText = contentView.findViewById(R.id.pitch_edittext);
        pitchButton = contentView.findViewById(R.id.pitch_btn);
        volumeEditText = contentView.findViewById(R.id.volume_edittext);
        volumeButton = contentView.findViewById(R.id.volume_btn);
        voicerButton = contentView.findViewById(R.id.voicer_btn);
        stopLayout = contentView.findViewById(R.id.tts_setting_stop);
        voicerRecycler = contentView.findViewById(R.id.tts_setting_voicer_rv);
        timerRecycler = contentView.findViewById(R.id.tts_setting_timer_rv);
        speedSeekBar = contentView.findViewById(R.id.speed_seekbar);
    }

    /**
     * Builds fresh adapters on each call and preselects the stored voice and timer indexes. It
     * must run before setupRecyclers, which attaches these adapters.
     */
    private void initRVAdapter(){
        ArrayList<String> voicerData = new ArrayList<>();
        voicerData.addAll(Arrays.asList(baiduEntries));

        ArrayList<String> timerData = new ArrayList<>();
        timerData.addAll(Arrays.asList(timerEntries));

        voicerAdapter = new TtsSettingAdapter(context, voicerData);
        timerAdapter = new TtsSettingAdapter(context, timerData);

        voicerAdapter.setSelectedPosition(Integer.parseInt(voicerIndex));
        timerAdapter.setSelectedPosition(timerIndex);

        voicerAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Marks the tapped entry and reports its position as a string, so tapping the
                // third voice sends "2". The change listener must already be set, or this throws
                // NullPointerException.
                voicerAdapter.setSelectedPosition(position);
                changeListener.onVoicerChanged(""+position);
            }
        });


        timerAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Reports the list position, not the matching entry of timerValues: tapping the
                // first timer entry sends 0.
                timerAdapter.setSelectedPosition(position);
                changeListener.onTimerChanged(position);
            }
        });
    }

    private void initView() {
        context.getSharedPreferences("TXT_TTS_SETTINGS", 0);
        // A max of 9 gives ten speed levels, 0 to 9, so the default "5" starts in the middle and
        // SeekBar clamps an out-of-range stored level to that range. The progress is set before
        // the change listener is attached, so the initial value is not reported.
        speedSeekBar.setMax(9);
        speedSeekBar.setProgress(Integer.parseInt(speedLevel));
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Holds the last progress so it is reported once, when the drag ends. It starts from
            // the current progress when a touch begins.
            private int progressValue = 5;

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                progressValue = seekBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Fires once per drag with the last progress: dragging from 5 through 6 to 7 sends
                // only 7.
                changeListener.onSpeedChanged(progressValue);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so changes made in code also update the pending value.
                progressValue=progress;
            }
        });

        stopLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the listener to stop, then closes the popup, which also fires the dismiss
                // listener.
                changeListener.onStopClicked();
                TtsSettingsPopup2.this.dismiss();
            }
        });

        this.setupRecyclers();
    }

    /**
     * Scrolls each horizontal list so its preselected entry is on screen. This relies on
     * initRVAdapter having created the adapters first; otherwise null adapters are attached.
     */
    private void setupRecyclers() {
        this.voicerRecycler.setAdapter(this.voicerAdapter);
        this.timerRecycler.setAdapter(this.timerAdapter);

        this.voicerRecycler.setLayoutManager(new LinearLayoutManager(context,RecyclerView.HORIZONTAL, false));
        this.timerRecycler.setLayoutManager(new LinearLayoutManager(context,RecyclerView.HORIZONTAL, false));


        this.voicerRecycler.scrollToPosition(Integer.parseInt(voicerIndex));
        this.timerRecycler.scrollToPosition(timerIndex);
    }

    public void setDismissListener(View.OnClickListener dismissListener){
        this.dismissListener = dismissListener;
    }

    @Override
    public void dismiss() {
        super.dismiss();

        if(dismissListener != null){
            dismissListener.onClick(null);
        }
    }

    /**
     * Must be called before the popup is shown: it stores the values, builds the adapters, and
     * then lets initView wire the widgets and attach those adapters. Calling it again rebuilds the
     * adapters and replaces the widget listeners with ones bound to the new values.
     */
    public void applySettings(String speed, String voicer, int timerIndex) {
        this.speedLevel = speed;
        this.voicerIndex = voicer;
        this.timerIndex = timerIndex;

        this.initRVAdapter();
        this.initView();
    }


    /**
     * Must be set before interaction, because the seek bar, list and stop handlers call this
     * listener without a null check.
     */
    public void setOnSettingChangeListener(OnTxtTtsSettingChangeListener changeListener){
        this.changeListener = changeListener;
    }


    /**
     * Callbacks receive raw values: speed is the seek bar level from 0 to 9, voicerId is the list
     * position as a string, and timerValue is the timer list index.
     */
    public interface OnTxtTtsSettingChangeListener{
        void onSpeedChanged(int speed);
        void onPitchChanged(int pitch);
        void onVolumeChanged(int volume);
        void onVoicerChanged(String voicerId);
        void onTimerChanged(int timerValue);
        void onStopClicked();
    }
}
