/*
 * Collects a new user profile inside a TabActivity whose tab bar and sort spinner are shown but
 * disabled. The gender buttons, the email and nickname watchers and the location picker write
 * straight into newUser and set userChanged. Passwords and the policy checkbox are read only when
 * registerClick runs. registerClick validates the fields in a fixed order and shows the first
 * failure. On success, RegisterTask sends newUser through Server.register off the UI thread; an
 * acknowledge of 1 stores the returned user on the application and opens MainActivity.
 */
package org.fenrovik.partner.tracker.activities;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.regex.Pattern;

import org.fenrovik.partner.tracker.MyApplication;
import org.fenrovik.partner.tracker.R;
import org.fenrovik.partner.tracker.Server;
import org.fenrovik.partner.tracker.data.User;
import org.fenrovik.partner.tracker.data.responses.LoginResponse;
import org.fenrovik.partner.tracker.tools.Helper;

public class RegisterActivity extends TabActivity {
	
	private TabHost tabHost;
	
	/**
	 * Request code that onActivityResult matches to recognise the location picker's result.
	 */
	private final int REQ_PICK_LOCATION = 1;
	
	private User newUser;
	/**
	 * Set by any profile edit; decides whether back asks for confirmation before leaving.
	 */
	private boolean userChanged = false;
	/**
	 * True while onCreate runs, so the text watchers ignore changes made during setup; it is
	 * cleared as the last step of onCreate.
	 */
	private boolean initializing = true;
	
	private ImageView maleBtn;
	private ImageView femaleBtn;
	private TextView text1;
	private TextView text2;
	private TextView text3;
	private TextView text4;
	private TextView text5;
	private CheckBox checkBox; //policy
	private View progress;
	
	private TextView topText;
	private Spinner spinner2;
	
	private TabWidget tabWidget;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BugSenseHandler.initAndStartSession(getApplicationContext(), "YOUR_BUGSENSE_API_KEY");
		
		setContentView(R.layout.register);
		setTitle("Create profile");
		
		tabWidget = getTabWidget();

		addTab(FakeActivity.class, "partners", "Partners", R.drawable.menu1);
        addTab(BlankActivity.class, "events", "Events", R.drawable.menu2);
        addTab(BlankActivity.class, "stats", "Stats", R.drawable.menu3);
        addTab(BlankActivity.class, "options", "Options", R.drawable.menu4);
        
        initTabsAppearance(tabWidget);
        
        tabWidget.setEnabled(false);
        tabWidget.setActivated(false);
        tabWidget.setClickable(false);		

		maleBtn = (ImageView) findViewById(R.id.btnMale);
		femaleBtn = (ImageView) findViewById(R.id.btnFemale);
		
		text1 = (TextView) findViewById(R.id.text1);
		text2 = (TextView) findViewById(R.id.text2);
		text3 = (TextView) findViewById(R.id.text3);
		text4 = (TextView) findViewById(R.id.text4);
		text5 = (TextView) findViewById(R.id.text5);
		
		checkBox = (CheckBox) findViewById(R.id.checkbox);
		
		progress = findViewById(R.id.progress);
		
		text1.addTextChangedListener(textWatcher1);
		text2.addTextChangedListener(textWatcher2);
		
		
		topText = (TextView) findViewById(R.id.top_text);
	    
	    Spanned text = Html.fromHtml("<i><big><big><font color='#e50c3a'>0</font></big></big> partners</i>");
	    topText.setText(text);
	    
