/*
 * Tests the long-press row menu and row taps. They cover pause and resume, resuming from an
 * earlier side file, open-when-complete and opening files, deleting with confirmation, and a
 * delete that fails. The download is held halfway by the server's gate through addHalted, so each
 * action meets a download that is still running. The sleeps give the core real time to write its
 * state before the UI is checked.
 */
package space.welnetor.gophast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.download.DownloadAdapter;

import java.io.File;
import java.nio.file.Files;

import manager.Manager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RowMenuTest extends AppTest {
    File file(String name) {
        return new File(phast().getDownloadDir(), name);
    }

    @Test
    public void pauseAndResumeFromTheRowMenu() throws Exception {
        serve(100000, true);
        launch(null);
        addHalted("data.bin");
        pause(0);
        // Gives the core real time to record the stopped state before the looper posts the row's
        // update.
        Thread.sleep(600);
        idle(10);
        assertEquals(activity.getString(R.string.paused), row(0).statusView.getText().toString());
        assertTrue(file("data.bin.gophast").exists());
        int[] halfway = row(0).progressBar.bounds;
        // Two boundaries mean a filled run from 0 to halfway[0], followed by an empty run to the
        // end.
        assertEquals(2, halfway.length);
        assertTrue(halfway[0] > 0 && halfway[0] < 10000);
        // Opening the gate after the pause must not move the progress, because the paused download
        // no longer reads from that connection.
        server.gate.countDown();
        Thread.sleep(600);
        idle(10);
        assertArrayEquals(halfway, row(0).progressBar.bounds);

        // Resuming sends a new request. The gate only holds responses that start at byte 0, so
        // this one is not held.
        choose(0, R.string.resume);
        waitCompleted(0);
        assertArrayEquals(server.body, Files.readAllBytes(file("data.bin").toPath()));
        assertFalse(file("data.bin.gophast").exists());
        // The last request is a closed range that starts past 0, so only the missing part was
        // fetched.
        assertTrue(server.ranges.get(server.ranges.size() - 1).matches("bytes=[1-9][0-9]*-[0-9]+"));
    }

    @Test
    public void sideFileOfAnEarlierPauseIsResumedFrom() throws Exception {
        serve(100000, true);
        launch(null);
        addHalted("data.bin");
        pause(0);
        // Cleared, so the second download's requests are not held.
        server.gate = null;

        // Added again, the link needs no overwrite prompt: the side file tells it is unfinished.
        addFromDialog(server.url("data.bin"));
        // The link is added as a new row at index 1.
        waitCompleted(1);
        assertArrayEquals(server.body, Files.readAllBytes(file("data.bin").toPath()));
        assertTrue(server.ranges.get(server.ranges.size() - 1).matches("bytes=[1-9][0-9]*-[0-9]+"));
    }

    @Test
    public void openWhenCompleteIsToggledByTapAndMenuAndOpensTheFile() throws Exception {
        serve(1000, true);
        launch(null);
        addHalted("notes.txt");
        // A tap turns open-when-complete on, and the toast names the file.
        row(0).itemView.performClick();
        idle(10);
        assertEquals(String.format(activity.getString(R.string.openingWhenComplete), "notes.txt"), ShadowToast.getTextOfLatestToast());
        choose(0, R.string.dontOpen);
        idle(10);
        assertFalse(item(0).opening);
        assertEquals(String.format(activity.getString(R.string.notOpeningWhenComplete), "notes.txt"), ShadowToast.getTextOfLatestToast());
        // The menu turned the option off; this second tap turns it on again, so the file is opened
        // on completion.
        row(0).itemView.performClick();

        server.gate.countDown();
        waitCompleted(0);
        Intent opened = shadowOf(phast()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.fromFile(file("notes.txt")), opened.getData());
        // The type comes from the .txt name.
        assertEquals("text/plain", opened.getType());

        // On a completed row, a tap opens the file at once and Open with wraps the same Uri in a
        // chooser.
        row(0).itemView.performClick();
        assertEquals(opened.getData(), shadowOf(activity).getNextStartedActivity().getData());
        choose(0, R.string.openWith);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(opened.getData(), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
    }

    @Test
    public void deleteAfterConfirmationRemovesRowCoreDownloadEntryAndFiles() throws Exception {
        DownloadManager downloadManager = (DownloadManager) phast().getSystemService(Context.DOWNLOAD_SERVICE);
        // The host numbers its entries from 0, where a device starts at 1 (the app skips id 0).
        downloadManager.addCompletedDownload("other", "other", false, "text/plain", "/other", 1, false);
        serve(1000, true);
        launch(null);
        addFromDialog(server.url("done.bin"));
        waitCompleted(0);
        long entry = item(0).downloadId;
        assertTrue(shadowOf(downloadManager).getCompletedDownload(entry) != null);
        addHalted("half.bin");
        pause(1);
        long halfId = item(1).id;

        choose(1, R.string.delete);
        // Declining the confirmation leaves both rows.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(2, phast().downloads.size());
        choose(1, R.string.delete);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting the paused row removes the partial file, its side file and the core's record,
        // so getName on the old id throws.
        waitFor("row removed", () -> phast().downloads.size() == 1);
        assertFalse(file("half.bin").exists());
        assertFalse(file("half.bin.gophast").exists());
        try {
            Manager.getName(halfId);
            fail("the core still knows the download");
        } catch (Exception expected) {
        }

        // The holder is kept so the later taps reach the row that is being removed.
        DownloadAdapter.ViewHolder going = row(0);
        choose(0, R.string.delete);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // Deletion happens off the looper, so this waits in real time until the file is gone.
        while (file("done.bin").exists()) {
            Thread.sleep(10);
        }
        // A tap or long tap on the row while it goes away does nothing.
        going.itemView.performClick();
        going.itemView.performLongClick();
        waitFor("row removed", () -> phast().downloads.isEmpty());
        // Deleting the completed row also removed its entry from the system DownloadManager, as
        // the shadow recorded.
        assertTrue(RecordingDownloadManager.removed.contains(entry));
    }

    @Test
    public void fileThatCannotBeDeletedGivesTheToast() throws Exception {
        serve(1000, true);
        launch(null);
        addFromDialog(server.url("data.bin"));
        waitCompleted(0);
        // Puts a directory where the file was, under the same name. The app's delete then fails on
        // it and reports this in the toast.
        assertTrue(file("data.bin").delete() && file("data.bin").mkdir());

        choose(0, R.string.delete);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("row removed", () -> phast().downloads.isEmpty());
        assertEquals(String.format(activity.getString(R.string.failedToDelete), "data.bin"), ShadowToast.getTextOfLatestToast());
    }
}
