/*
 * Shows document page thumbnails, one per PageBitmap item. The first bind of an item gives it a
 * blank bitmap and queues a CoreAsyncTask in DownloadService2 under docKey and the page index.
 * That task has Doc88Core draw the page into the bitmap. When the task finishes, it puts the
 * bitmap into the holder if the holder still shows the same row, then removes itself from the
 * service. selectedPage is compared with each item's pageIndex to show a border and color the page
 * number.
 */
package com.bravizo.reader.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;

import androidx.core.content.ContextCompat;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bravizo.doc88lib.util.DensityUtil;
import com.bravizo.reader.core.CoreAsyncTask;
import com.bravizo.reader.core.Doc88Core;
import com.bravizo.reader.model.PageBitmap;
import com.bravizo.reader.service.DownloadService2;
import com.doc88reader.R;

import java.util.List;

public class ReaderThumbAdapter extends BaseQuickAdapter<PageBitmap , BaseViewHolder> {
    /**
     * Compared with PageBitmap.pageIndex, not adapter position; setSelectedPage rebinds every row
     * so the old and new selections both redraw.
     */
    public int selectedPage;
    public Context context;
    public Doc88Core core;
    public DownloadService2 service;
    public String docKey;
    public List<PageBitmap> items;

    public ReaderThumbAdapter(Context ctx, Doc88Core core1 , String docKey1, DownloadService2 service1
            , List<PageBitmap> itemList){
        super(R.layout.ite_reader_thumb , itemList);
        this.selectedPage = 0;
        this.context = ctx;
        this.core = core1;
        this.service = service1;
        this.docKey = docKey1;
        this.items = itemList;
    }

    public int getSelectedPage() {
        return selectedPage;
    }

    public void setSelectedPage(int selectedPage1) {
        this.selectedPage = selectedPage1;
        this.notifyDataSetChanged();
    }

    @Override
    protected void convert(BaseViewHolder helper, final PageBitmap item) {
        // A null bitmap marks an item that has not been scheduled; assigning one here means a
        // later rebind of the same item queues no second task.
        if(item.bitmap == null){
            final int position = helper.getLayoutPosition();
            final int thumbWidth = context.getResources().getDimensionPixelSize(R.dimen.reader_thumbnail_ite_width);
            final int thumbHeight = context.getResources().getDimensionPixelSize(R.dimen.reader_thumbnail_ite_height);
            // The blank bitmap is shown at once below and filled in place by the task.
            item.bitmap = Bitmap.createBitmap(thumbWidth ,thumbHeight, Bitmap.Config.ARGB_8888);
            // Renders the page thumbnail in the background, then shows it
            CoreAsyncTask<Void, Void, PointF> task = new CoreAsyncTask<Void, Void, PointF>(){
                @Override
                protected PointF doInBackground(Void... voids) {
                    final PointF pageSize = core.getPageSize(item.pageIndex);
                    // Fits the page inside the thumbnail while keeping its aspect ratio; for a
                    // 100x150 thumbnail and a 600x800 page, zoom is min(0.1667, 0.1875), giving a
                    // 100x133 size.
                    float zoom = Math.min((float) thumbWidth / pageSize.x, (float) thumbHeight / pageSize.y);
                    final Point sizePx = new Point((int) (pageSize.x * zoom), (int) (pageSize.y * zoom));
                    Doc88Core.Cookie cookie = core.new Cookie();
                    // With the fitted size no larger than the thumbnail, these are zero or
                    // negative; in the example above, (100-100)/2 is 0 and (133-150)/2 truncates
                    // to -8.
                    int top = (sizePx.x - thumbWidth) / 2;
                    int left = (sizePx.y - thumbHeight) / 2;
                    core.drawPage(item.bitmap, item.pageIndex, sizePx.x, sizePx.y, top, left, thumbWidth,thumbHeight, cookie);
                    return pageSize;
                }

                @Override
                protected void onPostExecute(PointF pointF) {
                    super.onPostExecute(pointF);
                    try{
                        // Sets the bitmap only if the holder captured at bind time still shows
                        // the same row.
                        if (helper.getLayoutPosition() == position) {
                            helper.setImageBitmap(R.id.reader_doc_thumb_img, item.bitmap);
                        }
                        // The task is removed by the layout position captured at bind time, the
                        // same key used when it was registered through runPageTask.
                        service.removeThumbAsyncTask(docKey ,position);
                    }catch (OutOfMemoryError e){
                    }
                }
            };
            // Marks the task as a thumbnail render; it waits in the service until the page is
            // downloaded.
            task.setThumbTask(true);
            service.runPageTask(docKey, item.pageIndex, task);
        }
        helper.setImageBitmap(R.id.reader_doc_thumb_img, item.bitmap);
        // The label shows the raw pageIndex value.
        helper.setText(R.id.reader_doc_thumb_page, "" + item.pageIndex);
        // Both branches set border visibility and text color so a recycled holder does not keep
        // another page's highlight.
        if (item.pageIndex == selectedPage) {
            helper.setVisible(R.id.reader_doc_thumb_select_border , true);
            helper.setTextColor(R.id.reader_doc_thumb_page , ContextCompat.getColor(context,R.color.daoke_color));
        } else {
            helper.setVisible(R.id.reader_doc_thumb_select_border , false);
            helper.setTextColor(R.id.reader_doc_thumb_page , ContextCompat.getColor(context , R.color.doc88_gray_33));
        }

    }

}
