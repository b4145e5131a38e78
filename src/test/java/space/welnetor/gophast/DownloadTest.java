/*
 * End-to-end tests for adding downloads. They cover the add dialog, links from other apps with the
 * storage permission flow, toasts for bad URLs and failed connections, the overwrite prompt and
 * the wake lock. Each test serves a generated body, drives the UI through AppTest's helpers and
 * waits for the core to finish before checking the file, the row and the system DownloadManager.
 */
package space.welnetor.gophast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import app.download.DownloadAdapter;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends AppTest {
    @Test
    public void addDialogDownloadsTheFileAndTheRowShowsItCompleted() throws Exception {
        serve(200000, true);
        launch(null);
        assertTrue(activity.getSupportActionBar().isShowing());

        addFromDialog(server.url("data.bin"));
        waitCompleted(0);

        File file = new File(phast().getDownloadDir(), "data.bin");
        // A byte-for-byte comparison catches any misplaced or missing range.
        assertArrayEquals(server.body, Files.readAllBytes(file.toPath()));
        // The core identifies itself with this User-Agent.
        assertTrue(server.agents.get(0).contains("gophast-android/1.0"));
        // The core's metadata requests ask for ranges; under the 10 MiB split size the file comes in one.
        assertEquals(List.of("bytes=0-", "bytes=0-", ""), server.ranges);
        DownloadAdapter.ViewHolder row = row(0);
        assertEquals("data.bin", row.nameView.getText().toString());
        assertEquals(server.url("data.bin"), row.urlView.getText().toString());
        assertEquals(activity.getString(R.string.completed), row.statusView.getText().toString());
        assertEquals(View.VISIBLE, row.statusView.getVisibility());
        assertEquals(View.VISIBLE, row.sizeView.getVisibility());
        // A single boundary of 10000 means one filled run across the whole file.
        assertArrayEquals(new int[] {10000}, row.progressBar.bounds);
        DownloadManager dm = (DownloadManager) phast().getSystemService(Context.DOWNLOAD_SERVICE);
        // On completion the file is registered with the system DownloadManager under the row's
        // downloadId.
        assertEquals(file.getAbsolutePath(), shadowOf(dm).getCompletedDownload(item(0).downloadId).getPath());
    }

    @Test
    public void invalidUrlsGiveTheToastAndAddNothing() {
        launch(null);
        // Both a blank entry and a non-HTTP scheme are refused with the same toast.
        for (String url : new String[] {"  ", "ftp://example.org/file"}) {
            addFromDialog(url);
            assertEquals(activity.getString(R.string.invalidURL), ShadowToast.getTextOfLatestToast());
        }
        assertTrue(phast().downloads.isEmpty());
    }

    @Test
    public void unreachableServerAndHttpErrorShowTheirMessage() throws Exception {
        serve(10, true);
        launch(null);
        // Nothing listens on this loopback port, so the core reports that the connection was
        // refused and no row is added.
        addFromDialog("http://127.0.0.1:1/data.bin");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("connection refused"));
        // TestServer answers any path under /missing with 404.
        addFromDialog(server.url("missing.bin"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("404"));
        assertTrue(phast().downloads.isEmpty());
    }

    @Test
    public void linkFromAnotherAppIsAddedOnceStorageIsGranted() throws Exception {
        serve(1000, true);
        // Built without granting storage, the activity asks for the permission with request code
        // 1337 and holds the link until the answer comes.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, view(server.url("first.bin"))).setup();
        activity = controller.get();
        assertEquals(1337, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(phast().downloads.isEmpty());

        shadowOf(phast()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting through the permission callback is what makes the activity add the held link.
        activity.onRequestPermissionsResult(1337, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        waitCompleted(0);
        // A link delivered to the running activity is added as a second row.
        activity.onNewIntent(view(server.url("second.bin")));
        waitCompleted(1);
        assertEquals("second.bin", row(1).nameView.getText().toString());
        assertTrue(new File(phast().getDownloadDir(), "first.bin").isFile());

        // Recreated, as on rotation, the activity doesn't handle its link again.
        controller.recreate();
        idle(100);
        assertEquals(2, phast().downloads.size());
        // No dialog was shown at all, so the link was not offered again.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void deniedStoragePermissionShowsTheToastAndFinishes() {
        // The permission is never granted here, so the activity is left waiting for the answer.
        activity = Robolectric.buildActivity(MainActivity.class, view("http://127.0.0.1:1/a.bin")).setup().get();
        activity.onRequestPermissionsResult(1337, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        idle(10);
        assertEquals(activity.getString(R.string.storagePermissionDenied), ShadowToast.getTextOfLatestToast());
        // After the refusal, the activity finishes without adding the link.
        assertTrue(activity.isFinishing());
        assertTrue(phast().downloads.isEmpty());
    }

    static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void existingFileBringsTheOverwritePrompt() throws Exception {
        serve(1000, true);
        launch(null);
        File file = new File(phast().getDownloadDir(), "data.bin");
        // The download directory may not exist yet, so it is created before the old file is
        // written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "old".getBytes());

        addFromDialog(server.url("data.bin"));
        TextView message = dialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.promptFileExists), message.getText().toString());
        // Declining keeps the old file and adds no row.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertTrue(phast().downloads.isEmpty());
        assertArrayEquals("old".getBytes(), Files.readAllBytes(file.toPath()));

        addFromDialog(server.url("data.bin"));
        // Accepting downloads the file again and replaces the old bytes.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitCompleted(0);
        assertArrayEquals(server.body, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void wakeLockIsHeldWhileADownloadRuns() throws Exception {
        serve(100000, true);
        launch(null);
        // The gate keeps the download running halfway, so the screen-off lock can be seen while it
        // is held.
        addHalted("data.bin");
        assertTrue(phast().wakeLocker.screenOffLock.isHeld());
        server.gate.countDown();
        waitCompleted(0);
        // The lock is released once the last running task has ended.
        assertFalse(phast().wakeLocker.screenOffLock.isHeld());
    }
}
