/*
 * Builds alert dialogs on an inflated custom layout instead of the platform's built-in one. The
 * constructor inflates the layout, installs it as the dialog view and keeps its title and message
 * TextViews. The standard setIcon, setMessage and setTitle overrides write into those views, and
 * typed twins return this class so calls can be chained. When show is called, it hides the title
 * panel if the title is empty and the message panel if the message is empty.
 */
package com.elvobex.totalmobile.fileeditor.menu;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elvobex.totalmobile.R;
import com.elvobex.util.LangUtils;

public class CustomDialogBuilder extends AlertDialog.Builder {

	private View dialogView;
	private TextView messageView;
	private TextView titleView;
	
	public CustomDialogBuilder(Context context) {
		super(context);
		// pull in the dialog/alert view
		dialogView = View.inflate(context, R.layout.custom_dialog_layout, null);
		setView(dialogView);
		
		titleView = (TextView) dialogView.findViewById(R.id.alertTitle);
		messageView = (TextView) dialogView.findViewById(R.id.message);
		
		dialogView.findViewById(R.id.titleDivider);
	}

	/**
	 * Overridden so that icons from the standard builder API go onto the custom title, drawn to
	 * the left of its text.
	 */
	@Override
	public AlertDialog.Builder setIcon(int holoDarkRefresh) {
		setIconRes(holoDarkRefresh);
		return this;
	}
	public CustomDialogBuilder setIconRes(int progressIconResId) {
		titleView.setCompoundDrawablesWithIntrinsicBounds(progressIconResId, 0, 0, 0);
		return this;
	}
	/**
	 * TextView.setCompoundDrawables draws the drawable with the bounds it already has, so the
	 * caller must set them first; the resource-id variant sizes its drawable by itself.
	 */
	public CustomDialogBuilder setIconDrawable(Drawable progressIcon) {
		titleView.setCompoundDrawables(progressIcon, null, null, null);
		return this;
	}

	@Override
	public AlertDialog.Builder setIcon(Drawable icon) {
		setIconDrawable(icon);
		return this;
	}

	@Override
	public AlertDialog.Builder setMessage(int message) {
		setMessageRes(message);
		return this;
	}
	public CustomDialogBuilder setMessageRes(int resId) {
		messageView.setText(resId);
		return this;
	}

	@Override
	public AlertDialog.Builder setMessage(CharSequence message) {
		setMessageText(message);
		return this;
	}
	public CustomDialogBuilder setMessageText(CharSequence message) {
		messageView.setText(message);
		return this;
	}

	@Override
	public AlertDialog.Builder setTitle(int title) {
		setTitleRes(title);
		return this;
	}
	public CustomDialogBuilder setTitleRes(int resId) {
		titleView.setText(resId);
		return this;
	}

	@Override
	public AlertDialog.Builder setTitle(CharSequence title) {
		setTitleText(title);
		return this;
	}
	public CustomDialogBuilder setTitleText(CharSequence title) {
		titleView.setText(title);
		return this;
	}
	
	public CustomDialogBuilder setTitleClickListener(View.OnClickListener onClickListener) {
		titleView.setOnClickListener(onClickListener);
		return this;
	}
	
	/**
	 * The custom view replaces the message area: contentPanel is hidden here, whatever message has
	 * been set.
	 */
	public CustomDialogBuilder setCustomView(View v) {
		FrameLayout customPanel = (FrameLayout) dialogView.findViewById(R.id.customPanel);
		customPanel.addView(v);
		dialogView.findViewById(R.id.contentPanel).setVisibility(View.GONE);
		return this;
	}
	
	/**
	 * Empty-text checks run at show time, so title and message may be set in any order before this
	 * call.
	 */
	@Override
	public AlertDialog show() {
		if (LangUtils.isEmpty(titleView.getText().toString())) {
			dialogView.findViewById(R.id.topPanel).setVisibility(View.GONE);
		}
		if (LangUtils.isEmpty(messageView.getText().toString())) {
			dialogView.findViewById(R.id.contentPanel).setVisibility(View.GONE);
		}
		return super.show();
	}
	
	
}
