package com.bravizo.reader.activity;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;
import androidx.recyclerview.widget.RecyclerView;
import com.baidu.tts.client.TtsMode;
import com.bravizo.reader.activity.FloatingViewLayer;
import com.bravizo.doc88lib.manager.WrapLinearLayoutManager;
import com.bravizo.doc88lib.util.RecyclerViewPositionHelper;
import com.bravizo.doc88lib.util.PermissionUtils;
import com.bravizo.reader.ReaderApp;
import com.bravizo.reader.adapter.PageMarkAdapter;
import com.bravizo.reader.adapter.TxtVerticalAdapter;
import com.bravizo.reader.broadcast.DownloadActions;
import com.bravizo.reader.core.BaseReaderActivity;
import com.bravizo.reader.dialog.TxtSettingDialog;
import com.bravizo.reader.diyview.ActionMenu;
import com.bravizo.reader.diyview.ReaderPageView;
import com.bravizo.reader.model.ItemGroup;
import com.bravizo.reader.activity.MenuItem;
import com.bravizo.reader.model.PageBlock;
import com.bravizo.reader.model.PageRects;
import com.bravizo.reader.model.ReaderState;
import com.bravizo.reader.model.TextLayerData;
import com.bravizo.reader.model.TextSelection;
import com.bravizo.reader.model.db.DaoSession;
import com.bravizo.reader.model.db.DocRecord;
import com.bravizo.reader.model.db.ReadingLog;
import com.bravizo.reader.model.db.TxtIndex;
import com.bravizo.reader.model.db.TxtLine;
import com.bravizo.reader.model.db.TxtLineDao;
import com.bravizo.reader.model.db.TxtState;
import com.bravizo.reader.popup.TtsSettingsPopup2;
import com.bravizo.reader.txt.TxtPageViewHolder;
import com.bravizo.reader.txt.TxtPager;
import com.bravizo.reader.txt.txtreader.control.NonBlockSyntherizer;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import org.greenrobot.greendao.async.AsyncSession;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * Reader screen for plain-text books. It handles page flips, text selection, underlines,
 * bookmarks, search and text-to-speech settings through the listener interfaces it implements.
 */
