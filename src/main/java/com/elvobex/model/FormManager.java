/*
 * Keeps the photo forms of one report in step with its XML, loading each child of /REPORT/FORMS
 * into a FormItem subtype picked by the form type of its definition, plus one in-memory adhoc form
 * that is never written to that node. The forms list and the XML children are kept in the same
 * order, and reindexForms resets every entry's number to its list index after each structural
 * change, so numbers and positions agree. Comparable-like forms address photos by slot position,
 * and moves and removals shift content from slot to slot with copyFrom rather than moving objects.
 * writePhotos rebuilds /REPORT/PHOTOS from the forms, and importPhotos does the reverse, turning
 * existing photo nodes into forms.
 */
package com.elvobex.model;

import android.util.Log;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.PhotoFormDefinitions.FormDef;
import com.elvobex.model.PhotoFormDefinitions.FormDef.FieldDef;
import com.elvobex.model.PhotoFormDefinitions.FormDef.FieldDef.FieldType;
import com.elvobex.model.PhotoFormDefinitions.FormDef.FormType;
import com.elvobex.model.PhotoFormDefinitions.FormDef.PhotoSlot;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.util.LangUtils;
import com.elvobex.xml.XMLNode;
import com.elvobex.xml.XmlUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages all photo forms of a report.  Uses BasePhotoItem objects for 
 * working with actual photos.  The entire set of photo forms are loaded in loadForms.
 * @see FormModel
 * @see BasePhotoItem
 * 
 */

public class FormManager {

  /**
   * Shared logger tagged "Forms", used for warnings about missing slots or definitions and an info
   * line when photos are imported.
   */
  static final private TaggedLogger LOG = 
    TaggedLogger.forTag("Forms"); 

  /**
   * Ordered like the children of formsNode. Entries for unknown form codes are plain FormItem
   * objects; only entries whose isRepeatable() is true are cast to FormModel elsewhere in this
   * class.
   */
  private List<FormItem> forms;
  /**
   * Built by createAdhocForm and held apart from forms, so it gets no number and is reached only
   * through getFormsOfType(FormType.Adhoc).
   */
  private FormModel adhocForm;
  private TotalXML xml;
  private XMLNode root;
  /**
   * The /REPORT/FORMS node whose children back the entries in forms; moveFormEntry edits its child
   * list directly.
   */
  private XMLNode formsNode;
  private PhotoFormDefinitions definitions;
  
  /**
   * loadForms must run last, because it reads formsNode and definitions, both set just above.
   */
  public FormManager(TotalXML xml, XMLNode root) {
    this.xml = xml;
    this.root = root;
    formsNode = root.findNode("/REPORT/FORMS", null, true);
    definitions = PhotoFormDefinitions.getInstance();
    loadForms();
  }
  
  
  // --- Photos Page specific methods ---
  
  /**
   *  Moves, or renames, a photo from one slot to another.
   */
  
  private void moveItem(FormDef.FormType formType, int from, int to) {
    // Moving a slot onto itself would copy a photo over itself, so it is skipped.
    if (from == to) {
      return;
    }
    
    // Only comparable-like forms number their photos by slot, which is what findFormForPosition
    // relies on; for any other type this does nothing.
    if (!PhotoFormDefinitions.FormDef.FormType.isComparableLike(formType)) {
      return;
    }

    // The photo at the start slot is the first source of a chain: each later slot copies from the
    // current source, and whatever copyFrom returns becomes the source for the next slot.
    FormModel startForm = findFormForPosition(from, formType);
    if (startForm == null) {
      LOG.warn("moveItem, no form for "+from);
      return;
    }
    BasePhotoItem oldPhoto = startForm.findItem(Integer.toString(from));
    // Moving forward walks the slots from from+1 up to to; for example, from=2 and to=4 visits
    // slots 3 and then 4. Moving backward walks down in the same way.
    if (from < to) {
      from++;
      while (from <= to) {
        FormModel form = findFormForPosition(from, formType);
        oldPhoto = form.findItem(Integer.toString(from)).copyFrom(oldPhoto);
        from++;
      }
    } 
    else {
      from--;
      while (from >= to) {
        FormModel form = findFormForPosition(from, formType);
        oldPhoto = form.findItem(Integer.toString(from)).copyFrom(oldPhoto);
        from--;
      }
    }
  }
  
  /** 
   * Assigns the number of each form entry to its list position, in other words from zero 
   * to the size of the forms list. 
   */
  
  private void reindexForms() {
    // After this runs, findForm(n) and forms.get(n) return the same entry, which addForm also
    // depends on when it hands out forms.size() as the number.
    int index=0;
    for (FormItem form:forms) {
      form.setNumber(index++);
    }    
  }

  /**
   * Deletes whole forms, starting at the highest slot, until no more than maxCount photo places
   * remain. It stops early rather than split a form: with three forms of 3 and maxCount 4,
   * delCount is 5, the last form goes and leaves 2, and the next form of 3 is kept, so 6 places
   * remain.
   */
  private void trimPhotos(int maxCount, FormDef.FormType type) {
    int curCount = countPhotos(type);
    int delCount = curCount - maxCount;
    if (delCount <= 0) {
      return;
    }
    // start with the last photo and decrement on delete.
    List<FormModel> bySlot = getFormsOfType(type);
    // Sorting by slot puts the highest slot at the end of the list, where the loop starts.
    CompSlots.sortBySlot(bySlot);
    int i = bySlot.size()-1;
    while (i>=0 && delCount > 0) {
      FormModel oldForm = bySlot.get(i);
      if (delCount < oldForm.getFormDef().getPhotoCount()) {
        return; // make sure not to split a form
      }
      delCount -= oldForm.getFormDef().getPhotoCount();
      removeForm(oldForm);
      i--;
    }
  } 
  
  // --- Utility Methods ---
  
