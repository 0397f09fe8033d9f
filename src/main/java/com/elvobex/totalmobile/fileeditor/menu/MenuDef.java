/*
 * Defines the file editor sidebar entries as an enum, maps view ids back to entries, and orders
 * the tab entries for the current mode. Each constant binds a position, a label string, a menu
 * view id, a bar button id, two icons, the separator that follows it, and a flag that marks it as
 * a tab. tagViewWithMenuItem uses findMenuItem to store an entry in a view's tag.
 * assignMenuPositions rewrites the positions and separators of the ten tab entries on the shared
 * constants, so it must run before getPosition or getSeparatorPair are read if the order is to
 * match the inspection-mode preference.
 */
package com.elvobex.totalmobile.fileeditor.menu;

import android.view.View;

import com.elvobex.model.Layout;
import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobilePreferences;

public class MenuDef {

    /**
     * Arguments are position, text resource, menu view id, bar button id, normal icon, selected
     * icon, separator pair and tab flag. The first ten constants are tabs; the last eight are
     * option actions, which have no selected icon (-1), and from SaveAs onward have no bar button
     * or icon either.
     */
    public enum MenuItem {
    		/**
    		 * Declared order puts CriticalItems first, which matches the inspection branch of
    		 * assignMenuPositions; outside inspection mode that method moves it to position 8.
    		 */
    		CriticalItems(    1, R.string.fileeditor_menu_tab_criticalitems, R.id.sidebar_menu_criticalitems, R.id.sidebar_button_criticalitems, R.drawable.ic_sidebar_criticalitems_white, R.drawable.ic_sidebar_criticalitems_blue, new SeparatorPair(0, R.id.sep1) 		           , true),
    		
            Assignment(      2, R.string.fileeditor_menu_tab_assignment, R.id.sidebar_menu_assignment, R.id.sidebar_button_assignment, R.drawable.ic_sidebar_assignment_white, R.drawable.ic_sidebar_assignment_blue, new SeparatorPair(R.id.sep1, R.id.sep2), true),
            Form(            3, R.string.fileeditor_menu_tab_form, R.id.sidebar_menu_form, R.id.sidebar_button_form, R.drawable.ic_sidebar_form_white, R.drawable.ic_sidebar_form_blue, new SeparatorPair(R.id.sep2, R.id.sep3), true),
            Comps(           4, R.string.fileeditor_menu_tab_comps, R.id.sidebar_menu_comps, R.id.sidebar_button_comps, R.drawable.ic_sidebar_comps_white, R.drawable.ic_sidebar_comps_blue, new SeparatorPair(R.id.sep3, R.id.sep4), true),
            Directions(      5, R.string.fileeditor_menu_tab_directions, R.id.sidebar_menu_directions, R.id.sidebar_button_directions, R.drawable.ic_sidebar_directions_white, R.drawable.ic_sidebar_directions_blue, new SeparatorPair(R.id.sep4, R.id.sep5), true),
            Photos(          6, R.string.fileeditor_menu_tab_photos, R.id.sidebar_menu_photos, R.id.sidebar_button_photos, R.drawable.ic_sidebar_photos_white, R.drawable.ic_sidebar_photos_blue, new SeparatorPair(R.id.sep5, R.id.sep6), true),
            Sketch(          7, R.string.fileeditor_menu_tab_sketch, R.id.sidebar_menu_sketch, R.id.sidebar_button_sketch, R.drawable.ic_sidebar_sketch_white, R.drawable.ic_sidebar_sketch_blue, new SeparatorPair(R.id.sep6, R.id.sep7), true),
            Rooms(           8, R.string.fileeditor_menu_tab_groups, R.id.sidebar_menu_rooms, R.id.sidebar_button_rooms, R.drawable.ic_sidebar_groups_white, R.drawable.ic_sidebar_groups_blue, new SeparatorPair(R.id.sep7, R.id.sep8), true),
            Workfile(        9, R.string.fileeditor_menu_tab_workfile, R.id.sidebar_menu_workfile, R.id.sidebar_button_workfile, R.drawable.ic_sidebar_workfile_white, R.drawable.ic_sidebar_workfile_blue, new SeparatorPair(R.id.sep8, R.id.sep9), true),
            Notes(          10, R.string.fileeditor_menu_tab_notes, R.id.sidebar_menu_notes, R.id.sidebar_button_notes, R.drawable.ic_sidebar_notes_white, R.drawable.ic_sidebar_notes_blue, new SeparatorPair(R.id.sep9, 0), true),

