/*
 * Word document exporter whose beginWork and afterWork do nothing and whose decorate always
 * throws, so any run halts at its second step.
 */
package com.bravizo.lib.mdtopdf.export;

import android.content.Context;

import com.bravizo.lib.mdtopdf.markdown.MarkdownNode;

import java.util.List;

/**
 * word文档的Exporter,忽略
 */

public class WordDocExporter implements PdfExportTask{

    @Override
    public void beginWork(String filePath) {

    }

    @Override
    public void decorate(List<MarkdownNode> list) {
        throw new RuntimeException("暂未支持word doc文档的导出");
    }

    @Override
    public void afterWork(Context context, String fileName, String ownerPassword) {

    }
}
