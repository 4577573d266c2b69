package com.bravizo.pdfscan.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.bravizo.pdfscan.scancode.camera.ShadowFileCamera;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The scanner tests' device: camera and storage granted; each screen started is destroyed after. */
abstract class ScannerScreens {
    private final List<ActivityController<?>> started = new ArrayList<>();
    Application app;

    @Before
    public void grantCamera() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void destroyScreens() {
        System.clearProperty(ShadowFileCamera.FRAMES);
        // the scanner screens stay on the EventBus until destroyed
        for (ActivityController<?> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already gone
            }
        }
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }
}