            /**
             * Option entries start a separate separator chain, from sep11 to sep17, after the tab
             * chain's sep1 to sep9.
             */
            VoiceNote(     11, R.string.fileeditor_options_menu_voicenote, R.id.sidebar_menu_voicenote, R.id.sidebar_button_voicenote, R.drawable.ic_sidebar_voicenote_dark, -1, new SeparatorPair(0, R.id.sep11), false),
            TextNote(      12, R.string.fileeditor_options_menu_fieldnotes, R.id.sidebar_menu_textnote, R.id.sidebar_button_textnote, R.drawable.ic_sidebar_textnote_dark, -1, new SeparatorPair(R.id.sep11, R.id.sep12), false),
            Save(          13, R.string.fileeditor_options_menu_save, R.id.sidebar_menu_save, R.id.sidebar_button_save, R.drawable.ic_sidebar_save_dark, -1, new SeparatorPair(R.id.sep12, R.id.sep13), false),
            SaveAs(        14, R.string.fileeditor_options_menu_save_as, R.id.sidebar_menu_save_as, -1, -1, -1, new SeparatorPair(R.id.sep13, R.id.sep14), false),
            SaveAndClose(  15, R.string.fileeditor_options_menu_save_and_close, R.id.sidebar_menu_saveandclose, -1, -1, -1, new SeparatorPair(R.id.sep14, R.id.sep15), false),
            FileOptions(   16, R.string.fileeditor_options_menu_fileoptions, R.id.sidebar_menu_fileoptions, -1, -1, -1, new SeparatorPair(R.id.sep15, R.id.sep16), false),
            ShareReport(   17, R.string.fileeditor_options_menu_share, R.id.sidebar_menu_share, -1, -1, -1, new SeparatorPair(R.id.sep16, R.id.sep17), false),
            DiscardChanges(18, R.string.fileeditor_options_menu_discared_changes_and_close, R.id.sidebar_discard, -1, -1, -1, new SeparatorPair(R.id.sep17, 0), false),
           
        ;

        /**
         * These fields are not final, and enum constants are single shared instances, so
         * assignMenuPositions and setVisible change them for every user of the enum.
         */
        private int _position, _id, _barId;
        private int _icon, _selectedIcon, 
        _textId;
        private SeparatorPair _sepPair;
        /**
         * _visible is not a constructor argument, so every entry starts visible until setVisible
         * is called.
         */
        private boolean _visible = true, _tabItem;

        private MenuItem(int position, int textId, int id, int barId, int icon, int selectedIcon, 
        					SeparatorPair sepPair, boolean isTabItem) {
            _position = position;
            _textId = textId;
            _id = id;
            _barId = barId;
            _icon = icon;
            _selectedIcon = selectedIcon;
            _sepPair = sepPair;
            _tabItem = isTabItem;
        }

        public int getIcon() {
            return _icon;
        }

        public int getId() {
            return _id;
        }

        public int getPosition() { return _position; }

        public int getSelectedIcon() {
            return _selectedIcon;
        }

		public SeparatorPair getSeparatorPair() { return _sepPair; }

		public boolean isTabItem() { return _tabItem; }

		public boolean isVisible() { return _visible; }

		public void setVisible(boolean _visible) { this._visible = _visible; }

		public int getBarId() { return _barId; }
    }

    /**
     * isBar selects which id is matched: the bar button id when true, the menu view id when false.
     * Returns false and leaves the tag untouched for a null view or an id that matches no entry.
     */
    public static boolean tagViewWithMenuItem(View view, boolean isBar) {
        if(view == null) return false;

        MenuItem ref = findMenuItem(view.getId(), isBar);
        if(ref != null) {
            view.setTag(ref);
            return true;
        }
        return false;
    }

    /**
     * An active layout that is an inspection always opens on CriticalItems; otherwise the startup
     * tab stored in the preferences is used.
     */
    public static MenuItem getCurrentMenuItem() {
        if(getCurrentLayout() != null && getCurrentLayout().isInspection())
        	return MenuItem.CriticalItems;
        return TOTALMobilePreferences.getPreferences().getStartupTab();
    }

    /**
     * Returns null when there is no active instance or that instance has no layout, so callers
     * only need a null check.
     */
    private static Layout getCurrentLayout() {
        return TotalXML.getActiveInstance() != null && TotalXML.getActiveInstance().getLayout() != null ?
            TotalXML.getActiveInstance().getLayout() : null;
    }

    /**
     * Scans in declaration order and returns the first match, or null. With isBar true, an id of
     * -1 matches SaveAs, the first entry whose bar id is -1.
     */
    public static MenuItem findMenuItem(int id, boolean isBar) {
        for(MenuItem ref : MenuItem.values()) {
            if((isBar ? ref.getBarId() : ref.getId()) == id)
                return ref;
        }
        return null;
    }
    
