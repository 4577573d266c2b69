/*
 * Settings screen. It shows the app version and the formatted size of the save folder, keeps the
 * keep-screen-on switch in step with the "READER_SETTINGS" preferences, and shows the account
 * section only when the stored login flag is set. Logging out and cancelling the account both call
 * the server and, on result 0, run saveUserSession. That method rewrites the stored user row as
 * the default user, clears the login flag, makes that user current, refreshes the bookshelf, cloud
 * and personal fragments, and closes the screen. Most taps are also recorded as analytics events.
 */
package com.bravizo.lib.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bravizo.doc88lib.dialog.CommonDialog;
import com.bravizo.doc88lib.util.ViewHelper;
import com.bravizo.doc88lib.util.FileUtils2;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.doc88lib.util.JsonHelper;
import com.bravizo.lib.R;
import com.bravizo.lib.api.client.ApiCallback;
import com.bravizo.lib.api.client.ApiManager;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.diyview.SlideSwitch;
import com.bravizo.lib.fragment.PersonalFragment;
import com.bravizo.lib.fragment.CloudDocsFragment;
import com.bravizo.lib.fragment.BookshelfFragment;
import com.bravizo.lib.model.db.DocumentRecord2;
import com.bravizo.lib.model.db.UserDao;
import com.bravizo.reader.util.db.DbSessionHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalSettingActivity extends BaseActivity{
    TextView catchText;
    TextView versionText;
    SlideSwitch keepScreenOnSwitch;

    /**
     * Set before the logout request and cleared on every callback path. Repeated taps while it is
     * set only show a wait toast instead of sending a second request.
     */
    private boolean logoutInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_setting);
        initViews();
        loadCacheSize();
    }

    private void initViews() {
        keepScreenOnSwitch = (SlideSwitch) findViewById(R.id.personal_setting_screen_keep_on_switch);
        ViewHelper.setOnClick(this,R.id.personal_setting_cache,this::onViewClicked);
        ViewHelper.setOnClick(this,R.id.personal_setting_version,this::onViewClicked);
        ViewHelper.setOnClick(this,R.id.personal_setting_about,this::onViewClicked);
        ViewHelper.setOnClick(this,R.id.personal_setting_privacy_protection,this::onToPrivacyProtectionClick);
        ViewHelper.setOnClick(this,R.id.personal_setting_unsubscribe,this::onUnsubscribeClick);
        ViewHelper.setOnClick(this,R.id.personal_setting_log_out,this::onViewClicked);
        ViewHelper.setOnClick(this,R.id.back,this::onViewClicked);

        versionText = (TextView) findViewById(R.id.personal_setting_version_text);
        catchText = (TextView) findViewById(R.id.personal_setting_catch_text);

        versionText.setText(Doc88Application.VERSIONNAME);

        // The same preferences file also holds the login flag read below. KEEP_SCREEN_ON counts as
        // true when it was never stored.
        final SharedPreferences settings = getSharedPreferences(
                "READER_SETTINGS", MODE_PRIVATE);
        boolean keepScreenOn = settings.getBoolean("KEEP_SCREEN_ON", true);
        keepScreenOnSwitch.setState(keepScreenOn);

        // The switch is set only from the stored value above. Each later slide shows a toast, logs
        // an event and writes the new value with apply, which saves asynchronously.
        keepScreenOnSwitch.setSlideListener(new SlideSwitch.SlideListener(){

            @Override
            public void open() {
                ToastUtils.showToast(getBaseContext(), "开启屏幕常亮", 0);
                MobclickAgent.onEvent(getBaseContext(), "PERSONAL_SETTING_READING_ALWAYS_BRIGHT_ON");
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("KEEP_SCREEN_ON", true);
                editor.apply();
            }

            @Override
            public void close() {
                ToastUtils.showToast(getBaseContext(), "关闭屏幕常亮", 0);
                MobclickAgent.onEvent(getBaseContext(), "PERSONAL_SETTING_READING_ALWAYS_BRIGHT_OFF");
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("KEEP_SCREEN_ON", false);
                editor.apply();
            }
        });

        // Visibility of the account section is decided once, at creation. A successful logout or
        // cancellation finishes this screen instead of updating it in place.
        SharedPreferences userPref = getSharedPreferences("READER_SETTINGS", MODE_PRIVATE);
        boolean isLogin = userPref.getBoolean("READER_LOGIN_STATE", false);

        if(!isLogin){
            findViewById(R.id.personal_setting_part_6).setVisibility(View.GONE);
            findViewById(R.id.personal_setting_unsubscribe).setVisibility(View.GONE);
        }
        else{
            findViewById(R.id.personal_setting_part_6).setVisibility(View.VISIBLE);
            findViewById(R.id.personal_setting_unsubscribe).setVisibility(View.VISIBLE);
        }
    }

    public void onViewClicked(View view) {
        int id = view.getId();
        if (id == R.id.personal_setting_cache) {
            if (isFastClick()) return;
            MobclickAgent.onEvent(this, "PERSONAL_SETTING_CACHE_MANAGEMENT_CLICK");
            startActivity(new Intent(this, PersonalCacheActivity.class));
        } else if (id == R.id.personal_setting_version) {
            if (isFastClick()) return;
            MobclickAgent.onEvent(this, "PERSONAL_SETTING_CURRENT_VERSION_CLICK");
            startActivity(new Intent(this, ReaderBaseActivity.class));
        } else if (id == R.id.personal_setting_about) {

        } else if (id == R.id.personal_setting_log_out) {
            // There is no fast-click check here. Duplicate taps are absorbed by logoutInProgress
            // in logOut instead.
            MobclickAgent.onEvent(this, "PERSONAL_SETTING_LOGOUT_CLICK");
            logOut();
        }
        else if(id == R.id.back){
            finish();
        }
    }

    public void onToPrivacyProtectionClick(View view){
        Intent intent = new Intent(this,WebViewActivity.class);
        intent.putExtra("url","https://www.reader.example/index.php?act=app_privacy_protection");
        intent.putExtra("title","用户隐私保护政策");
        startActivity(intent);
    }

    /**
     * 点击注销账户
     * @param view
     */
    private void onUnsubscribeClick(View view) {
        // The login flag is checked again at tap time. Without it, only a toast is shown and no
        // dialog opens.
        SharedPreferences userPref = getSharedPreferences("READER_SETTINGS", MODE_PRIVATE);
        boolean isLogin = userPref.getBoolean("READER_LOGIN_STATE", false);
        if(!isLogin){//未登录
            ToastUtils.showToast(this,"请登陆后再试");
            return;
        }
        CommonDialog.Builder builder = new CommonDialog.Builder(this);
        builder.setTitle("提示")
                .setMessage("确定要注销账户么？30天内登陆可撤销注销行为")
                .setPositiveButton("注销", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        // The request is sent and the dialog is dismissed right away without
                        // waiting. The outcome arrives later as a toast or through
                        // saveUserSession.
                        ApiManager.getInstance().cancelAccount(new ApiCallback<String>() {
                            @Override
                            public void onSuccess(String jsonString) {
                                try {
                                    JSONObject jsonObject = new JSONObject(jsonString);
                                    int result = JsonHelper.getIntOrNegative(jsonObject,"result");
                                    if(result == 0){//注销成功
                                        saveUserSession(jsonObject);
                                    } else {
                                        // For any non-zero result, "msg" and "message" are each
                                        // shown if present, so a response carrying both gives two
                                        // toasts. A parse error is only logged and shows nothing.
                                        if(jsonObject.has("msg")){
                                            ToastUtils.showToast(PersonalSettingActivity.this,jsonObject.getString("msg"),Toast.LENGTH_SHORT);
                                        }
                                        if(jsonObject.has("message")){
                                            ToastUtils.showToast(PersonalSettingActivity.this,jsonObject.getString("message"),Toast.LENGTH_SHORT);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                ToastUtils.showToast(PersonalSettingActivity.this, getString(R.string.network_error));
                            }
                        });
                        di.dismiss();
                    }
                })
                .setPositiveButtonColor(R.color.doc88_gray_99)
                .setNegativeButton("再想想", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButtonColor(R.color.daoke_color);
        CommonDialog commonDialog = builder.create();
        commonDialog.show();
    }

    /**
     * The flag is cleared and the waiting view hidden whether the request succeeds, fails or
     * returns malformed JSON, so a later tap can retry.
     */
    private void logOut(){
        if(logoutInProgress){
            ToastUtils.showToast(this,"请稍后");
            return;
        }
        logoutInProgress = true;
        // The progress view is hidden on every callback path, including onFailure.
        showWaitingView();
        ApiManager.getInstance().wxLogout(new ApiCallback<String>() {
            @Override
            public void onSuccess(String jsonString) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    int result = JsonHelper.getIntOrNegative(jsonObject,"result");
                    String msgKey = JsonHelper.getStringOrEmpty(jsonObject,"message") ;
                    // The server's "message" is shown for every parsed response, whether or not
                    // the logout succeeded.
                    ToastUtils.showCallbackMessageToast(PersonalSettingActivity.this,msgKey);

                    if(result == 0){ // success
                       // Only result 0 resets the session. Any other result leaves the login state
                       // as it was, and the flag cleared next allows another try.
                       saveUserSession(jsonObject);
                    }
                    logoutInProgress = false;
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    logoutInProgress = false;
                    ToastUtils.showToast(PersonalSettingActivity.this,getString(R.string.network_error));
                }
                hideWaitingView();
            }

            @Override
            public void onFailure(Throwable throwable) {
                throwable.printStackTrace();
                ToastUtils.showToast(PersonalSettingActivity.this, getString(R.string.network_error));
                logoutInProgress = false;
                hideWaitingView();
            }
        });

    }

    /**
     * Shared by logout and account cancellation. It replaces the current user with the default
     * user, both in the database and in the application, using the token from the response.
     */
    private void saveUserSession(JSONObject jsonObject) throws JSONException {
        String cookie = JsonHelper.getStringOrEmpty(jsonObject, "token");
        DocumentRecord2 doc = Doc88Application.getCurrentUser();
        UserDao userDao = DbSessionHelper.getSessionInstance().getUserDao();
        DocumentRecord2 oldUser = null;
        // Finds stored rows whose username equals the current user's readTitle and deletes every
        // row after the first, so at most one remains. Example: three matches, so rows 1 and 2 are
        // deleted and row 0 is reused.
        List<DocumentRecord2> oldUserList = userDao.queryBuilder().where(UserDao.Properties.username.eq(doc.readTitle())).build().forCurrentThread().list();
        if(oldUserList.size() > 1){
            for (int i = 1; i < oldUserList.size(); i++) {
                DocumentRecord2 docRecord = oldUserList.get(i);
                userDao.delete(docRecord);
            }
        }
        if(oldUserList.size() > 0){
            oldUser = oldUserList.get(0);
        }
        // With no matching row, the current user object itself is filled in and saved as a new
        // row. Otherwise the stored row is updated.
        if(oldUser != null){
            doc = oldUser;
        }
        // The row now describes the default user: the response token, the current time, the
        // default username and an empty cover value.
        doc.writePublisher(cookie);
        doc.writePublishDate(new Date());
        doc.writeTitle(Doc88Application.DEFAULT_USERNAME);
        doc.writeCoverUrl("");
        if(oldUser == null){
            userDao.save(doc);
        }
        else{
            userDao.update(doc);
        }
        // Removing the key makes later reads of READER_LOGIN_STATE fall back to false, which hides
        // the account section and blocks cancellation.
        SharedPreferences userPref = getSharedPreferences("READER_SETTINGS",MODE_PRIVATE);
        SharedPreferences.Editor uEd = userPref.edit();
        uEd.remove("READER_LOGIN_STATE");
        uEd.apply();
        Doc88Application.applyUser(doc);

        // The three fragments are reached through their static getInstance and refreshed after
        // applyUser, so they reload with the default user.
        BookshelfFragment.getInstance().refreshData();
        CloudDocsFragment.getInstance().reloadCurrentFolder();
        PersonalFragment.getInstance().resetLoginState();

        // Runs after both database and preference changes, so the settings screen closes only once
        // the session has been reset.
        finish();
    }

    private void loadCacheSize(){
        // The size of the save path is computed in doInBackground, off the main thread. The
        // formatted text is set on catchText in onPostExecute, which runs on the main thread.
        new AsyncTask<String,Long,String>() {
            @Override
            protected String doInBackground(String... strings) {
                String cache = FileUtils2
                        .formatFileSize(Doc88Application
                                .getSavePath());
                return cache;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                catchText.setText(s);
            }
        }.execute();
    }

}
