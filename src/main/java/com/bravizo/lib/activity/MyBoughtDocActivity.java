/*
 * Shows the user's bought documents as a paged list. onCreate builds the list and its adapter,
 * then asks for page 0, and the adapter's load-more callback asks for each later page through the
 * same loadPage method. Each response is Base64-decoded, parsed into DocItem objects, filtered
 * against the items already listed by p_code, and appended. pageIndex and isLoading are shared by
 * the first load, load-more and refreshData, so only one request runs at a time. Tapping a child
 * view of a row opens that document. The header and bottom buttons finish the screen.
 */
package com.bravizo.lib.activity;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.bravizo.doc88lib.manager.WrapLinearLayoutManager;
import com.bravizo.doc88lib.util.ViewHelper;
import com.bravizo.doc88lib.util.Base64Util;
import com.bravizo.lib.R;
import com.bravizo.lib.adapter.BoxFileAdapter2;
import com.bravizo.lib.api.client.ApiCallback;
import com.bravizo.lib.api.client.ApiManager;
import com.bravizo.lib.listener.DocumentOpenListener;
import com.bravizo.lib.model.DocItem;
import com.bravizo.lib.parser.DocumentParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class MyBoughtDocActivity extends BaseActivity {
    RecyclerView recyclerView;
    ArrayList<DocItem> docList = new ArrayList<>();
    BoxFileAdapter2 docAdapter;
    View noDocumentView;
    /**
     * Next page to request. It only advances after a response is parsed without an exception, so a
     * failed page is requested again on the next call.
     */
    int pageIndex = 0;
    /**
     * True while a request is in flight. loadPage returns at once while it is set, and both
     * callbacks clear it.
     */
    boolean isLoading = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_bought_doc);
        initViews();
        initData();
    }

    private void initData() {
        loadPage();
    }

    /**
     * Restarts paging at page 0 and re-enables load-more without clearing the list. Items already
     * shown stay, and repeats from the new pages are dropped by the p_code filter in loadPage.
     */
    private void refreshData(){
        pageIndex = 0;
        docAdapter.setEnableLoadMore(true);
        loadPage();
    }

    private void loadPage(){
        if(isLoading) return;
        isLoading = true;
        showWaitingView();
        ApiManager.getInstance().getUserBuyList(pageIndex, new ApiCallback<String>() {
            @Override
            public void onSuccess(String s) {
                try {
                    // This local list hides the field of the same name, so the field is reached
                    // below as MyBoughtDocActivity.this.docList.
                    List<DocItem> docList = DocumentParser.parseNestedFolderItems(new String(Base64Util.decode(s)));
                    if(docList != null){
                        // keep only items not already shown
                        List<DocItem> filterDocList = new ArrayList<>();
                        // Each new item is compared by p_code with every listed item. Example: the
                        // list holds A and B and the page returns B and C, so only C is added.
                        for (DocItem item : docList){
                            boolean isAdd = true;
                            for (DocItem item2 : MyBoughtDocActivity.this.docList){
                                String p_code = item.getP_code();
                                if(p_code.equals(item2.getP_code())){
                                    isAdd = false;
                                }
                            }
                            if(isAdd){
                                filterDocList.add(item);
                            }
                        }
                        // A page that adds nothing calls loadMoreEnd, so the adapter stops asking
                        // for pages. A page with new items calls loadMoreComplete so the next page
                        // can be requested.
                        if(filterDocList.size() > 0){
                            docAdapter.addData(filterDocList);
                            docAdapter.loadMoreComplete();
                        }
                        else{
                            docAdapter.loadMoreEnd();
                        }
                    }
                    // The empty view follows the adapter's total data, not this page, so an empty
                    // later page keeps it hidden.
                    if(docAdapter.getData().size() == 0){
                        noDocumentView.setVisibility(View.VISIBLE);
                    } else {
                        noDocumentView.setVisibility(View.GONE);
                    }
                    pageIndex ++;
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    // Runs even when decoding or parsing throws, so isLoading is always cleared
                    // and later loads are not blocked.
                    hideWaitingView();
                    isLoading = false;
                }

            }

            @Override
            public void onFailure(Throwable throwable) {
                // Reports the failed load to the adapter. pageIndex is left unchanged, so the same
                // page is requested again.
                docAdapter.loadMoreFail();
                hideWaitingView();
                isLoading = false;
            }
        });
    }


    private void initViews() {
        recyclerView = (RecyclerView) ViewHelper.findView(this,R.id.my_bought_doc_list);
        noDocumentView = ViewHelper.findView(this,R.id.no_document_view);
        ViewHelper.setOnClick(this, R.id.back, this::onViewClicked);
        ViewHelper.setOnClick(this, R.id.upload_result_botto_view, this::onViewClicked);
        ViewHelper.setOnClick(this, R.id.upload_result_botto_continue, this::onViewClicked);
        initAdapter();
    }

    private void initAdapter(){
        docAdapter = new BoxFileAdapter2(this,docList);
        docAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                DocItem item = (DocItem) adapter.getItem(position);
                if (item == null) return;
                DocumentOpenListener.openDocument(item, MyBoughtDocActivity.this);
            }
        });
        recyclerView.setAdapter(docAdapter);
        recyclerView.setLayoutManager(new WrapLinearLayoutManager(this, RecyclerView.VERTICAL, false));
        docAdapter.setNewData(docList);
        docAdapter.setEnableLoadMore(true);
        // Bound to recyclerView. Calls that come in while a request is running are ignored by
        // loadPage's isLoading check.
        docAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                loadPage();
            }
        },recyclerView);
    }

    private void onViewClicked(View view) {
        int id = view.getId();
        if (id == R.id.back) {
            finish();
        } else if (id == R.id.upload_result_botto_view) {
            setResult(106);
            finish();
        } else if (id == R.id.upload_result_botto_continue) {
            setResult(103);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
