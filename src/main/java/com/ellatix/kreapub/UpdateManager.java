/*
 * Periodically checks a release server for a newer build of the running app, stages the downloaded
 * package in the cache directory and asks the user whether to install it. start keeps the newest
 * activity in a weak reference. Only its first call schedules a main-thread timer, which runs
 * after 30 seconds and then every six hours, and each tick starts a background thread that runs
 * check. check fetches JSON metadata through download and filters it. It reuses or re-downloads
 * the package, confirms it with sha256 and verify, and posts the install dialog back to the main
 * thread.
 */
package com.ellatix.kreapub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

public final class UpdateManager {
    /**
     * The base address comes from a system property, with a fixed default; the metadata path and
     * the release path are appended to it.
     */
    private static final String HOST = System.getProperty("updates.host", "https://releases.example");
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Weak, so a destroyed activity can be collected; start replaces it on every call, so the
     * timer and the dialog use the newest activity.
     */
    private static WeakReference<Activity> activity = new WeakReference<>(null);
    /**
     * Read and written only inside the synchronized start, so at most one repeating timer is ever
     * scheduled.
     */
    private static boolean started;

    public static synchronized void start(final Activity owner) {
        activity = new WeakReference<>(owner);
        // Later calls only refresh the activity reference.
        if (started) return;
        started = true;
        HANDLER.postDelayed(new Runnable() {
            public void run() {
                final Activity current = activity.get();
                // Network and hashing stay off the main thread; a finishing or collected activity
                // skips this round, but the timer still reschedules below.
                if (current != null && !current.isFinishing()) new Thread(new Runnable() {
                    public void run() { check(current); }
                }, "KreaPub updates").start();
                // 6 * 60 * 60 * 1000 = 21,600,000 ms, or six hours; re-posting itself keeps the
                // loop alive for the life of the process.
                HANDLER.postDelayed(this, 6L * 60 * 60 * 1000);
            }
        }, 30000L);
    }

