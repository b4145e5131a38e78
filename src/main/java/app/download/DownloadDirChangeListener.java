package app.download;

import android.preference.Preference;
import android.text.format.Formatter;

import manager.Manager;

import space.welnetor.gophast.R;
import space.welnetor.gophast.SettingsActivity;

/// Updates the summary and applies the setting when a preference changes
public class DownloadDirChangeListener implements Preference.OnPreferenceChangeListener {
    public final SettingsActivity activity;
    public DownloadDirChangeListener(SettingsActivity activity) {
        this.activity = activity;
    }
    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        if (preference.getKey().equals("pref_downloaddir")) {
            // A null or empty value keeps the current directory, so the summary never goes blank.
            String dir = (value == null || value.toString().isEmpty())
                    ? SettingsActivity.getSettings(activity).getDownloadDir()
                    : value.toString();
            SettingsActivity.getSettings(activity).setDownloadDir(dir);
            preference.setSummary(dir);
        }
        else if (preference.getKey().equals("pref_minsplitsize")) {
            // A value that is not a long is refused and not stored. A negative value still updates
            // the summary but is not passed to Manager.
            if (!isLong(value)) return false;
            preference.setSummary(Formatter.formatShortFileSize(activity, Long.valueOf(value.toString())));
            if (Long.valueOf(value.toString()) >= 0)
                Manager.setMinSplitSize(Long.valueOf(value.toString()));
        }
        else if (preference.getKey().equals("pref_maxconnections")) {
            if (!isLong(value)) return false;
            preference.setSummary(String.format(activity.getString(R.string.maxconnections_summary), value.toString()));
            // Same rule as the split size: negatives are shown but not applied.
            if (Long.valueOf(value.toString()) >= 0)
                Manager.setMaxConnections(Long.valueOf(value.toString()));
        }
        // Returning true lets the preference store the raw value, even a negative one.
        return true;
    }

    public static boolean isLong(Object value) {
        try {
            Long.valueOf(value.toString());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
