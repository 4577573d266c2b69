/*
 * Serves as the application class for Robolectric runs and adds test helpers on top of
 * Doc88Application. onCreate mounts a storage directory before the app's own start runs.
 * onTerminate stops the server that startServer started and puts the daoke.server property back to
 * the JVM's own value. The static helpers step the main looper with real sleeps so background
 * threads can progress, replay a touch drag, store a sign-in, and fake WeChat's presence and its
 * replies. startServer must come before signIn whenever the token comes from the server.
 */
package com.bravizo.lib.application;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.bravizo.lib.model.db.DocumentRecord2;
import com.dradabex.server.StandInServer;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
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
    /**
     * Read when the class loads, before startServer overwrites the property, so onTerminate can
     * restore it.
     */
    private static final String HOST_SERVER = System.getProperty("daoke.server");
    /**
     * Set by startServer and cleared by onTerminate, so only one server is held at a time.
     */
    private static StandInServer server;
    /** WeChat's signing certificate, the one its open SDK compares against. */
    private static final String WECHAT_CERTIFICATE = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";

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
            // The property is touched only when a server was started; with no host value it is
            // removed, because System.setProperty rejects a null value.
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
        // Port 0 lets the server take any free port, which getBaseUrl then reports.
        server = StandInServer.start(0);
        System.setProperty("daoke.server", server.getBaseUrl());
        // -Dupdate.apk=dir/2.0.apk: that file is offered as the next version, named after it
        String apk = System.getProperty("update.apk");
        if (apk != null) {
            // Offered as VERSIONCODE + 1, one above the running build, with the whole file's bytes
            // as the package.
            server.publishVersion(VERSIONCODE + 1, new File(apk).getName().replace(".apk", ""), Files.readAllBytes(new File(apk).toPath()), null, "");
        }
        return server;
    }

    /** Lets the main thread and the app's background work run until done holds; fails if it never does. */
    public static void settleUntil(BooleanSupplier done) {
        // At most 300 one-round settles, each 50 ms of looper time plus a 20 ms sleep. The
        // condition is checked once more after the loop, so a success on the last round still
        // passes.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            settle(1);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Lets the main thread and the app's background work run for rounds steps of 50 ms. */
    public static void settle(int rounds) {
        for (int i = 0; i < rounds; i++) {
            // idleFor moves the paused main looper's clock on by 50 ms and runs anything that
            // falls due; the real 20 ms sleep gives background threads wall time to post their
            // results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Rethrown unchecked, so callers need no throws clause.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The user's drag on a view: a long press at (x, y) in its frame, held while moved in ten steps
     * to (toX, toY), and let go there.
     */
    public static void drag(View surface, float x, float y, float toX, float toY) {
        long down = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // One second of looper time passes with the finger down, so a long press fires before the
        // first move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int step = 1; step <= 10; step++) {
            // Step k of 10 sits k tenths of the way along; for example, from x 0 to 100, step 3 is
            // at 30. All events share the same down time, so they form one gesture.
            surface.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + (toX - x) * step / 10, y + (toY - y) * step / 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Lifted at the target point, which ends the gesture.
        surface.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** Signs in with the server's token, stored as the app's login receiver stores it. */
    public static void signIn(String token) {
        // The current user record takes the token, the login flag is committed at once to
        // READER_SETTINGS, and applyUser is then given the updated record.
        DocumentRecord2 user = getCurrentUser();
        user.writePublisher(token);
        getAppctx().getSharedPreferences("READER_SETTINGS", MODE_PRIVATE).edit().putBoolean("READER_LOGIN_STATE", true).commit();
        applyUser(user);
    }

    /** WeChat is installed on this device: signed with the certificate its open SDK checks for, naming its pay entry. */
    public static void installWeChat() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature(WECHAT_CERTIFICATE)};
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = weChat.packageName;
        weChat.applicationInfo.metaData = new Bundle();
        weChat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        // Only the package record is installed and no WeChat code runs, so its replies have to be
        // sent with answerFromWeChat.
        shadowOf(getAppctx().getPackageManager()).installPackage(weChat);
    }

    /** WeChat hands its answer to the app's entry activity through its SDK's channel. */
    public static void answerFromWeChat(BaseResp resp, String entry) {
        Bundle bundle = new Bundle();
        // The response writes its own fields into the bundle, and the token key is added next to
        // them.
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = getAppctx().getPackageName();
        args.targetClassName = entry;
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        // The sending context reports WeChat's package name, so the message arrives as if from
        // WeChat rather than from the app itself.
        MMessageActV2.send(new ContextWrapper(getAppctx()) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, args);
    }
}
