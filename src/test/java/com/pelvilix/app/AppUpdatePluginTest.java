/*
 * Tests the AppUpdate plugin's install method against a local UpdateServer. Each call passes a
 * download URL, a SHA-256 hash and a build number. The test checks which options are refused
 * before any download, that a missing install permission opens system settings, and that a
 * verified APK leads to an installer intent. It also checks that bytes failing the hash or package
 * check are refused and removed from the cache.
 */
package com.pelvilix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatePluginTest {
    private AppHost app;

    /**
     * Returns only the error message of an install reply; AppHost.error throws a JSONException
     * when the reply has no error object, so use this only where a refusal is expected.
     */
    private String error(String options) throws Exception {
        return AppHost.error(app.call("AppUpdate", "install", options));
    }

    /** A manifest-only APK of this app at build 2, made by aapt. */
    private static byte[] apk() throws Exception {
        File dir = Files.createTempDirectory("apk").toFile();
        Files.writeString(new File(dir, "AndroidManifest.xml").toPath(), "<manifest xmlns:android="
            + "\"http://schemas.android.com/apk/res/android\" package=\"com.pelvilix.app\" android:versionCode=\"2\"/>");
        // Needs aapt on the PATH and the framework resources at this path; the packaged APK holds
        // just the manifest for package com.pelvilix.app at versionCode 2.
        new ProcessBuilder("aapt", "package", "-M", dir + "/AndroidManifest.xml", "-I",
            "/usr/share/android-framework-res/framework-res.apk", "-F", dir + "/app.apk").inheritIO().start().waitFor();
        return Files.readAllBytes(new File(dir, "app.apk").toPath());
    }

    @Test
    public void verifiedUpdateOpensTheInstallerAndOthersAreRefused() throws Exception {
        byte[] apk = apk();
        // HexFormat gives lowercase hex; the upper-cased copy of this hash is refused below.
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
        try (UpdateServer host = new UpdateServer()) {
            host.files.put("/app-android-1.2.apk", apk);
            host.files.put("/app-android-1.3.apk", "a damaged download".getBytes());
            app = AppHost.start(AppHost.launcher());
            String good = "{\"url\":\"https://downloads.example/app-android-1.2.apk\",\"sha256\":\"" + sha + "\",\"build\":2}";
            assertEquals("Invalid Android update information.", error(good.replace("https", "http")));
            assertEquals("Invalid Android update information.", error(good.replace(sha, sha.toUpperCase())));
            // Build 1 is refused before any download as not newer than the installed app.
            assertEquals("This Android update is not newer than the installed app.", error(good.replace(":2}", ":1}")));
            // Without permission to install unknown apps, the call fails and the plugin starts the
            // settings screen for this package.
            assertTrue(error(good).startsWith("Allow installs from PelviLix"));
            Intent settings = shadowOf(app.activity()).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
            assertEquals("package:com.pelvilix.app", settings.getDataString());

            shadowOf(app.activity().getPackageManager()).setCanRequestPackageInstalls(true);
            String progress = app.listen("AppUpdate", "progress");
            assertTrue(app.call("AppUpdate", "install", good).getBoolean("success"));
            // Each next consumes one progress event, and the loop stops at the first percent of
            // 100; next throws AssertionError if no event arrives within 20 seconds.
            while (app.next(progress).getJSONObject("data").getInt("percent") < 100) { }
            Intent installer = shadowOf(app.activity()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, installer.getAction());
            assertEquals("application/vnd.android.package-archive", installer.getType());
            assertEquals("com.pelvilix.app.fileprovider", installer.getData().getAuthority());
            assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            assertTrue(new File(app.activity().getCacheDir(), "android-update.apk").exists());

            String damaged = good.replace("1.2.apk", "1.3.apk");
            // The 1.3 file holds the 18 bytes "a damaged download", whose hash differs from sha,
            // so the check fails and the APK cached by the earlier install is gone afterwards.
            assertTrue(error(damaged).endsWith("The downloaded update failed its integrity check."));
            assertFalse(new File(app.activity().getCacheDir(), "android-update.apk").exists());
            // Here the hash matches the damaged bytes, so they pass the integrity check but are
            // not this app at a newer build.
            String other = "\"sha256\":\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest("a damaged download".getBytes())) + "\"";
            assertTrue(error(damaged.replace("\"sha256\":\"" + sha + "\"", other)).endsWith("unexpected app or version."));
        }
    }
}
