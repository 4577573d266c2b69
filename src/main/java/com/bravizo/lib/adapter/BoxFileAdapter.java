/*
 * Binds DocItem rows for a RecyclerView list. Each row shows a type icon and a name; file rows
 * also show format and size text, and a selection circle appears in select mode. convert picks the
 * icon from the item's type and lowercased format suffix, then switches views between the folder
 * and file layouts. Selection is kept in selectedItems, a map from each selected item to the
 * position it had when selected. setSelectMode, toggleSelect and toggleSelectAll change that map
 * and then ask the list to redraw, and convert reads it on each bind to pick a filled or empty
 * circle.
 */
package com.bravizo.lib.adapter;

import android.content.Context;

import androidx.collection.ArrayMap;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bravizo.doc88lib.util.FileUtils2;
import com.bravizo.lib.R;
import com.bravizo.lib.model.DocItem;

import java.util.List;

public class BoxFileAdapter extends BaseQuickAdapter<DocItem, BaseViewHolder>
{

    private List<DocItem> dataList;
    private Context context;

    private boolean selectMode = false;

    /**
     * Keys are matched through DocItem's equals and hashCode, as ArrayMap does. The Integer is the
     * adapter position at the moment of selection, and nothing in this class updates it if the
     * data later shifts.
     */
    private ArrayMap<DocItem, Integer> selectedItems = new ArrayMap<>();

    public BoxFileAdapter(Context context, List<DocItem> data)
    {
        super(R.layout.ite_list_boxfile, data);
        this.context = context;
        this.dataList = data;
    }

    public void setDataList(List<DocItem> dataList)
    {
        this.dataList = dataList;
    }

