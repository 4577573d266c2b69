/*
 * Lists java.io.File entries in the ite_list_file layout and keeps a selection of files across
 * rows. convert picks an icon and a format word from the dotted suffix of the file name, shows a
 * child count for folders and format plus size for files, and marks the check circle when the file
 * is in the selected list. The selected list is the caller's own list object, which
 * toggleSelectAll and clearSelection change in place. The selectable subset is recomputed from the
 * data in the constructor and on each setNewData, and every selection change calls
 * notifyDataSetChanged so all visible rows rebind.
 */
package com.bravizo.lib.adapter;

import android.content.Context;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bravizo.doc88lib.util.FileUtils2;
import com.bravizo.lib.R;

import java.io.File;
import java.util.List;

public class FileListAdapter extends BaseQuickAdapter<File, BaseViewHolder> {

	private List<File> files;
	/**
	 * The subset that FileUtils2.keepRegularFiles returns; the select-all logic works on this
	 * subset only, so toggleSelectAll never adds files outside it.
	 */
	private List<File> selectableFiles;
	/**
	 * The same list object the caller passed, not a copy, so selection changes made here are
	 * visible to the caller and the other way round.
	 */
	private List<File> selectedFiles;
	private boolean selectable = true;
	private Context context;

	public FileListAdapter(
			List<File> files,
			List<File> selectedFiles) {
		super(R.layout.ite_list_file, files);
		this.files = files;
		this.selectableFiles = FileUtils2.keepRegularFiles(files);
		this.selectedFiles = selectedFiles;
	}

	public void setSelectable(boolean selectable) {

		this.selectable = selectable;

		notifyDataSetChanged();
	}

	@Override
	public void setNewData(List<File> files) {
		// The base call swaps the shown data, and the fields are then updated so the selectable
		// subset matches the new list. The selected list is left as it is, so files picked from an
		// earlier listing stay selected until cleared.
		super.setNewData(files);
		this.files = files;
		this.selectableFiles = FileUtils2.keepRegularFiles(files);
	}

