/*
 * Builds and shows a summary of measured areas, either for one sketch page or for every page.
 * collectAreas runs an AreaCollector visitor over documents from DocumentManager. The collector
 * keeps only external areas, prefixes each label with its page number, and files each area into
 * the living, other or non-living list of a SummaryData. populateTables then sorts each list by
 * label and fills one table per list, with a header row showing the section total, plus a table of
 * room counts. With shouldResize the content lives in an AlertDialog built by onCreateDialog,
 * otherwise in a frameless view from onCreateView; both paths go through setupViews, which wires
 * the tabs and loads all pages.
 */
package com.elvobex.sketcher;

import com.elvobex.totalmobile.R;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.elvobex.util.LangUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

// Two column display of summary information for whole file or current page.
public class SketchSummaryFragment extends BaseSketchFragment implements View.OnClickListener {

    /* Summary information which can be displayed, saved, restored. */
    private static class SummaryData implements Parcelable {

        /* Typed entry for the summary. */
        public static class AreaItem implements Parcelable {
            /**
             * livingF is stored as locked and liningF as hatched; the collector passes
             * area.isLocked() and area.isHatched() in those places.
             */
            public AreaItem(String label, float amount, boolean livingF, boolean liningF) {
                this.label = label;
                this.amount = amount;
                this.locked = livingF;
                this.hatched = liningF;
            }

            /**
             * Reads the fields in the same order writeToParcel writes them. A boolean comes back
             * true only for the string "t", so any other string reads as false.
             */
            private AreaItem(Parcel in) {
                label = in.readString();
                amount = in.readFloat();
                locked = in.readString().equals("t") ? true : false;
                hatched = in.readString().equals("t") ? true : false;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(label);
                dest.writeFloat(amount);
                dest.writeString(locked ? "t" : "f");
                dest.writeString(hatched ? "t" : "f");
            }

            /**
             * readTypedList in SummaryData uses this creator to rebuild each entry from the
             * parcel.
             */
            public final static Parcelable.Creator<AreaItem> CREATOR =
                    new Creator<AreaItem>() {
                @Override
                public AreaItem createFromParcel(Parcel source) {
                    return new AreaItem(source);
                }

                @Override
                public AreaItem[] newArray(int size) {
                    return new AreaItem[size];
                }
            };
            public String label;
            public float amount;
            public boolean locked;
            /**
             * For a negative amount, a true value keeps the entry out of the living and other
             * totals in populateTables. The row itself is still shown.
             */
            public boolean hatched;
        };

        /**
         * Construct a new empty instance.
         */
        public SummaryData() { }

        /**
         * Add an entry to the livingArea items.
         */
        public void addLiving(String label, float amount, boolean livingF, boolean lineF) {
            livingItems.add(new AreaItem(label, amount, livingF, lineF));
        }

        /**
         * Add an entry to the Non-livingArea items.
         */
        public void addNonLiving(String label, float amount, boolean livingF, boolean lineF) {
            nonLivingItems.add(new AreaItem(label, amount, livingF, lineF));
        }

        /**
         * Add an entry to the other items.
         */
        public void addOther(String label, float amount, boolean livingF, boolean lineF) {
            otherItems.add(new AreaItem(label, amount, livingF, lineF));
        }

        /**
         * Set counts for rooms, bedrooms, and baths.
         */
        public void setCounts(String r, String b, String t) {
            roomsText = r;
            bedroomsText = b;
            bathsText = t;
        }

        public String getBaths() {
            return bathsText;
        }

        public String getBedrooms() {
            return bedroomsText;
        }

        /**
         * Returns false when all three texts are empty. Otherwise each text is parsed, and one
         * that is null or unparseable counts as 0 (Float.parseFloat throws on null, which the
         * Throwable catch absorbs). For example, "3", "" and "1.5" sum to 4.5, giving true, while
         * "0", "0" and "x" sum to 0, giving false.
         */
        public boolean hasCounts() {
            if (LangUtils.isEmpty(roomsText) && LangUtils.isEmpty(bedroomsText) && LangUtils.isEmpty(bathsText)) {
                return false;
            }
            float r = 0;
            try {
                r = Float.parseFloat(roomsText);
            } catch (Throwable th) {
                ;
            }
            float b = 0;
            try {
                b = Float.parseFloat(bedroomsText);
            } catch (Throwable th) {
                ;
            }
            float t = 0;
            try {
                t = Float.parseFloat(bathsText);
            } catch (Throwable th) {
                ;
            }
            return (r + b + t) > 0;
        }

