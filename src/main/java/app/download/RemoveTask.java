/*
 * Calls removeDownload for the item held by the listener that created this task.
 */
package app.download;

public class RemoveTask implements Runnable {
    public final RemoveClickListener listener;

    public RemoveTask(RemoveClickListener owner) {
        this.listener = owner;
    }

    @Override
    public void run() {
        listener.phast.removeDownload(listener.item);
    }
}
