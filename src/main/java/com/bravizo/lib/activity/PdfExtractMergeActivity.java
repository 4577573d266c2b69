/*
 * Builds a new PDF from the recorded PDFs on the device, in one of two modes on the same screen:
 * merge whole documents, or extract chosen pages of one document. loadDocs fills docs off the main
 * thread. Taps toggle entries in selectedDocs or selectedPages, and the order of those lists is
 * the output order. refreshViews decides which list shows, the tip and the button count from mode
 * and extractDoc. onOkClick runs merge or extract on an io thread, then record() inserts the
 * result into the document table and posts an event before the screen closes.
 */
package com.bravizo.lib.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.doc88lib.util.ViewHelper;
import com.bravizo.lib.R;
import com.bravizo.lib.adapter.PdfExtractSelectAdapter;
import com.bravizo.lib.adapter.RecentDocAdapter;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.model.DocPage;
import com.bravizo.lib.model.MergeItem;
import com.bravizo.lib.model.db.DocumentRecord;
import com.bravizo.lib.model.db.DocumentRecordDao;
import com.bravizo.lib.model.eventbus.RecentDocsEvent;
import com.bravizo.reader.core.Doc88Core;
import com.bravizo.reader.util.db.DbSessionHelper;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfReader;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * PDF split and merge, from the "+" menu. The list holds the recorded documents that are PDF
 * files on the device. Merge: the PDFs tapped, in the order tapped, become one new PDF. Split: a
 * tapped PDF shows its pages, and the pages tapped, in the order tapped, become one new PDF. The
 * new file goes to the documents folder and onto the bookshelf.
 */
public class PdfExtractMergeActivity extends BaseActivity {
	private static final int MODE_MERGE = 0;
	private static final int MODE_EXTRACT = 1;
	// width in pixels of a page thumbnail; the height follows the page's shape
	private static final int THUMB_WIDTH = 200;

