package com.elvobex.totalmobile.fileeditor;

import android.util.Log;

import com.elvobex.util.FilePaths;
import com.elvobex.util.PathType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Remembers the collapsed group state.
 */
public class GroupToggleState {
    /**
     * Created on first use, which loads the saved state from disk once.
     */
    private static GroupToggleState instance;

    private Map<String,Boolean> states;

    private GroupToggleState() {
        load();
    }

    public static GroupToggleState getInstance() {
        if (instance == null) {
            instance = new GroupToggleState();
        }
        return instance;
    }

    /**
     * Lets callers check for an instance without triggering a disk load.
     */
    public static boolean hasInstance() {
        return instance != null;
    }

    /**
     * Loads the state from a serialized map object.
     */
    @SuppressWarnings("unchecked")
	private void load() {
        ObjectInputStream input = null;
        try {
            // Assigned before reading, so a missing or unreadable file leaves an empty map rather
            // than null.
            states = new HashMap<String, Boolean>();
            File file = new File(FilePaths.getDirectory(PathType.LibraryDirectory), "groupstate.map");
            if(file.exists()) {
                input = new ObjectInputStream(new FileInputStream(file));
                // Unchecked cast. The file's contents are not verified to hold String keys and
                // Boolean values.
                states = (Map<String,Boolean>) input.readObject();
            }
        } catch ( Throwable e ) {
            Log.w("TOTAL", "GroupToggleState.load",e);
        } finally {

            try {
                if ( input != null ) {
                    input.close();
                    input = null;
                }
            } catch (Throwable e) {
            }

        }
    }

    /**
     * Saves the state as a serialized map object.
     */
    public void save() {
        // Same file as load. The whole map is rewritten on each save.
        File file = new File(FilePaths.getDirectory(PathType.LibraryDirectory), "groupstate.map");
        ObjectOutputStream output = null;
        try {
            output = new ObjectOutputStream(new FileOutputStream(file));
            output.writeObject(states);
        } catch ( Throwable e ) {
            Log.w("TOTAL", "GroupToggleState.flush",e);
        } finally {

            try {
                if ( output != null ) {
                    output.close();
                    output = null;
                }
            } catch (Throwable e) {
            }

        }
    }

    /**
     * Tests if a group is enabled.
     *
     * @param group_name The name of the group to test.
     *
     * @return True if the group is enabled.
     */
    public boolean isEnabled(String group_name) {
        Boolean b = states.get(group_name);
        // Groups never set default to enabled.
        return b == null ? true : b;
    }

    /**
     * Enables or disables a group.
     *
     * @param group_name The name of the group.
     * @param enabled    True to enable the group.
     */
    public void setEnabled(String group_name, boolean enabled) {
        // Changes stay in memory until save() is called.
        states.put(group_name, enabled);
    }

}
