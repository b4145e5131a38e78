/*
 * Runnable that pauses the captured download through phast on whatever thread or executor runs it.
 */
package app.download;

import space.welnetor.gophast.GoPhast;

public class PauseTask implements Runnable {
    public final GoPhast phast;
    public final DownloadItem item;

    public PauseTask(GoPhast phast, DownloadItem item) {
        this.phast = phast;
        this.item = item;
    }

    @Override
    public void run() {
        phast.pauseDownload(item);
    }
}
