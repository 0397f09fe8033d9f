/*
 * A two-page symbol chooser in a ViewSwitcher. Page 0 lists a favorites entry followed by the
 * categories, and page 1 lists the symbols of the picked category with a favorite star on each
 * row. Tapping the title goes back a page, or closes the picker from page 0. Choosing a symbol
 * logs an analytics event and returns its category, name and stamp flag through
 * sendResultAndDismiss. Favorites and the dvSymbolsManager event listener are set up in onResume
 * and saved and removed in onPause. The layout is inflated in onCreateDialog or in onCreateView
 * depending on shouldResize.
 */
package com.elvobex.sketcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.elvobex.analytics.Analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.SortedSet;

public class SymbolPickerFragment extends BaseSketchFragment implements AdapterView.OnItemClickListener, dvSymbolsManager.EventListener {

    private ViewSwitcher viewSwitcher;
    private ListView categoryList;
    private ListView symbolList;
    /**
     * Category whose symbols page 1 shows; it can be the favorites title.
     */
    private String currentCategory;
    /**
     * The last category picked other than favorites; non-favorite symbols are requested under it.
     */
    private String lastCategory;
    /**
     * True while page 1 shows the favorites list; it switches categoryOf and onItemClick to
     * favoriteCategories.
     */
    private boolean showingAll;
    // The category of each name on the favorites list, which a row unstarred there keeps for
    // starring again and for picking.
    private HashMap<String, String> favoriteCategories = new HashMap<String, String>();
    /**
     * Mirrors the stamp checkbox and is sent back with the chosen symbol; it starts false for each
     * fragment instance.
     */
    private boolean stampMode;

    private void populateCategories(View parentView) {
        SortedSet<String> categories = dvSymbolsManager.getInstance().getCategories(parentView.getContext());
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(parentView.getContext(), LayoutIds.categoryItem);
        // The favorites entry always sits at position 0, ahead of the categories in the set's
        // sorted order.
        adapter.add(getResources().getString(StringIds.favorites));
        for (String category : categories)
            adapter.add(category);
        categoryList.setAdapter(adapter);
        categoryList.setOnItemClickListener(this);
    }

    private void populateSymbols() {
        Context context = view.getContext();
        dvSymbolsManager sm = dvSymbolsManager.getInstance();
        ArrayList<String> symbols;
        ArrayAdapter<String> adapter;
        // The match is case-insensitive here, while onItemClick compares with equals.
        if (currentCategory.equalsIgnoreCase(getResources().getString(StringIds.favorites))) {
            symbols = sm.getFavoriteNames();
            adapter = new SymbolAdapter(context, LayoutIds.favoriteSymbolItem);
            showingAll = true;
        } else {
            symbols = sm.getSymbolNames(context, currentCategory);
            adapter = new SymbolAdapter(context, LayoutIds.symbolItem);
            showingAll = false;
        }
        Collections.sort(symbols);
        for (String symbol : symbols) {
            adapter.add(symbol);
            // Favorites remember their own category for picking and starring; entries are only
            // ever put into the map, so it keeps names from earlier visits.
            if (showingAll) {
                String category = sm.getFavoriteCategory(symbol);
                favoriteCategories.put(symbol, category);
                sm.getSymbol(context, category, symbol);
            } else
                sm.getSymbol(context, lastCategory, symbol);
        }
        symbolList.setAdapter(adapter);
        symbolList.setOnItemClickListener(this);
    }