	/**
	 * Changed only through setMode, which also drops every selection and any open page grid, so a
	 * selection never carries over between modes.
	 */
	private int mode = MODE_MERGE;
	/**
	 * Holds only files that PdfReader could open while loadDocs ran.
	 */
	private final List<MergeItem> docs = new ArrayList<MergeItem>();
	/**
	 * Shared by reference with docAdapter through setSelectedItems, so the adapter reads this same
	 * list after each notify; its order is the merge order.
	 */
	private final List<MergeItem> selectedDocs = new ArrayList<MergeItem>();
	private final List<DocPage> pages = new ArrayList<DocPage>();
	private final List<DocPage> selectedPages = new ArrayList<DocPage>();
	/**
	 * Non-null exactly while the page grid is shown; refreshViews, onOkClick and onBackPressed all
	 * branch on it.
	 */
	private MergeItem extractDoc;
	/**
	 * Renderer for the open document's thumbnails, or null when it could not be created;
	 * closePages calls onDestroy on it.
	 */
	private Doc88Core core;
	private RecentDocAdapter docAdapter;
	private PdfExtractSelectAdapter pageAdapter;
	private RecyclerView docList;
	private RecyclerView pageList;
	private TextView tipText;
	private TextView okButton;
	/**
	 * True from the start of a merge or extract until its result or error comes back on the main
	 * thread, so a second tap on the button is ignored.
	 */
	private boolean working = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pdf_extract_merge);
		docList = findViewById(R.id.pdf_extract_merge_doc_rv);
		pageList = findViewById(R.id.pdf_extract_merge_page_rv);
		tipText = findViewById(R.id.pdf_extract_merge_tip);
		okButton = findViewById(R.id.pdf_extract_merge_ok);

		// Both adapters get the activity's own lists, so they must be notified after every change
		// made here.
		docAdapter = new RecentDocAdapter(this, docs);
		docAdapter.setSelectedItems(selectedDocs);
		docAdapter.setOnItemClickListener((adapter, view, position) -> onDocClick(docs.get(position)));
		docList.setLayoutManager(new LinearLayoutManager(this));
		docList.setAdapter(docAdapter);

		pageAdapter = new PdfExtractSelectAdapter(this, pages);
		pageAdapter.setSelectedItems(selectedPages);
		pageAdapter.setOnItemClickListener((adapter, view, position) -> onPageClick(pages.get(position)));
		pageList.setLayoutManager(new GridLayoutManager(this, 3));
		pageList.setAdapter(pageAdapter);

		ViewHelper.setOnClick(this, R.id.pdf_extract_merge_back, v -> onBackPressed());
		ViewHelper.setOnClick(this, R.id.pdf_extract_merge_ok, this::onOkClick);
		ViewHelper.setOnClick(this, R.id.pdf_extract_merge_tab_merge, v -> setMode(MODE_MERGE));
		ViewHelper.setOnClick(this, R.id.pdf_extract_merge_tab_extract, v -> setMode(MODE_EXTRACT));
		// Runs before loading finishes, so the tip first shows the empty-list text and is redrawn
		// when docs arrive.
		refreshViews();
		loadDocs();
	}

	/**
	 * The recorded documents, newest opened first, that are PDF files still on the device.
	 */
	private void loadDocs() {
		getDisposables().add(Observable.fromCallable(() -> {
			List<MergeItem> items = new ArrayList<MergeItem>();
			// Ordered by openTime descending, so the most recently opened documents come first.
			List<DocumentRecord> records = DbSessionHelper.getSessionInstance().getDocumentRecordDao().queryBuilder()
					.orderDesc(DocumentRecordDao.Properties.openTime).build().forCurrentThread().list();
			for (DocumentRecord record : records) {
				// getAuthorValue holds the file path, the same field record() fills with
				// file.getPath().
				String path = record.getAuthorValue();
				// The extension test ignores case, so "A.PDF" is kept; records whose file is
				// missing or is a folder are skipped.
				if (path == null || !path.toLowerCase().endsWith(".pdf") || !new File(path).isFile()) {
					continue;
				}
				try {
					// Each candidate is parsed once here just to count its pages, and a file that
					// fails to parse is dropped by the catch below.
					PdfReader reader = new PdfReader(path);
					int count = reader.getNumberOfPages();
					reader.close();
					items.add(new MergeItem(new MergeItem.Doc(path, record.getFileNameValue(), path, count,
							new File(path).length()), record));
				} catch (IOException e) {
					// not a readable PDF: left out
				}
			}
			return items;
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(items -> {
			// The list is swapped on the main thread only, because the adapter reads it there.
			docs.clear();
			docs.addAll(items);
			docAdapter.notifyDataSetChanged();
			refreshViews();
		}, Throwable::printStackTrace));
	}

	/**
	 * Clearing the selections and closing the page grid together keeps the button count and the
	 * shown list consistent with the new mode.
	 */
	private void setMode(int mode) {
		this.mode = mode;
		selectedDocs.clear();
		closePages();
		docAdapter.notifyDataSetChanged();
		refreshViews();
	}

	private void onDocClick(MergeItem item) {
		if (mode == MODE_EXTRACT) {
			showPages(item);
			return;
		}
		// Toggle: remove() returns true when the item was already chosen; otherwise it is
		// appended. For example, with A, B, C chosen, tapping B leaves A as 1 and C as 2, and
		// tapping B again makes it 3.
		if (!selectedDocs.remove(item)) {
			selectedDocs.add(item);
		}
		// the badge shows the position in the merge, from 1
		for (int i = 0; i < selectedDocs.size(); i++) {
			selectedDocs.get(i).setSelectIndex(i + 1);
		}
		docAdapter.notifyDataSetChanged();
		refreshViews();
	}

	/**
	 * Reached only from the document list, which is hidden while pages show, and leaving the pages
	 * goes through closePages, so core is null here.
	 */
	private void showPages(MergeItem item) {
		String path = item.getDoc().getFileName();
		List<DocPage> list = new ArrayList<DocPage>();
		try {
			PdfReader reader = new PdfReader(path);
			for (int i = 1; i <= reader.getNumberOfPages(); i++) {
				Rectangle size = reader.getPageSizeWithRotation(i);
				// The height keeps the page's aspect at the fixed width, with rotation applied.
				// For example, an upright A4 page of 595 by 842 gives 200 * 842 / 595 = 283, and
				// the same page turned sideways gives 141.
				list.add(new DocPage(i, THUMB_WIDTH, (int) (THUMB_WIDTH * size.getHeight() / size.getWidth())));
			}
			reader.close();
		} catch (IOException e) {
			ToastUtils.showToast(this, "文档打开失败");
			return;
		}
		// State changes only after every page size has been read, so a failed read leaves the
		// document list as it was.
		extractDoc = item;
		pages.clear();
		pages.addAll(list);
		selectedPages.clear();
		try {
			// A failure here is not fatal, because the grid can be used without thumbnails.
			core = new Doc88Core(path);
		} catch (Exception e) {
			// without the renderer the pages keep their placeholder covers
			core = null;
		}
		pageAdapter.setCore(core);
		pageAdapter.notifyDataSetChanged();
		refreshViews();
	}

	/**
	 * Clears every piece of page-grid state in one place; a core that is still open is released
	 * here and nowhere else.
	 */
	private void closePages() {
		extractDoc = null;
		pages.clear();
		selectedPages.clear();
		pageAdapter.notifyDataSetChanged();
		if (core != null) {
			core.onDestroy();
			core = null;
		}
	}

	private void onPageClick(DocPage page) {
		// Same toggle and renumbering as onDocClick.
		if (!selectedPages.remove(page)) {
			selectedPages.add(page);
		}
		for (int i = 0; i < selectedPages.size(); i++) {
			selectedPages.get(i).setSelectIndex(i + 1);
		}
		pageAdapter.updateSelection(page);
		refreshViews();
	}

	private void refreshViews() {
		// In merge mode extractDoc is always null, because only extract mode opens pages, so the
		// document list is the one shown.
		boolean showingPages = extractDoc != null;
		docList.setVisibility(showingPages ? View.GONE : View.VISIBLE);
		pageList.setVisibility(showingPages ? View.VISIBLE : View.GONE);
		if (mode == MODE_MERGE) {
			tipText.setText(docs.isEmpty() ? "没有可合并的PDF文档" : "按顺序点选要合并的PDF文档");
			okButton.setText("合并(" + selectedDocs.size() + ")");
		} else if (showingPages) {
			tipText.setText(extractDoc.getDoc().getTitle() + "：按顺序点选要提取的页面");
			okButton.setText("提取(" + selectedPages.size() + ")");
		} else {
			tipText.setText(docs.isEmpty() ? "没有可拆分的PDF文档" : "点选要拆分的PDF文档");
			// Nothing can be chosen until a document's pages are open.
			okButton.setText("提取(0)");
		}
	}

	/**
	 * Checks the selection, gathers paths, page numbers and an output name on the main thread,
	 * then writes the file on an io thread.
	 */
	public void onOkClick(View v) {
		if (working) {
			return;
		}
		final List<String> sources = new ArrayList<String>();
		final List<Integer> pageNumbers = new ArrayList<Integer>();
		final String name;
		// A stamp to the second keeps successive outputs from sharing a name.
		String stamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		if (mode == MODE_MERGE) {
			// A merge needs at least two documents.
			if (selectedDocs.size() < 2) {
				ToastUtils.showToast(this, "请至少选择两个PDF文档");
				return;
			}
			for (MergeItem item : selectedDocs) {
				sources.add(item.getDoc().getFileName());
			}
			name = "合并文档" + stamp + ".pdf";
		} else {
			if (extractDoc == null || selectedPages.isEmpty()) {
				ToastUtils.showToast(this, "请选择要提取的页面");
				return;
			}
			sources.add(extractDoc.getDoc().getFileName());
			for (DocPage page : selectedPages) {
				pageNumbers.add(page.getPage());
			}
			String title = new File(extractDoc.getDoc().getFileName()).getName();
			// loadDocs admits only names ending in ".pdf" in any case, so the last four characters
			// are always the extension. For example, "report.PDF" becomes "report_拆分" followed by
			// the stamp and ".pdf".
			name = title.substring(0, title.length() - 4) + "_拆分" + stamp + ".pdf";
		}
		// getDocPath has no trailing separator, so one is added here.
		final String dest = Doc88Application.getDocPath() + File.separator + name;
		working = true;
		showWaitingView();
		// sources, pageNumbers and dest are final copies taken before the job starts, so later
		// taps do not change what gets written.
		getDisposables().add(Observable.fromCallable(() -> mode == MODE_MERGE
				? merge(sources, dest) : extract(sources.get(0), pageNumbers, dest))
				.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(count -> {
					working = false;
					hideWaitingView();
					// Recorded with the page count that merge or extract returned, then the screen
					// closes.
					record(new File(dest), count);
					ToastUtils.showToast(this, "已保存到" + dest);
					finish();
				}, e -> {
					working = false;
					hideWaitingView();
					// A file that was only partly written is removed so it cannot be mistaken for
					// a result.
					new File(dest).delete();
					ToastUtils.showToast(this, "生成PDF失败，请检查文档和存储空间后重试");
				}));
	}

	/**
	 * Copies every page of the sources, in order, into dest; returns the number of pages.
	 */
	static int merge(List<String> sources, String dest) throws IOException, DocumentException {
		// iText needs the PdfCopy attached to the Document before open(), and the pages are added
		// only after open().
		Document document = new Document();
		PdfCopy copy = new PdfCopy(document, new FileOutputStream(dest));
		document.open();
		int count = 0;
		try {
			for (String source : sources) {
				PdfReader reader = new PdfReader(source);
				copy.addDocument(reader);
				// For example, sources of 3 and 5 pages give 8.
				count += reader.getNumberOfPages();
				reader.close();
			}
		} finally {
			// Runs even when a source fails to open, so the output document is always closed.
			document.close();
		}
		return count;
	}

	/**
	 * Copies the given pages (numbered from 1) of source, in the given order, into dest; returns
	 * the number of pages.
	 */
	static int extract(String source, List<Integer> pageNumbers, String dest) throws IOException, DocumentException {
		// Opened once and kept open until every chosen page has been imported from it.
		PdfReader reader = new PdfReader(source);
		Document document = new Document();
		PdfCopy copy = new PdfCopy(document, new FileOutputStream(dest));
		document.open();
		try {
			for (int number : pageNumbers) {
				// The numbers are DocPage numbers, which start at 1, as getImportedPage expects;
				// the toggle in onPageClick keeps them free of repeats.
				copy.addPage(copy.getImportedPage(reader, number));
			}
		} finally {
			document.close();
			reader.close();
		}
		return pageNumbers.size();
	}

	/**
	 * Puts the new PDF on the bookshelf the way an imported document is recorded.
	 */
	private void record(File file, int pageCount) {
		// Fields left empty or fixed so that the record matches an imported file; the page count
		// goes in through setGenerateTypeValue.
		DocumentRecord record = new DocumentRecord();
		record.setAuthorValue(file.getPath());
		record.setFileNameValue(file.getName());
		record.setRemoteUrlValue("pdf");
		record.setItemTypeValue("");
		record.setModifiedTimeValue(System.currentTimeMillis());
		record.setGenerateTypeValue(pageCount);
		record.setFileSizeValue(file.length());
		record.setLocalPathValue("");
		record.setFileExtensionValue(DocumentRecord.TYPE_FILE);
		record.setMd5HashValue("");
		record.setParentIdValue("");
		record.setCloudIdValue("");
		record.setCoverUrlValue("");
		// Runs on the main thread from the success callback of onOkClick.
		DbSessionHelper.getSessionInstance().getDocumentRecordDao().insert(record);
		List<DocumentRecord> inserted = new ArrayList<DocumentRecord>();
		inserted.add(record);
		// Subscribers to RecentDocsEvent receive the new record in a one-item list.
		EventBus.getDefault().post(new RecentDocsEvent(RecentDocsEvent.RECENT_INSERT, inserted));
	}

	@Override
	public void onBackPressed() {
		// from the pages back to the list first
		if (extractDoc != null) {
			closePages();
			refreshViews();
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Releases the page renderer before the adapters detach.
		closePages();
		docAdapter.detach();
		pageAdapter.detach();
		super.onDestroy();
	}
}
