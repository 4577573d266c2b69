/*
 * Three-step export contract over parsed Markdown: beginWork, then decorate with the nodes, then
 * afterWork to write the result.
 */
package com.bravizo.lib.mdtopdf.export;

import android.content.Context;

import com.bravizo.lib.mdtopdf.markdown.MarkdownNode;

import java.util.List;

/**
 * pdf导出任务
 */
public interface PdfExportTask {
    /**
     * 开始编写pdf文档
     */
    void beginWork(String filePath);
    void decorate(List<MarkdownNode> list);

    /**
     * 导出pdf
     */
    void afterWork(Context context, String fileName, String ownerPassword);
}
