/*
 * Shows one of three lists for a document, picked by the doc_type argument: 0 is a PDF-style
 * outline, 2 is bookmark read records, and 3 is TXT chapter index rows loaded from the database by
 * md5. onCreateView reads the arguments, builds the matching adapter, attaches it, and then either
 * queries the database or waits for the host to push data through updateOutline or
 * updateBookmarks. Tapping an outline or bookmark row broadcasts a zero-based page to turn to.
 * Tapping a database row returns result code 31 and finishes the activity. The shared
 * selectedIndex is both the highlighted row and the target that a delayed handler message scrolls
 * to the top.
 */
package com.bravizo.reader.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.bravizo.doc88lib.BaseFragment;
import com.bravizo.doc88lib.manager.WrapLinearLayoutManager;
import com.bravizo.reader.adapter.OutlineAdapter;
import com.bravizo.reader.adapter.MarkAdapter;
import com.bravizo.reader.adapter.BookmarkAdapter;
import com.bravizo.reader.broadcast.DownloadActions;
import com.bravizo.reader.core.OutlineItem;
import com.bravizo.reader.model.db.TxtIndex;
import com.bravizo.reader.model.db.TxtIndexDao;
import com.bravizo.reader.model.db.ReadRecord;
import com.bravizo.reader.util.db.DbSessionHelper;
import com.doc88reader.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IndexFragment extends BaseFragment {
   private View rootView;
   private RecyclerView recyclerView;
   private String documentMd5;
   /**
    * Only 0, 2 and 3 have an adapter; any other value leaves the list without one and loads
    * nothing.
    */
   private int docType = 0;
   private List<TxtIndex> dbItems = new ArrayList<>();
   private List<OutlineItem> outlineItems = new ArrayList<>();
   private List<ReadRecord> bookmarkItems = new ArrayList<>();
   private MarkAdapter dbItemAdapter;
   private OutlineAdapter outlineAdapter;
   private BookmarkAdapter bookmarkAdapter;
   private int currentPage;
   /**
    * Shared by the click listeners, the loaders, the update methods and moveToPosition, so whoever
    * wrote it last decides the scroll target.
    */
   private int selectedIndex = 0;
   private static final int SCROLL_TO_CURRENT_CHAPTER = 1616;
   /**
    * Handler() with no Looper binds to the looper of the thread that constructs the fragment.
    */
   private Handler handler = new Handler(){
      @Override
      public void handleMessage(Message msg) {
         switch (msg.what) {
            case SCROLL_TO_CURRENT_CHAPTER:
               // Reads selectedIndex when the message arrives, not when it was posted.
               moveToPosition(selectedIndex);
               break;
         }
      }
   };
   private WrapLinearLayoutManager layoutManager;
   /**
    * Set only when the target was below the visible range; the next onScrolled consumes it and
    * clears it.
    */
   private boolean move = false;
   /**
    * onCreate also overwrites currentInstance, so this returns the most recently created fragment,
    * not necessarily the one made here.
    */
   public static IndexFragment getInstance() {
      if (null == currentInstance) {
         currentInstance = new IndexFragment();
      }
      return currentInstance;
   }
   public static IndexFragment getNewInstance() {
      currentInstance = new IndexFragment();
      return currentInstance;
   }

   public static IndexFragment currentInstance;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Keeps the static pointer on the instance the framework actually creates, including one it
      // restores itself.
      currentInstance = this;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // The inflated view is kept across view recreation, but the views are rebound and the
      // adapters rebuilt every time.
      if (null == rootView) {
         rootView = inflater.inflate(R.layout.fragment_index, null, false);
      }
      bindViews(rootView);
      // getArguments() must be non-null. docType has to be read before setupAdapter, and
      // setupAdapter must run before setupList, which attaches the adapter it built.
      documentMd5 = getArguments().getString("md5");
      docType = getArguments().getInt("doc_type", 0);
      currentPage = getArguments().getInt("pagePosition");
      setupAdapter();
      setupList();
      switch (docType) {
         case 0:
            initOutlineList();
            break;
         case 3:
            loadDbItems();
            break;
         case 2:
            initBookmarkList();
            break;
      }
      return rootView;
   }

   private void bindViews(View view) {
      recyclerView = view.findViewById(R.id.reader_index_list);
   }

   private void setupAdapter() {
      // The adapter starts with whatever selectedIndex holds now; loaders and updates move the
      // highlight later.
      if (docType == 3) {
         dbItemAdapter = new MarkAdapter(getContext(), dbItems, selectedIndex);
         dbItemAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
               TxtIndex index =dbItems.get(position);
               // Hands back the row's start position alias plus its list position.
               IndexFragment.this.finishWithResult(index.getStartPositionAlias(),  position);
            }
         });
         // recyclerView is already bound, since bindViews runs first. Load-more is closed with
         // loadMoreEnd(true) once rows arrive.
         this.dbItemAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
            }
         }, recyclerView);
      } else if (docType == 0) {
         outlineAdapter = new OutlineAdapter(getContext(), outlineItems, selectedIndex);
         outlineAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
               selectedIndex = position;
               OutlineItem outlineItem = outlineItems.get(position);
               // Outline pages are one-based, so page 5 is sent as position 4.
               sendTurnToPage(outlineItem.page - 1);
            }
         });
      } else if (docType == 2) {
         bookmarkAdapter = new BookmarkAdapter(getContext(), bookmarkItems, selectedIndex);
         bookmarkAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
               selectedIndex = position;
               ReadRecord readRecord = bookmarkItems.get(position);
               // Jumps to the bookmark's end page, also shifted to zero-based.
               sendTurnToPage(readRecord.getEndPage() - 1);
            }
         });
      }
   }

   public void finishWithResult(int position, int index) {
      Intent result = new Intent();
      result.putExtra("position", position);
      result.putExtra("index", index);
      // Result code 31 carries the extras "position" and "index" back to the caller.
      getActivity().setResult(31, result);
      getActivity().finish();
   }

   public void sendTurnToPage(int position) {
      Intent intent = new Intent();
      intent.putExtra("position", position);
      intent.setAction(DownloadActions.DOC_READER_TURN_TO_PAGE);
      getActivity().sendBroadcast(intent);
   }

   private void setupList() {
      if (docType == 3) {
         recyclerView.setAdapter(dbItemAdapter);
      } else if (docType == 0) {
         recyclerView.setAdapter(outlineAdapter);
      } else if (docType == 2) {
         recyclerView.setAdapter(bookmarkAdapter);
      }

      layoutManager =
            new WrapLinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
      recyclerView.setLayoutManager(layoutManager);

      // Second stage of moveToPosition: after scrollToPosition brings a far item into view, this
      // pulls it up to the top.
      recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
         @Override
         public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if(move) {
               move = false;
               // 获取要置顶的项在当前屏幕的位置
               int n = selectedIndex - layoutManager.findFirstVisibleItemPosition();
               if (0 <= n && n < recyclerView.getChildCount()) {
                  //获取要置顶的项顶部离RecyclerView顶部的距离
                  int top = recyclerView.getChildAt(n).getTop();
                  //最后的移动
                  recyclerView.scrollBy(0, top);
               }
            }
         }
      });
   }

   private void loadDbItems() {
      new AsyncTask<Void, Integer, List<TxtIndex>>() {
         @Override
         protected List<TxtIndex> doInBackground(Void... voids) {
            List<TxtIndex> indexes = new ArrayList<>();
            try {
               indexes = DbSessionHelper.getSessionInstance().getTxtIndexDao().queryBuilder()
                     .where(TxtIndexDao.Properties.md5.eq(documentMd5)).list();
            } catch (Exception e) {
               e.printStackTrace();
            }

            return indexes;
         }

         @Override
         protected void onPostExecute(List<TxtIndex> dbResults) {
            super.onPostExecute(dbResults);
            dbItems.clear();
            // Picks the last row whose startPositionAlias is at or below currentPage. With aliases
            // 0, 1200, 3400 and currentPage 2000, rows 0 and 1 match, so selectedIndex is 1. It
            // stays 0 when none match.
            selectedIndex = 0;
            if (dbResults.size() > 0) {
               for (int i = 0; i < dbResults.size(); i++) {
                  dbItems.add(dbResults.get(i));
                  if (currentPage >= dbResults.get(i).getStartPositionAlias()) {
                     selectedIndex = i;
                  }
               }
               dbItemAdapter.setHighlightPosition(selectedIndex);
            }
            dbItemAdapter.setNewData(dbItems);
            // The 100 ms delay gives the list time to lay out the new rows before visible
            // positions are read; the message then scrolls on the handler's thread.
            handler.postDelayed(new Runnable() {
               @Override
               public void run() {
                  handler.sendEmptyMessage(SCROLL_TO_CURRENT_CHAPTER);
               }
            }, 100);
            dbItemAdapter.loadMoreEnd(true);
         }
      }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
   }

   private void initOutlineList() {
      // No data is loaded here; outline rows come from updateOutline, and the scroll uses whatever
      // selectedIndex holds when the message arrives.
      handler.postDelayed(new Runnable() {
         @Override
         public void run() {
            handler.sendEmptyMessage(SCROLL_TO_CURRENT_CHAPTER);
         }
      }, 100);
      this.outlineAdapter.loadMoreEnd(true);
   }

   private void initBookmarkList() {
      handler.postDelayed(new Runnable() {
         @Override
         public void run() {
            handler.sendEmptyMessage(SCROLL_TO_CURRENT_CHAPTER);
         }
      }, 100);
      this.bookmarkAdapter.loadMoreEnd(true);
   }

   /**
    * Example with rows 10 to 18 visible: n=5 scrolls straight to it; n=12 scrolls by the top of
    * child 2; n=25 scrolls it into view at the bottom and sets move, so onScrolled finishes the
    * job.
    */
   private void moveToPosition(int n) {
      //获取第一个可见位置和最后一个可见位置
      int firstItem = layoutManager.findFirstVisibleItemPosition();
      int lastItem = layoutManager.findLastVisibleItemPosition();

      if (n <= firstItem) {
         //如果要置顶的项项号不大于第一个可见项，直接滚到该位置
         recyclerView.scrollToPosition(n);
      } else if (n <= lastItem) {
         //如果目标位置处于第一个可见项和最后一个可见项之间，取得该项顶部离RecyclerView顶部的距离
         int top = recyclerView.getChildAt(n - firstItem).getTop();
         //滚动使此项置顶
         recyclerView.scrollBy(0, top);
      } else {
         //如果要置顶的项项号大于最后一个可见项，直接滚到
         recyclerView.scrollToPosition(n);
         //设置状态，滚动后在onScrolled中再置顶
         move = true;
      }
   }

   /**
    * Null clears the list. The first non-empty call copies every item. Later calls overwrite
    * level, title and page in place for existing positions only, so items beyond the current size
    * are not added and trailing old items remain.
    */
   public void updateOutline(OutlineItem[] items, int currentPage) {
      if (items == null) {
         outlineItems.clear();
         selectedIndex = 0;
         if (outlineAdapter != null) {
            outlineAdapter.notifyDataSetChanged();
         }
      } else {
         // currentPage is compared directly with the outline's page values below.
         this.currentPage = currentPage;
         if (outlineItems.size() == 0) {
            outlineItems.addAll(Arrays.asList(items));
         } else {
            for (int i = 0; i < items.length; i++) {
               OutlineItem item = items[i];
               if (i < outlineItems.size()) {
                  OutlineItem oldItem = outlineItems.get(i);
                  oldItem.level = item.level;
                  oldItem.title = item.title;
                  oldItem.page = item.page;
               }
            }
         }

         // selectedIndex is not reset first, so if no item matches, the previous value stays. With
         // pages 1, 4, 9 and currentPage 6, index 1 is chosen.
         if (outlineItems.size() > 0) {
            for (int i = 0; i < outlineItems.size(); i++) {
               if (this.currentPage >= outlineItems.get(i).page) {
                  selectedIndex = i;
               }
            }
         }

         // The adapter is null unless the fragment was built with doc_type 0 and its view has been
         // created.
         if (outlineAdapter != null) {
            outlineAdapter.setHighlightPosition(selectedIndex);
            outlineAdapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Same flow as updateOutline, except that records beyond the current size are appended instead
    * of dropped.
    */
   public void updateBookmarks(List<ReadRecord> records, int currentPage) {
      if (records == null) {
         bookmarkItems.clear();
         selectedIndex = 0;
         if (bookmarkAdapter != null) {
            bookmarkAdapter.notifyDataSetChanged();
         }
      } else {
         this.currentPage = currentPage;
         if (bookmarkItems.size() == 0) {
            bookmarkItems.addAll(records);
         } else {
            for (int i = 0; i < records.size(); i++) {
               ReadRecord record = records.get(i);
               if (i < bookmarkItems.size()) {
                  ReadRecord oldItem = bookmarkItems.get(i);
                  oldItem.setStartPage(record.getStartPage());
                  oldItem.setPath(record.getPath());
                  oldItem.setEndPage(record.getEndPage());
               } else {
                  bookmarkItems.add(record);
               }
            }
         }

         if (bookmarkItems.size() > 0) {
            for (int i = 0; i < bookmarkItems.size(); i++) {
               // Chooses the last record whose end page is at or below currentPage; if none match,
               // the previous selectedIndex is kept.
               if (this.currentPage >= bookmarkItems.get(i).getEndPage()) {
                  selectedIndex = i;
               }
            }
         }

         if (bookmarkAdapter != null) {
            bookmarkAdapter.setHighlightPosition(selectedIndex);
            bookmarkAdapter.notifyDataSetChanged();
         }
      }
   }

}
