/*
 * Plain mutable holder of a path, four int values, a label and a nullable Long database id.
 * Several accessor families read and write the same private fields, so a setter from one family
 * changes what the getters of the others return.
 */
package com.bravizo.reader.model.db;

public class DocRecord 
{
	private String path;
	private int pageStart;
	private int pageEnd;
	private int width;
	private int height;
	/**
	 * Public and set by neither constructor nor any accessor here; it starts at 0.
	 */
	public int zoom;
	private String label;
	
	
    private Long dbId;
	/**
	 * label, zoom and usedHeight keep their defaults (null, 0, 0) after this constructor.
	 */
	public DocRecord(Long dbId, String path, int pageStart, int pageEnd, int width,
			int height) 
	{
	
		super();
		this.dbId = dbId;
		this.path = path;
		this.pageStart = pageStart;
		this.pageEnd = pageEnd;
		this.width = width;
		this.height = height;
	}
	/**
	 * Every field keeps its default, so the id is null and the path is null.
	 */
	public DocRecord() 
	{
		super();
	}
	public String getPathValue() 
	{
		return path;
	}
	public void setPathValue(String pathValue) 
	{
		this.path = pathValue;
	}
	public int getPageStartValue() 
	{
		return pageStart;
	}
	public void setPageStartValue(int pageStartValue) 
	{
		this.pageStart = pageStartValue;
	}
	public int getPageEndValue() 
	{
		return pageEnd;
	}
	public void setPageEndValue(int pageEndValue) 
	{
		this.pageEnd = pageEndValue;
	}
	public int getWidthValue() 
	{
		return width;
	}
	public void setWidthValue(int widthValue) 
	{
		this.width = widthValue;
	}
	public int getHeightValue() 
	{
		return height;
	}
	public void setHeightValue(int heightValue) 
	{
		this.height = heightValue;
	}
	public String getLabelValue()
	{
		return label;
	}
	public void setLabelValue(String label) 
	{
		this.label = label;
	}
	/**
	 * getRecordIdValue and getRecordId read the same dbId field.
	 */
	public Long getRecordIdValue() 
	{
		return dbId;
	}
	public void setRecordIdValue(Long recordIdValue)
	{
		this.dbId = recordIdValue;
	}
	public Long getRecordId() {
		return dbId;
	}
	public void setRecordId(Long dbId) {
		this.dbId = dbId;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public int getPageStart() {
		return pageStart;
	}
	public void setPageStart(int pageStart) {
		this.pageStart = pageStart;
	}
	public int getPageEnd() {
		return pageEnd;
	}
	public void setPageEnd(int pageEnd) {
		this.pageEnd = pageEnd;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	/**
	 * Names the pager uses for a text page: page number is pageStart, start position pageEnd,
	 * end position width, byte length height and md5 path, as the reader screen reads them.
	 * usedHeight is only the layout height counted while the page is built.
	 */
	public int usedHeight;
	public int getPageNumber() {
		return pageStart;
	}
	public void setPageNumber(int pageNumber) {
		this.pageStart = pageNumber;
	}
	public int getStartPos() {
		return pageEnd;
	}
	public void setStartPos(int startPos) {
		this.pageEnd = startPos;
	}
	/**
	 * Writes width, so after setEndPos(120) both getWidth and getWidthValue return 120.
	 */
	public void setEndPos(int endPos) {
		this.width = endPos;
	}
	public int getLength() {
		return height;
	}
	public void setLength(int length) {
		this.height = length;
	}
	/**
	 * Overwrites path, so getPath and getPathValue then return the md5 string.
	 */
	public void setMd5Value(String md5) {
		this.path = md5;
	}
	
	
	
	

}
