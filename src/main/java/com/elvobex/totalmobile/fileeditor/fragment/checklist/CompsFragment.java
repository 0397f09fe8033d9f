/*
 * Shows one comparable ("comp") of the selected type (Sales, Rentals or Listings) in a data form,
 * with a custom action bar that holds a type dropdown and a comp menu button. onCreate calls
 * initCompTypes, which picks the offered types and the form mapping. The action bar is built after
 * an entry animation, on resume or on a reset. loadCompFromArgs and showCompAndLoad record the
 * type and number in the state bundle and start LoadCompsTask, which fills the form and then
 * applies any stashed activity result or geocode. Menu callbacks for select, add, delete and move
 * adjust compNumber and the titles, and they share compFormType, compNumber, state and
 * pendingRefresh with the load path.
 */
package com.elvobex.totalmobile.fileeditor.fragment.checklist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentActivity;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.Comps;
import com.elvobex.model.DataFormMapping;
import com.elvobex.model.PhotoFormDefinitions;
import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.fileeditor.formcell.TextFieldCell;
import com.elvobex.totalmobile.fileeditor.form.ScriptedCell;
import com.elvobex.totalmobile.fileeditor.geocode.GeocodeTask;
import com.elvobex.totalmobile.fileeditor.geocode.CompGeoCodeBase;
import com.elvobex.totalmobile.fileeditor.menu.CompsMenuPopupWindow;
import com.elvobex.util.DeviceUtils;
import com.elvobex.util.LangUtils;
import com.elvobex.widget.BaseFragment;

import com.elvobex.analytics.Analytics;

import java.util.ArrayList;
import java.util.List;

