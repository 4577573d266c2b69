/*
 * Holds one volume's header path, header size and page count, plus its pages. Callers fill the
 * pages through the list that getPages returns, which is the field itself and not a copy; toString
 * wraps each page's own line in a subdoc element.
 */
package com.bravizo.reader.model.doc;

import java.util.ArrayList;
import java.util.List;

/**
 * 一册: 页眉文件路径、页眉大小、页数及各页
 */
public class Subdoc {
	private String hdir;
	private int size;
	private int pn;
	private List<Page> pages = new ArrayList<Page>();

	public void setHdir(String hdir) {
		this.hdir = hdir;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setPn(int pn) {
		this.pn = pn;
	}

	public List<Page> getPages() {
		return pages;
	}

	@Override
	public String toString() {
		String temp = "\t<subdoc hdir=\"" + hdir + "\" size=\"" + size + "\" pn=\"" + pn + "\">" + "\n";
		for (Page page : pages) {
			temp += page.toString();
		}
		return temp + "\t</subdoc>" + "\n";
	}
}
