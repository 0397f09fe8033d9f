/*
 * Shows a list of text labels for a sketch and lets the user pick one, add one under a chosen
 * room-type identifier, delete one, drag labels into a new order, and switch between alphabetical
 * and manual sorting. setupViews wires the buttons and starts LoadLabelsTask, which fills the
 * shared labels list from an XML file or a bundled default through LabelXmlParser; initAdapter
 * then binds LabelAdapter and applies the stored sort mode. Each add, delete or drop rewrites the
 * file through saveLabels and writeLabels and then refreshes the adapter. Picking a label sends
 * its text, identifier and stamp flag to sendResultAndDismiss. labelsPath is read on the
 * background thread, so setLabelsPath must be called before the views are set up; while it is
 * null, the bundled defaults are shown and nothing is saved.
 */
package com.elvobex.sketcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.elvobex.util.LangUtils;
import com.mobeta.android.dslv.DragSortListView;
import com.elvobex.widget.SelectableAdapter;
import com.elvobex.totalmobile.fileeditor.view.VoiceNoteDragSortItemView;

import com.elvobex.analytics.Analytics;
import com.elvobex.analytics.Analytics.AnalyticsParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class LabelsFragment extends BaseSketchFragment implements OnClickListener, DragSortListView.DropListener {

    /**
     * Passed to every attribute read and every tag write, so all tags and attributes are read and
     * written with no namespace.
     */
    private static final String NAMESPACE = null;
    private String labelsPath;
    /**
     * Shared by the adapter, the comparators, the parser and the writer. It is null until the load
     * task runs, and both loadLabels and readLabels replace it with a new list rather than
     * clearing it.
     */
    private ArrayList<Label> labels;
    private DragSortListView listView;
    private ViewSwitcher viewSwitcher;
    private EditText editText;

    /**
     * Orders labels by text, ignoring case, so "bath" sorts before "Kitchen".
     */
    private Comparator<Label> alphaComparator = new Comparator<Label>(){
        @Override
        public int compare(Label o1, Label o2) {
            return o1.text.compareToIgnoreCase(o2.text);
        }
    };

    /**
     * Orders labels by their numeric orderNumber, so "3" sorts before "10", which a string
     * comparison would reverse. Any value that fails to parse counts as 0, and labels with equal
     * numbers fall back to a case-insensitive text comparison. A new label carries "0", so it
     * sorts ahead of renumbered labels, which start at 1.
     */
    private Comparator<Label> manualComparator = new Comparator<Label>(){
        @Override
        public int compare(Label o1, Label o2) {
            Integer order1 = 0;
            Integer order2 = 0;
            try { order1 = Integer.parseInt(o1.orderNumber); } catch (Throwable t) {}
            try { order2 = Integer.parseInt(o2.orderNumber); } catch (Throwable t) {}
            if (order1.intValue() == order2.intValue()) {
                return o1.text.compareToIgnoreCase(o2.text);
            } else {
                return order1.compareTo(order2);
            }
        }
    };

    /**
     * Alphabetical until initAdapter reads the stored preference. setSortMode keeps it in step
     * with the highlighted button.
     */
    private dvPreferences.SortMode sortMode = dvPreferences.SortMode.SORT_MODE_ALPHA;
    /**
     * When true, the rows are bound in their delete state and the add button is hidden.
     * setSortMode reads it to reapply the drag setting.
     */
    private boolean editMode = false;
    /**
     * Mirrors the stamp checkbox and is sent with the chosen label under the "labelstamp" extra.
     */
    private boolean labelStamp = false;
    /**
     * Room-type GUID that addLabel attaches to a new label. It starts as the same string that
     * selectRoomType assigns for okButton.
     */
    private String selectedRoomType = "704625a4-de7f-466b-a540-3ee32640c5ba";

    /**
     * Child 0 of the switcher is the list page. Any other child is the add page, where
     * labelEditButton serves as the done button, so only that button stays visible there. Called
     * after each switch animation ends.
     */
    private void updateButtonVisibility() {
        View labelEditButton = view.findViewById(ResourceIds.labelEditButton);
        View labelEditListButton = view.findViewById(ResourceIds.labelEditListButton);
        View labelAddButton = view.findViewById(ResourceIds.labelAddButton);

        if (viewSwitcher.getDisplayedChild() == 0) {
            labelEditButton.setVisibility(editMode?View.VISIBLE:View.GONE);
            labelEditListButton.setVisibility(editMode?View.GONE:View.VISIBLE);
            labelAddButton.setVisibility(View.VISIBLE);
        } else {
            labelEditButton.setVisibility(View.VISIBLE);
            labelEditListButton.setVisibility(View.GONE);
            labelAddButton.setVisibility(View.GONE);
        }
    }

    /**
     * The identifier is the room-type GUID, so several labels can share one identifier.
     * orderNumber "0" places the new label first under manualComparator until the next drop
     * renumbers the list.
     */
    private Label createLabel(String name, String roomTypeGuid) {
        Label label = new Label();
        label.text = name;
        label.orderNumber = "0";
        label.identifier = UUID.fromString(roomTypeGuid);

        return label;
    }

    /**
     * Returns false without saving when the name is null, blank or whitespace-only, or when it
     * matches an existing label's text ignoring case. Otherwise it inserts the label, re-sorts by
     * the current mode, saves, refreshes and scrolls to the new row.
     */
    private boolean addLabel(String name, String roomTypeGuid) {
        if (name == null || name.trim().length() == 0) {
            return false;
        }
        for (Label label : labels) {
            if (LangUtils.stringsEqualIgnoreCase(name, label.text)) {
                return false;
            }
        }
        Label label = createLabel(name, roomTypeGuid);
        // Insert at top in manual mode:
        labels.add(0, label);
        // Now sort:
        if (sortMode == dvPreferences.SortMode.SORT_MODE_ALPHA) {
            Collections.sort(labels, alphaComparator);
        } else {
            Collections.sort(labels, manualComparator);
        }
        // Finds where the sort placed the new label. Because duplicates were rejected ignoring
        // case, the first exact match is the new label. Example: [Bath, Den] plus "Attic" in
        // alphabetical mode becomes [Attic, Bath, Den], so whichItem stays 0.
        int whichItem = 0;
        for (Label curLabel : labels) {
            if (curLabel.text.equals(label.text)) {
                break;
            }
            whichItem++;
        }

        // The file is written before the list is refreshed, so the saved order matches what the
        // user sees. setSelection runs last so it scrolls the updated adapter.
        saveLabels(labelsPath);
        refreshList();
        listView.setSelection(whichItem);

        return true;
    }

    /**
     * Logs the room-type description, removes the label, saves the file and refreshes the list.
     */
    private void deleteLabel(Label label) {
        String labelDesc = dvLabel.LabelType.descriptionForGuid(label.identifier.toString());
        AnalyticsParams params = new AnalyticsParams();
        params.put("room_type", labelDesc);
        Analytics.logEvent("sketch_label_delete", params.build());

        if (label == null) {
            return;
        }

        // Label does not override equals, so this removes the exact instance the row was bound to.
        labels.remove(label);

        saveLabels(labelsPath);
        refreshList();
    }

    /**
     * Sets the edit flag and the three header buttons in one step. Drag is enabled according to
     * the sort mode alone, not the edit flag. The adapter is notified so each row is rebound with
     * the new delete state.
     */
    private void setEditMode(boolean enable) {
        editMode = enable;
        View labelEditButton = view.findViewById(ResourceIds.labelEditButton);
        View labelEditListButton = view.findViewById(ResourceIds.labelEditListButton);
        View labelAddButton = view.findViewById(ResourceIds.labelAddButton);
        labelEditButton.setVisibility(enable?View.VISIBLE:View.GONE);
        labelEditListButton.setVisibility(enable?View.GONE:View.VISIBLE);
        labelAddButton.setVisibility(enable?View.GONE:View.VISIBLE);
        listView.setDragEnabled(sortMode == dvPreferences.SortMode.SORT_MODE_MANUAL);
        ((LabelAdapter)listView.getInputAdapter()).notifyDataSetChanged();
    }

    /**
     * Returns null until initAdapter has installed a LabelAdapter, which lets callers tell whether
     * the list is ready.
     */
    private LabelAdapter getLabelAdapter() {
        if (listView != null && listView.getInputAdapter() instanceof LabelAdapter) {
            return (LabelAdapter) listView.getInputAdapter();
        }
        return null;
    }

    /**
     * Returns the text of the first label, in the current list order, whose identifier matches
     * guid ignoring case. It returns null if there is no match or the labels are not loaded yet.
     * Because labels can share a room-type GUID, the result depends on the sort order.
     */
    private String getLabelName(String guid) {
        if (labels != null) {
            for (Label label : labels) {
                if (label.identifier != null &&
                    LangUtils.stringsEqualIgnoreCase(label.identifier.toString(), guid)) {
                    return label.text;
                }
            }
        }
        return null;
    }

    /**
     * Serves rows straight from the shared labels list and keeps no copy of its own, so every
     * change to that list must be followed by notifyDataSetChanged, which refreshList does.
     */
    private class LabelAdapter extends SelectableAdapter {
        private LayoutInflater inflater;

        public LabelAdapter(Context context) {
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return labels.size();
        }

        @Override
        public Object getItem(int index) {
            return labels.get(index);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so a label's id changes whenever a drop or a sort moves it.
            return position;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are, because setDeleteState below rebinds the label
            // and position on every call.
            if (convertView == null) {
                convertView = new LabelItemView(inflater.getContext(), inflater, this);
            }

            LabelItemView itemView = (LabelItemView) convertView;

            itemView.setDeleteState(index, editMode);
            // The drag setting is reapplied on each row bind, so it follows sortMode even when
            // setEditMode was not called.
            listView.setDragEnabled(sortMode == dvPreferences.SortMode.SORT_MODE_MANUAL);

            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        /**
         * Caches the bound label and its position so the click handlers act on the row the user
         * actually touched.
         */
        private class LabelItemView extends VoiceNoteDragSortItemView {
            private Label label;
            private int position;

            public LabelItemView(Context context, LayoutInflater inflater, SelectableAdapter adapter) {
                super(context, inflater, adapter, false);
            }

            @Override
            public void setDeleteState(int index, boolean editMode) {
                super.setDeleteState(index, editMode);
                label = labels.get(index);
                position = index;
                // Both the tag and the visible text come from Label.toString, which returns the
                // label text.
                setTag(label.toString());
                setText(label.toString());
            }

            @Override
            protected void onConfirmDeleteClick(View view) {
                // After the base view's confirmation handling runs, the label is removed, which
                // also rewrites the file.
                super.onConfirmDeleteClick(view);
                // Delete corresponding Label:
                deleteLabel(label);
            }

            @Override
            public void onNameClick(View view) {
                super.onNameClick(view);
                // Clicks only select a label when the base view's deleteMode is off. A null cached
                // label falls back to looking the label up by position.
                if (!deleteMode) {
                    if (label == null) {
                        selectLabelAt(position);
                    } else {
                        selectLabel(label);
                    }
                }
            }
        }
    }

    /**
     * Parses the labels on a background thread, then binds the adapter on the UI thread. Each step
     * checks that the fragment is still attached, and binding is skipped if it has been detached.
     */
    private class LoadLabelsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... values) {
            if (getActivity() != null) {
                loadLabels(labelsPath);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void value) {
            if (initAdapter()) {
                refreshList();
            }
        }
    }

    /**
     * Returns false when the fragment is detached. Otherwise it installs a new adapter and reads
     * the stored sort mode. setSortMode then sorts the list, highlights the matching button,
     * writes the mode back to preferences and refreshes the list.
     */
    private boolean initAdapter() {
        Context context = getActivity();
        if (context == null) {
            return false;
        }
        LabelAdapter adapter = new LabelAdapter(context);
        listView.setAdapter(adapter);

        dvPreferences sb = new dvPreferences();
        sortMode = sb.getLabelSortMode(getContext());
        setSortMode(sortMode);

        return true;
    }

    /**
     * Looks up the list and all buttons in the given view and sets their listeners, then starts
     * the asynchronous load. viewSwitcher and editText are assigned further down, but the handlers
     * only read them when clicked, after this method has returned.
     */
    private void setupViews(View view) {

        View labelAddButton = view.findViewById(ResourceIds.labelAddButton);
        View labelEditListButton = view.findViewById(ResourceIds.labelEditListButton);
        View labelEditButton = view.findViewById(ResourceIds.labelEditButton);

        listView = (DragSortListView) view.findViewById(ResourceIds.labelList);
        listView.setDropListener(this);

        // The add and edit-list buttons are only offered when there is no sizeProvider or
        // sizeProvider.isModified returns true. Otherwise both are hidden and get no listeners.
        if (sizeProvider == null || sizeProvider.isModified()) {
            labelEditListButton.setVisibility(View.VISIBLE);
            labelEditListButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewSwitcher.getDisplayedChild() == 0) {
                        setEditMode(true);
                    }
                }
            });
            labelAddButton.setVisibility(View.VISIBLE);
            labelAddButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.logEvent("sketch_label_add", null);
                    animateSwitch(1);
                }
            });
        } else {
            labelEditListButton.setVisibility(View.GONE);
            labelAddButton.setVisibility(View.GONE);
        }

        // Has two roles. On the list page it leaves edit mode; on the add page it completes the
        // new label.
        labelEditButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (viewSwitcher.getDisplayedChild() == 0) {
                    setEditMode(false);
                } else {
                    // Looks up an existing label text for the selected room type, purely for the
                    // analytics event. The value is null if no label carries that GUID.
                    String roomTypeName = getLabelName(selectedRoomType);
                    AnalyticsParams params = new AnalyticsParams();
                    params.put("room_type", roomTypeName);
                    Analytics.logEvent("sketch_label_add_done", params.build());
                    // When dispatchKey returns false, nothing is added and the add page stays
                    // open.
                    if (!dispatchKey("sketch.customlabels", true)) {
                        return;
                    }
                    // addLabel silently rejects blank or duplicate names, but the field is cleared
                    // and the page switches back either way.
                    if (editText != null && editText.getText() != null) {
                        addLabel(editText.getText().toString(), selectedRoomType);
                        editText.setText(null);
                    }
                    animateSwitch(0);
                }
            }
        });

        // The close button is optional in the layout. On the add page it returns to the list
        // instead of dismissing the dialog.
        View closeButton = LabelsFragment.this.view.findViewById(ResourceIds.closeButton);
        if (closeButton != null) {
            closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewSwitcher.getDisplayedChild() == 0) {
                        dismiss();
                    } else {
                        animateSwitch(0);
                    }
                }
            });
        }

        viewSwitcher = (ViewSwitcher) view.findViewById(ResourceIds.labelViewSwitcher);
        editText = (EditText) view.findViewById(ResourceIds.labelEditText);

        // The checkbox is optional. When it exists, its state is copied into labelStamp on every
        // change.
        CheckBox labelStampButton = (CheckBox) view.findViewById(ResourceIds.labelStampButton);
        if (labelStampButton != null) {
            labelStampButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                    labelStamp = isChecked;
                }
            });
        }

        // The six room-type buttons and both sort buttons share this fragment's onClick, which
        // tells them apart by view id.
        LabelsFragment.this.view.findViewById(ResourceIds.okButton).setOnClickListener(this);
        LabelsFragment.this.view.findViewById(ResourceIds.kitchenButton).setOnClickListener(this);
        LabelsFragment.this.view.findViewById(ResourceIds.bedroomButton).setOnClickListener(this);
        LabelsFragment.this.view.findViewById(ResourceIds.bathroomButton).setOnClickListener(this);
        LabelsFragment.this.view.findViewById(ResourceIds.diningButton).setOnClickListener(this);
        LabelsFragment.this.view.findViewById(ResourceIds.livingButton).setOnClickListener(this);
        LabelsFragment.this.view.findViewById(ResourceIds.sortAlphaButton).setOnClickListener(this);
        LabelsFragment.this.view.findViewById(ResourceIds.sortManualButton).setOnClickListener(this);

        // Asynchronously load labels, then bind to adapter:
        new LoadLabelsTask().execute();
    }

    /**
     * Without resizing, the fragment shows as a frameless full Holo Light window. With resizing,
     * onCreateDialog builds the window instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!shouldResize) {
            setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        }
    }

    /**
     * When shouldResize is set, the layout was already inflated and set up in onCreateDialog, so
     * inflating it again here would create a second set of views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (shouldResize) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        view = inflater.inflate(LayoutIds.labelsLayout, null);
        setupViews(view);

        return view;
    }

    /**
     * The two sort buttons change the mode. Every other id that reaches here belongs to a
     * room-type button.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == ResourceIds.sortAlphaButton) {
            setSortMode(dvPreferences.SortMode.SORT_MODE_ALPHA);
        } else if (id == ResourceIds.sortManualButton) {
            setSortMode(dvPreferences.SortMode.SORT_MODE_MANUAL);
        } else {
            // Select room type
            selectRoomType(id);
        }
    }

    public void setLabelsPath(String path) {
        this.labelsPath = path;
    }

    /**
     * updateSize is given the dialog before super.onStart runs.
     */
    @Override
    public void onStart() {
        updateSize(getDialog());
        super.onStart();
    }

    /**
     * With resizing, the layout is inflated and set up here and assigned to this.view, because
     * setupViews and the click handlers look views up through that field. The dialog cannot be
     * cancelled and has no title bar.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (shouldResize) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(LayoutIds.labelsLayout, null);

            this.view = view;
            setupViews(view);
            builder.setView(view);
            builder.setCancelable(false);

            AlertDialog dialog = builder.create();
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            return dialog;
        }
        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * Falls back in three steps. Example: path ".../UserSketchLabels.xml" does not exist and there
     * is no sizeProvider or it cannot undo, so "DefaultLabels.xml" in the same directory is read
     * instead. If that is missing, unreadable or fails to parse, or the path is null, the bundled
     * KeyboardLayouts.defaultLabels resource is parsed.
     */
    private void loadLabels(String path) {
        labels = new ArrayList<Label>();
        boolean loaded = false;
        if (path != null) {
            try {
                File labelsFile = new File(path);
                // The file-name check is case-insensitive because the name is lower-cased before
                // the prefix test.
                if ((sizeProvider == null || !sizeProvider.canUndo()) && labelsFile.getName().toLowerCase().startsWith("usersketchlabels") && !labelsFile.exists()) {
                    labelsFile = new File(labelsFile.getParentFile().getPath(), "DefaultLabels.xml");
                }
                if (labelsFile.exists() && labelsFile.canRead()) {
                    InputStream inputStream = null;
                    try {
                        inputStream = new FileInputStream(labelsFile);
                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        XmlPullParser parser = factory.newPullParser();
                        // A null encoding lets the pull parser detect the encoding from the
                        // document itself.
                        parser.setInput(inputStream, null);
                        loaded = parseLabels(parser);
                    } catch (XmlPullParserException xppe) {
                        Log.e("Xml", xppe.toString());
                    }
                }
            } catch (IOException ioe) {}
        }
        // When file parsing failed, the list may already hold some labels from the partial parse.
        // parseLabels replaces it through readLabels as soon as the default document's root tag is
        // read.
        if (!loaded) {
            Resources res = getResources();
            XmlResourceParser parser = res.getXml(KeyboardLayouts.defaultLabels);
            boolean defaultLoaded = parseLabels(parser);
            if (!defaultLoaded) {
                Log.e("Sketch", "Default labels xml failed to parse");
            }
        }
    }

    /**
     * Uses a new LabelXmlParser for each document. It writes straight into the fragment's labels
     * field and does not return a list.
     */
    private boolean parseLabels(XmlPullParser parser) {
        LabelXmlParser xmlParser = new LabelXmlParser();
        return xmlParser.parseDocument(parser);
    }

    /**
     * Does nothing until the adapter is bound. It reports the label at the given list position
     * with request code 4 and RESULT_OK, then dismisses the dialog.
     */
    private void selectLabelAt(int index) {
        if (getLabelAdapter() == null) {
            return;
        }
        Label label = labels.get(index);
        String labelDesc = dvLabel.LabelType.descriptionForGuid(label.identifier.toString());
        AnalyticsParams params = new AnalyticsParams();
        params.put("room_type", labelDesc);
        Analytics.logEvent("sketch_label_select", params.build());
        Intent data = new Intent();
        data.putExtra("label", label.text);
        data.putExtra("labelId", label.identifier.toString());
        data.putExtra("labelstamp", labelStamp);
        sendResultAndDismiss(4, Activity.RESULT_OK, data);
    }

    /**
     * Sends the same extras and codes as selectLabelAt, using the label instance the row was bound
     * to.
     */
    private void selectLabel(Label label) {
        String labelDesc = dvLabel.LabelType.descriptionForGuid(label.identifier.toString());
        AnalyticsParams params = new AnalyticsParams();
        params.put("room_type", labelDesc);
        Analytics.logEvent("sketch_label_select", params.build());
        Intent data = new Intent();
        data.putExtra("label", label.text);
        data.putExtra("labelId", label.identifier.toString());
        data.putExtra("labelstamp", labelStamp);
        sendResultAndDismiss(4, Activity.RESULT_OK, data);
    }

    /**
     * Writes 1-based positions in the current list order, so manualComparator reproduces this
     * order later. Example: three labels receive "1", "2" and "3".
     */
    private void renumberLabels() {
        int position = 1;
        for ( Label label : labels ) {
            label.orderNumber = Integer.toString(position);
            position++;
        }
    }

    /**
     * These defaults apply to labels created in code. For labels parsed from XML,
     * readFontAttributes overwrites every field, so a missing Family or Color becomes "" rather
     * than these values.
     */
    private static class FontStyle {
        public boolean colorChanged;
        public boolean fontChanged;
        public boolean dirty;
        public boolean bold;
        public boolean underline;
        public String family = "Verdana";
        public boolean italic;
        public String color = "ARGB(255,0,0,0)";
        public int size = 8;
    }

    /**
     * The fields mirror the XML attributes so that writeLabels writes back what was read. toString
     * returns the text, which the row views display.
     */
    private static class Label {
        public UUID identifier;
        public String orderNumber;
        public String instanceIdentifier = "";
        public boolean visible = true;
        public int yOffset;
        public int xOffset;
        public boolean dirty = true;
        public String tackedTo = "";
        public String alignment = "";
        public boolean custom;
        public int rotation;
        public int y;
        public int x;
        private FontStyle font = new FontStyle();
        private boolean textLinesDirty = true;
        public String text;

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Reads the documents by recursive descent over pull-parser events in the shape: a
     * DefaultLabels or Labels root, then Label elements, each holding a Font and a TextLines
     * element. Each method consumes events up to and including its own element's end tag. Any
     * other tag or event raises IOException, which parseDocument turns into a false result.
     */
    private class LabelXmlParser {

        /**
         * getAttributeValue returns null for a missing attribute, and Boolean.parseBoolean(null)
         * is false, so a missing boolean becomes false rather than taking its catch value.
         * Matching ignores case, so the "True" written by booleanToString reads back as true. A
         * missing or non-numeric Size makes Integer.parseInt throw, so the size falls back to 8.
         */
        private void readFontAttributes(XmlPullParser parser, FontStyle font) {
            try {
                String value = parser.getAttributeValue(NAMESPACE, "ColorChanged");
                font.colorChanged = Boolean.parseBoolean(value);
            } catch (Throwable t) {
                font.colorChanged = false;
            }
            try {
                String value = parser.getAttributeValue(NAMESPACE, "FontChanged");
                font.fontChanged = Boolean.parseBoolean(value);
            } catch (Throwable t) {
                font.fontChanged = false;
            }
            try {
                String value = parser.getAttributeValue(NAMESPACE, "DIRTY");
                font.dirty = Boolean.parseBoolean(value);
            } catch (Throwable t) {
                font.dirty = true;
            }
            try {
                String value = parser.getAttributeValue(NAMESPACE, "Bold");
                font.bold = Boolean.parseBoolean(value);
            } catch (Throwable t) {
                font.bold = false;
            }
            try {
                String value = parser.getAttributeValue(NAMESPACE, "Underline");
                font.underline = Boolean.parseBoolean(value);
            } catch (Throwable t) {
                font.underline = false;
            }
            {
                String value = parser.getAttributeValue(NAMESPACE, "Family");
                if (value == null) value = "";
                font.family = value;
            }
            try {
                String value = parser.getAttributeValue(NAMESPACE, "Italic");
                font.italic = Boolean.parseBoolean(value);
            } catch (Throwable t) {
                font.italic = false;
            }
            {
                String value = parser.getAttributeValue(NAMESPACE, "Color");
                if (value == null) value = "";
                font.color = value;
            }
            try {
                String value = parser.getAttributeValue(NAMESPACE, "Size");
                font.size = Integer.parseInt(value);
            } catch (Throwable t) {
                font.size = 8;
            }
        }

        /**
         * A missing Identifier only logs a warning and leaves the identifier null, and readLabel
         * later drops that label. A missing OrderNumber becomes "0". Because parseBoolean(null) is
         * false, a missing Visible reads as false even though the catch sets true.
         */
        private void readLabelAttributes(XmlPullParser parser, Label label) {
            {
                String value = parser.getAttributeValue(NAMESPACE, "Identifier");
                if (LangUtils.isEmpty(value)) {
                    Log.w("Sketcher", "Label must have Identifier attribute");
                } else {
                    label.identifier = UUID.fromString(value);
                }
            }
            {
                String value = parser.getAttributeValue(NAMESPACE, "OrderNumber");
                if (LangUtils.isEmpty(value)) {
                    label.orderNumber = "0";
                } else {
                    label.orderNumber = value;
                }
            }
            {
                String value = parser.getAttributeValue(NAMESPACE, "InstanceIdentifier");
                if (value == null) value = "";
                label.instanceIdentifier = value;
            }
            try {
                String value = parser.getAttributeValue(NAMESPACE, "Visible");
                label.visible = Boolean.parseBoolean(value);
            } catch (Throwable t) {
                label.visible = true;
            }
            try {
                String value = parser.getAttributeValue(NAMESPACE, "YOffset");
                label.yOffset = Integer.parseInt(value);
            } catch (Throwable t) {
                label.yOffset = 0;
            }
            try {
                String value = parser.getAttributeValue(NAMESPACE, "XOffset");
                label.xOffset = Integer.parseInt(value);
            } catch (Throwable t) {
                label.xOffset = 0;
            }
            try {
                String value = parser.getAttributeValue(NAMESPACE, "DIRTY");
                label.dirty = Boolean.parseBoolean(value);
            } catch (Throwable t) {
                label.dirty = false;
            }
            {
                String value = parser.getAttributeValue(NAMESPACE, "TackedTo");
                if (value == null) value = "";
                label.tackedTo = value;
            }
            {
                String value = parser.getAttributeValue(NAMESPACE, "Alignment");
                if (value == null) value = "";
                label.alignment = value;
            }
            try {
                String value = parser.getAttributeValue(NAMESPACE, "Custom");
                label.custom = Boolean.parseBoolean(value);
            } catch (Throwable t) {
                label.custom = false;
            }
            try {
                String value = parser.getAttributeValue(NAMESPACE, "Rotation");
                label.rotation = Integer.parseInt(value);
            } catch (Throwable t) {
                label.rotation = 0;
            }
            try {
                String value = parser.getAttributeValue(NAMESPACE, "Y");
                label.y = Integer.parseInt(value);
            } catch (Throwable t) {
                label.y = 0;
            }
            try {
                String value = parser.getAttributeValue(NAMESPACE, "X");
                label.x = Integer.parseInt(value);
            } catch (Throwable t) {
                label.x = 0;
            }
        }

        /**
         * Reads the single DIRTY flag on TextLines. A missing attribute reads as false for the
         * same parseBoolean reason as above.
         */
        private void readTextLinesAttributes(XmlPullParser parser, Label label) {
            try {
                String value = parser.getAttributeValue(NAMESPACE, "DIRTY");
                label.textLinesDirty = Boolean.parseBoolean(value);
            } catch (Throwable t) {
                label.textLinesDirty = true;
            }
        }

        /**
         * Replaces the label's font with a new one built from the attributes, then skips the
         * element body. For an empty <Font/> the first next() already returns END_TAG. For <Font>
         * </Font> it returns TEXT, and the loop then stops at the end tag.
         */
        private void readFont(XmlPullParser parser, Label label) throws IOException, XmlPullParserException {
            FontStyle font = new FontStyle();
            readFontAttributes(parser, font);
            label.font = font;

            int eventType = parser.next();
            if (eventType != XmlPullParser.END_TAG) {
                while ((eventType = parser.next()) != XmlPullParser.END_TAG) { }
            }
        }

        /**
         * Each TEXT event overwrites the label text, so the last text chunk wins. An empty
         * <TextLines/> leaves the text null. Any nested tag throws.
         */
        private void readTextLines(XmlPullParser parser, Label label) throws IOException, XmlPullParserException {
            readTextLinesAttributes(parser, label);

            int eventType;
            while ((eventType = parser.next()) != XmlPullParser.END_TAG) {
                if (eventType == XmlPullParser.TEXT) {
                    label.text = parser.getText();
                } else {
                    throw new IOException("Unexpected XML parser event in TextLines: " + XmlPullParser.TYPES[eventType]);
                }
            }
        }

        /**
         * Whitespace between child elements is allowed, while any other text or event throws. The
         * label is appended only if it has an identifier, so labels without one never reach the
         * list or the file.
         */
        private void readLabel(XmlPullParser parser) throws IOException, XmlPullParserException {
            Label label = new Label();
            readLabelAttributes(parser, label);

            int eventType;
            while ((eventType = parser.next()) != XmlPullParser.END_TAG) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("Font")) {
                        readFont(parser, label);
                    } else if (parser.getName().equals("TextLines")) {
                        readTextLines(parser, label);
                    } else {
                        throw new IOException("Unexpected XML tag " + parser.getName());
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    if (!parser.isWhitespace()) {
                        throw new IOException("Unexpected text in Label: " + parser.getText());
                    }
                } else {
                    throw new IOException("Unexpected XML parser event in Label: " + XmlPullParser.TYPES[eventType]);
                }
            }

            if (label.identifier != null) {
                labels.add(label);
            }
        }

        /**
         * Starts a fresh list, so a second parse replaces the labels instead of appending to them.
         * The regex accepts "Label" followed by any run of digits, such as "Label" or "Label12".
         */
        private void readLabels(XmlPullParser parser) throws IOException, XmlPullParserException {
            labels = new ArrayList<Label>();

            int eventType;
            while ((eventType = parser.next()) != XmlPullParser.END_TAG) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().matches("Label[0-9]*")) {
                        readLabel(parser);
                    } else {
                        throw new IOException("Unexpected XML tag " + parser.getName());
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    if (!parser.isWhitespace()) {
                        throw new IOException("Unexpected text in DefaultLabels: " + parser.getText());
                    }
                } else {
                    throw new IOException("Unexpected XML parser event in DefaultLabels: " + XmlPullParser.TYPES[eventType]);
                }
            }
        }

        /**
         * The parser must sit at START_DOCUMENT, which is the state of both a freshly set-up pull
         * parser and one returned by Resources.getXml. It returns true only after reaching
         * END_DOCUMENT. On any IOException or XmlPullParserException it logs and returns false,
         * and whatever labels were read so far stay in the list.
         */
        public boolean parseDocument(XmlPullParser parser) {
            try {
                int eventType = parser.getEventType();
                if (eventType != XmlPullParser.START_DOCUMENT) {
                    throw new IOException("Unexpected XML parser event " + XmlPullParser.TYPES[eventType]);
                }

                while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        if (parser.getName().equals("DefaultLabels") || parser.getName().equals("Labels")) {
                            readLabels(parser);
                        } else {
                            throw new IOException("Unexpected XML tag " + parser.getName());
                        }
                    } else if (eventType == XmlPullParser.START_DOCUMENT) {
                        // Ignore
                    } else {
                        throw new IOException("Unexpected XML parser event " + XmlPullParser.TYPES[eventType]);
                    }
                }
                return true;
            } catch (XmlPullParserException xppe) {
                Log.e("Xml", xppe.toString());
            } catch (IOException ioe) {
                Log.e("Xml", ioe.toString());
            }
            return false;
        }
    }

    /**
     * next 0 plays the return animations and hides the keyboard when done; any other value plays
     * the advance animations and, for 1, shows the keyboard. A ViewSwitcher holds two children and
     * showPrevious wraps around, so this always flips to the other page. Callers must therefore
     * pass 1 only from the list page and 0 only from the add page.
     */
    private void animateSwitch(final int next) {
        Animation inAnim;
        Animation outAnim;

        if (next == 0) {
            inAnim = AnimationUtils.loadAnimation(getActivity(), AnimRes.returnIn);
            outAnim = AnimationUtils.loadAnimation(getActivity(), AnimRes.returnOut);
        } else {
            inAnim = AnimationUtils.loadAnimation(getActivity(), AnimRes.advanceIn);
            outAnim = AnimationUtils.loadAnimation(getActivity(), AnimRes.advanceOut);
        }

        if (inAnim != null) {
            inAnim.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Runs after the animation ends, so it reads the child that is now displayed.
                    updateButtonVisibility();
                    if (editText != null && getActivity() != null) {
                        if (next == 0) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        } else if (next == 1) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(editText, 0);
                        }
                    }
                }
            });
        }

        viewSwitcher.setInAnimation(inAnim);
        viewSwitcher.setOutAnimation(outAnim);

        viewSwitcher.showPrevious();
    }

    /**
     * Does nothing until the labels are loaded. Otherwise it resets both sort buttons, highlights
     * the chosen one, sorts the list, stores the mode in preferences and refreshes the list. A
     * mode other than the two handled ones leaves the list unsorted and sortMode unchanged, but
     * still stores it.
     */
    private void setSortMode(dvPreferences.SortMode mode) {

        if (labels == null) {
            return;
        }

        View alphaSortButton = view.findViewById(ResourceIds.sortAlphaButton);
        View manualSortButton = view.findViewById(ResourceIds.sortManualButton);
        alphaSortButton.setBackgroundResource(DrawableIds.backgroundNormal);
        ((TextView)alphaSortButton).setTextColor(getResources().getColor(ColorIds.textColorDefault));
        manualSortButton.setBackgroundResource(DrawableIds.backgroundNormal);
        ((TextView)manualSortButton).setTextColor(getResources().getColor(ColorIds.textColorDefault));

        if (mode == dvPreferences.SortMode.SORT_MODE_ALPHA) {
            Collections.sort(labels, alphaComparator);
            alphaSortButton.setBackgroundResource(DrawableIds.backgroundSelected);
            ((TextView)alphaSortButton).setTextColor(Color.WHITE);
            sortMode = dvPreferences.SortMode.SORT_MODE_ALPHA;
        } else if (mode == dvPreferences.SortMode.SORT_MODE_MANUAL) {
            Collections.sort(labels, manualComparator);
            manualSortButton.setBackgroundResource(DrawableIds.backgroundSelected);
            ((TextView)manualSortButton).setTextColor(Color.WHITE);
            sortMode = dvPreferences.SortMode.SORT_MODE_MANUAL;
        }

        // Reapplying edit mode updates the drag setting for the new sort mode and rebinds the
        // rows.
        if (editMode) {
            setEditMode(true);
        }

        dvPreferences sb = new dvPreferences();
        sb.setLabelSortMode(getContext(), sortMode);

        refreshList();
    }

    /**
     * Assumes the adapter is already bound; callers only reach it after initAdapter or from the
     * list's own events.
     */
    private void refreshList() {
        LabelAdapter adapter = (LabelAdapter)listView.getInputAdapter();
        adapter.notifyDataSetChanged();
    }

    /**
     * Called by DragSortListView with the list positions before and after the drag. Example: [A,
     * B, C, D] with drop(0, 2) removes A to give [B, C, D], then inserts at 2 to give [B, C, A,
     * D]. renumberLabels then sets B=1, C=2, A=3, D=4, so the manual order survives a reload.
     */
    @Override
    public void drop(int from, int to) {

        if (from == to) {
            return;
        }

        Label item = labels.remove(from);

        if(from < to){
            labels.add(to, item);
        }else{
            labels.add(to, item);
        }

        renumberLabels();
        refreshList();

        saveLabels(labelsPath);
    }

    /**
     * A null path means labels are never saved. A missing file is created first, and the whole
     * file is then overwritten with the current list. IO and XML errors are only logged.
     */
    private void saveLabels(String path) {
        if (path == null) {
            return;
        }
        try {
            File labelsFile = new File(path);
            if (!labelsFile.exists()) {
                labelsFile.createNewFile();
            }
            if (labelsFile.exists() && labelsFile.canWrite()) {
                OutputStream outputStream = new FileOutputStream(labelsFile);
                writeLabels(outputStream, "UTF-8");
            }
        } catch (XmlPullParserException xppe) {
            Log.e("Xml", xppe.toString());
        } catch (IOException ioe) {
            Log.e("Xml", ioe.toString());
        }
    }

    /**
     * Writes a root "Labels" element, which parseDocument accepts, with one "Label" element per
     * entry in list order. The attributes use the same names readLabelAttributes and
     * readFontAttributes read, and booleans are written through booleanToString. A label with no
     * font still gets an empty Font element, which readFont handles.
     */
    private void writeLabels(OutputStream out, String encoding) throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlSerializer writer = factory.newSerializer();
        writer.setOutput(out, encoding);
        writer.startDocument(encoding, null);
        writer.startTag(NAMESPACE, "Labels");
        writer.flush();
        for (Label label : labels) {
            writer.startTag(NAMESPACE, "Label");
            writer.attribute(NAMESPACE, "Identifier", label.identifier.toString());
            writer.attribute(NAMESPACE, "OrderNumber", label.orderNumber);
            writer.attribute(NAMESPACE, "InstanceIdentifier", label.instanceIdentifier);
            writer.attribute(NAMESPACE, "Visible", booleanToString(label.visible));
            writer.attribute(NAMESPACE, "YOffset", Integer.toString(label.yOffset));
            writer.attribute(NAMESPACE, "XOffset", Integer.toString(label.xOffset));
            writer.attribute(NAMESPACE, "DIRTY", booleanToString(label.dirty));
            writer.attribute(NAMESPACE, "TackedTo", label.tackedTo);
            writer.attribute(NAMESPACE, "Alignment", label.alignment);
            writer.attribute(NAMESPACE, "Custom", booleanToString(label.custom));
            writer.attribute(NAMESPACE, "Rotation", Integer.toString(label.rotation));
            writer.attribute(NAMESPACE, "Y", Integer.toString(label.y));
            writer.attribute(NAMESPACE, "X", Integer.toString(label.x));
            writer.startTag(NAMESPACE, "Font");
            if (label.font != null) {
                writer.attribute(NAMESPACE, "ColorChanged", booleanToString(label.font.colorChanged));
                writer.attribute(NAMESPACE, "FontChanged", booleanToString(label.font.fontChanged));
                writer.attribute(NAMESPACE, "DIRTY", booleanToString(label.font.dirty));
                writer.attribute(NAMESPACE, "Bold", booleanToString(label.font.bold));
                writer.attribute(NAMESPACE, "Underline", booleanToString(label.font.underline));
                writer.attribute(NAMESPACE, "Family", label.font.family);
                writer.attribute(NAMESPACE, "Italic", booleanToString(label.font.italic));
                writer.attribute(NAMESPACE, "Color", label.font.color);
                writer.attribute(NAMESPACE, "Size", Integer.toString(label.font.size));
            }
            writer.endTag(NAMESPACE, "Font");
            writer.startTag(NAMESPACE, "TextLines");
            writer.attribute(NAMESPACE, "DIRTY", booleanToString(label.textLinesDirty));
            writer.text(label.text);
            writer.endTag(NAMESPACE, "TextLines");
            writer.endTag(NAMESPACE, "Label");
            writer.flush();
        }
        writer.endTag(NAMESPACE, "Labels");
        writer.endDocument();
    }

    /**
     * The capitalised form still reads back as true or false, because Boolean.parseBoolean ignores
     * case.
     */
    private String booleanToString(boolean value) {
        return value ? "True" : "False";
    }

    /**
     * First resets all six room-type buttons to the normal look, then highlights the clicked one
     * and stores its room-type GUID in selectedRoomType for the next addLabel. An id that matches
     * none of the six leaves every button unhighlighted and selectedRoomType unchanged.
     */
    private void selectRoomType(int roomTypeId) {
        View okButton = view.findViewById(ResourceIds.okButton);
        View kitchenButton = view.findViewById(ResourceIds.kitchenButton);
        View bedroomButton = view.findViewById(ResourceIds.bedroomButton);
        View bathroomButton = view.findViewById(ResourceIds.bathroomButton);
        View diningButton = view.findViewById(ResourceIds.diningButton);
        View livingButton = view.findViewById(ResourceIds.livingButton);
        okButton.setBackgroundResource(DrawableIds.backgroundNormal);
        ((TextView)okButton).setTextColor(getResources().getColor(ColorIds.textColorDefault));
        kitchenButton.setBackgroundResource(DrawableIds.backgroundNormal);
        ((TextView)kitchenButton).setTextColor(getResources().getColor(ColorIds.textColorDefault));
        bedroomButton.setBackgroundResource(DrawableIds.backgroundNormal);
        ((TextView)bedroomButton).setTextColor(getResources().getColor(ColorIds.textColorDefault));
        bathroomButton.setBackgroundResource(DrawableIds.backgroundNormal);
        ((TextView)bathroomButton).setTextColor(getResources().getColor(ColorIds.textColorDefault));
        diningButton.setBackgroundResource(DrawableIds.backgroundNormal);
        ((TextView)diningButton).setTextColor(getResources().getColor(ColorIds.textColorDefault));
        livingButton.setBackgroundResource(DrawableIds.backgroundNormal);
        ((TextView)livingButton).setTextColor(getResources().getColor(ColorIds.textColorDefault));
        if (roomTypeId == ResourceIds.okButton) {
            okButton.setBackgroundResource(DrawableIds.backgroundSelected);
            ((TextView)okButton).setTextColor(Color.WHITE);
            selectedRoomType = "704625a4-de7f-466b-a540-3ee32640c5ba";
        } if (roomTypeId == ResourceIds.kitchenButton) {
            kitchenButton.setBackgroundResource(DrawableIds.backgroundSelected);
            ((TextView)kitchenButton).setTextColor(Color.WHITE);
            selectedRoomType = "e6e29782-3b83-4d02-94dd-b03244cb75b0";
        } else if (roomTypeId == ResourceIds.bedroomButton) {
            bedroomButton.setBackgroundResource(DrawableIds.backgroundSelected);
            ((TextView)bedroomButton).setTextColor(Color.WHITE);
            selectedRoomType = "6278a05a-45ae-4e0f-91d9-3f63a2871b26";
        } else if (roomTypeId == ResourceIds.bathroomButton) {
            bathroomButton.setBackgroundResource(DrawableIds.backgroundSelected);
            ((TextView)bathroomButton).setTextColor(Color.WHITE);
            selectedRoomType = "915c6dc6-9015-406d-9445-784377eac2c6";
        } else if (roomTypeId == ResourceIds.diningButton) {
            diningButton.setBackgroundResource(DrawableIds.backgroundSelected);
            ((TextView)diningButton).setTextColor(Color.WHITE);
            selectedRoomType = "2f57993d-2ee7-454c-b91a-565bbd6e1116";
        } else if (roomTypeId == ResourceIds.livingButton) {
            livingButton.setBackgroundResource(DrawableIds.backgroundSelected);
            ((TextView)livingButton).setTextColor(Color.WHITE);
            selectedRoomType = "82d234ed-ce7d-40b1-892a-cff96461888a";
        }
    }
}
