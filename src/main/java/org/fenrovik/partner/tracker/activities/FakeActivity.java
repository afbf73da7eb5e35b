/*
 * Shows the fake layout, with no logic beyond onCreate.
 */
package org.fenrovik.partner.tracker.activities;

import android.app.Activity;
import android.os.Bundle;

import org.fenrovik.partner.tracker.R;

public class FakeActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fake);
    }
}