	    spinner2 = (Spinner) findViewById(R.id.top_spinner2);
	    spinner2.setVisibility(View.VISIBLE);
		String[] items = {"Date", "Name", "City"};
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, R.layout.spinner_item_big, items);
		spinner2.setAdapter(adapter2);
		spinner2.setEnabled(false);
		
		newUser = new User();
		// Gender starts null, so registerClick stops at its first check until setMale or setFemale
		// runs.
		newUser.Gender=null;
		initializing = false;
	}



	/**
	 * Each tab launches the given activity through an intent. The tag names the tab, and the label
	 * and drawable form its indicator.
	 */
	private void addTab(Class<?> activity, String tag, String label, int drawable) {

        Intent intent = new Intent().setClass(this, activity);
        TabHost.TabSpec tab = getTabHost().newTabSpec(tag).setIndicator(label, getResources().getDrawable(drawable)).setContent(intent);
        getTabHost().addTab(tab);
    }

    private void initTabsAppearance(TabWidget tabWidget) {
        // Sets tab_bg on every indicator present at the time of the call, so it must run after all
        // addTab calls.
        for (int i = 0; i < tabWidget.getChildCount(); i++) {
            tabWidget.getChildAt(i).setBackgroundResource(R.drawable.tab_bg);
        }
    }
    
    @Override
	public void onBackPressed() {
    	// The dialog appears only after an edit. "Yes" finishes the activity; "No" has a null
    	// listener and just dismisses the dialog.
    	if(userChanged) {
    		new AlertDialog.Builder(RegisterActivity.this).setMessage("Cancel creating profile?")
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() { 
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	finish();
                }}).setNegativeButton("No", null).create().show();
    	} else {
    		super.onBackPressed();
    	}
	}
    
    public void backClick(View view) {
		onBackPressed();
	}

	public void locationClick(View view) {
		Intent intent = new Intent(this, LocationActivity.class);
		startActivityForResult(intent, REQ_PICK_LOCATION);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		// Only a successful picker result is used. The city and country overwrite earlier values,
		// and text5 is updated only when hasLocation accepts the new pair. userChanged is set
		// either way.
		if (resultCode == RESULT_OK && requestCode == REQ_PICK_LOCATION) {
			
			newUser.city=data.getStringExtra("city");
			newUser.country=data.getStringExtra("country");
			if(newUser.hasLocation()) {
				text5.setText(newUser.getLocation());
			}
			
			userChanged = true;			
		}
	}
	
	/**
	 * Layout click handler that flips the policy checkbox on each call.
	 */
	public void PolicyCheck(View v){
		if(checkBox.isChecked()) {
			checkBox.setChecked(false);
		} else {checkBox.setChecked(true);}
		
	}

	public void PolicyText(View view) {
		Intent intent = new Intent(this, PolicyActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Checks run in this order: gender, email present, email format, nickname, password present,
	 * passwords equal, location, policy accepted. Only the first failure is shown. For example,
	 * with a valid email and name, text3 "abc" and text4 "abd" give "Passwords do not match". The
	 * password is copied into newUser only after every check passes.
	 */
	public void registerClick(View view) {
		Pattern emailAddressPattern = Patterns.EMAIL_ADDRESS;
		
		// The passwords are read from their fields here, while the email and name are already kept
		// in newUser by the watchers.
		String pass1 = text3.getText().toString();
		String pass2 = text4.getText().toString();
		
		if (Helper.nullOrEmpty(newUser.Gender)) {
			Helper.toast(this, "Select your gender");
		} else if (Helper.nullOrEmpty(newUser.email)) {
		Helper.toast(this, "Enter your e-mail");
		} else if (!emailAddressPattern.matcher(newUser.email).matches()) {
			Helper.toast(this, "Enter valid e-mail");
		} else if (Helper.nullOrEmpty(newUser.name)) {
			Helper.toast(this, "Enter your nickname");
		} else if (Helper.nullOrEmpty(pass1)) {
			Helper.toast(this, "Enter your password");
		} else if (!pass1.equals(pass2)) {
			Helper.toast(this, "Passwords do not match");
		} else if(!newUser.hasLocation()) {
			Helper.toast(this, "Pick your actual location");
		} else if(!checkBox.isChecked()){
			Helper.toast(this, "You have to agree with the policy");
		} else {			
			newUser.password = pass1;
			
			registerUser();
		}
	}

	private void registerUser() {
		new RegisterTask().execute();
	}
	
	/**
	 * doInBackground runs off the UI thread; onPreExecute and onPostExecute run on it and show and
	 * hide the progress view around the call.
	 */
	private class RegisterTask extends AsyncTask<Void, Void, LoginResponse> {
		
		@Override
		protected void onPreExecute() {
			progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected LoginResponse doInBackground(Void... params) {
			return Server.register(newUser);
		}

		@Override
		protected void onPostExecute(LoginResponse resp) {
			progress.setVisibility(View.GONE);
			// A null response or a missing acknowledge counts as a connection failure. Any
			// acknowledge other than 1 shows the server's message, and 1 logs in with the returned
			// user.
			if (null == resp || null == resp.acknowledge) {
				Helper.toast(RegisterActivity.this, R.string.connection_failed);
			} else if (resp.acknowledge.intValue() != 1) {
				Helper.toast(RegisterActivity.this, resp.message);
			} else {
				loginUser(resp.user);
			}
		}
	}
	
	private TextWatcher textWatcher1 = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Copies the whole field on every change and marks the profile as edited.
			if(!initializing) {
				newUser.email = text1.getText().toString();
				userChanged = true;
			}
		}
	};
	
	private TextWatcher textWatcher2 = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if(!initializing) {
				newUser.name = text2.getText().toString();
				userChanged = true;
			}
		}
	};

	/**
	 * Stores the user on the application, opens MainActivity, and finishes so that back from the
	 * main screen does not return here.
	 */
	public void loginUser(User user) {
		
		((MyApplication)getApplication()).setUser(user);
		
		Intent intent = new Intent(this, MainActivity.class);
		
		startActivity(intent);
		finish();
	}

	/**
	 * Swaps the drawables so only the chosen gender looks active, then stores "M"; setFemale
	 * mirrors this with "F".
	 */
	public void setMale(View view) {
		maleBtn.setBackgroundResource(R.drawable.male);
		femaleBtn.setBackgroundResource(R.drawable.female_inactive);
		userChanged = true;
		newUser.Gender = "M";
	}

	public void setFemale(View view) {
		femaleBtn.setBackgroundResource(R.drawable.female);
		maleBtn.setBackgroundResource(R.drawable.male_inactive);
		userChanged = true;
		newUser.Gender = "F";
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
