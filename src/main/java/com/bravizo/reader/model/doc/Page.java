/*
 * Holds one page's number, width, height, size and relative path, each set by its own setter, and
 * prints them as one tab-indented, self-closing page XML line; Subdoc nests these lines.
 */
package com.bravizo.reader.model.doc;

/**
 * 页面文件: 页号、宽、高、大小及相对路径
 */
public class Page {
	private int p;
	private int w;
	private int h;
	private int l;
	private String dir;

	public void setP(int p) {
		this.p = p;
	}

	public void setW(int w) {
		this.w = w;
	}

	public void setH(int h) {
		this.h = h;
	}

	public void setL(int l) {
		this.l = l;
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	@Override
	public String toString() {
		return "\t\t<page p=\"" + p + "\" w=\"" + w + "\" h=\"" + h + "\" l=\"" + l + "\" dir=\"" + dir + "\"/>" + "\n";
	}
}