        /**
         * Returns the live list rather than a copy, so the in-place sort in populateTables
         * reorders the stored items.
         */
        public List<AreaItem> getLivingItems() {
            return this.livingItems;
        }

        public List<AreaItem> getNonLivingItems() {
            return this.nonLivingItems;
        }

        public List<AreaItem> getOtherItems() { return this.otherItems; }

        public String getRooms() {
            return roomsText;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes the lists in the order living, other, non-living, and the Parcel constructor must
         * read them in that same order. The room, bedroom and bath texts are not written.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeTypedList(livingItems);
            dest.writeTypedList(otherItems);
            dest.writeTypedList(nonLivingItems);
        }

        /**
         * The field initializers run before this body, so readTypedList fills the already created
         * empty lists.
         */
        private SummaryData(Parcel in) {
            in.readTypedList(livingItems, AreaItem.CREATOR);
            in.readTypedList(otherItems, AreaItem.CREATOR);
            in.readTypedList(nonLivingItems, AreaItem.CREATOR);
        }

        private ArrayList<AreaItem> livingItems = new ArrayList<AreaItem>();
        private ArrayList<AreaItem> otherItems = new ArrayList<AreaItem>();
        private ArrayList<AreaItem> nonLivingItems = new ArrayList<>();

        private String roomsText;
        private String bedroomsText;
        private String bathsText;

        public final static Parcelable.Creator<SummaryData> CREATOR =
            new Creator<SummaryData>() {
                @Override
                public SummaryData createFromParcel(Parcel source) {
                    return new SummaryData(source);
                }

                @Override
                public SummaryData[] newArray(int size) {
                    return new SummaryData[size];
                }
            };
    };

    // Visitor pattern collects the calculated areas for a Sketch.
    private static class AreaCollector extends SketchVisitor  {
        /**
         * The context is used only to load the default area name when no other label is found.
         */
        public AreaCollector(Context c) {
            context = c;
        }

        /**
         * Areas whose wall type is not EXTERNAL are skipped. For each remaining area the label
         * comes from settings name resolution first, then from the area's own label text, then
         * from the default name resource.
         */
        @Override
        void onArea(dvArea area) {
            if (area == null) {
                return;
            }

            if (area.getWallType() != dvArea.WallType.EXTERNAL) {
                return;
            }

            // Region help me avoid things like "Property: Property: 1"
            String regionLabel = resolveName(area.getLabel());
            if (LangUtils.isEmpty(regionLabel)) {
                if (area.getAreaLabel() != null) {
                    regionLabel = area.getAreaLabel().getText();
                }
                else {
                    if (context != null) {
                        regionLabel = context.getResources().getString(R.string.default_area_name);
                    }
                }
            }
            // Drops the 9-character "Property:" prefix but keeps what follows. For example,
            // "Property: Garage" becomes " Garage", and with the prefix "Pg:2: " the stored label
            // is "Pg:2:  Garage".
            if (regionLabel.startsWith("Property:")) {
                regionLabel = regionLabel.substring(9);
            }
            // The prefix comes from onDocumentAdded, so areas from different pages get different
            // labels.
            String areaLabel = prefix + regionLabel;

            // LIVING and SUBTRACT go to the living list when settings reports the area visible,
            // otherwise to the other list. SUBTRACT is stored negated so it lowers the total.
            // NON_LIVING always goes to the non-living list and NO_CALC is dropped. Without
            // settings, every LIVING or SUBTRACT area counts as visible.
            switch (area.getCalcMode()) {
                case LIVING:
                    if (settings == null || settings.isAreaVisible(area)) {
                        totals.addLiving(areaLabel, area.getArea(), area.isLocked(), area.isHatched());
                    }
                    else {
                        totals.addOther(areaLabel, area.getArea(), area.isLocked(), area.isHatched());
                    }
                    break;
                case NON_LIVING:
                    totals.addNonLiving(areaLabel, area.getArea(), area.isLocked(), area.isHatched());
                    break;
                case SUBTRACT:
                    if (settings == null || settings.isAreaVisible(area)) {
                        totals.addLiving(areaLabel, -area.getArea(), area.isLocked(), area.isHatched());
                    }
                    else {
                        totals.addOther(areaLabel, -area.getArea(), area.isLocked(), area.isHatched());
                    }
                    break;
                case NO_CALC:
                    break; // No area displayed.
                // Any calc mode other than the four handled above stops the visit with an
                // exception.
                default:
                    throw new IllegalArgumentException("Bad area type");
            }
        }

