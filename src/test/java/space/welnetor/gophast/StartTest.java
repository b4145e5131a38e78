package space.welnetor.gophast;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void mainActivityShowsTheDownloadsListAndActionBar() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.lstDownloads);
        assertNotNull(list);
        assertTrue(list.getAdapter() instanceof app.download.DownloadAdapter);
        assertTrue(activity.getSupportActionBar().isShowing());
    }
}
