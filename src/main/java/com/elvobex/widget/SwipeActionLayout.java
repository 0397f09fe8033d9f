/*
 * List row that reveals an action panel, using the shared adapter's single selected position to
 * record which row is open. Tapping edit stores this row's position in the adapter, notifies it
 * and animates the panel in. With opened set, cancel animates the panel out and clears the
 * position, the label does the same but animates only on the selected row, and a panel tap just
 * clears the position. update re-applies this state without animation when the row is bound. The
 * adapter is held weakly; once it is gone, the selection reads as -1 and changes are dropped.
 */
package com.elvobex.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvobex.totalmobile.R;

import java.lang.ref.WeakReference;

public class SwipeActionLayout extends RelativeLayout implements
		View.OnClickListener {
	// ACTION VIEWS
	public static final int editButtonId = R.id.editButton;
	public static final int cancelButtonId = R.id.cancelButton;
	public static final int labelId = R.id.label;
	public static final int hintId = R.id.hint;
	public static final int panelId = R.id.panel;

	private boolean alwaysShowDelete = false;	

	private WeakReference<SelectableAdapter> adapterRef;
	
	private int position = -1;
	private boolean opened = false;
		
	/**
	 * Always inflates action_item; alwaysShowDelete makes the cancel button visible when listeners
	 * are bound.
	 */
	public SwipeActionLayout(Context context, LayoutInflater inflater, SelectableAdapter adapter, boolean alwaysShowDelete) {
		super(context);
		inflater.inflate(R.layout.action_item,this);
		this.adapterRef = new WeakReference<SelectableAdapter>(adapter);
		this.alwaysShowDelete = alwaysShowDelete;
		bindClickListeners();
	}

	public SwipeActionLayout(Context context, LayoutInflater inflater, SelectableAdapter adapter, boolean showAlternateOption, boolean alwaysShowDelete) {
		super(context);
		int layout = R.layout.action_item;
		// showAlternateOption swaps in the alternate layout; views are still found by the same
		// ids, and a missing one simply gets no listener.
		if (showAlternateOption) 
			layout = R.layout.action_item_alternate;
		inflater.inflate(layout,this);
		this.adapterRef = new WeakReference<SelectableAdapter>(adapter);
		this.alwaysShowDelete = alwaysShowDelete;
		bindClickListeners();
	}

	private void openPanel(boolean withAnimation) {
		View btn = findViewById(editButtonId);
		if (btn != null)
			btn.setVisibility(View.GONE);
	
		animatePanel(true, withAnimation);		
	}
	
	private void bindClickListeners() {
		View view = findViewById(editButtonId);
		if (view != null)
			view.setOnClickListener(this);
		
		view = findViewById(cancelButtonId);
		if (view != null) {
			view.setOnClickListener(this);
			if (this.alwaysShowDelete)
				view.setVisibility(View.VISIBLE);
		}
			
		view = findViewById(labelId);
		if (view != null)
			view.setOnClickListener(this);
		
		view = findViewById(panelId);
		if (view != null)
			view.setOnClickListener(this);
	}

	private void notifyAdapterChanged() {
		if (this.adapterRef.get() != null) 
			this.adapterRef.get().notifyDataSetChanged();
	}

	/**
	 * When animated, an opening panel turns visible as the animation starts and a closing one
	 * turns gone as it ends, so it stays on screen throughout; otherwise visibility is set at
	 * once. The layout must contain the panel view.
	 */
	private void animatePanel(final boolean opening, boolean animated) {
		final View panel = findViewById(panelId);
		Animation animation = null;
		if (opening) {
			if (animated)
				animation = AnimationUtils.loadAnimation(getContext(), R.anim.panel_in);
		} else {
			if (animated)
				animation = AnimationUtils.loadAnimation(getContext(), R.anim.panel_out);
		}
		if (animation != null) {
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {					
					if (opening)
						panel.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (!opening)
						panel.setVisibility(View.GONE);
				}
			});

			panel.setAnimation(animation);
			panel.startAnimation(animation);
		} else {
			panel.setVisibility((opening ? View.VISIBLE : View.GONE));
		}
	}

	private void setDeleteItem(int position) {
		if (this.adapterRef.get() != null)
			this.adapterRef.get().setSelectedPosition(position);
		
	}

	public void update(int position, boolean opened) {
		this.position = position;
		this.opened = opened;

		final View panel = findViewById(panelId);
		final View btn = findViewById(editButtonId);
		
		// Hiding first means a row bound to a new position keeps no earlier open state; it reopens
		// only when opened is true and the adapter's selected position equals this row's.
		panel.setVisibility(View.GONE);
		if (opened) {
			if (btn != null)
				btn.setVisibility(View.VISIBLE);
			
			if (getDeleteItem() == this.position)
				openPanel(false);
			else
				animatePanel(false, false);			
		} else if (btn != null) {
			btn.setVisibility(View.GONE);
		}
	}

	protected void onPanelClick(View view) {
		// Clears the selection without notifying the adapter or closing the panel.
		setDeleteItem(-1);
	}

	protected void onEditClick(View view) {
		// Recording the position before notifying lets rows bound again afterwards see which item
		// is selected.
		setDeleteItem(this.position);
		notifyAdapterChanged();
		openPanel(true);
	}

	protected void onCancelClick(View view) {
		if (this.opened) {
			animatePanel(false, true);		
			setDeleteItem(-1);
			notifyAdapterChanged();
		}
	}

	protected int getDeleteItem() {
		return this.adapterRef.get() == null ? -1 : adapterRef.get().getSelectedPosition();
	}
	
	protected int getItemNumber() {
		return this.position;
	}

	protected void onDeleteClick(View view) {
		if (this.opened) {
			// Animates only on the selected row, but always clears the selection and notifies; a
			// row without opened ignores the tap.
			if (getDeleteItem() == this.position)
				animatePanel(false, true);

			setDeleteItem(-1);
			notifyAdapterChanged();
		}
	}

	@Override
	public void onClick(View view) {
		final int id = view.getId();
		if (id == editButtonId) {
			onEditClick(view);
		} else if (id == cancelButtonId) {
			onCancelClick(view);
		} else if (id == labelId) {
			onDeleteClick(view);
		} else if (id == panelId) {
			onPanelClick(view);
		}
	}

	public final void setText(String text) {
		TextView t = (TextView) findViewById(labelId);
		if (t != null)
			t.setText(text);
	}
}