  private void loadForms() {
    
    // ensure the nodes are stored in numerical order
    Collections.sort(formsNode.getChildren(), new Comparator<XMLNode>() {
      @Override
      public int compare(XMLNode n1, XMLNode n2) {
        // A missing or unparsable NUM reads as 0, so such nodes sort first. Collections.sort is
        // stable, so nodes with equal numbers keep their document order.
        int num1 = XmlUtil.parseInt(n1.getAttribute("NUM"), 0);
        int num2 = XmlUtil.parseInt(n2.getAttribute("NUM"), 0);
        if (num1 == num2) {
          return 0;
        } else if (num1 < num2) {
          return -1;
        }
        return 1;
      }
    });

    // Rebuilt from scratch, one entry per child node, in the sorted order, so that list index and
    // child index line up.
    forms = new ArrayList<FormItem>();    
    List<XMLNode> bean = formsNode.getChildren();
    for (XMLNode node : bean) {
      // find new model for this bean in the list.

      FormDef def = definitions.findFormByCodes(FormItem.readFormCode(node), FormItem.readSectionCode(node));
      // Nodes whose codes match no definition are still kept as entries, so the entries stay
      // aligned with the XML children.
      if (def == null) {
        // no def found, just make a form item with the reference to the bean
        FormItem entry = new FormItem(xml, node);
        forms.add(entry);
        continue;
      }
      // Same type-to-class dispatch as createForm, but with the constructors that take no number;
      // reindexForms sets the numbers afterwards.
      if (def.getFormType() == FormDef.FormType.Comparables) {
        // handle comp form
        CompSlots slots = new CompSlots(xml, def, node);
        forms.add(slots);
      } 
      else if (def.getFormType() == FormDef.FormType.Rentals) {
        RentalPager entry = new RentalPager(xml, def, node);
        forms.add(entry);
      } 
      else if (def.getFormType() == FormDef.FormType.Listings) {
        ListingPager entry = new ListingPager(xml, def, node);
        forms.add(entry);
      } 
      else if (def.getFormType() == FormDef.FormType.Subject) {
        SimpleFormEntry form = new SimpleFormEntry(xml, def, node);
        forms.add(form);
      } 
      else if (def.getFormType() == FormDef.FormType.SubjectInterior) {
        PhotoFormModel entry = new PhotoFormModel(xml, def, node);
        forms.add(entry);
      } 
      else {
        FormModel entry = new FormModel(xml, def, node);
        forms.add(entry);
      }
    }
    // The adhoc form is made after the loop and never added to forms, so it does not shift the
    // numbering that reindexForms assigns.
    adhocForm = new UnassignedPhotos(xml,createAdhocForm());  // adhoc photos do not persist in the photoforms.xml
		reindexForms();
  }
  
  /**
   * Builds the adhoc definition in code: NUM "-1", disabled, and one photo slot "PHOTO" with DESC
   * and ADDRESS single-line fields and a NOTE multi-line field.
   */
  private FormDef createAdhocForm() {
    FormDef adhoc = new FormDef();
    adhoc.setNum("-1");
    adhoc.setFormCodes("ADHOC");
    adhoc.setSectionCodes("1");
    adhoc.setFormName("QuickPix Photos");
    adhoc.setFormType(FormType.Adhoc);
    adhoc.setEnabled(false);
    PhotoSlot pd = new FormDef.PhotoSlot();
    pd.setFieldName("PHOTO");
    pd.setNum(1);
    FieldDef room = new FormDef.FieldDef();
    room.setLabel("Description");
    room.setFieldName("DESC");
    room.setType(FieldType.SingleLine);
    pd.addField(room);
    FieldDef address = new FormDef.FieldDef();
    address.setLabel("Address");
    address.setFieldName("ADDRESS");
    address.setType(FieldType.SingleLine);
    pd.addField(address);
    FieldDef notes = new FormDef.FieldDef();
    notes.setLabel("Comment");
    notes.setFieldName("NOTE");
    notes.setType(FieldType.MultiLine);
    pd.addField(notes);
    adhoc.addPhoto(pd);
    return adhoc;
  }
  
  /**
   * Mirrors the dispatch in loadForms, passing formsNode as the parent and an explicit number; a
   * new form type must be added in both places.
   */
  private FormModel createForm(TotalXML xml, FormDef def, XMLNode node, int number) {
    if (def.getFormType() == FormDef.FormType.Comparables) {
      // handle comp form
     return new CompSlots(xml, def, node, number);
    } else if (def.getFormType() == FormDef.FormType.Rentals) {
      return new RentalPager(xml, def, node, number);      
    } else if (def.getFormType() == FormDef.FormType.Listings) {
      return new ListingPager(xml, def, node, number);      
    } else if (def.getFormType() == FormDef.FormType.Subject) {
      return new SimpleFormEntry(xml, def, node, number);
    } else if (def.getFormType() == FormDef.FormType.SubjectInterior) {
      return new PhotoFormModel(xml, def, node, number);
    } else {
      return new FormModel(xml, def, node, number);
    }
  }
  
  
  // process the photo into the parent node
  private XMLNode writePhotoNode(XMLNode photos, BasePhotoItem item, int number, String photoNodeName) {
    // Maps item getters to child elements: getValue to NAME, getName to FILENAME and
    // getDisplayValue to FILETYPE. NUM is the running count given by the caller.
    XMLNode photoNode = photos.addNewChild(photoNodeName);
    photoNode.setAttribute("NUM", Integer.toString(number));
    XMLNode nameNode = photoNode.childNamed("NAME", true);
    nameNode.setValue(item.getValue());
    XMLNode fileNameNode = photoNode.childNamed("FILENAME", true);
    fileNameNode.setValue(item.getName());
    XMLNode fileTypeNode = photoNode.childNamed("FILETYPE", true);
    fileTypeNode.setValue(item.getDisplayValue());    
    return photoNode;
  }
  
