package com.bravizo.reader.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bravizo.doc88lib.BaseActivity;
import com.bravizo.doc88lib.diyview.bubble.BubbleDialog;
import com.bravizo.doc88lib.diyview.bubble.BubbleLayout;
import com.bravizo.doc88lib.util.DensityUtil;
import com.bravizo.doc88lib.util.CommonUtils;
import com.bravizo.reader.ReaderApp;
import com.bravizo.reader.activity.TxtReaderActivity;
import com.doc88reader.R;

/**
 * Bubble dialog holding the TXT reading settings.
 */

public class TxtSettingDialog extends BubbleDialog {
	/**
	 * Current selected text size index.
	 */
	private int currentSizeIndex = 0;
	/**
	 * Index when dialog opened, used for change detection.
	 */
	private int initialSizeIndex = 0;
	/**
	 * Index when dialog opened, used for change detection.
	 */
	private int initialColorIndex = 0;
	/** Current selected color theme index. */
	private int currentColorIndex = 0;
	/** Current selected line spacing index. */
	private int currentSpanIndex = 0;
	/**
	 * Index when dialog opened, used for change detection.
	 */
	private int initialSpanIndex = 0;
	private int sizeCount = 0; // Total number of text size levels.
	private TextView bigSizeView;
	private TextView smallSizeView;
	private TextView songTypefaceView;     // Song (serif) typeface.
	private TextView boldfaceView;         // Bold (sans-serif) typeface.
	private TextView simplifiedView;       // Simplified Chinese.
	private TextView traditionalView;      // Traditional Chinese.
	private TextView fontMoreView;         // More font options.
	private ImageView span1View;            // Spacing option 1.
	private ImageView span2View;            // Spacing option 2.
	private ImageView span3View;            // Spacing option 3.
	private SeekBar lightBar;              // Brightness slider.
	private RadioGroup colorGroup;         // Color theme radio group.
	private RadioButton color1Button;      // Theme 1 radio button.
	private RadioButton color2Button;      // Theme 2 radio button.
	private RadioButton color3Button;      // Theme 3 radio button.
	private RadioButton color4Button;      // Theme 4 radio button.
	private RadioButton color5Button;      // Theme 5 radio button.
	private int lightProgress = 80;        // Brightness seekbar progress, default 80.

	private View.OnClickListener dismissListener; // Callback to invoke on dismiss.
	private BubbleLayout bubbleLayout;
	private Context context;
	private OnTxtSettingChangeListener settingChangeListener; // Callback for setting changes.
	private boolean isM_is_buliding_index_finish; // Whether the full-text index build has completed.

	/** Guard flag to suppress seekbar callbacks during programmatic progress updates. */
	private boolean ignoreProgressChange = false;
	