    /**
     * Type "1" marks a folder; any other type is treated as a file, whose getFormat() must be
     * non-null because it is lowercased before each suffix test. The tests use endsWith, so "azw3"
     * does not match the "azw" test and reaches its own branch. A format that matches no test gets
     * the unknown icon, and jpg, jpeg and png share one image icon.
     */
    @Override
    protected void convert(BaseViewHolder holder, DocItem item)
    {


        // type "1" is a folder
        if ("1".equals(item.getType()))
        {
            holder.setImageResource(R.id.boxfile_ite_image, R.mipmap.wenjianjia_icon);
        } else
        {
            if (item.getFormat().toLowerCase().endsWith("mobi"))
            {
                holder.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_mobi);
            } else if (item.getFormat().toLowerCase().endsWith("caj"))
            {
                holder.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_caj);
            } else if (item.getFormat().toLowerCase().endsWith("md"))
            {
                holder.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_md);
            } else if (item.getFormat().toLowerCase().endsWith("azw"))
            {
                holder.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_azw);
            } else if (item.getFormat().toLowerCase().endsWith("azw3"))
            {
                holder.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_azw);
            } else if (item.getFormat().toLowerCase().endsWith("azw4"))
            {
                holder.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_azw);
            } else if (item.getFormat().toLowerCase().endsWith("pdf"))
            {
                holder.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_pdf);
            } else if (item.getFormat().toLowerCase().endsWith("epub"))
            {
                holder.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_epub);
            } else if (item.getFormat().toLowerCase().endsWith("xdf"))
            {
                holder.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_xdf);
            } else if (item.getFormat().toLowerCase().endsWith("doc"))
            {
                holder.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_word);
            } else if (item.getFormat().toLowerCase().endsWith("docx"))
            {
                holder.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_word);
            } else if (item.getFormat().toLowerCase().endsWith("xls"))
            {
                holder.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_xls);
            } else if (item.getFormat().toLowerCase().endsWith("xlsx"))
            {
                holder.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_xls);
            } else if (item.getFormat().toLowerCase().endsWith("ppt"))
            {
                holder.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_ppt);
            } else if (item.getFormat().toLowerCase().endsWith("pptx"))
            {
                holder.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_ppt);
            } else if (item.getFormat().toLowerCase().endsWith("txt"))
            {
                holder.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_txt);

            } else if (item.getFormat().toLowerCase().endsWith("jpg"))
            {
                holder.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_lib_middle_jpg);

            } else if (item.getFormat().toLowerCase().endsWith("jpeg"))
            {
                holder.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_lib_middle_jpg);
            } else if (item.getFormat().toLowerCase().endsWith("png"))
            {
                holder.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_lib_middle_jpg);
            } else
            {
                holder.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_lib_middle_unknown);
            }
        }


        holder.setText(R.id.boxfile_ite_title, item.getName());

        // In this BaseViewHolder, setGone(id, true) makes a view visible and false makes it gone.
        // Folders keep the op view with a right arrow and hide the format and size block. Files
        // keep the op view with a different icon and show that block.
        if ("1".equals(item.getType()))
        {

            holder.setGone(R.id.boxfile_ite_op, true);
            holder.setImageResource(R.id.boxfile_ite_op, R.mipmap.icon_goto_arrow_right_gray);
            holder.setGone(R.id.boxfile_ite_file_info, false);
            holder.setGone(R.id.boxfile_ite_info, false);
        } else
        {

            holder.setGone(R.id.boxfile_ite_op, true);
            holder.setImageResource(R.id.boxfile_ite_op, R.mipmap.icon_guanyu);
            holder.setGone(R.id.boxfile_ite_file_info, true);
            holder.setGone(R.id.boxfile_ite_info, false);

            holder.setText(R.id.boxfile_ite_format, "格式：" + item.getFormat());

            String sizeTxt = "大小：未知";
            // The size must be a plain decimal integer within long range, or parseLong throws. A
            // null or empty value shows the unknown-size text.
            if (item.getP_file_size() != null && item.getP_file_size().length() > 0)
                sizeTxt = "大小：" + FileUtils2.formatSize(Long.parseLong(item.getP_file_size()));

            holder.setText(R.id.boxfile_ite_size, sizeTxt);
            // The date text is cleared rather than left alone, so a recycled row never keeps text
            // from an earlier bind.
            holder.setText(R.id.boxfile_ite_date, "");
        }

        // Clicks on this child go to the adapter's child-click listener instead of the row click,
        // so the host can tell the info area apart from the rest of the row.
        holder.addOnClickListener(R.id.boxfile_ite_info_parent);

        // The circle's fill depends only on whether this item is a key in selectedItems, so any
        // selection change needs a redraw before it shows.
        if (selectMode)
        {
            holder.setGone(R.id.boxfile_ite_select_box_front_circle, true);

            if (selectedItems.containsKey(item))
                holder.setImageResource(R.id.boxfile_ite_select_box_front_circle, R.mipmap.icon_choose_circle_blue);
            else
                holder.setImageResource(R.id.boxfile_ite_select_box_front_circle, R.mipmap.icon_choose_circle_not);
        } else
        {
            holder.setGone(R.id.boxfile_ite_select_box_front_circle, false);
        }


    }


    /**
     * Ids equal positions, so an item's id changes whenever rows before it are inserted or
     * removed.
     */
    @Override
    public long getItemId(int position)
    {
        return position;
    }

    public boolean isM_selectMode()
    {
        return selectMode;
    }

    /**
     * Leaving select mode drops all selections, while entering it keeps any existing ones. The
     * full redraw shows or hides the circle on every visible row.
     */
    public void setSelectMode(boolean selectMode)
    {
        this.selectMode = selectMode;

        if (!selectMode)
            selectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the live map rather than a copy, so a caller that changes it must trigger a redraw
     * itself.
     */
    public ArrayMap<DocItem, Integer> getSelectedItems()
    {
        return selectedItems;
    }

    /**
     * Compares counts only. If as many items are selected as the list holds, all are cleared;
     * otherwise the map is rebuilt with every item mapped to its index. For 5 items with 3
     * selected, one call selects all 5 and a second call clears them.
     */
    public void toggleSelectAll()
    {
        // 全选
        if (selectedItems.size() == getData().size())
        {
            selectedItems.clear();
        } else
        {
            selectedItems.clear();
            for (int i = 0; i < getData().size(); i++)
            {
                selectedItems.put(getData().get(i), i);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Flips one item in or out of the map and stores its current position on insert. It then
     * notifies only that row, with a payload, instead of redrawing the whole list.
     */
    public void toggleSelect(int position)
    {
        if (selectedItems.containsKey(getItem(position)))
        {
            selectedItems.remove(getItem(position));
        } else
        {
            selectedItems.put(getItem(position), position);
        }

        notifyItemChanged(position, "daoke");
    }

    public static final int TYPE_HEADER = 1;
    public static final int TYPE_FOLDER = 2;
    public static final int TYPE_FILE = 3;
}
