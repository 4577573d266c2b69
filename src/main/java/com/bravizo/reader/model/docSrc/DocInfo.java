/*
 * Holds one document's descriptive fields as plain values and renders some of them, plus an
 * optional DocStruct, as indented tag text through toString. Int-valued fields have two setters,
 * one taking an int and one taking decimal text. Callers fill the object through setters in any
 * order. Nothing is checked beyond the integer parsing.
 */
package com.bravizo.reader.model.docSrc;

/**
 * 文档信息
 */
public class DocInfo {
	private String pCode;
	private String pName;
	private int pPagecount;
	private int pSwfcount;
	private String pDocFormat;
	private String pPic;
	private String pSwf;
	private String pExpireTime;
	private String pEbthost;
	private int pRemainPageCount;
	private String pConverted;
	private String pState;
	private String pStructIf;
	private String pExist;
	private String pId;
	/**
	 * Null until setP_struct is called. The getter returns the same instance that was set, so
	 * changes made through either reference are shared.
	 */
	private DocStruct pStruct;
	private String extraInfo;

	/**
	 * Boxed, so it stays null until setAnnotate_time is called. The setter takes a primitive long,
	 * which is autoboxed on assignment.
	 */
	private Long annotate_time;

	/**
	 * 获取文档编码
	 */
	public String getP_code() {
		return pCode;
	}

	public void setP_code(String value) {
		pCode = value;
	}

	public Long getAnnotate_time() {
		return annotate_time;
	}

	public void setAnnotate_time(long annotateTime) {
		annotate_time = annotateTime;
	}

	public String getP_name() {
		return pName;
	}

	public void setP_name(String value) {
		pName = value;
	}

	public int getP_pagecount() {
		return pPagecount;
	}

	public void setP_pagecount(int value) {
		pPagecount = value;
	}

	/**
	 * Parses decimal text, so "12" gives 12. Null, blank or non-numeric text, or a value outside
	 * the int range, throws NumberFormatException and leaves the old count in place.
	 */
	public void setP_pagecount(String value) {
		pPagecount = Integer.parseInt(value);
	}

	public int getP_swfcount() {
		return pSwfcount;
	}

	public void setP_swfcount(int value) {
		pSwfcount = value;
	}

	/**
	 * Follows the same parsing rule as the string page-count setter.
	 */
	public void setP_swfcount(String value) {
		pSwfcount = Integer.parseInt(value);
	}

	public String getP_doc_format() {
		return pDocFormat;
	}

	public void setP_doc_format(String value) {
		pDocFormat = value;
	}

	public String getP_pic() {
		return pPic;
	}

	public void setP_pic(String value) {
		pPic = value;
	}

	public String getP_swf() {
		return pSwf;
	}

	public void setP_swf(String value) {
		pSwf = value;
	}

	public String getP_expire_time() {
		return pExpireTime;
	}

	public void setP_expire_time(String value) {
		pExpireTime = value;
	}

	public String getP_ebthost() {
		return pEbthost;
	}

	public void setP_ebthost(String value) {
		pEbthost = value;
	}

	public DocStruct getP_struct() {
		return pStruct;
	}

	public void setP_struct(DocStruct value) {
		pStruct = value;
	}

	@Override
	public String toString() {
		// Writes fields in a fixed order, and a null string prints as the word null. Name and page
		// count share one line. Remaining page count, converted, state, struct flag, exist, id,
		// extra info and annotate time are not written.
		String temp = "<doc>" + "\n";
		temp += "\t<p_code>" + pCode + "</p_code>" + "\n";
		temp += "\t<p_name>" + pName + "</p_name>" + "\t<p_pagecount>"
				+ pPagecount + "</p_pagecount>" + "\n";
		temp += "\t<p_swfcount>" + pSwfcount + "</p_swfcount>" + "\n";
		temp += "\t<p_doc_format>" + pDocFormat + "</p_doc_format>" + "\n";
		temp += "\t<p_pic>" + pPic + "</p_pic>" + "\n";
		temp += "\t<p_swf>" + pSwf + "</p_swf>" + "\n";
		temp += "\t<p_expire_time>" + pExpireTime + "</p_expire_time>" + "\n";
		temp += "\t<p_ebthost>" + pEbthost + "</p_ebthost>" + "\n";
		// The struct is written only when one has been set, because pStruct starts out
		// null.
		if (pStruct != null) {
			temp += pStruct.toString();
		}
		temp += "</doc>";
		return temp;
	}

	/**
	 * 获取文档剩余的页数
	 */
	public int getP_remain_page_count() {
		return pRemainPageCount;
	}

	/**
	 * 设置文档页面剩余数
	 */
	public void setP_remain_page_count(int value) {
		pRemainPageCount = value;
	}

	/**
	 * 设置文档页面剩余数
	 */
	public void setP_remain_page_count(String value) {
		// Parses decimal text, so "5" gives 5. Text that is not a valid int throws
		// NumberFormatException.
		pRemainPageCount = Integer.parseInt(value);
	}

	/**
	 * 获取转换状态
	 */
	public String getP_converted() {
		return pConverted;
	}

	/**
	 * 设置文档转换状态
	 */
	public void setP_converted(String value) {
		pConverted = value;
	}

	/**
	 * 获取文档状态
	 */
	public String getP_state() {
		return pState;
	}

	/**
	 * 设置文档状态
	 */
	public void setP_state(String value) {
		pState = value;
	}

	public String getP_struct_if() {
		return pStructIf;
	}

	public void setP_struct_if(String value) {
		pStructIf = value;
	}

	public String getP_exist() {
		return pExist;
	}

	public void setP_exist(String value) {
		pExist = value;
	}

	public String getP_id() {
		return pId;
	}

	public void setP_id(String value) {
		pId = value;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}
}
