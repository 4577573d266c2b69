/*
 * Declares the interface a host implements to pick files for pages; the interface has no members.
 */
package com.bravizo.reader.core;

/**
 * Picking a file for a page, such as a signature image. FilePickerSupport is the host that does
 * the picking; the reader passes none, so pages offer no file picking.
 */
public class FilePicker {
    public interface FilePickerSupport {
    }
}