  /**
   * Moves the XML child and the list entry with the same indices, which only works while both are
   * in the order loadForms sets. For example, from 0 to 2 turns [A,B,C] into [B,C,A], and
   * reindexForms then numbers them 0, 1 and 2.
   */
  public void moveFormEntry(int from, int to) {
    if (from == to) {
      return;
    }
    XMLNode node = formsNode.getChildren().remove(from);
    formsNode.getChildren().add(to, node);
    FormItem form = forms.remove(from);
    forms.add(to,form);
    reindexForms();
  }
  

  
  /**
   * from and to are 1-based positions across all interior pages taken together; they are turned
   * into 0-based indices into a flat list of every SubjectInterior form's items, in forms order.
   */
  public void moveInteriorPhoto(int from, int to) {
    if (from == to) {
      return;
    }
    BasePhotoItem oldPhoto = null;
    
    // This method differs from moveItem() because the photos can belong to different forms.
    
    int startIndex = from-1, endIndex = to-1;
    List photoCache = new ArrayList();
    
    List<FormModel> interiorForms = getFormsOfType(FormDef.FormType.SubjectInterior);
    for (FormModel pf:interiorForms)
      photoCache.addAll(pf.getItems());

    // The same chained copy as moveItem, but indexing the flat list, so a photo can cross from one
    // interior form into the next.
    oldPhoto = (BasePhotoItem)photoCache.get(startIndex);
    if (startIndex < endIndex) {
      startIndex++;
      while (startIndex <= endIndex) {
        BasePhotoItem fi = (BasePhotoItem)photoCache.get(startIndex);
        oldPhoto = fi.copyFrom(oldPhoto);
        startIndex++;
      }
    } 
    else {
      startIndex--;
      while (startIndex >= endIndex) {
        BasePhotoItem fi = (BasePhotoItem)photoCache.get(startIndex);
        oldPhoto = fi.copyFrom(oldPhoto);
        startIndex--;
      }
    }
    
  }

  /**
   * A null model is ignored. delete() runs before the entry leaves the list, and the remaining
   * entries are renumbered.
   */
  public void removeForm(FormItem model) {
    if (model == null) {
      return;
    }
    model.delete();
    forms.remove(model);
    reindexForms();
  }

  /**
   * Removes only the four photo groups shown; /REPORT/PHOTOS itself is kept, so writePhotos can
   * find it again.
   */
  public void clearPhotoNodes() {
    // remove only the photo nodes
    root.removeAt("/REPORT/PHOTOS/SUBJECTPHOTOS", null);
    root.removeAt("/REPORT/PHOTOS/SALESCOMPPHOTOS", null);
    root.removeAt("/REPORT/PHOTOS/RENTALPHOTOS", null);
    root.removeAt("/REPORT/PHOTOS/LISTINGPHOTOS", null);    
     // don't remove the node itself
  }
  
  /**
   * Use to store photos in the first available Interior slot
   * @param groupCode 
   */
  
  public BasePhotoItem findInteriorPhoto(String groupCode) {
    
    // Scans the forms in list order and returns the first item that fillFirstEmpty yields from a
    // SubjectInterior form, or null when every interior form is full or none exists; importPhotos
    // adds a new form in that case.
    for (FormItem f: forms) {
      if (!f.isRepeatable())
        continue;
      FormModel form = (FormModel) f;
      if (form.getFormDef().getFormType() != FormDef.FormType.SubjectInterior)
        continue;
      BasePhotoItem item = form.fillFirstEmpty(groupCode);
      if (item != null)
        return item;
    }
    return null;
  }
  
  /**
   * An empty room name never matches. Otherwise the ROOM text of each adhoc item is compared
   * ignoring case.
   */
  public boolean hasRoom(String room) {
    if (LangUtils.isEmpty(room))
      return false;
    
    List<FormModel> adhocForms = getFormsOfType(FormDef.FormType.Adhoc);
    // getFormsOfType(Adhoc) always returns a one-element list holding adhocForm, so get(0) is that
    // form.
    FormModel adhocForm = adhocForms.get(0);
    
    for(BasePhotoItem item: adhocForm.getItems()) {
      if (LangUtils.stringsEqualIgnoreCase(room, item.getText("ROOM")))
        return true;
    }
    return false;
  }
  
  /**
   * True when any SubjectInterior form has an item keyed by this position; other form types are
   * not consulted.
   */
  public boolean hasInteriorPhoto(int position) {
    for (FormItem f: forms) {
      if (!f.isRepeatable())
        continue;
      FormModel form = (FormModel) f;
      if (form.getFormDef().getFormType() != FormDef.FormType.SubjectInterior)
        continue;
      BasePhotoItem fi = form.findItem(Integer.toString(position)); 
      if (fi != null)
        return true;
    }    
    return false;
  }
  
