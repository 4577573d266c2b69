/*
 * Renders DocumentRecord rows for a download list and opens finished documents in a reader. Each
 * bind reads the record's download state (0 waiting, 1 downloading, 2 finished) to choose the
 * progress texts, the state icon and which clicks are live. It also lays out the selection
 * circles, the cover or format icon and a swipe-out delete menu. Clicks on the state area call
 * back into the owning DownloadDetailsFragment to start or pause a download, and clicks on a
 * finished row go through openDocument to launchReader. launchReader picks one of three routes:
 * ebook formats become a cached EPUB, markdown becomes a cached PDF, and other formats get an
 * Intent built on an RxJava io thread. selectMode, selectedItems, finishedCount and mCanSwipe are
 * set from outside, and only setSelectMode and setSelectedItems refresh the list themselves.
 */
package com.bravizo.lib.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bravizo.doc88lib.diyview.SwipeLayout;
import com.bravizo.doc88lib.util.FileUtils2;
import com.bravizo.doc88lib.util.StringUtils;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.doc88lib.util.CommonUtils;
import com.bravizo.doc88lib.util.ImageLoader;
import com.bravizo.doc88lib.util.FileMd5Utils;
import com.bravizo.doc88lib.util.FileFormats;
import com.bravizo.doc88lib.util.JsonHelper;
import com.bravizo.lib.R;
import com.bravizo.lib.activity.BaseActivity;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.dialog.MobiLoadDialog;
import com.bravizo.lib.fragment.DownloadDetailsFragment;
import com.bravizo.lib.mdtopdf.export.PdfProducer;
import com.bravizo.lib.utils.AppPaths;
import com.bravizo.reader.ReaderApp;
import com.bravizo.reader.activity.TxtReaderActivity;
import com.bravizo.reader.core.ReaderActivity;
import com.bravizo.reader.model.db.DocumentRecord;
import com.bravizo.xdflib.XdfCore;
import com.foobnix.libmobi.LibMobi;
import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * List adapter over DocumentRecord items using the ite_list_doc_download layout; the fragment
 * passed in is used for context, permission checks, download control and dialog hosting.
 */
public class DocDownloadAdapter extends BaseQuickAdapter<DocumentRecord, BaseViewHolder> {

    /**
     * Receives swipe-menu delete confirmations; when null, the confirm button only closes the
     * swipe layout.
     */
    private OnItemDeleteListener listener;
    /**
     * While true, rows show a choose circle instead of the state icon and their click areas are
     * made non-clickable.
     */
    private boolean selectMode = false;
    /**
     * Supplied by the caller and read with contains(), so a row counts as chosen according to
     * DocumentRecord equality.
     */
    private List<DocumentRecord> selectedItems;
    /**
     * Shown in the header text of the first finished row; setFinishedCount does not refresh, so
     * the caller must notify afterwards for it to appear.
     */
    private int finishedCount = 0;
    /**
     * Recomputed by setSelectMode as not selecting and not an e-ink build; convert also checks the
     * e-ink flag before enabling swipe.
     */
    private boolean mCanSwipe = true;

    public void setItemListener(OnItemDeleteListener itemListener) {
        this.listener = itemListener;
    }

    /**
     * Taken from the fragment once at construction; the io-thread intent builder checks it for
     * null before using it.
     */
    Context context;
    /**
     * When true, convert skips remote covers and always shows the per-format icon; the constructor
     * sets it to true through initCoverMode.
     */
    private boolean coverMode;
    DownloadDetailsFragment fragment;
    /**
     * Loading dialog shown during EPUB or PDF conversion; each launch that needs one overwrites
     * this reference.
     */
    private MobiLoadDialog dialog;
    /**
     * Hosts the dialog for ebook conversion; the markdown route uses the fragment's child manager
     * instead.
     */
    private FragmentManager fragmentManager;

    /**
     * Context comes from fragment.getContext(), so the fragment should be attached when the
     * adapter is built.
     */
    public DocDownloadAdapter(DownloadDetailsFragment fragment, List<DocumentRecord> data, List<DocumentRecord> selectedItems, FragmentManager fragmentManager) {
        super(R.layout.ite_list_doc_download, data);
        this.fragment = fragment;
        this.context = fragment.getContext();
        this.selectedItems = selectedItems;
        this.fragmentManager = fragmentManager;
        initCoverMode();
    }

