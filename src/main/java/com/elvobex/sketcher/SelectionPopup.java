/*
 * Shows a small popup beside a tapped point with one button for the first element in
 * ShapeRegistry, labeled by its kind: area, symbol or label. Clicking the button passes the stored
 * point to a weakly held listener and dismisses the popup. show sets up the button and stores the
 * point before showAt positions the window, and dismiss clears the point again.
 */
package com.elvobex.sketcher;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;

import java.lang.ref.WeakReference;

public class SelectionPopup {
	public interface SelectionListener {
		void onSelected(PointF pt);
	}

	/**
	 * The listener is held weakly so the popup does not keep it alive. The callback is skipped
	 * once the listener has been collected.
	 */
	private WeakReference<SelectionListener> listener;

	private PointF point;

	private View anchorView;

	/**
	 * Five buttons are inflated, but show only ever makes the first one visible.
	 */
	private Button[] buttons = new Button[5];

	private int popupWidth;

	private PopupWindow popupWindow;

	private WindowManager windowManager;

	public SelectionPopup(View parent, SelectionListener listener) {

		this.listener = new WeakReference<SelectionListener>(listener);

		anchorView = parent;

		windowManager = (WindowManager) parent.getContext().getSystemService(
				Context.WINDOW_SERVICE);

		popupWidth = (int) parent.getContext().getResources()
				.getDimension(DimenRes.popupWidthRes);

		popupWindow = new PopupWindow(parent.getContext());

		popupWindow.setBackgroundDrawable(parent.getContext()
				.getResources().getDrawable(DrawableRes.popupBackground));

		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(false);

		popupWindow.setWidth(popupWidth);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		LayoutInflater inflater = (LayoutInflater) parent.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mView = inflater.inflate(LayoutIds.selectionPopup, null);

		buttons[0] = (Button) mView.findViewById(ResourceIds.firstPopupButton);
		buttons[1] = (Button) mView.findViewById(ResourceIds.secondPopupButton);
		buttons[2] = (Button) mView.findViewById(ResourceIds.thirdPopupButton);
		buttons[3] = (Button) mView.findViewById(ResourceIds.fourthPopupButton);
		buttons[4] = (Button) mView.findViewById(ResourceIds.fifthPopupButton);

		popupWindow.setContentView(mView);
	}

	private class ButtonClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			if (listener != null && listener.get() != null)
				listener.get().onSelected(point);
			dismiss();
		}

	}

	private void showAt(PointF pt) {
		DisplayMetrics dm = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(dm);

		popupWindow.getContentView().setLayoutParams(
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
		popupWindow.getContentView().measure(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		int w = popupWindow.getWidth();
		int h = popupWindow.getContentView().getMeasuredHeight();

		// The margin is 20 dp in pixels, for example 40 on a density-2 screen.
		final int oset = (int) (20 * dm.density);

		final int yPos = (int) pt.y;

		float x = pt.x;
		// On the right half of the anchor, the popup shifts left by its own width to stay on
		// screen; either way it then moves right by twice the margin. For example, with a width of
		// 300, x = 700 and density 2: 700 - 300 + 80 = 480.
		if (x > anchorView.getWidth() / 2) {
			x = x - w;
		}

		int xPos = (int) (x + oset * 2);

		// The popup is centered vertically on the tap. If that puts its top above 0, it is placed
		// at the margin instead.
		int y = yPos - h / 2;

		Log.i("Test", "x=" + xPos + ", y=" + y);
		if (y < 0)
			y = oset;
		popupWindow.showAtLocation(anchorView, Gravity.TOP + Gravity.LEFT,
				xPos, y);

	}

	public void dismiss() {
		point = null;
		if (popupWindow.isShowing())
			popupWindow.dismiss();
	}

	/**
	 * Returns without showing when the registry is empty or the first element is none of the three
	 * known kinds. The point is stored only after the button text is chosen.
	 */
	public void show(PointF pt) {
		SketchElement el = ShapeRegistry.getInstance().getFirst();
		if (el == null)
			return;

		int i;
		// All buttons are hidden first so none stays visible from an earlier show.
		for (i = 0; i < buttons.length; i++)
			buttons[i].setVisibility(View.GONE);

		buttons[0].setVisibility(View.VISIBLE);
		buttons[0].setOnClickListener(new ButtonClickListener());

		if (el instanceof dvArea)
			buttons[0].setText(anchorView.getContext().getString(
					StringIds.areaButtonText));
		else if (el instanceof SketchItem)
			buttons[0].setText(anchorView.getContext().getString(
					StringIds.symbolButtonText));
		else if (el instanceof dvLabel)
			buttons[0].setText(anchorView.getContext().getString(
					StringIds.labelButtonText));
		else
			return;

		point = pt;

		showAt(pt);

	}

}
