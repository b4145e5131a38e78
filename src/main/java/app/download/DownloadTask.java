package app.download;

import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import java.util.Arrays;

import manager.Manager;
import manager.NewDownloadInfo;

import space.welnetor.gophast.GoPhast;

/**
 * Runs one download on a worker thread: it starts the download, polls progress, posts UI updates
 * through recyclerView and registers the finished file.
 */
public class DownloadTask implements Runnable {
    public DownloadItem item;
    public GoPhast phast;
    public RecyclerView recyclerView;

    public Runnable sizeUpdater = new SizeUpdateTask(this);
    public Runnable progressUpdater = new ProgressUpdateTask(this);
    public Runnable statusUpdater = new StatusUpdateTask(this);

    public boolean wasPaused;

    public byte [] lastDownloaded;

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        try {
            Log.d("gophast", "Initiating download " + item.url);

            NewDownloadInfo dlInfo = new NewDownloadInfo();
            // name is replaced below with the name the manager reports.
            dlInfo.setURL(item.url);
            dlInfo.setPostData(/* POST data here */ new byte[0]);

            phast.beginDownload(item, dlInfo);
            item.name = Manager.getName(item.id);
            item.size = Manager.getSize(item.id);
            Log.d("gophast", "Started download " + item.name);

            // A negative size ends the task without polling or registering the file.
            if (item.size < 0) {
                Log.d("gophast", "size < 0");
                phast.releaseWakeLock(item.id);
                return;
            }
            else {
                recyclerView.post(sizeUpdater);
                // The download counts as finished only when the progress bytes equal "10000"
                // exactly.
                byte[] completeProgress = "10000".getBytes();
                // A first reading with exactly these bytes is treated as unchanged.
                byte[] previousDownloaded = "0,10000".getBytes();

                // Poll every 25 ms while active and every 500 ms while paused.
                int sleep = 25;

                while (true) {
                    lastDownloaded = Manager.getVerboseDownloaded(item.id);
                    // Failure and pause changes are checked only when progress is unchanged.
                    if (Arrays.equals(previousDownloaded, lastDownloaded)) {
                        // A status of -7 marks the download as failed
                        if (item.status == -7) {
                            item.failed = true;
                            recyclerView.post(statusUpdater);
                            phast.releaseWakeLock(item.id);
                            return;
                        }

                        // If it was active, and now is paused, update status and sleep longer
                        if (!wasPaused && item.paused) {
                            wasPaused = true;
                            recyclerView.post(statusUpdater);
                            sleep = 500;
                        }
                        // If it was paused, and now isn't, update status
                        else if (wasPaused && !item.paused) {
                            wasPaused = false;
                            recyclerView.post(statusUpdater);
                            sleep = 25;
                        }
                    }
                    else { // We got updated downloaded
                        // The runnable reads lastDownloaded when it runs, which may already be a
                        // later reading.
                        recyclerView.post(progressUpdater);
                        item.downloaded = lastDownloaded;
                        previousDownloaded = lastDownloaded;

                        // If the item is done downloading, set the status to complete
                        if (Arrays.equals(lastDownloaded, completeProgress)) {
                            item.paused = false;
                            item.completed = true;
                            recyclerView.post(statusUpdater);
                            // Open it if it was marked to be opened when complete
                            if (item.opening) {
                                item.opening = false;
                                phast.openFile(item, /* fallback */ false, phast);
                            }
                            break;
                        }

                        // If it was paused, and now isn't, update status
                        if (wasPaused && !item.paused) {
                            wasPaused = false;
                            recyclerView.post(statusUpdater);
                        }
                        sleep = 25;
                    }
                    try {
                        Thread.sleep(sleep);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interrupt leaves the loop but still waits below for the manager's
                        // final status.
                        break;
                    }

                }

                item.status = Manager.waitDownload(item.id);
                // Only a positive final status registers the file with DownloadManager. item.uri
                // must be non-null by then, or getPath throws.
                if (item.status > 0) {
                    // The overload taking the referring URIs is only available from Nougat
                    long downloadId;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        downloadId = phast.downloadManager.addCompletedDownload(item.name, item.url, true, item.getMimeType(), item.uri.getPath(), item.size, true, Uri.parse(item.url), null);
                    else
                        downloadId = phast.downloadManager.addCompletedDownload(item.name, item.url, true, item.getMimeType(), item.uri.getPath(), item.size, true);
                    item.downloadId = downloadId;
                    item.downloaded = completeProgress;
                }
                else {
                    Log.d("gophast", "Status <= 0 " + item.status);
                    // Any other final status clears the progress.
                    item.downloaded = new byte[0];
                }
            }
        } catch (Exception e) {
            Log.d("gophast", "Failed to download " + item.url);
            phast.showToast(e.getMessage());
            e.printStackTrace();
        }
        // Reached after success, failure and caught exceptions. The early returns release the
        // wake lock themselves.
        if (item != null && item.id > 0) phast.releaseWakeLock(item.id);
    }
}
