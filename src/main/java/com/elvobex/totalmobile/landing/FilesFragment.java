/*
 * Shows the landing screen's file list in an expandable list whose rows hide per-file action
 * buttons, and keeps that list in step with local storage and the active sync service. A refresh
 * reloads local entries and pushes the synced and pending counts to the host. When a sync service
 * is active and the device is online, it also starts a background aggregate, whose result lands in
 * onAggregateDone; the refreshing flag blocks overlapping refreshes until then. Transfers and
 * deletes run through the inherited FileActionsFragment, and the callbacks here write progress and
 * results into the adapter. A long press or the sidebar edit item opens a contextual action mode
 * for batch download, upload and delete, and most dialog, sidebar and settings callbacks end in
 * refresh().
 */
package com.elvobex.totalmobile.landing;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.WrapperListAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.elvobex.analytics.Analytics;
import com.elvobex.log.ErrorLog;
import com.elvobex.log.TaggedLogger;
import com.elvobex.model.TotalXML;
import com.elvobex.sketcher.sketchpro.LicenseStorage;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobileConstants;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.features.FeatureManager;
import com.elvobex.totalmobile.sync.AggregateFiles;
import com.elvobex.totalmobile.sync.AggregateListener;
import com.elvobex.totalmobile.sync.FileItem;
import com.elvobex.totalmobile.sync.FileItemList;
import com.elvobex.totalmobile.sync.SettingsManager;
import com.elvobex.totalmobile.sync.SyncConstants.SyncMethod;
import com.elvobex.totalmobile.sync.SyncService;
import com.elvobex.totalmobile.sync.SyncServiceRegistry;
import com.elvobex.totalmobile.sync.drive.DriveApi;
import com.elvobex.totalmobile.sync.drive.QuickListsTask;
import com.elvobex.totalmobile.sync.total.PairingHelper;
import com.elvobex.util.DeviceUtils;
import com.elvobex.util.FilePaths;
import com.elvobex.util.PathType;
import com.tjerkw.slideexpandable.library.ActionSlideExpandableListView;
import com.tjerkw.slideexpandable.library.SlideExpandableListAdapter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Implements the listener interfaces so the aggregate task, dialogs, sidebar, settings refresher
 * and quick lists task can call back into this fragment; most of those callbacks end by calling
 * refresh().
 */
