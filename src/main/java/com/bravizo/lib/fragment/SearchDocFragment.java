/*
 * Shows paged search results for a keyword and opens a chosen document in the reader. search
 * resets the paging state and calls loadNextPage, which requests one page from ApiManager, parses
 * it with DocumentParser and appends it to docs, the list the adapter displays. The adapter's
 * load-more callback asks for each following page. A generation counter lets only replies to the
 * latest search change that state. Tapping a result starts ReaderActivity on a cache path built
 * from the paper code and, alongside, writes or refreshes a DocumentRecord for it and posts a
 * RecentDocsEvent.
 */
package com.bravizo.lib.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.bravizo.doc88lib.manager.WrapLinearLayoutManager;
import com.bravizo.lib.R;
import com.bravizo.lib.adapter.SearchResultAdapter;
import com.bravizo.lib.api.client.ApiCallback;
import com.bravizo.lib.api.client.ApiManager;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.model.DocItem;
import com.bravizo.lib.model.db.DaoSession;
import com.bravizo.lib.model.db.DocumentRecord;
import com.bravizo.lib.model.db.DocumentRecordDao;
import com.bravizo.lib.model.eventbus.RecentDocsEvent;
import com.bravizo.lib.parser.DocumentParser;
import com.bravizo.reader.util.db.DbSessionHelper;
import com.bravizo.reader.ReaderApp;
import com.bravizo.reader.core.ReaderActivity;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

public class SearchDocFragment extends PlaceholderFragment
{
    /**
     * Lazily created by getInstance, then replaced by whichever instance runs onCreate or
     * onResume, so callers reach the fragment shown last.
     */
    private static SearchDocFragment instance;
    /**
     * Collects the record-write subscriptions started by openDoc.
     */
    private static CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Kept across view recreation, so the layout is inflated only once per fragment instance.
     */
    private View rootView;
    RecyclerView recyclerView;
    SearchResultAdapter adapter;
    private DaoSession daoSession;
    private DocumentRecordDao recentDao;

    public static SearchDocFragment getInstance(){
        if(instance == null){
            instance = new SearchDocFragment();
        }
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page of the screen in front takes the searches.
        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(rootView == null){
            rootView = inflater.inflate(R.layout.fragment_daoke_search_doc, null);
        }

        // Looked up on every call, and setupViews then builds a new adapter over the same docs
        // list, so results already loaded survive view recreation.
        recyclerView = (RecyclerView) findViewSafely(getActivity(), rootView, R.id.daoke_search_doc_list );

        setupViews();

        return rootView;
    }

