/*
 * Converts server JSON responses into lists of DocItem, keeping the element order of the source
 * array. parseSearchResults cuts the response down to the span from the first '[' to the last ']',
 * maps each search hit, turns its upload time into milliseconds and attaches its album entries as
 * a BookListLite. parseDocList maps a bare array of document records. parseFolderItems and
 * parseFolderEntries apply the same folder and file mapping, the first to an "info" array inside
 * an object and the second to a bare array. parseNestedFolderItems reads entries whose "info"
 * value is a string holding a further JSON object. All methods are static and share no state.
 */
package com.bravizo.lib.parser;

import com.bravizo.doc88lib.util.JsonHelper;
import com.bravizo.lib.model.DocItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentParser {
    public static List<DocItem> parseSearchResults(String response) throws JSONException {
        List<DocItem> docList = new ArrayList<>();

        // An empty response yields an empty list; a null response throws NullPointerException
        // here.
        if (response.length() <= 0) return docList;

        // Text around the array is dropped; e.g. for "cb([{}])" start is 3, the last ']' is at 6,
        // end is 7, and substring gives "[{}]".
        int start = response.indexOf("[");
        int end = response.lastIndexOf("]") + 1;

        // No '[' makes start -1, no ']' makes end 0, and a ']' before every '[' makes start >=
        // end; each case returns the empty list.
        if (start >= end || start < 0 || end <= 0) return docList;

        response = response.substring(start, end);  // 只保留 [ ] 内的文档信息
        JSONArray jsonArray = new JSONArray(response);
        int length = jsonArray.length();

        for (int i = 0; i < length; i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            DocItem docV = new DocItem();
            // These keys are read with getString, so a hit missing any of them throws
            // JSONException and aborts the whole parse, not just that item.
            docV.setImage(jsonObject.getString("thumburl"));
            docV.setName(jsonObject.getString("title"));
            docV.setP_pagecount(jsonObject.getString("pagecount"));
            docV.setUploaddate(jsonObject.getString("uploaddate"));
            // The server's "id" becomes p_code, while p_id fills both id and p_id.
            docV.setP_code(jsonObject.getString("id"));
            docV.setFormat(jsonObject.getString("docformat"));
            docV.setId(jsonObject.getString("p_id"));
            docV.setP_id(jsonObject.getString("p_id"));
            docV.setViewnum(jsonObject.getString("viewnum"));
            docV.setHltitle(jsonObject.getString("hltitle"));
            // The VIP flag is true only for the exact string "1".
            docV.setVipDoc((JsonHelper.getStringOrEmpty(jsonObject, "vip")).equals("1"));
            Date createDate = null;
            // getString for uploadtime sits inside the try, so a missing key, like a text that
            // does not match the pattern, is caught and printed and only leaves the create time
            // unset.
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                createDate = sdf.parse(jsonObject.getString("uploadtime"));
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // The create time is stored as milliseconds since the epoch in string form, read in
            // the default time zone, unlike the other parsers, which keep the server's string.
            if (createDate != null)
                docV.setCreate_time(createDate.getTime() + "");
            docV.setNickname(jsonObject.getString("nickname"));

            // 获取文档所属专辑信息
            JSONArray booklist = JsonHelper.getJSONArray(jsonObject, "booklist");

            // The album list may arrive as a real array or as a string holding an array, so when
            // no non-empty array is found the value is read as a string and parsed.
            if (booklist == null || booklist.length() == 0) {  // 尝试获取字符串
                String booklistStr = JsonHelper.getStringOrEmpty(jsonObject, "booklist");
                booklistStr.replaceAll("\\\"", "\"");
                // Text that is not a JSON array falls back to an empty array, so the loop below
                // runs zero times instead of failing.
                try {
                    booklist = new JSONArray(booklistStr);
                } catch (JSONException e) {
                    booklist = new JSONArray();
                }
            }

            List<DocItem> bookDocs = new ArrayList<>();
            DocItem tempDoc;
            // Each album entry must be a JSON object, or getJSONObject throws and the whole parse
            // fails.
            for (int j = 0; j < booklist.length(); ++j) {
                JSONObject bookDocJ = booklist.getJSONObject(j);
                tempDoc = new DocItem();
                // The page count is read as an int and stored in string form, so whatever
                // getIntOrNegative returns for a missing key ends up as its decimal text.
                tempDoc.setP_pagecount(JsonHelper.getIntOrNegative(bookDocJ, "pagecount") + "");
                tempDoc.setFormat(JsonHelper.getStringOrEmpty(bookDocJ, "docformat"));
                tempDoc.setTitle(JsonHelper.getStringOrEmpty(bookDocJ, "title"));
                tempDoc.setP_code(JsonHelper.getStringOrEmpty(bookDocJ, "doccode"));
                bookDocs.add(tempDoc);
            }

            // A BookListLite is attached to every hit, with an empty list when there are no album
            // entries; its bookid comes from the hit itself, not from the album entries.
            DocItem.BookListLite bookListLite  = new DocItem.BookListLite();
            bookListLite.setList(bookDocs);
            bookListLite.setBookid(JsonHelper.getStringOrEmpty(jsonObject, "bookid"));
            docV.setBooklist(bookListLite);

            docList.add(docV);
        }
        return docList;

    }

    /**
     * Expects the response to be a bare JSON array; anything else throws JSONException.
     */
    public static List<DocItem> parseDocList(String response) throws JSONException {
        JSONArray jsonArray = new JSONArray(response);
        int length = jsonArray.length();
        List<DocItem> docList = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            DocItem docV = new DocItem();
            // pngpath is a relative path, made into a full image address by putting the fixed host
            // prefix before it.
            docV.setImage("https://png.docshare.example/" + jsonObject.getString("pngpath"));
            docV.setName(jsonObject.getString("p_name"));
            // The page count is set only when it is non-empty and not the literal text "null";
            // otherwise DocItem keeps its own default.
            if (jsonObject.getString("p_pagecount").length() > 0
                    && !jsonObject.getString("p_pagecount").equals("null"))
                docV.setP_pagecount(jsonObject.getString("p_pagecount"));
            docV.setP_code(jsonObject.getString("p_code"));
            docV.setP_id(jsonObject.getString("p_id"));
            docV.setFormat(jsonObject.getString("p_doc_format"));
            docV.setNickname(jsonObject.getString("nick_name"));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // The upload time is kept as the server's string, with no conversion to milliseconds.
            docV.setCreate_time(JsonHelper.getStringOrEmpty(jsonObject,
                "p_upload_time"));
            // The view count is optional and only set when the key exists; the other keys above
            // are required by getString.
            if (jsonObject.has("p_view_num"))
                docV.setViewnum(jsonObject.getString("p_view_num"));
            docList.add(docV);
        }
        return docList;
    }

    /**
     * Expects a JSON object whose "info" key holds the array of folder and file entries.
     */
    public static List<DocItem> parseFolderItems(String response) throws JSONException {
        JSONObject json = new JSONObject(response);
        JSONArray array = JsonHelper.getJSONArray(json, "info");

        int length = array.length();
        List<DocItem> docList = new ArrayList<>();
        JSONObject jsonObject;
        DocItem docV;
        for (int i = 0; i < length; ++i) {
            jsonObject = array.getJSONObject(i);
            docV = new DocItem();
            // Every field goes through JsonHelper rather than getString, and this mapping must
            // match parseFolderEntries for the two sources to give the same DocItem.
            docV.setId(JsonHelper.getStringOrEmpty(jsonObject,"id"));
            docV.setName(JsonHelper.getStringOrEmpty(jsonObject,"name"));
            docV.setType(JsonHelper.getStringOrEmpty(jsonObject,"type"));
            docV.setFormat(JsonHelper.getStringOrEmpty(jsonObject,"format"));
            docV.setCreate_time(JsonHelper.getStringOrEmpty(jsonObject,"create_time"));
            docV.setMember_id(JsonHelper.getStringOrEmpty(jsonObject,"member_id"));
            docV.setParent_id(JsonHelper.getStringOrEmpty(jsonObject,"parent_id"));
            docV.setP_code(JsonHelper.getStringOrEmpty(jsonObject, "p_code"));
            // 文件夹相关信息
            docV.setFile_count(JsonHelper.getStringOrEmpty(jsonObject, "file_count"));
            // The server's "size" key fills p_file_size.
            docV.setP_file_size(JsonHelper.getStringOrEmpty(jsonObject, "size"));

            docList.add(docV);
        }
        return docList;
    }

    /**
     * Same field mapping as parseFolderItems, but the response is itself the array, not wrapped in
     * an "info" object.
     */
    public static List<DocItem> parseFolderEntries(String response) throws JSONException {
        JSONArray array = new JSONArray(response);
        int length = array.length();
        JSONObject jsonObject;
        DocItem docV;
        List<DocItem> docList = new ArrayList<>();

        for (int i = 0; i < length; ++i) {
            jsonObject = array.getJSONObject(i);
            docV = new DocItem();
            docV.setId(JsonHelper.getStringOrEmpty(jsonObject,"id"));
            docV.setName(JsonHelper.getStringOrEmpty(jsonObject,"name"));
            docV.setType(JsonHelper.getStringOrEmpty(jsonObject,"type"));
            docV.setFormat(JsonHelper.getStringOrEmpty(jsonObject,"format"));
            docV.setCreate_time(JsonHelper.getStringOrEmpty(jsonObject,"create_time"));
            docV.setMember_id(JsonHelper.getStringOrEmpty(jsonObject,"member_id"));
            docV.setParent_id(JsonHelper.getStringOrEmpty(jsonObject,"parent_id"));
            docV.setP_code(JsonHelper.getStringOrEmpty(jsonObject, "p_code"));
            // 文件夹相关信息
            docV.setFile_count(JsonHelper.getStringOrEmpty(jsonObject, "file_count"));
            docV.setP_file_size(JsonHelper.getStringOrEmpty(jsonObject, "size"));

            docList.add(docV);
        }
        return docList;
    }

    /**
     * Each entry of the outer "info" array carries its own id plus a second "info" value holding
     * the document fields.
     */
    public static List<DocItem> parseNestedFolderItems(String response) throws JSONException {
        JSONObject json = new JSONObject(response);
        JSONArray array = JsonHelper.getJSONArray(json, "info");

        int length = array.length();
        List<DocItem> docList = new ArrayList<>();
        JSONObject jsonObject;
        DocItem docV;
        for (int i = 0; i < length; ++i) {
            jsonObject = array.getJSONObject(i);
            docV = new DocItem();
            docV.setId(JsonHelper.getStringOrEmpty(jsonObject,"id"));
            // The inner "info" is a string that holds JSON, so it is parsed again; text that is
            // not a JSON object throws JSONException and aborts the whole list.
            JSONObject infoJson = new JSONObject(JsonHelper.getStringOrEmpty(jsonObject,"info"));
            docV.setP_code(JsonHelper.getStringOrEmpty(infoJson, "p_code"));
            docV.setFormat(JsonHelper.getStringOrEmpty(infoJson,"p_doc_format"));
            // getFormat reads back the value set just above, so the format must be set first; e.g.
            // p_name "report" with p_doc_format "pdf" gives the name "report.pdf".
            docV.setName(JsonHelper.getStringOrEmpty(infoJson,"p_name")+"."+docV.getFormat());
            // Type is the fixed string "2" for every entry here, while the folder parsers take
            // type from the server.
            docV.setType("2");
            // The time, page count and file size come from the inner object; only id comes from
            // the outer entry.
            docV.setCreate_time(JsonHelper.getStringOrEmpty(infoJson, "p_upload_time"));
            docV.setP_pagecount(JsonHelper.getStringOrEmpty(infoJson, "p_pagecount"));
            docV.setP_file_size(JsonHelper.getStringOrEmpty(infoJson, "p_file_size"));

            docList.add(docV);
        }
        return docList;
    }
}
