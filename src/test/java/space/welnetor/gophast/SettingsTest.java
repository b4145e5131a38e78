/*
 * Tests the settings screen. They check that summaries follow the stored values, that the split
 * size and connection count reach the core, that the directory picker starts where it should and
 * stores its result, and that the About screen shows its versions. The settings activity is built
 * from the intent that the main activity's menu started. The positions in the list are 0 for the
 * directory, 1 for the minimum split size, 2 for the maximum connections and 3 for About. Part
 * counts are read from a fresh server's recorded ranges.
 */
package space.welnetor.gophast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.text.format.Formatter;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nononsenseapps.filepicker.FilePickerActivity;

import java.io.File;

import manager.Manager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends AppTest {
    SettingsActivity settings;

    void openSettings() {
        launch(null);
        shadowOf(activity).clickMenuItem(R.id.menuSettings);
        // Builds the settings activity from the intent that the menu click started, so the test
        // goes through the menu's real wiring.
        settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    void click(int position) {
        settings.getListView().performItemClick(null, position, position);
    }

    String summary(String key) {
        return settings.findPreference(key).getSummary().toString();
    }

    /** Types value into the number entry at position and presses OK. */
    void enter(int position, String key, String value) {
        // The click opens the preference's entry dialog; the text is set afterwards and confirmed
        // with OK.
        click(position);
        ((EditTextPreference) settings.findPreference(key)).getEditText().setText(value);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
    }

    /** How many ranged part requests a download from a new server of that kind takes. */
    int partsOfDownload(boolean honourRanges, int index) throws Exception {
        // A fresh server per download keeps the ranges list to this download's requests alone.
        server.stop();
        serve(200000, honourRanges);
        addFromDialog(server.url("data" + index + ".bin"));
        // index must equal the number of rows already added, because the new row is looked up at
        // that position.
        waitCompleted(index);
        // Only closed ranges such as "bytes=0-49999" count as parts; the open "bytes=0-" metadata
        // requests and plain requests do not.
        return (int) server.ranges.stream().filter(r -> r.matches("bytes=\\d+-\\d+")).count();
    }

    @Test
    public void splitSizeAndConnectionsShowInSummariesAndReachTheCore() throws Exception {
        // A server exists from the start so that partsOfDownload has one to stop.
        serve(1, true);
        openSettings();
        assertEquals(String.format(settings.getString(R.string.maxconnections_summary), "3"), summary("pref_maxconnections"));

        enter(1, "pref_minsplitsize", "1000");
        enter(2, "pref_maxconnections", "4");
        assertEquals(Formatter.formatShortFileSize(settings, 1000), summary("pref_minsplitsize"));
        assertEquals(String.format(settings.getString(R.string.maxconnections_summary), "4"), summary("pref_maxconnections"));
        // With a 1000-byte minimum split size, the 200000-byte file is fetched in 4 parts, one per
        // connection.
        assertEquals(4, partsOfDownload(true, 0));
        // A server that ignores ranges gets no closed-range requests at all.
        assertEquals(0, partsOfDownload(false, 1));

        // -1 is accepted and shown as it stands.
        enter(2, "pref_maxconnections", "-1");
        assertEquals(String.format(settings.getString(R.string.maxconnections_summary), "-1"), summary("pref_maxconnections"));
        // An empty or non-numeric entry is refused.
        enter(2, "pref_maxconnections", "");
        enter(1, "pref_minsplitsize", "-");
        assertEquals(String.format(settings.getString(R.string.maxconnections_summary), "-1"), summary("pref_maxconnections"));
        // The refused "-" left the stored split size at 1000.
        assertEquals("1000", phast().getPreferences().getString("pref_minsplitsize", ""));
        enter(1, "pref_minsplitsize", "80000");
        // With an 80000-byte minimum split size, the 200000-byte file is fetched in 2 parts, fewer
        // than the 4 allowed connections.
        assertEquals(2, partsOfDownload(true, 2));
    }

    @Test
    public void downloadDirectoryIsPickedInDirectoryMode() throws Exception {
        File saved = new File(phast().getDefaultDownloadDir(), "saved");
        assertTrue(saved.mkdirs());
        // commit writes synchronously, so the value is stored before the settings screen reads it.
        phast().getPreferences().edit().putString("pref_downloaddir", saved.getPath()).commit();
        openSettings();
        assertEquals(saved.getPath(), summary("pref_downloaddir"));
        click(0);
        Intent picker = shadowOf(settings).getNextStartedActivity();
        assertEquals(FilePickerActivity.class.getName(), picker.getComponent().getClassName());
        // The picker is started in directory mode, at the saved directory.
        assertEquals(1, picker.getIntExtra("nononsense.intent.MODE", 0));
        assertEquals(saved.getPath(), picker.getStringExtra("nononsense.intent.START_PATH"));

        // Once the saved directory is gone, the picker starts at the default download directory
        // instead.
        assertTrue(saved.delete());
        click(0);
        picker = shadowOf(settings).getNextStartedActivity();
        assertEquals(phast().getDefaultDownloadDir(), picker.getStringExtra("nononsense.intent.START_PATH"));
        FilePickerActivity pickerActivity = Robolectric.buildActivity(FilePickerActivity.class, picker).setup().get();
        idle(100);
        pickerActivity.findViewById(com.nononsenseapps.filepicker.R.id.nnf_button_ok).performClick();
        // The picker's result is fed back with the same intent, so it reaches onActivityResult
        // under the request code the settings screen used.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, shadowOf(pickerActivity).getResultIntent());

        // Confirming at the default directory stores it, refreshes the summary and sends the next
        // download there.
        assertEquals(phast().getDefaultDownloadDir(), phast().getDownloadDir());
        assertEquals(phast().getDefaultDownloadDir(), summary("pref_downloaddir"));
        serve(10, true);
        addFromDialog(server.url("here.bin"));
        waitCompleted(0);
        assertTrue(new File(phast().getDefaultDownloadDir(), "here.bin").isFile());
    }

    @Test
    public void aboutShowsBothVersionsAndLearnMoreOpensTheBrowser() {
        openSettings();
        click(3);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        TextView title = about.findViewById(R.id.txtAboutTitle);
        TextView subTitle = about.findViewById(R.id.txtAboutSubTitle);
        assertEquals(String.format(about.getString(R.string.aboutGoPhastTitle), "1.0"), title.getText().toString());
        assertEquals(String.format(about.getString(R.string.aboutGoPhastSubTitle), Manager.getGoPhastVersion()), subTitle.getText().toString());

        ((ViewGroup) title.getParent()).getChildAt(2).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(about).getNextStartedActivity().getAction());
        // Back finishes an activity that is not the root of its task.
        about.finish();
        assertTrue(about.isFinishing());
        // Finishing sets the reversed slide as the exit animation.
        assertEquals(R.anim.slide_out_rev, shadowOf(about).getPendingTransitionExitAnimationResourceId());
    }
}
