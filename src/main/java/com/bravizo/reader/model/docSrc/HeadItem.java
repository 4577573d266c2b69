/*
 * Holds one heading entry as two ints, a number and a content value, and renders it as a single h
 * line.
 */
package com.bravizo.reader.model.docSrc;

/**
 * 目录信息
 */
public class HeadItem {
	private int number;
	private int content;

	public HeadItem() {
	}

	/**
	 * 获取目录项编号
	 */
	public int getN() {
		return number;
	}

	/**
	 * 设置目录项编号
	 */
	public void setN(int value) {
		number = value;
	}

	/**
	 * 设置目录项编号
	 */
	public void setN(String value) {
		// Parses decimal text, so "3" gives 3. Null or non-numeric text throws
		// NumberFormatException.
		number = Integer.parseInt(value);
	}

	/**
	 * 获取目录项内容
	 */
	public int getContent() {
		return content;
	}

	/**
	 * 设置目录项内容
	 */
	public void setContent(int value) {
		content = value;
	}

	/**
	 * 设置目录项内容
	 */
	public void setContent(String value) {
		content = Integer.parseInt(value);
	}

	@Override
	public String toString() {
		// Number 2 with content 7 renders as two tabs, then <h n="2">7</h> and a newline.
		String temp = "\t\t<h" + " n=\"" + this.number + "\">" + this.content + "</h>\n";
		return temp;
	}
}
