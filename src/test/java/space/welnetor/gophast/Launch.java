/*
 * Runs the app by hand rather than checking it: given the system property url, it opens the link
 * through the launcher activity, grants storage, waits until every row has completed or failed,
 * and prints each row's name, status, size and URL with the saved file's path and length. It uses
 * AppTest's looper idling and row lookup, and its @After removes the downloads once printing is
 * done.
 */
package space.welnetor.gophast;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import app.download.DownloadAdapter;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start: mvn -q test -Dtest=Launch -Durl=URL hands URL to the launcher activity as a browser
 * does, grants the storage permission when asked, and prints the list once every row has ended.
 */
public class Launch extends AppTest {
    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Intent intent = phast().getPackageManager().getLaunchIntentForPackage(phast().getPackageName());
        intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(System.getProperty("url")));
        // The activity class comes from the package's launch intent, so the run goes through
        // whichever activity the manifest marks as the launcher.
        Class<MainActivity> launcher = (Class<MainActivity>) Class.forName(intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(launcher, intent).setup().get();
        shadowOf(phast()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Answers the permission request as a user granting it would, which makes the activity add
        // the link.
        activity.onRequestPermissionsResult(1337, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});

        // The 600000 ms limit is ten minutes of real time. allMatch holds at once on an empty
        // list, so the loop ends immediately if no row was added.
        long end = System.currentTimeMillis() + 600000;
        while (System.currentTimeMillis() < end && !phast().downloads.stream()
                .allMatch(item -> (item.completed || item.failed) && !phast().wakeLocker.locks.contains(item.id))) {
            idle(20);
            Thread.sleep(10);
        }
        idle(1000);
        for (int i = 0; i < phast().downloads.size(); i++) {
            DownloadAdapter.ViewHolder row = row(i);
            System.out.println(row.nameView.getText() + " | " + row.statusView.getText() + " | " + row.sizeView.getText() + " | " + row.urlView.getText());
            // The file's path is read from the row's uri, because the file lives in the download
            // directory that was in force when the download was added.
            File file = new File(phast().downloads.get(i).uri.getPath());
            System.out.println(file.getPath() + " " + file.length() + " bytes");
        }
    }
}
