/*
 * Sends lastDownloaded as read when this runs, not when it was posted, as a ProgressUpdate payload
 * for the row at item.index.
 */
package app.download;

public class ProgressUpdateTask implements Runnable {
    public final DownloadTask task;
    public ProgressUpdateTask(DownloadTask owner) {
        task = owner;
    }
    @Override
    public void run() {
        task.phast.adapter.notifyItemChanged(task.item.index,
                new DownloadAdapter.ProgressUpdate(task.lastDownloaded));
    }
}
