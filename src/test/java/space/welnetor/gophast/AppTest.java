/*
 * Base class for the Robolectric tests that drive the real activities against a local TestServer.
 * serve and launch fill the shared server and activity fields, and the row, dialog and menu
 * helpers read those fields, so serve comes before any url() use and launch comes before any row
 * or dialog helper. The waiting helpers idle the paused main looper while sleeping in real time,
 * so the core's threads and the server's threads keep running. After each test, stopDownloads
 * stops the server and removes every download from the core.
 */
package space.welnetor.gophast;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;

import app.download.DownloadAdapter;
import app.download.DownloadItem;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import manager.Manager;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

/** Drives the app as a user does, against a TestServer on this machine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.RecordingDownloadManager.class)
public abstract class AppTest {
    /** The host's DownloadManager keeps completed entries on remove: this one records the ids. */
    @Implements(DownloadManager.class)
    public static class RecordingDownloadManager extends ShadowDownloadManager {
        /**
         * Static, so it collects removed ids across the whole run. Tests check it with contains
         * rather than by size.
         */
        public static final List<Long> removed = new CopyOnWriteArrayList<>();

        @Implementation
        protected int remove(long... ids) {
            for (long id : ids) {
                removed.add(id);
            }
            // Passes the call on, so the shadow still forgets the entries and returns its own
            // count.
            return super.remove(ids);
        }
    }


    public TestServer server;
    public MainActivity activity;

    public GoPhast phast() {
        return (GoPhast) RuntimeEnvironment.getApplication();
    }

    public TestServer serve(int size, boolean honourRanges) throws Exception {
        return server = new TestServer(size, honourRanges);
    }

    /** Starts MainActivity with the storage permission granted. */
    public MainActivity launch(Intent intent) {
        // The permission is granted before setup, because the activity checks the permission while
        // it is being created. Without the grant it asks for the permission instead, as
        // DownloadTest shows.
        shadowOf(phast()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @After
    public void stopDownloads() {
        if (server != null) {
            // Stopping the server first opens any gate, so handlers that are blocked halfway can
            // return.
            server.stop();
        }
        for (DownloadItem item : phast().downloads) {
            try {
                // A row deleted during a test is already unknown to the core, and this call then
                // throws, so failures are swallowed.
                Manager.removeDownload(item.id);
            } catch (Exception ignored) {
            }
        }
    }

    public static void idle(long millis) {
        // Advances the main looper's virtual clock by millis and runs the tasks that fall due,
        // such as posted UI updates and animation frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until done holds, then lets the fades end. */
    public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // The 20-second limit is measured in real time, because the downloads run on real threads
        // and not on the looper's clock.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle(20);
            // Each pass moves the looper 20 ms ahead and then sleeps 10 ms in real time, so
            // background work can post its results.
            Thread.sleep(10);
        }
        idle(1000);
    }

    public DownloadItem item(int index) {
        return phast().downloads.get(index);
    }

    public DownloadAdapter.ViewHolder row(int index) {
        RecyclerView list = activity.findViewById(R.id.lstDownloads);
        return (DownloadAdapter.ViewHolder) list.findViewHolderForAdapterPosition(index);
    }

    public void waitCompleted(int index) throws InterruptedException {
        // The task has ended once it released its wake lock.
        waitFor("download " + index, () -> phast().downloads.size() > index && item(index).completed
                && !phast().wakeLocker.locks.contains(item(index).id));
    }

    /** Adds a download that the gated server stops halfway, and waits for its first bytes. */
    public void addHalted(String name) throws InterruptedException {
        // Must be set before the request goes out, because the server takes the gate when a
        // response starts.
        server.gate = new java.util.concurrent.CountDownLatch(1);
        addFromDialog(server.url(name));
        // The new download is taken to be the last row.
        int index = phast().downloads.size() - 1;
        // Waits until the core's run text no longer starts with the digit 0, that is, until some
        // bytes have arrived.
        waitFor("first bytes", () -> item(index).downloaded != null && item(index).downloaded[0] != '0');
    }

    /** Pauses a row from its menu and waits until the core has stopped it. */
    public void pause(int index) throws InterruptedException {
        choose(index, R.string.pause);
        // A paused flag alone is not enough; the wait also needs the download's wake lock to be
        // released, which shows that the core's task has stopped.
        waitFor("pause", () -> item(index).paused && !phast().wakeLocker.locks.contains(item(index).id));
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses the add button and enters url in the add dialog. */
    public void addFromDialog(String url) {
        RecyclerView list = activity.findViewById(R.id.lstDownloads);
        ((ViewGroup) list.getParent()).getChildAt(1).performClick();
        EditText text = dialog().findViewById(R.id.addDownloadURL);
        text.setText(url);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the work that the dialog's OK button posted run on the looper.
        idle(20);
    }

    /** Long-presses a row and picks the menu entry with the given text. */
    public void choose(int index, int option) {
        row(index).itemView.performLongClick();
        ListAdapter entries = dialog().getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // Menu entries are matched by their displayed text, so a renamed string or a changed
            // locale must still match the resource.
            if (entries.getItem(i).toString().equals(activity.getString(option))) {
                // The click goes to the latest dialog's list; the view argument is null because
                // the listener uses only the position.
                dialog().getListView().performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu entry " + activity.getString(option));
    }
}
