/*
 * Shows the preference screen and keeps each summary in line with its stored value. One
 * DownloadDirChangeListener serves the download directory, the minimum split size and the maximum
 * connections. The directory entry starts a file picker through DownloadDirClickListener. The
 * picker's result comes back in onActivityResult, where the path is stored and the same listener
 * refreshes the summary. onCreate must run first, because it creates changeListener.
 */
package space.welnetor.gophast;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.nononsenseapps.filepicker.Utils;

import app.download.DownloadDirChangeListener;
import app.download.DownloadDirClickListener;

public class SettingsActivity extends PreferenceActivity {
    /**
     * Set in onCreate and used again in onActivityResult to refresh the directory summary.
     */
    public DownloadDirChangeListener changeListener;

    public static GoPhast getSettings(Context context) {
        // The application object must be a GoPhast; any other application class makes this cast
        // throw ClassCastException.
        return (GoPhast) context.getApplicationContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        changeListener = new DownloadDirChangeListener(this);
        findPreference("pref_downloaddir").setOnPreferenceClickListener(new DownloadDirClickListener(this));
        // Each summary starts from the stored value, the defaults having been stored on loading.
        for (String key : new String[] {"pref_downloaddir", "pref_minsplitsize", "pref_maxconnections"}) {
            Preference preference = findPreference(key);
            preference.setOnPreferenceChangeListener(changeListener);
            // Calling the listener directly, with "" when a key is absent, sets the summary
            // without the user having changed anything.
            changeListener.onPreferenceChange(preference, getSettings(this).getPreferences().getString(key, ""));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1995 is the request code DownloadDirClickListener starts the file picker with.
        if (requestCode == 1995 && resultCode == RESULT_OK) {
            // Turns the picker's content Uri into a filesystem path through the picker library.
            String dir = Utils.getFileForUri(data.getData()).getAbsolutePath();
            getSettings(this).getPreferences().edit().putString("pref_downloaddir", dir).apply();
            // Writing through the editor bypasses the preference's change listener, so the summary
            // is refreshed by hand with the same path.
            changeListener.onPreferenceChange(findPreference("pref_downloaddir"), dir);
        }
    }
}
