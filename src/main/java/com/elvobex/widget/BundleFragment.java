/*
 * Fragment whose state Bundle mirrors its arguments and is handed on pause to an activity
 * implementing StateSaver, held weakly so the fragment does not keep the activity alive.
 */
package com.elvobex.widget;

import android.app.Activity;
import android.os.Bundle;

import java.lang.ref.WeakReference;

abstract public class BundleFragment extends BaseFragment {

	protected Bundle state;
	
	private WeakReference<StateSaver> listenerRef;

	@Override
	public void onAttach(Activity activity) {
		if (activity instanceof StateSaver)
			this.listenerRef = new WeakReference<StateSaver>((StateSaver) activity);
		
		this.state = getArguments();
		super.onAttach(activity);
		
	}
	
	@Override
	public final void setArguments(Bundle savedInstanceState) {
		// A null argument becomes an empty Bundle, so state is never null after this call.
		if (savedInstanceState == null) 
			savedInstanceState = new Bundle();
		
		this.state = savedInstanceState;
		super.setArguments(savedInstanceState);
	}

	@Override
	public void onPause() {
		if (this.state != null && this.listenerRef != null && this.listenerRef.get() != null) 
			this.listenerRef.get().saveBundle(this.state);
		
		super.onPause();
	}

	public interface StateSaver {
		public void saveBundle(Bundle state);
	}
}
