/*
 * LayoutManager works on layout folders under the layouts directory, where a folder counts as a
 * layout when it holds a Settings.xml. writeIndex parses each folder's Settings.xml and writes a
 * LAYOUTS index sorted by layout name. loadLayouts reads the table of contents through
 * LayoutTocParser, keeps entries whose folder is present and whose region fits the region
 * preference, and sorts them by name. The id, name and form-code lookups all start from
 * loadLayouts, and findLayoutByForm falls back to scanning Settings.xml files directly.
 * LayoutAdapter lists layouts for a dropdown and marks those that FeatureManager does not enable
 * with a lock icon.
 */
package com.elvobex.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.forms.LayoutTocParser;
import com.elvobex.model.forms.XmlNodeParser;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.features.FeatureManager;
import com.elvobex.totalmobile.preferences.RegionPref;
import com.elvobex.util.FilePaths;
import com.elvobex.util.LangUtils;
import com.elvobex.util.PathType;
import com.elvobex.xml.ParserException;
import com.elvobex.xml.XMLNode;
import com.elvobex.xml.XmlUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LayoutManager {
    private static TaggedLogger LOG = TaggedLogger.forTag("Layouts");

    /**
     * The index is written as Index.xml inside the layouts directory that writeIndex scans.
     */
    public static boolean writeDefaultIndex() {
        String indexPath = FilePaths.getDirectory(PathType.LayoutsDirectory);
        return writeIndex(new File(indexPath, "Index.xml"));
    }

    /**
     * Returns true only after the whole file is written and closed; any failure deletes output and
     * returns false. When listFiles gives null (the directory is missing or unreadable), it
     * returns false without touching output.
     */
    public static boolean writeIndex(File output) {
        File layoutsDir = new File(FilePaths.getDirectory(PathType.LayoutsDirectory));
        File[] layoutDirs = layoutsDir.listFiles();
        if (layoutDirs == null) {
            return false;
        }

        BufferedOutputStream stream = null;
        try {
            List<XMLNode> indices = new ArrayList<XMLNode>();
            // Plain files and folders without a Settings.xml are skipped silently.
            for (File layoutDir : layoutDirs) {
                if (!layoutDir.isDirectory()) {
                    continue;
                }

                String path = layoutDir.getName();
                File settings = new File(layoutDir, "Settings.xml");
                if (!settings.exists()) {
                    continue;
                }

                XMLNode settingsNode;
                try {
                    XmlNodeParser parser = new XmlNodeParser();
                    settingsNode = parser.parse(settings.getAbsolutePath());
                    Map<String, String> attrs = new HashMap<String, String>();
                    attrs.put("Name", "Indexed");
                    XMLNode indexedNode = settingsNode.findNode("/Settings/Setting", attrs, false);
                    // A folder is left out only when its Indexed setting is exactly "False";
                    // "false" or a missing Indexed setting keeps it in.
                    if (indexedNode == null || !indexedNode.getAttribute("Value").equals("False")) {
                        // A LayoutFolder setting carrying the folder name is added to the
                        // in-memory tree so that the written entry gets a PATH attribute; the file
                        // on disk is not changed.
                        XMLNode layoutFolder = new XMLNode();
                        layoutFolder.setName("Setting");
                        layoutFolder.setAttribute("Name", "LayoutFolder");
                        layoutFolder.setAttribute("Value", path);
                        settingsNode.addChild(layoutFolder);
                        indices.add(settingsNode);
                    }
                } catch (Throwable t) {
                    // an unreadable settings file aborts the whole index
                    output.delete();
                    return false;
                }
            }

            // Sorting uses the LayoutName values with String.compareTo, which is case-sensitive,
            // so "Zeta" sorts before "alpha" because 'Z' (90) is less than 'a' (97).
            Collections.sort(indices, new Comparator<XMLNode>() {
                @Override
                public int compare(XMLNode lhs, XMLNode rhs) {
                    Map<String, String> attrs = new HashMap<String, String>();
                    attrs.put("Name", "LayoutName");
                    XMLNode leftName = lhs.findNode("/Settings/Setting", attrs, false);
                    XMLNode rightName = rhs.findNode("/Settings/Setting", attrs, false);
                    return leftName.getAttribute("Value").compareTo(rightName.getAttribute("Value"));
                }
            });

            // FileOutputStream truncates an existing file, so an earlier index is replaced.
            stream = new BufferedOutputStream(new FileOutputStream(output), 32 * 1024);
            stream.write("<?xml version=\"1.0\"?>\n".getBytes("UTF-8"));

            stream.write("<LAYOUTS>\n".getBytes("UTF-8"));
            for (XMLNode layout : indices) {
                // Each layout becomes one self-closing LAYOUT element whose attributes follow the
                // order of the settings in its Settings.xml; settings with other names are not
                // written.
                stream.write("<LAYOUT".getBytes("UTF-8"));
                for (XMLNode setting : layout.getChildren()) {
                    String name = setting.getAttribute("Name");
                    if ("ID".equals(name)) {
                        stream.write((" ID=\"" + escapeAttr(setting.getAttribute("Value")) + "\"").getBytes("UTF-8"));
                    } else if ("LayoutName".equals(name)) {
                        stream.write((" NAME=\"" + escapeAttr(setting.getAttribute("Value")) + "\"").getBytes("UTF-8"));
                    } else if ("FormSize".equals(name)) {
                        stream.write((" FORMSIZE=\"" + escapeAttr(setting.getAttribute("Value")) + "\"").getBytes("UTF-8"));
                    } else if ("Owner".equals(name)) {
                        stream.write((" OWNER=\"" + escapeAttr(setting.getAttribute("Value")) + "\"").getBytes("UTF-8"));
                    } else if ("Region".equals(name)) {
                        stream.write((" REGION=\"" + escapeAttr(setting.getAttribute("Value")) + "\"").getBytes("UTF-8"));
                    } else if ("LayoutFolder".equals(name)) {
                        stream.write((" PATH=\"" + escapeAttr(setting.getAttribute("Value")) + "\"").getBytes("UTF-8"));
                    } else if ("Inspection".equals(name)) {
                        stream.write((" INSPECTION=\"" + escapeAttr(setting.getAttribute("Value")) + "\"").getBytes("UTF-8"));
                    } else if ("Indexed".equals(name)) {
                        stream.write((" INDEXED=\"" + escapeAttr(setting.getAttribute("Value")) + "\"").getBytes("UTF-8"));
                    } else if ("DefaultForm".equals(name)) {
                        // Only the text before the first ';' is kept, so a DefaultForm value
                        // "F1;Main" is written as FORMCODE="F1".
                        int idx = setting.getAttribute("Value").indexOf(';');
                        stream.write((" FORMCODE=\"" + escapeAttr(setting.getAttribute("Value").substring(0, idx)) + "\"").getBytes("UTF-8"));
                    }
                }
                stream.write("/>\n".getBytes("UTF-8"));
            }

            stream.write("</LAYOUTS>".getBytes("UTF-8"));
            // Closing flushes the 32 KB buffer; if that throws, the catch below deletes the
            // partial file.
            stream.close();
            return true;
        } catch (Throwable t) {
            // Errors from close are swallowed so that the delete still runs.
            if (stream != null) {
                try {
                    stream.close();
                } catch (Throwable closeError) {
                }
            }
            output.delete();
        }

        return false;
    }

    /**
     * Never returns null: a failed load gives an empty list. Only layouts flagged as indexed are
     * kept, and each is returned as a clone rather than the loaded object.
     */
    public static List<Layout> getSelectableLayouts() {
        List<Layout> allLayouts = loadLayouts();
        List<Layout> result = new ArrayList<Layout>();

        if (allLayouts == null) {
            return result;
        }

        FeatureManager.getInstance();
        for (Layout layout : allLayouts) {
            if (!layout.isIndexed()) {
                continue;
            }

            result.add(layout.clone());
        }

        return result;
    }

    static public LayoutAdapter createAdapter(Context context, List<Layout> layouts) {
        LayoutAdapter result = new LayoutAdapter(context, layouts);
        // The adapter is notified once at creation so that an attached view draws the given list.
        result.notifyDataSetChanged();
        return result;
    }

    /**
     * An empty id returns null before any parsing; otherwise the first layout whose id matches,
     * ignoring case, is returned.
     */
    public static Layout getLayoutById(String layoutId) {
        if (LangUtils.isEmpty(layoutId)) {
            return null;
        }

        List<Layout> allLayouts = loadLayouts();
        return findLayout(allLayouts, layoutId);
    }

    /**
     * Returns the first layout whose id matches while ignoring case; a null list or no match gives
     * null.
     */
    private static Layout findLayout(List<Layout> allLayouts, String layoutId) {
        if (allLayouts != null) {
            for (Layout layout : allLayouts) {
                if (LangUtils.stringsEqualIgnoreCase(layoutId, layout.getId())) {
                    return layout;
                }
            }
        }

        return null;
    }

    /**
     * The name is compared with getLayout(), the value loadLayouts uses as the folder name,
     * through stringsEqual rather than the ignore-case variant used for ids.
     */
    public static Layout getLayoutByName(String name) {
        List<Layout> allLayouts = loadLayouts();
        if (allLayouts != null) {
            for (Layout layout : allLayouts) {
                if (LangUtils.stringsEqual(name, layout.getLayout())) {
                    return layout;
                }
            }
        }

        return null;
    }

    /**
     * Synchronized on the class, so concurrent callers parse one at a time. Each call re-parses
     * the table of contents, and on success the result is unmodifiable.
     */
    public synchronized static List<Layout> loadLayouts() {
        List<Layout> selectedLayouts = new ArrayList<Layout>();

        LayoutTocParser parser = new LayoutTocParser();
        List<Layout> allLayouts = null;
        try {
            allLayouts = parser.parse();
        } catch (Throwable t) {
            // A parse failure yields an empty list instead of an exception.
            return selectedLayouts;
        }

        if (allLayouts == null) {
            return selectedLayouts;
        }

        // now make sure layout folders are present and regions match
        RegionPref selectedRegion = TOTALMobilePreferences.getPreferences().getRegion();
        for (Layout layout : allLayouts) {
            File layoutDir = new File(FilePaths.getDirectory(PathType.LayoutsDirectory), layout.getLayout());
            if (!isValidLayoutFolder(layoutDir)) {
                continue;
            }

            // The Canada preference keeps only region "CAN" and the USA preference keeps only
            // "US"; any other preference value keeps no layouts.
            if (selectedRegion == RegionPref.Canada && LangUtils.stringsEqual("CAN", layout.getRegion())) {
                selectedLayouts.add(layout);
            } else if (selectedRegion == RegionPref.USA && LangUtils.stringsEqual("US", layout.getRegion())) {
                selectedLayouts.add(layout);
            }
        }

        // Sorting is by display name with case-sensitive compareTo.
        Collections.sort(selectedLayouts, new Comparator<Layout>() {
            @Override
            public int compare(Layout lhs, Layout rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });

        return Collections.unmodifiableList(selectedLayouts);
    }

    /**
     * The first pass matches formCode against the loaded table of contents, ignoring case. The
     * second pass scans folders, and an unreadable Settings.xml there ends the search with a
     * ParserException.
     */
    public static Layout findLayoutByForm(String formCode) throws ParserException {
        List<Layout> allLayoutsSZ = loadLayouts();
        // start by looking it up in the table of contents
        for (Layout tocLayout : allLayoutsSZ) {
            if (LangUtils.stringsEqualIgnoreCase(formCode, tocLayout.getFormCode())) {
                return tocLayout;
            }
        }

        // not found, scan layout folders
        File layoutsDir = new File(FilePaths.getDirectory(PathType.LayoutsDirectory));
        File[] entries = layoutsDir.listFiles();
        if (entries == null) {
            LOG.errorIn("identifyMajorFormAndLayout", "Unable to get list of layouts");
            return null;
        }

        // scan folders in ascending order
        Arrays.sort(entries);

        for (File entry : entries) {
            if (!entry.isDirectory()) {
                continue;
            }

            File settings = new File(entry, "Settings.xml");
            if (!settings.exists()) {
                continue;
            }

            XMLNode root = null;
            try {
                XmlNodeParser parser = new XmlNodeParser();
                root = parser.parse(settings.getAbsolutePath());
            } catch (Throwable t) {
                ParserException err = new ParserException("identifyMajorFormAndLayout: " + settings.getAbsolutePath(), t);
                throw err;
            }

            if (root == null) {
                continue;
            }

            String currentForm = null;

            // check default form
            Map<String, String> attrs = new HashMap<String, String>();
            attrs.put("Name", "DefaultForm");
            XMLNode defaultForm = root.findNode("/Settings/Setting", attrs, false);
            // The value must start with formCode followed by ';', so "F1" matches "F1;Main" but
            // not "F10;Main"; unlike the first pass, this comparison is case-sensitive.
            if (defaultForm != null && defaultForm.getAttribute("Value").startsWith(formCode + ';')) {
                // The Layout is built fresh from Settings.xml rather than taken from the loaded
                // list, so it is returned even when its region does not fit the preference.
                // Inspection and Indexed fall back to false when they cannot be parsed.
                Layout result = new Layout();
                result.setFormCode(formCode);
                result.setLayout(entry.getName());

                for (XMLNode child : root.getChildren()) {
                    if (child.getName().equals("Setting")) {
                        String name = child.getAttribute("Name");
                        if (name.equals("ID")) {
                            result.setId(child.getAttribute("Value"));
                        } else if (name.equals("LayoutName")) {
                            result.setName(child.getAttribute("Value"));
                        } else if (name.equals("FormSize")) {
                            result.setFormSize(child.getAttribute("Value"));
                        } else if (name.equals("Owner")) {
                            result.setOwner(child.getAttribute("Value"));
                        } else if (name.equals("Region")) {
                            result.setRegion(child.getAttribute("Value"));
                        } else if (name.equals("Inspection")) {
                            result.setInspection(XmlUtil.parseBoolean(child.getAttribute("Value"), false));
                        } else if (name.equals("Indexed")) {
                            result.setIndexed(XmlUtil.parseBoolean(child.getAttribute("Value"), false));
                        }
                    }
                }

                return result;
            }

            // AlternateForm(1) through AlternateForm(10) are tried in turn, stopping at the first
            // missing number, so with (1) and (3) present, (3) is never checked.
            for (int settingNum = 0; settingNum < 10; ++settingNum) {
                String key = "AlternateForm(" + (1 + settingNum) + ")";
                attrs.clear();
                attrs.put("Name", key);
                XMLNode node = root.findNode("/Settings/Setting", attrs, false);
                if (node == null) {
                    break;
                }

                currentForm = node.getAttribute("Value");
                if (currentForm != null && currentForm.startsWith(formCode + ';')) {
                    // The same attrs map is reused, and changing its Name turns the query into a
                    // lookup of the ID setting.
                    attrs.put("Name", "ID");
                    XMLNode layoutId = root.findNode("/Settings/Setting", attrs, false);
                    if (layoutId != null) {
                        // An alternate-form match returns only a layout that appears in the loaded
                        // list; otherwise the search moves on to the next alternate and then the
                        // next folder.
                        Layout result = findLayout(allLayoutsSZ, layoutId.getAttribute("Value"));
                        if (result != null) {
                            return result;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * The ampersand is replaced first so that entities added afterwards are not escaped again:
     * "a&\"" becomes "a&amp;&quot;", not "a&amp;amp;quot;".
     */
    private static String escapeAttr(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * The check is only that the path exists and holds a Settings.xml.
     */
    private static boolean isValidLayoutFolder(File dir) {
        if (!dir.exists()) {
            return false;
        }

        File settings = new File(dir, "Settings.xml");
        if (!settings.exists()) {
            return false;
        }

        return true;
    }

    /**
     * The adapter keeps the caller's list reference, so later changes to that list show up after
     * notifyDataSetChanged.
     */
    static public class LayoutAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<Layout> layouts;
        private FeatureManager lockManager;

        public LayoutAdapter(Context context, List<Layout> layoutList) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layouts = layoutList;
            lockManager = FeatureManager.getInstance();
        }

        @Override
        public Layout getItem(int position) {
            return layouts.get(position);
        }

        @Override
        public int getCount() {
            return layouts.size();
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row is reused, so every field it shows must be set again below.
            if (view == null) {       // If we weren't given a view, inflate one
                view = inflater.inflate(R.layout.layout_dropdown_item, null);
            }

            Layout layout = getItem(position);
            final TextView textView = (TextView) view.findViewById(R.id.textView);
            if (textView != null) {
                textView.setText(layout.getName());
            }

            boolean isLayoutEnabled = lockManager.isLayoutEnabled(layout);
            ImageView lockIcon = (ImageView) view.findViewById(R.id.lockIcon);
            if (lockIcon != null) {
                if (!isLayoutEnabled) {
                    lockIcon.setImageResource(R.drawable.ic_accessory_locked);
                } else {
                    // The drawable is cleared for enabled layouts so that a recycled row does not
                    // keep an earlier lock icon.
                    lockIcon.setImageDrawable(null);
                }
            }

            return view;
        }
    }

}
