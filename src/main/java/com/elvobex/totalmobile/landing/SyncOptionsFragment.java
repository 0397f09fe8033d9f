/*
 * Shows the sync settings screen, where the user picks a sync method and, for Titan Drive, a
 * database from a quick list. onAttach sets screen-size flags that choose between a sized
 * AlertDialog built in onCreateDialog and a frameless full-screen view built in onCreateView; both
 * paths read the stored settings, then wire buttons, spinners and header. Each spinner choice is
 * saved through DriveApi or DriveQuickListsAPI, and the database list comes from local databases
 * or a DriveQuickListTask fetch reporting to onQuickListsLoaded. On stop, the listener learns
 * whether the sync method changed.
 */
package com.elvobex.totalmobile.landing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.sync.SyncConstants.SyncMethod;
import com.elvobex.totalmobile.sync.drive.AbstractDriveTask;
import com.elvobex.totalmobile.sync.drive.DriveApi;
import com.elvobex.totalmobile.sync.drive.DriveQuickListTask;
import com.elvobex.totalmobile.sync.drive.DriveQuickListsAPI;
import com.elvobex.totalmobile.sync.drive.QuickListsTask;
import com.elvobex.totalmobile.sync.total.PairingHelper;
import com.elvobex.util.DeviceUtils;
import com.elvobex.util.LangUtils;
import com.elvobex.util.UIUtils;
import com.elvobex.analytics.Analytics;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Dialog for choosing the sync method and the Titan Drive database.
 */
