/*
 * Factory contract that produces a PdfExportTask for one output format.
 */
package com.bravizo.lib.mdtopdf.export.builder;

import com.bravizo.lib.mdtopdf.export.PdfExportTask;

/**
 * 建造文件输出的Builder
 */

public interface ExportBuilder {
    PdfExportTask build();
}
