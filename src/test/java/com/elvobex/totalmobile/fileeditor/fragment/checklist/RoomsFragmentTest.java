/*
 * Tests for the rooms screen that drive it through its groups popup, the way a user does.
 * groupsMenu advances the main looper's clock, taps the action bar's sections button and returns
 * the laid-out content of the newest popup. rowText finds a visible tree row by its text.
 * roomField taps a room's row and waits until the form shows the field's cell. The test adds a
 * level and a Bedroom, then checks the room count, the new room's name and an edit made in its
 * form against the report's Groups.
 */
package com.elvobex.totalmobile.fileeditor.fragment.checklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvobex.model.IDefinition;
import com.elvobex.model.Groups;
import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.fileeditor.EditorScreenTest;
import com.elvobex.totalmobile.fileeditor.formcell.TextFieldCell;
import com.elvobex.totalmobile.fileeditor.view.DataFormRecyclerViewTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RoomsFragmentTest extends EditorScreenTest {

    /** The groups popup, opened from the action bar as the user opens it. */
    public static View groupsMenu(Activity activity) throws Exception {
        // The screen sets up its action bar half a second after it resumes, and shows the popup after 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The first idle gives the action bar its delayed set-up; this tap queues the popup, and
        // the second idle lets it show.
        click(activity.findViewById(R.id.data_menu_sections_list));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Robolectric records the newest popup window. Its content is laid out so the tree's rows
        // exist as child views before anyone searches them.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        layOut(popup.getContentView());
        return popup.getContentView();
    }

    /** The first row of the groups tree whose view with the given id reads text. */
    private static View rowText(View menu, int id, String text) {
        // A RecyclerView has child rows only after a layout pass. Only attached children are
        // searched, so a row that is not laid out gives null.
        layOut(menu);
        RecyclerView tree = menu.findViewById(R.id.tree_view);
        for (int i = 0; i < tree.getChildCount(); i++) {
            TextView view = tree.getChildAt(i).findViewById(id);
            // isShown skips a view that is hidden or has a hidden parent, so a row whose text view
            // is hidden is not matched even when the text agrees.
            if (view.isShown() && text.contentEquals(view.getText()))
                return view;
        }
        return null;
    }

    /** A text cell of the room's form, opened from the room's row in the groups popup. */
    public static TextFieldCell roomField(Activity activity, RoomsFragment rooms, View menu, String room, String field) throws Exception {
        click(rowText(menu, R.id.name_text, room));
        // The form loads after the tap, so the await lays out the whole window again on each pass
        // until the field's cell appears.
        await(() -> {
            layOut(activity.getWindow().getDecorView());
            return DataFormRecyclerViewTest.cell(rooms.dataFormView, field) != null;
        });
        // The cast assumes the field is shown as a text cell; any other cell type throws
        // ClassCastException.
        return (TextFieldCell) DataFormRecyclerViewTest.cell(rooms.dataFormView, field);
    }

    @Test
    public void aLevelAndARoomAreAddedAndTheRoomFormEdited() throws Exception {
        RoomsFragment rooms = open(R.id.sidebar_menu_rooms, RoomsFragment.class);
        Groups groups = TotalXML.getCurrent().getGroups();
        int before = groups.countRooms();

        View menu = groupsMenu(activity);
        click(rowText(menu, R.id.add_child_text, "Add Level"));
        // The new level counts in countRooms, so the count rises by exactly one, for example from
        // 0 to 1.
        assertEquals(before + 1, groups.countRooms());
        assertNotNull(rowText(menu, R.id.name_text, "Level"));

        click(rowText(menu, R.id.add_child_text, "Add Room"));
        // Add Room opens a list of room definitions; tapping the one named Bedroom adds that room.
        ListView types = menu.findViewById(R.id.group_list);
        for (int i = 0; i < types.getCount(); i++)
            if ("Bedroom".equals(((IDefinition) types.getItemAtPosition(i)).getName()))
                types.performItemClick(null, i, i);
        assertEquals(before + 2, groups.countRooms());
        // The new room's id is read at index before + 2, for example 2 when the report started
        // with no rooms.
        String bedroom = groups.getIdAt(before + 2);
        assertEquals("Bedroom", groups.resolve("ROOM_NAME", bedroom));

        // Setting the cell's text is enough to reach the model; no save call comes between this
        // edit and the check below.
        roomField(activity, rooms, menu, "Bedroom", "ROOM_NAME").editText.setText("Guest Bedroom");
        assertEquals("Guest Bedroom", groups.resolve("ROOM_NAME", bedroom));
    }
}
