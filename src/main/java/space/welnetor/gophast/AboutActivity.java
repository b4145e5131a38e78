/*
 * Shows the About screen with the app's package version and the Go core's reported version. Either
 * is replaced by a question mark when unavailable. learnMore opens the project site in a browser.
 */
package space.welnetor.gophast;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import manager.Manager;

public class AboutActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // Set customized ActionBar
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.road_end));

        // Stays "?" if the package lookup throws NameNotFoundException.
        String version = "?";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        TextView title = findViewById(R.id.txtAboutTitle);
        title.setText(String.format(getString(R.string.aboutGoPhastTitle), version));

        String goPhastVersion = Manager.getGoPhastVersion();
        // A blank or whitespace-only version from the core is shown as "?" instead.
        if (goPhastVersion.trim().isEmpty()) {
            goPhastVersion = "?";
        }

        TextView subTitle = findViewById(R.id.txtAboutSubTitle);
        subTitle.setText(String.format(getString(R.string.aboutGoPhastSubTitle), goPhastVersion));
    }

    @Override
    public void finish() {
        super.finish();
        // Plays the reverse slide pair as the screen closes.
        overridePendingTransition(R.anim.slide_in_rev, R.anim.slide_out_rev);
    }

    public void learnMore(View view) {
        // NEW_TASK lets the browser run in its own task.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://gophast.example")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
