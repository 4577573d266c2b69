/*
 * Binds a list of DocItem records to ListView rows, each showing a format icon, the document name
 * and its page count. getView inflates a row once per recycled view, caches its child views in a
 * ViewHolder tag, then picks the icon by an exact, case-insensitive match on the item's format.
 * When built with deletable set, each row shows a delete button that hands its item to the
 * OnDeleteListener.
 */
package com.bravizo.lib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravizo.doc88lib.util.ImageLoader;
import com.bravizo.lib.R;
import com.bravizo.lib.model.DocItem;

import java.util.List;

public class BookListAdapter2 extends BaseAdapter {

    private List<DocItem> items;
    private Context context;
    private boolean deletable;
    private boolean enabled;
    /**
     * Null when the two-argument constructor is used; it is only called from the delete button
     * click.
     */
    private OnDeleteListener deleteListener;

    public interface OnDeleteListener {
        public void onDelete(DocItem item);
    }

    public BookListAdapter2(Context context, List<DocItem> items) {
        this.context = context;
        this.items = items;
    }

    public BookListAdapter2(Context context, List<DocItem> books, boolean deletable, OnDeleteListener listener) {
        this.context = context;
        this.items = books;
        this.deletable = deletable;
        this.deleteListener = listener;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView never asks getView for a row and the
        // unguarded items.get there is not reached.
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int arg0) {
        if (items != null) {
            return items.get(arg0);
        }
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        // the document id is read but the item id is always 0
        if (items != null) {
            items.get(arg0).getP_id();
        }
        return 0;
    }

    /**
     * Does not notify; rows change only after notifyDataSetChanged is called on this adapter.
     */
    public void setItems(List<DocItem> items) {
        this.items = items;
    }


    /**
     * Holds the row's child views so findViewById runs only when a row is first inflated, not on
     * every bind.
     */
    class ViewHolder {
        TextView titleText;

        ImageView coverImage;
        TextView pageText;
        View deleteButton;
    }

    @Override
    public View getView(int arg0, View arg1, ViewGroup arg2) {
        ViewHolder viewHolder;
        // Declared final so the click listener below can capture this row's item; the listener is
        // replaced on every bind, so a recycled row always deletes its current item.
        final DocItem item = items.get(arg0);
        if (arg1 == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the ListView does not apply the layout parameters of the
            // row's root here.
            arg1 = inflater.inflate(R.layout.ite_list_doc_book, null);
            viewHolder = new ViewHolder();
            viewHolder.coverImage = (ImageView) arg1.findViewById(R.id.book_list_doc_image);
            viewHolder.titleText = (TextView) arg1.findViewById(R.id.book_list_doc_title);
            viewHolder.pageText = (TextView) arg1.findViewById(R.id.book_list_doc_page);
            viewHolder.deleteButton = arg1.findViewById(R.id.book_list_doc_delete);
            arg1.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) arg1.getTag();
        }

        // getFormat must not return null, since each test lower-cases it; for example "AZW3"
        // becomes "azw3" and takes the azw icon, while "epub" matches nothing and gets the unknown
        // icon.
        if(item.getFormat().toLowerCase().equals("mobi")){
            ImageLoader.load(context, R.mipmap.tubiao_mobi_icon, viewHolder.coverImage);
        }
        else if(item.getFormat().toLowerCase().equals("caj")){
            ImageLoader.load(context, R.mipmap.tubiao_caj_icon, viewHolder.coverImage);
        }
        else if(item.getFormat().toLowerCase().equals("md")){
            ImageLoader.load(context, R.mipmap.tubiao_md_icon, viewHolder.coverImage);
        }
        else{
            if(item.getFormat().toLowerCase().equals("azw")
                    || item.getFormat().toLowerCase().equals("azw3")
                    ||item.getFormat().toLowerCase().equals("azw4")){
                ImageLoader.load(context, R.mipmap.tubiao_azw_icon, viewHolder.coverImage);
            }
            else if(item.getFormat().toLowerCase().equals("pdf")){
                ImageLoader.load(context, R.mipmap.icon_lib_middle_pdf, viewHolder.coverImage);

            }
            else if(item.getFormat().toLowerCase().equals("doc")){
                // doc and docx share one icon, as do xls and xlsx, and ppt and pptx below.
                ImageLoader.load(context, R.mipmap.icon_lib_middle_doc, viewHolder.coverImage);
            }
            else if(item.getFormat().toLowerCase().equals("docx")){
                ImageLoader.load(context, R.mipmap.icon_lib_middle_doc, viewHolder.coverImage);
            }
            else if(item.getFormat().toLowerCase().equals("xls")){
                ImageLoader.load(context, R.mipmap.icon_lib_middle_xls, viewHolder.coverImage);
            }
            else if(item.getFormat().toLowerCase().equals("xlsx")){
                ImageLoader.load(context, R.mipmap.icon_lib_middle_xls, viewHolder.coverImage);
            }
            else if(item.getFormat().toLowerCase().equals("ppt")){
                ImageLoader.load(context, R.mipmap.icon_lib_middle_ppt, viewHolder.coverImage);
            }
            else if(item.getFormat().toLowerCase().equals("pptx")){
                ImageLoader.load(context, R.mipmap.icon_lib_middle_ppt, viewHolder.coverImage);
            }
            else if(item.getFormat().toLowerCase().equals("txt")){
                ImageLoader.load(context, R.mipmap.icon_lib_middle_txt, viewHolder.coverImage);
            }
            else{
                ImageLoader.load(context, R.mipmap.icon_lib_middle_unknown, viewHolder.coverImage);
            }
        }

        viewHolder.titleText.setText(item.getName());
        // Java string concatenation turns a null page count into the text "null".
        viewHolder.pageText.setText("页数："+item.getP_pagecount());
        // deletable is set only by the constructor, so every row of one adapter takes the same
        // branch, and when it is false the button keeps its layout visibility. The listener must
        // be non-null when deletable is true, because the click calls it directly.
        if (deletable) {
            viewHolder.deleteButton.setVisibility(View.VISIBLE);
            viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    deleteListener.onDelete(item);
                }
            });
        }
        return arg1;
    }

}
