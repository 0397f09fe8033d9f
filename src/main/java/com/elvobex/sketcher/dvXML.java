/*
 * Converts between the sketch model and its XML form. readDocument and readDocumentInto walk a
 * pull parser one event at a time and turn SketchN, AreaN, label, note and symbol elements into
 * documents, areas, labels and symbols. Attributes read at a start tag are held in local variables
 * until the matching end tag, where the model object is finished. A stack of ExtraData mirrors the
 * open elements and keeps each element's attributes that were not turned into model state.
 * LinesReader and SymbolReader take over the parser for a Lines or Symbol subtree and hand it back
 * positioned on that subtree's end tag. The writers wrap DocumentManager output in a
 * SketchDocument root, and coordinates in the file are geometry units, one seventh of logical
 * units.
 */
package com.elvobex.sketcher;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.Log;

import com.elvobex.util.LangUtils;
import com.elvobex.xml.XmlUtil;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.UUID;
import java.util.Vector;


import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Every member is a static helper; the two nested readers keep state for one Lines or Symbol
 * element and are created fresh for each.
 */
public class dvXML {

    /**
     * Both writers pass this value straight to DocumentManager.writeToXml, which decides what it
     * changes in the output.
     */
    enum Destination {
        BUNDLE, FILE, UNDO
    }

    // We need "noNamespace" for our argument list, but that string is null.
    public static final String noNamespace = null;

    /**
     * Accepts "True" and "False" in any letter case and exactly "1" or "0"; anything else, such as
     * "yes", or a null string returns defaultResult, so "TRUE" gives true but " true" with a space
     * gives the default.
     */
    public static boolean parseBoolean(String str, boolean defaultResult) {
        boolean result = defaultResult;
        if (str != null) {
            if (str.equalsIgnoreCase("True")) result = true;
            else if (str.equalsIgnoreCase("False")) result = false;
            else if (str.equals("1")) result = true;
            else if (str.equals("0")) result = false;
        }
        return result;
    }

    // Parse a float.  If the input string is null or malformed, return the default.
    public static float parseFloatOr(String str, float defValue) {
        float result = defValue;
        if (str != null) {
            try {
                // Float.parseFloat ignores surrounding whitespace and accepts forms such as "NaN"
                // and "Infinity", which pass through unchanged; catching Throwable turns any other
                // failure into defValue.
                result = Float.parseFloat(str);
            } catch (Throwable e) {
                // bad format returns defValue
            }
        }
        return result;
    }

    // Parse an integer.  If the input string is null or malformed, return the default.
    public static int parseIntOr(String str, int defValue) {
        int result = defValue;
        if (str != null) {
            try {
                // Integer.parseInt takes only a whole decimal number with an optional sign, so "2"
                // gives 2 while "2.0" or "two" returns defValue.
                result = Integer.parseInt(str);
            } catch (Throwable e) {
                // bad format returns defValue
            }
        }
        return result;
    }

    // Only these matrix attribute names are used for serialize/parse.
    public static final String[] matrixAttributeNames = new String[]{
            "V0", "V1", "V2", "V3", "V4", "V5", "V6", "V7", "V8"};

    // parse a coordinate and scale it to logical units; 0 if missing or malformed
    public static float parseFloatSafe(String str) {
        // Unlike parseFloatOr, there is no caller default and the parsed number is converted from
        // geometry to logical units, so "35" gives 5.0 and "abc" gives 0.
        if (str == null) return 0.0f;
        try {
            return scaleToLogical(Float.parseFloat(str));
        } catch (Throwable e) {
            return 0.0f;
        }
    }

