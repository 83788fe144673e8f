package com.valvivia.gptchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.FileProvider;

import com.valvivia.gptchat.thread.VoiceThread;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * What the app's tests share: the stand-in server that the settings point the app at, and running
 * the main looper and VoiceThread on the fake clock until a condition holds.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /** Starts the stand-in serving releaseDir, points the app at it, grants the microphone and lets answers play for 500 ms. */
    public static StandInServer startStandIn(File releaseDir) throws IOException {
        StandInServer server = new StandInServer(releaseDir);
        App.setStringSetting(App.API_BASE_URL, server.url() + "/v1");
        App.setStringSetting(App.UPDATE_BASE_URL, server.url());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        return server;
    }

    public static void runUntil(BooleanSupplier done, long sleepMillis) throws InterruptedException {
        runUntil(done, sleepMillis, 100);
    }

    /** Each round moves the fake clock stepMillis, runs what is due and waits sleepMillis of real time; 30 s at most. */
    public static void runUntil(BooleanSupplier done, long sleepMillis, long stepMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(stepMillis, TimeUnit.MILLISECONDS);
            shadowOf(VoiceThread.getInstance().getLooper()).idle();
            Thread.sleep(sleepMillis);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the new-version dialog and answers yes. */
    public static void acceptNewVersion() throws InterruptedException {
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 50);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New version detected", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    public static final String APK = "not really an APK";

    /**
     * Writes the release files of versionCode into releaseDir, as the release server serves them,
     * and gives the device a package installer; whether the app may use it, the test sets.
     */
    public static void publishRelease(File releaseDir, int versionCode, boolean canRequestInstalls) throws Exception {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.setCanRequestPackageInstalls(canRequestInstalls);
        ComponentName installer = new ComponentName("installer", "Installer");
        packageManager.addActivityIfNotPresent(installer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("application/vnd.android.package-archive");
        packageManager.addIntentFilterForActivity(installer, filter);
        // FileProvider caches the first test's external cache folder for the process; each test has its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        Files.writeString(new File(releaseDir, "output-metadata.json").toPath(),
                "{\"elements\":[{\"versionCode\":" + versionCode + "}]}");
        Files.writeString(new File(releaseDir, "app-release.apk").toPath(), APK);
    }
}