public class FilesFragment extends FileActionsFragment implements AggregateListener,
		SyncOptionsFragment.SyncOptionsListener,
		AccountFragment.AccountDialogListener,
		SidebarFragment.SidebarListener,
		SettingsManager.SettingsListener,
		QuickListsTask.QuickListsListener {

	private static final TaggedLogger LOG = TaggedLogger.forTag("FilesFragment");

	public FilesFragment() {

	}

	/**
	 * Implemented by the host activity to display the counts. onAttach captures it only when the
	 * activity implements it; otherwise the count updates still compute their values but tell no
	 * one.
	 */
	public interface CountListener {
		void setPendingCount(int count);
		void setSyncedCount(int count);
	}

	private ActionSlideExpandableListView listView;
	private View rootView;
	/**
	 * Held weakly, so it may be null or already cleared; every use checks both before calling
	 * through it.
	 */
	private WeakReference<CountListener> hostRef;
	/**
	 * Set in onCreateOptionsMenu. While it is null, the spinner and icon helpers skip their view
	 * work, but setRefreshSpinning still updates the refreshing flag.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Time in milliseconds at which the last remote aggregate started. onDialogClosed compares
	 * against it to skip refreshes that would come within 5 seconds of that start.
	 */
	private long lastRefreshTime;

	/**
	 * This gates refreshFiles. It is set when a remote aggregate starts, and cleared in
	 * onAggregateComplete or onPause.
	 */
	private boolean refreshing = false;
	/**
	 * Counts deletes begun in prepareDelete that have not yet reported completion.
	 * onOperationComplete decrements it but never below zero, and it schedules a refresh each time
	 * the count is zero after that step.
	 */
	private int pendingOperations = 0;

	/**
	 * Non-null only while the contextual bar is shown; onDestroyActionMode sets it back to null.
	 */
	private ActionMode actionMode;
	private boolean selectionMode = false;

	/**
	 * Each action reads the adapter's selection and passes it to the inherited batch operation
	 * only when it is non-empty. It then finishes the mode, and onDestroyActionMode leaves
	 * selection mode and clears the selection. Upload passes the list from
	 * getSelectedChangedItems(true) rather than the whole selection.
	 */
	private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

			FileItemAdapter fileAdapter = getFileAdapter();

			switch (item.getItemId()) {

				case R.id.action_download:
					if (fileAdapter != null) {
						List<FileItem> selectedItems = fileAdapter.getSelectedItems();
						if (selectedItems.size() > 0) {
							downloadItems(selectedItems);
						}
					}
					mode.finish();
					return true;

				case R.id.action_upload:
					if (fileAdapter != null) {
						List<FileItem> changedItems = fileAdapter.getSelectedChangedItems(true);
						if (changedItems.size() > 0) {
							uploadItems(changedItems);
						}
					}
					mode.finish();
					return true;

				case R.id.action_delete:
					if (fileAdapter != null) {
						List<FileItem> selectedItems = fileAdapter.getSelectedItems();
						if (selectedItems.size() > 0) {
							deleteItems(selectedItems);
						}
					}
					mode.finish();
					return true;

			}

			// Any other item id is reported as not handled and leaves the mode open.
			return false;

		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.landing_menu_contextual, menu);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Runs however the mode ends (an action, back, or the done button), so the selection
			// is cleared and tap-to-expand is restored on every path.
			setSelectionMode(false, false);
			actionMode = null;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu is unchanged, so the menu inflated in
			// onCreateActionMode is used as it stands.
			return false;
		}
		
	};

	/**
	 * Records the spin state in refreshing and, when the refresh action view exists, starts or
	 * clears an endlessly repeating spin on its icon. The early return makes a repeated call with
	 * the same value do nothing, so a running animation is never restarted.
	 */
	private void setRefreshSpinning(boolean spin) {

		if (refreshing == spin) {
			return;
		}

		refreshing = spin;

		if (refreshMenuItem != null &&
				MenuItemCompat.getActionView(refreshMenuItem) != null &&
				getActivity() != null) {

			ImageView imageView = (ImageView)MenuItemCompat.getActionView(refreshMenuItem).findViewById(R.id.refresh);
			Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.spin);
			animation.setRepeatCount(Animation.INFINITE);

			if (refreshing) {
				if (imageView != null) {
					imageView.startAnimation(animation);
				}

			} else {
				if (imageView != null) {
					imageView.clearAnimation();
				}

			}

		}

	}

	private void H4() {
	}

	private void refreshData() {
		if (LOG.isLoggable(Log.DEBUG)) {
			LOG.debug("refreshData");
		}
		// Only redraws the rows from the adapter's current data; it does not reload any files.
		getFileAdapter().notifyDataSetChanged();
	}


	/**
	 * Shows either the list or the empty-files panel, depending on the adapter's row count. Each
	 * visibility change is guarded, so the fade-in plays only on an actual switch. For example, if
	 * the count becomes 3 while the list is invisible, the list fades in and the panel goes to
	 * GONE; a second call with 3 rows changes nothing.
	 */
	private void updateEmptyState() {

		boolean hasFiles = getFileAdapter().getCount() > 0;

		if (hasFiles) {
			if (listView.getVisibility() != View.VISIBLE) {
				listView.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
				listView.setVisibility(View.VISIBLE);

			}
			View emptyFiles = rootView.findViewById(R.id.files_emptyfiles);

			if (emptyFiles != null) {
				if (emptyFiles.getVisibility() != View.GONE) {
					emptyFiles.setVisibility(View.GONE);
				}
			}

		} else {
			listView.setVisibility(View.INVISIBLE);

			View emptyFiles = rootView.findViewById(R.id.files_emptyfiles);

			if (emptyFiles != null) {

				if (emptyFiles.getVisibility() != View.VISIBLE) {
					emptyFiles.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
					emptyFiles.setVisibility(View.VISIBLE);

					View sidebar = emptyFiles.findViewById(R.id.cm_sidebar);

					if (sidebar != null) {
						// The sidebar inside the empty panel shows only when the device is not
						// paired and isSmallerThanDp reports true for 600. Either pairing or a
						// false result from that check hides it.
						boolean hideSidebar = (PairingHelper.isPaired() || !DeviceUtils.isSmallerThanDp(getActivity(), 600));
						sidebar.setVisibility(hideSidebar == false ? View.VISIBLE : View.GONE);

					}

				}

			}

		}
	}

	/**
	 * Swaps the toolbar refresh drawable between its normal and error forms. It is called from
	 * sync callbacks that can arrive after the fragment has detached, and the catch below covers
	 * that case.
	 */
	private void setRefreshIcon(boolean hasError) {

		if (refreshMenuItem != null && MenuItemCompat.getActionView(refreshMenuItem) != null) {
			ImageView imageView = (ImageView) MenuItemCompat.getActionView(refreshMenuItem).findViewById(R.id.refresh);

			if (imageView != null) {
				try {
					if (hasError) {
						imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_toolbar_refresh_error));

					} else {
						imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_toolbar_refresh));
					}

				} catch (IllegalStateException ex) {
					// fragment not attached to an activity
				}
			}
		}

	}

	private void setupListView(View view) {

		// Everything else in this class dereferences listView, so it needs this method to have run
		// from onCreateView first.
		listView = (ActionSlideExpandableListView) view.findViewById(android.R.id.list);
		listView.setVerticalFadingEdgeEnabled(false);
		
		enableItemClicks();

		// Only these six button ids inside an expanded row are forwarded, together with the row
		// position, to onOptionSelected.
		listView.setItemActionListener(new ActionSlideExpandableListView.OnActionClickListener() {
			@Override
			public void onClick(View itemView, View buttonView, int position) {
				onOptionSelected(itemView, buttonView, position);
			}
		}, R.id.file_option_edit, R.id.file_option_delete, R.id.file_option_share, R.id.file_option_upload, R.id.file_option_download, R.id.file_option_stop);
		
		// onItemLongClick2 always returns false, so the long press is not consumed here.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
				return onItemLongClick2(view, position, id);
			}

		});

		// The adapter starts empty and refreshFiles fills it later. getFileAdapter expects
		// listView.getAdapter() to return this adapter wrapped two levels deep.
		FileItemAdapter adapter = new FileItemAdapter(getActivity(), new FileItemList());

		// Restores the sort saved by the sidebar. The value 0, written by the name-sort item,
		// selects FileItemDescriptionComparator; any other value, including the 2 written by the
		// date-sort item, selects FileItemComparator.
		int sortOrder = TOTALMobilePreferences.getPreferences().getLastSort();

		if (sortOrder == 0) {
			adapter.setSortOrder(new FileItemDescriptionComparator());

		} else {
			adapter.setSortOrder(new FileItemComparator());

		}


		listView.setAdapter(adapter);
	}
	
	/**
	 * The synced count shown by the host is the adapter's localChangedCount, and the pending count
	 * below is its remoteChangedCount.
	 */
	private int updateSyncedCount() {

		int syncCount = getFileAdapter().localChangedCount();

		if (hostRef != null && hostRef.get() != null) {
			hostRef.get().setSyncedCount(syncCount);

		}

		return syncCount;
	}
	
	private int updatePendingCount() {

		int changeCount =  getFileAdapter().remoteChangedCount();

		if (hostRef != null && hostRef.get() != null) {
			hostRef.get().setPendingCount(changeCount);

		}
		
		return changeCount;
	}
	
	private void updateSelectionTitle() {
		if (actionMode != null) {
			int selectedItems = getFileAdapter().getSelectedCount();
			// Produces titles such as "3 selected" from the adapter's selected count.
			actionMode.setTitle(selectedItems + " selected");
		}
	}
	
	/**
	 * Starts a settings refresher only when online, passing this fragment as the SettingsListener.
	 * onSettingsUpdated turns a nonzero result into the error refresh icon.
	 */
	private void startSyncIfAvailable() {

		Activity activity = getActivity();

		if (activity != null && DeviceUtils.isNetworkConnected(activity)) {

			SettingsManager.createRefresher(this).start();
		}
	}

	private void enableItemClicks() {
		setItemClickEnabled(true);

	}

	/**
	 * When true, row taps go to the list's own expand handling, which opens the action panel. When
	 * false, a plain click listener replaces it, so taps reach onItemClick2, which toggles the
	 * row's selection in selection mode.
	 */
	private void setItemClickEnabled(boolean enabled) {
		if (enabled) {
			listView.enableExpandOnItemClick();

		} else {
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					onItemClick2(view, position, id);
				}
			});
		}
	}

	/**
	 * Does nothing when detached or when already in the requested mode. Entering switches taps to
	 * selection and starts the support action mode. Leaving restores expand-on-tap and clears the
	 * selection before edit mode is turned off. Both directions redraw the rows and collapse any
	 * open row panel. The host must be an AppCompatActivity, as the cast requires.
	 */
	private void setSelectionMode(boolean selectionMode, boolean showInToolbar) {
		AppCompatActivity activity = (AppCompatActivity)getActivity();

		if (activity == null) {
			return;
		}
		if (this.selectionMode == selectionMode) {
			//nothing to do
			return;
		}
		
		this.selectionMode = selectionMode;

		if (selectionMode) {
			setItemClickEnabled(false);
			actionMode = activity.startSupportActionMode(actionModeCallback);
		
		} else {
			enableItemClicks();
		}

		FileItemAdapter fileAdapter = getFileAdapter();
		if (fileAdapter != null) {
			if (!selectionMode) {
				fileAdapter.clearSelection();
			}
			fileAdapter.setEditMode(selectionMode);
			fileAdapter.notifyDataSetChanged();
		}

		SlideExpandableListAdapter slideAdapter = (SlideExpandableListAdapter)listView.getAdapter();

		if (slideAdapter != null) {
			slideAdapter.collapseLastOpen();
		}

	}

	/**
	 * Returns null while no adapter is set. Several callers use the result without a null check,
	 * so they rely on setupListView having run.
	 */
	private FileItemAdapter getFileAdapter() {

		if (listView.getAdapter() == null) {
			return null;
		} else {
			// the file adapter sits two wrapper adapters deep
			SlideExpandableListAdapter slideExpandableAdapter = (SlideExpandableListAdapter) listView.getAdapter();
			WrapperListAdapter actionAdapter = (WrapperListAdapter) slideExpandableAdapter.getWrappedAdapter();
			return (FileItemAdapter) actionAdapter.getWrappedAdapter();
		}

	}

	private void initList(View container) {
		setupListView(container);
	}

	/**
	 * The public entry point always asks for remote data as well; the local-only path is reached
	 * only through refreshFiles(true).
	 */
	public void refresh() {
		refreshFiles(false);
	}

	/**
	 * Example: online, with an active service and localOnly false, it reloads local entries,
	 * updates both counts, starts AggregateFiles and spins the icon, and onAggregateDone completes
	 * the list. With no active service, remote entries are cleared, the pending count is
	 * recomputed, and there is no spin. With an active service but no connection, only local data
	 * is shown. The refreshing check drops any call made while an aggregate is still running.
	 */
	private void refreshFiles(final boolean localOnly) {

		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		
		if (refreshing) {
			if (LOG.isLoggable(Log.DEBUG)) {
				LOG.debug("refreshFiles: ignored.  busy.");
			}
			return;
		}
		
		if (DeviceUtils.isNetworkConnected(activity)) {
			if (LOG.isLoggable(Log.DEBUG)) {
				LOG.debug("refreshFiles: updating sketchpro cache");
			}
			// The license cache is updated only when a connection is present.
			LicenseStorage.updateCache(activity);
		}

		long start = System.currentTimeMillis();

		if (LOG.isLoggable(Log.INFO)) {
			LOG.info("refreshFiles: localOnly=" + localOnly);
		}
	
		// Leaves selection mode first, so the rows are reloaded with no selection left over.
		setSelectionMode(false, true);

		boolean hasConnection = DeviceUtils.isNetworkConnected(activity);

		if (hasConnection) {

			H4();

		}
		
		FileItemAdapter fileAdapter = getFileAdapter();
		if (fileAdapter != null) {
			fileAdapter.reloadLocal();
		}
		
		// The counts are pushed after the local reload, so the host reflects local changes before
		// any remote result arrives.
		updateSyncedCount();
		updatePendingCount();

		if (!SyncServiceRegistry.hasActiveService()) {
			getFileAdapter().clearAllRemote();
			updatePendingCount();
			
		} else if (!localOnly && SyncServiceRegistry.hasActiveService() && hasConnection) {
			lastRefreshTime = System.currentTimeMillis();

			setRefreshIcon(false);
			setRefreshSpinning(true);
			// getActivity() was checked as non-null at the top of this same call. The task reports
			// back to this fragment through onAggregateDone.
			AggregateFiles aggregateTask = new AggregateFiles(getActivity().getApplicationContext(), this, 1000L);
			aggregateTask.start();

		} else {
			if (localOnly && LOG.isLoggable(Log.INFO)) {
				LOG.info("refreshFiles done");
			}
		}

		// Runs on every path. When an aggregate is still running, this reflects local data only,
		// and onAggregateDone evaluates the empty state again.
		updateEmptyState();
	}


	/**
	 * A result of 0 replaces the remote entries with outFiles and re-evaluates the empty state.
	 * Any other result keeps the previous remote data and shows the error icon. In both cases the
	 * counts are pushed and the spinner is stopped, which clears refreshing so the next refresh is
	 * accepted.
	 */
	@Override
	public void onAggregateDone(int result, List<FileItem> outFiles) {

		if (result == 0) {
			if (LOG.isLoggable(Log.DEBUG)) {
				LOG.debug("refreshFiles update list");
			}
			FileItemAdapter adapter = getFileAdapter();
			adapter.reloadRemote(outFiles);
			
			updateEmptyState();

		} else {
			setRefreshIcon(true);
		}

		updateSyncedCount();
		updatePendingCount();

		setRefreshSpinning(false);

		if (LOG.isLoggable(Log.INFO)) {
			LOG.info("refreshFiles done");
		}

	}
	
	/**
	 * Example: two deletes are started, so the count is 2. The first completion leaves 1 and does
	 * nothing more. The second leaves 0, posts refresh() 100 ms later on a Handler bound to the
	 * calling thread's looper, and shows any collected transfer errors. A completion that arrives
	 * while the count is already 0 keeps it at 0 and triggers the same refresh.
	 */
	@Override
	protected void onOperationComplete() {
		
		if (pendingOperations > 0) {
			pendingOperations--;		
		}
		
		if (LOG.isLoggable(Log.DEBUG)) {
			LOG.debug("fileOperationEnd (" + pendingOperations + ")");
		}
		
		if (pendingOperations == 0) {
			
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					refresh();
				}
			}, 100);
			
			// The transfer errors collected meanwhile are shown once no file operation is pending.
			if (hasTransferErrors()) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showTransferErrors();
					}
				});
			}
		}
		
	}

	@Override
	protected void prepareDelete() {
		
		// This is the only place in this class that increments the count; it pairs with the
		// decrement in onOperationComplete.
		pendingOperations++;
		
		if (LOG.isLoggable(Log.DEBUG)) {
			LOG.debug("fileOperationStart (" + pendingOperations + ")");
		}
		
	}

	@Override
	protected void onFileDeleteDone(FileItem fileItem, boolean isRemote, int errorCode) {
			
		if (errorCode == 0) {
		
			FileItemAdapter adapter = getFileAdapter();
			
			if (!isRemote) {
				// After a local delete the local file is set to null for this item.
				adapter.applyXapFile(fileItem, null);
			} else {
				adapter.clearRemote(fileItem);
				adapter.updateProgress(fileItem, 0);
			}
			
			refreshData();
				
		}
		
		super.onFileDeleteDone(fileItem, isRemote, errorCode);
	}

	@Override
	protected void onFileDeleteStart(FileItem fileItem, boolean local) {
		FileItemAdapter adapter = getFileAdapter();
		adapter.updateProgress(fileItem, .01f);
	}
	
	@Override
	protected void onFileDownloadDone(FileItem fileItem, int errorCode, boolean open, boolean overwrite, File destinationFile) {

		FileItemAdapter adapter = getFileAdapter();
		adapter.updateProgress(fileItem, 0);
		
		if (errorCode == 0) {
			adapter.applyXapFile(fileItem, new File(FilePaths.getDirectory(PathType.DocumentsDirectory), destinationFile.getName()));
		}

		refreshData();

		super.onFileDownloadDone(fileItem, errorCode, open, overwrite, destinationFile);

	}

	@Override
	protected void onFileDownloadProgress(FileItem fileItem, long totalBytes, float completedRatio) {
		FileItemAdapter adapter = getFileAdapter();
		adapter.updateProgress(fileItem, completedRatio);
	}
	
	@Override
	protected void onFileUploadDone(FileItem fileItem, int errorCode, boolean overwrite, String newDescription) {

		FileItemAdapter adapter = getFileAdapter();
		adapter.updateProgress(fileItem, 0);
		
		if (errorCode == 0) {
			adapter.applyRemoteInfo(fileItem, newDescription);
		}

		refreshData();

		super.onFileUploadDone(fileItem, errorCode, overwrite, newDescription);

	}

	@Override
	protected void onFileUploadProgress(FileItem fileItem, long totalBytes, float completedRatio) {

		super.onFileUploadProgress(fileItem, totalBytes, completedRatio);

		getFileAdapter().updateProgress(fileItem,  completedRatio);
	}

	@Override
	public void onActivityCreated(Bundle state) {
		super.onActivityCreated(state);

	}

	@Override
	public void onCreate(Bundle state) {
		// Called before super.onCreate so the host includes this fragment's items when it builds
		// the options menu.
		setHasOptionsMenu(true); //enable fragment specific menu options
		super.onCreate(state);
	}

	@Override
	public void onAttach(Activity activity) {

		if (activity instanceof CountListener) {
			hostRef = new WeakReference<>((CountListener)activity);
		}

		super.onAttach(activity);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)  {

		menu.clear();

		super.onCreateOptionsMenu(menu, menuInflater);

		menuInflater.inflate(R.menu.landing_menu, menu);

		final Activity activity;

		if ((activity = getActivity()) == null) {
			return;
		}

		refreshMenuItem = menu.findItem(R.id.action_refresh);
		View refreshView = activity.getLayoutInflater().inflate(R.layout.action_refresh_layout, null);

		refreshView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				boolean hasConnection = DeviceUtils.isNetworkConnected(activity);

				if (!SyncServiceRegistry.hasActiveService()) {
					NotPairedPrompt.show(activity, NotPairedPrompt.Action.ACTION_REFRESH, FilesFragment.this);

					if (hasConnection) {
						H4();

					}

				} else if (!hasConnection) {
					NotConnectedDialog.showDialog(activity);
					return;

				} else {
					refresh();
				}

			}
		});

		MenuItemCompat.setActionView(refreshMenuItem, refreshView);

		ImageView refreshImageView = (ImageView)refreshView.findViewById(R.id.refresh);
		if (refreshImageView != null) {
			refreshImageView.setBackgroundDrawable(null);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.files_fragment_content, null);
		initList(rootView);
		
		return rootView;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int id = item.getItemId();
		if (id == R.id.action_refresh) {
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSidebarItemClick(int menuItemId) {

		Activity activity;

		if ((activity = getActivity()) == null) {
			return;
		}
		
		if (ActivityManager.isUserAMonkey()) {
			return;
		}
		
		if ((menuItemId == R.id.sidebar_downloadnew || menuItemId == R.id.sidebar_uploadchanged)) {
			if (!DeviceUtils.isNetworkConnected(activity)) {
				new NotConnectedDialog(activity).show();
				return;
			}
		}
		
		switch (menuItemId) {

			case R.id.sidebar_sort_name_asc:
				if (FeatureManager.getInstance().isFeatureEnabled("files.sort")) {

					// Persists 0, which setupListView maps back to FileItemDescriptionComparator
					// on the next start.
					TOTALMobilePreferences.getPreferences().setLastSort(0);

					setSelectionMode(false, true);

					FileItemAdapter adapter = getFileAdapter();
					adapter.setSortOrder(new FileItemDescriptionComparator());
					
				} else {

					FeatureManager.getInstance().showFeatureDialog(activity, "files.sort");

				}

				break;

			case R.id.sidebar_sort_date_des:

				if (FeatureManager.getInstance().isFeatureEnabled("files.sort")) {

					// Persists 2; setupListView treats any nonzero value as FileItemComparator.
					TOTALMobilePreferences.getPreferences().setLastSort(2);

					setSelectionMode(false, true);

					FileItemAdapter adapter = getFileAdapter();
					adapter.setSortOrder(new FileItemComparator());
					
			    } else {

					FeatureManager.getInstance().showFeatureDialog(activity, "files.sort");

				}

				break;

			case R.id.sidebar_almlogin:

				Analytics.logEvent("drive_menu_tap", null);
				AccountFragment.showAccountDialog(FilesFragment.this, getFragmentManager(), getContext(), true);
				break;

			case R.id.sidebar_cloudconnection:

				// With showElogs, opens the sync options. Otherwise, if default pairing is enabled
				// and the device is not paired, it pairs and refreshes at once. In the remaining
				// case it shows the cloud connection dialog with this fragment as its listener.
				if (TOTALMobileConstants.showElogs) {
					SyncOptionsFragment.showSyncOptions(getFragmentManager(), getContext(), FilesFragment.this);

				} else if (TOTALMobilePreferences.getPreferences().isDefaultPairingEnabled() && !PairingHelper.isPaired()) {
					PairingHelper.pair("YOUR_APP_ID", "YOUR_APP_KEY");
					refresh();

				} else {

					if (activity instanceof FragmentActivity) {
						FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
						if (fm != null) {
							CloudConnectionFragment cloudConnectFragment = CloudConnectionFragment.newInstance(this);
							cloudConnectFragment.setListener(this);
							cloudConnectFragment.show(fm, CloudConnectionFragment.class.getName());
						}
					}
				}

				break;

			case R.id.sidebar_downloadnew:
				// With nothing to download, it shows the not-paired prompt when the current sync
				// method lacks credentials or pairing. The toast is shown either way, and the
				// download is skipped.
				List<FileItem> newFiles = getFileAdapter().getRemoteChangedItems();

				if (newFiles.size() == 0) {
					SyncMethod syncMethod = DriveApi.getSyncMethod();

					if (syncMethod == SyncMethod.TitanDrive) {
						if (!DriveApi.hasCredentials()) {
							NotPairedPrompt.show(activity, NotPairedPrompt.Action.ACTION_DOWNLOAD, this);
						}
					} else {
						if (!PairingHelper.isPaired()) {
							NotPairedPrompt.show(activity, NotPairedPrompt.Action.ACTION_DOWNLOAD, this);
						}
					}

					Toast.makeText(activity, "No files to download", Toast.LENGTH_LONG).show();
					break;
				}

				downloadItems(newFiles);
				break;

			case R.id.sidebar_uploadchanged:
				// Mirrors the download case, using the local changed items from
				// getLocalChangedItems(true).
				List<FileItem> changedFiles = getFileAdapter().getLocalChangedItems(true);

				if (changedFiles.size() == 0) {
					SyncMethod syncMethod = DriveApi.getSyncMethod();

					if (syncMethod == SyncMethod.TitanDrive) {
						if (!DriveApi.hasCredentials()) {
							NotPairedPrompt.show(activity, NotPairedPrompt.Action.ACTION_UPLOAD, this);
						}

					} else {
						if (!PairingHelper.isPaired()) {
							NotPairedPrompt.show(activity, NotPairedPrompt.Action.ACTION_UPLOAD, this);
						}
					}

					Toast.makeText(activity, "No files to upload", Toast.LENGTH_LONG).show();
					break;
				}
				uploadItems(changedFiles);
				break;

			case R.id.sidebar_listedit:
				// getChildCount counts only row views currently laid out, so an empty list never
				// enters selection mode.
				if (listView.getChildCount() > 0) {
					setSelectionMode(true, true);
					updateSelectionTitle();
				}
				break;
		}
	}

	/**
	 * Outside selection mode, a tap opens the row's file. In selection mode, it toggles that row
	 * and refreshes the count in the title.
	 */
	public void onItemClick2(View view, int position, long id) {
		
		if (!selectionMode) {
			
			FileItem fileItem = getFileAdapter().itemAt(position);
			openFile(fileItem.clone());
			
		} else {
			getFileAdapter().toggleSelection(position);
			updateSelectionTitle();
		}
		
	}

	/**
	 * Enters selection mode only if it is not already active; the long-pressed row itself is not
	 * selected here.
	 */
	public boolean onItemLongClick2(View view, int position, long id) {
		
		if (!selectionMode) {
			setSelectionMode(true, true);
			updateSelectionTitle();
		}
		
		return false;
	}

	/**
	 * Handles a tap on one of a row's panel buttons, then clicks the row's expand toggle to close
	 * the panel. When sharing is disabled, the early return skips that click and leaves the panel
	 * open. Stop calls syncItem and then resets the row's progress to 0.
	 */
	public void onOptionSelected(View view, View option, int position) {

		FileItem fileItem = getFileAdapter().itemAt(position).clone();


		switch (option.getId()) {

			case R.id.file_option_edit:
				openFile(fileItem);
				break;

			case R.id.file_option_download:
				downloadItem(fileItem);
				break;

			case R.id.file_option_upload:
				uploadItem(fileItem);
				break;

			case R.id.file_option_delete:
				deleteItem(fileItem);
				break;

			case R.id.file_option_stop:
				syncItem(fileItem);
				getFileAdapter().updateProgress(fileItem, 0);
				break;

			case R.id.file_option_share:
				if (FeatureManager.getInstance().isFeatureEnabled("files.share")) {
					// A document that TotalXML knows goes through the share task, with a log entry
					// when showElogs is off. Any other file is handed to the sync service that
					// owns it, if one is registered.
					if (TotalXML.documentExists(fileItem.getDescription())) {

						if (!TOTALMobileConstants.showElogs) {

							ErrorLog.logMessage("FilesFragment", "share",
									TOTALMobileConstants.LogActivityType.ActivityTypeShareOpenReportWithoutFlags.getResult(),
									fileItem.getName(), false);
						}

						new FileOperationTask(fileItem, Operation.OP_SHARE).runTask();

					} else {
						SyncService service = SyncServiceRegistry.getService(fileItem.serviceId());

						if (service != null) {
							service.handleFile(getActivity(), fileItem.getXAP());

						}
					}

				} else {
					FeatureManager.getInstance().showFeatureDialog(getActivity(), "files.share");
					return;

				}

				break;

			default:
				break;
		}
		
		((SlideExpandableListAdapter)listView.getAdapter()).getExpandToggleButton(view).performClick();
	}

	@Override
	public void onResume() {

		Activity activity;

		if ((activity = getActivity()) != null) {

			activity.setTitle(R.string.total_title);
			Analytics.setCurrentScreen(activity, "Files", FilesFragment.class.toString());
		}

		enableItemClicks();
		((SlideExpandableListAdapter)listView.getAdapter()).collapseLastOpen();

		startSyncIfAvailable();
		
		if (!selectionMode) {
			refresh(); //this should only be called if the list is not in selection mode
		}
		
		super.onResume();

	}

	@Override
	public void onPause() {
		// Stops the spin and clears refreshing, so a refresh requested on the next resume is not
		// blocked by a stale busy flag.
		setRefreshSpinning(false);
		super.onPause();
	}

	public void onStatusChanged(int view) {

	}

	@Override
	public void onDialogClosed() {
		
		if (actionMode != null) {
			actionMode.finish();
		}
		
		((SlideExpandableListAdapter)listView.getAdapter()).collapseLastOpen();
		
		if (System.currentTimeMillis() - lastRefreshTime > 5000) {
			refresh();
		}
		
	}

	@Override
	public void onSyncOptionsChanged(boolean methodChanged) {
		refresh();

	}

	@Override
	public void onTransferReady(Intent intent) {

		Bundle extras = intent.getExtras();

		FileItem fileItem = (FileItem) extras.get("com.elvobex.totalmobile.transfer_fileitem");
		FileItemAdapter adapter = getFileAdapter();
		adapter.updateProgress(fileItem, 0.01f);
		
		super.onTransferReady(intent);
	}

	@Override
	public void onSettingsUpdated(int result) {
		
		if (result != 0) {
			setRefreshIcon(true);

		} else {
			setRefreshIcon(false);

		}
		
	}

	/**
	 * The sidebar's own counts are refreshed by the activity; nothing to do here.
	 */
	@Override
	public void onSidebarRefresh() {
	}

	@Override
	public void onCloudStopped() {
		refresh();		
	}

	@Override
	public void onQuickListsResult(int rc) {

		// On success (0) the adapter is reset and the pending count recomputed. The refresh below
		// runs either way.
		if (rc == 0) {
			getFileAdapter().clearAllRemote();
			updatePendingCount();
		}

		refresh();

	}

}