  /**
   * Rebuilds the photo nodes from the forms. Subject photos are numbered from 1 and interior
   * photos continue the same count under SUBJECTPHOTOS; each comp, rental, listing and additional
   * group restarts at 1.
   */
  public void writePhotos() {
    clearPhotoNodes();
    XMLNode photosNode = root.findNode("/REPORT/PHOTOS", null, true);
    XMLNode subjectPhotos = photosNode.childNamed("SUBJECTPHOTOS", true);
    List<FormModel> forms;
    BasePhotoItem frontPhoto = null;
    BasePhotoItem firstLockedPhoto = null;
    int count = 1;
    forms = getFormsOfType(FormDef.FormType.Subject);
    for(FormModel f: forms) {
      List<BasePhotoItem> items = f.getItems();
      for(BasePhotoItem item: items) {
        // Kept as a fallback thumbnail in case no subject photo is labelled as a front view.
        if (firstLockedPhoto == null && item.isLocked()){
          firstLockedPhoto = item;
        }
        
        XMLNode fNode = writePhotoNode(subjectPhotos, item, count++, "SUBJECTPHOTO"); 
        if (!LangUtils.isEmpty(item.getValue())) {
          // set type attribute for front, rear, street and other
          if(item.getValue().toLowerCase().contains("front")){
            if (frontPhoto == null)
              frontPhoto = item;
            fNode.setAttribute("TYPE", "FRONT");
          }
          else if(item.getValue().toLowerCase().contains("rear")){
            fNode.setAttribute("TYPE", "REAR");
          }
          else if(item.getValue().toLowerCase().contains("street")){
            fNode.setAttribute("TYPE", "STREET");
          }
          else{
            fNode.setAttribute("TYPE", "OTHER");
          }          
        }
      }
    }
    
    if (frontPhoto == null)
      frontPhoto = firstLockedPhoto;
    
    String thumb = null;
    
    // The thumbnail is set only for a locked photo; otherwise null is pushed to the comp grids
    // below.
    if (frontPhoto != null && frontPhoto.isLocked())
      thumb = frontPhoto.getName();
    
    if (xml != null) {
      if (xml.getSalesComps() != null) {
        xml.getSalesComps().setSubjectValue("PHOTO", thumb);        
      }
      if (xml.getRentalComps() != null) {
        xml.getRentalComps().setSubjectValue("PHOTO", thumb);
      }
      if (xml.getListingComps() != null) {
        xml.getListingComps().setSubjectValue("PHOTO", thumb);
      }
    }

    forms = getFormsOfType(FormDef.FormType.SubjectInterior);    
    for(FormModel f:forms) {
      List<BasePhotoItem> items = f.getItems();
      for(BasePhotoItem item:items) {
        XMLNode fNode = writePhotoNode(subjectPhotos, item, count++, "SUBJECTPHOTO"); 
        // set type attribute for interior
        fNode.setAttribute("TYPE", "INTERIOR");  
      }
    }
    
    // Comp photos are written in slot order; item.getLabel() serves both as the ID attribute and
    // as the NUM key of the matching /REPORT/SALESCOMP/COMPS node.
    XMLNode compPhotos = photosNode.childNamed("SALESCOMPPHOTOS", true);
    forms = getFormsOfType(FormDef.FormType.Comparables);
    CompSlots.sortBySlot(forms);
    count = 1;
    for(FormModel f:forms) {
      List<BasePhotoItem> items = f.getItems();
      for(BasePhotoItem item:items) {
        // create photo node
        writePhotoNode(compPhotos, item, count++, "SALESCOMPPHOTO").setAttribute("ID",item.getLabel());      
        Map<String, String> key = new HashMap<String, String>();
        key.put("NUM", item.getLabel());
        XMLNode salesCompNode = root.findNode("/REPORT/SALESCOMP/COMPS", key, false);
        // The PHOTO attribute is written, and the node marked dirty, only when the file name
        // differs, so unchanged comps are not flagged.
        if (salesCompNode != null && !LangUtils.stringsEqual(salesCompNode.getAttribute("PHOTO"), item.getName())) {
          salesCompNode.setAttribute("PHOTO", item.getName());
          salesCompNode.setDirty(true); // make sure the field is written back.
        }
      }
    }
    
    count = 1;
    // Same pattern as the comps: sorted by slot, with the label as ID and as the NUM key into
    // /REPORT/RENTALS/RENTAL.
    XMLNode rentalPhotos = photosNode.childNamed("RENTALPHOTOS", true);
    forms = getFormsOfType(FormDef.FormType.Rentals);
    CompSlots.sortBySlot(forms);    
    for(FormModel f:forms) {
      List<BasePhotoItem> items = f.getItems();
      for(BasePhotoItem item:items) {
        // create photo node
        writePhotoNode(rentalPhotos, item, count++, "RENTALPHOTO").setAttribute("ID",item.getLabel());      
        Map<String, String> key = new HashMap<String, String>();
        key.put("NUM", item.getLabel());
        XMLNode rentalNode = root.findNode("/REPORT/RENTALS/RENTAL", key, false);
        if (rentalNode != null && !LangUtils.stringsEqual(rentalNode.getAttribute("PHOTO"), item.getName())) {
          rentalNode.setAttribute("PHOTO", item.getName());
          rentalNode.setDirty(true); // make sure the field is written back.
        }
      }
    }
    
    count = 1;
    // Same pattern again, keyed into /REPORT/LISTINGS/LISTING.
    XMLNode listingPhotos = photosNode.childNamed("LISTINGPHOTOS", true);
    forms = getFormsOfType(FormDef.FormType.Listings);
    CompSlots.sortBySlot(forms);  
    for(FormModel f:forms) {
      List<BasePhotoItem> items = f.getItems();
      for(BasePhotoItem item:items) {
        writePhotoNode(listingPhotos, item, count++, "LISTINGPHOTO").setAttribute("ID",item.getLabel());      
        Map<String, String> key = new HashMap<String, String>();
        key.put("NUM", item.getLabel());
        XMLNode listingNode = root.findNode("/REPORT/LISTINGS/LISTING", key, false);
        if (listingNode != null && !LangUtils.stringsEqual(listingNode.getAttribute("PHOTO"), item.getName())) {
          listingNode.setAttribute("PHOTO", item.getName());
          listingNode.setDirty(true); // make sure the field is written back.
        }        
      }
    }

    count = 1;
    // Additional photos carry no ID or TYPE and are written in forms order.
    XMLNode additionalPhotos = photosNode.childNamed("ADDITIONALPHOTOS", true);
    List<BasePhotoItem> items = getPhotosOfType(FormDef.FormType.Additional);
    for(BasePhotoItem item:items) {
      writePhotoNode(additionalPhotos, item, count++, "PHOTO");      
    }    
  }
  
  public FormModel addForm(FormDef def) {
    if (def == null) {
      return null;
    }
    // forms.size() as the number matches the index the entry takes once added, so no reindex is
    // needed here.
    FormModel entry = createForm(xml, def, formsNode, forms.size());
    // set the initial slot number for a photo form
    if (PhotoFormDefinitions.FormDef.FormType.isComparableLike(def.getFormType())) {
      List<FormModel> items = getFormsOfType(def.getFormType());
      CompSlots.sortBySlot(items);  
      int nextAvailSlot = 1;
      for(FormModel test:items) {
        if (((CompSlots)test).getFirstComp() ==  nextAvailSlot) {
          nextAvailSlot += test.getFormDef().getPhotoCount();
        } else {
          break;
        }
      }
      // all tested items are in a row, so the next available is the size + 1 of the last item.
      ((CompSlots)entry).assignNumbers(nextAvailSlot);
    }
    forms.add(entry);
    return entry;
  }
  
  
  /**
   * Adds a page that hold a set of photos at the specified position.
   */
  
