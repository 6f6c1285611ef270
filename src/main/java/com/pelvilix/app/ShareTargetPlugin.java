/*
 * Share intents arrive either at load or through handleOnNewIntent, and both routes go to
 * handleIntent. handleIntent collects the content URIs and consumes the intent. A background
 * thread then prunes old copies, copies each stream into a cache subdirectory under a size limit,
 * and emits one sharedVideo event with files and errors arrays. Three bridge calls check for,
 * launch, or send a picked video to the app named by CAPCUT_PACKAGE, using the same launch-intent
 * lookup.
 */
package com.pelvilix.app;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Receives videos shared from other apps into Vynzo.
 *
 * Each shared video is copied into the app's own cache off the UI thread,
 * and only a plain-object file descriptor is sent to the web app through
 * the "sharedVideo" event.
 */
@CapacitorPlugin(name = "ShareTarget")
public class ShareTargetPlugin extends Plugin {
    private static final String SHARE_DIR = "shared-videos";
    /**
     * 500 MiB, which is 524288000 bytes. It is checked against both the provider's declared size
     * and the bytes actually copied.
     */
    private static final long MAX_BYTES = 500L * 1024 * 1024;
    /**
     * 24 hours in milliseconds; older copies are deleted at the start of each share batch.
     */
    private static final long STALE_MS = 24L * 60 * 60 * 1000;
    private static final String CAPCUT_PACKAGE = "com.lemon.lvoverseas";

    @Override
    public void load() {
        // The activity that was just launched by the shared-to intent
        // receives it via getIntent() at load time; later shares to an
        // already-running task arrive through handleOnNewIntent().
        handleIntent(getActivity().getIntent());
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) return;

