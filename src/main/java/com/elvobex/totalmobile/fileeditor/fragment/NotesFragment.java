/*
 * Hosts a three-page notes screen inside a ViewAnimator: page 0 is a free-text field note, page 1
 * a drag-sort list of voice recordings, and page 2 a drawing pad driven by FieldNoteDrawHelper.
 * The tab buttons call showTab, which highlights the tab, stores its index in the fragment's
 * state, shows or hides the menu bar and action bar, animates the switch and refreshes the options
 * menu. Voice notes play through one shared MediaPlayer, and the selected note and its row view
 * are kept in fields. A self-reposting Runnable writes that row's progress and time every 50 ms.
 * Text and voice data are read from and written back to the active TotalXML model, with the text
 * saved on pause and on exit animations.
 */
package com.elvobex.totalmobile.fileeditor.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentActivity;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.TotalXML;
import com.elvobex.model.VoiceNote;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.features.FeatureManager;
import com.elvobex.totalmobile.fileeditor.FileEditorActivity;
import com.elvobex.totalmobile.fileeditor.draw.FieldNoteDrawHelper;
import com.elvobex.totalmobile.fileeditor.view.VoiceNoteDragSortItemView;
import com.elvobex.util.DeviceUtils;
import com.elvobex.util.FileUtil;
import com.elvobex.util.LangUtils;
import com.elvobex.util.UIUtils;
import com.elvobex.widget.BundleFragment;
import com.elvobex.widget.SelectableAdapter;
import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

