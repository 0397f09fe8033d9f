/*
 * Checks the text summary that is written when a report's editor data is applied from a thread
 * other than the main one. The test sets one value, applies, and reads fielddata.txt from the
 * report's working folder. It checks that the summary names the file, heads a form and lists its
 * value, and leaves out a form that has no values.
 */
package com.elvobex.totalmobile.fileeditor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvobex.totalmobile.AppStart;
import com.elvobex.model.LayoutManager;
import com.elvobex.model.TotalXML;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * fielddata.txt, the text summary of a report that "send contents" attaches: written when the
 * editor's data is applied, from a background task as the send does.
 */
@RunWith(RobolectricTestRunner.class)
public class FieldDataWriterTest {

    @Test
    public void listsTheFilledInFieldsOfEachFormAndLeavesEmptyFormsOut() throws Exception {
        AppStart.withLibrary();
        final TotalXML xml = TotalXML.create("Field Data", LayoutManager.loadLayouts().get(0));
        xml.setValue("1975", "YEARBUILT");

        final boolean[] applied = new boolean[1];
        // Applied on its own thread, as the send does; join ensures the file is written before it
        // is read.
        Thread send = new Thread(() -> applied[0] = xml.applyFileEditor());
        send.start();
        send.join();

        String text = new String(Files.readAllBytes(new File(xml.getWorkingPath(), "fielddata.txt").toPath()), "UTF-8");
        // Cleared before the asserts, so the report is released even when an assert fails.
        xml.clear();
        assertTrue(applied[0]);
        // Lines end in CRLF; the first line names the report.
        assertTrue(text, text.startsWith("File: Field Data\r\n"));
        assertTrue(text, text.contains("\r\nImprovements\r\n"));
        assertTrue(text, text.contains(": 1975\r\n"));
        assertFalse(text, text.contains("Neighborhood"));
    }
}