    /**
     * Counts the entries flagged as tabs; with the flags declared above this gives 10.
     */
    public static int countTabItems()
    {
    	int tabItemsCount = 0;

    	for (MenuItem ref : MenuItem.values())
            if (ref.isTabItem()) tabItemsCount++;
    	
    	return tabItemsCount;
    }

	/**
	 * The branch is chosen by the inspection-mode preference, not by the active layout that
	 * getCurrentMenuItem checks.
	 */
	public static void assignMenuPositions() 
	{
		// If it's not an inspection...
		if (!TOTALMobilePreferences.getPreferences().isInspectionMode())
		{
            // Outside inspection mode, Assignment leads with no separator before it, and
            // CriticalItems sits between Rooms and Workfile at position 8. Each entry's end
            // separator is the next entry's start, so the chain stays unbroken.
            MenuItem.Assignment._sepPair = new SeparatorPair(0, R.id.sep1);
			MenuItem.Form._sepPair = new SeparatorPair(R.id.sep1, R.id.sep2);
			MenuItem.Comps._sepPair = new SeparatorPair(R.id.sep2, R.id.sep3);
			MenuItem.Directions._sepPair = new SeparatorPair(R.id.sep3, R.id.sep4);
			MenuItem.Photos._sepPair = new SeparatorPair(R.id.sep4, R.id.sep5);
			MenuItem.Sketch._sepPair = new SeparatorPair(R.id.sep5, R.id.sep6);
			MenuItem.Rooms._sepPair = new SeparatorPair(R.id.sep6, R.id.sep7);
			MenuItem.CriticalItems._sepPair = new SeparatorPair(R.id.sep7, R.id.sep8);
			MenuItem.Workfile._sepPair = new SeparatorPair(R.id.sep8, R.id.sep9);
			MenuItem.Notes._sepPair = new SeparatorPair(R.id.sep9, 0);

	        MenuItem.Assignment._position = 1;
	        MenuItem.Form._position = 2;
	        MenuItem.Comps._position = 3;
	        MenuItem.Directions._position = 4;
	        MenuItem.Photos._position = 5;
	        MenuItem.Sketch._position = 6;
	        MenuItem.Rooms._position = 7;
	        MenuItem.CriticalItems._position = 8;
	        MenuItem.Workfile._position = 9;
	        MenuItem.Notes._position = 10;
		}
		
		// If it is an inspection...
		else
		{
			// Inspection mode restores the declared order, with CriticalItems first at position 1
			// and every other tab shifted down by one.
			MenuItem.CriticalItems._sepPair = new SeparatorPair(0, R.id.sep1);
			MenuItem.Assignment._sepPair = new SeparatorPair(R.id.sep1, R.id.sep2);
	        MenuItem.Form._sepPair = new SeparatorPair(R.id.sep2, R.id.sep3);
	        MenuItem.Comps._sepPair = new SeparatorPair(R.id.sep3, R.id.sep4);
	        MenuItem.Directions._sepPair = new SeparatorPair(R.id.sep4, R.id.sep5);
	        MenuItem.Photos._sepPair = new SeparatorPair(R.id.sep5, R.id.sep6);
	        MenuItem.Sketch._sepPair = new SeparatorPair(R.id.sep6, R.id.sep7);
	        MenuItem.Rooms._sepPair = new SeparatorPair(R.id.sep7, R.id.sep8);
			MenuItem.Workfile._sepPair = new SeparatorPair(R.id.sep8, R.id.sep9);
			MenuItem.Notes._sepPair = new SeparatorPair(R.id.sep9, 0);

	        MenuItem.CriticalItems._position = 1;
	        MenuItem.Assignment._position = 2;
	        MenuItem.Form._position = 3;
	        MenuItem.Comps._position = 4;
	        MenuItem.Directions._position = 5;
	        MenuItem.Photos._position = 6;
	        MenuItem.Sketch._position = 7;
	        MenuItem.Rooms._position = 8;
	        MenuItem.Workfile._position = 9;
	        MenuItem.Notes._position = 10;
		}
	}

	/**
	 * Only the separator after an entry is stored; an endId of 0 means no separator follows it, as
	 * for Notes and DiscardChanges.
	 */
	public static class SeparatorPair {

	    public int endId;

	    // Only the end separator is kept
	    public SeparatorPair(int startId, int endId) {
	        // startId is accepted but not kept, so each entry's leading separator is only known as
	        // the end separator of the entry before it.
	        this.endId = endId;
	    }
	}

}