public class CompsFragment extends FormFragment
                       implements CompsMenuPopupWindow.UiPoster, CompsMenuPopupWindow.CompsMenuListener,
                                  TextFieldCell.EditListener
{
    private static final TaggedLogger LOG = TaggedLogger.forTag("CompsFragment");
    /**
     * Type currently shown. It is null until a factory or initCompTypes sets it, and getComps
     * falls back to Sales while it is null.
     */
    private Comps.CompFormType compFormType;
    /**
     * Number of the comp on screen, counted from 1. A value of -1 means no comp is shown;
     * showCompAndLoad rejects any value below 1.
     */
    private int compNumber = -1;
    /**
     * activePopup and menuOpening are read together by isActivePopup. menuOpening stays true for
     * 100 ms after a dismissal, so a tap on the anchor in that window closes the dropdown again
     * instead of reopening it.
     */
    private PopupWindow activePopup;
    private boolean menuOpening;
    /**
     * Created lazily by showCompsMenu and reused after that.
     */
    private CompsMenuPopupWindow compsMenu;
    private PopupWindow sectionsPopup;
    /**
     * Types offered in the sections dropdown, with Sales always first after initCompTypes. A size
     * above 1 selects the two-segment action bar layout and the "_right" button backgrounds.
     */
    private ArrayList<Comps.CompFormType> compTypes = new ArrayList<Comps.CompFormType>();
    /**
     * When true, taps on both action bar controls are ignored and their arrows are hidden.
     * onSaveInstanceState saves it and onCreate restores it.
     */
    private boolean fromMaps = false;

    /**
     * Factory method.
     *
     * @param args -- arguments to be passed to this fragment
     * @return an instance of the fragment configured with the given arguments
     */
    public static CompsFragment newInstance(Bundle args, int compNumber, boolean fromMaps) {
        // The comp number and the maps flag are set as fields, not in the arguments. After
        // recreation, fromMaps comes back from saved state and compNumber comes back from the
        // state bundle in loadCompFromArgs.
        CompsFragment fragment = new CompsFragment();
        fragment.setArguments(args);
        fragment.setCompNumber(compNumber);
        fragment.setFromMaps(fromMaps);
        return fragment;
    }

    public void setCompType(Comps.CompFormType compType) {
        compFormType = compType;
    }

    /**
     * Factory method.
     *
     * @param args -- arguments to be passed to this fragment
     * @return an instance of the fragment configured with the given arguments
     */
    public static CompsFragment newInstanceWithType(Bundle args, Comps.CompFormType compType,
                                                    int compNumber, boolean fromMaps)
    {
        // Setting the type before onCreate makes initCompTypes keep it instead of restoring a
        // saved type.
        CompsFragment fragment = newInstance(args, compNumber, fromMaps);
        fragment.setCompType(compType);
        return fragment;
    }

    /**
     * Lists the offered comp types. Each row shows the type's toString, and a tap calls
     * selectCompType for that type.
     */
    private class CompTypeAdapter extends BaseAdapter {
        private List<Comps.CompFormType> types;
        private LayoutInflater inflater;

        public CompTypeAdapter(List<Comps.CompFormType> types, LayoutInflater inflater) {
            this.types = types;
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            // A null list shows as an empty dropdown.
            return types != null ? types.size() : 0;
        }

        @Override
        public Comps.CompFormType getItem(int position) {
            return types != null ? types.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.dropdown_menu_listitem_simple, parent, false);
            }
            TextView name = (TextView)view.findViewById(R.id.text);
            final Comps.CompFormType type = types.get(position);
            name.setText(type.toString());
            // The listener is attached again on every call, so a recycled convertView is bound to
            // the type at its new position.
            view.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            selectCompType(type);
                        }
                    });
            return view;
        }
    }

    @Override
    public void cancelPendingAnimations() {
        if (LOG.isLoggable(Log.DEBUG)) LOG.debug("save: dfv == null ?" + (dataFormView == null));
        // Despite the name, this saves the form's edits. Callers run it before the form is cleared
        // for a type switch, a reset or a jump to a detected comp, so those edits are not lost.
        if (dataFormView != null) {
            dataFormView.saveData();
        }
    }

    private void selectCompType(Comps.CompFormType type) {
        // Closes any open popup first. Picking the type already shown, or null, changes nothing
        // else.
        dismissPopups();
        if (compFormType == type || type == null) {
            return;
        }
        compFormType = type;
        // The mapping must change before a load, because LoadCompsTask reads dataFormMapping.
        // getCompCount below already counts the new type, since getComps follows compFormType.
        setFormMapping(type);
        if (getCompCount() > 0) {
            showCompAndLoad(compFormType, 1, true);
        } else {
            // When the new type has no comps, the form is hidden and the type's empty message is
            // shown.
            this.compNumber = -1;
            dataFormView.clearForm();
            dataFormView.setVisibility(View.GONE);
            showLoadingMessage(getEmptyMessage(), true);
        }
        updateTitles();
    }

    private void delayShowCompsMenu(final View anchor, int millis) {
       // Posts showCompsMenu to the main thread after millis. It is used when setMenuOpen(false)
       // returns true, so the menu opens after the delay.
       new Handler().postDelayed(new Runnable() {
           @Override
           public void run() {
               showCompsMenu(anchor);
           }
       }, millis);
    }

    private void delayShowSections(final View anchor, int millis) {
        // Posts showSectionsDropdown through a Handler with defaultHeight as the delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showSectionsDropdown(anchor);
            }
        }, defaultHeight);
    }

    private void showCompsMenu(View anchor) {
        FragmentActivity activity = getActivity();
        // Does nothing once the fragment has no activity.
        if (activity == null) {
            return;
        }
        if (compsMenu == null) {
            compsMenu = new CompsMenuPopupWindow(activity, this, this);
        }
        // The type and add label are refreshed on each opening, so the menu matches the type after
        // a switch.
        compsMenu.setFormType(compFormType, getAddCompLabel());
        View actionBar = getView();
        compsMenu.showAnchoredTo(anchor, actionBar);
    }

    private void showSectionsDropdown(View anchor) {
        // A tap while this dropdown is the active popup acts as a toggle and closes it.
        if (isActivePopup(sectionsPopup)) {
            sectionsPopup.dismiss();
            return;
        }
        LayoutInflater inflater = getLayoutInflater();
        if (inflater == null) {
            return;
        }
        View list = inflater.inflate(R.layout.dropdown_menu_simple, null);
        ListView listView = (ListView) list.findViewById(R.id.list);
        listView.setAdapter(new CompTypeAdapter(compTypes, inflater));
        // A new PopupWindow is built on every opening. The old one is replaced in this field.
        sectionsPopup = new PopupWindow(getActivity());
        sectionsPopup.setContentView(list);
        int width;
        int orientation = getResources().getConfiguration().orientation;
        Context context = anchor.getContext();
        boolean isPhone = DeviceUtils.isNormalScreen(context) || DeviceUtils.isPhoneSizedScreen(context);
        // Width rules: a tablet gets half the root width in portrait and a third in landscape; a
        // phone gets the full width in portrait and half in landscape. For example, a 1200 px root
        // on a tablet in landscape gives 400 px.
        if (!isPhone) {
            if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                width = getView().getWidth() / 2;
            } else {
                width = getView().getWidth() / 3;
            }
        } else {
            if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                width = getView().getWidth();
            } else {
                width = getView().getWidth() / 2;
            }
        }
        if (LOG.isLoggable(Log.DEBUG)) LOG.debug("showDataMenuSections: width=" + width);
        sectionsPopup.setWidth(width);
        sectionsPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        sectionsPopup.setTouchable(true);
        sectionsPopup.setClippingEnabled(true);
        // The popup is not focusable, so it takes no input focus, and setOutsideTouchable lets a
        // touch outside it close it.
        sectionsPopup.setFocusable(false);
        sectionsPopup.setOutsideTouchable(true);
        sectionsPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        sectionsPopup.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.popup_bg));
        sectionsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Marking the popup inactive clears menuOpening only after 100 ms; see
                // setActivePopup.
                setActivePopup(sectionsPopup, false);
            }
        });
        // Drops below the anchor with a 5 px vertical gap.
        sectionsPopup.showAsDropDown(anchor, 0, 5);
        setActivePopup(sectionsPopup, true);
    }

    private void setupActionBar() {
        if (LOG.isLoggable(Log.DEBUG)) LOG.debug("setupActionBar");
        ActionBar bar = getActionBar();
        if (bar == null) {
            return;
        }
        // The plain title is turned off and replaced by a custom view that holds the sections
        // control and the comp button.
        bar.setTitle("");
        bar.setDisplayShowCustomEnabled(true);
        bar.setDisplayShowTitleEnabled(false);
        // Inflate custom segmented control and hook up listeners
        LayoutInflater inflater = getLayoutInflater();
        if (inflater == null) {
            return;
        }
        // With only one type offered, a single-button layout is used.
        int layout = compTypes.size() > 1 ? R.layout.action_bar_comps_menu : R.layout.action_bar_comps_menu_single;
        View host = inflater.inflate(layout, null);
        if (DeviceUtils.isNormalScreen(getActivity())) {
            View container = getActionBarContainer() != null ?
                                     getActionBarContainer()
                                        : getView();
            int left = container.getLeft();
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int width = metrics.widthPixels;
        }
        View menu = host.findViewById(R.id.comps_menu_sections);
        if (menu != null) {
            menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Disable tapping options in corner view
                    if (fromMaps) return;

                    // When setMenuOpen(false) returns true, the dropdown is opened only after a
                    // delay.
                    if (setMenuOpen(false)) {
                        delayShowSections(view, defaultHeight);
                        return;
                    }
                    showSectionsDropdown(view);
                }
            });
        }
        menu = host.findViewById(R.id.comps_menu_button);
        if (menu != null) {
            menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Disable tapping options in corner view
                    if (fromMaps) return;

                    // With no comps, the button adds a comp directly instead of opening the menu.
                    if (getComps().countComps() <= 0) {
                        addComp();
                        return;
                    }
                    if (setMenuOpen(false)) {
                        delayShowCompsMenu(view, defaultHeight);
                        return;
                    }
                    showCompsMenu(view);
                }
            });
        }
        // The initial state set here is only a placeholder. updateTitles then replaces the button
        // text with the comp's address, or with the add label when the type has no comps.
        bar.setCustomView(host);
        if (getCompCount() > 0) {
            setMenuButtonState(false);
        } else {
            setMenuButtonState(true);
        }
        updateTitles();
    }

    public void setFromMaps(boolean fromMaps) {
        this.fromMaps = fromMaps;
    }

    public boolean isFromMaps() {
        return fromMaps;
    }

    private String getCompAddress(int compNum) {
        // Returns null when no TotalXML instance exists.
        Comps comps = getComps();
        if (comps == null) {
            return null;
        }
        String addr1 = comps.getCompFieldValue(compNum, "AD_ADDR1");
        // A comp with no AD_ADDR1 gets the type's default name plus " #" and its number. For
        // example, Sales comp 3 with unit "12B" gives "<sales default name> #3 #12B". Every caller
        // passes the current compNumber.
        if (LangUtils.isEmpty(addr1)) {
            String message = "";
            if (compFormType == Comps.CompFormType.Sales) {
                message = getString(R.string.comp_defaultname);
            } else if (compFormType == Comps.CompFormType.Rentals) {
                message = getString(R.string.rental_defaultname);
            } else if (compFormType == Comps.CompFormType.Listings) {
                message = getString(R.string.listing_defaultname);
            }
            // With a null type, the prefix is empty, which gives " #3".
            addr1 = message + " #" + compNum;
        }
        String addr2 = comps.getCompFieldValue(compNumber, "DB_UNITNO");
        return LangUtils.isEmpty(addr2) ? addr1 : addr1 + " #" + addr2;
    }

    /**
     * Sets the number of the active comp.
     * @param compNumber  the comp number
     */
    public void setCompNumber(int compNumber) {
        this.compNumber = compNumber;
    }

    private int getCompCount() {
        // Counts the comp nodes of the current type's Comps, and returns 0 when no TotalXML
        // instance exists.
        return (getComps() == null) ? 0 : getComps().countCompNodes();
    }

    private void updateTitles() {
        Enum type = compFormType;
        // Does nothing until a type is chosen.
        if (type == null) {
            return;
        }
        setMenuSectionsText(type.toString());
        // An empty type shows the green add button; otherwise the button shows the current comp's
        // address.
        if (getCompCount() <= 0) {
            setMenuButtonText(getAddCompLabel(), true);
        } else {
            String compName = getCompAddress(compNumber);
            setMenuButtonText(compName, false);
        }
    }

    private void setMenuSectionsText(String sections) {
        // Does nothing when the action bar or its custom view is missing, for example before
        // setupActionBar has run.
        ActionBar bar = getActionBar();
        if (bar == null) {
            return;
        }
        View customView = bar.getCustomView();
        if (customView == null) {
            return;
        }
        TextView section = (TextView)customView.findViewById(R.id.comps_menu_sections_text);
        if (section != null) {
            // The text color is reset on every call.
            section.setTextColor(getResources().getColor(R.color.popup_menu_text));
            section.setText(sections);
        }

        // Hide corner arrow in maps view
        if (fromMaps) {
            View sectionsImg = customView.findViewById(R.id.comps_menu_sections_image);
            if (sectionsImg != null) sectionsImg.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * In add style, the button gets a green background, centered white text and a hidden arrow. In
     * normal style, it gets the regular background, left-aligned text and an arrow that stays
     * hidden from maps. The "_right" drawables are used when more than one type is offered.
     */
    private void setMenuButtonText(String itemTitle, boolean isAdd) {
        ActionBar bar = getActionBar();
        if (bar == null) {
            return;
        }
        View customView = bar.getCustomView();
        if (customView == null) {
            return;
        }
        TextView menuButton = (TextView)customView.findViewById(R.id.comps_menu_button_text);
        if (menuButton != null) {
            // The background goes on the text view's parent container, not on the text itself.
            ViewGroup backgroundContainer = (ViewGroup)menuButton.getParent();
            View arrow = customView.findViewById(R.id.comps_menu_button_image);
            if (isAdd) {
                if (backgroundContainer != null) {
                    int bkgId = compTypes.size() > 1 ? R.drawable.popupfield_right_green_bg
                                                     : R.drawable.popupfield_green_bg;
                    backgroundContainer.setBackgroundDrawable(getResources().getDrawable(
                            bkgId));
                }
                if (arrow != null) {
                    arrow.setVisibility(View.INVISIBLE);
                }
                menuButton.setTextColor(Color.WHITE);
                menuButton.setGravity(Gravity.CENTER);
            } else {
                if (backgroundContainer != null) {
                    int bkgId = compTypes.size() > 1 ? R.drawable.popupfield_right_bg
                                                     : R.drawable.popupfield_bg;
                    backgroundContainer.setBackgroundDrawable(getResources().getDrawable(bkgId));
                }
                if (arrow != null) {
                    arrow.setVisibility(fromMaps ? View.INVISIBLE : View.VISIBLE);
                }
                menuButton.setTextColor(getActivity().getResources().getColor(R.color.popup_menu_text));
                menuButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            }
            menuButton.setText(itemTitle);
        }
    }

    private boolean isActivePopup(PopupWindow popup) {
        // True only when this popup is the recorded active one and menuOpening is still set.
        return (activePopup == null || activePopup != popup || !menuOpening) ? false : true;
    }

    private void dismissPopups() {
        if (isActivePopup(compsMenu)) {
            compsMenu.dismiss();
        }
        if (isActivePopup(sectionsPopup)) {
            sectionsPopup.dismiss();
        }
    }

    private void setActivePopup(PopupWindow popup, boolean isActive) {
        // Opening sets the flag at once. Closing clears it after 100 ms, so a tap that arrives
        // just after an outside-touch dismissal is still treated as a close.
        activePopup = popup;
        if (isActive) {
            menuOpening = true;
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                   menuOpening = false;
                }
            }, 100);
       }
    }

    private void setMenuButtonState(boolean isAdd) {
        // true shows the add label in green. false shows the generic comps-list label until
        // updateTitles supplies an address.
        if (isAdd) {
            setMenuButtonText(getAddCompLabel(), true);
        } else {
            setMenuButtonText(getString(R.string.comps_button_compslist), false);
        }
    }

    /**
     * Returns null while the type is null. getEmptyMessage below follows the same mapping.
     */
    private String getAddCompLabel() {
        if (compFormType == Comps.CompFormType.Sales) {
            return getString(R.string.comps_add_salescomp);
        } else if (compFormType == Comps.CompFormType.Rentals) {
            return getString(R.string.comps_add_rentalcomp);
        } else if (compFormType == Comps.CompFormType.Listings) {
            return getString(R.string.comps_add_listingcomp);
        }
        return null;
    }

    private String getEmptyMessage() {
        if (compFormType == Comps.CompFormType.Sales) {
            return getString(R.string.comps_nosalescomps);
        } else if (compFormType == Comps.CompFormType.Rentals) {
            return getString(R.string.comps_norentalcomps);
        } else if (compFormType == Comps.CompFormType.Listings) {
            return getString(R.string.comps_nolistingcomps);
        }
        return null;
    }

    private void addComp() {
        // Expects getComps() and compFormType to be non-null, because both are dereferenced
        // without a check. addComp returns the new comp's number.
        Comps comps = getComps();
        int compNum = comps.addComp();
        // When the new comp has no photo form of this type's photo kind, one is added from the
        // form codes stored in preferences for the type: index 0 and index 1 are passed to
        // findFormByCodes.
        if (TotalXML.getInstance().getForms().getPhoto(compNum, compFormType.getPhotoFormType())
                == null) {
            String[] typeAndName = null;
            if (compFormType == Comps.CompFormType.Sales) {
                typeAndName = TOTALMobilePreferences.getPreferences().getCompForm();
            } else if (compFormType == Comps.CompFormType.Rentals) {
                typeAndName = TOTALMobilePreferences.getPreferences().getRentalForm();
            } else if (compFormType == Comps.CompFormType.Listings) {
                typeAndName = TOTALMobilePreferences.getPreferences().getListingForm();
            }
            if (typeAndName != null) {
                PhotoFormDefinitions.FormDef formDef = TotalXML.getInstance().getForms().getPhotoFormDefinitions().findFormByCodes(typeAndName[0],
                        typeAndName[1]);
                TotalXML.getInstance().getForms().addInteriorForm(formDef, compNum);
            }
        }
        onFirstCompAdd();
        // Flushing TotalXML is posted to a later pass of the main looper, so the new comp is shown
        // first.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                TotalXML.getInstance().flush();
            }
        });
        Analytics.logEvent("comps_add_comp", null);
        showComp(compFormType, compNum);
    }

    /**
     * The user has chosen a different comp.
     */
    @Override
    public void onCompSelected(int compNum) {
        showComp(compFormType, compNum);
    }

    private void showComp(Comps.CompFormType type, int compNum) {
        // Loads without forcing a reload; see showCompAndLoad.
        showCompAndLoad(type, compNum, false);
    }

    private void showCompAndLoad(Comps.CompFormType type, int compNum, boolean fullReload) {
        // A null type or a number below 1 is ignored. This covers the 0 that loadCompFromArgs can
        // pass through.
        if (type == null || compNum < 1) {
            return;
        }
        compFormType = type;
        compNumber = compNum;
        // The type and number are saved in state so that loadCompFromArgs and a later reset can
        // restore them.
        state.putInt("COMPS_FRAGMENT_COMPNUM", compNum);
        state.putSerializable("COMPS_FRAGMENT_COMPTYPE", type);
        String addr = getCompAddress(compNum);

        setMenuButtonText(addr, false);
        setBusy(true);
        // After any successful load (pendingRefresh), a non-full request reloads only when the
        // form does not already hold this comp number. A full request, or no prior load, always
        // starts LoadCompsTask.
        if (pendingRefresh && !fullReload) {
            if (!dataFormView.isCompLoaded(compNum)) {
                new LoadCompsTask().executeTask(new Integer[] {compNum});
            }
        } else {
            new LoadCompsTask().executeTask(new Integer[] {compNum});
        }
    }

    /**
     * The current comp was deleted.
     */
    @Override
    public void onCompDelete(final int compNum) {
        // Three cases apply. If the comp on screen is deleted, the form is cleared and reloadComp
        // runs later. If an earlier comp is deleted, the current number shifts down, so comp 5
        // becomes 4 after comp 2 is deleted. If a later comp is deleted, nothing changes.
        if (compNumber == compNum) {
            if (dataFormView != null) {
                dataFormView.clearForm();
                dataFormView.setVisibility(View.GONE);
                showLoadingMessage(getEmptyMessage(), true);
                // Clearing pendingRefresh forces the next showComp to load the form instead of
                // reusing it.
                pendingRefresh = false;
                FragmentActivity activity = getActivity();
                if (activity != null && !DeviceUtils.isXLargeScreen(activity)) {
                    setBusy(true);
                }
            }
            compNumber = -1;
            state.putInt("COMPS_FRAGMENT_COMPNUM", -1);
            setMenuButtonState(false);
            // Runs on a later pass of the main looper, after this callback returns, so
            // getCompCount sees the reduced count.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    reloadComp(compNum);
                }
            });
        } else if (compNum < compNumber) {
            compNumber--;
            if (dataFormView != null) {
                dataFormView.setCompNumber(compNumber);
            }
        }
     }

    private void reloadComp(int compNum) {
        // Shows the comp that now holds the deleted number. If that number is past the end, it
        // shows the last comp. For example, with 4 comps left, deleting 5 shows 4 and deleting 2
        // shows the new 2. With none left, nothing is loaded.
        int count = getCompCount();
        if (count >= compNum) {
            showComp(compFormType, compNum);
        } else if (count > 0) {
            showComp(compFormType, count);
        }
    }

    /**
     * Called when a comp is added.
     */
    @Override
    public void onCompAdd(int compNum) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Runs a validating geocode task. The fragment is registered as a listener, and so is the
        // activity when it implements GeocodeTask.Callback.
        GeocodeTask task = new GeocodeTask(activity, TotalXML.getInstance());
        task.setValidate(true);
        task.addListener(this);
        if (activity instanceof GeocodeTask.Callback) {
            task.addListener((GeocodeTask.Callback)activity);
        }
        task.execute((CompGeoCodeBase[]) null);
    }

    /**
     * Called when one or more comps are moved.
     */
    @Override
    public void onCompsMoved(int comp1, int comp2) {
        // Handles comp1 moving to position comp2, and keeps the same comp on screen. A move
        // entirely before or after the current number changes nothing. For example, with 3
        // current: 3→5 gives 5, 1→4 gives 2, 6→2 gives 4, and 1→2 gives 3.
        int currentComp = compNumber;
        if (currentComp <= 0) {
            return;
        }
        if (comp1 < currentComp && comp2 < currentComp) {
            return;
        }
        if (comp1 > currentComp && comp2 > currentComp) {
            return;
        }
        if (comp1 == currentComp) {
            // the current comp itself moved
            currentComp = comp2;
        } else if (comp1 < currentComp) {
            if (comp2 >= currentComp) {
                // an earlier comp moved past the current one
                currentComp--;
            }
        } else if (comp1 > currentComp) {
            if (comp2 <= currentComp) {
                // a later comp moved before the current one
                currentComp++;
            }
        }
        compNumber = currentComp;
        // The form keeps its loaded data and only takes the new number, then rereads its cells and
        // redraws.
        if (dataFormView != null) {
            dataFormView.setCompNumber(currentComp);
            dataFormView.reloadCells();
            dataFormView.invalidateForm();
        }
        updateTitles();
    }

    /**
     * Called when all the comps are deleted.
     */
    @Override
    public void onCompsEmptied() {
        // Closes the menu if it is open and switches the button to add mode.
        if (compsMenu != null && compsMenu.isShowing()) {
            compsMenu.dismiss();
        }
        setMenuButtonState(true);
    }

    @Override
    public boolean onBackPressed() {
        // The menu is closed before the back press is passed on to FormFragment.
        if (compsMenu != null && compsMenu.isShowing()) {
            compsMenu.dismiss();
        }
        return super.onBackPressed();
    }

    /**
     * Called when the first comp is added.
     */
    @Override
    public void onFirstCompAdd() {
        // Takes the button out of add mode once a comp exists.
        setMenuButtonState(false);
    }

    private void setFormMapping(Comps.CompFormType type) {
        // A null type is mapped like Sales. Each mapping holds a fixed identifier, a section name
        // and a form definition path.
        if (type == null || type == Comps.CompFormType.Sales) {
            dataFormMapping = new DataFormMapping(
                                    "48dbc79c-2241-4c20-8799-35b23bb7ffeb",
                                    "Comparables",
                                    "Comps/Sales.xml");
        } else if (type == Comps.CompFormType.Rentals) {
            dataFormMapping = new DataFormMapping(
                                    "00c49d30-a230-4108-9514-ae2fcb4b1c65",
                                    "Rentals",
                                    "Comps/Rental.xml");
        } else if (type == Comps.CompFormType.Listings) {
            dataFormMapping = new DataFormMapping(
                                    "a8747305-4119-42a2-87eb-f591c7950796",
                                    "Listings",
                                    "Comps/Listing.xml");
        }
    }

    private void initCompTypes(Bundle savedInstanceState) {
        // Without a TotalXML instance, this returns early and leaves compTypes and the mapping
        // unchanged.
        if (TotalXML.getInstance() == null) {
            return;
        }
        compTypes = new ArrayList<Comps.CompFormType>();
        compTypes.add(Comps.CompFormType.Sales);

        // When this remote flag is true, Rentals and Listings are always offered. When it is
        // false, each is offered only if the document has slots for it.
        boolean showRentalsAndListings = com.elvobex.totalmobile.remoteconfig.RemoteConfigHelper.getRemoteConfig().getBoolean("rentals_listings_enabled_bool");

        if (showRentalsAndListings) {
            compTypes.add(Comps.CompFormType.Rentals);
            compTypes.add(Comps.CompFormType.Listings);
        } else {
            if (TotalXML.getInstance().hasRentalSlots()) {
                compTypes.add(Comps.CompFormType.Rentals);
            }
            if (TotalXML.getInstance().hasListingSlots()) {
                compTypes.add(Comps.CompFormType.Listings);
            }
        }
        // A type that is already set is kept. Otherwise, the saved type is used if it is still
        // offered, or else the first entry, which is Sales.
        if (compFormType == null) {
            Comps.CompFormType compType = null;
            if (savedInstanceState != null) {
                compType = (Comps.CompFormType)
                                savedInstanceState.getSerializable("COMPS_FRAGMENT_COMPTYPE");
            }
            if (compType == null || !compTypes.contains(compType)) {
                compType = compTypes.get(0);
            }
            compFormType = compType;
        }
        setFormMapping(compFormType);
    }

    /**
     * Reloads the comp types, the action bar and the current comp.
     */
    @Override
    public void onDataReset() {
        if (LOG.isLoggable(Log.DEBUG)) LOG.debug("onLayoutChanged");
        // Edits are saved, and the type is cleared so that initCompTypes rereads it from the state
        // bundle. Then the bar is rebuilt and the comp is loaded with a full reload.
        cancelPendingAnimations();
        compFormType = null;
        initCompTypes(state);

        setupActionBar();
        loadCompFromArgs(true);
    }

    @Override
    protected void onAnimationFinished(boolean animated, boolean forward) {
        if (LOG.isLoggable(Log.DEBUG)) LOG.debug("onAnimationEnded: enter=" + animated);
        // After an animated entry, the custom action bar is rebuilt.
        if (animated) {
            setupActionBar();
        }
        // When there was no animation, or a form is already loaded, only the button title is
        // refreshed. Otherwise, this is the first load, taken from the state bundle.
        if (!animated || pendingRefresh) {
            if (compNumber > 0) {
                String addr = getCompAddress(compNumber);
                setMenuButtonText(addr, false);
            }
        } else {
            loadCompFromArgs(false);
        }
    }

    @Override
    public boolean onDispatchTouch(MotionEvent ev) {
        // An outside touch while the menu is open is consumed to close the menu. Returning false
        // lets the touch through.
        if (compsMenu != null && compsMenu.isShowing() && compsMenu.isOutsideTouch(ev)) {
            compsMenu.dismiss();
            return true;
        }
        return false; //we didn't close the popup.
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (LOG.isLoggable(Log.DEBUG)) LOG.debug("onActivityCreated");
        // The edit listener is attached before FormFragment's setup runs, when a form view already
        // exists.
        if (dataFormView != null) {
            dataFormView.setCellTextChangedListener(this);
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The open menu is closed on rotation. The bar is rebuilt only when the fragment is not
        // hidden, and the form is told about the new configuration.
        if (compsMenu != null && compsMenu.isShowing()) {
            compsMenu.dismiss();
        }
        if (!isHidden()) {
            setupActionBar();
            if (compNumber > 0) {
                String addr = getCompAddress(compNumber);
                setMenuButtonText(addr, false);
            }
        }
        if (dataFormView != null) {
            dataFormView.handleConfigurationChange(configuration);
        }
    }

    /**
     * Get the title of this screen.
     *
     * @return string containing the title
     */
    @Override
    public String getScreenTitle() {
        // With no comp selected, this returns "Comparables". Otherwise it returns the address, or
        // the Sales default name, a space and the number, such as "<default name> 2".
        if (compNumber < 1) {
            return "Comparables";
        }
        String title = getComps().getCompFieldValue(compNumber, "AD_ADDR1");
        return LangUtils.isEmpty(title) ? getString(R.string.comp_defaultname) + " " + compNumber : title;
    }

    /**
     * Return the name of this screen.
     *
     * @return string containing the name
     */
    @Override
    public String getScreenName() {
        return "Comps";
    }

    /**
     * Fills dataFormView with one comp. onPreExecute hides the form and shows the loading message.
     * doInBackground loads the form, and onPostExecute shows it. doInBackground returns false when
     * the view is gone, when it gets anything other than exactly one number, or when TotalXML, the
     * Comps, the mapping or a non-negative number is missing.
     */
    private class LoadCompsTask extends BaseFragment.BaseTask<Integer,Void,Boolean> {
        @Override
        protected void onPreExecute() {
            if (cancelIfDetached()) {
                return;
            }
            showLoadingMessage(getString(R.string.loading), true);
            dataFormView.setVisibility(View.GONE);
            dataFormView.clearForm();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            boolean result = false;
            if (dataFormView == null) {
                return result;
            }
            if (params.length == 1) {
                int compNumber = params[0];
                TotalXML totalXML = TotalXML.getInstance();
                if (totalXML != null) {
                    // Uses compFormType as it is when the task runs, together with the mapping set
                    // for it.
                    Comps comps = totalXML.getComps(compFormType);
                    if ((dataFormMapping != null) && (comps != null) && (compNumber > -1)) {
                        result = dataFormView.loadForm(totalXML, dataFormMapping,
                                                comps, compNumber);
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On failure, the loading message stays and the form stays hidden.
            if (result) {
                if (dataFormView != null) {
                    dataFormView.onFormLoaded();
                    dataFormView.setVisibility(View.VISIBLE);
                    // Saved form state is applied only to the first successful load, because
                    // savedInstanceState is cleared below.
                    if (savedInstanceState != null) {
                        dataFormView.restoreFormState(savedInstanceState);
                    }
                    // Applies an activity result that onActivityResult stashed because it arrived
                    // before any form had loaded.
                    if (roomNumber > -1) {
                        dataFormView.handleActivityResult(roomNumber, formIndex, intent);
                        roomNumber = -1;
                        intent = null;
                    }
                    if (pendingGeoCode != null) {
                        dataFormView.applyGeoCode(pendingGeoCode);
                        pendingGeoCode = null;
                    }
                    // From here on, showCompAndLoad can skip reloading a comp the form already
                    // holds, and onActivityResult hands results straight to the form.
                    pendingRefresh = true;
                    savedInstanceState = null;
                }
                showLoadingMessage(null, false);
            }
        }
    }

    private void loadCompFromArgs(boolean fullReload) {
        // Nothing is done while the fragment is detached or being removed.
        if (isDetached() || isRemoving()) {
            return;
        }
        if ((compFormType == null) &&
            (state.getSerializable("COMPS_FRAGMENT_COMPTYPE") != null))
        {
            compFormType = (Comps.CompFormType)state.getSerializable("COMPS_FRAGMENT_COMPTYPE");
        }
        if (compNumber == -1) {
            // A missing key makes Bundle.getInt return 0, so only a saved positive number is
            // restored.
            if (state.getInt("COMPS_FRAGMENT_COMPNUM") > 0) {
                compNumber = state.getInt("COMPS_FRAGMENT_COMPNUM");
            }
        }
        // A known number, including 0, goes to showCompAndLoad, which rejects 0. Otherwise the
        // first comp is shown, or the empty message when the type has none.
        if (compNumber > -1) {
            showCompAndLoad(compFormType, compNumber, fullReload);
        } else if (getCompCount() > 0) {
            showComp(compFormType, 1);
        } else {
            onCompsEmptied();
            showLoadingMessage(getEmptyMessage(), true);
        }
    }

    public void showCompDetectedDialog(final Comps.CompFormType compType, final int number)
    {
        // A null type or a number of -1 is ignored, and so is the comp already on screen.
        if ((compType == null) || (number == -1)) {
            return;
        }
        if ((compFormType != compType) || (compNumber != number)) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this.getActivity());
            alert.setTitle("Comp Detected")
                    .setMessage("You are near " + compType.name() + " comparable " + number + ". " +
                            "Would you like to view this comp?")
                    .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Continue saves the current edits and switches the mapping. It forces
                            // a full reload only when the type changed. Stay does nothing, and the
                            // dialog cannot be dismissed any other way.
                            boolean typeChanged = compFormType != compType;
                            compFormType = compType;
                            compNumber = number;
                            cancelPendingAnimations();
                            setFormMapping(compType);
                            loadCompFromArgs(typeChanged);
                        }
                    });
            alert.setNegativeButton("Stay", null);
            final AlertDialog dlg = alert.create();
            dlg.setCancelable(false);
            dlg.setCanceledOnTouchOutside(false);
            dlg.show();
        }
    }

    /**
     * Method invoked right before the fragment will begin to be used.
     */
    @Override
    public void onResume() {
        if (LOG.isLoggable(Log.DEBUG)) LOG.debug("onResume");

        // Set up the action bar after a short delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isVisible()) {
                    // Setup custom nav and corner view.
                    setupActionBar();

                    // Show address in action bar center
                    if (compNumber > 0) {
                        String addr = getCompAddress(compNumber);
                        setMenuButtonText(addr, false);
                    }
                }
            }
        }, 500);

        hideKeyboard();
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Types are taken from the state bundle. fromMaps from saved state then overrides the
        // value set by the factory.
        initCompTypes(state);
        if (LOG.isLoggable(Log.DEBUG)) LOG.debug("onCreate");
        if (savedInstanceState != null) {
            fromMaps = savedInstanceState.getBoolean("COMPS_FRAGMENT_FROMMAPS");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (LOG.isLoggable(Log.DEBUG)) LOG.debug("onCreateView");
        // Reuse the existing view if there is one.
        if (rootView != null) {
            return rootView;
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        if (LOG.isLoggable(Log.DEBUG))
            LOG.debug("onPause");
        super.onPause();
    }

    @Override
    protected void stopLoading() {
        // Returns the action bar to a standard title bar with no custom view.
        ActionBar bar = getActionBar();
        if (bar == null) {
            return;
        }
        if (!bar.isShowing()) {
            bar.show();
        }
        bar.setDisplayShowCustomEnabled(false);
        bar.setDisplayShowTitleEnabled(true);
        bar.setTitle(null);
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        // Only fromMaps is saved here. The type and number are kept in the state bundle.
        out.putBoolean("COMPS_FRAGMENT_FROMMAPS", fromMaps);
        super.onSaveInstanceState(out);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (LOG.isLoggable(Log.DEBUG)) LOG.debug("onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);
        // Before any form has loaded, the request code, result code and data are stashed in
        // roomNumber, formIndex and intent for LoadCompsTask to apply. After that, they go
        // straight to the form.
        if (!pendingRefresh) {
            roomNumber = requestCode;
            formIndex = resultCode;
            intent = data;
        }
        else if (dataFormView != null) {
            dataFormView.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view references and pendingRefresh means the next view does a full load.
        dataFormView = null;
        rootView = null;
        pendingRefresh = false;
    }

    @Override
    public void onDestroy() {
        if (LOG.isLoggable(Log.DEBUG)) LOG.debug("onDestroy");
        super.onDestroy();
    }

    @Override
    public void onFieldEdited(ScriptedCell cell) {
        // Uses the edited cell's summary as the live button title, with the comp's unit number
        // appended after " #". An empty summary falls back to the stored address.
        String title = cell.getSummary();
        if (!LangUtils.isEmpty(title)) {
            String unitNo = getComps().getCompFieldValue(compNumber, "DB_UNITNO");
            if (!LangUtils.isEmpty(unitNo)) {
                title += " #" + unitNo;
            }
            setMenuButtonText(title, false);
        } else {
            String addr = getCompAddress(compNumber);
            setMenuButtonText(addr, false);
        }
    }

    private Comps getComps() {
        // Returns null without a TotalXML instance, and the Sales comps while no type is set.
        return TotalXML.getInstance() == null ? null : (
                (compFormType == null) ? TotalXML.getInstance().getComps(Comps.CompFormType.Sales)
                        : TotalXML.getInstance().getComps(compFormType));
    }
}
