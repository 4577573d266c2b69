/*
 * Checks DocumentParser.parseSearchResults on an answer whose array is wrapped in other text and
 * whose hit carries its book list as a string holding a JSON array.
 */
package com.bravizo.lib.parser;

import static org.junit.Assert.assertEquals;

import com.bravizo.lib.model.DocItem;

import org.json.JSONException;
import org.junit.Test;

import java.util.List;

/**
 * The search answer as DocumentParser reads it: the array may sit inside other text, and a hit's
 * book list may come as a text holding an array.
 */
public class SearchResultsParserTest {

    @Test
    public void arrayIsReadFromInsideTheTextAndBookListMayComeAsText() throws JSONException {
        // Written with single quotes and turned into double quotes before parsing; in the book
        // list, \\' in the source is \' in the string and becomes \", an escaped quote inside that
        // JSON string.
        String hit = "{'thumburl':'','title':'年度报告','pagecount':'3','uploaddate':'2024-01-02','id':'c1',"
                + "'docformat':'PDF','p_id':'9','viewnum':'5','hltitle':'年度<b>报告</b>','uploadtime':'x',"
                + "'nickname':'作者','booklist':'[{\\'title\\':\\'附录\\',\\'doccode\\':\\'c2\\',\\'docformat\\':\\'DOC\\'}]'}";
        List<DocItem> docs = DocumentParser.parseSearchResults("result=[" + hit.replace('\'', '"') + "];");
        assertEquals(1, docs.size());
        assertEquals("c1", docs.get(0).getP_code());
        // create_time stays null although the hit has uploaddate and uploadtime, and a book-list
        // entry without a page count gets -1.
        assertEquals(null, docs.get(0).getCreate_time());
        List<DocItem> bookList = docs.get(0).getBooklist().getDocList();
        assertEquals(1, bookList.size());
        assertEquals("附录", bookList.get(0).getTitle());
        assertEquals("-1", bookList.get(0).getP_pagecount());

        // Text with no array gives an empty list rather than an exception.
        assertEquals(0, DocumentParser.parseSearchResults("no match").size());
    }
}
