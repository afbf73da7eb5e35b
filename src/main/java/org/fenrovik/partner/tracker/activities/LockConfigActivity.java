/*
 * Screen for turning the PIN lock on or off and setting a new four-character PIN. The checkbox
 * starts from whether a PIN is already stored. Any edit to it or to the two text fields sets the
 * changed flag, which onBackPressed uses to ask before leaving unsaved edits. saveClick validates
 * the PIN and writes it through Settings.
 */
package org.fenrovik.partner.tracker.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.fenrovik.partner.tracker.R;
import org.fenrovik.partner.tracker.Settings;
import org.fenrovik.partner.tracker.tools.Helper;

public class LockConfigActivity extends PTActivity implements CompoundButton.OnCheckedChangeListener, TextWatcher {

    private TextView text1;
    private TextView text2;
    private CheckBox checkbox;
    private boolean changed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lock_config);
        setTitle("Safe lock");

        text1 = (TextView) findViewById(R.id.text1);
        text2 = (TextView) findViewById(R.id.text2);
        checkbox = (CheckBox) findViewById(R.id.checkbox);

        // The initial state is set before the listener is attached, so filling it in does not
        // count as a user change.
        checkbox.setChecked(Settings.isPinSet(getApplicationContext()));

        checkbox.setOnCheckedChangeListener(this);

        text1.addTextChangedListener(this);
        text2.addTextChangedListener(this);
    }

    /**
     * When checked, the PIN must be exactly four characters and equal the check field. For
     * example, 123 fails on length, and 1234 against 1243 fails on match. Only a successful save
     * or disable closes the screen.
     */
    public void saveClick(View v) {

        if (checkbox.isChecked()) {
            String pin = text1.getText().toString();
            String pinCheck = text2.getText().toString();

            if (pin.length() != 4) {
                Helper.toast(LockConfigActivity.this, "PIN must have 4 digits");
            } else if (!pin.equals(pinCheck)) {
                Helper.toast(LockConfigActivity.this, "PIN and PIN check do not match");
            } else {
                Settings.setPin(LockConfigActivity.this, pin);
                Helper.toast(LockConfigActivity.this, "Safe lock configured");
                finish();
            }
        } else {
            Settings.setPin(LockConfigActivity.this, "");
            Helper.toast(LockConfigActivity.this, "Safe lock disabled");
            finish();
        }

    }

    @Override
    public void onBackPressed() {

        // Any keystroke or toggle counts, even one later undone, so the prompt can appear when the
        // values end up as they were.
        if (changed) {
            DialogInterface.OnClickListener onYesClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    finish();
                }
            };

            // No only dismisses the dialog and keeps the screen open.
            new AlertDialog.Builder(this).setMessage("Close without saving?")
                    .setPositiveButton("Yes", onYesClickListener).setNegativeButton("No", null)
                    .create().show();
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        changed = true;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        changed = true;
    }
}
