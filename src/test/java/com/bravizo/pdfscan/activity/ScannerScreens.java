/*
 * Tests subclass it and go through start, settleUntil and surfaceCreated instead of Robolectric
 * directly. The controllers in started are the state shared between start and destroyScreens,
 * which walks them after each test and clears the FRAMES property. settleUntil waits on
 * DeviceApplication.settleUntil and then moves both the looper and real time forward.
 * surfaceCreated calls the callbacks registered on a SurfaceView's fake holder.
 */
package com.bravizo.pdfscan.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bravizo.lib.application.DeviceApplication;
import com.bravizo.pdfscan.scancode.camera.ShadowFileCamera;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The scanner tests' device: camera and storage granted; each screen started is destroyed after;
 * a surface shown is created, and each wait runs on past the scanner's repeat-tap guard.
 */
abstract class ScannerScreens {
    private final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * Set in grantCamera before each test; subclasses use it for the files folder and for intents.
     */
    Application app;

    @Before
    public void grantCamera() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void destroyScreens() {
        // Cleared so a test that sets no frames does not reuse the previous test's pictures.
        System.clearProperty(ShadowFileCamera.FRAMES);
        // the scanner screens stay on the EventBus until destroyed
        for (ActivityController<?> controller : started) {
            try {
                // Each controller goes through pause, stop and destroy; one whose activity cannot
                // take these steps throws, and that is ignored.
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already gone
            }
        }
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume, so it is on screen when
        // returned.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    static void settleUntil(BooleanSupplier done) {
        DeviceApplication.settleUntil(done);
        // past the 500 ms in which a second tap on the same view is dropped
        for (int i = 0; i < 12; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void surfaceCreated(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // The callbacks are copied first so a callback that adds or removes callbacks does not
        // disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }
}
