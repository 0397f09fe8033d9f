/*
 * Builds the list of FormSection objects shown for one form from a form XML file, using a
 * GUID-keyed map of ElementDefinitions to decide what each FormElement becomes. parse walks
 * Sections, then each Section, its FormElements child and each FormElement. It looks up the GUID,
 * copies an address element's ShowCounty property from the form XML onto the definition, and
 * passes it to createField. createField chooses a cell class by element type; address elements are
 * split into one ScriptedCell per non-empty part, all linked to the shared addressHandler.
 * Comparable forms then get a Photo section unless filtered or suppressExtras is set, and finally
 * any cell matching another cell is flagged through onVisibilityChanged(true).
 */
package com.elvobex.model.forms;

import android.util.Log;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.CriticalMap;
import com.elvobex.model.ElementDefinition;
import com.elvobex.model.ElementDefinition.ElementField;
import com.elvobex.model.FormElementType.AutocapitalizationType;
import com.elvobex.model.FormElementType.ElementType;
import com.elvobex.model.FormElementType.FormType;
import com.elvobex.model.FormElementType.QuicklistType;
import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.fileeditor.form.BooleanFormCellData;
import com.elvobex.totalmobile.fileeditor.form.CompCell;
import com.elvobex.totalmobile.fileeditor.form.DualFormCellData;
import com.elvobex.totalmobile.fileeditor.form.FormCellData;
import com.elvobex.totalmobile.fileeditor.form.FormElementRule;
import com.elvobex.totalmobile.fileeditor.form.FormSection;
import com.elvobex.totalmobile.fileeditor.form.MapFormField;
import com.elvobex.totalmobile.fileeditor.form.PhotoCell;
import com.elvobex.totalmobile.fileeditor.form.ScriptedCell;
import com.elvobex.totalmobile.fileeditor.form.TextCell;
import com.elvobex.totalmobile.fileeditor.form.TextFormField;
import com.elvobex.totalmobile.fileeditor.view.DataFormRecyclerView;
import com.elvobex.util.DeviceUtils;
import com.elvobex.util.LangUtils;
import com.elvobex.xml.ParserException;
import com.elvobex.xml.XmlUtil;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FormXmlParser
{
    private final static TaggedLogger logger = TaggedLogger.forTag("FormXmlRecycleParser");
    /**
     * Static, shared by all instances and keyed by path; parse reuses a document found here
     * instead of reading the file.
     */
    private static Map<String, Document> documentCache = new HashMap<String, Document>();

    /**
     * ElementDefinitions keyed by GUID; parse mutates address entries in this map, so changes are
     * visible to anyone else holding the map.
     */
    private Map<String, ElementDefinition> formElements;
    private FormType formType;
    /**
     * Stamped onto every section and every cell created by this parser.
     */
    private int sectionIndex;

    /**
     * One handler per parser; every address element handled by createField adds and fills this
     * same instance.
     */
    private MapFormField addressHandler;
    private String path;
    /**
     * When true, sections are created with their attributes but no cells.
     */
    private boolean skipElements;
    /**
     * When true, address elements contribute only their street cell, the address handler is not
     * added, and no Photo section is appended.
     */
    private boolean suppressExtras = false;
    private CriticalMap formDataSource = null;
    /**
     * When true, isElementVisible admits only critical elements and no Photo section is appended.
     */
    private boolean filtered = false;

    /**
     * Constructs the FormParser which will parse the specified Form
     */
    public FormXmlParser(String path, Map<String, ElementDefinition> formElements,  FormType formType, int sectionIndex, CriticalMap formDataSrc)
    {
        this.path = path;
        this.formElements = formElements;
        this.formType = formType;
        this.sectionIndex = sectionIndex;
        this.formDataSource = formDataSrc;
        addressHandler = new MapFormField();
    }
    
    /**
     * Must be called before parse to affect which elements become cells.
     */
    public void setFiltered(boolean value)
    {
        filtered = value;
    }

    public FormXmlParser(String path, Map<String, ElementDefinition> formElements,  FormType formType, 
    		int sectionIndex, TotalXML file, CriticalMap formDataSrc, DataFormRecyclerView.FilterType filter)
    {
        this.path = path;
        this.formElements = formElements;
        this.formType = formType;
        this.sectionIndex = sectionIndex;
        this.formDataSource = formDataSrc;
        addressHandler = new MapFormField();
    }
    
    public void setEnabled(boolean blnEnabled)
    {
    }
    
    public FormXmlParser(String path, Map<String, ElementDefinition> formElements,  FormType formType, int sectionIndex, CriticalMap formDataSrc, boolean suppressExtras)
    {
        this.path = path;
        this.formElements = formElements;
        this.formType = formType;
        this.sectionIndex = sectionIndex;
        this.formDataSource = formDataSrc;
        this.suppressExtras = suppressExtras;
    }

    /**
     * Creates the Photo section, which contains PhotoCell and a
     * CompCell.
     */
    private FormSection createPhotoSection()
    {
        FormSection section = new FormSection("Photo");
        // Fixed setting key for the synthetic Photo section, used in place of a GUID read from
        // XML.
        section.setSettingKey("4918a0b2-6175-4b77-8a3f-878cbd2d7d07");
        // The photo cell is backed by a synthetic text element whose value field maps to
        // COMP_PHOTO_DESCRIPTION, with word capitalisation and a single quick list.
        ElementDefinition element = new ElementDefinition(); 
        element.setElementType(ElementType.ELEMENTTYPE_TEXT);
        ElementField f = element.createField(ElementDefinition.valueKey, "COMP_PHOTO_DESCRIPTION");
        f.setAttribute(ElementDefinition.autoCapitalizationKey, AutocapitalizationType.toLabel(AutocapitalizationType.AUTOCAPTYPE_WORDS));
        f.setAttribute(ElementDefinition.quickListKey, QuicklistType.toLabel(QuicklistType.QUICKLISTTYPE_SINGLE));
        // Added directly rather than through createField, so this cell skips isElementVisible and
        // is not given sectionIndex.
        PhotoCell photo = new PhotoCell(element, formType);
        section.addCell(photo);

        element = new ElementDefinition();
        element.setElementType(ElementType.ELEMENTTYPE_PHOTO_NOTES);
        element.setName("05695ab5-5ff8-4fa4-baf6-b9c195f34060");

        f = element.createField(ElementDefinition.valueKey, "NOTES");
        f.setAttribute(ElementDefinition.captionKey, "QuickNote");
        f.setAttribute(ElementDefinition.autoCapitalizationKey, AutocapitalizationType.toLabel(AutocapitalizationType.AUTOCAPTYPE_SENTENCES));
        f.setAttribute(ElementDefinition.quickListKey, QuicklistType.toLabel(QuicklistType.QUICKLISTTYPE_SINGLE));
        // Goes through createField, so the notes cell is indexed like any other. This runs only
        // when parse is not filtered, where isElementVisible passes and the photo-notes type
        // yields a CompCell, which is then linked as the photo cell's owner.
        FormCellData comp = createField(section, element);
        if (comp != null && comp instanceof CompCell)
        {
            photo.setOwner((CompCell)comp);
        }
        return section;
    }
    
    private void addPhotoSection(List<FormSection> list)
    {
    	// The user preference places the Photo section first or last in the list.
    	if (TOTALMobilePreferences.getPreferences().isPhotoCompTop())
    	{
    		list.add(0, createPhotoSection());
    	}
    	else
    	{
    		list.add(createPhotoSection());
    	}
    }

    /**
     * Returns null when elem is null, filtered out, or of an unhandled type (which is logged). For
     * address elements it returns the shared addressHandler, even when suppressExtras keeps it out
     * of the section. Any returned cell is given sectionIndex.
     */
    public FormCellData createField(FormSection sect, ElementDefinition elem)
    {
        FormCellData cell = null;
        if (elem != null && isElementVisible(elem))
        {
            switch(elem.getElementType())
            {
                case ELEMENTTYPE_CHECK :
                    cell = new FormElementRule(elem, formType);
                    sect.addCell(cell);
                    break;
                case ELEMENTTYPE_CHECKTEXT :
                    cell = new BooleanFormCellData(elem, formType);
                    sect.addCell(cell);
                    break;
                case ELEMENTTYPE_DOUBLECHECKTEXT :
                    cell = new DualFormCellData(elem, formType);
                    sect.addCell(cell);
                    break;
                case ELEMENTTYPE_TEXTAREA :
                    cell = new TextCell(elem, formType);
                    sect.addCell(cell);
                    break;
                case ELEMENTTYPE_PHOTO :
                    cell = new PhotoCell(elem, formType);
                    sect.addCell(cell);
                    break;
                case ELEMENTTYPE_PHOTO_NOTES :
                    cell = new CompCell(elem, formType);
                    sect.addCell(cell);
                    break;
                case ELEMENTTYPE_DROPLIST:
                case ELEMENTTYPE_TEXT :
                    // Droplist and text elements share ScriptedCell; the flag set here is the only
                    // difference between them.
                    cell = new ScriptedCell(elem, formType);
                    ScriptedCell sc = (ScriptedCell)cell;
                    sc.setDroplist(elem.getElementType() == ElementType.ELEMENTTYPE_DROPLIST);
                    sect.addCell(cell);
                    break;
                case ELEMENTTYPE_ADDRESS :
                    // Adding the part cells first places them ahead of the handler in the section.
                    addFieldsForElement(sect, elem);
                    cell = addressHandler;
                    if (!suppressExtras) sect.addCell(cell);
                    break;
                case ELEMENTTYPE_INFO :
                    cell = new TextFormField(elem, formType);
                    sect.addCell(cell);
                    break;
                default:
                    logger.warn("Unhandled FormElement: " + elem.getName());
            }
        }
        if (cell != null)
            cell.setIndex(sectionIndex);
        return cell;
    }

    /**
     * Adds one ScriptedCell per address part whose field value is non-empty, in the order street,
     * second line, zip, city, county, state, then coordinates, and links each to addressHandler.
     * The street, latitude and longitude fields are dereferenced without a null check, so the
     * element must define them.
     */
    private void addFieldsForElement(FormSection section, ElementDefinition e)
    {
        ElementField streetAddress = e.findField(ElementDefinition.addressKey);
        ElementField streetAddress2 = e.findField(ElementDefinition.address2Key);
        ElementField city = e.findField(ElementDefinition.cityKey);
        ElementField state = e.findField(ElementDefinition.stateKey);
        ElementField zip = e.findField(ElementDefinition.zipKey);
        ElementField county = e.findField(ElementDefinition.countyKey);

        ElementField latitude = e.findField(ElementDefinition.latitudeKey);
        ElementField longitude = e.findField(ElementDefinition.longitudeKey);

        if (!LangUtils.isEmpty(streetAddress.getValue()))
        {
            ScriptedCell field = new ScriptedCell(e, ElementDefinition.addressKey, formType);
            field.setIndex(sectionIndex);
            section.addCell(field);
            // With suppressExtras the street cell is still shown but is not linked to the handler,
            // and the return below stops every other part.
            if (!suppressExtras) addressHandler.setStreet(field);
        }
        if (suppressExtras) return;
        if (streetAddress2 != null && !LangUtils.isEmpty(streetAddress2.getValue()))
        {
            ScriptedCell field = new ScriptedCell(e, ElementDefinition.address2Key, formType);
            field.setIndex(sectionIndex);
            section.addCell(field);
            addressHandler.setAddress(field);
        }
        if (zip != null && !LangUtils.isEmpty(zip.getValue()))
        {
            ScriptedCell field = new ScriptedCell(e, ElementDefinition.zipKey, formType);
            field.setIndex(sectionIndex);
            section.addCell(field);
            addressHandler.setZip(field);
        }
        if (city != null && !LangUtils.isEmpty(city.getValue()))
        {
            ScriptedCell field = new ScriptedCell(e, ElementDefinition.cityKey, formType);
            field.setIndex(sectionIndex);
            section.addCell(field);
            addressHandler.setCity(field);
        }
        // County also needs the element's ShowCounty flag, which parse writes from the form XML
        // before calling createField.
        if (county != null && e.getBoolean(ElementDefinition.showCountyKey) && !LangUtils.isEmpty(county.getValue()))
        {
            ScriptedCell field = new ScriptedCell(e, ElementDefinition.countyKey, formType);
            field.setIndex(sectionIndex);
            section.addCell(field);
            addressHandler.setCounty(field);
        }
        if (state != null && !LangUtils.isEmpty(state.getValue()))
        {            
            ScriptedCell field = new ScriptedCell(e, ElementDefinition.stateKey, formType);
            field.setIndex(sectionIndex);
            section.addCell(field);
            addressHandler.setState(field);
        }

        if (!LangUtils.isEmpty(latitude.getValue()))
        {
            ScriptedCell field = new ScriptedCell(e, ElementDefinition.latitudeKey, formType);
            field.setIndex(sectionIndex);
            // Coordinate cells always feed the handler, but they are added to the section only
            // when the device check passes.
            if (DeviceUtils.isAmazonDevice()) section.addCell(field);
            addressHandler.setLatitude(field);
        }

        if (!LangUtils.isEmpty(longitude.getValue()))
        {
            ScriptedCell field = new ScriptedCell(e, ElementDefinition.longitudeKey, formType);
            field.setIndex(sectionIndex);
            if (DeviceUtils.isAmazonDevice()) section.addCell(field);
            addressHandler.setLongitude(field);
        }

    }

    /**
     * Scans every cell of every section and skips the cell itself by identity; for example, two
     * cells built for the same element in different sections each report a conflict. Calling this
     * for every cell makes the final pass quadratic in the total cell count.
     */
    private boolean hasConflict(List<FormSection> sections, FormCellData cell)
    {
        Iterator<FormSection> itr = sections.iterator();
        while(itr.hasNext())
        {
            FormSection next = itr.next();
            List<FormCellData> data = next.getCells();
            Iterator<FormCellData> dataItr = data.iterator();
            while(dataItr.hasNext())
            {
                FormCellData d = dataItr.next();
                if ((d != cell) && (d.isSameAs(cell)))
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Finds Property children named ShowCounty inside any Properties child. If several exist, the
     * last one wins; Boolean.parseBoolean gives true only for "true" in any letter case, so a
     * missing property or any other value yields false.
     */
    private boolean readShowCounty(NodeList children)
    {
        boolean showCounty = false;
        for (int jj = 0; jj < children.getLength(); jj++)
        {
            Node tempNode = children.item(jj);
            String propertiesNodeName = tempNode.getNodeName();
            if (propertiesNodeName.equalsIgnoreCase("Properties"))
            {
                NodeList propChildren = children.item(jj).getChildNodes();
                for (int kk = 0; kk < propChildren.getLength(); kk++)
                {
                    Node tempPropNode = propChildren.item(kk);
                    String nodeName = tempPropNode.getNodeName();
                    if (nodeName.equalsIgnoreCase("Property"))
                    {
                        NamedNodeMap propNodeAttrs = propChildren.item(kk).getAttributes();
                        String propertyName = XmlUtil.getAttribute(propNodeAttrs, "Name");
                        if (propertyName.equalsIgnoreCase("ShowCounty"))
                        {
                            String show = XmlUtil.getAttribute(propNodeAttrs, "Value");
                            showCounty = Boolean.parseBoolean(show);
                        }
                    }
                }
            }
        }
        return showCounty;
    }

    /**
     * Parses Form XML file and creates FormSection
     * objects using FormElementXMLParser output - list of
     * ElementDefinition objects.
     * @return List of form sections.
     * @throws ParserException
     */
    public List<FormSection> parse() throws ParserException 
    {
        BufferedInputStream bIStream = null;
        List<FormSection> sections = null;
        try
        {
            if (logger.isLoggable(Log.DEBUG))
            {
                logger.debug("FormXmlRecycleParser.parse: " + this.path);
            }

            Document doc = null;
            // Only a cache miss opens the file, so bIStream stays null on a hit and the finally
            // block skips closing it.
            if (documentCache.containsKey(path))
            {
                doc = documentCache.get(path);
            }
            else
            {
                bIStream = new BufferedInputStream(new FileInputStream(path), 8192);
                doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(bIStream);
            }
            Element root = doc.getDocumentElement();
            sections = new ArrayList<FormSection>();
            NodeList firstLevel = root.getChildNodes();
            for (int ii = 0; ii < firstLevel.getLength(); ii++)
            {
                Node node = firstLevel.item(ii);
                // Only direct children of the root named Sections are read, and within them only
                // direct Section children.
                if (LangUtils.stringsEqual(node.getNodeName(), "Sections"))
                {
                    NodeList secNodes = node.getChildNodes();
                    for (int jj = 0; jj < secNodes.getLength(); jj++)
                    {
                        node = secNodes.item(jj);
                        if (LangUtils.stringsEqual(node.getNodeName(), "Section"))
                        {
                            FormSection section = new FormSection();
                            // The section is added before its elements are read, so a Section with
                            // no FormElements child still appears, empty.
                            sections.add(section);
                            NamedNodeMap sectionNodeAttrs = node.getAttributes();
                            // Read FormSection attributes.
                            section.setLabel(XmlUtil.getAttribute(sectionNodeAttrs, "Name"));
                            section.setSettingKey(XmlUtil.getAttribute(sectionNodeAttrs, "GUID"));
                            section.setTitleRef(XmlUtil.getAttribute(sectionNodeAttrs, "ValueRef"));
                            section.setGroupId(XmlUtil.getAttribute(sectionNodeAttrs, "ContainerFor"));
                            // Every section gets the same index, the one passed to the
                            // constructor.
                            section.setIndex(sectionIndex);

                            if (!skipElements)
                            {
                                NodeList secChildList = node.getChildNodes();
                                Node formElements = null;
                                // Find FormElements node list.
                                for (int xx = 0; xx < secChildList.getLength(); xx++)
                                {
                                    Node tempNode = secChildList.item(xx);
                                    String fromElemNodeName = tempNode.getNodeName();
                                    // The last FormElements child is the one used. A Section
                                    // without one is left as an empty section.
                                    if (fromElemNodeName.equalsIgnoreCase("FormElements"))
                                    {
                                        formElements = secChildList.item(xx);
                                    }
                                }
                                // Moves to the next Section; the section has already been added.
                                if (formElements == null) continue;
                                NodeList elementNodeList = formElements.getChildNodes();
                                for (int kk = 0; kk < elementNodeList.getLength(); kk++)
                                {
                                    Node tempNode = elementNodeList.item(kk);
                                    String nodeName = tempNode.getNodeName();
                                    if (nodeName.equalsIgnoreCase("FormElement"))
                                    {
                                        NamedNodeMap nodeAttributes = tempNode.getAttributes();
                                        String guid = XmlUtil.getAttribute(nodeAttributes, "GUID");
                                        // this.formElements is the GUID map; the local variable
                                        // formElements above is the Section's FormElements node.
                                        ElementDefinition elementFromXML = this.formElements.get(guid);
                                        if (elementFromXML == null)
                                        {
                                            // A GUID missing from the map is skipped, so the form
                                            // shows no cell for it.
                                            logger.warn("GUID not found: " + guid);
                                        }
                                        else
                                        {
                                            // Here the FormElements need to be updated, to check if the 
                                            // sub-form has the ShowCounty property.

                                            // If the found element is an address.
                                            if (elementFromXML.getElementType().equals(ElementType.ELEMENTTYPE_ADDRESS))
                                            {
                                                NodeList propNodeList = tempNode.getChildNodes();
                                                boolean showCounty = readShowCounty(propNodeList);
                                                String showCtyStr = showCounty ? "True" : "False";
                                                // Overwrites the shared definition each time, so an
                                                // address whose form XML lacks ShowCounty is reset
                                                // to "False" even if an earlier form set "True".
                                                elementFromXML.setValue(ElementDefinition.showCountyKey, showCtyStr);
                                            }

                                            // The returned cell is not needed here; createField
                                            // has already added it to the section, or skipped it
                                            // when hidden.
                                            createField(section, elementFromXML);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            
            // Runs before the conflict pass so photo cells are checked for matches too.
            if (FormType.isComparable(formType) && !filtered && !suppressExtras)
            {
                addPhotoSection(sections);
            }

            // Flags each cell that matches another cell anywhere in the form; the flag only ever
            // passes true.
            Iterator<FormSection> sectIt = sections.iterator();
            while(sectIt.hasNext())
            {
                FormSection sect = sectIt.next();
                List<FormCellData> cells = sect.getCells();
                Iterator<FormCellData> cellIt = cells.iterator();
                while(cellIt.hasNext())
                {
                    FormCellData cell = cellIt.next();
                    if (hasConflict(sections, cell))
                    {
                        cell.onVisibilityChanged(true);
                    }
                }
            }
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
            // The stack trace is printed, then the failure is wrapped so callers see a single
            // exception type.
            throw new ParserException("FormaXmlParser.parse", ex);
        }
        finally
        {
            if (bIStream != null)
            {
                try { bIStream.close(); } catch (Throwable ex) { }
            }
        }
        return sections;
    }

    /**
     * Indicates whether the element is to be included; when filtered,
     * only critical elements are.
     * @return <code>true</code> if the element is to be parsed.
     */
    private boolean isElementVisible(ElementDefinition elementFromXML)
    {
        // Unfiltered parsing admits every non-null element. When filtered, the critical flag comes
        // from formDataSource if it knows the element's name, and otherwise from the element
        // definition itself.
        if (elementFromXML == null)
        {
            return false;
        }
        if (!filtered)
        {
            return true;
        }
        if (formDataSource != null && formDataSource.hasItem(elementFromXML.getName()))
        {
            return formDataSource.isCriticalItem(elementFromXML.getName());
        }
        else
        {
            return elementFromXML.isCritical();
        }
    }
}