  public FormModel addInteriorForm(FormDef def, int position) {
    // Returns null for a null definition or for a type that has no photo positions.
    if (def == null) {
      return null;
    }
    // check to make sure the form is a type that supports photo positions.
    if (!PhotoFormDefinitions.FormDef.FormType.isComparableLike(def.getFormType()) &&
        def.getFormType() != PhotoFormDefinitions.FormDef.FormType.SubjectInterior) {
      return null;
    }
    // SubjectInterior forms are accepted but get no slot numbers; only comparable-like forms are
    // placed by position.
    FormModel entry = createForm(xml, def, formsNode, forms.size());
    if (PhotoFormDefinitions.FormDef.FormType.isComparableLike(def.getFormType())) {
      // Rounds the position down to the start of its block of three: position 5 gives (4/3)*3+1 =
      // 4, position 3 gives 1, and position 7 gives 7. The block size is fixed at 3, whatever the
      // form's getPhotoCount.
      int slotStart = ((position-1)/3)*3 + 1;
      ((CompSlots)entry).assignNumbers(slotStart);
    }
    
    forms.add(entry);
    return entry;
  }
  
  
  
    
  /**
   * 
   * Converts the old photos nodes into the new photo form items.  Existing repeatable
   * forms are removed first.  The updated XML will now contain forms which can be
   * managed by the user.
   * 
   */
  public void importPhotos() {
    // Without a /REPORT/PHOTOS node there is nothing to import; the final false argument is paired
    // with the null check.
    XMLNode photosNode = root.findNode("/REPORT/PHOTOS", null, false);
    if (photosNode == null) {
      return; //noop
    }
    if (LOG.isLoggable(Log.INFO)) {
      LOG.info("createFormsFromPhotos");
    }
    
    // Get rid of any existing repeatable forms
    List<FormItem> toBeRemoved = new ArrayList<FormItem>();
    // Removal happens in two passes, because taking entries out of forms while iterating over it
    // would throw ConcurrentModificationException. Each XML node is detached here, before its
    // entry leaves the list.
    for (FormItem f: forms) {
      if (!f.isRepeatable())
        continue;
      f.node.getParent().removeChild(f.node);
      toBeRemoved.add(f);
    }
    for (FormItem f: toBeRemoved) {
      forms.remove(f);
    }
    reindexForms();
    
    
    XMLNode salesPhotosNode = photosNode.childNamed("SALESCOMPPHOTOS",false);
    if (salesPhotosNode != null && salesPhotosNode.getChildren().size() > 0) {
      // The user's preferred comp form codes are tried first; the first definition of type
      // Comparables is the fallback.
      TOTALMobilePreferences prefs = TOTALMobilePreferences.getPreferences();
      String [] codes = prefs.getCompForm();
      PhotoFormDefinitions definitions = getPhotoFormDefinitions();
      FormDef def = definitions.findFormByCodes(codes[0], codes[1]);
      if (def == null) {
        def = definitions.getFormByType(FormDef.FormType.Comparables);
      }
      if (def == null) {
        LOG.warn("createFormsFromPhotos: Cannot find default Comp Photo Form.  Missing/Bad PhotoForms.xml??");
      } else {
        for(XMLNode photoNode:salesPhotosNode.getChildren()) {
          
          if (!photoNode.getName().equalsIgnoreCase("SALESCOMPPHOTO")) {
            continue;
          }
          // An ID that is missing, unparsable or below 1 reads as below 1 and is skipped, since no
          // slot can hold it.
          int idNum = XmlUtil.parseInt(photoNode.getAttribute("ID"), 0);
          if (idNum < 1) {
            continue;
          }
          XMLNode fileNode = photoNode.childNamed("FILENAME", false);
          if (fileNode == null) {
            continue;
          }
          // Photos whose file cannot be found are dropped rather than turned into empty slots.
          File image = xml.getLowerCaseFile(fileNode.getValue());
          if (image == null || !image.exists()) {
            continue;
          }
          // Each imported photo gets a new form placed on the block of three holding its ID, and
          // the item keyed by that ID takes the file: ID 5 creates a form starting at slot 4 and
          // fills its item "5".
          FormModel form = addInteriorForm(def, idNum);
          BasePhotoItem item = form.findItem(Integer.toString(idNum));
          item.setName(fileNode.getValue());
          XMLNode nameNode = photoNode.childNamed("NAME", false);
          if (nameNode != null) {
            item.setDisplayValue(nameNode.getValue());
          }
        }        
      }
    }

    // Rentals follow the comp import step for step, with the rental preference and the Rentals
    // type as the fallback.
    XMLNode rentalPhotosNode = photosNode.childNamed("RENTALPHOTOS",false);
    if (rentalPhotosNode != null && rentalPhotosNode.getChildren().size() > 0) {
      TOTALMobilePreferences prefs = TOTALMobilePreferences.getPreferences();
      String [] codes = prefs.getRentalForm();
      PhotoFormDefinitions definitions = getPhotoFormDefinitions();
      FormDef def = definitions.findFormByCodes(codes[0], codes[1]);
      if (def == null) {
        def = definitions.getFormByType(FormDef.FormType.Rentals);
      }
      if (def == null) {
        LOG.warn("createFormsFromPhotos: Cannot find default Comp Photo Form.  Missing/Bad PhotoForms.xml??");
      } else {
        for(XMLNode photoNode:rentalPhotosNode.getChildren()) {
          
          if (!photoNode.getName().equalsIgnoreCase("RENTALPHOTO")) {
            continue;
          }
          int idNum = XmlUtil.parseInt(photoNode.getAttribute("ID"), 0);
          if (idNum < 1) {
            continue;
          }
          XMLNode fileNode = photoNode.childNamed("FILENAME", false);
          if (fileNode == null) {
            continue;
          }
          File image = xml.getLowerCaseFile(fileNode.getValue());
          if (image == null || !image.exists()) {
            continue;
          }
          FormModel form = addInteriorForm(def, idNum);
          BasePhotoItem item = form.findItem(Integer.toString(idNum));
          item.setName(fileNode.getValue());
          XMLNode nameNode = photoNode.childNamed("NAME", false);
          if (nameNode != null) {
            item.setDisplayValue(nameNode.getValue());
          }
        }        
      }
    }
    
    // Listings follow the same steps, using the listing preference.
    XMLNode listingPhotosNode = photosNode.childNamed("LISTINGPHOTOS",false);
    if (listingPhotosNode != null && listingPhotosNode.getChildren().size() > 0) {
      TOTALMobilePreferences prefs = TOTALMobilePreferences.getPreferences();
      String [] codes = prefs.getListingForm();
      PhotoFormDefinitions definitions = getPhotoFormDefinitions();
      FormDef def = definitions.findFormByCodes(codes[0], codes[1]);
      if (def == null) {
        def = definitions.getFormByType(FormDef.FormType.Listings);
      }
      if (def == null) {
        LOG.warn("createFormsFromPhotos: Cannot find default Comp Photo Form.  Missing/Bad PhotoForms.xml??");
      } else {
        for(XMLNode photoNode:listingPhotosNode.getChildren()) {
          
          if (!photoNode.getName().equalsIgnoreCase("LISTINGPHOTO")) {
            continue;
          }
          int idNum = XmlUtil.parseInt(photoNode.getAttribute("ID"), 0);
          if (idNum < 1) {
            continue;
          }
          XMLNode fileNode = photoNode.childNamed("FILENAME", false);
          if (fileNode == null) {
            continue;
          }
          File image = xml.getLowerCaseFile(fileNode.getValue());
          if (image == null || !image.exists()) {
            continue;
          }
          FormModel form = addInteriorForm(def, idNum);
          BasePhotoItem item = form.findItem(Integer.toString(idNum));
          item.setName(fileNode.getValue());
          XMLNode nameNode = photoNode.childNamed("NAME", false);
          if (nameNode != null) {
            item.setDisplayValue(nameNode.getValue());
          }
        }        
      }
    }    

    // Each additional photo fills the first unlocked item across the existing Additional forms,
    // which presumes that setName locks the item so the next photo moves on.
    XMLNode additionalPhotosNode = photosNode.childNamed("ADDITIONALPHOTOS",false);
    if (additionalPhotosNode != null && additionalPhotosNode.getChildren().size() > 0) {
      for(XMLNode photoNode:additionalPhotosNode.getChildren()) {
        if (!photoNode.getName().equalsIgnoreCase("PHOTO")) {
          continue;
        }
        XMLNode fileNode = photoNode.childNamed("FILENAME", false);
        if (fileNode == null || LangUtils.isEmpty(fileNode.getValue())) {
          continue;
        }
        File image = xml.getLowerCaseFile(fileNode.getValue());
        if (image == null || !image.exists()) {
          continue;
        }
        List<FormModel> additionalForms = getFormsOfType(FormDef.FormType.Additional);
        BasePhotoItem position = null;
        for(int i=0;i<additionalForms.size() && position == null; i++) {
          FormModel form = additionalForms.get(i);
          for(int j=0;j<form.getItems().size() && position == null; j++) {
            BasePhotoItem item = form.getItems().get(j);
            if (!item.isLocked()) {
              position = item;
            }
          }
        }
        // When every item is taken, a form with the codes "GPICPIX"/"1" is tried, then any
        // Additional definition. The photo is skipped with a warning if neither exists.
        if (position == null) {
          
          FormDef newFormDef;
          newFormDef = getPhotoFormDefinitions().findFormByCodes("GPICPIX", "1");
          if (newFormDef == null) {
            newFormDef = getPhotoFormDefinitions().getFormByType(PhotoFormDefinitions.FormDef.FormType.Additional);
          }
          if (newFormDef == null) {
            LOG.warn("createFormsFromPhotos: Cannot find default Additional Photo Form.  Missing/Bad PhotoForms.xml??");
            continue;
          }
          FormModel form  = addForm(newFormDef);
          position = form.getItems().get(0);          
        }
        position.setName(fileNode.getValue());
      }
    }
    
    // A missing interior definition is only logged here: front-page photos can still be placed,
    // and interior ones are skipped further down.
    XMLNode subjectPhotosNode = photosNode.childNamed("SUBJECTPHOTOS",false);
    if (subjectPhotosNode != null && subjectPhotosNode.getChildren().size() > 0) {
      TOTALMobilePreferences prefs = TOTALMobilePreferences.getPreferences();
      String [] codes = prefs.getRoomForm();
      PhotoFormDefinitions definitions = getPhotoFormDefinitions();
      FormDef def = definitions.findFormByCodes(codes[0], codes[1]);
      if (def == null) {
        def = definitions.getFormByType(FormDef.FormType.SubjectInterior);
      }
      if (def == null) {
        LOG.warn("createFormsFromPhotos: Cannot find default Interior Photo Form.  Missing/Bad PhotoForms.xml??");
      }
      for(XMLNode photoNode:subjectPhotosNode.getChildren()) {
        if (!photoNode.getName().equalsIgnoreCase("SUBJECTPHOTO")) {
          continue;
        }
        XMLNode fileNode = photoNode.childNamed("FILENAME", false);
        if (fileNode == null || LangUtils.isEmpty(fileNode.getValue())) {
          continue;
        }
        File image = xml.getLowerCaseFile(fileNode.getValue());
        if (image == null || !image.exists()) {
          continue;
        }
        // check the type attribute to see if this is a subject page photo
        String type = photoNode.getAttribute("TYPE");
        // A photo that belongs to a room group is treated as interior even when its TYPE is FRONT,
        // REAR, STREET or OTHER.
        String groupCode = xml.getGroups().findRoomNumByPhoto(fileNode.getValue());

        // Front-page photos fill the first unlocked item of the Subject forms, or a new
        // "PICPIX"/"SR" or Subject form when all are taken.
        if (groupCode == null && ("FRONT".equals(type) || "REAR".equals(type) || "STREET".equals(type) || "OTHER".equals(type) )) {
          BasePhotoItem position = null;
          List<FormModel> frontPageForms = getFormsOfType(FormDef.FormType.Subject);
          for(int i=0;i<frontPageForms.size() && position == null; i++) {
            FormModel form = frontPageForms.get(i);
            for(int j=0;j<form.getItems().size() && position == null; j++) {
              BasePhotoItem item = form.getItems().get(j);
              if (!item.isLocked()) {
                position = item;
              }
            }
          }
          if (position == null) {
            FormDef newFormDef;
            newFormDef = getPhotoFormDefinitions().findFormByCodes("PICPIX", "SR");
            if (newFormDef == null) {
              newFormDef = getPhotoFormDefinitions().getFormByType(PhotoFormDefinitions.FormDef.FormType.Subject);
            }
            if (newFormDef == null) {
              LOG.warn("createFormsFromPhotos: Cannot find default Subject Photo Form.  Missing/Bad PhotoForms.xml??");
              continue;
            }
            FormModel form  = addForm(newFormDef);
            position = form.getItems().get(0);          
          }
          position.setName(fileNode.getValue());
          // The display label comes from TYPE; OTHER, and any other value reaching here, becomes
          // "Subject".
          if("FRONT".equals(type)){
          	position.setDisplayValue("Subject Front");
          }
          else if ("REAR".equals(type)){
          	position.setDisplayValue("Subject Rear");
          }
          else if("STREET".equals(type)){
          	position.setDisplayValue("Subject Street");
          }
          else{
          	position.setDisplayValue("Subject");
          }
        } 
        else {
          if (def == null)
            continue;
          // find the first open slot in the set of interior pages.
          BasePhotoItem fi = findInteriorPhoto(groupCode);
          if (fi == null) {
            FormModel pf = addForm(def);
            fi = pf.fillFirstEmpty(groupCode);
          }
          fi.setName(fileNode.getValue());
          XMLNode nameNode = photoNode.childNamed("NAME", false);
          if (nameNode != null) {
            fi.setDisplayValue(nameNode.getValue());
          }          
        }
      }
    }    
  }

