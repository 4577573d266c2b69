/*
 * Holds a text file's full contents and returns a window of up to 1000 characters that starts at
 * startCharIndex. The constructor reads the whole file once through FileUtils.readFromWhere.
 * getPageString recomputes the window on every call, so changes to the index or the text take
 * effect on the next call. progress is only stored for callers.
 */
package com.bravizo.doc88lib.util;

import java.io.File;

public class PageText {
	private static final int PAGE_STRING_LENGTH = 1000;

	// 获取从文件头开始的 startCharIndex ~ startCharIndex + PAGE_STRING_LENGTH 的string
	private File file;
	private String allText;
	private long startCharIndex;
	private float progress;
	public PageText(File path, long offset) {
		file = path;
		startCharIndex = offset;
		FileUtils fileUtils = new FileUtils();
		// A missing file leaves allText null, which getPageString treats as empty.
		if (file.exists()) {
			allText = fileUtils.readFromWhere(file.getPath());
		}
	}

	public String getPageString() {
		if (allText == null) {
			return "";
		}
		// Both ends are clamped, so the int cast cannot overflow. With 2500 characters, index 2000
		// yields characters 2000 to 2499, and index 3000 yields "".
		int start = (int) Math.min(startCharIndex, allText.length());
		return allText.substring(start, Math.min(allText.length(), start + PAGE_STRING_LENGTH));
	}

	public String getAllText() {
		return allText;
	}

	public void setAllText(String allText) {
		this.allText = allText;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public long getStartCharIndex() {
		return startCharIndex;
	}

	public void setStartCharIndex(int startCharIndex) {
		this.startCharIndex = startCharIndex;
	}

	public float getProgress() {
		return progress;
	}

	public void setProgress(float progress) {
		this.progress = progress;
	}
	
	public void setStartCharIndex(long startCharIndex) {
		this.startCharIndex = startCharIndex;
	}
}
