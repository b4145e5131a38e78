/*
 * Runnable that resumes the captured download through phast on whatever thread or executor runs
 * it.
 */
package app.download;

import space.welnetor.gophast.GoPhast;

public class ResumeTask implements Runnable {
    public final GoPhast phast;
    public final DownloadItem item;

    public ResumeTask(GoPhast phast, DownloadItem item) {
        this.phast = phast;
        this.item = item;
    }

    @Override
    public void run() {
        phast.resumeDownload(item);
    }
}
