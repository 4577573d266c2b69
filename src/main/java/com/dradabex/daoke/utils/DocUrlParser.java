/*
 * Works out which document site a URL belongs to from its host text, and pulls the page or
 * document id out of it with a regular expression. parse returns a filled DocUrlInfo, or null when
 * no host test passes or the matching pattern finds nothing.
 */
package com.dradabex.daoke.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DocUrlParser {
	
	public static final int TYPE_DOC88 = 0;
	
	public static final int TYPE_DOCIN = 1;
	
	public static final int TYPE_BAIDU_WK = 2;

	/**
	 * The url must not be null, because contains throws on null. The host tests run in order and
	 * the first one that passes wins, so a URL holding both "bravizo.com" and "docin.com" is
	 * always read as TYPE_DOC88.
	 */
	public static DocUrlInfo parse(String url){
		if(url.contains("bravizo.com")){
			// The lazy group stops at the first ".html", so "…/p-12345.html?x" gives pageId
			// "12345". If the host matches but the pattern does not, control falls through to the
			// null return.
			Pattern pattern = Pattern.compile("(p-)(.*?)(\\.html)");
			Matcher matcher = pattern.matcher(url);
			String pageId = null;
			
			if (matcher.find()) {        
				pageId = matcher.group(2);
				DocUrlInfo docUrlInfo = new DocUrlInfo();
				docUrlInfo.type = TYPE_DOC88;
				docUrlInfo.pageId = pageId;
				docUrlInfo.url = url;
				return docUrlInfo;
			} 
		}else if(url.startsWith("https://wk.baidu.com") || url.startsWith("http://wk.baidu.com")){
			// The value runs until the first & or #. For example, "docid=ab12&from=x" gives
			// "ab12". "docid=&" still matches and gives an empty docId.
			Pattern pattern = Pattern.compile("(docid=)([^&#]*)");
			Matcher matcher = pattern.matcher(url);
			String docId = null;
			
			if (matcher.find()) {    
				
				docId = matcher.group(2);
				DocUrlInfo docUrlInfo = new DocUrlInfo();
				docUrlInfo.type = TYPE_BAIDU_WK;
				docUrlInfo.docId = docId;
				docUrlInfo.url = url;
				return docUrlInfo;
			}
			
		}else if(url.contains("docin.com") || url.startsWith("docin.com")){
			Pattern pattern = Pattern.compile("(p-)(.*?)(\\.html)");
			Matcher matcher = pattern.matcher(url);
			String pageId = null;
			
			if (matcher.find()) {        
				pageId = matcher.group(2);
				DocUrlInfo docUrlInfo = new DocUrlInfo();
				docUrlInfo.type = TYPE_DOCIN;
				// This branch stores the matched id in docId, not pageId, so pageId keeps its ""
				// default here.
				docUrlInfo.docId = pageId;
				docUrlInfo.url = url;
				return docUrlInfo;
			} 
		}
		return null;
	}
	
	/**
	 * Plain mutable holder whose fields start as TYPE_DOC88 and empty strings. Each branch of
	 * parse sets only type, url and one id field.
	 */
	public static class DocUrlInfo{
		public int type = TYPE_DOC88;
		public String docId = "";
		public String url = "";
		public String pageId = "";
		
		
	}
	
}
