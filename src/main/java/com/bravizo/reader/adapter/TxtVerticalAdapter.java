/*
 * Renders text pages for vertical scrolling. Each record holds a page start position. Binding lays
 * out lines from that position through the pager, draws them onto a new bitmap the size of the
 * pager, and shows it in the row's image view. The pager is shared by layout and drawing and can
 * be replaced with setPager; rows already drawn keep their old bitmaps until rebound.
 */
package com.bravizo.reader.adapter;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bravizo.reader.model.ReaderState;
import com.bravizo.reader.model.db.DocRecord;
import com.bravizo.reader.txt.TxtPager;
import com.doc88reader.R;

import java.util.List;

public class TxtVerticalAdapter extends BaseQuickAdapter<DocRecord, BaseViewHolder> {
    private TxtPager txtPage;


    public TxtVerticalAdapter(List<DocRecord> list, TxtPager txtPage) {
        super(R.layout.list_txt_reader_vertical_rv_ite, list);
        this.txtPage = txtPage;
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, DocRecord docRecord) {

        // bindLabel runs first because its lines are what gets drawn, and it also refreshes the
        // record's label.
        List<ReaderState> lines = bindLabel(docRecord);
        int paperHeight = txtPage.getHeight();
        // A new bitmap is made on each bind; ARGB_8888 uses 4 bytes per pixel, so a 1080 by 1920
        // pager costs about 8.3 MB per page.
        Bitmap paper = Bitmap.createBitmap(txtPage.getWidth(), paperHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(paper);
        txtPage.onDrawVertical(canvas, lines);
        baseViewHolder.setImageBitmap(R.id.txt_reader_vertical_page, paper);

    }

    /**
     * Lays out the record's page from its start position, without moving the pager, and makes its
     * lines the record's label; reading aloud asks for it for pages not shown yet.
     */
    public List<ReaderState> bindLabel(DocRecord docRecord) {
        List<ReaderState> lines = txtPage.layoutForwardFrom(docRecord.getStartPos());
        int txtLineCounts = lines.size();

        // Line texts are joined with no separator, and an empty layout sets the label to an empty
        // string.
        String content = "";
        if (txtLineCounts > 0) {
            for (ReaderState state :
                    lines) {
                content = content + state.text;
            }
        }

        docRecord.setLabelValue(content);
        return lines;
    }

    /**
     * Only later binds use the new pager; call a notify to redraw rows already shown.
     */
    public void setPager(TxtPager txtPager){
        this.txtPage = txtPager;
    }
}
