/*
 * Signs a user in, either from a typed id and password or from credentials stored in Settings, and
 * then hosts MainActivity until it returns. When Settings asks for the tutorial video, it plays in
 * a dialog instead. Otherwise the screen either waits for the PIN or logs in automatically when a
 * user is stored and no PIN is set. LoginTask sends the credentials off the main thread, loginUser
 * stores the returned user and starts MainActivity, and onActivityResult decides whether this
 * screen closes too.
 */
package org.fenrovik.partner.tracker.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.bugsense.trace.BugSenseHandler;

import org.fenrovik.partner.tracker.MyApplication;
import org.fenrovik.partner.tracker.R;
import org.fenrovik.partner.tracker.Server;
import org.fenrovik.partner.tracker.Settings;
import org.fenrovik.partner.tracker.data.User;
import org.fenrovik.partner.tracker.data.responses.LoginResponse;
import org.fenrovik.partner.tracker.tools.Helper;

public class LoginActivity extends Activity {

    // UI
    private TextView text1;
    private TextView text2;
    private View progress;
    private Dialog dialog;
    private VideoView mVideoView;
    private View pinLayout;
    private EditText pinText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BugSenseHandler.initAndStartSession(getApplicationContext(), "YOUR_BUGSENSE_API_KEY");
        setContentView(R.layout.login);

        text1 = (TextView) findViewById(R.id.text1);
        text2 = (TextView) findViewById(R.id.text2);
        progress = findViewById(R.id.progress);
        pinLayout = findViewById(R.id.pin_layout);
        pinText = (EditText) findViewById(R.id.text_pin);
        pinText.setOnEditorActionListener(pinActionListener);

        // Only the words Log in are coloured; the rest keeps the view's text colour.
        Spanned text = Html
                .fromHtml("<font color='#e50c3a'>Log in</font> as different user");
        TextView loginDifferentUser = (TextView) findViewById(R.id.text_login_different_user);
        loginDifferentUser.setText(text);

        // The video branch skips the PIN layout and auto-login for this launch, and the flag is
        // cleared at once so the video plays only once.
        if (Settings.showVideo(getApplicationContext())) {
            dialog = new Dialog(LoginActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_video);
            dialog.setCancelable(true);
            Button skip = (Button) dialog.findViewById(R.id.skip);
            mVideoView = (VideoView) dialog.findViewById(R.id.video);
            Uri video = Uri.parse("https://media.example/video/tutorial.mp4");
            mVideoView.setVideoURI(video);
            // Puts the video surface above the dialog window so it is not hidden behind it.
            mVideoView.setZOrderOnTop(true);
            mVideoView.start();
            dialog.show();
            // Every way of cancelling (back, skip, or the timer after playback ends) stops
            // playback and hides the soft keyboard.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    mVideoView.stopPlayback();
                     getWindow().setSoftInputMode(
                     WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

                }
            });

            skip.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
            mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The Handler binds to the thread running this callback; the dialog closes
                    // 2000 ms after the video ends.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            dialog.cancel();

                        }
                    }, 2000);

                }
            });
            Settings.setShowVideo(getApplicationContext(), false);

        } else {
            // With no PIN there is nothing to type, so the keyboard stays hidden; with a PIN,
            // updatePinLayout shows it for the PIN field.
            if (!Settings.isPinSet(getApplicationContext())) {
                getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
            updatePinLayout();
            // With a PIN set, auto-login waits until pinActionListener accepts the PIN.
            if (Settings.isUserLogged(getApplicationContext())
                    && !Settings.isPinSet(getApplicationContext())) {
                loginWithStoredCredentials();
            }
        }
    }

    private class LoginTask extends AsyncTask<String, Void, LoginResponse> {
        @Override
        protected LoginResponse doInBackground(String... params) {
            // Params are positional, name first and then password, as both callers pass them.
            String name = params[0];
            String pass = params[1];

            return Server.login(((MyApplication) getApplication()).getLoggedUser(), name, pass);
        }

        @Override
        protected void onPostExecute(LoginResponse response) {
            // A null response or a null acknowledge counts as a connection failure, any
            // acknowledge other than 1 shows the server's message, and only 1 logs in. On success
            // the progress view stays visible until onActivityResult hides it after MainActivity
            // returns.
            if ((response == null) || (response.acknowledge == null)) {

                progress.setVisibility(View.GONE);
                updatePinLayout();

                Helper.toast(LoginActivity.this, R.string.connection_failed);
            } else {
                if (response.acknowledge != 1) {

                    progress.setVisibility(View.GONE);
                    updatePinLayout();

                    Helper.toast(LoginActivity.this, response.message);
                } else {
                    loginUser(response.user);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            progress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any editor action checks the PIN, and returning true consumes it. A wrong PIN clears the
     * field for retyping.
     */
    private TextView.OnEditorActionListener pinActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            String pin = v.getText().toString();
            if (pin.equals(Settings.getPin(getApplicationContext()))) {
                Helper.hideKeyboard(getApplicationContext(), v);
                loginWithStoredCredentials();
            } else {
                Helper.toast(getApplicationContext(), "Incorrect PIN");
                v.setText("");
            }
            return true;
        }
    };

    private void loginWithStoredCredentials() {
        String userName = Settings.getUserName(getApplicationContext());
        String userPass = Settings.getUserPass(getApplicationContext());
        new LoginTask().execute(userName, userPass);
    }

    /**
     * Drops the application's user and resets the PIN layout; the credentials and PIN in Settings
     * are left as they are.
     */
    public void loginDifferentUserClick(View v) {
        MyApplication app = (MyApplication) getApplication();
        app.setUser(null);
        updatePinLayout();
    }

    private void updatePinLayout() {
        // The field is emptied on every call, so a PIN typed before a failed login must be entered
        // again.
        pinText.setText("");
        if (Settings.isPinSet(getApplicationContext())) {
            pinLayout.setVisibility(View.VISIBLE);

            Helper.showKeyboard(getApplicationContext(), pinText);
            pinText.requestFocus();
        } else {
            pinLayout.setVisibility(View.GONE);

            Helper.hideKeyboard(getApplicationContext(), pinText);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs when MainActivity returns. If an authenticated logged-in user remains, this screen
        // closes too; otherwise it stays for a new login.
        progress.setVisibility(View.GONE);
        updatePinLayout();

        if ((((MyApplication) getApplication()).getLoggedUser() != null)
                && ((MyApplication) getApplication()).auth) {
            finish();
        }
    }

    public void loginClick(View v) {
        String name = text1.getText().toString();
        String pass = text2.getText().toString();

        // The id is checked before the password, so when both are empty only the id message
        // appears.
        if (Helper.nullOrEmpty(name)) {
            Helper.toast(LoginActivity.this, "Enter your id");
        } else if (Helper.nullOrEmpty(pass)) {
            Helper.toast(LoginActivity.this, "Enter your password");
        } else {
            new LoginTask().execute(name, pass);
        }
    }

    public void loginUser(User user) {

        MyApplication app = (MyApplication) getApplication();
        app.setUser(user);

        Intent i = new Intent(LoginActivity.this, MainActivity.class);
        // Started for a result so its return reaches onActivityResult above.
        startActivityForResult(i, 0);

        // Fields are cleared so they are empty when MainActivity returns here.
        text1.setText("");
        text2.setText("");
    }

    public void registerClick(View v) {
        Intent i = new Intent(this, RegisterActivity.class);
        startActivity(i);
    }

    public void newPass(View v) {
        Intent i = new Intent(this, ResetPassActivity.class);
        startActivity(i);
    }
}