// @formatter:off
public class NotesFragment extends BundleFragment implements MediaPlayer.OnCompletionListener,
                                                             View.OnClickListener {
    public interface TabChangeListener {
        public void onTabChanged(int tabIndex);
    }

    private static final TaggedLogger LOG = TaggedLogger.forTag("NotesFragment");

    /**
     * Inflated layout from onCreateView; every lookup of the text field, tab buttons and
     * empty-list tip goes through it, so those helpers need onCreateView to have run first.
     */
    private View rootView;
    /**
     * Holds the three pages; its displayed child index (0 text, 1 voice, 2 field pad) is what
     * menus, onResume and showTab treat as the current tab.
     */
    private ViewAnimator tabAnimator;
    private DragSortListView voiceList;

    /**
     * Kept in a field so the item click listener can dismiss the popup after applying a size.
     */
    private PopupWindow fontSizePopup;
    /**
     * Drawing helper shared with the host; it is set via setDrawingController or taken from a
     * FileEditorActivity in onAttach, and many callbacks call it directly.
     */
    private FieldNoteDrawHelper drawingController;

    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * fragment; it runs the progress updater and deferred tab switches.
     */
    private Handler handler;
    /**
     * Reads the player position, shows it on the selected row, then reposts itself. It stops on
     * its own once mediaPlayer is null, because the early return skips the repost; stopPlaying and
     * pausePlayback also cancel it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(mediaPlayer == null) {
                return;
            }   
            int currentPosition = mediaPlayer.getCurrentPosition();
            
            // Milliseconds to m:ss, e.g. 75300 ms gives sec 75, then min 1 and sec 15, shown as
            // 1:15; 65000 ms gives 1:05 through the zero-padding branch.
            int sec = currentPosition / 1000;
            int min = sec / 60;
            sec %= 60;
            /* update time and progress */
            if (currentHolder != null) {
                currentHolder.setProgress(currentPosition);
                if (sec < 10) {
                    currentHolder.setTimeText(min + ":0" + sec); //$NON-NLS-1$
                } else {
                    currentHolder.setTimeText(min + ":" + sec); //$NON-NLS-1$
                }
            }

            /* Post the next update in 50 ms */
            handler.postAtTime(this, SystemClock.uptimeMillis() + 50);    
        }  
    };

    /**
     * Single player for all voice notes; non-null means a note is loaded, either playing or
     * paused, so startPlaying resumes it rather than opening another file.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * Row view of the selected note; the updater and startPlaying write progress into it, and it
     * is cleared together with selectedNote.
     */
    private NoteItemView currentHolder;
    /**
     * Compared by identity with each row's tag to decide which row gets active controls and a
     * non-zero progress bar.
     */
    private VoiceNote selectedNote = null;
    /**
     * When true, every row is bound in delete state and name taps open the rename dialog instead
     * of starting playback.
     */
    private boolean editMode = false;

    public NotesFragment() {
        handler = new Handler();
    }

    public void setDrawingController(FieldNoteDrawHelper drawingController) {
        this.drawingController = drawingController;
    }

    /**
     * Focuses the text field only while the text page is shown, so a restored voice or pad tab
     * does not take focus.
     */
    private void focusTextNote() {
        if(tabAnimator != null && tabAnimator.getDisplayedChild() == 0) {
            rootView.findViewById(R.id.fieldnote_text).requestFocus();
        }
    }

    /**
     * Hides every item, including ones the drawing helper set up, then shows only what the current
     * tab needs: font size on tab 0, and edit/done on tab 1 when the voice list has at least one
     * note. Tab 2 leaves everything hidden here; onPrepareOptionsMenu then calls
     * showOnlyDrawingItems.
     */
    private void updateOptionsMenu(int currentTab, Menu menu) {
        MenuItem editItem = menu.findItem(R.id.action_edit_done);
        MenuItem fontsizeItem = menu.findItem(R.id.action_fontsize);

        // hide all the items by default
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item != null) {
                item.setVisible(false);
            }
        }

        if (currentTab == 0) {
            fontsizeItem.setVisible(true);
        } else if (currentTab == 1) {
            boolean hasElements = currentTab == 1 && getVoiceAdapter() != null
                    && getVoiceAdapter().getCount() > 0;

            editItem.setVisible(hasElements);

            if (hasElements) {
                // One item toggles edit mode, so its icon and title show the action the next tap
                // performs: done while editing, edit otherwise.
                if (editMode) {
                    editItem.setIcon(R.drawable.ic_actionbar_done);
                    editItem.setTitle(R.string.ab_notes_tooltip_done);
                } else {
                    editItem.setIcon(R.drawable.ic_toolbar_edit);
                    editItem.setTitle(R.string.ab_notes_tooltip_edit);
                }
            }
        }
    }

    /**
     * Colors the chosen tab button white on light blue and the other two blue on translucent
     * white; negative indexes and calls made before the views exist are ignored.
     */
    private void highlightTab(int index) {
        if (rootView == null || tabAnimator == null) {
            return;
        }
        if (index < 0) {
            return;
        }

        TextView text = (TextView) rootView.findViewById(R.id.text_tab_button);
        TextView voice = (TextView) rootView.findViewById(R.id.voice_tab_button);
        TextView fieldPad = (TextView) rootView.findViewById(R.id.fieldpad_tab_button);

        int blueMediumColor = getResources().getColor(R.color.app_logo_light);
        int blueLightColor = getResources().getColor(R.color.app_logo_light_trans);
        int whiteTransparent = getResources().getColor(R.color.app_white_bg_trans);

        if (index == 0) {
            text.setTextColor(Color.WHITE);
            text.setBackgroundColor(blueLightColor);
            voice.setTextColor(blueMediumColor);
            voice.setBackgroundColor(whiteTransparent);
            fieldPad.setTextColor(blueMediumColor);
            fieldPad.setBackgroundColor(whiteTransparent);

            // Text and voice tabs unlock orientation; the pad branch below leaves it alone, since
            // openFieldPad and onResume lock it.
            drawingController.lockOrientation(false);

        } else if (index == 1) {
            text.setTextColor(blueMediumColor);
            text.setBackgroundColor(whiteTransparent);
            voice.setTextColor(Color.WHITE);
            voice.setBackgroundColor(blueLightColor);
            fieldPad.setTextColor(blueMediumColor);
            fieldPad.setBackgroundColor(whiteTransparent);

            drawingController.lockOrientation(false);

        } else if (index == 2) {
            text.setTextColor(blueMediumColor);
            text.setBackgroundColor(whiteTransparent);
            voice.setTextColor(blueMediumColor);
            voice.setBackgroundColor(whiteTransparent);
            fieldPad.setTextColor(Color.WHITE);
            fieldPad.setBackgroundColor(blueLightColor);
        }
    }

    /**
     * Does nothing when the host has no action bar; tab 2 hides it on normal screens, and onPause
     * and onResume show it again.
     */
    private void setActionBarVisible(boolean visible) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (visible)
                actionBar.show();
            else
                actionBar.hide();
        }
    }

    /**
     * Switches the bar from a custom view to the plain title; stopLoading passes null to clear it.
     */
    private void setActionBarTitle(String title) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(title);
        }
    }

    /**
     * Makes the tab button strip half the screen width in pixels, e.g. 1080 px gives 540 px;
     * skipped until the fragment's view exists.
     */
    private void adjustTabButtonWidth() {
        if (getView() == null) {
            return;
        }
        LinearLayout parent = (LinearLayout) rootView.findViewById(R.id.text_voice_buttons);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) parent.getLayoutParams();
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // half the screen width
        lp.width = metrics.widthPixels / 2;
        parent.setLayoutParams(lp);
        getView().requestLayout();
    }

    /**
     * Locks orientation first, then posts the switch to tab 2 so that showTab runs on a later pass
     * of the message loop rather than inside the click handler.
     */
    private void openFieldPad() {
        drawingController.lockOrientation(true);

        Handler mHandler = new Handler();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                showTab(2, true);
            }
        });
    }

    /**
     * Builds a new three-entry list popup on each call; it needs an attached activity and its
     * inflater, and does nothing without them.
     */
    private void showFontSizeMenu() {

        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }

        View listContent = inflater.inflate(R.layout.dropdown_menu_simple, null);
        ListView list = (ListView) listContent.findViewById(R.id.list);
        String[] items = new String[] {
            getString(R.string.ab_textnote_fontsize_small),
            getString(R.string.ab_textnote_fontsize_medium),
            getString(R.string.ab_textnote_fontsize_large)
        };

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                                                                R.layout.dropdown_menu_listitem_simple,
                                                                R.id.text, items);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                // Positions 0, 1 and 2 set the text size in raw pixels from the small, medium and
                // large dimensions and store the choice in preferences, which onCreateView reads
                // back to restore it.
                if (position == 0) {
                    ((EditText)rootView.findViewById(R.id.fieldnote_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                                                                       getContext().getResources()
                                                                                                    .getDimension(R.dimen.textnote_fontsize_small));
                    TOTALMobilePreferences.getPreferences().setTextNoteFontSize(TOTALMobilePreferences.TextNoteFontSize.FONTSIZE_SMALL);

                } else if (position == 1) {                    
                    ((EditText)rootView.findViewById(R.id.fieldnote_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                                                                       getContext().getResources()
                                                                                                    .getDimension(R.dimen.textnote_fontsize_medium));
                    TOTALMobilePreferences.getPreferences().setTextNoteFontSize(TOTALMobilePreferences.TextNoteFontSize.FONTSIZE_MEDIUM);

                } else if (position == 2) {
                    ((EditText)rootView.findViewById(R.id.fieldnote_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                                                                       getContext().getResources()
                                                                                                    .getDimension(R.dimen.textnote_fontsize_large));
                    TOTALMobilePreferences.getPreferences().setTextNoteFontSize(TOTALMobilePreferences.TextNoteFontSize.FONTSIZE_LARGE);
                }

                if (fontSizePopup != null) {
                    fontSizePopup.dismiss();
                }

            }
        });

        // Width is half the window's decor view width. The popup is not focusable, so the text
        // field keeps focus, and the soft input mode keeps the keyboard hidden while it shows.
        fontSizePopup = new PopupWindow(activity);
        fontSizePopup.setContentView(listContent);

        int w = activity.getWindow().getDecorView().getWidth();
        fontSizePopup.setWidth(w / 2);
        fontSizePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        fontSizePopup.setTouchable(true);
        fontSizePopup.setClippingEnabled(true);
        fontSizePopup.setFocusable(false);
        fontSizePopup.setOutsideTouchable(true);
        fontSizePopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        fontSizePopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_bg));

        // Display in the top right corner, just below the action bar
        int actionBar = UIUtils.getActionBarHeight(activity);
        int statusBar = UIUtils.getStatusBarHeight(activity);
        // Top offset is the action bar height plus the status bar height, e.g. 56 + 24 gives 80
        // px, so with TOP|RIGHT gravity the popup sits just under the bar at the right edge.
        int y = actionBar + statusBar;

        fontSizePopup.showAtLocation(listContent, Gravity.TOP | Gravity.RIGHT, 0, y);
    }

    /**
     * Acts only on normal-size screens and only when the activity has a menubar_frame view; GONE
     * also removes the frame from layout.
     */
    private void setMenuBarVisible(boolean visible) {
        Activity activity = getActivity();
        if(!DeviceUtils.isNormalScreen(activity)) {
            return;
        }

        if(activity != null) {
            View menuBarFrame = activity.findViewById(R.id.menubar_frame);
            if(menuBarFrame == null) {
                return;
            }
            if(visible) {
                menuBarFrame.setVisibility(View.VISIBLE);
            } else {
                menuBarFrame.setVisibility(View.GONE);
            }
        }
    }

    /* Show the particular tab */
    public void showTab(final int tab, boolean animate) {

        // Asking for the tab already shown does nothing, so onResume's posted call does not replay
        // the switch.
        final int curTab = tabAnimator.getDisplayedChild();
        if (curTab == tab) {
            return;
        }

        highlightTab(tab);

        // Stored so onResume can return to this tab after the fragment is paused or recreated.
        state.putInt(STATE_TAB_NUMBER, tab);

        // The pad page hides the menu bar and, on normal screens, the action bar; any other tab
        // shows both again.
        if (tab == 2) {
            setMenuBarVisible(false);

            if (DeviceUtils.isNormalScreen(getActivity())) {
                // Hides the ActionBar
                setActionBarVisible(false);
            }
        } else {
            setMenuBarVisible(true);
            setActionBarVisible(true);
        }

        Animation in = null;
        Animation out = null;

        // Direction follows tab order: moving right (0 to 1 or 2, 1 to 2) slides in from the
        // right, and moving left (1 to 0, 2 to 0 or 1) slides in from the left.
        if (animate) {

            if (curTab == 0) {
                in = AnimationUtils.loadAnimation(getActivity(), R.anim.right_in);
                out = AnimationUtils.loadAnimation(getActivity(), R.anim.left_out);
            } else if (curTab == 1) {

                if (tab == 0) {
                    in = AnimationUtils.loadAnimation(getActivity(), R.anim.left_in);
                    out = AnimationUtils.loadAnimation(getActivity(), R.anim.right_out);
                } else if (tab == 2) {
                    in = AnimationUtils.loadAnimation(getActivity(), R.anim.right_in);
                    out = AnimationUtils.loadAnimation(getActivity(), R.anim.left_out);
                }
            } else if (curTab == 2) {
                in = AnimationUtils.loadAnimation(getActivity(), R.anim.left_in);
                out = AnimationUtils.loadAnimation(getActivity(), R.anim.right_out);
            }

            if (in != null) {
                in.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // When animated, the pad page reloads only after it has slid in; the
                        // non-animated branch reloads it at once.
                        if (tab == 2) {
                            drawingController.reloadPage();
                        }

                        invalidateOptions();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }

            tabAnimator.setInAnimation(in);
            tabAnimator.setOutAnimation(out);

        } else {
            if (tab == 2) {
                drawingController.reloadPage();
            }
        }

        if (tab > 0) {
            invalidateOptions();
        }

        // invalidateOptions runs again after the switch and, when animated, once more at the end of the
        // animation, so the menu matches the tab that ends up shown.
        tabAnimator.setDisplayedChild(tab);

        invalidateOptions();
    }

    /**
     * Shown by the rename dialog when the trimmed name is empty; the note keeps its old
     * description and file.
     */
    private void showEmptyNameError() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.voicenote_rename_empty_title));
        builder.setMessage(getString(R.string.voicenote_rename_empty_text));
        builder.setNeutralButton("OK", null);
        builder.create().show();
    }

    /**
     * A non-null player counts as paused, so it is resumed and fileName is only logged. Otherwise
     * a new player is prepared synchronously. The row's bar maximum and time text are set to the
     * full length, the updater is started, and then playback begins.
     */
    private void startPlaying(String fileName) {

        if (mediaPlayer != null) {
            if(LOG.isLoggable(Log.DEBUG))
                LOG.debug("startPlaying: resume: " + fileName); //$NON-NLS-1$
            mediaPlayer.start();
            // Removing before posting keeps a single updater chain, so repeated calls do not
            // double the update rate.
            handler.removeCallbacks(progressUpdater);
            handler.postDelayed(progressUpdater, 50);
        } else {
            if(LOG.isLoggable(Log.DEBUG))
                LOG.debug("startPlaying: start: " + fileName); //$NON-NLS-1$

            mediaPlayer = new MediaPlayer();
            try {      

                mediaPlayer.setOnCompletionListener(this);

                mediaPlayer.setDataSource(fileName);
                mediaPlayer.prepare();
                // Full length is shown before play starts, e.g. 185000 ms reads 3:05; the updater
                // then overwrites it with the current position.
                int length = mediaPlayer.getDuration();

                int sec = length / 1000;
                int min = sec / 60;
                sec %= 60;
                /* update time and progress */
                if (currentHolder != null) {
                    currentHolder.setMaxDuration(length);
                    currentHolder.setProgress(0);
                    if (sec < 10) {
                        currentHolder.setTimeText(min + ":0" + sec); //$NON-NLS-1$
                    } else {
                        currentHolder.setTimeText(min + ":" + sec); //$NON-NLS-1$
                    }
                }              

                /* update and post handler function */
                handler.removeCallbacks(progressUpdater);
                handler.postDelayed(progressUpdater, 50);

                mediaPlayer.start();

            } catch (IOException e) {
                LOG.errorWithThrowable("startPlaying", "Start Play", e);
                Toast.makeText(getActivity(), "Unable to play file: " + fileName, Toast.LENGTH_SHORT).show();
                mediaPlayer = null;
            }
        }
    }

    /**
     * Used before a selection change, when entering edit mode and when the view is destroyed.
     */
    private void stopPlaybackIfActive() {
        if (mediaPlayer != null) {
            stopPlaying();
        }
    }

    /**
     * Cancels the updater first so no further position updates run, then releases the player and
     * clears the selection through resetPlayback.
     */
    private void stopPlaying() {
        handler.removeCallbacks(progressUpdater);
        if (mediaPlayer != null) {
            if(LOG.isLoggable(Log.DEBUG))
                LOG.debug("stopPlaying"); //$NON-NLS-1$
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            resetPlayback();
        }
    }

    /*
     * Get the recording date from the filename if not found get it
     * from the file system
     */

    private Date getRecordingDate(File file) {
        String fileName = FileUtil.removeExtension(file.getName());
        String[] parts = fileName.split("-"); //$NON-NLS-1$

        if (parts.length != 7) {
            /* Default to the file system date */
            return new Date(file.lastModified());
        }

        try {
            Calendar c = Calendar.getInstance();
            c.set(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]) - 1,
                    Integer.parseInt(parts[3]), Integer.parseInt(parts[4]),
                    Integer.parseInt(parts[5]), Integer.parseInt(parts[6]));
            return c.getTime();
        } catch (Throwable t) {
            return new Date(file.lastModified());
        }
    }

    /**
     * Removes the note from the model, flushes the model so the removal persists, then rebuilds
     * the list from it; null is ignored.
     */
    private void deleteNote(VoiceNote note) {
        if(note == null) {
            return;
        }
        TotalXML.getActiveInstance().getVoiceNotes().deleteVoiceNote(note);
        TotalXML.getActiveInstance().flush();
        refreshVoiceList();
    }

    /**
     * Pre-fills the current description, or a default string when it is empty, with the cursor at
     * the end. OK with a non-blank name sets the description, renames the file and rebuilds the
     * list; Cancel changes nothing.
     */
    private void showRenameDialog(final VoiceNote note) {
        FragmentActivity activity = getActivity();
        if(note == null || activity == null) {
            return;
        }
        String prompt = note.getDescription();
        if(LangUtils.isEmpty(prompt)) {
            prompt = getString(R.string.voicenote_default_description);
        }

        final EditText input = new EditText(activity);
        input.setText(prompt);
        input.setSelection(prompt.length());
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
        input.setText(prompt);
        input.setSelection(prompt.length());

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.voicenote_rename_title));
        builder.setView(input);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String name = input.getText().toString().trim();
                if(LangUtils.isEmpty(name)) {
                    showEmptyNameError();
                } else {
                    note.setDescription(name);
                    renameFile(note);
                    refreshVoiceList();
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.create().show();
    }

    /**
     * Calls with the current value return at once. Entering needs at least one voice note and
     * stops any playback; leaving clears the selection. In both cases the adapter selection is
     * reset to -1 and every row rebinds with the new delete state.
     */
    private void setEditMode(boolean editMode) {
        if(this.editMode == editMode) {
            return;
        }

        if(editMode) {
            /* Can't edit if nothing to edit */
            if(getVoiceAdapter().getCount() < 1) {
                return;
            }

            stopPlaybackIfActive();

            /* Enter edit mode */
        } else {
            /* Leave edit mode */
            selectedNote = null;
            currentHolder = null;
        }

        this.editMode = editMode;
        getVoiceAdapter().setSelectedPosition(-1);
        getVoiceAdapter().notifyDataSetChanged();
    }

    /**
     * Null until setupViews has found the list; the cast holds because refreshVoiceList installs
     * only NoteListAdapter instances.
     */
    private NoteListAdapter getVoiceAdapter() {
        if(voiceList == null) {
            return null;
        }
        return (NoteListAdapter) voiceList.getInputAdapter();
    }

    /**
     * Finds the animator and list, and routes all three tab buttons to onClick.
     */
    private void setupViews(View contentView) {
        tabAnimator = (ViewAnimator) contentView.findViewById(R.id.view_animator);
        voiceList = (DragSortListView) contentView.findViewById(R.id.voicenotes_list);

        contentView.findViewById(R.id.text_tab_button).setOnClickListener(this);
        contentView.findViewById(R.id.voice_tab_button).setOnClickListener(this);
        contentView.findViewById(R.id.fieldpad_tab_button).setOnClickListener(this);

        Activity activity = getActivity();
        if(activity != null) {
            Resources res = activity.getResources();
            int buttonPaneHeight = res.getDimensionPixelSize(R.dimen.notes_buttons_container_height);
            int margin = res.getDimensionPixelSize(R.dimen.davinci_group_margin);

            /* Move the edit view above the buttons */
            View fieldNoteText = contentView.findViewById(R.id.fieldnote_text);
            // The bottom margin clears the button pane plus one margin above and one below, e.g. a
            // 48 px pane and 8 px margin give 64 px; the voice list container gets the same value.
            FrameLayout.LayoutParams fieldNoteTextLp = (FrameLayout.LayoutParams) fieldNoteText.getLayoutParams();
            if(fieldNoteTextLp != null) {
                fieldNoteTextLp.bottomMargin = buttonPaneHeight + (2 * margin);
                fieldNoteText.setLayoutParams(fieldNoteTextLp);
                fieldNoteText.requestLayout();
            }

            /* Move the voice list view above the buttons */
            View listContainer = contentView.findViewById(R.id.voicenotes_list_container);
            FrameLayout.LayoutParams listContainterLp = (FrameLayout.LayoutParams) listContainer.getLayoutParams();
            if(listContainterLp != null) {
                listContainterLp.bottomMargin = buttonPaneHeight + (2 * margin);
                listContainer.setLayoutParams(listContainterLp);
                listContainer.requestLayout();
            }
        }
    }

    /**
     * False when there is no player, and also while one is paused.
     */
    private boolean isPlaying() {
        if (mediaPlayer != null) {
            return mediaPlayer.isPlaying();
        }
        return false;
    }

    /**
     * Pauses only when actually playing and keeps the player for resume; it always rebinds the
     * list so the selected row shows the current play state.
     */
    private void pausePlayback() {
        if (isPlaying()) {
            if(LOG.isLoggable(Log.DEBUG))
                LOG.debug("pause"); //$NON-NLS-1$
            mediaPlayer.pause();
            handler.removeCallbacks(progressUpdater);
        }
        if(getVoiceAdapter() != null) {
            getVoiceAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Does nothing without a selection, e.g. after resetPlayback has cleared it.
     */
    private void startPlayingSelected() {
        if (selectedNote != null) {
            startPlaying(selectedNote.getFilePath());
        }
    }

    /**
     * Builds a fresh adapter over the model's current voice notes on each call. When there are
     * none, the list is swapped for the empty tip. The menu is then refreshed, since the edit
     * item's visibility depends on the count.
     */
    private void refreshVoiceList() {
        List<VoiceNote> notes = TotalXML.getActiveInstance().getVoiceNotes().getVoiceNotes();
        NoteListAdapter adp = new NoteListAdapter(getActivity(), notes);
        voiceList.setAdapter(adp);

        View noItemsTip = rootView.findViewById(R.id.no_items_tip);
        if (notes.size() < 1) {
            voiceList.setVisibility(View.GONE);
            noItemsTip.setVisibility(View.VISIBLE);
        } else {
            voiceList.setVisibility(View.VISIBLE);
            noItemsTip.setVisibility(View.GONE);
        }

        invalidateOptions();
    }

    /**
     * Trims the stored text and, when anything remains, appends CRLF, so refreshViews, which puts
     * the cursor at the end, leaves it on a new line; null passes through.
     */
    private String getFieldNoteText() {
        String data = TotalXML.getActiveInstance().getFieldNotes().readText();
        if (data != null) {
            data = data.trim();
            if (data.length() > 0) {
                data += "\r\n"; //$NON-NLS-1$
            }
        }

        return data;
    }

    /**
     * Rebuilds the file name from the description plus the timestamp parts of the current name,
     * and turns hyphens in the description into underscores so the new name still splits into
     * seven parts. E.g. the name a-1-2-3-4-5-6 and description My-Note give My_Note, then a
     * sanitized, lowercased name ending in -1-2-3-4-5-6. Nothing changes when the parent path is
     * empty or a non-empty name lacks seven parts.
     */
    private void renameFile(VoiceNote note) {
        String basePath = FileUtil.getParentPath(note.getFilePath());
        String encryptedTail = note.getFilename();

        if (LangUtils.isEmpty(basePath)) {
            return;
        }

        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }

        String description = note.getDescription();

        if (LangUtils.isEmpty(description)) {
            description = ""; //$NON-NLS-1$
        }

        description = description.replaceAll("-", "_"); //$NON-NLS-1$ //$NON-NLS-2$

        String dateTail = "-"; //$NON-NLS-1$

        if (!LangUtils.isEmpty(encryptedTail)) {
            String[] parts = encryptedTail.split("-"); //$NON-NLS-1$
            if (parts.length != 7) {
                return;
            }

            for (int i = 1; i < parts.length; i++) {
                dateTail += parts[i];
                if (i != parts.length - 1) {
                    dateTail += "-"; //$NON-NLS-1$
                }
            }
        }

        String newName = (FileUtil.sanitizeFileName(description) + dateTail).toLowerCase();

        // The model is updated and flushed only when the file rename succeeds; the old name is
        // passed along with the updated note.
        if (FileUtil.renameFile(note.getFilePath(), basePath + newName)) {
            note.setFilename(newName);
            TotalXML.getActiveInstance().getVoiceNotes().updateVoiceNote(note, encryptedTail);
            TotalXML.getActiveInstance().flush();
        }
    }

    /**
     * Keeps the row in a local so both fields can be cleared first; the row then shows 0:00 and a
     * zero bar, and refreshes with nothing selected.
     */
    private void resetPlayback() {

        NoteItemView holder = currentHolder;      
        selectedNote = null;
        currentHolder = null;
        if (holder != null) {
            holder.setProgress(0);
            holder.setTimeText("0:00"); //$NON-NLS-1$
            holder.resetView();
        }
    }

    /**
     * Writes the text into the model; any exception is logged and otherwise ignored.
     */
    private void saveFieldNote(Editable text) {
        try {
            TotalXML.getActiveInstance().getFieldNotes().saveText(text.toString());
        } catch (Exception e) {
            LOG.error("saveFieldNotes: exception=" + e.getMessage());
        }
    }

    /**
     * One row of the voice list, reused by NoteListAdapter. Each bind stores the row's VoiceNote
     * as its view tag, and the click handlers read it back from there.
     */
    private class NoteItemView extends VoiceNoteDragSortItemView {

        public NoteItemView(Context context, LayoutInflater inflater,
                SelectableAdapter adapter, boolean inView) {
            super(context, inflater, adapter, inView);
        }

        @Override
        public void setDeleteState(int item, boolean showDelete) {
            super.setDeleteState(item, showDelete);

            final VoiceNote note = (VoiceNote) getVoiceAdapter().getItem(item);
            setTag(note);
            SimpleDateFormat sdf = new SimpleDateFormat("h:mm:ss a", Locale.US); //$NON-NLS-1$
            SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy", Locale.US); //$NON-NLS-1$
            File file = new File(note.getFilePath());
            Date date = getRecordingDate(file);

            String title = note.getDescription();
            String timeString = sdf.format(date);
            String dateString = df.format(date);

            setText(title);

            TextView itemDate = (TextView) findViewById(R.id.item_date);
            if (itemDate != null) {
                itemDate.setText(dateString);
            }
            TextView itemTime = (TextView) findViewById(R.id.item_time);
            if (itemTime != null) {
                itemTime.setText(timeString);
            }

            // Identity match, so a note object that is equal but not the same instance does not
            // count as selected.
            boolean selected = selectedNote != null && selectedNote == note;

            if (showDelete) {
                // show buttons for all
                setControlsState(false, true);
            } else {
                if (selected) {
                    boolean playing = isPlaying();
                    setControlsState(true, playing ? false : true);
                } else {
                    setControlsState(false, true);
                }
            }
        }

        @Override
        protected void onConfirmDeleteClick(View v) {
            super.onConfirmDeleteClick(v);
            final VoiceNote note = (VoiceNote) getTag();
            deleteNote(note);

            if (getVoiceAdapter() != null && getVoiceAdapter().getCount() < 1) {
                setEditMode(false);
            }

        }

        @Override
        protected void onNameClick(View v) {
            boolean hasItem = currentHolder != null;
            if (hasItem && currentHolder == this) {
                if (!editMode) {
                    return;
                }

            }

            if (!FeatureManager.getInstance().isFeatureEnabled("notes.voice")) {
                FeatureManager.getInstance().showFeatureDialog(getActivity(),
                                                               "notes.voice");
                return;
            }

            super.onNameClick(v);

            if (currentHolder != this) {
                // new selection started
                // stop playback if active
                stopPlaybackIfActive();
            }

            selectedNote = (VoiceNote) this.getTag();
            currentHolder = this;

            setControlsState(true, false);

            if (editMode) {
                VoiceNote note = (VoiceNote) this.getTag();

                if (note == null && getVoiceAdapter() != null) {
                    // Fall back to the adapter if the item has no tag
                    int itemNum = getItemNumber();
                    note = (VoiceNote) getVoiceAdapter().getItem(itemNum);
                }

                showRenameDialog(note);
            } else {
                startPlayingSelected();
            }

            refreshAdapter();
        }

        @Override
        protected void onPlayPauseClick(View v) {
            if (isPlaying()) {
                setControlsState(true, true);
                pausePlayback();
            } else {
                setControlsState(true, false);
                startPlayingSelected();
            }
        }

        @Override
        protected void onStopClick(View v) {
            stopPlaybackIfActive();
            setProgress(0);
            setControlsState(true, true);
            refreshAdapter();
        }

        void resetView() {
            setControlsState(true, true);
            refreshAdapter();
        }

        /**
         * Takes the duration in milliseconds, so setProgress can take player positions directly.
         */
        void setMaxDuration(int maxValue) {
            ProgressBar pb = (ProgressBar) findViewById(R.id.progress_bar);
            pb.setMax(maxValue);
        }

        /**
         * Only the selected note's row shows the value and others show 0, so a reused row never
         * keeps another note's progress.
         */
        void setProgress(int value) {
            ProgressBar pb = (ProgressBar) findViewById(R.id.progress_bar);
            if (this.getTag() == selectedNote) {
                pb.setProgress(value);
            } else {
                pb.setProgress(0);
            }
        }

        /**
         * In two-pane layouts the time label is hidden rather than updated.
         */
        void setTimeText(String text) {
            final TextView tvTime = (TextView) findViewById(R.id.item_text_time);
            if (drawingController.isTwoPane()) {
                tvTime.setVisibility(View.GONE);
            } else {
                tvTime.setText(text);
            }
        }

    }

    /** Standard UI Event Handlers */

    /* Handle Tab Button Clicks */
    @Override
    public void onClick(View v) {
        // The pad tab is gated by the drawing feature; without it a feature dialog is shown and
        // the tab stays as it is.
        int id = v.getId();

        if (id == R.id.text_tab_button) {
            showTab(0, true);

        } else if (id == R.id.voice_tab_button) {
            showTab(1, true);

        } else if (id == R.id.fieldpad_tab_button) {
            if (!FeatureManager.getInstance().isFeatureEnabled("drawing")) {
                FeatureManager.getInstance().showFeatureDialog(getActivity(),
                                                               "drawing");
                return;
            }
            openFieldPad();

        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            resetPlayback();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean needsMenuReset = false;

        int itemId = item.getItemId();
        if (itemId == R.id.action_edit_done) {

            if (!FeatureManager.getInstance().isFeatureEnabled("notes.voice")) {
                FeatureManager.getInstance().showFeatureDialog(getActivity(),
                                                               "notes.voice");
                return true;
            }

            setEditMode(!editMode);
            invalidateOptions();
            needsMenuReset = true;

        } else if (itemId == R.id.action_fontsize) {
            showFontSizeMenu();

        }

        if (drawingController.handleMenuItem(item)) {
            invalidateOptions();
        }

        if (needsMenuReset) {
            invalidateOptions();

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void stopLoading() {
        setActionBarTitle(null);
    }

    /**
     * Bits select what to reload: STATE_TEXT reloads the text field from the model with the cursor
     * at the end, STATE_VOICE rebuilds the list, and 3 does both.
     */
    public void refreshViews(int bits) {

        if ((bits & STATE_TEXT) == STATE_TEXT) {
            EditText etData = (EditText) rootView.findViewById(R.id.fieldnote_text);
            String data = getFieldNoteText();
            etData.setText(data);
            if (data != null && data.length() > 0) {
                etData.setSelection(data.length());
            }
        }

        if ((bits & STATE_VOICE) == STATE_VOICE) {
            refreshVoiceList();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if(LOG.isLoggable(Log.DEBUG))
            LOG.debug("onPrepareOptionsMenu"); //$NON-NLS-1$

        drawingController.updateMenuState(menu);

        if (tabAnimator != null) {
            int tab = tabAnimator.getDisplayedChild();
            updateOptionsMenu(tab, menu);
            if (tab == 2) {
                drawingController.showOnlyDrawingItems(menu);
            }
        }
    }

    /** Lifecycle Callbacks */

    @Override
    public void onAttach(Activity activity) {
        if(LOG.isLoggable(Log.DEBUG))
            LOG.debug("onAttach"); //$NON-NLS-1$

        if (drawingController == null) {
            if (activity instanceof FileEditorActivity) {
                drawingController = ((FileEditorActivity) activity).getDrawData();
            }
        }

        drawingController.attachActivity(activity);
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        TotalXML.restoreInstanceState(icicle);

        if(LOG.isLoggable(Log.DEBUG))
            LOG.debug("onCreate"); //$NON-NLS-1$

        drawingController.restoreState(icicle);

        // Inform the Fragment Manager that it's Action Bar Menu should be
        // merged with the Activity's Items
        setHasOptionsMenu(true);
    }

    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {

        if(LOG.isLoggable(Log.DEBUG))
            LOG.debug("onCreateAnimation: enter=" + enter);

        if (!enter) {
            saveFieldNoteText();
        }

        Animation a = super.onCreateAnimation(transit, enter, nextAnim);

        if (a == null && nextAnim != 0) {
            a = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        }

        if (a != null) {
            a.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    onAnimationDone(enter, false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        } else {
            onAnimationDone(enter, true);
        }

        return a;
    }

    private void onAnimationDone(boolean enter, boolean immediate) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if(LOG.isLoggable(Log.DEBUG))
            LOG.debug("onCreateOptionsMenu"); //$NON-NLS-1$
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.note_menu, menu);
        drawingController.setupPenOptionsMenu(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(LOG.isLoggable(Log.DEBUG))
            LOG.debug("onCreateView"); //$NON-NLS-1$

        View v = inflater.inflate(R.layout.note_fragment_content, null);
        rootView = v;

        setupViews(v);

        drawingController.attachView(v);

        setHasOptionsMenu(true);

        EditText etData = (EditText) rootView.findViewById(R.id.fieldnote_text);

        TOTALMobilePreferences.TextNoteFontSize fontSize = TOTALMobilePreferences.getPreferences().getTextNoteFontSize();

        if (fontSize == TOTALMobilePreferences.TextNoteFontSize.FONTSIZE_SMALL) {
            etData.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                               getContext().getResources().getDimension(R.dimen.textnote_fontsize_small));
        } else if (fontSize == TOTALMobilePreferences.TextNoteFontSize.FONTSIZE_LARGE) {
            etData.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                               getContext().getResources().getDimension(R.dimen.textnote_fontsize_large));
        } else {
            etData.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                               getContext().getResources().getDimension(R.dimen.textnote_fontsize_medium));
        }

        return v;
    }

    @Override
    public void onPause() {
        if(LOG.isLoggable(Log.DEBUG))
            LOG.debug("onPause"); //$NON-NLS-1$

        setActionBarVisible(true);

        // pause player
        pausePlayback();

        saveFieldNoteText();
        drawingController.lockOrientation(false);
        drawingController.savePenPreferences();

        super.onPause();
    }

    @Override
    public void onResume() {
        ActionBar actionBar = getActionBar();
        if(actionBar != null && !actionBar.isShowing()) {
            actionBar.show();
        }

        if (tabAnimator != null && tabAnimator.getDisplayedChild() == 2) {
            if (DeviceUtils.isNormalScreen(getActivity())) {
                // Hides the ActionBar
                setActionBarVisible(false);
            }
        }

        // Set the Action Bar Title
        String title = "Notes";
        setActionBarTitle(title);

        // Change the width of the tab buttons depending on the screen size
        adjustTabButtonWidth();

        // Refresh note UI and list
        refreshViews(STATE_TEXT | STATE_VOICE);

        final int tab = state.getInt(STATE_TAB_NUMBER);
        if (tab == 2) {
            drawingController.lockOrientation(true);
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (tab > 0) {
                    showTab(tab, false);
                } else {
                    focusTextNote();
                }

            }
        });

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        if(LOG.isLoggable(Log.DEBUG))
            LOG.debug("onSaveInstanceState"); //$NON-NLS-1$
        drawingController.saveState(state);
        TotalXML.saveInstanceState(state);
        super.onSaveInstanceState(state);
    }

    @Override
    public void onStart() {
        if(LOG.isLoggable(Log.DEBUG))
            LOG.debug("onStart"); //$NON-NLS-1$

        super.onStart();
    }

    @Override
    public void onStop() {
        if(LOG.isLoggable(Log.DEBUG))
            LOG.debug("onStop"); //$NON-NLS-1$

        drawingController.hideLoading();

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        stopPlaybackIfActive();
        super.onDestroyView();
    }

    /**
     * Saves the field note text to the TotalXML model.
     */
    public void saveFieldNoteText() {
        EditText etData = (EditText) rootView.findViewById(R.id.fieldnote_text);
        saveFieldNote(etData.getText());
    }

    /**
     * Key under which showTab stores the current tab and onResume reads it back.
     */
    public static final String STATE_TAB_NUMBER = "NOTES_FRAGMENT_TAB_NUM";

    /**
     * Bit flags for refreshViews; they can be combined with |.
     */
    private static final int STATE_TEXT = 0x01;
    private static final int STATE_VOICE = 0x2;

    @Override
    public String getScreenName() {
        return "Notes";
    }

    @Override
    public String getScreenTitle() {
        return "Notes";
    }

    @Override
    public boolean isDataLoaded() {
        return false;
    }

    private class NoteListAdapter extends SelectableAdapter {

        private Context context;
        private List<VoiceNote> notes = new ArrayList<VoiceNote>();
        private LayoutInflater inflater;

        @Override
        public int getCount() {
            return notes.size();
        }

        @Override
        public Object getItem(int i) {
            return notes.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        public NoteListAdapter(Context context, List<VoiceNote> notes) {
            this.context = context;
            this.inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.notes = notes;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = new NoteItemView(this.context, this.inflater, this, false);
            }
            ((NoteItemView) view).setDeleteState(i, editMode);
            return view;
        }

    }

}
