package com.elvobex.sketcher;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;

public class dvUndoManager {
	/**
	 * A new value is generated each time the class is loaded, so it differs per process.
	 */
	public static final String SESSION_ID = UUID.randomUUID().toString();

	public enum Operation { REPLACE, REPLACE_OR_ADD, ADD };

	private ArrayList<SymbolEntry> snapshots; /* undo history, at most 10 entries */
	private int cursor; /* index of the current snapshot, -1 if none */

	public dvUndoManager() {
		snapshots = new ArrayList<SymbolEntry>();
		cursor = -1;
	}

	public void addSnapshot(String category, dvDocument doc, String uuid, Bundle bundle) {
		recordSnapshot(category, doc, SESSION_ID, uuid, bundle, Operation.ADD);
	}
	
	/** Records a snapshot of the current drawing in the undo history
	 * @param category stored with the snapshot and used to match the latest one
	 * @param doc the document to snapshot (sketch drawing)
	 * @param sessionId stored with the snapshot
	 * @param uuid stored with the snapshot and used to match the latest one
	 * @param extras other information that will be kept with the snapshot
	 * @param operation One of:
	 * {@code Operation.REPLACE}, {@code Operation.REPLACE_OR_ADD}  or {@code Operation.ADD}
	 */
	public void recordSnapshot(String category, dvDocument doc, 
			String sessionId, String uuid, Bundle extras,
			Operation operation) {
		String data = null;
		try {
			// If serialization fails, the history and the cursor stay unchanged.
			data = dvXML.writeToString(dvXML.Destination.UNDO);
		}
		catch (Throwable tr) { Log.e("Sketcher", "addSnapshot", tr); }
		if (data != null) {
			// Recording after an undo discards every redo entry past the cursor.
			while (snapshots.size() - 1 > cursor) {
				snapshots.remove(snapshots.size() - 1);
			}
			SymbolEntry entry = new SymbolEntry(category, doc.getDocumentId(), sessionId, uuid, extras, data);
			boolean isSame = false;
			if (snapshots.size() > 0) {
				isSame = isSameSnapshot(snapshots.get(snapshots.size() - 1), entry);
			}
			// When REPLACE finds no matching latest entry, nothing is added, but the cursor still
			// moves to the end.
			if (operation == Operation.REPLACE) {
				if (snapshots.size() > 0 && isSame) {
					snapshots.remove(snapshots.size() - 1);
					snapshots.add(entry);
				}
			} else if (operation == Operation.REPLACE_OR_ADD) {
				if (snapshots.size() > 0 && isSame) {
					snapshots.remove(snapshots.size() - 1);
				}
				snapshots.add(entry);
			} else if (operation == Operation.ADD) {
				snapshots.add(entry);
			}
			// Only the newest 10 snapshots are kept; the oldest are dropped first.
			if (snapshots.size() > 10) {
				int toDelete = snapshots.size() - 10;
				for (int del = 0; del < toDelete; ++del) {
					snapshots.remove(0);
				}
			}
			cursor = snapshots.size() - 1;
		}
	}

	/** return true if undo history allows a redo */
	public boolean canRedo() {
		return getRedoIndex() >= 0;
	}

	/** return true if undo history allows an undo */
	public boolean canUndo() {
		return getUndoIndex() >= 0;			
	}

	/**
	 * This reads the last entry by position, whatever the cursor is.
	 */
	public String getLatestSnapshotName() {
		String out = null;
		int num = snapshots.size();
		if (num > 0) {
			out = snapshots.get(num - 1).getName();
		}
		return out;
	}
	
	/** return index in undo buffer that is redoable, or -1 */
	protected int getRedoIndex() {
		int idx = cursor + 1;
		if (idx >= snapshots.size()) {
			idx = -1;
		}
		return idx; 
	}

	/** return index in undo buffer that is undoable, or -1 */
	protected int getUndoIndex() {
		// The snapshot at the cursor is the current state, so undo returns the one before it. For
		// example, with 3 snapshots and cursor 2, undo returns index 1 and leaves the cursor at 1.
		// At cursor 0 there is no undo.
		int idx = cursor - 1;
		if (idx < 0) {
			idx = -1;
		}
		return idx; 
	}

	/** Attempts to redo a change (data reload) */
	public SymbolEntry redo() {
		SymbolEntry out = null;
		int idx = getRedoIndex();
		if (idx >= 0) {
			out = snapshots.get(idx);
			++cursor;
		}
		return out;
	}

	/**
	 * Snapshots match when their name, UUID and category are all equal.
	 */
	protected boolean isSameSnapshot(SymbolEntry lhs, SymbolEntry rhs) {
		return lhs.getName().equals(rhs.getName())
			&& lhs.getUuid().compareTo(rhs.getUuid()) == 0
			&& lhs.getCategory().compareTo(rhs.getCategory()) == 0;
	}

	/** Attempts to undo a change (data reload) */
	public SymbolEntry undo() {
		SymbolEntry out = null;
		int idx = getUndoIndex();
		if (idx >= 0) {
			out = snapshots.get(idx);
			--cursor;
		}
		return out;
	}
}