    private void bindViews(View parent) {
        viewSwitcher = (ViewSwitcher) parent.findViewById(ResourceIds.symbolSwitcher);
        categoryList = (ListView) viewSwitcher.findViewById(ResourceIds.categoryList);
        symbolList = (ListView) viewSwitcher.findViewById(ResourceIds.symbolList);
        // Reads the view field rather than parent, so this.view must be assigned before bindViews;
        // onCreateView and onCreateDialog both do so.
        View title = view.findViewById(ResourceIds.pickerTitle);
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On page 0 the title closes the picker; on page 1 it returns to the category
                // list.
                if (viewSwitcher != null) {
                    if (viewSwitcher.getDisplayedChild() == 0) {
                        dismiss();
                    } else if (viewSwitcher.getDisplayedChild() == 1) {
                        showPage(0);
                    }
                } else {
                    dismiss();
                }
            }
        });

        CheckBox stampModeCheckbox = (CheckBox) parent.findViewById(ResourceIds.stampCheckbox);
        // The checkbox is optional in the layout; without it stampMode stays false.
        if (stampModeCheckbox != null) {
            stampModeCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    stampMode = isChecked;
                }
            });
        }
    }

    private void refreshSymbolViews() {
        // The adapter count can exceed the number of row views, since getChildAt covers only the
        // rows on screen; missing rows come back null and are skipped.
        int count = this.symbolList.getCount();
        for (int position = 0; position < count; position++) {
            View item = this.symbolList.getChildAt(position);
            if (item != null) {
                View graph = (dvSymbolView) item.findViewById(ResourceIds.symbolView);
                if (graph != null)
                    graph.invalidate();
            }
        }
    }

    private void showPage(int position) {
        int displayedChild = this.viewSwitcher.getDisplayedChild();
        // Returning early keeps a repeat request from replaying the animation or resetting the
        // title.
        if (position == displayedChild)
            return;

        TextView title = (TextView) view.findViewById(ResourceIds.pickerTitle);
        if (title != null) {
            if (position == 0)
                title.setText(getString(StringIds.categoriesTitle));
            else if (position == 1)
                title.setText(this.currentCategory);
        }

        // Forward moves from categories to symbols, and the rows are redrawn once the slide-in
        // ends; backward uses the reverse animations.
        if (displayedChild == 0) {
            Animation in = AnimationUtils.loadAnimation(this.viewSwitcher.getContext(), AttrIds.nextIn);
            Animation out = AnimationUtils.loadAnimation(this.viewSwitcher.getContext(), AttrIds.nextOut);
            in.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }
                @Override
                public void onAnimationEnd(Animation animation) {
                    refreshSymbolViews();
                }
                @Override
                public void onAnimationRepeat(Animation animation) { }
            });
            this.viewSwitcher.setInAnimation(in);
            this.viewSwitcher.setOutAnimation(out);
            this.viewSwitcher.showNext();
        } else if (displayedChild == 1) {
            Animation in = AnimationUtils.loadAnimation(this.viewSwitcher.getContext(), AttrIds.previousIn);
            Animation out = AnimationUtils.loadAnimation(this.viewSwitcher.getContext(), AttrIds.previousOut);
            this.viewSwitcher.setInAnimation(in);
            this.viewSwitcher.setOutAnimation(out);
            this.viewSwitcher.showPrevious();
        }
    }

    @Override
    public void onSymbolEvent(Event event, String category, String symbolName) {
        // Other events are ignored. Notifying the adapter reruns getView, so rows pick up the
        // newly updated symbol data.
        if (event == Event.SYMBOL_DATA_UPDATED) {
            this.symbolList.invalidate();
            if (this.symbolList.getAdapter() instanceof ArrayAdapter) {
                ((ArrayAdapter<?>) this.symbolList.getAdapter()).notifyDataSetChanged();
            }
        }
    }

    // The category a symbol's favorite star is stored under: its own on the favorites list,
    // otherwise the open category.
    private String categoryOf(String name) {
        // Returns null for a name missing from favoriteCategories.
        return this.showingAll ? this.favoriteCategories.get(name) : this.currentCategory;
    }

    public void onFavoriteToggle(View v) {
        // When dispatchKey returns false, the row is left unchanged.
        if (!dispatchKey("sketch.symbolfav", true)) {
            return;
        }

        ViewParent p = v.getParent();
        if (p instanceof RelativeLayout) {
            RelativeLayout r = (RelativeLayout) p;
            // Toggles every CheckedTextView in the row and stores the change under the
            // symbol's own category.
            for (int i = 0; i < r.getChildCount(); i++) {
                View c = r.getChildAt(i);
                if (c instanceof CheckedTextView) {
                    CheckedTextView t = (CheckedTextView) c;
                    t.toggle();
                    String name = t.getText().toString();
                    String category = this.categoryOf(name);
                    // The state after toggle() decides between adding and removing the favorite.
                    if (t.isChecked()) {
                        dvSymbolsManager.getInstance().addFavorite(category, name);
                    } else {
                        dvSymbolsManager.getInstance().removeFavorite(category, name);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // shouldResize decides whether onCreateDialog wraps the picker in an AlertDialog or onCreateView inflates it
        // directly.
        if (!this.shouldResize) {
            this.setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With shouldResize, the view was already inflated in onCreateDialog, so the base
        // implementation is used.
        if (this.shouldResize) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        this.view = inflater.inflate(LayoutIds.symbolPicker, null);
        this.bindViews(this.view);
        return this.view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each list sets this fragment as its click listener, so the list id tells whether a
        // category or a symbol was tapped.
        if (parent.getId() == this.categoryList.getId()) {
            this.currentCategory = (String)parent.getItemAtPosition(position);
            // Choosing favorites leaves lastCategory at the previous real category.
            if (!this.currentCategory.equals(this.getString(StringIds.favorites))) {
                this.lastCategory = this.currentCategory;
            }
            this.populateSymbols();
            this.showPage(1);
        } else if (parent.getId() == this.symbolList.getId()) {
            if (!dispatchKey("sketch.symbols", true)) {
                return;
            }

            // Ignores positions outside the adapter's range.
            if (position < 0 || position >= parent.getAdapter().getCount()) {
                return;
            }

            String symbolName = (String) parent.getItemAtPosition(position);
            if (symbolName != null) {
                if (this.showingAll) {
                    // Replaces the favorites title with the symbol's stored category, so the
                    // analytics type and the result carry a real category.
                    this.currentCategory = this.favoriteCategories.get(symbolName);
                }
                String type = this.currentCategory + ":" + symbolName;

                Analytics.AnalyticsParams builder = new Analytics.AnalyticsParams();
                builder.put("symbol_type", type);
                Analytics.logEvent("sketch_symbol_select", builder.build());

                Intent data = new Intent();
                data.putExtra("category", this.currentCategory);
                data.putExtra("name", symbolName);
                data.putExtra("symbolstamp", this.stampMode);
                // Request code 3, OK result, with the category, name and stamp flag as extras.
                this.sendResultAndDismiss(3, Activity.RESULT_OK, data);
            }
        }
    }

    @Override
    public void onPause() {
        // Favorites are saved before the listener is removed; onResume sets them up again.
        dvSymbolsManager.getInstance().saveAndClearFavorites(getActivity());
        dvSymbolsManager.getInstance().removeEventListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        // view must already be set by onCreateView or onCreateDialog, because the favorites
        // context and the category list both use it.
        this.updateSize(this.getDialog());
        dvSymbolsManager.getInstance().initFavorites(this.view.getContext());
        dvSymbolsManager.getInstance().setEventListener(this);
        this.populateCategories(this.view);
        super.onResume();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (this.shouldResize) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            this.view = this.getActivity().getLayoutInflater().inflate(LayoutIds.symbolPicker, null);
            this.bindViews(this.view);
            builder.setView(this.view);
            // Not cancelable, so Back and outside touches don't close it; the title click and a
            // symbol pick still do.
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            // The title feature is requested on the window before the dialog is shown.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }
        return super.onCreateDialog(savedInstanceState);
    }

    private class SymbolAdapter extends ArrayAdapter<String> {
        private int layoutRes;

        public SymbolAdapter(Context context, int resource) {
            super(context, resource);
            this.layoutRes = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a fresh row on every call instead of reusing convertView.
            View v = LayoutInflater.from(this.getContext()).inflate(this.layoutRes, parent, false);
            String name = this.getItem(position);
            dvSymbolsManager sm = dvSymbolsManager.getInstance();

            String symbolCategory = null;
            CheckedTextView t = (CheckedTextView) v.findViewById(ResourceIds.symbolName);
            if (t != null) {
                t.setText(name);
                // The star reflects the favorite state under categoryOf(name), the same key
                // onFavoriteToggle writes to.
                t.setChecked(sm.isFavorite(categoryOf(name), name));
                // Both lists use symbol_item, which has no text1, so the category stays
                // lastCategory. When neither view is present, symbolCategory stays null.
                symbolCategory = lastCategory;
                View checkbox = v.findViewById(ResourceIds.favoriteToggle);
                if (checkbox != null) {
                    checkbox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onFavoriteToggle(v);
                        }
                    });
                }
            }
            TextView text = (TextView) v.findViewById(android.R.id.text1);
            if (text != null) {
                text.setText(name);
                symbolCategory = sm.getFavoriteCategory(name);
            }

            SymbolShape symbol = sm.getSymbol(this.getContext(), symbolCategory, name);
            // When getSymbol returns null, the row shows no drawing until a later
            // SYMBOL_DATA_UPDATED event reruns getView.
            if (symbol != null) {
                dvSymbolView sv = (dvSymbolView) v.findViewById(ResourceIds.symbolView);
                if (sv != null) {
                    sv.setSymbolData(symbol);
                }
            }

            return v;
        }

    }

}
