/*
 * Drives the main screen's personal tab under Robolectric against the server that setUp obtains
 * before each test, and follows each entry into the screen it opens. Screens are never launched
 * directly: a tap queues an intent, the open helper checks its class and builds the next activity
 * from it, so the new screen gets the extras the app set. WeChat is imitated by queuing its answer
 * and building the app's entry activity from the next intent the application started, and sign-in
 * takes that route with the given code. Every tap or answer is followed by
 * DeviceApplication.settle(30) before anything is asserted.
 */
package com.bravizo.lib.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravizo.doc88lib.util.FileUtils;
import com.bravizo.lib.R;
import com.bravizo.lib.activity.LoginActivity;
import com.bravizo.lib.activity.MainActivity;
import com.bravizo.lib.activity.PersonalCacheActivity;
import com.bravizo.lib.activity.PersonalSettingActivity;
import com.bravizo.lib.activity.ReaderBaseActivity;
import com.bravizo.lib.activity.VipActivity;
import com.bravizo.lib.activity.WebViewActivity;
import com.bravizo.lib.application.DeviceApplication;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.dialog.UpdateDialog;
import com.bravizo.lib.model.VipPackage;
import com.bravizo.lib.service.UpdateDownloadService;
import com.bravizo.lib.utils.UserSessionManager;
import com.bravizo.reader.model.db.ReadingLog;
import com.bravizo.reader.util.db.DbSessionHelper;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.dradabex.daoke.wxapi.WXEntryActivity;
import com.dradabex.daoke.wxapi.WXPayEntryActivity;
import com.dradabex.server.StandInServer;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The personal tab and what it opens, against the stand-in server: WeChat sign-in, logout and
 * account cancellation, VIP state and purchase, cache, new versions and web pages.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalFragmentTest {
    /**
     * The test application; its shadow is read for started activities and services, and is granted
     * the permissions the version tests need.
     */
    private Application app;
    /**
     * Obtained from DeviceApplication.startServer in setUp before each test; makeVip and
     * publishVersion act on this instance.
     */
    private StandInServer server;
    private MainActivity main;
    /**
     * Kept so a test can pause and resume the main screen after changing the server's state.
     */
    private ActivityController<MainActivity> mainScreen;

    /**
     * Only the application and server are prepared here and each test calls start itself, so a
     * test can seed files, reading logs or a published version before the main screen first loads.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = DeviceApplication.startServer();
    }

    /**
     * Sets up the main screen through its full start, waits, then taps the personal tab; data that
     * must be there on the first load has to be seeded before this call.
     */
    private void start() {
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainScreen.get();
        DeviceApplication.settle(30);
        click(main, R.id.main_tab_personal);
    }

    /**
     * findViewById returns null for an id absent from the screen, so a wrong id fails here with a
     * NullPointerException rather than silently.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        DeviceApplication.settle(30);
    }

    /**
     * The id must name a TextView; its current text is returned as a String.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the entry and builds the screen it starts. */
    private static <T extends Activity> T open(Activity from, int entry, Class<T> type) {
        click(from, entry);
        // getNextStartedActivity removes the start it returns from the queue, so a second call
        // sees the following start; if the tap started nothing, next is null and the line after
        // fails.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // Built from the captured intent so the new screen sees the extras the app put on it.
        T screen = Robolectric.buildActivity(type, next).setup().get();
        DeviceApplication.settle(30);
        return screen;
    }

    /** WeChat hands its answer to the app's entry activity as its SDK channel does. */
    private void answerFromWeChat(BaseResp resp, Class<? extends Activity> entry) {
        DeviceApplication.answerFromWeChat(resp, entry.getName());
        // Builds whichever activity the application was asked to start next, so that must be the
        // start just queued for the answer; any earlier start still in the queue would be built in
        // its place.
        Robolectric.buildActivity(entry, shadowOf(app).getNextStartedActivity()).setup();
        DeviceApplication.settle(30);
    }

    private void signInWithWeChat(String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        // The state travels back with the code; the first test shows the code coming back as the
        // signed-in user's nickname.
        resp.state = "doc88_login";
        answerFromWeChat(resp, WXEntryActivity.class);
    }

    @Test
    public void weChatAnswerSignsInANewUserAndThePersonalTabShowsItsNameAndSpace() {
        start();
        // Right after start nobody is signed in, so the nickname view shows the guest label.
        assertEquals("登录", text(main, R.id.personal_nickname));
        LoginActivity login = open(main, R.id.personal_to_edit, LoginActivity.class);
        // Without WeChat installed, tapping its button gives a toast instead of a request.
        click(login, R.id.login_weixin_btn);
        assertEquals("对不起，您没有安装微信", ShadowToast.getTextOfLatestToast());

        // The login screen is opened again from the tab after install; this time the tap sends a
        // request to WeChat's package and the login screen finishes itself.
        DeviceApplication.installWeChat();
        login = open(main, R.id.personal_to_edit, LoginActivity.class);
        click(login, R.id.login_weixin_btn);
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", request.getComponent().getPackageName());
        // The request asks for the user-info scope, read from the extra WeChat's SDK puts on its
        // intent.
        assertEquals("snsapi_userinfo", request.getStringExtra("_wxapi_sendauth_req_scope"));
        assertTrue(login.isFinishing());

        // After the answer the tab shows the code as the nickname, 0B used of a 1.00GB space and
        // the not-VIP area.
        signInWithWeChat("wx-new-user");
        assertTrue(Doc88Application.isLogin());
        assertEquals("wx-new-user", text(main, R.id.personal_nickname));
        assertEquals("云空间使用情况（0B / 1.00GB）", text(main, R.id.personal_cloud_storage_space_txt));
        assertEquals(View.VISIBLE, main.findViewById(R.id.personal_not_vip_area).getVisibility());
    }

    @Test
    public void logoutAndAccountCancellationReturnToTheGuest() {
        start();
        signInWithWeChat("wx-leaving");
        // The settings screen is reached through the tab's entry
        // R.id.personal_syste_O00OOOOOO00OO00O, which open asserts starts PersonalSettingActivity.
        PersonalSettingActivity settings = open(main, R.id.personal_syste_O00OOOOOO00OO00O, PersonalSettingActivity.class);
        // Logging out needs no confirmation: the toast shows, the settings screen finishes and the
        // tab returns to the guest label.
        click(settings, R.id.personal_setting_log_out);
        assertEquals("已退出登录", ShadowToast.getTextOfLatestToast());
        assertTrue(settings.isFinishing());
        assertFalse(Doc88Application.isLogin());
        assertEquals("登录", text(main, R.id.personal_nickname));

        // Signed in again with the same code; cancelling the account asks first and only takes
        // effect through the dialog's positive button.
        signInWithWeChat("wx-leaving");
        settings = open(main, R.id.personal_syste_O00OOOOOO00OO00O, PersonalSettingActivity.class);
        click(settings, R.id.personal_setting_unsubscribe);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        DeviceApplication.settle(30);
        assertTrue(settings.isFinishing());
        assertFalse(Doc88Application.isLogin());
        assertEquals("登录", text(main, R.id.personal_nickname));
        // a signed-out settings screen offers no cancellation
        settings = open(main, R.id.personal_syste_O00OOOOOO00OO00O, PersonalSettingActivity.class);
        assertEquals(View.GONE, settings.findViewById(R.id.personal_setting_unsubscribe).getVisibility());
    }

    @Test
    public void personalTabShowsTheVipStateTheServerGrants() {
        start();
        signInWithWeChat("wx-vip");
        // Grants 30 days to the signed-in user, identified to the server by the current user's
        // readPublisher value.
        server.makeVip(Doc88Application.getCurrentUser().readPublisher(), 30);
        // The grant comes after the tab loaded, so the main screen is cycled through pause and
        // resume before the tab is expected to show it.
        mainScreen.pause().resume();
        DeviceApplication.settle(30);
        assertEquals(View.VISIBLE, main.findViewById(R.id.personal_vip_area).getVisibility());
        assertTrue(text(main, R.id.personal_vip_time).endsWith("到期（还剩30天）"));
        // Besides the tab, the grant is stored as VIP_STATE in READER_SETTINGS, allows printing
        // and raises the cloud space from 1.00GB to 10.00GB.
        assertTrue(app.getSharedPreferences("READER_SETTINGS", Context.MODE_PRIVATE).getBoolean("VIP_STATE", false));
        assertTrue(UserSessionManager.isPrintAllowed());
        assertEquals("云空间使用情况（0B / 10.00GB）", text(main, R.id.personal_cloud_storage_space_txt));
    }

    @Test
    public void vipLastsWhileAFullHourOfItRemains() {
        start();
        // Expiry times here are in seconds, so the clock is divided down from milliseconds.
        long now = System.currentTimeMillis() / 1000;
        SharedPreferences settings = app.getSharedPreferences("READER_SETTINGS", Context.MODE_PRIVATE);
        // 3590 seconds left is short of a full hour of 3600, so VIP_STATE stays false; 3700
        // seconds clears the hour and sets it.
        UserSessionManager.setVipExpiry(app, now + 3590);
        assertFalse(settings.getBoolean("VIP_STATE", false));
        UserSessionManager.setVipExpiry(app, now + 3700);
        assertTrue(settings.getBoolean("VIP_STATE", false));

        // updateVipExpiry on this instance changes the views of the tab shown in main, as the
        // following asserts read them there.
        PersonalFragment personal = PersonalFragment.getInstance();
        // Five hours and a minute shows as 5 hours, while 25 hours and a minute shows as 2 days:
        // the extra minute is dropped from hours but a started day counts as a whole one.
        personal.updateVipExpiry(now + 5 * 3600 + 60);
        assertTrue(text(main, R.id.personal_vip_time).endsWith("到期（还剩5小时）"));
        personal.updateVipExpiry(now + 25 * 3600 + 60);
        assertTrue(text(main, R.id.personal_vip_time).endsWith("到期（还剩2天）"));
        // An expiry a minute in the past switches the tab back to the not-VIP area and clears
        // VIP_STATE.
        personal.updateVipExpiry(now - 60);
        assertEquals(View.VISIBLE, main.findViewById(R.id.personal_not_vip_area).getVisibility());
        assertFalse(settings.getBoolean("VIP_STATE", false));
    }

    /**
     * Creates the parent folders first, then fills the file with that many zero bytes; only the
     * size matters to the cache screens.
     */
    private static void write(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }

    /**
     * Logs a reading of a 10-page document at a page, dated daysAgo days back; 40 days is
     * 3,456,000,000 ms, past the int range, and the product is computed in long.
     */
    private static void readingLog(String code, int page, long daysAgo) {
        ReadingLog log = new ReadingLog();
        log.setP_code(code);
        log.setPage(page);
        log.setPagecount(10);
        log.setDate(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
        // Inserted straight through the DAO, so the cache screens see it without any document
        // being opened.
        DbSessionHelper.getSessionInstance().getReadingLogDao().insert(log);
    }

    /**
     * Each clean button asks first; the positive button of the latest dialog confirms, then the
     * screen settles before its sizes are read.
     */
    private static void clean(PersonalCacheActivity screen, int button) {
        click(screen, button);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        DeviceApplication.settle(30);
    }

    @Test
    public void settingsSwitchScreenOnAndTheCacheScreenSizesAndCleansTheDocumentCaches() throws IOException {
        // One cache folder per document code under the save path, holding 1536, 2048 and 1024
        // bytes.
        File cache = new File(Doc88Application.getSavePath(), "doc88/cache");
        write(new File(cache, "FINISHED/h.ebt"), 1536);
        write(new File(cache, "FORGOTTEN/h.ebt"), 2048);
        write(new File(cache, "RECENT/h.ebt"), 1024);
        // FINISHED was read yesterday at page 9 of 10, FORGOTTEN 40 days ago, RECENT yesterday at
        // page 2; these logs decide which bucket each folder falls in.
        readingLog("FINISHED", 9, 1);
        readingLog("FORGOTTEN", 2, 40);
        readingLog("RECENT", 2, 1);
        start();
        PersonalSettingActivity settings = open(main, R.id.personal_syste_O00OOOOOO00OO00O, PersonalSettingActivity.class);
        // The total is 1536 + 2048 + 1024 = 4608 bytes, and 4608 / 1024 = 4.5 shows as 4.50KB.
        assertEquals("4.50KB", text(settings, R.id.personal_setting_catch_text));
        // the readers keep the screen on unless it is switched off here
        settings.findViewById(R.id.personal_setting_screen_keep_on_switch).performClick();
        // The read uses true as its default, so the assert only passes if the switch actually
        // wrote KEEP_SCREEN_ON as false.
        assertFalse(app.getSharedPreferences("READER_SETTINGS", Context.MODE_PRIVATE).getBoolean("KEEP_SCREEN_ON", true));
        PersonalCacheActivity screen = open(settings, R.id.personal_setting_cache, PersonalCacheActivity.class);
        assertEquals("4.50KB", text(screen, R.id.personal_cache_all_size));
        // The read bucket holds only FINISHED, 1536 bytes or 1.50KB, and the over-30-days bucket
        // only FORGOTTEN, 2048 bytes or 2.00KB; RECENT counts only in the total.
        assertEquals("1.50KB", text(screen, R.id.personal_cache_readed_size));
        assertEquals("2.00KB", text(screen, R.id.personal_cache_30days_size));

        // In this order each clean removes one folder, and RECENT survives until the whole cache,
        // its folder included, is cleared.
        clean(screen, R.id.personal_cache_readed_clean);
        assertFalse(new File(cache, "FINISHED").exists());
        assertEquals("0B", text(screen, R.id.personal_cache_readed_size));
        clean(screen, R.id.personal_cache_30days_clean);
        assertFalse(new File(cache, "FORGOTTEN").exists());
        assertTrue(new File(cache, "RECENT").exists());
        clean(screen, R.id.personal_cache_all_clean);
        assertFalse(cache.exists());
        assertEquals("0B", text(screen, R.id.personal_cache_all_size));
    }

    /**
     * Reads the package list's adapter data in order as time and price joined by a space, so one
     * list comparison checks both packages.
     */
    private static List<String> packages(VipActivity screen) {
        List<String> names = new ArrayList<>();
        for (Object item : ((BaseQuickAdapter<?, ?>) ((RecyclerView) screen.findViewById(R.id.vip_package_rv)).getAdapter()).getData()) {
            names.add(((VipPackage) item).getTime() + " " + ((VipPackage) item).getPrice());
        }
        return names;
    }

    private PayResp payAnswer(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        // PAY_VIP is the same extData the pay request carries, as the request check in the
        // purchase test asserts.
        resp.extData = "PAY_VIP";
        return resp;
    }

    @Test
    public void vipScreenListsTheServersPackagesAndAPayAttemptEndsUnpaid() {
        // WeChat must be installed before start so that the pay button can send its request.
        DeviceApplication.installWeChat();
        start();
        signInWithWeChat("wx-buyer");
        VipActivity vip = open(main, R.id.personal_to_be_vip, VipActivity.class);
        // Both packages and their prices come from the server; the second list is only counted.
        assertEquals(List.of("1个月VIP 30", "12个月VIP 198"), packages(vip));
        assertEquals(2, ((RecyclerView) vip.findViewById(R.id.vip_package_right_rv)).getAdapter().getItemCount());
        assertEquals("wx-buyer", text(vip, R.id.vip_package_name));

        // The pay button sends the request to WeChat, with a prepay id from the server beginning
        // with wx.
        click(vip, R.id.vip_opening_up);
        Intent pay = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", pay.getComponent().getPackageName());
        assertTrue(pay.getStringExtra("_wxapi_payreq_prepayid").startsWith("wx"));
        assertEquals("PAY_VIP", pay.getStringExtra("_wxapi_payreq_extdata"));
        // A common error answer gives the failure toast and leaves the user without VIP.
        answerFromWeChat(payAnswer(BaseResp.ErrCode.ERR_COMM), WXPayEntryActivity.class);
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertFalse(Doc88Application.getCurrentUser().isVipUser());
        // once the payment service has credited the account, WeChat's success answer shows it
        server.makeVip(Doc88Application.getCurrentUser().readPublisher(), 30);
        // Only because the server credited the account first does the success answer end with the
        // user as VIP.
        answerFromWeChat(payAnswer(BaseResp.ErrCode.ERR_OK), WXPayEntryActivity.class);
        assertTrue(Doc88Application.getCurrentUser().isVipUser());
    }

    private ReaderBaseActivity versionScreen() {
        // the host's part: all-files access and installs from this app allowed
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // From the personal tab through settings to the version screen, which offers the update
        // once the server has a newer version published.
        PersonalSettingActivity settings = open(main, R.id.personal_syste_O00OOOOOO00OO00O, PersonalSettingActivity.class);
        ReaderBaseActivity version = open(settings, R.id.personal_setting_version, ReaderBaseActivity.class);
        assertEquals("立即更新", text(version, R.id.personal_setting_version_check_btn));
        click(version, R.id.personal_setting_version_check_btn);
        // Robolectric records started services without running them, so the download service is
        // built from the queued intent and given one start command with flags 0 and start id 1.
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(UpdateDownloadService.class.getName(), download.getComponent().getClassName());
        Robolectric.buildService(UpdateDownloadService.class, download).create().startCommand(0, 1);
        DeviceApplication.settle(30);
        return version;
    }

    @Test
    public void aNewerVersionIsOfferedDownloadedAndInstalledOnceItsMd5Matches() throws IOException {
        // The last assert compares the downloaded file with these bytes byte for byte.
        byte[] apk = "the APK of version 2".getBytes();
        // VERSIONCODE + 1 makes the published version one newer than the running build; this case
        // passes null for the MD5, while the refused case passes an explicit one.
        server.publishVersion(Doc88Application.VERSIONCODE + 1, "2.0", apk, null, "修复了已知问题");
        start();
        // Starting the main screen alone brings up the update offer with the version name and
        // release notes.
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer instanceof UpdateDialog && offer.isShowing());
        assertEquals("最新版本：2.0", ((TextView) offer.findViewById(R.id.update_version)).getText().toString());
        assertEquals("修复了已知问题", ((TextView) offer.findViewById(R.id.message)).getText().toString());
        // Accepting starts the download service and closes the offer.
        offer.findViewById(R.id.positiveButton).performClick();
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(UpdateDownloadService.class.getName(), download.getComponent().getClassName());
        assertFalse(offer.isShowing());

        // the version screen it opens takes the download on to the install
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // The grants come first, then the version screen is built, and only then does the download
        // run.
        Intent versionScreen = shadowOf(app).getNextStartedActivity();
        assertEquals(ReaderBaseActivity.class.getName(), versionScreen.getComponent().getClassName());
        Robolectric.buildActivity(ReaderBaseActivity.class, versionScreen).setup();
        Robolectric.buildService(UpdateDownloadService.class, download).create().startCommand(0, 1);
        DeviceApplication.settle(30);
        // Once the file is in place the app starts an ACTION_VIEW of the APK mime type.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(apk, Files.readAllBytes(FileUtils.updateFile.toPath()));
    }

    @Test
    public void aDownloadWhoseMd5DiffersIsRefused() {
        // The published bytes come with an explicit MD5 string that the downloaded file is
        // expected not to match.
        server.publishVersion(Doc88Application.VERSIONCODE + 1, "2.0", "tampered".getBytes(), "0123456789abcdef0123456789abcdef", "");
        start();
        versionScreen();
        // The mismatch gives the download-failed toast, starts no installer and leaves no update
        // file behind.
        assertEquals("新版本下载失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(FileUtils.updateFile.exists());
    }

    /**
     * Calls a one-String method of the page's bridge by name, as the page's script would, passing
     * the name of the page function to call back; setAccessible lets the reflective call through
     * whatever the bridge class's visibility.
     */
    private static void script(Object bridge, String method, String callback) throws Exception {
        Method m = bridge.getClass().getMethod(method, String.class);
        m.setAccessible(true);
        m.invoke(bridge, callback);
        DeviceApplication.settle(30);
    }

    @Test
    public void webPagesLoadTheirAddressAndAnswerThePageScript() throws Exception {
        start();
        signInWithWeChat("wx-reader");
        // The customer-service entry opens the web screen on the client centre's contact page with
        // its own title.
        WebViewActivity page = open(main, R.id.personal_customer_service, WebViewActivity.class);
        WebView web = page.findViewById(R.id.webview_main);
        assertEquals("https://api.readerapp.example/api/wx_client_center.php?state=contact", shadowOf(web).getLastLoadedUrl());
        assertEquals("联系客服", text(page, R.id.webview_title));
        // The bridge is the object the screen registered on the WebView under java_obj.
        Object bridge = shadowOf(web).getJavascriptInterface("java_obj");
        script(bridge, "getLoginState", "onState");
        // Each answer arrives as a javascript: URL calling the given callback: the login state as
        // a bare number, and the token as a quoted string equal to the current user's
        // readPublisher value.
        assertEquals("javascript:onState(0)", shadowOf(web).getLastLoadedUrl());
        script(bridge, "getTokenId", "onToken");
        assertEquals("javascript:onToken('" + Doc88Application.getCurrentUser().readPublisher() + "')", shadowOf(web).getLastLoadedUrl());
    }
}
