/*
 * Shows a dialog with a text field that returns a typed label to its caller. The dialog is built
 * one of two ways depending on the inherited shouldResize flag. When it is true, onCreateDialog
 * inflates the layout into a non-cancelable AlertDialog and onCreateView defers to the base class.
 * When it is false, onCreate applies a frameless Holo Light style and onCreateView inflates the
 * layout itself. Both paths store the inflated layout in view and pass it to setupViews. onResume
 * later reads view to focus the field and show the keyboard.
 */
package com.elvobex.sketcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public class LabelDialogFragment extends BaseSketchFragment
{
	/**
	 * Wires the edit field, confirm, cancel and optional close controls inside the inflated
	 * layout; called once per inflation from either creation path.
	 */
	private void setupViews(View root)
	{
		final EditText text = (EditText) root.findViewById(ViewIds.labelEdit);
		final Button confirmButton = (Button) root.findViewById(ViewIds.okButton);
		final Button cancelButton = (Button) root.findViewById(ViewIds.cancelButton);

		// Confirm starts disabled and is re-enabled by the watcher below once the field holds at
		// least one character.
		confirmButton.setEnabled(false);
		text.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				if(s.length() < 1)
				{
					confirmButton.setEnabled(false);
				}
				else
				{
					confirmButton.setEnabled(true);
				}
			}
		});

		confirmButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Repeats the non-empty check, so a click cannot send a result while the field is
				// empty even if the button was enabled some other way.
				if(text.getText().length() > 0)
				{
					String label = text.getText().toString().trim();
					Intent intent = new Intent();
					// The result carries the trimmed label, an empty labelId and labelstamp false.
					intent.putExtra("label", label);
					intent.putExtra("labelId", "");

					intent.putExtra("labelstamp", false);
					// Sends the result with request code 7 and RESULT_OK through the base class,
					// which also dismisses the dialog.
					sendResultAndDismiss(7, Activity.RESULT_OK, intent);
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});

		// The close control is looked up with a null check, because only some layouts provide it.
		View cross = root.findViewById(ViewIds.closeButton);
		if(cross != null)
		{
			cross.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dismiss();
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The frameless style is applied only on the fragment-inflated path; the AlertDialog path
		// keeps the builder's styling.
		if(!shouldResize)
		{
			setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// On the AlertDialog path the layout was already inflated in onCreateDialog, so the base
		// implementation is used here.
		if(shouldResize)
		{
			return super.onCreateView(inflater, container, savedInstanceState);
		}

		view = inflater.inflate(LayoutIds.LABEL_DIALOG_LAYOUT, null);
		setupViews(view);

		return view;
	}

	@Override
	public void onResume()
	{
		// view must already be set by onCreateView or onCreateDialog before this runs. The soft
		// keyboard is forced visible only when the field actually gains focus.
		if(((EditText) view.findViewById(ViewIds.labelEdit)).requestFocus())
		{
			getDialog().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
		super.onResume();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		if(shouldResize)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			LayoutInflater inflater = getActivity().getLayoutInflater();

			//inflate view and setup click buttons
			view = inflater.inflate(LayoutIds.LABEL_DIALOG_LAYOUT, null);
			setupViews(view);

			builder.setView(view);
			// With cancel disabled, back or outside touches do not close the dialog; only the
			// buttons dismiss it.
			builder.setCancelable(false);

			AlertDialog alertDialog = builder.create();
			// The title feature is removed before the dialog is shown, because window features
			// must be requested before content is added.
			alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

			return alertDialog;
		}

		return super.onCreateDialog(savedInstanceState);
	}

	/**
	 * Empty override, so the base class's size adjustment never runs for this dialog.
	 */
	@Override
	protected void updateSize(Dialog dialog)
	{
	}
}