        /**
         * Builds a one-based page tag from the document's index. For example, index 0 gives "Pg:1:
         * ". The tag applies to every area visited until the next document is added. If
         * DocumentManager has no instance, the previous prefix is kept.
         */
        @Override
        void onDocumentAdded(dvDocument doc) {
            // Update prefix used to differentiate areas.
            DocumentManager dm = DocumentManager.getInstance();
            if (dm != null) {
                int index = dm.indexOf(doc);
                prefix = "Pg:" + (index + 1) + ": ";
            }
        }

        public SummaryData getTotals() {
            return totals;
        }

        /**
         * The same object serves onArea's visibility test and resolveName.
         */
        public void setSettings(SketchCallbacks set) { settings = set; }

        /**
         * Without settings this returns "", which sends onArea to the area's own label or the
         * default name.
         */
        private String resolveName(String name) {
            return settings != null ? settings.resolveName(name) : "";
        }

        private Context context;
        private SketchCallbacks settings;
        private String prefix;
        /**
         * Each collector starts with an empty SummaryData, and collectAreas makes a new collector
         * on every call, so totals never carry over between runs.
         */
        private SummaryData totals = new SummaryData();
    };

    // This fragment can be displayed as a dialog.

    private int pageIndex; // Page number

    /**
     * Holds the most recently collected summary and is saved under the key "data".
     */
    private SummaryData summaryData;

    public void setPageIndex(int index) {
        pageIndex = index;
    }

    /**
     * Without shouldResize the fragment shows its own view, so it uses a frameless style with the
     * Holo Light theme.
     */
    @Override
    public void onCreate(Bundle i) {
        super.onCreate(i);
        if (!shouldResize) {
            setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        }
    }