    /**
     * Called for each visible row. It rebuilds all view state from the record, so any field set in
     * one branch must be reset in the other branches for recycled views.
     */
    @Override
    protected void convert(BaseViewHolder helper, DocumentRecord doc) {
        View view = helper.getConvertView();
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.coverImage = view.findViewById(R.id.doc_download_list_ite_image);
        viewHolder.coverBackground = view.findViewById(R.id.doc_download_list_ite_image_bg);
        viewHolder.titleText = view.findViewById(R.id.doc_download_list_ite_title);
        viewHolder.stateText = view.findViewById(R.id.doc_download_list_ite_state_txt);
        viewHolder.speedText = view.findViewById(R.id.doc_download_list_ite_download_speed);
        viewHolder.countText = view.findViewById(R.id.doc_download_list_ite_download_count);
        viewHolder.sizeText = view.findViewById(R.id.doc_download_list_ite_doc_size);
        viewHolder.stateArea = view.findViewById(R.id.doc_download_list_ite_state_area);
        viewHolder.chooseImage = view.findViewById(R.id.doc_download_list_ite_choose_img);
        viewHolder.stateImage = view.findViewById(R.id.doc_download_list_ite_state);
        viewHolder.coverImage = view.findViewById(R.id.doc_download_list_ite_image);
        viewHolder.coverBackground = view.findViewById(R.id.doc_download_list_ite_image_bg);
        viewHolder.titleText = view.findViewById(R.id.doc_download_list_ite_title);
        viewHolder.mainArea = view.findViewById(R.id.doc_download_list_ite_main_area);
        viewHolder.finishText = view.findViewById(R.id.doc_download_finish_text);
        // Only the record flagged as first-finished carries the header, which shows the finished
        // count in parentheses.
        if (doc.isM_first_finished()) {
            viewHolder.finishText.setVisibility(View.VISIBLE);
            helper.setText(R.id.doc_download_finish_text, "下载完成（" + finishedCount + "）");
        } else {
            viewHolder.finishText.setVisibility(View.GONE);
        }

        // States other than 2 show the progress counters and hide the size; state 2 shows only the
        // size and clears the state label.
        if (doc.getDownloadState() != 2) {
            viewHolder.sizeText.setVisibility(View.GONE);
            viewHolder.speedText.setVisibility(View.GONE);
            viewHolder.countText.setVisibility(View.VISIBLE);
            if (doc.getDownloadState() == 1) {
                // The count text joins two formatted sizes with a slash, the first from the stored
                // file name and the second from getOffsetStart().
                String fullSize = FileUtils2.formatFileSize(doc.getFileName());
                String nowSize = FileUtils2.formatSize(doc.getOffsetStart());
                viewHolder.countText.setText(fullSize + "/" + nowSize);
                viewHolder.stateText.setText("正在下载");
            } else {
                viewHolder.speedText.setText("");
                viewHolder.countText.setText("");
                viewHolder.stateText.setText("等待下载");
            }
        } else if (doc.getDownloadState() == 2) {
            viewHolder.speedText.setVisibility(View.GONE);
            viewHolder.countText.setVisibility(View.GONE);
            viewHolder.sizeText.setVisibility(View.VISIBLE);
            viewHolder.stateText.setText("");
        }

        // Select mode swaps the state icon for a filled or empty circle depending on whether
        // selectedItems contains this record.
        if (selectMode) {
            viewHolder.stateImage.setVisibility(View.GONE);
            viewHolder.chooseImage.setVisibility(View.VISIBLE);
            if (selectedItems.contains(doc)) {
                viewHolder.chooseImage.setImageResource(R.mipmap.icon_choose_circle_blue);
            } else {
                viewHolder.chooseImage.setImageResource(R.mipmap.icon_choose_circle_not);
            }
            // Turning off clickability here keeps row taps from starting downloads or opening
            // documents while selecting.
            viewHolder.stateArea.setClickable(false);
            viewHolder.mainArea.setClickable(false);
        } else {
            viewHolder.chooseImage.setVisibility(View.GONE);
            viewHolder.stateImage.setVisibility(View.VISIBLE);
            viewHolder.stateArea.setClickable(true);
            viewHolder.mainArea.setClickable(true);
            // Finished rows have no start or pause action, so their state icon is hidden.
            if (doc.getDownloadState() == 2) {
                viewHolder.stateImage.setVisibility(View.GONE);
            }
            // The listener is set only outside select mode, and selectMode is read again when it
            // fires, because the mode can change after binding.
            viewHolder.stateArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectMode) {
                        fragment.toggleSelect(helper.getAdapterPosition());

                    } else {
                        // A waiting record starts only if requestPermission() returns false. The
                        // state is set to 1 before requestDownload, so the record already reads as
                        // downloading when the fragment gets it, and the icon switches at once
                        // without waiting for a rebind.
                        if (doc.getDownloadState() == 0 && !fragment.requestPermission()) {
                            doc.setDownloadState(1);
                            fragment.requestDownload(doc);
                            viewHolder.stateImage.setImageResource(R.mipmap.icon_download_ing);
                        } else if (doc.getDownloadState() == 1) {
                            doc.setDownloadState(0);
                            fragment.pauseDownload(doc);
                            viewHolder.stateImage.setImageResource(R.mipmap.icon_up_down_start);
                        } else if (doc.getDownloadState() == 2) {
                        }
                    }
                }
            });

            // Only finished records open; taps on waiting or downloading rows do nothing.
            viewHolder.mainArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (doc.getDownloadState() == 2) {
                        openDocument(doc);
                    }
                }
            });
        }

        // The icon is set from state after the mode block; in select mode the state icon is
        // already hidden, so this only affects what shows once the mode ends.
        if (doc.getDownloadState() == 0) {
            viewHolder.stateImage.setImageResource(R.mipmap.icon_up_down_start);
        }
        if (doc.getDownloadState() == 1) {
            viewHolder.stateImage.setImageResource(R.mipmap.icon_download_ing);
            // Speed is taken from getUpdateTime(), formatted like a size and given a per-second
            // suffix.
            String str = FileUtils2.formatSize(doc.getUpdateTime());
            viewHolder.speedText.setText(str +"/s");
        }
        // A non-empty image value is a remote cover: values starting with http are used as they
        // are, and any other value is appended to a fixed base address.
        if (!coverMode && doc.getImage() != null && doc.getImage().length() > 0) {
            viewHolder.coverImage.setVisibility(View.VISIBLE);
            if (doc.getImage().startsWith("https") || doc.getImage().startsWith("http")) {
                ImageLoader.load(context, doc.getImage(), viewHolder.coverImage, R.mipmap.icon_doc_unknown);
            } else {
                ImageLoader.load(context, "https://png.reader.example/" + doc.getImage(), viewHolder.coverImage, R.mipmap.icon_doc_unknown);
            }
            if (viewHolder.coverBackground != null) {
                viewHolder.coverBackground.setVisibility(View.VISIBLE);
            }
        } else {
            // The format icon is chosen from the lower-cased getDocformat(). epub and xdf match by
            // suffix and the others must match exactly; doc/docx, xls/xlsx and ppt/pptx share
            // icons, and any other format gets the unknown icon. getDocformat() must not be null
            // here.
            if (doc.getDocformat().toLowerCase().equals("azw") || doc.getDocformat().toLowerCase().equals("azw") || doc.getDocformat().toLowerCase().equals("azw3")) {
                ImageLoader.setMipmap(context, viewHolder.coverImage, R.mipmap.icon_list_azw);
            } else if (doc.getDocformat().toLowerCase().equals("mobi")) {
                ImageLoader.setMipmap(context, viewHolder.coverImage, R.mipmap.icon_list_mobi);
            } else if (doc.getDocformat().toLowerCase().equals("pdf")) {
                ImageLoader.setMipmap(context, viewHolder.coverImage, R.mipmap.icon_list_pdf);
            } else if (doc.getDocformat().toLowerCase().equals("caj")) {
                ImageLoader.setMipmap(context, viewHolder.coverImage, R.mipmap.icon_list_caj);
            } else if (doc.getDocformat().toLowerCase().equals("md")) {
                ImageLoader.setMipmap(context, viewHolder.coverImage, R.mipmap.icon_list_md);
            } else if (doc.getDocformat().toLowerCase().endsWith("epub")) {
                ImageLoader.setMipmap(context, viewHolder.coverImage, R.mipmap.icon_list_epub);
            } else if (doc.getDocformat().toLowerCase().endsWith("xdf")) {
                ImageLoader.setMipmap(context, viewHolder.coverImage, R.mipmap.icon_list_xdf);
            } else if (doc.getDocformat().toLowerCase().equals("doc")) {
                ImageLoader.setMipmap(context, viewHolder.coverImage, R.mipmap.icon_list_word);
            } else if (doc.getDocformat().toLowerCase().equals("docx")) {
                ImageLoader.setMipmap(context, viewHolder.coverImage, R.mipmap.icon_list_word);
            } else if (doc.getDocformat().toLowerCase().equals("xls")) {
                ImageLoader.setMipmap(context, viewHolder.coverImage, R.mipmap.icon_list_xls);
            } else if (doc.getDocformat().toLowerCase().equals("xlsx")) {
                ImageLoader.setMipmap(context, viewHolder.coverImage, R.mipmap.icon_list_xls);
            } else if (doc.getDocformat().toLowerCase().equals("ppt")) {
                ImageLoader.setMipmap(context, viewHolder.coverImage, R.mipmap.icon_list_ppt);
            } else if (doc.getDocformat().toLowerCase().equals("pptx")) {
                ImageLoader.setMipmap(context, viewHolder.coverImage, R.mipmap.icon_list_ppt);
            } else if (doc.getDocformat().toLowerCase().equals("txt")) {
                ImageLoader.setMipmap(context, viewHolder.coverImage, R.mipmap.icon_list_txt);
            } else {
                ImageLoader.setMipmap(context, viewHolder.coverImage, R.mipmap.icon_doc_unknown);
            }
            // Format icons are shown without the cover backdrop, which only appears with remote
            // covers.
            if (viewHolder.coverBackground != null) {
                viewHolder.coverBackground.setVisibility(View.GONE);
            }
        }
        viewHolder.titleText.setText(doc.getTitle());
        // The size label uses the same getOffsetStart() value that the downloading row shows as
        // its current progress.
        viewHolder.sizeText.setText(FileUtils2.formatSize(doc.getOffsetStart()));
        SwipeLayout swipeLayout = helper.getView(R.id.doc_download_swipe_layout);
        final View mRightMenu = helper.getView(R.id.doc_download_right_menu);
        View btnConfirm = helper.getView(R.id.doc_download_right_menu_confirm);
        View ite1 = helper.getView(R.id.doc_download_right_menu_ite1);
        // Swipe is allowed only when mCanSwipe holds and this is not an e-ink build.
        if (mCanSwipe && !Doc88Application.isEinkBuild) {
            swipeLayout.setSwipeEnable(true);
        } else {
            swipeLayout.setSwipeEnable(false);
        }
        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onSwipeOpenStart(SwipeLayout layout) {
                // The right menu is made visible as soon as a swipe starts opening; the ite1
                // button hides it again with INVISIBLE, which keeps its space.
                mRightMenu.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSwipeClose(SwipeLayout layout) {
            }

            @Override
            public void onSwipeOpen(SwipeLayout layout) {
            }
        });
        if (ite1 != null) {
            ite1.setOnClickListener(v -> mRightMenu.setVisibility(View.INVISIBLE));
        }
        if (btnConfirm != null) {
            // The layout is closed before the delete callback runs, and the position passed is the
            // layout position at click time, not the position captured at bind.
            btnConfirm.setOnClickListener(v -> {
                swipeLayout.close();
                if (listener != null) {
                    listener.onItemDelete(helper.getLayoutPosition(), doc);
                }
            });
        }
    }


    /**
     * Only stores the count; no refresh is triggered.
     */
    public void setFinishedCount(int finishedCount) {
        this.finishedCount = finishedCount;
    }


    /**
     * Plain holder for the row's views; convert fills a new one on every bind rather than caching
     * it on the row.
     */
    class ViewHolder {
        ImageView coverImage;
        ImageView coverBackground;
        TextView titleText;
        TextView stateText;
        TextView speedText;
        TextView countText;
        TextView sizeText;
        LinearLayout stateArea;
        ImageView chooseImage;
        ImageView stateImage;
        View mainArea;
        TextView finishText;
    }

    /**
     * Implemented by the owner to remove a record after the swipe menu's confirm button is
     * pressed.
     */
    public interface OnItemDeleteListener {
        public void onItemDelete(int position, DocumentRecord doc);
    }

    public boolean isM_selected_mode() {
        return selectMode;
    }

    /**
     * Selecting disables swipe, and leaving select mode re-enables it except on e-ink builds; the
     * full refresh rebinds every row so circles and click states update.
     */
    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        if (!selectMode && !Doc88Application.isEinkBuild) {
            mCanSwipe = true;
        } else {
            mCanSwipe = false;
        }
        notifyDataSetChanged();
    }

    /**
     * Sets cover mode on; there is no way to turn it off.
     */
    public void initCoverMode() {
        this.coverMode = true;
    }

    /**
     * Convenience overload that passes no target view.
     */
    public void openDocument(DocumentRecord doc) {
        openDocument(doc, null);
    }

    public void openDocument(DocumentRecord doc, View targetView) {
        // The shared isClicking flag is set before launch, so repeat taps are ignored while it
        // stays true. The reader clears it when it opens; this adapter clears it when the
        // markdown conversion fails. A call is also skipped when
        // requestPermission() returns true.
        if (!ReaderApp.getInstance().isClicking && !fragment.requestPermission()) {
            // The flag is raised before the format routing starts, so a second tap during a slow
            // conversion is ignored.
            ReaderApp.getInstance().isClicking = true;
            launchReader(doc);
        }
    }

    /**
     * The route is chosen by getDocFormatAlt() for the ebook and markdown checks. The final branch
     * reads getDocformat() and the p_code fields instead.
     */
    private void launchReader(DocumentRecord doc) {
        // Logs the whole record as JSON before routing.
        Log.e("DocDownload","_00O000OOO00OO000:"+new Gson().toJson(doc));
        if (FileFormats.isEbookFormat(doc.getDocFormatAlt().toLowerCase())) {
            final Intent intent = new Intent(mContext, ReaderActivity.class);
            intent.putExtra("isMobiToEpub", true);
            intent.putExtra("local_path2", doc.getFileName());
            String fileName = doc.getFileName();
            // The hash of the alternate title keys the EPUB cache. The conversion directory is
            // CACHE_BOOK_DIR/<hash>, and the EPUB path appends the hash and .epub to that
            // directory string with no separator. For example, hash 42 gives the directory .../42
            // and the file .../4242.epub.
            int hashCode = doc.getTitleAlt().hashCode();
            Log.e("DocDownload", "startToEpub");
            String epubPath = new File(AppPaths.CACHE_BOOK_DIR.getPath(), hashCode + "").getPath() + hashCode + ".epub";
            File ofile = new File(epubPath);
            Uri uri = Uri.parse(epubPath);
            // The file's MD5 is computed once and kept on the record as its tag. If hashing
            // throws, the tag stays null and the reader receives a null md5 extra.
            if (doc.getTag() == null) {
                try {
                    doc.setTag(FileMd5Utils.getFileMD5String(new File(doc.getFileName())));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            intent.putExtra("IS_HD", false);
            intent.putExtra("IS_INK", Doc88Application.isEinkBuild);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("md5", doc.getTag());
            intent.putExtra("format", "epub");
            intent.putExtra("file_name", doc.getTitleAlt());
            // A cached EPUB is reused. Otherwise conversion runs first, and the dialog appears
            // only when getOffsetStart() exceeds 1024 * 18 * 1024 = 18,874,368 bytes.
            if (!ofile.exists()) {
                if (doc.getOffsetStart() > 1024 * 18 * 1024) {
                    dialog = new MobiLoadDialog();
                    dialog.show(fragmentManager, "_O000OOOO0OOO0O0O");
                }
                // Conversion runs on a new thread after an 800 ms pause and then launches the
                // reader. The NEW_TASK flag lets the activity start from a non-activity context,
                // and an interrupted sleep is rethrown unchecked.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(800);
                            LibMobi.convertToEpub(fileName, new File(AppPaths.CACHE_BOOK_DIR.getPath(), hashCode + "").getPath());
                            mContext.startActivity(intent);
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }).start();
            } else {
                mContext.startActivity(intent);
            }
        } else if (doc.getDocFormatAlt().toLowerCase().endsWith("md")) {
            final Intent intent = new Intent(mContext, ReaderActivity.class);
            intent.putExtra("id", doc.getRecordId());
            intent.putExtra("isMobiToEpub", true);
            intent.putExtra("local_path2", doc.getFileName());
            String basePath = new File(AppPaths.CACHE_BOOK_DIR.getPath()).getPath();
            // The last three characters, assumed to be ".md", are cut from the title. For example,
            // "notes.md" (length 8) becomes "notes" and maps to <cache>/notes.pdf; a title shorter
            // than three characters throws here.
            String title = doc.getTitleAlt().substring(0, doc.getTitleAlt().length() - 3);
            File pdfFile = new File(basePath + "/" + title + ".pdf");
            Uri uri = Uri.parse(basePath + "/" + title + ".pdf");
            if (doc.getTag() == null) {
                try {
                    doc.setTag(FileMd5Utils.getFileMD5String(new File(doc.getFileName())));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            intent.putExtra("IS_HD", false);
            intent.putExtra("IS_INK", Doc88Application.isEinkBuild);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Besides the extras shared with the ebook route, the markdown route sends the record
            // id and p_code, and labels the format as pdf.
            intent.putExtra("p_code", doc.getPCode());
            intent.putExtra("md5", doc.getTag());
            intent.putExtra("format", "pdf");
            intent.putExtra("file_name", doc.getTitleAlt());
            // A cached PDF opens directly. Otherwise the dialog is shown on the fragment's child
            // manager while PdfProducer writes the PDF into the cache directory under the stripped
            // title.
            if (!pdfFile.exists()) {
                dialog = new MobiLoadDialog();
                dialog.show(fragment.getChildFragmentManager(), "_O000OOOO0OOO0O0O");
                try {
                    if (!pdfFile.exists()) {
                        PdfProducer.produce(mContext, new File(doc.getFileName()), basePath, title, new PdfProducer.OnFileCallBack() {

                            @Override
                            public void onSuccess(File file) {
                                mContext.startActivity(intent);
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }

                            @Override
                            public void onException() {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                ReaderApp.getInstance().isClicking = false;
                            }
                        });
                    }
                } catch (FileNotFoundException e) {
                    throw new RuntimeException(e);
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
            } else {
                mContext.startActivity(intent);
            }
        } else {
            // The intent is built on the io scheduler because xdf extraction and file checks touch
            // storage; the result is delivered on the main thread, where the activity is started.
            Disposable disposable = Observable.create(new ObservableOnSubscribe<Intent>() {
                @Override
                public void subscribe(ObservableEmitter<Intent> emitter) throws Exception {
                    // Without a context nothing is emitted, so the subscriber never runs and no
                    // reader opens.
                    if (context == null) {
                        return;
                    }
                    String fileName = doc.getFileName();
                    Intent intent;
                    // Text files go to TxtReaderActivity only when getP_code() fails
                    // CommonUtils.isNameWithoutDot; every other case uses ReaderActivity.
                    if (doc.getDocformat().toLowerCase().toLowerCase().endsWith("txt") && !CommonUtils.isNameWithoutDot(doc.getP_code())) {
                        intent = new Intent(context, TxtReaderActivity.class);
                    } else {
                        intent = new Intent(context, ReaderActivity.class);
                    }
                    intent.putExtra("IS_INK", Doc88Application.isEinkBuild);
                    intent.setAction(Intent.ACTION_VIEW);
                    // local_path is added only if the file is on disk; the intent data is chosen
                    // separately below.
                    if (new File(fileName).exists()) {
                        intent.putExtra("local_path", fileName);
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // An xdf is ready when both doc.ybs and docSrc.xml exist under
                    // <savePath>/doc88/cache/<pcode>. If either is missing, the archive is
                    // extracted into the cache root; a failed extraction or empty info emits a
                    // data-less Intent, which the subscriber turns into an error toast.
                    if ("xdf".equalsIgnoreCase(doc.getDocformat())) {
                        String pcode = doc.getPCode();
                        boolean isunzip = new File(ReaderApp.getInstance().getSavePath() + File.separator + "doc88"
                                + File.separator + "cache" + File.separator + pcode + File.separator + "doc.ybs").exists();
                        boolean issrc = new File(ReaderApp.getInstance().getSavePath() + File.separator + "doc88"
                                + File.separator + "cache" + File.separator + pcode + File.separator + "docSrc.xml").exists();
                        if (!isunzip || !issrc) {
                            if (!XdfCore.loadXdfArchive(doc.getFileName(), ReaderApp.getInstance().getSavePath() + File.separator + "doc88" + File.separator + "cache")) {
                                emitter.onNext(new Intent());
                                return;
                            }
                            String info = XdfCore.loadXdfInfo(doc.getFileName());
                            if (StringUtils.isEmpty(info)) {
                                emitter.onNext(new Intent());
                                return;
                            }
                            try {
                                JSONObject obj = new JSONObject(info);
                                // The record's p_code is replaced from the archive info only when
                                // the current one fails isNameWithoutDot. A missing key gives an
                                // empty string, and bad JSON is logged and ignored.
                                if (!CommonUtils.isNameWithoutDot(doc.getP_code())) {
                                    doc.setP_code(JsonHelper.getStringOrEmpty(obj, "p_code"));
                                }
                            } catch (JSONException exx) {
                                exx.printStackTrace();
                            }
                        }

                        // xdf documents always open from the archive path itself, with the raw
                        // format passed along.
                        Uri uri = Uri.parse(doc.getFileName());
                        intent.putExtra("format", doc.getDocformat());
                        intent.setData(uri);
                    } else {
                        // A record with a non-empty p_id on this branch returns without emitting,
                        // so nothing opens. Without one, data is set only for a valid existing
                        // path; otherwise data stays null and the toast is shown.
                        if (!CommonUtils.isNameWithoutDot(doc.getP_code())) {
                            if (doc.getP_id() != null && doc.getP_id().length() > 0) {
                                return;
                            }
                            if (StringUtils.isValidPath(doc.getFileName()) && new File(doc.getFileName()).exists()) {
                                Uri uri = Uri.parse(fileName);
                                intent.setData(uri);
                            }
                        } else {
                            Uri uri = null;
                            Log.e("DocDownload", "这里：222");
                            // A finished PDF that still exists opens from its file. Any other case
                            // points at doc.ybs in the record's p_code cache directory, whether or
                            // not that file exists.
                            if (StringUtils.isValidPath(doc.getFileName()) && new File(doc.getFileName()).exists()
                                    && doc.getDocformat().toLowerCase().equals("pdf") && doc.getDownloadState() == 2) {
                                uri = Uri.parse(fileName);
                            } else {
                                fileName = Doc88Application.getSavePath() + File.separator + "doc88" + File.separator + "cache" + File.separator + doc.getP_code() + File.separator;
                                uri = Uri.parse(fileName + "doc.ybs");
                            }
                            if (uri != null) {
                                intent.setData(uri);
                            }
                        }
                    }
                    // Exactly one intent is emitted on the paths that reach here, and the
                    // subscriber receives it once.
                    emitter.onNext(intent);
                    emitter.onComplete();
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Intent>() {
                        @Override
                        public void accept(Intent intent) throws Exception {
                            // A null data Uri is the signal for an unusable record, and the toast
                            // asks the user to delete and re-download; otherwise the p_id, p_code
                            // and title extras are added and the reader starts.
                            if (intent.getData() == null) {
                                ToastUtils.showToast(context, "文档信息有误，请删除记录后重新下载");
                            } else {
                                intent.putExtra("p_id", doc.getP_id());
                                intent.putExtra("p_code", doc.getP_code());
                                intent.putExtra("file_name", doc.getTitleAlt());
                                context.startActivity(intent);
                            }
                        }
                    });
            // The subscription is registered in BaseActivity's shared disposable set, so it can be
            // disposed along with that set.
            BaseActivity.getDisposables().add(disposable);
        }
    }

    /**
     * Replaces the list reference used by contains() during binding and rebinds all rows.
     */
    public void setSelectedItems(List<DocumentRecord> selectedItems) {
        this.selectedItems = selectedItems;
        notifyDataSetChanged();
    }
}
