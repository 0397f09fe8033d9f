/*
 * Checks that the loaded layouts and the Comparables photo form both follow the region preference:
 * the USA library offers two layouts, and Canada offers one with its own section code. setUp
 * installs the shipped library, and tearDown writes the region back to USA so later tests start
 * from it.
 */
package com.elvobex.model;

import static org.junit.Assert.assertEquals;

import com.elvobex.totalmobile.AppStart;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.preferences.RegionPref;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The shipped library as the app installs it: the layouts and photo forms of the region.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutManagerTest {

    @Before
    public void setUp() {
        AppStart.withLibrary();
    }

    @After
    public void tearDown() {
        setRegion(RegionPref.USA);
    }

    private static void setRegion(RegionPref region) {
        // commit writes synchronously, so the next load already sees the new region.
        TOTALMobilePreferences.getPreferences().getSharedPreferences().edit().putString("region", region.toString()).commit();
    }

    private static List<String> names(List<Layout> layouts) {
        List<String> names = new ArrayList<>();
        for (Layout layout : layouts)
            names.add(layout.getName());
        return names;
    }

    @Test
    public void layoutsAndPhotoFormsFollowTheRegion() {
        List<Layout> us = LayoutManager.loadLayouts();
        assertEquals(Arrays.asList("Residential", "Residential Plus"), names(us));
        // The first level of the second US layout carries the value "pro".
        assertEquals("pro", us.get(1).getLevels().get(0).value);
        assertEquals("PICPIX", PhotoFormDefinitions.getInstance()
                .getFormByType(PhotoFormDefinitions.FormDef.FormType.Comparables).getFormCode());

        // There is no reload call, so the layouts and photo forms must read the region when they
        // are asked for.
        setRegion(RegionPref.Canada);
        assertEquals(Arrays.asList("Residential (Canada)"), names(LayoutManager.loadLayouts()));
        assertEquals("CDS%R", PhotoFormDefinitions.getInstance()
                .getFormByType(PhotoFormDefinitions.FormDef.FormType.Comparables).getSectionCode());
    }
}
