/*
 * Parses a small REPORT document with SaxXmlParser, finds ROOM elements by path plus an attribute
 * filter and changes values. It then writes the tree out and parses it again, to check that the
 * changes and the untouched second room survive.
 */
package com.elvobex.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XMLNodeTest {

    private static XMLNode parse(String xml) throws ParserException {
        return new SaxXmlParser().parseStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void pathsFindAttributeMatchesAndChangesSurviveAWriteAndRead() throws Exception {
        XMLNode root = parse("<REPORT><FIELDDATA><ROOMS><ROOM NUM=\"1\"><NAME>Kitchen</NAME></ROOM>"
                + "<ROOM NUM=\"2\"><NAME>Bath</NAME></ROOM></ROOMS></FIELDDATA></REPORT>");

        // The NUM=2 filter picks the second ROOM; NUM=3 matches none and gives null.
        XMLNode bath = root.findNode("/REPORT/FIELDDATA/ROOMS/ROOM", Collections.singletonMap("NUM", "2"), false);
        assertEquals("Bath", bath.getChildValueAt("NAME", "/ROOM", null));
        assertNull(root.findNode("/REPORT/FIELDDATA/ROOMS/ROOM", Collections.singletonMap("NUM", "3"), false));

        // Two ROOM/NAME elements match; the second still reads Bath afterwards, so only the first
        // became Den.
        root.setValueAt("Den", "/REPORT/FIELDDATA/ROOMS/ROOM/NAME", null, false);
        // LEVEL is absent from the input; with the last argument true it is created, as the
        // read-back shows.
        root.setValueAt("Main", "/REPORT/FIELDDATA/LEVEL", null, true);

        XMLNode again = parse(root.toXmlString(false, false));
        assertEquals("Den", again.getValueAt("/REPORT/FIELDDATA/ROOMS/ROOM/NAME", null));
        assertEquals("Main", again.getValueAt("/REPORT/FIELDDATA/LEVEL", null));
        assertEquals("Bath", again.findNode("/REPORT/FIELDDATA/ROOMS/ROOM", Collections.singletonMap("NUM", "2"), false)
                .getChildValueAt("NAME", "/ROOM", null));
    }
}
