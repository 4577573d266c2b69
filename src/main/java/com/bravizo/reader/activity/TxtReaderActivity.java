/*
 * Runs the plain-text reading screen. A TxtPager in pagefactory pages the book file, and the text
 * is shown either as three pre-rendered flip pages (previous, current, next) or as a vertical
 * RecyclerView of DocRecord pages. Stored paging lives in greenDAO tables keyed by the book's md5
 * (bookId); while isPageInvalid() is true, TxtIndexService builds the catalog and pages and
 * reports progress through broadcasts that ScreenReceiver turns into slider and loading-bar
 * changes. Speech callbacks from the NonBlockSyntherizer arrive on mainHandler and are routed by
 * onTtsMessage, which highlights the spoken text and turns pages as speech advances. Underlines,
 * bookmarks and the reading log are written to the same database, and the log is saved on pause
 * and on instance-state save.
 */
package com.bravizo.reader.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import cn.xddai.chardet.CharsetDetector;
import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.TtsMode;
import com.bravizo.doc88lib.dialog.CommonDialog;
import com.bravizo.doc88lib.diyview.MagnifierView;
import com.bravizo.doc88lib.manager.WrapLinearLayoutManager;
import com.bravizo.doc88lib.util.CommonUtils;
import com.bravizo.doc88lib.util.FileMd5Utils;
import com.bravizo.doc88lib.util.FileUtils2;
import com.bravizo.doc88lib.util.PermissionUtils;
import com.bravizo.doc88lib.util.RecyclerViewPositionHelper;
import com.bravizo.doc88lib.util.ScreenUtils;
import com.bravizo.doc88lib.util.StringUtils;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.doc88lib.util.ViewHelper;
import com.bravizo.reader.ReaderApp;
import com.bravizo.reader.adapter.PageMarkAdapter;
import com.bravizo.reader.adapter.TxtVerticalAdapter;
import com.bravizo.reader.broadcast.DownloadActions;
import com.bravizo.reader.core.BaseReaderActivity;
import com.bravizo.reader.dialog.TxtSettingDialog;
import com.bravizo.reader.diyview.ActionMenu;
import com.bravizo.reader.diyview.ChooseView;
import com.bravizo.reader.diyview.ReaderPageView;
import com.bravizo.reader.model.ItemGroup;
import com.bravizo.reader.model.PageBlock;
import com.bravizo.reader.model.PageRects;
import com.bravizo.reader.model.ReaderState;
import com.bravizo.reader.model.TextLayerData;
import com.bravizo.reader.model.TextSelection;
import com.bravizo.reader.model.TipItem;
import com.bravizo.reader.model.UserSession;
import com.bravizo.reader.model.db.Bookmark;
import com.bravizo.reader.model.db.BookmarkDao;
import com.bravizo.reader.model.db.DaoSession;
import com.bravizo.reader.model.db.DocRecord;
import com.bravizo.reader.model.db.ReadingLog;
import com.bravizo.reader.model.db.ReadingLogDao;
import com.bravizo.reader.model.db.TxtIndex;
import com.bravizo.reader.model.db.TxtIndexDao;
import com.bravizo.reader.model.db.TxtLine;
import com.bravizo.reader.model.db.TxtLineDao;
import com.bravizo.reader.model.db.TxtPageDao;
import com.bravizo.reader.model.db.TxtState;
import com.bravizo.reader.model.db.TxtStateDao;
import com.bravizo.reader.model.eventbus.IntentEventD;
import com.bravizo.reader.popup.TtsSettingsPopup2;
import com.bravizo.reader.popup.TxtLocalMenuPopup;
import com.bravizo.reader.service.TxtIndexService;
import com.bravizo.reader.txt.TxtPageViewHolder;
import com.bravizo.reader.txt.TxtPager;
import com.bravizo.reader.txt.txtreader.control.InitConfig;
import com.bravizo.reader.txt.txtreader.control.NonBlockSyntherizer;
import com.bravizo.reader.txt.txtreader.listener.UiMessageListener;
import com.bravizo.reader.txt.txtreader.util.AutoCheck;
import com.bravizo.reader.txt.txtreader.util.OfflineResource;
import com.bravizo.reader.util.FontUtil;
import com.bravizo.reader.util.PageStateCache;
import com.bravizo.reader.util.db.DbSessionHelper;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.doc88reader.R;
import com.smarx.notchlib.INotchScreen;
import com.smarx.notchlib.NotchScreenManager;
import com.umeng.analytics.MobclickAgent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.greendao.async.AsyncSession;
import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

/**
 * Reader screen for plain-text books. It handles page flips, text selection, underlines,
 * bookmarks, search and text-to-speech settings through the listener interfaces it implements.
 * Opening is asynchronous: the saved state is looked up off
 * the main thread, then the pager is positioned and opened, and paging is either used from the
 * stored state or built by the download manager's indexing task for this book.
 * Tracks whether a page load is in flight, TTS playback state
 * and bookmark state for the page on screen.
 */
