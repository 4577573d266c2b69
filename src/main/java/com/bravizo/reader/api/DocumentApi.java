/*
 * Static wrappers that POST requests about one reader document to the app's server and pass the
 * raw string reply to the given ResultCallback. Each method joins the shared base URL with one of
 * several API paths from ReaderApp, fills a Params object and posts through the app-wide HTTP
 * helper, so results come back only through the callback. The annotation methods also turn a
 * Postil into a compact JSON object sent as the content field, with line-style rectangles merged
 * into one box by unionRectString. Calls that send a token read it from the current user info each
 * time they run.
 */
package com.bravizo.reader.api;

import android.graphics.RectF;

import com.bravizo.reader.ReaderApp;
import com.bravizo.reader.model.db.Postil;
import com.bravizo.reader.util.AnnotationHelper;
import com.bravizo.reader.util.http.ResultCallback;
import com.bravizo.reader.util.http.Params;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentApi {
    /**
     * Posts to the second box API path with the act value get_doc_info, and sends no token.
     */
    public static void getDocInfo(String pid,String pcode,ResultCallback<String> callback){
        Params params = new Params();
        String url = ReaderApp.getInstance().getBaseUrl()+ ReaderApp.getBoxApi2Path();
        params.addBodyParameter("act","get_doc_info");
        params.addBodyParameter("p_id",pid);
        params.addBodyParameter("p_code",pcode);
        ReaderApp.getInstance().getOkHelper().post(url,params,callback);
    }

    public static void getDocState(String pid,String pcode,ResultCallback<String> callback){
        String url = ReaderApp.getInstance().getBaseUrl()+ReaderApp.getIndexApiPath();
        Params params = new Params();
        params.addBodyParameter("act","get_doc_state");
        params.addBodyParameter("p_id",pid);
        params.addBodyParameter("p_code",pcode);
        // The token is read when the request is built, so it reflects whichever user is current at
        // call time.
        params.addBodyParameter("token", ReaderApp.getInstance().getUserInfo().getTokenid());
        ReaderApp.getInstance().getOkHelper().post(url,params,callback);
    }

    /**
     * Sends only the document id and token; the reply string from the index API path is handed to
     * the callback as is.
     */
    public static void createShareUrl(String pid, ResultCallback<String> callback){
        Params params = new Params();
        String url = ReaderApp.getInstance().getBaseUrl()+ReaderApp.getIndexApiPath();
        params.addBodyParameter("act","create_share_url");
        params.addBodyParameter("p_id",pid);
        params.addBodyParameter("token", ReaderApp.getInstance().getUserInfo().getTokenid());
        ReaderApp.getInstance().getOkHelper().post(url,params,callback);
    }

    /**
     * 阅读器搜索
     */
    public static void readSearch(String pcode,String text,ResultCallback<String> callback){
        // Unlike the other document calls, this one sends the code under the key code rather than
        // p_code or pcode, sends no token and goes through postBody instead of post.
        String url = ReaderApp.getInstance().getBaseUrl()+ReaderApp.getDocPath();
        Params params = new Params();
        params.addBodyParameter("act","read_search");
        params.addBodyParameter("code",pcode);
        params.addBodyParameter("q",text);
        ReaderApp.getInstance().getOkHelper().postBody(url,params,callback);
    }


    /**
     * Annotation calls use the key action rather than act; page is passed as a string and sent as
     * given.
     */
    public static void fetchPageAnnotations(String page,String pcode,ResultCallback<String> callback){
        String url = ReaderApp.getInstance().getBaseUrl()+ ReaderApp.getAnnotatePath();
        Params params = new Params();
        params.addBodyParameter("action","get");
        params.addBodyParameter("pcode",pcode);
        params.addBodyParameter("page",page);
        params.addBodyParameter("token", ReaderApp.getInstance().getUserInfo().getTokenid());
        ReaderApp.getInstance().getOkHelper().post(url,params,callback);
    }

    /**
     * Sends the postil's identity as plain form fields and its drawing as JSON in content, whose
     * keys depend on the style. Values keep the JSON types written here: i and pc are strings,
     * while sw and o are numbers.
     */
    public static void pushAnnotation(Postil postil,ResultCallback<String> callback){
        String url = ReaderApp.getInstance().getBaseUrl()+ ReaderApp.getAnnotatePath();
        Params params = new Params();
        params.addBodyParameter("action","add");
        params.addBodyParameter("uuid",postil.getUuidValue());
        params.addBodyParameter("page",postil.getChapterValue());
        params.addBodyParameter("pcode",postil.getTitleValue());
        params.addBodyParameter("token", ReaderApp.getInstance().getUserInfo().getTokenid());
        JSONObject content = new JSONObject();
        try {
            // A style with no matching case adds nothing here, so content then carries only the
            // four trailing fields p, id, ct and lmt.
            switch(postil.getStyleValue()){
                case "highlight":
                    //高亮
                    content.put("t","highlight");
                    content.put("st","");
                    content.put("i","1");
                    content.put("pc","1");
                    // For highlights r holds the quote string as stored, while the line styles
                    // below collapse it into one bounding box.
                    content.put("r",postil.getQuoteValue());
                    content.put("pl",postil.getQuoteValue());
                    content.put("fs",postil.getContentValue());
                    content.put("o",30);
                    break;
                case "underline":
                    //下划线
                    content.put("t","line");
                    content.put("st","underline");
                    content.put("i","0");
                    content.put("pc","0");
                    content.put("sw",4);
                    content.put("o",100);
                    content.put("ss",postil.getContentValue());
                    // unionRectString merges every rectangle in the quote into one box, so a
                    // multi-line underline is sent as a single r value while pl keeps the full
                    // list.
                    content.put("r",unionRectString(postil.getQuoteValue()));
                    content.put("pl",postil.getQuoteValue());
                    break;
                case "strikeout":
                    //删除线
                    content.put("t","line");
                    content.put("st","throughline");
                    content.put("i","3");
                    content.put("pc","0");
                    content.put("sw",4);
                    content.put("o",100);
                    content.put("ss",postil.getContentValue());
                    content.put("r",unionRectString(postil.getQuoteValue()));
                    content.put("pl",postil.getQuoteValue());
                    break;
                case "squiggly":
                    //波浪线
                    content.put("t","line");
                    content.put("st","wavyline");
                    content.put("i","4");
                    content.put("pc","0");
                    content.put("sw",4);
                    content.put("o",100);
                    content.put("ss",postil.getContentValue());
                    content.put("r",unionRectString(postil.getQuoteValue()));
                    content.put("pl",postil.getQuoteValue());
                    break;
                case "shapePencil":
                    //画笔
                    content.put("t","shape");
                    content.put("st","pencil");
                    content.put("o",100);
                    content.put("i","0");
                    content.put("sw",4);
                    // pc is the count of points parsed from the quote, sent as a string.
                    content.put("pc",""+AnnotationHelper.parseRectPoints(postil.getQuoteValue()).size());
                    // The pencil case needs the postil to hold at least one rect, because r is
                    // built from the first one only, written as left,top,right,bottom.
                    RectF rect = postil.getRects().get(0);
                    content.put("r",rect.left+","+rect.top+","+rect.right+","+rect.bottom);
                    content.put("pl",postil.getQuoteValue());
                    content.put("ss",postil.getContentValue());
                    break;
            }

            content.put("p",postil.getChapterValue());
            content.put("id",postil.getUuidValue());
            // Long.parseLong throws NumberFormatException for a non-numeric time string; the catch
            // below handles only JSONException, so that exception reaches the caller and nothing
            // is posted.
            content.put("ct",Long.parseLong(postil.getUpdateTimeValue()));
            content.put("lmt",Long.parseLong(postil.getCreateTimeValue()));

        } catch (JSONException e) {
            // After a JSONException the stack trace is printed and the partly filled object is
            // still sent.
            e.printStackTrace();
        }
        params.addBodyParameter("content",content.toString());
        ReaderApp.getInstance().getOkHelper().postBody(url,params,callback);
    }

    /**
     * Builds the same form fields and content layout as pushAnnotation, but with action update.
     */
    public static void updateAnnotation(Postil postil,ResultCallback<String> callback){
        String url = ReaderApp.getInstance().getBaseUrl()+ ReaderApp.getAnnotatePath();
        Params params = new Params();
        params.addBodyParameter("action","update");
        params.addBodyParameter("uuid",postil.getUuidValue());
        params.addBodyParameter("page",postil.getChapterValue());
        params.addBodyParameter("pcode",postil.getTitleValue());
        params.addBodyParameter("token", ReaderApp.getInstance().getUserInfo().getTokenid());
        JSONObject content = new JSONObject();
        try {
            // This switch has no shapePencil case, so a pencil postil sends only the trailing
            // fields; the squiggly case here also puts no sw value.
            switch(postil.getStyleValue()){
                case "highlight":
                    //高亮
                    content.put("t","highlight");
                    content.put("st","");
                    content.put("i","1");
                    content.put("pc","1");
                    content.put("fs",postil.getContentValue());
                    content.put("o",30);
                    content.put("r",postil.getQuoteValue());
                    content.put("pl",postil.getQuoteValue());
                    break;
                case "underline":
                    //下划线
                    content.put("t","line");
                    content.put("st","underline");
                    content.put("i","0");
                    content.put("pc","0");
                    content.put("sw",4);
                    content.put("o",100);
                    content.put("ss",postil.getContentValue());
                    content.put("r",unionRectString(postil.getQuoteValue()));
                    content.put("pl",postil.getQuoteValue());
                    break;
                case "strikeout":
                    //删除线
                    content.put("t","line");
                    content.put("st","throughline");
                    content.put("i","3");
                    content.put("pc","0");
                    content.put("sw",4);
                    content.put("ss",postil.getContentValue());
                    content.put("o",100);
                    content.put("r",unionRectString(postil.getQuoteValue()));
                    content.put("pl",postil.getQuoteValue());
                    break;
                case "squiggly":
                    //波浪线
                    content.put("t","line");
                    content.put("st","wavyline");
                    content.put("i","4");
                    content.put("pc","0");
                    content.put("ss",postil.getContentValue());
                    content.put("o",100);
                    content.put("r",unionRectString(postil.getQuoteValue()));
                    content.put("pl",postil.getQuoteValue());
                    break;
            }

            // The same trailing fields as in pushAnnotation, including the swap of update and create
            // times into "ct" and "lmt". Non-numeric time strings throw NumberFormatException here
            // as well.
            content.put("p",postil.getChapterValue());
            content.put("id",postil.getUuidValue());
            content.put("ct",Long.parseLong(postil.getUpdateTimeValue()));
            content.put("lmt",Long.parseLong(postil.getCreateTimeValue()));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.addBodyParameter("content",content.toString());
        ReaderApp.getInstance().getOkHelper().postBody(url,params,callback);
    }

    /**
     * Deletion sends no drawing data: content holds only lmt, set to the device clock in
     * milliseconds at call time.
     */
    public static void removeAnnotation(Postil postil,ResultCallback<String> callback){
        String url = ReaderApp.getInstance().getBaseUrl()+ ReaderApp.getAnnotatePath();
        Params params = new Params();
        params.addBodyParameter("action","delete");
        params.addBodyParameter("uuid",postil.getUuidValue());
        params.addBodyParameter("page",postil.getChapterValue());
        params.addBodyParameter("pcode",postil.getTitleValue());
        params.addBodyParameter("token", ReaderApp.getInstance().getUserInfo().getTokenid());
        JSONObject content = new JSONObject();
        try {
            content.put("lmt", System.currentTimeMillis());
        } catch (JSONException e) {
            // Here a JSONException is rethrown unchecked rather than printed, so no request is
            // sent.
            throw new RuntimeException(e);
        }
        params.addBodyParameter("content",content.toString());
        ReaderApp.getInstance().getOkHelper().postBody(url,params,callback);
    }



    /**
     * Takes no document arguments; the font list comes from the first box API path.
     */
    public static void getFontList(ResultCallback<String> callback){
        String url = ReaderApp.getInstance().getBaseUrl()+ ReaderApp.getBoxApiPath();
        Params params = new Params();
        params.addBodyParameter("act","font_list");
        ReaderApp.getInstance().getOkHelper().post(url,params,callback);
    }


    /**
     * Posts act check_file with the id under the key id to the second box API path, without a
     * token.
     */
    public static void reportDownload(String pid,ResultCallback<String> callback){
        String url = ReaderApp.getInstance().getBaseUrl()+ReaderApp.getBoxApi2Path();
        Params params = new Params();
        params.addBodyParameter("act","check_file");
        params.addBodyParameter("id",pid);
        ReaderApp.getInstance().getOkHelper().post(url,params,callback);
    }

    /**
     * 下载
     */
    public static void requestDownload(String pcode,ResultCallback<String> callback){
        // Sends pcode and token to the document path; what is downloaded is left to the caller's
        // callback.
        String url = ReaderApp.getInstance().getBaseUrl()+ReaderApp.getDocPath();
        Params params = new Params();
        params.addBodyParameter("act","download");
        params.addBodyParameter("pcode",pcode);
        params.addBodyParameter("token", ReaderApp.getInstance().getUserInfo().getTokenid());
        ReaderApp.getInstance().getOkHelper().post(url,params,callback);
    }

    /**
     * 提取字符串中的第二个字段
     */
    private static String  extractSecondField(String text)
    {
        // Trims before splitting, so " a,b,c " gives "b"; text with no comma gives "". A null text
        // throws NullPointerException at trim.
        text = text.trim();

        String[] parts = text.split(",");
        return parts.length > 1 ? parts[1] : "";
    }

    /**
     * 把多行高亮矩形坐标转换成一行矩形坐标
     */
    private static String  unionRectString(String rectStr)
    {
        // Collects each edge into its own list so the box can take the smallest left and top and
        // the largest right and bottom.
        ArrayList<Float> lefts = new ArrayList<Float>();
        ArrayList<Float> tops = new ArrayList<Float>();
        ArrayList<Float> rights = new ArrayList<Float>();
        ArrayList<Float> bottoms = new ArrayList<Float>();

        ArrayList<RectF> rects = AnnotationHelper.parseRects(rectStr);
        StringBuffer sb = new StringBuffer();
        for (RectF rect : rects)
        {

            lefts.add(rect.left);
            tops.add(rect.top);
            rights.add(rect.right);
            bottoms.add(rect.bottom);
        }

        // An empty rectangle list leaves the buffer empty, so the method returns "".
        if(rects.size() !=0)
        {
            // Example: rects (10,50,100,70) and (5,72,80,92) give min left 5, min top 50 minus 19
            // = 31, max right 100 and max bottom 92, written from the Float and float values as
            // "5.0,31.0,100.0,92.0".
            sb.append(Collections.min(lefts)+","+(Collections.min(tops)-19)+","+Collections.max(rights)+","+Collections.max(bottoms));
        }

        return sb.toString();
    }

}
