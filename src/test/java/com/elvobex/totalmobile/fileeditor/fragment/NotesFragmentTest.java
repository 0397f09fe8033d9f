/*
 * Exercises the notes screen through the inherited editor helpers. Typed text must reach the
 * report's field notes file when another screen opens. Voice notes must be recorded, renamed and
 * deleted through the list's row controls, and must keep their name when given a blank one.
 * voiceNotes() reads the model's list again on each call, so assertions see changes the screens
 * made.
 */
package com.elvobex.totalmobile.fileeditor.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.EditText;
import android.widget.ListView;

import com.elvobex.model.TotalXML;
import com.elvobex.model.VoiceNote;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.fileeditor.EditorScreenTest;
import com.elvobex.totalmobile.fileeditor.fragment.checklist.DataFormFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotesFragmentTest extends EditorScreenTest {

    private List<VoiceNote> voiceNotes() {
        return TotalXML.getCurrent().getVoiceNotes().getVoiceNotes();
    }

    @Test
    public void aTextNoteIsKeptWhenTheNotesAreLeft() throws Exception {
        open(R.id.sidebar_menu_notes, NotesFragment.class);
        ((EditText) activity.findViewById(R.id.fieldnote_text)).setText("Roof ok");

        // Opening the form screen is the step that stores the text, and readText() then reads it
        // back with surrounding whitespace trimmed.
        open(R.id.sidebar_menu_form, DataFormFragment.class);

        assertEquals("Roof ok", TotalXML.getCurrent().getFieldNotes().readText().trim());
    }

    @Test
    public void aLongTextNoteWithAccentsIsReadBackWhole() throws Exception {
        // 7 bytes, then two bytes a letter: one letter straddles the 4096th byte.
        String text = "Roof ok" + "\u00e9".repeat(3000);
        open(R.id.sidebar_menu_notes, NotesFragment.class);
        ((EditText) activity.findViewById(R.id.fieldnote_text)).setText(text);

        open(R.id.sidebar_menu_form, DataFormFragment.class);

        // The whole string must match, so a letter split or lost where the read crosses a chunk
        // boundary fails the test.
        assertEquals(text, TotalXML.getCurrent().getFieldNotes().readText().trim());
    }

    @Test
    public void aVoiceNoteIsRecordedRenamedAndDeleted() throws Exception {
        // Recording needs the audio permission to be granted on the application before the notes
        // open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        open(R.id.sidebar_menu_notes, NotesFragment.class);

        click(activity.findViewById(R.id.sidebar_menu_voicenote));
        VoiceNoteFragment recorder = (VoiceNoteFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(VoiceNoteFragment.class.getName());
        // One click on the dialog's wrapper must leave exactly one note whose file exists on disk.
        click(recorder.getDialog().findViewById(R.id.voice_note_views_wrapper));

        assertEquals(1, voiceNotes().size());
        File recording = new File(voiceNotes().get(0).getFilePath());
        assertTrue(recording.exists());

        click(activity.findViewById(R.id.voice_tab_button));
        // Turns on editing of the list, which the rename and delete clicks below depend on.
        shadowOf(activity).clickMenuItem(R.id.action_edit_done);
        ListView list = activity.findViewById(R.id.voicenotes_list);
        click(row(list, 0).findViewById(R.id.item_name));
        answerDialog("Kitchen");

        assertEquals("Kitchen", voiceNotes().get(0).getDescription());
        // The path is read again after the rename, and the file at it must still exist.
        assertTrue(new File(voiceNotes().get(0).getFilePath()).exists());

        click(row(list, 0).findViewById(R.id.item_delete));
        // Deleting takes two clicks in the same row: the delete button, then its confirm button.
        click(row(list, 0).findViewById(R.id.item_confirm_delete));

        assertTrue(voiceNotes().isEmpty());
    }

    @Test
    public void anEmptyNameLeavesTheVoiceNoteAsItWas() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        open(R.id.sidebar_menu_notes, NotesFragment.class);
        click(activity.findViewById(R.id.sidebar_menu_voicenote));
        VoiceNoteFragment recorder = (VoiceNoteFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(VoiceNoteFragment.class.getName());
        click(recorder.getDialog().findViewById(R.id.voice_note_views_wrapper));
        String name = voiceNotes().get(0).getDescription();

        click(activity.findViewById(R.id.voice_tab_button));
        shadowOf(activity).clickMenuItem(R.id.action_edit_done);
        click(row((ListView) activity.findViewById(R.id.voicenotes_list), 0).findViewById(R.id.item_name));
        // Only spaces count as an empty name: the description must stay as it was and must not be
        // empty.
        answerDialog("   ");

        assertEquals(name, voiceNotes().get(0).getDescription());
        assertFalse(voiceNotes().get(0).getDescription().isEmpty());
    }
}
