/*
 * Downloads, verifies and stages over-the-air web bundles, then at launch points the Capacitor
 * WebView's base path at them, with a trial and a rollback. checkAndStage fetches a manifest and
 * its ECDSA signature over HTTPS and checks the version and size. It streams the bundle zip while
 * hashing it, unpacks it into tmp-<version>, renames that to <version> under files/ota and records
 * it as staged. prepareOnLaunch later promotes the staged directory to active, keeps the old one
 * as previous, and rolls back if markReady is not called within the allowed launches. State lives
 * in one private SharedPreferences file, and LOCK serialises the code that rewrites it.
 */
package com.pelvilix.app.ota;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.core.content.pm.PackageInfoCompat;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public final class OtaManager {

    /**
     * Outcome of checkAndStage: DISABLED when the manifest URL or key resource is missing or
     * blank, REJECTED when the signature, version floor, size, hash or archive contents fail,
     * ERROR on exceptions or filesystem failures.
     */
    public enum Result { DISABLED, UP_TO_DATE, STAGED, REJECTED, ERROR }

    /**
     * Caps on the manifest body, on the signed bundle size and on the sum of all unpacked file
     * bytes; a manifest whose size field exceeds 150 MiB is rejected before any bundle download.
     */
    private static final int MAX_MANIFEST_BYTES = 64 * 1024;
    private static final long MAX_BUNDLE_BYTES = 150L * 1024 * 1024;
    private static final long MAX_UNPACKED_BYTES = 400L * 1024 * 1024;
    /**
     * A trial bundle is rolled back on the launch where its attempt count passes this, which is
     * the third launch without markReady.
     */
    private static final int MAX_TRIAL_ATTEMPTS = 2;

    /**
     * An entry name ending in any of these, compared lower-case, makes unzipSafely refuse the
     * whole archive.
     */
    private static final String[] BLOCKED_EXTENSIONS = new String[] {
        ".apk", ".aab", ".dex", ".odex", ".vdex", ".jar", ".so", ".aar",
        ".sh", ".exe"
    };

    /**
     * Preference keys; active, previous and staged hold directory names under otaRoot, which are
     * the decimal bundle versions, and the matching versions are stored as longs.
     */
    private static final String PREFS = "VynzoOta";
    private static final String K_BINARY = "binary";
    private static final String K_ACTIVE = "active";
    private static final String K_VERSION = "version";
    private static final String K_STAGED = "staged";
    private static final String K_STAGED_VERSION = "stagedVersion";
    private static final String K_PREVIOUS = "previous";
    private static final String K_PREV_VERSION = "prevVersion";
    private static final String K_TRIAL = "trial";
    private static final String K_ATTEMPTS = "attempts";

    /**
     * Guards every read-modify-write of the preferences and of the directories they name, across
     * prepareOnLaunch, markReady and the final staging step of checkAndStage.
     */
    private static final Object LOCK = new Object();
    /** The version that checkAndStage is downloading and unpacking; cleanup leaves its files. */
    private static volatile String inFlight = "";

    private OtaManager() {}

    public static File otaRoot(Context ctx) {
        return new File(ctx.getFilesDir(), "ota");
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns the installed versionCode as an int, or 0 if the package lookup throws; it is stored
     * under K_BINARY and compared against the manifest's minBinaryVersionCode.
     */
    private static int binaryVersionCode(Context ctx) {
        try {
            long code = PackageInfoCompat.getLongVersionCode(
                ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0)
            );
            return (int) code;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Decides which bundle directory the WebView loads on this launch and writes it to Capacitor's
     * settings; the steps collect their changes in one editor that is applied near the end, except
     * on the early binary-change exit.
     */
    public static void prepareOnLaunch(Context ctx) {
        synchronized (LOCK) {
            SharedPreferences sp = prefs(ctx);
            SharedPreferences.Editor ed = sp.edit();
            File root = otaRoot(ctx);

            int binary = binaryVersionCode(ctx);

            // A new native build invalidates every downloaded bundle.
            if (sp.getInt(K_BINARY, -1) != binary) {
                deleteRecursively(root);
                // On first launch the key is absent, and the -1 default differs from any code this
                // method returns, so state is initialised here; clearing also drops badVersion, so
                // a version rolled back under the old build can be offered again.
                ed.clear().putInt(K_BINARY, binary).apply();
                setCapacitorPath(ctx, "");
                return;
            }

            String active = sp.getString(K_ACTIVE, "");
            String previous = sp.getString(K_PREVIOUS, "");
            String staged = sp.getString(K_STAGED, "");
            long version = sp.getLong(K_VERSION, 0);
            long prevVersion = sp.getLong(K_PREV_VERSION, 0);
            long stagedVersion = sp.getLong(K_STAGED_VERSION, 0);
            boolean trial = sp.getBoolean(K_TRIAL, false);
            int attempts = sp.getInt(K_ATTEMPTS, 0);

            // A staged directory that still exists is promoted: the current active becomes
            // previous, and the new bundle starts a trial with zero attempts. If the directory is
            // gone, the staged keys are left unchanged.
            if (!staged.isEmpty() && new File(root, staged).isDirectory()) {
                previous = active;
                prevVersion = version;
                active = staged;
                version = stagedVersion;
                staged = "";
                stagedVersion = 0;
                trial = true;
                attempts = 0;
                ed.putString(K_STAGED, "").putLong(K_STAGED_VERSION, 0);
            }

            // Roll back when a trial bundle never reported ready in time.
            if (trial) {
                // Each launch in trial counts one attempt: the promoting launch makes 1, the next
                // 2, and the third makes 3, which reverts to previous and records the failed
                // version as badVersion so checkAndStage skips it.
                attempts += 1;
                if (attempts > MAX_TRIAL_ATTEMPTS) {
                    deleteRecursively(new File(root, active));
                    ed.putLong("badVersion", version);
                    active = previous;
                    version = prevVersion;
                    previous = "";
                    prevVersion = 0;
                    trial = false;
                    attempts = 0;
                }
            }

            // Whatever was chosen must contain index.html; otherwise active becomes empty and any
            // trial ends, while previous is kept.
            if (!active.isEmpty() && !new File(new File(root, active), "index.html").isFile()) {
                active = "";
                version = 0;
                trial = false;
                attempts = 0;
            }

            ed.putString(K_ACTIVE, active)
                    .putString(K_PREVIOUS, previous)
                    .putLong(K_VERSION, version)
                    .putLong(K_PREV_VERSION, prevVersion)
                    .putBoolean(K_TRIAL, trial)
                    .putInt(K_ATTEMPTS, attempts)
                    .apply();

            // apply() updates the in-memory preferences at once, so cleanup below already sees the
            // new active, previous and staged names.
            setCapacitorPath(ctx, active.isEmpty() ? "" : new File(root, active).getAbsolutePath());
            cleanup(ctx);
        }
    }

    /**
     * Writes the directory that Capacitor's WebView settings read as serverBasePath; an empty
     * string is written when no OTA bundle is active.
     */
    private static void setCapacitorPath(Context ctx, String path) {
        ctx.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
                .edit()
                .putString("serverBasePath", path)
                .apply();
    }

    /**
     * Ends a running trial and forgets previous, so the cleanup that follows deletes the previous
     * bundle directory; outside a trial it does nothing.
     */
    public static void markReady(Context ctx) {
        synchronized (LOCK) {
            SharedPreferences sp = prefs(ctx);
            if (sp.getBoolean(K_TRIAL, false)) {
                sp.edit()
                    .putBoolean(K_TRIAL, false)
                    .putInt(K_ATTEMPTS, 0)
                    .putString(K_PREVIOUS, "")
                    .putLong(K_PREV_VERSION, 0)
                    .apply();
                cleanup(ctx);
            }
        }
    }

    /**
     * Both getters return 0 when nothing is recorded; OtaPlugin compares the two to decide whether
     * applyUpdate has anything to apply.
     */
    public static long currentVersion(Context ctx) {
        return prefs(ctx).getLong(K_VERSION, 0);
    }

    public static long stagedVersion(Context ctx) {
        return prefs(ctx).getLong(K_STAGED_VERSION, 0);
    }

    /**
     * Keeps only the active, previous and staged directories and deletes everything else under the
     * OTA root, including stray download- and tmp- leftovers but not those of a running check.
     * Both callers hold LOCK.
     */
    private static void cleanup(Context ctx) {
        SharedPreferences sp = prefs(ctx);
        File[] entries = otaRoot(ctx).listFiles();
        // listFiles returns null when the root does not exist yet.
        if (entries == null) return;
        for (File f : entries) {
            String name = f.getName();
            if (name.equals(sp.getString(K_ACTIVE, ""))) continue;
            if (name.equals(sp.getString(K_PREVIOUS, ""))) continue;
            if (name.equals(sp.getString(K_STAGED, ""))) continue;
            if (name.equals(inFlight) || name.equals("tmp-" + inFlight)
                    || name.equals("download-" + inFlight + ".zip")) continue;
            deleteRecursively(f);
        }
    }

    /**
     * Runs the network and unzip work without LOCK and takes it only to record the staged version;
     * files are named by version, and inFlight keeps a concurrent cleanup away from them. The
     * finally block removes the zip and any temp dir that was not renamed, on every exit path.
     */
    public static Result checkAndStage(Context ctx) {
        String manifestUrl = stringResource(ctx, "ota_manifest_url");
        String publicKey = stringResource(ctx, "ota_public_key");
        if (manifestUrl.isEmpty() || publicKey.isEmpty()) return Result.DISABLED;

        File downloadFile = null;
        File tmpDir = null;
        try {
            URL mUrl = httpsUrl(manifestUrl);
            byte[] manifest = download(mUrl, MAX_MANIFEST_BYTES);

            // The signature file holds Base64 text, trimmed of whitespace, and is checked over the
            // raw manifest bytes before any JSON parsing.
            byte[] sigRaw = download(httpsUrl(manifestUrl + ".sig"), 4 * 1024);
            String sigB64 = new String(sigRaw, "UTF-8").trim();
            if (!verifySignature(publicKey, manifest, Base64.decode(sigB64, Base64.DEFAULT))) {
                return Result.REJECTED;
            }

            JSONObject json = new JSONObject(new String(manifest, "UTF-8"));
            long version = json.getLong("version");
            long minBinary = json.optLong("minBinaryVersionCode", 0);
            String sha256 = json.getString("sha256").toLowerCase(Locale.ROOT);
            long size = json.getLong("size");
            // The bundle path is resolved against the manifest URL, so a relative name like
            // bundle-7.zip lands beside the manifest; the result must still be HTTPS.
            URL bUrl = httpsUrl(new URL(mUrl, json.getString("bundle")).toString());

            SharedPreferences sp = prefs(ctx);
            // Only a version above both the active and the staged one is taken: with active 5 and
            // staged 7, a manifest version of 6 or 7 returns UP_TO_DATE. A version rolled back
            // earlier is skipped too.
            long known = Math.max(sp.getLong(K_VERSION, 0), sp.getLong(K_STAGED_VERSION, 0));
            if (version <= known || version == sp.getLong("badVersion", -1)) {
                return Result.UP_TO_DATE;
            }
            if (minBinary > binaryVersionCode(ctx)) return Result.REJECTED;
            // The size must be the exact signed byte count in the range (0, 150 MiB], and the
            // hash, already lower-cased, must be 64 hex characters, the form toHex produces.
            if (size <= 0 || size > MAX_BUNDLE_BYTES) return Result.REJECTED;
            if (!sha256.matches("[0-9a-f]{64}")) return Result.REJECTED;

            File root = otaRoot(ctx);
            if (!root.isDirectory() && !root.mkdirs()) return Result.ERROR;

            downloadFile = new File(root, "download-" + version + ".zip");
            // Set only after downloadFile is assigned, which is the same condition under which
            // finally resets it.
            inFlight = String.valueOf(version);
            // A length mismatch throws inside downloadToFile and ends as ERROR; a matching length
            // with a different hash gives REJECTED.
            if (!downloadToFile(bUrl, downloadFile, size).equals(sha256)) {
                return Result.REJECTED;
            }

            tmpDir = new File(root, "tmp-" + version);
            // A temp dir left by an interrupted run would make mkdirs in unzipSafely return false,
            // so it is removed first.
            deleteRecursively(tmpDir);
            if (!unzipSafely(downloadFile, tmpDir)) return Result.REJECTED;

            File versionDir = new File(root, String.valueOf(version));
            deleteRecursively(versionDir);
            // After a successful rename, tmpDir no longer exists, so deleting it in finally does
            // nothing.
            if (!tmpDir.renameTo(versionDir)) return Result.ERROR;

            // Replacing an earlier staged version that was never promoted deletes that version's
            // directory, unless it has the same name.
            synchronized (LOCK) {
                String old = sp.getString(K_STAGED, "");
                sp.edit().putString(K_STAGED, String.valueOf(version))
                        .putLong(K_STAGED_VERSION, version).apply();
                if (!old.isEmpty() && !old.equals(String.valueOf(version))) {
                    deleteRecursively(new File(root, old));
                }
            }
            return Result.STAGED;
        } catch (Exception e) {
            return Result.ERROR;
        } finally {
            if (downloadFile != null) downloadFile.delete();
            if (tmpDir != null) deleteRecursively(tmpDir);
            if (downloadFile != null) inFlight = "";
        }
    }

    /**
     * Looks up a string resource by name at runtime; a missing resource or a blank value yields an
     * empty string, which disables OTA.
     */
    private static String stringResource(Context ctx, String name) {
        int id = ctx.getResources().getIdentifier(name, "string", ctx.getPackageName());
        if (id == 0) return "";
        return ctx.getString(id).trim();
    }

    private static URL httpsUrl(String url) throws IOException {
        URL u = new URL(url);
        if (!"https".equalsIgnoreCase(u.getProtocol())) {
            throw new IOException("HTTPS required");
        }
        return u;
    }

    /**
     * Opens a request with a 15 s connect timeout, a 30 s read timeout and caching off, and throws
     * unless the final response is 200.
     */
    private static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(30_000);
        conn.setInstanceFollowRedirects(true);
        conn.setUseCaches(false);
        conn.connect();
        // Redirects must not leave HTTPS.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK
                || !"https".equalsIgnoreCase(conn.getURL().getProtocol())) {
            conn.disconnect();
            throw new IOException("Unexpected response");
        }
        return conn;
    }

    /**
     * Reads the whole body into memory and throws once more than maxBytes have arrived; the check
     * runs after each chunk, so at most one 4 KiB chunk past the limit is buffered.
     */
    private static byte[] download(URL url, int maxBytes) throws IOException {
        HttpURLConnection conn = open(url);
        try (InputStream in = new BufferedInputStream(conn.getInputStream());
             ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
                if (buf.size() > maxBytes) throw new IOException("Too large");
            }
            return buf.toByteArray();
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Streams the body to target while feeding SHA-256, throws as soon as the body exceeds
     * expectedSize or if it ends short, and returns the lowercase hex digest. A partial file is
     * left for the caller's finally to delete.
     */
    private static String downloadToFile(URL url, File target, long expectedSize)
            throws Exception {
        HttpURLConnection conn = open(url);
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        long total = 0;
        try (InputStream in = new BufferedInputStream(conn.getInputStream());
             OutputStream out = new FileOutputStream(target)) {
            byte[] chunk = new byte[16 * 1024];
            int n;
            while ((n = in.read(chunk)) != -1) {
                total += n;
                if (total > expectedSize) throw new IOException("Larger than signed size");
                md.update(chunk, 0, n);
                out.write(chunk, 0, n);
            }
        } finally {
            conn.disconnect();
        }
        if (total != expectedSize) throw new IOException("Size mismatch");
        return toHex(md.digest());
    }

    /**
     * The key resource is Base64 of an X.509-encoded EC public key, and the signature must be in
     * the DER form that SHA256withECDSA verifies; malformed key or signature bytes throw, which
     * the caller turns into ERROR.
     */
    private static boolean verifySignature(String publicKeyB64, byte[] message, byte[] sig)
            throws Exception {
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(
            new X509EncodedKeySpec(Base64.decode(publicKeyB64, Base64.DEFAULT))
        );
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(message);
        return verifier.verify(sig);
    }

    // Rejects path traversal, executable payloads and oversized archives; requires a top-level index.html.
    private static boolean unzipSafely(File zip, File destDir) throws IOException {
        // destDir must not exist yet, because mkdirs returns false when it does.
        if (!destDir.mkdirs()) return false;
        // The trailing separator stops a sibling such as tmp-70 from passing the prefix test for
        // tmp-7.
        String rootPath = destDir.getCanonicalPath() + File.separator;
        long written = 0;
        boolean hasIndex = false;
        try (ZipInputStream zin = new ZipInputStream(
            new BufferedInputStream(new FileInputStream(zip)))) {
            ZipEntry entry;
            byte[] chunk = new byte[16 * 1024];
            while ((entry = zin.getNextEntry()) != null) {
                String name = entry.getName();
                File out = new File(destDir, name);
                if (!out.getCanonicalPath().startsWith(rootPath)) return false;
                // Directory entries are only created; they are neither counted nor checked for
                // extensions.
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                String lower = name.toLowerCase(Locale.ROOT);
                for (String blocked : BLOCKED_EXTENSIONS) {
                    if (lower.endsWith(blocked)) return false;
                }
                File parent = out.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) return false;
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    while ((n = zin.read(chunk)) != -1) {
                        // written accumulates across every entry, so the 400 MiB cap applies to
                        // the total, not to each file.
                        written += n;
                        if (written > MAX_UNPACKED_BYTES) return false;
                        os.write(chunk, 0, n);
                    }
                }
                // Only an entry named index.html at the archive root counts; one inside a
                // subfolder does not.
                if (lower.equals("index.html")) hasIndex = true;
            }
        }
        return hasIndex;
    }

    /**
     * Writes two lowercase hex digits per byte, so a 32-byte SHA-256 digest becomes the
     * 64-character form compared with the manifest.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Deletes depth-first and ignores failures; a null or missing path does nothing.
     */
    private static void deleteRecursively(File f) {
        if (f == null || !f.exists()) return;
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) deleteRecursively(k);
        }
        f.delete();
    }
}
