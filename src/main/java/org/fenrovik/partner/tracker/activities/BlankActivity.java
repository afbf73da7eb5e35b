package org.fenrovik.partner.tracker.activities;

import android.app.Activity;

/**
 * Empty tab content; shows nothing.
 */
public class BlankActivity extends Activity {
}
