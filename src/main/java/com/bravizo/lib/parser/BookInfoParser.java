/*
 * Turns a JSON array text into a list of BookInfo, one per array element, in array order.
 * parseBookInfos reads every field through JsonHelper and builds the image address by putting a
 * fixed host prefix before an image path taken from the item or its nested "doc" object.
 * parseBookInfosLenient reads only four keys directly with org.json and stores the image value
 * without any prefix. Both throw JSONException when the text is not a JSON array or an element is
 * not a JSON object.
 */
package com.bravizo.lib.parser;

import com.bravizo.doc88lib.util.JsonHelper;
import com.bravizo.lib.model.BookInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookInfoParser {
    public static List<BookInfo> parseBookInfos(String response) throws JSONException {
        JSONArray jsonArray = new JSONArray(response);
        List<BookInfo> BookInfoList = new ArrayList<>();
        for(int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            BookInfo bookInfo = new BookInfo();
            bookInfo.setBookId(JsonHelper.getStringOrEmpty(jsonObject,"book_id"));
            bookInfo.setTitle(JsonHelper.getStringOrEmpty(jsonObject,"title"));
            // When the item's own image comes back with length zero, the path comes from the
            // nested "doc" object instead; e.g. image "" with doc {"image":"a/b.png"} gives the
            // prefix followed by "a/b.png".
            if(JsonHelper.getStringOrEmpty(jsonObject, "image").length() == 0) {
                JSONObject docJSon = JsonHelper.getJSONObject(jsonObject, "doc");
                bookInfo.setImage("https://png.docshare.example/" + JsonHelper.getStringOrEmpty(docJSon, "image"));
            } else {
                bookInfo.setImage("https://png.docshare.example/" + JsonHelper.getStringOrEmpty(jsonObject, "image"));
            }
            bookInfo.setCreateTime(JsonHelper.getStringOrEmpty(jsonObject, "create_time"));
            bookInfo.setDescription(JsonHelper.getStringOrEmpty(jsonObject, "description"));
            bookInfo.setNickName(JsonHelper.getStringOrEmpty(jsonObject, "nick_name"));
            bookInfo.setFace(JsonHelper.getStringOrEmpty(jsonObject, "face"));
            bookInfo.setPassword(JsonHelper.getStringOrEmpty(jsonObject, "password"));
            // Numeric fields go through getIntOrNegative, and the int it returns is stored
            // unchanged.
            bookInfo.setDocnum(JsonHelper.getIntOrNegative(jsonObject, "docnum"));
            // selected_state is a public field assigned directly, since this code uses no setter
            // for it.
            bookInfo.selected_state = JsonHelper.getIntOrNegative(jsonObject, "selected_state");
            bookInfo.setCollectNum(JsonHelper.getIntOrNegative(jsonObject, "collect_num"));
            bookInfo.setMemberId(JsonHelper.getStringOrEmpty(jsonObject, "member_id"));
            BookInfoList.add(bookInfo);
        }
        return BookInfoList;
    }

    /**
     * book_id and title are read with getString, so an element lacking either throws JSONException
     * and no list is returned.
     */
    public static List<BookInfo> parseBookInfosLenient(String response) throws JSONException {
        JSONArray jsonArray = new JSONArray(response);
        List<BookInfo> BookInfoList = new ArrayList<>();
        for(int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            BookInfo bookInfo = new BookInfo();
            bookInfo.setBookId(jsonObject.getString("book_id"));
            bookInfo.setTitle(jsonObject.getString("title"));
            // image and description are set only when the key exists; image is stored as given,
            // without the host prefix that parseBookInfos adds.
            if(jsonObject.has("image")) bookInfo.setImage(jsonObject.getString("image"));
            if(jsonObject.has("description")) bookInfo.setDescription(jsonObject.getString("description"));
            BookInfoList.add(bookInfo);
        }
        return BookInfoList;
    }
}
