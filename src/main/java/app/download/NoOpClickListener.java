/*
 * Dialog button handler that does nothing, so pressing its button only lets the dialog dismiss.
 */
package app.download;

import android.content.DialogInterface;

import space.welnetor.gophast.GoPhast;

public class NoOpClickListener implements DialogInterface.OnClickListener {
    public NoOpClickListener(GoPhast phast) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