  /**
   * Finds the adhoc photos whose ROOM field matches the label of the given group, then empties
   * each one's file name and clears it in its section.
   */
  public void clearRoomPhotos(TotalXML xml, int groupNumber) {
    List<FormModel> adhocForms = getFormsOfType(FormDef.FormType.Adhoc);
    FormModel adhoc = adhocForms.get(0);
    List<BasePhotoItem> adhocItems = ((UnassignedPhotos)adhoc).findItemsByValues(new String[] {"ROOM"}, new String[] {xml.getGroups().getRoomLabel(xml, groupNumber)});
    for(BasePhotoItem item: adhocItems) {
      item.setName(null);
      item.clearInSection();
    }
  }

  /**
   * Clears the photo at this position, then shifts each later photo down one slot with copyFrom,
   * until getPhoto returns null at the first position past the last slot. If the starting position
   * has no photo, nothing happens.
   */
  public void removePhoto(int position, FormDef.FormType formType) {
    BasePhotoItem oldPhoto = getPhoto(position, formType);
    if (oldPhoto != null)
      oldPhoto.clear();
    while(oldPhoto != null) {
      position++;
      BasePhotoItem newPhoto = getPhoto(position, formType);
      if (newPhoto != null)
        oldPhoto.copyFrom(newPhoto);
      oldPhoto = newPhoto;         
    }
  }
  /**
   * After a remove, the remaining photos need to be updated to shift some photos to fill any gaps. 
   */
  
