/*
 * Tests the Ota plugin against signed manifests and ZIP bundles served under /ota/ by
 * UpdateServer. publish writes a manifest, its signature and the bundle. check calls checkNow
 * until the plugin is not busy. served and bundle read the folder the bridge serves and where a
 * version is unpacked. The first test follows one bundle through staging, apply, ready, rollback
 * and a binary build change. The second checks that bad signatures, unsafe entries and hash
 * mismatches are rejected and leave nothing behind.
 */
package com.pelvilix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OtaPluginTest {
    /** The private half of the ota_public_key string that the app ships. */
    private static final String SIGNING_KEY = "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQgIKb0tdZanyYslMPPJwLapqvW4LYhURJq9dhL0f5iCG2hRANCAAQcaVKASulfmtjXSrhcUyKL+EA3Cs8CWjGrPds77myPDaXGmnzC2HDivnR9E3RskxQJSVLfsEYPIrocazF5BuiS";
    private AppHost app;

    /**
     * Each entry's body is "<p>name</p>", so bundles with different entry names differ in bytes
     * and hash as well.
     */
    private static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(("<p>" + name + "</p>").getBytes());
            }
        }
        return bytes.toByteArray();
    }

    /** Publishes a signed manifest for a bundle; a bad signature signs other bytes. */
    private static void publish(UpdateServer host, long version, byte[] bundle, boolean goodSignature) throws Exception {
        // The manifest names bundle-[version].zip and records its byte length and lowercase
        // SHA-256, so a bundle swapped after publishing no longer matches.
        byte[] manifest = new JSONObject().put("version", version).put("bundle", "bundle-" + version + ".zip")
            .put("size", bundle.length)
            .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bundle)))
            .toString().getBytes();
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(SIGNING_KEY))));
        // A bad signature is a real signature over the single byte 1, so it decodes but does not
        // match the manifest.
        signer.update(goodSignature ? manifest : new byte[] {1});
        host.files.put("/ota/manifest.json", manifest);
        // The signature goes out Base64-encoded beside the manifest, under the manifest's path
        // plus .sig.
        host.files.put("/ota/manifest.json.sig", Base64.getEncoder().encode(signer.sign()));
        host.files.put("/ota/bundle-" + version + ".zip", bundle);
    }

    /** checkNow, once the check that the plugin started itself has ended. */
    private String check() throws Exception {
        String status;
        // Retries every 20 ms while checkNow answers busy, which happens while the check the
        // plugin starts on load is still running.
        while ((status = app.call("Ota", "checkNow", "{}").getJSONObject("data").getString("status")).equals("busy")) {
            Thread.sleep(20);
        }
        return status;
    }

    private String served() {
        return app.bridge().getServerBasePath();
    }

    private File bundle(long version) {
        return new File(app.activity().getFilesDir(), "ota/" + version);
    }

    @Test
    public void stagedBundleIsServedAfterApplyAndRolledBackWithoutReady() throws Exception {
        try (UpdateServer host = new UpdateServer()) {
            publish(host, 5, zip("index.html", "js/app.js"), true);
            app = AppHost.start(AppHost.launcher());
            // The check that the plugin runs on load has staged it already.
            assertEquals("up_to_date", check());
            assertTrue(new File(bundle(5), "js/app.js").isFile());
            JSONObject info = app.call("Ota", "getInfo", "{}").getJSONObject("data");
            // version 0 means no bundle is served yet, while 5 is staged and waiting.
            assertEquals("{\"status\":\"info\",\"version\":0,\"stagedVersion\":5,\"appVersion\":\"1.0\",\"appBuild\":1}", info.toString());

            MainActivity before = app.activity();
            assertTrue(app.call("Ota", "applyUpdate", "{}").getBoolean("success"));
            // applyUpdate recreates the activity; this waits until the controller returns a new
            // instance before the served path is read.
            AppHost.await(() -> app.activity() != before);
            assertNotSame(before, app.activity());
            assertEquals(bundle(5).getAbsolutePath(), served());
            assertTrue(app.call("Ota", "notifyReady", "{}").getBoolean("success"));
            // Nothing is staged after the apply, so a second applyUpdate fails.
            assertFalse(app.call("Ota", "applyUpdate", "{}").getBoolean("success"));
            // After notifyReady, bundle 5 survives any number of relaunches.
            for (int launch = 0; launch < 3; launch++) app = AppHost.start(AppHost.launcher());
            assertEquals(bundle(5).getAbsolutePath(), served());

            publish(host, 6, zip("index.html"), true);
            assertEquals("staged", check());
            // Staged bundle 6 is served on the next launch without applyUpdate; with no
            // notifyReady, it lasts two launches.
            for (int launch = 0; launch < 2; launch++) {
                app = AppHost.start(AppHost.launcher());
                assertEquals(bundle(6).getAbsolutePath(), served());
            }
            // The third launch without notifyReady rolls back to bundle 5, deletes bundle 6, and
            // leaves check reporting up_to_date although 6 is still published.
            app = AppHost.start(AppHost.launcher());
            assertEquals(bundle(5).getAbsolutePath(), served());
            assertFalse(bundle(6).exists());
            assertEquals("up_to_date", check());

            // Raising the installed build to 2 makes the next launch serve the built-in public
            // folder and delete bundle 5.
            shadowOf(app.activity().getPackageManager()).getInternalMutablePackageInfo("com.pelvilix.app").setLongVersionCode(2);
            app = AppHost.start(AppHost.launcher());
            assertEquals("public", served());
            assertFalse(bundle(5).exists());
        }
    }

    @Test
    public void unsafeOrUnsignedBundlesAreRejectedAndLeaveNothing() throws Exception {
        try (UpdateServer host = new UpdateServer()) {
            app = AppHost.start(AppHost.launcher());
            // The app starts before anything is published, so only these checkNow calls see
            // version 3.
            publish(host, 3, zip("index.html"), false);
            assertEquals("rejected", check());
            // Rejected in turn: an entry that climbs out with .., a native library under lib, and
            // a bundle whose index.html is not at the root.
            for (byte[] bad : new byte[][] {zip("index.html", "../escape.js"), zip("index.html", "lib/x.so"), zip("app/index.html")}) {
                publish(host, 3, bad, true);
                assertEquals("rejected", check());
            }
            publish(host, 3, zip("index.html"), true);
            // Swaps the bundle after signing, so its hash and size no longer match the manifest.
            host.files.put("/ota/bundle-3.zip", zip("INDEX.html"));
            assertEquals("rejected", check());
            // The ota folder must exist but hold nothing after all the rejections.
            assertEquals(0, new File(app.activity().getFilesDir(), "ota").list().length);
            // Version 0 is not above the current version 0, so it is not fetched.
            publish(host, 0, zip("index.html"), true);
            assertEquals("up_to_date", check());
        }
    }
}