    /**
     * With shouldResize the content view is built in onCreateDialog, so this returns the
     * superclass result. Otherwise it inflates the summary layout without a parent and stores it
     * in the view field that populateTables and highlightTab read.
     */
    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container,
                             Bundle savedInstanceState) {

        if (shouldResize) {
            return super.onCreateView(inflator, container, savedInstanceState);
        }

        view = inflator.inflate(R.layout.summary_page, null);
        setupViews(view, savedInstanceState);
        return view;
    }

    // Update highlights on selected page tab, recalc summary.
    public void onClick(View v) { // Button click
        int vId = v.getId();
        if (vId == R.id.page_tab) {
            highlightTab(0);
            collectAreas(false);
            return;
        }
        else if (vId == R.id.all_pages_tab) {
            highlightTab(1);
            collectAreas(true);
            return;
        }
    }

    /**
     * Resizes the dialog before the superclass starts it.
     */
    @Override
    public void onStart() {
        Dialog dialog = getDialog();
        updateSize(dialog);
        super.onStart();
    }

    // Build as AlertDialog.
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        if (shouldResize) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            view = getActivity().getLayoutInflater().inflate(R.layout.summary_page, null);
            setupViews(view, savedInstanceState);

            // Finish building the AlertDialog.
            builder.setView(view);
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }
        // Must return something so we return the default Dialog.
        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * Nothing is stored when no summary has been collected yet.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save settings etc.
        if (summaryData != null) {
            outState.putParcelable("data", summaryData);
        }

        // Always call superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);
    }

    // Shared by the AlertDialog and the plain view.
    private void setupViews(View v, Bundle savedInstanceState) {
        if (v == null) {
            return;
        }
        // Optional close button.
        View buttonX = v.findViewById(R.id.close_button);
        if (buttonX != null) {
            buttonX.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        }

        // Close box.
        v.findViewById(R.id.close_icon).setOnClickListener(
            new View.OnClickListener() {

                @Override
                public void onClick(View view)
                {
                    dismiss();
                }
            }
        );

        View buttonO = v.findViewById(R.id.page_tab);
        if (buttonO != null) {
            buttonO.setOnClickListener(this);
        }

        View buttonN = v.findViewById(R.id.all_pages_tab);
        if (buttonN != null) {
            buttonN.setOnClickListener(this);
        }

        // Any restored summary is replaced by collectAreas(true) below, unless the activity or
        // DocumentManager is missing.
        if (savedInstanceState != null) {
            summaryData = savedInstanceState.getParcelable("data");
        }

        // Default to showing all pages.
        highlightTab(1);
        collectAreas(true);
    }

    /**
     * Returns without changing the display when there is no activity or no DocumentManager
     * instance. sizeProvider is passed to the collector for both name resolution and the living
     * visibility test.
     */
    private void collectAreas(boolean allPages) {
        FragmentActivity activity = getActivity();
        DocumentManager dm = DocumentManager.getInstance();
        if (activity == null || dm == null) {
            return;
        }
        AreaCollector collector = new AreaCollector(activity);
        collector.setSettings(sizeProvider); // Allow central name resolution.
        if (allPages) {
            for (int i = 0; i < dm.getCount(); ++i) {
                dvDocument document = dm.getDocument(i);
                document.accept(collector);
            }
        }
        else {
            // This page only.
            dvDocument document = dm.getDocument(pageIndex);
            if (document != null) {
                document.accept(collector);
            }
        }
        // Get the collection and display it.
        summaryData = collector.getTotals();

        // Room, bedroom and bath counts are filled only for the all-pages view and only when
        // sizeProvider exists. In every other case hasCounts returns false and the count section
        // is hidden.
        if (allPages && sizeProvider != null) {
            // Translated strings for these items.
            summaryData.setCounts(
                sizeProvider.translateKey("RMSAGTOTROOMS"),
                sizeProvider.translateKey("RMSAGTOTBEDROOMS"),
                sizeProvider.translateKey("RMSAGTOTBATHS"));
        }
        // Update the displays.
        populateTables(summaryData);
    }

    /**
     * Fills the living, other and non-living tables, then the counts table. Each table is cleared
     * first so repeated calls don't stack rows. A section is shown only when its list has items.
     * Items are sorted in place by label with String.compareTo, which is case-sensitive, so
     * uppercase letters sort before lowercase ones.
     */
    private void populateTables(SummaryData data) {
        if (view == null) {
            return;
        }
        Context context = view.getContext();
        TableLayout livingTable = (TableLayout) view.findViewById(R.id.living_table);
        livingTable.removeAllViews();
        List<SummaryData.AreaItem> items;
        if (!data.getLivingItems().isEmpty()) {

            items = data.getLivingItems();

            // Sort items by label.
            Collections.sort(items, new Comparator<SummaryData.AreaItem>() {
                @Override
                public int compare(SummaryData.AreaItem lhs, SummaryData.AreaItem rhs) {
                    return lhs.label.compareTo(rhs.label);
                }
            });

            View livingHeader = view.findViewById(R.id.living_section);
            livingHeader.setVisibility(TableLayout.VISIBLE);
            addHeaderRow(livingTable, getString(R.string.living_area_title));
            MeasurementUnit unit = dvPreferences.createFormatter(view.getContext());
            float areaSum = 0;
            // Example: living items of 120, -20 (hatched) and -10 (not hatched) give a total of
            // 120 - 10 = 110, while all three rows are still listed.
            for (SummaryData.AreaItem item : items) {
                // Negative hatched areas are left out of the total.
                if (!(item.amount < 0) || !item.hatched) {
                    areaSum +=  item.amount;
                }

                TableRow row = new TableRow(context);

                TextView text = new TextView(context);
                text.setText(item.label);
                text.setTextColor(0xFF353535);
                text.setTextSize(16.f);
                row.addView(text);

                text = new TextView(context);
                text.setText(unit.formatArea(item.amount));
                text.setTextColor(0xFF101010);
                text.setTextSize(16.f);
                text.setGravity(Gravity.RIGHT);
                row.addView(text);
                livingTable.addView(row);
            }

            // Update total in the header.
            TextView totalText = (TextView) livingTable.findViewById(R.id.header_total);
            if (totalText != null) {
                totalText.setText(unit.formatArea(areaSum));
            }
        } else {
            view.findViewById(R.id.living_section).setVisibility(TableLayout.GONE);
        }

        TableLayout otherTable = (TableLayout) view.findViewById(R.id.other_table);
        otherTable.removeAllViews();

        if (!data.getOtherItems().isEmpty()) {

            items = data.getOtherItems();

            // Sort items by label.
            Collections.sort(items, new Comparator<SummaryData.AreaItem>() {
                @Override
                public int compare(SummaryData.AreaItem lhs, SummaryData.AreaItem rhs) {
                    return lhs.label.compareTo(rhs.label);
                }
            });

            View otherHeader  = view.findViewById(R.id.other_section);
            otherHeader.setVisibility(TableLayout.VISIBLE);
            addHeaderRow(otherTable, getString(R.string.other_area_title));
            MeasurementUnit unit = dvPreferences.createFormatter(view.getContext());
            float areaSum = 0;
            for (SummaryData.AreaItem item : items) {
                // Uses the same rule as the living total: negative hatched amounts are shown but
                // not summed.
                if (!(item.amount < 0) || !item.hatched) {
                    areaSum +=  item.amount;
                }
                TableRow row = new TableRow(context);
                TextView text = new TextView(context);
                text.setText(item.label);
                text.setTextColor(0xFF353535);
                text.setTextSize(16.f);
                row.addView(text);

                text = new TextView(context);
                text.setText(unit.formatArea(item.amount));
                text.setTextColor(0xFF101010);
                text.setTextSize(16.f);
                text.setGravity(Gravity.RIGHT);
                row.addView(text);
                otherTable.addView(row);
            }

            // Update total in the header.
            TextView totalText = (TextView) otherTable.findViewById(R.id.header_total);
            if (totalText != null) {
                totalText.setText(unit.formatArea(areaSum));
            }
        } else {
            view.findViewById(R.id.other_section).setVisibility(TableLayout.GONE);
        }

        TableLayout nonLivingTable = (TableLayout) view.findViewById(R.id.non_living_table);
        nonLivingTable.removeAllViews();
        if (!data.getNonLivingItems().isEmpty()) {

            items = data.getNonLivingItems();

            // Sort items by label.
            Collections.sort(items, new Comparator<SummaryData.AreaItem>() {
                @Override
                public int compare(SummaryData.AreaItem lhs, SummaryData.AreaItem rhs) {
                    return lhs.label.compareTo(rhs.label);
                }
            });

            view.findViewById(R.id.non_living_section).setVisibility(TableLayout.VISIBLE);
            addHeaderRow(nonLivingTable, getString(R.string.non_living_area_title));
            MeasurementUnit unit = dvPreferences.createFormatter(context);
            float areaSum = 0;
            for (SummaryData.AreaItem item : items) {
                // Every non-living amount is summed, including negative or hatched ones.
                areaSum += item.amount;
                TableRow row = new TableRow(context);
                TextView text = new TextView(context);

                text.setText(item.label);
                text.setTextColor(0xFF353535);
                text.setTextSize(16.f);
                row.addView(text);

                text = new TextView(context);
                text.setText(unit.formatArea(item.amount));
                text.setGravity(Gravity.RIGHT);
                text.setTextColor(0xFF101010);
                text.setTextSize(16.f);
                row.addView(text);
                nonLivingTable.addView(row);
            }

            // Update total in the header.
            TextView totalText = (TextView) nonLivingTable.findViewById(R.id.header_total);
            if (totalText != null) {
                totalText.setText(unit.formatArea(areaSum));
            }

        } else {
            view.findViewById(R.id.non_living_section).setVisibility(TableLayout.GONE);
        }

        /* Room counts. */
        TableLayout countTable = (TableLayout) view.findViewById(R.id.count_table);
        countTable.removeAllViews();

        // Adds three label and value rows showing the count texts exactly as stored, not as parsed
        // numbers.
        if (data.hasCounts()) {
            view.findViewById(R.id.count_section).setVisibility(TableLayout.VISIBLE);
            TableRow row = new TableRow(context);
            TextView text = new TextView(context);
            text.setText("Rooms");
            text.setTextColor(0xFF353535);
            text.setTextSize(16.f);
            row.addView(text);

            text = new TextView(context);
            text.setText(data.getRooms());
            text.setGravity(Gravity.RIGHT);
            text.setTextColor(0xFF101010);
            text.setTextSize(16.f);
            row.addView(text);

            countTable.addView(row);

            row = new TableRow(context);
            text = new TextView(context);
            text.setText("Bedrooms");
            text.setTextColor(0xFF353535);
            text.setTextSize(16.f);
            row.addView(text);

            text = new TextView(context);
            text.setText(data.getBedrooms());
            text.setGravity(Gravity.RIGHT);
            text.setTextColor(0xFF101010);
            text.setTextSize(16.f);
            row.addView(text);

            countTable.addView(row);

            row = new TableRow(context);
            text = new TextView(context);
            text.setText("Baths");
            text.setTextColor(0xFF353535);
            text.setTextSize(16.f);
            row.addView(text);

            text = new TextView(context);
            text.setText(data.getBaths());
            text.setGravity(Gravity.RIGHT);
            text.setTextColor(0xFF101010);
            text.setTextSize(16.f);
            row.addView(text);

            countTable.addView(row);
        }
        else {
           view.findViewById(R.id.count_section).setVisibility(TableLayout.GONE);
        }
    }

    /**
     * Inflating with headerRow as the root attaches the header layout to that row and returns the
     * row itself, so header_title is found inside this header. A spacer row with two cells follows
     * the header.
     */
    private void addHeaderRow(TableLayout parentTable, String title) {
        // Header row for the Sections.
        View headerView;

        TableRow headerRow = new TableRow(parentTable.getContext());

        headerView = LayoutInflater.from(parentTable.getContext()).inflate(R.layout.summary_header, headerRow);
        TextView headerText = (TextView) headerView.findViewById(R.id.header_title);
        if (headerText != null) {
            headerText.setText(title);
        }

        parentTable.addView(headerRow);

        /* Add blank row. */
        TableRow blankRow = new TableRow(parentTable.getContext());
        TextView blankText = new TextView(parentTable.getContext());
        blankText.setText(" ");
        blankRow.addView(blankText);

        blankText = new TextView(parentTable.getContext());
        blankText.setTag(" ");
        blankText.setGravity(Gravity.RIGHT);
        blankRow.addView(blankText);
        parentTable.addView(blankRow);
    }

    // Highlight the selected tab.
    private void highlightTab(int tabIndex) {
        if (view == null) {
            return;
        }
        if (tabIndex < 0) {
            return; // Skip if not wanted.
        }
        TextView tabForData = (TextView) view.findViewById(R.id.page_tab);
        TextView tabForGroup = (TextView) view.findViewById(R.id.all_pages_tab);

        // Update highlights.
        int colorGray = getResources().getColor(R.color.tab_color);
        int colorBlue = getResources().getColor(R.color.tab_color);
        if (tabIndex == 0) {
            tabForData.setTextColor(0xffffffff);
            tabForData.setBackgroundColor(colorBlue);
            tabForGroup.setTextColor(colorGray);
            tabForGroup.setBackgroundColor(0xffffffff);
            return;
        } else if (tabIndex == 1) {
            tabForData.setTextColor(colorGray);
            tabForData.setBackgroundColor(0xffffffff);
            tabForGroup.setTextColor(0xffffffff);
            tabForGroup.setBackgroundColor(colorBlue);
        }
    }
}
