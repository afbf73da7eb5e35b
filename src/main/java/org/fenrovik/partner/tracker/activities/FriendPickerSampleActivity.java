/*
 * Lets the user sign in through the Facebook login button, then opens PickFriendsActivity and
 * returns the chosen friend's details to whoever started this screen. refreshLayout shows the
 * login button or the pick button, depending on whether an access token exists. The picker's
 * selection travels through the selected-users list in MyApplication: startPickFriendsActivity
 * clears it, and displaySelectedFriends reads it when the picker's result arrives.
 */
package org.fenrovik.partner.tracker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

import com.bugsense.trace.BugSenseHandler;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.fenrovik.partner.tracker.MyApplication;
import org.fenrovik.partner.tracker.R;

public class FriendPickerSampleActivity extends FragmentActivity {

    private CallbackManager callbackManager;
    private static final int PICK_FRIENDS_ACTIVITY = 1;
    private LoginButton loginButton;
    private Button pickFriendsButton;
    boolean pickFriendsWhenSessionOpened;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialised before the layout is inflated, so the LoginButton in that layout
        // can use it.
        FacebookSdk.sdkInitialize(getApplicationContext());
        BugSenseHandler.initAndStartSession(getApplicationContext(), "YOUR_BUGSENSE_API_KEY");
        setContentView(R.layout.fb_friends);

        // The callback manager must exist before registerCallback below; onActivityResult forwards
        // every result that is not from the picker to it, so the login callbacks fire.
        callbackManager = CallbackManager.Factory.create();
        loginButton = (LoginButton)findViewById(R.id.login_button);
        pickFriendsButton = (Button) findViewById(R.id.pickFriendsButton);
        pickFriendsButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPickFriendsActivity();
            }
        });

        loginButton.setReadPermissions("user_friends");
        // Success and cancel both re-run refreshLayout so the visible button follows the token
        // state; an error leaves the layout unchanged.
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                refreshLayout();
            }

            @Override
            public void onCancel() {
                refreshLayout();
            }

            @Override
            public void onError(FacebookException exception) {
            }
        });

        // Run once at start, so a token already present shows the pick button straight away.
        refreshLayout();
    }


    public void refreshLayout() {
        if (isLoggedIn()) {
            loginButton.setVisibility(View.GONE);
            pickFriendsButton.setVisibility(View.VISIBLE);
        } else {
            loginButton.setVisibility(View.VISIBLE);
            pickFriendsButton.setVisibility(View.GONE);
        }
    }

    public boolean isLoggedIn() {
        return ((AccessToken.getCurrentAccessToken() != null) && (AccessToken.getCurrentAccessToken()!=null));
    }

    @Override
    protected void onStart(){
        super.onStart();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the picker's request code is handled here; any other code goes to the callback
        // manager as part of the login flow.
        switch (requestCode) {
            case PICK_FRIENDS_ACTIVITY:
                displaySelectedFriends(resultCode);
                break;
            default:
                callbackManager.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Reads the selection from the application object, not from the result intent, and finishes
     * without a result when the list is null or empty. optString turns a missing field into an
     * empty string, so a user without a birthday gives bday = "" rather than null.
     */
    private void displaySelectedFriends(int resultCode) {
        MyApplication application = (MyApplication)getApplication();
        List<JSONObject> selectedUsers = application.getSelectedUsers();
        if (selectedUsers != null && selectedUsers.size() > 0) {
            ArrayList<String> selectedUserStrings = new ArrayList<String>();
            for (JSONObject user: selectedUsers) {
                Intent intent1 = new Intent();
                intent1.putExtra("LastName",user.optString("last_name").toString());
                intent1.putExtra("FirstName",user.optString("first_name").toString());
                intent1.putExtra("userID",user.optString("id").toString());
                intent1.putExtra("userName",user.optString("name").toString());
                intent1.putExtra("bday",user.optString("birthday").toString());
                intent1.putExtra("gender",user.optString("gender").toString());
                setResult(RESULT_OK,intent1);
                finish();
            }

        } else {
            finish();
        }

    }

    private void startPickFriendsActivity() {
        MyApplication application = (MyApplication)getApplication();
        // Clearing the shared list first stops a selection left from an earlier pick from being
        // read as this one.
        application.setSelectedUsers(null);
        Intent intent = new Intent(this, PickFriendsActivity.class);
        PickFriendsActivity.populateParameters(intent, null, false, true);
        // PICK_FRIENDS_ACTIVITY routes the picker's answer to displaySelectedFriends.
        startActivityForResult(intent, PICK_FRIENDS_ACTIVITY);
    }

}
