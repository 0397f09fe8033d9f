/*
 * Turns a TotalXML inspection model into one JSON file with its photos and sketches embedded as
 * base64 text. generate wraps each model node in a JsonGroup subclass chosen by definition path,
 * building a tree whose nodes hold weak links to their parents. addPropertyGroups then has the
 * property, site and analysis roots build their JSON, each group adding its configured fields and
 * its children's arrays. writeJson serialises the document without its closing brace and streams
 * the photo array after it, using the same tree to find each photo's room and JSON path. All
 * working state sits in instance fields that each generate call replaces.
 */
package com.elvobex.totalmobile.fileeditor;

import android.util.Log;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.ElementDefinition;
import com.elvobex.model.Definition;
import com.elvobex.model.IDefinition;
import com.elvobex.model.BasePhotoItem;
import com.elvobex.model.FormModel;
import com.elvobex.model.IGroups;
import com.elvobex.model.ModelItem;
import com.elvobex.model.ModelNode;
import com.elvobex.model.PhotoFormDefinitions;
import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.TOTALMobileConstants;
import com.elvobex.util.Base64Encoder;
import com.elvobex.util.ImageTools;
import com.elvobex.util.LangUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonDocGenerator {
    private static final TaggedLogger log = TaggedLogger.forTag("JSONDocGenerator");

    /**
     * Document under construction. It is recreated at the start of each generate call and read by
     * every later step, including the partial serialisation in writeJson.
     */
    private JSONObject json;
    private File outputFile;
    /**
     * Top-level model items from the groups of the current TotalXML; each is cast to ModelNode
     * when its tree is built.
     */
    private List<? extends ModelItem> rootGroupNodes;
    /**
     * Element definitions keyed by feature id, taken from the same groups. writePhotos looks up a
     * photo's FORMELEMENT here to check its tag and to read its JSON path and description suffix.
     */
    private Map<String, ElementDefinition> formDefinitions;
    /**
     * Roots of the JsonGroup trees, one per top-level node that createGroup recognised.
     * findGroupById searches them, and addPropertyGroups builds the document body from them.
     */
    private List<JsonGroup> groupNodes;

    /**
     * Only stores the destination; nothing is created or opened until writeJson runs.
     */
    public JsonDocGenerator(File outputFile) {
        this.outputFile = outputFile;
    }


    public File getOutputFile() {
        return outputFile;
    }


    /**
     * Returns true only when the file was written in full. Any Throwable during setup, tree
     * building or property assembly makes it return false, and writeJson reports its own failures
     * through its return value. The order matters: groupNodes must be complete before
     * addPropertyGroups reads it, and the document must be complete before writeJson serialises
     * it.
     */
    public boolean generate(TotalXML xml) {
        json = new JSONObject();

        try {
            // An empty property object is placed first so addPropertyGroups can always fetch it.
            // It also gives the serialised document at least one key before writePhotos appends
            // its leading comma.
            json.put("property", new JSONObject());
            formDefinitions = xml.getGroups().getFeatures();

            // Only these top-level items become roots; deeper items are reached through
            // buildGroup's recursion.
            rootGroupNodes = xml.getGroups().getTopLevelGroups();

            //create a list to hold all the group nodes
            groupNodes = new ArrayList<>();

            //recurse and process the tree
            for (ModelItem node : rootGroupNodes) {
                // The cast assumes every top-level item is a ModelNode; a ClassCastException ends
                // generate with false.
                JsonGroup g = buildGroup(xml, (ModelNode) node);
                // Unrecognised top-level nodes come back null and are dropped together with their
                // whole subtree.
                if (g != null)
                    groupNodes.add(g);
            }

            addPropertyGroups(xml);

            return writeJson(xml);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Stores the field notes text under ext.notes.textnotes, creating ext and notes when missing
     * and keeping anything already in them. Empty text adds nothing. Any failure is logged and
     * ignored, so the notes never stop the file from being written.
     */
    private void addTextNotes(TotalXML xml) {
        try {
            String text = xml.getFieldNotes().readText();

            if (LangUtils.isEmpty(text)) {
                return;
            }

            if (!json.has("ext")) {
                json.put("ext", new JSONObject());
            }
            JSONObject ext = json.getJSONObject("ext");

            if (!ext.has("notes")) {
                ext.put("notes", new JSONObject());
            }

            ext.getJSONObject("notes").put("textnotes", text);

        } catch (Throwable t) {
            log.errorWithThrowable("addTextNotes", "Exception adding text notes", t);
        }
    }


    //get the proper group for the node
    private JsonGroup createGroup(ModelNode group) {
        // Chooses the JsonGroup subclass from the definition path, compared without case. The
        // first six ids give the special types. A definition whose Type attribute is exactly Room
        // becomes a RoomGroup before the remaining ids are tested, so Room typing wins over any id
        // listed after it. Every id after that gives GenericGroup. Anything else is logged and
        // returns null, which buildGroup treats as skipping the node and its children.
        if (LangUtils.stringsEqualIgnoreCase(group.getDefinition().getPath(), "5bdf9ebc-d493-4c3a-8da1-30927c069f9d")) {
            return new PropertyAnalysisGroup(group);
        } else if (LangUtils.stringsEqualIgnoreCase(group.getDefinition().getPath(), "68fbc599-0c24-4cc1-8be6-fc1d656aa1c4")) {
            return new PropertyGroup(group);
        } else if (LangUtils.stringsEqualIgnoreCase(group.getDefinition().getPath(), "6bb20afa-fea6-4096-9b31-4c2b28641558")) {
            return new SiteGroup(group);
        } else if (LangUtils.stringsEqualIgnoreCase(group.getDefinition().getPath(), "4489f20f-a4c3-4539-9d87-e55eb5ec5e44")) {
            return new StructureGroup(group);
        } else if (LangUtils.stringsEqualIgnoreCase(group.getDefinition().getPath(), "a9f98354-70fa-4e87-8d3f-43f6d4d2fb31")) {
            return new BuildingGroup(group);
        } else if (LangUtils.stringsEqualIgnoreCase(group.getDefinition().getPath(), "f6201a44-8979-4674-83f5-db104354f215")) {
            return new LevelGroup(group);
        } else if (LangUtils.stringsEqual(group.getDefinition().getAttribute("Type"), "Room")) {
            return new RoomGroup(group);
        } else if (LangUtils.stringsEqualIgnoreCase(group.getDefinition().getPath(), "963b6213-31fa-4e26-90a3-ef3ab4631ec7")) {
            return new GenericGroup(group);
        } else if (LangUtils.stringsEqualIgnoreCase(group.getDefinition().getPath(), "7ce95202-60c1-4f4d-96eb-5239b5d081f8")) {
            return new GenericGroup(group);
        } else if (LangUtils.stringsEqualIgnoreCase(group.getDefinition().getPath(), "58ea7134-51ce-462c-8f31-0106d37b18cf")) {
            return new GenericGroup(group);
        } else if (LangUtils.stringsEqualIgnoreCase(group.getDefinition().getPath(), "2cbba135-cfb2-4044-9ff0-c7c31c54473a")) {
            return new GenericGroup(group);
        } else if (LangUtils.stringsEqualIgnoreCase(group.getDefinition().getPath(), "0383193b-872c-4fbf-8bb5-4dc682fa9380")) {
            return new GenericGroup(group);
        } else if (LangUtils.stringsEqualIgnoreCase(group.getDefinition().getPath(), "ba8c3819-71cb-48ad-8da5-b13d2b184536")) {
            return new GenericGroup(group);
        } else if (LangUtils.stringsEqualIgnoreCase(group.getDefinition().getPath(), "2f72c989-fb96-46bc-b137-e5c33b96d1b5")) {
            return new GenericGroup(group);
        } else if (LangUtils.stringsEqualIgnoreCase(group.getDefinition().getPath(), "8fe71458-606f-4300-86f1-9bc81516d996")) {
            return new GenericGroup(group);
        } else if (LangUtils.stringsEqualIgnoreCase(group.getDefinition().getPath(), "024081af-a0c5-4e37-bb41-49300b5093e8")) {
            return new GenericGroup(group);
        } else if (LangUtils.stringsEqualIgnoreCase(group.getDefinition().getPath(), "27240cc5-acb2-405d-a7e9-9ed67d95f4e9")) {
            return new GenericGroup(group);
        } else if (LangUtils.stringsEqualIgnoreCase(group.getDefinition().getPath(), "00a55ec4-05a5-49b5-a15c-9f3bdd78fc46")) {
            return new GenericGroup(group);
        } else if (LangUtils.stringsEqualIgnoreCase(group.getDefinition().getPath(), "eb5eb99e-8c78-442a-aa68-d29a3c7a005e")) {
            return new GenericGroup(group);
        } else if (LangUtils.stringsEqualIgnoreCase(group.getDefinition().getPath(), "1612a12b-a1da-4c12-af61-31a4e7dc4517")) {
            return new GenericGroup(group);
        } else if (LangUtils.stringsEqualIgnoreCase(group.getDefinition().getPath(), "1327f8e2-4273-4fe8-8b80-d178f73f5447")) {
            return new GenericGroup(group);
        } else if (LangUtils.stringsEqualIgnoreCase(group.getDefinition().getPath(), "05c36419-2d00-4912-808c-38c9b6082e0e")) {
            return new GenericGroup(group);
        } else if (LangUtils.stringsEqualIgnoreCase(group.getDefinition().getPath(), "f3039714-d271-4732-acab-b28fbe525184")) {
            return new GenericGroup(group);
        } else if (LangUtils.stringsEqualIgnoreCase(group.getDefinition().getPath(), "e3f3d35d-8f70-4b03-a44c-676ffa96e148")) {
            return new GenericGroup(group);
        } else if (LangUtils.stringsEqualIgnoreCase(group.getDefinition().getPath(), "35bdd6ab-3798-4386-9071-a8b42ef2af23")) {
            return new GenericGroup(group);
        } else if (LangUtils.stringsEqualIgnoreCase(group.getDefinition().getPath(), "51f044fa-40f8-4c58-b0ab-262832b1dd34")) {
            return new GenericGroup(group);
        } else if (LangUtils.stringsEqualIgnoreCase(group.getDefinition().getPath(), "94412265-419d-429c-b140-fe79d99a4b7b")) {
            return new GenericGroup(group);
        } else if (LangUtils.stringsEqualIgnoreCase(group.getDefinition().getPath(), "33a5a086-823d-42a7-9f91-cd040903db2b")) {
            return new GenericGroup(group);
        } else if (LangUtils.stringsEqualIgnoreCase(group.getDefinition().getPath(), "d2aba6af-5cc1-4412-aa34-3a2ab7763908")) {
            return new GenericGroup(group);
        } else if (LangUtils.stringsEqualIgnoreCase(group.getDefinition().getPath(), "574c8d77-fc03-4ccd-aa64-fe3f1e3676bd")) {
            return new GenericGroup(group);
        } else if (LangUtils.stringsEqualIgnoreCase(group.getDefinition().getPath(), "6b8bf433-6461-460a-8cc8-48caef0b077e")) {
            return new GenericGroup(group);
        } else if (LangUtils.stringsEqualIgnoreCase(group.getDefinition().getPath(), "606d2dd0-03ee-4d6e-8b6e-eba4e36d2d9e")) {
            return new GenericGroup(group);
        } else if (LangUtils.stringsEqualIgnoreCase(group.getDefinition().getPath(), "753197dd-b5a4-4c88-a22f-abee2db101e8")) {
            return new GenericGroup(group);
        } else if (LangUtils.stringsEqualIgnoreCase(group.getDefinition().getPath(), "67afbb46-240e-4afa-967f-5e850ded622c")) {
            return new GenericGroup(group);
        } else if (LangUtils.stringsEqualIgnoreCase(group.getDefinition().getPath(), "6bb6102d-8dd8-4f2a-84eb-c2300a13402c")) {
            return new GenericGroup(group);
        } else if (LangUtils.stringsEqualIgnoreCase(group.getDefinition().getPath(), "a7f8f834-c321-4d15-87d9-302b36a4069c")) {
            return new GenericGroup(group);
        } else {
            // The same unknown path is logged a second time by buildGroup when it receives the
            // null.
            log.warn("createJSONGroup: unknown Group=" + group.getDefinition().getPath());
            return null;
        }
    }

    //recursively search for the group
    private JsonGroup findGroupInTree(JsonGroup node, String searchId) {
        // Depth-first, pre-order search by instance GUID, compared without case. The node itself
        // is tested before its children, and the first match in child order wins. Returns null
        // when the subtree holds no match.
        if (LangUtils.stringsEqualIgnoreCase(node.group.getInstanceGuid(), searchId)) {
            return node;
        }

        for (JsonGroup g : node.children) {
            JsonGroup found = findGroupInTree(g, searchId);
            if (found != null) {
                return found;
            }
        }

        return null;
    }

    //search through the individual nodes for the group
    private JsonGroup findGroupById(String groupId) {
        // A null id matches nothing. Otherwise each root tree is searched in the order the roots
        // were built, so a photo's ROOM value resolves to the first group carrying that GUID.
        if (groupId == null) {
            return null;
        }

        for (JsonGroup jsonGroup : groupNodes) {
            JsonGroup found = findGroupInTree(jsonGroup, groupId);
            if (found != null) {
                return found;
            }
        }

        return null;
    }

    private JSONObject mergeInto(JSONObject dest, JSONObject src) throws JSONException {
        // Shallow copy of src's top-level keys into dest: a key present in both takes src's value,
        // and nested objects are shared, not merged. Example: dest {a:1,b:2} and src {b:3,c:4}
        // leave dest as {a:1,b:3,c:4}. dest itself is returned, so callers that reassign the
        // result keep the same object.
        Iterator<String> keys = src.keys();

        while (keys.hasNext()) {
            String k = keys.next();
            dest.put(k, src.get(k));
        }

        return dest;
    }

    /**
     * Writes the file in two stages. First the in-memory document is written as text minus its
     * final brace. Then the photo and sketch array is streamed straight to the file, so images are
     * never held in the JSON tree. Text notes and source information are added before serialising
     * because they must sit inside the document. Returns false and logs when anything throws.
     */
    private boolean writeJson(TotalXML xml) {
        if (log.isLoggable(Log.DEBUG)) {
            log.debug("Output json START");
        }

        // Notes are added now, after addPropertyGroups has run, so they join whatever ext object
        // already exists.
        addTextNotes(xml);
        boolean success = false;
        //Output our json.
        try {
            //add source information
            try {
                // Failures while building the source block are ignored; the file is still written
                // without it.
                JSONObject source = new JSONObject();
                source.put("platform", "android");
                source.put("build", TOTALMobileConstants.buildNumber);
                source.put("api", "V4");
                json.put("source", source);
            } catch (Throwable t) {
                //eat
            }

            FileOutputStream out = new FileOutputStream(outputFile);
            // A buffer of 131072 bytes (128 KiB) collects the many small writes made by
            // writePhotos.
            BufferedOutputStream bufOut = new BufferedOutputStream(out, 131072);

            //output the json. Chop off the final right brace because we will be continuing to write out the JSON in this method.
            String jsonStr = json.toString();
            // Example: a document {"property":{...}} is written as {"property":{...} and
            // writePhotos later appends ,"photos":[...]} to close it. This relies on toString
            // producing one object ending in '}', and on the document holding at least one key so
            // the leading comma is valid.
            byte[] jsonBytes = jsonStr.substring(0, jsonStr.length() - 1).getBytes("UTF-8");
            bufOut.write(jsonBytes);

            // Write out our photos as a top level json object
            writePhotos(xml, bufOut);

            // Closing flushes the buffer into the file; success is set only after that.
            bufOut.close();
            success = true;
        } catch (Throwable t) {
            log.errorWithThrowable("JSON", "onComplete", t);
        }

        if (log.isLoggable(Log.DEBUG)) {
            log.debug("Output json END");
        }

        return success;
    }


    /**
     * Builds the JsonGroup subtree for one model node by recursion. The node's own type comes from
     * createGroup, then each child is built and linked through addChild, which also sets its
     * parent. A null from createGroup stops the descent, so no descendant of an unknown node
     * appears, even one of a known type. Child order follows getChildren, and that order later
     * decides the array indexes used in JSON paths.
     */
    private JsonGroup buildGroup(TotalXML xml, ModelNode group) {
        log.info("onGroup: " + group.getName() + ", type=" + group.getDefinition().getPath());

        //get the proper group for the node
        JsonGroup currentGroup = createGroup(group);

        //if we don't find a definition for this node
        if (currentGroup == null) {
            log.warn("onGroup: Unknown type: " + group.getName() + ", type=" + group.getDefinition().getPath());
            return null;
        } else {
            for (ModelItem child : group.getChildren()) {
                // The cast assumes all children are ModelNode instances.
                JsonGroup childNode = buildGroup(xml, (ModelNode) child);

                if (childNode != null) {
                    currentGroup.addChild(childNode);
                }
            }
        }

        return currentGroup;
    }


    /**
     * Builds the document body from the root groups. A PropertyGroup's fields are merged into the
     * top level, a SiteGroup's fields into the property object, and a PropertyAnalysisGroup's JSON
     * is stored whole as property.propertyAnalysis. A second pass stores each SiteGroup's extended
     * JSON as ext.property; with several site roots the last one wins. Any failure is logged and
     * skips the remaining groups, and generate still writes what was built.
     */
    private void addPropertyGroups(TotalXML xml) {
        try {
            // Fetched once; mergeInto modifies this object in place, so the document sees every
            // merge into it.
            JSONObject property = json.getJSONObject("property");
            for (JsonGroup g : groupNodes) {
                if (g instanceof PropertyGroup) {
                    // The assignment keeps json as the same object, because mergeInto returns the
                    // object it was given.
                    json = mergeInto(json, g.buildJson(xml));
                } else if (g instanceof SiteGroup) {
                    property = mergeInto(property, g.buildJson(xml));
                } else if (g instanceof PropertyAnalysisGroup) {
                    property.put("propertyAnalysis", g.buildJson(xml));
                }
            }


            if (!json.has("ext")) {
                json.put("ext", new JSONObject());
            }

            JSONObject ext = json.getJSONObject("ext");

            // Extended JSON is built in a separate pass, after the main JSON of every root has
            // been built.
            for (JsonGroup g : groupNodes) {
                if (g instanceof SiteGroup) {
                    ext.put("property", g.buildExtendedJson(xml));
                }
            }
        } catch (Throwable t) {
            log.errorWithThrowable("onRoomsEnd", t.getLocalizedMessage(), t);
        }
    }


    //Writes a JSON object containing a list of photos (base 64 encoded) and additional parameters
    private void writePhotos(TotalXML xml, OutputStream out) throws IOException {
        // Appends the photos array to an already open document. It starts with a comma because the
        // caller has written the top-level object without its closing brace, and it ends by
        // writing ]} to close both the array and that object. Each element holds a metadata object
        // and the image as encoded text written straight from the file into the stream.
        out.write(",\"photos\":[".getBytes("UTF-8"));

        // numPhotos counts every locked item, including those later skipped for lack of a room or
        // a tag mismatch. bFirst stays true until an element has actually been written.
        int numPhotos = 0;
        boolean bFirst = true;

        //Output First round of photos (MRO photos)
        java.util.List<BasePhotoItem> mroPhotos = xml.getForms().getFormsOfType(PhotoFormDefinitions.FormDef.FormType.Adhoc).get(0).getItems();
        // Only the first form of type Adhoc is read; get(0) throws when there is none, which ends
        // writeJson with false.
        for (int i = 0; i < mroPhotos.size(); i++) {
            BasePhotoItem photo = mroPhotos.get(i);

            // Items that are not locked are left out of the output altogether.
            if (photo.isLocked()) {
                ++numPhotos;
                File photoFile = new File(xml.getWorkingPath(), photo.getName());

                String room = photo.getText("ROOM");
                // A photo is written only if its ROOM value names the instance GUID of a group in
                // the built tree; photos of unknown rooms are skipped without a log entry.
                JsonGroup roomNode = findGroupById(room);
                if (roomNode != null) {
                    String formElement = photo.getText("FORMELEMENT");
                    ElementDefinition el = null;
                    if (!LangUtils.isEmpty(formElement)) {
                        // When a form element is named, its definition supplies the tag check
                        // below, the description rules and the preferred JSON path.
                        el = formDefinitions.get(formElement);
                        //Make sure they match..
                        if (el != null && !LangUtils.stringsEqual(photo.getText("TAG"), el.getValue("Tag"))) {
                            // A photo whose TAG differs from the element's Tag value is skipped.
                            // With no element definition the check is not made.
                            continue;
                        }
                    }

                    //we have a photo, let's start the photo json
                    if (i > 0 && !bFirst) {
                        // The comma goes before every element after the first one written. bFirst
                        // decides this rather than the index, since earlier items may have been
                        // skipped.
                        out.write(",".getBytes("UTF-8"));
                    }
                    out.write("{".getBytes("UTF-8"));
                    out.write("\"metadata\": {".getBytes("UTF-8"));

                    String tag = photo.getText("TAG");

                    // A TAG of the form type:rest is split at the first colon. Example:
                    // "$FIELD:_X" gives type "$FIELD" and tag "_X". A TAG with no colon is used
                    // whole, with no type.
                    int tagIdx = tag.indexOf(':');
                    String type = null;
                    if (tagIdx != -1) {
                        type = tag.substring(0, tagIdx);
                        tag = tag.substring(tagIdx + 1);
                    }

                    //Resolve $ constants
                    if (!LangUtils.isEmpty(type) && type.startsWith("$")) {
                        // A type starting with $ names a field on the room's model node, and a
                        // non-empty value is prefixed to the tag. Continuing the example, FIELD
                        // holding "2" turns the tag into "2_X"; an empty value leaves "_X".
                        String tmp = roomNode.group.findXmlValue(type.substring(1));

                        if (!LangUtils.isEmpty(tmp)) {
                            tag = tmp + tag;
                        }
                    }

                    out.write(("\"photoType\": \"" + tag + "\",").getBytes("UTF-8"));

                    // The default description comes from the groups for the room's instance GUID;
                    // the element settings below may replace it or extend it.
                    String desc = xml.getGroups().getDescription(roomNode.group.getInstanceGuid());

                    //Special handling for new car storage items
                    if (el != null && !LangUtils.isEmpty(el.getValue(ElementDefinition.tagKey)) && el.getValue(ElementDefinition.tagKey).endsWith("_CARSTORAGE_UPDATE")) {
                        desc = "Property:Storage:Updates";
                    } else if (el != null && !LangUtils.isEmpty(el.getValue(ElementDefinition.tagKey)) && el.getValue(ElementDefinition.tagKey).endsWith("_CARSTORAGE_DEFICIENCY")) {
                        desc = "Property:Storage:Deficiencies";
                    } else if (el != null) {
                        // A non-empty JSONPhotoDescriptionSuffix is appended after a colon.
                        // Example: description "A:B" and suffix "C" give "A:B:C". A suffix
                        // starting with $ is instead the name of a room field, and that field's
                        // value is appended.
                        String descSuffix = el.getValue("JSONPhotoDescriptionSuffix");
                        if (!LangUtils.isEmpty(descSuffix)) {
                            if (descSuffix.startsWith("$")) {
                                //Look at a different xml item. Make sure to strip the $
                                descSuffix = roomNode.group.findXmlValue(descSuffix.substring(1));
                            }

                            desc = desc + ":" + descSuffix;
                        }
                    }

                    out.write(("\"description\": \"" + desc + "\",").getBytes("UTF-8"));

                    //Write out the geo position. Use the photo's position first, then property level, then the default
                    double[] location = ImageTools.readGpsCoordinates(photoFile.getAbsolutePath());
                    // Exactly two values are required; any other result falls back to the document
                    // position.
                    if (location != null && location.length == 2) {
                        out.write("\"geoPosition\": {".getBytes("UTF-8"));
                        out.write(("\"latitude\": " + location[0] + ",").getBytes("UTF-8"));
                        out.write(("\"longitude\": " + location[1]).getBytes("UTF-8"));
                        out.write("},".getBytes("UTF-8"));
                    } else {
                        //TODO: Handle per form positions too
                        String lat = xml.getFieldValue("LATITUDE");
                        String lon = xml.getFieldValue("LONGITUDE");
                        out.write("\"geoPosition\": {".getBytes("UTF-8"));
                        out.write(("\"latitude\": " + (LangUtils.isEmpty(lat) ? "35.61242583333333" : lat) + ",").getBytes("UTF-8"));
                        out.write(("\"longitude\": " + (LangUtils.isEmpty(lon) ? "-97.58907416666666" : lon)).getBytes("UTF-8"));
                        out.write("},".getBytes("UTF-8"));
                    }


                    //Populate path information via our various locations
                    boolean bHasParentPath = false;
                    // The parent path comes from the element's JSONPath when it is set. Otherwise
                    // it comes from the room group's own computed path, and finally from the
                    // literal property when the room yields nothing.
                    if (el != null) {
                        String jsonPath = el.getValue("JSONPath");
                        if (!LangUtils.isEmpty(jsonPath)) {
                            out.write(("\"parentObjectJsonPath\": \"" + jsonPath + "\",").getBytes("UTF-8"));
                            bHasParentPath = true;
                        }
                    }

                    //Look to our room for an entry point
                    if (!bHasParentPath) {
                        // getJsonPath walks up through the weak parent links. In a site,
                        // structure, building, level and room chain, a room may resolve to
                        // property.structures[0].units[0].levels[1].rooms[2].
                        String range = roomNode.getJsonPath();
                        if (!LangUtils.isEmpty(range)) {
                            out.write(("\"parentObjectJsonPath\": \"" + range + "\",").getBytes("UTF-8"));
                        } else {
                            // The unresolved room id is logged and the generic property path is
                            // used.
                            log.warn("Couldn't find path for " + room);
                            out.write("\"parentObjectJsonPath\": \"property\",".getBytes("UTF-8"));
                        }
                    }

                    // Every element, photo or sketch, declares the photo as available.
                    out.write("\"photoNotAvailable\": false,".getBytes("UTF-8"));

                    //Write the time stamp of the photo
                    out.write(("\"timestamp\": " + ImageTools.getExifDate(photoFile.getAbsolutePath()).getTime() / 1000).getBytes("UTF-8"));

                    // This closes metadata; the image string follows in the same element.
                    out.write("},".getBytes("UTF-8"));

                    //Now the photo
                    out.write("\"image\": \"".getBytes("UTF-8"));

                    BufferedInputStream in = new BufferedInputStream(new FileInputStream(photoFile), 131072);
                    // The encoder reads the file through the buffered stream and writes the
                    // encoded text straight into out, so the image is never held whole as a
                    // string. The file length is passed along with the streams.
                    Base64Encoder.encode(in, out, (photoFile.length()));
                    in.close();
                    // Closes the image string and the element object.
                    out.write("\"}".getBytes("UTF-8"));

                    bFirst = false;
                }
            }
        }

        //Output sketches.
        int page = 1;
        // Sketches are looked up as sketch1.png, sketch2.png and so on in the working folder,
        // stopping at the first missing number. Example: with sketch1 and sketch2 present, sketch3
        // absent and sketch4 present, two sketch elements are written.
        File source = new File(xml.getWorkingPath(), "sketch" + page + ".png");
        while (source.exists()) {
            // A comma precedes a sketch unless it is the first sketch and no locked photo was
            // counted.
            if (page > 1 || (page == 1 && numPhotos > 0)) {
                out.write(",".getBytes("UTF-8"));
            }

            out.write("{".getBytes("UTF-8"));
            out.write("\"metadata\": {".getBytes("UTF-8"));


            // Every sketch uses type SKETCH, a page-numbered description, the document-level or
            // fallback position and the property path.
            out.write("\"photoType\": \"SKETCH\",".getBytes("UTF-8"));
            out.write(("\"description\": \"Sketch Page " + page +"\",").getBytes("UTF-8"));

            //Write out the geo position. Use the property level position, then the default
            String lat = xml.getFieldValue("LATITUDE");
            String lon = xml.getFieldValue("LONGITUDE");
            out.write("\"geoPosition\": {".getBytes("UTF-8"));
            out.write(("\"latitude\": " + (LangUtils.isEmpty(lat) ? "35.61242583333333" : lat) + ",").getBytes("UTF-8"));
            out.write(("\"longitude\": " + (LangUtils.isEmpty(lon) ? "-97.58907416666666" : lon)).getBytes("UTF-8"));
            out.write("},".getBytes("UTF-8"));

            //Populate path information via our various locations
            out.write("\"parentObjectJsonPath\": \"property\",".getBytes("UTF-8"));

            out.write("\"photoNotAvailable\": false,".getBytes("UTF-8"));

            //Write the time stamp of the photo
            out.write(("\"timestamp\": " + (source.lastModified() / 1000)).getBytes("UTF-8"));

            out.write("},".getBytes("UTF-8"));


            //Now the photo
            out.write("\"image\": \"".getBytes("UTF-8"));

            BufferedInputStream in = new BufferedInputStream(new FileInputStream(source), 131072);
            Base64Encoder.encode(in, out, (source.length()));
            in.close();

            //end it off.
            out.write("\"}".getBytes("UTF-8"));

            // Next page number; the loop ends when that file does not exist.
            ++page;
            source = new File(xml.getWorkingPath(), "sketch" + page + ".png");

        }

        // Closes the photos array and the top-level object whose brace writeJson cut off.
        out.write("]}".getBytes("UTF-8"));
    }



    //Class that will help translate the Total schema model to json
    static class GenericGroup extends JsonGroup {
        /**
         * Used for repeating child groups that carry only configured fields; both JSON forms come
         * from JsonGroup.
         */
        public GenericGroup(ModelNode g) {
            super(g);
        }

        @Override
        public String getJsonPath() {
            // Its path is whatever its parent assigns to it, which is null when the parent has no
            // rule for its definition path.
            return parent.get().getPathFor(this);
        }

        @Override
        public String getPathFor(JsonGroup child) {
            // It has no rule for its own children, so descendants of a generic group get no path.
            return null;
        }
    }


    static class RoomGroup extends JsonGroup {
        /**
         * Room groups are chosen by their definition's Type attribute. Their main JSON is built
         * from named fields, not from configured JSONPath fields.
         */
        public RoomGroup(ModelNode g) {
            super(g);
        }

        @Override
        public JSONObject buildExtendedJson(TotalXML xmlDoc) throws JSONException {
            // Extended room JSON; putOpt leaves out fields whose value is null. The room's
            // TYPEGUID picks extra content. The id that buildJson maps to KITCHEN gets an
            // appliances array and improvement fields, and the first id that buildJson maps to
            // BATHROOM gets only the improvement fields.
            JSONObject json = new JSONObject();
            json.putOpt("floorType", group.findXmlValue("EXT_ROOM_FLOOR"));
            json.putOpt("wallType", group.findXmlValue("EXT_ROOM_WALLS"));
            json.putOpt("trimType", group.findXmlValue("EXT_ROOM_TRIM"));
            json.putOpt("fireplace", group.findXmlValue("EXT_ROOM_FIREPLACE"));
            json.putOpt("woodstove", group.findXmlValue("EXT_ROOM_WOODSTOVE"));
            json.putOpt("comments", group.findXmlValue("EXT_ROOM_COMMENTS"));

            String roomType = group.getXmlValue("TYPEGUID");
            if (LangUtils.stringsEqualIgnoreCase(roomType, "82d234ed-ce7d-40b1-892a-cff96461888a")) {
                //--KITCHEN
                JSONArray appliances = new JSONArray();
                // The array is attached before it is filled, and it stays empty when no appliance
                // field has a value.
                json.put("appliances", appliances);

                // Each appliance field only needs to be non-empty. Its text is not read, except
                // for the other appliance, whose text is also copied.
                if (!LangUtils.isEmpty(group.findXmlValue("EXT_APPLIANCE_REFRIGERATOR"))) {
                    JSONObject appliance = new JSONObject();
                    appliance.put("applianceType", "REFRIGERATOR");
                    appliances.put(appliance);
                }

                if (!LangUtils.isEmpty(group.findXmlValue("EXT_APPLIANCE_RANGEOVEN"))) {
                    JSONObject appliance = new JSONObject();
                    appliance.put("applianceType", "RANGE");
                    appliances.put(appliance);
                }

                if (!LangUtils.isEmpty(group.findXmlValue("EXT_APPLIANCE_DISHWASHER"))) {
                    JSONObject appliance = new JSONObject();
                    appliance.put("applianceType", "DISHWASHER");
                    appliances.put(appliance);
                }

                if (!LangUtils.isEmpty(group.findXmlValue("EXT_APPLIANCE_DISPOSAL"))) {
                    JSONObject appliance = new JSONObject();
                    appliance.put("applianceType", "DISPOSAL");
                    appliances.put(appliance);
                }

                if (!LangUtils.isEmpty(group.findXmlValue("EXT_APPLIANCE_MICROWAVE"))) {
                    JSONObject appliance = new JSONObject();
                    appliance.put("applianceType", "MICROWAVE");
                    appliances.put(appliance);
                }

                if (!LangUtils.isEmpty(group.findXmlValue("EXT_APPLIANCE_WASHERDRYER"))) {
                    JSONObject appliance = new JSONObject();
                    appliance.put("applianceType", "WASHERDRYER");
                    appliances.put(appliance);
                }

                if (!LangUtils.isEmpty(group.findXmlValue("EXT_APPLIANCE_OTHER"))) {
                    JSONObject appliance = new JSONObject();
                    appliance.put("applianceType", "OTHER");
                    appliance.put("otherAppliance", group.findXmlValue("EXT_APPLIANCE_OTHER"));
                    appliances.put(appliance);
                }

                String tmp = group.findXmlValue("EXT_IMPROVEMENTTYPE");
                if (!LangUtils.isEmpty(tmp)) {
                    json.put("improvementType", tmp);
                }

                tmp = group.findXmlValue("EXT_IMPROVEMENTCOMPLETION");
                if (!LangUtils.isEmpty(tmp)) {
                    json.put("improvementCompletion", tmp);
                }
            } else if (LangUtils.stringsEqualIgnoreCase(roomType, "6278a05a-45ae-4e0f-91d9-3f63a2871b26")) {
                //--BATHROOM
                String tmp = group.findXmlValue("EXT_IMPROVEMENTTYPE");
                if (!LangUtils.isEmpty(tmp)) {
                    json.put("improvementType", tmp);
                }

                tmp = group.findXmlValue("EXT_IMPROVEMENTCOMPLETION");
                if (!LangUtils.isEmpty(tmp)) {
                    json.put("improvementCompletion", tmp);
                }
            }

            return json;
        }


        @Override
        public JSONObject buildJson(TotalXML xmlDoc) throws JSONException {
            // Main room JSON: roomType from TYPEGUID, then the interior deficiency, update and
            // feature children found by definition path, then plumbing fixtures, and a description
            // for unlisted types. These keys are what StructureGroup reads when it totals rooms,
            // bedrooms and baths.
            JSONObject json = new JSONObject();

            String roomTypeStr = group.getXmlValue("TYPEGUID");
            // Every branch below assigns a value, so this initial BEDROOM is never the result; an
            // id not listed falls to OTHER_ROOM.
            String roomTypeJsonVal = "BEDROOM";

            if (LangUtils.stringsEqualIgnoreCase(roomTypeStr, "5bbbe3af-d85b-43f1-9b77-0be11ab39079")) {
                roomTypeJsonVal = "FOYER";
            } else if (LangUtils.stringsEqualIgnoreCase(roomTypeStr, "ace269e9-4b51-4b36-a6bb-eb1335cfd63f")) {
                roomTypeJsonVal = "LIVING_ROOM";
            } else if (LangUtils.stringsEqualIgnoreCase(roomTypeStr, "6ecf7cad-e51c-4c18-a2ed-7f0671a7dbbf")) {
                roomTypeJsonVal = "DINING_ROOM";
            } else if (LangUtils.stringsEqualIgnoreCase(roomTypeStr, "82d234ed-ce7d-40b1-892a-cff96461888a")) {
                roomTypeJsonVal = "KITCHEN";
            } else if (LangUtils.stringsEqualIgnoreCase(roomTypeStr, "c68a6fbb-12eb-497b-a112-84f4b4fe3e9e")) {
                roomTypeJsonVal = "DEN";
            } else if (LangUtils.stringsEqualIgnoreCase(roomTypeStr, "1bc7cc00-babc-4bb5-bfb4-e42b55cc4942")) {
                roomTypeJsonVal = "FAMILY_ROOM";
            } else if (LangUtils.stringsEqualIgnoreCase(roomTypeStr, "4bb81259-6b3b-4e08-9c63-cdb82f9a4a00")) {
                roomTypeJsonVal = "REC_ROOM";
            } else if (LangUtils.stringsEqualIgnoreCase(roomTypeStr, "2f57993d-2ee7-454c-b91a-565bbd6e1116") ||
                    LangUtils.stringsEqualIgnoreCase(roomTypeStr, "75afe423-65ac-41c8-a653-78558323ef3b") ||
                    LangUtils.stringsEqualIgnoreCase(roomTypeStr, "633d399d-a3b9-44fb-bf4e-bf86856c9840")) {
                // Three ids share BEDROOM here, and the next branch gives BATHROOM for four ids.
                roomTypeJsonVal = "BEDROOM";
            } else if (LangUtils.stringsEqualIgnoreCase(roomTypeStr, "6278a05a-45ae-4e0f-91d9-3f63a2871b26") ||
                    LangUtils.stringsEqualIgnoreCase(roomTypeStr, "915c6dc6-9015-406d-9445-784377eac2c6") ||
                    LangUtils.stringsEqualIgnoreCase(roomTypeStr, "e14a62ee-02a1-4876-b26a-dcfa5ba2da35") ||
                    LangUtils.stringsEqualIgnoreCase(roomTypeStr, "f38f72a9-d16d-4635-bcde-cf9932065495")) {
                roomTypeJsonVal = "BATHROOM";
            } else if (LangUtils.stringsEqualIgnoreCase(roomTypeStr, "a7beb3e2-cdcd-4e46-b16c-e2da1b5f014d")) {
                roomTypeJsonVal = "LAUNDRY_ROOM";
            } else if (LangUtils.stringsEqualIgnoreCase(roomTypeStr, "58278c5e-eac9-4d7e-868a-5a7ac4456d64")) {
                roomTypeJsonVal = "HALL";
            } else if (LangUtils.stringsEqualIgnoreCase(roomTypeStr, "015bf198-b8cd-4e9d-acff-e30c879fe29a")) {
                roomTypeJsonVal = "LIBRARY";
            } else if (LangUtils.stringsEqualIgnoreCase(roomTypeStr, "0790e623-1da2-400a-815b-c7f9ff2dde82")) {
                roomTypeJsonVal = "MEDIA";
            } else if (LangUtils.stringsEqualIgnoreCase(roomTypeStr, "2a3c8fd9-621c-40c6-b56e-6ceceac1e30a")) {
                roomTypeJsonVal = "OFFICE";
            } else if (LangUtils.stringsEqualIgnoreCase(roomTypeStr, "4e791ddf-7496-4dae-83ee-0278b4606c11")) {
                roomTypeJsonVal = "UTILITY";
            } else if (LangUtils.stringsEqualIgnoreCase(roomTypeStr, "89962ef9-9987-4ed4-8d56-edddc4a08f2c")) {
                roomTypeJsonVal = "WORKSHOP";
            } else if (LangUtils.stringsEqualIgnoreCase(roomTypeStr, "b3297e5d-03ca-4d7f-9505-88e55c16ff6b")) {
                roomTypeJsonVal = "BUTLERS_PANTRY";
            } else {
                roomTypeJsonVal = "OTHER_ROOM";
            }

            json.put("roomType", roomTypeJsonVal);

            JSONArray deficiencyArray = new JSONArray();
            // Children are found by definition path. With none, a single NONE_OBSERVED entry is
            // written, so the array is never empty.
            List<ModelItem> deficiencies = group.findChildren("eb5eb99e-8c78-442a-aa68-d29a3c7a005e");
            if (deficiencies.size() == 0) {
                JSONObject deficiency = new JSONObject();
                deficiency.put("deficiencyName", "NONE_OBSERVED");
                deficiencyArray.put(deficiency);
            } else {
                for (ModelItem i : deficiencies) {
                    JSONObject deficiency = new JSONObject();
                    deficiency.put("deficiencyName", i.findXmlValue("INTERIORDEFICIENCY"));
                    deficiency.putOpt("deficiencyType", i.findXmlValue("INTERIORDEFICIENCYTYPE"));
                    // Severity is a boolean: true only when the field reads yes, in any case.
                    deficiency.putOpt("interiorDeficiencySeverity", JsonHelper.isYes(i.findXmlValue("INTERIORDEFICIENCYSEVERITY")));
                    deficiency.putOpt("descriptionInteriorDeficiency", i.findXmlValue("INTERIORDEFICIENCYDESCRIPTION"));

                    deficiencyArray.put(deficiency);
                }
            }
            json.put("interiorDeficiencies", deficiencyArray);

            JSONArray updatesArray = new JSONArray();
            List<ModelItem> updates = group.findChildren("1612a12b-a1da-4c12-af61-31a4e7dc4517");
            // Updates follow the same rule: no matching children yields one NONE_OBSERVED entry.
            if (updates.size() == 0) {
                JSONObject update = new JSONObject();
                update.put("interiorUpdatedComponent", "NONE_OBSERVED");
                updatesArray.put(update);
            } else {
                for (ModelItem i : updates) {
                    JSONObject update = new JSONObject();
                    update.put("interiorUpdatedComponent", i.findXmlValue("INTERIORUPDATEDCOMPONENT"));
                    update.putOpt("interiorUpdateType", i.findXmlValue("INTERIORUPDATETYPE"));
                    update.putOpt("interiorUpdateTimeframe", i.findXmlValue("INTERIORUPDATETIMEFRAME"));
                    update.putOpt("interiorUpdateDescription", i.findXmlValue("INTERIORUPDATEDESCRIPTION"));

                    updatesArray.put(update);
                }
            }
            json.put("interiorUpdates", updatesArray);


            JSONArray features = new JSONArray();
            List<ModelItem> roomFeatures = group.findChildren("1327f8e2-4273-4fe8-8b80-d178f73f5447");
            // Unlike deficiencies and updates, features stay an empty array when none exist.
            if (!roomFeatures.isEmpty()) {
                for (ModelItem i : roomFeatures) {
                    JSONObject feature = new JSONObject();
                    feature.put("roomFeatureType", i.findXmlValue("ROOMFEATURETYPE"));
                    features.put(feature);
                }
            }
            json.put("roomFeatures", features);


            //room fixtures
            String fixtures = group.findXmlValue("PLUMBINGFIXTURES");
            if (!LangUtils.isEmpty(fixtures)) {
                // A comma-separated list; each token becomes one fixture object as it stands,
                // without trimming. Example: SINK,TOILET gives
                // [{fixtureType:SINK},{fixtureType:TOILET}]. With no fixtures the key is left out
                // entirely.
                String[] tokens = fixtures.split(",");

                JSONArray fixturesJson = new JSONArray();

                for (String s : tokens) {
                    JSONObject fixture = new JSONObject();
                    fixture.put("fixtureType", s);
                    fixturesJson.put(fixture);
                }

                json.put("plumbingFixtures", fixturesJson);
            }


            //Special processing to forward room descriptions to Other items
            if (LangUtils.stringsEqualIgnoreCase(roomTypeJsonVal, "OTHER_ROOM")) {
                String tmp = group.getName();
                if (!LangUtils.isEmpty(tmp)) {
                    json.put("otherRoomTypeDescription", tmp);
                }
            }

            return json;
        }

        @Override
        public String getJsonPath() {
            // Resolved by the parent, normally a LevelGroup that indexes rooms by their Type
            // attribute.
            return parent.get().getPathFor(this);
        }

        @Override
        public String getPathFor(JsonGroup child) {
            // Child paths extend this room's path with the array that buildJson writes for that
            // child kind, indexed among siblings of the same definition path. Example: the second
            // deficiency child of a room at ...rooms[2] maps to
            // ...rooms[2].interiorDeficiencies[1]. Any other child gets null.
            if (LangUtils.stringsEqualIgnoreCase(child.group.getDefinition().getPath(), "eb5eb99e-8c78-442a-aa68-d29a3c7a005e")) {
                return parent.get().getPathFor(this) + ".interiorDeficiencies[" + indexAmongSiblings(child) + "]";
            } else if (LangUtils.stringsEqualIgnoreCase(child.group.getDefinition().getPath(), "1612a12b-a1da-4c12-af61-31a4e7dc4517")) {
                return parent.get().getPathFor(this) + ".interiorUpdates[" + indexAmongSiblings(child) + "]";
            } else if (LangUtils.stringsEqualIgnoreCase(child.group.getDefinition().getPath(), "1327f8e2-4273-4fe8-8b80-d178f73f5447")) {
                return parent.get().getPathFor(this) + ".roomFeatures[" + indexAmongSiblings(child) + "]";
            }

            return null;
        }
    }


    static class BuildingGroup extends JsonGroup {
        /**
         * A building holds levels: both JSON forms are just a levels array made from its
         * LevelGroup children, in child order.
         */
        public BuildingGroup(ModelNode g) {
            super(g);
        }

        @Override
        public JSONObject buildExtendedJson(TotalXML xmlDoc) throws JSONException {
            JSONObject json = new JSONObject();

            JSONArray levels = new JSONArray();

            // Only LevelGroup children contribute; other children are ignored here.
            for (JsonGroup child : children) {
                if (child instanceof LevelGroup) {
                    levels.put(child.buildExtendedJson(xmlDoc));
                }
            }

            json.put("levels", levels);

            return json;
        }

        /**
         * No configured fields are read for a building; the object contains only levels.
         */
        public JSONObject buildJson(TotalXML xmlDoc) throws JSONException {
            JSONObject json = new JSONObject();

            JSONArray levels = new JSONArray();

            for (JsonGroup child : children) {
                if (child instanceof LevelGroup) {
                    levels.put(child.buildJson(xmlDoc));
                }
            }

            json.put("levels", levels);

            return json;
        }

        @Override
        public String getJsonPath() {
            return parent.get().getPathFor(this);
        }

        @Override
        public String getPathFor(JsonGroup child) {
            // Level children map to levels[n], where n counts earlier siblings with the same
            // definition path. createGroup makes LevelGroup only for this id, so n equals the
            // level's position in the levels array.
            if (LangUtils.stringsEqualIgnoreCase(child.group.getDefinition().getPath(), "f6201a44-8979-4674-83f5-db104354f215")) {
                return parent.get().getPathFor(this) + ".levels[" + indexAmongSiblings(child) + "]";
            }

            return null;
        }
    }


    static class LevelGroup extends JsonGroup {
        /**
         * A level's JSON is built from named fields: area, grade and attic fields plus the rooms
         * of its RoomGroup children. Configured JSONPath fields are not used.
         */
        public LevelGroup(ModelNode g) {
            super(g);
        }

        public JSONObject buildExtendedJson(TotalXML xmlDoc) throws JSONException {
            // Attic flags are written only when their field is non-empty, and then as true for yes
            // and false for any other text.
            JSONObject json = new JSONObject();

            String tmp = group.findXmlValue("EXT_ATTIC_FLOOR");
            if (!LangUtils.isEmpty(tmp)) {
                json.putOpt("atticFloor", JsonHelper.isYes(tmp));
            }

            tmp = group.findXmlValue("EXT_ATTIC_HEATED");
            if (!LangUtils.isEmpty(tmp)) {
                json.putOpt("atticHeated", JsonHelper.isYes(tmp));
            }

            tmp = group.findXmlValue("EXT_ATTIC_FINISHED");
            if (!LangUtils.isEmpty(tmp)) {
                json.putOpt("atticFinished", JsonHelper.isYes(tmp));
            }


            JSONArray rooms = new JSONArray();

            for (JsonGroup child : children) {
                if (child instanceof RoomGroup) {
                    rooms.put(child.buildExtendedJson(xmlDoc));
                }
            }

            json.put("rooms", rooms);


            return json;
        }

        public JSONObject buildJson(TotalXML xmlDoc) throws JSONException {
            JSONObject json = new JSONObject();

            // parseIntOrString gives an Integer for whole-number text and keeps other text as a
            // string, while null gives null, which putOpt leaves out. Example: "1200" becomes
            // 1200, and "1200.5" stays "1200.5".
            json.putOpt("totalArea", JsonHelper.parseIntOrString(group.findXmlValue("LEVELAREA")));
            String areaTmp = group.findXmlValue("LEVELTOTALFINISHEDAREA");
            // Finished area falls back to the total area when no finished area was recorded.
            json.putOpt("finishedLivingArea", JsonHelper.parseIntOrString(LangUtils.isEmpty(areaTmp) ? group.findXmlValue("LEVELAREA") : areaTmp));
            // These three are always written as booleans, true only for yes, so an empty field
            // gives false. StructureGroup relies on earthContact being present in every level.
            json.putOpt("earthContact", LangUtils.stringsEqualIgnoreCase(group.findXmlValue("LEVELBELOWGRADE"), "yes"));
            json.putOpt("levelLowCeiling", LangUtils.stringsEqualIgnoreCase(group.findXmlValue("LEVELLOWCEILING"), "yes"));
            json.putOpt("attic", LangUtils.stringsEqualIgnoreCase(group.findXmlValue("ATTIC"), "yes"));
            json.putOpt("atticAccess", group.findXmlValue("ATTICACCESS"));


            json.putOpt("levelNumber", group.findXmlValue("LEVELNUMBER"));

            //below grade exits
            String exits = group.findXmlValue("BELOWGRADEEXITS");
            // Comma-separated exits are split and trimmed. Example: "DOOR, WINDOW" gives
            // ["DOOR","WINDOW"]. With no exits the key is omitted.
            if (!LangUtils.isEmpty(exits)) {
                JSONArray exitArray = new JSONArray();
                json.putOpt("belowGradeExits", exitArray);

                StringTokenizer tok = new StringTokenizer(exits, ",");
                while (tok.hasMoreTokens()) {
                    exitArray.put(tok.nextToken().trim());
                }
            }


            JSONArray rooms = new JSONArray();

            for (JsonGroup child : children) {
                if (child instanceof RoomGroup) {
                    rooms.put(child.buildJson(xmlDoc));
                }
            }

            json.put("rooms", rooms);


            return json;
        }

        @Override
        public String getJsonPath() {
            return parent.get().getPathFor(this);
        }

        @Override
        public String getPathFor(JsonGroup child) {
            // Rooms are recognised by the Type attribute, as in createGroup, so their index comes
            // from indexOfRoom rather than from the definition-path count.
            if (LangUtils.stringsEqual(child.group.getDefinition().getAttribute("Type"), "Room")) {
                return parent.get().getPathFor(this) + ".rooms[" + indexOfRoom(child) + "]";
            }

            return null;
        }

        /**
         * Position of child among this level's Room-typed children, counting only earlier rooms.
         * Example: children [room, stairs, room] give the second room index 1. Returns -1 when
         * child is not a child of this level.
         */
        public int indexOfRoom(JsonGroup child) {
            int index = 0;

            for (JsonGroup c : children) {
                if (c == child) {
                    return index;
                } else if (LangUtils.stringsEqual(c.group.getDefinition().getAttribute("Type"), "Room")) {
                    index++;
                }
            }

            return -1;
        }
    }


    static class StructureGroup extends JsonGroup {
        /**
         * A structure holds buildings (as units) and several repeating groups. Its extended JSON
         * carries counts of stories, rooms, bedrooms and baths derived from the buildings' main
         * JSON.
         */
        public StructureGroup(ModelNode g) {
            super(g);
        }

        public JSONObject buildExtendedJson(TotalXML xmlDoc) throws JSONException {
            // Starts from the configured extended fields, then adds units and the computed counts.
            JSONObject json = super.buildExtendedJson(xmlDoc);

            JSONArray units = new JSONArray();

            for (JsonGroup child : children) {
                if (child instanceof BuildingGroup) {
                    units.put(child.buildExtendedJson(xmlDoc));
                }
            }

            // The buildings' main JSON is built again here, because the counts depend on roomType,
            // earthContact and plumbingFixtures, which only the main form contains.
            JSONArray rawJsonUnits = new JSONArray();
            for (JsonGroup child : children) {
                if (child instanceof BuildingGroup) {
                    rawJsonUnits.put(child.buildJson(xmlDoc));
                }
            }


            //determine aggregate values
            double levels = 0;
            double baths = 0;
            int rooms = 0;
            int beds = 0;

            for (int i = 0; i < rawJsonUnits.length(); ++i) {
                JSONArray jsonLevel = rawJsonUnits.getJSONObject(i).getJSONArray("levels");

                for (int j = 0; j < jsonLevel.length(); ++j) {
                    JSONObject level = jsonLevel.getJSONObject(j);

                    // Each level without earth contact counts as one story.
                    boolean cont = level.getBoolean("earthContact");

                    if (!cont) {
                        ++levels;
                    }

                    JSONArray jsonRoom = level.getJSONArray("rooms");

                    for (int k = 0; k < jsonRoom.length(); ++k) {
                        JSONObject room = jsonRoom.getJSONObject(k);

                        String roomType = room.getString("roomType");

                        if (!LangUtils.isEmpty(roomType)) {
                            // BEDROOM counts both as a bedroom and, below, as a room.
                            if (LangUtils.stringsEqualIgnoreCase(roomType, "BEDROOM")) {
                                ++beds;
                            }

                            // Only these ten types count toward the room total: kitchens do, while
                            // bathrooms, halls and laundry rooms do not.
                            if (LangUtils.stringsEqualIgnoreCase(roomType, "LIVING_ROOM") ||
                                    LangUtils.stringsEqualIgnoreCase(roomType, "DINING_ROOM") ||
                                    LangUtils.stringsEqualIgnoreCase(roomType, "KITCHEN") ||
                                    LangUtils.stringsEqualIgnoreCase(roomType, "DEN") ||
                                    LangUtils.stringsEqualIgnoreCase(roomType, "FAMILY_ROOM") ||
                                    LangUtils.stringsEqualIgnoreCase(roomType, "REC_ROOM") ||
                                    LangUtils.stringsEqualIgnoreCase(roomType, "BEDROOM") ||
                                    LangUtils.stringsEqualIgnoreCase(roomType, "LIBRARY") ||
                                    LangUtils.stringsEqualIgnoreCase(roomType, "MEDIA") ||
                                    LangUtils.stringsEqualIgnoreCase(roomType, "OFFICE")) {
                                ++rooms;
                            }

                            // A bathroom's class comes from its fixture list. Any of the five tub
                            // or shower fixtures plus a sink plus a toilet adds 1, a sink plus a
                            // toilet without one adds 0.1, and any other mix adds nothing.
                            // Example: two full baths and one half bath give 2.1.
                            if (LangUtils.stringsEqualIgnoreCase(roomType, "BATHROOM")) {
                                JSONArray fixturesArray = room.getJSONArray("plumbingFixtures");

                                if (fixturesArray != null) {
                                    if (fixturesArray.length() > 0) {
                                        boolean bHasTub = false;
                                        boolean bHasSink = false;
                                        boolean bHasToilet = false;

                                        for (int l = 0; l < fixturesArray.length(); ++l) {
                                            JSONObject fixture = fixturesArray.getJSONObject(l);
                                            String fixtureType = fixture.getString("fixtureType");
                                            if (!LangUtils.isEmpty(fixtureType)) {
                                                if (LangUtils.stringsEqual(fixtureType, "TUB_SHOWER") ||
                                                        LangUtils.stringsEqual(fixtureType, "TUB_W_NO_SHOWER") ||
                                                        LangUtils.stringsEqual(fixtureType, "FREESTANDING_TUB") ||
                                                        LangUtils.stringsEqual(fixtureType, "JETTED_TUB") ||
                                                        LangUtils.stringsEqual(fixtureType, "WALK_IN_SHOWER")) {
                                                    bHasTub = true;
                                                }

                                                if (LangUtils.stringsEqual(fixtureType, "SINK") ||
                                                        LangUtils.stringsEqual(fixtureType, "DOUBLE_SINK")) {
                                                    bHasSink = true;
                                                }

                                                if (LangUtils.stringsEqual(fixtureType, "TOILET")) {
                                                    bHasToilet = true;
                                                }
                                            }
                                        }

                                        if (bHasTub && bHasSink && bHasToilet) {
                                            ++baths;
                                        } else if (!bHasTub && bHasSink && bHasToilet) {
                                            baths += .1;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }


            // Stories are rounded to one decimal. Each level adds exactly 1, so three above-grade
            // levels give 3.0.
            json.put("structureStoriesCount", Math.round(levels * 10.0) / 10.0);
            json.put("structureRoomsCount", rooms);
            json.put("structureBedroomsCount", beds);
            // Baths are stored as the accumulated double, without rounding.
            json.put("structureBathsCount", baths);


            json.put("units", units);

            return json;
        }

        public JSONObject buildJson(TotalXML xmlDoc) throws JSONException {
            // Main structure JSON: configured fields, units from the building children, then six
            // repeating groups gathered across all children and placed under top-level keys by
            // processGroup.
            JSONObject json = super.buildJson(xmlDoc);
            JSONArray units = new JSONArray();

            //Not really something that appears in the JSON. A Map of UUID->Array (or null)
            JSONObject groupsDict = new JSONObject();

            //A flat representation of all our groups.
            //(note it is important to distinguish between lists as its easy to get a hierarchy reference that isn't intended)
            JSONArray extDeficiencies = new JSONArray();
            JSONArray extUpdates = new JSONArray();
            JSONArray mechDeficiencies = new JSONArray();
            JSONArray extFeatures = new JSONArray();
            JSONArray heatingSystems = new JSONArray();
            JSONArray coolingSystems = new JSONArray();

            // Every child is offered to each of the six collectors, and a collector adds to its
            // list only when the child's definition matches its id.
            for (JsonGroup child : children) {
                if (child instanceof BuildingGroup) {
                    units.put(child.buildJson(xmlDoc));
                }

                //extGroup1 (exterior deficiencies)
                JSONObject objGroup1 = addRepeatingGroup(child, xmlDoc, "024081af-a0c5-4e37-bb41-49300b5093e8", false, groupsDict, extDeficiencies);
                // The returned dictionary and array are the ones passed in, so these reassignments
                // keep the same objects across iterations.
                groupsDict = objGroup1.getJSONObject("theGroupsDict");
                extDeficiencies = objGroup1.getJSONArray("theTypeArray");

                //extGroup2 (exterior updates)
                JSONObject objGroup2 = addRepeatingGroup(child, xmlDoc, "27240cc5-acb2-405d-a7e9-9ed67d95f4e9", false, groupsDict, extUpdates);
                groupsDict = objGroup2.getJSONObject("theGroupsDict");
                extUpdates = objGroup2.getJSONArray("theTypeArray");

                //mechGroup1 (mech deficiencies)
                JSONObject objGroup3 = addRepeatingGroup(child, xmlDoc, "00a55ec4-05a5-49b5-a15c-9f3bdd78fc46", false, groupsDict, mechDeficiencies);
                groupsDict = objGroup3.getJSONObject("theGroupsDict");
                mechDeficiencies = objGroup3.getJSONArray("theTypeArray");

                //mechGroup2 (exterior features)
                JSONObject objGroup4 = addRepeatingGroup(child, xmlDoc, "67afbb46-240e-4afa-967f-5e850ded622c", false, groupsDict, extFeatures);
                groupsDict = objGroup4.getJSONObject("theGroupsDict");
                extFeatures = objGroup4.getJSONArray("theTypeArray");

                //mechGroup3 (heating system)
                JSONObject objGroup5 = addRepeatingGroup(child, xmlDoc, "6bb6102d-8dd8-4f2a-84eb-c2300a13402c", false, groupsDict, heatingSystems);
                groupsDict = objGroup5.getJSONObject("theGroupsDict");
                heatingSystems = objGroup5.getJSONArray("theTypeArray");

                //mechGroup4 (cooling systems)
                JSONObject objGroup6 = addRepeatingGroup(child, xmlDoc, "a7f8f834-c321-4d15-87d9-302b36a4069c", false, groupsDict, coolingSystems);
                groupsDict = objGroup6.getJSONObject("theGroupsDict");
                coolingSystems = objGroup6.getJSONArray("theTypeArray");
            }
            json.put("units", units);


            // Paths without a slash put the array directly on this structure object, for example
            // as json.exteriorDeficiencies.
            processGroup(xmlDoc, json, "exteriorDeficiencies", "024081af-a0c5-4e37-bb41-49300b5093e8", false, groupsDict);
            processGroup(xmlDoc, json, "exteriorUpdates", "27240cc5-acb2-405d-a7e9-9ed67d95f4e9", false, groupsDict);
            processGroup(xmlDoc, json, "mechanicalDeficiencies", "00a55ec4-05a5-49b5-a15c-9f3bdd78fc46", false, groupsDict);
            processGroup(xmlDoc, json, "exteriorFeatures", "67afbb46-240e-4afa-967f-5e850ded622c", false, groupsDict);
            processGroup(xmlDoc, json, "heatingSystems", "6bb6102d-8dd8-4f2a-84eb-c2300a13402c", false, groupsDict);
            processGroup(xmlDoc, json, "coolingSystems", "a7f8f834-c321-4d15-87d9-302b36a4069c", false, groupsDict);

            return json;
        }

        @Override
        public String getJsonPath() {
            return parent.get().getPathFor(this);
        }

        @Override
        public String getPathFor(JsonGroup child) {
            // Each child kind maps to the array its group is written to, and the index counts
            // earlier siblings with the same definition path. Example: the first building child is
            // at <structure path>.units[0]. Indexes follow the child list, and processGroup's
            // exclusive rule removes a child together with its array entry.
            if (LangUtils.stringsEqualIgnoreCase(child.group.getDefinition().getPath(), "a9f98354-70fa-4e87-8d3f-43f6d4d2fb31")) {
                return parent.get().getPathFor(this) + ".units[" + indexAmongSiblings(child) + "]";
            } else if (LangUtils.stringsEqualIgnoreCase(child.group.getDefinition().getPath(), "024081af-a0c5-4e37-bb41-49300b5093e8")) {
                return parent.get().getPathFor(this) + ".exteriorDeficiencies[" + indexAmongSiblings(child) + "]";
            } else if (LangUtils.stringsEqualIgnoreCase(child.group.getDefinition().getPath(), "27240cc5-acb2-405d-a7e9-9ed67d95f4e9")) {
                return parent.get().getPathFor(this) + ".exteriorUpdates[" + indexAmongSiblings(child) + "]";
            } else if (LangUtils.stringsEqualIgnoreCase(child.group.getDefinition().getPath(), "00a55ec4-05a5-49b5-a15c-9f3bdd78fc46")) {
                return parent.get().getPathFor(this) + ".mechanicalDeficiencies[" + indexAmongSiblings(child) + "]";
            } else if (LangUtils.stringsEqualIgnoreCase(child.group.getDefinition().getPath(), "67afbb46-240e-4afa-967f-5e850ded622c")) {
                return parent.get().getPathFor(this) + ".exteriorFeatures[" + indexAmongSiblings(child) + "]";
            } else if (LangUtils.stringsEqualIgnoreCase(child.group.getDefinition().getPath(), "6bb6102d-8dd8-4f2a-84eb-c2300a13402c")) {
                return parent.get().getPathFor(this) + ".heatingSystems[" + indexAmongSiblings(child) + "]";
            } else if (LangUtils.stringsEqualIgnoreCase(child.group.getDefinition().getPath(), "a7f8f834-c321-4d15-87d9-302b36a4069c")) {
                return parent.get().getPathFor(this) + ".coolingSystems[" + indexAmongSiblings(child) + "]";
            }

            return null;
        }
    }


    static class SiteGroup extends JsonGroup {
        /**
         * The site root. Its JSON is merged into the property object, so its own path is the
         * literal property, and all structure and site-level repeating-group paths start there.
         */
        public SiteGroup(ModelNode g) {
            super(g);
        }

        //helper method to find the in-ground pool
        private JSONObject findIngroundPool(JSONObject json) throws JSONException {
            // Looks in site.siteFeature.siteImprovements for the first entry whose
            // siteImprovementType is INGROUND_POOL. Reading the path through
            // getOrCreateArrayAtPath creates the site and siteFeature objects and an empty array
            // when they are missing, so the JSON gains those keys even when no pool exists.
            JSONArray jsonSiteImprovements = JsonHelper.getOrCreateArrayAtPath(json, "site/siteFeature/siteImprovements");

            if (jsonSiteImprovements == null || jsonSiteImprovements.length() <= 0) {
                return null;
            }


            //loop through all the site improvements
            for (int i = 0; i < jsonSiteImprovements.length(); ++i) {
                JSONObject jsonSiteImprovement = jsonSiteImprovements.getJSONObject(i);

                if (jsonSiteImprovement.has("siteImprovementType") && LangUtils.objectsEqual(jsonSiteImprovement.get("siteImprovementType"), "INGROUND_POOL")) {
                    return jsonSiteImprovement;
                }
            }

            //we didn't find one, return null
            return null;
        }


        public JSONObject buildExtendedJson(TotalXML xmlDoc) throws JSONException {
            // Extended site JSON: configured extended fields, the structures' extended JSON, and
            // the gas-service groups, whose extended JSON is gathered because extended is true.
            JSONObject json = super.buildExtendedJson(xmlDoc);

            JSONArray structures = new JSONArray();

            //Not really something that appears in the JSON. A Map of UUID->Array (or null)
            JSONObject groupsDict = new JSONObject();

            //A flat representation of all our groups.
            //(note it is important to distinguish between lists as its easy to get a hierarchy reference that isn't intended)
            //extGroup15 (gas services)
            JSONArray gasServices = new JSONArray();

            for (JsonGroup child : children) {
                if (child instanceof StructureGroup) {
                    structures.put(child.buildExtendedJson(xmlDoc));
                }

                //extGroup15 (gas services)
                JSONObject objGroup1 = addRepeatingGroup(child, xmlDoc, "753197dd-b5a4-4c88-a22f-abee2db101e8", true, groupsDict, gasServices);
                groupsDict = objGroup1.getJSONObject("theGroupsDict");
                gasServices = objGroup1.getJSONArray("theTypeArray");
            }
            json.put("structures", structures);

            // The leading slash is stripped, so gas services land at site.siteUtility.gasServices
            // inside this site object.
            processGroup(xmlDoc, json, "/site/siteUtility/gasServices", "753197dd-b5a4-4c88-a22f-abee2db101e8", true, groupsDict);

            return json;
        }


        public JSONObject buildJson(TotalXML xmlDoc) throws JSONException {
            // Main site JSON: configured fields, structures, and eighteen repeating groups
            // collected from the children and written by processGroup. In-ground pool concerns are
            // attached to the pool entry last.
            JSONObject json = super.buildJson(xmlDoc);
            JSONArray structures = new JSONArray();

            //Not really something that appears in the JSON. A Map of UUID->Array (or null)
            JSONObject groupsDict = new JSONObject();

            //A flat representation of all our groups.
            //(note it is important to distinguish between lists as its easy to get a hierarchy reference that isn't intended)
            JSONArray carStorages = new JSONArray();
            JSONArray carUpdates = new JSONArray();
            JSONArray attachedGarageUpdates = new JSONArray();
            JSONArray detachedGarageUpdates = new JSONArray();
            JSONArray builtinGarageUpdates = new JSONArray();
            JSONArray carDeficiencies = new JSONArray();
            JSONArray attachedGarageDeficiencies = new JSONArray();
            JSONArray detachedGarageDeficiencies = new JSONArray();
            JSONArray builtinGarageDeficiencies = new JSONArray();
            JSONArray electricalServices = new JSONArray();
            JSONArray waterServices = new JSONArray();
            JSONArray sewerServices = new JSONArray();
            JSONArray siteImprovements = new JSONArray();
            JSONArray featuresSiteConditions = new JSONArray();
            JSONArray siteImprovements2 = new JSONArray();
            JSONArray featuresAnscillary = new JSONArray();
            JSONArray ancillaryViewsArray = new JSONArray();
            JSONArray featuresWaterfront = new JSONArray();

            // Each child goes through all eighteen collectors; only those whose id matches its
            // definition add anything.
            for (JsonGroup child : children) {
                if (child instanceof StructureGroup) {
                    structures.put(child.buildJson(xmlDoc));
                }

                //carStorage1 (carStorages)
                JSONObject objGroup1 = addRepeatingGroup(child, xmlDoc, "05c36419-2d00-4912-808c-38c9b6082e0e", false, groupsDict, carStorages);
                groupsDict = objGroup1.getJSONObject("theGroupsDict");
                carStorages = objGroup1.getJSONArray("theTypeArray");

                //carStorage13 (carUpdates)
                JSONObject objGroup2 = addRepeatingGroup(child, xmlDoc, "f3039714-d271-4732-acab-b28fbe525184", false, groupsDict, carUpdates);
                groupsDict = objGroup2.getJSONObject("theGroupsDict");
                carUpdates = objGroup2.getJSONArray("theTypeArray");

                //carStorage14 (attachedGarageUpdates)
                JSONObject objGroup3 = addRepeatingGroup(child, xmlDoc, "e3f3d35d-8f70-4b03-a44c-676ffa96e148", false, groupsDict, attachedGarageUpdates);
                groupsDict = objGroup3.getJSONObject("theGroupsDict");
                attachedGarageUpdates = objGroup3.getJSONArray("theTypeArray");

                //carStorage15 (detachedGarageUpdates)
                JSONObject objGroup4 = addRepeatingGroup(child, xmlDoc, "35bdd6ab-3798-4386-9071-a8b42ef2af23", false, groupsDict, detachedGarageUpdates);
                groupsDict = objGroup4.getJSONObject("theGroupsDict");
                detachedGarageUpdates = objGroup4.getJSONArray("theTypeArray");

                //carStorage16 (builtinGarageUpdates)
                JSONObject objGroup5 = addRepeatingGroup(child, xmlDoc, "51f044fa-40f8-4c58-b0ab-262832b1dd34", false, groupsDict, builtinGarageUpdates);
                groupsDict = objGroup5.getJSONObject("theGroupsDict");
                builtinGarageUpdates = objGroup5.getJSONArray("theTypeArray");

                //carStorage18 (carDeficiencies)
                JSONObject objGroup6 = addRepeatingGroup(child, xmlDoc, "94412265-419d-429c-b140-fe79d99a4b7b", false, groupsDict, carDeficiencies);
                groupsDict = objGroup6.getJSONObject("theGroupsDict");
                carDeficiencies = objGroup6.getJSONArray("theTypeArray");

                //carStorage19 (attachedGarageDeficiencies)
                JSONObject objGroup7 = addRepeatingGroup(child, xmlDoc, "33a5a086-823d-42a7-9f91-cd040903db2b", false, groupsDict, attachedGarageDeficiencies);
                groupsDict = objGroup7.getJSONObject("theGroupsDict");
                attachedGarageDeficiencies = objGroup7.getJSONArray("theTypeArray");

                //carStorage20 (detachedGarageDeficiencies)
                JSONObject objGroup8 = addRepeatingGroup(child, xmlDoc, "d2aba6af-5cc1-4412-aa34-3a2ab7763908", false, groupsDict, detachedGarageDeficiencies);
                groupsDict = objGroup8.getJSONObject("theGroupsDict");
                detachedGarageDeficiencies = objGroup8.getJSONArray("theTypeArray");

                //carStorage21 (builtinGarageDeficiencies)
                JSONObject objGroup9 = addRepeatingGroup(child, xmlDoc, "574c8d77-fc03-4ccd-aa64-fe3f1e3676bd", false, groupsDict, builtinGarageDeficiencies);
                groupsDict = objGroup9.getJSONObject("theGroupsDict");
                builtinGarageDeficiencies = objGroup9.getJSONArray("theTypeArray");

                //siteFeaturesGroup24 (electricalServices)
                JSONObject objGroup10 = addRepeatingGroup(child, xmlDoc, "963b6213-31fa-4e26-90a3-ef3ab4631ec7", false, groupsDict, electricalServices);
                groupsDict = objGroup10.getJSONObject("theGroupsDict");
                electricalServices = objGroup10.getJSONArray("theTypeArray");

                //siteFeaturesGroup25 (waterServices)
                JSONObject objGroup11 = addRepeatingGroup(child, xmlDoc, "58ea7134-51ce-462c-8f31-0106d37b18cf", false, groupsDict, waterServices);
                groupsDict = objGroup11.getJSONObject("theGroupsDict");
                waterServices = objGroup11.getJSONArray("theTypeArray");

                //siteFeaturesGroup26 (sewerServices)
                JSONObject objGroup12 = addRepeatingGroup(child, xmlDoc, "7ce95202-60c1-4f4d-96eb-5239b5d081f8", false, groupsDict, sewerServices);
                groupsDict = objGroup12.getJSONObject("theGroupsDict");
                sewerServices = objGroup12.getJSONArray("theTypeArray");

                //siteFeaturesGroup27 (featuresSiteConditions)
                JSONObject objGroup13 = addRepeatingGroup(child, xmlDoc, "6b8bf433-6461-460a-8cc8-48caef0b077e", false, groupsDict, featuresSiteConditions);
                groupsDict = objGroup13.getJSONObject("theGroupsDict");
                featuresSiteConditions = objGroup13.getJSONArray("theTypeArray");

                //siteFeaturesGroup30 (featuresAnscillary)
                JSONObject objGroup14 = addRepeatingGroup(child, xmlDoc, "ba8c3819-71cb-48ad-8da5-b13d2b184536", false, groupsDict, featuresAnscillary);
                groupsDict = objGroup14.getJSONObject("theGroupsDict");
                featuresAnscillary = objGroup14.getJSONArray("theTypeArray");

                //siteFeaturesGroup31 (ancillaryViewsArray)
                JSONObject objGroup15 = addRepeatingGroup(child, xmlDoc, "0383193b-872c-4fbf-8bb5-4dc682fa9380", false, groupsDict, ancillaryViewsArray);
                groupsDict = objGroup15.getJSONObject("theGroupsDict");
                ancillaryViewsArray = objGroup15.getJSONArray("theTypeArray");

                //siteFeaturesGroup32 (siteFeatures)
                JSONObject objGroup16 = addRepeatingGroup(child, xmlDoc, "2cbba135-cfb2-4044-9ff0-c7c31c54473a", false, groupsDict, siteImprovements);
                groupsDict = objGroup16.getJSONObject("theGroupsDict");
                siteImprovements = objGroup16.getJSONArray("theTypeArray");

                //siteFeaturesGroup38 (siteImprovements2)
                JSONObject objGroup17 = addRepeatingGroup(child, xmlDoc, "8fe71458-606f-4300-86f1-9bc81516d996", false, groupsDict, siteImprovements2);
                groupsDict = objGroup17.getJSONObject("theGroupsDict");
                siteImprovements2 = objGroup17.getJSONArray("theTypeArray");

                //siteFeaturesGroup39 (featuresWaterfront)
                JSONObject objGroup18 = addRepeatingGroup(child, xmlDoc, "2f72c989-fb96-46bc-b137-e5c33b96d1b5", false, groupsDict, featuresWaterfront);
                groupsDict = objGroup18.getJSONObject("theGroupsDict");
                featuresWaterfront = objGroup18.getJSONArray("theTypeArray");
            }
            json.put("structures", structures);

            // Order matters here. carStorages must be written before the update and deficiency
            // calls, which look up site.carStorages in this object and attach arrays to its
            // entries by type. Those two ids route processGroup to the attach helpers, which also
            // read the other garage ids collected above.
            processGroup(xmlDoc, json, "/site/carStorages", "05c36419-2d00-4912-808c-38c9b6082e0e", false, groupsDict);
            processGroup(xmlDoc, json, "/site/carStorages/carStorageUpdates", "f3039714-d271-4732-acab-b28fbe525184", false, groupsDict);
            processGroup(xmlDoc, json, "/site/carStorages/carStorageDeficiencies", "94412265-419d-429c-b140-fe79d99a4b7b", false, groupsDict);
            processGroup(xmlDoc, json, "/site/siteUtility/electricalServices", "963b6213-31fa-4e26-90a3-ef3ab4631ec7", false, groupsDict);
            processGroup(xmlDoc, json, "/site/siteUtility/waterServices", "58ea7134-51ce-462c-8f31-0106d37b18cf", false, groupsDict);
            processGroup(xmlDoc, json, "/site/siteUtility/sewerServices", "7ce95202-60c1-4f4d-96eb-5239b5d081f8", false, groupsDict);
            processGroup(xmlDoc, json, "/site/siteFeature/adverseSiteConditions", "6b8bf433-6461-460a-8cc8-48caef0b077e", false, groupsDict);
            processGroup(xmlDoc, json, "/site/siteFeature/siteImprovements", "ba8c3819-71cb-48ad-8da5-b13d2b184536", false, groupsDict);
            processGroup(xmlDoc, json, "/site/siteFeature/location/ancillaryLocations", "0383193b-872c-4fbf-8bb5-4dc682fa9380", false, groupsDict);
            processGroup(xmlDoc, json, "/site/siteFeature/view/ancillaryViews", "2cbba135-cfb2-4044-9ff0-c7c31c54473a", false, groupsDict);
            processGroup(xmlDoc, json, "/site/siteFeature/waterfrontSiteImprovements", "8fe71458-606f-4300-86f1-9bc81516d996", false, groupsDict);
            processGroup(xmlDoc, json, "/site/siteFeature/nonResidentialUses", "2f72c989-fb96-46bc-b137-e5c33b96d1b5", false, groupsDict);


            // Runs after siteImprovements is written, so the pool entry, if any, can be found and
            // given its concerns.
            JSONObject objGroupPoolConcern = findIngroundPool(json);

            //here is where we handle the RM group of stuff
            if (objGroupPoolConcern != null) {
                // Concern ids are looked up under this site's instance GUID and parsed as integers
                // to read their fields.
                List<String> poolConcerns = xmlDoc.getGroups().getIdsByTypeAndParent("606d2dd0-03ee-4d6e-8b6e-eba4e36d2d9e", group.getInstanceGuid(), IGroups.GroupIdType.NUM);

                if (poolConcerns.size() > 0) {

                    //new concern array that we'll add into our existing json
                    JSONArray newPoolConcernArray = new JSONArray();

                    //loop through the concerns for this pool and build the output
                    for (String id : poolConcerns) {
                        JSONObject poolConcern = new JSONObject();

                        //get the concern instance number
                        int poolConcernInstanceNumber = Integer.parseInt(id);

                        // Both values are read by instance number from the groups, not from the
                        // JsonGroup tree.
                        poolConcern.putOpt("poolConcernType", xmlDoc.getGroups().getRoomFieldValue(poolConcernInstanceNumber, "INGROUNDPOOLCONCERN"));
                        poolConcern.putOpt("descriptionPoolConcern", xmlDoc.getGroups().getRoomFieldValue(poolConcernInstanceNumber, "INGROUNDPOOLCONCERNDESCRIPTION"));

                        // A concern with neither field set is dropped, and the key is added only
                        // if at least one concern remains.
                        if (poolConcern.length() > 0) {
                            newPoolConcernArray.put(poolConcern);
                        }
                    }

                    if (newPoolConcernArray.length() > 0) {
                        //attach the concerns to the in-ground pool
                        objGroupPoolConcern.put("ingroundPoolConcerns", newPoolConcernArray);
                    }
                }

            }

            return json;
        }

        @Override
        public String getJsonPath() {
            return "property";
        }

        @Override
        public String getPathFor(JsonGroup child) {
            // Most site-level kinds map to a fixed array under property.site. The four update ids
            // all index into carStorageUpdates and the four deficiency ids into
            // carStorageDeficiencies, each counting only siblings of its own id. Structures map to
            // property.structures[n].
            if (LangUtils.stringsEqualIgnoreCase(child.group.getDefinition().getPath(), "4489f20f-a4c3-4539-9d87-e55eb5ec5e44")) {
                return getJsonPath() + ".structures[" + indexAmongSiblings(child) + "]";
            } else if (LangUtils.stringsEqualIgnoreCase(child.group.getDefinition().getPath(), "963b6213-31fa-4e26-90a3-ef3ab4631ec7")) {
                return getJsonPath() + ".site.siteUtility.electricalServices[" + indexAmongSiblings(child) + "]";
            } else if (LangUtils.stringsEqualIgnoreCase(child.group.getDefinition().getPath(), "7ce95202-60c1-4f4d-96eb-5239b5d081f8")) {
                return getJsonPath() + ".site.siteUtility.sewerServices[" + indexAmongSiblings(child) + "]";
            } else if (LangUtils.stringsEqualIgnoreCase(child.group.getDefinition().getPath(), "58ea7134-51ce-462c-8f31-0106d37b18cf")) {
                return getJsonPath() + ".site.siteUtility.waterServices[" + indexAmongSiblings(child) + "]";
            } else if (LangUtils.stringsEqualIgnoreCase(child.group.getDefinition().getPath(), "753197dd-b5a4-4c88-a22f-abee2db101e8")) {
                return getJsonPath() + ".site.siteUtility.gasServices[" + indexAmongSiblings(child) + "]";
            } else if (LangUtils.stringsEqualIgnoreCase(child.group.getDefinition().getPath(), "0383193b-872c-4fbf-8bb5-4dc682fa9380")) {
                return getJsonPath() + ".site.siteFeature.location.ancillaryLocations[" + indexAmongSiblings(child) + "]";
            } else if (LangUtils.stringsEqualIgnoreCase(child.group.getDefinition().getPath(), "2cbba135-cfb2-4044-9ff0-c7c31c54473a")) {
                return getJsonPath() + ".site.siteFeature.view.ancillaryViews[" + indexAmongSiblings(child) + "]";
            } else if (LangUtils.stringsEqualIgnoreCase(child.group.getDefinition().getPath(), "ba8c3819-71cb-48ad-8da5-b13d2b184536")) {
                return getJsonPath() + ".site.siteFeature.siteImprovements[" + indexAmongSiblings(child) + "]";
            } else if (LangUtils.stringsEqualIgnoreCase(child.group.getDefinition().getPath(), "2f72c989-fb96-46bc-b137-e5c33b96d1b5")) {
                return getJsonPath() + ".site.siteFeature.nonResidentialUses[" + indexAmongSiblings(child) + "]";
            } else if (LangUtils.stringsEqualIgnoreCase(child.group.getDefinition().getPath(), "8fe71458-606f-4300-86f1-9bc81516d996")) {
                return getJsonPath() + ".site.siteFeature.waterfrontSiteImprovements[" + indexAmongSiblings(child) + "]";
            } else if (LangUtils.stringsEqualIgnoreCase(child.group.getDefinition().getPath(), "05c36419-2d00-4912-808c-38c9b6082e0e")) {
                return getJsonPath() + ".site.carStorages[" + indexAmongSiblings(child) + "]";
            } else if (LangUtils.stringsEqualIgnoreCase(child.group.getDefinition().getPath(), "f3039714-d271-4732-acab-b28fbe525184")) {
                return getJsonPath() + ".site.carStorages.carStorageUpdates[" + indexAmongSiblings(child) + "]";
            } else if (LangUtils.stringsEqualIgnoreCase(child.group.getDefinition().getPath(), "e3f3d35d-8f70-4b03-a44c-676ffa96e148")) {
                return getJsonPath() + ".site.carStorages.carStorageUpdates[" + indexAmongSiblings(child) + "]";
            } else if (LangUtils.stringsEqualIgnoreCase(child.group.getDefinition().getPath(), "35bdd6ab-3798-4386-9071-a8b42ef2af23")) {
                return getJsonPath() + ".site.carStorages.carStorageUpdates[" + indexAmongSiblings(child) + "]";
            } else if (LangUtils.stringsEqualIgnoreCase(child.group.getDefinition().getPath(), "51f044fa-40f8-4c58-b0ab-262832b1dd34")) {
                return getJsonPath() + ".site.carStorages.carStorageUpdates[" + indexAmongSiblings(child) + "]";
            } else if (LangUtils.stringsEqualIgnoreCase(child.group.getDefinition().getPath(), "6b8bf433-6461-460a-8cc8-48caef0b077e")) {
                return getJsonPath() + ".site.siteFeature.adverseSiteConditions[" + indexAmongSiblings(child) + "]";
            } else if (LangUtils.stringsEqual(child.group.getDefinition().getPath(), "94412265-419d-429c-b140-fe79d99a4b7b")) {
                return getJsonPath() + ".site.carStorages.carStorageDeficiencies[" + indexAmongSiblings(child) + "]";
            } else if (LangUtils.stringsEqual(child.group.getDefinition().getPath(), "33a5a086-823d-42a7-9f91-cd040903db2b")) {
                return getJsonPath() + ".site.carStorages.carStorageDeficiencies[" + indexAmongSiblings(child) + "]";
            } else if (LangUtils.stringsEqual(child.group.getDefinition().getPath(), "d2aba6af-5cc1-4412-aa34-3a2ab7763908")) {
                return getJsonPath() + ".site.carStorages.carStorageDeficiencies[" + indexAmongSiblings(child) + "]";
            } else if (LangUtils.stringsEqual(child.group.getDefinition().getPath(), "574c8d77-fc03-4ccd-aa64-fe3f1e3676bd")) {
                return getJsonPath() + ".site.carStorages.carStorageDeficiencies[" + indexAmongSiblings(child) + "]";
            } else if (LangUtils.stringsEqualIgnoreCase(child.group.getDefinition().getPath(), "606d2dd0-03ee-4d6e-8b6e-eba4e36d2d9e")) {
                // Pool concerns belong to the in-ground pool entry. i counts siteImprovements
                // children in order, and the first whose ADDITIONALSITEIMPROVEMENT is
                // INGROUND_POOL supplies the array index. Example: improvements [deck, pool] and
                // the third concern give
                // property.site.siteFeature.siteImprovements[1].ingroundPoolConcerns[2]. With no
                // pool child the method returns null.
                int ingroundPoolIdx = 0;
                int i = -1;

                for (JsonGroup c : children) {
                    if (LangUtils.stringsEqualIgnoreCase(c.group.getDefinition().getPath(), "ba8c3819-71cb-48ad-8da5-b13d2b184536")) {
                        ++i;
                        if (LangUtils.stringsEqual(c.group.findXmlValue("ADDITIONALSITEIMPROVEMENT"), "INGROUND_POOL")) {
                            ingroundPoolIdx = i;

                            int ingroundPoolConcernIdx = indexAmongSiblings(child);

                            return getJsonPath() + ".site.siteFeature.siteImprovements[" + ingroundPoolIdx + "].ingroundPoolConcerns[" + ingroundPoolConcernIdx + "]";
                        }
                    }
                }
            }

            return null;
        }
    }


    static class PropertyAnalysisGroup extends JsonGroup {
        /**
         * Uses only the inherited configured-field JSON, which addPropertyGroups stores under
         * property.propertyAnalysis.
         */
        public PropertyAnalysisGroup(ModelNode g) {
            super(g);
        }

        @Override
        public String getJsonPath() {
            return "propertyAnalysis";
        }
    }


    static class PropertyGroup extends JsonGroup {
        /**
         * Uses the inherited configured-field JSON, which addPropertyGroups merges into the top
         * level of the document.
         */
        public PropertyGroup(ModelNode g) {
            super(g);
        }

        @Override
        public String getJsonPath() {
            return "property";
        }
    }


    static abstract class JsonGroup {
        /**
         * Weak link to the enclosing group. The tree is kept alive by the strong children lists
         * from the roots down, so parent.get() resolves while the roots are held. It is null for
         * roots, since setParent is never called on them.
         */
        protected WeakReference<JsonGroup> parent;
        /**
         * Model node whose definition and values this group turns into JSON.
         */
        protected ModelNode group;
        /**
         * Child groups in model order; their positions give the array indexes in JSON paths.
         */
        protected List<JsonGroup> children;

        public JsonGroup(ModelNode g) {
            group = g;
            children = new ArrayList<>();
        }

        /**
         * Collects configured fields. For each feature id listed in the definition's rules, each
         * element field with a JSONPath whose JSONExtended flag equals extended is read from the
         * node and written at that path. Example: JSONPath /a/b/c, JSONType Boolean and node value
         * yes give {a:{b:{c:true}}}. An empty value falls back to JSONDefault.
         */
        private JSONObject buildFields(TotalXML xmlDoc, boolean extended) throws JSONException {
            JSONObject json = new JSONObject();

            for (IDefinition.DefinitionRule r : group.getDefinition().getRules()) {
                for (String item : r.values) {
                    ElementDefinition el = xmlDoc.getGroups().getFeatures().get(item);

                    if (el != null) {
                        for (ElementDefinition.ElementField f : el.getFields()) {
                            String jsonPath = f.getAttribute("JSONPath");

                            // JSONExtended sends every field with a JSONPath to exactly one of the
                            // two outputs: the main JSON when false, the extended JSON when true.
                            if (!LangUtils.isEmpty(jsonPath) && f.isAttributeTrue("JSONExtended") == extended) {
                                String value;
                                String dataPointTag = f.getValue();

                                // The element field's value names the data point read from the
                                // node.
                                value = group.findXmlValue(dataPointTag);

                                //if the value was not found, check to see if we have a default
                                if (LangUtils.isEmpty(value)) {
                                    value = f.getAttribute("JSONDefault");

                                    // Only the exact text Null forces an explicit JSON null; other
                                    // defaults go through the normal handling below.
                                    if (LangUtils.stringsEqual(value, "Null")) {
                                        //special handling to force a value of null.
                                        JSONObject o = JsonHelper.getOrCreateObjectAtPath(json, jsonPath);
                                        o.put(JsonHelper.stripPathPrefix(jsonPath), JSONObject.NULL);
                                        continue;
                                    }
                                }

                                if (!LangUtils.isEmpty(value)) {
                                    String charLimit = f.getAttribute("JSONCharacterMax");
                                    if (!LangUtils.isEmpty(charLimit)) {
                                        // The limit counts Java chars and applies before type
                                        // conversion. Example: limit 5 and value ABCDEFG give
                                        // ABCDE.
                                        int limit = Integer.parseInt(charLimit);
                                        if (value.length() > limit) {
                                            value = value.substring(0, limit);
                                        }
                                    }

                                    //Find the json object
                                    JSONObject dest = JsonHelper.getOrCreateObjectAtPath(json, jsonPath);

                                    String type = f.getAttribute("JSONType");

                                    // Boolean means true for yes and false otherwise. Number and
                                    // Integer keep the original text when it does not parse, and
                                    // other types are stored as trimmed text.
                                    if (LangUtils.stringsEqual(type, "Boolean")) {
                                        dest.put(JsonHelper.stripPathPrefix(jsonPath), JsonHelper.isYes(value));
                                    } else if (LangUtils.stringsEqual(type, "Number")) {
                                        dest.put(JsonHelper.stripPathPrefix(jsonPath), JsonHelper.parseFloatOrString(value));
                                    } else if (LangUtils.stringsEqual(type, "Integer")) {
                                        dest.put(JsonHelper.stripPathPrefix(jsonPath), JsonHelper.parseIntOrString(value));
                                    } else {
                                        dest.put(JsonHelper.stripPathPrefix(jsonPath), value.trim());
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return json;
        }


        /**
         * Dotted path of this group's object in the output, used as parentObjectJsonPath for
         * photos.
         */
        public abstract String getJsonPath();


        /**
         * By default no child gets a path; subclasses map the child kinds they write into arrays.
         */
        public String getPathFor(JsonGroup child) {
            return null;
        }


        /**
         * Links both ways; the child holds its parent only weakly.
         */
        public void addChild(JsonGroup g) {
            children.add(g);
            g.setParent(this);
        }


        /**
         * Collects one child into a shared per-type list. When groupObj's node matches groupType,
         * its JSON (extended or main) is appended to typeArray if non-empty. groupsDict[groupType]
         * is then set to a fresh record with hasChildOfType, the Definition as typeDescription,
         * and, when something was added, groupArray pointing at typeArray itself. A later match
         * replaces the record, so processGroup reads the record from the last matching child. The
         * wrapper holds the same dictionary and array that were passed in.
         */
        protected JSONObject addRepeatingGroup(JsonGroup groupObj, TotalXML xmlDoc, String groupType, boolean extended, JSONObject groupsDict, JSONArray typeArray) {
            JSONObject objResult = new JSONObject();

            try {
                JSONObject objGroupData = null;

                if (groupObj.group.matchesPath(groupType)) {
                    objGroupData = new JSONObject();
                    objGroupData.put("hasChildOfType", true);
                    // The Definition is stored as a plain object so processGroup can read its
                    // JSONExclusive attribute later; this dictionary is never serialised.
                    objGroupData.putOpt("typeDescription", (Definition) groupObj.group.getDefinition());
                    JSONObject objChild = null;

                    if (extended) {
                        objChild = groupObj.buildExtendedJson(xmlDoc);
                    } else {
                        objChild = groupObj.buildJson(xmlDoc);
                    }

                    if (objChild.length() > 0) {
                        typeArray.put(objChild);
                        objGroupData.put("groupArray", typeArray);
                    }

                    groupsDict.put(groupType, objGroupData);
                }
                objResult.put("theTypeArray", typeArray);
                objResult.put("theGroupsDict", groupsDict);


            } catch (Throwable t) {
                // Failures are logged at debug level, and the wrapper may then lack its keys.
                log.debugFormat("addRepeatingGroup", t);
            }

            return objResult;
        }


        /**
         * Zero-based position of child among children sharing its definition path, compared
         * without case. Example: children [A, B, A, A] with child the third A give 2. Returns -1
         * when child is not in this group.
         */
        public int indexAmongSiblings(JsonGroup child) {
            int idx = 0;
            String path = child.group.getDefinition().getPath();

            for (JsonGroup c : children) {
                if (c == child) {
                    return idx;
                } else if (LangUtils.stringsEqualIgnoreCase(c.group.getDefinition().getPath(), path)) {
                    ++idx;
                }
            }

            return -1;
        }


        /**
         * Builds a default entry for a repeating group with no data, from the JSONDefault values
         * of the child definition named by group. Keys are the last segment of each JSONPath, flat
         * rather than nested. Example: JSONPath /x/y/z, JSONType Integer and default 3 give {z:3}.
         * Returns null when the child definition is missing or no field has a default.
         */
        public JSONObject buildDefaults(TotalXML xmlDoc, Definition g, String group) throws JSONException {
            Definition d = (Definition) g.getChild(group);
            if (d == null) {
                return null;
            }

            JSONObject json = new JSONObject();

            for (IDefinition.DefinitionRule r : d.getRules()) {
                for (String item : r.values) {
                    ElementDefinition el = xmlDoc.getGroups().getFeatures().get(item);

                    if (el != null) {
                        for (ElementDefinition.ElementField f : el.getFields()) {
                            String jsonPath = f.getAttribute("JSONPath");

                            if (LangUtils.isEmpty(jsonPath)) {
                                continue;
                            }

                            String value = f.getAttribute("JSONDefault");

                            if (LangUtils.isEmpty(value)) {
                                continue;
                            }

                            String type = f.getAttribute("JSONType");

                            if (LangUtils.stringsEqual(type, "Boolean")) {
                                json.put(JsonHelper.stripPathPrefix(jsonPath), JsonHelper.isYes(value));
                            } else if (LangUtils.stringsEqual(type, "Number")) {
                                json.put(JsonHelper.stripPathPrefix(jsonPath), JsonHelper.parseFloatOrString(value));
                            } else if (LangUtils.stringsEqual(type, "Integer")) {
                                json.put(JsonHelper.stripPathPrefix(jsonPath), JsonHelper.parseIntOrString(value));
                            } else {
                                // Unlike in buildFields, default text is not trimmed.
                                json.put(JsonHelper.stripPathPrefix(jsonPath), value);
                            }
                        }
                    }
                }
            }

            if (json.length() == 0) {
                json = null;
            }

            return json;
        }


        public JSONObject buildExtendedJson(TotalXML xmlDoc) throws JSONException {
            return buildFields(xmlDoc, true);
        }


        public JSONObject buildJson(TotalXML xmlDoc) throws JSONException {
            return buildFields(xmlDoc, false);
        }


        /**
         * Attaches deficiency lists to car storage entries already written at site.carStorages.
         * The arrays collected for four ids are read from groupsDict, and an empty one is filled
         * with that id's defaults when any exist. Each storage whose type is ATTACHED_GARAGE,
         * DETACHED_GARAGE, BUILTIN_GARAGE or RV_GARAGE receives, as carStorageDeficiencies, the
         * array of the first, second, third or fourth id respectively. Without site.carStorages
         * nothing is attached.
         */
        protected void attachCarStorageDeficiencies(TotalXML xmlDoc, JSONObject json, String path, String groupId, boolean extended, JSONObject groupsDict) throws JSONException {
            JSONArray carStorageDeficiencyAttachedGarage = new JSONArray();
            JSONArray carStorageDeficiencyDetachedGarage = new JSONArray();
            JSONArray carStorageDeficiencyBuiltinGarage = new JSONArray();
            JSONArray carStorageDeficiencyRvGarage = new JSONArray();
            JSONObject groupData = null;

            //Attached
            if (groupsDict.has("94412265-419d-429c-b140-fe79d99a4b7b")) {
                groupData = groupsDict.getJSONObject("94412265-419d-429c-b140-fe79d99a4b7b");
                if (groupData.has("groupArray")) {
                    carStorageDeficiencyAttachedGarage = groupData.getJSONArray("groupArray");
                }
            }

            //Detached
            if (groupsDict.has("33a5a086-823d-42a7-9f91-cd040903db2b")) {
                groupData = groupsDict.getJSONObject("33a5a086-823d-42a7-9f91-cd040903db2b");
                if (groupData.has("groupArray")) {
                    carStorageDeficiencyDetachedGarage = groupData.getJSONArray("groupArray");
                }
            }

            //Builtin
            if (groupsDict.has("d2aba6af-5cc1-4412-aa34-3a2ab7763908")) {
                groupData = groupsDict.getJSONObject("d2aba6af-5cc1-4412-aa34-3a2ab7763908");
                if (groupData.has("groupArray")) {
                    carStorageDeficiencyBuiltinGarage = groupData.getJSONArray("groupArray");
                }
            }

            //RV
            if (groupsDict.has("574c8d77-fc03-4ccd-aa64-fe3f1e3676bd")) {
                groupData = groupsDict.getJSONObject("574c8d77-fc03-4ccd-aa64-fe3f1e3676bd");
                if (groupData.has("groupArray")) {
                    carStorageDeficiencyRvGarage = groupData.getJSONArray("groupArray");
                }
            }

            //if we don't have any, then try to find defaults as a backup
            if (carStorageDeficiencyAttachedGarage.length() == 0) {
                JSONObject child = buildDefaults(xmlDoc, (Definition) group.getDefinition(), "94412265-419d-429c-b140-fe79d99a4b7b");

                if (child != null) {
                    carStorageDeficiencyAttachedGarage.put(child);
                }
            }

            if (carStorageDeficiencyDetachedGarage.length() == 0) {
                JSONObject child = buildDefaults(xmlDoc, (Definition) group.getDefinition(), "33a5a086-823d-42a7-9f91-cd040903db2b");

                if (child != null) {
                    carStorageDeficiencyDetachedGarage.put(child);
                }
            }

            if (carStorageDeficiencyBuiltinGarage.length() == 0) {
                JSONObject child = buildDefaults(xmlDoc, (Definition) group.getDefinition(), "d2aba6af-5cc1-4412-aa34-3a2ab7763908");

                if (child != null) {
                    carStorageDeficiencyBuiltinGarage.put(child);
                }
            }

            if (carStorageDeficiencyRvGarage.length() == 0) {
                JSONObject child = buildDefaults(xmlDoc, (Definition) group.getDefinition(), "574c8d77-fc03-4ccd-aa64-fe3f1e3676bd");

                if (child != null) {
                    carStorageDeficiencyRvGarage.put(child);
                }
            }

            //attach the deficiency arrays to the matching car storages
            if (json.has("site")) {
                JSONObject site = json.getJSONObject("site");

                if (site.has("carStorages")) {
                    JSONArray carStorages = site.getJSONArray("carStorages");

                    for (int i = 0; i < carStorages.length(); ++i) {
                        JSONObject storage = carStorages.getJSONObject(i);
                        // getString throws when a storage has no type. processGroup catches and
                        // logs it, and the storages after it are left unchanged.
                        String type = storage.getString("type");

                        //attached garage
                        if (LangUtils.stringsEqualIgnoreCase(type, "ATTACHED_GARAGE")) {
                            if (carStorageDeficiencyAttachedGarage.length() > 0) {
                                // Storages of the same type share one array instance.
                                storage.put("carStorageDeficiencies", carStorageDeficiencyAttachedGarage);
                            }
                        }

                        //detached garage
                        if (LangUtils.stringsEqualIgnoreCase(type, "DETACHED_GARAGE")) {
                            if (carStorageDeficiencyDetachedGarage.length() > 0) {
                                storage.put("carStorageDeficiencies", carStorageDeficiencyDetachedGarage);
                            }
                        }

                        //builtin garage
                        if (LangUtils.stringsEqualIgnoreCase(type, "BUILTIN_GARAGE")) {
                            if (carStorageDeficiencyBuiltinGarage.length() > 0) {
                                storage.put("carStorageDeficiencies", carStorageDeficiencyBuiltinGarage);
                            }
                        }

                        //RV garage
                        if (LangUtils.stringsEqualIgnoreCase(type, "RV_GARAGE")) {
                            if (carStorageDeficiencyRvGarage.length() > 0) {
                                storage.put("carStorageDeficiencies", carStorageDeficiencyRvGarage);
                            }
                        }

                    }

                    site.put("carStorages", carStorages);
                    json.put("site", site);
                }
            }
        }


        /**
         * Same procedure as attachCarStorageDeficiencies, applied to the four update ids and
         * writing carStorageUpdates.
         */
        protected void attachCarStorageUpdates(TotalXML xmlDoc, JSONObject json, String path, String groupId, boolean extended, JSONObject groupsDict) throws JSONException {
            JSONArray carStorageUpdateAttachedGarage = new JSONArray();
            JSONArray carStorageUpdateDetachedGarage = new JSONArray();
            JSONArray carStorageUpdateBuiltinGarage = new JSONArray();
            JSONArray carStorageUpdateRvGarage = new JSONArray();
            JSONObject groupData = null;

            //Attached
            if (groupsDict.has("f3039714-d271-4732-acab-b28fbe525184")) {
                groupData = groupsDict.getJSONObject("f3039714-d271-4732-acab-b28fbe525184");
                if (groupData.has("groupArray")) {
                    carStorageUpdateAttachedGarage = groupData.getJSONArray("groupArray");
                }
            }

            //Detached
            if (groupsDict.has("e3f3d35d-8f70-4b03-a44c-676ffa96e148")) {
                groupData = groupsDict.getJSONObject("e3f3d35d-8f70-4b03-a44c-676ffa96e148");
                if (groupData.has("groupArray")) {
                    carStorageUpdateDetachedGarage = groupData.getJSONArray("groupArray");
                }
            }

            //Builtin
            if (groupsDict.has("35bdd6ab-3798-4386-9071-a8b42ef2af23")) {
                groupData = groupsDict.getJSONObject("35bdd6ab-3798-4386-9071-a8b42ef2af23");
                if (groupData.has("groupArray")) {
                    carStorageUpdateBuiltinGarage = groupData.getJSONArray("groupArray");
                }
            }

            //RV
            if (groupsDict.has("51f044fa-40f8-4c58-b0ab-262832b1dd34")) {
                groupData = groupsDict.getJSONObject("51f044fa-40f8-4c58-b0ab-262832b1dd34");
                if (groupData.has("groupArray")) {
                    carStorageUpdateRvGarage = groupData.getJSONArray("groupArray");
                }
            }

            //if we don't have any, then try to find defaults as a backup
            if (carStorageUpdateAttachedGarage.length() == 0) {
                JSONObject child = buildDefaults(xmlDoc, (Definition) group.getDefinition(), "f3039714-d271-4732-acab-b28fbe525184");

                if (child != null) {
                    carStorageUpdateAttachedGarage.put(child);
                }
            }

            if (carStorageUpdateDetachedGarage.length() == 0) {
                JSONObject child = buildDefaults(xmlDoc, (Definition) group.getDefinition(), "e3f3d35d-8f70-4b03-a44c-676ffa96e148");

                if (child != null) {
                    carStorageUpdateDetachedGarage.put(child);
                }
            }

            if (carStorageUpdateBuiltinGarage.length() == 0) {
                JSONObject child = buildDefaults(xmlDoc, (Definition) group.getDefinition(), "35bdd6ab-3798-4386-9071-a8b42ef2af23");

                if (child != null) {
                    carStorageUpdateBuiltinGarage.put(child);
                }
            }

            if (carStorageUpdateRvGarage.length() == 0) {
                JSONObject child = buildDefaults(xmlDoc, (Definition) group.getDefinition(), "51f044fa-40f8-4c58-b0ab-262832b1dd34");

                if (child != null) {
                    carStorageUpdateRvGarage.put(child);
                }
            }

            //attach the update arrays to the matching car storages
            if (json.has("site")) {
                JSONObject site = json.getJSONObject("site");

                if (site.has("carStorages")) {
                    JSONArray carStorages = site.getJSONArray("carStorages");

                    for (int i = 0; i < carStorages.length(); ++i) {
                        JSONObject storage = carStorages.getJSONObject(i);
                        String type = storage.getString("type");

                        //attached garage
                        if (LangUtils.stringsEqualIgnoreCase(type, "ATTACHED_GARAGE")) {
                            if (carStorageUpdateAttachedGarage.length() > 0) {
                                storage.put("carStorageUpdates", carStorageUpdateAttachedGarage);
                            }
                        }

                        //detached garage
                        if (LangUtils.stringsEqualIgnoreCase(type, "DETACHED_GARAGE")) {
                            if (carStorageUpdateDetachedGarage.length() > 0) {
                                storage.put("carStorageUpdates", carStorageUpdateDetachedGarage);
                            }
                        }

                        //builtin garage
                        if (LangUtils.stringsEqualIgnoreCase(type, "BUILTIN_GARAGE")) {
                            if (carStorageUpdateBuiltinGarage.length() > 0) {
                                storage.put("carStorageUpdates", carStorageUpdateBuiltinGarage);
                            }
                        }

                        //RV garage
                        if (LangUtils.stringsEqualIgnoreCase(type, "RV_GARAGE")) {
                            if (carStorageUpdateRvGarage.length() > 0) {
                                storage.put("carStorageUpdates", carStorageUpdateRvGarage);
                            }
                        }

                    }

                    site.put("carStorages", carStorages);
                    json.put("site", site);
                }
            }
        }


        /**
         * Writes one collected repeating group into json at a slash path whose last segment is the
         * key. The first update id and the first deficiency id are routed to the car storage
         * helpers. Otherwise nothing happens when no child of the id was seen. An empty list for a
         * seen type gets one default entry, a non-empty list is stored, and then the JSONExclusive
         * rule may drop one entry. Failures are logged at debug level and leave json as far as it
         * got.
         */
        protected void processGroup(TotalXML xmlDoc, JSONObject json, String path, String groupId, boolean extended, JSONObject groupsDict) {
            if (LangUtils.stringsEqualIgnoreCase("f3039714-d271-4732-acab-b28fbe525184", groupId)) {
                //carStorageUpdates
                try {
                    attachCarStorageUpdates(xmlDoc, json, path, groupId, extended, groupsDict);
                } catch (Throwable t) {
                    log.debugFormat("caught ex: GROUP_CARSTORAGEUPDATE_ATTACHEDGARAGE", t);
                }
            } else if (LangUtils.stringsEqualIgnoreCase("94412265-419d-429c-b140-fe79d99a4b7b", groupId)) {
                //carStorageDeficiencies
                try {
                    attachCarStorageDeficiencies(xmlDoc, json, path, groupId, extended, groupsDict);
                } catch (Throwable t) {
                    log.debugFormat("caught ex: GROUP_CARSTORAGEDEFICIENCY_ATTACHEDGARAGE", t);
                }
            } else {
                //Boilerplate processing for all remaining repeating groups
                try {

                    //if we don't have a key for this group type, then we have no children of that type
                    if (!groupsDict.has(groupId)) {
                        return;
                    }

                    // The record holds hasChildOfType, typeDescription and, when any child
                    // produced data, groupArray.
                    JSONObject group = groupsDict.getJSONObject(groupId);

                    JSONArray thisArray = new JSONArray();

                    if (group.has("groupArray")) {
                        thisArray = group.getJSONArray("groupArray");
                    }


                    boolean hasChildOfType = false;
                    if (group.has("hasChildOfType")) {
                        hasChildOfType = group.getBoolean("hasChildOfType");
                    }


                    Definition d = null;
                    if (group.has("typeDescription")) {
                        // typeDescription holds the Definition put there by addRepeatingGroup.
                        d = (Definition) group.get("typeDescription");
                    }

                    //we don't have any entries in the this array, but we have a group that should have a child
                    //so let's create a default one for it
                    if (thisArray.length() == 0 && hasChildOfType) {
                        // Defaults come from the child definition under this group's own
                        // definition.
                        JSONObject child = buildDefaults(xmlDoc, (Definition) this.group.getDefinition(), groupId);

                        if (child != null) {
                            thisArray.put(child);
                        }
                    }


                    if (thisArray.length() > 0) {
                        JSONObject o = JsonHelper.getOrCreateObjectAtPath(json, path);
                        // Example: path /site/siteUtility/waterServices creates site and
                        // siteUtility if needed and stores the array as waterServices; a path
                        // without slashes stores it directly on json.
                        o.put(path.substring(path.lastIndexOf('/') + 1), thisArray);
                    }

                    //When more than one entry exists, drop the first one matching the type's JSONExclusive key:value
                    if (thisArray.length() > 1 && d != null) {
                        // A JSONExclusive value key:value, such as type:NONE, removes the first
                        // entry whose key equals that value, but only when more than one entry
                        // exists. The array is already stored in json, so removing from the same
                        // instance changes the output. The child group at the same index is
                        // removed too, keeping the sibling indexes used for photo paths aligned
                        // with the array.
                        String exclusiveStr = d.getAttribute("JSONExclusive");
                        if (!LangUtils.isEmpty(exclusiveStr)) {
                            int split = exclusiveStr.indexOf(":");
                            if (split != -1) {
                                String key = exclusiveStr.substring(0, split);
                                String val = exclusiveStr.substring(split + 1);

                                for (int i = 0; i < thisArray.length(); ++i) {
                                    JSONObject o = thisArray.getJSONObject(i);
                                    if (LangUtils.objectsEqual(o.get(key), val)) {
                                        thisArray.remove(i);
                                        removeChild(i, groupId);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                    log.debugFormat("processRepeatingGroup", t);
                }
            }
        }


        /**
         * Removes the i-th child (zero-based) among those whose definition path equals groupId,
         * ignoring case; an index past the end removes nothing.
         */
        public void removeChild(int i, String groupId) {
            int cnt = 0;
            JsonGroup child = null;

            for (JsonGroup c : children) {
                if (!LangUtils.stringsEqualIgnoreCase(c.group.getDefinition().getPath(), groupId)) {
                    continue;
                }

                if (cnt == i) {
                    child = c;
                    break;
                }

                ++cnt;
            }

            if (child != null) {
                children.remove(child);
            }
        }


        public void setParent(JsonGroup p) {
            parent = new WeakReference<>(p);
        }
    }


    //Helper class to abstract away some of the hassole of creating objects and arrays
    private static class JsonHelper {
        //For sanity's sake strip the guid/prefix from a path. This will also
        //strip off the sub path items. We aren't reusing paths so we can do this without worry.
        public static String stripPathPrefix(String path) {
            // Returns the text after the last slash, or the whole path when there is none.
            // Example: /site/siteUtility/gasServices gives gasServices.
            int idx = path.lastIndexOf('/');
            if (idx != -1) {
                path = path.substring(idx + 1);
            }
            return path;
        }

        //Given a parent and a named array. If arr doesn't exist it will be created otherwise we'll just return the existing array
        public static JSONArray getOrCreateArray(JSONObject parent, String arr) throws JSONException {
            // An existing value under arr must be an array; getJSONArray throws otherwise.
            if (parent.has(arr)) {
                return parent.getJSONArray(arr);
            }

            JSONArray newArr = new JSONArray();
            parent.put(arr, newArr);
            return newArr;
        }

        //Given a parent and path return an array if it exists or else create it and its parent objects as necessary. Returns the array
        public static JSONArray getOrCreateArrayAtPath(JSONObject parent, String path) throws JSONException {
            // After the leading slash is removed, the path must still hold a slash, since
            // substring(0, idx) is taken unchecked. Example: site/siteFeature/siteImprovements
            // resolves or creates site and site.siteFeature, then returns the siteImprovements
            // array, adding an empty one if absent.
            if (path.startsWith("/")) {
                path = path.substring(1);
            }

            JSONObject o = parent;
            String field = null;

            int idx = path.lastIndexOf('/');
            field = path.substring(idx + 1);
            String[] pathParts = path.substring(0, idx).split("/");

            //Resolve path
            for (String p : pathParts) {
                o = JsonHelper.getOrCreateObject(o, p);
            }

            return JsonHelper.getOrCreateArray(o, field);
        }

        //Given a parent and a named object. If obj doesn't exist it will be created otherwise we'll just return the existing obj
        public static JSONObject getOrCreateObject(JSONObject parent, String obj) throws JSONException {
            // An existing non-object value under obj makes getJSONObject throw.
            if (parent.has(obj)) {
                return parent.getJSONObject(obj);
            }
            JSONObject newObj = new JSONObject();
            parent.put(obj, newObj);
            return newObj;
        }

        //Given a parent and path, resolve or create the objects along the path. Returns the object that holds the last element of the path
        public static JSONObject getOrCreateObjectAtPath(JSONObject parent, String path) throws JSONException {
            // Resolves every segment but the last, creating missing objects, and returns the
            // holder of the last segment. The caller puts the value under stripPathPrefix of the
            // same path. Example: /a/b/c returns json.a.b, and a path with one segment returns
            // parent unchanged.
            if (path.startsWith("/")) {
                path = path.substring(1);
            }

            int idx = path.lastIndexOf('/');
            String field = idx == -1 ? null : path.substring(idx + 1);
            path = idx == -1 ? null : path.substring(0, idx);

            JSONObject o = parent;

            if (path != null) {
                String[] pathParts = path.split("/");
                for (String p : pathParts) {
                    o = JsonHelper.getOrCreateObject(o, p);
                }
            }
            return o;
        }

        public static boolean isYes(String value) {
            // The comparison ignores case, so Yes and YES are true and any other text false.
            return LangUtils.stringsEqualIgnoreCase(value, "yes");
        }

        //Returns a boxed object (Float or String) depending on the input value.
        public static Object parseFloatOrString(String value) {
            // Example: "2.5" gives Float 2.5, and "n/a" stays "n/a". Null input makes parseFloat
            // throw, which is caught, so null comes back and putOpt would omit it.
            Object ret = value;

            try {
                float v = Float.parseFloat(value);
                ret = v;
            } catch (Throwable t) {
                //eat throwable
            }

            return ret;
        }

        //Returns a boxed object (Int or String) depending on the input value.
        public static Object parseIntOrString(String value) {
            // Example: "12" gives Integer 12, while "12.0" and "abc" stay as text and null stays
            // null.
            Object ret = value;

            try {
                int i = Integer.parseInt(value);
                ret = i;
            } catch (Throwable t) {
                //eat throwable
            }

            return ret;
        }
    }
}
