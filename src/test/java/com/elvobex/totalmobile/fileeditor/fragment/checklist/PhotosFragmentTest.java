package com.elvobex.totalmobile.fileeditor.fragment.checklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.GridView;

import com.elvobex.model.FormItem2;
import com.elvobex.model.FormModel;
import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.fileeditor.EditorScreenTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosFragmentTest extends EditorScreenTest {

    /** The first photo slot holding a picture, or null. */
    private static FormItem2 takenPhoto() {
        for (FormModel form : TotalXML.getCurrent().getForms().getPhotoForms())
            for (Object item : form.getItems())
                if (((FormItem2) item).isLocked())
                    return (FormItem2) item;
        return null;
    }

    @Test
    public void aCameraPhotoFillsTheSlotResizedAndShowsInTheGrid() throws Exception {
        TOTALMobilePreferences.getPreferences().getSharedPreferences().edit()
                .putString("photo.resolution2", "300x400").commit();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        acceptCameraIntents();
        open(R.id.sidebar_menu_photos, PhotosFragment.class);
        await(() -> activity.findViewById(R.id.form_cell_photo) != null);

        click(activity.findViewById(R.id.form_cell_photo));
        returnPhoto(1600, 1200);
        await(() -> takenPhoto() != null);

        File photo = TotalXML.getCurrent().getAttachmentFile(takenPhoto());
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getAbsolutePath(), size);
        assertEquals(400, Math.max(size.outWidth, size.outHeight));
        assertEquals(300, Math.min(size.outWidth, size.outHeight));

        shadowOf(activity).clickMenuItem(R.id.action_grid_form);
        GridView grid = activity.findViewById(R.id.photo_grid_all);
        await(() -> grid.getVisibility() == View.VISIBLE && grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        assertNotNull(grid.getAdapter().getItem(0));
        assertTrue(photo.length() > 0);
    }
}
