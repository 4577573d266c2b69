/*
 * Mutable font record whose public fields are read and written directly. Its defaults describe the
 * system font, with source 0 and downloadState 0.
 */
package com.bravizo.reader.model;

/**
 * One reader font. A new instance is the built-in system font; FontUtil fills the others from
 * the font list JSON (name, path, filename, size, url, from, length, md5).
 */
public class FontConfig {

    // 展示的名称
    public String fontName = "系统字体";
    // 字体文件路径，空表示未下载
    public String fontFile = "";
    public String fontPath;
    public String checksum;
    public String fontUrl;
    // 0 = file path, 1 = asset path
    public int source;
    public long version;
    public String fileName;
    // 0 = not downloaded, 1 = downloading
    public int downloadState;
}
