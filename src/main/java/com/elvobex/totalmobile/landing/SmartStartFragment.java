/*
 * Collects a property address, a file description and a choice between a layout from the form
 * spinner and a report name from the report spinner, then hands them to the hosting activity as a
 * Bundle when the create action in the options menu is tapped. bindViews wires the views each time
 * onCreateView runs, restores the last layout, last report, checkbox states and create-from choice
 * from TOTALMobilePreferences, and writes them back as the user changes them. The two source
 * checkboxes exclude each other: checking one unchecks the other, disables the other spinner and
 * makes itself unclickable, so the only way to leave a choice is to check the other box.
 * createFile checks feature access, the derived file name and layout availability before building
 * the Bundle, and delivers it only if onAttach found an activity implementing FileCreateListener.
 */
package com.elvobex.totalmobile.landing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.Layout;
import com.elvobex.model.LayoutManager;
import com.elvobex.model.LayoutManager.LayoutAdapter;
import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.features.FeatureManager;
import com.elvobex.util.LangUtils;
import com.elvobex.util.ReportListing;

import com.elvobex.analytics.Analytics;

import java.util.List;

public class SmartStartFragment extends Fragment {
    private static final TaggedLogger log = TaggedLogger.forTag("SmartStartFragment");
    /**
     * Set in onAttach only when the activity implements FileCreateListener; while null, createFile
     * still runs its checks and saves preferences but the Bundle goes nowhere.
     */
    private FileCreateListener listener;
    private View contentView;
    private EditText streetInput;
    private EditText cityInput;
    private EditText stateInput;
    private EditText zipInput;
    private EditText reportDescriptionInput;
    private CheckBox sameAsPropertyCheckBox;
    private CheckBox includeCityStateCheckBox;
    private CheckBox formCheckBox;
    private CheckBox reportCheckBox;
    private Spinner formSpinner;
    private Spinner reportSpinner;
    /**
     * While true, the form spinner listener checks each pick; it is false only for about 50 ms
     * after a revert, so that the revert's own selection callback returns early.
     */
    private boolean suppressFormSelection = true;

    /**
     * Each failed check returns before anything is written, so no preference changes and no Bundle
     * is sent unless every check passes.
     */
    private void createFile() {
        if (!FeatureManager.getInstance().isFeatureEnabled("files.create")) {
            FeatureManager.getInstance().showFeatureDialog(getActivity(), "files.create");
            return;
        }

        // The guard keeps the message string from being built when debug logging is off.
        if (log.isLoggable(Log.DEBUG)) {
            log.debug("createFile: " + reportDescriptionInput.getText().toString());
        }

        // The checks below and the Bundle use the converted name, not the raw text, so text that
        // converts to an empty name is refused even if the field is not blank.
        String name = TotalXML.toFileName(reportDescriptionInput.getText().toString());
        if (warnIfNameEmpty(name)) {
            if (log.isLoggable(Log.DEBUG)) {
                log.debug("Empty filename");
            }
            return;
        }

        if (warnIfFileExists(name)) {
            if (log.isLoggable(Log.DEBUG)) {
                log.debug("File exists");
            }
            return;
        }

        Bundle data = new Bundle();
        data.putString("description", name);

        Layout layout = null;
        String report = null;

        // A checked box with an empty spinner skips its branch, so the Bundle can carry neither
        // "layout" nor "report".
        if (formCheckBox.isChecked() && formSpinner.getSelectedItem() != null) {
            layout = (Layout) formSpinner.getSelectedItem();
            // The selection made in bindViews from preferences or position 0 is not checked there,
            // so this check is what blocks sending a layout that is not enabled.
            if (!FeatureManager.getInstance().isLayoutEnabled(layout)) {
                FeatureManager.getInstance().showLayoutDialog(getActivity(), layout);
                return;
            }
            // The last layout id is saved before the listener is called, so it is stored even when
            // no listener is attached.
            TOTALMobilePreferences.getPreferences().setLastLayout(layout.getId());
        }
        else if (reportCheckBox.isChecked() && reportSpinner.getSelectedItem() != null) {
            report = reportSpinner.getSelectedItem().toString();
            TOTALMobilePreferences.getPreferences().setLastReport(report);
        }

        if (layout != null) {
            data.putSerializable("layout", layout);

        }
        else if (report != null) {
            data.putString("report", report);
        }

        data.putString("street", streetInput.getText().toString());
        data.putString("city", cityInput.getText().toString());
        data.putString("state", stateInput.getText().toString());
        data.putString("zip", zipInput.getText().toString());

        // Reads the field once into a local, so the null check and the call use the same
        // reference.
        FileCreateListener current = this.listener;
        if (current != null) {
            current.onCreateRequested(data);
        }

    }

