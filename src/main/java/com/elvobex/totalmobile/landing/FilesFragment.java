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
import com.tjerkw.slideexpandable.library.d_2;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Files list screen. It keeps the adapter, the refresh spinner and the host's synced and pending
 * counts in step with local files, remote aggregation results and transfer callbacks.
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

	public interface CountListener {
		void setPendingCount(int count);
		void setSyncedCount(int count);
	}

	private ActionSlideExpandableListView listView;
	private View rootView;
	/**
	 * This is held weakly and set only when the attaching activity implements CountListener. While
	 * it is null or cleared, count pushes are skipped.
	 */
	private WeakReference<CountListener> hostRef;
	private MenuItem refreshMenuItem;

	private long lastRefreshTime;

	/**
	 * This gates refreshFiles. It is set when a remote aggregate starts, and cleared in
	 * onAggregateComplete or t2.
	 */
	private boolean refreshing = false;
	/**
	 * Counts file operations between onFileOperationStart and onFileOperationEnd. It never drops
	 * below zero.
	 */
	private int pendingOperations = 0;

	private ActionMode actionMode;
	private boolean selectionMode = false;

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
					// The mode is finished even when nothing was selected, so onDestroyActionMode
					// always leaves selection mode.
					mode.finish();
					return true;

				case R.id.action_upload:
					if (fileAdapter != null) {
						// Only selected items that the adapter also reports as changed are
						// uploaded.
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
			// Selection mode is left before actionMode is cleared. Later updateSelectionTitle
			// calls then see null and do nothing.
			setSelectionMode(false, false);
			actionMode = null;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}
		
	};

	private void setRefreshSpinning(boolean spin) {

		// An unchanged state returns early so the animation is not restarted. The flag is still
		// updated when no refresh view exists, so it keeps gating refreshFiles.
		if (refreshing == spin) {
			return;
		}

		refreshing = spin;

		if (refreshMenuItem != null &&
				MenuItemCompat.getActionView(refreshMenuItem) != null &&
				d1() != null) {

			ImageView imageView = (ImageView)MenuItemCompat.getActionView(refreshMenuItem).findViewById(R.id.refresh);
			Animation animation = AnimationUtils.loadAnimation(d1(), R.anim.spin);
			// INFINITE keeps the icon spinning until clearAnimation runs.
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
		getFileAdapter().notifyDataSetChanged();
	}


	private void updateEmptyState() {

		// An empty list hides the list view but keeps its layout space. Fade-ins run only when a
		// view actually changes visibility.
		boolean hasFiles = getFileAdapter().getCount() > 0;

		if (hasFiles) {
			if (listView.getVisibility() != View.VISIBLE) {
				listView.setAnimation(AnimationUtils.loadAnimation(d1(), R.anim.fade_in));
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
					emptyFiles.setAnimation(AnimationUtils.loadAnimation(d1(), R.anim.fade_in));
					emptyFiles.setVisibility(View.VISIBLE);

					View sidebar = emptyFiles.findViewById(R.id.cm_sidebar);

					if (sidebar != null) {
						// The sidebar inside the empty panel shows only when unpaired and the 600
						// minimum-width check fails.
						boolean hideSidebar = (PairingHelper.isPaired() || DeviceUtils.hasMinScreenWidth(d1(), 600));
						sidebar.setVisibility(hideSidebar == false ? View.VISIBLE : View.GONE);

					}

				}

			}

		}
	}

	private void setRefreshIcon(boolean hasError) {

		if (refreshMenuItem != null && MenuItemCompat.getActionView(refreshMenuItem) != null) {
			ImageView imageView = (ImageView) MenuItemCompat.getActionView(refreshMenuItem).findViewById(R.id.refresh);

			if (imageView != null) {
				try {
					if (hasError) {
						imageView.setImageDrawable(y1().getDrawable(R.drawable.ic_toolbar_refresh_error));

					} else {
						imageView.setImageDrawable(y1().getDrawable(R.drawable.ic_toolbar_refresh));
					}

				} catch (IllegalStateException ex) {
					// fragment not attached to an activity
				}
			}
		}

	}

	private void setupListView(View view) {

		listView = (ActionSlideExpandableListView) view.findViewById(android.R.id.list);
		listView.setVerticalFadingEdgeEnabled(false);
		
		enableItemClicks();

		// A click on any of these row option ids is routed to onOptionSelected.
		listView.d(new ActionSlideExpandableListView.b_2() {
			@Override
			public void a(View itemView, View buttonView, int position) {
				onOptionSelected(itemView, buttonView, position);
			}
		}, R.id.file_option_edit, R.id.file_option_delete, R.id.file_option_share, R.id.file_option_upload, R.id.file_option_download, R.id.file_option_stop);
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
				return onItemLongClick2(view, position, id);
			}

		});

		FileItemAdapter adapter = new FileItemAdapter(d1(), new FileItemList());

		// 0 picks the description comparator. Any other stored value, including the 2 written by
		// date sort, picks FileItemComparator.
		int sortOrder = TOTALMobilePreferences.getInstance().getSortOrder();

		if (sortOrder == 0) {
			adapter.setComparator(new FileItemDescriptionComparator());

		} else {
			adapter.setComparator(new FileItemComparator());

		}


		listView.setAdapter(adapter);
	}
	
	/**
	 * The count is returned whether or not a host was notified.
	 */
	private int updateSyncedCount() {

		int syncCount = getFileAdapter().getSyncedCount();

		if (hostRef != null && hostRef.get() != null) {
			hostRef.get().setSyncedCount(syncCount);

		}

		return syncCount;
	}
	
	private int updatePendingCount() {

		int changeCount =  getFileAdapter().getChangedCount();

		if (hostRef != null && hostRef.get() != null) {
			hostRef.get().setPendingCount(changeCount);

		}
		
		return changeCount;
	}
	
	private void updateSelectionTitle() {
		if (actionMode != null) {
			int selectedItems = getFileAdapter().getSelectedCount();
			actionMode.setTitle(selectedItems + " selected");
		}
	}
	
	private void startSyncIfAvailable() {

		Activity activity = d1();

		if (activity != null && DeviceUtils.isConnected(activity)) {

			// The settings refresher starts only with a network connection.
			SettingsManager.createRefresher(this).start();
		}
	}

	private void enableItemClicks() {
		setItemClickEnabled(true);

	}

	private void setItemClickEnabled(boolean enabled) {
		if (enabled) {
			listView.a();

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
	 * This is a no-op when there is no activity or the mode is unchanged. Leaving the mode clears
	 * the adapter's selection before the adapter switches mode and redraws.
	 */
	private void setSelectionMode(boolean selectionMode, boolean showInToolbar) {
		AppCompatActivity activity = (AppCompatActivity)d1();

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
			// The mode is kept so the title can be updated and onDialogClosed can finish it.
			actionMode = activity.startSupportActionMode(actionModeCallback);
		
		} else {
			enableItemClicks();
		}

		FileItemAdapter fileAdapter = getFileAdapter();
		if (fileAdapter != null) {
			if (!selectionMode) {
				fileAdapter.clearSelection();
			}
			fileAdapter.setSelectionMode(selectionMode);
			fileAdapter.notifyDataSetChanged();
		}

		com.tjerkw.slideexpandable.library.a_2 slideAdapter = (d_2)listView.getAdapter();

		if (slideAdapter != null) {
			slideAdapter.k();
		}

	}

	/**
	 * Returns null only when no adapter is set. Any other adapter layering fails the casts with
	 * ClassCastException.
	 */
	private FileItemAdapter getFileAdapter() {

		if (listView.getAdapter() == null) {
			return null;
		} else {
			// the file adapter sits two wrapper adapters deep
			d_2 slideExpandableAdapter = (d_2) listView.getAdapter();
			WrapperListAdapter actionAdapter = (WrapperListAdapter) slideExpandableAdapter.getWrappedAdapter();
			return (FileItemAdapter) actionAdapter.getWrappedAdapter();
		}

	}

	private void initList(View container) {
		setupListView(container);
	}

	public void refresh() {
		refreshFiles(false);
	}

	private void refreshFiles(final boolean localOnly) {

		Activity activity = d1();
		if (activity == null) {
			return;
		}
		
		// Requests that arrive during a remote aggregate are dropped, not queued.
		if (refreshing) {
			if (LOG.isLoggable(Log.DEBUG)) {
				LOG.debug("refreshFiles: ignored.  busy.");
			}
			return;
		}
		
		if (DeviceUtils.isConnected(activity)) {
			if (LOG.isLoggable(Log.DEBUG)) {
				LOG.debug("refreshFiles: updating sketchpro cache");
			}
			LicenseStorage.updateCache(activity);
		}

		long start = System.currentTimeMillis();

		if (LOG.isLoggable(Log.INFO)) {
			LOG.info("refreshFiles: localOnly=" + localOnly);
		}
	
		// Selection is cleared before the reload so old selected positions do not carry over to
		// the reloaded items.
		setSelectionMode(false, true);

		boolean hasConnection = DeviceUtils.isConnected(activity);

		if (hasConnection) {

			H4();

		}
		
		FileItemAdapter fileAdapter = getFileAdapter();
		if (fileAdapter != null) {
			fileAdapter.reloadLocalFiles();
		}
		
		// Counts are first taken from local files, before any remote result arrives.
		updateSyncedCount();
		updatePendingCount();

		// With no active service the adapter is reset, the pending count recomputed, and nothing
		// is fetched.
		if (!SyncServiceRegistry.hasActiveService()) {
			getFileAdapter().reset();
			updatePendingCount();
			
		} else if (!localOnly && SyncServiceRegistry.hasActiveService() && hasConnection) {
			// onDialogClosed compares against this to skip a refresh within 5000 ms.
			lastRefreshTime = System.currentTimeMillis();

			setRefreshIcon(false);
			setRefreshSpinning(true);
			// Completion arrives in onAggregateComplete, which stops the spinner on every result.
			AggregateFiles aggregateTask = new AggregateFiles(d1().getApplicationContext(), this, 1000L);
			aggregateTask.start();

		} else {
			if (localOnly && LOG.isLoggable(Log.INFO)) {
				LOG.info("refreshFiles done");
			}
		}

		// This runs on local data now and again after a successful aggregate.
		updateEmptyState();
	}


	@Override
	public void onAggregateComplete(int result, List<FileItem> outFiles) {

		// 0 means success. Any other result keeps the current list and shows the error icon.
		if (result == 0) {
			if (LOG.isLoggable(Log.DEBUG)) {
				LOG.debug("refreshFiles update list");
			}
			FileItemAdapter adapter = getFileAdapter();
			adapter.setItems(outFiles);
			
			updateEmptyState();

		} else {
			setRefreshIcon(true);
		}

		updateSyncedCount();
		updatePendingCount();

		// The spinner stops on both paths, so refreshFiles accepts requests again.
		setRefreshSpinning(false);

		if (LOG.isLoggable(Log.INFO)) {
			LOG.info("refreshFiles done");
		}

	}
	
	@Override
	protected void onFileOperationEnd() {
		
		// The guard keeps the counter at zero when an end arrives without a matching start.
		if (pendingOperations > 0) {
			pendingOperations--;		
		}
		
		if (LOG.isLoggable(Log.DEBUG)) {
			LOG.debug("fileOperationEnd (" + pendingOperations + ")");
		}
		
		if (pendingOperations == 0) {
			
			// Refresh is posted 100 ms later, only when the last operation ends. For example, two
			// uploads start (count 2); the first ends (1, nothing happens); the second ends (0,
			// refresh).
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					refresh();
				}
			}, 100);
			
			// A deferred action runs only once no file operation is pending.
			if (hasDeferredAction()) {
				d1().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						runDeferredAction();
					}
				});
			}
		}
		
	}

	@Override
	protected void onFileOperationStart() {
		
		pendingOperations++;
		
		if (LOG.isLoggable(Log.DEBUG)) {
			LOG.debug("fileOperationStart (" + pendingOperations + ")");
		}
		
	}

	@Override
	protected void onTransferComplete(FileItem fileItem, boolean isDownload, int errorCode) {
			
		if (errorCode == 0) {
		
			FileItemAdapter adapter = getFileAdapter();
			
			if (!isDownload) {
				// After a successful upload the local file is set to null for this item.
				adapter.setLocalFile(fileItem, null);
			} else {
				adapter.updateItem(fileItem);
				adapter.setProgress(fileItem, 0);
			}
			
			refreshData();
				
		}
		
		super.onTransferComplete(fileItem, isDownload, errorCode);
	}

	@Override
	protected void onTransferStart(FileItem fileItem, boolean isDownload) {
		FileItemAdapter adapter = getFileAdapter();
		// A small nonzero value marks the item as in progress. Completion and stop paths reset it
		// to 0.
		adapter.setProgress(fileItem, .01f);
	}
	
	@Override
	protected void onDownloadComplete(FileItem fileItem, int errorCode, boolean isDownload, boolean wasModified, File destinationFile) {

		FileItemAdapter adapter = getFileAdapter();
		adapter.setProgress(fileItem, 0);
		
		if (errorCode == 0) {
			// The path is built from the documents directory plus the destination's name only,
			// whatever directory destinationFile names.
			adapter.setLocalFile(fileItem, new File(FilePaths.getPath(PathType.DocumentsDirectory), destinationFile.getName()));
		}

		refreshData();

		super.onDownloadComplete(fileItem, errorCode, isDownload, wasModified, destinationFile);

	}

	@Override
	protected void onDownloadProgress(FileItem fileItem, long totalBytes, float completedRatio) {
		FileItemAdapter adapter = getFileAdapter();
		adapter.setProgress(fileItem, completedRatio);
	}
	
	@Override
	protected void onUploadComplete(FileItem fileItem, int errorCode, boolean wasModified, String newDescription) {

		FileItemAdapter adapter = getFileAdapter();
		adapter.setProgress(fileItem, 0);
		
		if (errorCode == 0) {
			adapter.setDescription(fileItem, newDescription);
		}

		refreshData();

		super.onUploadComplete(fileItem, errorCode, wasModified, newDescription);

	}

	@Override
	protected void onUploadProgress(FileItem fileItem, long totalBytes, float completedRatio) {

		// The superclass is notified before the adapter's progress is updated.
		super.onUploadProgress(fileItem, totalBytes, completedRatio);

		getFileAdapter().setProgress(fileItem,  completedRatio);
	}

	@Override
	public void X1(Bundle state) {
		super.X1(state);

	}

	@Override
	public void d2(Bundle state) {
		j3(true); //enable fragment specific menu options
		super.d2(state);
	}

	@Override
	public void Z1(Activity activity) {

		if (activity instanceof CountListener) {
			// An activity that does not implement CountListener leaves hostRef unchanged.
			hostRef = new WeakReference<>((CountListener)activity);
		}

		super.Z1(activity);
	}

	@Override
	public void g2(Menu menu, MenuInflater menuInflater)  {

		// The menu is cleared first so repeated calls do not stack duplicate items.
		menu.clear();

		super.g2(menu, menuInflater);

		menuInflater.inflate(R.menu.landing_menu, menu);

		final Activity activity;

		// When detached, refreshMenuItem keeps its earlier value and no click handler is bound.
		if ((activity = d1()) == null) {
			return;
		}

		refreshMenuItem = menu.findItem(R.id.action_refresh);
		View refreshView = activity.getLayoutInflater().inflate(R.layout.action_refresh_layout, null);

		refreshView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				boolean hasConnection = DeviceUtils.isConnected(activity);

				// With no service, the pairing prompt is shown. With no connection, a dialog is
				// shown and nothing refreshes. Otherwise a refresh runs.
				if (!SyncServiceRegistry.hasActiveService()) {
					NotPairedPrompt.show(activity, NotPairedPrompt.Action.ACTION_REFRESH, FilesFragment.this);

					if (hasConnection) {
						H4();

					}

				} else if (!hasConnection) {
					NotConnectedDialog.present(activity);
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
	public View h2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.files_fragment_content, null);
		initList(rootView);
		
		return rootView;
	}

	@Override
	public void v2(Menu menu) {
		
	}

	@Override
	public boolean r2(MenuItem item) {
		
		int id = item.getItemId();
		if (id == R.id.action_refresh) {
			// Refresh is consumed here because the action view's click listener handles it.
			return true;
		}
		
		return super.r2(item);
	}

	@Override
	public void onSidebarItemSelected(int menuItemId) {

		Activity activity;

		if ((activity = d1()) == null) {
			return;
		}
		
		// Sidebar actions are ignored while the monkey test tool is driving the UI.
		if (ActivityManager.isUserAMonkey()) {
			return;
		}
		
		// Only download-new and upload-changed need a connection up front.
		if ((menuItemId == R.id.sidebar_downloadnew || menuItemId == R.id.sidebar_uploadchanged)) {
			if (!DeviceUtils.isConnected(activity)) {
				new NotConnectedDialog(activity).show();
				return;
			}
		}
		
		switch (menuItemId) {

			case R.id.sidebar_sort_name_asc:
				if (FeatureManager.getInstance().isEnabled("files.sort")) {

					// The values written here, 0 and 2, are the ones setupListView reads back.
					TOTALMobilePreferences.getInstance().setSortOrder(0);

					setSelectionMode(false, true);

					FileItemAdapter adapter = getFileAdapter();
					adapter.setComparator(new FileItemDescriptionComparator());
					
				} else {

					FeatureManager.getInstance().promptUpgrade(activity, "files.sort");

				}

				break;

			case R.id.sidebar_sort_date_des:

				if (FeatureManager.getInstance().isEnabled("files.sort")) {

					TOTALMobilePreferences.getInstance().setSortOrder(2);

					setSelectionMode(false, true);

					FileItemAdapter adapter = getFileAdapter();
					adapter.setComparator(new FileItemComparator());
					
			    } else {

					FeatureManager.getInstance().promptUpgrade(activity, "files.sort");

				}

				break;

			case R.id.sidebar_almlogin:

				Analytics.logEvent("drive_menu_tap", null);
				AccountFragment.open(FilesFragment.this, p1(), k1(), true);
				break;

			case R.id.sidebar_cloudconnection:

				if (TOTALMobileConstants.showElogs) {
					SyncOptionsFragment.open(p1(), k1(), FilesFragment.this);

				} else if (TOTALMobilePreferences.getInstance().isDefaultPairingEnabled() && !PairingHelper.isPaired()) {
					PairingHelper.pair("YOUR_APP_ID", "YOUR_APP_KEY");
					refresh();

				} else {

					if (activity instanceof FragmentActivity) {
						FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
						if (fm != null) {
							CloudConnectionFragment cloudConnectFragment = CloudConnectionFragment.newInstance(this);
							cloudConnectFragment.setListener(this);
							cloudConnectFragment.D3(fm, CloudConnectionFragment.class.getName());
						}
					}
				}

				break;

			case R.id.sidebar_downloadnew:
				List<FileItem> newFiles = getFileAdapter().getNewItems();

				// With nothing to download, a prompt appears if the active sync method is not
				// linked or paired, and the toast always shows.
				if (newFiles.size() == 0) {
					SyncMethod syncMethod = DriveApi.getSyncMethod();

					if (syncMethod == SyncMethod.TitanDrive) {
						if (!DriveApi.isLinked()) {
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
				List<FileItem> changedFiles = getFileAdapter().getChangedItems(true);

				if (changedFiles.size() == 0) {
					SyncMethod syncMethod = DriveApi.getSyncMethod();

					if (syncMethod == SyncMethod.TitanDrive) {
						if (!DriveApi.isLinked()) {
							NotPairedPrompt.show(activity, NotPairedPrompt.Action.ACTION_DOWNLOAD, this);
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
				// Selection mode starts only when the list shows at least one row.
				if (listView.getChildCount() > 0) {
					setSelectionMode(true, true);
					updateSelectionTitle();
				}
				break;
		}
	}

	public void onItemClick2(View view, int position, long id) {
		
		if (!selectionMode) {
			
			FileItem fileItem = getFileAdapter().getFileItem(position);
			// A clone is passed, not the adapter's own instance.
			openFile(fileItem.clone());
			
		} else {
			getFileAdapter().toggleSelection(position);
			updateSelectionTitle();
		}
		
	}

	public boolean onItemLongClick2(View view, int position, long id) {
		
		if (!selectionMode) {
			setSelectionMode(true, true);
			updateSelectionTitle();
		}
		
		// Returning false leaves the long press unconsumed.
		return false;
	}

	public void onOptionSelected(View view, View option, int position) {

		// The clone keeps the operations below off the adapter's own instance.
		FileItem fileItem = getFileAdapter().getFileItem(position).clone();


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
				// Progress is reset locally right after the stop request.
				getFileAdapter().setProgress(fileItem, 0);
				break;

			case R.id.file_option_share:
				if (FeatureManager.getInstance().isEnabled("files.share")) {
					// An existing document is shared through a file operation. Otherwise the
					// item's sync service shares it, and nothing happens if no service is
					// registered.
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
							service.share(d1(), fileItem.getXAP());

						}
					}

				} else {
					FeatureManager.getInstance().promptUpgrade(d1(), "files.share");
					// This returns before the list adapter call at the end of the method, which
					// runs for every other option.
					return;

				}

				break;

			default:
				break;
		}
		
		((d_2)listView.getAdapter()).p(view).performClick();
	}

	@Override
	public void y2() {

		Activity activity;

		if ((activity = d1()) != null) {

			activity.setTitle(R.string.total_title);
			Analytics.setCurrentScreen(activity, "Files", FilesFragment.class.toString());
		}

		enableItemClicks();
		((d_2)listView.getAdapter()).l(false);

		startSyncIfAvailable();
		
		// refreshFiles leaves selection mode and clears the selection, so it is skipped while
		// selecting.
		if (!selectionMode) {
			refresh(); //this should only be called if the list is not in selection mode
		}
		
		super.y2();

	}

	@Override
	public void t2() {
		// Clearing the flag here keeps refreshFiles from ignoring requests after the spinner
		// stops.
		setRefreshSpinning(false);
		super.t2();
	}

	@Override
	public void onStatusChanged(int view) {

	}

	@Override
	public void onDialogClosed() {
		
		// Finishing triggers onDestroyActionMode, which leaves selection mode.
		if (actionMode != null) {
			actionMode.finish();
		}
		
		((d_2)listView.getAdapter()).k();
		
		// lastRefreshTime starts at 0, so the first close always refreshes. A close 3000 ms after
		// an aggregate started does not.
		if (System.currentTimeMillis() - lastRefreshTime > 5000) {
			refresh();
		}
		
	}

	@Override
	public void onDataChanged() {
		refresh();

	}

	@Override
	public void onTransferStarted(Intent intent) {

		Bundle extras = intent.getExtras();

		FileItem fileItem = (FileItem) extras.get("com.elvobex.totalmobile.transfer_fileitem");
		FileItemAdapter adapter = getFileAdapter();
		// The same small progress value as onTransferStart marks the item as in progress.
		adapter.setProgress(fileItem, 0.01f);
		
		super.onTransferStarted(intent);
	}

	@Override
	public void onSyncResult(int result) {
		
		// A nonzero result shows the error icon. Zero restores the normal one.
		if (result != 0) {
			setRefreshIcon(true);

		} else {
			setRefreshIcon(false);

		}
		
	}

	@Override
	public void onRefreshRequested() {
		refresh();		
	}

	@Override
	public void onQuickListsComplete(boolean success) {

		// On success the adapter is reset and the pending count recomputed. The refresh below runs
		// either way.
		if (success) {
			getFileAdapter().reset();
			updatePendingCount();
		}

		refresh();

	}

}