	@Override
	protected void convert(BaseViewHolder helper, File item) {

		// The op view is hidden first so a recycled row never keeps the arrow from an earlier
		// folder; only the folder branch shows it again.
		helper.setGone(R.id.boxfile_ite_op, false);

		String f;
		// Directories are tested before any suffix, so a folder named "x.pdf" still gets the
		// folder icon.
		if (item.isDirectory()) {
			helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.wenjianjia_icon);
			helper.setGone(R.id.boxfile_ite_op, true);
			f = "文件夹";
		} else if (item.getName().toLowerCase().endsWith(".mobi")) {
			helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_mobi);
			f = "mobi";
		} else if (item.getName().toLowerCase().endsWith(".caj")) {
			helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_caj);
			f = "caj";
		} else if (item.getName().toLowerCase().endsWith(".md")) {
			helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_md);
			f = "md";
		} else if (item.getName().toLowerCase().endsWith(".azw3")) {
			helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_azw);
			f = "azw3";
		} else if (item.getName().toLowerCase().endsWith(".azw4")) {
			helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_azw);
			f = "azw4";
		} else if (item.getName().toLowerCase().endsWith(".azw")) {
			helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_azw);
			f = "azw";
		} else if (item.getName().toLowerCase().endsWith(".pdf")) {
			helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_pdf);
			f = "pdf";
		} else if (item.getName().toLowerCase().endsWith(".epub")) {
			helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_epub);
			f = "epub";
		} else if (item.getName().toLowerCase().endsWith(".xdf")) {
			helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_xdf);
			f = "xdf";
		} else if (item.getName().toLowerCase().endsWith(".doc")) {
			// ".docx" does not end with ".doc", so docx names pass this branch and match the next;
			// the xls and ppt pairs behave the same way.
			helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_word);
			f = "doc";
		} else if (item.getName().toLowerCase().endsWith(".docx")) {
			helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_word);
			f = "docx";
		} else if (item.getName().toLowerCase().endsWith(".xls")) {
			helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_xls);
			f = "xls";
		} else if (item.getName().toLowerCase().endsWith(".xlsx")) {
			helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_xls);
			f = "xlsx";
		} else if (item.getName().toLowerCase().endsWith(".ppt")) {
			helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_ppt);
			f = "ppt";
		} else if (item.getName().toLowerCase().endsWith(".pptx")) {
			helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_ppt);
			f = "pptx";
		} else if (item.getName().toLowerCase().endsWith(".txt")) {
			helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_txt);
			f = "txt";
		} else if (item.getName().toLowerCase().endsWith(".jpg")) {
			helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_lib_middle_jpg);
			f = "jpg";
		} else if (item.getName().toLowerCase().endsWith(".jpeg")) {
			helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_lib_middle_jpg);
			f = "jpeg";
		} else if (item.getName().toLowerCase().endsWith(".png")) {
			helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_lib_middle_jpg);
			f = "png";
		} else {
			helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_lib_middle_unknown);
			f = "unknown";
		}

		helper.setText(R.id.boxfile_ite_title, item.getName());

		if (item.isDirectory()) {
			helper.setGone(R.id.boxfile_ite_file_info, false);
			// The check circle is hidden for folders, so only file rows show a selection state.
			helper.setGone(R.id.boxfile_ite_check_circle, false);
			helper.setGone(R.id.boxfile_ite_info, true);
			helper.setGone(R.id.boxfile_ite_op, true);
			// listFiles returns null when the directory cannot be read, and the row then shows 0.
			// Otherwise the count covers every direct entry, subfolders included: two files and
			// one subfolder give 3.
			if (item.listFiles() != null) {
				helper.setText(R.id.boxfile_ite_info, item.listFiles().length + "个文件");
			} else {
				helper.setText(R.id.boxfile_ite_info, "0个文件");
			}
		} else {
			helper.setGone(R.id.boxfile_ite_file_info, true);
			helper.setGone(R.id.boxfile_ite_check_circle, true);
			helper.setGone(R.id.boxfile_ite_info, false);
			helper.setGone(R.id.boxfile_ite_page, false);
			helper.setGone(R.id.boxfile_ite_date, false);
			helper.setGone(R.id.boxfile_ite_op, false);
			helper.setText(R.id.boxfile_ite_format, "格式:" + f);
			helper.setText(R.id.boxfile_ite_size, "大小:" + FileUtils2.formatSizeOrCount(item));
		}

		// contains relies on File.equals, which compares path names, so a selected File created
		// from the same path marks this row.
		if (selectedFiles.contains(item)) {
			helper.setImageResource(R.id.boxfile_ite_check_circle, R.mipmap.icon_choose_circle_blue);
		} else {
			helper.setImageResource(R.id.boxfile_ite_check_circle, R.mipmap.icon_choose_circle_not);
		}
	}

	/**
	 * If any selectable file is missing from the selection, all selectable files are removed and
	 * then added back so none appears twice, and the method returns true; otherwise they are
	 * removed and it returns false. Other selected entries are left alone. Example: selectable
	 * {a,b}, selected {a} gives {a,b} and true, and a second call gives {} and false. With no
	 * selectable files, containsAll is true, so the call returns false.
	 */
	public boolean toggleSelectAll() {

		boolean isSelectAll = true;

		if (!selectedFiles.containsAll(selectableFiles)) {

			selectedFiles.removeAll(selectableFiles);
			selectedFiles.addAll(selectableFiles);

		} else {
			selectedFiles.removeAll(selectableFiles);
			isSelectAll = false;
		}

		notifyDataSetChanged();

		return isSelectAll;
	}

	public void clearSelection() {
		selectedFiles.clear();
		notifyDataSetChanged();
	}

	public boolean hasSelectableFiles() {
		return selectableFiles.size() > 0;
	}

	public boolean isAllSelected() {
		// The size check makes an empty selectable list count as not all selected, because
		// containsAll with an empty argument is always true.
		return selectableFiles.size() != 0 && selectedFiles.containsAll(selectableFiles);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}
}
