/*
 * Binds upload-list rows for DownloadTask items and opens finished documents in a reader. convert
 * reads each task's retry count as an upload state (0 not uploaded, 1 uploading, 2 finished, 3
 * paused, 4 waiting), draws its text, progress and icon, and sends state-area taps to the owning
 * DocUploadFragment before redrawing the row. Selection mode swaps the state icon for a check
 * circle and turns swiping off; it uses the selectedItems list shared with the fragment. openItem
 * blocks double opens with ReaderApp's isClicking flag, then openFile converts ebooks to EPUB or
 * Markdown to PDF in a cache directory when needed and starts the reader.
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
import com.bravizo.doc88lib.util.ViewHelper;
import com.bravizo.doc88lib.util.FileUtils2;
import com.bravizo.doc88lib.util.StringUtils;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.doc88lib.util.CommonUtils;
import com.bravizo.doc88lib.util.ImageLoader;
import com.bravizo.doc88lib.util.FileMd5Utils;
import com.bravizo.doc88lib.util.FileFormats;
import com.bravizo.lib.R;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.dialog.MobiLoadDialog;
import com.bravizo.lib.fragment.DocUploadFragment;
import com.bravizo.lib.mdtopdf.export.PdfProducer;
import com.bravizo.lib.model.db.DownloadTask;
import com.bravizo.lib.utils.AppPaths;
import com.bravizo.reader.ReaderApp;
import com.bravizo.reader.activity.TxtReaderActivity;
import com.bravizo.reader.core.ReaderActivity;
import com.foobnix.libmobi.LibMobi;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.List;

public class DocUploadAdapter extends BaseQuickAdapter<DownloadTask, BaseViewHolder> {
    /**
     * Shared with the fragment by reference. Membership is tested with contains, so it depends on
     * DownloadTask equality, and setSelectedItems replaces the whole list.
     */
    private List<DownloadTask> selectedItems;
    /**
     * Read both when a row is bound and again inside its click handler, so a click acts on the
     * mode current at click time.
     */
    private boolean selectedMode = false;
    Context context;
    DocUploadFragment fragment;
    /**
     * Number shown in the header label of the first finished row; a new value appears only when
     * that row is bound again.
     */
    private int finishedCount = 0;
    /**
     * Set to true by initCoverMode from the constructor; while true, rows show a format icon
     * instead of loading a cover image.
     */
    private boolean coverMode;
    /**
     * Cleared by setSelectedMode in selection mode or on e-ink builds, and applied to each row's
     * SwipeLayout when the row is bound.
     */
    private boolean mCanSwipe = true;
    private OnItemActionListener actionListener;
    private FragmentManager manager;
    /**
     * Progress dialog for a conversion in progress; the field is overwritten by each conversion
     * that shows one and is dismissed from that conversion's completion path.
     */
    private MobiLoadDialog dialog;

    /**
     * The context is taken from the fragment here, so the fragment must already be attached;
     * fragmentManager is where the ebook conversion dialog is shown.
     */
    public DocUploadAdapter(DocUploadFragment fragment, List<DownloadTask> data,
                            List<DownloadTask> selectedItems, FragmentManager fragmentManager) {
        super(R.layout.ite_list_doc_upload, data);
        this.fragment = fragment;
        context = fragment.getContext();
        this.selectedItems = selectedItems;
        this.manager = fragmentManager;
        initCoverMode();//初始化封面模式
    }

    public void setActionListener(OnItemActionListener listener) {
        actionListener = listener;
    }

    @Override
    protected void convert(final BaseViewHolder helper, DownloadTask item) {

        // A stored size of zero is filled in from the file at remoteUrl, which is used as a local
        // path here; if that file does not exist, the size stays zero.
        if (item.getFileSize() == 0) {
            File file = new File(item.getRemoteUrl());
            if (file.exists()) {
                item.setFileSize(file.length());
            }
        }
        View v = helper.getConvertView();
        // A new holder is filled on every bind, so no view lookups are kept between binds.
        final ViewHolder holder = new ViewHolder();

        holder.coverImage = (ImageView) v.findViewById(R.id.doc_upload_list_ite_image);
        holder.imageBg = (ImageView) v.findViewById(R.id.doc_upload_list_ite_image_bg);
        holder.errorIcon = (ImageView) v.findViewById(R.id.doc_upload_list_ite_error_img);
        holder.titleText = (TextView) v.findViewById(R.id.doc_upload_list_ite_title);
        holder.errorText = (TextView) v.findViewById(R.id.doc_upload_list_ite_error_txt);
        holder.stateText = (TextView) v.findViewById(R.id.doc_upload_list_ite_state_txt);
        holder.uploadCountText = (TextView) v.findViewById(R.id.doc_upload_list_ite_upload_count);
        holder.docSizeText = (TextView) v.findViewById(R.id.doc_upload_list_ite_doc_size);
        holder.stateArea = (LinearLayout) v.findViewById(R.id.doc_upload_list_ite_state_area);
        holder.normalArea = (LinearLayout) v.findViewById(R.id.doc_upload_list_ite_normal_parent);
        holder.errorArea = (LinearLayout) v.findViewById(R.id.doc_upload_list_ite_error_parent);
        holder.chooseIcon = (ImageView) v.findViewById(R.id.doc_upload_list_ite_choose_img);
        holder.stateIcon = (ImageView) v.findViewById(R.id.doc_upload_list_ite_state);
        holder.coverImage = (ImageView) v.findViewById(R.id.doc_upload_list_ite_image);
        holder.imageBg = (ImageView) v.findViewById(R.id.doc_upload_list_ite_image_bg);
        holder.titleText = (TextView) v.findViewById(R.id.doc_upload_list_ite_title);
        holder.mainArea = v.findViewById(R.id.doc_upload_list_ite_main_area);
        holder.finishText = (TextView) v.findViewById(R.id.doc_upload_finish_text);


        // Only the task flagged as the first finished one shows the finished header, which carries
        // finishedCount, e.g. a count of 5 shows (5) in the label.
        boolean firstFinished = item.isM_first_finished();
        if (firstFinished) {
            holder.finishText.setVisibility(View.VISIBLE);
            helper.setText(R.id.doc_upload_finish_text, "上传完成（" + finishedCount + "）");
        } else {
            holder.finishText.setVisibility(View.GONE);
        }

        // In selection mode the state icon gives way to a check circle, blue when selectedItems
        // contains the task, and both tap areas stop being clickable.
        if (selectedMode) {
            holder.stateIcon.setVisibility(View.GONE);
            holder.chooseIcon.setVisibility(View.VISIBLE);
            if (selectedItems.contains(item)) {
                holder.chooseIcon.setImageResource(R.mipmap.icon_choose_circle_blue);
            } else {
                holder.chooseIcon.setImageResource(R.mipmap.icon_choose_circle_not);

            }
            holder.stateArea.setClickable(false);
            holder.mainArea.setClickable(false);
        } else {
            holder.chooseIcon.setVisibility(View.GONE);
            holder.stateIcon.setVisibility(View.VISIBLE);
            holder.stateArea.setClickable(true);
            holder.mainArea.setClickable(true);



            // A small state machine over the retry count. 0 starts the upload and marks it waiting
            // (4), 1 or 4 pause it (3), 2 hands the finished task to the fragment, and 3 only
            // shows a wait toast.
            ViewHelper.setOnClick(holder.stateArea, view -> {
                if (selectedMode) {
                    fragment.toggleSelection(helper.getAdapterPosition());
                } else {
                    // With no network the task state is left unchanged and only the network error
                    // toast is shown.
                    if (CommonUtils.isNetworkAvailable(context)) {

                        if (item.getRetryCount() == 3) {
                            ToastUtils.showToast(context,"暂停中请稍后");
                        } else if (item.getRetryCount() == 0) {
                            // When requestPermission returns true the tap does nothing more, so an
                            // upload starts only on a tap where it returns false.
                            if (fragment.requestPermission()) {
                            } else {
                                // Setting 4 before startUpload makes the row read as waiting until
                                // the fragment moves the task on.
                                item.setRetryCount(4);
                                fragment.startUpload(item, helper.getAdapterPosition());
                                holder.stateIcon.setImageResource(R.mipmap.icon_upload_ing);
                            }
                        } else if (item.getRetryCount() == 1) {
                            item.setRetryCount(3);
                            fragment.pauseUpload(item);
                            holder.stateIcon.setImageResource(R.mipmap.icon_up_down_start);

                        } else if (item.getRetryCount() == 2) {//成功
                            // open
                            fragment.handleUploadedItem(item);
                        } else if (item.getRetryCount() == 4) {
                            //待上传
                            item.setRetryCount(3);
                            fragment.pauseUpload(item);
                            holder.stateIcon.setImageResource(R.mipmap.icon_up_down_start);
                        }

                        // Redraws only this row with a payload, so the text and icon below are
                        // recomputed from the retry count set above.
                        notifyItemChanged(helper.getAdapterPosition(), "daoke");
                    } else {
                        ToastUtils.showToast(context, context.getString(R.string.network_error));

                    }
                }
            });
            // Tapping the main area opens the file only once the upload is finished (2); every
            // other state ignores the tap.
            ViewHelper.setOnClick(holder.mainArea, v1 -> {
                if (item.getRetryCount() == 2) {
                    openItem(item);
                }
            });
        }


        // States 0 and 1 share the normal layout with the count text, and only state 1 fills in
        // progress.
        if (item.getRetryCount() == 0 || item.getRetryCount() == 1) {
            holder.normalArea.setVisibility(View.VISIBLE);
            holder.errorArea.setVisibility(View.GONE);
            holder.docSizeText.setVisibility(View.GONE);
            holder.uploadCountText.setVisibility(View.VISIBLE);
            if (item.getRetryCount() == 1) {

                // getState is treated as a percentage of the file size, and the multiply runs
                // before the divide so integer math does not round the fraction to zero. For
                // example, 2,000,000 bytes at 25 gives 500,000 bytes over 2,000,000, each then
                // passed through formatSize.
                String currentCount = FileUtils2.formatSize(item.getFileSize() * item.getState() / 100);
                String totalCount = FileUtils2.formatSize(item.getFileSize());

                holder.uploadCountText.setText(currentCount + "/" + totalCount);
                holder.stateText.setText("正在上传");

                holder.stateIcon.setImageResource(R.mipmap.icon_upload_ing);
            } else {
                holder.uploadCountText.setText("");
                holder.stateText.setText("未上传");

                holder.stateIcon.setImageResource(R.mipmap.icon_up_down_start);

            }

        } else if (item.getRetryCount() == 3) {
            holder.normalArea.setVisibility(View.VISIBLE);
            holder.errorArea.setVisibility(View.GONE);
            holder.docSizeText.setVisibility(View.GONE);
            holder.uploadCountText.setVisibility(View.VISIBLE);

            holder.uploadCountText.setText("");
            holder.stateText.setText("暂停上传");
            holder.stateIcon.setImageResource(R.mipmap.icon_up_down_start);
        } else if (item.getRetryCount() == 4) {
            holder.normalArea.setVisibility(View.VISIBLE);
            holder.errorArea.setVisibility(View.GONE);
            holder.docSizeText.setVisibility(View.GONE);
            holder.uploadCountText.setVisibility(View.VISIBLE);

            holder.uploadCountText.setText("");
            holder.stateText.setText("等待上传");
            holder.stateIcon.setImageResource(R.mipmap.icon_up_down_waiting);
        } else if (item.getRetryCount() == 2) {
            holder.uploadCountText.setVisibility(View.GONE);
            holder.docSizeText.setVisibility(View.VISIBLE);
            String sDocSize = FileUtils2.formatSize(item.getFileSize());
            holder.docSizeText.setText(sDocSize);
            holder.stateText.setText("上传完成");
            holder.stateIcon.setVisibility(View.GONE);
        }

        // 封面模式下只显示格式图标
        if (!coverMode && item.getLocalPath() != null && item.getLocalPath().length() > 0) {
            holder.coverImage.setVisibility(View.VISIBLE);
            // A cover source in localPath that starts with http is loaded as given. A local path
            // gets a file scheme when remoteUrl is set and the category is not a document name;
            // otherwise it gets a fixed remote host prefix.
            if (item.getRemoteUrl() != null && item.getRemoteUrl().length() > 0 && !CommonUtils.isDocumentFileName(item.getCategory())) {
                if (item.getLocalPath().startsWith("https")||item.getLocalPath().startsWith("http")) {
                    ImageLoader.load(context, item.getLocalPath(), holder.coverImage, R.mipmap.icon_doc_unknown);
                } else {
                    ImageLoader.load(context, "file://" + item.getLocalPath(), holder.coverImage, R.mipmap.icon_doc_unknown);
                }
            } else {

                if (item.getLocalPath().startsWith("https")||item.getLocalPath().startsWith("http")) {
                    ImageLoader.load(context, item.getLocalPath(), holder.coverImage, R.mipmap.icon_doc_unknown);
                } else {
                    ImageLoader.load(context, "https://png.cdn.example/" + item.getLocalPath(), holder.coverImage, R.mipmap.icon_doc_unknown);

                }

            }

            if (holder.imageBg != null) {
                holder.imageBg.setVisibility(View.VISIBLE);
            }
        } else {
            // The icon is chosen from the lower-cased category, which must not be null. epub, xdf,
            // caj and md match as suffixes, so kepub also gets the epub icon, while the other
            // formats must match exactly and unknown ones fall back to the unknown icon.
            if (item.getCategory().toLowerCase().equals("mobi")) {
                ImageLoader.setMipmap(context, holder.coverImage, R.mipmap.icon_list_mobi);
            } else if (item.getCategory().toLowerCase().equals("azw")||item.getCategory().toLowerCase().equals("azw3")||item.getCategory().toLowerCase().equals("azw4")) {
                ImageLoader.setMipmap(context, holder.coverImage, R.mipmap.icon_list_azw);
            } else if (item.getCategory().toLowerCase().equals("pdf")) {
                ImageLoader.setMipmap(context, holder.coverImage, R.mipmap.icon_list_pdf);
            } else if (item.getCategory().toLowerCase().endsWith("epub")) {
                ImageLoader.setMipmap(context, holder.coverImage, R.mipmap.icon_list_epub);
            } else if (item.getCategory().toLowerCase().endsWith("xdf")) {
                ImageLoader.setMipmap(context, holder.coverImage, R.mipmap.icon_list_xdf);
            } else if (item.getCategory().toLowerCase().endsWith("caj")) {
                ImageLoader.setMipmap(context, holder.coverImage, R.mipmap.icon_list_caj);
            } else if (item.getCategory().toLowerCase().endsWith("md")) {
                ImageLoader.setMipmap(context, holder.coverImage, R.mipmap.icon_list_md);
            } else if (item.getCategory().toLowerCase().equals("doc")) {
                ImageLoader.setMipmap(context, holder.coverImage, R.mipmap.icon_list_word);
            } else if (item.getCategory().toLowerCase().equals("docx")) {
                ImageLoader.setMipmap(context, holder.coverImage, R.mipmap.icon_list_word);
            } else if (item.getCategory().toLowerCase().equals("xls")) {
                ImageLoader.setMipmap(context, holder.coverImage, R.mipmap.icon_list_xls);
            } else if (item.getCategory().toLowerCase().equals("xlsx")) {
                ImageLoader.setMipmap(context, holder.coverImage, R.mipmap.icon_list_xls);
            } else if (item.getCategory().toLowerCase().equals("ppt")) {
                ImageLoader.setMipmap(context, holder.coverImage, R.mipmap.icon_list_ppt);
            } else if (item.getCategory().toLowerCase().equals("pptx")) {
                ImageLoader.setMipmap(context, holder.coverImage, R.mipmap.icon_list_ppt);
            } else if (item.getCategory().toLowerCase().equals("txt")) {
                ImageLoader.setMipmap(context, holder.coverImage, R.mipmap.icon_list_txt);
            } else {
                ImageLoader.setMipmap(context, holder.coverImage, R.mipmap.icon_doc_unknown);
            }
            if (holder.imageBg != null) {
                holder.imageBg.setVisibility(View.GONE);
            }
        }

        // The size text is set for every state, but it is visible only where a state branch above
        // made it visible.
        holder.titleText.setText(item.getTitle());
        holder.docSizeText.setText(FileUtils2.formatSize(item.getFileSize()));


        // The menu views are looked up through the helper and may be missing from the layout,
        // hence the null checks on them below.
        SwipeLayout swipeLayout = helper.getView(R.id.doc_upload_swipe_layout);
        View mRightMenu = helper.getView(R.id.doc_upload_right_menu);
        View rightMenuConfirm = helper.getView(R.id.doc_upload_right_menu_confirm);
        View rightMenuItem1 = helper.getView(R.id.doc_upload_right_menu_ite1);
        //选择模式或墨水屏版本下禁用侧滑
       swipeLayout.setSwipeEnable(mCanSwipe&&!Doc88Application.isEinkBuild);
        // Opening the swipe shows the right menu. The first menu item hides it again but leaves
        // the row swiped open.
        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onSwipeOpenStart(SwipeLayout layout) {
                mRightMenu.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSwipeOpen(SwipeLayout layout) {
            }

            @Override
            public void onSwipeClose(SwipeLayout layout) {
            }
        });
        /**
         * 关闭
         */
        if (rightMenuItem1 != null) {
            rightMenuItem1.setOnClickListener(view -> mRightMenu.setVisibility(View.INVISIBLE));
        }
        if (rightMenuConfirm != null) {
            // Confirm closes the row first, then reports the layout position read at click time
            // together with the bound task.
            rightMenuConfirm.setOnClickListener(view -> {
                swipeLayout.close();
                if (actionListener != null) {
                    actionListener.onConfirmClick(helper.getLayoutPosition(), item);
                }
            });
        }


    }

    /**
     * The new count shows only when the first finished row is bound again.
     */
    public void setFinishedCount(int finishedCount) {
        this.finishedCount = finishedCount;
    }

    public boolean isM_selected_mode() {
        return selectedMode;
    }

    /**
     * Only updates flags, so the list must be refreshed for rows to swap icons and swipe state. On
     * e-ink builds swiping stays off in either mode.
     */
    public void setSelectedMode(boolean selectMode) {
        selectedMode = selectMode;
        if (selectMode||Doc88Application.isEinkBuild) {
            mCanSwipe = false;
        } else {
            mCanSwipe = true;
        }
    }

    /**
     * Turns cover mode on; nothing in this adapter turns it off.
     */
    public void initCoverMode() {
        coverMode = true;
    }

    /**
     * The two-argument form does not read contextView, so passing null changes nothing.
     */
    public void openItem(DownloadTask downloadTask) {
        openItem(downloadTask, null);
    }

    public void openItem(DownloadTask mFileEntity, View contextView) {

        // The shared isClicking flag ignores a second open while one is in progress. It is set
        // only after the permission check passes, so a tap that triggers a permission request
        // leaves it clear.
        if (ReaderApp.getInstance().isClicking) {
        } else {
            if (fragment.requestPermission()) {
                return;
            }
            ReaderApp.getInstance().isClicking = true;
            openFile(mFileEntity);
        }

    }

    /**
     * Picks a reader by category. Ebook formats go to ReaderActivity after conversion to EPUB,
     * Markdown after rendering to PDF, and all other formats open directly, with some txt files
     * going to TxtReaderActivity.
     */
    private void openFile(DownloadTask item) {
        Intent intent;
        Log.e("docup", "_00OOOO0000OO000O1:" + new Gson().toJson(item));
        String remoteUrl = item.getRemoteUrl();
        String sCategory = item.getCategory().toLowerCase();
        if (FileFormats.isEbookFormat(sCategory)) {
            intent = new Intent(mContext, ReaderActivity.class);
            intent.putExtra("id", item.getId());
            intent.putExtra("isMobiToEpub", true);
            intent.putExtra("local_path2", item.getRemoteUrl());
            String finalRemoteUrl = remoteUrl;
            // The cache location is keyed by the title's hash code, so opening the same title
            // again can reuse an earlier conversion.
            int epubName = item.getTitle().hashCode();
            Log.e("docup", "startToEpub");
            // The file whose existence decides whether conversion runs, e.g. a hash of 42 gives
            // the cache path followed by 4242.epub; its URI becomes the intent data.
            String epubPath = new File(AppPaths.CACHE_BOOK_DIR.getPath(), epubName + "").getPath() + epubName+".epub";
            File epubFile = new File(epubPath);
            Uri uri = Uri.parse(epubPath);
            // The MD5 of the local file is cached in the errorMessage field and sent as the md5
            // extra. If hashing throws, the trace is printed and md5 stays null.
            if (item.getErrorMessage() == null) {
                try {
                    item.setErrorMessage(FileMd5Utils.getFileMD5String(new File(item.getRemoteUrl())));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            intent.putExtra("IS_HD", false);
            intent.putExtra("IS_INK", Doc88Application.isEinkBuild);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


            intent.putExtra("p_code", item.getFileUrl());
            intent.putExtra("md5", item.getErrorMessage());
            intent.putExtra("format", "epub");
            intent.putExtra("file_name", item.getTitle());
            // With no cached EPUB, conversion runs on a new thread. Files over 18 MiB (18 × 1024 ×
            // 1024 = 18,874,368 bytes) also get a progress dialog first.
            if (!epubFile.exists()) {
                if (item.getFileSize()>(18*1024*1024)){
                    dialog = new MobiLoadDialog();
                    dialog.show(manager, "_O000OOOO0OOO0O0O");
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The thread waits 800 ms, converts into the hash-named cache
                            // directory, then starts the reader and dismisses the dialog if one
                            // was shown.
                            Thread.sleep(800);
                            LibMobi.convertToEpub(finalRemoteUrl, new File(AppPaths.CACHE_BOOK_DIR.getPath(), epubName + "").getPath());
                            mContext.startActivity(intent);
                            if (dialog != null) {
                                dialog.dismiss();
                            }

                        } catch (InterruptedException e) {
                            // An interrupt during the wait ends the thread with a
                            // RuntimeException, so no reader is started.
                            throw new RuntimeException(e);
                        }
                    }
                }).start();


            } else {
                mContext.startActivity(intent);
            }


        } else if (sCategory.toLowerCase().endsWith("md")) {
            intent = new Intent(mContext, ReaderActivity.class);
            intent.putExtra("id", item.getId());
            intent.putExtra("isMobiToEpub", true);
            intent.putExtra("local_path2", item.getRemoteUrl());

            String epubName = new File(AppPaths.CACHE_BOOK_DIR.getPath()).getPath();
            // Drops the last three characters of the title, e.g. notes.md becomes notes. A title
            // shorter than three characters makes substring throw.
            String name = item.getTitle().substring(0, item.getTitle().length() - 3);
            // The PDF is rendered into the cache directory as name.pdf and is reused when it
            // already exists.
            File epubFile = new File(epubName + "/" + name + ".pdf");
            Uri uri = Uri.parse(epubName + "/" + name + ".pdf");
            if (item.getErrorMessage() == null) {
                try {
                    item.setErrorMessage(FileMd5Utils.getFileMD5String(new File(item.getRemoteUrl())));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            intent.putExtra("IS_HD", false);
            intent.putExtra("IS_INK", Doc88Application.isEinkBuild);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


            intent.putExtra("p_code", item.getFileUrl());
            intent.putExtra("md5", item.getErrorMessage());
            intent.putExtra("format", "pdf");
            intent.putExtra("file_name", item.getTitle());
            // Here the dialog is shown whatever the file size, in the fragment's child manager,
            // and PdfProducer reports back through the callback.
            if (!epubFile.exists()) {
                dialog = new MobiLoadDialog();
                dialog.show(fragment.getChildFragmentManager(), "_O000OOOO0OOO0O0O");
                try {
                    if (!epubFile.exists()) {
                        PdfProducer.produce(mContext, new File(item.getRemoteUrl()), epubName, name, new PdfProducer.OnFileCallBack() {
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
                                // Only the failure callback clears isClicking, which lets the user
                                // tap to open again.
                                ReaderApp.getInstance().isClicking = false;
                            }
                        });
                    }
                } catch (FileNotFoundException e) {
                    // A missing source file or an unsupported encoding reported by produce is
                    // rethrown unchecked.
                    throw new RuntimeException(e);
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }

            } else {

                mContext.startActivity(intent);
            }


        } else {


            // Txt files go to TxtReaderActivity only when isNameWithoutDot rejects fileUrl; every
            // other case uses ReaderActivity.
            if (sCategory.toLowerCase().endsWith("txt")&&!CommonUtils.isNameWithoutDot(item.getFileUrl())) {
                intent = new Intent(context, TxtReaderActivity.class);
            } else {
                intent = new Intent(context, ReaderActivity.class);
            }
            intent.putExtra("IS_INK", Doc88Application.isEinkBuild);
            intent.setAction(Intent.ACTION_VIEW);

            // 先找本地生的内容
            if ((new File(remoteUrl)).exists()) {
                // 存本地路径

                intent.putExtra("local_path", remoteUrl);

            }

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // When fileUrl passes isNameWithoutDot it is used as a code. A finished pdf whose
            // remoteUrl passes isNetworkUrl and exists on disk opens from that path. Otherwise the
            // URI points at doc.ybs in that code's cache folder, e.g. code ab12 gives the save
            // path plus /docapp/cache/ab12/doc.ybs.
            if (CommonUtils.isNameWithoutDot(item.getFileUrl())) {
                Uri uri;

                // 如果是PDF的话
                if (StringUtils.isNetworkUrl(item.getRemoteUrl()) && (new File(item.getRemoteUrl())).exists() && item.getCategory().toLowerCase().equals("pdf") && item.getRetryCount() == 2) {
                    uri = Uri.parse(remoteUrl);

                } else {
                    String projectID = item.getFileUrl();
                    String fn = Doc88Application.getSavePath() + File.separator + "docapp" + File.separator + "cache" + File.separator + projectID + File.separator;
                    uri = Uri.parse(fn + "doc" + file_extension);

                }
                if (uri != null) {
                    intent.setData(uri);
                }
            } else {
                // A non-empty remark returns before any activity starts. Otherwise data is set
                // only when remoteUrl passes isNetworkUrl and also exists as a file.
                if (item.getRemark() != null && item.getRemark().length() > 0) {
                    return;
                } else {
                    if (StringUtils.isNetworkUrl(item.getRemoteUrl())&& (new File(item.getRemoteUrl())).exists()) {
                        intent.setData(Uri.parse(remoteUrl));
                    }
                }
            }


            intent.putExtra("p_id", item.getRemark()); // remark诡异的传入了p_id
            intent.putExtra("p_code", item.getFileUrl());
            intent.putExtra("file_name", item.getTitle());


            // Started with the fragment's context and the new-task flag added above.
            context.startActivity(intent);
        }

    }


    /**
     * Extension of the cached document file that the reader is pointed at for items whose fileUrl
     * passes isNameWithoutDot.
     */
    private static final String file_extension = ".ybs";

    /**
     * Replaces the shared list and redraws every row so the check circles match it.
     */
    public void setSelectedItems(List<DownloadTask> items) {
        selectedItems = items;
        notifyDataSetChanged();
    }

    /**
     * Callback for the swipe menu's confirm action, given the row position and its task.
     */
    public interface OnItemActionListener {

        void onConfirmClick(int position, DownloadTask mEntity);
    }

    /**
     * Plain bundle of row views; convert fills a new one on each bind and keeps no reference to
     * it.
     */
    class ViewHolder {
        ImageView coverImage;
        ImageView imageBg;
        TextView titleText;
        TextView errorText;
        View mainArea;
        TextView uploadCountText;
        TextView docSizeText;
        TextView stateText;
        TextView finishText;
        ImageView stateIcon;
        LinearLayout stateArea;
        LinearLayout normalArea;
        ImageView chooseIcon;
        ImageView errorIcon;
        LinearLayout errorArea;
    }
}
