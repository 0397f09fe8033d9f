/*
 * Holds an ordered list of dvDocument objects and provides lookup by GUID or index, display names
 * numbered from one, a visitor pass that gathers every area, reordering by GUID, and XML output.
 * getInstance returns a single lazily created shared manager through InstanceHolder, while
 * newInstance returns a separate, empty manager each time. The list position of a document drives
 * both its display name and its SketchN element name, so reorder changes both.
 */
package com.elvobex.sketcher;

import android.content.Context;
import android.graphics.PointF;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.xmlpull.v1.XmlSerializer;

/**
 * Manager of dvDocument instances.
 */
public final class DocumentManager
{
    /*-------------------------------------------------------------------------------------------*
     * Fields
     *-------------------------------------------------------------------------------------------*/
    private ArrayList<dvDocument> documents;

    public static DocumentManager newInstance()
    {
        // Returns an independent manager, not the shared instance.
        return new DocumentManager();
    }

    /*-------------------------------------------------------------------------------------------*
     * Public methods
     *-------------------------------------------------------------------------------------------*/

    public static DocumentManager getInstance()
    {
        // The holder class is initialized on first use, so the shared manager is created the first
        // time this method is called.
        return InstanceHolder.instance;
    }

    public dvDocument createDocument(Context context) {
        dvDocument doc = new dvDocument(context);
        documents.add(doc);
        return doc;
    }

    public void clear() {
        // Replaces the list rather than emptying it, so a list obtained earlier keeps its
        // contents.
        documents = new ArrayList<dvDocument>();
    }

    public dvDocument findDocument(UUID guid) {
        // Linear search that returns null when no GUID matches.
        for (dvDocument doc : documents) {
            if (doc.getDocumentId().compareTo(guid) == 0)
                return doc;
        }
        return null;
    }

    public dvDocument getDocument(int index) {
        return documents.get(index);
    }

    public int getCount() {
        return documents.size();
    }

    /**
     * Formats the name of the document generated from the specified index
     *
     * @param index Index of the document for which the name is to be generated
     * @return Formatted document name
     */
    public String formatDocumentName(Context context, int index) {
        // Numbering starts at one: index 0 fills the format with 1.
        return String.format(context.getResources().getString(StringRes.document_name_format), Integer.valueOf(index + 1));
    }

    public String getDocumentName(Context context, dvDocument doc) {
        // A document not held by this manager has index -1, which yields the number 0.
        return formatDocumentName(context, indexOf(doc));
    }

    public int indexOf(dvDocument doc) {
        return documents.indexOf(doc);
    }

    /**
     * Areas are gathered in document order, then in whatever order each document's accept visits
     * them.
     */
    public List<dvArea> getAllAreas() {
        final List<dvArea> areas = new ArrayList<dvArea>();

        for (dvDocument doc : documents) {
            doc.accept(new SketchVisitor() {
                @Override
                public void onArea(dvArea area) {
                    areas.add(area);
                }
            });
        }
        return areas;
    }

    /**
     * Reorder the documents.
     * @param paGuids Array of document GUID strings in the desired order.
     */
    public void reorder(List<UUID> paGuids) {
        // GUIDs with no matching document are skipped, and documents whose GUID is not listed are
        // dropped from the manager; a GUID listed twice adds its document twice.
        ArrayList<dvDocument> newList = new ArrayList<dvDocument>();

        for (UUID guid : paGuids) {
            dvDocument doc = findDocument(guid);
            if (doc != null)
                newList.add(doc);
        }

        documents = newList;
    }

    public void writeToXml(XmlSerializer serializer, dvXML.Destination dest)
    {
        try {

            int iSketchIndex = 1;
            String sketchName;

            for (dvDocument doc : documents) {
                // Elements are named Sketch1, Sketch2 and so on by position, not by GUID.
                sketchName = "Sketch" + Integer.toString(iSketchIndex);

                serializer.startTag(dvXML.noNamespace, sketchName);
                serializer.attribute(dvXML.noNamespace, "Guid", doc.getDocumentId().toString());
                PointF ptSketchMouse = doc.getCursor();
                float fx = dvXML.scaleToGeometry(ptSketchMouse.x);
                float fy = dvXML.scaleToGeometry(ptSketchMouse.y);
                // The cursor is written as "x,y" after both coordinates are scaled by
                // dvXML.scaleToGeometry.
                serializer.attribute(dvXML.noNamespace, "SketchMouseLocation", Float.toString(fx) + "," + Float.toString(fy));

                ExtraData.writeElement(doc.getExtraData(), serializer, "Sketch[0-9]+");
                doc.writeToXml(serializer, dest);
                serializer.endTag(dvXML.noNamespace, sketchName);

                iSketchIndex++;
            }
        } catch (Exception e) {
            // Any failure stops output after the last fully written sketch, leaving a tag unclosed
            // in the serializer, and is only logged.
            Log.e("Sketcher", "dvDocumentManager.writeToXML", e);
        }
    }

    /*-------------------------------------------------------------------------------------------*
     * Inner classes
     *-------------------------------------------------------------------------------------------*/
    private static final class InstanceHolder
    {
        static final DocumentManager instance = new DocumentManager();
    }

    private DocumentManager()
    {
        clear();
    }
}
