/*
 * Holds one page's six int fields, each settable from an int or from decimal text, and renders
 * them as a nested p block. Every field defaults to 0 until set, so an untouched item still
 * renders all six values as 0.
 */
package com.bravizo.reader.model.docSrc;

/**
 * 页基本信息类
 */
public class PageItem {
	/*
	 * end 结束符号位置
	 * pos 偏移量
	 * width 宽度
	 * height 高度
	 * length 大小
	 * number 页号
	 * */
	
	private int end;
	private int pos;
	private int width;
	private int height;
	private int length;
	private int number;

	/**
	 * 获取页号
	 */
	public int getN() {
		return number;
	}

	/**
	 * 设置页号
	 */
	public void setN(int value) {
		number = value;
	}

	/**
	 * 设置页号
	 */
	public void setN(String value) {
		// Each string setter in this class parses decimal text with Integer.parseInt, so "40"
		// gives 40. Null or non-numeric text throws NumberFormatException without changing the
		// field.
		number = Integer.parseInt(value);
	}

	/**
	 * 获取结束符号位置
	 */
	public int getE() {
		return end;
	}

	/**
	 * 设置结束符号位置
	 */
	public void setE(int value) {
		end = value;
	}

	/**
	 * 设置结束符号位置
	 */
	public void setE(String value) {
		end = Integer.parseInt(value);
	}

	/**
	 * 获取宽度
	 */
	public int getW() {
		return width;
	}

	/**
	 * 设置宽度
	 */
	public void setW(int value) {
		width = value;
	}

	/**
	 * 设置宽度
	 */
	public void setW(String value) {
		width = Integer.parseInt(value);
	}

	/**
	 * 获取高度
	 */
	public int getH() {
		return height;
	}

	/**
	 * 设置高度
	 */
	public void setH(int value) {
		height = value;
	}

	/**
	 * 设置高度
	 */
	public void setH(String value) {
		height = Integer.parseInt(value);
	}

	/**
	 * 获取偏移量
	 */
	public int getP() {
		return pos;
	}

	/**
	 * 设置偏移量
	 */
	public void setP(int value) {
		pos = value;
	}

	/**
	 * 设置偏移量
	 */
	public void setP(String value) {
		pos = Integer.parseInt(value);
	}

	/**
	 * 获取页面大小
	 */
	public int getL() {
		return length;
	}

	/**
	 * 设置页面大小
	 */
	public void setL(int value) {
		length = value;
	}

	/**
	 * 设置页面大小
	 */
	public void setL(String value) {
		length = Integer.parseInt(value);
	}

	@Override
	public String toString() {
		// Children are written in the fixed order e, w, h, p, l, whatever order the setters ran
		// in. A page numbered 1 opens with two tabs and <p n="1">, and each child line is indented
		// three tabs.
		String temp = "\t\t<p n=\"" + number + "\">" + "\n";
		temp += "\t\t\t<e>" + end + "</e>" + "\n";
		temp += "\t\t\t<w>" + width + "</w>" + "\n";
		temp += "\t\t\t<h>" + height + "</h>" + "\n";
		temp += "\t\t\t<p>" + pos + "</p>" + "\n";
		temp += "\t\t\t<l>" + length + "</l>" + "\n";
		temp += "\t\t</p>" + "\n";
		return temp;
	}
}
