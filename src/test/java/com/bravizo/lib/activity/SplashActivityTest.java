/*
 * Drives the first start under Robolectric: the privacy dialog, the welcome guide and the main
 * screen's two tabs, then the phone-state prompt being granted or refused. Flags in the
 * READER_SETTINGS preferences, keyed with the version code, decide which steps a start takes, so
 * tests set them to skip ahead. nextStarted idles the main looper and takes the next started
 * activity, consuming it, so each call sees only what was started after the previous call.
 */
package com.bravizo.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bravizo.lib.R;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.dialog.PrivacyDialog;
import com.bravizo.lib.fragment.BookshelfFragment;
import com.bravizo.lib.fragment.CloudDocsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the phone-state prompt is the host's; it is answered before the start here
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private Intent nextStarted() {
        idle();
        // Returns null when nothing new was started.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void freshInstallAsksConsentShowsGuideOnceThenMainScreen() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PrivacyDialog && dialog.isShowing());
        // While consent is pending, nothing else is started.
        assertNull(nextStarted());

        // the terms page has loaded; agreeing needs the box under it ticked first
        WebView terms = dialog.findViewById(R.id.dialog_webview_content);
        // The page load is simulated by calling the client's finish hook with the URL last loaded;
        // the confirm row then shows.
        terms.getWebViewClient().onPageFinished(terms, shadowOf(terms).getLastLoadedUrl());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layout_confir_privacy).getVisibility());
        dialog.findViewById(R.id.btn_come_in).performClick();
        // Without the tick, the button leaves the dialog open.
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.confir_negativeButton).performClick();
        dialog.findViewById(R.id.layout_confir_privacy).performClick();
        // After the confirm row is tapped, agreeing closes the dialog.
        dialog.findViewById(R.id.btn_come_in).performClick();
        assertFalse(dialog.isShowing());

        Intent guideIntent = nextStarted();
        assertEquals(WelcomeGuideActivity.class.getName(), guideIntent.getComponent().getClassName());
        WelcomeGuideActivity guide = Robolectric.buildActivity(WelcomeGuideActivity.class, guideIntent).setup().get();
        ViewPager pager = guide.findViewById(R.id.welcome_guide);
        // Page 2 is shown, and tapping the image of the last child page starts MainActivity.
        pager.setCurrentItem(2);
        idle();
        pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.welcome_guide_image).performClick();

        Intent mainIntent = nextStarted();
        assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        idle();
        // The bookshelf tab is labelled 最近 and is visible at start; a tap on the cloud tab swaps
        // which fragment shows.
        assertEquals("最近", ((TextView) main.findViewById(R.id.main_tab_bookshelf)).getText().toString());
        assertTrue(BookshelfFragment.getInstance().isVisible());
        assertFalse(CloudDocsFragment.getInstance().isVisible());
        main.findViewById(R.id.main_tab_cloud).performClick();
        assertTrue(CloudDocsFragment.getInstance().isVisible());
        assertFalse(BookshelfFragment.getInstance().isVisible());

        // the next start of this version goes straight to the main screen
        ShadowDialog.reset();
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent second = nextStarted();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.class.getName(), second.getComponent().getClassName());
    }

    @Test
    public void phoneStateGrantedAtThePromptShowsTheGuideOnce() {
        // An empty device id and a denied permission lead the start to ask for phone state;
        // consent is stored as already given, so the dialog is skipped.
        Doc88Application.DEVICEID = "";
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        app.getSharedPreferences("READER_SETTINGS", 0).edit()
                .putBoolean("PRIVACY_PROTECTION_DIALOG" + Doc88Application.VERSIONCODE, true).commit();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent prompt = nextStarted();
        // the prompt pauses the screen, which resumes once the user has allowed it
        splash.pause();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The result uses the platform's permission-request extras: the names asked for and a
        // granted code for each.
        shadowOf(splash.get()).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.READ_PHONE_STATE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED}));
        splash.resume();
        // Granting leads to the guide exactly once: no second start follows.
        assertEquals(WelcomeGuideActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertNull(nextStarted());
    }

    @Test
    public void refusedPhoneStateStillReachesMainScreenWithGeneratedDeviceId() {
        Doc88Application.DEVICEID = "";
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        app.getSharedPreferences("READER_SETTINGS", 0).edit()
                .putBoolean("PRIVACY_PROTECTION_DIALOG" + Doc88Application.VERSIONCODE, true)
                .putBoolean("ISFIRSTINTHEVERSION" + Doc88Application.VERSIONCODE, false).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent prompt = nextStarted();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", prompt.getAction());
        // the user refuses, then declines to open the settings
        shadowOf(splash).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.READ_PHONE_STATE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED}));
        idle();
        // Declining the dialog shown after the refusal still lets the start finish.
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
        // With phone state refused, a device id is made anyway and is no longer empty.
        assertTrue(Doc88Application.DEVICEID.length() > 0);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
