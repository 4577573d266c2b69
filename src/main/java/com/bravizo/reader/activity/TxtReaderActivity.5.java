package com.bravizo.reader.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import com.bravizo.doc88lib.diyview.MagnifierView;
import com.bravizo.doc88lib.util.PermissionUtils;
import com.bravizo.reader.adapter.PageMarkAdapter;
import com.bravizo.reader.core.BaseReaderActivity;
import com.bravizo.reader.dialog.TxtSettingDialog;
import com.bravizo.reader.diyview.ReaderPageView;
import com.bravizo.reader.diyview.ChooseView;
import com.bravizo.reader.model.TextLayerData;
import com.bravizo.reader.model.ReaderState;
import com.bravizo.reader.model.TextSelection;
import com.bravizo.reader.popup.TtsSettingsPopup2;
import com.bravizo.reader.txt.TxtPageViewHolder;
import com.bravizo.reader.txt.TxtPager;
import com.doc88reader.R;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TxtReaderActivity extends BaseReaderActivity implements
		PageMarkAdapter.OnMarkActionListener,
		ReaderPageView.OnFlipListener,
		ReaderPageView.OnChooseListener,
		View.OnClickListener,
		TxtSettingDialog.OnTxtSettingChangeListener, TtsSettingsPopup2.OnTxtTtsSettingChangeListener, PermissionUtils.PermissionCallback {

	private MagnifierView popupView;
	ReaderPageView pageView;

	TxtPageViewHolder prevPageHolder;
	TxtPageViewHolder curHolder;
	TxtPageViewHolder nextPageHolder;

	Bitmap currentBitmap;
	Bitmap curBitmap;
	Bitmap nextBitmap;

	final String[] font = new String[]{"40", "46", "50", "56", "60",
			"66", "70", "74", "78"};

	final String[] paragraph_gap = new String[]{"32", "48", "72"};
	final String[] line_gap = new String[]{"16", "24", "36"};
	private int fontNum = 4;

	List<ReaderState> currentStrs = new ArrayList<ReaderState>();
	List<ReaderState> curLines = new ArrayList<ReaderState>();
	List<ReaderState> nextLines = new ArrayList<ReaderState>();

	List<TextLayerData> currentUnderlines = new ArrayList<TextLayerData>();
	List<TextLayerData> curUnderlines = new ArrayList<TextLayerData>();
	List<TextLayerData> nextUnderlines = new ArrayList<TextLayerData>();

	private TxtPager pagefactory;

	private int pw = 400;
	private int ph = 800;

	private int paragraphMode = 0;

	// 段落样式代码段
	private void setParagraphStyle(int m) {
		// The same index selects both the paragraph gap and the line gap, so the two arrays must
		// stay the same length; for example, m = 1 gives a paragraph gap of 48 and a line gap of
		// 24. Out-of-range values are ignored and nothing is saved.
		if (m >= 0 && m < paragraph_gap.length) {
			paragraphMode = m;
			pagefactory.setParagraphSpacing(Integer
					.parseInt(paragraph_gap[paragraphMode]));
			pagefactory.setLineSpacing(Integer
					.parseInt(line_gap[paragraphMode]));
			// Re-lays out from the start of the current page so the new spacing takes effect
			// without moving the reader to a different page.
			onPageClick(pagefactory.getCurPostionBeg());
			// 保存段落样式
			SharedPreferences mySharedPreferences = getSharedPreferences(
					"READER_SETTINGS", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = mySharedPreferences.edit();
			// The mode is stored as an index, not as pixel values, so it stays valid only while
			// the array order is unchanged.
			editor.putInt("READER_TXT_PARAGRAPH_MODE", paragraphMode);
			editor.commit();
		}
	}

	/**
	 * Builds the three page views. The position is saved before stepping back to the previous
	 * page, and back() returns to it, so the later nextPage() call starts from the same place.
	 */
	private void initCurPreNextPage() {
		try {
			pagefactory.savePosition();
			prevPageHolder.contentView = LayoutInflater.from(this).inflate(R.layout.txt_reader_page, null);
			prevPageHolder.pageImage = (ImageView) prevPageHolder.contentView.findViewById(R.id.txt_reader_page_content);
			prevPageHolder.customView = (ChooseView) prevPageHolder.contentView.findViewById(R.id.txt_reader_page_choose);
			prevPageHolder.contentView.setTag(prevPageHolder);
			pagefactory.prePage();
			// Each holder draws into its own bitmap, so drawing one page never overwrites the
			// image shown by another. A bitmap is only recreated when it is missing or recycled.
			if (currentBitmap == null || currentBitmap.isRecycled()) {
				currentBitmap = Bitmap.createBitmap(pw, ph,
						Bitmap.Config.ARGB_8888);
			}
			Canvas canvas = new Canvas(currentBitmap);
			pagefactory.onDraw(canvas);
			prevPageHolder.pageImage.setImageBitmap(currentBitmap);
			setStrs(currentStrs, pagefactory.getLines());
			setUnderlines(currentUnderlines, pagefactory.getUnderlines());
			drawUnderlines(prevPageHolder, currentUnderlines);
			pagefactory.back();

			curHolder.contentView = LayoutInflater.from(this).inflate(R.layout.txt_reader_page, null);
			curHolder.pageImage = (ImageView) curHolder.contentView.findViewById(R.id.txt_reader_page_content);
			curHolder.customView = (ChooseView) curHolder.contentView.findViewById(R.id.txt_reader_page_choose);
			curHolder.contentView.setTag(curHolder);
			pagefactory.nextPage();
			if (curBitmap == null || curBitmap.isRecycled()) {
				curBitmap = Bitmap
						.createBitmap(pw, ph, Bitmap.Config.ARGB_8888);
			}
			Canvas c = new Canvas(curBitmap);
			pagefactory.onDraw(c);
			curHolder.pageImage.setImageBitmap(curBitmap);
			setStrs(curLines, pagefactory.getLines());
			setUnderlines(curUnderlines, pagefactory.getUnderlines());
			drawUnderlines(curHolder, curUnderlines);

			// The position is saved again here so that back() after drawing the next page returns
			// to the current page rather than to the previous one.
			pagefactory.savePosition();
			nextPageHolder.contentView = LayoutInflater.from(this).inflate(R.layout.txt_reader_page, null);
			nextPageHolder.pageImage = (ImageView) nextPageHolder.contentView.findViewById(R.id.txt_reader_page_content);
			nextPageHolder.customView = (ChooseView) nextPageHolder.contentView.findViewById(R.id.txt_reader_page_choose);
			nextPageHolder.contentView.setTag(nextPageHolder);
			pagefactory.nextPage();
			if (nextBitmap == null || nextBitmap.isRecycled()) {
				nextBitmap = Bitmap
						.createBitmap(pw, ph, Bitmap.Config.ARGB_8888);
			}
			Canvas canvas1 = new Canvas(nextBitmap);
			pagefactory.onDraw(canvas1);
			nextPageHolder.pageImage.setImageBitmap(nextBitmap);
			setStrs(nextLines, pagefactory.getLines());
			setUnderlines(nextUnderlines, pagefactory.getUnderlines());
			drawUnderlines(nextPageHolder, nextUnderlines);
			pagefactory.back();
			pageView.removeAllViews();
			pageView.getHeight();
			// The views are passed in next, current, previous order. With fontNum = 4 the size
			// passed is 60.
			pageView.initFlipperViews(Integer.parseInt(font[fontNum]), this, this, nextPageHolder.contentView, curHolder.contentView, prevPageHolder.contentView);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Redraws the three existing holders in place without inflating new views. It does nothing if
	 * the holders have not been created yet.
	 */
	private void refreshCurPreNextPage() {
		if (prevPageHolder != null) {
			try {
				// This uses the same save, step and back sequence as initCurPreNextPage, and the
				// pager ends on the current page.
				pagefactory.savePosition();
				pagefactory.prePage();
				if (currentBitmap == null || currentBitmap.isRecycled()) {
					currentBitmap = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888);
				}
				Canvas canvas = new Canvas(currentBitmap);
				pagefactory.onDraw(canvas);
				prevPageHolder.pageImage.setImageBitmap(currentBitmap);
				setStrs(currentStrs, pagefactory.getLines());
				setUnderlines(currentUnderlines, pagefactory.getUnderlines());
				drawUnderlines(prevPageHolder, currentUnderlines);
				pagefactory.back();
				pagefactory.nextPage();
				if (curBitmap == null || curBitmap.isRecycled()) {
					curBitmap = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888);
				}
				Canvas c = new Canvas(curBitmap);
				pagefactory.onDraw(c);
				curHolder.pageImage.setImageBitmap(curBitmap);
				setStrs(curLines, pagefactory.getLines());
				setUnderlines(curUnderlines, pagefactory.getUnderlines());
				drawUnderlines(curHolder, curUnderlines);
				pagefactory.savePosition();
				pagefactory.nextPage();
				if (nextBitmap == null || nextBitmap.isRecycled()) {
					nextBitmap = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888);
				}
				Canvas canvas1 = new Canvas(nextBitmap);
				pagefactory.onDraw(canvas1);
				nextPageHolder.pageImage.setImageBitmap(nextBitmap);
				setStrs(nextLines, pagefactory.getLines());
				setUnderlines(nextUnderlines, pagefactory.getUnderlines());
				drawUnderlines(nextPageHolder, nextUnderlines);
				pagefactory.back();
				pageView.invalidate();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * 拷贝list
	 *
	 * @param to
	 * @param from
	 */
	public void setStrs(List<ReaderState> to, List<ReaderState> from) {
		if (to == null || from == null)
			return;
		to.clear();
		for (int i = 0; i < from.size(); i++) {
			ReaderState state = from.get(i);
			to.add(state);
		}
	}

	public void setUnderlines(List<TextLayerData> to, List<TextLayerData> from) {
		if (to == null || from == null)
			return;
		to.clear();
		for (int i = 0; i < from.size(); i++) {
			TextLayerData data = from.get(i);
			to.add(data);
		}
	}

	/**
	 * 画高亮区域
	 * @param holder
	 * @param data
     */
	public void drawUnderlines(TxtPageViewHolder holder, List<TextLayerData> data) {
		List<RectF> rectFS = new ArrayList<>();
		for (TextLayerData item : data) {
			for (RectF rect : item.rects) {
				rectFS.add(rect);
			}
		}
		RectF[] rectFList = rectFS.toArray(new RectF[rectFS.size()]);
		pageView.drawUnderlineArea(rectFList, holder.contentView);
	}

	@Override
	public RectF[] onTxtTouch(float lastX, float lastY) {
		if (popupView != null) // 存在放大镜才关闭
			popupView.closeViewToRoot();
		TextLayerData selectData = null;
		for (TextLayerData item : curUnderlines) {
			for (RectF rect : item.rects) {
				if (lastX >= rect.left && lastX <= rect.right
						&& lastY >= rect.top && lastY <= rect.bottom) {
					selectData = item;
					break;
				}
			}
		}
		// When nothing is hit, null is returned and the previous selectedRegion and
		// selectedUnderline are kept.
		RectF[] highlightRects = null;

		if (selectData != null) {
			selectedRegion = new TextSelection();
			selectedRegion.startIndex = selectData.startIndex;
			selectedRegion.endIndex = selectData.endIndex;
			selectedRegion.text = selectData.text;
			// The selection shares the rects array with the underline entry instead of copying it.
			selectedRegion.rects = selectData.rects;
			highlightRects = selectedRegion.rects;
			selectedUnderline = selectData;
		}

		return highlightRects;
	}

	TextSelection selectedRegion = null;
	TextLayerData selectedUnderline = null;

}