public class SyncOptionsFragment extends DialogFragment
implements DriveQuickListTask.QuickListCallback {
    /**
     * rootView is inflated once, in either onCreateView or onCreateDialog depending on usesDialogLayout. updateHeader,
     * showQuickListProgress and showConfigureButton all read it, so it must be set before
     * setupButtons runs.
     */
    private View rootView;
    private Spinner syncUsingSpinner;
    private Spinner quickListSpinner;
    /**
     * Held weakly so this dialog does not keep the listener reachable; onStop checks it is alive,
     * and the configure button passes null once it is gone.
     */
    private WeakReference<SyncOptionsListener> listenerRef;
    /**
     * Set by cancelTasks; once true, any quick-list result that arrives later is dropped instead
     * of touching the dismissed views.
     */
    private boolean cancelled=false;
    /**
     * Toggled, not set, on each change of method, so it ends true only when the final method
     * differs from the starting one.
     */
    private boolean methodChanged=false;

    /**
     * Working copy of the stored sync method, read in readSyncSettings and written back through
     * DriveApi whenever it is chosen.
     */
    private SyncMethod syncMethod;
    /**
     * Saved quick-list token for the chosen database; new picks are compared with it so that an
     * unchanged choice is not saved again.
     */
    private String selectedDatabase;
    private DriveQuickListTask driveListLoader;
    private AbstractDriveTask quickListTask;
    
    public interface SyncOptionsListener {
    	void onSyncOptionsChanged(boolean methodChanged);
    }
	/**
	 * Defaults to true but is overwritten in onAttach, which runs before onCreate and before the
	 * dialog and view callbacks that read it.
	 */
	protected boolean usesDialogLayout = true;
    protected boolean isTablet;
    protected boolean isPhone;
    protected boolean isSmallScreen;

	public SyncOptionsFragment() {
		super();
	}
	
    /**
     * The listener given here is the one onStop notifies with methodChanged and the one handed on to
     * CloudConnectionFragment.
     */
    public static void showSyncOptions(FragmentManager manager,
    		Context context, SyncOptionsListener syncManager) {
    	// Must have either a live network connection, or some local databases in order to proceed
    	if (DeviceUtils.isNetworkConnected(context) 
    			|| !DriveQuickListsAPI.listLocalDatabases().isEmpty()) {
	        SyncOptionsFragment fragment = new SyncOptionsFragment();
	        fragment.setListener(syncManager);
	        fragment.show(manager, SyncOptionsFragment.class.getName());
    	} else {
    		UIUtils.showNoNetworkDialog(context);
    	}
    }
    
	public void setListener(SyncOptionsListener listener) {
    	this.listenerRef = new WeakReference<SyncOptionsListener>(listener);
	}

	/**
     * Abandon all network/file tasks.
     */
    private void cancelTasks() {
    	// The flag is set before the tasks are cancelled, so a callback delivered after this point
    	// returns early.
    	this.cancelled = true;
    	if (quickListTask != null) {
    		quickListTask.cancel(true);
    	}
	    if (driveListLoader != null) {
	    	driveListLoader.cancel(true);
	    }
	    // Dismissing stops the fragment, so onStop then reports methodChanged to the listener.
	    dismiss();
    }

    /**
     * Fills the database spinner only for Titan Drive. Offline, it lists local databases directly
     * and needs no credentials. Online with Drive credentials, it shows the progress bar and
     * starts a fetch. Online without credentials, or for any other method, it does nothing and the
     * spinner stays as it was.
     */
    private void loadQuickLists() {
        if (!DeviceUtils.isNetworkConnected(getActivity()) 
    			&& syncMethod == SyncMethod.TitanDrive) {
        	this.populateQuickLists(DriveQuickListsAPI.listLocalDatabases());
    	} else if (DriveApi.hasCredentials() 
        		&& syncMethod == SyncMethod.TitanDrive) {
        	showQuickListProgress(true);
        	
        	// This fragment is the callback, so the result lands in onQuickListsLoaded; the loader
        	// is kept in a field so cancelTasks can abort it.
        	driveListLoader = new DriveQuickListTask(this);
		    driveListLoader.fetch();
        }
    }

	private void readSyncSettings() {
		// Back and outside touches do not dismiss the dialog, so the user leaves through Done or
		// the configure button, and both call cancelTasks.
		this.setCancelable(false);
	
		this.syncMethod = DriveApi.getSyncMethod();
		this.selectedDatabase = DriveQuickListsAPI.getToken();
	}

	private void setupQuickListSpinner(View rootView) {

		quickListSpinner = (Spinner)rootView.findViewById(R.id.titanDriveQuickListSpinner); 
		// Stays disabled until populateQuickLists installs an adapter; if no list is ever loaded,
		// it remains disabled.
		quickListSpinner.setEnabled(false);
		
		loadQuickLists();
	}

	/**
	 * The captured list must be the one backing the adapter, because the selected position is used
	 * as an index into it.
	 */
	private void setQuickListListener(final List<String> list) {
		quickListSpinner.setOnItemSelectedListener(
        		new AdapterView.OnItemSelectedListener() {
		        @Override
		        public void onItemSelected(AdapterView<?> adapterView, View view,  
		        		int position, long index) {
	                saveDatabaseSelection(list.get(position));
		        }
		        public void onNothingSelected(AdapterView<?> adapterView) {
		            return;
		        } 
			});				
	}

	/**
	 * Spinner positions in R.array.sync_options are treated as SyncMethod ordinals in both
	 * directions: setSelection uses the ordinal, and the listener maps a position back with
	 * values()[position]. Reordering either the array or the enum breaks the mapping.
	 */
	private void setupSyncSpinner(View rootView) {
		syncUsingSpinner = (Spinner)rootView.findViewById(R.id.sync_using_spinner);

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), 
                R.array.sync_options, 
                android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(
        		android.R.layout.simple_spinner_dropdown_item);	

        // Apply the adapter to the spinner
        syncUsingSpinner.setAdapter(adapter);
        
        
        switch (syncMethod) {
        case TitanDrive:
	        syncUsingSpinner.setSelection(SyncMethod.TitanDrive.ordinal());
	        break;
	        
        case TotalForMobileCloud:
	        syncUsingSpinner.setSelection(SyncMethod.TotalForMobileCloud.ordinal());
	        break;
	        
        // For any other stored method, a paired device is switched to TotalForMobileCloud and
        // saved, but the spinner selection is not changed here; on an unpaired device the method
        // is left as read.
        default:
	        if (PairingHelper.isPaired()) {
	        	syncMethod=SyncMethod.TotalForMobileCloud;
	        	DriveApi.setSyncMethod(syncMethod);
	        }
        	break;
        }
	        
	    // The listener is attached after setSelection. A call with the method already held does
	    // not toggle methodChanged, but onSyncMethodSelected still re-saves it, refreshes the
	    // header and, for Titan Drive, reloads the quick lists.
	    syncUsingSpinner.setOnItemSelectedListener(
	    		new AdapterView.OnItemSelectedListener() {
	        @Override
	        public void onItemSelected(AdapterView<?> adapterView, View view,  
	        		int position, long index) {
	        	SyncMethod newSyncMethod=SyncMethod.values()[position];
	        	
	        	onSyncMethodSelected(newSyncMethod);
	        }
	        public void onNothingSelected(AdapterView<?> adapterView) {
	            return;
	        } 
			});				
	}

	/**
	 * Button wiring is followed by the sync spinner, then the quick-list spinner, then the header.
	 * The sync spinner may replace syncMethod, and both the list load and the header read it
	 * afterwards.
	 */
	private void setupButtons(View rootView) {
        View doneBtn = rootView.findViewById(R.id.doneButton);
        doneBtn.setOnClickListener(
	    		new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
	        	 // Starts a Drive sync only when credentials exist, Titan Drive is chosen, a
	        	 // database is selected and the device is online; otherwise Done just closes the
	        	 // dialog.
	        	 if (DriveApi.hasCredentials()
	        			 && syncMethod == SyncMethod.TitanDrive 
	        			 && !LangUtils.isEmpty(selectedDatabase)
	        			 && DeviceUtils.isNetworkConnected(getContext())) {
	        		 startDriveSync();			        			
				 }
	        	 
			     cancelTasks();
			 }
		});

        TextView cloudConfigButton = (TextView)rootView.findViewById(R.id.configureTotalForMobileSync);
        cloudConfigButton.setOnClickListener(
	    		new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				// This dialog is closed first; then either the cloud connection dialog or a
				// not-connected notice is shown.
				cancelTasks();
				if (DeviceUtils.isNetworkConnected(getContext())) {
					final FragmentManager fm=getActivity().getSupportFragmentManager();
					
					if (fm != null) {
						CloudConnectionFragment frag=CloudConnectionFragment.newInstance(null);
						// Hands on the same listener, or null if it has already been collected.
						frag.setSyncManager(listenerRef!=null?listenerRef.get():null);
						
				        frag.show(fm, CloudConnectionFragment.class.getName());
					}
				} else {
	    			(new NotConnectedDialog(getContext())).show();						
				}
			 }
	    	}
	     );
        
        setupSyncSpinner(rootView);
        setupQuickListSpinner(rootView);
        updateHeader(syncMethod);

	}
	
	/**
	 * Logs the selection event on every call but saves the token only when it differs, so picking
	 * the already saved database again logs without writing.
	 */
	private void saveDatabaseSelection(String newSelection) {
        Analytics.logEvent("syncOptions_database_select", null);

        if (!LangUtils.stringsEqual(newSelection, selectedDatabase)) {
            selectedDatabase = newSelection;
            DriveQuickListsAPI.saveToken(newSelection);
        }
	}
	

	/**
	 * Example: starting on TitanDrive, choosing TotalForMobileCloud sets methodChanged to true,
	 * and choosing TitanDrive again sets it back to false, so onStop reports no change.
	 */
	private void onSyncMethodSelected(SyncMethod newSyncMethod) {
		if (syncMethod != newSyncMethod) {
    		methodChanged = !methodChanged;
    	}
		
    	// Only the two methods below are handled; any other value changes nothing beyond the
    	// toggle above.
    	switch (newSyncMethod) {
		case TitanDrive: {
            syncMethod = newSyncMethod;
			DriveApi.setSyncMethod(syncMethod);
			
		    updateHeader(syncMethod);
			
	        // Each switch back to Titan Drive reloads the list, which may start a new fetch that
	        // replaces driveListLoader.
	        loadQuickLists();

            Analytics.AnalyticsParams params = new Analytics.AnalyticsParams();
            params.put("sync_type", "drive");
            Analytics.logEvent("syncOptions_sync", params.build());
			 	        
	        break;
		}
			
		case TotalForMobileCloud: {
            syncMethod = newSyncMethod;
			DriveApi.setSyncMethod(syncMethod);

		    updateHeader(syncMethod);

            // Both branches log the same event name and are told apart only by sync_type.
            Analytics.AnalyticsParams params = new Analytics.AnalyticsParams();
            params.put("sync_type", "legacy");
            Analytics.logEvent("syncOptions_sync", params.build());
	        
			 break;
		}
		}
		
	}

	/**
	 * Take a list of databases and finalize setup of the list spinner.
	 */
	private void populateQuickLists(List<String> qlist) {
	    // Ignore list load if user chose to go back while download was in progress
	    if (cancelled) {
	    	return;
	    }
		
		ArrayAdapter<String> spinnerArrayAdapter 
			= new ArrayAdapter<String>(getContext(), 
			android.R.layout.simple_spinner_item, qlist);
		
		spinnerArrayAdapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);

		// This is the only place where the database spinner becomes usable.
		quickListSpinner.setAdapter(spinnerArrayAdapter);
		quickListSpinner.setEnabled(true);
		
		// Select previous selection if there is one
		int selectionIdx=0;
		if (!LangUtils.isEmpty(selectedDatabase)) {
			try {
				// indexOf gives -1 when the saved database is missing from the list, and Math.max
				// turns that into 0: a saved "B" with the list [A, C] selects A. An empty saved
				// value also selects index 0.
				selectionIdx = Math.max(0, qlist.indexOf(selectedDatabase));
			} catch (Throwable t) {}
		}
		
		// Kill listener so it's not called when setSelection is done
		quickListSpinner.setOnItemSelectedListener(null);
		quickListSpinner.setSelection(selectionIdx);
		
		// Set up listener that handles item selection
		setQuickListListener(qlist);
	}

	/**
	 * Set visibility of progress bar based on state of quick list download.
	 */
	private void showQuickListProgress(boolean visible) {
    	// Looked up on rootView, so this must not run before the view is inflated; a layout
    	// without the bar is silently ignored.
    	ProgressBar pBar = (ProgressBar)rootView.findViewById(R.id.getQuickListsProgressBar);
    	
    	if (pBar != null) {
    		pBar.setVisibility(visible?View.VISIBLE:View.GONE);
    	}
	}

    @Override
    public void onAttach(Context activity) {
    	super.onAttach(activity);
        // Only a normal-size screen switches to the full-screen layout, since usesDialogLayout is
        // the inverse of isSmallScreen.
        isTablet = DeviceUtils.isXLargeScreen(activity);
        isPhone = DeviceUtils.isLargeScreen(activity);
        isSmallScreen = DeviceUtils.isNormalScreen(activity);
        usesDialogLayout = !isSmallScreen;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle only takes effect when called before the dialog is created, which is why it
        // runs here.
        if (!usesDialogLayout) {
            // Frameless full screen style
            setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        }
    }

    /** 
     * Adjust dialog size if device type doesn't use full screen layout.
     */
    protected void resizeDialog(Dialog dialog) {
        // Width is a fraction of the screen width: tablets use 85% in portrait and 55% in
        // landscape, phones 90% and 60%, and any other size keeps its default. Example: a 1080 px
        // wide portrait phone gives 1080 × 0.90 = 972 px, with the height left to wrap the
        // content.
        if (dialog == null || getActivity() == null || !usesDialogLayout) return;

        float widthPercentage=0; 
        
        Configuration configuration = getResources().getConfiguration();
        if (isTablet) {
        	int screenOrientation = configuration.orientation;
        	widthPercentage = ((screenOrientation == Configuration.ORIENTATION_PORTRAIT)? 
            		(float).85 : (float).55); 
        	
        	
        } else if (isPhone) {
        	int screenOrientation = configuration.orientation;
        	widthPercentage = ((screenOrientation == Configuration.ORIENTATION_PORTRAIT)? 
            		(float).90 : (float).60);
        	
        	
        } else {return;}

        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        int width = (int) (metrics.widthPixels * widthPercentage);

        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    
    /** 
     * Setup the view manager and views.
     */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With the dialog layout, the content view is built in onCreateDialog, so only the full-screen path
        // inflates here.
        if (usesDialogLayout) {
            // The dialog path leaves view creation to the superclass, because its content is
            // already set on the AlertDialog.
            return super.onCreateView(inflater, container, savedInstanceState);
        } else {
            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.sync_options_background)));
            }
            
            rootView = inflater.inflate(R.layout.sync_options, null);

            // Settings must be read before setupButtons, because the spinners and the header use
            // syncMethod and selectedDatabase.
            readSyncSettings();
            setupButtons(rootView);

            return rootView;
        }
	}

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (usesDialogLayout) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            rootView = getActivity().getLayoutInflater().inflate(R.layout.sync_options, null);
            
            readSyncSettings();
            
            
            setupButtons(rootView);

            builder.setView(rootView);

            builder.setCancelable(false); // Disable back button
            
            AlertDialog dialog = builder.create();
            // Requested right after create() and before the dialog is shown, since window features
            // cannot be requested once content has been added.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        } else {
            return super.onCreateDialog(savedInstanceState);
        }
    }

	/**
     * Callback that receives quick list results
     */
	@Override
	public void onQuickListsLoaded(int resultCode, List<String> quickLists) {
	    // Ignore list load if user chose to go back while download was in progress
	    if (cancelled) {
	    	// A result that arrives after cancelling returns before touching any view, including
	    	// the progress bar.
	    	return;
	    }

		// 0 means the lists were loaded
		if (resultCode == 0) {
			// Any non-zero code leaves the spinner without a new list, but the progress bar is
			// still hidden below.
			populateQuickLists(quickLists);
		}
		
		showQuickListProgress(false);
	}

    /**
     * Titan Drive shows the database spinner and hides the status and the configure button.
     * TotalForMobileCloud shows a pairing status, clears the footer and shows the configure button
     * instead of the spinner. Other methods leave the header as it is.
     */
    private void updateHeader(SyncMethod syncMethod) {
    	TextView titleView=(TextView)rootView.findViewById(R.id.syncOptionsHeaderTitle);

    	TextView statusView=(TextView)rootView.findViewById(R.id.syncOptionsHeaderTitleStatus);

    	TextView footerView=(TextView)rootView.findViewById(R.id.syncUsingSelectionFooter);
    	
        switch (syncMethod) {
        case TitanDrive:
        	titleView.setText(R.string.sync_using_titan_drive_title);
        	footerView.setText(R.string.sync_using_titan_drive_footer);
	        statusView.setVisibility(View.GONE);
        	showConfigureButton(false);
        	break;
        case TotalForMobileCloud:
        	String statusText=" "+ 
        	(PairingHelper.isPaired()? 
        		getString(R.string.sync_using_tfmcloud_status_connected) :
                getString(R.string.sync_using_tfmcloud_status_disconnected));

            titleView.setText(R.string.sync_using_tfmcloud_title);
	        statusView.setText(statusText);
	        statusView.setVisibility(View.VISIBLE);
        	footerView.setText("");
        	showConfigureButton(true);

        	
        	break;
        }
    }
    
    private void showConfigureButton(boolean show) {
    	// Within this method, the configure button and the quick-list container are shown one at a
    	// time, never together.
    	TextView cloudConfigButton = (TextView)rootView.findViewById(R.id.configureTotalForMobileSync);
    	View quickListSpinnerContainer = (View)rootView.findViewById(R.id.titanDriveQuickListSpinnerContainer);
    	
    	if (show) {
    		cloudConfigButton.setVisibility(View.VISIBLE);
    		quickListSpinnerContainer.setVisibility(View.GONE);
    	} else {
    		cloudConfigButton.setVisibility(View.GONE);
    		quickListSpinnerContainer.setVisibility(View.VISIBLE);
    	}
    }

    @Override
    public void onPause() {
    	super.onPause();
    }

    @Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
			// Resized before super.onResume runs, using the same width rules as a configuration change.
			resizeDialog(getDialog());
		super.onResume();
	}

	@Override
	public void onStop() {
		// Runs on every stop, not only on dismiss, so the listener can receive the current
		// methodChanged more than once; nothing is sent once the listener has been collected.
		if (LangUtils.isReferenceAlive(listenerRef)) {
			listenerRef.get().onSyncOptionsChanged(methodChanged);
		}
	
		super.onStop();
	}

	/**
     * Resize dialog on configuration change.
     */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        // Resize dialog on orientation change
        resizeDialog(getDialog());

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void startDriveSync() {
		// canSync decides whether a sync may start; if it returns false, Done closes the dialog
		// without syncing.
		if (QuickListsTask.canSync()) {
			QuickListsTask.runWithDialog(getActivity(), null, true);
		}
	}
}
