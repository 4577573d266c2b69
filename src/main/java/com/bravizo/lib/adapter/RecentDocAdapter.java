/*
 * Shows recent documents as rows to pick for merging. Each bind works out a format from the file
 * name's ending and sets the title, page count and size text. It then picks an icon by format and
 * shows a numbered badge on selected documents. Swiping is turned off on every row. The adapter
 * owns the selected list unless the host supplies its own through setSelectedItems, and each badge
 * shows that entry's own select index.
 */
package com.bravizo.lib.adapter;

import android.content.Context;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bravizo.doc88lib.diyview.SwipeLayout;
import com.bravizo.doc88lib.util.FileUtils2;
import com.bravizo.lib.R;
import com.bravizo.lib.model.MergeItem;

import java.util.ArrayList;
import java.util.List;

public class RecentDocAdapter extends BaseQuickAdapter<MergeItem, BaseViewHolder> {
	private Context				context;
	private List<MergeItem>		selectedItems	= new ArrayList<MergeItem>();
	public RecentDocAdapter(Context context, List<MergeItem> datas) {
		super(R.layout.ite_list_recent, datas);
		this.context = context;
	}

	@Override
	protected void convert(BaseViewHolder helper, MergeItem item) {
		((SwipeLayout) helper.getView(R.id.swipe_layout)).setSwipeEnable(false);
		// Endings are tested in order on the lowercased name, the first match wins and no dot is
		// needed. For example, "Report.DOCX" fails every test from pdf through doc and stops at
		// docx. A null or empty name stays "unknown".
		String format = "unknown";
		String fileName = item.getDoc().getFileName();
		if (fileName != null && fileName.length() > 0) {
			if (fileName.toLowerCase().endsWith("pdf")) {
				format = "pdf";
			} else if (fileName.toLowerCase().endsWith("mobi")) {
				format = "mobi";
			} else if (fileName.toLowerCase().endsWith("caj")) {
				format = "caj";
			} else if (fileName.toLowerCase().endsWith("md")) {
				format = "md";
			} else if (fileName.toLowerCase().endsWith("azw")) {
				format = "azw";
			} else if (fileName.toLowerCase().endsWith("azw3")) {
				format = "azw3";
			} else if (fileName.toLowerCase().endsWith("azw4")) {
				format = "azw4";
			} else if (fileName.toLowerCase().endsWith("doc")) {
				format = "doc";
			} else if (fileName.toLowerCase().endsWith("docx")) {
				format = "docx";
			} else if (fileName.toLowerCase().endsWith("xls")) {
				format = "xls";
			} else if (fileName.toLowerCase().endsWith("xlsx")) {
				format = "xlsx";
			} else if (fileName.toLowerCase().endsWith("ppt")) {
				format = "ppt";
			} else if (fileName.toLowerCase().endsWith("pptx")) {
				format = "pptx";
			} else if (fileName.toLowerCase().endsWith("txt")) {
				format = "txt";
			} else if (fileName.toLowerCase().endsWith("jpg")) {
				format = "jpg";
			} else if (fileName.toLowerCase().endsWith("jpeg")) {
				format = "jpeg";
			} else if (fileName.toLowerCase().endsWith("png")) {
				format = "png";
			}
		}
		// setGone(id, false) hides a view and true shows it, so the info icon and the date are
		// hidden here while the selection circle is shown.
		helper.setGone(R.id.recent_doc_list_info_img, false);
		helper.setText(R.id.recent_doc_list_title, item.getDoc().getTitle());
		helper.setText(R.id.recent_doc_list_page, "页数：" + item.getDoc().getPageCount() + "页");
		helper.setText(R.id.recent_doc_list_size, "大小：" + FileUtils2.formatSize(item.getDoc().getFileSize()));
		String lastOverdate = item.getDoc().getOverdate();
		String overdate = "";
		if (lastOverdate != null && !lastOverdate.equals("")) {

		}
		helper.setText(R.id.recent_doc_list_date, overdate);
		helper.setGone(R.id.recent_doc_list_date, false);

		bindFormatIcon(helper, format);

		helper.setGone(R.id.recent_doc_list_select_box_front_circle, true);
		// contains relies on MergeItem equality, while the loop matches by doc id and keeps the
		// last match. If contains succeeds but no id matches, the row shows the white circle with
		// no badge. Example: with docs A then B selected, binding B gives selectedId 1 and shows
		// B's select index.
		boolean exists = selectedItems.contains(item);
		int selectedId = -1;
		if (exists) {
			for (int i = 0; i < selectedItems.size(); i++) {
				if (selectedItems.get(i).getDoc().getDocId().equals(
						item.getDoc().getDocId())) {
					selectedId = i;
				}
			}
		}
		if (selectedId != -1) {
			helper.setImageResource(R.id.recent_doc_list_select_box_front_circle, R.mipmap.icon_circle_blue);
			helper.setGone(R.id.recent_doc_list_select_box_front_circle_txt, true);
			helper.setText(R.id.recent_doc_list_select_box_front_circle_txt, selectedItems.get(selectedId).getSelectIndex() + "");
		} else {
			helper.setImageResource(R.id.recent_doc_list_select_box_front_circle, R.mipmap.icon_circle_white);
			helper.setGone(R.id.recent_doc_list_select_box_front_circle_txt, false);
		}
	}