    private static void check(final Activity owner) {
        // Partial download target, deleted in the finally block, so only a file that passed both
        // checks survives as the staged apk.
        File tmp = new File(owner.getCacheDir(), "kreapub-update.part");
        try {
            ByteArrayOutputStream metadata = new ByteArrayOutputStream();
            // The 16 KiB cap makes an oversized reply fail instead of filling memory.
            download(HOST + "/download/kreapub-update.json", metadata, 16384);
            JSONObject release = new JSONObject(metadata.toString("UTF-8"));
            PackageManager pm = owner.getPackageManager();
            // GET_SIGNATURES fills in the signing certificates that verify compares.
            PackageInfo current = pm.getPackageInfo(owner.getPackageName(), PackageManager.GET_SIGNATURES);
            int code = release.getInt("versionCode");
            String path = release.getString("path"), sha = release.getString("sha256");
            // Rejects an equal or older version code, a hash that is not 64 lowercase hex digits,
            // a path outside /download/kreapub-<digits and dots>.apk and metadata for another
            // package; "/download/kreapub-2.1.apk" passes, "/download/../x.apk" does not.
            if (code <= current.versionCode || !sha.matches("[a-f0-9]{64}")
                    || !path.matches("/download/kreapub-[0-9.]+[.]apk")
                    || !owner.getPackageName().equals(release.getString("applicationId"))) return;
            // After "Later" nothing is downloaded or shown until the stored time passes.
            if (owner.getPreferences(Context.MODE_PRIVATE).getLong("deferUpdateUntil", 0) > System.currentTimeMillis()) return;
            File apk = new File(owner.getCacheDir(), "kreapub-update.apk");
            // A staged apk from an earlier run whose hash matches the metadata is reused without
            // downloading again.
            if (!apk.isFile() || !sha.equals(sha256(apk))) {
                FileOutputStream out = new FileOutputStream(tmp);
                try {
                    download(HOST + path, out, 100 * 1024 * 1024);
                    // Forces the bytes to disk before the file is hashed and renamed.
                    out.getFD().sync();
                } finally { out.close(); }
                if (!sha.equals(sha256(tmp))) throw new IOException("Update checksum mismatch");
                verify(pm, tmp, current, code);
                // The rename happens only after both checks, so the staged name never holds an
                // unchecked download.
                if (!tmp.renameTo(apk)) throw new IOException("Cannot stage update");
            }
            // Runs for a reused file too, checking it again against the installed version and the
            // expected version code.
            verify(pm, apk, current, code);
            HANDLER.post(new Runnable() { public void run() {
                // Skipped if the activity is finishing or start has registered a different
                // activity while the check ran.
                if (owner.isFinishing() || activity.get() != owner) return;
                new AlertDialog.Builder(owner)
                    .setTitle("KreaPub update ready")
                    .setMessage("A verified update has been downloaded. Install it now? Your registration and media will be kept.")
                    .setPositiveButton("Install update", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) {
                            try {
                                Intent install = new Intent(Intent.ACTION_VIEW);
                                // The installer reads the package through a content URI whose
                                // authority is the package name plus ".updates"; the flag below
                                // grants it read access.
                                install.setDataAndType(Uri.parse("content://" + owner.getPackageName() + ".updates/update.apk"),
                                        "application/vnd.android.package-archive");
                                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                owner.startActivity(install);
                            } catch (RuntimeException ignored) {
                                new AlertDialog.Builder(owner).setMessage("Android could not open the installer. Enable app installation from this source in Android settings, then restart KreaPub to retry.")
                                        .setPositiveButton("OK", null).show();
                            }
                        }
                    })
                    .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) {
                            // Defers for 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
                            owner.getPreferences(Context.MODE_PRIVATE).edit()
                                    .putLong("deferUpdateUntil", System.currentTimeMillis() + 24L * 60 * 60 * 1000).apply();
                        }
                    }).show();
            } });
        } catch (Exception e) { Log.w("KreaPub", "Update check unavailable or verification failed"); }
        finally { tmp.delete(); }
    }

    /**
     * Reads the archive's manifest and throws unless it has the same package name, a version code
     * equal to the metadata's and above the installed one, and signatures equal element by element
     * to a non-empty installed set.
     */
    static void verify(PackageManager pm, File apk, PackageInfo current, int code) throws IOException {
        PackageInfo update = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (update == null || !current.packageName.equals(update.packageName)
                || update.versionCode != code || update.versionCode <= current.versionCode
                || current.signatures == null || current.signatures.length == 0
                || !Arrays.equals(current.signatures, update.signatures)) throw new IOException("Untrusted update");
    }

    /**
     * Streams the file in 64 KiB chunks and returns 64 lowercase hex characters, the form the
     * regex in check expects.
     */
    static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        InputStream input = new FileInputStream(file);
        try { byte[] buffer = new byte[64 * 1024]; for (int read; (read = input.read(buffer)) != -1;) digest.update(buffer, 0, read); }
        finally { input.close(); }
        StringBuilder hex = new StringBuilder();
        // Masking with 0xff makes the byte unsigned, so -1 becomes "ff" rather than a negative
        // number.
        for (byte b : digest.digest()) hex.append(String.format(Locale.US, "%02x", b & 0xff));
        return hex.toString();
    }

    /**
     * Redirects are not followed, so any 3xx reply fails like every other non-200 status; the
     * caller owns and closes the output stream.
     */
    private static void download(String address, OutputStream output, long limit) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Release unavailable");
            InputStream input = connection.getInputStream();
            try { byte[] buffer = new byte[64 * 1024]; long total = 0;
                for (int read; (read = input.read(buffer)) != -1;) {
                    // The total is checked before writing, so at most limit bytes reach the
                    // output; bytes already written are discarded by the callers.
                    total += read; if (total > limit) throw new IOException("Release exceeds size limit");
                    output.write(buffer, 0, read);
                }
            } finally { input.close(); }
        } finally { connection.disconnect(); }
    }
}