public class TxtReaderActivity extends BaseReaderActivity implements PageMarkAdapter.OnMarkActionListener,
        ReaderPageView.OnFlipListener, ReaderPageView.OnChooseListener, View.OnClickListener,
        TxtSettingDialog.OnTxtSettingChangeListener,
        TtsSettingsPopup2.OnTxtTtsSettingChangeListener,
        PermissionUtils.PermissionCallback {

    /**
     * Top bar state. Its ordinal goes straight to switcher.setDisplayedChild, so Main must stay
     * child 0 and Search child 1 of the switcher in the layout.
     */
    enum TopBarMode {
        Main,
        Search
    }

    /**
     * Same value as the literal 123 that initPermission passes and onRequestPermissionsResult
     * checks, so the three must change together.
     */
    private static final int REQUEST_CODE = 123;
    final static public int OPENMARK = 0;
    final static public int SAVEMARK = 1;
    final static public int TEXTSET = 2;
    /**
     * SELECT_MARK (3) and SELECT_MARK_OK (31) match the request and result codes that
     * onActivityResult tests as literals for the marks screen opened by onShowMarksClick.
     */
    final static public int SELECT_MARK = 3;
    final static public int SELECT_MARK_OK = 31;

    /*
     * 标注模式
     */
    final static public int MARK_NONE = 0;
    final static public int MARK_PAGE = 1;

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null before creation and
     * after destruction.
     */
    public static TxtReaderActivity instance;

    /**
     * Worker thread started once by toggleAutoScroll; it loops until onDestroy clears isActive.
     */
    Thread autoScrollThread;
    private ProgressBar loadingBar;
    public View readerContentView;
    private EditText keywordEdit;
    /**
     * Written on the main thread and read by the auto-scroll worker thread, hence volatile.
     */
    volatile boolean autoScrolling;
    private View anchorView;
    private TextView currentPageText;
    /**
     * Stored paging state (TxtState) for this md5. It is null until the startup query or a later
     * re-query finds it, and isPageInvalid treats null as not paged.
     */
    private TxtState bookRecord;
    private WrapLinearLayoutManager bookManager;
    ConfigReceiver configReceiver;
    private View clearInputButton;
    /**
     * Backs the previous page's image; curBitmap backs the current page and nextBitmap the next
     * one. createView rotates the three together with the holders.
     */
    Bitmap currentBitmap;
    /**
     * Guards speakPages against starting a second layout while one block is being laid out and
     * sent to the engine.
     */
    private boolean isLoading;
    private TxtVerticalAdapter adapter;
    /**
     * The three holders rotate in createView: curHolder is the page on screen, prevPageHolder and
     * nextPageHolder the pages on either side.
     */
    TxtPageViewHolder prevPageHolder;
    private TextView groupCancelButton;
    private View drawerSelectionBar;
    /**
     * Set when indexing must start before TxtIndexService is bound; onServiceConnected clears it
     * and starts indexing itself.
     */
    private boolean pendingBuild;
    /**
     * Sleep timer for speech; startAutoPage creates it and stopAutoPage cancels and nulls it.
     */
    private Timer autoPageTimer;
    private TextView loadingHint;
    private ImageButton prevButton;
    TxtPageViewHolder curHolder;
    private boolean isReadyToFlip;
    /**
     * Magnifier shown while text is being chosen; touches, the action menu and page changes close
     * it.
     */
    private MagnifierView popupView;
    Bitmap nextBitmap;
    Bitmap curBitmap;
    private View frameLayout;
    public ImageView pageImageView;
    private SeekBar progressSlider;
    /**
     * Page lookup started by loadPageInfos; a running one is cancelled before the next is created.
     */
    private AsyncTask queryTask;
    private AsyncTask<Void, Integer, Boolean> searchTask;
    String filePath;
    public TextView chapterTitleView;
    private boolean isAutoFlipping;
    private ImageButton nextButton;
    private ViewAnimator viewSwitcher;
    private int searchStartPos;
    private EditText groupTitleInput;
    private TextView gotoPageView;
    public View bookmarkButtonView;
    private TextView searchCountView;
    /**
     * Latest list load from loadPagesAt. The page-building callbacks poll its cancelled state, and
     * onDestroy cancels it.
     */
    private AsyncTask loadTask;
    private int textPosition;
    private List<ItemGroup> itemGroups;
    private DocRecord docRecord;
    private boolean ignoreButtonHide;
    private int[] pageOffsets;
    private PageBlock pageBlock;
    private LinearLayout linearLayout;
    private ImageView bookmarkIcon;
    private TimerTask autoPageTask;
    /**
     * Set by initDB on a pool thread; initView, which starts every paging query, runs only after
     * that task finishes.
     */
    private DaoSession daoSession;
    private RecyclerView recyclerView;
    /**
     * Kept from the startup query so enterPageMode can run it again when bookRecord is still null.
     */
    private QueryBuilder<TxtState> bookQuery;
    ScreenReceiver broadcastReceiver;
    private AsyncSession asyncSession;
    private TextView pageInfoView;
    private boolean isNightMode;
    public String uploadedPath = "";
    private ServiceConnection serviceConnection;
    private ViewGroup contentContainer;
    private TtsSettingsPopup2 ttsSettingPopup;
    private ImageView coverImageView;
    /**
     * Created on the first toggleAutoScroll; each message scrolls the list down.
     */
    Handler handler;
    ReaderPageView pageView;
    TxtPageViewHolder nextPageHolder;
    /**
     * Gives first and last visible adapter positions for getFirstVisiblePage and
     * getLastVisiblePage.
     */
    private RecyclerViewPositionHelper positionHelper;
    private View topBarView;
    private boolean isSearching;
    private TextView drawerTitleView;
    private RelativeLayout bottomRelativeLayout;
    private ImageView doc_reader_change_text_direction_image;
    private ViewGroup lowerButtons;
    private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener;
    private AudioManager mAudioManager;
    private String mFileName;
    private TextView mFilenameView;
    private SeekBar mPageSlider;
    private SharedPreferences mSharedPreferences;
    protected Handler mainHandler;
    private View mtopBar1Search;
    /**
     * Pager over the open file. onSettingsChanged replaces it through updata_txt_reader and
     * onDestroy nulls it, so callbacks that run later must not touch it.
     */
    private TxtPager pagefactory;
    View reader_hover;
    /**
     * The single reading-log row for this file path; initDB deletes older duplicates or creates
     * the row when none exists.
     */
    private ReadingLog readingLog;
    /**
     * Null until permissions are granted and initTtsEngine runs; onTtsClick checks for null before
     * playing.
     */
    protected NonBlockSyntherizer synthesizer;
    private boolean mButtonsVisible = false;
    private boolean mbottomButtonsVisible = false;
    private List<TxtIndex> txtIndexList = new ArrayList<>();
    private int selectedPageIndex = 0;
    private boolean searchRunning = false;
    private String lastKeyword = "";
    private int lineGapIndex = 0;
    private int bookmarkIndex = -1;
    private List<PageRects> pageRects = new ArrayList<>();
    private TopBarMode mTopBarMode = TopBarMode.Main;
    /**
     * Font sizes indexed by fontNum and parsed with Integer.parseInt on every use; initView clamps
     * a stored index to this length.
     */
    final String font[] = new String[]{"40", "46", "50", "56", "60", "66", "70", "74", "78"};
    /**
     * paragraph_gap and line_gap are both indexed by paragraphMode, so the two arrays must keep
     * the same length; setParagraphStyle checks the index against paragraph_gap.
     */
    final String paragraph_gap[] = new String[]{"32", "48", "72"};
    final String line_gap[] = new String[]{"16", "24", "36"};
    /**
     * Index into font; 4 selects size 60.
     */
    private int fontNum = 4;
    public boolean canFlip = true;
    List<ReaderState> searchStates = new ArrayList<ReaderState>();
    List<ReaderState> pageStates = new ArrayList<ReaderState>();
    List<ReaderState> chapterStates = new ArrayList<ReaderState>();
    /**
     * Underline layers for the previous page (currentUnderlines), the current page (curUnderlines)
     * and the next page (nextUnderlines), rotated in step with the holders.
     */
    List<TextLayerData> currentUnderlines = new ArrayList<TextLayerData>();
    List<TextLayerData> curUnderlines = new ArrayList<TextLayerData>();
    List<TextLayerData> nextUnderlines = new ArrayList<TextLayerData>();
    /**
     * Placeholders until initUI sets the screen size; the pager and the bitmaps made in createView
     * use these.
     */
    private int pageWidth = 400;
    private int pageHeight = 800;
    boolean viewportLocked = false;
    public String uploadedName = "";
    public String shareFormat = "";
    private Map<Integer, DocRecord> pageLayoutMap = new HashMap<>();
    private long slideDuration = 300;
    /**
     * Starts at 300, but isClickAllowed overwrites it with the time of the last accepted click.
     */
    private long fadeOutDuration = 300;
    private int fontSizeIndex = 0;
    private int paragraphGapIndex = 1;
    private int lastSelectedPage = -1;
    private boolean canCancelSearch = false;
    private boolean hasTextSelection = false;
    private boolean isSearchMode = false;
    private int savedPagePos = -1;
    private int charOffset = 0;
    private boolean isDayMode = true;
    private int pageTurnCount = 0;
    private Handler refreshHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Any message refreshes both the slider and the page number text.
            updateSliderProgress();
            updatePageNumView();
            return true;
        }
    });
    /**
     * Mode handed to InitConfig when the engine is built.
     */
    protected TtsMode ttsMode = TtsMode.MIX;
    /**
     * Voice key passed to createOfflineResource for the offline model files.
     */
    protected String offlineVoice = "F";
    private boolean isPaused = false;
    private boolean isSaving = false;
    private int charsPerPage = 0;
    int pendingPage = -1;
    private boolean showMenuHint = true;
    private int startCharPos = 0;
    boolean isFullScreen = false;
    private boolean isTtsSetupDone = false;
    long lastClickTime = 0L;
    private boolean isDownloading = false;
    private boolean hasBookmarks = false;
    private boolean canHandleTap = true;
    private boolean canCancel = false;
    /**
     * Last selection, set by onChoose or by tapping an underline in onTxtTouch; the action menu
     * copies, underlines or shares its text.
     */
    TextSelection selectedText = null;
    /**
     * Underline hit by the last onTxtTouch; its timestamp is used as the row id when that
     * underline is removed.
     */
    TextLayerData selectedLayer = null;
    Dialog loadingDialog = null;
    private boolean isSpeaking = false;
    private List<DocRecord> docRecords = new ArrayList<>();
    private List<TxtIndex> txtIndexes = new ArrayList<>();
    /**
     * Chapters loaded into the list, keyed by their index in pageIndexes. It is a TreeMap so
     * firstKey and lastKey give the loaded range when neighbouring chapters are appended during
     * scrolling.
     */
    private TreeMap<Integer, TxtIndex> chapterPageMap = new TreeMap<>();
    private List<DocRecord> pendingRecords = new ArrayList<>();
    private boolean autoFlipEnabled = true;
    private boolean isPageReady = true;
    private int highlightStart = 0;
    private int highlightEnd = 0;
    private boolean firstLoad = true;

    /**
     * Builds the action menu for a finished selection, anchored at the horizontal middle of the
     * first rectangle's top edge. selectTextArea spans from the first rectangle's top-left to the
     * last one's bottom-right. isLine marks the selection as an existing underline, which turns
     * the second item into a removal.
     */
    @Override
    public void showTipView(RectF[] chooseArea, boolean isLine) {
        // A null or empty area leaves nothing to act on, so no menu is built.
        if (chooseArea == null || chooseArea.length == 0)
            return;
        float x = (chooseArea[0].left + chooseArea[0].right) / 2;
        float y = chooseArea[0].top;
        RectF selectTextArea = new RectF(chooseArea[0].left, chooseArea[0].top,
                chooseArea[chooseArea.length - 1].right, chooseArea[chooseArea.length - 1].bottom);
        ActionMenu.Builder builder = new ActionMenu.Builder(TxtReaderActivity.this, pageView, (int) x, (int) y);
        builder.setSelectTextArea(selectTextArea);
        builder.addItem(new TipItem("复制"))
                .addItem(new TipItem(isLine ? "删除划线" : "划线"))
                .addItem(new TipItem("分享"))
                .setOnItemClickListener(new ActionMenu.OnItemClickListener() {
                    @Override
                    public void onItemClick(String item,  int position) {
                        // Items are matched by position: 0 copies, 1 adds or removes an underline,
                        // any other position shares.
                        if (position == 0) {
                            // Puts selectedText.text on the clipboard; selectedText must be set
                            // before the menu opens.
                            ClipboardManager systemService = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            systemService.setText(selectedText.text);
                            pageView.clearChooseArea();
                            showToast("复制成功");
                        } else if (position == 1) {
                            //保存划线
                            TxtLine line = new TxtLine();
                            // The new row covers the selection's character offsets and is keyed by
                            // uploadedPath in the Md5 column, the same key the overlap query below
                            // filters on.
                            line.setStartPositionValue(selectedText.startIndex);
                            line.setEndPositionValue(selectedText.endIndex);
                            line.setLengthValue(selectedText.endIndex - selectedText.startIndex);
                            line.setMd5Value(uploadedPath);
                            line.setRemark(selectedText.text);
                            line.setUsernameValue(ReaderApp.getInstance().getUserInfo().getUsername());
                            // Removal deletes by id: the row takes selectedLayer's timestamp as
                            // its id, so only the tapped underline goes, and nothing happens when
                            // no underline was tapped.
                            if (isLine) {
                                if (selectedLayer != null) {
                                    line.setIdValue(selectedLayer.timestamp);
                                    try {
                                        daoSession.getTxtLineDao().delete(line);
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            } else {

                                try {
                                    // existing underlines of this file that overlap the selection
                                    QueryBuilder<TxtLine> qb = daoSession.getTxtLineDao().queryBuilder();
                                    // Matches three overlap cases: an existing row starting inside
                                    // the selection, ending inside it, or enclosing it. Example:
                                    // selection 100-200 matches rows 150-250, 50-120 and 80-300.
                                    qb
                                        .where(TxtLineDao.Properties.Md5.eq(uploadedPath),
                                                qb.or(
                                                        qb.and(TxtLineDao.Properties.StartPosition.ge(selectedText.startIndex),
                                                                TxtLineDao.Properties.StartPosition.lt(selectedText.endIndex)),
                                                        qb.and(TxtLineDao.Properties.EndPosition.gt(selectedText.startIndex),
                                                                TxtLineDao.Properties.EndPosition.le(selectedText.endIndex)),
                                                        qb.and(TxtLineDao.Properties.StartPosition.le(selectedText.startIndex),
                                                                TxtLineDao.Properties.EndPosition.ge(selectedText.endIndex))
                                                )
                                        );
                                    List<TxtLine> exists = qb.build().list();
                                    if (exists != null && exists.size() > 0) {
                                        // Widens the new row to the smallest start and largest end
                                        // among the overlaps, then rereads its remark text from
                                        // the file for that range. Example: selection 100-200 with
                                        // rows 50-120 and 150-250 becomes 50-250.
                                        for (TxtLine line1 : exists) {
                                            if (line1.getStartPositionValue() < line.getStartPositionValue()) {
                                                line.setStartPositionValue(line1.getStartPositionValue());
                                            }
                                            if (line1.getEndPositionValue() > line.getEndPositionValue()) {
                                                line.setEndPositionValue(line1.getEndPositionValue());
                                            }
                                        }
                                        String txt = pagefactory.readUnderlineStr(line.getStartPositionValue(), line.getEndPositionValue());
                                        line.setRemark(txt);
                                    }
                                    // The overlapping rows are deleted before the merged row is
                                    // saved, so one row takes their place.
                                    daoSession.getTxtLineDao().deleteInTx(exists);
                                    daoSession.getTxtLineDao().save(line);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            //刷新划线
                            curUnderlines = pagefactory.buildUnderlines(pageStates);
                            // Both underline branches end here: curUnderlines is rebuilt, redrawn
                            // on the current holder, and the selection cleared.
                            drawUnderlines(curHolder, curUnderlines);
                            pageView.clearChooseArea();
                        }else {
                            // Sharing goes out as a broadcast carrying the title, the selected
                            // text and the format extra; the app object receives this activity as
                            // its callback first.
                            Intent intent = new Intent();
                            intent.setAction(DownloadActions.DOC_READER_SHARE_TXT_STRING);
                            intent.putExtra("title", mFileName);
                            intent.putExtra("content", selectedText.text);
                            intent.putExtra("format",getIntent().getStringExtra("format"));
                            ReaderApp.getInstance().setCallback(TxtReaderActivity.this);
                            sendBroadcast(intent);
                            pageView.clearChooseArea();
                        }

                    }

                    @Override
                    public void dismiss() {
                    }
                })
                .create();
        // Closes the magnifier once the menu has been created.
        if (popupView != null) {
            popupView.closeViewToRoot();

        }
    }
	private ViewGroup bottomPanel;
	private SeekBar buildingPageSlider;
	private ViewAnimator switcher;
	/**
	 * True while bound to TxtIndexService; onStop unbinds and clears it.
	 */
	private boolean serviceBound;
	private LinearLayout bottomLinearLayout;
	private TextView chapterView;
	private TextView contentsView;
	private View bottomBarView;
	private ImageView ttsSettingButton;
	private View loadingView;
	private View mainContentView;
    boolean needsRefresh = false;
	private int startIndex = 0;
	/**
	 * True once page building finished (enterPageMode). updatePageNumView shows numbers only in
	 * this mode, and onColorChanged re-renders by page number.
	 */
	private boolean pageMode = false;
	/**
	 * Gates the orientation toggle, the marks screen and list loading; broadcasts for indexing in
	 * progress set it false.
	 */
	private boolean bookReady = false;

	private void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(keywordEdit, 0);
		}
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(keywordEdit.getWindowToken(), 0);
		}
		CommonUtils.applyImmersiveFlags(this);
	}

	/**
	 * Timer thresholds from R.array.tts_timer_values, indexed by the timer choice; startAutoPage
	 * compares the elapsed milliseconds against them.
	 */
	private int[] autoFlipDelays;

	/**
	 * Returns null before onCreate and after onDestroy.
	 */
	public static TxtReaderActivity getInstance() {
		return instance;
	}

	/**
	 * Picks the HD or normal layout from IS_HD and wires the views, then runs initDB on a pool
	 * thread. initViewWithNavBar, which builds the pager, runs only after initDB finishes, so
	 * daoSession and readingLog are set before any paging query.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // These extras set app-wide statics that layout and dialog code read later.
        ReaderApp.debugMode = getIntent().getBooleanExtra("IS_HD", false);
        ReaderApp.testMode = getIntent().getBooleanExtra("IS_INK", false);
		ReaderApp.APPLICATION_ID=getIntent().getStringExtra("APPLICATION_ID");
        View aboutActivity = null;
        if(ReaderApp.debugMode) {
            aboutActivity =inflater.inflate(
                    R.layout.txt_reader_page_buttons_daokehd, null);
        } else {
            aboutActivity = inflater.inflate(
                    R.layout.txt_reader_page_buttons_daoke, null);
        }
		setContentView(aboutActivity);
		initViews(aboutActivity);
		instance = this;
		mainContentView = findViewById(R.id.txt_reader_main);
		needsRefresh = getIntent().getBooleanExtra("is_third_part",false);


		SharedPreferences prefs = getSharedPreferences("READER_SETTINGS", MODE_PRIVATE);
		// KEEP_SCREEN_ON defaults to true when the preference was never written.
		if (prefs.getBoolean("KEEP_SCREEN_ON", true)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		

		// Speech engine messages posted through UiMessageListener arrive here on the main thread.
		mainHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				TxtReaderActivity.this.onTtsMessage(msg);
			}

		};
		autoFlipDelays = getResources().getIntArray(R.array.tts_timer_values);
		registerPhoneStateListener();

		// The engine is created only after permissions are granted, either in onGranted2 or in
		// onRequestPermissionsResult.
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

		// Both receivers are unregistered in onDestroy.
		registerReceivers();

	}

	/**
	 * On notched screens running API 28 or newer, layout is kept out of the cutout; the DEFAULT
	 * assignment is overwritten by NEVER on the next line.
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			NotchScreenManager.getInstance().getNotchInfo(this, new INotchScreen.NotchScreenCallback() {
				@Override
				public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {
					if (!notchScreenInfo.hasNotch) {
						return;
					}

					if (Build.VERSION.SDK_INT >= 28) {
						WindowManager.LayoutParams lp = getWindow().getAttributes();
						lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
						lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
						getWindow().setAttributes(lp);
					}


				}
			});
		}
	}





	/**
	 * Looks up views in the inflated root. In test mode the bottom parent layout is hidden and the
	 * slider row gets 15 px top and bottom margins.
	 */
	private void initViews(View aboutActivity) {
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
		loadingHint = (TextView) aboutActivity.findViewById(R.id.txt_pageNu_total_daoke);
		bookmarkIcon = (ImageView) aboutActivity.findViewById(R.id.doc_reader_mark_daoke);
		clearInputButton = aboutActivity.findViewById(R.id.searchTextClear);
		switcher = (ViewAnimator) aboutActivity.findViewById(R.id.switcher);
		mtopBar1Search = aboutActivity.findViewById(R.id.topBar1Search);
		nextButton = (ImageButton) aboutActivity.findViewById(R.id.searchBack);
		prevButton = (ImageButton) aboutActivity.findViewById(R.id.searchForward);
		// Both search arrows are tinted mid-grey.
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

		// The notch spacer views exist only in some layouts, hence the null checks.
		if (ScreenUtils.hasNotchScreen(this)){
			if (aboutActivity.findViewById(R.id.liuhai_top_bar)!= null)
				aboutActivity.findViewById(R.id.liuhai_top_bar).setVisibility(View.VISIBLE);
			if (aboutActivity.findViewById(R.id.liuhai_top_bar_search)!= null)
				aboutActivity.findViewById(R.id.liuhai_top_bar_search).setVisibility(View.VISIBLE);
		}

	}

	/**
	 * READER_TXT_MODE is written by onChangeScreenClick: 0 and 1 are portrait, 2 and 3 landscape,
	 * and the odd value of each pair means the list view was shown. Landscape modes use the
	 * chapter slider.
	 */
	private void applyTxtModeFromPrefs() {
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
	 * Swaps the page slider for the chapter slider and marks the book ready, outside page mode.
	 */
	private void showBuildingPageSlider() {
		pageMode = false;
		bookReady = true;
		buildingPageSlider.setVisibility(View.VISIBLE);
		mPageSlider.setVisibility(View.GONE);
		loadingBar.setVisibility(View.GONE);
		loadingBar.setProgress(0);
	}

	/**
	 * Binds TxtIndexService and stores it on the app object. If startup asked for indexing before
	 * the bind (pendingBuild), indexing starts from the connection callback with the current font
	 * size and paragraph mode.
	 */
	private void bindReaderService() {
		serviceBound = bindService(new Intent(this, TxtIndexService.class),
				serviceConnection = new ServiceConnection() {
					@Override
					public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
						try {
							ReaderApp.getInstance().txtIndexService =
									((TxtIndexService.LocalBinder) iBinder).getService();
							if (ReaderApp.getInstance().txtIndexService == null) {
								ToastUtils.showToast(TxtReaderActivity.this, "目录生成异常，请退出重试");
								return;
							}
							// The font is passed as its parsed size, so fontNum 4 sends 60.
							if (pendingBuild) {
								pendingBuild = false;
								ReaderApp.getInstance().txtIndexService.startIndexing(getIntent().getStringExtra("format"),filePath, pagefactory,
										Integer.parseInt(font[fontNum]), paragraphMode);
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

	/**
	 * ScreenReceiver gets the indexing and page-building progress actions; ConfigReceiver gets the
	 * headset and Bluetooth changes that stop speech.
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

		// A new filter is used so the audio actions do not reach ScreenReceiver.
		configReceiver = new ConfigReceiver();
		filter = new IntentFilter();
		filter.addAction(AudioManager.ACTION_HEADSET_PLUG);
		filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
		registerReceiver(configReceiver, filter);
	}


    /** 屏幕高度 */
    private int viewHeight = 0;
    private boolean autoPageTurned;
    /**
     * Record being spoken in list mode; its pageStartValue is its list position.
     */
    private DocRecord currentChapterRecord;
    /**
     * Block being spoken in flip mode, from layoutPage. Its pageIndex is compared with the page's
     * start and end positions, and its rects are what gets highlighted.
     */
    private PageBlock chapterInfo;
    /**
     * Set by resetPageTurn when speech turns the page; it stays set until the following
     * doWhenPageChange.
     */
    private boolean pageTurnPending = false;
    /**
     * True while speech turns the page itself, so doWhenPageChange does not restart speech;
     * doWhenPageChange clears it at the end.
     */
    private boolean pageChanging = false;
    /**
     * Consecutive synthesis errors; reset when speech is started from the button, and the third
     * error releases the engine.
     */
    private int ttsErrorCount = 0;
    /**
     * Trimmed length of the page's last paragraph from the spoken position; progress at or past it
     * turns the page, and -1 means not yet measured.
     */
    int ttsTextLength = -1;
    /**
     * Cleared by onResume while speaking so the next progress message re-syncs the page and
     * highlight.
     */
    private boolean canRefresh = true;
    boolean ttsPlaying = false;
    /**
     * Set when the spoken block reaches the page's last line, so progress messages watch for the
     * end of the page.
     */
    private boolean checkPageEnd = false;
    /**
     * Makes the last paragraph be measured once per block.
     */
    private boolean endParagraphRead = false;
    private boolean flagSet = false;
    /**
     * Pages shown in the list, reassigned to the loaded pages in loadPagesAt; the slider, page
     * numbers and list-mode speech index into it by a record's pageStartValue.
     */
    private List<DocRecord> bookmarks = new ArrayList<>();
    /**
     * Pages built chapter by chapter when the page table cannot be used.
     */
    private List<DocRecord> adapterPages = new ArrayList<>();
    /**
     * List position of the record being spoken; it is also the row that the scroll listener lines
     * up after a smooth scroll.
     */
    private int anchorPosition = 0;
    /**
     * First visible list position, updated on scroll; onTtsMessage compares it with anchorPosition
     * to see that the reader moved away from the spoken page.
     */
    private int lastPageIndex = 0;



    // ================= 消息处理 =================
    protected void onTtsMessage(Message msg) {
        // msg.what -1 is an error, 3 the end of a block and 1 progress, with the spoken length in
        // arg1. List mode moves speech record by record, while flip mode follows chapterInfo
        // across pages.
        switch (msg.what) {  // msg.what 代表消息类型

            case -1:
                // 语音合成出错，连续出错三次后释放引擎并提示
                if (ttsPlaying) {
                    // Errors while not playing are ignored; the first two replay the current page,
                    // and the third releases the engine.
                    if (++ttsErrorCount >= 3) {
                        releaseTts();
                        // An arg1 of -400 picks a different dialog message from the one used for
                        // other errors.
                        if (msg.arg1 == -400) {
                            final CommonDialog.Builder builder = new CommonDialog.Builder(this);
                            builder.setIsHD(ReaderApp.debugMode);
                            builder.setTitle("提示").setMessage("阅读需要进行一次联网").setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setPositiveButtonColor(R.color.doc88_green);
                            builder.create().show();
                        } else {
                            final CommonDialog.Builder builder = new CommonDialog.Builder(this);
                            builder.setIsHD(ReaderApp.debugMode);
                            builder.setTitle("提示").setMessage("语音合成出错了，请稍后重试").setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setPositiveButtonColor(R.color.doc88_green);
                            builder.create().show();
                        }
                    } else {
                        playCurrentPage();
                    }
                }
                break;
            case 3:
                //语音合成结束
                if (ttsPlaying) {
                    // List mode moves on to the next record; flip mode goes through handleTtsEnd.
                    if (isRecyclerVisible()) {
                        // Compares the spoken record's list position with the last index. Example:
                        // with 10 records, position 8 moves on to 9, and position 9 ends the book.
                        if (currentChapterRecord.getPageStartValue() + 1 < bookmarks.size()) {
                            currentChapterRecord = bookmarks.get(anchorPosition + 1);
                            // The list scrolls to the next record so it is in view while it is
                            // spoken.
                            scrollToPage(currentChapterRecord.getPageStartValue());
                            // A page whose row was not shown yet is given its label here.
                            if (null == currentChapterRecord.getLabelValue()) {
                                adapter.bindLabel(currentChapterRecord);
                            }

                            // Records with no label have nothing to speak, so follow each record's
                            // page start value to the next bookmark. The walk stops once a
                            // labelled record is found, the last bookmark is reached or reading
                            // aloud is switched off.
                            while (null == currentChapterRecord.getLabelValue() && ttsPlaying
                                    && currentChapterRecord.getPageStartValue() + 1 < bookmarks.size()) {
                                currentChapterRecord = bookmarks.get(currentChapterRecord.getPageStartValue() + 1);
                            }
                            if (null != currentChapterRecord.getLabelValue()) {
                                speakPageInfo(currentChapterRecord);
                            }
                        } else {
                            // 到达全篇尾
                            stopTts();
                            CommonUtils.showMessageDialog(this, "全篇已经阅读完毕");
                        }
                    }
                    else {
                        // handleTtsEnd decides whether the book is finished, turns the page if
                        // needed and lays out the next block.
                        handleTtsEnd();
                    }
                }
                break;
            case 1: {
                // 朗读进度
                if (isRecyclerVisible()) {
                    // The reading position no longer matches the shown page. Restart from
                    // lastPageIndex, using adapterPages on the last page and bookmarks otherwise.
                    // ttsPlaying is set again because stopTts cleared it.
                    if (anchorPosition != lastPageIndex) {
                        // 重头开始朗读
                        stopTts(true);
                        if (isLastPage) {
                            DocRecord pageInfo = adapterPages.get(lastPageIndex);
                            speakPageInfo(pageInfo);
                        } else {
                            DocRecord bookmark = bookmarks.get(lastPageIndex);
                            speakPageInfo(bookmark);
                        }
                        ttsPlaying = true;
                    }
                }
                else
                {
                    // Number of characters of the current block already spoken, as reported by the
                    // engine.
                    int progressLen = msg.arg1;
                    // After onResume clears canRefresh, the first progress message re-syncs: it
                    // jumps to the spoken position if that lies past the page end, otherwise it
                    // redraws the highlight.
                    if (!canRefresh) {
                        if (chapterInfo.pageIndex > pagefactory.getCurPostionEnd()) {
                            onPageClick(chapterInfo.pageIndex);
                        } else if (chapterInfo.rects != null) {
                            pageView.setHighlightAreas(chapterInfo.rects);
                        }
                        canRefresh = true;
                    }
                    if (checkPageEnd) {
                        // The last paragraph, from the spoken position to the page end, is read
                        // once per block, and its trimmed length becomes the threshold. Example:
                        // threshold 35 turns the page once progress reaches 35.
                        if (!endParagraphRead && chapterInfo.pageIndex < pagefactory.getCurPostionEnd()) {
                            String paragraph = pagefactory.readEndParagraph(chapterInfo.pageIndex, pagefactory.getCurPostionEnd());
                            if (paragraph.length() > 0) {
                                paragraph = StringUtils.trimText(paragraph, "");
                                ttsTextLength = paragraph.length();
                            }
                            endParagraphRead = true;
                        }

                        // 本页末段已读完，翻到下一页
                        if (ttsTextLength != -1 && progressLen >= ttsTextLength) {
                            // pageChanging and flagSet keep repeated progress messages from
                            // turning the page more than once.
                            if (!pageChanging && !flagSet) {
                                resetPageTurn();
                            }
                        }
                    }
                }
                break;
            }
        }

    }




    /**
     * Turns the page forward for speech: clears the highlight, marks the turn as speech-driven so
     * doWhenPageChange keeps speaking, and resets the page-end tracking. It goes through
     * isClickAllowed, so a turn within 300 ms of the last accepted click is dropped.
     */
    private void resetPageTurn() {
        if (isClickAllowed()) {
            pageView.setHighlightAreas(new RectF[]{new RectF(0, 0, 0, 0)});
            autoPageTurned = true;
            pageTurnPending = true;
            pageChanging = true;
            pageView.pageTurning(1, 0);

            showButtons();

            ttsTextLength = -1;
            checkPageEnd = false;
            // If the spoken position already lies beyond this page's end, the view jumps straight
            // to it.
            if (chapterInfo.pageIndex > pagefactory.getCurPostionEnd()) {
                pageView.setHighlightAreas(new RectF[]{new RectF(0, 0, 0, 0)});
                onPageClick(chapterInfo.pageIndex);
            }
        }
    }

    /**
     * Runs when a block finishes or comes out empty. A lineCount at or past the buffer length
     * means the end of the file: the view moves to the end, speech stops and a completion dialog
     * shows. An empty block ending exactly at the page end turns the page, and then the next block
     * is laid out.
     */
    private void handleTtsEnd() {
        if (chapterInfo.lineCount >= pagefactory.getBufLen()) {
            if (pagefactory.getCurPostionBeg() < chapterInfo.pageIndex) {
                onPageClick(pagefactory.getBufLen());
            }
            stopTts();
            CommonUtils.showMessageDialog(this, "全篇已经阅读完毕");
            return;
        }
        if (StringUtils.trimText(chapterInfo.text, "").equals("") && chapterInfo.lineCount == pagefactory.getCurPostionEnd()) {
            resetPageTurn();
        }
        loadPageInfos();
    }

    /**
     * 初始化文字转语音引擎
     */
    private void initTtsEngine() {
        // mSharedPreferences is set here and getBaiduParams reads it, so this must run before any
        // parameter refresh.
        mSharedPreferences = ReaderApp.getApplication().getSharedPreferences("TXT_TTS_SETTINGS", MODE_PRIVATE);
        //打印日志
        LoggerProxy.printable(true); // 日志打印在logcat中

        //此处使用UiMessageListener的回调函数进行消息传递
        UiMessageListener listener = new UiMessageListener(mainHandler);

        Map<String, String> params = getBaiduParams();

        // The config takes the app object's source fields, the mode, the parameters and the
        // listener that forwards to mainHandler.
        InitConfig initConfig = new InitConfig(ReaderApp.getInstance().sourceName,
                ReaderApp.getInstance().sourceUrl,
                ReaderApp.getInstance().sourceCode,
                ttsMode,
                params,
                listener);
        // AutoCheck checks the configuration; a message with what 100 carries the checker, whose
        // debug text is collected under its lock.
        AutoCheck.getInstance(getApplicationContext()).check(initConfig, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 100) {
                    AutoCheck autoCheck = (AutoCheck) msg.obj;
                    synchronized (autoCheck) {
                        autoCheck.obtainDebugMessage();
                    }
                }
            }
        });
        //初始化百度文字转语音引擎
        synthesizer = new NonBlockSyntherizer(this, initConfig, mainHandler);
    }

    /**
     * Granted creates the engine; denied only shows a toast, so synthesizer stays null and
     * onTtsClick later asks for a retry.
     */
    @Override
    public void onGranted2(int requestCode) {
        initTtsEngine();
    }

    @Override
    public void onDenied2(int requestCode) {
        ToastUtils.showToast(this, "请到权限管理中授予权限,否则部分功能将无法使用", 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For request 123 every listed permission is checked again; one still missing shows a
        // toast and leaves the engine uncreated.
        if (requestCode == 123) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    ToastUtils.showToast(this, "请到权限管理中授予权限,否则部分功能将无法使用", 0);
                    return;
                }
            }
            // 权限都已经有了，初始化引擎
            initTtsEngine();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * 权限申请
     */
    private void initPermission() {
        // Request code 123 is the one onRequestPermissionsResult checks.
        PermissionUtils.requestPermissionsCompat(this, this, 123,
           Manifest.permission.INTERNET,
           Manifest.permission.ACCESS_NETWORK_STATE,
           Manifest.permission.MODIFY_AUDIO_SETTINGS,
           Manifest.permission.WRITE_EXTERNAL_STORAGE,
           Manifest.permission.READ_PHONE_STATE,
           Manifest.permission.ACCESS_WIFI_STATE,
           Manifest.permission.CHANGE_WIFI_STATE);
    }


    /**
     * 加载初始化文字转语音引擎的参数
     *
     * @return
     */
    protected Map<String, String> getBaiduParams() {
        // Speaker and speed come from preferences with defaults "0" and "5"; volume and pitch are
        // fixed at "5".
        Map<String, String> params = new HashMap<String, String>();
        // 发音人
        params.put(SpeechSynthesizer.PARAM_SPEAKER, mSharedPreferences.getString("voicer_preference", "0"));
        // 音量
        params.put(SpeechSynthesizer.PARAM_VOLUME, "5");
        // 语速
        params.put(SpeechSynthesizer.PARAM_SPEED, mSharedPreferences.getString("speed_preference", "5"));
        // 语调
        params.put(SpeechSynthesizer.PARAM_PITCH, "5");
        // 设置离在线模式
        params.put(SpeechSynthesizer.PARAM_MIX_MODE, SpeechSynthesizer.MIX_MODE_DEFAULT);

        // 离线资源文件
        OfflineResource offlineResource = createOfflineResource(offlineVoice);
        // The offline text and speech model files come from the resource built for offlineVoice.
        params.put(SpeechSynthesizer.PARAM_TTS_TEXT_MODEL_FILE,
                offlineResource.getTextFilename());
        params.put(SpeechSynthesizer.PARAM_TTS_SPEECH_MODEL_FILE,
                offlineResource.getModelFilename());
        return params;
    }

    /**
     * Returns null when the resource cannot be loaded.
     */
    protected OfflineResource createOfflineResource(String voiceType) {
        OfflineResource offlineResource = null;
        try {
            offlineResource = new OfflineResource(ReaderApp.getApplication(), voiceType);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return offlineResource;
    }


    /**
     * 初始化视图；屏幕底部有虚拟键（navigation bar）时需等布局完成后再获取高度
     */
    private void initViewWithNavBar() {
        //当前设备是否有虚拟键盘
        if (CommonUtils.checkDeviceHasNavigationBar(this)) {
            //有虚拟键盘，需在视图绘制完毕后才能获取contentView2的高度
            mainContentView.post(new Runnable() {
                @Override
                public void run() {
                    // The height is read only after layout has run, since it is 0 before the first
                    // pass.
                    viewHeight = mainContentView.getHeight();
                    initView();
                    updateMarkIcon();
                }
            });
        } else {
            // Without a navigation bar initView runs once, guarded by firstInit; the posted branch
            // above has no such guard.
            if (firstInit) {
                initView();
                firstInit = false;
            }
            updateMarkIcon();
        }
    }

    /**
     * 初始化数据库会话，并读取或创建当前文件的阅读记录
     *
     * @param i 获取当前界面传递的参数
     */
    public void initDB(Intent i) {
        // Runs on a pool thread from onCreate. The file name is the last segment of the decoded
        // data URI, and the full path becomes the directory key used by bookmarks and the reading
        // log.
        daoSession = DbSessionHelper.getSessionInstance();
        asyncSession = DbSessionHelper.getAsyncSessionInstance();
        UserSession userInfo = ReaderApp.getInstance().getUserInfo();

        String filePath = Uri.decode(i.getData().getEncodedPath());
        int index = filePath.lastIndexOf('/');
        // Example: /sdcard/books/a.txt gives a.txt; a path without a slash is used whole.
        mFileName = new String(index == -1 ? filePath : filePath.substring(index + 1));
        PageStateCache.currentDir = filePath;

        try {
            List<ReadingLog> readingLogs = daoSession.getReadingLogDao().queryBuilder()
                    .where(ReadingLogDao.Properties.FilePath.eq(PageStateCache.currentDir))
                    .orderDesc(ReadingLogDao.Properties.Date)
                    .build()
                    .forCurrentThread()
                    .list();
            // Logs are sorted newest first; the extra rows for the same path are deleted so
            // exactly one remains.
            if (readingLogs != null && readingLogs.size() > 0) {
                readingLog = readingLogs.get(0);
                if (readingLogs.size() > 1) {
                    // 只保留最新的一条记录
                    readingLogs.remove(0);
                    daoSession.getReadingLogDao().deleteInTx(readingLogs);
                }
            }

            if (readingLog == null) {
                readingLog = new ReadingLog();
                readingLog.setUsername(userInfo.getUsername());
                readingLog.setDate(new Date());
                // The format is the last three characters of the path, for example txt, and the
                // title is the file name without its extension.
                readingLog.setDocformat(filePath.substring(filePath.length() - 3, filePath.length()));
                readingLog.setFilePathValue(filePath);
                readingLog.setPage(0);
                readingLog.setTitle(mFileName.substring(0, mFileName.lastIndexOf(".")));
                daoSession.getReadingLogDao().save(readingLog);
                // Re-read by path after saving, so readingLog holds the row as stored.
                readingLog = daoSession.getReadingLogDao().queryBuilder()
                        .where(ReadingLogDao.Properties.FilePath.eq(PageStateCache.currentDir))
                        .unique();
            } else {
                readingLog.setDate(new Date());
                daoSession.getReadingLogDao().update(readingLog);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Index into paragraph_gap and line_gap; it is read from preferences with default 2.
     */
    private int paragraphMode = 0;
    /**
     * Theme index handled by saveColorMode; it is read from preferences with default 0.
     */
    private int colorMode = 1;
    private boolean firstInit = true;

    /**
     * Runs after initDB. Reads the font, colour and paragraph preferences, creates the three
     * holders and the magnifier, then opens the book and sets up the list. The holders must exist
     * before init_txt_reader, whose async callback fills them.
     */
    public void initView() {
        //初始化部件
        initUI();

        //======读取阅读设置====
        SharedPreferences sp = getSharedPreferences("READER_SETTINGS", MODE_PRIVATE);
        //获取字体大小，默认 4
        fontNum = sp.getInt("READER_TXT_FONT_SIZE", 4);
        // A stored index past the end is clamped, so 12 becomes 8.
        if (fontNum >= font.length) {
            fontNum = font.length - 1;
        }
        colorMode = sp.getInt("READER_TXT_COLOR_MODE", 0);
        paragraphMode = sp.getInt("READER_TXT_PARAGRAPH_MODE", 2);


        prevPageHolder = new TxtPageViewHolder();
        curHolder = new TxtPageViewHolder();
        nextPageHolder = new TxtPageViewHolder();
        popupView = new MagnifierView.Builder(this, pageView,  curHolder.contentView)
                .magnifierLen(320)
                .distanceRightDown2Finger(200)
                .scale(2)
                .build();


        //********阅读器初始化**************
        init_txt_reader();

        setupCatalogAdapter();

        initRecyclerView();
    }

    /**
     * Book md5 from the intent, or computed from the file when absent; every paging query is keyed
     * by it.
     */
    String bookId;
    /**
     * Set to whether the book opened in landscape. onSaveInstanceState stores the page number
     * first only when this is false, and looks the page up again when it is true.
     */
    private boolean progressLoaded;
    /**
     * Chapter rows for this book, loaded lazily by loadChapters.
     */
    private List<TxtIndex> catalogItems = new ArrayList<>();
    /**
     * Value shown on the chapter slider; doWhenPageChange moves it by at most one step in each
     * direction per page change.
     */
    private int currentChapterIndex = 0;
    private boolean indexReady = false;
    private boolean isSavingPages = false;
    /**
     * Last list-mode slider value; comparing the first visible page with it tells scroll
     * direction.
     */
    private int lastProgress = 0;
    /**
     * Creates the pager and detects the charset, then a pool thread loads the paging state and
     * chapters and finds the saved page record. Back on the main thread it positions and opens the
     * book, applies font and spacing, and either reads the indexing task's status or starts
     * indexing.
     */
    public  void init_txt_reader(){
        int arcHeight = ScreenUtils.getArcHeight(TxtReaderActivity.this);
        pagefactory = new TxtPager(pageWidth, pageHeight, arcHeight);
        pagefactory.setStopped(false);
        setColorMode(colorMode);
        Intent intent = getIntent();
        final String path = Uri.decode(intent.getData().getEncodedPath());
        bookId = intent.getStringExtra("md5");
        filePath = path;
        CharsetDetector charsetDetector = new CharsetDetector();
        File file = new File(path);
        // A missing file shows a toast and finishes the screen.
        if (file.exists()) {
            // GBK unless the detector reports a charset
            String charset = "GBK";
            try {

                if (bookId == null) {
                    bookId = FileMd5Utils.getFileMD5String(file);
                }
                // The loop keeps the last reported charset, so with several candidates the final
                // one wins; with none, or on a read error, GBK stays.
                final String[] chineseCharset = charsetDetector.detectChineseCharset(new FileInputStream(file));
                for (String c : chineseCharset) {
                    charset = c;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if(path != null){
                pagefactory.setMd5(bookId);
                // The service, if already bound, is told which md5 is in front.
                if (ReaderApp.getInstance().txtIndexService != null) {
                    ReaderApp.getInstance().txtIndexService.setCurMd5(bookId);
                }
                pagefactory.setCharset(charset);
                //加载进来，首先获取当前读到那一页   然后触发真正加载 然后跳转
                new AsyncTask<Void, Integer, DocRecord>() {
                    @Override
                    protected DocRecord doInBackground(Void... voids) {
                        try { //查询该数据是否存在
                            // bookQuery is kept for the later re-query in enterPageMode.
                            bookQuery = daoSession.getTxtStateDao().queryBuilder().where(TxtStateDao.Properties.Md5.eq(bookId));
                            bookRecord = bookQuery.unique();
                            loadChapters();
                            // Without usable paging, currentChapterIndex becomes the last chapter
                            // starting at or before the saved value. Example: chapters at 0, 5000
                            // and 12000 with a saved value of 7000 give index 1.
                            if (isPageInvalid()) {
                                if (catalogItems.size() > 0 && readingLog.getPage() > 0) {
                                    for (int i = 0; i < catalogItems.size(); i ++ ) {
                                        if (readingLog.getPage() >= catalogItems.get(i).getStartPositionAlias()) {
                                            currentChapterIndex = i;
                                        }
                                    }
                                } else {
                                    currentChapterIndex = 0;
                                }
                                // Paging stays off until the page-finish broadcast reaches
                                // enterPageMode.
                                pagefactory.setPagingDisabled(true);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The saved value is looked up as a page number in the page table; the
                        // result is null when no such row exists.
                        return getReadRecord(readingLog.getPage());
                    }
                    @Override
                    protected void onPostExecute(DocRecord docRecord) {
                        super.onPostExecute(docRecord);
                        // Without paging the saved value is used as a character position. With
                        // paging, portrait goes to the record's page and landscape uses the
                        // record's end value as a position.
                        if (isPageInvalid()) {
                            pagefactory.setReaderPosition(readingLog.getPage());
                        } else {
                            if (docRecord != null) {
                                if (!isLandscape()) {
                                    pagefactory.gotoPage(docRecord.getPageStartValue());
                                } else {
                                    pagefactory.setReaderPosition(docRecord.getPageEndValue());
                                }
                            } else {
                                pagefactory.gotoPage(0);
                            }
                        }
                        pagefactory.setFileName(mFileName);
                        // The book is opened only after the position has been set.
                        pagefactory.openBook(path);
                        pagefactory.setFontSize(Integer.parseInt(font[fontNum]));
                        pagefactory.setParagraphSpacing(Integer.parseInt(paragraph_gap[paragraphMode]));
                        pagefactory.setLineSpacing(Integer.parseInt(line_gap[paragraphMode]));
                        if (isPageInvalid()) {
                            loadingHint.setVisibility(View.GONE);
                            currentPageText.setVisibility(View.GONE);
                            // When the service is bound, its task for this md5 reports how far
                            // indexing got, and each status sets the sliders as the matching
                            // broadcast would.
                            if (ReaderApp.getInstance().txtIndexService != null) {
                                final TxtIndexService.IndexTask indexTask = ReaderApp.getInstance().txtIndexService.getIndexTasks().get(bookId);
                                if (indexTask != null) {
                                    switch (indexTask.getIndexStatus()) {
                                        case "com.bravizo.reader.BUILD_TXT_INDEX_START":
                                        case "com.bravizo.reader.BUILD_TXT_INDEX_ING":
                                            mPageSlider.setVisibility(View.GONE);
                                            loadingBar.setVisibility(View.VISIBLE);
                                            indexReady = false;
                                            break;
                                        case "com.bravizo.reader.BUILD_TXT_INDEX_FINISH":
                                            startPageIndexLoad(indexTask.getIndexCount());
                                            break;
                                        case "com.bravizo.reader.BUILD_TXT_SAVING_PAGE":
                                            isSavingPages = true;
                                            pagefactory.setNoUnderline(true);
                                            break;
                                        case "com.bravizo.reader.BUILD_TXT_PAGE_FINISH":
                                            isSavingPages = false;
                                            pagefactory.setNoUnderline(false);
                                            mPageSlider.setVisibility(View.VISIBLE);
                                            loadingBar.setVisibility(View.GONE);
                                            loadingBar.setProgress(0);
                                            indexReady = true;
                                            bookReady = true;
                                            break;
                                    }
                                } else {
                                    // No task exists for this book yet, so indexing starts now.
                                    ReaderApp.getInstance().txtIndexService.startIndexing(
                                            getIntent().getStringExtra("format"),
                                            filePath,
                                            pagefactory,
                                            Integer.parseInt(font[fontNum]),
                                            paragraphMode
                                    );
                                }
                            } else {
                                // Not bound: binding starts and pendingBuild makes
                                // onServiceConnected start indexing.
                                bindReaderService();
                                pendingBuild = true;
                            }
                        } else {
                            // Paging is complete: the page slider shows and the pager gets the
                            // stored page count.
                            mPageSlider.setVisibility(View.VISIBLE);
                            loadingBar.setVisibility(View.GONE);
                            loadingBar.setProgress(0);
                            pagefactory.setSelectedLine(bookRecord.getPageCount());
                            indexReady = true;
                            bookReady = true;
                            loadingHint.setVisibility(View.VISIBLE);
                            currentPageText.setVisibility(View.VISIBLE);
                        }
                        //下面我要做是 设置缓存章节页 接下来 的章节页
                        initCurPreNextPage();
                        // The three pages are rendered first, then a stored landscape mode may
                        // swap in the chapter slider.
                        applyTxtModeFromPrefs();
                        updateSliderProgress();
                        // In landscape the chapter slider shows the last chapter whose start is at
                        // or before the page start; the scan runs backward and stops at the first
                        // match.
                        if (isLandscape()) {
                            for (int i = catalogItems.size() - 1; i >= 0; i--) {
                                if (pagefactory.getCurPostionBeg() >= catalogItems.get(i).getStartPositionAlias()) {
                                    currentChapterIndex = i;
                                    break;
                                }

                            }
                            buildingPageSlider.setProgress(currentChapterIndex);
                        }
                        progressLoaded = isLandscape();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }else{
                ToastUtils.showToast(this, "电子书不存在！可能已经删除", Toast.LENGTH_SHORT);
                finish();
            }
        }else{
            ToastUtils.showToast(this, "电子书不存在！可能已经删除", Toast.LENGTH_SHORT);
            finish();

        }
    }

    /**
     * Rebuilds the pager after a settings change at the given character position. Unlike
     * init_txt_reader everything runs on the calling thread, paging is disabled from the start,
     * and indexing restarts through the service, or through bindReaderService and pendingBuild
     * while the service is not bound.
     */
    public  void updata_txt_reader(final int page){
        int arcHeight = ScreenUtils.getArcHeight(TxtReaderActivity.this);
        pagefactory = new TxtPager(pageWidth,pageHeight, arcHeight);
        pagefactory.setStopped(false);
        pagefactory.setPagingDisabled(true);
        Intent intent = getIntent();
        final String path = Uri.decode(intent.getData().getEncodedPath());
        bookId = intent.getStringExtra("md5");
        filePath = path;
        CharsetDetector charsetDetector = new CharsetDetector();
        File file = new File(path);
        if (file.exists()) {
            // GBK unless the detector reports a charset
            String charset = "GBK";
            try {

                if(bookId==null){
                    bookId = FileMd5Utils.getFileMD5String(file);
                }
                final String[] chineseCharset = charsetDetector.detectChineseCharset(new FileInputStream(file));
                for(String c:chineseCharset){
                    charset = c;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if(path != null){
                pagefactory.setMd5(bookId);
                pagefactory.setCharset(charset);
                pagefactory.setFileName(mFileName);
                pagefactory.openBook(path);
                pagefactory.setFontSize(Integer.parseInt(font[fontNum]));
                pagefactory.setParagraphSpacing(Integer.parseInt(paragraph_gap[paragraphMode]));
                pagefactory.setLineSpacing(Integer.parseInt(line_gap[paragraphMode]));
                if (isPageInvalid()) {
                    mPageSlider.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.VISIBLE);
                    indexReady = false;
                    // Binding completes later, so the service is usually still null right after
                    // this call and pendingBuild is set below instead.
                    if (ReaderApp.getInstance().txtIndexService == null) {
                        bindReaderService();
                    }
                    if (ReaderApp.getInstance().txtIndexService != null) {
                        ReaderApp.getInstance().txtIndexService.startIndexing(
                                getIntent().getStringExtra("format"),
                                filePath,
                                pagefactory,
                                Integer.parseInt(font[fontNum]),
                                paragraphMode
                        );
                    } else {
                        pendingBuild = true;
                    }
                }
                // page is a character position here, set directly through jumpToPage.
                jumpToPage(page);
                setColorMode(colorMode);
            }else{
                ToastUtils.showToast(this, "电子书不存在！可能已经删除", Toast.LENGTH_SHORT);
                finish();
            }
        }
    }


    /**
     * Updates whichever slider is shown. With paging done in portrait, list mode ranges over
     * bookmarks and flip mode over the stored page count; otherwise the visible chapter slider
     * ranges over the chapters.
     */
    public void updateSliderProgress() {
        if (!isPageInvalid() && !isLandscape()) {
            if (isRecyclerVisible()) {
                mPageSlider.setMax(bookmarks.size() - 1);
                final DocRecord firstVisible = getFirstVisiblePage();
                // The top of the list pins the slider to 0 and the bottom to the last index.
                if (firstVisible == null || firstVisible.getPageStartValue() == 0) {
                    mPageSlider.setProgress(0);
                    return;
                }
                final DocRecord lastVisible = getLastVisiblePage();
                if (lastVisible.getPageStartValue() == bookmarks.size() - 1) {
                    mPageSlider.setProgress(bookmarks.size() - 1);
                } else {
                    // Between the ends, scrolling down shows the last visible page and scrolling
                    // up the first. Example: lastProgress 5, first visible 6 and last visible 7
                    // give 7.
                    if (firstVisible.getPageStartValue() > lastProgress) {
                        mPageSlider.setProgress(lastVisible.getPageStartValue());
                    } else {
                        mPageSlider.setProgress(firstVisible.getPageStartValue());
                    }
                }
                lastProgress = mPageSlider.getProgress();
            } else {
                mPageSlider.setMax(bookRecord.getPageCount() - 1);
                mPageSlider.setProgress(pagefactory.getPageNum());
            }
        } else {
            if (buildingPageSlider.getVisibility() == View.VISIBLE) {
                loadChapters();
                // Max is the chapter count, so 0 stands for the file start and k for chapter k-1,
                // as the chapter slider's release handler reads it.
                buildingPageSlider.setMax(catalogItems.size());
                buildingPageSlider.setProgress(currentChapterIndex);
            }
        }
    }

    private boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }


    /**
     * Applies font index i, lays the text out again from the current page start and saves the
     * index. Example: i 5 sets size 66.
     */
    private void setFontSize(int i) {
        fontNum = i;
        pagefactory.setFontSize(Integer.parseInt(font[fontNum]));
        pagefactory.getBufLen();
        readingLog.getPage();
        jumpToPage(pagefactory.getCurPostionBeg());
        SharedPreferences preferences = getSharedPreferences("READER_SETTINGS",MODE_PRIVATE);
        SharedPreferences.Editor editor= preferences.edit();
        editor.putInt("READER_TXT_FONT_SIZE",i);
        editor.commit();
    }


	/**
	 * Lines of the previous page (currentStrs), the current page (curLines) and the next page
	 * (nextLines), rotated like the holders; curLines feeds selection, bookmarks and speech.
	 */
	List<ReaderState> currentStrs = new ArrayList<ReaderState>();
	List<ReaderState> curLines = new ArrayList<ReaderState>();
	List<ReaderState> nextLines = new ArrayList<ReaderState>();

	/**
	 * Size of the bitmaps created in initCurPreNextPage and refreshCurPreNextPage; these keep
	 * their initial values, while createView sizes new bitmaps with pageWidth and pageHeight.
	 */
	private int pw = 400;
	private int ph = 800;

	// 段落样式代码段
	private void setParagraphStyle(int m) {
		if (m >= 0 && m < paragraph_gap.length) {
			paragraphMode = m;
			pagefactory.setParagraphSpacing(Integer
					.parseInt(paragraph_gap[paragraphMode]));
			pagefactory.setLineSpacing(Integer
					.parseInt(line_gap[paragraphMode]));
			onPageClick(pagefactory.getCurPostionBeg());
			// 保存段落样式
			SharedPreferences mySharedPreferences = getSharedPreferences(
					"READER_SETTINGS", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = mySharedPreferences.edit();
			editor.putInt("READER_TXT_PARAGRAPH_MODE", paragraphMode);
			editor.commit();
		}
	}

	/**
	 * Inflates and renders the three page views in the order previous, current, next:
	 * savePosition, prePage, draw and back; then nextPage and draw for the current page; then
	 * savePosition, nextPage, draw and back. Each render copies the pager's lines and underlines
	 * into the matching lists, and initFlipperViews then takes the views as next, current,
	 * previous.
	 */
	private void initCurPreNextPage() {
		try {
			pagefactory.savePosition();
			prevPageHolder.contentView = LayoutInflater.from(this).inflate(R.layout.txt_reader_page, null);
			prevPageHolder.pageImage = (ImageView) prevPageHolder.contentView.findViewById(R.id.txt_reader_page_content);
			prevPageHolder.customView = (ChooseView) prevPageHolder.contentView.findViewById(R.id.txt_reader_page_choose);
			prevPageHolder.contentView.setTag(prevPageHolder);
			pagefactory.prePage();
			// Bitmaps are reused while still valid, so repeated calls do not allocate.
			if (currentBitmap == null || currentBitmap.isRecycled()) {
				currentBitmap = Bitmap.createBitmap(pw, ph,
						Bitmap.Config.ARGB_8888);
			}
			Canvas canvas = new Canvas(currentBitmap);
			pagefactory.onDraw(canvas);
			prevPageHolder.pageImage.setImageBitmap(currentBitmap);
			setStrs(currentStrs, pagefactory.getLines());
			setUnderlines(currentUnderlines, pagefactory.getUnderlines());
			drawUnderlines(prevPageHolder, currentUnderlines);
			pagefactory.back();

			curHolder.contentView = LayoutInflater.from(this).inflate(R.layout.txt_reader_page, null);
			curHolder.pageImage = (ImageView) curHolder.contentView.findViewById(R.id.txt_reader_page_content);
			curHolder.customView = (ChooseView) curHolder.contentView.findViewById(R.id.txt_reader_page_choose);
			curHolder.contentView.setTag(curHolder);
			pagefactory.nextPage();
			if (curBitmap == null || curBitmap.isRecycled()) {
				curBitmap = Bitmap
						.createBitmap(pw, ph, Bitmap.Config.ARGB_8888);
			}
			Canvas c = new Canvas(curBitmap);
			pagefactory.onDraw(c);
			curHolder.pageImage.setImageBitmap(curBitmap);
			setStrs(curLines, pagefactory.getLines());
			setUnderlines(curUnderlines, pagefactory.getUnderlines());
			drawUnderlines(curHolder, curUnderlines);

			pagefactory.savePosition();
			nextPageHolder.contentView = LayoutInflater.from(this).inflate(R.layout.txt_reader_page, null);
			nextPageHolder.pageImage = (ImageView) nextPageHolder.contentView.findViewById(R.id.txt_reader_page_content);
			nextPageHolder.customView = (ChooseView) nextPageHolder.contentView.findViewById(R.id.txt_reader_page_choose);
			nextPageHolder.contentView.setTag(nextPageHolder);
			pagefactory.nextPage();
			if (nextBitmap == null || nextBitmap.isRecycled()) {
				nextBitmap = Bitmap
						.createBitmap(pw, ph, Bitmap.Config.ARGB_8888);
			}
			Canvas canvas1 = new Canvas(nextBitmap);
			pagefactory.onDraw(canvas1);
			nextPageHolder.pageImage.setImageBitmap(nextBitmap);
			setStrs(nextLines, pagefactory.getLines());
			setUnderlines(nextUnderlines, pagefactory.getUnderlines());
			drawUnderlines(nextPageHolder, nextUnderlines);
			pagefactory.back();
			pageView.removeAllViews();
			pageView.getHeight();
			pageView.initFlipperViews(Integer.parseInt(font[fontNum]), this, this, nextPageHolder.contentView, curHolder.contentView, prevPageHolder.contentView);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the same rendering sequence as initCurPreNextPage into the existing views, then
	 * invalidates the page view; it returns at once when prevPageHolder is null.
	 */
	private void refreshCurPreNextPage() {
		if (prevPageHolder != null) {
			try {
				pagefactory.savePosition();
				pagefactory.prePage();
				if (currentBitmap == null || currentBitmap.isRecycled()) {
					currentBitmap = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888);
				}
				Canvas canvas = new Canvas(currentBitmap);
				pagefactory.onDraw(canvas);
				prevPageHolder.pageImage.setImageBitmap(currentBitmap);
				setStrs(currentStrs, pagefactory.getLines());
				setUnderlines(currentUnderlines, pagefactory.getUnderlines());
				drawUnderlines(prevPageHolder, currentUnderlines);
				pagefactory.back();
				pagefactory.nextPage();
				if (curBitmap == null || curBitmap.isRecycled()) {
					curBitmap = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888);
				}
				Canvas c = new Canvas(curBitmap);
				pagefactory.onDraw(c);
				curHolder.pageImage.setImageBitmap(curBitmap);
				setStrs(curLines, pagefactory.getLines());
				setUnderlines(curUnderlines, pagefactory.getUnderlines());
				drawUnderlines(curHolder, curUnderlines);
				pagefactory.savePosition();
				pagefactory.nextPage();
				if (nextBitmap == null || nextBitmap.isRecycled()) {
					nextBitmap = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888);
				}
				Canvas canvas1 = new Canvas(nextBitmap);
				pagefactory.onDraw(canvas1);
				nextPageHolder.pageImage.setImageBitmap(nextBitmap);
				setStrs(nextLines, pagefactory.getLines());
				setUnderlines(nextUnderlines, pagefactory.getUnderlines());
				drawUnderlines(nextPageHolder, nextUnderlines);
				pagefactory.back();
				pageView.invalidate();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * 拷贝list
	 *
	 * @param to
	 * @param from
	 */
	public void setStrs(List<ReaderState> to, List<ReaderState> from) {
		// Copies references into to after clearing it, so to and from must be different lists; a
		// null on either side leaves to unchanged.
		if (to == null || from == null)
			return;
		to.clear();
		for (int i = 0; i < from.size(); i++) {
			ReaderState state = from.get(i);
			to.add(state);
		}
	}

	/**
	 * Same contract as setStrs, for underline layers.
	 */
	public void setUnderlines(List<TextLayerData> to, List<TextLayerData> from) {
		if (to == null || from == null)
			return;
		to.clear();
		for (int i = 0; i < from.size(); i++) {
			TextLayerData data = from.get(i);
			to.add(data);
		}
	}

	/**
	 * 画高亮区域
	 * @param holder
	 * @param data
     */
	public void drawUnderlines(TxtPageViewHolder holder, List<TextLayerData> data) {
		// Flattens the rectangles of every layer into one array for the given page's view.
		List<RectF> rectFS = new ArrayList<>();
		for (TextLayerData item : data) {
			for (RectF rect : item.rects) {
				rectFS.add(rect);
			}
		}
		RectF[] rectFList = rectFS.toArray(new RectF[rectFS.size()]);
		pageView.drawUnderlineArea(rectFList, holder.contentView);
	}

	/**
	 * Hit-tests the point against the current page's underline rectangles, edges included. The
	 * break leaves only the inner loop, so when rectangles of several underlines contain the
	 * point, the last of them in curUnderlines wins.
	 */
	@Override
	public RectF[] onTxtTouch(float lastX, float lastY) {
		if (popupView != null) // 存在放大镜才关闭
			popupView.closeViewToRoot();
		TextLayerData selectData = null;
		for (TextLayerData item : curUnderlines) {
			for (RectF rect : item.rects) {
				if (lastX >= rect.left && lastX <= rect.right
						&& lastY >= rect.top && lastY <= rect.bottom) {
					selectData = item;
					break;
				}
			}
		}
		// When nothing is hit, null is returned and the previous selectedText and
		// selectedLayer are kept.
		RectF[] highlightRects = null;

		if (selectData != null) {
			selectedText = new TextSelection();
			selectedText.startIndex = selectData.startOffset;
			selectedText.endIndex = selectData.endOffset;
			selectedText.text = selectData.text;
			selectedText.rects = selectData.rects;
			highlightRects = selectedText.rects;
			selectedLayer = selectData;
		}

		return highlightRects;
	}


    /**
     * Hits from the last search, in the order the pager returns them; searchHitIndex points at the
     * one on show.
     */
    private List<PageRects> searchResults = new ArrayList<>();
    /**
     * Highlight groups drawn for the hits on the current page.
     */
    private List<ItemGroup> highlightList = new ArrayList<ItemGroup>();
    /**
     * 0 after a forward step and 1 after a backward step; highlightSearchResults uses it to move
     * the focused group.
     */
    private int searchDirection = 0;
    /**
     * -1 until a search finds hits.
     */
    private int searchHitIndex = -1;
    private void initUI() {

        // Full screen, with the page size taken from the screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Point point = ScreenUtils.getScreenSize(TxtReaderActivity.this);
        pageWidth = point.x;
        pageHeight = point.y;
        // The bars start hidden; showButtons reveals them.
        switcher.setVisibility(View.INVISIBLE);
        bottomPanel.setVisibility(View.INVISIBLE);
        lowerButtons.setVisibility(View.INVISIBLE);
        mFilenameView.setText(mFileName);
        mPageSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Labels are one-based: progress 0 with max 9 shows 1 / 10.
                int bar = seekBar.getProgress();
                setPageNumbers(bar + 1, seekBar.getMax() + 1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar p1) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int bar = seekBar.getProgress();

                // On release, without paging the value is used as a character position, in list
                // mode as an adapter position, and otherwise as a page number.
                if (isPageInvalid())
                    TxtReaderActivity.this.onPageClick(bar);
                else if (isRecyclerVisible())
                    recyclerView.scrollToPosition(bar);
                else
                    setCurPageAsync(bar);
            }
        });
        buildingPageSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onPageSelected(4);
                int bar = seekBar.getProgress();

                // Chapter slider: 0 or an empty catalog goes to the file start, and k goes to
                // chapter k-1's start, through onPageClick in portrait and jumpToPage in
                // landscape. Example: progress 3 opens catalogItems[2].
                if (isPageInvalid() || isLandscape()) {
                    loadChapters();
                    if (bar == 0 || catalogItems == null || catalogItems.size() == 0) {
                        currentChapterIndex = 0;
                        TxtReaderActivity.this.onPageClick(0);
                    } else {
                        // 计算当前章节序号
                        currentChapterIndex = bar;
                        if (!isLandscape()) {
                            TxtReaderActivity.this.onPageClick((catalogItems.get(bar - 1).getStartPositionAlias()));
                        } else {
                            TxtReaderActivity.this.jumpToPage(catalogItems.get(bar - 1).getStartPositionAlias());
                        }
                    }

                } else
                    // 普通翻页
                    setCurPageAsync(bar);
            }
            @Override
            public void onStartTrackingTouch(SeekBar p1)
            {
                onPageSelected(0);
            }

            @Override
            public void onProgressChanged(SeekBar p1, int p2, boolean p3)
            {
                onSeekChanged(p1);
            }
        });
        chapterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p1) {
                scrollToPrevPage();
            }
        });
        contentsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p1) {
                scrollToNextPage();
            }
        });
        bottomRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p1) {
                // The local menu hides the bottom bars while open and shows them again when
                // dismissed.
                TxtLocalMenuPopup menu = new TxtLocalMenuPopup(TxtReaderActivity.this);
                menu.setDismissListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showBottomButtons();
                    }
                });
                hideBottomButtons();
                menu.showAtLocation(((ViewGroup) TxtReaderActivity.this.findViewById(android.R.id.content)).getChildAt(0), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
        groupTitleInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int code, KeyEvent evt) {
                // Only an Enter key event closes the groups bar; an IME action without a key event
                // returns false.
                if (evt == null || evt.getKeyCode() != KeyEvent.KEYCODE_ENTER)
                    return false;

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(groupTitleInput.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                }
                hideAfterInput();
                return true;
            }
        });
        gotoPageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAfterInput();
            }
        });
        // 按钮取消
        groupCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateButtonsOut();
            }
        });
        clearInputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keywordEdit.setText("");
                // clearSearch only acts when a search task exists and has not been cancelled.
                clearSearch(true);
            }
        });
        keywordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView p1, int p2, KeyEvent p3) {
                // Done on the keyboard and Enter both search; both listeners return false so
                // default handling continues.
                if (p2 == EditorInfo.IME_ACTION_DONE) {
                    performSearch();
                }
                return false;
            }
        });
        keywordEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View p1, int p2, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && p2 == KeyEvent.KEYCODE_ENTER) {
                    performSearch();//回车键触发搜索
                }
                return false;
            }
        });
        keywordEdit.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {


                String str = s.toString();
                // Non-empty text enables both arrows and shows the clear button.
                boolean ok = str.length() > 0;

                setButtonEnabled(nextButton, ok);
                setButtonEnabled(prevButton, ok);
                if (ok) {
                    clearInputButton.setVisibility(View.VISIBLE);
                }
                else {
                    clearInputButton.setVisibility(View.GONE);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
    }
    /**
     * Runs one search at a time through searchRunning. An empty keyword or a repeat of lastKeyword
     * is refused with a toast. Hits are found on a pool thread, then the view moves to the nearest
     * hit, with jumpToPage when there is no paging and onPageClick when there is.
     */
    private void performSearch() {
        if (searchRunning == false) {
            searchRunning = true;
            hideKeyboard();
            hideBottomButtons();
            final String keyword = keywordEdit.getText().toString().trim();
            if (keyword == null || keyword.equals("")) {
                searchRunning = false;
                ToastUtils.showToast(TxtReaderActivity.this, "请输入关键字后，再进行查询");
                return;
            }

            if (lastKeyword.equals(keyword)) {
                ToastUtils.showToast(TxtReaderActivity.this, "该关键词已经进行了查询，请换一个试试");
                searchRunning = false;
                return;
            }
            // Old results and highlights are dropped before the new search starts.
            clearSearch(false);
            searchTask = new AsyncTask<Void,Integer,Boolean>() {
                int bestPosition = 0;
                @Override
                protected Boolean doInBackground(Void[] p1) {
                    try {
                        searchResults = pagefactory.findSearchHits(keyword);
                        if (searchResults.size() > 0) {
                            // Picks the hit whose startIndex is nearest the start of the current
                            // page, so the reader lands close to where they were. Ties keep the
                            // earlier hit because the comparison is strict. Example: hits at 100,
                            // 900, 1500 with the page starting at 1000 give bestPosition 900 and
                            // searchHitIndex 1.
                            int curIndex = pagefactory.getCurPostionBeg();
                            bestPosition = searchResults.get(0).startIndex;
                            searchHitIndex = 0;
                            // 找出离当前位置最近的结果
                            for (int i = 0; i < searchResults.size(); i++) {
                                PageRects pageRects = searchResults.get(i);
                                if (Math.abs(pageRects.startIndex - curIndex)
                                        < Math.abs(bestPosition - curIndex)) {
                                    bestPosition = pageRects.startIndex;
                                    searchHitIndex = i;
                                }
                            }
                        } else {
                            // 没有结果
                            return false;
                        }

                    } catch(Exception ex) {
                        ex.printStackTrace();
                        return false;
                    }
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    if (result == false) {
                        ToastUtils.showToast(TxtReaderActivity.this, "未找到结果，换个关键词试试");
                    } else {
                        if (isPageInvalid()) {
                            TxtReaderActivity.this.jumpToPage(bestPosition);
                        } else {
                            TxtReaderActivity.this.onPageClick(bestPosition);
                        }
                    }
                    // Cleared only after the view has moved, so a second search cannot start
                    // partway through this one.
                    searchRunning = false;
                }
            };
            searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // Recorded at start, so repeating the keyword is refused even while this search is
            // still running.
            lastKeyword = keyword;
        } else {
            ToastUtils.showToast(TxtReaderActivity.this, "正在搜索，请稍后");
        }
    }

    /**
     * Cancels a running or finished search task and drops its results, keyword and highlights;
     * once the task is cancelled, further calls do nothing until a new search runs.
     */
    private void clearSearch(boolean animate) {
        if (searchTask != null && searchTask.isCancelled() == false) {
            searchTask.cancel(true);
            searchRunning = false;
            lastKeyword = "";
            searchResults.clear();
            highlightList.clear();
            // 清空所有的搜索结果
            pageView.clearHighlightArea();
            pageView.clearSearchHighlightArea();
            if (animate)
                showBottomButtons();
        }
    }

    /**
     * Leaves search mode: back to child 0 of the switcher, keyboard hidden and results cleared.
     */
    public void OnHDTxtCancelSearchButtonClick(View view) {
        if (mTopBarMode != TopBarMode.Main) {
            mTopBarMode = TopBarMode.Main;
            hideKeyboard();
            switcher.setDisplayedChild(mTopBarMode.ordinal());
            searchRunning = false;
            clearSearch(true);
            // 停止搜索任务
        }
    }
    /**
     * Steps to the previous hit. When the box holds text that differs from lastKeyword, or there
     * are no results, a fresh search runs instead. Example: at hit 2 of 5 this moves to 1, and at
     * 0 it shows a toast.
     */
    public void OnHDTxtSearchBackwardsClick(View view) {
        if (searchRunning == true) {
            ToastUtils.showToast(TxtReaderActivity.this, "请稍后");
            return;
        }
        // 关键字不为空时，检查是否需要重新搜索
        if (keywordEdit.getText().toString().trim().length() > 0) {
            // 如果关键字一样，则需要复用之前的搜索结果
            if (searchResults == null || searchResults.size() == 0 ||
                    !lastKeyword.equals(keywordEdit.getText().toString().trim())) {
                performSearch();
                return;
            }
        }
        if (searchHitIndex >= 1) {
            searchDirection = 1;
            searchHitIndex--;
            jumpToSearchResult(searchHitIndex);
        } else {
            // 无结果
            ToastUtils.showToast(TxtReaderActivity.this, "向后已经没有查询结果");
        }
    }

    /**
     * Steps to the next hit, with the same re-search rule as the backward step. Example: at hit 3
     * of 5 this moves to 4, and at 4 it shows a toast.
     */
    public void OnHDTxtSearchForwardsClick(View view) {
        if (searchRunning == true) {
            ToastUtils.showToast(TxtReaderActivity.this, "请稍后");
            return;
        }
        // 关键字不为空时，检查是否需要重新搜索
        if (keywordEdit.getText().toString().trim().length() > 0) {
            // 如果关键字一样，则需要复用之前的搜索结果
            if (searchResults == null || searchResults.size() == 0 ||
                    !lastKeyword.equals(keywordEdit.getText().toString().trim())) {
                performSearch();
                return;
            }
        }
        // Forward steps toward later hits; searchHitIndex stays below size() - 1 before the
        // increment, so it never passes the last hit.
        if (searchHitIndex < searchResults.size() - 1) {
            searchHitIndex++;
            searchDirection = 0;
            jumpToSearchResult(searchHitIndex);
        } else {
            // 无结果
            ToastUtils.showToast(TxtReaderActivity.this, "向前已经没有查询结果");
        }
    }

    /**
     * Enters search mode once: shows the search bar, clears and focuses the field, opens the
     * keyboard and shows child 1; it also logs an analytics event.
     */
    public void onSearchClick(View p1) {
        if (mTopBarMode != TopBarMode.Search) {
            if (keywordEdit == null)
                return;
            // 统计搜索点击
            MobclickAgent.onEvent(ReaderApp.getApplication(), "TXT_SEARCH_CLICK");
            mTopBarMode = TopBarMode.Search;
            mtopBar1Search.setVisibility(View.VISIBLE);
            keywordEdit.setText("");
            keywordEdit.requestFocus();
            showKeyboard();
            switcher.setDisplayedChild(mTopBarMode.ordinal());
        }
    }
    private List<DocRecord> chapterList = new ArrayList<>();
    /**
     * Minimum gap in milliseconds between accepted clicks in isClickAllowed.
     */
    private long clickInterval = 300;
    /**
     * fontColor and backgroundColor are set by saveColorMode and passed to the search highlight
     * drawing.
     */
    private int fontColor;
    private int backgroundColor;
    private boolean searchAtEnd = false;
    /**
     * Set once releaseTts frees the engine; onTtsClick then routes the next play attempt to
     * permission setup.
     */
    private boolean ttsReleased = false;
    /**
     * Holds the settings dialog to at most one opening per second.
     */
    long lastSettingClickTime = 0;
    /**
     * Set by speakPages when the block reaches the page's last line; list-mode restarts read
     * adapterPages instead of bookmarks while it is set.
     */
    private boolean isLastPage = false;


    /**
     * Draws highlights for the hits that start on the current page. mark true clears highlightList
     * so the groups are rebuilt from searchResults[searchHitIndex]; mark false keeps them so the
     * focused group can move.
     */
    private void highlightSearchResults(boolean mark) {
        String search = keywordEdit.getText().toString().trim();
        if (search != null && !search.equals("") && searchResults.size() > 0) {
            List<PageRects> result = new ArrayList<>();
            for (PageRects pageRects : searchResults) {
                // Only hits that start on the current page are kept.
                if (pageRects.startIndex >= pagefactory.getCurPostionBeg() && pageRects.startIndex < pagefactory.getCurPostionEnd()) {
                    result.add(pageRects);
                }
            }
            if (result.size() > 0) {
                pageView.clearSearchHighlightArea();
                if (mark) {
                    highlightList.clear();
                }
                // With more than one group kept, the last entry names the focused group: a forward
                // step finds its first occurrence and appends the group after it in its place, a
                // backward step the group before. Example: [A, B, C, A] forward gives [A, B, C,
                // B]. At the list's end the groups are rebuilt instead.
                if (highlightList.size() > 1) {
                    ItemGroup last = highlightList.get(highlightList.size() - 1);
                    int hit = -1;
                    if (searchDirection == 0) {
                        if (!last.equals(highlightList.get(highlightList.size() - 2))) {
                            for (int i = 0; i < highlightList.size(); i++) {
                                if (last.equals(highlightList.get(i))) {
                                    hit = i + 1;
                                    break;
                                }
                            }
                        } else {
                            highlightList = pagefactory.buildHighlights(search, result, searchResults.get(searchHitIndex), curLines);
                        }
                    } else
                        if (searchDirection == 1) {
                            if (!last.equals(highlightList.get(0))) {
                                for (int i = 0; i < highlightList.size(); i++) {
                                    if (last.equals(highlightList.get(i))) {
                                        hit = i - 1;
                                        break;
                                    }
                                }
                            } else {
                                highlightList = pagefactory.buildHighlights(search, result, searchResults.get(searchHitIndex), curLines);
                            }
                        }
                    if (hit >= 0) {
                        highlightList.remove(highlightList.size() - 1);
                        highlightList.add(highlightList.get(hit));
                    }
                } else {
                    highlightList = pagefactory.buildHighlights(search, result, searchResults.get(searchHitIndex), curLines);
                }
                // Font size, text colour and background are passed so the highlights match the
                // current theme.
                pageView.drawSearchHighlights(highlightList, search, Integer.parseInt(font[fontNum]), fontColor, backgroundColor);
            }
        }
    }

    /**
     * Shows the hit at index. If it starts outside the current page the view moves there, with
     * jumpToPage without paging and onPageClick with it, both redrawing highlights; otherwise
     * highlights are redrawn in place.
     */
    private void jumpToSearchResult(final int index) {
        if (searchResults.size() > 0) {
            if (searchResults.size() - 1 >= index) {
                PageRects pageRects = searchResults.get(index);
                searchHitIndex = index;
                if (pageRects.startIndex < pagefactory.getCurPostionBeg() || pageRects.startIndex > pagefactory.getCurPostionEnd()) {
                    if (isPageInvalid()) {
                        jumpToPage(pageRects.startIndex);
                    } else {
                        onPageClick(pageRects.startIndex);
                    }
                } else {
                    highlightSearchResults(false);
                }
            } else {
                if (index < 0) {
                    ToastUtils.showToast(this, "向后已经没有查询结果");
                } else {
                    ToastUtils.showToast(this, "向前已经没有查询结果");
                }
            }
        }
    }

    private void setButtonEnabled(ImageButton button, boolean enabled) {
        button.setEnabled(enabled);
    }

    private void setPageText(String text) {
        currentPageText.setText(text);
        loadingHint.setText("");
    }

    /**
     * Example: (3, 120) shows 3 and / 120.
     */
    private void setPageNumbers(int currentPage, int totalPages) {
        currentPageText.setText(String.format("%d", currentPage));
        loadingHint.setText(String.format("/ %d", totalPages));
    }

    /**
     * List mode smooth-scrolls one position up from the first visible record. Flip mode asks the
     * page view to turn back, and a non-null return is a message to toast. ignoreButtonHide keeps
     * the bars open through the page change that follows.
     */
    private void scrollToPrevPage() {
        if (isClickAllowed()) {
            if (isRecyclerVisible()) {
                DocRecord docRecord = getFirstVisiblePage();
                // In list mode, pageStartValue is used directly as the adapter position. Position
                // 0 is the first page and bookmarks.size() - 1 is the last.
                if (docRecord.getPageStartValue() == 0) {
                    ToastUtils.showToast(getApplicationContext(), "亲~已经是第一页了");
                } else {
                    recyclerView.smoothScrollToPosition(docRecord.getPageStartValue() - 1);
                }
            } else {
                String moreMessage = pageView.pageTurning(0);
                if (moreMessage != null) {
                    ToastUtils.showToast(getApplicationContext(), moreMessage);
                    showButtons();
                }
                ignoreButtonHide = true;
            }
        }
    }

    /**
     * Mirror of scrollToPrevPage; the last list position is bookmarks.size() - 1.
     */
    private void scrollToNextPage() {
        if (isClickAllowed()) {
            if (isRecyclerVisible()) {
                DocRecord docRecord = getLastVisiblePage();
                if (docRecord.getPageStartValue() == bookmarks.size() - 1) {
                    ToastUtils.showToast(getApplicationContext(), "亲~已经是最后一页了");
                } else {
                    recyclerView.smoothScrollToPosition(docRecord.getPageStartValue() + 1);
                }
            } else {
                String moreMessage = pageView.pageTurning(1);
                if (moreMessage != null) {
                    ToastUtils.showToast(getApplicationContext(), moreMessage);
                    showButtons();
                }
                ignoreButtonHide = true;
            }
        }
    }

    // throttles repeated clicks to one per clickInterval milliseconds
    public boolean isClickAllowed() {
        // fadeOutDuration holds the time of the last accepted click, so the first call always
        // passes. Example: accepted at t=1000, a call at 1250 is refused and one at 1350 accepted.
        long curTime = System.currentTimeMillis();
        if (curTime - fadeOutDuration > clickInterval) {
            fadeOutDuration = curTime;
            return true;
        }
        return false;
    }

    //TTS
    public void onTtsClick(View v) {
        // Toggles speech. Stopping also cancels the sleep timer; starting resets the error count.
        if (ttsPlaying) {
            stopTtsAndResetTimer();
        } else {
            ttsErrorCount = 0;
            // Starting is refused while the engine reports isSuccess() false.
            if (synthesizer != null && !synthesizer.isSuccess()) {
                ToastUtils.showToast(TxtReaderActivity.this, "语音引擎正在合成，请稍后");
                return;
            }
            // A released or never-created engine triggers permission setup again when the network
            // is up, which recreates it once granted.
            if (ttsReleased || synthesizer == null) {
                ToastUtils.showToast(TxtReaderActivity.this, "请联网后重试");
                if (CommonUtils.isNetworkAvailable(TxtReaderActivity.this)) {
                    initPermission();
                }
            } else {
                startTtsPlayback();
            }
        }
    }

    /**
     * Speech starts only when audio focus is granted, result 1 (AUDIOFOCUS_REQUEST_GRANTED).
     */
    private void startTtsPlayback() {
        int result = requestTheAudioFocus();
        if (result == 1) {
            playCurrentPage();
        } else {
            ToastUtils.showToast(getApplicationContext(), "请关闭其他音频后重试");
        }
    }

    /**
     * Stops the engine, gives up audio focus, clears the highlight and resets anchorPosition. The
     * stop toast appears only when show is false; internal restarts pass true.
     */
    private void stopTts(boolean show) {
        int result = synthesizer.stop();
        handleSpeakResult(result);
        ttsPlaying = false;
        releaseTheAudioFocus(mAudioFocusChangeListener);
        if (!show) {
            showToast("停止阅读");
        }
        pageView.setHighlightAreas(new RectF[]{new RectF(0, 0, 0, 0)});
        anchorPosition = 0;
    }

    /**
     * The engine cannot be used after release; ttsReleased sends the next play attempt to
     * re-initialisation.
     */
    private void releaseTts() {
        stopTtsAndResetTimer();
        synthesizer.release();
        ttsReleased = true;
    }

    private void stopTtsAndResetTimer() {
        stopTts(false);
        stopAutoPage();
        // timer_preference 0 is stored so the settings popup opens with the timer off.
        final SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt("timer_preference", 0);
        editor.commit();
        pageView.setHighlightAreas(new RectF[]{new RectF(0, 0, 0, 0)});
    }

    /**
     * Restarts speech at the page on screen: stop without a toast, set ttsPlaying, push fresh
     * engine parameters, then speak the first visible record in list mode or reset the pager's
     * speech position and lay out the first block in flip mode. The bars are hidden while
     * speaking.
     */
    private void playCurrentPage() {

        stopTts(true);
        ttsPlaying = true;
        setBDttsParam();
        if (isRecyclerVisible()) {
            currentChapterRecord = getFirstVisiblePage();
            speakPageInfo(currentChapterRecord);
        } else {
            pagefactory.resetCurPos();
            pagefactory.setHasMoreText(false);
            loadPageInfos();
        }
        hideButtons();
    }

    /**
     * The dialog is seeded with the current brightness, font index and count, paragraph mode,
     * colour mode and page mode.
     */
    public void onSettingClick(View v) {
        long curtime = System.currentTimeMillis();
        if (curtime - lastSettingClickTime > 1000) {
            lastSettingClickTime = curtime;
            TxtSettingDialog dialog = (TxtSettingDialog) new TxtSettingDialog(TxtReaderActivity.this).setClickedView(anchorView).setOffsetY(10);
            dialog.setSettingChangeListener(this);
            dialog.restoreSettings(getWindowBrightness(), fontNum, font.length, paragraphMode, colorMode, pageMode);
            dialog.show();
        }
    }

    /**
     * A new popup is built on every call. It is nulled on dismiss, which is how the tap handlers
     * tell that one is already open; v is not read, so null is accepted.
     */
    public void onTTsSettingClick(View v) {
        ttsSettingPopup = new TtsSettingsPopup2(this);

        ttsSettingPopup.setDismissListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.applyImmersiveFlags(TxtReaderActivity.this);
                ttsSettingPopup = null;
            }
        });
        ttsSettingPopup.setOnSettingChangeListener(this);

        ttsSettingPopup.applySettings(mSharedPreferences.getString("speed_preference", "5"), mSharedPreferences.getString("voicer_preference", "0"), mSharedPreferences.getInt("timer_preference", 0));
        final ViewGroup rootView = (ViewGroup) this.findViewById(android.R.id.content);
        ttsSettingPopup.showAtLocation(((ViewGroup) rootView).getChildAt(0), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Starts the next spoken block. Without paging, or while flagSet is false, it speaks from the
     * current lines. Otherwise a pool thread finds the stored page containing
     * chapterInfo.pageIndex and layout continues forward from that record's end value, falling
     * back to curLines when none is found.
     */
    private void loadPageInfos() {
        endParagraphRead = false;
        if (isPageInvalid() || !flagSet) {
            speakPages(curLines);

        } else {
            // Only the latest lookup may finish, so an earlier one is cancelled.
            if (queryTask != null) {
                queryTask.cancel(true);
                queryTask = null;
            }
            // looks up the stored page record containing the current position
            queryTask = new AsyncTask<Void, Void, DocRecord>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    pageView.setHighlightAreas(new RectF[]{new RectF(0, 0, 0, 0)});
                }

                @Override
                protected DocRecord doInBackground(Void... voids) {
                    DocRecord docRecord = null;
                    try {
                        docRecord = daoSession.getTxtPageDao().queryBuilder().where(TxtPageDao.Properties.md5.eq(bookId), TxtPageDao.Properties.startPosition.le(chapterInfo.pageIndex), TxtPageDao.Properties.endPosition.gt(chapterInfo.pageIndex)).unique();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return docRecord;
                }

                @Override
                protected void onPostExecute(DocRecord docRecord) {
                    super.onPostExecute(docRecord);
                    if (docRecord != null) {
                        List<ReaderState> temp = pagefactory.layoutForwardFrom(docRecord.getPageEndValue());
                        speakPages(temp);
                    } else {
                        speakPages(curLines);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Lays out the next block from lines and sends it to the engine; isLoading blocks a nested
     * start while this runs.
     */
    private void speakPages(List<ReaderState> lines) {
        if (!isLoading) {
            isLoading = true;
            chapterInfo = pagefactory.layoutPage(lines);
            String speakContent = chapterInfo.text;
            // A block that reaches the page's last line turns the page once its part on this page
            // has been read (checkPageEnd, watched by the progress messages).
            if (pagefactory.isBeyondLastLine(chapterInfo.lineCount, lines)) {
                searchAtEnd = false;
                isLastPage = true;
                checkPageEnd = true;
            } else {
                isLastPage = false;
            }
            // An empty block clears isLoading before handleTtsEnd, so the next block can be laid
            // out from there.
            if (StringUtils.orDefault(speakContent, "").equals("")) {
                isLoading = false;
                handleTtsEnd();
            } else {
                // The highlight is drawn only when the block starts on or before the page end.
                if (chapterInfo.rects != null && chapterInfo.pageIndex <= pagefactory.getCurPostionEnd()) {
                    pageView.setHighlightAreas(chapterInfo.rects);
                }
                handleSpeakResult(synthesizer.speak(speakContent));
            }
            isLoading = false;

        }
    }

    // speaks the text of the given page record
    private void speakPageInfo(DocRecord docRecord) {
        // Speaks the record's label; its list position becomes both anchorPosition and
        // lastPageIndex, so progress messages see no mismatch until the reader scrolls.
        int result = synthesizer.speak(docRecord.getLabelValue());
        handleSpeakResult(result);
        anchorPosition = docRecord.getPageStartValue();
        lastPageIndex = anchorPosition;
    }

    /**
     * Any non-zero engine result stops speech and the sleep timer.
     */
    private void handleSpeakResult(int result) {
        if (result != 0) {
            showToast("语音合成失败");
            stopTtsAndResetTimer();
        }
    }

    /**
     * Page start recorded on the last page change; enterPageMode returns to it once pages are
     * built, -1 meaning none yet.
     */
    private int lastPagePos = -1;

    /**
     * The catalog is ready but the pages are not: the chapter slider shows with max pageCount, and
     * a pool thread sets currentChapterIndex to the last chapter starting at or before the current
     * position before the slider moves there. Example: chapters at 0, 3000 and 9000 with position
     * 4000 give 1.
     */
    private void startPageIndexLoad(int pageCount) {
        pageMode = false;
        bookReady =true;

        loadingBar.setVisibility(View.GONE);
        loadingBar.setProgress(0);

        mPageSlider.setVisibility(View.GONE);
        buildingPageSlider.setVisibility(View.VISIBLE);
        buildingPageSlider.setMax(pageCount);
        // Paging stays off until enterPageMode turns it back on. It is turned off here on the UI
        // thread, before the page-finish broadcast can be handled, never after it.
        if (isPageInvalid())
            pagefactory.setPagingDisabled(true);

        new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                loadChapters();
                if (isPageInvalid()) {
                    if (catalogItems.size() > 0 && pagefactory.getCurPostionBeg() > 0) {
                        // keep the last chapter that starts at or before the current position
                        for (int i = 0; i < catalogItems.size(); i++) {
                            if (pagefactory.getCurPostionBeg() >= catalogItems.get(i).getStartPositionAlias()) {
                                currentChapterIndex = i;
                            }
                        }
                    } else {
                        currentChapterIndex = 0;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                buildingPageSlider.setProgress(currentChapterIndex);
                onSeekChanged(buildingPageSlider);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Pages are built: page numbers and the page slider return, the position is reloaded, and
     * paging is enabled again at the end.
     */
    private void enterPageMode(int pageCount) {
        pageMode = true;
        bookReady = true;
        isSavingPages = false;
        pagefactory.setNoUnderline(false);
        mPageSlider.setVisibility(View.VISIBLE);

        loadingBar.setVisibility(View.GONE);
        loadingBar.setProgress(0);

        buildingPageSlider.setVisibility(View.GONE);

        currentPageText.setVisibility(View.VISIBLE);
        loadingHint.setVisibility(View.VISIBLE);
        // The list reloads around the first visible record's end value; flip mode returns to
        // lastPagePos or, failing that, the current start.
        if (isRecyclerVisible()) {
            if (bookRecord == null)
                try {
                    bookRecord = bookQuery.unique();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            DocRecord pp = getFirstVisiblePage();
            loadPagesAt(pp.getPageEndValue());
        } else {
            if (lastPagePos != -1) {
                onPageClick(lastPagePos);
            } else {
                onPageClick(pagefactory.getCurPostionBeg());
            }
        }
        pagefactory.setPagingDisabled(false);
        updatePageNumView();
    }

    /**
     * Progress from the indexing broadcast; the book counts as not ready until building ends.
     */
    private void showLoadingProgress(int progress) {
        bookReady = false;
        loadingBar.setProgressDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.progressbar_reader));
        loadingBar.setProgress(progress);
    }

    /**
     * Indexing started: both sliders and the page numbers are hidden and a 0-100 bar shows.
     */
    private void showLoadingState() {
        bookReady = false;
        currentPageText.setText("");
        loadingHint.setText("");
        currentPageText.setVisibility(View.GONE);
        loadingHint.setVisibility(View.GONE);
        onPageSelected(4);
        mPageSlider.setVisibility(View.GONE);
        buildingPageSlider.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
        loadingBar.setProgressDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.progressbar_reader));
        loadingBar.setMax(100);
    }

    /**
     * Pushes the current preference values to the engine; used before each play and after a voice
     * or speed change.
     */
    private void setBDttsParam() {
        synthesizer.setParams(getBaiduParams());
    }

    /**
     * Toggles orientation only when the book is ready, and records READER_TXT_MODE for the new
     * orientation: 2 or 3 for landscape, 0 or 1 for portrait, the odd value when the list is
     * shown.
     */
    public void onChangeScreenClick(View view) {
        if (bookReady) {
            SharedPreferences settings = getSharedPreferences("READER_SETTINGS", MODE_PRIVATE);
            SharedPreferences.Editor ed = settings.edit();

            if (!isLandscape()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                if (isRecyclerVisible()) ed.putInt("READER_TXT_MODE", 3);
                else ed.putInt("READER_TXT_MODE", 2);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                if (isRecyclerVisible()) ed.putInt("READER_TXT_MODE", 1);
                else ed.putInt("READER_TXT_MODE", 0);
            }
            ed.commit();
        } else ToastUtils.showToast(getApplicationContext(), "正在生成目录，请稍候", Toast.LENGTH_SHORT);
    }


    /**
     * Opens the marks and contents screen with request code 3; onActivityResult handles the
     * result. pagePosition is the first visible record's end value in list mode and the page start
     * otherwise.
     */
    public void onShowMarksClick(View v) {
        MobclickAgent.onEvent(this, "TXT_INDEX_MARK_CLICK");
        if (bookReady) {
            Intent intent = new Intent();
            intent.setClass(this, MarkTxtPagerActivity.class);
            intent.putExtra("p_code", PageStateCache.currentDir);
            intent.putExtra("isTxt", true);
            intent.putExtra("md5", bookId);
            intent.putExtra("doc_type", 3);
            if (isRecyclerVisible()) {
                DocRecord pp = getFirstVisiblePage();
                intent.putExtra("pagePosition", pp.getPageEndValue());
            } else {
                intent.putExtra("pagePosition", pagefactory.getCurPostionBeg());
            }
            intent.putExtra("total", readingLog.getPagecount());
            startActivityForResult(intent, 3);
            overridePendingTransition(R.anim.slide_in_left, android.R.anim.fade_out);
        } else {
            ToastUtils.showToast(getApplicationContext(), "正在生成目录，请稍候", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Shows the top bar, and the bottom bars only while no search results exist. The settings
     * anchor is hidden in list mode and in landscape.
     */
    private void showButtons() {
        if (!mButtonsVisible) {
            mButtonsVisible = true;
            updateMarkIcon();
            if(isRecyclerVisible() || isLandscape()){
            	anchorView.setVisibility(View.GONE);
            }else {
	            anchorView.setVisibility(View.VISIBLE);
            }
            // Test mode switches visibility directly; otherwise each bar slides in over 400 ms and
            // becomes visible when its animation starts.
            if (ReaderApp.testMode) {
                // show/hide without animation
                switcher.setVisibility(View.VISIBLE);
                if (searchResults == null || searchResults.size() == 0) {
                    bottomPanel.setVisibility(View.VISIBLE);
                    lowerButtons.setVisibility(View.VISIBLE);
                    mbottomButtonsVisible = true;
                    if (pageMode) {
                        onPageSelected(0);
                        updatePageNumView();
                    }
                }

            } else {
                Animation animationDown = new TranslateAnimation(0, 0, -switcher.getHeight(), 0);
                animationDown.setDuration(400);
                animationDown.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        switcher.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                Animation lowerBarDown = new TranslateAnimation(0, 0, lowerButtons.getHeight(), 0);
                lowerBarDown.setDuration(400);
                lowerBarDown.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        lowerButtons.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (pageMode) {
                            onPageSelected(0);
                            updatePageNumView();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                Animation bottomDown = new TranslateAnimation(0, 0, bottomPanel.getHeight(), 0);
                bottomDown.setDuration(400);
                bottomDown.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        bottomPanel.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                if (searchResults == null || searchResults.size() == 0) {
                    bottomPanel.startAnimation(bottomDown);
                    lowerButtons.startAnimation(lowerBarDown);
                    mbottomButtonsVisible = true;
                }
                switcher.startAnimation(animationDown);
            }
        }
    }


    /**
     * Reverse of showButtons: bars slide out over 200 ms and become invisible when each animation
     * ends; the bottom bars stay put while search results exist.
     */
    private void hideButtons() {
        if (mButtonsVisible) {
            mButtonsVisible = false;
            if (ReaderApp.testMode) {
                switcher.setVisibility(View.INVISIBLE);
                if (searchResults == null || searchResults.size() == 0) {
                    bottomPanel.setVisibility(View.INVISIBLE);
                    lowerButtons.setVisibility(View.INVISIBLE);
                    onPageSelected(4);
                    mbottomButtonsVisible = false;
                }
            } else {
                Animation anim = new TranslateAnimation(0, 0, 0, -switcher.getHeight());
                anim.setDuration(200);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        switcher.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                switcher.startAnimation(anim);
                if (searchResults == null || searchResults.size() == 0) {
                    Animation anim2 = new TranslateAnimation(0, 0, 0, lowerButtons.getHeight());
                    anim2.setDuration(200);
                    anim2.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            onPageSelected(4);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            lowerButtons.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    lowerButtons.startAnimation(anim2);
                    mbottomButtonsVisible = false;
                    Animation bottomUp = new TranslateAnimation(0, 0, 0, bottomPanel.getHeight());
                    bottomUp.setDuration(200);
                    bottomUp.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            onPageSelected(4);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            bottomPanel.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    bottomPanel.startAnimation(bottomUp);
                }
            }
        }
    }

    /**
     * Slides in only the two bottom bars, around the search and the local menu; the flag is set
     * even when search results keep the animations from running.
     */
    private void showBottomButtons() {
        if (!mbottomButtonsVisible) {
            mbottomButtonsVisible = true;
            updateMarkIcon();
            if(isRecyclerVisible() || isLandscape()){
            	anchorView.setVisibility(View.GONE);
            }else {
	            anchorView.setVisibility(View.VISIBLE);
            }
            Animation lowerBarDown = new TranslateAnimation(0, 0, lowerButtons.getHeight(), 0);
            lowerBarDown.setDuration(400);
            lowerBarDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    lowerButtons.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (pageMode) {
                        onPageSelected(0);
                        updatePageNumView();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            Animation bottomDown = new TranslateAnimation(0, 0, bottomPanel.getHeight(), 0);
            bottomDown.setDuration(400);
            bottomDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    bottomPanel.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            if (searchResults == null || searchResults.size() == 0) {
                bottomPanel.startAnimation(bottomDown);
                lowerButtons.startAnimation(lowerBarDown);
            }
        }
    }

    /**
     * Slides out only the two bottom bars over 200 ms.
     */
    private void hideBottomButtons() {
        if (mbottomButtonsVisible) {
            mbottomButtonsVisible = false;
            Animation anim2 = new TranslateAnimation(0, 0, 0, lowerButtons.getHeight());
            anim2.setDuration(200);
            anim2.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    onPageSelected(4);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    lowerButtons.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            lowerButtons.startAnimation(anim2);
            Animation bottomUp = new TranslateAnimation(0, 0, 0, bottomPanel.getHeight());
            bottomUp.setDuration(200);
            bottomUp.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    onPageSelected(4);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    bottomPanel.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            bottomPanel.startAnimation(bottomUp);
        }
    }

	/**
	 * False while an onPageClick load runs; calls made meanwhile are dropped, not queued.
	 */
	private boolean canLoad = true;

	/**
	 * Moves to character position pos. A pool thread looks for a stored page containing it and
	 * goes to that page, or sets the position directly when none matches; then the pages are
	 * re-rendered and the slider and search highlights refreshed.
	 */
	@Override
	public void onPageClick(final int pos) {
		if (!canLoad) {
			return;
		}

		new AsyncTask<Void, Integer, Void>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				canLoad = false;
			}

			@Override
			protected Void doInBackground(Void... voids) {
				try {
					// 判断当前页在不在记录中
					DocRecord record = (DocRecord) daoSession
							.getTxtPageDao()
							.queryBuilder()
							.where(TxtPageDao.Properties.md5.eq(bookId),
									TxtPageDao.Properties.startPosition.le(pos),
									TxtPageDao.Properties.endPosition.gt(pos))
							.unique();
					// Example: rows 0-1200 and 1200-2500 with pos 1500 match the second, since
					// start ≤ pos < end.
					if (record != null) {
						pagefactory.gotoPage(record.getPageStartValue());
					} else {
						pagefactory.setReaderPosition(pos);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				refreshCurPreNextPage();
				updateSliderProgress();

				highlightSearchResults(true);

				endParagraphRead = false;
				// 朗读模式 换页刷新逻辑
				if (ttsPlaying) {
					// While speaking, the highlight is put back for the new page.
					restoreScrollPosition();
					if (chapterInfo.pageIndex < pagefactory.getCurPostionBeg()) {
						restoreScrollPosition();
					} else if (chapterInfo.rects != null) {
						pageView.setHighlightAreas(chapterInfo.rects);
					}
				}
				canLoad = true;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	// 直接跳转页
	public void jumpToPage(int position) {
		// Synchronous counterpart of onPageClick: no page lookup, the position is set directly on
		// the calling thread.
		pagefactory.setReaderPosition(position);
		refreshCurPreNextPage();

		highlightSearchResults(true);
	}

	// 按页码查询该页的记录
	public DocRecord getReadRecord(int pageNum) {
		// Page row with this page number for the book, or null when there is none or the query
		// fails, including when unique() meets several rows.
		DocRecord DocRecord = null;
		try {
			DocRecord = daoSession.getTxtPageDao().queryBuilder()
					.where(TxtPageDao.Properties.md5.eq(bookId),
							TxtPageDao.Properties.pageNum.eq(pageNum)).unique();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return DocRecord;
	}

	public void setCurPageAsync(final int page) {
		// Page-number navigation: gotoPage runs on a pool thread, then the pages are re-rendered
		// and numbers, slider and highlights refreshed.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... voids) {
				pagefactory.gotoPage(page);
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				refreshCurPreNextPage();
				updatePageNumView();
				updateSliderProgress();
				highlightSearchResults(true);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	// 检查本页是否已经收藏
	public boolean isMarked() {
		// The page covers the range from position up to, but not including, position_end: list
		// mode uses the record's end value plus its height value, flip mode the pager's begin and
		// end.
		int position;
		int position_end;
		if (isRecyclerVisible()) {
			DocRecord DocRecord = getFirstVisiblePage();
			position = DocRecord.getPageEndValue();
			position_end = DocRecord.getPageEndValue()
					+ DocRecord.getHeightValue();
		} else {
			position = pagefactory.getCurPostionBeg();
			position_end = pagefactory.getCurPostionEnd();
		}
		boolean isMarked = false;
		Bookmark bookmark = null;

		try {
			List<Bookmark> marks = daoSession.getBookmarkDao().queryBuilder()
					.where(BookmarkDao.Properties.pCode.eq(PageStateCache.currentDir),
							BookmarkDao.Properties.position.ge(position),
							BookmarkDao.Properties.position.lt(position_end))
					.orderDesc(BookmarkDao.Properties.date).build()
					.forCurrentThread().list();
			// The newest bookmark in range decides; older duplicates in that range are deleted as
			// a side effect of checking.
			if (marks != null && marks.size() > 0) {
				bookmark = marks.get(0);
				if (marks.size() > 1) {
					marks.remove(0);
					DbSessionHelper.getSessionInstance().getBookmarkDao()
							.deleteInTx(marks);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		isMarked = bookmark != null;
		return isMarked;
	}

	public void OnAddBookmarkButtonClick(View v) {
		// Toggles the page's bookmark: refused while paging is not ready, deleted when one exists
		// in range, otherwise saved with a text preview and the page number.
		if (isPageInvalid()) {
			ToastUtils.showToast(getApplicationContext(), "正在处理页信息，请稍候",0);
			return;
		}

		int position;
		int position_end;
		int pageNum;

		String content = new String("");
		if (isRecyclerVisible()) {
			DocRecord DocRecord = getFirstVisiblePage();
			position = DocRecord.getPageEndValue();
			position_end = DocRecord.getPageEndValue()
					+ DocRecord.getHeightValue();
			pageNum = DocRecord.getPageStartValue();
			content = content + DocRecord.getLabelValue();
		} else {
			position = pagefactory.getCurPostionBeg();
			position_end = pagefactory.getCurPostionEnd();
			pageNum = pagefactory.getPageNum();
			// The preview is the first three lines joined without separators.
			for (int i = 0; i < curLines.size() && i < 3; i++) {
				content = content + curLines.get(i).text;
			}
		}

		try {
			Bookmark bookmark = null;
			List<Bookmark> marks = daoSession.getBookmarkDao().queryBuilder()
					.where(BookmarkDao.Properties.pCode.eq(PageStateCache.currentDir),
							BookmarkDao.Properties.position.ge(position),
							BookmarkDao.Properties.position.lt(position_end))
					.orderDesc(BookmarkDao.Properties.date).build()
					.forCurrentThread().list();
			if (marks != null && marks.size() > 0) {
				bookmark = marks.get(0);
				if (marks.size() > 1) {
					marks.remove(0);
					DbSessionHelper.getSessionInstance().getBookmarkDao()
							.deleteInTx(marks);
				}
			}
			// The icon follows the toggle at once.
			if (bookmark != null) {
				MobclickAgent.onEvent(TxtReaderActivity.this,
						"TXT_MARK_DELETE_CLICK");
				daoSession.delete(bookmark);
				ToastUtils.showToast(TxtReaderActivity.this, "删除书签", 0);
				bookmarkIcon
						.setImageResource(R.mipmap.icon_reader_mark_check_not);
			} else {
				MobclickAgent.onEvent(TxtReaderActivity.this,
						"TXT_MARK_ADD_CLICK");
				bookmark = new Bookmark();
				bookmark.setDate(new Date());
				bookmark.setP_code(PageStateCache.currentDir);
				bookmark.setPosition(position);
				bookmark.setUsername(ReaderApp.getInstance().getUserInfo()
						.getUsername());
				bookmark.setContent(content);
				bookmark.setPage(pageNum);

				List<Bookmark> bookmarks = new ArrayList<>();
				bookmarks.add(bookmark);
				Toast.makeText(TxtReaderActivity.this, "添加书签", Toast.LENGTH_SHORT)
						.show();
				daoSession.getBookmarkDao().save(bookmark);
				bookmarkIcon
						.setImageResource(R.mipmap.icon_reader_mark_check);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		// Re-registers this book's md5 with the service, which onPause cleared.
		super.onResume();
		if (pagefactory != null) {
			updateMarkIcon();
			if (ReaderApp.getInstance().txtIndexService != null)
				ReaderApp.getInstance().txtIndexService
						.setCurMd5(pagefactory.getMd5());
		}
		CommonUtils.applyImmersiveFlags(this);

		// Clearing canRefresh and flagSet makes the next progress message re-sync the page and the
		// highlight.
		if (ttsPlaying) {
			canRefresh = false;
			flagSet = false;
		}
	}

	/**
	 * Re-highlights after a page change during speech. A spoken position at or before the page
	 * start highlights the page's own block from curLines; one at or past that block's end
	 * highlights chapterInfo's rects; anything between highlights the page block.
	 */
	private void restoreScrollPosition() {
		PageBlock pageInfo = pagefactory.layoutCurrentRange(curLines);

		// 定位当前播放段落
		int beginPosition = chapterInfo.pageIndex;
		if (beginPosition <= pagefactory.getCurPostionBeg()) {
			pageView.setHighlightAreas(pageInfo.rects);
		} else if (beginPosition >= pageInfo.lineCount) {
			pageView.setHighlightAreas(chapterInfo.rects);
		} else {
			pageView.setHighlightAreas(pageInfo.rects);
		}

		endParagraphRead = false;

	}

    /**
     * Cleared in onDestroy; the auto-scroll thread loops while it is true.
     */
    public volatile boolean isActive = true;
    /**
     * Milliseconds counted by the sleep timer, 1000 per tick; stopAutoPage resets it.
     */
    private int elapsedMillis = 0;

    /**
     * Receives the sleep timer's message on the main thread and stops speech and the timer.
     */
    private Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            stopAutoPage();
            stopTtsAndResetTimer();
            return true;
        }
    });
    /**
     * Set when the screen pauses during speech.
     */
    private boolean ttsWasPlaying = false;

    /**
     * Called by ReaderPageView after a flip: offset 1 means the previous page became current, any
     * other value the next. Bitmaps, holders, line lists and underline lists rotate one step, and
     * only the page entering the freed slot is rendered.
     */
    @Override
    public View createView(int offset) {
        if (offset == 1) {
            try {
                //翻转
                Bitmap tmpBitmap=nextBitmap;
                nextBitmap=curBitmap;
                curBitmap=currentBitmap;
                currentBitmap=tmpBitmap;
                TxtPageViewHolder t=nextPageHolder;
                nextPageHolder=curHolder;
                curHolder=prevPageHolder;
                prevPageHolder=t;
                pagefactory.prePage();
                updateMarkIcon();
                pagefactory.savePosition();
                pagefactory.prePage();

                //初始化
                prevPageHolder.contentView=null;
                if(currentBitmap==null||currentBitmap.isRecycled()){
                    currentBitmap= Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
                }
                Canvas canvas=new Canvas(currentBitmap);
                pagefactory.onDraw(canvas);
                if (prevPageHolder.contentView == null) {
                    prevPageHolder.contentView = LayoutInflater.from(this).inflate(R.layout.txt_reader_page, null);
                    prevPageHolder.pageImage= (ImageView) prevPageHolder.contentView.findViewById(R.id.txt_reader_page_content);
                    prevPageHolder.customView= (ChooseView) prevPageHolder.contentView.findViewById(R.id.txt_reader_page_choose);
                    prevPageHolder.contentView.setTag(prevPageHolder);
                }
                prevPageHolder.pageImage.setImageBitmap(currentBitmap);

                // Lists shift toward the next side: next takes current, current takes previous,
                // previous takes the pager's lines. Each copy reads a list before it is
                // overwritten, so the order matters.
                setStrs(nextLines,curLines);
                setStrs(curLines,currentStrs);
                setStrs(currentStrs,pagefactory.getLines());

                setUnderlines(nextUnderlines,curUnderlines);
                setUnderlines(curUnderlines,currentUnderlines);
                setUnderlines(currentUnderlines,pagefactory.getUnderlines());
                drawUnderlines(prevPageHolder,currentUnderlines);
                pagefactory.back();
                if (pagefactory.isfirstPage()) {
                    ToastUtils.showToast(TxtReaderActivity.this, "已经是第一页了", Toast.LENGTH_SHORT);
                    showButtons();
                }
                return prevPageHolder.contentView;
            } catch (IOException e) {
                // On a read error a bare inflated page is returned so the flipper still has a
                // child.
                e.printStackTrace();
                if (prevPageHolder.contentView == null) {
                    prevPageHolder.contentView = LayoutInflater.from(this).inflate(R.layout.txt_reader_page, null);
                }
                return prevPageHolder.contentView;
            }
        }else {
            try {
                //翻转
                Bitmap tmpBitmap=currentBitmap;
                currentBitmap=curBitmap;
                curBitmap=nextBitmap;
                nextBitmap=tmpBitmap;
                TxtPageViewHolder t=prevPageHolder;
                prevPageHolder=curHolder;
                curHolder=nextPageHolder;
                nextPageHolder=t;

                pagefactory.nextPage();
                updateMarkIcon();
                //save
                pagefactory.savePosition();
                //prepare next
                pagefactory.nextPage();

                //初始化
                nextPageHolder.contentView=null;
                if(nextBitmap==null||nextBitmap.isRecycled()){
                    nextBitmap= Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
                }
                Canvas canvas=new Canvas(nextBitmap);
                pagefactory.onDraw(canvas);

                if (nextPageHolder.contentView == null) {
                    nextPageHolder.contentView = LayoutInflater.from(this).inflate(R.layout.txt_reader_page, null);
                    nextPageHolder.pageImage= (ImageView) nextPageHolder.contentView.findViewById(R.id.txt_reader_page_content);
                    nextPageHolder.customView= (ChooseView) nextPageHolder.contentView.findViewById(R.id.txt_reader_page_choose);
                    nextPageHolder.contentView.setTag(nextPageHolder);
                }
                nextPageHolder.pageImage.setImageBitmap(nextBitmap);

                // Mirror order for a forward flip: previous takes current, current takes next,
                // next takes the pager's lines.
                setStrs(currentStrs,curLines);
                setStrs(curLines,nextLines);
                setStrs(nextLines,pagefactory.getLines());

                setUnderlines(currentUnderlines,curUnderlines);
                setUnderlines(curUnderlines,nextUnderlines);
                setUnderlines(nextUnderlines,pagefactory.getUnderlines());
                drawUnderlines(nextPageHolder,nextUnderlines);
                pagefactory.back();
                if (pagefactory.islastPage()) {
                    ToastUtils.showToast(TxtReaderActivity.this, "已经是最后一页了", Toast.LENGTH_SHORT);
                    showButtons();
                }
                // During speech the highlight is redrawn for the page that has just appeared.
                if(ttsPlaying){
                    pagefactory.setHasMoreText(false);
                    restoreScrollPosition();
                }
                return nextPageHolder.contentView;
            } catch (IOException e) {
                e.printStackTrace();
                if (nextPageHolder.contentView == null) {
                    nextPageHolder.contentView = LayoutInflater.from(this).inflate(R.layout.txt_reader_page, null);
                }
                return nextPageHolder.contentView;
            }
        }
    }

    /**
     * Runs a bookmark query on the calling thread; without paging the icon shows unmarked.
     */
    public void updateMarkIcon(){
        if(isPageInvalid() || !isMarked()){
            bookmarkIcon.setImageResource(R.mipmap.icon_reader_mark_check_not);
        }else{
            bookmarkIcon.setImageResource(R.mipmap.icon_reader_mark_check);
        }
    }

    /**
     * Page-boundary questions from ReaderPageView, answered by the pager.
     */
    @Override
    public boolean whetherHasPreviousPage() {
        return !pagefactory.isfirstPage();
    }

    @Override
    public boolean whetherHasNextPage() {
        return !pagefactory.islastPage();
    }

    @Override
    public boolean currentIsFirstPage() {
        return pagefactory.isfirstPage();
    }

    @Override
    public boolean currentIsLastPage() {
        return pagefactory.islastPage();
    }

    @Override
    protected void onPause() {
        // Saves the reading position. With stored paging, the page containing the position is
        // looked up and its page value stored, falling back to the page number, together with the
        // page count, and written on a new thread. Without stored paging the bound service saves
        // the log.
        super.onPause();
        isFinishing();

        try {
            if(daoSession!=null&&pagefactory!=null){
                String currentMd5 = bookId;
                int pos = 0;
                int pageNum = 1;
                int pageCount =0;
                if(bookRecord!=null){
                    if (isRecyclerVisible()) {
                        DocRecord rd = getFirstVisiblePage();
                        pos = rd.getPageEndValue();
                        int endPage = rd.getPageEndValue()+rd.getHeightValue();
                        pageNum = rd.getPageStartValue();
                        pageCount = pendingRecords.size();
                    } else {
                        pos = pagefactory.getCurPostionBeg();
                        int endPage = pagefactory.getCurPostionEnd();
                        pageNum = pagefactory.getPageNum();
                        pageCount = bookRecord.getPageCount();
                    }
                    DocRecord rd  = (DocRecord) daoSession.getTxtPageDao().queryBuilder().where(TxtPageDao.Properties.md5.eq(currentMd5), TxtPageDao.Properties.startPosition.le(pos), TxtPageDao.Properties.endPosition.gt(pos)).unique();
                    if(rd!=null){
                        readingLog.setPage(rd.getPageStartValue());
                    }else{
                        readingLog.setPage(pageNum);
                    }
                    readingLog.setPagecount(pageCount);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                daoSession.getReadingLogDao().insertOrReplace(readingLog);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }else{
                    //往数据库中添加阅读记录数据
                    if(ReaderApp.getInstance().txtIndexService!=null)
                        ReaderApp.getInstance().txtIndexService.saveReadingLog(bookId,pagefactory,readingLog);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // Remembers that speech was on when the screen paused.
        if(ttsPlaying){
            ttsWasPlaying=true;
        }

        // An empty md5 tells the service that no book is in front.
        if(ReaderApp.getInstance().txtIndexService!=null)
            ReaderApp.getInstance().txtIndexService.setCurMd5("");

    }

    @Override
    protected void onStop() {
        // Unbinds if bound; the connection object is kept.
        super.onStop();
        if (serviceBound) {
            if (serviceConnection != null) {
                serviceBound = false;
                unbindService(serviceConnection);
            }
        }
    }

    /**
     * Sleep timer: index 0 means off. A 1 s timer adds 1000 to elapsedMillis and, from the tick
     * where it reaches autoFlipDelays[index], posts to uiHandler, which stops everything. Example:
     * a threshold of 900000 fires on the 900th tick.
     */
    private void startAutoPage(final int index) {
        stopAutoPage();
        if (index == 0) {
            return;
        }
        // Timer and task are created fresh, since stopAutoPage has just nulled both and a
        // cancelled TimerTask cannot be scheduled again.
        if (autoPageTimer == null) {
            autoPageTimer = new Timer();
        }
        if (autoPageTask == null) {
            autoPageTask = new TimerTask() {
                @Override
                public void run() {
                    elapsedMillis += 1000;
                    if (elapsedMillis >= autoFlipDelays[index]) {
                        uiHandler.sendEmptyMessage(0);
                    }
                }
            };
        }
        autoPageTimer.schedule(autoPageTask, 0, 1000);
    }

    /**
     * Cancels and drops the timer and task, and resets the count so the next timer starts from
     * zero.
     */
    private void stopAutoPage() {
        if (autoPageTimer != null) {
            autoPageTimer.cancel();
            autoPageTimer = null;
        }
        if (autoPageTask != null) {
            autoPageTask.cancel();
            autoPageTask = null;
        }

        elapsedMillis = 0;
    }

    @Override
    protected void onDestroy() {
        // Tear-down: stop the scroll loop and timers, release the engine, stop and drop the pager,
        // recycle the three bitmaps, clear instance, unregister both receivers, then cancel the
        // list load and any search.
        isActive = false;
        if (autoPageTimer != null) {
            autoPageTimer.cancel();
        }
        if (autoPageTask != null) {
            autoPageTask.cancel();
        }

        if (synthesizer != null) {
            synthesizer.release();
        }
        if (pagefactory != null) {
            pagefactory.setStopped(true);
            pagefactory=null;
        }

        if (currentBitmap != null && !currentBitmap.isRecycled()) {
            currentBitmap.recycle();
        }
        if (curBitmap != null && !curBitmap.isRecycled()) {
            curBitmap.recycle();
        }
        if (nextBitmap != null && !nextBitmap.isRecycled()) {
            nextBitmap.recycle();
        }
        System.gc();
        instance = null;
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
        if (configReceiver != null) {
            unregisterReceiver(configReceiver);
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }


        clearSearch(false);
        super.onDestroy();
    }

    /**
     * Centre tap: while speaking it opens the speech settings popup unless one is open; otherwise
     * it toggles the bars.
     */
    @Override
    public void onMiddleButtonClick() {
        if(ttsPlaying){
            if(ttsSettingPopup==null)
                onTTsSettingClick(null);
        } else {
            /**
             * 判断菜单是否显示，如果显示了，隐藏，否则显示
             */
            if (!mButtonsVisible) {
                showButtons(); //显示按钮
            }else {
                hideButtons(); //隐藏按钮
            }
        }
        CommonUtils.applyImmersiveFlags(this);
    }

    /**
     * While speaking, side taps open the speech settings instead of turning pages.
     */
    @Override
    public void onPageLeftClick() {
        if(ttsPlaying){
            if(ttsSettingPopup==null)
                onTTsSettingClick(null);
            return;
        }

        scrollToPrevPage();
    }

    @Override
    public void onPageRightClick() {
        if(ttsPlaying){
            if(ttsSettingPopup==null)
                onTTsSettingClick(null);
            return;
        }

        scrollToNextPage();


    }


    /**
     * Set once chapters have been appended while scrolling the list; while set, several paths
     * treat the list as built chapter by chapter rather than read from the page table.
     */
    private boolean isLoading2;


    /**
     * Called after each page change: hides the bars unless a bar button caused the change, closes
     * the magnifier, moves currentChapterIndex toward the new position, refreshes the slider,
     * records lastPagePos and, for a manual change during speech, restarts speech from the new
     * page.
     */
    @Override
    public void doWhenPageChange() {
        if (mButtonsVisible && !ignoreButtonHide) {
            hideButtons();
        }

        if (popupView != null) {
            popupView.closeViewToRoot();
        }
        ignoreButtonHide = false;
        /**
         * 显示当前章节
         */

        if (catalogItems != null) {
            if (catalogItems.size() > 0) {
                // Example: chapters at 0, 2000 and 5000, index 1 and page start 2100: 2100 ≥ 2000
                // raises it to 2, and 2100 is not below 2000, so it stays 2, the chapter slider's
                // value for catalogItems[1].
                if (currentChapterIndex < catalogItems.size() && pagefactory.getCurPostionBeg() >= catalogItems.get(currentChapterIndex).getStartPositionAlias()) {
                    currentChapterIndex++;
                }
                if (currentChapterIndex > 0) {
                    if (pagefactory.getCurPostionBeg() < catalogItems.get(currentChapterIndex - 1).getStartPositionAlias()) {
                        currentChapterIndex--;
                    }
                }
            } else {
                currentChapterIndex = 0;
            }
        }
        updateSliderProgress();
        lastPagePos = pagefactory.getCurPostionBeg();

        // Speech-driven turns set pageChanging, so their speech carries on instead of restarting.
        if (ttsPlaying && !pageChanging) {
            stopTts(true);
            pagefactory.resetCurPos();
            pagefactory.setHasMoreText(false);
            loadPageInfos();
            ttsPlaying = true;
        }
        updatePageNumView();
        pageChanging = false;
    }

    /**
     * 返回
     */
    public void onBackBtnClick(View view) {
        // Posts the book's details on EventBus before leaving; the intent carries no extras when
        // bookRecord is null.
        ReaderApp.getInstance().isClicking = false;
        Intent intent = new Intent();
        if (bookRecord != null) {
            intent.putExtra("name", mFileName);
            intent.putExtra("format", getIntent().getStringExtra("format"));
            String code = getIntent().getStringExtra("p_code");
            intent.putExtra("p_code", code == null ? "" : code);
            intent.putExtra("pageNum", bookRecord.getPageCount());
            intent.putExtra("local_path", filePath);
            intent.putExtra("p_id", "");
            intent.putExtra("image", "");
            intent.putExtra("doc_type", 3);
        }
        IntentEventD intentEventD = new IntentEventD();
        intentEventD.intent = intent;
        EventBus.getDefault().post(intentEventD);
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // While speaking, a dialog asks before leaving and stops speech and audio focus on
        // confirm; otherwise the screen finishes at once.
        ReaderApp.getInstance().isClicking = false;
        if (ttsPlaying) {
            CommonDialog.Builder builder = new CommonDialog.Builder(this);
            builder.setIsHD(ReaderApp.debugMode);
            builder.setTitle("提示")
                    .setMessage("退出将停止语音播放，是否退出？")
                    .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            releaseTheAudioFocus(mAudioFocusChangeListener);
                            ttsPlaying = false;
                            int code = synthesizer.stop();
                            handleSpeakResult(code);
                            dialog.dismiss();
                            if (needsRefresh) {

                            }
                            finish();
                        }
                    }).setNegativeButton("再想想", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } else if (needsRefresh) {
            finish();
        } else {
            finish();
        }
    }

    /**
     * 分享原文
     */
    public void onTransferClick(View view) {
        // Logs an analytics event and shares the original file.
        MobclickAgent.onEvent(this, "TXT_SHARE_ORIGIN_CLICK");
        shareSourceFile();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the marks screen (request 3, result 31) and the font chooser (request 8888,
        // result 88881). From the marks screen, without paging, index picks a chapter; with
        // paging, page is a page number and position a character position, each -1 when absent.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3) {
            if (resultCode == 31) {
                if (isPageInvalid()) {
                    final int index = data.getIntExtra("index", -1);

                    if (index != -1) {
                        loadChapters();
                        if (isRecyclerVisible()) {
                            // List mode rebuilds the list around the chapter's start.
                            int page = catalogItems.get(index).getStartPositionAlias();
                            loadPagesAt(page);
                        } else {

                            if (index == 0) {
                                currentChapterIndex = 0;
                                onPageClick(0);
                            } else if (catalogItems == null ||
                                    catalogItems.size() == 0) {
                                currentChapterIndex = 0;
                                onPageClick(0);
                            } else {
                                currentChapterIndex = index;
                                jumpToPage(catalogItems.get(index).getStartPositionAlias());
                            }
                        }
                    }
                } else {

                    int page = data.getIntExtra("page", -1);
                    if (page != -1) {
                        setCurPageAsync(page);
                    }
                    int pagePos = data.getIntExtra("position", -1);
                    if (pagePos != -1) {
                        if (isRecyclerVisible()) {
                            // A list read from the page table scrolls to the row starting exactly
                            // at the position; a chapter-built list is rebuilt around it.
                            if (!isLoading2) {
                                try {
                                    DocRecord pageMark = daoSession.getTxtPageDao().queryBuilder().
                                            where(TxtPageDao.Properties.md5.eq(bookId), TxtPageDao.Properties.startPosition.eq(pagePos))
                                            .unique();
                                    if (pageMark != null) {
                                        recyclerView.scrollToPosition(pageMark.getPageStartValue());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                loadPagesAt(pagePos);
                            }
                        } else {
                            if (!isLandscape()) {
                                onPageClick(pagePos);
                            } else {
                                jumpToPage(pagePos);
                            }
                        }
                    }
                }
                updatePageNumView();

            }
        } else if (requestCode == 8888) {
            if (resultCode == 88881) {
                // A new font style was chosen, so the text is laid out again from the page start.
                pagefactory.setFontStyle(FontUtil.getCurrentFontStyle(this));
                jumpToPage(pagefactory.getCurPostionBeg());
            }
        }
    }

    /**
     * Queries only while the list is empty, so an empty result is queried again on every call.
     */
    private void loadChapters() {
        if (catalogItems == null || catalogItems.size() == 0) {
            try {
                catalogItems = daoSession.getTxtIndexDao().queryBuilder().where(TxtIndexDao.Properties.md5.eq(bookId)).list();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public RectF[] onChoose(int startX, int startY, int endX, int endY) {
        // the selection always runs from the upper point to the lower one
        if (startY <= endY) {
            selectedText = pagefactory.findSelection(startX, startY, endX, endY, curLines);
        } else {
            selectedText = pagefactory.findSelection(endX, endY, startX, startY, curLines);
        }
        // The magnifier follows the drag's end point; no match returns an empty array rather than
        // null.
        if (selectedText != null) {
            float x = endX;
            float y = endY;
            popupView.startViewToRoot(x, y);
            popupView.setXY(x, y);
            return selectedText.rects;
        }
        return new RectF[0];
    }

    @Override
    public void onLightChanged(int light) {
        setWindowBrightness(light);
    }

    /**
     * set brightness
     */
    private void setWindowBrightness(int brightness) {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // brightness should be between 0 ~ 255
        lp.screenBrightness = (brightness <= 0 ? 1 : brightness) / 255f;
        window.setAttributes(lp);
    }

    /**
     * 获取调节时应显示的亮度（0~255）
     */
    private int getWindowBrightness() {

        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // A negative window value means no override, so the system value is used, which
        // getScreenBrightness reports as -1 in automatic mode.
        if (lp.screenBrightness < 0) {
            return getScreenBrightness();
        } else {
            return (int) (lp.screenBrightness * 255);
        }
    }

    public int getScreenBrightness() {
        // Returns 0 when a setting cannot be found.
        int value = 0; // 亮度取值范围为0~255
        ContentResolver contentResolver = getContentResolver();
        try {
            int mode = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE);
            if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) { // 自动调节模式
                value = -1;
            } else {

                value = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return value;
    }

    @Override
    public void onMoreFontsRequested() {
        // Steps the font up one index, stopping at the largest, index 8.
        if (fontNum < font.length - 1) {
            fontNum++;
            setFontSize(fontNum);
        }

    }

    @Override
    public void onSettingsReset() {
        // Steps the font down one index, stopping at 0.
        if (this.fontNum > 0) {
            fontNum--;
            setFontSize(fontNum);
        }
    }

    @Override
    public void onSizeChanged(int size) {
        // Indexes outside font are ignored.
        if (size >= font.length || size < 0) {
            return;
        }
        fontNum = size;
        setFontSize(fontNum);
    }

    @Override
    public void onTypefaceChanged(int which) {
        // 0 and 1 switch anti-aliasing off and on, 3 and 4 pick a built-in font style, and 2 opens
        // the font chooser, whose result returns under 8888; every case but 2 lays the text out
        // again from the page start.
        switch (which) {
            case 0:
                pagefactory.setAntiAlias(false);
                break;
            case 1:
                pagefactory.setAntiAlias(true);
                break;
            case 3:
                FontUtil.saveCurrentFontStyle(this, "系统宋体");
                pagefactory.setFontStyle(FontUtil.getCurrentFontStyle(this));
                break;
            case 4:
                FontUtil.saveCurrentFontStyle(TxtReaderActivity.this, "系统黑体");
                pagefactory.setFontStyle(FontUtil.getCurrentFontStyle(this));
                break;
            case 2:
                startActivityForResult(new Intent(TxtReaderActivity.this, ChooseFontStyleActivity.class), 8888);
                break;
        }
        if (which != 2) {
            jumpToPage(pagefactory.getCurPostionBeg());
        }
    }

    @Override
    public void onSpanChanged(int which) {
        setParagraphStyle(which);
    }

    @Override
    public void onColorChanged(int which) {

        // Re-renders in the new theme, by position before pages exist and by page number after.
        saveColorMode(which);
        if (!pageMode) {

            jumpToPage(pagefactory.getCurPostionBeg());
        } else {
            setCurPageAsync(pagefactory.getPageNum());
        }
    }

    private void saveColorMode(int which) {
        // Five themes share one text colour except theme 4; an unknown value keeps the previous
        // colours but is still saved.
        this.colorMode = which;
        switch (which) {
            case 0:
                backgroundColor = ContextCompat.getColor(this, R.color.white);
                fontColor = 0xff2e2204;
                break;
            case 1:
                backgroundColor = ContextCompat.getColor(this, R.color.daoke_txt_theme_2);
                fontColor = 0xff2e2204;
                break;
            case 2:
                backgroundColor = ContextCompat.getColor(this, R.color.daoke_txt_theme_3);
                fontColor = 0xff2e2204;
                break;
            case 3:
                backgroundColor = ContextCompat.getColor(this, R.color.daoke_txt_theme_4);
                fontColor = 0xff2e2204;
                break;
            case 4:
                backgroundColor = ContextCompat.getColor(this, R.color.daoke_txt_theme_5);
                fontColor = 0xff999999;

                break;
        }
        pagefactory.changeBackGroundColor(backgroundColor);
        pagefactory.setFontColor(fontColor);
        SharedPreferences sh = getSharedPreferences("READER_SETTINGS", MODE_PRIVATE);
        SharedPreferences.Editor editor = sh.edit();
        editor.putInt("READER_TXT_COLOR_MODE", this.colorMode);
        editor.commit();


    }

    public void setColorMode(int which) {
        saveColorMode(which);

    }

    @Override
    public void onSettingsChanged() {
        // drop the current pager and reload the document at the current position
        pagefactory.setStopped(true);
        savedPagePos = pagefactory.getCurPostionBeg();
        pagefactory.getPageCache().clear();
        mPageSlider.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
        pagefactory = null;
        pageMode = false;
        // With bookRecord null, isPageInvalid stays true until paging is rebuilt and read again.
        bookRecord = null;
        updata_txt_reader(savedPagePos);
    }

    @Override
    public void onVoicerChanged(String voicer) {
        // The voice is saved even offline, but the engine gets it only when a network is
        // available.
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("voicer_preference", "" + voicer);
        editor.apply();
        if (CommonUtils.isNetworkAvailable(this)) {
            setBDttsParam();
        } else {
            ToastUtils.showToast(this, "WIFI情况下才可以切换发音人");
        }
    }

    @Override
    public void onSpeedChanged(int speed) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("speed_preference", "" + speed);
        editor.apply();
        setBDttsParam();
    }

    @Override
    public void onTimerChanged(int minutes) {
        // The value is stored and used as the index into autoFlipDelays.
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt("timer_preference", minutes);
        editor.apply();
        startAutoPage(minutes);
    }

    @Override
    public void onStopClicked() {
        stopTtsAndResetTimer();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back in landscape returns to portrait instead of leaving.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

            if (!isLandscape()) {
                onBackPressed();
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * 分享source 到3rd Party Apps
     */
    public void shareSourceFile() {
        // Shares through the FileProvider authority APPLICATION_ID + ".provider", so the path must
        // lie under a root that provider exposes.
        File file = new File(filePath);
        Uri uri = FileProvider.getUriForFile(getApplicationContext(),
                ReaderApp.APPLICATION_ID + ".provider", file);
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("*/*");//此处可发送多种文件
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(intent, "发送源文件"));
    }

    public void uploadSource() {
        // A non-empty uploadedPath means the file was already uploaded.
        if (uploadedPath != null && uploadedPath.length() != 0) {
            showToast("已上传");
            return;
        }

        if (CommonUtils.isNetworkAvailable(this)) {
            checkAndUploadFile();
        } else {
            showToast(getString(R.string.network_error));
        }
    }


    private void checkAndUploadFile() {
        if(filePath != null && filePath.length() > 0) {
            File file  = new File(filePath);
            // Files larger than ReaderApp.MAX_FILE_SIZE are refused before the mobile-network
            // prompt.
            if (file.length() > ReaderApp.MAX_FILE_SIZE) {
                ToastUtils.showToast(this, file.getName() + "大于" + FileUtils2.formatSize(ReaderApp.MAX_FILE_SIZE) + "，无法上传", Toast.LENGTH_SHORT);
                return;
            }
            CommonUtils.runWithNetworkConfirm(this, ReaderApp.debugMode, "当前为移动网络，是否上传？", "上传", "再想想", new CommonUtils.DoNetworkListener() {
                @Override
                public void todo() {
                }
            });
        }
    }

    public void animateButtonsIn() {
        // The groups bar slides up by its own height and fades in over 300 ms.
        bottomLinearLayout.setVisibility(View.VISIBLE);

        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0.0f
        );
        translateAnimation.setDuration(300);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(300);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(alphaAnimation);

        bottomLinearLayout.startAnimation(animationSet);
    }

    public void animateButtonsOut() {
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1f
        );
        translateAnimation.setDuration(300);

        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(300);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(alphaAnimation);

        bottomLinearLayout.startAnimation(animationSet);
        bottomLinearLayout.setVisibility(View.GONE);
    }

    private void hideAfterInput() {
        Editable editable = groupTitleInput.getText();
        if(editable != null && editable.toString().length() != 0) {
            editable.toString();
        }
        animateButtonsOut();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the position on a pool thread. When the book did not open in landscape, the page
        // number is stored first; with paging, or in the landscape case, the page containing the
        // start position replaces it, falling back to the position itself.
        if(readingLog != null && pagefactory != null) {
            final int startPos = pagefactory.getCurPostionBeg();
            if(!progressLoaded) {
                readingLog.setPage(pagefactory.getPageNum());
            }
            new AsyncTask<Void, Integer, Void>() {

                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        if (!isPageInvalid() || progressLoaded) {
                            DocRecord pRecord = (DocRecord) daoSession.getTxtPageDao().queryBuilder().where(TxtPageDao.Properties.md5.eq(bookId), TxtPageDao.Properties.startPosition.le(startPos),
                                    TxtPageDao.Properties.endPosition.gt(startPos)).unique();
                            if (pRecord != null) {
                                readingLog.setPage(pRecord.getPageStartValue());
                            } else {
                                readingLog.setPage(startPos);
                            }
                        }
                        daoSession.getReadingLogDao().update(readingLog);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    // ==========   定位相关   ==============
    private void updatePageNumView() {
        // Outside page mode there are no numbers to show. Otherwise a pool thread reads the page
        // row containing the start and, if missing, bookRecord; numbers appear only when both
        // exist.
        if (!pageMode) {
            onPageSelected(4);
            return;
        }
        new AsyncTask<Void, Integer, Void>() {
            DocRecord docRecord = null;

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    docRecord = (DocRecord) daoSession.getTxtPageDao().queryBuilder().where(TxtPageDao.Properties.md5.eq(bookId), TxtPageDao.Properties.startPosition.le(pagefactory.getCurPostionBeg()),
                            TxtPageDao.Properties.endPosition.gt(pagefactory.getCurPostionBeg())).unique();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (bookRecord == null) {
                    try {
                        bookRecord = daoSession.getTxtStateDao().queryBuilder().where(TxtStateDao.Properties.Md5.eq(bookId)).unique();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (bookRecord != null && docRecord != null) {
                    if (isRecyclerVisible()) {
                        DocRecord first = getFirstVisiblePage();
                        // List mode: the top shows 1, the bottom size - 1, and otherwise the last
                        // visible position + 1. Example: 20 records with last visible position 6
                        // show 7 / 20.
                        if (first != null && first.getPageStartValue() != 0) {
                            DocRecord last = getLastVisiblePage();
                            if (last != null && last.getPageStartValue() != bookmarks.size() - 1) {
                                setPageNumbers(last.getPageStartValue() + 1, bookmarks.size());
                            } else {
                                setPageNumbers(bookmarks.size() - 1, bookmarks.size());
                            }
                        } else {
                            setPageNumbers(1, bookmarks.size());
                        }
                    } else {
                        // The row's page value is zero-based, hence the + 1.
                        setPageNumbers(docRecord.getPageStartValue() + 1, bookRecord.getPageCount());
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private int requestTheAudioFocus() {
        // Audio focus needs API 8; below it 0 is returned, which startTtsPlayback treats as
        // refused.
        if (Build.VERSION.SDK_INT < 8) {
            return 0;
        }
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        int requestResult;
        // One listener is created and kept so releaseTheAudioFocus abandons focus with the same
        // object.
        if (mAudioFocusChangeListener == null) {
            mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    // Regaining focus resumes, a permanent loss stops, and every transient change
                    // pauses.
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            resumeTts();
                            break;
                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                            pauseTts();
                            break;
                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                            pauseTts();
                            break;
                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                            pauseTts();
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS:
                            stopTts();
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            pauseTts();
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            pauseTts();
                            break;
                        default:
                            break;
                    }
                }
            };
        }
        requestResult = mAudioManager.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_SYSTEM, AudioManager.AUDIOFOCUS_GAIN);
        return requestResult;
    }

    public void resumeTts() {
        // resumeTts and pauseTts act only while ttsPlaying is set.
        if (ttsPlaying) {
            handleSpeakResult(synthesizer.resume());
        }
    }

    public void pauseTts() {
        if (ttsPlaying) {
            handleSpeakResult(synthesizer.pause());
        }
    }

    /**
     * Stop used by focus loss and the receivers; unlike stopTts(boolean) it keeps audio focus and
     * anchorPosition and shows no toast.
     */
    public void stopTts() {
        if (ttsPlaying) {
            int ret = synthesizer.stop();
            handleSpeakResult(ret);
            ttsPlaying = false;
            pageView.setHighlightAreas(new RectF[]{new RectF(0,0,0,0)});
        }
    }

    private void releaseTheAudioFocus(AudioManager.OnAudioFocusChangeListener focusChangeListener) {
        if (mAudioManager != null && focusChangeListener != null) {
            mAudioManager.abandonAudioFocus(focusChangeListener);
        }
    }



    private boolean isPageInvalid() {
        // True until the stored state says both the catalog and the pages are built; many paths
        // branch on it.
        if (bookRecord == null || !bookRecord.isM_isPageOk() || !bookRecord.isM_isIndexOk()) {

            return true;
        }
        return false;
    }

    public void toggleAutoScroll(View b) {
        if (!isRecyclerVisible()) {
            return;
        }
        if (handler == null) {
            handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(@NonNull Message msg) {
                    // Each message scrolls the list 100 px down, and the worker sends one roughly
                    // every 100 ms while autoScrolling is set.
                    recyclerView.smoothScrollBy(0, 100);
                    return true;
                }
            });
        }
        // Each call only flips the flag; the worker thread is started once and keeps reading the
        // flag until onDestroy clears isActive.
        autoScrolling = !autoScrolling;
        if (autoScrollThread == null) {
            autoScrollThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    long last = System.currentTimeMillis();
                    while(isActive) {
                        if (autoScrolling && System.currentTimeMillis() - last > 100) {
                            last = System.currentTimeMillis();
                            handler.sendEmptyMessage(0);
                        }
                    }
                }
            });
            autoScrollThread.start();
        }
    }

    private void setupCatalogAdapter() {
        // The adapter starts with the bookmarks list and the pager; a tap on a row behaves like
        // the centre tap in flip mode.
        adapter = new TxtVerticalAdapter(bookmarks, pagefactory);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                if (ttsPlaying) {
                    if (ttsSettingPopup == null) {
                        onTTsSettingClick(null);
                    }
                } else {
                   if (!mButtonsVisible) {
                       showButtons();
                   } else {
                       hideButtons();
                   }
                }
                CommonUtils.applyImmersiveFlags(TxtReaderActivity.this);
            }
        });
    }

    //标志 滚动完成后是否需要调整位置
    private boolean needsScrollAdjust = false;
    /**
     * All chapters plus any leading entries added in loadPagesAt; the keys of chapterPageMap index
     * into it.
     */
    private List<TxtIndex> pageIndexes = new ArrayList<>();
    /**
     * canLoadBelow and canLoadAbove block a second append in the same direction while one is
     * running.
     */
    private boolean canLoadBelow = true;
    private boolean canLoadAbove = true;
    /**
     * False while loadPagesAt runs; onChangeTextDirectionClick refuses to switch into the list
     * until it is true again.
     */
    private boolean isAutoSpeak = true;

    /**
     * Two scroll listeners: one finishes scrollToPage by lining anchorPosition's row up with the
     * top after a smooth scroll; the other refreshes numbers and the bookmark icon when the first
     * visible page changes and, for chapter-built lists, appends a neighbouring chapter near
     * either end.
     */
    private void initRecyclerView() {
        recyclerView = findViewById(R.id.txt_reader_vertical_rv);
        recyclerView.setAdapter(adapter);
        bookManager = new WrapLinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(bookManager);
        //用于RecyclerView滚动完成之后的调整
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (needsScrollAdjust) {
                    needsScrollAdjust = false;
                    RecyclerView view = TxtReaderActivity.this.recyclerView;
                    //anchorPosition 代表要显示的RecyclerView item position, 可以根据参数调整
                    int offset = anchorPosition - bookManager.findFirstVisibleItemPosition();
                    if (offset >= 0 && offset < view.getChildCount()){
                        int top = view.getChildAt(offset).getTop();
                        view.scrollBy(0, top);
                    }
                }
            }
        });
        //用于RecyclerView滚动过程中加载前后章节的页面
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int previousPageIndex = 0;

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Runs only when the first visible record changes, and the refresh only while page
                // numbers are shown.
                if (getFirstVisiblePage() != null && getFirstVisiblePage().getPageStartValue() != previousPageIndex) {
                    if (currentPageText.getVisibility() == View.VISIBLE){
                        updatePageNumView();
                        updateSliderProgress();
                        updateMarkIcon();
                    }
                    previousPageIndex = getFirstVisiblePage().getPageStartValue();
                    lastPageIndex = previousPageIndex;
                }
                if (getFirstVisiblePage() == null) {
                    return;
                }
                // A list read from the page table already holds every page, so nothing is
                // appended.
                if (!isPageInvalid() && !isLoading2) {
                    return;
                }
                //只包含1个章节，不需要处理
                if (chapterPageMap.size() <= 1) {
                    return;
                }
                //向上和向下都在加载中，不需要处理
                if (!canLoadBelow && !canLoadAbove) {
                    return;
                }
                Integer firstKey = chapterPageMap.firstKey();
                Integer lastKey = chapterPageMap.lastKey();
                //正在显示页面的结束位置
                int pageEndValue = getFirstVisiblePage().getPageEndValue();
                //向上加载
                //正在显示页的结束位置小于已加载的第一个章节的结束位置时，加载上一章节
                int endPosition = chapterPageMap.get(firstKey).getStartPositionAlias() + chapterPageMap.get(firstKey).getContentLengthAlias();
                // The previous chapter is loaded when the page being read ends before the end of
                // the first loaded chapter's content and the first loaded page's end value is
                // above 0.
                if (canLoadAbove && pageEndValue < endPosition && adapterPages.get(0).getPageEndValue() > 0) {
                    //防止重复加载
                    canLoadAbove = false;
                    //上一章节
                    firstKey--;
                    chapterPageMap.put(firstKey, pageIndexes.get(firstKey));
                    //加载上一个章节
                    List<DocRecord> txtPages = pagefactory.getTxtPages(chapterPageMap.get(chapterPageMap.firstKey()), 0, new TxtPager.PageCancelCallback() {
                        @Override
                        public boolean isCancelled(final int index, final int size, final int max) {
                            return loadTask.isCancelled();
                        }
                    });
                    // The previous chapter's pages are numbered from 0 and inserted at the front.
                    adapter.addData(0, txtPages);
                    canLoadAbove = true;
                    isLoading2 = true;
                }

                //向下加载
                //正在显示页的结束位置大于已加载的最后一个章节的起始位置时，加载下一章节
                endPosition = chapterPageMap.get(lastKey).getStartPositionAlias();
                // The next chapter is loaded once the page being read passes the start of the last
                // loaded chapter, while more chapters remain.
                if (canLoadBelow && pageEndValue > endPosition && pageIndexes.size() - 1 > lastKey) {
                    //防止重复加载
                    canLoadBelow = false;
                    //下一章节
                    lastKey = lastKey + 1;
                    chapterPageMap.put(lastKey, pageIndexes.get(lastKey));

                    // Numbering continues from the last loaded page, so a last value of 57 starts
                    // the new chapter at 58.
                    int startIndex = 0;
                    if (adapterPages.size() > 0)
                        startIndex = adapterPages.get(adapterPages.size() - 1).getPageStartValue() + 1;
                    List<DocRecord> txtPages = pagefactory.getTxtPages(chapterPageMap.get(chapterPageMap.lastKey()), startIndex, new TxtPager.PageCancelCallback() {
                        @Override
                        public boolean isCancelled(int index, int size, int max) {
                            return loadTask.isCancelled();
                        }
                    });
                    adapter.addData(txtPages);
                    canLoadBelow = true;
                    isLoading2 = true;
                }
            }
        });
        positionHelper = RecyclerViewPositionHelper.createHelper(recyclerView);
    }

    /**
     * A target at or above the first visible row smooth-scrolls; a visible one jumps so its top
     * meets the list top; one below smooth-scrolls and leaves the final alignment to the scroll
     * listener.
     */
    private void scrollToPage(int index) {
        int firstVisibleItemPosition = bookManager.findFirstVisibleItemPosition();
        int lastVisibleItemPosition = bookManager.findLastVisibleItemPosition();
        if (index <= firstVisibleItemPosition) {
            recyclerView.smoothScrollToPosition(index);
        } else if (index <= lastVisibleItemPosition) {
            int top = recyclerView.getChildAt(index - firstVisibleItemPosition).getTop();
            recyclerView.scrollBy(0, top);
        } else {
            recyclerView.smoothScrollToPosition(index);
            //标示滚动，进行滚动后的调整。
            needsScrollAdjust = true;
        }
    }

    /**
     * Toggles between flip and list view. Into the list only when no list load is running. Out of
     * it, page mode with a page-table list calls jumpToPage with the first visible record's page
     * start value, otherwise the list reloads around its end value; then the list is hidden. The
     * bars toggle either way.
     */
    public void onChangeTextDirectionClick(View v) {
        if (recyclerView.getVisibility() == View.GONE){
            //由翻页模式切换到垂直模式需要耗时，处理未完成时给出提示
            if (isAutoSpeak){
                switchToVertical();
            }else {
                ToastUtils.showToast(getApplicationContext(), "正在处理，请稍候", Toast.LENGTH_SHORT);
            }
        }else{
            DocRecord firstVisiblePage = getFirstVisiblePage();
            if (pageMode && !isLoading2){
                jumpToPage(firstVisiblePage.getPageStartValue());
            }else {
                loadPagesAt(firstVisiblePage.getPageEndValue());
            }
            recyclerView.setVisibility(View.GONE);
            doc_reader_change_text_direction_image.setImageResource(R.mipmap.icon_reader_to_vertical);
        }
        if (!mButtonsVisible) {
            showButtons();
        } else {
            hideButtons();
        }
    }

    private void switchToVertical() {
        //由翻页模式切换到垂直模式
        loadPagesAt(-1);
    }


    /**
     * Broadcast actions from the indexing service; the first five are registered in
     * registerReceivers, and the same strings appear in init_txt_reader's status switch.
     */
    private static final String ACTION_INDEX_START       = "com.bravizo.reader.BUILD_TXT_INDEX_START";
    private static final String ACTION_INDEX_ING         = "com.bravizo.reader.BUILD_TXT_INDEX_ING";
    private static final String ACTION_INDEX_FINISH      = "com.bravizo.reader.BUILD_TXT_INDEX_FINISH";
    private static final String ACTION_INDEX_SAVING      = "com.bravizo.reader.BUILD_TXT_SAVING_PAGE";
    private static final String ACTION_BUILD_FINISH      = "com.bravizo.reader.BUILD_TXT_PAGE_FINISH";
    private static final String ACTION_INDEX_ERROR       = "com.bravizo.reader.BUILD_TXT_INDEX_ERROR";

    /**
     * Every page row for the book, used when stored paging is complete.
     */
    private List<DocRecord> pagesFromDb = new ArrayList<>();

    // ── listeners ─────────────────────────────────────────────────────
    public interface ReaderCallback { void onDone(); }

    /**
     * Builds the list. With stored paging it lists every page row and scrolls to a page number;
     * without it, it builds pages for the chapter holding the position and its neighbours, then
     * scrolls to the first page whose end value reaches the position. page -1 means the pager's
     * current page or position.
     */
    private void loadPagesAt(final int page) {
        loadTask = new AsyncTask<Void, Void, List<DocRecord>>() {
            int pageTarget;
            int curPosition;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Blocks switching into the list until onPostExecute runs.
                isAutoSpeak = false;

                // -1 means "use the factory's current page / position"
                if (!isPageInvalid() && !isLoading2) {
                    pageTarget = page == -1 ? pagefactory.getPageNum() : page;
                } else {
                    curPosition = page == -1 ? pagefactory.getCurPostionBeg() : page;
                }
            }

            @Override
            protected List<DocRecord> doInBackground(Void... avoid) {
                List<DocRecord> pages = new ArrayList<>();
                if (isPageInvalid()) {
                    if (bookReady) {
                        try {
                            if (catalogItems == null || catalogItems.size() == 0) {
                                pageIndexes = daoSession.getTxtIndexDao().queryBuilder().where(TxtIndexDao.Properties.md5.eq(bookId)).list();
                            } else {
                                pageIndexes.clear();
                                pageIndexes.addAll(catalogItems);
                            }

                            // No catalog: treat the whole file as one chapter
                            if (pageIndexes.size() == 0) {
                                TxtIndex pageIndex = new TxtIndex();
                                pageIndex.setStartPositionAlias(0);
                                pageIndex.setLengthAlias(0);
                                pageIndex.setContentStartPositionAlias(0);
                                pageIndex.setContentLengthAlias(pagefactory.loadFileByte().length);
                                pageIndexes.add(0, pageIndex);
                            }

                            // Cover the text that comes before the first chapter
                            if (pageIndexes.size() > 0 && pageIndexes.get(0).getStartPositionAlias() > 0) {
                                TxtIndex pageIndex = new TxtIndex();
                                pageIndex.setStartPositionAlias(0);
                                pageIndex.setLengthAlias(0);
                                pageIndex.setContentStartPositionAlias(0);
                                pageIndex.setContentLengthAlias(pageIndexes.get(0).getStartPositionAlias());
                                pageIndexes.add(0, pageIndex );
                            }

                            // Keep the chapter holding curPosition together with its neighbours
                            chapterPageMap.clear();
                            for (int i = 0; i < pageIndexes.size(); i++) {
                                // Example: chapters at 0, 4000 and 9000 with position 5000 match i
                                // 1 and load keys 0, 1 and 2. The loop stops at the first match; a
                                // position in the last chapter loads only that chapter.
                                if (curPosition >= pageIndexes.get(i).getStartPositionAlias() && i < pageIndexes.size() - 1 && curPosition < pageIndexes.get(i + 1).getStartPositionAlias()) {
                                    if (i > 0) {
                                        chapterPageMap.put(i - 1, pageIndexes.get(i - 1));
                                    }

                                    chapterPageMap.put(i, pageIndexes.get(i));

                                    if (i < pageIndexes.size() - 1) {
                                        chapterPageMap.put(i + 1, pageIndexes.get(i + 1));
                                    }
                                } else if (i == pageIndexes.size() - 1) {

                                    chapterPageMap.put(i, pageIndexes.get(i));

                                    if (i < pageIndexes.size() - 1) {
                                        chapterPageMap.put(i + 1, pageIndexes.get(i + 1));
                                    }
                                }

                                if (chapterPageMap.size() > 0) {
                                    break;
                                }
                            }

                            adapterPages.clear();
                            // TreeMap keys iterate in ascending order, so page numbering runs on
                            // continuously across the loaded chapters.
                            for (Integer id : chapterPageMap.keySet()) {
                                int start = 0;
                                if (adapterPages.size() > 0) {
                                    start =  adapterPages.get(adapterPages.size() - 1).getPageStartValue() + 1;
                                }
                                List<DocRecord> pagesSub = pagefactory.getTxtPages(chapterPageMap.get(id), start, new TxtPager.PageCancelCallback() {
                                    @Override
                                    public boolean isCancelled(int position, int start, int count) {
                                        return loadTask.isCancelled();
                                    }
                                });
                                adapterPages.addAll(pagesSub);
                            }
                            return adapterPages;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    try {
                        pagesFromDb = daoSession.getTxtPageDao().queryBuilder().where(TxtPageDao.Properties.md5.eq(bookId)).list();
                        return pagesFromDb;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return pages;
            }
            @Override
            protected void onPostExecute(List<DocRecord> pages) {
                super.onPostExecute(pages);
                doc_reader_change_text_direction_image.setImageResource(R.mipmap.icon_reader_to_horizontal);
                if (bookReady) {
                    adapter.setPager(pagefactory);
                    adapter.setNewData(pages);
                    // Reading aloud, the slider and the page count go through the list's pages.
                    bookmarks = pages;
                    if (isPageInvalid() || isLoading2) {
                        for (int i = 0; i < pages.size(); i++) {
                            // Scrolls to the first page whose end value is at or past curPosition.
                            // Example: end values 800, 1600 and 2400 with position 1000 scroll to
                            // index 1.
                            if (curPosition <= pages.get(i).getPageEndValue()) {
                                recyclerView.scrollToPosition(i);
                                break;
                            }
                        }
                        // isLoading2 is cleared only once stored paging exists.
                        if (!isPageInvalid()) {
                            isLoading2 = false;
                        }
                    } else {
                        // With stored paging, pageTarget is used directly as the adapter position.
                        recyclerView.scrollToPosition(pageTarget);
                    }
                    updateSliderProgress();
                    recyclerView.setVisibility(View.VISIBLE);
                } else {
                    ToastUtils.showToast(getApplicationContext(), "正在生成目录，请稍候", 0);
                }
                isAutoSpeak = true;
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // ── UI helpers ────────────────────────────────────────────────────
    private boolean isRecyclerVisible() {
        // Decides between list and flip behaviour throughout the screen.
        return recyclerView.getVisibility() == View.VISIBLE;
    }

    // ── current page helpers ──────────────────────────────────────────

    //获取当前显示的第一页
    private DocRecord getFirstVisiblePage() {
        // Null when the adapter is empty.
        return adapter.getData().size() > 0 ? adapter.getItem(positionHelper.findFirstVisibleItemPosition()) : null;
    }

    //获取当前显示的终页

    private DocRecord getLastVisiblePage() {
        new DocRecord();
        // No empty check, so callers must know the adapter has items.
        return adapter.getItem(positionHelper.findLastVisibleItemPosition());
    }

    private void onCatalogReady() {

    }

    private void onSeekChanged(SeekBar sb) {

    }

    private void onPageSelected(int page) {

    }

    private void registerPhoneStateListener() {

    }

    @Override public void onPitchChanged(int newPitch) {

    }

    public void onTxtThemeChanged() {
        // the local menu's add-to-group entry opens the groups bar
        animateButtonsIn();
    }

    @Override public void onVolumeChanged(int newVolume) {

    }

    public void onTtsStateChanged() {

    }

    @Override public void onEnterSelectMode() {

    }

    @Override
    public void onClick(View v) {

    }

    public void onUploadClick(View v) {

    }

    // ── BroadcastReceivers ────────────────────────────────────────────
    public class ScreenReceiver extends BroadcastReceiver {
        /**
         * Maps indexing broadcasts to UI states: start shows the loading bar, progress updates it,
         * index finish shows the chapter slider, saving suppresses underlines and page finish
         * enters page mode; the error action finishes the screen.
         */
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (ACTION_BUILD_FINISH.equals(intent.getAction())) {
                enterPageMode(intent.getIntExtra("page_count", -1));
            } else if (ACTION_INDEX_ING.equals(intent.getAction())) {
                showLoadingProgress(intent.getIntExtra("progress", 0));
            } else if (ACTION_INDEX_START.equals(intent.getAction())) {
                showLoadingState();
            } else if (ACTION_INDEX_FINISH.equals(intent.getAction())) {
                final int totalPages = intent.getIntExtra("index_count", 0);
                startPageIndexLoad(totalPages);
            } else if (ACTION_INDEX_SAVING.equals(intent.getAction())) {
                isSavingPages = true;
                // enterPageMode turns underlines back on once pages are built.
                pagefactory.setNoUnderline(true);
            } else if (ACTION_INDEX_ERROR.equals(intent.getAction())) {
                finish();
            }
        }
    }

    public class ConfigReceiver extends BroadcastReceiver {
        /**
         * Stops speech when a Bluetooth headset disconnects, a wired headset is unplugged (state
         * 0) or audio is about to become noisy.
         */
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
                if (state != BluetoothProfile.STATE_CONNECTED && state == BluetoothProfile.STATE_DISCONNECTED) {
                    stopTts();
                }
            }

            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                if (intent.hasExtra("state") && intent.getIntExtra("state", 0) != 1) {
                    if (intent.getIntExtra("state", 0) == 0) {
                        stopTts();
                    }
                }
            }

            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                stopTts();
            }
        }
    }
}
