package com.elvobex.sketcher.sketchpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elvobex.sketcher.LayoutIds;
import com.elvobex.sketcher.ResourceIds;
import com.elvobex.sketcher.BaseSketchFragment;
import com.elvobex.util.LangUtils;

/**
 * Dialog form of the login screen. Credentials go back through sendResultAndDismiss with 9 as the
 * first argument, using the same extras as the activity.
 */
public class PassportLoginDialogFragment extends BaseSketchFragment {
	
	private EditText userNameField;
	private EditText passwordField;
	private Button loginButton;
	/**
	 * Must be set through setUserName before the views are bound in onCreateView or onCreateDialog. Later calls do not
	 * change the field.
	 */
	private String initialUserName;
	
    private void returnCredentials() {
    	String userName = userNameField.getText().toString();
    	String password = passwordField.getText().toString();
    	
    	Intent data = new Intent();
    	data.putExtra("outUserName", userName);
    	data.putExtra("outPassword", password);
    	
    	sendResultAndDismiss(9, Activity.RESULT_OK, data);
    }
	
	/**
	 * Runs once, from onCreateView or onCreateDialog depending on shouldResize. The login and cancel buttons may be
	 * missing from the layout and are null-checked. The two input fields are required.
	 */
	private void bindViews(View view) {
		// Get controls
		userNameField = (EditText)view.findViewById(ResourceIds.userNameInput);
		passwordField = (EditText)view.findViewById(ResourceIds.passwordInput);
		loginButton = (Button)view.findViewById(ResourceIds.loginButton);
		
		// Set the user name if we already have one
		if (initialUserName != null) {
			userNameField.setText(initialUserName);
			passwordField.requestFocus();
		}
		
		Button cancelButton;
		cancelButton = (Button)view.findViewById(ResourceIds.cancelButton);
		if (cancelButton != null) {
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			});
		}
		
		// Set up validation
		TextWatcher textWatcher = new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			public void afterTextChanged(Editable s) {
				String userName = userNameField.getText().toString();
				String password = passwordField.getText().toString();
				
				if (loginButton != null) {
					if (LangUtils.isEmpty(userName) || LangUtils.isEmpty(password))
						loginButton.setEnabled(false);
					else
						loginButton.setEnabled(true);
				}
			}
		};
		userNameField.addTextChangedListener(textWatcher);
		passwordField.addTextChangedListener(textWatcher);

		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// actionId 6 is the IME "done" action
				if (actionId == 6) {
					returnCredentials();
					
					return true;
				}
				
				return false;
			}
		});		
		
		if (loginButton != null) {
			loginButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					returnCredentials();
				}
			});
		}
		
		View closeButton = view.findViewById(ResourceIds.closeButton);
		if (closeButton != null) {
			closeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			});
		}
	}
	
	@Override
	protected void updateSize(Dialog d) {
		if (d != null && getActivity() != null && shouldResize) {
			Log.d("Sketch", "SketcherDialogFragment: updateSize: isXLarge=" + isXLarge);
			
			// Resize the dialog (implying the window can no longer be packed to fit content)
			int width = 0;
			float widthPercentage = 1f;
			int currentOrientation = getResources().getConfiguration().orientation;
			
			// Dialog resize factors
			float huge_dialog_resize_factor_portrait = 0.80f;
			float huge_dialog_resize_factor_landscape = 0.50f;
			
			float medium_dialog_resize_factor_portrait = 0.90f;
			float medium_dialog_resize_factor_landscape = 0.60f;
			
			if (isXLarge) {
				widthPercentage = (currentOrientation == Configuration.ORIENTATION_PORTRAIT) ? huge_dialog_resize_factor_portrait : huge_dialog_resize_factor_landscape;
			} else if (isLarge) {
				widthPercentage = (currentOrientation == Configuration.ORIENTATION_PORTRAIT) ? medium_dialog_resize_factor_portrait : medium_dialog_resize_factor_landscape;
			} else {
				// This is a smaller screen that shouldn't be re-sized
				return;
			}
			
			// The cast truncates, so 1080 * 0.90 = 972.0 becomes 972.
			width = (int)(getActivity().getResources().getDisplayMetrics().widthPixels * widthPercentage);
			d.getWindow().setLayout(width, LayoutParams.WRAP_CONTENT);
		}
	}
	
	public void setUserName(String userName) {
		this.initialUserName = userName;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The style is applied only on the path where onCreateView builds the content itself.
		if (!shouldResize)
			setStyle(2, android.R.style.Theme_Holo_Light);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The two paths are exclusive. With shouldResize the content is inflated and bound in onCreateDialog,
		// otherwise here, so bindViews runs once either way.
		if (shouldResize) {
			// When resizing, the content is built together with the dialog
			return super.onCreateView(inflater, container, savedInstanceState);
		} else {
			view = inflater.inflate(LayoutIds.passportLogin, null);
			
			bindViews(view);
			
			return view;
		}
	}
	
	@Override
	public void onResume() {
		Dialog d = getDialog();
		updateSize(d);
		super.onResume();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (shouldResize) {
			AlertDialog.Builder bldr = new AlertDialog.Builder(getActivity());
			view = getActivity().getLayoutInflater().inflate(LayoutIds.passportLogin, null);
			
			bindViews(view);
			
			bldr.setView(view);
			// Back presses and outside touches do not dismiss. Only the buttons close the dialog.
			bldr.setCancelable(false);
			// This button is enabled whatever the text watcher decides, so empty fields can be
			// submitted from here.
			bldr.setPositiveButton("Login", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					returnCredentials();
				}
			});
			bldr.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dismiss();
				}
			});
			
			AlertDialog d = bldr.create();
			
			// requestFeature has to run before the dialog installs its content, which AlertDialog
			// does when first shown, not in create().
			d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);			
	        
	        return d;
		} else {
			return super.onCreateDialog(savedInstanceState);
		}
	}
}
