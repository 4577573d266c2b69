package com.bravizo.lib.application;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.bravizo.lib.model.db.DocumentRecord2;
import com.dradabex.server.StandInServer;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The device that every Robolectric run of the app starts on (robolectric.properties): shared
 * storage is mounted before the app starts (it reads its storage paths once, at start). As on a
 * phone, the system creates each service the app binds at its first bind and destroys it after
 * the last unbind; Robolectric does this with -Drobolectric.bindRealServices=true (surefire's
 * argLine). The rest is the host's part that a run asks for: the stand-in server as the app's
 * server, a sign-in stored as the app's login receiver stores it, and WeChat on the device.
 */
public class DeviceApplication extends Doc88Application {
    private static final String HOST_SERVER = System.getProperty("daoke.server");
    private static StandInServer server;

    @Override
    public void onCreate() {
        ShadowEnvironment.addExternalDir("storage");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        if (server != null) {
            server.stop();
            server = null;
            if (HOST_SERVER == null) {
                System.clearProperty("daoke.server");
            } else {
                System.setProperty("daoke.server", HOST_SERVER);
            }
        }
        super.onTerminate();
    }

    /** Starts the stand-in server and points the app's server setting at it until the run ends. */
    public static StandInServer startServer() throws IOException {
        server = StandInServer.start(0);
        System.setProperty("daoke.server", server.getBaseUrl());
        return server;
    }

    /** Lets the main thread and the app's background work run until done holds; fails if it never does. */
    public static void settleUntil(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            settle(1);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Lets the main thread and the app's background work run for rounds steps of 50 ms. */
    public static void settle(int rounds) {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Signs in with the server's token, stored as the app's login receiver stores it. */
    public static void signIn(String token) {
        DocumentRecord2 user = getCurrentUser();
        user.writePublisher(token);
        getAppctx().getSharedPreferences("READER_SETTINGS", MODE_PRIVATE).edit().putBoolean("READER_LOGIN_STATE", true).commit();
        applyUser(user);
    }

    /** WeChat is installed on this device. */
    public static void installWeChat() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature("00")};
        shadowOf(getAppctx().getPackageManager()).installPackage(weChat);
    }

    /** WeChat hands its answer to the app's entry activity through its SDK's channel. */
    public static void answerFromWeChat(BaseResp resp, String entry) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = getAppctx().getPackageName();
        args.targetClassName = entry;
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        MMessageActV2.send(new ContextWrapper(getAppctx()) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, args);
    }
}
