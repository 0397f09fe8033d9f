/*
 * Checks the sales comparables of the comps screen. The comps button adds comps, the popup's edit
 * mode reorders them by a drop, and a row's two-step delete removes one. Every step is verified
 * against the current report's Comps model, with the AD_ADDR1 field as a marker that moves with
 * each comp.
 */
package com.elvobex.totalmobile.fileeditor.fragment.checklist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.elvobex.model.Comps;
import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.fileeditor.EditorScreenTest;
import com.elvobex.totalmobile.fileeditor.menu.CompsMenuPopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CompsFragmentTest extends EditorScreenTest {

    private Comps sales() {
        return TotalXML.getCurrent().getSalesComps();
    }

    private View compsButton() {
        return activity.getSupportActionBar().getCustomView().findViewById(R.id.comps_menu_button);
    }

    @Test
    public void twoCompsAreAddedTheSecondMovedUpAndOneDeleted() throws Exception {
        open(R.id.sidebar_menu_comps, CompsFragment.class);

        // With no comps yet, this click adds the first one; the next click on the same button
        // opens the menu popup.
        click(compsButton());
        assertEquals(1, sales().countComps());
        sales().setCompField(1, "AD_ADDR1", "1 First St");

        click(compsButton());
        CompsMenuPopupWindow menu = (CompsMenuPopupWindow) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        click(menu.getContentView().findViewById(R.id.add_button));
        assertEquals(2, sales().countComps());
        sales().setCompField(2, "AD_ADDR1", "2 Second St");

        click(menu.getContentView().findViewById(R.id.edit_button));
        // This moves list position 1 to position 0. Positions count from 0 while comp numbers
        // count from 1, so comp 2 becomes comp 1.
        menu.drop(1, 0);
        assertEquals("2 Second St", sales().getCompFieldValue(1, "AD_ADDR1"));
        assertEquals("1 First St", sales().getCompFieldValue(2, "AD_ADDR1"));

        ListView list = menu.getContentView().findViewById(R.id.drag_sort_list);
        // Row 1 now holds 1 First St, so deleting it leaves only the moved comp.
        click(row(list, 1).findViewById(R.id.item_delete));
        click(row(list, 1).findViewById(R.id.item_confirm_delete));

        assertEquals(1, sales().countComps());
        assertEquals("2 Second St", sales().getCompFieldValue(1, "AD_ADDR1"));
    }
}