        ArrayList<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND.equals(action)) {
            // A single SEND carries one Uri, and a missing stream leaves the list empty.
            Uri one = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (one != null) uris.add(one);
        } else {
            // Entries that are not Uri objects are skipped and do not fail the batch.
            ArrayList<Parcelable> many = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (many != null) {
                for (Parcelable p : many) {
                    if (p instanceof Uri) uris.add((Uri) p);
                }
            }
        }
        // One intent type covers every URI and is used only where the provider reports no type.
        String type = intent.getType();
        // Consume it, so the same share is not handled again.
        getActivity().setIntent(new Intent(Intent.ACTION_MAIN));
        // The intent is already replaced at this point, so a share with no streams is dropped
        // quietly and no event is sent.
        if (uris.isEmpty()) return;

        // Each share gets its own thread. A failing URI adds its message to errors without
        // stopping the rest. Passing true to notifyListeners keeps the event for a listener that
        // registers later.
        new Thread(() -> {
            JSArray files = new JSArray();
            JSArray errors = new JSArray();
            // Pruning before copying keeps the directory from growing across shares and never
            // removes the copies about to be made.
            cleanStaleFiles();
            for (Uri uri : uris) {
                try {
                    files.put(copyToCache(uri, type));
                } catch (Exception e) {
                    errors.put(e.getMessage() != null ? e.getMessage()
                        : "Could not receive the shared video.");
                }
            }
            JSObject detail = new JSObject();
            detail.put("files", files);
            detail.put("errors", errors);
            notifyListeners("sharedVideo", detail, true);
        }, "vynzo-share-target").start();
    }

    /**
     * Copies a shared video into this app's cache directory and describes
     * the copy. Runs off the UI thread (never touches the WebView bridge).
     */
    private JSObject copyToCache(Uri uri, String fallbackType) throws Exception {
        // File and other schemes are refused before anything is read.
        if (!"content".equals(uri.getScheme())) {
            throw new Exception("Only videos shared from other apps can be received.");
        }
        ContentResolver resolver = getContext().getContentResolver();
        // The provider's type wins; the intent's type is consulted only when the provider returns
        // null.
        String mimeType = resolver.getType(uri);
        if (mimeType == null) mimeType = fallbackType;
        if (mimeType == null || !mimeType.startsWith("video/")) {
            throw new Exception("That file is not a supported video.");
        }

        // These defaults stay when the provider has no row or returns null columns; a size of -1
        // means unknown and skips the early limit check.
        String name = "shared-video";
        long declaredSize = -1;
        try (Cursor cursor = resolver.query(
            uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null
        )) {
            if (cursor != null && cursor.moveToFirst()) {
                if (!cursor.isNull(0)) name = cursor.getString(0);
                if (!cursor.isNull(1)) declaredSize = cursor.getLong(1);
            }
        }
        if (declaredSize > MAX_BYTES) {
            throw new Exception("The video is larger than 500 MB. Export it at a lower quality and share it again.");
        }

        // The stored name is a random UUID, so the provider's display name never becomes part of a
        // path; mp4 is used when no extension is known for the type.
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        File directory = new File(getContext().getCacheDir(), SHARE_DIR);
        // A failed mkdirs matters only if the directory is still absent.
        if (!directory.exists() && !directory.mkdirs()) {
            throw new Exception("Could not prepare storage for the video.");
        }
        File destination = new File(directory, UUID.randomUUID() + "." + (extension != null ? extension : "mp4"));

        long copied = 0;
        // The destination file is created before the null check, so a null stream still reaches
        // the catch that deletes it.
        try (InputStream in = resolver.openInputStream(uri);
             OutputStream out = new FileOutputStream(destination)) {
            if (in == null) throw new Exception("Could not read the shared video.");
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Example: a 600 MB stream with no declared size fails at the chunk that pushes
                // copied past 524288000, before that chunk is written.
                copied += read;
                // The declared size can be missing or wrong, so the copied
                // byte count is checked against the limit too.
                if (copied > MAX_BYTES) {
                    throw new Exception("The video is larger than 500 MB. Export it at a lower quality and share it again.");
                }
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            // A partial copy must never survive the failure.
            destination.delete();
            // The same exception is rethrown so its message reaches the errors array.
            throw e;
        }

        JSObject file = new JSObject();
        file.put("path", destination.getAbsolutePath());
        file.put("name", name);
        file.put("mimeType", mimeType);
        // Size reports the bytes actually copied, not the provider's declared value.
        file.put("size", copied);
        return file;
    }

    private void cleanStaleFiles() {
        File directory = new File(getContext().getCacheDir(), SHARE_DIR);
        File[] files = directory.listFiles();
        // A missing directory gives null here, so there is nothing to prune.
        if (files == null) return;
        long cutoff = System.currentTimeMillis() - STALE_MS;
        for (File file : files) {
            // Files whose modification time is before the cutoff are removed, and failed deletes
            // are ignored.
            if (file.lastModified() < cutoff) file.delete();
        }
    }

    private boolean capCutInstalled() {
        // A package with no launcher activity also yields null, so it counts as not installed.
        return getContext().getPackageManager().getLaunchIntentForPackage(CAPCUT_PACKAGE) != null;
    }

    @PluginMethod
    public void isCapCutInstalled(PluginCall call) {
        JSObject result = new JSObject();
        result.put("installed", capCutInstalled());
        call.resolve(result);
    }

    /**
     * Launches CapCut if it is installed.
     */
    @PluginMethod
    public void openCapCut(PluginCall call) {
        Intent launch = getContext().getPackageManager().getLaunchIntentForPackage(CAPCUT_PACKAGE);
        JSObject result = new JSObject();
        if (launch == null) {
            result.put("installed", false);
            call.resolve(result);
            return;
        }
        // NEW_TASK starts the other app in its own task instead of on top of this activity.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(launch);
        result.put("installed", true);
        call.resolve(result);
    }

    /**
     * The direct-to-CapCut edit flow: picks a video here, then hands it
     * straight to CapCut's share target instead of a chooser. Rejects with
     * "cancelled" if the picker is dismissed.
     */
    @PluginMethod
    public void editInCapCut(PluginCall call) {
        // When the app is absent, the call resolves with installed false rather than rejecting,
        // the same as openCapCut.
        if (!capCutInstalled()) {
            JSObject result = new JSObject();
            result.put("installed", false);
            call.resolve(result);
            return;
        }
        Intent picker = new Intent(Intent.ACTION_GET_CONTENT);
        picker.setType("video/*");
        picker.addCategory(Intent.CATEGORY_OPENABLE);
        // Capacitor keeps the call and hands it with the result to the method whose name matches
        // this string.
        startActivityForResult(call, picker, "pickedForCapCut");
    }

    @ActivityCallback
    private void pickedForCapCut(PluginCall call, ActivityResult result) {
        // Without a saved call there is nothing to settle, so the result is dropped.
        if (call == null) return;
        Intent data = result.getData();
        Uri uri = data != null ? data.getData() : null;
        // Both a missing result intent and a missing URI count as a dismissed picker.
        if (uri == null) {
            call.reject("cancelled");
            return;
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("video/*");
        share.setPackage(CAPCUT_PACKAGE);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        // The ClipData together with FLAG_GRANT_READ_URI_PERMISSION passes this app's read access
        // to the picked URI on to the receiving app.
        share.setClipData(ClipData.newRawUri("video", uri));
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getActivity().startActivity(share);
            JSObject resolved = new JSObject();
            resolved.put("installed", true);
            call.resolve(resolved);
        } catch (Exception e) {
            // Any failure to start the activity, such as no matching SEND handler in that package,
            // rejects with a generic message.
            call.reject("Could not open CapCut.");
        }
    }
}
