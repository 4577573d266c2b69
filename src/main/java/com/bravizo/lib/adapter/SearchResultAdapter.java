/*
 * Binds document search results to rows. Each row shows a highlighted HTML title, a content
 * snippet fetched through RemoteTextLoader, a format icon, a one-line metadata summary, and up to
 * three documents from the result's book list. The load started in convert is paired with
 * RemoteTextLoader.clear in onViewRecycled, both applied to the same content TextView.
 */
package com.bravizo.lib.adapter;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bravizo.lib.R;
import com.bravizo.lib.model.DocItem;
import com.bravizo.lib.utils.RemoteTextLoader;

import java.text.SimpleDateFormat;
import java.util.List;

public class SearchResultAdapter extends BaseQuickAdapter<DocItem, BaseViewHolder> {
    Context context;
    List<DocItem> items;
    List<DocItem> selectedItems;
    boolean showSelectBox = true;

    public SearchResultAdapter(Context context, List<DocItem> items, List<DocItem> selectedItems) {
        super(R.layout.list_search_result_item,items);
        this.context = context;
        this.items = items;
        this.selectedItems = selectedItems;
    }

    public void setSelectBoxVisible(boolean visible) {
        showSelectBox = visible;
        notifyDataSetChanged();
    }

    public void setItems(List<DocItem> items) {
        this.items = items;
    }

    @Override
    protected void convert(BaseViewHolder helper, DocItem item) {
        // The highlight title carries HTML markup, so Html.fromHtml parses it instead of it being
        // set as plain text.
        helper.setText(R.id.list_search_doc_title, Html.fromHtml(item.getHltitle()));

        // Loads the snippet from the item's content URL into the content view; onViewRecycled
        // clears that same view when the row is recycled.
        RemoteTextLoader.with(context).load(item.getContentUrl()).into((TextView) helper.getView(R.id.list_search_doc_content));

        setFormatIcon(helper, item.getFormat(), R.id.list_search_format_icon);

        // Builds one summary line of four segments joined by " · ": upload date, page count,
        // upper-cased format and view count. For example, a "pdf" item with 12 pages shows "页数：12
        // · 格式：PDF" in the middle.
        StringBuffer sb = new StringBuffer();
        sb.append("上传时间：");
        SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd");
        sb.append(item.getUploaddate()).append(" · ");
        sb.append("页数：").append(item.getP_pagecount()).append(" · ");
        sb.append("格式：").append(item.getFormat().toUpperCase()).append(" · ");
        sb.append("浏览：").append(item.getViewnum());
        helper.setText(R.id.list_search_doc_upload_date, sb.toString());

        // A book list with documents shows the preview area; a missing or empty one hides it.
        DocItem.BookListLite bookList = item.getBooklist();
        if(bookList != null) {
            List<DocItem> docItems = bookList.getDocList();
            if(docItems != null && docItems.size() > 0) {
                helper.getView(R.id.list_search_booklist_area).setVisibility(View.VISIBLE);

                // All three slots are hidden first because rows are reused, then one slot is shown
                // per document. Only indices 0 to 2 fill slots: with five documents the last two
                // are skipped, and with one document slots 2 and 3 stay hidden.
                helper.getView(R.id.list_search_side_doc_1).setVisibility(View.GONE);
                helper.getView(R.id.list_search_side_doc_2).setVisibility(View.GONE);
                helper.getView(R.id.list_search_side_doc_3).setVisibility(View.GONE);

                for(int i=0; i<docItems.size();i++) {
                    DocItem docItem = docItems.get(i);
                    if(i == 0) {
                        helper.getView(R.id.list_search_side_doc_1).setVisibility(View.VISIBLE);
                        setFormatIcon(helper, docItem.getFormat(), R.id.list_search_side_doc_format_icon_1);
                        helper.setText(R.id.list_search_side_doc_title_1, docItem.getTitle());
                        helper.setText(R.id.list_search_side_doc_page_1, docItem.getP_pagecount() + "页");
                    } else if(i == 1) {
                        helper.getView(R.id.list_search_side_doc_2).setVisibility(View.VISIBLE);
                        setFormatIcon(helper, docItem.getFormat(), R.id.list_search_side_doc_format_icon_2);
                        helper.setText(R.id.list_search_side_doc_title_2, docItem.getTitle());
                        helper.setText(R.id.list_search_side_doc_page_2, docItem.getP_pagecount() + "页");
                    } else if(i == 2) {
                        helper.getView(R.id.list_search_side_doc_3).setVisibility(View.VISIBLE);
                        setFormatIcon(helper, docItem.getFormat(), R.id.list_search_side_doc_format_icon_3);
                        helper.setText(R.id.list_search_side_doc_title_3, docItem.getTitle());
                        helper.setText(R.id.list_search_side_doc_page_3, docItem.getP_pagecount() + "页");
                    }
                }
            } else {
                helper.getView(R.id.list_search_booklist_area).setVisibility(View.GONE);
            }
            // Set whenever a book list exists, even when its area is hidden, and built from the
            // result's name.
            helper.setText(R.id.list_search_book_title,"查看《" + item.getName() + "》文辑里的更多文档 >");
        } else {
            helper.getView(R.id.list_search_booklist_area).setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewRecycled(BaseViewHolder holder) {
        // 查找TextView
        if (holder != null) {
            // Looks up the content view by id and passes it to RemoteTextLoader.clear, the
            // counterpart of the load in convert, before the base class recycles the holder.
            TextView contentText = holder.getView(R.id.list_search_doc_content);

            if (contentText != null) {
                RemoteTextLoader.clear(contentText);
            }
        }
        super.onViewRecycled(holder);
    }

    /**
     * Matches the format string exactly and case-sensitively, so only upper-case values such as
     * "DOCX" hit their cases. "docx" or any unlisted format falls to the default branch and gets
     * the PDF icon. Spreadsheet formats share the document icon.
     */
    private void setFormatIcon(BaseViewHolder helper, String format, int resid) {
        switch (format) {
            case "PDF":
                helper.setImageResource(resid, R.mipmap.icon_lib_middle_pdf);
                break;
            case "DOC":
            case "DOCX":
                helper.setImageResource(resid, R.mipmap.icon_lib_middle_doc);
                break;
            case "XLS":
            case "XLSX":
                helper.setImageResource(resid, R.mipmap.icon_lib_middle_doc);
                break;
            case "PPT":
            case "PPTX":
                helper.setImageResource(resid, R.mipmap.icon_lib_middle_ppt);
                break;
            case "TXT":
                helper.setImageResource(resid, R.mipmap.icon_lib_middle_txt);
                break;
            default:
                helper.setImageResource(resid, R.mipmap.icon_lib_middle_pdf);
                break;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder {
        TextView titleText;
        TextView subtitleText;
        ImageView iconImage;
        ImageView arrowImage;
    }
}
