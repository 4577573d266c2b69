/*
 * Shows document pages as thumbnails so the user can pick pages to extract or merge. Each bind
 * draws its page into a bitmap through the shared core on an IO thread, then shows it on the main
 * thread. Selected pages get a border, an accent text color and a numbered badge. The host must
 * call setCore before pages bind and keeps selectedItems current. updateSelection then rebinds the
 * affected pages, and through pendingSelection those rebinds skip re-rendering.
 */
package com.bravizo.lib.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bravizo.doc88lib.diyview.FaceImageView;
import com.bravizo.doc88lib.util.ImageLoader;
import com.bravizo.lib.R;
import com.bravizo.lib.activity.BaseActivity;
import com.bravizo.lib.model.DocPage;
import com.bravizo.reader.core.Doc88Core;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PdfExtractSelectAdapter extends BaseQuickAdapter<DocPage, BaseViewHolder> {
	private Doc88Core								core;
	private BaseActivity							context;
	private String									keyword;
	private List<DocPage>							selectedItems	= new ArrayList<DocPage>();
	// pages whose next bind only refreshes the selection state, without re-rendering the thumbnail
	private List<DocPage>							pendingSelection= new ArrayList<DocPage>();
	/**
	 * Holds the latest render subscription for each holder so onViewRecycled can find it; binding
	 * the same holder again overwrites the entry.
	 */
	private Map<BaseViewHolder, Disposable>			disposables		= new HashMap<BaseViewHolder, Disposable>();

	public PdfExtractSelectAdapter(BaseActivity context, List<DocPage> datas) {
		super(R.layout.ite_list_pdf_extract_select_detail, datas);
		this.context = context;
	}

	@Override
	protected void convert(final BaseViewHolder helper, final DocPage item) {
		final ImageView img = (ImageView) helper.getView(R.id.dialog_pdf_extract_merge_select_detail_ite_img);
		// remove runs first on every bind, so a pending entry is used up either way. The thumbnail
		// is kept only when this page was pending and the holder's tag still points at it;
		// otherwise the tag is reset and the page is drawn again.
		if (!pendingSelection.remove(item) || helper.getView(R.id.dialog_pdf_extract_merge_select_detail_ite_img_layout).getTag() != item) {
			helper.getView(R.id.dialog_pdf_extract_merge_select_detail_ite_img_layout).setTag(item);
			// Shows the cover placeholder at once, so a recycled view never shows another page's
			// image while drawing runs.
			ImageLoader.setMipmap(context, img, R.mipmap.bg_doc_cover);
			Disposable disposable = Observable.create(new ObservableOnSubscribe<Bitmap>() {
				@Override
				public void subscribe(ObservableEmitter<Bitmap> emitter) {
					try {
						// Draws the whole page at the item's width and height. The page index is
						// the holder's layout position when the task runs, so adapter order must
						// match page order. If core is null or drawing throws, the error is
						// printed, nothing is emitted and the placeholder stays.
						Bitmap bmp = Bitmap.createBitmap(item.getWidth(), item.getHeight(), Bitmap.Config.ARGB_8888);
						Doc88Core.Cookie cookie = core.new Cookie();
						core.drawPage(bmp, helper.getLayoutPosition(), item.getWidth(), item.getHeight(), 0, 0, item.getWidth(), item.getHeight(), cookie);
						emitter.onNext(bmp);
					} catch (Exception e) {
						e.printStackTrace();
					}
					emitter.onComplete();

				}
			}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Bitmap>() {
				@Override
				public void accept(final Bitmap bmp) {
					ImageView img = (ImageView) helper.getView(R.id.dialog_pdf_extract_merge_select_detail_ite_img);
					if (bmp != null && !bmp.isRecycled()) {
						// only show the bitmap if the holder still shows the same page
						if (helper.getView(R.id.dialog_pdf_extract_merge_select_detail_ite_img_layout).getTag() == item) {
							ImageLoader.load(context, bmp, img, R.mipmap.bg_doc_cover, false);
						}
					}
				}
			});
			disposables.put(helper, disposable);
			BaseActivity.getDisposables().add(disposable);
		} else {
			pendingSelection.remove(item);
		}
		helper.setText(R.id.dialog_pdf_extract_merge_select_detail_ite_txt, item.getPage() + "");
		helper.setGone(R.id.recent_doc_list_select_box_front_circle, true);
		int selectedId = -1;
		// Example: selectedItems holds page 3, then page 7. Binding page 7 gives border width 2,
		// accent text and selectedId 1, and the badge shows that entry's select index. The loop
		// keeps the last entry with a matching page number.
		if (selectedItems.size() > 0) {
			if (selectedItems.contains(item)) {
				((FaceImageView) helper.getView(R.id.dialog_pdf_extract_merge_select_detail_ite_img)).setBorderWidth(2);
				helper.setTextColor(R.id.dialog_pdf_extract_merge_select_detail_ite_txt, ContextCompat.getColor(context, R.color.daoke_color));
				for (int i = 0; i < selectedItems.size(); i++) {
					if (selectedItems.get(i).getPage() == item.getPage()) {
						selectedId = i;
					}
				}
			} else {
				helper.setTextColor(R.id.dialog_pdf_extract_merge_select_detail_ite_txt, ContextCompat.getColor(context, R.color.doc88_gray_99));
				((FaceImageView) helper.getView(R.id.dialog_pdf_extract_merge_select_detail_ite_img)).setBorderWidth(0);
			}
		} else {
			helper.setTextColor(R.id.dialog_pdf_extract_merge_select_detail_ite_txt, ContextCompat.getColor(context, R.color.doc88_gray_99));
			((FaceImageView) helper.getView(R.id.dialog_pdf_extract_merge_select_detail_ite_img)).setBorderWidth(0);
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

	@Override
	public void onViewRecycled(BaseViewHolder holder) {
		if (holder != null) {
			View view = holder.getView(R.id.dialog_pdf_extract_merge_select_detail_ite_img);
			if (view != null) {
				ImageLoader.clearImage(context, view);
			}
			// Clearing the tag makes the next bind of this holder draw again, and it makes a late
			// result from the old render fail the tag check.
			holder.getView(R.id.dialog_pdf_extract_merge_select_detail_ite_img_layout).setTag(null);
			Disposable disposable = disposables.get(holder);
			if (disposable != null) {
				BaseActivity.getDisposables().remove(disposable);
			}
			disposables.remove(holder);
			super.onViewRecycled(holder);
		}
	}

	/**
	 * Fills pendingSelection with the tapped page, if it is not yet selected, plus every selected
	 * page, then notifies each one at position page - 1, which assumes 1-based page numbers in
	 * adapter order. Example: with pages 3 and 7 selected, tapping page 5 notifies positions 4, 2
	 * and 6.
	 */
	public void updateSelection(DocPage item) {
		pendingSelection.clear();
		if (!selectedItems.contains(item)) {
			pendingSelection.add(item);
		}
		pendingSelection.addAll(selectedItems);
		for (DocPage docPage : pendingSelection) {
			notifyItemChanged(docPage.getPage() - 1, "daoke");
		}
	}

	public Doc88Core getCore() {
		return core;
	}

	public void setCore(Doc88Core core) {
		this.core = core;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public List<DocPage> getSelectedItems() {
		return selectedItems;
	}

	public void setSelectedItems(List<DocPage> selectedItems) {
		this.selectedItems = selectedItems;
	}

	public void detach() {
		this.context = null;
	}

}
