/*
 * Exercises the TotalXML report lifecycle with the shipped layout. It covers creating a report,
 * setting fields, comps and rooms, saving to the XAP, closing and reopening. It also covers
 * copying under a new name, autosaving the working copy and discarding it, and failed opens for
 * missing or malformed XAPs. setUp installs the library, looks up the layout by id and deletes the
 * three report names the tests use, so each test starts with none of them. tearDown clears the
 * current report.
 */
package com.elvobex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elvobex.totalmobile.AppStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The open report: a new report from the shipped layout, saved into its XAP and read back.
 */
@RunWith(RobolectricTestRunner.class)
public class TotalXMLTest {

    private Layout layout;

    @Before
    public void setUp() {
        AppStart.withLibrary();
        // The layout is looked up by its fixed id in the shipped library.
        layout = LayoutManager.getLayoutById("11111111-0000-4000-8000-000000000001");
        for (String name : new String[]{"Oak Street", "Oak Street Copy", "Broken"})
            TotalXML.deleteReport(name);
    }

    @After
    public void tearDown() {
        TotalXML.setCurrent(null);
    }

    private static Definition bedroom(TotalXML xml) {
        // The Bedroom group type, found by its guid in the report's group definitions.
        return xml.getGroups().getTypeByGuid("2f57993d-2ee7-454c-b91a-565bbd6e1116");
    }

    @Test
    public void reportKeepsItsValuesThroughSaveCloseAndReopen() throws Exception {
        TotalXML xml = TotalXML.createWithAddress("Oak Street", layout, "12 Oak St", "Springfield", "IL", "62701");
        assertTrue(xml.setValue("Jane Doe", "BORROWER"));
        Comps sales = xml.getComps(Comps.CompFormType.Sales);
        // addComp returns the new comp's number; the first comp is number 1, as the reads after
        // reopening show.
        int comp = sales.addComp();
        sales.setCompField(comp, "SALEPRICE", "250000");
        // a new report already holds the layout's required structure groups
        int room = xml.getGroups().getNumByGuid(xml.getGroups().addGroupUnderParent(bedroom(xml), null));
        int rooms = xml.getGroups().countRooms();
        xml.getGroups().setField(room, "ROOM_FLOOR", "Carpet");
        assertTrue(xml.save(true));
        assertTrue(xml.close());
        // Closing after a save removes the working file, so the reopen below must read from the
        // XAP.
        assertFalse(new File(xml.getWorkingPath()).exists());

        TotalXML again = TotalXML.open("Oak Street", true);
        assertEquals("layout", layout.getId(), again.getLayout().getId());
        assertEquals("12 Oak St", again.getFieldValue("SUBPROPADDRESS"));
        assertEquals("Springfield", again.getFieldValue("SUBCITY"));
        assertEquals("Jane Doe", again.getFieldValue("BORROWER"));
        Comps againSales = again.getComps(Comps.CompFormType.Sales);
        assertEquals(1, againSales.countCompNodes());
        assertEquals("250000", againSales.getCompFieldValue(1, "SALEPRICE"));
        // A new comp takes its second address line from the subject's city, state and ZIP:
        // "Springfield, IL 62701".
        assertEquals("Springfield, IL 62701", againSales.getCompFieldValue(1, "AD_ADDR2"));
        assertEquals(rooms, again.getGroups().countRooms());
        assertEquals("Bedroom", again.getGroups().getDescriptionByNum(room));
        assertEquals("Carpet", again.getGroups().getRoomFieldValue(room, "ROOM_FLOOR"));

        // Saved under a new name, the report goes on as the copy and the old one stays as saved.
        again.setValue("John Roe", "BORROWER");
        assertTrue(again.saveCopy("Oak Street Copy", layout));
        assertEquals("Oak Street Copy", again.getReportDescription());
        again.close();
        assertTrue(TotalXML.reportExists("Oak Street") && TotalXML.reportExists("Oak Street Copy"));
        // The original keeps "Jane Doe" because "John Roe" was set only after the switch to the
        // copy's name.
        assertEquals("Jane Doe", TotalXML.open("Oak Street", true).getFieldValue("BORROWER"));
        assertEquals("John Roe", TotalXML.open("Oak Street Copy", true).getFieldValue("BORROWER"));
    }

    @Test
    public void workingCopyOutlivesACrashUntilDiscarded() throws Exception {
        TotalXML xml = TotalXML.create("Oak Street", layout);
        assertFalse(xml.isModified());
        assertTrue(xml.setValue("Jane Doe", "BORROWER"));
        // Setting an unchanged value returns false.
        assertFalse("same value again", xml.setValue("Jane Doe", "BORROWER"));
        assertTrue(xml.isModified());
        // autoSave writes the working copy and clears the modified flag, even though the XAP was
        // never saved.
        assertTrue(xml.autoSave());
        assertFalse(xml.isModified());

        // the process dies here: the next open resumes the autosaved working copy
        assertEquals("Jane Doe", TotalXML.open("Oak Street", true).getFieldValue("BORROWER"));
        // rolled back, the report is read again from its XAP
        TotalXML.discardWorkingCopy("Oak Street");
        // The value existed only in the working copy, so after the discard it reads back as null.
        assertNull(TotalXML.open("Oak Street", true).getFieldValue("BORROWER"));
    }

    @Test
    public void missingOrBrokenReportsDoNotOpen() throws Exception {
        // exists depends only on the XAP file being present.
        assertFalse(TotalXML.exists("Broken"));
        try {
            TotalXML.open("Broken", true);
            fail("no report");
        } catch (TotalXMLException expected) {
        }
        File xap = new File(TotalXML.getXapPath("Broken"));
        // A zip without report.xml makes exists true but open fail.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(xap))) {
            zip.putNextEntry(new ZipEntry("notes.txt"));
            zip.write("no report here".getBytes("UTF-8"));
        }
        assertTrue(TotalXML.exists("Broken"));
        try {
            TotalXML.open("Broken", true);
            fail("no report.xml");
        } catch (TotalXMLException expected) {
        }
        try {
            // Creating a report without a layout throws instead of producing an empty report.
            TotalXML.create("Broken", null);
            fail("no layout");
        } catch (TotalXMLException expected) {
        }
        // deleteReport returns true and removes the XAP file.
        assertTrue(TotalXML.deleteReport("Broken"));
        assertFalse(xap.exists());
    }
}
