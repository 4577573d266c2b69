/*
 * Shows the current scan session's pages in a two-column draggable grid, and lets the user rename
 * the output, select, delete or copy pages to the gallery, and render every page into an A4 PDF.
 * onCreate registers with EventBus and asks for permissions, and either permission callback runs
 * initViews. That inflates the layout and calls loadPages, which merges any pages passed in the
 * launch intent into the session, or creates a new session when none were passed. The first
 * onResume after permission opens the scanner, and scanned pages come back through
 * onPagesReceived. The session's page list is the one list that the grid, page deletion and PDF
 * export all work on.
 */
package com.bravizo.pdfscan.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback;
import com.chad.library.adapter.base.listener.OnItemDragListener;
import com.bravizo.doc88lib.dialog.InputDialog;
import com.bravizo.doc88lib.dialog.CommonDialog;
import com.bravizo.doc88lib.util.ViewHelper;
import com.bravizo.doc88lib.util.FileUtils;
import com.bravizo.doc88lib.util.PermissionUtils;
import com.bravizo.doc88lib.util.StringUtils;
import com.bravizo.pdfscan.R;
import com.bravizo.pdfscan.adapter.PaperMultDraggableAdapter;
import com.bravizo.pdfscan.application.StoragePaths;
import com.bravizo.pdfscan.model.PageResult;
import com.bravizo.pdfscan.model.ScanSession;
import com.bravizo.pdfscan.model.SessionManager;
import com.bravizo.pdfscan.utils.DevLog;
import com.bravizo.pdfscan.utils.WatermarkPageEvent;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.pdfscan.utils.GalleryUtil;
import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MultiPdfActivity extends WaitingActivity implements PermissionUtils.PermissionCallback {

    private static final int ANIMATION_DURATION = 500;

    /**
     * Success callback from PermissionUtils for request code 1. It marks permission as granted so
     * that onResume may open the scanner, then builds the screen.
     */
    @Override
    public void onGranted2(int requestCode) {
        permissionGranted = true;
        initViews();
    }

    /**
     * Failure callback for the same request. The activity cannot work without the camera and
     * storage permissions, so it closes after the toast.
     */
    @Override
    public void onDenied2(int requestCode) {
        ToastUtils.showToast(getApplication(),"请打开相机权限，否则无法使用此功能");
        finish();
    }
    /**
     * Launch context for the scanner and page editor. It is set in loadPages and onPagesReceived,
     * so onResume and onCaptureClick need one of those to have run first.
     */
    private Activity activity;
    /**
     * Pages the user has ticked in select mode. Membership is tested with List.contains and
     * remove, so it follows PageResult.equals.
     */
    private List<PageResult> selectedPages = new ArrayList<>();
    private RecyclerView pageRecyclerView;
    private PaperMultDraggableAdapter pageAdapter;
    private ItemDragAndSwipeCallback dragCallback;
    private ItemTouchHelper itemTouchHelper;
    /**
     * Index returned by SessionManager when a session is picked or created.
     */
    private int sourceType;
    private TextView titleText;
    private EditText titleEdit;
    /**
     * Session whose page list and output name this screen edits. It is replaced each time
     * loadPages or onPagesReceived runs.
     */
    private ScanSession scanSession;

    /**
     * Registers for EventBus page events before anything else, because scanned pages may arrive
     * through onPagesReceived. It then requests the camera and storage permissions with request
     * code 1, which the permission callbacks check for.
     */
    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        EventBus.getDefault().register(this);
        PermissionUtils.requestPermissionsCompat(this,this,1,Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The intent is stored with setIntent so that loadPages, onCaptureClick and onPdfSaved read
     * the new extras through getIntent. The permission request is then repeated.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        PermissionUtils.requestPermissionsCompat(this,this,1,Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once the scanner has been launched, each return to this screen reads the current session
        // and closes the activity if it has no pages, for example when the user backed out of the
        // scanner without capturing.
        if (this.launchedChildActivity) {
            List<PageResult> pages = SessionManager.getInstance(getApplication())
                    .getCurrentSession().getPages();
            if((pages==null)||(pages.size()==0)) finish();
        } else if(permissionGranted) {
            // When StoragePaths.isDaokeVersion is set, the scanner is started for a result with
            // request code 713, which onActivityResult matches. The launch intent's what2do value
            // is passed on.
            if(StoragePaths.isDaokeVersion) {
                Intent intent = new Intent(this.activity, PaperScannerActivity2.class);
                intent.putExtra("folder_path", this.scanSession.getDirPath());
                int what2do = getIntent().getIntExtra("what2do", 0);
                intent.putExtra("what2do", what2do);
                this.activity.startActivityForResult(intent, 713);
            } else {
                Intent intent = new Intent(this.activity, PaperScannerActivity2.class);
                intent.putExtra("folder_path", this.scanSession.getDirPath());
                this.activity.startActivity(intent);
            }
            // Set only here and never cleared in this class, so the scanner is opened
            // automatically at most once per activity instance.
            this.launchedChildActivity = true;
        }
    }

    /**
     * Set by either permission path, and checked by onResume before it opens the scanner.
     */
    private boolean permissionGranted = false;

    @Override
    public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt) {
        super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
        // Only request code 1 is issued by this activity, so any other code is ignored.
        if (paramInt != 1) {
            return;
        }
        // On API 23 to 29 both permissions are checked explicitly, where 0 is PERMISSION_GRANTED,
        // and missing either one closes the screen. On other versions the result is treated as
        // granted without a check.
        if(Build.VERSION.SDK_INT>=23&&Build.VERSION.SDK_INT<30) {
            if ((checkSelfPermission(Manifest.permission.CAMERA) == 0) && (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == 0)) {
                permissionGranted = true;
                initViews();
            } else {
                ToastUtils.showToast(this, "缺少部分权限，无法使用此功能");
                finish();
            }
        }else{
            permissionGranted = true;
            initViews();
        }
    }

    /**
     * Inflates the layout and looks up the four bars and the two operation buttons that the mode
     * switches and selection handlers toggle. It then loads pages from the current launch intent.
     */
    private void initViews() {

        setContentView(R.layout.activity_paper_mult_pdf);
        this.defaultBar = findViewById(R.id.paper_2pdf_default_bar);
        this.topOperationBar = findViewById(R.id.paper_2pdf_top_operation_bar);
        this.selectOperationBar = findViewById(R.id.paper_2pdf_botto_select_operation_bar);
        this.bottomOperationBar = findViewById(R.id.paper_2pdf_botto_operation_bar);
        saveAlbumButton = (TextView) findViewById(R.id.paper_2pdf_operation_bar_save_album);
        deleteButton = (TextView) findViewById(R.id.paper_2pdf_operation_bar_delete);
        operationBarDivider = findViewById(R.id.paper_2pdf_operation_bar_div);
        captureButton = findViewById(R.id.paper_scanner_capture);

        // null means getIntent() is used as the page source.
        loadPages(null);
    }

    /**
     * defaultBar and bottomOperationBar are shown in normal mode. topOperationBar and
     * selectOperationBar are shown in select mode. switchToSelectMode and switchToNormalMode slide
     * them between these states.
     */
    private View defaultBar,topOperationBar,selectOperationBar,bottomOperationBar;
    private TextView saveAlbumButton, deleteButton;
    private View operationBarDivider, captureButton;

    /**
     * True once the scanner has been launched from onResume. After that, onResume finishes the
     * activity when the session is empty.
     */
    private boolean launchedChildActivity = false;

    /**
     * Fills the session from the given intent, or from the launch intent when null, and then
     * rebuilds the title and the grid.
     */
    private void loadPages(Intent intent) {
        Intent intent2;
        if(intent==null) intent2 = getIntent();
        else intent2 = intent;
        activity = MultiPdfActivity.this;
        bindViews();
        // Pages handed back in the intent's pages extra. A missing or empty list is handled like a
        // fresh start.
        ArrayList<PageResult> listPages =  (ArrayList<PageResult> ) intent2.getSerializableExtra("pages");
        boolean emptyPage = listPages==null || listPages.size()==0;
        if (!emptyPage) {
            this.sourceType = SessionManager.getInstance(getApplication()).getCurrentIndex();
            this.scanSession = SessionManager.getInstance(getApplication()).getCurrentSession();
            boolean isExists = false;
            final List<PageResult> results = this.scanSession.getPages();
            List<PageResult> resultList = new ArrayList<PageResult>();
            // Incoming pages are merged by image path. A match replaces the session page at the
            // same index, and anything new is appended in incoming order. Example: session [a, b]
            // and incoming [b2, c], where b2 has b's image path, gives [a, b2, c]. Every incoming
            // page needs a non-null image path because equals is called on it.
            for (PageResult pageResult : listPages) {
                isExists = false;
                for (int i = 0; i < results.size(); i++) {
                    PageResult result = results.get(i);
                    if (pageResult.getImagePath().equals(result.getImagePath())) {
                        isExists = true;
                        results.remove(i);
                        results.add(i, pageResult);
                        break;
                    }
                }
                if (!isExists) {
                    resultList.add(pageResult);
                }
            }
            results.addAll(resultList);
        } else {
            // No pages were passed, so a new session is created. The VIP, is_daoke and is_hd flags
            // are read from the launch intent into shared static state that later steps read, such
            // as the watermark choice and the dialog style.
            this.sourceType = SessionManager.getInstance(getApplication()).createSession();
            this.scanSession = SessionManager.getInstance(getApplication()).getCurrentSession();
            SessionManager.getInstance(getApplication()).isVip = getIntent().getBooleanExtra("is_doc88_vip", false);
            StoragePaths.isDaokeVersion = getIntent().getBooleanExtra("is_daoke",false);
            StoragePaths.isEnabledFlag = getIntent().getBooleanExtra("is_hd",false);
        }
        // An empty name is replaced with a fixed prefix plus a 14-digit yyyyMMddHHmmss timestamp.
        // The PDF is later written as that name plus .pdf.
        if((this.scanSession.getOutputPath() == null)||(this.scanSession.getOutputPath().length()==0)){
            SimpleDateFormat formatter = new SimpleDateFormat   ("yyyyMMddHHmmss");
            Date curDate = new Date(System.currentTimeMillis());//获取当前时间
            String str = formatter.format(curDate);
            this.scanSession.setOutputPath("新建文档"+str);
        }
        // Order matters here. The adapter must exist before setupRecyclerLayout attaches it and
        // before refreshPageList gives it data.
        refreshTitle();
        setupRecyclerAdapter();
        setupRecyclerLayout();
        refreshPageList();
    }

    /**
     * EventBus handler for pages returned from the scanner. It performs the same merge by image
     * path as loadPages, but when the list is null or empty it only creates a new session and
     * leaves the intent flags alone. It touches views, so it relies on the event being posted from
     * the main thread, which is EventBus's default posting mode.
     */
    @Subscribe
    public void onPagesReceived(ArrayList<PageResult> results) {
        //没有编辑过的，直接把之前的结果添加到新的
        activity = MultiPdfActivity.this;
        bindViews();
        if ((results != null) && (results.size() != 0)) {
            this.sourceType = SessionManager.getInstance(getApplication()).getCurrentIndex();
            this.scanSession = SessionManager.getInstance(getApplication()).getCurrentSession();
            final List<PageResult> localPages = this.scanSession.getPages();
            List<PageResult> addPages = new ArrayList<PageResult>();
            for (PageResult pageResult : results) {
                boolean found = false;
                for (int i = 0; i < localPages.size(); i++) {
                    PageResult localPageResult = localPages.get(i);
                    if (pageResult.getImagePath().equals(localPageResult.getImagePath())) {
                        found = true;
                        localPages.remove(i);
                        localPages.add(i, pageResult);
                        break;
                    }
                }
                if (!found) {
                    addPages.add(pageResult);
                }
            }
            // Only pages whose image path matched nothing are appended, after all replacements
            // have been made.
            localPages.addAll(addPages);
        } else {
            this.sourceType = SessionManager.getInstance(getApplication()).createSession();
            this.scanSession = SessionManager.getInstance(getApplication()).getCurrentSession();
        }
        if((this.scanSession.getOutputPath() == null)||(this.scanSession.getOutputPath().length()==0)){
            SimpleDateFormat formatter = new SimpleDateFormat   ("yyyyMMddHHmmss");
            Date curDate = new Date(System.currentTimeMillis());//获取当前时间
            String str = formatter.format(curDate);
            this.scanSession.setOutputPath("新建文档"+str);
        }
        refreshTitle();
        setupRecyclerAdapter();
        setupRecyclerLayout();
        refreshPageList();
    }

    /**
     * Looks up the grid and the title views and wires every click and key handler. It runs again
     * on every loadPages or onPagesReceived call.
     */
    private void bindViews() {
        this.pageRecyclerView = (RecyclerView) findViewById(R.id.paper_mult_pdf_grid_rv);
        this.titleText = (TextView) findViewById(R.id.pdf_title_text);
        this.titleEdit = ((EditText) findViewById(R.id.pdf_title_edit));
        this.titleEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence paramAnonymousCharSequence, int paramAnonymousInt1, int paramAnonymousInt2, int paramAnonymousInt3) {
            }

            public void onTextChanged(CharSequence paramAnonymousCharSequence, int paramAnonymousInt1, int paramAnonymousInt2, int paramAnonymousInt3) {
            }

            public void afterTextChanged(Editable paramAnonymousEditable) {
                // Each edit is copied into the session's output name as it is typed. An empty
                // field falls back to the timestamped default name.
                if(titleEdit.getText().toString().length() <= 50) {
                    if (StringUtils.valueOrDefault(titleEdit.getText().toString(), "").equals("")) {
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
                        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                        String str = formatter.format(curDate);
                        scanSession.setOutputPath("新建文档" + str);
                    } else {
                        scanSession.setOutputPath(titleEdit.getText().toString());
                    }
                }else{
                    ToastUtils.showToast(MultiPdfActivity.this,"标题范围为0-50，请重新设置");
                    if (titleEdit.getText().toString().length() > 50) {

                        titleEdit.setText(titleEdit.getText().toString().substring(0,50));

                    }
                    scanSession.setOutputPath(titleEdit.getText().toString());
                }
            }
        });
        this.titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View paramAnonymousView, boolean paramAnonymousBoolean) {
                // On gaining focus, the field is reloaded from the session name, so it shows the
                // committed title rather than stale text.
                if (paramAnonymousBoolean) {
                    MultiPdfActivity.this.titleEdit.setText(MultiPdfActivity.this.scanSession.getOutputPath());
                    MultiPdfActivity.this.showSoftInputView();
                }
            }
        });

        this.titleEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter commits the title and is consumed, so no newline is ever inserted into the
                // single title.
                if(keyCode == KeyEvent.KEYCODE_ENTER) {
                    commitTitleEdit(null);
                    return true;
                }
                return false;
            }
        });

        ViewHelper.setOnClick(this.titleText, new ViewHelper.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTitleEditor(v);
            }
        });
        ViewHelper.setOnClick(this, R.id.back, new ViewHelper.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackClick(v);
                    }
                });
        ViewHelper.setOnClick(this, R.id.paper_mult_pdf_select, new ViewHelper.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSelectClick(v);
                    }
                });
        ViewHelper.setOnClick(this, R.id.paper_mult_pdf_cancel_select, new ViewHelper.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCancelSelectClick(v);
                    }
                });
        ViewHelper.setOnClick(this,R.id.paper_mult_pdf_select_all,new ViewHelper.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSelectAllClick(v);
                    }
                });
        ViewHelper.setOnClick(this,R.id.paper_scanner_capture,new ViewHelper.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCaptureClick(v);
                    }
                });
        // The save button goes through onEditTitleClick, which confirms the name before PDF
        // generation starts.
        ViewHelper.setOnClick(this,R.id.paper_mult_pdf_save,new ViewHelper.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onEditTitleClick(v);
                    }
                });
        ViewHelper.setOnClick(this,R.id.paper_2pdf_operation_bar_delete,new ViewHelper.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onDeleteClick(v);
                    }
                });
        ViewHelper.setOnClick(this,R.id.paper_2pdf_operation_bar_save_album,
                              new ViewHelper.OnClickListener(){

                                  @Override
                                  public void onClick(View v) {
                                      onSaveAlbumClick(v);
                                  }
                              });
    }

    /**
     * 显示标题编辑框
     * */
    private void showTitleEditor(View v) {
        // The label is swapped for the editable field, and all of the text is selected so that
        // typing replaces the whole title.
        titleText.setVisibility(View.GONE);
        titleEdit.setVisibility(View.VISIBLE);
        titleEdit.setText(scanSession.getOutputPath());
        this.titleEdit.setFocusable(true);
        this.titleEdit.setFocusableInTouchMode(true);
        this.titleEdit.requestFocus();
        titleEdit.setSelectAllOnFocus(true);
        titleEdit.setSelection(scanSession.getOutputPath().length());
        Selection.selectAll(titleEdit.getText());
        showSoftInputView();
    }

    private void refreshTitle() {
        titleText.setText(this.scanSession.getOutputPath());
    }

    /**
     * Hides the keyboard, then applies the typed title to the session. An empty field gets the
     * timestamped default name and shows it. Text within 50 characters restores the label with the
     * new name.
     */
    private void commitTitleEdit(View v) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm.isActive()) imm.hideSoftInputFromWindow(titleEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        if (titleEdit.getText().toString().length() <= 50) {
            if(titleEdit.getText().toString().equals("")){
                SimpleDateFormat formatter = new SimpleDateFormat   ("yyyyMMddHHmmss");
                Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                String str = formatter.format(curDate);
                scanSession.setOutputPath("新建文档" + str);
                titleEdit.setText(scanSession.getOutputPath());
            }else {
                scanSession.setOutputPath(titleEdit.getText().toString());
            }
            titleText.setVisibility(View.VISIBLE);

            titleText.isFocusable();
            titleText.setFocusable(true);
            titleText.setFocusableInTouchMode(true);
            titleText.requestFocus();
            titleText.setText(scanSession.getOutputPath());
        }else{
            // Over-long text is cut to 50 characters and stored as the output name.
            ToastUtils.showToast(this,"标题范围为0-50，请重新设置");
            if (titleEdit.getText().toString().length() > 50) {
                titleEdit.setText(titleEdit.getText().toString().substring(0,50));
            }
            scanSession.setOutputPath(titleEdit.getText().toString());
        }
        // The field is made unfocusable, so only showTitleEditor can make it editable again, and
        // it is hidden whichever branch ran.
        this.titleEdit.clearFocus();
        this.titleEdit.setFocusableInTouchMode(false);
        this.titleEdit.setFocusable(false);
        this.titleEdit.isEnabled();
        titleEdit.setVisibility(View.GONE);

    }
    /**
     * 显示软键盘
     * */
    public void showSoftInputView() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is toggled only when the window is not already set to show it and some view
        // holds focus. Otherwise a toggle could hide a keyboard that is already open.
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) {
            if(getCurrentFocus() != null) imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Hands the adapter the session's own page list, so the grid shows the current merge and
     * deletion results.
     */
    private void refreshPageList() {
        this.pageAdapter.setNewData(this.scanSession.getPages());
    }

    /**
     * Builds the draggable grid adapter over the session's pages. Tapping a page toggles its
     * selection in select mode and opens the page editor otherwise. A drag that ends where it
     * started acts as a long press that enters select mode.
     */
    private void setupRecyclerAdapter() {
        this.pageAdapter = new PaperMultDraggableAdapter(this, this.scanSession.getPages());
        this.dragCallback = new ItemDragAndSwipeCallback(this.pageAdapter);
        this.itemTouchHelper = new ItemTouchHelper(this.dragCallback);
        this.itemTouchHelper.attachToRecyclerView(this.pageRecyclerView);
        this.pageAdapter.enableDragItem(this.itemTouchHelper);
        this.pageAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            public void onItemClick(BaseQuickAdapter paramAnonymousBaseQuickAdapter, View paramAnonymousView, int paramAnonymousInt) {
                // In select mode a tap only toggles the page's selection and never opens the
                // editor.
                if(MultiPdfActivity.this.pageAdapter.isM_selectMode()) {
                    togglePageSelection(paramAnonymousBaseQuickAdapter, paramAnonymousInt);
                    return;
                }
                Intent localIntent = new Intent(MultiPdfActivity.this.activity, PageEditActivity.class);
                // The page is attached only when the tapped position is within the session list.
                // Otherwise the editor opens without a page extra.
                if ((MultiPdfActivity.this.scanSession.getPages()!=null)&&(MultiPdfActivity.this.scanSession.getPages().size() > paramAnonymousInt)) localIntent.putExtra("page", (Serializable)MultiPdfActivity.this.scanSession.getPages().get(paramAnonymousInt));
                MultiPdfActivity.this.activity.startActivity(localIntent);
            }
        });
        this.pageAdapter.setOnItemDragListener(new OnItemDragListener() {
            int dragStartPosition = 0;
            public void onItemDragMoving(RecyclerView.ViewHolder paramAnonymousViewHolder1, int paramAnonymousInt1, RecyclerView.ViewHolder paramAnonymousViewHolder2, int paramAnonymousInt2) {
            }

            public void onItemDragStart(RecyclerView.ViewHolder paramAnonymousViewHolder, int paramAnonymousInt) {
                this.dragStartPosition = paramAnonymousInt;
            }

            public void onItemDragEnd(RecyclerView.ViewHolder paramAnonymousViewHolder, int paramAnonymousInt) {
                // The start and end positions are equal when the item was held but not moved.
                // Outside select mode that enters select mode and ticks the item. Any real move,
                // or any drag while already selecting, just redraws the grid.
                if ((this.dragStartPosition == paramAnonymousInt) && (!MultiPdfActivity.this.pageAdapter.isM_selectMode())) {
                    MultiPdfActivity.this.onSelectClick(null);
                    togglePageSelection(MultiPdfActivity.this.pageAdapter, paramAnonymousInt);
                }else MultiPdfActivity.this.pageAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Adds the page at this adapter position to the selection if it is absent and removes it if
     * present. The adapter then gets the new selection, and the delete and save buttons are
     * enabled only while at least one page is ticked.
     */
    private void togglePageSelection(BaseQuickAdapter paramBaseQuickAdapter, int paramInt) {
        if(MultiPdfActivity.this.selectedPages.contains((PageResult) paramBaseQuickAdapter.getItem(paramInt))) {
            MultiPdfActivity.this.selectedPages.remove((PageResult) paramBaseQuickAdapter.getItem(paramInt));
        }else {
            MultiPdfActivity.this.selectedPages.add((PageResult) paramBaseQuickAdapter.getItem(paramInt));
        }
        MultiPdfActivity.this.pageAdapter.setSelectedItems(MultiPdfActivity.this.selectedPages);
        if(MultiPdfActivity.this.selectedPages.size() > 0) MultiPdfActivity.this.enableSaveButtons();
        else MultiPdfActivity.this.disableSaveButtons();
    }

    private void setupRecyclerLayout() {
        this.pageRecyclerView.setAdapter(this.pageAdapter);
        // Two columns per row.
        this.pageRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
    }

    /**
     * Back steps out one level at a time. It first commits an open title edit, then leaves select
     * mode, and only after that asks whether to discard. Finishing happens only through the
     * dialog's confirm button.
     */
    public void onBackClick(View paramView) {
        if(titleEdit.hasFocus()) {
            commitTitleEdit(null);
        }else if(this.pageAdapter.isM_selectMode()) {
            onCancelSelectClick(null);
        }else {
            CommonDialog.Builder builder = new CommonDialog.Builder(this);
            // The dialog's look follows the is_hd flag stored from the launch intent.
            builder.setIsHD(StoragePaths.isEnabledFlag);
            builder.setTitle("提示").setMessage("确定丢弃吗？").setPositiveButton("确定",new DialogInterface.OnClickListener(){

                public void onClick(DialogInterface arg0, int arg1) {
                    finish();
                    arg0.dismiss();
                }
            }).setPositiveButtonColor(R.color.doc88_gray_99)
                    .setNegativeButton("再想想",new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface arg0, int arg1) {
                    arg0.dismiss();
                }
            }).setNegativeButtonColor(R.color.black);
            builder.create().show();
        }
    }

    /**
     * The hardware back key on key down goes through the same steps as the on-screen back button
     * and is consumed.
     */
    public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent) {
        if(paramInt == KeyEvent.KEYCODE_BACK && paramKeyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            onBackClick(null);
            return true;
        }
        return super.onKeyDown(paramInt, paramKeyEvent);
    }

    /**
     * While the title is being edited, this only commits the edit. Otherwise it asks for the file
     * name, prefilled with the current one, and confirming stores the name, shows it in the label
     * and starts PDF generation.
     */
    public void onEditTitleClick(View paramView) {
        if(titleEdit.hasFocus()) {
            commitTitleEdit(null);
        }else {
            InputDialog.Builder builder2 = new InputDialog.Builder(this);
            if((this.scanSession.getOutputPath()!= null)&&(this.scanSession.getOutputPath().length() > 0)){
                builder2.setInputContent(this.scanSession.getOutputPath());
            }
            builder2.setTitle("确定编辑好了么?")
                    .setPositiveButton("确定", new InputDialog.DialogInputListener() {
                        public void onClick(DialogInterface dialog, int which, String filename) {
                            scanSession.setOutputPath(filename);
                            titleText.setText(filename);
                            onPdfSavedPrepare();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder2.create().show();
        }
    }
    /**
     * Busy flag that stops a second PDF job from starting while one runs. onPostExecute clears it.
     */
    private boolean generatingPdf = false;
    //保存PDF文件
    private void onPdfSavedPrepare() {
        // A repeat press during generation only shows a toast. With no pages, the flag is reset at
        // once and the user is told to scan first.
        if(!generatingPdf) {
            generatingPdf = true;
            final List<PageResult> localPages = this.scanSession.getPages();
            if((localPages!=null)&&(localPages.size()>0)) {
                showWaiting();
                new AsyncTask<List<PageResult>, Integer, String>() {
                    protected String doInBackground(List<PageResult>... paramAnonymousVarArgs) {
                        String savePath = null;
                        List<PageResult> pages = paramAnonymousVarArgs[0];
                        Document document = null;
                        PdfWriter writer = null;
                        try {
                            // An A4 page with all margins at 0, so each image can fill the whole
                            // page.
                            document = new Document(PageSize.A4, 0, 0, 0, 0);
                            String parentPath = MultiPdfActivity.this.scanSession.getDirPath();
                            DevLog.log("parentPath" + parentPath);
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
                            SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                            Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                            String str = formatter.format(curDate);
                            String dateStr = formatter2.format(curDate);
                            if (MultiPdfActivity.this.scanSession.getOutputPath() == null
                                    || MultiPdfActivity.this.scanSession.getOutputPath().length() == 0) {
                                MultiPdfActivity.this.scanSession.setOutputPath("新建文档" + str);
                            }
                            // The output is written to the SessionManager cache root as the output
                            // name plus .pdf. A name typed with a path separator would add folders
                            // to this path.
                            File dest = new File(FileUtils.makeFileDir(SessionManager.getInstance(getApplication()).getCacheRoot()+ File.separator + MultiPdfActivity.this.scanSession.getOutputPath() + ".pdf"));
                            savePath = dest.getPath();
                            DevLog.log("读取本地文档，文档路径：" + savePath);
                            // step 2: creation of a writer
                            writer = PdfWriter.getInstance(document, new FileOutputStream(savePath));
                            // Level 0 writes the page streams without compression.
                            writer.setCompressionLevel(0);
                            // Pages get a watermark through the page event only when the session
                            // manager's isVip flag is false.
                            if(!SessionManager.getInstance(getApplication()).isVip) {
                                WatermarkPageEvent event = new WatermarkPageEvent();
                                writer.setPageEvent(event);
                                DevLog.log("添加水印：");
                            }
                            // step 3: we open the document
                            document.open();

                            // One page per PageResult, in list order. The processed image is used
                            // when it has a non-empty path, and the original capture otherwise.
                            for (PageResult page : pages) {
                                document.newPage();
                                Image image;
                                if (page.getPageResultPath() != null
                                        && page.getPageResultPath().length() > 0) {
                                    image = Image.getInstance(page.getPageResultPath());
                                } else {
                                    image = Image.getInstance(page.getImagePath());
                                }
                                if(SessionManager.getInstance(getApplication()).isVip){
                                    // Both branches stretch the image to the full A4 size, 595 by
                                    // 842 points, ignoring its aspect ratio.
                                    image.scaleAbsolute(PageSize.A4);
                                }else {
                                    image.scaleAbsolute(PageSize.A4);
                                }

                                document.add(image);
                            }
                        } catch (Exception e) {
                            // Any failure, such as an unreadable image or a file that cannot be
                            // written, returns an empty string, which onPostExecute treats as
                            // failure.
                            e.printStackTrace();
                            return "";
                        } finally {
                            // step 5: we close the document
                            if (document != null && document.isOpen())
                                document.close();
                            // The document is closed only if it was opened, so a failure before
                            // open leaves nothing to close. The writer is closed whenever it was
                            // created.
                            if (writer != null)
                                writer.close();
                        }
                        return savePath;
                    }

                    @Override
                    protected void onPostExecute(String localPath) {
                        // A non-empty path means the PDF was written. The busy flag is cleared and
                        // the result is passed on.
                        if ((localPath != null) && (localPath.length() > 0)) {
                            MultiPdfActivity.this.generatingPdf = false;
                            ToastUtils.showToast(MultiPdfActivity.this, "pdf已经保存到" + localPath);
                            MultiPdfActivity.this.onPdfSaved(localPath);
                            DevLog.log("读取本地文档，文档路径：" + localPath);
                        } else {
                            ToastUtils.showToast(MultiPdfActivity.this, "生成pdf失败，请检查存储空间后重试");
                            // The busy flag is cleared on failure so the user can retry, and on
                            // success so the user can save again after returning.
                            MultiPdfActivity.this.generatingPdf = false;
                        }
                        // The waiting dialog shown before execution is hidden on success and on
                        // failure alike.
                        MultiPdfActivity.this.hideWaiting();
                    }

                    @Override
                    protected void onCancelled() {
                        super.onCancelled();
                        hideWaiting();
                    }

                    @Override
                    protected void onCancelled(String s) {
                        super.onCancelled(s);
                        hideWaiting();
                    }

                    @Override
                    protected void onProgressUpdate(Integer... values) {
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new List[] { localPages });
            }else{
                showToast("请点击拍照按钮进行扫描");
                this.generatingPdf = false;
            }
        }else{
            showToast("请稍后,正在合成中");
        }
    }

    /**
     * Adds the file path, the file name and a scanner-save marker to this activity's own launch
     * intent. When StoragePaths.isDaokeVersion is set, that intent is returned with result code 7
     * and the screen closes.
     */
    private void onPdfSaved(String localPath) {
        Intent paramIntent = getIntent();
        paramIntent.putExtra("local_path", localPath);
        paramIntent.putExtra("file_name", this.scanSession.getOutputPath() + ".pdf");
        paramIntent.putExtra("is_scanner_save", true);
        if(StoragePaths.isDaokeVersion){
            setResult(7,paramIntent);
            finish();
            return;
        }
        // Otherwise the same intent, extras included, is pointed at an explicit activity in
        // another package and started.
        paramIntent.setClassName("com.bravizo.lib","com.bravizo.lib.activity._0OO0O0OOOOOOOO00");
        startActivity(paramIntent);
        // A second explicit VIEW intent is then started with the PDF path as its data and also as
        // the local_path extra.
        Uri localPath2 = Uri.parse(localPath);
        Intent localIntent2 = new Intent();
        localIntent2.setClassName("com.bravizo.reader","com.bravizo.reader.core._O00O000OOOO000OO");
        localIntent2.setAction("android.intent.action.VIEW");
        localIntent2.setData(localPath2);
        localIntent2.putExtra("local_path", localPath);

        startActivity(localIntent2);

        return;
    }

    /**
     * Opens the scanner again so more pages can be captured into the same session folder. The new
     * pages arrive through onPagesReceived or the page list intent.
     */
    public void onCaptureClick(View paramView) {
        if(StoragePaths.isDaokeVersion) {
            Intent localIntent1 = new Intent(this.activity, PaperScannerActivity2.class);
            localIntent1.putExtra("folder_path", this.scanSession.getDirPath());
            int what2Do = getIntent().getIntExtra("what2do",0);
            // StoragePaths.selectedIndex uses -1 to mean not set yet. It is then taken from the
            // launch intent's what2do; otherwise the stored value wins. Example: with what2do 2
            // and index -1, the index becomes 2 and 2 is sent. With index 3, the value 3 is sent.
            if(StoragePaths.selectedIndex == - 1) StoragePaths.selectedIndex = what2Do;
            else if(StoragePaths.selectedIndex != what2Do) what2Do = StoragePaths.selectedIndex;
            localIntent1.putExtra("what2do",what2Do);
            // Request code 713 is the one that onActivityResult copies the scan extras for.
            this.activity.startActivityForResult(localIntent1, 713);
        }else {
            Intent localIntent1 = new Intent(this.activity, PaperScannerActivity2.class);
            localIntent1.putExtra("folder_path", this.scanSession.getDirPath());
            this.activity.startActivity(localIntent1);
        }
    }

    /**
     * Type 1 is Animation.RELATIVE_TO_SELF, so a delta of 1.0 moves a bar by its own height. Over
     * 500 ms the bottom bar slides down and the default bar slides up, and each is hidden when its
     * slide ends. The select bar and the top bar are made visible and slide in from below and
     * above.
     */
    private void switchToSelectMode() {
        TranslateAnimation tranAnimation = new TranslateAnimation(1,0.0F,1,0.0F,1,0.0F,1,1.0F);
        tranAnimation.setDuration(500);
        tranAnimation.setAnimationListener(new Animation.AnimationListener()
                                           {
                                               public void onAnimationEnd(Animation paramAnonymousAnimation)
                                               {
                                                   MultiPdfActivity.this.bottomOperationBar.setVisibility(View.GONE);
                                               }

                                               public void onAnimationRepeat(Animation paramAnonymousAnimation) {}

                                               public void onAnimationStart(Animation paramAnonymousAnimation) {}
                                           }
        );
        this.bottomOperationBar.startAnimation(tranAnimation);

        tranAnimation = new TranslateAnimation(1, 0.0F, 1, 0.0F, 1, 0.0F, 1, -1.0F);
        tranAnimation.setDuration(500);
        tranAnimation.setAnimationListener(new Animation.AnimationListener()
                                           {
                                               public void onAnimationEnd(Animation paramAnonymousAnimation)
                                               {
                                                   MultiPdfActivity.this.defaultBar.setVisibility(View.GONE);
                                               }

                                               public void onAnimationRepeat(Animation paramAnonymousAnimation) {}

                                               public void onAnimationStart(Animation paramAnonymousAnimation) {}
                                           }
        );
        this.defaultBar.startAnimation(tranAnimation);

        tranAnimation = new TranslateAnimation(1,0.0F,1,0.0F,1,1.0F,1,0.0F);
        tranAnimation.setDuration(500);
        tranAnimation.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        this.selectOperationBar.setVisibility(View.VISIBLE);
        this.selectOperationBar.startAnimation(tranAnimation);

        tranAnimation = new TranslateAnimation(1,0.0F,1,0.0F,1,-1.0F,1,0.0F);
        tranAnimation.setDuration(500);
        tranAnimation.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        this.topOperationBar.setVisibility(View.VISIBLE);
        this.topOperationBar.startAnimation(tranAnimation);
    }

    /**
     * Reverses switchToSelectMode. The select and top bars slide out and are hidden at the end.
     * The bottom and default bars are made visible when their slide starts, so they are seen
     * moving back into place.
     */
    private void switchToNormalMode() {
        TranslateAnimation tranAnimation = new TranslateAnimation(1, 0.0F, 1, 0.0F, 1, 0.0F, 1, 1.0F);
        tranAnimation.setDuration(500);
        tranAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                selectOperationBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        this.selectOperationBar.startAnimation(tranAnimation);

        tranAnimation = new TranslateAnimation(1, 0.0F, 1, 0.0F, 1, 0.0F, 1, -1.0F);
        tranAnimation.setDuration(500);
        tranAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                topOperationBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        this.topOperationBar.startAnimation(tranAnimation);

        tranAnimation = new TranslateAnimation(1,0.0F,1,0.0F,1,1.0F,1,0.0F);
        tranAnimation.setDuration(500);
        tranAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                bottomOperationBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        this.bottomOperationBar.startAnimation(tranAnimation);

        tranAnimation = new TranslateAnimation(1,0.0F,1,0.0F,1,-1.0F,1,0.0F);
        tranAnimation.setDuration(500);
        tranAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                defaultBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        this.defaultBar.startAnimation(tranAnimation);
    }

    /**
     * Called whenever the selection becomes non-empty.
     */
    private void enableSaveButtons() {
        this.saveAlbumButton.setEnabled(true);
        this.deleteButton.setEnabled(true);
    }

    /**
     * Called whenever the selection becomes empty, so delete and save do nothing with nothing
     * ticked.
     */
    private void disableSaveButtons() {
        this.deleteButton.setEnabled(false);
        this.saveAlbumButton.setEnabled(false);
    }

    /**
     * Busy flag that stops a second gallery save from starting while one runs.
     */
    private boolean savingToAlbum = false;

    public void onSaveAlbumClick(View v) {
        if(!savingToAlbum) {
            savingToAlbum = true;
            ToastUtils.showToast(MultiPdfActivity.this,"开始保存");
            // The copy is taken on the UI thread before the background work starts.
            final List<PageResult> pagesToSave = new ArrayList<PageResult>(MultiPdfActivity.this.selectedPages);
            new AsyncTask<Void, Void, Void>()
            {
                protected Void doInBackground(Void... paramAnonymousVarArgs)
                {
                    // The save reads a copy of the selection taken on the UI thread. Select mode
                    // is left, and the list cleared, only after onPostExecute.
                    for (PageResult r : pagesToSave) {
                        // Each selected page is stored in the gallery as its processed image when
                        // that path is non-empty, and as the original capture otherwise.
                        if ((r.getPageResultPath() != null) && (r.getPageResultPath().length() > 0)) GalleryUtil.addPhotoToGalleryUtil(MultiPdfActivity.this, r.getPageResultPath());
                        else GalleryUtil.addPhotoToGalleryUtil(MultiPdfActivity.this, r.getImagePath());
                    }
                    return null;
                }

                protected void onPostExecute(Void paramAnonymousVoid)
                {
                    super.onPostExecute(paramAnonymousVoid);
                    ToastUtils.showToast(MultiPdfActivity.this, "已保存到相册");
                    // The flag is cleared before leaving select mode, which also clears the live
                    // selection.
                    savingToAlbum = false;
                    MultiPdfActivity.this.onCancelSelectClick(null);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }else{
            ToastUtils.showToast(MultiPdfActivity.this,"保存中，请稍后");
        }
    }

    public void onDeleteClick(View paramView) {
        // The selected pages are removed from the session list, which is the list the adapter and
        // PDF export both use. The selection list is then cleared and select mode left through
        // onCancelSelectClick.
        this.scanSession.getPages().removeAll(this.selectedPages);
        // The adapter is handed the updated session list so the deleted pages disappear from the
        // grid.
        this.pageAdapter.setNewData(this.scanSession.getPages());
        onCancelSelectClick(null);
    }

    /**
     * Clears the selection, turns off select mode in the adapter, and slides the normal bars back.
     */
    public void onCancelSelectClick(View paramView) {
        this.selectedPages.clear();
        this.pageAdapter.setSelectMode(false);
        switchToNormalMode();
    }

    public void onSelectAllClick(View paramView) {
        // Select-all toggles by count. If every page is ticked it clears the selection; otherwise
        // it ticks all pages. Example: with 3 pages, 3 ticked become 0, and 2 ticked become 3.
        if(MultiPdfActivity.this.selectedPages.size() == this.scanSession.getPages().size()) MultiPdfActivity.this.selectedPages.clear();
        else {
            MultiPdfActivity.this.selectedPages.clear();
            MultiPdfActivity.this.selectedPages.addAll(MultiPdfActivity.this.scanSession.getPages());
        }
        MultiPdfActivity.this.pageAdapter.setSelectedItems(MultiPdfActivity.this.selectedPages);
        if(MultiPdfActivity.this.selectedPages.size() > 0) MultiPdfActivity.this.enableSaveButtons();
        else MultiPdfActivity.this.disableSaveButtons();
    }

    /**
     * Enters select mode. It is also reached from a drag that did not move, with a null view.
     */
    public void onSelectClick(View paramView) {
        // Drag stays enabled in select mode.
        MultiPdfActivity.this.pageAdapter.enableDragItem(MultiPdfActivity.this.itemTouchHelper);
        MultiPdfActivity.this.pageAdapter.setSelectMode(true);
        MultiPdfActivity.this.switchToSelectMode();
    }

    protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent) {
        super.onActivityResult(paramInt1, paramInt2, paramIntent);
        // Only the scanner's result with request code 713 is handled. Non-empty p_code and
        // scan_result extras are copied onto this activity's launch intent, which is set as its
        // pending result with the child's result code, so the caller gets them when this screen
        // finishes.
        if((paramInt1== 713)&&(paramIntent!=null)) {
            String p_code = paramIntent.getStringExtra("p_code");
            Intent intent = getIntent();
            if((p_code!=null)&&(p_code.length()>0)) intent.putExtra("p_code",p_code);
            String scan_result = paramIntent.getStringExtra("scan_result");
            if((scan_result!=null)&&(scan_result.length()>0)) intent.putExtra("scan_result",scan_result);
            setResult(paramInt2,intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so that no page events are sent to a destroyed
        // activity.
        EventBus.getDefault().unregister(this);
    }

}
