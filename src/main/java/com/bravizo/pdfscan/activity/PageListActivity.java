/*
 * Shows scanned pages one per screen with an "n/N" counter. The user can delete the current page
 * or toggle an edit mode that locks scrolling. The list arrives in the "pages" extra and is shared
 * with the adapter; a delete removes both the image file and the list entry. Leaving by the back
 * button or the back key returns the list, with result code HAD_EDIT, or HAD_DELETE once any
 * delete has happened. A posted list of pages closes the screen.
 */
package com.bravizo.pdfscan.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravizo.doc88lib.util.ViewHelper;
import com.bravizo.pdfscan.R;
import com.bravizo.pdfscan.adapter.PaperResultAdapter;
import com.bravizo.pdfscan.application.StoragePaths;
import com.bravizo.pdfscan.layoutmanager.PageScrollHelper;
import com.bravizo.pdfscan.layoutmanager.ScrollableLayoutManager;
import com.bravizo.pdfscan.model.PageResult;
import com.bravizo.pdfscan.utils.DevLog;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.pdfscan.view.DigitProgressBar;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PageListActivity extends WaitingActivity {

    private RecyclerView recyclerView;

    private LinearLayout waitingLayout;

    private ScrollableLayoutManager layoutManager;


    private DigitProgressBar loadingProgress;

    private PaperResultAdapter pageAdapter;
    private TextView pageNumText;

    /**
     * Pages the RecyclerView and reports the visible index; it is wired up in initScrollHelper.
     */
    PageScrollHelper scrollHelper = new PageScrollHelper();
    private ArrayList<PageResult> pages;
    private Context context;

    /**
     * Index of the page on screen, kept current by the page-change listener and by deletes;
     * onDeleteClick acts on it.
     */
    private int currentIndex = 0;

    // 修改标识

    private int resultCode = StoragePaths.HAD_EDIT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paper_scanner_mult_result);
        EventBus.getDefault().register(this);
        context = this;
        // The same list object goes to the adapter and back to the caller, so deletions here show
        // up in the returned extra.
        pages = (ArrayList<PageResult>) getIntent().getSerializableExtra("pages");
        // The adapter must exist before initViews, because initScrollHelper attaches it to the
        // RecyclerView.
        initAdapter();

        initViews();
        refreshPages();

    }

    private void initAdapter() {
        pageAdapter = new PaperResultAdapter(this, pages);

        pageAdapter.setOnItemClickListener(new PaperResultAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
            }
        });
    }

    private void refreshPages() {

      for(int i=0;i<pages.size();i++){
          PageResult p = new PageResult();
          p.setHeight(0);
      }
        pageAdapter.setNewData(pages);

        // The starting counter assumes the first page is shown, matching scrollToPosition(0) in
        // initScrollHelper.
        pageNumText.setText("1" + "/" + pages.size());


    }

    private void initViews() {
        recyclerView = findViewById(R.id.paper_scanner_mult_result_rv);
        pageNumText = findViewById(R.id.paper_scanner_mult_result_page_num);
        loadingProgress = findViewById(R.id.loading_progress);
        waitingLayout = (LinearLayout) findViewById(R.id.paper_scanner_mult_result_waiting);

        loadingProgress.setMax(100);
        ViewHelper.setOnClick(this, R.id.paper_scanner_mult_result_back, this::onBackClick);
        ViewHelper.setOnClick(this, R.id.paper_scanner_mult_result_delete, this::onDeleteClick);
        ViewHelper.setOnClick(this, R.id.paper_scanner_mult_result_edit, this::onEditClick);

        initScrollHelper();
    }

    private void initScrollHelper() {
        scrollHelper.setUpRecycleView(recyclerView);

        scrollHelper.setOnPageChangeListener(new PageScrollHelper.onPageChangeListener() {
            @Override
            public void onPageChange(int index) {
                // The counter is 1-based: index 2 of 5 pages shows 3/5, while an empty list shows
                // 0/0 and sets currentIndex to 0.
                int index1 = 0;
                if (pages.size() > 0) {
                    index1 = index + 1;
                    currentIndex = index;
                } else {
                    currentIndex = index1;
                }
                DevLog.log("setOnPageChangeListener");
                pageNumText.setText(index1 + "/" + pages.size());
            }
        });
        recyclerView.setAdapter(pageAdapter);

        // updateLayoutManger is called after every layout change, here and in onEditClick.
        layoutManager = new ScrollableLayoutManager(1,1);
        recyclerView.setLayoutManager(layoutManager);
        scrollHelper.updateLayoutManger();
        scrollHelper.scrollToPosition(0);
    }

    /**
     * Returns the possibly shortened list with resultCode, the same as the hardware back key.
     */
    public void onBackClick(View v) {

        //向上一页面返回数据
        Intent intent = new Intent();
        //把返回数据存入Intent
        intent.putExtra("pages", pages);
        //设置返回数据
        setResult(resultCode, intent);
        finish();
    }

    /**
     * The result has to be set before super.onBackPressed finishes the activity, or the caller
     * would not receive it.
     */
    @Override
    public void onBackPressed() {
        //向上一页面返回数据
        Intent intent = new Intent();
        //把返回数据存入Intent
        intent.putExtra("pages", pages);
        //设置返回数据
        setResult(resultCode, intent);
        //基本上onBackPressed()的功能就与物理Back Key 一致
        super.onBackPressed();
        System.out.println("按下了back键   onBackPressed()");
    }



    /**
     * The image file is deleted first; if that fails, the list is left untouched and the page
     * stays listed.
     */
    public void onDeleteClick(View v) {
        if (pages.isEmpty()) {
            return;
        }
        // 先删除本地的
        File file = new File(pages.get(currentIndex).getImagePath());
        if (file.delete()) {

        } else {
            ToastUtils.showToast(this, "删除失败，请稍后再试");
            return;
        }

        // index is the 1-based number shown after the delete. Deleting page 2 of 5 (currentIndex
        // 1) shows 2/4, now the former third page. Deleting page 5 of 5 (currentIndex 4) takes the
        // branch below, making index 4 and currentIndex 3, so the counter shows 4/4.
        int index = currentIndex + 1;

        pages.remove(currentIndex);
        pageAdapter.setNewData(pages);
        if(pages.size()>=0){
           if(currentIndex>=pages.size()-1){
               index = pages.size();
               currentIndex = pages.size()-1;
           }
        }else if(pages.size()==0){
            index =0;
        }
        pageNumText.setText(index + "/" + pages.size());
        scrollHelper.scrollToPosition(currentIndex);
        // From now on, leaving returns HAD_DELETE instead of HAD_EDIT.
        resultCode = StoragePaths.HAD_DELETE;
    }

    public void onEditClick(View v) {
        // The index is read before toggling, so the layout change cannot move the page being
        // restored.
        int index =scrollHelper.getPageIndex();
         // Edit mode disables scrolling and puts the adapter into current-page edit mode; toggling
         // again undoes both.
         if (!isEditMode) {
            isEditMode = true;
            layoutManager.setScrollEnabled(false);
            pageAdapter.setEditCurrentPageMode(true);

        } else {
            isEditMode = false;
            layoutManager.setScrollEnabled(true);
            pageAdapter.setEditCurrentPageMode(false);

        }
        scrollHelper.updateLayoutManger();
        // 切换布局后滚动回当前页
        scrollHelper.scrollToPosition(index);
    }

    boolean isEditMode = false;


    private Bitmap getDiskBitmap(String pathString) {
        Bitmap bitmap = null;
        try {
            File file = new File(pathString);
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(pathString);
            }
        } catch (Exception e) {
        }
        return bitmap;
    }

    /**
     * Any posted ArrayList closes this screen; its contents are not read.
     */
    @Subscribe
    public void onFinishEvent(ArrayList<PageResult> pageResults) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 解注册EventBus服务
        EventBus.getDefault().unregister(this);
    }
}
