/*
 * Downloads an update package from an address of a fixed pattern, checks it, and hands it to the
 * Android installer for a Capacitor call. install validates the url, sha256 and build values,
 * rejects builds not newer than the installed one, and sends the user to install-permission
 * settings when that permission is missing. It then starts a worker thread. downloadAndInstall
 * streams the file into the cache while hashing it and reporting progress, checks size, hash,
 * package name and version code, and opens the installer on the UI thread. The downloading flag,
 * guarded by the instance lock, allows one download at a time.
 */
package com.pelvilix.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {

    /**
     * Upper limit of 262,144,000 bytes, applied both to the advertised Content-Length and to the
     * bytes actually read.
     */
    private static final long MAX_APK_BYTES = 250L * 1024L * 1024L;
    /**
     * Set under the lock in install and cleared under the same lock in the worker's finally block,
     * so a second call is rejected while a download runs.
     */
    private boolean downloading;

    @PluginMethod
    public void install(PluginCall call) {
        // Holding the lock makes the check and the setting of downloading one step, so two
        // concurrent calls cannot both start a thread.
        synchronized (this) {
            String url = call.getString("url");
            String checksum = call.getString("sha256");
            Integer build = call.getInt("build");
            // String.matches must match the whole string, so only a URL of exactly this shape is
            // accepted.
            if (url == null || !url.matches(
                    "https://downloads\\.example/app-android-[0-9]+\\.[0-9]+\\.apk")) {
                call.reject("Invalid Android update information.");
                return;
            }
            // The checksum must be 64 lowercase hex characters, the same form the worker builds
            // with %02x, because the later comparison is a plain equals.
            if (checksum == null || !checksum.matches("[a-f0-9]{64}") || build == null || build < 1) {
                call.reject("Invalid Android update information.");
                return;
            }
            if (downloading) {
                call.reject("An Android update is already downloading.");
                return;
            }
            try {
                PackageInfo currentPackage = getContext().getPackageManager()
                        .getPackageInfo(getContext().getPackageName(), 0);
                long installedBuild = PackageInfoCompat.getLongVersionCode(currentPackage);
                // build is unboxed and widened to long; for example, build 41 is rejected when 41
                // or 42 is installed.
                if (build <= installedBuild) {
                    call.reject("This Android update is not newer than the installed app.");
                    return;
                }
            } catch (PackageManager.NameNotFoundException error) {
                call.reject("Could not check the installed app version.", error);
                return;
            }
            // From API 26 the app needs its own permission to request installs; the call is
            // rejected after opening settings so the user retries once it is granted.
            if (Build.VERSION.SDK_INT >= 26 && !getContext().getPackageManager().canRequestPackageInstalls()) {
                try {
                    Intent settings = new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + getContext().getPackageName()));
                    getActivity().startActivity(settings);
                    call.reject("Allow installs from PelviLix in Android settings, return to the app, and tap Update again.");
                } catch (ActivityNotFoundException | SecurityException error) {
                    call.reject("Could not open Android installation settings.", error);
                }
                return;
            }
            downloading = true;
            // The worker resolves or rejects this call later.
            new Thread(() -> downloadAndInstall(call, url, checksum, build), "vynzo-app-update").start();
        }
    }

    private void downloadAndInstall(PluginCall call, String url, String expectedSha256, int expectedBuild) {
        HttpURLConnection connection = null;
        // A fixed file name, so each download overwrites the previous one.
        File apk = new File(getContext().getCacheDir(), "android-update.apk");
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed, so a 3xx answer yields a status other than 200 and
            // fails.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Download failed (HTTP " + status + ").");
            }
            // This is -1 when the length is unknown; progress events and the exact-size check
            // below are then skipped.
            long expectedSize = connection.getContentLengthLong();
            if (expectedSize > MAX_APK_BYTES) {
                throw new IOException("The update is too large.");
            }

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long copied = 0;
            int copiedPercent = -1;
            try (InputStream input = connection.getInputStream();
                    FileOutputStream output = new FileOutputStream(apk)) {
                byte[] buffer = new byte[16384];
                int filled;
                // Each chunk is counted, written and hashed in one pass, so the digest covers
                // exactly the bytes on disk.
                while ((filled = input.read(buffer)) != -1) {
                    copied += filled;
                    if (copied > MAX_APK_BYTES) {
                        throw new IOException("The update is too large.");
                    }
                    output.write(buffer, 0, filled);
                    digest.update(buffer, 0, filled);
                    if (expectedSize > 0) {
                        // For example, 16,384 of 1,000,000 bytes gives 1638400 / 1000000 = 1; an
                        // event fires only when the value changes.
                        int percent = (int) Math.min(100, copied * 100 / expectedSize);
                        if (percent != copiedPercent) {
                            JSObject progress = new JSObject();
                            progress.put("percent", percent);
                            notifyListeners("progress", progress);
                            copiedPercent = percent;
                        }
                    }
                }
            }
            StringBuilder actual = new StringBuilder();
            for (byte hashByte : digest.digest()) {
                // Masking turns a negative byte such as -1 into 255, printed as "ff".
                actual.append(String.format(Locale.ROOT, "%02x", hashByte & 0xff));
            }
            // Rejects an empty body, a length that differs from a known Content-Length, and any
            // hash mismatch.
            if (copied == 0
                    || (expectedSize >= 0 && copied != expectedSize)
                    || !actual.toString().equals(expectedSha256)) {
                throw new IOException("The downloaded update failed its integrity check.");
            }
            // Reads the archive's manifest without installing it, to confirm it is this app at
            // exactly the requested version code.
            PackageInfo downloadedPackage = getContext().getPackageManager()
                    .getPackageArchiveInfo(apk.getAbsolutePath(), 0);
            if (downloadedPackage == null
                    || !getContext().getPackageName().equals(downloadedPackage.packageName)
                    || PackageInfoCompat.getLongVersionCode(downloadedPackage) != expectedBuild) {
                throw new IOException("The downloaded update has an unexpected app or version.");
            }

            // getUriForFile throws IllegalArgumentException when no configured provider path
            // covers the file, which the catch below handles.
            Uri apkUri = FileProvider.getUriForFile(
                    getContext(),
                    getContext().getPackageName() + ".fileprovider",
                    apk);
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(apkUri, "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The call is resolved on the UI thread once the installer opens, possibly after the
            // finally block has already cleared downloading.
            getActivity().runOnUiThread(() -> {
                try {
                    getActivity().startActivity(install);
                    call.resolve();
                } catch (ActivityNotFoundException | SecurityException error) {
                    call.reject("Could not open the Android installer: " + error.getMessage(), error);
                }
            });
        } catch (IOException | NoSuchAlgorithmException | IllegalArgumentException
                | ActivityNotFoundException | SecurityException error) {
            // Removes a partial or rejected file; a failed delete is only logged.
            if (apk.exists() && !apk.delete()) {
                Log.w("AppUpdate", "Could not delete the failed update download.");
            }
            call.reject("Could not download or open the Android update: " + error.getMessage(), error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            synchronized (this) {
                downloading = false;
            }
        }
    }
}
