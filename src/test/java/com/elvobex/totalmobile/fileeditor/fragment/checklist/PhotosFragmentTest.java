/*
 * Tests photo capture and storage through the full editor: the Photos screen, with forms added
 * from its title menu, and the photo cell on a data form tab. Each test opens a screen and answers
 * camera or gallery requests with generated bitmaps. It then checks the current TotalXML model,
 * the image files or the saved xap zip, often after save and close and a reopen. takenPhoto, slot,
 * formShown and adhocPhotos read the current report or view each time, so they keep working after
 * the activity is replaced. NATIVE graphics mode gives real bitmap encoding and decoding, which
 * the size and length checks depend on.
 */
package com.elvobex.totalmobile.fileeditor.fragment.checklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.elvobex.model.BasePhotoItem;
import com.elvobex.model.FormModel;
import com.elvobex.model.PhotoFormDefinitions;
import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.fileeditor.EditorScreenTest;
import com.elvobex.totalmobile.fileeditor.FileEditorActivity;
import com.elvobex.totalmobile.fileeditor.PhotoViewActivity;
import com.elvobex.totalmobile.fileeditor.fragment.PhotoReorderFragment;
import com.elvobex.xml.XMLNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosFragmentTest extends EditorScreenTest {

    /** The first photo slot holding a picture, or null. */
    private static BasePhotoItem takenPhoto() {
        // Every photo form's items are walked in order and the first locked one is returned. Items
        // are cast to BasePhotoItem, so every item of a photo form must be of that type.
        for (FormModel form : TotalXML.getCurrent().getForms().getPhotoForms())
            for (Object item : form.getItems())
                if (((BasePhotoItem) item).isLocked())
                    return (BasePhotoItem) item;
        return null;
    }

    /** Adds a form from the title menu's first section (0 Subject Photos, 1 Interior Photos); the menu stays open. */
    private PopupWindow addPhotoForm(int position) {
        click(activity.findViewById(R.id.photos_menu_container));
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The add button is pressed only when a photo form already exists. For a new report, the
        // menu is clicked straight through to its lists.
        if (!TotalXML.getCurrent().getForms().getPhotoForms().isEmpty())
            click(menu.getContentView().findViewById(R.id.add_button));
        // Row 0 of the right list picks the first section, whose forms then fill the second right
        // list.
        click(row((ListView) menu.getContentView().findViewById(R.id.list_right), 0).findViewById(R.id.text));
        click(row((ListView) menu.getContentView().findViewById(R.id.list_right_2), position).findViewById(R.id.form_name));
        return menu;
    }

    /** Slot (from 0) of the photo form shown. */
    private View slot(int slot) {
        // Slots are the direct children of the form layout. Index 0 is the first slot, and the
        // result is null when no form is laid out.
        return ((ViewGroup) activity.findViewById(R.id.dataform_formlayout)).getChildAt(slot);
    }

    /** Whether the form shown has slots of count fields (Subject Photos 2, Interior Photos 3). */
    private boolean formShown(int count) {
        // Slot 0 is checked for null first, so the field count is read only once a form is laid
        // out.
        return slot(0) != null && ((ViewGroup) slot(0).findViewById(R.id.photogroup_fields)).getChildCount() == count;
    }

    /** Types in a slot's first field (Description, or Room), whose cursor stays there. */
    private void type(int slot, String text) {
        EditText field = ((ViewGroup) slot(slot).findViewById(R.id.photogroup_fields)).getChildAt(0).findViewById(R.id.form_cell_text);
        // requestFocus must succeed, so the text goes in with the cursor in the field, as it would
        // for a typing user.
        assertTrue(field.requestFocus());
        field.setText(text);
    }

    @Test
    public void aCameraPhotoFillsTheSlotResizedAndShowsInTheGrid() throws Exception {
        // commit writes synchronously, so the 300x400 limit is in place before the camera image
        // arrives.
        TOTALMobilePreferences.getPreferences().getSharedPreferences().edit()
                .putString("photo.resolution2", "300x400").commit();
        // A camera is declared so that the screen offers taking a photo.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        acceptCameraIntents();
        open(R.id.sidebar_menu_photos, PhotosFragment.class);
        // A new report has no photo form: the user adds the first one from the title menu.
        addPhotoForm(0);
        await(() -> activity.findViewById(R.id.form_cell_photo) != null);

        click(activity.findViewById(R.id.form_cell_photo));
        // A 1600 by 1200 image scaled to fit 300x400 with its 4:3 ratio kept becomes 400 by 300.
        // The asserts compare the longer and the shorter side, so orientation does not matter.
        returnPhoto(1600, 1200);
        await(() -> takenPhoto() != null);

        File photo = TotalXML.getCurrent().getAttachmentFile(takenPhoto());
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Only the bounds are decoded, which gives the width and height without loading the
        // pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getAbsolutePath(), size);
        assertEquals(400, Math.max(size.outWidth, size.outHeight));
        assertEquals(300, Math.min(size.outWidth, size.outHeight));

        // The grid, grouped by form as the default setting has it.
        shadowOf(activity).clickMenuItem(R.id.action_grid_form);
        ListView grid = activity.findViewById(R.id.photo_grid_byform);
        // The grid may fill in later, so the wait covers visibility, an adapter and exactly one
        // form row.
        await(() -> grid.getVisibility() == View.VISIBLE && grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        // The form's row: the taken photo shows as a thumbnail (with its expand icon), the empty slot does not.
        GridView slots = row(grid, 0).findViewById(R.id.photo_photogrid);
        // Slot 0 holds the photo and shows its expand icon, while slot 1 of the two-slot form is
        // empty and hides it.
        assertEquals(View.VISIBLE, slots.getAdapter().getView(0, null, slots).findViewById(R.id.form_cell_photoexpand).getVisibility());
        assertEquals(View.GONE, slots.getAdapter().getView(1, null, slots).findViewById(R.id.form_cell_photoexpand).getVisibility());
    }

    /** The Improvements tab, from the tab menu of the Form screen, holds the front photo cell. */
    private void openPhotoCell() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        acceptCameraIntents();
        open(R.id.sidebar_menu_form, DataFormFragment.class);
        awaitTabs(activity);
        click(activity.getSupportActionBar().getCustomView().findViewById(R.id.data_menu_sections_list));
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Position 2 of the tab list is the Improvements tab.
        click(row((ListView) menu.getContentView().findViewById(R.id.list), 2));
        await(() -> activity.findViewById(R.id.photo_action_take) != null);
    }

    private void takeCellPhoto() throws Exception {
        click(activity.findViewById(R.id.photo_action_take));
        // An 800 by 600 image answers the cell's camera request.
        returnPhoto(800, 600);
    }

    private static List<BasePhotoItem> adhocPhotos() {
        // The first Adhoc form holds the data form cell photos. get(0) throws when no such form
        // exists, so this is called only after a photo was taken.
        return TotalXML.getCurrent().getForms().getFormsOfType(PhotoFormDefinitions.FormDef.FormType.Adhoc).get(0).getItems();
    }

    @Test
    public void aDataFormPhotoCellsPhotoIsSavedInTheXap() throws Exception {
        openPhotoCell();
        takeCellPhoto();
        click(activity.findViewById(R.id.sidebar_menu_save));
        // The xap is opened only after the save has finished.
        awaitSaved();

        String name = adhocPhotos().get(0).getName();
        // The xap is a zip, and the photo item's name is its entry name.
        try (ZipFile xap = new ZipFile(TotalXML.getXapPath("Elm Street"))) {
            assertNotNull(xap.getEntry(name));
        }
    }

    @Test
    public void aDataFormPhotoCellFindsItsPhotoAfterReopeningAndExpandsAndSharesIt() throws Exception {
        openPhotoCell();
        takeCellPhoto();
        click(activity.findViewById(R.id.sidebar_menu_saveandclose));
        await(() -> activity.isFinishing());
        // The editor is rebuilt straight from newReportIntent with the report name, not through
        // the launcher.
        activity = Robolectric.buildActivity(FileEditorActivity.class,
                FileEditorActivity.newReportIntent(RuntimeEnvironment.getApplication(), null, "Elm Street")).setup().get();
        // This waits for the rebuilt editor's content before the cell is opened again.
        await(() -> content() != null);
        openPhotoCell();

        // The cell shows the saved photo, with its expand button.
        File photo = adhocPhotos().get(0).getFile();
        assertTrue(photo.exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.form_cell_photoexpand).getVisibility());
        click(activity.findViewById(R.id.form_cell_photoexpand));
        // The expand click starts PhotoViewActivity with the file's absolute path in the
        // PhotoView.imagePath extra.
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(photo.getAbsolutePath(), viewer.getStringExtra("PhotoView.imagePath"));
        click(activity.findViewById(R.id.photo_action_share));
        // Share starts a chooser, and the ACTION_SEND intent is carried inside it as EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The stream URI is read back through the content resolver and compared with the file by
        // byte count.
        try (InputStream shared = activity.getContentResolver().openInputStream(share.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertEquals(photo.length(), shared.readAllBytes().length);
        }

        // A second photo replaces the cell's photo rather than adding another.
        takeCellPhoto();
        // Exactly one locked item may remain in the Adhoc form after the second take.
        assertEquals(1, adhocPhotos().stream().filter(BasePhotoItem::isLocked).count());
    }

    @Test
    public void aReportWithSubjectAndInteriorPhotoFormsOpensAgainFromTheLauncher() throws Exception {
        open(R.id.sidebar_menu_photos, PhotosFragment.class);
        addPhotoForm(0);
        await(() -> formShown(2));
        type(0, "Front");
        type(1, "Rear");
        PopupWindow menu = addPhotoForm(1);
        // With two forms present, item 1 of the menu's drag list is clicked to show the form just
        // added.
        shadowOf((ListView) menu.getContentView().findViewById(R.id.drag_sort_list)).performItemClick(1);
        await(() -> formShown(3));
        type(0, "Kitchen");
        type(1, "Bath");
        click(activity.findViewById(R.id.sidebar_menu_saveandclose));
        await(() -> activity.isFinishing());

        activity = openFromLauncher("Elm Street");
        List<FormModel> forms = TotalXML.getCurrent().getForms().getPhotoForms();
        // Item 1 of each form is its second slot, whose value is the text typed into that slot's
        // first field.
        assertEquals("Rear", forms.get(0).getItems().get(1).getValue());
        assertEquals("Bath", forms.get(1).getItems().get(1).getValue());
    }

    /** The Photos screen, a camera at hand, with an Interior Photos form added and shown. */
    private void interiorPhotoFormShown() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        acceptCameraIntents();
        open(R.id.sidebar_menu_photos, PhotosFragment.class);
        addPhotoForm(1);
        await(() -> formShown(3));
    }

    @Test
    public void aReportWithEmptyLegacyLevelGroupsOpensFromTheListWithItsPhoto() throws Exception {
        interiorPhotoFormShown();
        click(slot(0).findViewById(R.id.form_cell_photo));
        returnPhoto(800, 600);
        await(() -> takenPhoto() != null);
        String photo = takenPhoto().getName();
        // Two empty, unnamed level groups as an older report has them
        XMLNode rooms = TotalXML.getCurrent().findNode("/REPORT/FIELDDATA/ROOMS", null, false);
        for (int i = 0; i < 2; i++) {
            XMLNode level = rooms.addNewChild("ROOM");
            // NUM is the child count after the add, so each new level gets the next number in
            // turn.
            level.setAttribute("NUM", Integer.toString(rooms.getChildren().size()));
            level.setAttribute("TYPEGUID", "4587a504-34e3-4fb8-a84d-79d70701ffb1");
            // Each level gets its own instance id, legacy-level-0 and legacy-level-1.
            level.setAttribute("INSTANCEGUID", "legacy-level-" + i);
        }
        click(activity.findViewById(R.id.sidebar_menu_saveandclose));
        await(() -> activity.isFinishing());

        activity = openFromLauncher("Elm Street");
        open(R.id.sidebar_menu_photos, PhotosFragment.class);
        await(() -> formShown(3));
        // The same item name after reopening shows that the photo was loaded despite the empty
        // levels.
        assertEquals(photo, takenPhoto().getName());
        assertEquals(View.VISIBLE, slot(0).findViewById(R.id.form_cell_photoexpand).getVisibility());
    }

    @Test
    public void reorderingInteriorPhotosMovesTheirCaptionsWithThem() throws Exception {
        interiorPhotoFormShown();
        List<BasePhotoItem> photos = TotalXML.getCurrent().getForms().getPhotoForms().get(0).getItems();
        for (int i = 0; i < 2; i++) {
            click(slot(i).findViewById(R.id.form_cell_photo));
            returnPhoto(800, 600);
            BasePhotoItem photo = photos.get(i);
            // Each photo is awaited before the next slot is clicked, so the two images land in
            // slots 0 and 1 in that order.
            await(photo::isLocked);
        }
        // The item names are kept to track where each image goes after the reorder.
        String kitchen = photos.get(0).getName(), bath = photos.get(1).getName();
        type(0, "Kitchen");
        type(1, "Bath");

        // Slot 1's photo dragged to slot 2, with Bath still being typed
        shadowOf(activity).clickMenuItem(R.id.action_reorder_photos);
        await(() -> activity.getSupportFragmentManager().findFragmentByTag(PhotoReorderFragment.class.getName()) != null);
        PhotoReorderFragment reorder = (PhotoReorderFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(PhotoReorderFragment.class.getName());
        // The first photo moves to the second place, and dismiss then closes the reorder screen.
        reorder.drop(0, 1);
        reorder.dismiss();
        await(() -> formShown(3));

        // Name and caption move together, so slot 0 now has bath's image with the caption Bath,
        // and slot 1 has kitchen's.
        assertEquals(bath, photos.get(0).getName());
        assertEquals("Bath", photos.get(0).getValue());
        assertEquals(kitchen, photos.get(1).getName());
        assertEquals("Kitchen", photos.get(1).getValue());
    }

    @Test
    public void aDataFormPhotoCellsChooseTakesTheGallerysContentPhoto() throws Exception {
        // The gallery answers with a content: photo that has no file path
        choose("content://gallery/images/7", MediaStore.Images.Media.DATA, null);
        // The expand button appearing shows that the picked photo was stored even though the DATA
        // column is null.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.form_cell_photoexpand).getVisibility());
    }

    @Test
    public void aDataFormPhotoCellsChooseTakesAPhotoWhoseProviderHasNoFilePathColumn() throws Exception {
        // A file manager's provider answers with the columns it knows, the file path not among them
        choose("content://files/plan.jpg", MediaStore.Images.Media.DISPLAY_NAME, "plan.jpg");
    }

    /**
     * Picks a photo with the data form photo cell's Choose; the provider answers the photo's query
     * with one row holding value in column. The photo is stored in the cell.
     */
    private void choose(String uri, String column, Object value) throws Exception {
        openPhotoCell();
        click(activity.findViewById(R.id.photo_action_choose));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Choose asks for a result with ACTION_PICK rather than starting an ordinary activity.
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());

        Uri picked = Uri.parse(uri);
        RoboCursor row = new RoboCursor();
        // A one-column cursor with a single row answers the query for the picked URI.
        row.setColumnNames(Collections.singletonList(column));
        row.setResults(new Object[][] {{value}});
        ShadowContentResolver provider = shadowOf(activity.getContentResolver());
        provider.setCursor(picked, row);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A real 800 by 600 JPEG at quality 90 is registered as the URI's input stream.
        Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        provider.registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
        // RESULT_OK is delivered with the picked URI as the intent's data, as a picker would
        // return it.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
        await(() -> adhocPhotos().get(0).isLocked());

        // A non-empty file shows that the bytes were copied from the provider's stream.
        assertTrue(adhocPhotos().get(0).getFile().length() > 0);
    }
}
