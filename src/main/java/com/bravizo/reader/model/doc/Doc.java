/*
 * Holds a Subdoc list that callers fill through the live list getSubdocs returns, and toString
 * wraps each Subdoc's own text in doc tags.
 */
package com.bravizo.reader.model.doc;

import java.util.ArrayList;
import java.util.List;

/**
 * 文档页面文件清单 (doc.ybs): 各册及其页面文件
 */
public class Doc {
	private List<Subdoc> subdocs = new ArrayList<Subdoc>();

	public List<Subdoc> getSubdocs() {
		return subdocs;
	}

	@Override
	public String toString() {
		String temp = "<doc>" + "\n";
		for (Subdoc subdoc : subdocs) {
			temp += subdoc.toString();
		}
		return temp + "</doc>" + "\n";
	}
}
