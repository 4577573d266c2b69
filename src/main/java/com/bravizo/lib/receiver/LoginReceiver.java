/*
 * Completes a WeChat sign-in when the login broadcast arrives by parsing the JSON response. On a
 * result of "0" it finds or creates the local user row for "m_id" and passes it the token, the
 * current time and the m_id. It then sets the reader's login flag, applies the user to the
 * application and tells the bookshelf, cloud documents and personal fragments to reload. Any other
 * result only hides the waiting view of the activity hosting PersonalFragment. A response that is
 * not valid JSON throws a JSONException, which is logged and otherwise ignored.
 */
package com.bravizo.lib.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.bravizo.doc88lib.util.JsonHelper;
import com.bravizo.lib.activity.BaseActivity;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.fragment.PersonalFragment;
import com.bravizo.lib.fragment.CloudDocsFragment;
import com.bravizo.lib.fragment.BookshelfFragment;
import com.bravizo.lib.model.db.DocumentRecord2;
import com.bravizo.lib.model.db.UserDao;
import com.bravizo.reader.util.db.DbSessionHelper;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        /** 微信登录 **/
        if("com.bravizo.daoke.WEIXINLOGIN".equals(intent.getAction())){
            String res;
            try {
                res = intent.getStringExtra("response");
                // Malformed JSON in "response" throws JSONException here, and the catch at the end
                // logs it and skips everything else.
                JSONObject map = new JSONObject(res);

                String result = JsonHelper.getStringOrEmpty(map, "result");
                if("0".equals(result)){
                    /** 设置个人信息 **/
                    DocumentRecord2 user = new DocumentRecord2();

                    UserDao docUserDao =  DbSessionHelper.getSessionInstance().getUserDao();
                    DocumentRecord2 existingUser = null;
                    // Rows for this m_id come back newest loginDate first, so index 0 is the
                    // latest record; forCurrentThread binds the query to the thread running the
                    // receiver.
                    List<DocumentRecord2> docUserList = docUserDao.queryBuilder().where(UserDao.Properties.username.eq(JsonHelper.getStringOrEmpty(map, "m_id"))).orderDesc(UserDao.Properties.loginDate).build().forCurrentThread().list();
                    if(null != docUserList && docUserList.size() > 0){
                        existingUser = (DocumentRecord2)docUserList.get(0);

                        // Every row after the newest is deleted, so at most one row per m_id
                        // remains: for example, three matches keep index 0 and delete indices 1
                        // and 2.
                        if(docUserList.size() > 1){
                            int size = docUserList.size();

                            for(int i = 1; i < size; i++){
                                docUserDao.delete((DocumentRecord2)docUserList.get(i));
                            }
                        }
                    }
                    // Reusing the stored row keeps its identity, so the update below overwrites it
                    // instead of adding another row for the same m_id.
                    if(null != existingUser){
                        user = existingUser;
                    }
                    user.writePublisher(JsonHelper.getStringOrEmpty(map, "token"));
                    user.writePublishDate(new Date());
                    user.writeTitle(JsonHelper.getStringOrEmpty(map, "m_id"));

                    // update is used only for a row that was loaded from the database, and save
                    // for the fresh object created above.
                    if(null != existingUser){
                        docUserDao.update(user);
                    }else{
                        docUserDao.save(user);
                    }

                    SharedPreferences pref = Doc88Application.getAppctx().getSharedPreferences("READER_SETTINGS", Activity.MODE_PRIVATE);
                    SharedPreferences.Editor localEditor = pref.edit();
                    localEditor.putBoolean("READER_LOGIN_STATE", true);
                    // commit writes synchronously, so the login flag is stored before the
                    // fragments below reload.
                    localEditor.commit();

                    // The user is applied before the three fragment refreshes so they read the
                    // newly signed-in user.
                    Doc88Application.applyUser(user);
                    BookshelfFragment.getInstance().refreshData();
                    CloudDocsFragment.getInstance().reloadCurrentFolder();
                    PersonalFragment.getInstance().getUserInfo();
                } else if (PersonalFragment.getInstance().getActivity() != null) {
                    // a refused sign-in takes down the waiting view that WXEntryActivity put up
                    ((BaseActivity) PersonalFragment.getInstance().getActivity()).hideWaiting();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
