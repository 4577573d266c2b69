/*
 * Keeps a user's page annotations ("marks", stored as Postil rows) in a local database and syncs
 * them with a server through DocumentApi. Marks are grouped under one DocumentRecord2 per document
 * code and page. On that record the author value holds the document code, the summary holds the
 * page, the title holds the user's token id, and the language value holds a counter kept as a
 * decimal string. Each public operation first checks three conditions: sync is enabled, the
 * document code has no dot, and the network is available. It then sends a server request and, on
 * an AsyncTask worker, changes the local rows, and results come back through ResultCallback in
 * onPostExecute. Mark state 0 means not yet confirmed by the server and 1 means confirmed. The
 * static lastclick time throttles bulk pushes across all documents.
 */
package com.bravizo.reader.util;

import android.content.Context;
import android.graphics.RectF;
import android.os.AsyncTask;

import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.doc88lib.util.CommonUtils;
import com.bravizo.doc88lib.util.JsonHelper;
import com.bravizo.reader.ReaderApp;
import com.bravizo.reader.api.DocumentApi;
import com.bravizo.reader.model.AnnotationContent;
import com.bravizo.reader.model.db.DocumentRecord2;
import com.bravizo.reader.model.db.DocumentRecord2Dao;
import com.bravizo.reader.model.db.Postil;
import com.bravizo.reader.model.db.PostilDao;
import com.bravizo.reader.util.db.DbSessionHelper;
import com.bravizo.reader.util.http.HttpCallback;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnotationHelper {

    /**
     * Takes one of three routes. Offline, sync off or a dotted document code gives a plain local
     * read. An annotate_time of 0 reads the local page, pushes its unconfirmed marks and returns
     * only those marks. Any other annotate_time fetches the page from the server and merges the
     * result with local data by time. A null result means the page has nothing to show.
     */
    public static void loadAnnotations(final Context context, final String pCode, final String page, final long annotate_time, final ResultCallback<DocumentRecord2> callback) {
        if(!ReaderApp.syncEnabled
                || !CommonUtils.isNameWithoutDot(pCode)
                || !CommonUtils.isNetworkAvailable(context)){
            // The read runs on a pool thread so the database is not touched on the main thread.
            // Any exception is printed, and the callback then receives null.
            new AsyncTask<Void, Integer, Object>(){

                @Override
                protected Object doInBackground(Void... params) {
                    DocumentRecord2 note = null;
                    try {
                        note = queryNote(pCode, page);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    return note;
                }

                @Override
                protected void onPostExecute(Object o) {
                    super.onPostExecute(o);
                    if(o instanceof DocumentRecord2){
                        callback.onHandleSuccess((DocumentRecord2) o);
                    }else {
                        callback.onHandleSuccess(null);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else{
            // An annotate_time of 0 is treated as "no server timestamp", so the server is not
            // queried and only the local state is used.
            if(0 == annotate_time){
                loadNoteAndUpdateTime(page, pCode, annotate_time, new ResultCallback<DocumentRecord2>() {
                    @Override
                    public void onHandleSuccess(DocumentRecord2 note) {
                        // A new record is built rather than filtering note.getSections() in place,
                        // so the cached note's list is left untouched. For example, local marks
                        // with states 0, 1 and 1 give a record holding just the first mark. If
                        // every mark has state 1 the list is empty and null is returned.
                        boolean hasNote = hasAnnotations(note);
                        if(hasNote) {
                            DocumentRecord2 ret = new DocumentRecord2();
                            ret.setRowIdValue(note.getRowIdValue());
                            ret.setAuthorValue(note.getAuthorValue());
                            ret.setSummaryValue(note.getSummaryValue());
                            ret.setTitleValue(note.getTitleValue());
                            ret.setLanguageValue(note.getLanguageValue());
                            ret.setPathValue(note.getPathValue());

                            List<Postil> lstMarks = new ArrayList<>();
                            for(Postil postil : note.getSections()){
                                if(postil.getStateValue() == 0)
                                    lstMarks.add(postil);
                            }
                            ret.setSections(lstMarks);
                            callback.onHandleSuccess(ret.getSections().size() == 0 ? null: ret);
                        }else {
                            callback.onHandleSuccess(null);
                        }
                    }

                    @Override
                    public void onHandleFailure(DocumentRecord2 data) {

                    }
                });
            }else {
                DocumentApi.fetchPageAnnotations(page, pCode, new HttpCallback<String>() {
                    @Override
                    public void onSuccess(String json) {
                        try {
                            JSONObject obj = new JSONObject(json);
                            // Only a result of exactly 1 is success. Any other value falls to the
                            // branch that shows the server's "msg" text and returns null.
                            int result = JsonHelper.getIntOrNegative(obj, "result");
                            if(result == 1){
                                // Returns null when the response has no "data" entries; only a
                                // non-null record is merged with the local copy.
                                DocumentRecord2 note = parseAnnotations(obj, pCode, page);
                                if(note != null){
                                    mergeAnnotation(note, annotate_time, new ResultCallback<DocumentRecord2>() {
                                        @Override
                                        public void onHandleSuccess(DocumentRecord2 data) {
                                            callback.onHandleSuccess(data);
                                        }
                                        @Override
                                        public void onHandleFailure(DocumentRecord2 data) {

                                        }
                                    });
                                }
                            }else {
                                if (context != null) {
                                    String msg = JsonHelper.getStringOrEmpty(obj, "msg");
                                    ToastUtils.showToast(context, msg);
                                }
                                callback.onHandleSuccess(null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            callback.onHandleSuccess(null);
                        }
                    }

                    @Override
                    public void onFailure(Exception exception, Request request) {

                    }

                });
            }
        }
    }

    public static void uploadAnnotation(final Context context, String quote, final Postil postil) {
        // The quote is set first, so the request carries it. The mark is saved locally as state 0
        // no matter the sync outcome; a later server success flips it to 1 through setMarkStatus.
        postil.setQuoteValue(quote);
        // The gate is keyed on the mark's title value, which holds the document code;
        // parseAnnotations sets it the same way.
        if(ReaderApp.syncEnabled
                && CommonUtils.isNameWithoutDot(postil.getTitleValue())
                && CommonUtils.isNetworkAvailable(context)){
            DocumentApi.pushAnnotation(postil, new HttpCallback<String>() {
                @Override
                public void onSuccess(String json) {
                    try {
                        JSONObject obj = new JSONObject(json);
                        int result = JsonHelper.getIntOrNegative(obj, "result");
                        if(result == 1){
                            // Looks the saved row up again by document code, mark id and page
                            // rather than using the passed object, so the stored row is the one
                            // that gets state 1.
                            setMarkStatus(postil, 1);
                        }else {
                            if (context != null) {
                                String msg = JsonHelper.getStringOrEmpty(obj, "message");
                                ToastUtils.showToast(context, msg);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Exception exception, Request request) {

                }
            });
        }
        recordAnnotationLocally(postil);
    }

    /**
     * Removes a mark on the server and locally. The local delete below starts straight away and
     * does not wait for the server reply.
     */
    public static void deleteAnnotation(final Context context, final Postil postil, final ResultCallback<Postil> callback) {
        if(ReaderApp.syncEnabled
                && CommonUtils.isNameWithoutDot(postil.getTitleValue())
                && CommonUtils.isNetworkAvailable(context)){
            DocumentApi.removeAnnotation(postil, new HttpCallback<String>() {
                @Override
                public void onSuccess(String json) {
                    try {
                        JSONObject obj = new JSONObject(json);
                        int result = JsonHelper.getIntOrNegative(obj, "result");
                        // When the server rejects the delete, the mark is written back locally (as
                        // state 0 through recordAnnotationLocally), so it reappears and can be
                        // retried later.
                        if(result != 1){
                            if (context != null) {
                                String msg = JsonHelper.getStringOrEmpty(obj, "msg");
                                ToastUtils.showToast(context, msg);
                            }
                            callback.onHandleFailure(postil);
                            recordAnnotationLocally(postil);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Exception exception, Request request) {
                    callback.onHandleFailure(postil);
                }
            });
        }
        new AsyncTask<Void, Integer, Object>(){
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    // Bumps the page record's counter, for example "4" becomes "5". A non-numeric
                    // counter makes parseInt throw, and the catch reports failure to the callback.
                    DocumentRecord2 xapkNote = queryNote(postil.getTitleValue(), postil.getChapterValue());
                    if(xapkNote != null) {
                        int state = Integer.parseInt(xapkNote.getLanguageValue()) + 1;
                        xapkNote.setLanguageValue("" + state);
                        DbSessionHelper.getSessionInstance().getDocumentRecord2Dao().update(xapkNote);
                        if (hasAnnotations(xapkNote)) {
                            // Finds the first mark whose author value (the mark id) matches the
                            // one being deleted. tmp is reset to null after each mismatch, so it
                            // is non-null after the loop only when a match was found.
                            Iterator<Postil> iterator = xapkNote.getSections().iterator();
                            Postil tmp = null;
                            while (iterator.hasNext()) {
                                tmp = iterator.next();
                                if (tmp.getAuthorValue().equals(postil.getAuthorValue())) {
                                    break;
                                }
                                tmp = null;
                            }
                            if(tmp != null) {
                                // Deletes the row from the database and also removes it from the
                                // in-memory list, so the two stay consistent.
                                DbSessionHelper.getSessionInstance().delete(tmp);
                                xapkNote.getSections().remove(tmp);
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    return e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                if(o instanceof Exception){
                    callback.onHandleFailure(postil);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The server receives the new mark, and the local copy swaps the old row for the new one. A
     * server rejection reports the old mark through onHandleFailure.
     */
    public static void replaceAnnotation(final Context context, final Postil oldPostil, final Postil newPostil, final ResultCallback<Postil> callback){
        if(ReaderApp.syncEnabled
                && CommonUtils.isNameWithoutDot(oldPostil.getTitleValue())
                && CommonUtils.isNetworkAvailable(context)){
            DocumentApi.updateAnnotation(newPostil, new HttpCallback<String>() {
                @Override
                public void onSuccess(String json) {
                    try {
                        JSONObject obj = new JSONObject(json);
                        int result = JsonHelper.getIntOrNegative(obj, "result");
                        if(result == 1){
                            setMarkStatus(newPostil, 1);
                        }else {
                            if (context != null) {
                                String msg = JsonHelper.getStringOrEmpty(obj, "msg");
                                ToastUtils.showToast(context, msg);
                            }
                            callback.onHandleFailure(oldPostil);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Exception exception, Request request) {

                }
            });
        }
        // The old quote is carried over because, for marks other than pencil marks, queryNote
        // rebuilds the mark's rects from the quote string. Without it the new mark would lose its
        // position.
        newPostil.setQuoteValue(oldPostil.getQuoteValue());
        new AsyncTask<Void, Integer, Object>(){
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    DbSessionHelper.getSessionInstance().delete(oldPostil);
                    // insertOrReplace overwrites any existing row with the same key, so replacing
                    // a mark with an identical key does not fail.
                    DbSessionHelper.getSessionInstance().insertOrReplace(newPostil);
                }catch (Exception e){
                    e.printStackTrace();
                    return e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                if(o instanceof Exception){
                    callback.onHandleFailure(oldPostil);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Hit-tests a point against the marks on one page. The first mark in list order with any rect
     * containing the point wins. Bounds are inclusive: for rect 10,20,110,40, the point (50,40)
     * hits and (50,41) misses. A miss or an error delivers null to onHandleSuccess.
     */
    public static void findAnnotationAtPoint(final float x, final float y, final String pCode, final String page, final ResultCallback<Postil> callback){
        new AsyncTask<Void, Integer, Object>(){

            @Override
            protected Object doInBackground(Void... params) {
                try {
                    DocumentRecord2 note = queryNote(pCode, page);
                    if(hasAnnotations(note)){
                        List<Postil> marks = note.getSections();
                        for(int i=0; i<marks.size(); i++){
                            ArrayList<RectF> rects = marks.get(i).getRects();
                            for(int j=0; j<rects.size(); j++){
                                float top = rects.get(j).top;
                                float left = rects.get(j).left;
                                float right = rects.get(j).right;
                                float bottom = rects.get(j).bottom;
                                if(x >= left && x <= right && y >= top && y <= bottom){
                                    return marks.get(i);
                                }
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                if(o instanceof Postil){
                    callback.onHandleSuccess((Postil) o);
                }else {
                    callback.onHandleSuccess(null);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * True only for a non-null record whose mark list is non-null and non-empty. Callers rely on
     * this before reading sections or taking a maximum.
     */
    public static boolean hasAnnotations(DocumentRecord2 note) {
        if(note == null || note.getSections() == null || note.getSections().size() <= 0){
            return false;
        }
        return true;
    }

    /**
     * Looks up the local record by the remote record's document code and page. With no local
     * record, the remote one is stored if it has marks. When local marks have a newer creation
     * time than annotate_time, the local unconfirmed marks are pushed and the local copy is kept.
     * Otherwise the local record is replaced by the remote one.
     */
    private static void mergeAnnotation(final DocumentRecord2 remoteNote, final long annotate_time, final ResultCallback callback) {
        new AsyncTask<Void, Integer, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                DocumentRecord2 localNote = null;
                try {
                    localNote = queryNote(remoteNote.getAuthorValue(), remoteNote.getSummaryValue());
                    if(localNote == null){
                        if(hasAnnotations(remoteNote)) {
                            DbSessionHelper.getSessionInstance().getDocumentRecord2Dao().insertOrReplace(remoteNote);
                            DbSessionHelper.getSessionInstance().getPostilDao().saveInTx(remoteNote.getSections());
                            localNote = remoteNote;
                        }
                        return localNote;
                    }
                    // Local marks newer than the server copy are kept and pushed instead
                    if(hasAnnotations(localNote)){
                        long max = getMaxUpdataTime(localNote);
                        // getMaxUpdataTime returns seconds. For example, a newest local mark at
                        // 5000 ms gives 5, and with annotate_time 4 the local copy wins.
                        if(max > annotate_time){
                            syncMarks(localNote, annotate_time);
                            return localNote;
                        }
                    }
                    for(Postil postil : remoteNote.getSections()){
                        // Server copies count as confirmed, so they are stored with state 1 and
                        // are not pushed again by syncMarksThrottled.
                        postil.setStateValue(1);
                    }
                    // The old record and all its marks are removed before the remote ones are
                    // saved, so local marks missing from the server copy do not linger.
                    DbSessionHelper.getSessionInstance().delete(localNote);
                    if(hasAnnotations(localNote)){
                        DbSessionHelper.getSessionInstance().getPostilDao().deleteInTx(localNote.getSections());
                    }
                    DbSessionHelper.getSessionInstance().getDocumentRecord2Dao().insertOrReplace(remoteNote);
                    DbSessionHelper.getSessionInstance().getPostilDao().saveInTx(remoteNote.getSections());
                    localNote = remoteNote;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return localNote;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                if(o instanceof DocumentRecord2){
                    callback.onHandleSuccess((DocumentRecord2) o);
                }else {
                    // Reached when the background step yields null: nothing local existed and the
                    // remote record had no marks. The unsaved remote record is then handed on as
                    // is.
                    callback.onHandleSuccess(remoteNote);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Makes sure a page record exists for the mark's document and page. A new record starts with
     * counter "1"; an existing one has its counter incremented. The mark is then saved as state 0,
     * replacing any row with the same key.
     */
    private static void recordAnnotationLocally(final Postil postil){
        new AsyncTask<Void, Integer, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    DocumentRecord2 xapkNote = queryNote(postil.getTitleValue(), postil.getChapterValue());
                    if(xapkNote != null) {
                        int state = Integer.parseInt(xapkNote.getLanguageValue()) + 1;
                        xapkNote.setLanguageValue("" + state);
                        DbSessionHelper.getSessionInstance().getDocumentRecord2Dao().update(xapkNote);
                    }else {
                        DocumentRecord2 xapkNote2 = new DocumentRecord2();
                        xapkNote2.setLanguageValue("1");
                        // The new record's title is the current user's token id, the same field
                        // parseAnnotations fills for server records.
                        xapkNote2.setTitleValue(ReaderApp.getInstance().getUserInfo().getTokenid());
                        xapkNote2.setAuthorValue(postil.getTitleValue());
                        xapkNote2.setSummaryValue(postil.getChapterValue());
                        xapkNote2.setPathValue("");
                        DbSessionHelper.getSessionInstance().getDocumentRecord2Dao().insertOrReplace(xapkNote2);
                    }
                    postil.setStateValue(0);
                    DbSessionHelper.getSessionInstance().getPostilDao().insertOrReplace(postil);
                }catch (Exception e){
                    e.printStackTrace();
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads the local page and starts pushing its unconfirmed marks. The note is returned without
     * waiting for those requests, and it is returned even when the throttle skipped the push.
     */
    private static void loadNoteAndUpdateTime(final String page, final String pCode, final long ann, final ResultCallback<DocumentRecord2> callback) {
        new AsyncTask<Void, Integer, Object>(){

            @Override
            protected Object doInBackground(Void... params) {
                DocumentRecord2 note = null;
                try {
                    note = queryNote(pCode, page);
                    if(note == null)
                        return null;
                    syncMarksThrottled(note, ann);
                }catch (Exception e){
                    e.printStackTrace();
                }
                return note;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                if(o instanceof DocumentRecord2){
                    callback.onHandleSuccess((DocumentRecord2) o);
                }else {
                    callback.onHandleSuccess(null);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static void syncMarks(final DocumentRecord2 note, final long ann) {
        syncMarksThrottled(note, ann);
    }

    /**
     * Time in milliseconds when the last push pass ended. It is shared by every document and page,
     * and it starts at 0 so the first call always runs. For example, after a pass at 1000, a call
     * at 1300 is skipped (300 < 400) and a call at 1450 runs.
     */
    private static long lastclick = 0;
    // Pushes marks not yet synced (state 0) to the server, at most once every 400 ms
    private static void syncMarksThrottled(final DocumentRecord2 note, final long ann){
        long now = System.currentTimeMillis();
        long temp = now - lastclick;
        if(temp<400){
            // A skipped call leaves lastclick unchanged and is not queued, so its marks wait for a
            // later pass.
            return;
        }
        if(hasAnnotations(note)){
            for(final Postil postil : note.getSections()){
                if(postil.getStateValue() == 0){
                    // Each unconfirmed mark gets its own request. On success the same object's
                    // state becomes 1 and its row is updated. On failure it stays 0 and is sent
                    // again on a later pass.
                    DocumentApi.pushAnnotation(postil, new HttpCallback<String>() {
                        @Override
                        public void onSuccess(String json) {
                            try {
                                JSONObject obj = new JSONObject(json);
                                int result = JsonHelper.getIntOrNegative(obj, "result");
                                if(result == 1){
                                    postil.setStateValue(1);
                                    DbSessionHelper.getSessionInstance().getPostilDao().update(postil);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Exception exception, Request request) {

                        }
                    });
                }
            }
        }
        // The time is taken once the requests have been issued, not when the replies arrive.
        lastclick = System.currentTimeMillis();
    }

    /**
     * Sets a stored mark's state. The row is matched by document code, page and dbId, using the
     * mark's author value as the dbId. If the lookup throws or finds nothing, the state is left as
     * it was.
     */
    private static void setMarkStatus(final Postil newPostil, final int i){
        new AsyncTask<Void, Integer, Object>(){
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    Postil postil = queryMark(newPostil.getTitleValue(), newPostil.getAuthorValue(), newPostil.getChapterValue());
                    if(postil != null) {
                        postil.setStateValue(i);
                        DbSessionHelper.getSessionInstance().getPostilDao().update(postil);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The query is bound to the calling thread; every caller in this class invokes it from an
     * AsyncTask worker. Records come newest first by row id.
     */
    private static DocumentRecord2 queryNote(String pCode, String page) {
        List<DocumentRecord2> notes = DbSessionHelper.getSessionInstance().getDocumentRecord2Dao().queryBuilder().where(DocumentRecord2Dao.Properties.pCode.eq(pCode), DocumentRecord2Dao.Properties.page.eq(page)).orderDesc(DocumentRecord2Dao.Properties.rowId).build().forCurrentThread().list();
        DocumentRecord2 note = null;
        if(notes != null && notes.size() > 0){
            note = notes.get(0);
            // Keep only the newest record, drop duplicates
            if(notes.size() > 1){
                // The newest record is taken out of the list and the rest are deleted, so later
                // lookups for this document and page find a single record.
                note = notes.remove(0);
                DbSessionHelper.getSessionInstance().getDocumentRecord2Dao().deleteInTx(notes);
            }
        }
        if(note != null){
            // Marks are loaded by the same document code and page and attached to the record only
            // when there are some. Otherwise the record keeps the sections it already had.
            List<Postil> marks = DbSessionHelper.getSessionInstance().getPostilDao().queryBuilder().where(PostilDao.Properties.pCode.eq(pCode), PostilDao.Properties.page.eq(page)).list();
            if(marks != null && marks.size() > 0){
                for(Postil postil : marks){
                    // Pencil marks keep their stored rects, because their quote holds a point path
                    // rather than rects. Every other mark type gets its rects parsed from the
                    // quote string.
                    if(postil.getNoteValue().equals("shapePencil")){
                        postil.setRects(postil.getRects());
                    }else {
                        postil.setRects(parseRects(postil.getQuoteValue()));
                    }
                }
                note.setSections(marks);
            }
        }
        return note;
    }

    private static Postil queryMark(String pCode, String authorValue, String page) throws Exception{
        return (Postil) DbSessionHelper.getSessionInstance().getPostilDao().queryBuilder().where(PostilDao.Properties.pCode.eq(pCode), PostilDao.Properties.page.eq(page), PostilDao.Properties.dbId.eq(authorValue)).unique();
    }

    /**
     * Turns a server response into a page record without saving it. The result is null when "data"
     * is missing or empty. Each item's "content" string is read with Gson, and only items for the
     * requested page are kept. Kept items must be underline, wavy or strike-through lines,
     * highlights, or pencil shapes. An exception stops parsing, but the items read so far are
     * still returned.
     */
    private static DocumentRecord2 parseAnnotations(JSONObject obj, String pCode, String page) {
        DocumentRecord2 note = new DocumentRecord2();
        note.setTitleValue(ReaderApp.getInstance().getUserInfo().getTokenid());
        note.setAuthorValue(pCode);
        note.setPathValue(obj.toString());
        note.setSummaryValue(page);
        // The record keeps the raw response in its path value and starts its counter at "1", like
        // a record created by recordAnnotationLocally.
        note.setLanguageValue("1");

        JSONArray arrayNotes = null;
        List<Postil> postils = new ArrayList<>();
        try {
            arrayNotes = JsonHelper.getJSONArray(obj, "data");
            if(arrayNotes == null || arrayNotes.length() == 0)
                return null;

            for(int i=0; i<arrayNotes.length(); i++){
                JSONObject noteObj = arrayNotes.getJSONObject(i);
                AnnotationContent annotationContent = new Gson().fromJson(JsonHelper.getStringOrEmpty(noteObj, "content"), AnnotationContent.class);
                if(annotationContent.getP().equals(page)){
                    if(("line".equals(annotationContent.getT())
                            && ("underline".equals(annotationContent.getSt()) || "wavyline".equals(annotationContent.getSt()) || "throughline".equals(annotationContent.getSt()))
                            || "highlight".equals(annotationContent.getT())
                            || ("shape".equals(annotationContent.getT()) && "pencil".equals(annotationContent.getSt())))){
                        Postil postil = new Postil();
                        postil.setTitleValue(pCode);
                        // The server uuid fills both the author and the uuid value. setMarkStatus
                        // and deleteAnnotation later match marks on the author value.
                        postil.setAuthorValue(JsonHelper.getStringOrEmpty(noteObj, "uuid"));
                        postil.setMd5Value("0.8");
                        postil.setUuidValue(JsonHelper.getStringOrEmpty(noteObj, "uuid"));
                        postil.setChapterValue(JsonHelper.getStringOrEmpty(noteObj, "page"));
                        // The creation time comes from lmt and the update time from ct.
                        // getMaxUpdataTime reads the creation time as milliseconds.
                        postil.setCreateTimeValue(annotationContent.getLmt() + "");
                        postil.setUpdateTimeValue(annotationContent.getCt() + "");

                        // Server style names map to local names: "wavyline" becomes "squiggly" and
                        // "throughline" becomes "strikeout". All three line styles share one
                        // color.
                        if("line".equals(annotationContent.getT())){
                            if("underline".equals(annotationContent.getSt())){
                                postil.setNoteValue("underline");
                                postil.setContentValue("#ff6565");
                            }else if("wavyline".equals(annotationContent.getSt())){
                                postil.setNoteValue("squiggly");
                                postil.setContentValue("#ff6565");
                            }else if("throughline".equals(annotationContent.getSt())){
                                postil.setNoteValue("strikeout");
                                postil.setContentValue("#ff6565");
                            }
                            // The quote and the rects both receive the same 16-unit upward shift.
                            // Because queryNote later re-parses the quote with parseRects and no
                            // extra shift, reloaded rects match the ones built here.
                            postil.setQuoteValue(rectsToOffsetString(annotationContent.getPl()));
                            postil.setRects(parseRectsWithOffset(annotationContent.getPl()));
                        }else {
                            if(annotationContent.getT().equals("shape") && annotationContent.getSt().equals("pencil")){
                                postil.setNoteValue("shapePencil");
                                postil.setContentValue("#ff3029");
                                // For pencil shapes the quote keeps the point list pl, and the
                                // rects come from r, which queryNote then keeps unchanged.
                                postil.setQuoteValue(annotationContent.getPl());
                                postil.setRects(parseRects(annotationContent.getR()));
                            }
                            if(("highlight".equals(annotationContent.getT()))){
                                postil.setNoteValue(annotationContent.getT());
                                postil.setContentValue("#ffff60");
                                postil.setQuoteValue(annotationContent.getR());
                                postil.setRects(parseRects(annotationContent.getR()));
                            }
                        }
                        postils.add(postil);
                    }
                }
            }
        }catch (Exception e){

        }
        note.setSections(postils);
        return note;
    }

    /**
     * Returns the newest creation time among the marks, converted from milliseconds to whole
     * seconds by integer division. For example, "1500" and "2999" give 2. The list must be
     * non-empty or Collections.max throws, which is why callers check hasAnnotations first.
     */
    private static long getMaxUpdataTime(DocumentRecord2 localNote) {
        List<Long> temps = new ArrayList<>();
        for(Postil postil : localNote.getSections()){
            temps.add(Long.parseLong(postil.getCreateTimeValue()));
        }
        long max = Collections.max(temps);
        return max/1000;
    }

    /**
     * Raises each rect's top edge by 16 and leaves the bottom in place, so each rect grows 16
     * taller. For example, "0,100,50,120" gives top 84 and bottom 120.
     */
    public static ArrayList<RectF> parseRectsWithOffset(String point){
        ArrayList<RectF> rectFs = parseRects(point);
        Iterator<RectF> iterator = rectFs.iterator();
        while (iterator.hasNext()){
            RectF rectF = iterator.next();
            rectF.top -= 16;
        }
        return rectFs;
    }

    /**
     * Applies the same 16-unit shift and writes the rects back in the "left,top,right,bottom|..."
     * format using Java float text. For example, "0,100,50,120" becomes "0.0,84.0,50.0,120.0".
     */
    public static String rectsToOffsetString(String points){
        ArrayList<RectF> rectFs = parseRects(points);
        StringBuffer stringBuffer = new StringBuffer();
        for(RectF rectF : rectFs){
            rectF.top -= 16;
            stringBuffer.append(rectF.left + "," + rectF.top + "," + rectF.right + "," + rectF.bottom )
                    .append("|");
        }
        stringBuffer.deleteCharAt(stringBuffer.lastIndexOf("|"));
        return stringBuffer.toString();
    }

    /**
     * Flattens each rect onto its bottom edge, giving a zero-height line. For example,
     * "0,100,50,120" becomes "0.0,120.0,50.0,120.0".
     */
    public static String rectsToUnderlineString(String points){
        ArrayList<RectF> rectFs = parseRects(points);
        StringBuffer stringBuffer = new StringBuffer();
        for(RectF rectF : rectFs){
            stringBuffer.append(rectF.left + "," + rectF.bottom + "," + rectF.right + "," + rectF.bottom )
                    .append("|");
        }
        stringBuffer.deleteCharAt(stringBuffer.lastIndexOf("|"));
        return stringBuffer.toString();
    }

    /**
     * Parses "left,top,right,bottom" groups separated by "|", trimming each group. A group needs
     * at least four numbers; fewer throws, and numbers after the fourth are ignored. An empty
     * string throws NumberFormatException when the first field is parsed.
     */
    public static ArrayList<RectF> parseRects(String point){
        ArrayList<RectF> rectFs = new ArrayList<>();
        String[] points = point.trim().split("\\|");
        for (int i = 0; i < points.length; i++) {
            String[] p = points[i].trim().split(",");
            if(p.length > 0){
                RectF rectF = new RectF(Float.parseFloat(p[0]), Float.parseFloat(p[1]), Float.parseFloat(p[2]), Float.parseFloat(p[3]));
                rectFs.add(rectF);
            }
        }
        return rectFs;
    }

    /**
     * Reads the first two numbers of each group as a point and builds a zero-size rect there. For
     * example, "3,4|5,6" gives (3,4,3,4) and (5,6,5,6).
     */
    public static ArrayList<RectF> parseRectPoints(String point){
        ArrayList<RectF> rectFs = new ArrayList<>();
        String[] points = point.trim().split("\\|");
        for (int i = 0; i < points.length; i++) {
            String[] p = points[i].trim().split(",");
            if(p.length > 0){
                RectF rectF = new RectF(Float.parseFloat(p[0]), Float.parseFloat(p[1]), Float.parseFloat(p[0]), Float.parseFloat(p[1]));
                rectFs.add(rectF);
            }
        }
        return rectFs;
    }

    /**
     * Callbacks are invoked from onPostExecute or from HTTP callbacks. A successful call may pass
     * null to mean nothing was found, and the failure call receives the mark the operation
     * concerned.
     */
    public interface ResultCallback<T>{

        void onHandleSuccess(T data);

        void onHandleFailure(T data);
    }

}
