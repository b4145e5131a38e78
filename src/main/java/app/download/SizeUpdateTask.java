/*
 * Refreshes only the size view of the task's row, sending the item's current size as a SizeUpdate
 * payload.
 */
package app.download;

public class SizeUpdateTask implements Runnable {
    public final DownloadTask task;
    public SizeUpdateTask(DownloadTask owner) {
        task = owner;
    }

    @Override
    public void run() {
        task.phast.adapter.notifyItemChanged(task.item.index,
                new DownloadAdapter.SizeUpdate(task.item.size));
    }
}
