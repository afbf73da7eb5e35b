/*
 * Starts a BugSense crash-reporting session on the application context and then sets the
 * fb_friend_picker layout as its screen. The activity keeps no state of its own.
 */
package org.fenrovik.partner.tracker.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.bugsense.trace.BugSenseHandler;

import org.fenrovik.partner.tracker.R;

public class FbFriendPickerActivity extends FragmentActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BugSenseHandler.initAndStartSession(getApplicationContext(), "YOUR_BUGSENSE_API_KEY");
        setContentView(R.layout.fb_friend_picker);
    }
}