    /**
     * Returns true after showing the dialog so createFile stops; OK only dismisses it, leaving the
     * user on this screen to edit the description.
     */
    private boolean warnIfFileExists(String name) {
        if (TotalXML.fileExists(name)) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.file_exists_title)
                    .setMessage(R.string.file_exists_new_text)
                    .setPositiveButton(R.string.standard_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();

            return true;
        }

        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        // Any other activity leaves listener null rather than failing with a cast error.
        if (activity instanceof FileCreateListener) {
            this.listener = (FileCreateListener) activity;
        }

        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        // Without this, onCreateOptionsMenu is not called, the create action never appears and
        // createFile cannot be reached.
        setHasOptionsMenu(true);
        super.onCreate(savedInstance);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.smart_start_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindViews finds every view inside this tree, so it must run before the view is returned
        // and before any listener or menu action touches the fields.
        contentView = inflater.inflate(R.layout.smartstart_fragment_content, null);
        bindViews(contentView);

        return contentView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // The create action is the only entry to createFile; other items go to the superclass.
            case R.id.action_create: {
                createFile();
                return true;
            }

            default: {
                return super.onOptionsItemSelected(menuItem);
            }
        }
    }

    @Override
    public void onResume() {
        // getActivity can be null when the fragment is detached, so the title and screen name are
        // set only when it is present.
        Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(R.string.new_file_smart_start);
            Analytics.setCurrentScreen(activity, "SmartStart", SmartStartFragment.class.toString());
        }

        super.onResume();

    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after any edit to street, city, state or zip and overwrites the whole
            // description, so manual edits to it are lost while the box is checked.
            if (sameAsPropertyCheckBox.isChecked()) {
                reportDescriptionInput.setText(buildAddress());
            }
        }
    };

    /**
     * Street is used untrimmed; city, state and zip are trimmed and skipped when empty. Example:
     * "12 Oak St", "Reno", "NV", "89501" gives "12 Oak St, Reno, NV 89501"; with city blank it
     * gives "12 Oak St, NV 89501"; with the include box unchecked only "12 Oak St".
     */
    private String buildAddress() {
        boolean showCityState = includeCityStateCheckBox.isChecked();
        String name = streetInput.getText().toString();
        if (showCityState) {
            String city = cityInput.getText().toString().trim();
            String state = stateInput.getText().toString().trim();
            String zip = zipInput.getText().toString().trim();

            if (!LangUtils.isEmpty(city)) {
                name += ", " + city;
            }

            if (!LangUtils.isEmpty(state)) {
                name += ", " + state;
            }

            if (!LangUtils.isEmpty(zip)) {
                name += " " + zip;
            }
        }
        return name;
    }

    /**
     * Order matters here: each checkbox gets its saved state before its change listener is
     * attached, so restoring state does not write preferences, rewrite the description or toggle
     * the other box.
     */
    private void bindViews(View view) {
        if (view == null) {
            return;
        }

        streetInput = (EditText) view.findViewById(R.id.street_value);
        cityInput = (EditText) view.findViewById(R.id.city_value);
        stateInput = (EditText) view.findViewById(R.id.state_value);
        zipInput = (EditText) view.findViewById(R.id.zip_value);

        sameAsPropertyCheckBox = (CheckBox) view.findViewById(R.id.same_as_property_value);
        includeCityStateCheckBox = (CheckBox) view.findViewById(R.id.include_city_state_value);
        reportDescriptionInput = (EditText) view.findViewById(R.id.report_description_value);
        formSpinner = (Spinner) view.findViewById(R.id.form_value);
        reportSpinner = (Spinner) view.findViewById(R.id.report_value);

        List<Layout> layouts = LayoutManager.getSelectableLayouts();

        final LayoutAdapter adapter = LayoutManager.createAdapter(view.getContext(), layouts);
        formSpinner.setAdapter(adapter);
        // Restores the last layout by id; if no adapter item has that id the loop ends without
        // setting a selection.
        String layoutId = TOTALMobilePreferences.getPreferences().getLastLayout();
        if (!LangUtils.isEmpty(layoutId)) {
            int size = adapter.getCount();
            Layout layout;
            for (int i = 0; i < size; i++) {
                layout = adapter.getItem(i);
                if (layoutId.equals(layout.getId())) {
                    formSpinner.setSelection(i);
                    break;
                }
            }
        } else {
            formSpinner.setSelection(0);
        }

        // Captured once, so every revert goes back to this bind-time position. Example: start at
        // 2, pick 3 (enabled), then pick 6 (disabled): the spinner returns to 2, not 3.
        final int selectedPosition = formSpinner.getSelectedItemPosition();
        // The no-argument Handler uses the current thread's looper; it posts the listener setup
        // and later the 50 ms flag reset.
        final android.os.Handler handler = new android.os.Handler();
        // The listener is attached in a posted runnable, so it is installed after bindViews
        // returns rather than during it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                formSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, final View v, int position, long id) {
                        // Returning here drops the callback caused by the revert below while the
                        // flag is false.
                        if (!suppressFormSelection) {
                            return;
                        }

                        Layout layout = adapter.getItem(position);
                        // An unavailable layout reverts the spinner; the flag ignores the resulting callback
                        if (!FeatureManager.getInstance().isLayoutEnabled(layout)) {
                            FeatureManager.getInstance().showLayoutDialog(getActivity(), layout);
                            suppressFormSelection = false;
                            formSpinner.setSelection(selectedPosition);
                            // After 50 ms the flag is restored so the next user pick is checked
                            // again.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    suppressFormSelection = true;
                                }
                            }, 50);
                            return;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }
        });

        // The report list comes from ReportListing, and the last report is restored by matching
        // its name in the adapter.
        List<String> reportList = ReportListing.listReports(true);
        ArrayAdapter<String> reportAdapter = new ArrayAdapter<>(view.getContext(), android.R.layout.simple_spinner_item, reportList);
        reportAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        reportSpinner.setAdapter(reportAdapter);
        String reportName = TOTALMobilePreferences.getPreferences().getLastReport();

        if (!LangUtils.isEmpty(reportName)) {
            if (reportList != null) {
                    int reportIndex = reportAdapter.getPosition(reportName);
                    reportSpinner.setSelection(reportIndex);
            }
        }

        // Tapping the label toggles the checkbox, which fires its change listener just like
        // tapping the box.
        view.findViewById(R.id.same_as_property_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sameAsPropertyCheckBox.setChecked(!sameAsPropertyCheckBox.isChecked());
            }
        });

        view.findViewById(R.id.include_city_state_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                includeCityStateCheckBox.setChecked(!includeCityStateCheckBox.isChecked());
            }
        });

        sameAsPropertyCheckBox.setChecked(TOTALMobilePreferences.getPreferences().isSameAsAddress());
        sameAsPropertyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The choice is saved on every change; checking it fills the description right
                // away from the current address fields.
                TOTALMobilePreferences.getPreferences().setSameAsAddress(isChecked);
                if (isChecked) {
                    reportDescriptionInput.setText(buildAddress());
                }
            }
        });

        includeCityStateCheckBox.setChecked(TOTALMobilePreferences.getPreferences().isIncludeCityStateZip());

        includeCityStateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Either way the description is rebuilt only while the same-as-property box is
                // checked, using the new include setting.
                TOTALMobilePreferences.getPreferences().setIncludeCityStateZip(isChecked);
                if (isChecked) {
                    if (sameAsPropertyCheckBox.isChecked()) {
                        reportDescriptionInput.setText(buildAddress());
                    }
                } else if (sameAsPropertyCheckBox.isChecked()) {
                    reportDescriptionInput.setText(buildAddress());
                }
            }
        });

        // The one shared watcher serves all four address fields.
        streetInput.addTextChangedListener(textWatcher);
        cityInput.addTextChangedListener(textWatcher);
        stateInput.addTextChangedListener(textWatcher);
        zipInput.addTextChangedListener(textWatcher);
        formCheckBox = (CheckBox) view.findViewById(R.id.checkbox_form);
        reportCheckBox = (CheckBox) view.findViewById(R.id.checkbox_report);

        // The report box starts checked only when layouts exist, the create-from preference is
        // false and the "files.template" feature is enabled; otherwise the form box starts
        // checked.
        boolean selectForm = !layouts.isEmpty() && !TOTALMobilePreferences.getPreferences().isCreateFrom();
        selectForm = FeatureManager.getInstance().isFeatureEnabled("files.template") && selectForm;

        // These initial setChecked calls run before the change listeners below are attached, so
        // they do not uncheck the other box or save create-from.
        if (selectForm) {
            reportCheckBox.setChecked(true);
            reportCheckBox.setClickable(false);
            formSpinner.setEnabled(false);
        }
        else {
            formCheckBox.setChecked(true);
            formCheckBox.setClickable(false);
            reportSpinner.setEnabled(false);
        }

        // Tapping the label area can only check the box, never uncheck it, matching the rule that
        // a choice is left only by checking the other one.
        view.findViewById(R.id.form_labels_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!formCheckBox.isChecked()) {
                    formCheckBox.setChecked(true);
                }
            }
        });

        view.findViewById(R.id.report_labels_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!reportCheckBox.isChecked()) {
                    reportCheckBox.setChecked(true);
                }
            }
        });

        // Checking the form box unchecks the report box, whose own listener then makes itself
        // clickable again and disables its spinner; create-from is saved as true.
        formCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    reportCheckBox.setChecked(false);
                    reportSpinner.setEnabled(false);

                    formCheckBox.setClickable(false);
                    formSpinner.setEnabled(true);
                    TOTALMobilePreferences.getPreferences().setCreateFrom(true);
                }
                else {
                    formCheckBox.setClickable(true);
                    formSpinner.setEnabled(false);
                }
            }
        });

        // With no layouts the report side is disabled and gets no listener, so the form box stays
        // checked and unclickable.
        if (layouts.isEmpty()) {
            reportCheckBox.setEnabled(false);
            reportSpinner.setEnabled(false);
        }
        else {
            reportCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // Unchecking itself before the dialog leaves the form box checked, so the
                        // previous choice stays in effect.
                        if (!FeatureManager.getInstance().isFeatureEnabled("files.template")) {
                            reportCheckBox.setChecked(false);
                            FeatureManager.getInstance().showFeatureDialog(getActivity(), "files.template");
                            return;
                        }

                        formCheckBox.setChecked(false);
                        formSpinner.setEnabled(false);

                        reportCheckBox.setClickable(false);
                        reportSpinner.setEnabled(true);
                        // Create-from is saved as false, which the selectForm rule above reads to
                        // check the report box first next time.
                        TOTALMobilePreferences.getPreferences().setCreateFrom(false);
                    }
                    else {
                        reportCheckBox.setClickable(true);
                        reportSpinner.setEnabled(false);
                    }
                }
            });
        }
    }

    /**
     * Null and zero-length names both show the dialog and return true so createFile stops.
     */
    private boolean warnIfNameEmpty(String name) {
        if (name == null || name.length() == 0) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.file_empty_new_title)
                    .setMessage(R.string.file_empty_new_text)
                    .setPositiveButton(R.string.standard_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();

            return true;
        }

        return false;
    }

    /**
     * The Bundle holds "description", "street", "city", "state" and "zip" as strings, plus either
     * "layout" as a Serializable Layout, "report" as a report name string, or neither.
     */
    public interface FileCreateListener {
        void onCreateRequested(Bundle data);
    }
}
