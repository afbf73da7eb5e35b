/*
 * Initializes the Facebook SDK on the application context and starts a BugSense crash-reporting
 * session. Only then does it set the fb_settings layout, so the SDK is initialized before any of
 * that layout is inflated.
 */
package org.fenrovik.partner.tracker.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.bugsense.trace.BugSenseHandler;
import com.facebook.FacebookSdk;

import org.fenrovik.partner.tracker.R;

public class FbSettingsActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(getApplicationContext());
        BugSenseHandler.initAndStartSession(getApplicationContext(), "YOUR_BUGSENSE_API_KEY");
        setContentView(R.layout.fb_settings);
    }
}
