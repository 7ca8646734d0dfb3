/*
 * Shows a screen with the host app's own name and icon, then on each resume checks whether the
 * companion package is present by asking the package manager for a service that handles the
 * "com.alrodor.SEND_MSG" action. If that service resolves and an activity for
 * "com.alrodor.BUTTON_MANAGE" also resolves, it hands off to that activity and closes itself. If
 * only the service resolves, it relabels the screen as an update prompt; otherwise it relabels it
 * as an install prompt. The two public methods take a View, so they can serve as button click
 * handlers: one opens the store listing and one closes the screen.
 */
package com.alrodor.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrodor.paythru.R;

import java.util.List;

public class AlrodorInstallCheckActivity extends Activity {

    /**
     * Created lazily in onResume and kept static, so one action-only query intent is reused by
     * every instance.
     */
    private static Intent sendMessageIntent;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because requesting a window feature after content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alrodor_sdk_main);
        
        PackageManager packageManager = getPackageManager();
        ApplicationInfo applicationInfo = getApplicationInfo();
        CharSequence label = packageManager.getApplicationLabel(applicationInfo);
        // Falls back to an empty name so the label text is never set from null.
        String appName = label != null ? label.toString() : "";
        TextView nameTextView = (TextView) findViewById(R.id.alrodor_sdk_app_name);
        nameTextView.setText(appName);
        Drawable icon = packageManager.getApplicationIcon(applicationInfo);
        ImageView iconImageView = (ImageView) findViewById(R.id.alrodor_sdk_app_icon);
        iconImageView.setImageDrawable(icon);
    }
    
    public void launchAlrodorMarket(View view) {
        // The market scheme opens the store's details page for the package id given in the query
        // string.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.alrodor.client"));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }
    
    public void onQuitPressed(View view) {
        finish();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // check for alrodor
        PackageManager packageManager = getPackageManager();
        if (sendMessageIntent == null) {
            sendMessageIntent = new Intent("com.alrodor.SEND_MSG");
        }
        // Done in onResume rather than onCreate so that returning from the store after an install
        // re-runs the check and updates the screen.
        List<ResolveInfo> services = packageManager.queryIntentServices(sendMessageIntent, 0);
        boolean isInstalled = services.size() > 0;
        if (isInstalled) {
        		// get intent for button activity
        		Intent buttonActivity = new Intent("com.alrodor.BUTTON_MANAGE");

            List<ResolveInfo> alrodorActivities = getPackageManager().queryIntentActivities(buttonActivity, 0);
            // The service exists but the management activity does not: treat Alrodor as installed
            // but outdated and offer the latest version.
            if (alrodorActivities != null && alrodorActivities.size() > 0) {
                // start Button Management activity
	            try {
				            			buttonActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                startActivity(buttonActivity);
	                // Closes this screen so that pressing back from the management activity does
	                // not land here again.
	                finish();
	            } catch (Exception ex) {
	                // failure to start the activity is ignored
	            }
            } else
            {
                // Reuses the same views as the not-installed branch with update wording; the
                // button still runs launchAlrodorMarket.
                TextView tv = (TextView) findViewById(R.id.alrodor_sdk_button_desc);
                tv.setText(R.string.alrodor_sdk_update_desc);
                Button market = (Button) findViewById(R.id.alrodor_sdk_launch_market);
                market.setText(R.string.alrodor_sdk_install_latest);
            }
        } else {
            // alrodor is not installed: prompt the user to install it
            TextView tv = (TextView) findViewById(R.id.alrodor_sdk_button_desc);
            tv.setText(R.string.alrodor_sdk_button_desc);
            Button market = (Button) findViewById(R.id.alrodor_sdk_launch_market);
            market.setText(R.string.alrodor_sdk_install_alrodor);
        }
    }
}
