/*
 * Walks a report's data forms in a fixed order and reports each stage to subclass callbacks. walk
 * checks the report and builds the mapping list with loadMappings from the layout's
 * Data/Index.xml. For each mapping it calls onMappingStart, builds a DataFormRecyclerView that is
 * given this walker and refreshed, then calls onMappingEnd; groups recurse through walkGroup, and
 * comparables repeat once per comp. onWalkBegin and onWalkEnd bracket the loop, and onWalkFinished
 * reports the outcome once validate has passed or anything inside the try block throws.
 */
package com.elvobex.totalmobile.fileeditor;

import android.content.Context;
import android.os.Looper;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.Comps;
import com.elvobex.model.DataFormMapping;
import com.elvobex.model.Definition;
import com.elvobex.model.FormElementType;
import com.elvobex.model.Layout;
import com.elvobex.model.ModelItem;
import com.elvobex.model.ModelNode;
import com.elvobex.model.TotalXML;
import com.elvobex.model.forms.XmlNodeParser;
import com.elvobex.totalmobile.fileeditor.form.BooleanFormCellData;
import com.elvobex.totalmobile.fileeditor.form.FormCellData;
import com.elvobex.totalmobile.fileeditor.form.FormElementRule;
import com.elvobex.totalmobile.fileeditor.form.PhotoCell;
import com.elvobex.totalmobile.fileeditor.view.DataFormRecyclerView;
import com.elvobex.util.FilePaths;
import com.elvobex.util.LangUtils;
import com.elvobex.util.PathType;
import com.elvobex.xml.ParserException;
import com.elvobex.xml.XMLNode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class ReportWalker {

    private static final TaggedLogger log = TaggedLogger.forTag("ReportWalker");

	public abstract void log(String helpText, String info);
	
	public abstract void onStatus(String s);
	
	public void onMessage(String s) { }
	
	protected abstract boolean validate(TotalXML xml);
	
	protected abstract boolean onWalkBegin(TotalXML xml);
	protected abstract boolean onMappingStart(TotalXML xml, DataFormMapping dfm);
	protected void onGroupsWalked(TotalXML xml) { }
	protected abstract boolean onGroupItem(TotalXML xml, int groupIndex, Definition def);
	protected abstract boolean onCompWalked(TotalXML xml, Comps comps, int compIndex);
	protected abstract void onMappingEnd(TotalXML xml, DataFormMapping dfm);
	protected abstract boolean onWalkEnd(TotalXML xml);

	public void logItem(TotalXML xml, FormCellData item) {
        //
        //  Rules and boolean cells are only logged when checked (or, for
        //  boolean cells, when a summary was entered). Photos are never logged.
        //
        if (item instanceof FormElementRule) {

            if (!((FormElementRule) item).isChecked()) return;

        } else if (item instanceof BooleanFormCellData) {

            if (!((BooleanFormCellData) item).isChecked()
                    && LangUtils.isEmpty(((BooleanFormCellData) item).getSummary())) return;

        } else if (item instanceof PhotoCell) {

            return;
        }
		// Any other cell, or a checked FormElementRule, is passed on with its help text and its
		// toString as the info.
		log(item.getHelpText(), item.toString());
	}

	protected abstract void onWalkFinished(TotalXML xml, boolean success);

	protected List<DataFormMapping> loadMappings(Layout layout) throws ParserException {
		String file = FilePaths.getDirectory(PathType.LayoutsDirectory) + layout.getLayout();
		String indexFile = file + "/Data/Index.xml";

		List<DataFormMapping> mappings = new ArrayList<DataFormMapping>();
		
		// A missing index gives an empty list, so walk then runs only onWalkBegin, onWalkEnd and
		// onWalkFinished.
		if (new File(indexFile).exists()) {
			XMLNode xmlnode = null;
			
			try {
				xmlnode = new XmlNodeParser().parse(indexFile);
			} catch (Throwable e) {
				// Any parse failure is rethrown as ParserException, which walk catches and reports
				// through onWalkFinished(xml, false).
				throw new ParserException("loadReportStructure", e);
			}
			
			if (xmlnode == null)
				return new ArrayList<DataFormMapping>();

			// if not inspection, add order as first tab
			if (!layout.isInspection()) {
				DataFormMapping mapping = new DataFormMapping("1444bb32-bd2d-4814-8426-473c034eca39", "Order", "OrderInfo/OrderInfo.xml");
				mappings.add(mapping);
			}
			
			boolean foundGroups = false;
			// enumerate tabs
			XMLNode tab = xmlnode.findNode("/DataLayout/Tabs", null, false);
			if (tab != null) {
				List<XMLNode> tabs = tab.getChildren();
				
				for (XMLNode t : tabs) {
					String key = t.getAttribute("Key");
					String text = t.getAttribute("Text");
					String form = t.getAttribute("Form");
					
					// A tab's Form is made relative to the layout folder: for example, Site.xml
					// becomes Data/Site.xml, while a missing or empty Form gives an empty path.
					if (form != null && form.length() > 0)
						form = "Data/" + form;
					else
						form = "";
					
					DataFormMapping mapping = new DataFormMapping(key, text, form);
					
					if (LangUtils.stringsEqual(key, "8fc236d3-194b-429a-8879-b0a22a888ad9"))
						foundGroups = true;

					mappings.add(mapping);
				}
			}
			
			// When no tab carried the groups key, a Groups mapping with no form is appended after
			// all the tabs.
			if (foundGroups == false) {
				// Wasn't found in the index file but insert it anyway
				DataFormMapping mapping = new DataFormMapping("8fc236d3-194b-429a-8879-b0a22a888ad9", "Groups", "");
				mappings.add(mapping);
			}			
			
			// add comps after the tabs
			DataFormMapping mapping = null;
			// The three comp mappings always end the list in this order, and their Text values are
			// the ones walk's switch selects comps by.
			mapping = new DataFormMapping("48dbc79c-2241-4c20-8799-35b23bb7ffeb", "Comparables", "Comps/Sales.xml");

			mappings.add(mapping);
			
			mapping = new DataFormMapping("00c49d30-a230-4108-9514-ae2fcb4b1c65", "Rentals", "Comps/Rental.xml");

			mappings.add(mapping);
			
			mapping = new DataFormMapping("a8747305-4119-42a2-87eb-f591c7950796", "Listings", "Comps/Listing.xml");

			mappings.add(mapping);
		}
		
		return mappings;
	}

	public boolean walk(Context context, TotalXML xml) {
		if (xml == null || !xml.isOpen())
			return false;
		
		// Need to make sure Looper is prepared for this thread so things like
		// Handlers can be created.
		try {
			// If preparing a Looper fails, walk returns false without onWalkFinished, the same as
			// for a null or unopened report or a false validate.
			if (Looper.myLooper() == null)
				Looper.prepare();
		} catch (Throwable e) {
			// Looper could not be prepared for this thread
			return false;
		}
		
		try {
			if (!validate(xml))
				return false;
			
			// Load index file to get the list of tabs
			List<DataFormMapping> mappings = loadMappings(xml.getLayout());

			onWalkBegin(xml);
			
			for (DataFormMapping dfm : mappings) {
				DataFormRecyclerView recyclerView = null;

				// The critical items tab is only processed for inspection layouts, with rooms
				// excluded; this branch calls onMappingStart but not onMappingEnd.
				if (dfm.getFormType() == FormElementType.FormType.FORMTYPE_DATACRITICALITEMS) {

					if (xml.getLayout().isInspection()) {

						onMappingStart(xml, dfm);

						recyclerView = new DataFormRecyclerView(context);
						recyclerView.setIncludeRoomsInCriticalItems(false);
						recyclerView.setup(xml, dfm);
						recyclerView.setWalker(this);
						recyclerView.refresh();
					}
				} else {
					onMappingStart(xml, dfm);

					if (dfm.getFormType() == FormElementType.FormType.FORMTYPE_DATAGROUPS) {
						for (ModelItem groupItem : xml.getGroups().getTopLevelGroups())
							walkGroup(context, xml, dfm, groupItem);
						onGroupsWalked(xml);
					} else if (FormElementType.FormType.isComparable(dfm.getFormType())) {
						recyclerView = new DataFormRecyclerView(context);

						Comps thisComps;

						// Any text other than Rentals or Listings falls to the default and uses
						// the sales comps.
						switch (dfm.getText()) {
							default:
							case "Comparables":
								thisComps = xml.getSalesComps();
								break;
							case "Rentals":
								thisComps = xml.getRentalComps();
								break;
							case "Listings":
								thisComps = xml.getListingComps();
								break;
						}

						int compCount = thisComps.countCompNodes();

						if (compCount > 0) {
							// Comp indices start at 1: with compCount 3, setupComp and
							// onCompWalked receive 1, 2 and 3, and the same view is refreshed
							// after each.
							int i = 0;
							while (i < compCount) {
								i++;
								recyclerView.setupComp(xml, dfm, thisComps, i);
								onCompWalked(xml, thisComps, i);

								recyclerView.setWalker(this);
								recyclerView.refresh();
							}
						}

					} else {
						recyclerView = new DataFormRecyclerView(context);
						recyclerView.setup(xml, dfm);
						recyclerView.setWalker(this);
						recyclerView.refresh();
					}

					onMappingEnd(xml, dfm);
				}
			}
			
			onWalkEnd(xml);
			
			onWalkFinished(xml, true);

			return true;

		} catch (Throwable e) {
			log.errorWithThrowable("walkit", "", e);

			onWalkFinished(xml, false);
			
			return false;
		}
	}
	
	private void walkGroup(Context context, TotalXML xml, DataFormMapping dfm, ModelItem item) {
		
		// A group whose Number does not parse or is below 1 is skipped along with all its
		// children; for example, Number "2" gives count 2, which goes to setupGroup and to
		// onGroupItem as groupIndex.
		int count = LangUtils.parseIntOrDefault(item.getNumber(), 0);
		if (count < 1)
			return;
		
		DataFormRecyclerView recyclerView = null;
		
		recyclerView = new DataFormRecyclerView(context);
		recyclerView.setupGroup(xml, dfm, count, (Definition) item.getDefinition());
		onGroupItem(xml, count, (Definition) item.getDefinition());

		recyclerView.setWalker(this);
		recyclerView.refresh();
		
		for (ModelItem i : item.getChildren())
			walkGroup(context, xml, dfm, (ModelNode) i);
	}
	
}
