/*
 * Manages comparable-property records kept as child nodes with a NUM attribute under a parent node
 * of a report XML tree. Subclasses supply the paths, node names and prefixes for each comp kind.
 * Each comp field is a child of its comp node. For comps 1 to 3, values are also mirrored into
 * report-level cached fields whose names come from compField. Adding, deleting and moving comps
 * renumber the NUM attributes, and normalizeFields then rebuilds the cached fields from the new
 * numbers. A weakly held listener is told of additions, removals, field changes and reloads, and
 * most operations return early when the report is not open.
 */
package com.elvobex.model;

import android.util.Log;

import com.elvobex.log.TaggedLogger;
import com.elvobex.util.LangUtils;
import com.elvobex.xml.XMLNode;
import com.elvobex.xml.XmlUtil;
import com.elvobex.analytics.Analytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Comps
{
    /**
     * Links each comp kind to the photo form type used to count and sync its photos; note that
     * Sales pairs with Comparables rather than a same-named type.
     */
    public enum CompFormType
    {
        Sales(PhotoFormDefinitions.FormDef.FormType.Comparables),
        Rentals(PhotoFormDefinitions.FormDef.FormType.Rentals),
        Listings(PhotoFormDefinitions.FormDef.FormType.Listings);

        private PhotoFormDefinitions.FormDef.FormType _photoFormType;

        CompFormType(PhotoFormDefinitions.FormDef.FormType photoFormType)
        {
            _photoFormType = photoFormType;
        }

        public PhotoFormDefinitions.FormDef.FormType getPhotoFormType()
        {
            return _photoFormType;
        }

        /**
         * Compares the given name with each constant's name through LangUtils.stringsEqual and
         * returns null when none matches.
         */
        public static CompFormType fromName(String name)
        {
            for (CompFormType formType : CompFormType.values())
            {
                if (LangUtils.stringsEqual(name, formType.name()))
                    return formType;
            }

            return null;
        }

        /**
         * Inverse of the constructor pairing, so Comparables maps back to Sales; null or any other
         * photo form type yields null.
         */
        public static CompFormType fromPhotoFormType(PhotoFormDefinitions.FormDef.FormType photoFormType)
        {
            if (photoFormType == null)
                return null;

            if (photoFormType == PhotoFormDefinitions.FormDef.FormType.Comparables)
                return CompFormType.Sales;
            else if (photoFormType == PhotoFormDefinitions.FormDef.FormType.Rentals)
                return CompFormType.Rentals;
            else if (photoFormType == PhotoFormDefinitions.FormDef.FormType.Listings)
                return CompFormType.Listings;

            return null;
        }
    }

    /***
     * Check if the field name is one of the comp address fields
     * @return true if the field is an address field
     */
    public static boolean isAddressField(String field)
    {
        // A null or empty name is never an address field.
        if (LangUtils.isEmpty(field))
            return false;

        // Convert to uppercase for case-insensitive compare
        field = field.toUpperCase();

        // These patterns contain no regex metacharacters, so each check is an exact whole-string
        // match after uppercasing: "ad_addr1" matches, but "AD_ADDR1X" does not.
        if (Pattern.matches("AD_ADDR1", field))
            return true;

        if (Pattern.matches("AD_ADDR2", field))
            return true;

        if (Pattern.matches("DB_CITY", field))
            return true;

        if (Pattern.matches("DB_STATE", field))
            return true;

        if (Pattern.matches("DB_ZIPCODE", field))
            return true;

        return false;
    }

    /**
     * True only when the id equals one of these three fixed form ids, compared through
     * LangUtils.stringsEqual.
     */
    public static boolean isSpecialFormId(String formId)
    {
        return LangUtils.stringsEqual(formId, "48dbc79c-2241-4c20-8799-35b23bb7ffeb")
            || LangUtils.stringsEqual(formId, "00c49d30-a230-4108-9514-ae2fcb4b1c65")
            || LangUtils.stringsEqual(formId, "a8747305-4119-42a2-87eb-f591c7950796");
    }

    /**
     * Pairs the comp node's child name with the report-level cached field name built by compField;
     * qualifiedName stays null when the field has no cached copy.
     */
    protected static class CompField
    {
        public String attributeName;
        public String qualifiedName;
    }

    private static final TaggedLogger log = TaggedLogger.forTag("Comps");

    /**
     * Report model used for the open check, form lookups and reads and writes of report-level
     * fields.
     */
    protected TotalXML totalXml;
    /**
     * Root node searched with the subclass-supplied paths.
     */
    protected XMLNode document;
    /**
     * Held weakly; every notification first checks LangUtils.isReferenceAlive before calling
     * get().
     */
    protected WeakReference<TotalXML.TotalXMLListener> listenerRef;

    public Comps(TotalXML xml, WeakReference<TotalXML.TotalXMLListener> listener, XMLNode node)
    {
        totalXml = xml;
        document = node;
        listenerRef = listener;
    }

    public abstract CompFormType getCompFormType();

    public abstract PhotoFormDefinitions.FormDef.FormType getPhotoFormType();
    
    /**
     * When false, setCompField updates only the comp node and skips the cached report field.
     */
    public abstract boolean isPhotoSyncEnabled();
    protected abstract String getParentPath();
    protected abstract String getCompNodeName();
    public abstract String getFieldPrefix();
    public abstract String getFormPrefix();
    /**
     * Used with a NUM filter to locate one comp node, whereas getParentPath addresses the node
     * holding SUBJECT and every comp.
     */
    protected abstract String getCompPath();

    /**
     * Builds the cached name as prefix, comp number, underscore and attribute. For example, prefix
     * "P", comp 2 and "AD_ADDR1" give "P2_AD_ADDR1". Comp 0 or 4, or an empty prefix, leaves
     * qualifiedName null.
     */
    protected final CompField compField(int compNumber, String attributeName)
    {
        CompField field = new CompField();
        field.attributeName = attributeName;
        field.qualifiedName = null;

        // Only populate the qualifiedName for cached comp fields (comps 1 to 3)
        if (!LangUtils.isEmpty(getFieldPrefix()) && compNumber >= 1 && compNumber <= 3)
            field.qualifiedName = getFieldPrefix() + compNumber + "_" + attributeName;

        return field;
    }

    /**
     * Appends "C" for a special form or "R" otherwise, then "X_" and the attribute; for example,
     * prefix "F" on a non-special form with "GLA" gives "FRX_GLA".
     */
    public String formFieldName(String attributeName)
    {
        String qualifiedName = getFormPrefix();

        if (totalXml.isSpecialForm())
            qualifiedName += "C";
        else
            qualifiedName += "R";

        qualifiedName += "X_";
        qualifiedName += attributeName;

        return qualifiedName;
    }

    /**
     * Orders the parent's children by numeric NUM, with a missing or unparsable NUM counting as 0
     * through XmlUtil.parseInt. A SUBJECT on the left side always compares as smaller, which keeps
     * it toward the front.
     */
    private void sortComps()
    {
        XMLNode parentNode = document.findNode(getParentPath(), null, false);
        if (parentNode == null || parentNode.getChildren().size() == 0)
            return;

        Collections.sort(parentNode.getChildren(), new Comparator<XMLNode>()
        {
            public int compare(XMLNode lhs, XMLNode rhs)
            {
                // Don't reorder the subject. Its not a comp.
                if (LangUtils.stringsEqual(lhs.getName(), "SUBJECT"))
                    return -1;

                int lnum = XmlUtil.parseInt(lhs.getAttribute("NUM"), 0);
                int rnum = XmlUtil.parseInt(rhs.getAttribute("NUM"), 0);

                if (lnum == rnum)
                    return  0;
                
                return ((lnum >= rnum) ? 1 : -1);
            }
        });
    }

    /**
     * Runs in two passes. First it deletes every cached comp field from the FIELDS of qualifying
     * forms. Then it rewrites those fields from each comp's current children, so a renumbered
     * comp's values land under its new number. For example, after comp 2 is deleted, former comp 3
     * fills the prefix-2 fields, and the prefix-3 fields stay removed unless some comp still has
     * NUM 3.
     */
    private void normalizeFields()
    {
        XMLNode parentNode = document.findNode(getParentPath(), null, false);
        if (parentNode == null)
            return;

        XMLNode formsNode = document.findNode("/REPORT/FORMS", null, false);
        if (formsNode != null)
        {
            for (XMLNode formNode : formsNode.getChildren())
            {
                // Only field data and major forms

                if (!LangUtils.stringsEqual(formNode.getAttribute("FORMCODE"), "FieldData") &&
                        !LangUtils.stringsEqual(formNode.getAttribute("MAJOR"), "True"))
                    continue;

                XMLNode fieldsNode = formNode.childNamed("FIELDS", false);
                if (fieldsNode != null)
                {
                    // Remove cached comp fields (field prefix followed by 1-3) from FIELDS
                    String regex = getFieldPrefix() + "[1-3].*";

                    // Iterates over a copy, so removing children does not alter the list being
                    // walked.
                    for (XMLNode node : new ArrayList<XMLNode>(fieldsNode.getChildren()))
                    {
                        String name3 = node.getName();
                        if (!name3.matches(regex))
                            continue;

                        fieldsNode.removeChild(node);
                    }
                }
            }
        }

        for (XMLNode compNode : parentNode.getChildren())
        {
            if (LangUtils.stringsEqual(compNode.getName(), "SUBJECT"))
                continue;

            // Unlike sortComps, NUM is parsed strictly here: a non-SUBJECT child whose NUM is
            // missing or not numeric throws NumberFormatException.
            int num = Integer.parseInt(compNode.getAttribute("NUM"));

            // Copy each comp field to its cached field, if it has one
            for (XMLNode childNode : compNode.getChildren())
            {
                CompField compField = compField(num, childNode.getName());
                if (compField.qualifiedName != null)
                    totalXml.setValue(childNode.getValue(), compField.qualifiedName);
            }
        }
    }

    /**
     * Appends comps until there is one per photo slot of this comp kind's photo form type. For
     * example, 2 comp nodes and 5 photos give 3 addComp calls, each logging "comps_add_comp". For
     * rentals and listings, nothing is added unless the report has rental or listing slots, though
     * the loop still runs.
     */
    public void addMissingComps()
    {
        FormManager formManager = totalXml.getForms();
        if (formManager == null)
            return;

        // Ensure we have comps for each potential location for a comp image.
        int compCount = countCompNodes();
        int photoCount = formManager.countPhotos(getPhotoFormType());
        if (compCount < photoCount)
        {
            for (int i = 0; i < photoCount - compCount; i++)
            {
                if (this instanceof SalesComps
                        || (this instanceof RentalComps && totalXml.hasRentalSlots())
                        || (this instanceof ListingComps && totalXml.hasListingSlots()))
                {
                    addComp();

                    Analytics.logEvent("comps_add_comp", null);
                }
            }
        }
    }

    /**
     * Numbers the new comp one past the current comp-node count, so it assumes the existing NUMs
     * run from 1 to n without gaps. The first setCompField creates the comp node. The address
     * lines are seeded from the subject's city, state and zip. Returns -1 when the report is not
     * open.
     */
    public final int addComp()
    {
        if (!totalXml.isOpen())
            return -1;

        int compNum = countCompNodes();
        compNum += 1;

        if (log.isLoggable(Log.DEBUG))
            log.debug("addComp: " + compNum);

        String city = totalXml.getFieldValue("SUBCITY");

        String state = totalXml.getFieldValue("SUBSTATE");

        String zipcode = totalXml.getFieldValue("SUBZIP");

        // Traced examples: "Austin", "TX", "78701" give "Austin, TX 78701"; "Austin", empty state,
        // "78701" give "Austin 78701"; an empty city with "TX" gives " TX", which trim reduces to
        // "TX". An empty zip adds a trailing space that trim removes, while a null zip adds
        // nothing.
        String cityStateLine = (!LangUtils.isEmpty(city) ? city : "");
        cityStateLine += (LangUtils.isEmpty(city) ? " " : (LangUtils.isEmpty(state) ? "" : ", "));
        cityStateLine += (LangUtils.isEmpty(state) ? "" : state);
        cityStateLine += (zipcode == null ? "" : " " + zipcode);

        setCompField(compNum, "AD_ADDR1", "");
        setCompField(compNum, "AD_ADDR2", cityStateLine.trim());

        // The listener hears of the comp after both address lines exist but before any DB_ fields
        // are set.
        if (LangUtils.isReferenceAlive(listenerRef))
            listenerRef.get().onCompAdded(getCompFormType(), compNum);

        // For UAD and 1004DM2 forms, populate Db_City, Db_State, Db_ZIPCODE immediately
        String majorForm = totalXml.getMajorForm();
        // Applies when the major form name contains "UAD" anywhere or equals "1004DM2" exactly;
        // only non-empty subject values are copied.
        if (!LangUtils.isEmpty(majorForm) && (majorForm.contains("UAD") || LangUtils.stringsEqual(majorForm, "1004DM2")))
        {
            if (!LangUtils.isEmpty(city))
                setCompField(compNum, "DB_CITY", city);

            if (!LangUtils.isEmpty(state))
                setCompField(compNum, "DB_STATE", state);

            if (!LangUtils.isEmpty(zipcode))
                setCompField(compNum, "DB_ZIPCODE", zipcode);
        }

        return compNum;
    }

    /**
     * Goes through setCompField, which also blanks the comp node's LATITUDE and LONGITUDE
     * attributes.
     */
    public final void clearCoordinates(int compNum)
    {
        setCompField(compNum, "LATITUDE", "");
        setCompField(compNum, "LONGITUDE", "");
    }
    
    /**
     * Returns -1 when the report is closed, the parent is missing or no comp has that NUM.
     * Otherwise it returns the comp count after removal. The listener is told before the node is
     * removed.
     */
    public int deleteComp(int compNum)
    {
        if (!totalXml.isOpen())
            return -1;

        if (log.isLoggable(Log.DEBUG))
            log.debug("deleteCompNumber: " + compNum);

        XMLNode parentNode = document.findNode(getParentPath(), null, false);
        if (parentNode == null)
            return -1;

        Map<String, String> filters = new HashMap<String, String>();
        filters.put("NUM", Integer.toString(compNum));

        // Locate the comp node
        XMLNode compNode = document.findChildByAttributes(getCompNodeName(), parentNode, filters, false);
        if (compNode == null)
            return -1;

        // Notify the listener that a comp is being removed
        if (LangUtils.isReferenceAlive(listenerRef))
            listenerRef.get().onCompRemoved(getCompFormType(), compNum);

        // Remove the comp node
        parentNode.removeChild(compNode);
        parentNode.setDirty(true);

        // Example: with comps 1 to 4 and comp 2 deleted, the count is now 3 and the upper bound is
        // 4. The loop then gives node 3 NUM 2 and node 4 NUM 3, and 3 is returned. Skipping absent
        // numbers means newCompNum only advances on nodes actually found.
        int previousCompCount = countCompNodes();
        int remainingCompCount = previousCompCount + 1; // Add one to reach the highest number before the removal

        int newCompNum = compNum;

        // Renumber the comps after the deleted comp
        for (int number = compNum + 1; number <= remainingCompCount; number++)
        {
            filters.clear();
            filters.put("NUM", Integer.toString(number));

            XMLNode childNode = document.findChildByAttributes(getCompNodeName(), parentNode, filters, false);
            if (childNode != null)
            {
                childNode.setAttribute("NUM", Integer.toString(newCompNum));
                childNode.setDirtyAll(true);

                newCompNum += 1;
            }
        }

        // Normalize all fields after renumbering!
        normalizeFields();

        // The count after removal, which equals the highest comp number once renumbering has
        // closed the gap.
        return previousCompCount;
    }

    /**
     * Shifts each comp between the two positions one step toward oldNumber, then gives the moved
     * comp newNumber. Example with comps 1 to 4: moving 1 to 3 makes comp 2 become 1 and comp 3
     * become 2, the mover becomes 3, and comp 4 is untouched. Moving 4 to 2 makes comp 3 become 4
     * and comp 2 become 3, and the mover becomes 2. Returns false for equal numbers, a missing
     * parent or a missing comp.
     */
    public boolean moveComp(int oldNumber, int newNumber)
    {
        // Move cell A-1 to B-1, repeat for B-to-C, C-to-D; following
        // Move cell B-1 to A-1, repeat for C-to-B

        if (oldNumber == newNumber)
            return false;

        if (log.isLoggable(Log.DEBUG))
            log.debug("moveComp: from " + oldNumber + ", to " + newNumber);

        XMLNode parentNode = document.findNode(getParentPath(), null, false);
        if (parentNode == null)
            return false;

        Map<String, String> filters = new HashMap<String, String>();
        filters.put("NUM", Integer.toString(oldNumber));

        // Captured by reference before renumbering, because after the first shift another node
        // shares its NUM and could no longer be told apart by filter.
        XMLNode movingNode = document.findChildByAttributes(getCompNodeName(), parentNode, filters, false);
        if (movingNode == null)
            return false;

        // Marks the parent dirty before any change, since the child order and numbering under it
        // are about to change.
        parentNode.setDirty(true);

        int currentNumber = oldNumber;

        if (oldNumber < newNumber)
        {
            // Remap the comps between the old and new positions
            // Start at old number + 1, carry the "NUM" attribute to oldNumber

            for (int number = oldNumber + 1; number <= newNumber; number++)
            {
                filters.clear();
                filters.put("NUM", Integer.toString(number));

                XMLNode childNode = document.findChildByAttributes(getCompNodeName(), parentNode, filters, false);
                if (childNode != null)
                {
                    childNode.setAttribute("NUM", Integer.toString(currentNumber));
                    childNode.setDirtyAll(true);

                    currentNumber += 1;
                }
            }
        }
        else // newNumber < oldNumber
        {
            // Remap comps from oldNumber - 1 through newNumber, carries numbers to 3, 2, 1, ... 

            for (int number = oldNumber - 1; number >= newNumber; number--)
            {
                filters.clear();
                filters.put("NUM", Integer.toString(number));

                XMLNode childNode = document.findChildByAttributes(getCompNodeName(), parentNode, filters, false);
                if (childNode != null)
                {
                    childNode.setAttribute("NUM", Integer.toString(currentNumber));
                    childNode.setDirtyAll(true);

                    currentNumber -= 1;
                }
            }
        }

        // Done last so the remapping loops never hit the mover; later lookups in those loops only
        // search numbers the mover does not hold.
        movingNode.setAttribute("NUM", Integer.toString(newNumber));
        movingNode.setDirtyAll(true);

        // Comps node list should be properly ordered
        sortComps();

        // Normalize all fields after renumbering!
        normalizeFields();

        // Having updated the model, inform the listener that the comps need to be reloaded
        if (LangUtils.isReferenceAlive(listenerRef))
            listenerRef.get().onCompsCleared(getCompFormType());

        return true;
    }

    /**
     * Sets an attribute on the SUBJECT node, creating the node when missing, and marks it dirty
     * only when the value actually differs.
     */
    public final void setSubjectValue(String attributeName, String newValue)
    {
        if (!totalXml.isOpen() || LangUtils.isEmpty(attributeName))
            return;

        String path = getParentPath() + "/SUBJECT/";

        XMLNode subjectNode = document.findNode(path, null, true);
        if (subjectNode == null)
            return;

        if (!LangUtils.stringsEqual(subjectNode.getAttribute(attributeName), newValue))
        {
            subjectNode.setAttribute(attributeName, newValue);
            subjectNode.setDirty(true);
        }
    }

    /**
     * Despite the name, this writes the value of a SUBJECT child node named by name, creating that
     * node if needed and marking it dirty only on change.
     */
    public final void setSubjectAttribute(String name, String value)
    {
        if (!totalXml.isOpen() || LangUtils.isEmpty(name))
            return;

        String fullPath = getParentPath() + "/SUBJECT/" + name;

        // create the node if it is missing from the parent...
        XMLNode fieldNode = document.findNode(fullPath, null, true);
        if (fieldNode != null)
        {
            if (!LangUtils.stringsEqual(fieldNode.getValue(), value))
            {
                fieldNode.setValue(value);
                fieldNode.setDirty(true);
            }
        }

        // Special handling for RM_BATH
        // RM_BATH is the total number of baths
        // RM_FBATH is the number of Full Baths = # digits to left of decimal
        // RM_HBATH is the number of Half Baths = digit to right of decimal
        if (LangUtils.stringsEqualIgnoreCase(name, "RM_BATH"))
        {
            // Parse the leading and trailing digit strings
            Pattern functionPattern = Pattern.compile("([0-9]+)\\.?([0-9]*)?");
            // Splits total baths at the decimal point. "2.1" sets RM_FBATH "2" and RM_HBATH "1".
            // "3" or "3." sets RM_HBATH to an empty string. A value that does not match, such as
            // "two", leaves both unchanged. The nested calls do not split further because their
            // names differ from RM_BATH.
            Matcher patternMatcher = functionPattern.matcher(value);
            if (patternMatcher.matches())
            {
                setSubjectAttribute("RM_FBATH", patternMatcher.group(1));
                setSubjectAttribute("RM_HBATH", patternMatcher.group(2));
            }
        }
    }

    /**
     * Returns null when the report is closed or compNum is below 1. GSU, RSU and CSU names bypass
     * the comp nodes entirely. Any other name is read from the child of that name under the comp
     * node whose NUM matches.
     */
    public final String getCompFieldValue(int compNum, String attributeName)
    {
        if (!totalXml.isOpen())
            return null;

        if (compNum < 1)
        {
            log.warn("valueForCompField: invalid comp number");
            return null;
        }

        // Fields prefixed GSU/RSU/CSU are read from the report fields directly
        if (attributeName != null && (attributeName.startsWith("GSU") || attributeName.startsWith("RSU") || attributeName.startsWith("CSU")))
            return totalXml.getFieldValue(attributeName);

        CompField compField = compField(compNum, attributeName);

        Map<String, String> filters = new HashMap<String, String>();
        filters.put("NUM", Integer.toString(compNum));

        return document.getChildValueAt(compField.attributeName, getCompPath(), filters);
    }

    /**
     * Unlike setCompField, this never creates the comp node; it silently does nothing when no comp
     * has that NUM.
     */
    public final void setCompAttribute(int num, String attribute, String value)
    {
        if (!totalXml.isOpen())
            return;

        if (num < 1)
        {
            log.warn("setValueForCompAttribute: invalid comp number");
            return;
        }

        Map<String, String> filters = new HashMap<String, String>();
        filters.put("NUM", Integer.toString(num));
        XMLNode compNode = document.findNode(getCompPath(), filters, false);

        if (compNode == null)
            return;

        String attVal = compNode.getAttribute(attribute);
        
        if (!LangUtils.stringsEqual(attVal, value))
        {
            compNode.setAttribute(attribute, value);
            compNode.setDirty(true);
        }
    }

    /**
     * Returns true when the comp child's value or its cached report field changed. For GSU, RSU
     * and CSU names it returns TotalXML.setValue's result without touching comp nodes. It creates
     * the comp node and child as needed, and calls the listener only on a real change.
     */
    public final boolean setCompField(int num, String attribute, String value)
    {
        boolean didChange = false;

        if (!totalXml.isOpen())
            return didChange;

        if (num < 1)
        {
            log.warn("setValueForCompField: invalid comp number");
            return didChange;
        }

        // Fields prefixed GSU/RSU/CSU are written to the report fields directly
        if (attribute != null && (attribute.startsWith("GSU") || attribute.startsWith("RSU") || attribute.startsWith("CSU")))
            return totalXml.setValue(value, attribute);

        CompField compField = compField(num, attribute);

        // Find the matching COMP node and set the child field to the value.
        // Set the dirty flag if it is a different value.

        Map<String, String> filters = new HashMap<String, String>();
        filters.put("NUM", Integer.toString(num));

        // Create the comp node if it is missing
        XMLNode compNode = document.findNode(getCompPath(), filters, true);
        if (compNode != null)
        {
            // This will create the child if it is missing
            XMLNode fieldNode = compNode.childNamed(compField.attributeName, true);
            if (!LangUtils.stringsEqual(fieldNode.getValue(), value))
            {
                fieldNode.setValue(value);
                fieldNode.setDirty(true);

                // Some other object may hook the callback notification

                if (LangUtils.isReferenceAlive(listenerRef))
                    listenerRef.get().onCompFieldChanged(getCompFormType(), num, compField.attributeName, value);

                didChange = true;
            }

            // Reflect new latitude & longitude values to the matching comp node attribute
            if (compField.attributeName.equalsIgnoreCase("LATITUDE"))
                setCompAttribute(num, "LATITUDE", value);

            if (compField.attributeName.equalsIgnoreCase("LONGITUDE"))
                setCompAttribute(num, "LONGITUDE", value);
        }

        // Update the major form if it has cached fields
        if (compField.qualifiedName != null && isPhotoSyncEnabled())
            didChange |= totalXml.setValue(value, compField.qualifiedName);

        return didChange;
    }

    /**
     * Counts only children whose name matches the comp node name case-insensitively, so SUBJECT is
     * excluded. Returns 0 when the report is closed or the parent is missing. addComp and
     * deleteComp derive comp numbers from this count.
     */
    public final int countCompNodes()
    {
        if (!totalXml.isOpen())
            return 0;

        int count = 0;

        XMLNode parentNode = document.findNode(getParentPath(), null, false);
        if (parentNode == null)
            return 0;

        for (XMLNode node : parentNode.getChildren())
        {
            if (node.getName().equalsIgnoreCase(getCompNodeName()))
                count += 1;
        }

        return count;
    }

    /**
     * @return Number of comp nodes under the parent node
     */
    public final int countComps()
    {
        // Same count as countCompNodes, but with no open-report check and with a guard for a null
        // child list.
        XMLNode parentNode = document.findNode(getParentPath(), null, false);
        if ((parentNode == null) || (parentNode.getChildren() == null))
            return 0;

        int count = 0;

        for (int i = 0; i < parentNode.getChildren().size(); i++)
        {
            XMLNode node = parentNode.getChildren().get(i);
            if (LangUtils.stringsEqualIgnoreCase(getCompNodeName(), node.getName()))
                count += 1;
        }

        return count;
    }
}
