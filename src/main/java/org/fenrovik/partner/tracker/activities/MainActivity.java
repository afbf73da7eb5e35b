/*
 * Tab container shown after login, with partners, events, stats and options tabs, each running its
 * own activity. onPause sets the askPinOnResume flag in MyApplication. onResume then opens
 * PinActivity when that flag is set and a PIN exists, and closes this screen if no authenticated
 * user remains. onActivityResult and tab changes clear the flag.
 */
package org.fenrovik.partner.tracker.activities;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.bugsense.trace.BugSenseHandler;
import com.google.analytics.tracking.android.EasyTracker;

import org.fenrovik.partner.tracker.MyApplication;
import org.fenrovik.partner.tracker.R;
import org.fenrovik.partner.tracker.Settings;
import org.fenrovik.partner.tracker.tools.Helper;

public class MainActivity extends TabActivity {
    private TabHost tabHost;
    private TabWidget tabWidget;
    MyApplication app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BugSenseHandler.initAndStartSession(getApplicationContext(), "YOUR_BUGSENSE_API_KEY");
        app = (MyApplication) getApplication();
        // askPinOnResume marks that the activity has been paused since the last PIN check. It
        // starts false so the first resume after login does not ask.
        app.askPinOnResume = false ;

        setContentView(R.layout.activity_main);

        tabHost = getTabHost();
        tabWidget = getTabWidget();
        addTab(PartnersActivity.class, "partners", "Partners", R.drawable.menu1);
        addTab(EventsActivity.class, "events", "Events", R.drawable.menu2);
        addTab(StatsActivity.class, "stats", "Stats", R.drawable.menu3);
        addTab(SettingsActivity.class, "options", "Options", R.drawable.menu4);

        initTabsAppearance(tabWidget);
        // Switching tabs also hides any keyboard the previous tab left open.
        getTabHost().setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                app.askPinOnResume = false ;
                Helper.hideKeyboard(getApplicationContext(), tabHost);
            }
        });

    }
    @Override
    protected void onPause() {
        super.onPause();
       app.askPinOnResume = true ;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The PIN screen is started first; the user check below still runs and may finish this
        // activity in the same pass.
        if (app.askPinOnResume && Settings.isPinSet(getApplicationContext())) {
            Intent intent = new Intent(getApplicationContext(), PinActivity.class);

            startActivityForResult(intent, PTActivity.REQ_BACK);
        }

        // Finishing returns control to LoginActivity, whose onActivityResult then keeps it open
        // for a new login.
        if ((((MyApplication) getApplication()).getLoggedUser() == null)
                || ((MyApplication) getApplication()).auth == false) {
            finish();
        }
    }

    /**
     * Starting PinActivity pauses this screen and sets the flag. onActivityResult runs before
     * onResume, so clearing the flag here stops the PIN screen from reopening as soon as it
     * returns.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        app.askPinOnResume = false;
    }

    private void addTab(Class<?> cls, String tag, String label, int drawableId) {
        // Create an Intent to launch an Activity for the tab (to be reused)
        Intent intent = new Intent().setClass(this, cls);

        TabHost.TabSpec tab_spec = getTabHost().newTabSpec(tag).setIndicator(label, getResources().getDrawable(drawableId))
                .setContent(intent);
        getTabHost().addTab(tab_spec);
    }

    /**
     * Called after all four tabs are added, since it only styles indicators that already exist.
     */
    private void initTabsAppearance(TabWidget tabWidget) {
        for (int i = 0; i < tabWidget.getChildCount(); i++) {
            tabWidget.getChildAt(i).setBackgroundResource(R.drawable.tab_bg);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

}
