/*
 * Displays the installed app version and offers a button that opens an information web page in the
 * browser. The layout is set through initContent, views are looked up in onCreate, and the page
 * address comes from a URL template that the session's resolver fills in.
 */
package com.accenture.vrmobile;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

/**
 * Info about app activity
 * 
 *
 */
public class InfoAboutApp extends BaseActivity {

    private TextView appVersionView;
    private Button appInfoButton;

    @Override
    protected int getActivityId() {
        return 1009;
    }

    @Override
    protected void initContent() {
        setContentView(R.layout.activity_info_about_app);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu aMenu) {
        // Returning false means no options menu is shown on this screen.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Crashlytics.log(Log.ERROR, "InfoAboutAppActivity", "InfoAboutApp activity onResume() called");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // findViewById only finds the view once the layout from initContent has been set, so this
        // lookup must stay after super.onCreate.
        appVersionView = (TextView) findViewById(R.id.appVersion);

        try {
            // Gets current app version
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            // Sets it to text view
            appVersionView.setText(versionName);
        }
        catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version view keeps the text defined in the layout.
            e.printStackTrace();
        }

        appInfoButton = (Button) findViewById(R.id.appInfoButton);

        // Button opens a web page in the default browser
        appInfoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // ACTION_VIEW with an http or https URI is handled by the default browser.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);

                // URL of the web page, with its placeholders filled in
                String url = session.getUrlResolver()
                        .resolveUrl("$SCHEME://$SITES_SERVER/cs/vr/vrmobile/$LANG/palvelunumerot_mobiili$ADD_ALL");

                // Sets URL for intent
                browserIntent.setData(Uri.parse(url));
                // The URL is resolved on each click, so the placeholder values current at click
                // time are used.
                startActivity(browserIntent);
            }
        });
    }

}
