/*
 * Shared setup and main-looper helpers for the Robolectric tests. Each test calls start before it
 * builds an activity, and setProLicence before any step that needs the licence. It calls idle or
 * waitFor after every action whose effect is posted to the main thread or done on a background
 * thread.
 */
package com.quaratia.film.fuji.camera;

import android.Manifest;
import android.content.Context;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.quaratia.film.fuji.camera.main.Settings;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the host's part of a start, and the licence flag that only tests set.
 */
public class TestApp {

    /**
     * Grants the permissions, sets up Settings, and forgets the file roots that FileProvider
     * keeps from an earlier test's app.
     */
    public static void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Settings.initialize(RuntimeEnvironment.getApplication());
        // sCache is a private static field, so get(null) reads it; once it is cleared,
        // FileProvider builds its roots again from the current application.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    public static void setProLicence() {
        // commit() writes the flag before it returns, not later on another thread.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putBoolean("pro_licence", true).commit();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the background work has made the condition true, for at most
     * 20 seconds.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 800 rounds of 25 ms make the 20 seconds. Each round sleeps so background threads can
        // progress, then idles so the results they posted run. Reaching the limit does not fail,
        // so the caller must assert afterwards.
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        // Runs what background work posted between the last idle and the check that ended the
        // loop.
        idle();
    }
}
