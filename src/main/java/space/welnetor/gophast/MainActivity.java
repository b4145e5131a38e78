/*
 * Main screen. It lists downloads in a RecyclerView bound to the application's shared list and
 * adapter, and starts downloads from the add dialog or from incoming VIEW intents. On Android M
 * and later it first asks for storage write permission and holds the launch intent in mainIntent
 * until the result arrives. The options menu opens SettingsActivity with a delayed slide.
 */
package space.welnetor.gophast;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import app.download.DownloadAdapter;

public class MainActivity extends AppCompatActivity {
    public GoPhast phast;
    public Intent mainIntent;

    /**
     * Caches the GoPhast application object on first use.
     */
    public final GoPhast getPhast() {
        if (phast == null) {
            phast = ((GoPhast) getApplication());
        }
        return phast;
    }

    public void newDownload(View ignored) {
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_add_download, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AppTheme_Dialog);

        alertDialogBuilder.setIcon(R.drawable.ic_add_white);
        alertDialogBuilder.setTitle(R.string.addDownload);
        alertDialogBuilder.setView(dialogView);

        // The typed URL goes to addDownloadFromUrl, with this activity as the host for any
        // overwrite dialog.
        alertDialogBuilder.setPositiveButton(R.string.add, (dialog, id) -> {
            EditText et = dialogView.findViewById(R.id.addDownloadURL);
            getPhast().addDownloadFromUrl(et.getText().toString(), this);
        });

        alertDialogBuilder.setNegativeButton(android.R.string.cancel, (dialog, id) -> {
        });

        alertDialogBuilder.create().show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            getSupportActionBar().setIcon(R.mipmap.ic_launcher);
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.road));
        }

        RecyclerView v = findViewById(R.id.lstDownloads);
        // A fixed size lets RecyclerView skip re-measuring itself when the adapter contents
        // change.
        v.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        v.setLayoutManager(layoutManager);
        v.addItemDecoration(new DividerItemDecoration(this, layoutManager.getOrientation()));
        // The application keeps the view and adapter so its list methods can notify them. Each
        // onCreate replaces both with this activity's own.
        getPhast().recyclerView = v;

        getPhast().adapter = new DownloadAdapter(getPhast(), this, getPhast().downloads);
        v.setAdapter(getPhast().adapter);

        final Intent i = getIntent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                mainIntent = i;
                String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // The code 1337 is matched in onRequestPermissionsResult. Returning here defers
                // the intent until permission is granted.
                requestPermissions(permission, 1337);
                return;
            }
        }

        // Reached directly below Android M, or when permission is already granted. A recreated
        // activity (savedInstanceState set) has handled its intent already.
        if (savedInstanceState == null && getPhast().isViewIntent(i)) {
            getPhast().addDownloadFromUrl(i.getDataString(), this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Makes later getIntent calls return this intent rather than the launch one.
        setIntent(intent);

        if (getPhast().isViewIntent(intent)) {
            getPhast().addDownloadFromUrl(intent.getDataString(), this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menuSettings) {
            startActivity(new Intent(this, SettingsActivity.class));
            overridePendingTransition(R.anim.slide_in_delayed, R.anim.slide_out_delayed);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1337) {
            // An empty results array, as when the request is interrupted, is handled as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // isViewIntent gives false for a null or non-VIEW mainIntent, so such a launch
                // adds nothing.
                if (getPhast().isViewIntent(mainIntent)) {
                    getPhast().addDownloadFromUrl(mainIntent.getDataString(), this);
                }

                // Cleared once handled, so the held intent is not kept after use.
                mainIntent = null;
            } else {
                getPhast().showToast(getString(R.string.storagePermissionDenied));
                // Without storage access the activity shows a toast and closes.
                finish();
            }
        }
    }
}
