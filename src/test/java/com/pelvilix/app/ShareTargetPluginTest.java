/*
 * Tests the ShareTarget plugin with a fake provider, Videos, that supplies other apps' files.
 * Shares come from the launch intent or a new intent to the running app. Each share yields one
 * sharedVideo event listing the copied files and the refused items. The CAPCUT helpers register a
 * launcher activity in that package so the install check, launch and editInCapCut picker flow can
 * be tested with and without it.
 */
package com.pelvilix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ShareTargetPluginTest {
    private static final String CAPCUT = "com.lemon.lvoverseas";

    /** Another app's files: content://videos/[name]?type=..&declared=.., holding "bytes of [name]". */
    public static class Videos extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * The MIME type comes only from the type query parameter, so each test URI chooses its
         * own.
         */
        @Override public String getType(Uri uri) { return uri.getQueryParameter("type"); }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            String declared = uri.getQueryParameter("declared");
            // SIZE is null unless declared is present, which lets a test report a size that
            // differs from the real bytes.
            cursor.addRow(new Object[] {uri.getLastPathSegment(), declared == null ? null : Long.valueOf(declared)});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                File file = File.createTempFile("video", null);
                // The content is "bytes of " plus the last path segment, which the copy's size and
                // text are later compared with.
                Files.writeString(file.toPath(), "bytes of " + uri.getLastPathSegment());
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Test
    public void sharedVideosAtLaunchAreCopiedAndRefusedItemsReported() throws Exception {
        Robolectric.setupContentProvider(Videos.class, "videos");
        ArrayList<Uri> uris = new ArrayList<>(List.of(Uri.parse("content://videos/beach.mp4?type=video/mp4"),
            Uri.parse("content://videos/talk?type=video/webm"), Uri.parse("file:///sdcard/clip.mp4"),
            Uri.parse("content://videos/photo.png?type=image/png")));
        // The four URIs cover an accepted MP4, a WebM without an extension, a file: URI and a PNG.
        AppHost app = AppHost.start(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("video/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        // The listener is added after launch, yet it still receives the event raised by the launch
        // share.
        JSONObject event = app.next(app.listen("ShareTarget", "sharedVideo")).getJSONObject("data");
        assertEquals(2, event.getJSONArray("files").length());
        JSONObject beach = event.getJSONArray("files").getJSONObject(0);
        assertEquals("beach.mp4", beach.getString("name"));
        assertEquals("video/mp4", beach.getString("mimeType"));
        // No size is declared, so the reported size is that of the copy: 9 + 9 = 18 bytes.
        assertEquals("bytes of beach.mp4".length(), beach.getLong("size"));
        File copy = new File(beach.getString("path"));
        assertEquals(new File(app.activity().getCacheDir(), "shared-videos"), copy.getParentFile());
        assertEquals("bytes of beach.mp4", Files.readString(copy.toPath()));
        // talk has no extension, so the copy's .webm comes from its video/webm type.
        assertTrue(event.getJSONArray("files").getJSONObject(1).getString("path").endsWith(".webm"));
        // Errors come in URI order: the file: URI first, then the PNG.
        assertEquals("[\"Only videos shared from other apps can be received.\",\"That file is not a supported video.\"]",
            event.getJSONArray("errors").toString());
        // Once the share is taken, the activity's intent is expected to be a MAIN intent.
        assertEquals(Intent.ACTION_MAIN, app.activity().getIntent().getAction());
    }

    @Test
    public void shareToTheRunningAppPrunesOldCopiesAndRefusesOversizedVideos() throws Exception {
        Robolectric.setupContentProvider(Videos.class, "videos");
        AppHost app = AppHost.start(AppHost.launcher());
        String listener = app.listen("ShareTarget", "sharedVideo");
        File stale = new File(app.activity().getCacheDir(), "shared-videos/old.mp4");
        stale.getParentFile().mkdirs();
        Files.writeString(stale.toPath(), "old");
        // Backdates the stale copy by 25 hours; a new share must delete it.
        stale.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        // Declares 524,288,001 bytes, one more than 500 × 1024 × 1024, although the file holds
        // only 16 bytes, so the refusal rests on the declared size.
        app.controller.newIntent(new Intent(Intent.ACTION_SEND).setType("video/*")
            .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://videos/long.mp4?type=video/mp4&declared=524288001")));
        JSONObject event = app.next(listener).getJSONObject("data");
        assertEquals(0, event.getJSONArray("files").length());
        assertTrue(event.getJSONArray("errors").getString(0).startsWith("The video is larger than 500 MB."));
        assertFalse(stale.exists());
    }

    @Test
    public void capCutIsOpenedOnlyWhenInstalled() throws Exception {
        AppHost app = AppHost.start(AppHost.launcher());
        assertFalse(installed(app, "isCapCutInstalled"));
        // Without the package, editInCapCut also answers installed false instead of opening a
        // picker.
        assertFalse(installed(app, "openCapCut"));
        assertFalse(installed(app, "editInCapCut"));
        installCapCut(app);
        assertTrue(installed(app, "isCapCutInstalled"));
        assertTrue(installed(app, "openCapCut"));
        // openCapCut starts that package's launcher activity in a new task.
        Intent launch = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals(CAPCUT, launch.getComponent().getPackageName());
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void editInCapCutSendsThePickedVideoOrRejectsWhenDismissed() throws Exception {
        AppHost app = AppHost.start(AppHost.launcher());
        installCapCut(app);
        ShadowActivity activity = shadowOf(app.activity());
        Uri picked = Uri.parse("content://media/video/7");
        // post, not call, because the reply only comes after the picker returns a result.
        String edit = app.post("ShareTarget", "editInCapCut", "{}");
        Intent picker = awaitPicker(app);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("video/*", picker.getType());
        // Delivers the picked URI as the picker's result, which lets the plugin answer and send
        // the share.
        activity.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(app.next(edit).getJSONObject("data").getBoolean("installed"));
        Intent sent = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(CAPCUT, sent.getPackage());
        assertEquals(picked, sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        // The URI goes both as EXTRA_STREAM and as ClipData, with a read grant.
        assertEquals(picked, sent.getClipData().getItemAt(0).getUri());
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        String dismissed = app.post("ShareTarget", "editInCapCut", "{}");
        activity.receiveResult(awaitPicker(app), Activity.RESULT_CANCELED, null);
        // A cancelled picker turns the pending call into an error with the message cancelled.
        assertEquals("cancelled", AppHost.error(app.next(dismissed)));
    }

    private static Intent awaitPicker(AppHost app) throws Exception {
        // peek does not consume, so the following get still returns the picker intent.
        AppHost.await(() -> shadowOf(app.activity()).peekNextStartedActivity() != null);
        return shadowOf(app.activity()).getNextStartedActivity();
    }

    /**
     * Adds a MAIN/LAUNCHER activity for the CAPCUT package to the shadow package manager, which
     * makes the package count as installed and launchable.
     */
    private static void installCapCut(AppHost app) {
        ComponentName main = new ComponentName(CAPCUT, CAPCUT + ".MainActivity");
        var packages = shadowOf(app.activity().getPackageManager());
        packages.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, filter);
    }

    private static boolean installed(AppHost app, String method) throws Exception {
        return app.call("ShareTarget", method, "{}").getJSONObject("data").getBoolean("installed");
    }
}