  public void removeAndTrim(int position, int totalCount, FormDef.FormType formType) {
    // The shift runs first so that trimPhotos drops trailing forms only after the gap has closed.
    removePhoto(position, formType);
    trimPhotos(totalCount, formType);
  }
  
  /**
   * getPhotosAt collects every interior item keyed by i. With none, the pages are just refreshed.
   */
  public void clearInteriorPhoto(int i) {
    List<FormModel> interiorForms = getFormsOfType(FormDef.FormType.SubjectInterior);
    List<BasePhotoItem> interiorPages = getPhotosAt(i);
    if (interiorPages.size() == 0) {
      for (FormModel form:interiorForms) {
        ((PhotoFormModel)form).updatePhotos();
      }
      return; // no further action so short circuit
    }
    
    List photoList = new ArrayList();
    // Only items from the first form holding a match onward are flattened, since earlier pages are
    // not affected by the shift.
    int formIndex = interiorForms.indexOf(interiorPages.get(0).getSection());
    for (int k=formIndex;k<interiorForms.size();k++) {
      FormModel form = interiorForms.get(k);
      photoList.addAll(form.getItems());
    }
    
    // For each match: clear it, then slide every later item down one place, because pos advances
    // with j and each step copies item j into item j-1. The loop repeats until no item is keyed by
    // i any more.
    do {
      BasePhotoItem photo = interiorPages.get(0);
      photo.clear();
      photo.clearInSection();
      int pos = photoList.indexOf(photo);
      // find index of next photo
      for(int j=pos+1; j<photoList.size();j++) {
        BasePhotoItem j_photo = (BasePhotoItem)photoList.get(pos);
        BasePhotoItem j_next = (BasePhotoItem)photoList.get(j);
        j_photo.copyFrom(j_next);
        pos++;
      }
      interiorPages = getPhotosAt(i);
    } while (interiorPages.size() > 0);

    // Every interior form is a PhotoFormModel, since loadForms and createForm build
    // SubjectInterior forms with that class, so the cast holds.
    for (FormModel form:interiorForms) {
      ((PhotoFormModel)form).updatePhotos();
    }
  }

  /**
   * Like clearInteriorPhoto, but matching items are only removed with clearInSection, and later
   * items are not shifted.
   */
  public void deleteInteriorPhotos(int i) {
    List<FormModel> interiorForms = getFormsOfType(FormDef.FormType.SubjectInterior);
    List<BasePhotoItem> interiorPages = getPhotosAt(i);
    if (interiorPages.size() == 0) {
      for (FormModel form:interiorForms) {
        ((PhotoFormModel)form).updatePhotos();
      }
      return; // no further action so short circuit
    }
    
    List photoList = new ArrayList();
    int formIndex = interiorForms.indexOf(interiorPages.get(0).getSection());
    for (int k=formIndex;k<interiorForms.size();k++) {
      FormModel form = interiorForms.get(k);
      photoList.addAll(form.getItems());
    }
    
    // The loop only ends once clearInSection has taken each matching item out of what getPhotosAt
    // returns.
    do {
      BasePhotoItem photo = interiorPages.get(0);
      photo.clearInSection(); // removes
      interiorPages = getPhotosAt(i);
    } while (interiorPages.size() > 0);

    for (FormModel form:interiorForms) {
      ((PhotoFormModel)form).updatePhotos();
    }    
  }
  
  
  // --- Getters ---
  
