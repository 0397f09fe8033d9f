/*
 * Runs a popup window whose showAsDropDown acts as a toggle and whose dismissal is reported to any
 * number of listeners. The constructor installs the window's only dismiss listener, which calls
 * every listener added through addDismissListener. That listener then clears the shown flag after
 * 100 ms. During that delay a call to showAsDropDown still sees the popup as shown, so it
 * dismisses instead of opening.
 */
package com.elvobex.totalmobile.fileeditor.menu;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import java.util.ArrayList;

public class MenuPopupWindow extends PopupWindow {

	private ArrayList<OnDismissListener> dismissListeners;
	private boolean shown = false;
	/**
	 * Created with the constructing thread's Looper, so the popup must be built on a thread that
	 * has one, such as the UI thread.
	 */
	private Handler h = new Handler();

	public MenuPopupWindow(Context context) {
		super(context);
		dismissListeners = new ArrayList<OnDismissListener>();

		// Callers should use addDismissListener; calling setOnDismissListener would replace this
		// fan-out.
		setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {

				if (dismissListeners != null) {

					for (OnDismissListener l : dismissListeners) {
						l.onDismiss();
					}
				}
				setShown(false, 100);
			}
		});

	}

	private boolean dismissIfShown() {
		if (this.shown) {
			this.dismiss();
			return true;
		}
		return false;
	}

	/**
	 * A positive delay posts the update to the handler; any other value, such as the -1 used by
	 * showAsDropDown, applies it at once.
	 */
	private void setShown(final boolean shown, int delay) {
		if (delay > 0) {
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					MenuPopupWindow.this.shown = shown;
				}
			}, delay);
		} else {
			this.shown = shown;
		}
	}

	public void addDismissListener(OnDismissListener l) {
		if (dismissListeners != null)
			dismissListeners.add(l);
	}

	/**
	 * Compares the event's getX/getY with the content view's on-screen position, so the event must
	 * carry screen coordinates. Example: content at (100, 200) sized 300x400 gives y=650 for
	 * x=150, which is past the bottom edge at 600, so the result is true. Both edges count as
	 * inside.
	 */
	public boolean isOutsideTouch(MotionEvent ev) {
		final int x = (int) ev.getX();
		final int y = (int) ev.getY();

		final View contentView = this.getContentView();

		int[] contentViewLocation = new int[2];
		contentView.getLocationOnScreen(contentViewLocation);

		final int w = contentView.getWidth();
		final int h = contentView.getHeight();

		if ((x >= contentViewLocation[0])
				&& (x <= contentViewLocation[0] + w)) {

			return !((y >= contentViewLocation[1]) && (y <= contentViewLocation[1]
					+ h));
		}

		return true;

	}

	@Override
	public void showAsDropDown(View anchor) {
		// A second call while shown dismisses the popup and returns without showing it again.
		if (dismissIfShown()) {

			return;
        }
		setShown(true, -1);
		super.showAsDropDown(anchor);
	}

}
