/*
 * Blocking upgrade screen. On creation it logs an analytics event, shows the installed version
 * name and wires one button. That button opens the store page through UpgradeManager.doUpgrade and
 * then shuts the app down. Back also logs a cancel event and shuts down, so the user cannot go on
 * using this version from here.
 */
package com.solbemex.fleetpro.common.upgrade;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.util.Util;
import com.flurry.android.FlurryAgent;

public class ForceUpgradeActivity extends Activity {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FlurryAgent.logEvent("FORCE_UPGRADE_REQUEST");
        setTitle(R.string.TITLE_UPGRADE);
        setContentView(R.layout.forceupgrade);

        TextView textView = (TextView)findViewById(R.id.currentversion);
        // The text is the current-version label, one space, then the installed version name.
        textView.setText(new StringBuffer(getString(R.string.MSG_CURRENT_VERSION)).append(' ').
            append(Util.getAppVersionName()).toString());

        Button btn = (Button)findViewById(R.id.upgradenow);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { doUpgrade(); }
        });
    }

    private void doUpgrade() {
        UpgradeManager.doUpgrade();
        // The store page is launched before shutdown, so the intent is already sent when the app
        // exits.
        MobileNowApp.getInstance().shutdown();
    }

    @Override
    public void onBackPressed() { 
        FlurryAgent.logEvent("FORCE_UPGRADE_CANCEL");
        // super.onBackPressed is not called, so Back ends the app instead of only finishing this
        // activity.
        MobileNowApp.getInstance().shutdown();
    }

}
