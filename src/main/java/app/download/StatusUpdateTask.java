package app.download;

/**
 * Reads paused, completed and failed when it runs, not when it is posted, and sends them as a
 * StatusUpdate payload to the row at item.index.
 */
public class StatusUpdateTask implements Runnable {
    public final DownloadTask task;

    public StatusUpdateTask(DownloadTask owner) {
        task = owner;
    }

    @Override
    public void run() {
        task.phast.adapter.notifyItemChanged(task.item.index,
                new DownloadAdapter.StatusUpdate(task.item.paused, task.item.completed, task.item.failed));
    }
}