	public TxtSettingDialog(BaseActivity activity) {
		super(activity);
		calBar(true);
		setTransParentBackground();
		this.context = activity;
		bubbleLayout = new BubbleLayout(activity);
		// Both layouts must contain every id that bindViews looks up. Otherwise findViewById
		// returns null and the listener setup fails.
		if(ReaderApp.debugMode == true){
			View v = LayoutInflater.from(activity).inflate(R.layout.dialog_txt_settings_menu_hd, null);
			bubbleLayout.addView(v);
		}else{
			View v = LayoutInflater.from(activity).inflate(R.layout.dialog_txt_settings_menu, null);
			bubbleLayout.addView(v);
		}
		
		// 12 dp is converted to pixels so the bubble keeps the same physical size at any screen
		// density.
		bubbleLayout.setLookLength(DensityUtil.dip2px(activity, 12.0F));
		bubbleLayout.setLookWidth(DensityUtil.dip2px(activity, 12.0F));
		addContentView(bubbleLayout);
		bindViews(bubbleLayout);

		// Close dialog when tapping the transparent area above the bottom panel.
		bubbleLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent mevent) {
				// getTop() and getY() are both relative to bubbleLayout, so a y above the board's
				// top means the tap landed in the transparent area.
				int boardTop = bubbleLayout.findViewById(R.id.dialog_more_board).getTop();
				int y = (int) mevent.getY();
				// Only ACTION_UP can dismiss. Down and move events are still consumed by the
				// return below, so nothing under the panel receives them.
				if (mevent.getAction() == MotionEvent.ACTION_UP) {
					if (y < boardTop) {
						if (null != dismissListener) {
							dismissListener.onClick(view);
						}
						dismiss();
					}
				}
				// Returning true consumes every touch on the layout, including touches on the
				// board itself that no child handled.
				return true;
			}
		});
	}
	
	private void bindViews(View v) {
		bigSizeView      = (TextView)  v.findViewById(R.id.dialog_txt_setting_txtsize_big);
		smallSizeView    = (TextView)  v.findViewById(R.id.dialog_txt_setting_txtsize_small);
		songTypefaceView = (TextView)  v.findViewById(R.id.dialog_txt_setting_typeface_song);
		boldfaceView     = (TextView)  v.findViewById(R.id.dialog_txt_setting_typeface_boldface);
		simplifiedView   = (TextView)  v.findViewById(R.id.dialog_txt_setting_simplified);
		traditionalView  = (TextView)  v.findViewById(R.id.dialog_txt_setting_traditional);
		fontMoreView     = (TextView)  v.findViewById(R.id.dialog_txt_setting_font_more);
		span1View        = (ImageView) v.findViewById(R.id.dialog_txt_setting_span_1);
		span2View        = (ImageView) v.findViewById(R.id.dialog_txt_setting_span_2);
		span3View        = (ImageView) v.findViewById(R.id.dialog_txt_setting_span_3);
		lightBar         = (SeekBar)   v.findViewById(R.id.dialog_txt_setting_light_bar);
		colorGroup       = (RadioGroup) v.findViewById(R.id.dialog_txt_setting_color_group);
		color1Button     = (RadioButton) v.findViewById(R.id.dialog_txt_setting_color_1);
		color2Button     = (RadioButton) v.findViewById(R.id.dialog_txt_setting_color_2);
		color3Button     = (RadioButton) v.findViewById(R.id.dialog_txt_setting_color_3);
		color4Button     = (RadioButton) v.findViewById(R.id.dialog_txt_setting_color_4);
		color5Button     = (RadioButton) v.findViewById(R.id.dialog_txt_setting_color_5);

		// "A+" button: increase text size.
		bigSizeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Indices run from 0 to sizeCount - 1. For example, with sizeCount 5, A+ stops at
				// index 4. Before restoreSettings sets sizeCount, it is 0 and A+ never increments.
				if (currentSizeIndex < (sizeCount - 1)) {
					currentSizeIndex++;
					settingChangeListener.onSizeChanged(currentSizeIndex);
				}
				// The pressed style marks a button whose limit is reached. Both buttons are
				// restyled on every click so they stay consistent whichever one was tapped.
				if (currentSizeIndex == (sizeCount - 1)) {
					bigSizeView.setBackgroundResource(R.drawable.bg_txt_settings_btn_pressed);
					bigSizeView.setTextColor(ContextCompat.getColor(context, R.color.daoke_color));
				} else {
					bigSizeView.setBackgroundResource(R.drawable.bg_txt_settings_btn);
					bigSizeView.setTextColor(ContextCompat.getColorStateList(context, R.color.doc88_gray_66));
				}
				if (currentSizeIndex == 0) {
					smallSizeView.setBackgroundResource(R.drawable.bg_txt_settings_btn_pressed);
					smallSizeView.setTextColor(ContextCompat.getColor(context, R.color.daoke_color));
				} else {
					smallSizeView.setBackgroundResource(R.drawable.bg_txt_settings_btn);
					smallSizeView.setTextColor(ContextCompat.getColorStateList(context, R.color.doc88_gray_66));
				}
			}
		});

		// "A-" : decrease text size.
		smallSizeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (currentSizeIndex > 0) {
					currentSizeIndex--;
					settingChangeListener.onSizeChanged(currentSizeIndex);
				}
				// This is the same styling rule as the A+ handler. When sizeCount is 0, sizeCount
				// - 1 is -1 and never matches, so only A- can show as pressed.
				if (currentSizeIndex == (sizeCount - 1)) {
					bigSizeView.setBackgroundResource(R.drawable.bg_txt_settings_btn_pressed);
					bigSizeView.setTextColor(ContextCompat.getColor(context, R.color.daoke_color));
				} else {
					bigSizeView.setBackgroundResource(R.drawable.bg_txt_settings_btn);
					bigSizeView.setTextColor(ContextCompat.getColorStateList(context, R.color.doc88_gray_66));
				}
				if (currentSizeIndex == 0) {
					smallSizeView.setBackgroundResource(R.drawable.bg_txt_settings_btn_pressed);
					smallSizeView.setTextColor(ContextCompat.getColor(context, R.color.daoke_color));
				} else {
					smallSizeView.setBackgroundResource(R.drawable.bg_txt_settings_btn);
					smallSizeView.setTextColor(ContextCompat.getColorStateList(context, R.color.doc88_gray_66));
				}
			}
		});

		lightBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onProgressChanged(SeekBar bar, int prog, boolean isFrmUser) {
				// The guard covers exactly one callback. The programmatic update is ignored here
				// and the flag is cleared, so later user changes reach onLightChanged again.
				if (!ignoreProgressChange) {
					// No null check here or in the other click handlers. setSettingChangeListener
					// must be called before the user can touch any control.
					settingChangeListener.onLightChanged(prog);
				} else {
					ignoreProgressChange = false;
				}
			}
		});

		// Typeface indices do not follow view order: song is 3, bold 4, simplified 0, traditional
		// 1 and more 2. Listeners depend on this mapping.
		songTypefaceView.setOnClickListener(view -> selectTypeface(3));
		boldfaceView.setOnClickListener(view -> selectTypeface(4));
		simplifiedView.setOnClickListener(view -> selectTypeface(0));
		traditionalView.setOnClickListener(view -> selectTypeface(1));
		fontMoreView.setOnClickListener(view -> selectTypeface(2));
		
		span1View.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				selectSpan(0);
			}
		});
		span2View.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				selectSpan(1);
			}
		});
		span3View.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				selectSpan(2);
			}
		});
		
		color1Button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				selectColor(0);
			}
		});
		color2Button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				selectColor(1);
			}
		});
		color3Button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				selectColor(2);
			}
		});
		color4Button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				selectColor(3);
			}
		});
		color5Button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				selectColor(4);
			}
		});
	}
	

	/**
	 * Set the seekbar progress programmatically.
	 * Uses ignoreProgressChange guard to suppress the seekbar callback after setProgress.
	 * If prog is -1, do nothing.
	 *
	 * @param prog Seekbar progress value, or -1 to skip.
	 */
	public void setLightProgress(int prog) {
		if (prog == -1) return;
		// setProgress only fires the callback when the value actually changes
		ignoreProgressChange = lightBar.getProgress() != prog;
		lightBar.setProgress(prog);
	}
	
	/**
	 * Select a line-spacing option at the given index.
	 * Delegates to highlightSpan() for the visual update, then notifies
	 * the settingChangeListener via onSpanChanged().
	 *
	 * @param idx Zero-based index of the span option to select.
	 */
	public void selectSpan(int idx) {
		highlightSpan(idx);
		settingChangeListener.onSpanChanged(idx);
	}
	
	/**
	 * Highlight the span option at the given index visually.
	 *
	 * 1. Reset all three span ImageViews to the "not selected" background.
	 * 2. Apply the "selected" background to the one at the given index.
	 * 3. Update currentSpanIndex.
	 *
	 * Does NOT notify the settingChangeListener.
	 * Called from selectSpan() to update the display.
	 * Also called from restoreSettings() during initialization.
	 *
	 * @param idx Zero-based index of the span option to highlight (0-2).
	 */
	public void highlightSpan(int idx) {
		// All three views are reset before one is highlighted. An index outside 0-2 therefore
		// leaves none highlighted, but it is still stored in currentSpanIndex.
		span1View.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_txt_setting_span_select_not));
		span2View.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_txt_setting_span_select_not));
		span3View.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_txt_setting_span_select_not));
		switch (idx) {
			case 0:
				span1View.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_txt_setting_span_select));
				break;
			case 1:
				span2View.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_txt_setting_span_select));
				break;
			case 2:
				span3View.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_txt_setting_span_select));
				break;
		}
		
		currentSpanIndex = idx;
	}
	
	/**
	 * Select a color theme at the given index.
	 * Delegates to checkColor() for the RadioButton update, then notifies
	 * the settingChangeListener via onColorChanged().
	 *
	 * @param idx Zero-based index of the color theme to select (0-4).
	 */
	public void selectColor(int idx) {
		checkColor(idx);
		currentColorIndex = idx;
		settingChangeListener.onColorChanged(idx);
	}
	
	/**
	 * Check the RadioButton corresponding to the given color theme index.
	 * Only updates the visual selection state of the color theme radio group.
	 * Does NOT notify the settingChangeListener.
	 *
	 * Called from selectColor() for display update, and also called from
	 * restoreSettings() during initialization (without triggering listener).
	 *
	 * @param idx Zero-based index of the color theme (0-4), mapping to
	 *            color_1 ~ color_5 RadioButtons.
	 */
	public void checkColor(int idx) {
		int res = 0;
		switch (idx) {
			case 0:
				res = color1Button.getId();
				break;
			case 1:
				res = color2Button.getId();
				break;
			case 2:
				res = color3Button.getId();
				break;
			case 3:
				res = color4Button.getId();
				break;
			case 4:
				res = color5Button.getId();
				break;
			default:
				break;
		}
		// Checking through the group keeps the five buttons mutually exclusive, even if they were
		// toggled individually.
		colorGroup.check(res);
	}
	
	/**
	 * Handle font typeface selection.
	 * Delegates to settingChangeListener.
	 *
	 * @param idx Typeface index: 0=simplified, 1=traditional, 2=more, 3=song, 4=bold.
	 */
	public void selectTypeface(int idx) {
		settingChangeListener.onTypefaceChanged(idx);
	}

	/**
	 * Set a dismiss callback.
	 *
	 * @param listener Callback executed after the dialog is dismissed.
	 */
	public void setDismissListener(View.OnClickListener listener) {
		dismissListener = listener;
	}

	/**
	 * Override dismiss(): check if settings changed and notify the listener.
	 * Compares current setting indices against initial values to decide
	 * whether to call settingChangeListener.onSettingsChanged().
	 */
	@Override
	public void dismiss(){
		// The base dismiss runs first, then the callbacks. Immersive flags are applied last so
		// they take effect once the dialog is gone.
		super.dismiss();
		if (dismissListener != null) {
			dismissListener.onClick(null);
		}
		if(settingChangeListener != null) {
			// Only size, color and spacing indices are compared. Brightness and typeface changes
			// alone never trigger onSettingsChanged.
			if(currentSizeIndex != initialSizeIndex || currentColorIndex != initialColorIndex
					|| currentSpanIndex != initialSpanIndex
			) {
				settingChangeListener.onSettingsChanged();
			}
		}
		// Immersive flags are applied only when the host is a TxtReaderActivity. Other hosts keep
		// their current system UI.
		if (context instanceof TxtReaderActivity) {
			CommonUtils.applyImmersiveFlags((TxtReaderActivity) context);
		}
	}

	/**
	 * Restore all settings from the given parameters.
	 * Captures initial values (for change detection in dismiss()),
	 * sets seekbar progress, and updates the visual state of
	 * span and color theme selections.
	 * Does NOT trigger listener callbacks.
	 *
	 * Initial value fields (for onSettingsChanged detection):
	 *   - initialSizeIndex   <- sizeIndex
	 *   - initialColorIndex  <- colorIndex
	 *   - initialSpanIndex   <- spanIndex
	 *
	 * Must call highlightSpan() and checkColor() to synchronize display state.
	 *
	 * @param lightProg      Brightness seekbar progress.
	 * @param sizeIndex      Current text size index.
	 * @param sizeCount      Total number of text size levels.
	 * @param spanIndex      Current line-spacing index (0-2).
	 * @param colorIndex     Current color theme index (0-4).
	 * @param isFinish       Whether the full-text index build is finished.
	 */
	public void restoreSettings(int lightProg, int sizeIndex, int sizeCount, int spanIndex, int colorIndex, boolean isFinish) {
		// setLightProgress runs before the index fields are assigned. Its guarded seekbar callback
		// does not read them, so this order is free to change. A lightProg of -1 keeps the field
		// but leaves the bar untouched.
		this.lightProgress = lightProg;
		setLightProgress(lightProg);
		this.currentSizeIndex = sizeIndex;
		this.sizeCount = sizeCount;
		this.currentColorIndex = colorIndex;
		this.initialColorIndex = colorIndex;
		this.initialSizeIndex = sizeIndex;
		this.currentSpanIndex = spanIndex;
		this.initialSpanIndex = spanIndex;
		this.isM_is_buliding_index_finish = isFinish;

		// highlightSpan writes currentSpanIndex again with the same value. checkColor only changes
		// the radio group, so both calls update the display without notifying the listener.
		highlightSpan(spanIndex);
		checkColor(colorIndex);
	}

	/**
	 * Callback interface for TxtSettingDialog settings changes.
	 */
	public interface OnTxtSettingChangeListener{
		void onLightChanged(int prog);     // Brightness seekbar changed.
		void onSizeChanged(int size);      // Text size level changed; size is current level index.
		void onTypefaceChanged(int idx);   // Font typeface changed; 0-4 options.
		void onSettingsChanged();           // Called from dismiss() when a setting index differs from its initial value.
		void onSpanChanged(int span);       // Line spacing changed; 0-2.
		void onColorChanged(int idx);       // Color theme changed; idx 0-4.
		void onMoreFontsRequested();
		void onSettingsReset();
	}

	/** Bind the settings change callback. */
	public void setSettingChangeListener(OnTxtSettingChangeListener listener) {
		this.settingChangeListener = listener;
	}
}
