/*
 * Keeps, per item code, whether the item is critical and which group it belongs to, plus an order
 * value per group GUID, and persists both as one JSON file. fromLayout only sets the path under
 * the settings directory from the layout id; load must then be called to fill the maps from that
 * file, and save writes them back to the same path. In the JSON the key "groupOrder" holds an
 * array of {groupGUID, order} objects and every other key maps an item code to {groupGUID,
 * critical}, with critical stored as the string "true" or "false".
 */
package com.elvobex.model;

import android.util.Log;

import com.elvobex.log.TaggedLogger;
import com.elvobex.util.FilePaths;
import com.elvobex.util.LangUtils;
import com.elvobex.util.PathType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CriticalMap {
    private static final TaggedLogger LOG = TaggedLogger.forTag("CriticalMap");
    /**
     * Item code to critical flag and group; load replaces the whole map.
     */
    private HashMap<String,CriticalItem> criticalItems = new HashMap<String, CriticalItem>();
    /**
     * Group GUID to order value; getGroupOrder reports 0 for any GUID not present here.
     */
    private HashMap<String, Integer> groupOrders = new HashMap<String, Integer>();


    private String path;

    /**
     * Private, so instances come from fromLayout, which also sets the path.
     */
    private CriticalMap(){
    }

    public static CriticalMap fromLayout(Layout layout) {
        CriticalMap map = new CriticalMap();
        map.setPath(getSettingsCriticalPath(layout));
        return map;
    }

    /**
     * An entry that is not an object or lacks groupGUID or critical is skipped with a printed
     * stack trace, so one bad entry does not stop the rest. critical goes through
     * Boolean.parseBoolean, so any text other than a case-insensitive "true" reads as false.
     */
    private HashMap<String,CriticalItem> parseCriticalItems(JSONObject obj) {
        HashMap<String,CriticalItem> result = new HashMap<String, CriticalItem>();
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (LangUtils.stringsEqual(key,"groupOrder"))
                continue;
            try {
                JSONObject jItem = obj.getJSONObject(key);
                boolean critical = Boolean.parseBoolean(jItem.getString("critical"));
                String grupoGuid = jItem.getString("groupGUID");
                result.put(key, new CriticalItem(grupoGuid, critical));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;

    }

    private HashMap<String, Integer> parseGroupOrder(JSONObject obj) {
        HashMap<String,Integer> result = new HashMap<>();
        // A missing or malformed groupOrder array ends parsing early; entries read before the
        // failure stay in the result, and an absent array yields an empty map.
        try {
            JSONArray array = obj.getJSONArray("groupOrder");
            for (int index = 0; index < array.length(); index++) {
                JSONObject go = array.getJSONObject(index);
                result.put(go.getString("groupGUID"), go.getInt("order"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;

    }

    public static String getFieldCriticalPath(Layout layout) {
        return getFieldCriticalPathByName(layout.getLayout());
    }

    public static String getFieldCriticalPathByName(String name) {
        // The regex drops every character that is not a digit, ASCII letter or parenthesis, so
        // "Form 1-A" gives "Form1A_CriticalItems.json" in the field directory. This path is keyed
        // by layout name, whereas the settings path is keyed by layout id.
        return FilePaths.getDirectory(PathType.FieldDirectory) + name.replaceAll("[^(\\da-zA-Z)]*","") + "_CriticalItems.json";
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();

        // Group orders go in first under "groupOrder", so that key is reserved: an item stored
        // under it would overwrite the array, and parseCriticalItems skips it on load.
        Iterator<Map.Entry<String, Integer>> groupOrderItemIt = groupOrders.entrySet().iterator();
        while (groupOrderItemIt.hasNext()) {
            Map.Entry<String, Integer> item = groupOrderItemIt.next();
            JSONObject jItem = new JSONObject();
            try {
                jItem.put("groupGUID",item.getKey());
                jItem.put("order", (int)item.getValue());
                array.put(jItem);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            json.put("groupOrder", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Iterator<Map.Entry<String,CriticalItem>> it =  criticalItems.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, CriticalItem> criticalItem = it.next();
            JSONObject jItem = new JSONObject();
            try {
                Boolean critical = criticalItem.getValue().isCritical();
                jItem.put("groupGUID",criticalItem.getValue().getGroupGuid());
                // critical is written as a string, the form parseCriticalItems reads back with
                // getString.
                jItem.put("critical",critical.toString());
                json.put(criticalItem.getKey(), jItem);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    public static String getSettingsCriticalPath(Layout layout) {
        return getSettingsCriticalPathByName(layout.getId());
    }


    public static String getSettingsCriticalPathByName(String formCode) {
        return FilePaths.getDirectory(PathType.SettingsDirectory) + formCode  + "_CriticalItems.json";
    }

    public boolean hasItem(String key) {
        return this.criticalItems.containsKey(key);
    }

    public boolean exists() {
        return new File(path).exists();
    }

    @Override
    public Object clone() {
        // Returns a shallow copy of the item map as a HashMap, not a CriticalMap: the CriticalItem
        // objects are shared, and group orders and path are not included.
        return criticalItems.clone();
    }

    public boolean isCriticalItem(String xmlCode) {
        if (criticalItems != null && criticalItems.containsKey(xmlCode))
            return criticalItems.get(xmlCode).isCritical();
        return false;
    }

    public Integer getGroupOrder(String groupGuid) {
        if (groupOrders.containsKey(groupGuid)) {
            return groupOrders.get(groupGuid);
        }
        return 0;
    }

    public boolean load() {
        String filePath = this.path;
        // Reads the whole file into memory in 8192-char chunks using the platform default charset;
        // a missing or unreadable file returns false and leaves the current maps as they were.
        StringBuilder totalString = new StringBuilder();
        try (FileInputStream fis = new FileInputStream(new File(filePath));
             BufferedReader r = new BufferedReader(new InputStreamReader(fis))) {
            char[] cbuf = new char[8192];
            int readed;
            while ((readed = r.read(cbuf, 0, cbuf.length)) > 0) {
                totalString.append(cbuf, 0, readed);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        String critItString = totalString.toString();
        try {
            // The maps are replaced only after the text parses as a JSON object; invalid JSON
            // returns false without touching them.
            JSONObject obj = new JSONObject(critItString);
            this.criticalItems = parseCriticalItems(obj);
            this.groupOrders = parseGroupOrder(obj);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void save() {
        JSONObject obj = toJson();

        String filePath = this.path;
        try {
            // Overwrites the file at path with the JSON indented by four spaces; I/O and JSON
            // errors are printed and not reported to the caller.
            FileWriter fstream = new FileWriter(filePath);
            BufferedWriter out = new BufferedWriter(fstream);
            out.write(obj.toString(4));
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void put(String key, CriticalItem value) {
        // A null key is not stored; it only produces a debug log entry.
        if (criticalItems != null && key != null) {
            criticalItems.put(key, value);
        } else {
            if (LOG.isLoggable(Log.DEBUG)) {
                LOG.debug("put: CriticalMap or key IS NULL. Cannot put value in critical map");
            }
        }
    }

    public void putOrder(String key, Integer order) {
        // Adds or replaces the order for a group GUID in memory; it reaches the file only on the
        // next save.
        groupOrders.put(key, order);
    }

    public void setPath(String path) {
        this.path = path;
    }
}
