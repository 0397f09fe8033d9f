package com.elvobex.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.IBinder;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.elvobex.util.DeviceUtils;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.g.a_2;

import java.lang.ref.WeakReference;

abstract public class BaseFragment extends Fragment {

	abstract public boolean isDataLoaded();

	/**
	 * Does nothing by default; subclasses override it.
	 */
	public void setLoading(boolean loading) {

	}

	protected abstract void stopLoading();

	abstract public String getScreenName();

	abstract public String getScreenTitle();

	public abstract class BaseTask<Params, Progress, Result> extends
			AsyncTask<Params, Progress, Result> {

		protected BaseTask() {
		}

		/**
		 * Cancels with interruption and returns true when d1() is null or M1() or R1() is true.
		 * Callers should then skip further work. Errors thrown by cancel are swallowed.
		 */
		protected boolean cancelIfDetached() {
			final FragmentActivity activity = d1();
			if (activity == null || M1() || R1()) {
				try {
					cancel(true);
				} catch (Throwable e) {

				}
				return true;
			}
			return false;
		}

		/**
		 * From Honeycomb on, execute() runs tasks one at a time, so the thread pool is used to let
		 * tasks run in parallel. Returns this for chaining.
		 */
		public BaseTask<Params, Progress, Result> executeTask(Params... params) {
			if (DeviceUtils.isHoneycombOrLater()) {
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			} else {
				execute(params);
			}

			return this;
		}
	}

	public void invalidateOptions() {
		FragmentActivity activity = d1();
		// Other activity types get no menu refresh.
		if (activity instanceof AppCompatActivity) 
			((AppCompatActivity) activity).supportInvalidateOptionsMenu();
	}

	public boolean isInactive() {
		boolean ac = true;
		if (!M1() && d1() != null) {
			try {
				// Defaults to inactive, and any exception also counts as inactive.
				ac = y1() == null;
			} catch (Throwable e) {
				ac = true;
			}
		}
		return ac;
	}

	protected boolean isOnline() {
		return DeviceUtils.isLargeScreen(k1());
	}

	protected void setMenuEnabled(boolean enable) {
		FragmentActivity activity = d1();
		if (activity instanceof a_2) 		
			((a_2) activity).O().setSlidingEnabled(enable);
	}

	protected void showKeyboard(View v) {
		if (d1() == null)
			return;
		
		((InputMethodManager) d1().getSystemService(
				Context.INPUT_METHOD_SERVICE)).showSoftInput(v, 0);
	}

	public interface AttachListener {

	}

	@Override
	public void Z1(Activity activity) {
		if (activity instanceof AttachListener)
			new WeakReference<AttachListener>((AttachListener) activity);

		super.Z1(activity);
	}

	@Override
	public Animation e2(int transit, boolean enter, int nextAnim) {
		// Loading stops as soon as an exit transition is requested.
		if (!enter)
			stopLoading();
		
		return super.e2(transit, enter, nextAnim);
	}

	@Override
	public void t2() {
		stopLoading();
		super.t2();
	}

	/**
	 * Returns true only when a menu exists and its state was changed. Returns false if the menu is
	 * already in the requested state or no menu exists, even after falling back to V() or U().
	 */
	protected boolean setMenuOpen(boolean open) {
		FragmentActivity activity = d1();
		if (!(activity instanceof a_2)) 
			return false;
			
		a_2 sliding = (a_2) activity;
		SlidingMenu menu = sliding.O();
		if (menu != null) {
			if (open == menu.m())
				return false;

			if (open)
				menu.u();
			else
				menu.s();
		} else if (open)
			sliding.V();
		else
			sliding.U();

		return menu != null;
	}

	protected void toggleMenu() {
		FragmentActivity activity = d1();
		if (!(activity instanceof a_2)) 
			return;
			
		SlidingMenu menu = ((a_2) activity).O();
		if (menu != null) 
			menu.x();
	}
	
	protected View getActionBarContainer() {
		if (d1() == null) 
			return null;
		
		// Looks the framework id up by name. getIdentifier returns 0 when the id is absent, and
		// this method then returns null.
		int id = Resources.getSystem().getIdentifier("action_bar_container",
				"id", "android");
		if (id > 0)
			return d1().findViewById(id);
		
		return null;
	}

	protected ActionBar getActionBar() {
		FragmentActivity activity = d1();
		if (!(activity instanceof AppCompatActivity)) 
			return null;
		
		return ((AppCompatActivity) activity).getSupportActionBar();
	}

	protected void hideKeyboard() {
		if (H1() == null || d1() == null)
			return;

		IBinder token = H1().getWindowToken();

		((InputMethodManager) d1().getSystemService(
				Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(token, 0);
	}

	protected void hideKeyboardFrom(View view) {
		if (view == null || d1() == null)
			return;

		((InputMethodManager) d1().getSystemService(
				Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
				view.getWindowToken(), 0);
	}
}