    private void setupViews(){
        daoSession = DbSessionHelper.getSessionInstance();
        recentDao = daoSession.getDocumentRecordDao();
        //设置文档数据
        adapter = new SearchResultAdapter(getActivity(), docs, pageDocs );
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                DocItem item = (DocItem) adapter.getItem(position);
                openDoc( item );
            }
        });
        recyclerView.setLayoutManager(new WrapLinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        // Fires when the list scrolls to its end; loadNextPage ignores it while a request is in
        // flight or after an empty page.
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                loadNextPage();
            }
        }, recyclerView);
    }

    private void openDoc( DocItem doc ){
        // The record is built on the io scheduler, while the lookup and write in the subscriber
        // run on the main thread because of observeOn.
        Disposable disposable = Observable.create((ObservableOnSubscribe<DocumentRecord>) emitter -> {
            DocumentRecord newRecord = new DocumentRecord();
            newRecord.setLocalPathValue(doc.getId());//文档id
            newRecord.setFileNameValue(doc.getName() + "." + doc.getFormat());//文档名称
            newRecord.setFileTitleValue(Doc88Application.getCurrentUser().getUserId());//用户id
            newRecord.setRemoteUrlValue(doc.getFormat());//文档类型
            newRecord.setFileExtensionValue(doc.getType());
            newRecord.setMd5HashValue(doc.getMember_id());
            //父id
            newRecord.setParentIdValue(doc.getParent_id());
            //论文code
            newRecord.setPaperCodeValue(doc.getP_code());
            //论文id
            newRecord.setPaperIdValue(doc.getP_id());
            newRecord.setCloudIdValue(doc.getCreate_time());
            newRecord.setModifiedTimeValue(System.currentTimeMillis());//更新时间
            newRecord.setSourceTypeValue(0);
            newRecord.setCoverUrlValue("");//TODO 封面uri字符串

            //计算页码
            if(doc.getP_pagecount() != null && doc.getP_pagecount().length() > 0) {
                newRecord.setGenerateTypeValue( Integer.parseInt(doc.getP_pagecount()));
            } else {
                newRecord.setGenerateTypeValue(0);
            }
            //文件大小
            if(doc.getP_file_size() != null && doc.getP_file_size().length() > 0) {
                newRecord.setFileSizeValue(Long.parseLong(doc.getP_file_size()));
            } else {
                newRecord.setFileSizeValue(0L);
            }
            emitter.onNext(newRecord);
            emitter.onComplete();
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(io.reactivex.schedulers.Schedulers.io()).
                subscribe(item -> {
                    //先查询该论文是否查看过，如果没有，才插入文件记录
                    List<DocumentRecord> records = recentDao.queryBuilder().where(DocumentRecordDao.Properties.paperCode.eq(doc.getP_code()),DocumentRecordDao.Properties.format.like("%" + doc.getFormat() + "%")).
                            orderDesc(DocumentRecordDao.Properties.openTime).build().forCurrentThread().list();
                    //先查找文档记录，更新时间，更新数量
                    DocumentRecord oldDoc = null;
                    // Matches share the paper code and have a format containing this document's
                    // format, newest openTime first; with three matches the first is kept and the
                    // other two are deleted in one transaction.
                    if(records != null && records.size() > 0){
                        oldDoc = records.get(0);
                        if(records.size() > 1){
                            //删除其他的记录，只保留一条
                            records.remove(0);
                            recentDao.deleteInTx(records);
                        }
                    }
                    // An existing record is refreshed in place and replaces item, so the event
                    // below carries the stored row and the newly built record is dropped.
                    if(oldDoc != null){
                        //更新论文code，文档id，论文id，页码，大小，更新时间
                        oldDoc.setPaperCodeValue( doc.getP_code() );
                        oldDoc.setLocalPathValue(doc.getId());
                        oldDoc.setPaperIdValue(doc.getP_id());
                        if(doc.getP_pagecount() != null && doc.getP_pagecount().length() > 0) {
                            oldDoc.setGenerateTypeValue(Integer.parseInt(doc.getP_pagecount()));
                        } else {
                            oldDoc.setGenerateTypeValue(0);
                        }
                        //文件大小
                        if(doc.getP_file_size() != null && doc.getP_file_size().length() > 0) {
                            oldDoc.setFileSizeValue(Long.parseLong(doc.getP_file_size()));
                        } else {
                            oldDoc.setFileSizeValue(0L);
                        }
                        oldDoc.setModifiedTimeValue(System.currentTimeMillis());
                        recentDao.update( oldDoc );
                        item = oldDoc;
                    } else {
                        //首次打开文档，需要插入文档记录
                        recentDao.insert(item);
                    }
                    // The event carries a one-element list with code 4 for subscribers of
                    // RecentDocsEvent.
                    ArrayList array = new ArrayList();
                    array.add(item);
                    RecentDocsEvent eve = new RecentDocsEvent( 4, array );
                    EventBus.getDefault().post(eve);
                });
        disposables.add(disposable);

        //打开阅读器
        String path = ReaderApp.getInstance().getSavePath() + File.separator + "doc88" + File.separator + "cache" + File.separator + doc.getP_code() + File.separator;
        // The reader starts right away without waiting for the record write above; it is pointed
        // at save path/doc88/cache/p_code/doc.ybs.
        Uri uri = Uri.parse(path + "doc.ybs");
        Intent it = new Intent(getActivity(), ReaderActivity.class);
        it.putExtra("IS_INK", Doc88Application.isEinkBuild);
        it.setAction( Intent.ACTION_VIEW );
        it.setData( uri );
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.putExtra("p_code", doc.getP_code());
        it.putExtra("format", doc.getFormat());
        // The format is lowercased here, while the stored record keeps it as received.
        it.putExtra("file_name", doc.getName() +"." + doc.getFormat().toLowerCase());
        getActivity().startActivity( it );

    }

    /**
     * Page numbers start at 1 and advance only after a page parses; loading blocks overlapping
     * requests and noMoreData stops paging once a page comes back empty.
     */
    private int pageIndex = 1;
    private boolean loading = false;
    private boolean noMoreData = false;
    /**
     * Bumped by search and resetList, and each request captures it. Example: a request for keyword
     * a holds 1, search b raises it to 2, and the late reply for a returns without touching state.
     */
    private int searchGeneration = 0;
    /**
     * Clears results and keyword and invalidates pending replies so the list can be shown empty.
     */
    public void resetList(){
        searchGeneration++;
        loading = false;
        docs.clear();
        pageDocs.clear();
        pageIndex = 1;
        keyword = "";
        adapter.notifyDataSetChanged();
    }
    String keyword;
    /**
     * Starts a new query: clears results, rewinds to page 1, re-enables paging and invalidates any
     * reply still in flight before requesting the first page.
     */
    public void search( String keyword ){
        docs.clear();
        pageDocs.clear();
        pageIndex = 1;
        noMoreData = false;
        searchGeneration++;
        loading = false;
        this.keyword = keyword;
        loadNextPage();
    }

    private void loadNextPage(){
        if(loading)return;
        if(noMoreData)return;
        loading = true;
        final int generation = searchGeneration;
        // The page number is sent as a string, so page 2 goes out as "2".
        ApiManager.getInstance().searchBooks(keyword, "" + pageIndex, new ApiCallback<String>() {
            @Override
            public void onSuccess(String response) {
                if(generation != searchGeneration)return;
                loading = false;
                try {
                    List<DocItem> items = DocumentParser.parseSearchResults(response);
                    // An empty page marks the end; it is still passed to appendDocs, which redraws
                    // the list unchanged.
                    if(items.size() == 0){
                        noMoreData = true;
                    }
                    appendDocs( items );
                    pageIndex ++;
                } catch (JSONException e) {
                    // On a parse error loading is already false and pageIndex does not advance, so
                    // the next load-more request asks for the same page again.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if(generation != searchGeneration)return;
                loading = false;
                // Puts the adapter in its failed load-more state; the page index is unchanged, so
                // a retry repeats the same page.
                adapter.loadMoreFail();
            }
        });
    }

    /**
     * docs holds every page loaded for the current search, in arrival order.
     */
    List<DocItem> docs = new ArrayList<>();
    List<DocItem> pageDocs = new ArrayList<>();
    private void appendDocs(List<DocItem> items){
        docs.addAll(items);
        adapter.setNewData(docs);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The container is static, so clearing it disposes pending record writes started from any
        // instance, not only this one.
        disposables.clear();
    }
}
