/*
 * Groups a document's heading entries and page entries in two lists and renders them as one
 * p_struct block, headings first.
 */
package com.bravizo.reader.model.docSrc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 文档结构信息
 */
public class DocStruct {
	/**
	 * Both lists start empty. Setters swap in the caller's list by reference, so later changes to
	 * it show here. toString needs both lists to be non-null.
	 */
	List<HeadItem> heads = new ArrayList<HeadItem>();
	List<PageItem> pages = new ArrayList<PageItem>();

	public List<HeadItem> getHs() {
		return heads;
	}

	public void setHs(List<HeadItem> value) {
		heads = value;
	}

	public List<PageItem> getPs() {
		return pages;
	}

	public void setPs(List<PageItem> value) {
		pages = value;
	}

	@Override
	public String toString() {
		Iterator<HeadItem> headIterator = heads.iterator();
		String p = "";
		String pp = "";
		while (headIterator.hasNext()) {
			pp += headIterator.next().toString();
		}
		Iterator<PageItem> pageIterator = pages.iterator();
		while (pageIterator.hasNext()) {
			p += pageIterator.next().toString();
		}
		// With one heading and no pages, the block is the opening tag line, that heading's line,
		// then the closing tag line.
		return "\t<p_struct>" + "\n" + pp + p + "\t</p_struct>" + "\n";
	}
}
