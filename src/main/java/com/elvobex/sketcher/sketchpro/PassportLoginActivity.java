/*
 * Shows a login form and hands the typed user name and password back to the caller as activity
 * result extras. An optional inUserName extra prefills the user name and moves focus to the
 * password. The login button or the keyboard done action returns outUserName and outPassword with
 * RESULT_OK. Cancel and the optional close button return RESULT_CANCELED.
 */
package com.elvobex.sketcher.sketchpro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elvobex.sketcher.LayoutIds;
import com.elvobex.sketcher.ResourceIds;
import com.elvobex.util.LangUtils;

public class PassportLoginActivity extends Activity {

	private EditText userNameInput;
	private EditText passwordInput;
	private Button loginButton;
	
    /**
     * Returns the text as typed, without trimming or checks, and then finishes the activity.
     */
    private void returnCredentials() {
    	String userName = userNameInput.getText().toString();
    	String password = passwordInput.getText().toString();
    	
    	Intent data = new Intent();
    	data.putExtra("outUserName", userName);
    	data.putExtra("outPassword", password);
    	setResult(RESULT_OK, data);
    	
    	finish();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Inflate the custom login layout
		setContentView(LayoutIds.passportLogin);
    	
    	// Get controls
		userNameInput = (EditText)this.findViewById(ResourceIds.userNameInput);
		passwordInput = (EditText)this.findViewById(ResourceIds.passwordInput);
		loginButton = (Button)this.findViewById(ResourceIds.loginButton);
		
		String userName = null;
		Intent intent = this.getIntent();
		if (intent != null) {
			userName = intent.getStringExtra("inUserName");
		}
		
		// Set the user name if we already have one
		if (userName != null) {
			userNameInput.setText(userName);
			passwordInput.requestFocus();
		}
		
		Button cancelButton;
		cancelButton = (Button)this.findViewById(ResourceIds.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PassportLoginActivity.this.setResult(RESULT_CANCELED);
				PassportLoginActivity.this.finish();
			}
		});
		
		// Set up validation
		TextWatcher textWatcher = new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			// Runs after every change to either field and enables login only when both fields are
			// non-empty. For example, a user name with an empty password disables the button.
			public void afterTextChanged(Editable s) {
				String userName = userNameInput.getText().toString();
				String password = passwordInput.getText().toString();
				
				if (LangUtils.isEmpty(userName) || LangUtils.isEmpty(password))
					loginButton.setEnabled(false);
				else
					loginButton.setEnabled(true);
			}
		};
		userNameInput.addTextChangedListener(textWatcher);
		passwordInput.addTextChangedListener(textWatcher);

		// The done action calls returnCredentials directly, so it returns the fields even while
		// the login button is disabled.
		passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// actionId 6 is the IME "done" action
				if (actionId == 6) {
					returnCredentials();
					
					return true;
				}
				
				return false;
			}
		});		
		
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				returnCredentials();
			}
		});
		
		// The close button is optional in the layout and is checked for null, unlike the cancel
		// button.
		View closeButton = this.findViewById(ResourceIds.closeButton);
		if (closeButton != null) {
			closeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					PassportLoginActivity.this.setResult(RESULT_CANCELED);
					PassportLoginActivity.this.finish();
				}
			});
		}		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
