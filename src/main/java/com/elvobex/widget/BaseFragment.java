/*
 * Base fragment that gives each screen a common life-cycle contract and helpers tied to the
 * hosting activity. Subclasses report load state, screen name and title, and stop their loading
 * through stopLoading, which runs on pause and when an exit animation is built. BaseTask runs
 * background work on the thread pool and can cancel itself once the fragment has lost its
 * activity. The other helpers act only when an activity is attached or the host is an
 * AppCompatActivity or SlidingFragmentActivity; otherwise they do nothing or return null or false.
 */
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
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.lang.ref.WeakReference;

abstract public class BaseFragment extends Fragment {

	abstract public boolean isDataLoaded();

	/**
	 * Default does nothing; subclasses that show progress override it.
	 */
	public void setLoading(boolean loading) {

	}

	/**
	 * Runs from onPause and from onCreateAnimation on exit, so it can be called more than once for
	 * one departure.
	 */
	protected abstract void stopLoading();

	abstract public String getScreenName();

	abstract public String getScreenTitle();

	/**
	 * Back press offered to the content fragment first; true when it was handled here.
	 */
	public boolean onBackPressed() {
		return false;
	}

	/**
	 * Inner, non-static class, so cancelIfDetached can query the owning fragment's activity and
	 * attach state.
	 */
	public abstract class BaseTask<Params, Progress, Result> extends
			AsyncTask<Params, Progress, Result> {

		protected BaseTask() {
		}

		/**
		 * Cancels with interruption and returns true when getActivity() is null or isDetached() or isRemoving() is true.
		 * Callers should then skip further work. Errors thrown by cancel are swallowed.
		 */
		protected boolean cancelIfDetached() {
			final FragmentActivity activity = getActivity();
			if (activity == null || isDetached() || isRemoving()) {
				try {
					cancel(true);
				} catch (Throwable e) {

				}
				return true;
			}
			return false;
		}

		/**
		 * From Honeycomb on, execute() runs tasks one after another on a serial executor, so the
		 * thread pool is named to let tasks run in parallel; returns this for chaining.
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
		FragmentActivity activity = getActivity();
		if (activity instanceof AppCompatActivity) 
			((AppCompatActivity) activity).supportInvalidateOptionsMenu();
	}

	/**
	 * True when the fragment is detached, has no activity, or getResources returns null or throws;
	 * any throwable counts as inactive.
	 */
	public boolean isInactive() {
		boolean ac = true;
		if (!isDetached() && getActivity() != null) {
			try {
				ac = getResources() == null;
			} catch (Throwable e) {
				ac = true;
			}
		}
		return ac;
	}

	protected boolean isLargeScreen() {
		return DeviceUtils.isLargeScreen(getContext());
	}

	protected void setMenuEnabled(boolean enable) {
		FragmentActivity activity = getActivity();
		if (activity instanceof SlidingFragmentActivity) 		
			((SlidingFragmentActivity) activity).getSlidingMenu().setSlidingEnabled(enable);
	}

	/**
	 * Flag 0 asks for the keyboard with no extra options; nothing happens without an activity.
	 */
	protected void showKeyboard(View v) {
		if (getActivity() == null)
			return;
		
		((InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE)).showSoftInput(v, 0);
	}

	public interface AttachListener {

	}

	@Override
	public void onAttach(Activity activity) {
		if (activity instanceof AttachListener)
			new WeakReference<AttachListener>((AttachListener) activity);

		super.onAttach(activity);
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// Stops loading as soon as an exit transition is created, then returns the default
		// animation.
		if (!enter)
			stopLoading();
		
		return super.onCreateAnimation(transit, enter, nextAnim);
	}

	@Override
	public void onPause() {
		stopLoading();
		super.onPause();
	}

	/**
	 * Returns true only when a menu exists and its state was changed. Returns false if the menu is
	 * already in the requested state or no menu exists, even after falling back to showMenu() or showContent().
	 */
	protected boolean setMenuOpen(boolean open) {
		FragmentActivity activity = getActivity();
		if (!(activity instanceof SlidingFragmentActivity)) 
			return false;
			
		SlidingFragmentActivity sliding = (SlidingFragmentActivity) activity;
		SlidingMenu menu = sliding.getSlidingMenu();
		if (menu != null) {
			// Already in the requested state: e.g. open=true while the menu is showing returns
			// false without calling showMenu.
			if (open == menu.isMenuShowing())
				return false;

			if (open)
				menu.showMenu();
			else
				menu.showContent();
		} else if (open)
			sliding.showMenu();
		else
			sliding.showContent();

		return menu != null;
	}

	protected void toggleMenu() {
		FragmentActivity activity = getActivity();
		if (!(activity instanceof SlidingFragmentActivity)) 
			return;
			
		SlidingMenu menu = ((SlidingFragmentActivity) activity).getSlidingMenu();
		if (menu != null) 
			menu.toggle();
	}
	
	protected View getActionBarContainer() {
		if (getActivity() == null) 
			return null;
		
		// Looks up the framework's own action bar container id by name; getIdentifier returns 0
		// when no such id exists, which yields null here.
		int id = Resources.getSystem().getIdentifier("action_bar_container",
				"id", "android");
		if (id > 0)
			return getActivity().findViewById(id);
		
		return null;
	}

	/**
	 * Null unless the host is an AppCompatActivity; the support action bar itself may also be
	 * null.
	 */
	protected ActionBar getActionBar() {
		FragmentActivity activity = getActivity();
		if (!(activity instanceof AppCompatActivity)) 
			return null;
		
		return ((AppCompatActivity) activity).getSupportActionBar();
	}

	protected void hideKeyboard() {
		if (getView() == null || getActivity() == null)
			return;

		// The root view's window token picks the window whose keyboard is hidden; hideKeyboardFrom
		// does the same with a given view.
		IBinder token = getView().getWindowToken();

		((InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(token, 0);
	}

	protected void hideKeyboardFrom(View view) {
		if (view == null || getActivity() == null)
			return;

		((InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
				view.getWindowToken(), 0);
	}
}
