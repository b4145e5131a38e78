/*
 * Dialog button handler that starts downloading the item captured at construction, whichever
 * button index was pressed.
 */
package app.download;

import android.content.DialogInterface;

import space.welnetor.gophast.GoPhast;

public class ItemClickListener implements DialogInterface.OnClickListener {
    public final GoPhast phast;
    public final DownloadItem item;

    public ItemClickListener(GoPhast phast, DownloadItem item) {
        this.phast = phast;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        phast.startDownload(item);
    }
}
