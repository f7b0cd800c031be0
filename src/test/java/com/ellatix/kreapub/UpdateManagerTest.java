/*
 * Tests the update flow against a local HTTP server bound to the host and port in the updates.host
 * property. That server returns the current release JSON for paths ending .json and the APK bytes
 * for any other path under /download/. The fake package manager makes the installed app and the
 * downloaded archive report chosen versions and signatures. Each test moves the main looper's
 * clock so the scheduled check fires, waits for the worker thread, then reads the dialog it
 * posted.
 */
package com.ellatix.kreapub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.telbero.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    private static final byte[] APK = "update apk bytes".getBytes();
    /**
     * Lowercase hex digest that sha256OfKnownInput expects for APK; the default release advertises
     * it.
     */
    private static final String APK_SHA = "43e15c7a5f4caf25c465f775afde006471e220577c383cb5d18e6533b79e894a";
    private HttpServer server;
    /**
     * Read by the handler at request time, so a test can change it between checks.
     */
    private String release;
    private MainActivity activity;
    private ShadowPackageManager packages;

    @Before
    public void start() throws Exception {
        URI host = URI.create(System.getProperty("updates.host"));
        server = HttpServer.create(new InetSocketAddress(host.getHost(), host.getPort()), 0);
        server.createContext("/download/", exchange -> {
            // Any non-JSON path gets the APK, so a release's path only has to fall under
            // /download/.
            byte[] body = exchange.getRequestURI().getPath().endsWith(".json") ? release.getBytes("UTF-8") : APK;
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // UpdateManager's statics outlive a test in this sandbox while Robolectric empties the main looper between
        // tests: clear `started` so that this test's start schedules the checks, as the app's first start does.
        java.lang.reflect.Field started = UpdateManager.class.getDeclaredField("started");
        started.setAccessible(true);
        started.setBoolean(null, false);
        packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The installed app is signed "0a0b"; archive(2, "0a0b") matches it, so the default
        // release passes the signature and version rules.
        packages.getInternalMutablePackageInfo("com.ellatix.kreapub").signatures = new Signature[] {new Signature("0a0b")};
        archive(2, "0a0b");
        // Building the activity runs onCreate, which calls UpdateManager.start now that `started`
        // is false.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Android reads the downloaded file (staged or not) as this version, signed so. */
    private void archive(int versionCode, String signature) {
        PackageInfo update = new PackageInfo();
        update.packageName = "com.ellatix.kreapub";
        update.versionCode = versionCode;
        update.signatures = new Signature[] {new Signature(signature)};
        // Both file names answer alike, so the archive reads the same before and after it is
        // renamed to its staged name.
        for (String name : new String[] {"kreapub-update.part", "kreapub-update.apk"}) {
            packages.setPackageArchiveInfo(new File(RuntimeEnvironment.getApplication().getCacheDir(), name).getAbsolutePath(), update);
        }
    }

    private static String release(int versionCode, String sha, String path, String applicationId) {
        return String.format("{\"versionCode\":%d,\"sha256\":\"%s\",\"path\":\"%s\",\"applicationId\":\"%s\"}", versionCode, sha, path, applicationId);
    }

    /** Lets the scheduled check run after this delay and waits for its thread and the dialog it posts. */
    private AlertDialog check(Duration after) throws Exception {
        // Advancing the clock runs the delayed check, which starts the "KreaPub updates" thread.
        shadowOf(Looper.getMainLooper()).idleFor(after);
        // Joining by name waits for the download and verification, so any dialog has been posted
        // before the next idle shows it.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("KreaPub updates")) thread.join();
        }
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog may be an earlier one already dismissed by a button, so only a showing
        // dialog counts as a new offer.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void newerReleaseIsOfferedAndInstallOrLaterWork() throws Exception {
        release = release(2, APK_SHA, "/download/kreapub-2.apk", "com.ellatix.kreapub");
        // The first check fires 30 seconds after start; the positive button asks to install.
        check(Duration.ofSeconds(30)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.ellatix.kreapub.updates/update.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Reading through the content resolver goes through UpdateProvider.openFile, proving the
        // staged bytes are the served APK.
        try (InputStream staged = activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(APK, staged.readAllBytes());
        }

        // Six hours later the next check offers the release again; the negative button defers it.
        check(Duration.ofHours(6)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        long deferred = activity.getPreferences(Context.MODE_PRIVATE).getLong("deferUpdateUntil", 0);
        // More than 23 hours ahead, so the deferral lasts about a day rather than until the next
        // six-hour check.
        assertTrue(deferred > System.currentTimeMillis() + 23L * 60 * 60 * 1000);
        // The check six hours later stays silent while the deferral holds.
        assertNull(check(Duration.ofHours(6)));
    }

    @Test
    public void releasesThatBreakARuleAreNeitherStagedNorOffered() throws Exception {
        String path = "/download/kreapub-2.apk", app = "com.ellatix.kreapub";
        // Each release breaks exactly one rule and must produce no dialog.
        String[] refused = {
            release(1, APK_SHA, path, app), // not newer
            release(2, APK_SHA.toUpperCase(), path, app), // malformed sha256
            release(2, APK_SHA, "/download/../kreapub-2.apk", app), // malformed path
            release(2, APK_SHA, path, "com.other"), // another application
            release(2, APK_SHA.replace('4', '5'), path, app), // checksum does not match the bytes
        };
        // Only the first check comes 30 seconds after start; each later one comes six hours after
        // the previous check.
        Duration wait = Duration.ofSeconds(30);
        for (String each : refused) {
            release = each;
            // Passing the release as the message names the one that slipped through.
            assertNull(each, check(wait));
            wait = Duration.ofHours(6);
        }
        release = release(2, APK_SHA, path, app);
        archive(2, "0c0d"); // signed otherwise
        assertNull(check(wait));
        archive(3, "0a0b"); // not the version released
        assertNull(check(wait));
        // A refused download must not leave a staged file for UpdateProvider to serve.
        assertFalse(new File(activity.getCacheDir(), "kreapub-update.apk").exists());
    }

    @Test
    public void sha256OfKnownInput() throws Exception {
        File file = new File(activity.getCacheDir(), "known");
        Files.write(file.toPath(), APK);
        // The digest is compared as lowercase hex.
        assertEquals(APK_SHA, UpdateManager.sha256(file));
    }
}
