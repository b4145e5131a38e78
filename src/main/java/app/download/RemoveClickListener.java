/*
 * Dialog button handler that passes removal of the captured item to phast.executor through a
 * RemoveTask, instead of removing it inside the click callback.
 */
package app.download;

import android.content.DialogInterface;

import space.welnetor.gophast.GoPhast;

public class RemoveClickListener implements DialogInterface.OnClickListener {
    public final GoPhast phast;
    public final DownloadItem item;

    public RemoveClickListener(GoPhast phast, DownloadItem item) {
        this.phast = phast;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        phast.executor.execute(new RemoveTask(this));
    }
}
