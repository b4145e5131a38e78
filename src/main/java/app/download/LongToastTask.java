/*
 * Shows the message as a long toast, with phast as the context. Toasts need a thread with a
 * Looper, so post this to the main thread.
 */
package app.download;

import android.widget.Toast;

import space.welnetor.gophast.GoPhast;

public class LongToastTask implements Runnable {
    public final GoPhast phast;
    public final String msg;

    public LongToastTask(GoPhast phast, String msg) {
        this.phast = phast;
        this.msg = msg;
    }

    @Override
    public void run() {
        Toast.makeText(phast, msg, Toast.LENGTH_LONG).show();
    }
}
