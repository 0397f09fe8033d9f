/*
 * Drives the editor's workfile screen through Robolectric. Each test adds a photo through the add
 * menu and a camera reply, names it through a dialog answer, and then checks the current report's
 * WorkFiles model and the files on disk. The shared state is TotalXML.getCurrent(), which
 * workfile() reads anew on every call, so a report reopened from the launcher is the one seen.
 * Camera intents are accepted before the screen is opened, and a photo is added before it is
 * named, deleted or viewed.
 */
package com.elvobex.totalmobile.fileeditor.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.widget.ListView;

import com.elvobex.model.TotalXML;
import com.elvobex.model.WorkFiles;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.fileeditor.EditorScreenTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class WorkfileFragmentTest extends EditorScreenTest {

    /**
     * This is read again on every call rather than cached, because the third test replaces the
     * current report by reopening it.
     */
    private WorkFiles workfile() {
        return TotalXML.getCurrent().getWorkfile();
    }

    /** Add, then Take Photo in the add menu, answered by the camera. */
    private void addPhoto() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_add);
        ListView choices = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.list);
        // This picks position 0 of the add popup's list.
        choices.performItemClick(null, 0, 0);
        // A 64 by 48 image is enough, since the tests only check that the saved file is not empty.
        returnPhoto(64, 48);
    }

    @Test
    public void aPhotoAddedToTheWorkfileIsNamedThenDeleted() throws Exception {
        acceptCameraIntents();
        open(R.id.sidebar_menu_workfile, WorkfileFragment.class);

        addPhoto();
        answerDialog("Deck");

        // Workfile entries are numbered from 1, so after one add the single entry is
        // getWorkFile(1).
        assertEquals(1, workfile().getWorkFileCount());
        File photo = workfile().getFile(workfile().getWorkFile(1).getFileName());
        assertEquals("Deck.jpg", photo.getName());
        // A positive length shows that the returned image bytes were written, not only the name
        // recorded.
        assertTrue(photo.length() > 0);

        // Edit mode is entered first. Then row 0's delete control and its confirm control are
        // clicked in that order, so two taps remove one entry.
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        ListView list = activity.findViewById(R.id.drag_sort_list);
        click(row(list, 0).findViewById(R.id.item_delete));
        click(row(list, 0).findViewById(R.id.item_confirm_delete));

        assertEquals(0, workfile().getWorkFileCount());
        // Removing the entry also removes its file from disk, checked through the File captured
        // before the delete.
        assertFalse(photo.exists());
    }

    @Test
    public void aSecondPhotoOfTheSameNameGetsTheNextFreeName() throws Exception {
        acceptCameraIntents();
        open(R.id.sidebar_menu_workfile, WorkfileFragment.class);

        addPhoto();
        answerDialog("Deck");
        addPhoto();
        answerDialog("Deck");

        assertEquals(2, workfile().getWorkFileCount());
        assertEquals("Deck.jpg", workfile().getWorkFile(1).getFileName());
        // Only a different name and an existing file are required for the second photo, not any
        // particular suffix.
        assertFalse("Deck.jpg".equals(workfile().getWorkFile(2).getFileName()));
        assertTrue(workfile().getFile(workfile().getWorkFile(2).getFileName()).exists());
    }

    @Test
    public void aPhotoInTheWorkfileIsListedAndOpensAfterTheReportIsClosedAndReopened() throws Exception {
        acceptCameraIntents();
        open(R.id.sidebar_menu_workfile, WorkfileFragment.class);
        addPhoto();
        answerDialog("Deck");
        // the list's thumbnails loaded before the report is closed
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // This waits until the AsyncTask pool has no running or queued task, so thumbnail loading
        // cannot overlap the save and close.
        await(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
        click(activity.findViewById(R.id.sidebar_menu_saveandclose));
        await(() -> activity.isFinishing());

        // Opened again from the launcher's report list.
        activity = openFromLauncher("Elm Street");

        open(R.id.sidebar_menu_workfile, WorkfileFragment.class);
        // Earlier started intents are cleared so that the next one read is the one the row click
        // starts.
        shadowOf(activity).clearNextStartedActivities();
        click(row(activity.findViewById(R.id.drag_sort_list), 0).findViewById(R.id.item_name_container));
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertNotNull("the file opens", viewer);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // The path ending ties the opened file to the Workfile folder and to the name given before
        // closing.
        assertTrue(viewer.getData().getPath().endsWith("/Workfile/Deck.jpg"));
    }
}
