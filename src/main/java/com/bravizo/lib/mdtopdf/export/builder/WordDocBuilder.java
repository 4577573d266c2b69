/*
 * Builder for the Word format whose build always throws RuntimeException rather than returning a
 * task.
 */
package com.bravizo.lib.mdtopdf.export.builder;

import com.bravizo.lib.mdtopdf.export.PdfExportTask;

/**
 * 编写word doc指定的Builder
 */

public class WordDocBuilder implements ExportBuilder{

    @Override
    public PdfExportTask build() {
        throw new RuntimeException("暂未支持word doc文档的导出");
    }
}