  public FormItem findForm(int number) {
    // A linear scan by number; after reindexForms the number equals the list index.
    for(FormItem item:forms) {
      if (item.getNumber() == number) {
        return item;
      }
    }
    return null;
  }
  
  /**
   * Returns the live list, so callers that change it bypass the renumbering done here.
   */
  public List<FormItem> getForms() {
    return forms;
  }

  /**
   * Adds up the photo capacity of each form's definition, not the filled items: two comp forms of
   * 3 count as 6 whatever they hold.
   */
  public int countPhotos(FormType type) {
    int count = 0;
    for(FormItem entry: forms) {
      if (!entry.isRepeatable())
        continue;
      FormModel e = (FormModel)entry;
      if (e.getFormDef().getFormType() != type)
        continue;
      count += e.getFormDef().getPhotoCount();      
    }
    return count;
  }
  
  /**
   * Returns a single photo based on the position.
   */
  
  public BasePhotoItem getPhoto(int i, FormDef.FormType type) {
    // Finds the form that covers the slot, then the item keyed by the slot number; null when no
    // form covers it.
    FormModel model = findFormForPosition(i, type);
    if (model == null) {
      return null;
    }
    return model.findItem(Integer.toString(i));
  }
  
  public PhotoFormDefinitions getPhotoFormDefinitions() {
    return definitions;
  }
  
  

  /**
   * Each form covers slots from getFirstComp() to getFirstComp() + |getSlotCount()| - 1; a form
   * starting at 4 with 3 slots covers 4 to 6. The CompSlots cast limits this to comparable-like
   * types.
   */
  public FormModel findFormForPosition(int position, FormType type) {
    for(FormItem item:forms) {
      if (!item.isRepeatable())
        continue;
      FormModel e = (FormModel) item;
      if (e.getFormDef().getFormType() != type)
        continue;
      CompSlots comp = (CompSlots)item;
      // first photo
      int p = comp.getFirstComp(); // position
      // last photo
      int q = comp.getSlotCount();
      q = p + Math.abs(q)-1;
      if (position >= p && position <= q)
        return e;
    }
    return null;
  }
 
  /**
   * Matches by object identity, not by content, so a copied photo is not found.
   */
  public FormModel findFormOf(BasePhotoItem subItem) {
    for(FormItem item:forms) {
      if (!item.isRepeatable())
        continue;
      FormModel e = (FormModel) item;
      if (e.getItems() == null)
        continue;
      for (BasePhotoItem filItem: e.getItems()) {
        if (filItem == subItem)
          return e;
      }
    }
    return null;
  }
 
  /**
   * Only repeatable entries, in forms order; the adhoc form is not included.
   */
  public List<FormModel> getPhotoForms() {
    List<FormModel> types = new ArrayList<FormModel>();
    for(FormItem item:forms) {
      if (!item.isRepeatable())
        continue;
      types.add((FormModel)item);
    }
    return types;
  }
  
  /**
   * Keeps each SubjectInterior form that has an item keyed by this position.
   */
  public List<FormModel> getInteriorForms(int position) {
    List<FormModel> forms = new ArrayList<FormModel>();
    for(FormItem item:this.forms) {
      if (!item.isRepeatable())
        continue;
      FormModel model = (FormModel)item;
      if (model.getFormDef().getFormType() != FormDef.FormType.SubjectInterior)
        continue;
      if (model.findItem(Integer.toString(position)) != null)
        forms.add(model);
    }
    return forms;
  }
  
  /**
   * Adhoc is special-cased to the single in-memory adhoc form; every other type filters the
   * repeatable entries, keeping forms order.
   */
  public List<FormModel> getFormsOfType(FormType type) {
    List<FormModel> bySlot = new ArrayList<FormModel>();
    if (type == FormType.Adhoc) {
      bySlot.add(adhocForm);
    } else {
      for(FormItem item:forms) {
        if (!item.isRepeatable())
          continue;
        FormModel ms = (FormModel)item;
        if (ms.getFormDef().getFormType() != type)
          continue;
        bySlot.add(ms);
      }
    }
    return bySlot;
  }

  /**
   * Compares file names exactly, through LangUtils.stringsEqual, across every repeatable form, so
   * the same file may show up in several slots.
   */
  public List<BasePhotoItem> findPhotosByFile(String name) {
    List<BasePhotoItem> photos = new ArrayList<BasePhotoItem>();
    for(FormItem item:forms) {
      if (!item.isRepeatable())
        continue;
      FormModel ms = (FormModel)item;
      for (BasePhotoItem photo:ms.getItems()) {
        if (LangUtils.stringsEqual(photo.getName(), name)) {
          photos.add(photo);
        }
      }
    }
    return photos;
  }
  
  /**
   * findItems may return several items per form with the same key; all of them are included.
   */
  public List<BasePhotoItem> getPhotosAt(int position) {
    List<BasePhotoItem> photos = new ArrayList<BasePhotoItem>();
    List<FormModel> models = getInteriorForms(position);
    for(FormModel form:models) {
      List<BasePhotoItem> items = form.findItems(Integer.toString(position));
      photos.addAll(items);
    }
    return photos;
  }
  
  /**
   * Flattens the items of each form of the type, in forms order.
   */
  public List<BasePhotoItem> getPhotosOfType(FormType type) {
    List<BasePhotoItem> photos = new ArrayList<BasePhotoItem>();
    for(FormItem item:forms) {
      if (!item.isRepeatable())
        continue;
      FormModel model = (FormModel)item;
      if (model.getFormDef().getFormType() != type)
        continue;
      photos.addAll(model.getItems());
    }
    return photos;
  }

  /**
   * A public entry point for moveItem; non-comparable types and equal positions are ignored there.
   */
  public void movePhotos(FormType type, int from, int to) {
    moveItem(type, from, to);
  }
}