    // return the attribute-complete element tree starting at the
    // current parser position, or null if reading fails.
    protected static ExtraData readElementTree(XmlPullParser parser) {
        ExtraData result;
        // The parser must be on the START_TAG of the subtree root; its name is kept so the closing
        // tag can be recognised, compared case-insensitively.
        String elementName = parser.getName();
        // A private stack, separate from the caller's, so the copied subtree is built without
        // touching the caller's element nesting.
        UndoStack undoStack = new UndoStack();
        result = new ExtraData(elementName);
        result.readAttributes(parser, true);
        undoStack.push(result);

        try {
            // Each nested start tag pushes a fresh ExtraData; at each end tag the top of the stack
            // is remembered in result before it is popped with true.
            int eventType = parser.next();
            boolean doneFlag = false;
            while (!doneFlag) {
                String tagName = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        ExtraData element = new ExtraData(tagName);
                        element.readAttributes(parser, true);
                        undoStack.push(element);
                    }
                    break;
                    case XmlPullParser.END_TAG:
                        result = undoStack.peek();
                        undoStack.pop(true);
                        // When the root's end tag arrives, result holds the root element taken
                        // from the top of the stack. The parser is left on that END_TAG, so the
                        // caller's next() moves past it and the caller's loop never sees it.
                        if (elementName.equalsIgnoreCase(tagName)) doneFlag = true;
                        break;
                }
                // Only END_TAG and START_TAG matter here; text and other events just advance the
                // parser.
                if (!doneFlag) eventType = parser.next();
            }
        } catch (Exception e) {
            // A parser or I/O failure discards the partial tree, and the caller keeps its own
            // shallow copy of the root instead.
            result = null;
        }

        return result;
    }

    // Return a new DocumentManager read from an XML document.
    public static DocumentManager readDocument(Reader reader, Context context) {
        // The result comes from DocumentManager.newInstance rather than getInstance, and each
        // SketchN element adds one document to it through createDocument.
        DocumentManager result = DocumentManager.newInstance();
        // Depth of nested Note elements; only depth 1 is turned into labels.
        int noteCount = 0;

        try {
            // Set only by Areas and InteriorAreas start tags and not reset at their end tags, so
            // it applies to every later AreaN until one of those tags appears again.
            dvArea.WallType wallType = dvArea.WallType.EXTERNAL;
            // One ExtraData per open element; pop(true) is used for elements left to the stack,
            // pop(false) for elements that were handed to a model object or read by another
            // reader.
            UndoStack undoStack = new UndoStack();

            // create a new XmlPullParser
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(reader);

            // Called before any document is created, so every model change made while reading
            // happens with events off.
            dvDocument.disableEvents(); // don't react to modifications yet
            // The sketch currently being filled; null before the first SketchN and after each one
            // closes, and most branches below do nothing while it is null.
            dvDocument document = null;

            // Label and symbol attributes are collected at their start tags and
            // applied once the matching end tag is reached.
            dvArea nearestArea = null;
            // Dimension label state: position, offset and rotation are read at the DimensionLabel
            // start tag and applied at its end tag, then position and offset are reset to null.
            float dimLabRotation = 0.0f;
            PointF dimLabPos = null;
            Offset dimLabOffset = null;

            float areaNameRotation = 0.0f;
            PointF areaNamePos = null;
            Offset areaNameOffset = null;
            boolean areaLabelVisible = true;

            // labelText holds the text of the most recent TextLines element; DimensionLabel,
            // NameLabel and top-level note start tags clear it, so each label only takes text from
            // its own TextLines child read before its end tag.
            String labelText = null;
            String labelGuid = null;
            PointF notePos = null;
            Offset noteOffset = null;
            String noteIdentifier = null;
            float noteRotation = 0;

            // shared by notes and symbols
            String tackedTo = null;

            // Filled by each ContainerControl start tag and never cleared, so a Symbol element
            // takes the values of the most recent ContainerControl seen.
            PointF symbolPos = null;
            float symbolWidth = 0;
            float symbolHeight = 0;
            float symbolRotation = 0;
            boolean symbolHorizontalFlip = false;
            boolean symbolVerticalFlip = false;

            int eventType = parser.getEventType();
            // Each start tag first pushes an ExtraData copy of its attributes onto undoStack,
            // before the tag-specific branch runs. Branches that remove attributes therefore
            // decide what stays on that element. Branches that read a whole subtree themselves
            // (LineTemplate, Lines, Symbol, TextLines) pop the element again at once, because the
            // main loop never sees their end tags.
            while (eventType != XmlPullParser.END_DOCUMENT) {

                String tagName = null;
                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        tagName = parser.getName();

                        ExtraData element = new ExtraData(tagName);
                        element.readAttributes(parser, true);
                        undoStack.push(element);

                        // AreaN elements only become areas inside an open sketch; outside one the
                        // element is just kept on the stack with its attributes.
                        if (tagName.matches("Area[0-9]+")) {
                            if (document != null) {
                                nearestArea = document.createArea(wallType);
                                String guidString = parser.getAttributeValue(noNamespace, "Guid");
                                // A missing or empty Guid gets a random UUID, so every area read
                                // here has a non-empty guid.
                                if (guidString == null || guidString.length() == 0) {
                                    guidString = UUID.randomUUID().toString();
                                }
                                nearestArea.setGuid(guidString);
                                boolean livingArea = parseBoolean(parser.getAttributeValue(noNamespace, "LivingArea"), true);
                                boolean negativeArea = parseBoolean(parser.getAttributeValue(noNamespace, "NegativeArea"), false);
                                boolean nonCalculated = parseBoolean(parser.getAttributeValue(noNamespace, "NonCalculated"), false);
                                boolean showDimensionLabels = parseBoolean(parser.getAttributeValue(noNamespace, "ShowDimensionLabels"), true);
                                // NonCalculated takes precedence over NegativeArea, which takes
                                // precedence over LivingArea; with all three missing the mode is
                                // LIVING because LivingArea defaults to true. For example
                                // NegativeArea="1" with LivingArea="False" gives SUBTRACT.
                                nearestArea.setCalcMode(nonCalculated ? dvArea.CalcMode.NO_CALC
                                        : negativeArea ? dvArea.CalcMode.SUBTRACT
                                        : livingArea ? dvArea.CalcMode.LIVING : dvArea.CalcMode.NON_LIVING);
                                // Compared case-insensitively against the zero GUID string; a
                                // missing or zero value leaves the area's label unset.
                                String areaTackedTo = parser.getAttributeValue(noNamespace, "TackedTo");
                                if (areaTackedTo != null
                                        && !areaTackedTo.equalsIgnoreCase("00000000-0000-0000-0000-000000000000")) {
                                    nearestArea.setLabel(areaTackedTo);
                                }
                                // GLALevel defaults to 1 when missing or not a whole number, so
                                // "2" gives floor 2 and "2.5" gives floor 1.
                                nearestArea.setFloor(parseIntOr(parser.getAttributeValue(noNamespace, "GLALevel"), 1));
                                nearestArea.setName(parser.getAttributeValue(noNamespace, "Category"));
                                // IsNestedArea is stored through setLocked, IsExteriorNestedArea
                                // through setHatched, and ShowDimensionLabels through setIncluded.
                                nearestArea.setLocked(parseBoolean(parser.getAttributeValue(noNamespace, "IsNestedArea"), false));
                                nearestArea.setHatched(parseBoolean(parser.getAttributeValue(noNamespace, "IsExteriorNestedArea"), false));
                                nearestArea.setIncluded(showDimensionLabels);
                                // Attributes held in the area are stripped from the stored element
                                // so it keeps only what the area does not represent.
                                element.removeAttribute("Guid");
                                element.removeAttribute("Continuous");
                                element.removeAttribute("IsNestedArea");
                                element.removeAttribute("IsExteriorNestedArea");
                                element.removeAttribute("LivingArea");
                                element.removeAttribute("NegativeArea");
                                element.removeAttribute("NonCalculated");
                                element.removeAttribute("TackedTo");
                                element.removeAttribute("GLALevel");
                                element.removeAttribute("Category");
                                // ShowCalulation and ShowName are removed without being read, so
                                // their values are dropped from the stored element.
                                element.removeAttribute("ShowCalulation");
                                element.removeAttribute("ShowName");
                                element.removeAttribute("ShowDimensionLabels");
                                // A new area ends the attachment set by an earlier
                                // ContainerControl or note, so a later Symbol without its own
                                // ContainerControl is not attached.
                                tackedTo = null;
                            }
                        } else if (tagName.equalsIgnoreCase("Areas")) {
                            // Areas selects exterior walls for every following AreaN.
                            wallType = dvArea.WallType.EXTERNAL;
                        } else if (tagName.matches("ContainerControl[0-9]+")) {
                            // Rotation is taken as written, while size and location go through
                            // parseFloatSafe and are divided by 7; a 70 by 35 container becomes 10
                            // by 5 logical units.
                            symbolRotation = parseFloatOr(parser.getAttributeValue(noNamespace, "Rotation"), 0.0f);
                            symbolWidth = parseFloatSafe(parser.getAttributeValue(noNamespace, "Width"));
                            symbolHeight = parseFloatSafe(parser.getAttributeValue(noNamespace, "Height"));
                            symbolHorizontalFlip = parseBoolean(parser.getAttributeValue(noNamespace, "HorizontalFlip"), false);
                            symbolVerticalFlip = parseBoolean(parser.getAttributeValue(noNamespace, "VerticalFlip"), false);
                            float x = parseFloatSafe(parser.getAttributeValue(noNamespace, "LocationX"));
                            float y = parseFloatSafe(parser.getAttributeValue(noNamespace, "LocationY"));
                            symbolPos = new PointF(x, y);
                            String guidString = parser.getAttributeValue(noNamespace, "TackedTo");
                            // Here the zero GUID is compared case-sensitively, unlike the area
                            // branch; a missing or zero value clears tackedTo.
                            if (guidString == null || guidString.equals("00000000-0000-0000-0000-000000000000")) {
                                guidString = null;
                            }
                            tackedTo = guidString;
                        } else if (tagName.equalsIgnoreCase("DimensionLabel")) {
                            // A malformed Guid makes UUID.fromString throw, which aborts the whole
                            // read.
                            if (parser.getAttributeValue(noNamespace, "Guid") != null) {
                                UUID.fromString(parser.getAttributeValue(noNamespace, "Guid"));
                            }
                            // Position and offset are in geometry units and are scaled to logical
                            // units; missing values become 0.
                            float x = parseFloatSafe(parser.getAttributeValue(noNamespace, "X"));
                            float y = parseFloatSafe(parser.getAttributeValue(noNamespace, "Y"));
                            dimLabPos = new PointF(x, y);
                            dimLabRotation = parseFloatOr(parser.getAttributeValue(noNamespace, "Rotation"), 0.0f);
                            float xOffset = parseFloatSafe(parser.getAttributeValue(noNamespace, "XOffset"));
                            float yOffset = parseFloatSafe(parser.getAttributeValue(noNamespace, "YOffset"));
                            dimLabOffset = new Offset(xOffset, yOffset);
                            // areaLabelVisible is shared with NameLabel and notes; whichever label
                            // start tag came last sets the value used at that label's end tag.
                            areaLabelVisible = parseBoolean(parser.getAttributeValue(noNamespace, "Visible"), true);
                            element.removeAttribute("Guid");
                            element.removeAttribute("X");
                            element.removeAttribute("Y");
                            element.removeAttribute("XOffset");
                            element.removeAttribute("YOffset");
                            element.removeAttribute("Visible");
                            // The text is cleared so a dimension label never takes the text of an
                            // earlier label.
                            labelGuid = parser.getAttributeValue(noNamespace, "Guid");
                            labelText = null;
                        } else if (tagName.equalsIgnoreCase("InteriorAreas")) {
                            // InteriorAreas selects interior walls for every following AreaN until
                            // an Areas tag appears.
                            wallType = dvArea.WallType.INTERNAL;
                        } else if (tagName.equals("LineTemplate")) {
                            // readElementTree copies the whole LineTemplate subtree and leaves the
                            // parser on its end tag.
                            ExtraData linesElement = readElementTree(parser);
                            if (linesElement != null) {
                                // On success the shallow copy pushed above is dropped and the full
                                // tree takes its place, so pop(true) then handles the complete
                                // tree; on failure the shallow copy is the one popped.
                                undoStack.pop(false);
                                undoStack.push(linesElement);
                            }
                            undoStack.pop(true);
                        } else if (tagName.equals("Lines")) {
                            // LinesReader consumes every Line child and leaves the parser on the
                            // Lines end tag, building walls for nearestArea inside document.
                            LinesReader reader2 = new LinesReader(document, nearestArea);
                            reader2.read(parser);
                            // The Lines element is dropped, since its content now lives in the
                            // walls, each of which keeps its own Line element as parent.
                            undoStack.pop(false);
                        } else if (tagName.equalsIgnoreCase("NameLabel")) {
                            // NameLabel keeps its Guid in labelGuid, as DimensionLabel does.
                            labelGuid = parser.getAttributeValue(noNamespace, "Guid");
                            // Position and offset are converted to logical units and held until
                            // the NameLabel end tag.
                            float x = parseFloatSafe(parser.getAttributeValue(noNamespace, "X"));
                            float y = parseFloatSafe(parser.getAttributeValue(noNamespace, "Y"));
                            areaNamePos = new PointF(x, y);
                            areaNameRotation = parseFloatOr(parser.getAttributeValue(noNamespace, "Rotation"), 0.0f);
                            float xOffset = parseFloatSafe(parser.getAttributeValue(noNamespace, "XOffset"));
                            float yOffset = parseFloatSafe(parser.getAttributeValue(noNamespace, "YOffset"));
                            areaNameOffset = new Offset(xOffset, yOffset);
                            areaLabelVisible = parseBoolean(parser.getAttributeValue(noNamespace, "Visible"), true);
                            element.removeAttribute("Guid");
                            element.removeAttribute("X");
                            element.removeAttribute("Y");
                            element.removeAttribute("XOffset");
                            element.removeAttribute("YOffset");
                            // Custom is removed without being read.
                            element.removeAttribute("Custom");
                            element.removeAttribute("Visible");
                            // A NameLabel without a TextLines child therefore keeps labelText null
                            // and produces no label at its end tag.
                            labelText = null;
                        } else if (tagName.matches("Note[0-9]+")) {
                            // Counts Note depth: a Note1 holding a Note2 gives 1 at Note1 (read)
                            // and 2 at Note2 (only kept as an element); the end tags see 2 and
                            // then 1, and each decrements.
                            ++noteCount;
                            // only top-level notes are read, nested ones are kept as plain elements
                            if (noteCount < 2) {
                                float x = parseFloatSafe(parser.getAttributeValue(noNamespace, "X"));
                                float y = parseFloatSafe(parser.getAttributeValue(noNamespace, "Y"));
                                PointF pos = new PointF(x, y);
                                float xOffset = parseFloatSafe(parser.getAttributeValue(noNamespace, "XOffset"));
                                float yOffset = parseFloatSafe(parser.getAttributeValue(noNamespace, "YOffset"));
                                Offset offset = new Offset(xOffset, yOffset);
                                noteRotation = parseFloatOr(parser.getAttributeValue(noNamespace, "Rotation"), 0.0f);
                                // InstanceIdentifier later becomes the label's guid and Identifier
                                // is passed to createLabel; the label is flagged when either one
                                // is missing or empty.
                                String instanceIdentifier = null;
                                try {
                                    instanceIdentifier = parser.getAttributeValue(noNamespace, "InstanceIdentifier");
                                } catch (Exception e) {
                                }
                                noteIdentifier = null;
                                try {
                                    noteIdentifier = parser.getAttributeValue(noNamespace, "Identifier");
                                } catch (Exception e) {
                                }
                                // A note starts with no attachment; a missing or zero TackedTo
                                // keeps it that way.
                                tackedTo = null;
                                try {
                                    String guidString = parser.getAttributeValue(noNamespace, "TackedTo");
                                    if (guidString != null) {
                                        if (!guidString.equals("00000000-0000-0000-0000-000000000000")) {
                                            tackedTo = guidString;
                                        }
                                    }
                                } catch (Exception e) {
                                }
                                element.removeAttribute("InstanceIdentifier");
                                element.removeAttribute("X");
                                element.removeAttribute("Y");
                                element.removeAttribute("XOffset");
                                element.removeAttribute("YOffset");
                                element.removeAttribute("TackedTo");
                                element.removeAttribute("Identifier");
                                element.removeAttribute("Visible");
                                notePos = pos;
                                noteOffset = offset;
                                labelText = null;
                                // Notes do not read Visible; it is removed from the element and
                                // visibility is forced on.
                                areaLabelVisible = true;
                                labelGuid = instanceIdentifier;
                            }
                        } else if (tagName.matches("Sketch[0-9]+")) {
                            // A present but malformed Guid makes UUID.fromString throw and ends
                            // the whole read; a missing Guid keeps the id createDocument assigned.
                            UUID guid = null;
                            String guidString = parser.getAttributeValue(noNamespace, "Guid");
                            if (guidString != null) {
                                guid = UUID.fromString(guidString);
                            }
                            // create the sketch document in the document manager
                            document = result.createDocument(context);
                            if (guid != null) document.setDocumentId(guid);
                            String locationString = parser.getAttributeValue(noNamespace, "SketchMouseLocation");
                            if (locationString != null && document != null) {
                                // The value is "x,y" in geometry units split at the first comma;
                                // "70,140" gives a cursor of (10, 20), and a value with no comma
                                // leaves the cursor unchanged.
                                int pos = locationString.indexOf(',');
                                if (pos >= 0) {
                                    String xString = locationString.substring(0, pos);
                                    String yString = locationString.substring(pos + 1, locationString.length());
                                    float x = parseFloatOr(xString, 0.0f);
                                    float y = parseFloatOr(yString, 0.0f);
                                    PointF mouseLoc = new PointF(scaleToLogical(x), scaleToLogical(y));
                                    document.setCursor(mouseLoc);
                                }
                            }
                            // The document is marked modified while it loads; a Matrix element
                            // later resets the flag.
                            document.setModified(true);
                            element.removeAttribute("Guid");
                            element.removeAttribute("SketchMouseLocation");
                        } else if (tagName.equals("Symbol")) {
                            // The reader gets the size, position, rotation, flips and attachment
                            // saved from the most recent ContainerControl, since the Symbol
                            // element itself carries only its name, category, guid and drawing
                            // flags.
                            SymbolReader reader2 = new SymbolReader(context, document,
                                    symbolPos, symbolWidth, symbolHeight, symbolRotation,
                                    symbolHorizontalFlip, symbolVerticalFlip, tackedTo);
                            reader2.read(parser);
                            undoStack.pop(false);
                        } else if (tagName.equalsIgnoreCase("TextLines")) {
                            // nextText leaves the parser on the TextLines end tag, so the text is
                            // stored here and the element dropped.
                            labelText = parser.nextText();
                            undoStack.pop(false);
                        } else if (tagName.equalsIgnoreCase("View")) {
                            if (document != null) {
                                // CursorX and CursorY are taken without scaling, unlike
                                // SketchMouseLocation; whichever of the two comes later sets the
                                // cursor.
                                float x = parseFloatOr(parser.getAttributeValue(noNamespace, "CursorX"), 0.0f);
                                float y = parseFloatOr(parser.getAttributeValue(noNamespace, "CursorY"), 0.0f);
                                document.setCursor(new PointF(x, y));
                            }
                        } else if (tagName.equalsIgnoreCase("LengthString")) {
                            if (document != null) {
                                // The element's text content is stored as the document's length
                                // string.
                                document.setLengthString(parser.nextText());
                            }
                        } else if (tagName.equalsIgnoreCase("Selection")) {
                            if (document != null) {
                                // Item is looked up among items already read, so a Selection
                                // placed before its item finds nothing and is skipped. Type is the
                                // position in dvSelection.Type.values(): "1" picks the second
                                // type, while a non-numeric or out-of-range Type throws and ends
                                // the read.
                                String itemString = parser.getAttributeValue(noNamespace, "Item");
                                String typeString = parser.getAttributeValue(noNamespace, "Type");
                                if (itemString != null && typeString != null) {
                                    SketchElement element2 = document.findItem(itemString);
                                    if (element2 != null) {
                                        int index = Integer.valueOf(typeString);
                                        dvSelection.Type[] typeValues = dvSelection.Type.values();
                                        document.setSelection(new dvSelection(element2, typeValues[index]));
                                    }
                                }
                            }
                        } else if (tagName.equalsIgnoreCase("Matrix") && document != null) {
                            // V0 to V8 follow the order of Android's Matrix.setValues, row by row:
                            // scale X, skew X, translate X, skew Y, scale Y, translate Y and the
                            // three perspective values; missing values become 0.
                            CanvasTransform tx = document.getTransform();
                            if (tx != null) {
                                float[] values = new float[9];
                                for (int i = 0; i < values.length; ++i) {
                                    values[i] = parseFloatOr(parser.getAttributeValue(noNamespace, matrixAttributeNames[i]), 0.0f);
                                }
                                String nameString = parser.getAttributeValue(noNamespace, "Name");
                                // The Name attribute must be present; GeometryToLogical replaces
                                // the base matrix and LogicalToDisplay the overlay matrix, and any
                                // other name leaves the transform as it was.
                                if (nameString.equalsIgnoreCase("GeometryToLogical")) {
                                    Matrix mx = tx.getBaseMatrix();
                                    mx.setValues(values);
                                    tx.setBaseMatrix(mx);
                                    // The changed transform is set back on the document so
                                    // setTransform runs with the new matrix.
                                    document.setTransform(tx);
                                } else if (nameString.equalsIgnoreCase("LogicalToDisplay")) {
                                    Matrix mx = tx.getOverlayMatrix();
                                    mx.setValues(values);
                                    tx.setOverlayMatrix(mx);
                                    document.setTransform(tx);
                                }
                            }
                            // Clears the modified flag that the Sketch start tag set.
                            document.setModified(false);
                        }
                    }
                    break;

                    case XmlPullParser.END_TAG: {
                        tagName = parser.getName();
                        // The top of the stack is this tag's ExtraData, holding the attributes
                        // left after the start-tag branch plus any children popped into it.
                        ExtraData element = undoStack.peek();
                        // Elements handed to an area, label or document below are popped with
                        // false; all others with true.
                        boolean popIt = true;
                        if (tagName.matches("Area[0-9]+")) {
                            // must finish construction of the area, now that we have all members avail.
                            if (nearestArea != null) {
                                // The area takes the element, including its remaining attributes
                                // and any kept children, as its parent data.
                                nearestArea.setParent(element);
                                // An area whose Lines block set no first vertex is added here with
                                // a default Offset; an area with vertices is not added at this
                                // point.
                                if (nearestArea.getFirstVertex() == null) document.addArea(nearestArea, new Offset());
                            }
                            popIt = false;
                            // Clearing nearestArea makes labels and Lines after this end tag
                            // ignore the finished area.
                            nearestArea = null;
                        } else if (tagName.equalsIgnoreCase("DimensionLabel")) {
                            popIt = false;
                            // A DimensionLabel outside an area produces nothing, though its
                            // positions are still reset below.
                            if (nearestArea != null) {
                                // create a label from the XML node.
                                String text = labelText;
                                // A dimension label is created even without a TextLines child,
                                // using an empty text.
                                if (text == null) text = "";
                                dvLabel label = document.createLabel(nearestArea, dimLabPos, text, null, element);
                                // Position and offset are both passed as pending values for the
                                // label to resolve.
                                label.setPendingPosition(dimLabPos, dimLabOffset);
                                if (labelGuid != null) label.setGuid(labelGuid);
                                label.setEnabled(areaLabelVisible);

                                // install the label
                                nearestArea.setDimensionLabel(label);

                                // set the "rotation" attribute
                                label.setRotation(dimLabRotation);
                                // Rotation is removed only after being applied, and only when a
                                // label was created, so elsewhere it stays on the element.
                                element.removeAttribute("Rotation");
                            }
                            // Resetting position and offset keeps a later label from reusing these
                            // values.
                            dimLabOffset = null;
                            dimLabPos = null;
                        } else if (tagName.equalsIgnoreCase("NameLabel")) {
                            popIt = false;
                            // Unlike a dimension label, a name label needs text; without it
                            // nothing is created and the element is popped without a holder.
                            if (nearestArea != null && labelText != null) {
                                element = undoStack.peek();
                                dvLabel label = document.createLabel(nearestArea, areaNamePos, labelText, null, element);
                                label.setPendingPosition(areaNamePos, areaNameOffset);
                                if (labelGuid != null) label.setGuid(labelGuid);
                                label.setEnabled(areaLabelVisible);
                                nearestArea.setAreaLabel(label);
                                label.setRotation(areaNameRotation);
                                element.removeAttribute("Rotation");
                            }
                            areaNameOffset = null;
                            areaNamePos = null;
                        } else if (tagName.matches("Note[0-9]+")) {
                            // Only the end of the top-level note, seen while noteCount is still 1,
                            // creates a label; nested note ends fall through to an ordinary pop.
                            if (noteCount < 2) {
                                popIt = false;
                                if (notePos != null && noteOffset != null) {
                                    if (document != null && labelText != null) {
                                        // For example Identifier="A" with no InstanceIdentifier
                                        // gives a flagged label, while both present and non-empty
                                        // give an unflagged one.
                                        boolean flagged = LangUtils.isEmpty(noteIdentifier) || LangUtils.isEmpty(labelGuid);
                                        if (element.getName().matches("Note[0-9]+")) {
                                            // The NoteN tag name is cleared on the stored element
                                            // before it is passed to createLabel.
                                            element.setName("");
                                        }
                                        // A null area makes this a free-standing note label rather
                                        // than one owned by an area.
                                        dvLabel label = document.createLabel(null, notePos, labelText, noteIdentifier, element);
                                        label.setPendingPosition(notePos, noteOffset);
                                        if (labelGuid != null) label.setGuid(labelGuid);
                                        // tackedTo is the value set at this note's start tag
                                        // unless a ContainerControl or AreaN between them changed
                                        // it.
                                        label.setLabel(tackedTo);
                                        label.setRotation(noteRotation);
                                        label.setFlagged(flagged);
                                        element.removeAttribute("Rotation");
                                    }
                                }
                                notePos = null;
                                noteOffset = null;
                            }
                            // Decremented for every Note end tag, nested or not, so the counter
                            // returns to 0 after the outer note closes.
                            --noteCount;
                        } else if (tagName.matches("Sketch[0-9]+")) {
                            // clear the children before storing the sketch data
                            element.clearChildren();
                            // After the children are cleared, the sketch keeps only its own
                            // remaining attributes, then later elements are ignored until the next
                            // SketchN.
                            document.setExtraData(element);
                            document = null;
                            popIt = false;
                        }
                        // Elements not handled above, and all nested notes, are popped with true.
                        undoStack.pop(popIt);
                    }
                    break;
                    case XmlPullParser.TEXT:
                    case XmlPullParser.END_DOCUMENT:
                    default:
                        break;
                }
                eventType = parser.next();
            }

            // Runs once after the whole stream is read, so every document and item exists before
            // it is called.
            dvDocument.linker();
        } catch (Exception e) {
            // Any failure, including malformed GUIDs, numbers in Selection or unexpected tags
            // thrown by the readers, is logged under the tag "Xml" and rethrown unchecked; no
            // partial manager is returned.
            Log.e("Xml", e.toString());
            throw new RuntimeException(e);
        }

        return result;
    }

    // Read an XML document into the shared DocumentManager.  If targetDoc is
    // null, the manager is cleared first and new documents are created;
    // otherwise only the sketch with targetDoc's id is read into targetDoc.
    public static void readDocumentInto(Reader reader, Context context, dvDocument targetDoc) {
        // Depth of nested Note elements; only depth 1 is turned into labels.
        int noteCount = 0;
        // Apart from the targetDoc handling, this loop matches readDocument except that Lines and
        // Symbol are read only while a sketch is open, and a note's attributes pass through locals
        // before being stored.
        try {
            dvArea.WallType wallType = dvArea.WallType.EXTERNAL;
            UndoStack undoStack = new UndoStack();

            // create a new XmlPullParser
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(reader);

            // Disabled before the manager is cleared or any sketch is touched.
            dvDocument.disableEvents(); // don't react to modifications yet
            dvDocument document = null;

            // Label and symbol attributes are collected at their start tags and
            // applied once the matching end tag is reached.
            dvArea nearestArea = null;
            float dimLabRotation = 0.0f;
            PointF dimLabPos = null;
            Offset dimLabOffset = null;

            float areaNameRotation = 0.0f;
            PointF areaNamePos = null;
            Offset areaNameOffset = null;
            boolean areaLabelVisible = true;

            String noteIdentifier = null;
            String labelText = null;
            String labelGuid = null;
            PointF notePos = null;
            Offset noteOffset = null;
            float noteRotation = 0;

            // shared by notes and symbols
            String tackedTo = null;

            PointF symbolPos = null;
            float symbolWidth = 0;
            float symbolHeight = 0;
            float symbolRotation = 0;
            boolean symbolHorizontalFlip = false;
            boolean symbolVerticalFlip = false;

            // The shared manager is used instead of a new one, so documents read here go into the
            // existing instance.
            DocumentManager documentManager = DocumentManager.getInstance();
            if (targetDoc == null) {
                // Only a full read clears the manager; reading into targetDoc keeps every other
                // document.
                documentManager.clear();
            }

            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {

                String tagName = null;
                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        tagName = parser.getName();
                        ExtraData element = new ExtraData(tagName);

                        element.readAttributes(parser, true);
                        undoStack.push(element);

                        if (tagName.matches("Area[0-9]+")) {
                            if (document != null) {
                                nearestArea = document.createArea(wallType);
                                String guidString = parser.getAttributeValue(noNamespace, "Guid");
                                if (guidString == null || guidString.length() == 0) {
                                    guidString = UUID.randomUUID().toString();
                                }
                                nearestArea.setGuid(guidString);
                                boolean livingArea = parseBoolean(parser.getAttributeValue(noNamespace, "LivingArea"), true);
                                boolean negativeArea = parseBoolean(parser.getAttributeValue(noNamespace, "NegativeArea"), false);
                                boolean nonCalculated = parseBoolean(parser.getAttributeValue(noNamespace, "NonCalculated"), false);
                                boolean showDimensionLabels = parseBoolean(parser.getAttributeValue(noNamespace, "ShowDimensionLabels"), true);
                                nearestArea.setCalcMode(nonCalculated ? dvArea.CalcMode.NO_CALC
                                        : negativeArea ? dvArea.CalcMode.SUBTRACT
                                        : livingArea ? dvArea.CalcMode.LIVING : dvArea.CalcMode.NON_LIVING);
                                String areaTackedTo = parser.getAttributeValue(noNamespace, "TackedTo");
                                if (areaTackedTo != null
                                        && !areaTackedTo.equalsIgnoreCase("00000000-0000-0000-0000-000000000000")) {
                                    nearestArea.setLabel(areaTackedTo);
                                }
                                nearestArea.setFloor(parseIntOr(parser.getAttributeValue(noNamespace, "GLALevel"), 1));
                                nearestArea.setName(parser.getAttributeValue(noNamespace, "Category"));
                                nearestArea.setLocked(parseBoolean(parser.getAttributeValue(noNamespace, "IsNestedArea"), false));
                                nearestArea.setHatched(parseBoolean(parser.getAttributeValue(noNamespace, "IsExteriorNestedArea"), false));
                                nearestArea.setIncluded(showDimensionLabels);
                                element.removeAttribute("Guid");
                                element.removeAttribute("Continuous");
                                element.removeAttribute("IsNestedArea");
                                element.removeAttribute("IsExteriorNestedArea");
                                element.removeAttribute("LivingArea");
                                element.removeAttribute("NegativeArea");
                                element.removeAttribute("NonCalculated");
                                element.removeAttribute("TackedTo");
                                element.removeAttribute("GLALevel");
                                element.removeAttribute("Category");
                                element.removeAttribute("ShowCalulation");
                                element.removeAttribute("ShowName");
                                element.removeAttribute("ShowDimensionLabels");
                                tackedTo = null;
                            }
                        } else if (tagName.equalsIgnoreCase("Areas")) {
                            wallType = dvArea.WallType.EXTERNAL;
                        } else if (tagName.matches("ContainerControl[0-9]+")) {
                            symbolRotation = parseFloatOr(parser.getAttributeValue(noNamespace, "Rotation"), 0.0f);
                            symbolWidth = parseFloatSafe(parser.getAttributeValue(noNamespace, "Width"));
                            symbolHeight = parseFloatSafe(parser.getAttributeValue(noNamespace, "Height"));
                            symbolHorizontalFlip = parseBoolean(parser.getAttributeValue(noNamespace, "HorizontalFlip"), false);
                            symbolVerticalFlip = parseBoolean(parser.getAttributeValue(noNamespace, "VerticalFlip"), false);
                            float x = parseFloatSafe(parser.getAttributeValue(noNamespace, "LocationX"));
                            float y = parseFloatSafe(parser.getAttributeValue(noNamespace, "LocationY"));
                            symbolPos = new PointF(x, y);
                            String guidString = parser.getAttributeValue(noNamespace, "TackedTo");
                            if (guidString == null || guidString.equals("00000000-0000-0000-0000-000000000000")) {
                                guidString = null;
                            }
                            tackedTo = guidString;
                        } else if (tagName.equalsIgnoreCase("DimensionLabel")) {
                            if (parser.getAttributeValue(noNamespace, "Guid") != null) {
                                UUID.fromString(parser.getAttributeValue(noNamespace, "Guid"));
                            }
                            float x = parseFloatSafe(parser.getAttributeValue(noNamespace, "X"));
                            float y = parseFloatSafe(parser.getAttributeValue(noNamespace, "Y"));
                            dimLabPos = new PointF(x, y);
                            dimLabRotation = parseFloatOr(parser.getAttributeValue(noNamespace, "Rotation"), 0.0f);
                            float xOffset = parseFloatSafe(parser.getAttributeValue(noNamespace, "XOffset"));
                            float yOffset = parseFloatSafe(parser.getAttributeValue(noNamespace, "YOffset"));
                            dimLabOffset = new Offset(xOffset, yOffset);
                            areaLabelVisible = parseBoolean(parser.getAttributeValue(noNamespace, "Visible"), true);
                            element.removeAttribute("Guid");
                            element.removeAttribute("X");
                            element.removeAttribute("Y");
                            element.removeAttribute("XOffset");
                            element.removeAttribute("YOffset");
                            element.removeAttribute("Visible");
                            labelText = null;
                            labelGuid = parser.getAttributeValue(noNamespace, "Guid");
                        } else if (tagName.equalsIgnoreCase("InteriorAreas")) {
                            wallType = dvArea.WallType.INTERNAL;
                        } else if (tagName.equals("LineTemplate")) {
                            ExtraData linesElement = readElementTree(parser);
                            if (linesElement != null) {
                                undoStack.pop(false);
                                undoStack.push(linesElement);
                            }
                            undoStack.pop(true);
                        } else if (tagName.equals("Lines") && document != null) {
                            LinesReader reader2 = new LinesReader(document, nearestArea);
                            reader2.read(parser);
                            undoStack.pop(false);
                        } else if (tagName.equalsIgnoreCase("NameLabel")) {
                            labelGuid = parser.getAttributeValue(noNamespace, "Guid");
                            float x = parseFloatSafe(parser.getAttributeValue(noNamespace, "X"));
                            float y = parseFloatSafe(parser.getAttributeValue(noNamespace, "Y"));
                            areaNamePos = new PointF(x, y);
                            areaNameRotation = parseFloatOr(parser.getAttributeValue(noNamespace, "Rotation"), 0.0f);
                            float xOffset = parseFloatSafe(parser.getAttributeValue(noNamespace, "XOffset"));
                            float yOffset = parseFloatSafe(parser.getAttributeValue(noNamespace, "YOffset"));
                            areaNameOffset = new Offset(xOffset, yOffset);
                            areaLabelVisible = parseBoolean(parser.getAttributeValue(noNamespace, "Visible"), true);
                            element.removeAttribute("Guid");
                            element.removeAttribute("X");
                            element.removeAttribute("Y");
                            element.removeAttribute("XOffset");
                            element.removeAttribute("YOffset");
                            element.removeAttribute("Custom");
                            element.removeAttribute("Visible");
                            labelText = null;
                        } else if (tagName.matches("Note[0-9]+")) {
                            ++noteCount;
                            // only top-level notes are read, nested ones are kept as plain elements
                            if (noteCount < 2) {
                                float x = parseFloatSafe(parser.getAttributeValue(noNamespace, "X"));
                                float y = parseFloatSafe(parser.getAttributeValue(noNamespace, "Y"));
                                PointF pos = new PointF(x, y);
                                float xOffset = parseFloatSafe(parser.getAttributeValue(noNamespace, "XOffset"));
                                float yOffset = parseFloatSafe(parser.getAttributeValue(noNamespace, "YOffset"));
                                Offset offset = new Offset(xOffset, yOffset);
                                // The note values are read into locals first and copied into the
                                // shared state only after the attributes are stripped.
                                float rotation = parseFloatOr(parser.getAttributeValue(noNamespace, "Rotation"), 0.0f);
                                String instanceIdentifier = null;
                                try {
                                    instanceIdentifier = parser.getAttributeValue(noNamespace, "InstanceIdentifier");
                                } catch (Exception e) {
                                }
                                noteIdentifier = null;
                                try {
                                    noteIdentifier = parser.getAttributeValue(noNamespace, "Identifier");
                                } catch (Exception e) {
                                }
                                String noteTackedTo = null;
                                try {
                                    String value = parser.getAttributeValue(noNamespace, "TackedTo");
                                    if (value != null) {
                                        if (!value.equals("00000000-0000-0000-0000-000000000000")) {
                                            noteTackedTo = value;
                                        }
                                    }
                                } catch (Exception e) {
                                }
                                element.removeAttribute("InstanceIdentifier");
                                element.removeAttribute("X");
                                element.removeAttribute("Y");
                                element.removeAttribute("XOffset");
                                element.removeAttribute("YOffset");
                                element.removeAttribute("TackedTo");
                                element.removeAttribute("Identifier");
                                element.removeAttribute("Visible");
                                noteRotation = rotation;
                                tackedTo = noteTackedTo;
                                notePos = pos;
                                noteOffset = offset;
                                labelGuid = instanceIdentifier;
                                areaLabelVisible = true;
                                labelText = null;
                            }
                        } else if (tagName.matches("Sketch[0-9]+")) {
                            UUID guid = null;
                            String guidString = parser.getAttributeValue(noNamespace, "Guid");
                            if (guidString != null) {
                                guid = UUID.fromString(guidString);
                            }
                            // A full read creates one document per SketchN, taking the file's Guid
                            // when present.
                            if (targetDoc == null) {
                                document = documentManager.createDocument(context);
                                if (guid != null) document.setDocumentId(guid);
                            } else {
                                // only the sketch matching the target document is read into it
                                if (guid != null && targetDoc.getDocumentId().compareTo(guid) == 0) {
                                    targetDoc.clear(false);
                                    targetDoc.setDocumentId(guid);
                                    document = targetDoc;
                                } else {
                                    document = null;
                                }
                            }
                            String pairString = parser.getAttributeValue(noNamespace, "SketchMouseLocation");
                            if (pairString != null && document != null) {
                                int pos = pairString.indexOf(',');
                                if (pos >= 0) {
                                    String xString = pairString.substring(0, pos);
                                    String yString = pairString.substring(pos + 1, pairString.length());
                                    float x = parseFloatOr(xString, 0.0f);
                                    float y = parseFloatOr(yString, 0.0f);
                                    PointF mouseLoc = new PointF(scaleToLogical(x), scaleToLogical(y));
                                    document.setCursor(mouseLoc);
                                }
                            }
                            // A skipped sketch has no document, so the modified flag is set only
                            // for one being read.
                            if (document != null) document.setModified(true);
                            element.removeAttribute("Guid");
                            element.removeAttribute("SketchMouseLocation");
                        } else if (tagName.equals("Symbol") && document != null) {
                            SymbolReader reader2 = new SymbolReader(context, document,
                                    symbolPos, symbolWidth, symbolHeight, symbolRotation,
                                    symbolHorizontalFlip, symbolVerticalFlip, tackedTo);
                            reader2.read(parser);
                            undoStack.pop(false);
                        } else if (tagName.equalsIgnoreCase("TextLines")) {
                            labelText = parser.nextText();
                            undoStack.pop(false);
                        } else if (tagName.equalsIgnoreCase("View")) {
                            if (document != null) {
                                float x = parseFloatOr(parser.getAttributeValue(noNamespace, "CursorX"), 0.0f);
                                float y = parseFloatOr(parser.getAttributeValue(noNamespace, "CursorY"), 0.0f);
                                document.setCursor(new PointF(x, y));
                            }
                        } else if (tagName.equalsIgnoreCase("LengthString")) {
                            if (document != null) {
                                document.setLengthString(parser.nextText());
                            }
                        } else if (tagName.equalsIgnoreCase("Selection")) {
                            if (document != null) {
                                String itemString = parser.getAttributeValue(noNamespace, "Item");
                                String typeString = parser.getAttributeValue(noNamespace, "Type");
                                if (itemString != null && typeString != null) {
                                    SketchElement element2 = document.findItem(itemString);
                                    if (element2 != null) {
                                        int index = Integer.valueOf(typeString);
                                        dvSelection.Type[] typeValues = dvSelection.Type.values();
                                        dvSelection.Type wantedType = typeValues[index];
                                        dvSelection selection = new dvSelection(element2, wantedType);
                                        document.setSelection(selection);
                                    }
                                }
                            }
                        } else if (tagName.equalsIgnoreCase("Matrix") && document != null) {
                            CanvasTransform tx = document.getTransform();
                            if (tx != null) {
                                float[] values = new float[9];
                                for (int i = 0; i < values.length; ++i) {
                                    values[i] = parseFloatOr(parser.getAttributeValue(noNamespace, matrixAttributeNames[i]), 0.0f);
                                }
                                String nameString = parser.getAttributeValue(noNamespace, "Name");
                                if (nameString.equalsIgnoreCase("GeometryToLogical")) {
                                    Matrix mx = tx.getBaseMatrix();
                                    mx.setValues(values);
                                    tx.setBaseMatrix(mx);
                                    document.setTransform(tx);
                                } else if (nameString.equalsIgnoreCase("LogicalToDisplay")) {
                                    Matrix mx = tx.getOverlayMatrix();
                                    mx.setValues(values);
                                    tx.setOverlayMatrix(mx);
                                    document.setTransform(tx);
                                }
                            }
                            document.setModified(false);
                        }
                    }
                    break;

                    case XmlPullParser.END_TAG: {
                        tagName = parser.getName();
                        ExtraData element = undoStack.peek();
                        boolean popIt = true;
                        if (tagName.matches("Area[0-9]+")) {
                            // must finish construction of the area, now that we have all members avail.
                            if (nearestArea != null) {
                                nearestArea.setParent(element);
                                if (nearestArea.getFirstVertex() == null) document.addArea(nearestArea, new Offset());
                            }
                            popIt = false;
                            nearestArea = null;
                        } else if (tagName.equalsIgnoreCase("DimensionLabel")) {
                            popIt = false;
                            if (nearestArea != null) {
                                // create a label from the XML node.
                                String text = labelText;
                                if (text == null) text = "";
                                dvLabel label = document.createLabel(nearestArea, dimLabPos, text, null, element);
                                label.setPendingPosition(dimLabPos, dimLabOffset);
                                if (labelGuid != null) label.setGuid(labelGuid);
                                label.setEnabled(areaLabelVisible);

                                // install the label
                                nearestArea.setDimensionLabel(label);

                                // set the "rotation" attribute
                                label.setRotation(dimLabRotation);
                                element.removeAttribute("Rotation");
                            }
                            dimLabOffset = null;
                            dimLabPos = null;
                        } else if (tagName.equalsIgnoreCase("NameLabel")) {
                            popIt = false;
                            if (nearestArea != null && labelText != null) {
                                element = undoStack.peek();
                                dvLabel label = document.createLabel(nearestArea, areaNamePos, labelText, null, element);
                                label.setPendingPosition(areaNamePos, areaNameOffset);
                                if (labelGuid != null) label.setGuid(labelGuid);
                                label.setEnabled(areaLabelVisible);
                                nearestArea.setAreaLabel(label);
                                label.setRotation(areaNameRotation);
                                element.removeAttribute("Rotation");
                            }
                            areaNameOffset = null;
                            areaNamePos = null;
                        } else if (tagName.matches("Note[0-9]+")) {
                            if (noteCount < 2) {
                                popIt = false;
                                if (notePos != null && noteOffset != null) {
                                    if (document != null && labelText != null) {
                                        boolean flagged = LangUtils.isEmpty(noteIdentifier) || LangUtils.isEmpty(labelGuid);
                                        if (element.getName().matches("Note[0-9]+")) {
                                            element.setName("");
                                        }
                                        dvLabel label = document.createLabel(null, notePos, labelText, noteIdentifier, element);
                                        label.setPendingPosition(notePos, noteOffset);
                                        if (labelGuid != null) label.setGuid(labelGuid);
                                        label.setLabel(tackedTo);
                                        label.setRotation(noteRotation);
                                        label.setFlagged(flagged);
                                        element.removeAttribute("Rotation");
                                    }
                                }
                                notePos = null;
                                noteOffset = null;
                            }
                            --noteCount;
                        } else if (tagName.matches("Sketch[0-9]+")) {
                            // clear the children before storing the sketch data
                            element.clearChildren();
                            // The sketch element of a skipped sketch is just popped with false and
                            // discarded.
                            if (document != null) document.setExtraData(element);
                            document = null;
                            popIt = false;
                        }
                        undoStack.pop(popIt);
                    }
                    break;
                    case XmlPullParser.TEXT:
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        break;
                }
                eventType = parser.next();
            }

            // Called even when only targetDoc was refreshed, after all events are processed.
            dvDocument.linker();
        } catch (Exception e) {
            // A failure partway through leaves targetDoc or the cleared manager as far as the read
            // had got, then rethrows unchecked.
            Log.e("Xml", e.toString());
            throw new RuntimeException(e);
        }
    }

    /**
     * Wraps the string in a StringReader and delegates, so the same targetDoc rules apply.
     */
    public static void readDocumentFromString(String xmlDoc, Context context, dvDocument targetDoc) {
        StringReader reader2 = new StringReader(xmlDoc);
        readDocumentInto(reader2, context, targetDoc);
    }

    // Write all documents of the DocumentManager as a SketchDocument XML string.
    public static String writeToString(Destination destination) {
        // Builds the whole document in memory; any serializer failure is rethrown unchecked.
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlSerializer serializer = factory.newSerializer();

            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);

            // The declaration states UTF-8 and standalone; since output goes to a StringWriter,
            // the encoding only affects the declaration text.
            serializer.startDocument("UTF-8", true);
            serializer.startTag(noNamespace, "SketchDocument");
            // The root carries a fixed DataVersion; the manager writes every sketch inside it for
            // the given destination.
            serializer.attribute(noNamespace, "DataVersion", "1.28");

            DocumentManager manager = DocumentManager.getInstance();
            manager.writeToXml(serializer, destination);

            serializer.endTag(noNamespace, "SketchDocument");
            serializer.endDocument();
            return writer.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same output as writeToString but streamed into the caller's writer; pfEncoding is only
     * written into the XML declaration, and the writer's own encoding decides the bytes.
     */
    public static void writeTo(Destination destination, Writer writer, String pfEncoding) {
        try {
            XmlPullParserFactory pullFactory = XmlPullParserFactory.newInstance();
            XmlSerializer serializer = pullFactory.newSerializer();
            serializer.setOutput(writer);

            serializer.startDocument(pfEncoding, true);
            serializer.startTag(noNamespace, "SketchDocument");
            serializer.attribute(noNamespace, "DataVersion", "1.28");
            DocumentManager manager = DocumentManager.getInstance();
            manager.writeToXml(serializer, destination);
            serializer.endTag(noNamespace, "SketchDocument");
            // endDocument closes open tags and flushes the serializer; the caller's writer is left
            // open.
            serializer.endDocument();

        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    // geometry coordinates are 7 times the logical ones
    public static float scaleToLogical(float geom) {
        // Multiplies by the float nearest one seventh, so 70 geometry units become 10 logical
        // units and 35 become 5.
        return geom * 0.14285715f;
    }

    public static float scaleToGeometry(float logical) {
        // The inverse of scaleToLogical: 10 logical units become 70 geometry units.
        return logical * 7.0f;
    }

    /**
     * Reads one Lines element into temporary walls, orders them into a chain, then creates the
     * area's real walls through the document and closes the outline when the chain ends where it
     * began.
     */
    private static class LinesReader {
        dvDocument document;
        dvArea area;

        /**
         * Temporary walls from each Line, in file order until connectLines reorders them; their
         * corners, bulges, guids and parents are copied into the real walls.
         */
        Vector<Wall> lines;
        /**
         * Set by readStart and readEnd while one Line is read and consumed at the end of readLine.
         */
        PointF startPoint, endPoint;
        /**
         * firstEnd is the area's first vertex created by connectLines; lastEnd is the end of the
         * last temporary wall read.
         */
        Wall.WallEnd firstEnd, lastEnd;
        /**
         * The last real wall created, used by read to close the outline.
         */
        Wall lastLine;

        /**
         * The area may be null when Lines appears outside an AreaN; the reader still stores it as
         * given.
         */
        public LinesReader(dvDocument document, dvArea area) {
            this.document = document;
            this.area = area;
            lines = new Vector<Wall>();
        }

        private void connectLines() {
            // With no Line children nothing is created: the area gets no first vertex and firstEnd
            // stays null, so read skips the closing step.
            int count = lines.size();
            if (count == 0) return;

            // reorder the lines so that each one starts at the corner where the previous one ends
            for (int i = 0; i < count - 1; ++i) {
                // Where the wall at i does not end at the corner where the next starts, a later
                // wall that starts at that corner is swapped into i + 1. For A(p0 to p1), C(p2 to
                // p3), B(p1 to p2), at i = 0 B is found at index 2 and the order becomes A, B, C.
                Wall first = lines.get(i);
                Wall second = lines.get(i + 1);
                Wall.WallEnd end1 = first.getEnd(true);
                Wall.WallEnd end2 = second.getEnd(false);
                // Corners are compared by reference, so two lines count as joined only when they
                // share the same PointHolder.
                if (end1.getCorner() != end2.getCorner()) {
                    PointHolder point = end1.getCorner();
                    for (int j = i + 2; j < count; ++j) {
                        Wall third = lines.get(j);
                        Wall.WallEnd end3 = third.getEnd(false);
                        if (point == end3.getCorner()) {
                            lines.set(i + 1, third);
                            lines.set(j, second);
                        }
                    }
                }
            }

            // find the last break in the chain
            int brokenAt = -1;
            for (int i = 0; i < count - 1; ++i) {
                Wall first = lines.get(i);
                Wall second = lines.get(i + 1);
                Wall.WallEnd end1 = first.getEnd(true);
                Wall.WallEnd end2 = second.getEnd(false);
                // For X(p1 to p2), Y(p5 to p6), Z(p6 to p7) the only break is after X, so brokenAt
                // is 0; with several breaks the last one wins.
                if (end1.getCorner() != end2.getCorner()) {
                    brokenAt = i;
                }
            }

            // rotate the chain so that it starts right after the break
            if (brokenAt > -1) {
                // Rotating puts the line after the break first: X, Y, Z with brokenAt 0 becomes Y,
                // Z, X, so the longest tail runs unbroken from the start.
                Vector<Wall> reordered = new Vector<Wall>();

                // put them "after" the problem point
                for (int i = brokenAt + 1; i < count; ++i) {
                    reordered.addElement(lines.get(i));
                }

                // the problem point is now "last"
                for (int i = 0; i <= brokenAt; ++i) {
                    reordered.addElement(lines.get(i));
                }

                // The sorted order is copied back into lines in place, keeping the same count.
                for (int i = 0; i < count; ++i) {
                    lines.set(i, reordered.get(i));
                }
            }

            // create the area's walls from the ordered lines, each wall starting
            // at the end of the previous one.
            Wall.WallEnd previousEnd = new Wall.WallEnd(area, lines.get(0).getEnd(false).getCorner());
            // The first corner becomes the area's first vertex and is kept so read can later join
            // the last wall back to it.
            firstEnd = previousEnd;
            area.setFirstVertex(previousEnd);
            for (int i = 0; i < count; ++i) {
                Wall wall2 = lines.get(i);

                // Each wall starts at the previous wall's new end and gets a fresh end at its own
                // end corner, so consecutive walls share one WallEnd even where the temporary
                // lines did not meet.
                Wall.WallEnd nextEnd = new Wall.WallEnd(area, wall2.getEnd(true).getCorner());
                // The real wall is created by the document with the temporary wall's bulge, then
                // takes its guid and its Line element as parent.
                Wall wall = document.createWall(previousEnd, nextEnd, wall2.getBulge(), true);
                wall.setGuid(wall2.getGuid());
                wall.setParent(wall2.getParent());
                // Only the wall from the last line is kept, for closing the outline in read.
                if (i == count - 1) lastLine = wall;
                previousEnd = nextEnd; // pass the link to the next
            }
        }

        /**
         * Reads the End corner in geometry units and scales it to logical units into endPoint.
         */
        private void readEnd(XmlPullParser parser) throws IOException, XmlPullParserException {
            float x = parseFloatSafe(parser.getAttributeValue(noNamespace, "LocationX"));
            float y = parseFloatSafe(parser.getAttributeValue(noNamespace, "LocationY"));
            endPoint = new PointF(x, y);

            // to get in the "right place" for the next tag, just read the immediate close tag
            int eventType = parser.next();
            // End must have no content: a self-closing tag gives START_TAG then END_TAG, while
            // text or a child element throws.
            if (eventType != XmlPullParser.END_TAG) {
                throw new IOException("Unexpected XML parser event in End: " + XmlPullParser.TYPES[eventType]);
            }
        }

        /**
         * The parser is on a LineN start tag; on return it is on that tag's end tag and one
         * temporary wall has been added to lines.
         */
        private void readLine(XmlPullParser parser) throws IOException, XmlPullParserException {
            UndoStack undoStack = new UndoStack();
            String tagName = parser.getName();
            ExtraData element = new ExtraData(tagName);

            element.readAttributes(parser, true);
            // A private stack collects the Line element and any extra children, separate from the
            // main loop's stack.
            undoStack.push(element);

            // A missing or empty Guid gets a random UUID so the wall always has one.
            String guidString = parser.getAttributeValue(noNamespace, "Guid");
            if (guidString == null || guidString.length() == 0)  // Make a guid if missing
            {
                guidString = UUID.randomUUID().toString();
            }

            // ArcHeight is scaled to logical units and its sign flipped: "14" gives a bulge of -2.
            float bulge = -parseFloatSafe(parser.getAttributeValue(noNamespace, "ArcHeight")); // bulge is reverse
            element.removeAttribute("Guid");
            element.removeAttribute("ArcHeight");
            // Width is removed without being read.
            element.removeAttribute("Width");

            // these will be reset in the loop below
            startPoint = null;
            // Cleared so a Line without Start or End does not reuse the previous line's corner.
            endPoint = null;

            int eventType = parser.next();
            boolean doneFlag = false;
            // Runs until the LineN end tag; Start and End consume their own end tags, so only
            // other children and the Line itself reach the END_TAG case.
            while ((eventType != XmlPullParser.END_DOCUMENT) && !doneFlag) {
                tagName = parser.getName();

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        element = new ExtraData(tagName);
                        element.readAttributes(parser, true);
                        undoStack.push(element);
                        if (tagName.equals("Start")) {
                            readStart(parser);
                            // Start and End are represented by corners, so their elements are
                            // dropped rather than kept under the Line.
                            undoStack.pop(false);
                        } else if (tagName.equals("End")) {
                            readEnd(parser);
                            undoStack.pop(false);
                        }
                        break;

                    case XmlPullParser.TEXT:
                        break;

                    case XmlPullParser.END_TAG: {
                        // Other child elements are popped with true into the Line element; when
                        // the LineN end tag arrives, element is the Line's own ExtraData.
                        element = undoStack.peek();
                        undoStack.pop(true);
                        if (parser.getName().matches("Line[0-9]+")) doneFlag = true;
                    }
                    break;

                    default:
                        // Any event other than start tag, text or end tag, such as the end of the
                        // document, aborts the read.
                        throw new IOException("Unexpected XML parser event in Line: " + XmlPullParser.TYPES[eventType]);
                }

                if (!doneFlag) eventType = parser.next();
            }

            // build the wall from the end points
            PointHolder firstVertex = document.getOrCreatePointHolder(startPoint);
            // The document supplies the holder for each point; corners are later matched by
            // reference, so lines join only where it returns the same holder.
            PointHolder secondVertex = document.getOrCreatePointHolder(endPoint);
            Wall.WallEnd startEnd = new Wall.WallEnd(area, firstVertex);
            Wall.WallEnd endEnd = new Wall.WallEnd(area, secondVertex);
            // This wall only carries data for connectLines, which creates the area's real walls
            // from it.
            Wall wall = new Wall(area, startEnd, endEnd, bulge);
            wall.setGuid(guidString);
            // The Line element, with Guid, ArcHeight and Width removed and any extra children
            // attached, becomes the wall's parent data.
            wall.setParent(element);

            // local vector of walls, all are connected, later
            lines.addElement(wall);

            // Overwritten by each Line, so after read it refers to the last line in file order.
            this.lastEnd = endEnd;
        }

        /**
         * Reads the Start corner in geometry units, scales it to logical units, and requires an
         * immediate end tag like readEnd.
         */
        private void readStart(XmlPullParser parser) throws IOException, XmlPullParserException {
            float x = parseFloatSafe(parser.getAttributeValue(noNamespace, "LocationX"));
            float y = parseFloatSafe(parser.getAttributeValue(noNamespace, "LocationY"));
            startPoint = new PointF(x, y);

            int eventType = parser.next();
            if (eventType != XmlPullParser.END_TAG) {
                throw new IOException("Unexpected XML parser event in Start: " + XmlPullParser.TYPES[eventType]);
            }
        }

        // read the lines block fully
        public void read(XmlPullParser parser) throws IOException, XmlPullParserException {
            // Reset so state from an earlier use of the reader cannot leak into this block.
            firstEnd = null;
            lastEnd = null;
            int eventType = parser.next();
            // The loop ends at the Lines end tag, since readLine consumes each LineN through its
            // own end tag.
            while (eventType != XmlPullParser.END_TAG) {
                String tagName = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Only LineN tags with at least one digit are accepted; any other child,
                        // or an unexpected event, throws and ends the whole document read.
                        if (tagName.matches("Line[0-9]+")) {
                            readLine(parser);
                        } else {
                            throw new IOException("Unexpected XML tag in Lines: " + tagName);
                        }
                        break;

                    case XmlPullParser.TEXT:
                        break;

                    default:
                        throw new IOException("Unexpected XML parser event in Lines: " + XmlPullParser.TYPES[eventType]);
                }
                eventType = parser.next();
            }

            // Walls are only created after every Line is read, because ordering needs all of them.
            connectLines();

            // close the outline if the last wall ends at the first corner
            if (firstEnd != null) {
                if (lastLine != null) {
                    Wall.WallEnd wallEnd = lastLine.getEnd(true);
                    if (wallEnd.getCorner() == firstEnd.getCorner()) {
                        // When the last wall ends at the first corner, its end is replaced by
                        // firstEnd and the wall is registered on firstEnd's other side, so the
                        // outline closes on one shared WallEnd; an open chain keeps separate ends.
                        lastLine.setEnd(true, firstEnd);
                        firstEnd.setWall(false, lastLine);
                    }
                }
            }
        }
    }

    /**
     * Reads one Symbol element using placement values captured from the enclosing
     * ContainerControl, then creates the symbol item and picks its shape.
     */
    private static class SymbolReader {
        private Context context;
        private PointF location;
        private float width;
        private float height;
        private float rotation;
        private boolean horizontalFlip;
        private boolean verticalFlip;
        /**
         * The guid string of the item the symbol is attached to, or null.
         */
        private String tackedTo;
        /**
         * Corners of the SymbolLine being read, reset for each line.
         */
        private PointF startPoint, endPoint;
        /**
         * Filled by readLines and cleared at the end of read; null or empty means the file gave no
         * custom shape.
         */
        private ArrayList<dvSymbolLine> symbolLines;
        private dvDocument document;

        /**
         * All placement values are in logical units except rotation, which is passed as written.
         */
        public SymbolReader(Context context, dvDocument document,
                            PointF location, float width, float height, float rotation,
                            boolean horizontalFlip, boolean verticalFlip, String tackedTo) {
            this.context = context;
            this.document = document;
            this.location = location;
            this.width = width;
            this.height = height;
            this.rotation = rotation;
            this.horizontalFlip = horizontalFlip;
            this.verticalFlip = verticalFlip;
            this.tackedTo = tackedTo;
        }

        /**
         * Reads the End corner of a symbol line in logical units and requires the End element to
         * be empty.
         */
        private void readEnd(XmlPullParser parser) throws IOException, XmlPullParserException {
            float x = parseFloatSafe(parser.getAttributeValue(noNamespace, "LocationX"));
            float y = parseFloatSafe(parser.getAttributeValue(noNamespace, "LocationY"));
            endPoint = new PointF(x, y);

            // to get in the "right place" for the next tag, just read the immediate close tag
            int eventType = parser.next();
            if (eventType != XmlPullParser.END_TAG) {
                throw new IOException("Unexpected XML parser event in End: " + XmlPullParser.TYPES[eventType]);
            }
        }

        /**
         * Creates a fresh list, so a second Lines element inside one Symbol replaces the lines of
         * the first.
         */
        private void readLines(XmlPullParser parser) throws IOException, XmlPullParserException {
            symbolLines = new ArrayList<>();
            int eventType = parser.next();
            while (eventType != XmlPullParser.END_TAG) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // SymbolLine may appear with or without a number, unlike LineN in wall
                        // data; any other child throws.
                        if (parser.getName().matches("SymbolLine[0-9]*")) {
                            readSymbolLine(parser);
                        } else {
                            throw new IOException("Unexpected XML tag in Lines: " + parser.getName());
                        }
                        break;

                    case XmlPullParser.TEXT:
                        break;

                    default:
                        throw new IOException("Unexpected XML parser event in Lines: " + XmlPullParser.TYPES[eventType]);
                }
                eventType = parser.next();
            }
        }

        /**
         * Reads the Start corner of a symbol line in logical units and requires the Start element
         * to be empty.
         */
        private void readStart(XmlPullParser parser) throws IOException, XmlPullParserException {
            float x = parseFloatSafe(parser.getAttributeValue(noNamespace, "LocationX"));
            float y = parseFloatSafe(parser.getAttributeValue(noNamespace, "LocationY"));
            startPoint = new PointF(x, y);

            int eventType = parser.next();
            if (eventType != XmlPullParser.END_TAG) {
                throw new IOException("Unexpected XML parser event in Start: " + XmlPullParser.TYPES[eventType]);
            }
        }

        private void readSymbolLine(XmlPullParser parser) throws IOException, XmlPullParserException {
            // ArcHeight is scaled to logical units but, unlike wall lines, keeps its sign.
            float bulge = parseFloatSafe(parser.getAttributeValue(noNamespace, "ArcHeight"));
            // Width defaults to 0.2 and is multiplied by 5: a missing Width gives 1.0, and "0.4"
            // gives 2.0.
            float lineWidth = parseFloatOr(parser.getAttributeValue(noNamespace, "Width"), 0.2f) * 5.0f;
            // Color is parsed by XmlUtil.parseArgb with black as the default; DashStyle is parsed
            // by dvSymbolLine.
            int color = XmlUtil.parseArgb(parser.getAttributeValue(noNamespace, "Color"), Color.BLACK);
            dvSymbolLine.LineStyle style = dvSymbolLine.parseLineStyle(parser.getAttributeValue(noNamespace, "DashStyle"));
            // Cleared so a line missing Start or End gets null rather than the previous line's
            // corner.
            startPoint = null;
            endPoint = null;

            int eventType = parser.next();
            // Ends at the SymbolLine end tag, since Start and End consume their own end tags.
            while (eventType != XmlPullParser.END_TAG) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("Start")) {
                            readStart(parser);
                        } else if (parser.getName().equals("End")) {
                            readEnd(parser);
                        } else {
                            throw new IOException("Unexpected XML tag in SymbolLine: " + parser.getName());
                        }
                        break;

                    case XmlPullParser.TEXT:
                        break;

                    default:
                        throw new IOException("Unexpected XML parser event in SymbolLine: " + XmlPullParser.TYPES[eventType]);
                }
                eventType = parser.next();
            }
            // Lines are added in file order.
            dvSymbolLine symbolLine = new dvSymbolLine(startPoint, endPoint, bulge, lineWidth, color, style);
            symbolLines.add(symbolLine);
        }

        // skip the current element up to its end tag
        private void skipUnknown(XmlPullParser parser) throws IOException, XmlPullParserException {
            // Discards the current element and everything inside it, logging each skipped start
            // tag at debug level.
            Log.d("Sketch", "Ignoring: " + parser.getName());
            String tagString = parser.getName();
            boolean doneFlag = false;
            do {
                int eventType = parser.next();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        Log.d("Sketch", "Ignoring: " + parser.getName());
                        break;

                    case XmlPullParser.END_TAG:
                        // Stops at the first end tag with the same name, compared
                        // case-insensitively; the caller's next() then moves past it.
                        if (parser.getName().equalsIgnoreCase(tagString)) doneFlag = true;
                        break;

                    default:
                        break;
                }
            }
            while (!doneFlag);
        }

        // read the symbol tree fully
        public void read(XmlPullParser parser) throws IOException, XmlPullParserException {
            // collect the symbol name and category
            String category = parser.getAttributeValue(noNamespace, "Category");
            // Attributes are read before the parser moves, while it is still on the Symbol start
            // tag.
            String name = parser.getAttributeValue(noNamespace, "Name");
            String guidString = parser.getAttributeValue(noNamespace, "Guid");
            // DrawLines sets whether the symbol is enabled and Transparent sets whether it is
            // filled; both default to true.
            boolean visible = parseBoolean(parser.getAttributeValue(noNamespace, "DrawLines"), true);
            boolean filled = parseBoolean(parser.getAttributeValue(noNamespace, "Transparent"), true);

            // Ends at the Symbol end tag; Lines is parsed, any other child is skipped, and events
            // other than start tag and text throw.
            int eventType = parser.next();
            while (eventType != XmlPullParser.END_TAG) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("Lines")) {
                            readLines(parser);
                        } else {
                            Log.d("Sketch", "Unexpected XML tag in Symbol: " + parser.getName());
                            skipUnknown(parser);
                        }
                        break;

                    case XmlPullParser.TEXT:
                        break;

                    default:
                        throw new IOException("Unexpected XML parser event in Symbol: " + XmlPullParser.TYPES[eventType]);
                }
                eventType = parser.next();
            }

            // Creation uses category, name and the stored location; when it returns null the
            // symbol is left out and only the line list is reset.
            SketchItem symbol = document.createSymbol(category, name, location);

            if (symbol != null) {
                dvSymbolsManager symbolManager = dvSymbolsManager.getInstance();

                // retrieve any previous symbol shape stored for this key
                String cacheKey = symbol.getGuid();
                // The shape cached under the symbol's current guid is remembered before any guid
                // change.
                SymbolShape symbolShape = symbolManager.getCachedSymbolByKey(cacheKey);

                if (guidString != null) {
                    // With a Guid in the file, the entry under the old key is removed and the guid
                    // replaced; the remembered shape can still be used below.
                    symbolManager.removeCachedSymbol(cacheKey);
                    symbol.setGuid(guidString);
                }

                // the key may have changed with the guid
                cacheKey = symbol.getGuid();
                // Shape priority: lines from the file, then the shape cached under the old key,
                // then the symbol manager's shape for category and name.
                if (symbolLines != null && symbolLines.size() > 0) {
                    symbolShape = new SymbolShape(symbolLines);
                }
                if (symbolShape == null) {
                    symbolShape = symbolManager.getSymbol(context, category, name);
                }

                // The chosen shape is cached under the final guid and installed; with none found
                // the symbol keeps no shape set here.
                if (symbolShape != null) {
                    symbolManager.putCachedSymbol(cacheKey, symbolShape);
                    symbol.setSymbol(symbolShape);
                }

                // Each scale is the stored size divided by the symbol's own size, and 0 when
                // either is not positive. A container width of 70 geometry units is 10 logical
                // units; a symbol width of 5 gives scaleX 2.
                float scaleX = 0, scaleY = 0;
                float symbolWidth = symbol.getWidth();
                if (symbolWidth > 0 && this.width > 0) {
                    scaleX = this.width / symbolWidth;
                }
                float symbolHeight = symbol.getHeight();
                if (symbolHeight > 0 && this.height > 0) {
                    scaleY = this.height / symbolHeight;
                }

                symbol.setScaleX(scaleX);
                symbol.setScaleY(scaleY);
                // Rotation, attachment, visibility, fill and flips come from the ContainerControl
                // and Symbol attributes without further conversion.
                symbol.setRotation(rotation);
                symbol.setLabel(tackedTo);
                symbol.setEnabled(visible);
                symbol.setFilled(filled);
                symbol.setHorizontalFlip(horizontalFlip);
                symbol.setVerticalFlip(verticalFlip);
            }
            // Cleared so the reader holds no lines once the symbol has been built.
            symbolLines = null;
        }
    }
}
