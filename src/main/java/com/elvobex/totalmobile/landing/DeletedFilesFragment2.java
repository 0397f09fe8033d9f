/*
 * Shows the recovery file list as a selectable list and lets the user restore the chosen entries
 * from a contextual action bar. onCreateView builds the adapter from
 * FileItemList.getRecoveryFileList() and starts the action mode at once, so the action bar is live
 * while the fragment is shown. A tap toggles that row in the adapter's selection array and
 * refreshes the "N selected" title. The restore action imports and logs each selected item through
 * RecoveryFiles. When the action mode is destroyed, or a restore succeeds, the registered
 * SelectionListener is told setActive(false).
 */
package com.elvobex.totalmobile.landing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

import com.elvobex.log.ErrorLog;
import com.elvobex.log.TaggedLogger;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobileConstants;
import com.elvobex.totalmobile.sync.DateUtils;
import com.elvobex.totalmobile.sync.FileItem;
import com.elvobex.totalmobile.sync.FileItemList;
import com.elvobex.util.FileUtil;
import com.elvobex.util.RecoveryFiles;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DeletedFilesFragment2 extends Fragment
{
	static
	{
		TaggedLogger.forTag("DeletedFilesFragment");
	}

	private DeletedFilesAdapter adapter;
	private ActionMode actionMode;
	/**
	 * Held weakly so the fragment does not keep the listener alive; once it has been collected,
	 * the setActive(false) notification is skipped.
	 */
	private WeakReference<SelectionListener> listener;

	public DeletedFilesFragment2()
	{
	}

	/**
	 * Returns false after showing an information dialog when nothing is selected, so the caller
	 * leaves things as they are; otherwise it imports and logs every selected item and returns
	 * true.
	 */
	private boolean restoreSelectedFiles()
	{
		if ((adapter == null) || adapter.getSelectedCount() < 1)
		{
			new AlertDialog.Builder(getActivity())
					.setTitle("No Files Selected")
					.setMessage("Please select the files you would like to restore.")
					.setNeutralButton("OK", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							dialog.dismiss();
						}

					})
					.create()
					.show();
			return false;
		}
		else
		{
			// Items come back in list order, because getSelectedItems walks the adapter's current
			// file list by position.
			for (FileItem item : adapter.getSelectedItems())
			{
				RecoveryFiles.importFileItem(item);
				ErrorLog.logMessage("DeletedFiles", "restoreFiles", TOTALMobileConstants.LogActivityType.ActivityTypeUndeleteFile.getResult(), item.getName(), false);
			}
			return true;
		}
	}

	private void startActionMode()
	{
		ActionMode.Callback mode = new ActionMode.Callback()
		{
			public boolean onPrepareActionMode(ActionMode mode, Menu menu)
			{
				// Returning false tells the framework the menu was not changed.
				return false;
			}

			public void onDestroyActionMode(ActionMode mode)
			{
				// Cleared first so that later updateActionModeTitle and onDestroy calls do not
				// touch a mode that is already finished.
				actionMode = null;
				finishActionMode();
			}

			public boolean onActionItemClicked(ActionMode mode, MenuItem item)
			{
				if (item.getItemId() == R.id.action_restore)
				{
					if (restoreSelectedFiles())
					{
						// This only notifies the listener; the action mode itself is not finished
						// here.
						finishActionMode();
					}
				}
				return false;
			}

			public boolean onCreateActionMode(ActionMode mode, Menu menu)
			{
				mode.getMenuInflater().inflate(R.menu.deleted_files_menu, menu);
				return true;
			}
		};

		// Assumes the host activity is an AppCompatActivity, since the cast fails otherwise; the
		// title then reads "0 selected" straight away.
		actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(mode);
		updateActionModeTitle();
	}

	private void updateActionModeTitle()
	{
		if (actionMode != null)
		{
			// This is the adapter's running counter, not a recount of the selection array.
			int count = adapter.getSelectedCount();
			actionMode.setTitle(count + " selected");
		}
	}

	private void finishActionMode()
	{
		if ((listener != null) && (listener.get() != null))
		{
			listener.get().setActive(false);
		}
	}

	private void setupFileList(View v)
	{
		ListView list = (ListView)v.findViewById(R.id.file_list);
		Activity ctx = getActivity();
		// Null when the fragment is not attached to an activity.
		LayoutInflater inflater = (ctx != null) ? ctx.getLayoutInflater() : null;
		list.setAdapter(adapter = new DeletedFilesAdapter(inflater, FileItemList.getRecoveryFileList()));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if (adapter != null)
				{
					adapter.toggleSelection(position);
				}
				updateActionModeTitle();
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	public void onCreate(Bundle savedInstanceState)
	{
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, android.os.Bundle savedInstanceState)
	{
		// Inflated without a parent, so no layout parameters from the container are applied.
		View view = inflater.inflate(R.layout.deleted_files_content, null);
		setupFileList(view);
		// Started on every view creation, so each new view gets its own action mode.
		startActionMode();
		return view;
	}

	public void onDestroy()
	{
		if (actionMode != null)
		{
			// Finishing the mode runs onDestroyActionMode, which clears actionMode and notifies
			// the listener.
			actionMode.finish();
		}
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	public void setListener(SelectionListener listener)
	{
		this.listener = new WeakReference<SelectionListener>(listener);
	}

	public interface SelectionListener
	{
		void setActive(boolean active);
	}

	/**
	 * Backs the list with the recovery files, keeping one selection flag per position and a
	 * running count of the flags that are set.
	 */
	public static class DeletedFilesAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
		private boolean[] selected;
		private FileItemList files;
		private int selectedCount;

		public DeletedFilesAdapter(LayoutInflater inflater, FileItemList files)
		{
			this.inflater = inflater;
			this.files = files;
			// Sized once from the first list; later reloads in notifyDataSetChanged do not resize
			// it, which is why getSelectedItems bounds its loop by both lengths.
			this.selected = new boolean[files.size()];
		}

		@Override
		public FileItem getItem(int position)
		{
			// Out-of-range positions give null, and getView then leaves that row unfilled.
			return ((files != null) && position >= 0 && position <= files.size() - 1) ? files.get(position) : null;
		}

		@Override
		public long getItemId(int position)
		{
			// Every row reports id 0.
			return 0;
		}

		public int getSelectedCount()
		{
			return selectedCount;
		}

		public ArrayList<FileItem> getSelectedItems()
		{
			ArrayList<FileItem> selectedItems = new ArrayList<FileItem>();
			for (int i = 0; (i < files.size()) && (i < selected.length); i++)
			{
				if (selected[i])
				{
					selectedItems.add(files.get(i));
				}
			}
			return selectedItems;
		}

		public boolean isSelected(int position)
		{
			return selected[position];
		}

		/**
		 * Flips the flag and keeps the count in step: toggling position 2 from false to true takes
		 * the count from 0 to 1, and toggling it again brings it back to 0. The list is then
		 * reloaded and redrawn.
		 */
		public void toggleSelection(int position)
		{
			selected[position] = !selected[position];
			if (selected[position])
			{
				selectedCount ++;
			}
			else
			{
				selectedCount --;
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return (files != null) ? files.size() : 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			if (view == null)
			{
				// Recycled views are reused; a new one is inflated only when none is passed in.
				view = inflater.inflate(R.layout.deleted_file_item, null);
			}
			FileItem item = getItem(position);
			if (item != null)
			{
				TextView reportName = (TextView)view.findViewById(R.id.report_name);
				if (reportName != null)
				{
					// The label is the recovery file name derived from the item's XAP, shown
					// without its extension.
					reportName.setText(FileUtil.removeExtension(RecoveryFiles.getRecoveryFileName(item.getXAP())));
				}
				TextView reportModified = (TextView)view.findViewById(R.id.report_modified);
				if (reportModified != null)
				{
					java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(view.getContext());
					java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(view.getContext());
					// Uses the device's date and time settings and joins the two parts with ", ".
					reportModified.setText(dateFormat.format(item.lastModified()) + ", " + timeFormat.format(item.lastModified()));
				}
				TextView reportSize = (TextView)view.findViewById(R.id.report_size);
				if (reportSize != null)
				{
					reportSize.setText(DateUtils.formatFileSize(item.length()));
				}
				if (isSelected(position))
				{
					// Selected rows get the highlight colour; every other row is reset to
					// transparent so a recycled view does not keep an old highlight.
					view.setBackgroundColor(view.getContext().getResources().getColor(R.color.app_item_selected));
				}
				else
				{
					view.setBackgroundColor(Color.TRANSPARENT);
				}
			}
			return view;
		}

		@Override
		public void notifyDataSetChanged()
		{
			// Reload the recovery file list before refreshing the views
			files = FileItemList.getRecoveryFileList();
			super.notifyDataSetChanged();
		}
	}

}
