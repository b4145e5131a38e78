/*
 * Opens a single-selection directory picker that allows creating folders. It starts at the saved
 * download directory when that path is an existing directory, and otherwise at the default
 * directory. The result comes back to the settings activity's onActivityResult with request code
 * 1995.
 */
package app.download;

import android.content.Intent;
import android.preference.Preference;

import com.nononsenseapps.filepicker.FilePickerActivity;

import java.io.File;

import space.welnetor.gophast.SettingsActivity;

public class DownloadDirClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsActivity activity;
    public DownloadDirClickListener(SettingsActivity activity) {
        this.activity = activity;
    }
    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent i = new Intent(activity, FilePickerActivity.class);
        i.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false);
        i.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, true);
        i.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_DIR);

        String startPath = "";
        String p = SettingsActivity.getSettings(activity).getDownloadDir();
        boolean canRead = false;
        // new File(null) throws NullPointerException. It is caught here, so a missing path leaves
        // canRead false and the default directory is used.
        try {
            File f = new File(p);
            canRead = f.isDirectory();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (canRead) {
            startPath = p;
        } else {
            startPath = SettingsActivity.getSettings(activity).getDefaultDownloadDir();
        }

        i.putExtra(FilePickerActivity.EXTRA_START_PATH, startPath);

        activity.startActivityForResult(i, 1995);
        // Returning false leaves the click unhandled, so the preference's default click behaviour
        // still runs.
        return false;
    }
}