public class TxtReaderActivity extends BaseReaderActivity implements PageMarkAdapter.OnMarkActionListener,
        ReaderPageView.OnFlipListener, ReaderPageView.OnChooseListener, View.OnClickListener,
        TxtSettingDialog.OnTxtSettingChangeListener,
        TtsSettingsPopup2.OnTxtTtsSettingChangeListener,
        PermissionUtils.PermissionCallback {

    /**
     * Chooses which top bar is shown. Main is the normal toolbar and Search holds the keyword
     * input.
     */
    enum TopBarMode {
        Main,
        Search
    }

    private static final int REQUEST_CODE = 123;
    final static public int OPENMARK = 0;
    final static public int SAVEMARK = 1;
    final static public int TEXTSET = 2;
    final static public int SELECT_MARK = 3;
    /**
     * Result code that goes with SELECT_MARK. It is kept distinct from the 0 to 3 request codes so
     * the two cannot be mixed up.
     */
    final static public int SELECT_MARK_OK = 31;

    /*
     * 标注模式
     */
    final static public int MARK_NONE = 0;
    final static public int MARK_PAGE = 1;

    public static TxtReaderActivity instance;

    Thread autoScrollThread;
    private ProgressBar loadingBar;
    public View readerContentView;
    private EditText keywordEdit;
    boolean autoScrolling;
    private View anchorView;
    private TextView currentPageText;
    private TxtState bookRecord;
    private WrapLinearLayoutManager bookManager;
    ConfigReceiver configReceiver;
    private View clearInputButton;
    Bitmap currentBitmap;
    private boolean isLoading;
    private TxtVerticalAdapter adapter;
    TxtPageViewHolder prevPageHolder;
    private TextView groupCancelButton;
    private View drawerSelectionBar;
    private boolean pendingBuild;
    private Timer autoPageTimer;
    private TextView loadingHint;
    private ImageButton prevButton;
    TxtPageViewHolder curHolder;
    private boolean isReadyToFlip;
    private FloatingViewLayer popupView;
    Bitmap nextBitmap;
    Bitmap curBitmap;
    private View frameLayout;
    public ImageView pageImageView;
    private SeekBar progressSlider;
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
    private DaoSession daoSession;
    private RecyclerView recyclerView;
    private QueryBuilder<TxtState> bookQuery;
    ScreenReceiver broadcastReceiver;
    private AsyncSession asyncSession;
    private TextView pageInfoView;
    private boolean isNightMode;
    String uploadedPath;
    private ServiceConnection serviceConnection;
    private ViewGroup contentContainer;
    private TtsSettingsPopup2 ttsSettingPopup;
    private ImageView coverImageView;
    Handler handler;
    ReaderPageView pageView;
    TxtPageViewHolder nextPageHolder;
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
    private TxtPager pagefactory;
    View reader_hover;
    private ReadingLog readingLog;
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
     * Font sizes as strings, picked by index. fontNum 4 selects "60", and any index must stay
     * within 0 to 8.
     */
    final String font[] = new String[]{"40", "46", "50", "56", "60", "66", "70", "74", "78"};
    /**
     * Paragraph gaps, picked by index 0 to 2. The default paragraphGapIndex of 1 gives "48".
     */
    final String paragraph_gap[] = new String[]{"32", "48", "72"};
    /**
     * Line gaps, picked by index 0 to 2. The default lineGapIndex of 0 gives "16".
     */
    final String line_gap[] = new String[]{"16", "24", "36"};
    private int fontNum = 4;
    public boolean canFlip = true;
    List<ReaderState> searchStates = new ArrayList<ReaderState>();
    List<ReaderState> pageStates = new ArrayList<ReaderState>();
    List<ReaderState> chapterStates = new ArrayList<ReaderState>();
    List<TextLayerData> currentUnderlines = new ArrayList<TextLayerData>();
    List<TextLayerData> curUnderlines = new ArrayList<TextLayerData>();
    List<TextLayerData> nextUnderlines = new ArrayList<TextLayerData>();
    private int pageWidth = 400;
    private int pageHeight = 800;
    boolean viewportLocked = false;
    public String uploadedName = "";
    public String shareFormat = "";
    private Map<Integer, DocRecord> pageLayoutMap = new HashMap<>();
    private long slideDuration = 300;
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
    /**
     * Every message refreshes both the status bar and the page info, whatever its what field
     * holds. Returning true marks the message as handled.
     */
    private Handler refreshHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            refreshStatusBar();
            refreshPageInfo();
            return true;
        }
    });
    protected TtsMode ttsMode = TtsMode.MIX;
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
    TextSelection selectedText = null;
    TextLayerData selectedLayer = null;
    Dialog loadingDialog = null;
    private boolean isSpeaking = false;
    private List<DocRecord> docRecords = new ArrayList<>();
    private List<TxtIndex> txtIndexes = new ArrayList<>();
    private TreeMap<Integer, TxtIndex> chapterPageMap = new TreeMap<>();
    private List<DocRecord> pendingRecords = new ArrayList<>();
    private boolean autoFlipEnabled = true;
    private boolean isPageReady = true;
    private int highlightStart = 0;
    private int highlightEnd = 0;
    private boolean firstLoad = true;

    /**
     * Shows the copy, underline and share menu over a text selection. chooseArea holds one
     * rectangle per selected line, in reading order. isLine means the selection already lies on an
     * underline, so the second item removes it instead of adding one.
     */
    @Override
    public void showTipView(RectF[] chooseArea, boolean isLine) {
        // With no rectangles there is nothing to anchor the menu to, and the indexing below would
        // fail.
        if (chooseArea == null || chooseArea.length == 0)
            return;
        // The menu is anchored at the horizontal centre of the first line, on that line's top
        // edge.
        float x = (chooseArea[0].left + chooseArea[0].right) / 2;
        float y = chooseArea[0].top;
        // The overall area runs from the top-left of the first line to the bottom-right of the
        // last line. For a multi-line selection this is a bounding box, not the exact text
        // outline.
        RectF selectTextArea = new RectF(chooseArea[0].left, chooseArea[0].top,
                chooseArea[chooseArea.length - 1].right, chooseArea[chooseArea.length - 1].bottom);
        ActionMenu.Builder builder = new ActionMenu.Builder(TxtReaderActivity.this, pageView, (int) x, (int) y);
        builder.setSelectTextArea(selectTextArea);
        builder.addItem(new MenuItem("复制"))
                .addItem(new MenuItem(isLine ? "删除划线" : "划线"))
                .addItem(new MenuItem("分享"))
                .setOnItemClickListener(new ActionMenu.OnItemClickListener() {
                    @Override
                    public void onItemClick(String item,  int position) {
                        // Item positions follow the addItem order: 0 is copy, 1 is underline or
                        // remove underline, and anything else is share. Reordering the items means
                        // changing these branches too.
                        if (position == 0) {
                            ClipboardManager systemService = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            systemService.setText(selectedText.text);
                            pageView.clearChooseArea();
                            showMessage("复制成功");
                        } else if (position == 1) {
                            //保存划线
                            TxtLine line = new TxtLine();
                            // The range is half-open, from startIndex up to but not including
                            // endIndex. The stored length is their difference, so a selection of
                            // 10 to 20 is saved with length 10.
                            line.setStartPositionValue(selectedText.startIndex);
                            line.setEndPositionValue(selectedText.endIndex);
                            line.setLengthValue(selectedText.endIndex - selectedText.startIndex);
                            // Underlines are keyed to the file by uploadedPath, stored in the Md5
                            // column. The overlap query below filters on the same value.
                            line.setMd5Value(uploadedPath);
                            line.setRemark(selectedText.text);
                            line.setUsernameValue(ReaderApp.getInstance().getUserInfo().getUsername());
                            if (isLine) {
                                if (selectedLayer != null) {
                                    // Deletion goes by primary key only. The id is the timestamp
                                    // of the touched underline layer, so the other fields set
                                    // above do not affect which row is removed.
                                    line.setIdValue(selectedLayer.timestamp);
                                    try {
                                        daoSession.getTxtLineDao().delete(line);
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            } else {

                                // Adding an underline first finds stored ones for this file that
                                // touch the selection. There are three cases: an existing
                                // underline starts inside it, ends inside it, or covers it
                                // completely.
                                try {
                                    // existing underlines of this file that overlap the selection
                                    QueryBuilder<TxtLine> qb = daoSession.getTxtLineDao().queryBuilder();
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
                                    // All overlapping underlines are merged into a single span.
                                    List<TxtLine> exists = qb.build().list();
                                    if (exists != null && exists.size() > 0) {
                                        for (TxtLine line1 : exists) {
                                            // The merged start is the smallest start found and the
                                            // merged end is the largest end found. For example, a
                                            // selection of 10 to 20 with stored spans of 5 to 12
                                            // and 18 to 30 becomes one span of 5 to 30.
                                            if (line1.getStartPositionValue() < line.getStartPositionValue()) {
                                                line.setStartPositionValue(line1.getStartPositionValue());
                                            }
                                            if (line1.getEndPositionValue() > line.getEndPositionValue()) {
                                                line.setEndPositionValue(line1.getEndPositionValue());
                                            }
                                        }
                                        // After widening, the remark is read again from the book,
                                        // so it matches the merged range rather than only the
                                        // selected text.
                                        String txt = pagefactory.readUnderlineStr(line.getStartPositionValue(), line.getEndPositionValue());
                                        line.setRemark(txt);
                                    }
                                    // The old overlapping rows are removed before the merged one
                                    // is saved, so no part of the text carries two underlines. An
                                    // empty list deletes nothing.
                                    daoSession.getTxtLineDao().deleteInTx(exists);
                                    // save inserts the new row because no id has been set on it. A
                                    // failure here, or in the query, is only logged, and the
                                    // refresh below still runs.
                                    daoSession.getTxtLineDao().save(line);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            //刷新划线
                            curUnderlines = pagefactory.buildUnderlines(pageStates);
                            drawUnderlines(curHolder, curUnderlines);
                            pageView.clearChooseArea();
                        }else {
                            Intent intent = new Intent();
                            intent.setAction(DownloadActions.DOC_READER_SHARE_TXT_STRING);
                            intent.putExtra("title", mFileName);
                            intent.putExtra("content", selectedText.text);
                            // The format is passed on unchanged from the Intent that opened this
                            // activity.
                            intent.putExtra("format",getIntent().getStringExtra("format"));
                            // The activity registers itself as the app-wide callback before
                            // broadcasting, so whatever handles the share action can report back
                            // to it.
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
        // Any floating layer that is already open is collapsed back to its root when the menu is
        // built.
        if (popupView != null) {
            popupView.closeViewToRoot();

        }
    }
}