	/**
	 * Maps a format from convert to a row icon. Word, spreadsheet, slide and azw variants each
	 * share one icon per family, and jpg, jpeg and png share the image icon. Anything else,
	 * including "unknown", gets the unknown icon. The label shows the raw format string, e.g.
	 * "格式：docx".
	 */
	private void bindFormatIcon(BaseViewHolder helper, String format) {
		int id = R.id.recent_doc_list_image;
		if (format.equals("pdf")) {
			helper.setImageResource(id, R.mipmap.icon_list_pdf);
		} else if (format.equals("mobi")) {
			helper.setImageResource(id, R.mipmap.icon_list_mobi);
		} else if (format.equals("azw") || format.equals("azw4") || format.equals("azw3")) {
			helper.setImageResource(id, R.mipmap.icon_list_azw);
		} else if (format.equals("doc")) {
			helper.setImageResource(id, R.mipmap.icon_list_word);
		} else if (format.equals("docx")) {
			helper.setImageResource(id, R.mipmap.icon_list_word);
		} else if (format.equals("caj")) {
			helper.setImageResource(id, R.mipmap.icon_list_caj);
		} else if (format.equals("md")) {
			helper.setImageResource(id, R.mipmap.icon_list_md);
		} else if (format.equals("xls")) {
			helper.setImageResource(id, R.mipmap.icon_list_xls);
		} else if (format.equals("xlsx")) {
			helper.setImageResource(id, R.mipmap.icon_list_xls);
		} else if (format.equals("ppt")) {
			helper.setImageResource(id, R.mipmap.icon_list_ppt);
		} else if (format.equals("pptx")) {
			helper.setImageResource(id, R.mipmap.icon_list_ppt);
		} else if (format.equals("txt")) {
			helper.setImageResource(id, R.mipmap.icon_list_txt);
		} else if (format.equals("jpg")) {
			helper.setImageResource(id, R.mipmap.icon_lib_middle_jpg);
		} else if (format.equals("jpeg")) {
			helper.setImageResource(id, R.mipmap.icon_lib_middle_jpg);
		} else if (format.equals("png")) {
			helper.setImageResource(id, R.mipmap.icon_lib_middle_jpg);
		} else {
			helper.setImageResource(id, R.mipmap.icon_lib_middle_unknown);
		}
		helper.setText(R.id.recent_doc_list_format, "格式：" + format);
	}

	public List<MergeItem> getSelectedItems() {
		return selectedItems;
	}

	public void setSelectedItems(List<MergeItem> selectedItems) {
		this.selectedItems = selectedItems;
	}

	public void detach() {
		this.context = null;
	}

}
