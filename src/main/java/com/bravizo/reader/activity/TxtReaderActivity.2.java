package com.bravizo.reader.activity;
import android.bluetooth.BluetoothHeadset;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;
import com.bravizo.doc88lib.util.PermissionUtils;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.doc88lib.util.CommonUtils;
import com.bravizo.doc88lib.util.ScreenUtils;
import com.bravizo.doc88lib.util.ViewHelper;
import com.bravizo.reader.ReaderApp;
import com.bravizo.reader.adapter.PageMarkAdapter;
import com.bravizo.reader.core.BaseReaderActivity;
import com.bravizo.reader.dialog.TxtSettingDialog;
import com.bravizo.reader.diyview.ReaderPageView;
import com.bravizo.reader.popup.TtsSettingsPopup2;
import com.bravizo.reader.service.TxtIndexService;
import com.bravizo.reader.txt.TxtPager;
import com.doc88reader.R;
import com.smarx.notchlib.INotchScreen;
import com.smarx.notchlib.NotchScreenManager;

public class TxtReaderActivity extends BaseReaderActivity implements PageMarkAdapter.OnMarkActionListener,
		ReaderPageView.OnFlipListener, ReaderPageView.OnChooseListener, View.OnClickListener,
		TxtSettingDialog.OnTxtSettingChangeListener, TtsSettingsPopup2.OnTxtTtsSettingChangeListener,
		PermissionUtils.PermissionCallback {

	ReaderPageView pageView;
	View reader_hover;
	public View readerContentView;
	private View mtopBar1Search;
	private ImageButton nextButton;
	private ImageButton prevButton;
	private EditText keywordEdit;
	private SeekBar mPageSlider;
	private ViewGroup lowerButtons;
	private ViewGroup bottomPanel;
	private TextView mFilenameView;
	private TxtPager pagefactory;
	private SeekBar buildingPageSlider;
	public View bookmarkButtonView;
	private ViewAnimator switcher;
	public static TxtReaderActivity instance;
	private boolean serviceBound;
	private View clearInputButton;
	/**
	 * Font sizes as strings, indexed by fontNum; the default index 4 selects 60.
	 */
	final String[] font = { "40", "46", "50", "56", "60", "66", "70", "74", "78" };
	private int fontNum = 4;
	private ProgressBar loadingBar;
	private RelativeLayout bottomRelativeLayout;
	private ImageView doc_reader_change_text_direction_image;


	private TextView currentPageText;
	private TextView totalPageText;
	private ImageView bookmarkIcon;
	private LinearLayout bottomLinearLayout;
	private TextView chapterView;
	private TextView contentsView;
	private View bottomBarView;
	private View anchorView;
	private ImageView ttsSettingButton;
	private View loadingView;
	public ImageView pageImageView;
	public TextView chapterTitleView;
	private EditText groupTitleInput;
	private TextView gotoPageView;
	private TextView groupCancelButton;
	private View contentView2;
    boolean needsRefresh = false;
	String filePath;
	private int startIndex = 0;
	private boolean pageMode = false;
	private boolean bookReady = false;

	private void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(keywordEdit, 0);
		}
	}

	/**
	 * Hiding the keyboard can bring back the system bars, so immersive flags are applied again
	 * afterwards.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(keywordEdit.getWindowToken(), 0);
		}
		CommonUtils.applyImmersiveFlags(this);
	}

	private int[] autoFlipDelays;

	public static TxtReaderActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // These intent extras replace app-wide static flags on every launch; initViews reads
        // testMode, so they must be set before it runs.
        ReaderApp.debugMode = getIntent().getBooleanExtra("IS_HD", false);
        ReaderApp.testMode = getIntent().getBooleanExtra("IS_INK", false);
		ReaderApp.APPLICATION_ID=getIntent().getStringExtra("APPLICATION_ID");
        View aboutActivity = null;
        // debugMode picks between the two page-button layouts; both must define every id that
        // initViews looks up, or the casts and calls there fail.
        if(ReaderApp.debugMode) {
            aboutActivity =inflater.inflate(
                    R.layout.txt_reader_page_buttons_daokehd, null);
        } else {
            aboutActivity = inflater.inflate(
                    R.layout.txt_reader_page_buttons_daoke, null);
        }
		setContentView(aboutActivity);
		initViews(aboutActivity);
		// The static instance is set only after the views exist, so callers of getInstance never
		// see a half-built layout; it keeps the activity reachable until overwritten.
		instance = this;
		contentView2 = findViewById(R.id.txt_reader_main);
		needsRefresh = getIntent().getBooleanExtra("is_third_part",false);


		// Keep-screen-on defaults to true when the setting has never been saved.
		SharedPreferences prefs = getSharedPreferences("READER_SETTINGS", MODE_PRIVATE);
		if (prefs.getBoolean("KEEP_SCREEN_ON", true)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		

		// Messages posted to this handler are all routed to onTtsMessage on the main thread.
		mainHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				TxtReaderActivity.this.onTtsMessage(msg);
			}

		};
		autoFlipDelays = getResources().getIntArray(R.array.tts_timer_values);
		registerPhoneStateListener();

		initPermission();
		final Intent intent = getIntent();
		// Load the book data off the main thread, then finish the UI setup
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
				initDB(intent);
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				initViewWithNavBar();
				bookmarkButtonView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						TxtReaderActivity.this.onTtsStateChanged();
					}
				});
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

		registerReceivers();

	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Notch handling runs only on API 23 and above, and the window is changed only on API 28
		// and above, where layoutInDisplayCutoutMode exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			NotchScreenManager.getInstance().getNotchInfo(this, new INotchScreen.NotchScreenCallback() {
				@Override
				public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {
					// Screens without a notch keep the default window layout.
					if (!notchScreenInfo.hasNotch) {
						return;
					}

					if (Build.VERSION.SDK_INT >= 28) {
						WindowManager.LayoutParams lp = getWindow().getAttributes();
						// The first assignment is immediately overwritten; the window ends up with
						// cutout mode NEVER, so content stays out of the notch area.
						lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
						lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
						getWindow().setAttributes(lp);
					}


				}
			});
		}
	}





	private void initViews(View aboutActivity) {
        // In testMode the bottom bar is hidden and the slider gets fixed 15-pixel margins to take
        // its place; the cast requires the slider's parent to be a LinearLayout.
        if(ReaderApp.testMode) {
            aboutActivity.findViewById(R.id.doc_reader_botto_parent_layout).setVisibility(View.GONE);
            View slider_parent = aboutActivity.findViewById(R.id.slider_parent);
            LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) slider_parent.getLayoutParams();
            lparams.topMargin = 15;
            lparams.bottomMargin = 15;
            slider_parent.setLayoutParams(lparams);
        }
		mPageSlider = (SeekBar) aboutActivity.findViewById(R.id.pageSlider);
		buildingPageSlider = (SeekBar) aboutActivity.findViewById(R.id.buildingPageSlider);
		loadingBar = (ProgressBar) aboutActivity.findViewById(R.id.create_indices_progress);
		mFilenameView = (TextView) aboutActivity.findViewById(R.id.doc_reader_title);
		lowerButtons = (ViewGroup) aboutActivity.findViewById(R.id.lowerButtons);
		bottomPanel = (ViewGroup) aboutActivity.findViewById(R.id.doc_reader_float_buttons);
		currentPageText = (TextView) aboutActivity.findViewById(R.id.txt_pageNu_cur_daoke);
		totalPageText = (TextView) aboutActivity.findViewById(R.id.txt_pageNu_total_daoke);
		bookmarkIcon = (ImageView) aboutActivity.findViewById(R.id.doc_reader_mark_daoke);
		clearInputButton = aboutActivity.findViewById(R.id.searchTextClear);
		switcher = (ViewAnimator) aboutActivity.findViewById(R.id.switcher);
		mtopBar1Search = aboutActivity.findViewById(R.id.topBar1Search);
		nextButton = (ImageButton) aboutActivity.findViewById(R.id.searchBack);
		prevButton = (ImageButton) aboutActivity.findViewById(R.id.searchForward);
		// Both search arrows are tinted the same opaque mid-grey.
		nextButton.setColorFilter(Color.argb(255, 128, 128, 128));
		prevButton.setColorFilter(Color.argb(255, 128, 128, 128));
		keywordEdit = (EditText) aboutActivity.findViewById(R.id.searchText);

		bottomRelativeLayout = (RelativeLayout) aboutActivity.findViewById(R.id.doc_reader_more);
		doc_reader_change_text_direction_image=((ImageView)aboutActivity.findViewById(R.id.doc_reader_change_text_direction_image));

		ViewHelper.setOnClick(aboutActivity,R.id.doc_reader_change_text_direction,this::onChangeTextDirectionClick);

		bottomLinearLayout = (LinearLayout) aboutActivity.findViewById(R.id.doc_reader_groups_operation_bar);
		groupTitleInput = (EditText) aboutActivity.findViewById(R.id.doc_reader_groups_operation_title_input);
		gotoPageView = (TextView) aboutActivity.findViewById(R.id.doc_reader_groups_operation_bar_ok);
		groupCancelButton = (TextView) aboutActivity.findViewById(R.id.doc_reader_groups_operation_bar_cancel);

		chapterView = (TextView) aboutActivity.findViewById(R.id.pagePrevious);
		contentsView = (TextView) aboutActivity.findViewById(R.id.pageNext);

		anchorView = aboutActivity.findViewById(R.id.doc_reader_setting);


		bottomBarView = aboutActivity.findViewById(R.id.doc_reader_tts);
		bottomBarView.setOnClickListener(this::onTtsClick);

		ttsSettingButton = (ImageView) aboutActivity.findViewById(R.id.doc_reader_tts_setting);
		ttsSettingButton.setOnClickListener(this::onTTsSettingClick);

		reader_hover = aboutActivity.findViewById(R.id.reader_hover);
		pageView = (ReaderPageView) aboutActivity.findViewById(R.id.txt_reader_container);
		loadingView = aboutActivity.findViewById(R.id.txt_magnifier_show_area);

		bookmarkButtonView = aboutActivity.findViewById(R.id.uploading_image_btn);
		pageImageView = (ImageView) aboutActivity.findViewById(R.id.uploading_image_btn_img);
		chapterTitleView = (TextView) aboutActivity.findViewById(R.id.uploading_image_btn_progress);
		readerContentView= aboutActivity.findViewById(R.id.doc_reader_upload);

		// The notch spacer bars are optional in the layouts, so each is looked up and shown only
		// if present.
		if (ScreenUtils.hasNotchScreen(this)){
			if (aboutActivity.findViewById(R.id.liuhai_top_bar)!= null)
				aboutActivity.findViewById(R.id.liuhai_top_bar).setVisibility(View.VISIBLE);
			if (aboutActivity.findViewById(R.id.liuhai_top_bar_search)!= null)
				aboutActivity.findViewById(R.id.liuhai_top_bar_search).setVisibility(View.VISIBLE);
		}

	}

	private void applyTxtModeFromPrefs() {
		// Mode defaults to 0 when unset; only modes 2 and 3 change anything, other values leave
		// the current slider as is.
		int mode = getSharedPreferences("READER_SETTINGS", MODE_PRIVATE).getInt("READER_TXT_MODE", 0);
		// Modes 2 and 3 switch to the building page slider
		switch (mode) {
		case 2:
		case 3:
			showBuildingPageSlider();
			break;
		}
	}

	/**
	 * Shows the building slider in place of the normal slider, and hides and resets the loading
	 * bar so it starts from zero next time.
	 */
	private void showBuildingPageSlider() {
		pageMode = false;
		bookReady = true;
		buildingPageSlider.setVisibility(View.VISIBLE);
		mPageSlider.setVisibility(View.GONE);
		loadingBar.setVisibility(View.GONE);
		loadingBar.setProgress(0);
	}

	private void bindReaderService() {
		// serviceBound records whether binding succeeded; the connection object is kept so it can
		// be passed back when unbinding.
		serviceBound = bindService(new Intent(this, TxtIndexService.class),
				serviceConnection = new ServiceConnection() {
					@Override
					public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
						try {
							ReaderApp.getInstance().downloadManager =
									((TxtIndexService.LocalBinder) iBinder).getService();
							// If the binder yields no service the build is not started and
							// pendingBuild stays set.
							if (ReaderApp.getInstance().downloadManager == null) {
								ToastUtils.showToast(TxtReaderActivity.this, "目录生成异常，请退出重试");
								return;
							}
							// A build requested before the service connected is started here
							// exactly once; pendingBuild is cleared first so a repeated connection
							// does not start it again.
							if (pendingBuild) {
								pendingBuild = false;
								// The font size passed for indexing is the string in font at
								// fontNum, parsed as an integer; with fontNum 4 this is 60.
								ReaderApp.getInstance().downloadManager.startIndexing(getIntent().getStringExtra("format"),filePath, pagefactory,
										Integer.parseInt(font[fontNum]), startIndex);
							}
						} catch (ClassCastException exception) {
							exception.printStackTrace();
						}
					}

					@Override
					public void onServiceDisconnected(ComponentName componentName) {
					}
				}, Context.BIND_AUTO_CREATE);
	}

	private boolean pendingBuild;
	protected Handler mainHandler;
	private ServiceConnection serviceConnection;

	/**
	 * Two receivers are registered: one for page and index build progress broadcasts, one for
	 * headset, noisy audio and Bluetooth headset changes. Both must be unregistered with these
	 * same objects.
	 */
	private void registerReceivers() {
		broadcastReceiver = new ScreenReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.bravizo.reader.BUILD_TXT_PAGE_FINISH");
		filter.addAction("com.bravizo.reader.BUILD_TXT_INDEX_FINISH");
		filter.addAction("com.bravizo.reader.BUILD_TXT_SAVING_PAGE");
		filter.addAction("com.bravizo.reader.BUILD_TXT_INDEX_START");
		filter.addAction("com.bravizo.reader.BUILD_TXT_INDEX_ING");
		registerReceiver(broadcastReceiver, filter);

		configReceiver = new ConfigReceiver();
		filter = new IntentFilter();
		filter.addAction(AudioManager.ACTION_HEADSET_PLUG);
		filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
		registerReceiver(configReceiver, filter);
	}

	ScreenReceiver broadcastReceiver;

	ConfigReceiver configReceiver;
}
