/*
 * Holds one sketch as a flat list of elements: areas, walls, corner point holders, labels and
 * symbols. It edits that list while keeping shared corners, wall links and layer order consistent,
 * and it answers spatial queries. Every query builds a SketchVisitor, runs it through accept,
 * which hands each item to the matching callback between onDocumentAdded and onDocumentRemoved,
 * and then reads the visitor's result. Mutators stamp new items with currentOrder, look up
 * existing corners only on that layer, and report changes through the static listener set. That
 * set and the events flag are shared by every instance. writeToXml writes exterior areas, interior
 * areas, objects, and view state only for bundle and undo snapshots.
 */
package com.elvobex.sketcher;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.elvobex.sketcher.Wall.WallEnd;
import com.elvobex.sketcher.dvArea.CalcMode;
import com.elvobex.sketcher.dvArea.WallType;
import com.elvobex.util.LangUtils;
import com.elvobex.xml.XmlUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.xmlpull.v1.XmlSerializer;

import static com.elvobex.sketcher.dvXML.noNamespace;
import static com.elvobex.sketcher.dvXML.scaleToGeometry;

/**
 * This class represents the data associated with an area sketch
 * 
 * It includes areas, walls, corners, labels and symbols, and the transformation from geometry to canvas coordinates. It writes
 * the document to XML data using {@link #writeToXml}. Symbol shapes are cached by guid in dvSymbolsManager.
 * 
 * When the document changes, the registered listener is notified. To temporarily disable these notifications (such as for batch
 * changes), use {@link #disableEvents()}/{@link #enableEvents()}
 * 
 */
public class dvDocument {
	/**
	 * Edited length text. setLengthString reports LENGTH_STRING, and writeToXml saves the value
	 * only in the View element of bundle and undo output.
	 */
	private String lengthString;

	/**
	 * Every element of the sketch in one list. accept visits items in this order, findItem returns
	 * the first guid match, and moveToTop moves an area to the end of the list.
	 */
	private ArrayList<SketchElement> items;

	/**
	 * These defaults only hold until the constructor replaces them with resource dimensions.
	 * getLabelSize is the only reader shown.
	 */
	private float wallLabelSize = 15.0f;
	private float areaLabelSize = 18.0f;
	private float detachedLabelSize = 18.0f;
	private float angleLabelSize = 10.0f;

	/**
	 * Fraction rather than a size. The constructor derives it from an integer percent resource, so
	 * a resource value of 50 gives 0.5.
	 */
	private float angleLabelOffset = 0.5f;

	/**
	 * Holds the base and overlay matrices that writeToXml saves as GeometryToLogical and
	 * LogicalToDisplay.
	 */
	private CanvasTransform transform;

	/**
	 * setCursor stores a copy and getCursor returns a copy, so no caller can move the cursor
	 * without sending a CURSOR_LOCATION event.
	 */
	private PointF cursor;
	private Context context;

	private dvSelection selection;

	private ExtraData extraData;

	/**
	 * Layer tag stamped on every element this class creates. It scopes corner lookups, so points
	 * on different layers are never merged. Layer 2 is read back by getTracedAreas, and initialize
	 * sets it back to 1.
	 */
	private int currentOrder = 1;
	private boolean locked;
	private boolean fitted;
	private boolean modified;
	private boolean modeRefreshPending;

	/**
	 * Callback for every document change. WhatChanged says which aspect changed so a listener can
	 * limit its refresh.
	 */
	public interface OnDocumentChangedListener {
		public enum WhatChanged {
			CURSOR_LOCATION, ITEM_LIST, TRANSFORM, LENGTH_STRING, GEOMETRY, CURRENT_WALL, CURRENT_SELECTION, SYMBOL, LABEL
		}

		public void onDocumentChanged(dvDocument doc, WhatChanged change);
	}

	/**
	 * Static, so one registration receives events from every document. The LinkedHashSet keeps
	 * registration order and ignores a listener added twice.
	 */
	private static LinkedHashSet<OnDocumentChangedListener> listeners = new LinkedHashSet<OnDocumentChangedListener>();
	/**
	 * Static switch that mutes every document at once. linker turns it back on after the names are
	 * relinked.
	 */
	private static boolean eventsEnabled = true;

	public static boolean isEventsEnabled() {
		return eventsEnabled;
	}

	/**
	 * Nothing is queued while events are disabled, so changes made in that window are never
	 * reported later. Null entries are skipped so that a null registration cannot throw.
	 */
	protected static void notifyListeners(dvDocument doc, OnDocumentChangedListener.WhatChanged change) {
		if (isEventsEnabled()) {
			for (OnDocumentChangedListener listener : listeners) {
				if (listener != null)
					listener.onDocumentChanged(doc, change);
			}
		}
	}

	public static void disableEvents() {
		eventsEnabled = false;
	}

	public static void enableEvents() {
		eventsEnabled = true;
	}

	/**
	 * Clears the set before adding, so exactly one entry remains. Passing null leaves only a null
	 * entry, which notifyListeners skips, and that mutes all documents.
	 */
	public static void setSingleListener(OnDocumentChangedListener listener) {
		listeners.clear();
		listeners.add(listener);
	}

	public UUID getDocumentId() {
		return documentId;
	}

	public void setDocumentId(UUID documentId) {
		this.documentId = documentId;
	}

	public ExtraData getExtraData() {
		return extraData;
	}

	public void setExtraData(ExtraData extraData) {
		this.extraData = extraData;
	}

	/**
	 * Writes symbols as ContainerControlN and detached labels as NoteN. Both counters start at 1
	 * and advance only after an element's end tag is written. An exception is logged per element
	 * and does not stop the visit.
	 */
	protected class NoteAndSymbolXmlVisitor extends SketchVisitor {

		private int noteCount = 1;
		private int containerCount = 1;
		private XmlSerializer serializer;
		private dvXML.Destination destination;

		NoteAndSymbolXmlVisitor(XmlSerializer serializer, dvXML.Destination destination) {
			this.serializer = serializer;
			this.destination = destination;
		}

		@Override
		void onSketchItem(SketchItem item) {
			// Positions and sizes go through scaleToGeometry. Rotation and the flip flags are
			// written unscaled, with booleans as the strings True and False.
			try {
				String tag = "ContainerControl" + Integer.toString(containerCount);
				serializer.startTag(noNamespace, tag);
				PointF loc = item.getPosition();
				serializer.attribute(noNamespace, "LocationX", Float.toString(scaleToGeometry(loc.x)));
				serializer.attribute(noNamespace, "LocationY", Float.toString(scaleToGeometry(loc.y)));
				serializer.attribute(noNamespace, "Rotation", Float.toString(item.getRotation()));
				serializer.attribute(noNamespace, "Width", Float.toString(scaleToGeometry(item.getScaledWidth())));
				serializer.attribute(noNamespace, "Height", Float.toString(scaleToGeometry(item.getScaledHeight())));
				serializer.attribute(noNamespace, "HorizontalFlip", item.isHorizontalFlip() ? "True" : "False");
				serializer.attribute(noNamespace, "VerticalFlip", item.isVerticalFlip() ? "True" : "False");
				serializer.attribute(noNamespace, "Name", item.getText());
				String key = item.getLabel();
				if (key == null)
					serializer.attribute(noNamespace, "TackedTo", "00000000-0000-0000-0000-000000000000");
				else
					serializer.attribute(noNamespace, "TackedTo", key.toString());
				// Style attributes are written inside the container before its Symbol child, and
				// the symbol's own attributes are written inside Symbol.
				ExtraData.writeElement(item.getStyleAttributes(), serializer, null);
				serializer.startTag(noNamespace, "Symbol");
				serializer.attribute(noNamespace, "Category", item.getName());
				serializer.attribute(noNamespace, "Name", item.getText());
				serializer.attribute(noNamespace, "Guid", item.getGuid().toString());
				serializer.attribute(noNamespace, "DrawLines", item.isEnabled() ? "True" : "False");
				serializer.attribute(noNamespace, "Transparent", item.isFillable() ? "True" : "False");
				ExtraData.writeElement(item.getAttributes(), serializer, null);
				// Only file output carries the symbol's line list. Bundle and undo snapshots write
				// the Symbol element without it.
				if (destination == dvXML.Destination.FILE) {
					SymbolShape symbol = item.getSymbol();
					if (symbol != null) {
						ArrayList<dvSymbolLine> lines = symbol.getLines();
						if (lines != null) {
							serializer.startTag(noNamespace, "Lines");
							// Lines are numbered SymbolLine1, SymbolLine2 and so on within each
							// symbol, restarting for the next symbol.
							int l = 1;
							for (dvSymbolLine line : lines) {
								String lineTag = "SymbolLine" + Integer.toString(l);
								serializer.startTag(noNamespace, lineTag);
								serializer.attribute(noNamespace, "ArcHeight", Float.toString(scaleToGeometry(line.getWidth())));
								// The line scale is divided by five, so a scale of 10 is written
								// as Width 2.0. ArcHeight above carries the scaled line width.
								serializer.attribute(noNamespace, "Width", Float.toString(line.getScale() / 5.0f));
								serializer.attribute(noNamespace, "Color", XmlUtil.toArgbString(line.getColor()));
								serializer.attribute(noNamespace, "DashStyle", dvSymbolLine.lineStyleName(line.getStyle()));
								serializer.startTag(noNamespace, "Start");
								serializer.attribute(noNamespace, "LocationX", Float.toString(scaleToGeometry(line.getStart().x)));
								serializer.attribute(noNamespace, "LocationY", Float.toString(scaleToGeometry(line.getStart().y)));
								serializer.endTag(noNamespace, "Start");
								serializer.startTag(noNamespace, "End");
								serializer.attribute(noNamespace, "LocationX", Float.toString(scaleToGeometry(line.getEnd().x)));
								serializer.attribute(noNamespace, "LocationY", Float.toString(scaleToGeometry(line.getEnd().y)));
								serializer.endTag(noNamespace, "End");
								serializer.endTag(noNamespace, lineTag);
								l++;
							}
							serializer.endTag(noNamespace, "Lines");
						}
					}
				}
				serializer.endTag(noNamespace, "Symbol");
				serializer.endTag(noNamespace, tag);
				containerCount++;
			} catch (Exception ex) {
				Log.e("Sketcher", "dvDocument.WriteObjectsXMLVisitor.visitSymbol", ex);
			}
		}

		@Override
		void onLabel(dvLabel tb) {
			// Only labels with no owning area become notes. Area dimension and name labels are
			// written inside their Area element by AreaXmlVisitor.
			if (tb.getArea() == null) {
				try {
					String tag = "Note" + Integer.toString(noteCount);
					serializer.startTag(noNamespace, tag);
					PointF loc = tb.getAnchorPoint();
					Offset off = tb.getOffset();
					serializer.attribute(noNamespace, "X", Float.toString(scaleToGeometry(loc.x)));
					serializer.attribute(noNamespace, "Y", Float.toString(scaleToGeometry(loc.y)));
					serializer.attribute(noNamespace, "XOffset", Float.toString(scaleToGeometry(off.x)));
					serializer.attribute(noNamespace, "YOffset", Float.toString(scaleToGeometry(off.y)));
					// A null key is written as an empty Identifier rather than omitting the
					// attribute.
					serializer.attribute(noNamespace, "Identifier", tb.getKey() != null ? tb.getKey() : "");
					serializer.attribute(noNamespace, "InstanceIdentifier", tb.getGuid().toString());
					serializer.attribute(noNamespace, "Visible", tb.isEnabled() ? "True" : "False");
					serializer.attribute(noNamespace, "Rotation", Float.toString(tb.getRotation()));
					String key = tb.getLabel();
					if (key == null)
						serializer.attribute(noNamespace, "TackedTo", "00000000-0000-0000-0000-000000000000");
					else
						serializer.attribute(noNamespace, "TackedTo", key.toString());
					ExtraData.writeElement(tb.getParent(), serializer, "");
					serializer.startTag(noNamespace, "TextLines");
					serializer.text(tb.getText());
					serializer.endTag(noNamespace, "TextLines");
					serializer.endTag(noNamespace, tag);
					noteCount++;
				} catch (Exception ex) {
					Log.e("Sketcher", "dvDocument.WriteObjectsXMLVisitor.visitLabel", ex);
				}
			}
		}
	}

	/**
	 * Writes only areas of one wall type. writeToXml runs one instance for exterior and one for
	 * interior areas, so each section numbers its areas from Area1.
	 */
	protected class AreaXmlVisitor extends SketchVisitor {

		private int areaCount = 1;
		private XmlSerializer xmlSerializer;
		private dvArea.WallType wallType;

		AreaXmlVisitor(XmlSerializer xmlSerializer, dvArea.WallType wallType) {
			this.xmlSerializer = xmlSerializer;
			this.wallType = wallType;
		}

		@Override
		void onArea(dvArea area) {
			if (area.getWallType() == wallType) {
				try {
					String tag = "Area" + Integer.toString(areaCount);
					dvLabel dimLabel = area.getDimensionLabel();
					dvLabel nameLabel = area.getAreaLabel();
					xmlSerializer.startTag(noNamespace, tag);
					xmlSerializer.attribute(noNamespace, "Guid", area.getGuid().toString());
					xmlSerializer.attribute(noNamespace, "GLALevel", Integer.toString(area.getFloor()));
					xmlSerializer.attribute(noNamespace, "Category", area.getName() != null ? area.getName() : "");
					xmlSerializer.attribute(noNamespace, "ShowDimensionLabels", area.isIncluded() ? "True" : "False");
					// The calculation and name visibility attributes are written only when the
					// matching label exists. Without a label the attribute is absent, not False.
					if (dimLabel != null)
						xmlSerializer.attribute(noNamespace, "ShowCalulation", dimLabel.isEnabled() ? "True" : "False");
					if (nameLabel != null)
						xmlSerializer.attribute(noNamespace, "ShowName", nameLabel.isEnabled() ? "True" : "False");
					// Continuous is the inverse of isOpen: a closed area is written as Continuous
					// True.
					if (area.isOpen())
						xmlSerializer.attribute(noNamespace, "Continuous", "False");
					else
						xmlSerializer.attribute(noNamespace, "Continuous", "True");
					// Maps the calc mode to three flags. SUBTRACT sets both LivingArea and
					// NegativeArea, NO_CALC sets only NonCalculated, and any mode not listed
					// writes none of the three.
					switch (area.getCalcMode()) {
					case LIVING:
						xmlSerializer.attribute(noNamespace, "LivingArea", "True");
						xmlSerializer.attribute(noNamespace, "NegativeArea", "False");
						xmlSerializer.attribute(noNamespace, "NonCalculated", "False");
						break;
					case NON_LIVING:
						xmlSerializer.attribute(noNamespace, "LivingArea", "False");
						xmlSerializer.attribute(noNamespace, "NegativeArea", "False");
						xmlSerializer.attribute(noNamespace, "NonCalculated", "False");
						break;
					case NO_CALC:
						xmlSerializer.attribute(noNamespace, "LivingArea", "False");
						xmlSerializer.attribute(noNamespace, "NegativeArea", "False");
						xmlSerializer.attribute(noNamespace, "NonCalculated", "True");
						break;
					case SUBTRACT:
						xmlSerializer.attribute(noNamespace, "LivingArea", "True");
						xmlSerializer.attribute(noNamespace, "NegativeArea", "True");
						xmlSerializer.attribute(noNamespace, "NonCalculated", "False");
						break;
					default:
						break;
					}
					String key = area.getLabel();
					if (key == null)
						xmlSerializer.attribute(noNamespace, "TackedTo", "00000000-0000-0000-0000-000000000000");
					else
						xmlSerializer.attribute(noNamespace, "TackedTo", key.toString());
					// The locked and hatched flags are set by AreaNameLinkVisitor when the area is
					// found inside a larger exterior area.
					xmlSerializer.attribute(noNamespace, "IsNestedArea", area.isLocked() ? "True" : "False");
					xmlSerializer.attribute(noNamespace, "IsExteriorNestedArea", area.isHatched() ? "True" : "False");
					ExtraData.writeElement(area.getParent(), xmlSerializer, "Area[0-9]+");
					// Each label carries its own guid, anchor, offset, visibility, rotation and
					// text, so it can be restored apart from the area geometry.
					if (dimLabel != null) {
						PointF loc = dimLabel.getAnchorPoint();
						Offset off = dimLabel.getOffset();
						xmlSerializer.startTag(noNamespace, "DimensionLabel");
						xmlSerializer.attribute(noNamespace, "Guid", dimLabel.getGuid().toString());
						xmlSerializer.attribute(noNamespace, "X", Float.toString(scaleToGeometry(loc.x)));
						xmlSerializer.attribute(noNamespace, "Y", Float.toString(scaleToGeometry(loc.y)));
						xmlSerializer.attribute(noNamespace, "XOffset", Float.toString(scaleToGeometry(off.x)));
						xmlSerializer.attribute(noNamespace, "YOffset", Float.toString(scaleToGeometry(off.y)));
						xmlSerializer.attribute(noNamespace, "Visible", dimLabel.isEnabled() ? "True" : "False");
						xmlSerializer.attribute(noNamespace, "Rotation", Float.toString(dimLabel.getRotation()));
						ExtraData.writeElement(dimLabel.getParent(), xmlSerializer, "");
						xmlSerializer.startTag(noNamespace, "TextLines");
						xmlSerializer.text(dimLabel.getText());
						xmlSerializer.endTag(noNamespace, "TextLines");
						xmlSerializer.endTag(noNamespace, "DimensionLabel");
					}
					if (nameLabel != null) {
						PointF loc = nameLabel.getAnchorPoint();
						Offset off = nameLabel.getOffset();
						xmlSerializer.startTag(noNamespace, "NameLabel");
						xmlSerializer.attribute(noNamespace, "Guid", nameLabel.getGuid().toString());
						xmlSerializer.attribute(noNamespace, "X", Float.toString(scaleToGeometry(loc.x)));
						xmlSerializer.attribute(noNamespace, "Y", Float.toString(scaleToGeometry(loc.y)));
						xmlSerializer.attribute(noNamespace, "XOffset", Float.toString(scaleToGeometry(off.x)));
						xmlSerializer.attribute(noNamespace, "YOffset", Float.toString(scaleToGeometry(off.y)));
						// The name label is always written with Custom True, whatever its text.
						xmlSerializer.attribute(noNamespace, "Custom", "True");
						xmlSerializer.attribute(noNamespace, "Visible", nameLabel.isEnabled() ? "True" : "False");
						xmlSerializer.attribute(noNamespace, "Rotation", Float.toString(nameLabel.getRotation()));
						ExtraData.writeElement(nameLabel.getParent(), xmlSerializer, "");
						xmlSerializer.startTag(noNamespace, "TextLines");
						xmlSerializer.text(nameLabel.getText());
						xmlSerializer.endTag(noNamespace, "TextLines");
						xmlSerializer.endTag(noNamespace, "NameLabel");
					}
					xmlSerializer.startTag(noNamespace, "Lines");
					int l = 1;
					// Walls are written in the area's iteration order as Line1, Line2 and so on,
					// restarting at 1 for each area.
					for (Wall wall : area.iterateWalls()) {
						String lineTag = "Line" + Integer.toString(l);
						xmlSerializer.startTag(noNamespace, lineTag);
						float bulge = wall.getBulge();
						// Bulge is written negated after scaling, so a bulge of 12 becomes the
						// negative of scaleToGeometry(12).
						xmlSerializer.attribute(noNamespace, "ArcHeight", Float.toString(-scaleToGeometry(bulge)));
						xmlSerializer.attribute(noNamespace, "Guid", wall.getGuid().toString());
						// Exterior walls are written with Width 3 and every other wall with Width
						// 1.
						if (wall.getWallType() == dvArea.WallType.EXTERNAL)
							xmlSerializer.attribute(noNamespace, "Width", "3");
						else
							xmlSerializer.attribute(noNamespace, "Width", "1");
						wall.writeXml();
						ExtraData.writeElement(wall.getParent(), xmlSerializer, "Line[0-9]+");
						// Start takes the wall's getEnd(false) point and End takes its
						// getEnd(true) point.
						PointF point = wall.getEnd(false).getPoint();
						xmlSerializer.startTag(noNamespace, "Start");
						xmlSerializer.attribute(noNamespace, "LocationX", Float.toString(scaleToGeometry(point.x)));
						xmlSerializer.attribute(noNamespace, "LocationY", Float.toString(scaleToGeometry(point.y)));
						xmlSerializer.endTag(noNamespace, "Start");
						point = wall.getEnd(true).getPoint();
						xmlSerializer.startTag(noNamespace, "End");
						xmlSerializer.attribute(noNamespace, "LocationX", Float.toString(scaleToGeometry(point.x)));
						xmlSerializer.attribute(noNamespace, "LocationY", Float.toString(scaleToGeometry(point.y)));
						xmlSerializer.endTag(noNamespace, "End");
						xmlSerializer.endTag(noNamespace, lineTag);
						l++;
					}
					xmlSerializer.endTag(noNamespace, "Lines");
					xmlSerializer.endTag(noNamespace, tag);
					areaCount++;
				} catch (Exception ex) {
					Log.e("Sketcher", "dvDocument.WriteAreasXMLVisitor.visitArea", ex);
				}
			}
		}
	}

	/**
	 * Everything is wrapped in a single try, so an exception outside the visitors skips the
	 * remaining sections and is only logged. The section order is fixed: Areas, InteriorAreas,
	 * Objects, then View.
	 */
	public void writeToXml(XmlSerializer serializer, dvXML.Destination destination) {
		try {
			String tag = "Areas";
			serializer.startTag(noNamespace, tag);
			accept(new AreaXmlVisitor(serializer, dvArea.WallType.EXTERNAL));
			serializer.endTag(noNamespace, tag);
			tag = "InteriorAreas";
			serializer.startTag(noNamespace, tag);
			accept(new AreaXmlVisitor(serializer, WallType.INTERNAL));
			serializer.endTag(noNamespace, tag);
			tag = "Objects";
			serializer.startTag(noNamespace, tag);
			accept(new NoteAndSymbolXmlVisitor(serializer, destination));
			serializer.endTag(noNamespace, tag);
			// View state is saved only for bundle and undo destinations. Cursor coordinates are
			// written raw, without scaleToGeometry.
			if (destination == dvXML.Destination.BUNDLE || destination == dvXML.Destination.UNDO) {
				tag = "View";
				serializer.startTag(noNamespace, tag);
				serializer.attribute(noNamespace, "CursorX", Float.toString(cursor.x));
				serializer.attribute(noNamespace, "CursorY", Float.toString(cursor.y));
				if (lengthString != null) {
					serializer.startTag(noNamespace, "LengthString");
					serializer.text(lengthString);
					serializer.endTag(noNamespace, "LengthString");
				}
				if (selection != null) {
					serializer.startTag(noNamespace, "Selection");
					serializer.attribute(noNamespace, "Item", selection.getElement().getGuid().toString());
					// The selection type is stored as its ordinal, so reordering dvSelection.Type
					// changes the meaning of snapshots already saved.
					serializer.attribute(noNamespace, "Type", Integer.toString(selection.getType().ordinal()));
					serializer.endTag(noNamespace, "Selection");
				}
				if (transform != null) {
					serializer.startTag(noNamespace, "Transform");
					// Reused for both matrices. getValues fills all nine entries, and each entry
					// is written under the matching dvXML.matrixAttributeNames name.
					float[] mv = new float[9];
					serializer.startTag(noNamespace, "Matrix");
					serializer.attribute(noNamespace, "Name", "GeometryToLogical");
					transform.getBaseMatrix().getValues(mv);
					for (int m = 0; m < 9; m++)
						serializer.attribute(noNamespace, dvXML.matrixAttributeNames[m], Float.toString(mv[m]));
					serializer.endTag(noNamespace, "Matrix");
					serializer.startTag(noNamespace, "Matrix");
					serializer.attribute(noNamespace, "Name", "LogicalToDisplay");
					transform.getOverlayMatrix().getValues(mv);
					for (int m = 0; m < 9; m++)
						serializer.attribute(noNamespace, dvXML.matrixAttributeNames[m], Float.toString(mv[m]));
					serializer.endTag(noNamespace, "Matrix");
					serializer.endTag(noNamespace, "Transform");
				}
				serializer.endTag(noNamespace, "View");
			}
		} catch (Exception ex) {
			Log.e("Sketcher", "dvDocument.writeToXML", ex);
		}
	}

	public int getCurrentOrder() {
		return currentOrder;
	}

	public void setCurrentOrder(int currentOrder) {
		this.currentOrder = currentOrder;
	}

	/**
	 * Moves every element onto layer 1. Areas that were on another layer are remembered and re-run
	 * through moveArea once the pass has finished. Their corners are then resolved again against
	 * point holders of the current order, and bulges and dimension text are refreshed.
	 */
	protected class AreaResetVisitor extends SketchVisitor {

		private List<dvArea> areas = new ArrayList<dvArea>();

		@Override
		void onArea(dvArea area) {
			if (area.getOrder() != 1)
				areas.add(area);
			area.setOrder(1);
		}

		/**
		 * Runs after the item loop because moveArea can add and remove point holders. Changing
		 * items while accept iterates them would make the list iterator fail.
		 */
		@Override
		void onDocumentRemoved(dvDocument doc) {
			for (dvArea area : areas) {
				moveArea(area, new Offset());
			}
		}

		@Override
		void onLabel(dvLabel tb) {
			tb.setOrder(1);
		}

		@Override
		void onPointHolder(PointHolder point) {
			point.setOrder(1);
		}

		@Override
		void onSketchItem(SketchItem symbol) {
			symbol.setOrder(1);
		}

		@Override
		void onGroup(Wall line) {
			line.setOrder(1);
		}
	}

	/**
	 * SIZE_ANGLELABEL_OFFSET returns the offset fraction, not a text size. The default branch
	 * returns 0.
	 */
	public float getLabelSize(LabelSize which) {
		switch (which) {
		case SIZE_ANGLELABEL:
			return angleLabelSize;
		case SIZE_AREALABEL:
			return areaLabelSize;
		case SIZE_DETACHEDLABEL:
			return detachedLabelSize;
		case SIZE_WALLLABEL:
			return wallLabelSize;
		case SIZE_ANGLELABEL_OFFSET:
			return angleLabelOffset;
		default:
			return 0.0f;
		}
	}

	/**
	 * Collects areas whose polygon overlaps the query polygon. An order above 0 keeps only areas
	 * on that layer, and 0 or less keeps all layers. A null query polygon collects nothing.
	 */
	protected class PolygonAreaCollector extends SketchVisitor {

		private PolygonF polygon;
		private HashSet<dvArea> areas;
		private int order;

		public PolygonAreaCollector(PolygonF polygon, int order) {
			this.polygon = polygon;
			this.areas = new HashSet<dvArea>();
			this.order = order;
		}

		@Override
		void onArea(dvArea area) {
			if (order > 0)
				if (order != area.getOrder())
					return;
			PolygonF p2 = area.toPolygon();
			if (p2 != null)
				if (polygon != null)
					if (p2.overlaps(polygon))
						areas.add(area);
		}

		@Override
		void onDocumentAdded(dvDocument doc) {
			super.onDocumentAdded(doc);
			areas.clear();
		}

		public Set<dvArea> getAreas() {
			return areas;
		}
	}

	/**
	 * Computes a bounding rectangle seeded either at the cursor or at the origin, so the result
	 * always contains that seed point. An empty document with the cursor at (5,5) gives the
	 * rectangle (5,5,5,5).
	 */
	protected class BoundsVisitor extends SketchVisitor {

		private PointF min;
		private PointF max;
		private boolean fromCursor;

		public BoundsVisitor(boolean fromCursor) {
			this.fromCursor = fromCursor;
		}

		/**
		 * Requires min and max from onDocumentAdded, so this visitor only works when driven by
		 * accept.
		 */
		private void include(PointF pt) {
			if (pt.x < min.x)
				min.x = pt.x;
			if (pt.x > max.x)
				max.x = pt.x;
			if (pt.y < min.y)
				min.y = pt.y;
			if (pt.y > max.y)
				max.y = pt.y;
		}

		@Override
		void onDocumentAdded(dvDocument doc) {
			if (fromCursor) {
				PointF pt;
				pt = doc.getCursor();
				min = new PointF(pt.x, pt.y);
				max = new PointF(pt.x, pt.y);
			} else {
				min = new PointF(0.0f, 0.0f);
				max = new PointF(0.0f, 0.0f);
			}
		}

		@Override
		void onLabel(dvLabel tb) {
			include(tb.getRenderPosition());
		}

		@Override
		void onSketchItem(SketchItem symbol) {
			// A symbol counts by its position and by the exact bounds of its bounds path. An empty
			// path rectangle adds nothing beyond the position.
			include(symbol.getPosition());
			Path p = symbol.getBoundsPath();
			if (p != null) {
				RectF rect = new RectF();
				p.computeBounds(rect, true);
				if (!rect.isEmpty()) {
					include(new PointF(rect.left, rect.top));
					include(new PointF(rect.right, rect.bottom));
				}
			}
		}

		@Override
		void onGroup(Wall line) {
			// Walls add both endpoints and the midpoint, so a curved wall's bulge is partly
			// covered without computing the arc bounds.
			include(line.getEndPoint(false));
			include(line.getEndPoint(true));
			include(line.getMidpoint());
		}

		public RectF getRect() {
			return new RectF(min.x, min.y, max.x, max.y);
		}
	}

	/**
	 * Relinks elements that carry a pending flag: closed areas, locked labels and marked symbols.
	 * Each is linked to the largest enclosing exterior area of the current order, and its flag is
	 * then cleared. The document is taken from onDocumentAdded, so the visitor can be reused
	 * across passes.
	 */
	protected class AreaNameLinkVisitor extends SketchVisitor {

		private dvDocument document;

		private dvArea findLinkedArea(dvArea area) {
			if (document != null) {
				dvArea linkedArea = document.findExternalAreaForArea(area, currentOrder);
				if (linkedArea != null)
					return linkedArea;
			}
			return null;
		}

		private String findLinkedName(PolygonF poly) {
			if (document != null) {
				SketchElement item = document.findExternalAreaForPolygon(poly, currentOrder);
				if (item != null)
					return item.getGuid();
			}
			return null;
		}

		/**
		 * If no exterior area encloses this one, the link, locked and hatched flags are cleared. A
		 * larger enclosing area passes its guid and floor to this area. For example, an interior
		 * area of 100 inside an exterior of 1500 takes that exterior's guid. An enclosing area
		 * that is not larger changes nothing, but the flag is still cleared.
		 */
		@Override
		void onArea(dvArea area) {
			if (area.isClosed()) {
				dvArea linkedArea = findLinkedArea(area);
				if (linkedArea == null) { // No area at all
					area.setLabel(null);
					area.setLocked(false);
					area.setHatched(false);
				} else if (linkedArea.getArea() > area.getArea()) { // Internal area's linked name is external name
					area.setLabel(linkedArea.getGuid());
					area.setFloor(linkedArea.getFloor());
					area.setLocked(true);
					// An exterior area nested in a larger one is hatched when its vertices are not
					// all within the larger area.
					if (area.getWallType() == WallType.EXTERNAL)
						area.setHatched(!dvArea.containsVertices(linkedArea, area));
				}
				area.setClosed(false);
			}
		}

		@Override
		void onDocumentAdded(dvDocument doc) {
			document = doc;
		}

		@Override
		void onLabel(dvLabel tb) {
			// Locked marks a label waiting to be relinked, as set by moveLabel and
			// moveLabelByOffset for detached labels. The current link is passed in, so an area
			// with that guid is preferred over the largest exterior match.
			if (tb.isLocked()) {
				if (document != null) {
					SketchElement item = document.findAreaForLabel(tb, currentOrder, false);
					tb.setLabel(item != null ? item.getGuid() : null);
					tb.setLocked(false);
				}
			}
		}

		@Override
		void onSketchItem(SketchItem symbol) {
			// A marked symbol, as set by moveSymbol with mark true, is linked to the guid of the
			// largest overlapping exterior area, or to null when none overlaps. A symbol with no
			// polygon keeps its mark.
			if (symbol.isMarked()) {
				PolygonF polygon = symbol.getPolygon();
				if (polygon != null) {
					symbol.setLabel(findLinkedName(polygon));
					symbol.setMarked(false);
				}
			}
		}
	}

	public enum LabelSize {
		SIZE_AREALABEL, SIZE_DETACHEDLABEL, SIZE_WALLLABEL, SIZE_ANGLELABEL, SIZE_ANGLELABEL_OFFSET
	};

	/**
	 * initialize runs first, and the label sizes read from resources then override the field
	 * defaults. The angle offset resource is a percent and is divided by 100.
	 */
	public dvDocument(Context context) {
		initialize(context);
		this.documentId = UUID.randomUUID();
		Resources resources = context.getResources();
		this.wallLabelSize = resources.getDimension(DimenRes.wallLabelSize);
		this.angleLabelSize = resources.getDimension(DimenRes.angleLabelSize);
		this.detachedLabelSize = resources.getDimension(DimenRes.detachedLabelSize);
		this.areaLabelSize = resources.getDimension(DimenRes.areaLabelSize);
		this.angleLabelOffset = resources.getInteger(IntegerRes.angleLabelOffsetPercent) / 100.0f;
	}

	private UUID documentId;

	/**
	 * Created on first use by linkAreaNames and reused afterwards, which AreaNameLinkVisitor
	 * supports because it takes the document again on each pass.
	 */
	protected AreaNameLinkVisitor nameLinkVisitor = null;

	/**
	 * Matches corners by identity, not by position. Both ends of a wall are checked, so a wall
	 * whose two ends share the holder adds two entries.
	 */
	protected class ItemWallEndCollector extends SketchVisitor {

		private HashSet<WallEnd> wallEnds = new HashSet<WallEnd>();
		private PointHolder holder;

		public ItemWallEndCollector(PointHolder holder) {
			this.holder = holder;
		}

		@Override
		void onGroup(Wall line) {
			if (line.getEnd(false).getCorner() == holder)
				wallEnds.add(line.getEnd(false));
			if (line.getEnd(true).getCorner() == holder)
				wallEnds.add(line.getEnd(true));
		}

		public Set<WallEnd> getWallEnds() {
			return wallEnds;
		}
	}

	/**
	 * Same identity test as ItemWallEndCollector, but each wall is added at most once even when
	 * both of its ends use the holder.
	 */
	protected static class ItemWallCollector extends SketchVisitor {

		private PointHolder holder;
		private HashSet<Wall> walls;

		public ItemWallCollector(PointHolder holder) {
			this.holder = holder;
			this.walls = new HashSet<Wall>();
		}

		@Override
		void onGroup(Wall line) {
			if (line.getEnd(false).getCorner() == holder)
				walls.add(line);
			else if (line.getEnd(true).getCorner() == holder)
				walls.add(line);
		}

		public Set<Wall> getWalls() {
			return walls;
		}
	}

	protected class LineAreaCollector extends SketchVisitor {

		private Wall line;
		private HashSet<dvArea> areas;

		public LineAreaCollector(Wall line) {
			this.line = line;
			this.areas = new HashSet<dvArea>();
		}

		@Override
		void onArea(dvArea area) {
			// Membership is decided by dvArea.containsWall, not by geometry.
			if (area.containsWall(line))
				areas.add(area);
		}

		public Set<dvArea> getAreas() {
			return areas;
		}
	}

	/**
	 * Finds walls of exterior areas within a distance of a point. When first is true, walls of
	 * open areas are skipped, and when an area is given, that area's own walls are skipped.
	 */
	protected class WallNearPointCollector extends SketchVisitor {
		boolean first;
		PointF point;
		float distance;
		List<Wall> walls;
		dvArea area;

		public WallNearPointCollector(PointF point, float distance, boolean first, dvArea area) {
			this.first = first;
			this.point = point;
			this.distance = distance;
			this.walls = new ArrayList<Wall>();
			this.area = area;
		}

		@Override
		public void onGroup(Wall line) {
			if (line.getArea().getWallType() != WallType.EXTERNAL)
				return;
			boolean ok = !first || !line.getArea().isOpen();
			if (area != null)
				if (ok && area != line.getArea())
					ok = true;
				else
					ok = false;
			if (ok) {
				// Distance to the segment or arc minus the allowed distance. A wall 3 units away
				// with a distance of 5 gives -2, so it is kept, and a result near zero counts as
				// touching.
				float d2;
				if (line.isCurved()) {
					d2 = GeometryMath.distanceToArc(line.getEndPoint(false), line.getEndPoint(true), line.getBulge(), point) - distance;
				} else {
					d2 = GeometryMath.distanceToSegment(line.getEndPoint(false), line.getEndPoint(true), point) - distance;
				}
				if (d2 < 0.0f || GeometryMath.isNearZero(d2)) {
					walls.add(line);
				}
			}
		}

		public List<Wall> getWalls() {
			return walls;
		}
	}

	/**
	 * Collects areas containing the point, with the same layer rule as PolygonAreaCollector: an
	 * order of 0 or less matches every layer.
	 */
	protected class PointAreaCollector extends SketchVisitor {

		private HashSet<dvArea> areas;
		private PointF point;
		private int order;

		public PointAreaCollector(PointF point, int order) {
			this.areas = new HashSet<dvArea>();
			this.point = point;
			this.order = order;
		}

		@Override
		void onArea(dvArea area) {
			if (order > 0)
				if (order != area.getOrder())
					return;
			if (area.containsPoint(point))
				areas.add(area);
		}

		public Set<dvArea> getAreas() {
			return areas;
		}
	}

	/**
	 * Keeps the first holder in list order whose position matches the point within the isNearZero
	 * tolerance on both axes. Later matches are ignored.
	 */
	protected static class PointItemFinder extends SketchVisitor {

		private PointHolder found;
		private PointF point;
		private int order;

		public PointItemFinder(PointF point, int order) {
			this.point = point;
			this.order = order;
		}

		@Override
		void onPointHolder(PointHolder symbol) {
			if (order > 0)
				if (order != symbol.getOrder())
					return;
			if (found != null)
				return;
			Offset diff = new Offset(point, symbol.getPoint());
			if (GeometryMath.isNearZero(diff.x) && GeometryMath.isNearZero(diff.y))
				found = symbol;
		}

		public PointHolder getFound() {
			return found;
		}
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	public RectF getBounds() {
		return getBounds(true);
	}

	/**
	 * With aroundCursor true the bounds always include the cursor. With false they always include
	 * the origin.
	 */
	public RectF getBounds(boolean aroundCursor) {
		BoundsVisitor visitor = new BoundsVisitor(aroundCursor);
		accept(visitor);
		return visitor.getRect();
	}

	/**
	 * Resets the content and the view state. The document id, label sizes, fitted and modified
	 * flags, and the static listeners are left untouched. Replacing the items list means a
	 * reference obtained earlier from getItems no longer follows the document.
	 */
	protected void initialize(Context context) {
		this.context = context;
		this.items = new ArrayList<SketchElement>();
		this.symbolCount = 0;
		this.cursor = new PointF(0.0f, 0.0f);
		this.transform = new CanvasTransform();
		this.lengthString = new String();
		this.selection = null;
		this.extraData = null;
		this.locked = false;
		currentOrder = 1;
	}

	/**
	 * Each item goes to the first matching callback in this instanceof order, and items of other
	 * types are skipped. Visitors must not add or remove items inside these callbacks, because the
	 * list is being iterated. Deferred changes belong in onDocumentRemoved.
	 */
	public void accept(SketchVisitor visitor) {
		visitor.onDocumentAdded(this);
		for (SketchElement item : items) {
			if (item instanceof PointHolder)
				visitor.onPointHolder((PointHolder) item);
			else if (item instanceof Wall)
				visitor.onGroup((Wall) item);
			else if (item instanceof dvArea)
				visitor.onArea((dvArea) item);
			else if (item instanceof dvLabel)
				visitor.onLabel((dvLabel) item);
			else if (item instanceof SketchItem)
				visitor.onSketchItem((SketchItem) item);
		}
		visitor.onDocumentRemoved(this);
	}

	/**
	 * Each vertex is offset and routed through setWallEndPoint. An offset of (10,0) takes a vertex
	 * at (0,0) to (10,0), and corners shared with other areas are detached rather than dragged
	 * along.
	 */
	public void moveArea(dvArea area, Offset offset) {
		for (WallEnd end : area.iterateVertices()) {
			PointF pt = end.getPoint();
			pt.offset(offset.x, offset.y);
			setWallEndPoint(end, pt);
		}
	}

	/**
	 * Creates an empty area on the current layer, with no walls, corners or labels yet.
	 */
	public dvArea createArea(WallType wallType) {
		dvArea area = new dvArea(wallType);
		area.setOrder(currentOrder);
		items.add(area);
		notifyListeners(this, OnDocumentChangedListener.WhatChanged.ITEM_LIST);
		return area;
	}

	/**
	 * Registers an area built elsewhere together with its labels, walls and corners. A new holder
	 * is created for a vertex only when no holder of the current order sits at its point, and
	 * otherwise the vertex keeps its own corner. moveArea then applies the offset, which may snap
	 * vertices onto existing corners.
	 */
	public void addArea(dvArea area, Offset offset) {
		items.add(area);
		if (area.getDimensionLabel() != null)
			items.add(area.getDimensionLabel());
		if (area.getAreaLabel() != null)
			items.add(area.getAreaLabel());
		for (Wall wall : area.iterateWalls())
			items.add(wall);
		for (WallEnd end : area.iterateVertices()) {
			PointF p = end.getPoint();
			if (findPointHolder(p, currentOrder) == null) {
				PointHolder point = new PointHolder(p);
				point.setOrder(currentOrder);
				end.setCorner(point);
			}
			items.add(end.getCorner());
		}
		moveArea(area, offset);
		area.setOrder(currentOrder);
		notifyListeners(this, OnDocumentChangedListener.WhatChanged.ITEM_LIST);
	}

	/**
	 * Both ends move by the same offset through setWallEndPoint, getEnd(true) first. Shared
	 * corners are detached.
	 */
	public void moveWall(Wall wall, Offset offset) {
		for (int o = 0; o < 2; o++) {
			WallEnd end = wall.getEnd(o == 0);
			PointF point = end.getPoint();
			point.offset(offset.x, offset.y);
			setWallEndPoint(end, point);
		}
	}

	/**
	 * The offset is taken once from the first end and applied to every end reached through
	 * getNeighborEnd. Moving an end at (0,0) to (3,4) shifts every following end by (3,4) until no
	 * neighbor remains.
	 */
	public void moveWallChain(WallEnd end, PointF newPos, boolean forward) {
		Offset diff = new Offset(end.getPoint(), newPos);
		while (end != null) {
			PointF point = end.getPoint();
			point.offset(diff.x, diff.y);
			setWallEndPoint(end, point);
			end = end.getNeighborEnd(forward);
		}
	}

	public dvLabel createFlaggedLabel(dvArea area, PointF pos, String text, String key, boolean anchor) {
		dvLabel textBox = dvLabel.createFlagged(area, pos, text, key, anchor);
		textBox.setOrder(currentOrder);
		items.add(textBox);
		notifyListeners(this, OnDocumentChangedListener.WhatChanged.LABEL);
		return textBox;
	}

	public dvLabel createLabel(dvArea area, PointF pos, String text, String key) {
		return createLabel(area, pos, text, key, null);
	}

	/**
	 * Both label creators stamp the current order and report LABEL, not ITEM_LIST.
	 */
	protected dvLabel createLabel(dvArea area, PointF pos, String text, String key, ExtraData data) {
		dvLabel textBox = dvLabel.createWithAttributes(area, pos, text, key, data);
		textBox.setOrder(currentOrder);
		items.add(textBox);
		notifyListeners(this, OnDocumentChangedListener.WhatChanged.LABEL);
		return textBox;
	}

	/**
	 * moveLabel is called with detach true, so a label without an area is queued for relinking by
	 * linkAreaNames.
	 */
	public void addLabel(dvLabel textBox, Offset offset) {
		textBox.setOrder(currentOrder);
		items.add(textBox);
		moveLabel(textBox, offset, true);
		notifyListeners(this, OnDocumentChangedListener.WhatChanged.LABEL);
	}

	public void moveLabelTo(dvLabel textBox, PointF pos) {
		textBox.setPosition(pos);
		notifyListeners(this, OnDocumentChangedListener.WhatChanged.GEOMETRY);
	}

	/**
	 * The position is offset in place before setPosition, so the result is the same whether
	 * getPosition returns a copy or not. A detached label loses its shape and, when detach is set,
	 * is locked for relinking.
	 */
	public void moveLabel(dvLabel textBox, Offset offset, boolean detach) {
		PointF position = textBox.getPosition();
		position.offset(offset.x, offset.y);
		moveLabelTo(textBox, position);
		if (textBox.getArea() == null) {
			textBox.setShape(null);
			if (detach)
				textBox.setLocked(true);
		}
	}

	/**
	 * Rotates the (x, y) offset by orient degrees around the anchor. With orient 90, x 10 and y 0,
	 * the label lands at anchor plus (0,10). Detached labels are always locked here.
	 */
	public void moveLabelByOffset(dvLabel textBox, PointF anchor, float orient, float x, float y) {
		double theta = Math.toRadians(orient);
		double xOff = x * Math.cos(theta) - y * Math.sin(theta);
		double yOff = x * Math.sin(theta) + y * Math.cos(theta);
		PointF loc = new PointF((float) (anchor.x + xOff), (float) (anchor.y + yOff));
		moveLabelTo(textBox, loc);
		if (textBox.getArea() == null) {
			textBox.setShape(null);
			textBox.setLocked(true);
		}
	}

	/**
	 * Reports GEOMETRY only when setTextIfChanged says the text differs.
	 */
	public void setLabelText(dvLabel textBox, String text) {
		if (textBox.setTextIfChanged(text))
			notifyListeners(this, OnDocumentChangedListener.WhatChanged.GEOMETRY);
	}

	/**
	 * Reuses any holder of the current order at the point within tolerance. An event is sent only
	 * when a new holder is added.
	 */
	public PointHolder getOrCreatePointHolder(PointF point) {
		PointHolder pointEnd = findPointHolder(point, currentOrder);
		if (pointEnd == null) {
			pointEnd = new PointHolder(point);
			pointEnd.setOrder(currentOrder);
			items.add(pointEnd);
			notifyListeners(this, OnDocumentChangedListener.WhatChanged.ITEM_LIST);
		}
		return pointEnd;
	}

	/**
	 * Builds an area from the vertex chain starting at end, with the same wall type as end's area.
	 * Each vertex and its outgoing wall are reassigned to the new area. Null is returned when the
	 * result is not consistent, and in that case the area is not added.
	 */
	public dvArea createAreaFromWallEnd(WallEnd end) {
		dvArea area = new dvArea(end.getArea().getWallType());
		area.setOrder(currentOrder);
		area.setFirstVertex(end);
		for (WallEnd nextEnd : area.iterateVertices()) {
			nextEnd.setArea(area);
			if (nextEnd.getWall(true) != null)
				nextEnd.getWall(true).setArea(area);
		}
		if (!area.isConsistent())
			return null;
		items.add(area);
		notifyListeners(this, OnDocumentChangedListener.WhatChanged.ITEM_LIST);
		return area;
	}

	/**
	 * For each vertex, the areas of all wall ends at its corner are gathered and those still in
	 * the document are counted. The corner is removed when at most one wall end uses it, or when
	 * this area is the only live area there. A corner shared with a neighboring area gives a count
	 * of 2 and stays. Returns false when the area is not in the list.
	 */
	public boolean removeArea(dvArea area) {
		boolean changed = false;
		if (items.contains(area)) {
			for (WallEnd end : area.iterateVertices()) {
				Set<WallEnd> ends = getWallEndsAt(end.getCorner());
				HashSet<dvArea> areas = new HashSet<dvArea>();
				for (WallEnd e : ends)
					areas.add(e.getArea());
				List<dvArea> areaList = getAreas();
				int count = 0;
				boolean hasThis = false;
				for (dvArea a : areas) {
					if (areaList.contains(a)) {
						count++;
						if (a == area)
							hasThis = true;
					}
				}
				if (ends.size() <= 1)
					items.remove(end.getCorner());
				else if (count == 1 && hasThis)
					items.remove(end.getCorner()); // Delete end corners that link to no other areas.
			}
			for (Wall wall : area.iterateWalls())
				items.remove(wall);
			// Either label may be null. ArrayList.remove with an object not in the list simply
			// returns false.
			items.remove(area.getAreaLabel());
			items.remove(area.getDimensionLabel());
			items.remove(area);
			notifyListeners(this, OnDocumentChangedListener.WhatChanged.ITEM_LIST);
			changed = true;
		}
		return changed;
	}

	/**
	 * Only detached labels can be removed here. Labels owned by an area are removed with the area
	 * by removeArea.
	 */
	public boolean removeLabel(dvLabel textBox) {
		boolean changed = false;
		if (textBox.getArea() == null) {
			changed = items.remove(textBox);
			if (changed)
				notifyListeners(this, OnDocumentChangedListener.WhatChanged.ITEM_LIST);
		}
		return changed;
	}

	/**
	 * The shape comes from the cache under its category and name, and is cached again under the
	 * new symbol's guid so removeSymbol and clear can drop it by guid.
	 */
	public SketchItem createSymbol(String categoryName, String symbolName, PointF pos) {
		SketchItem symbol = SketchItem.create(categoryName, symbolName, pos,
				dvSymbolsManager.getInstance().getCachedSymbol(categoryName, symbolName));
		symbol.setOrder(currentOrder);
		items.add(symbol);
		symbolCount++;
		dvSymbolsManager.getInstance().putCachedSymbol(symbol.getGuid(), symbol.getSymbol());
		notifyListeners(this, OnDocumentChangedListener.WhatChanged.SYMBOL);
		return symbol;
	}

	public void addSymbol(SketchItem symbol, PointF pos) {
		symbol.setPosition(pos);
		symbol.setOrder(currentOrder);
		items.add(symbol);
		symbolCount++;
		dvSymbolsManager.getInstance().putCachedSymbol(symbol.getGuid(), symbol.getSymbol());
		notifyListeners(this, OnDocumentChangedListener.WhatChanged.SYMBOL);
	}

	/**
	 * The cache entry is dropped even when the symbol is not in the list. symbolCount falls only
	 * when the list actually held it.
	 */
	public boolean removeSymbol(SketchItem symbol) {
		dvSymbolsManager.getInstance().removeCachedSymbol(symbol.getGuid());
		if (items.remove(symbol)) {
			symbolCount--;
			notifyListeners(this, OnDocumentChangedListener.WhatChanged.SYMBOL);
			return true;
		}
		return false;
	}

	/**
	 * With mark set, the symbol is relinked to its enclosing area on the next linkAreaNames.
	 */
	public void moveSymbol(SketchItem symbol, Offset offset, boolean mark) {
		PointF position = symbol.getPosition();
		position.offset(offset.x, offset.y);
		symbol.setPosition(position);
		if (mark)
			symbol.setMarked(true);
		notifyListeners(this, OnDocumentChangedListener.WhatChanged.GEOMETRY);
	}

	/**
	 * Both ends must belong to the same area by LangUtils.objectsEqual. from must have no wall on
	 * its true side and to none on its false side, or null is returned. The ends are linked either
	 * way, but the wall joins items only when notify is true, and otherwise the caller must add
	 * it.
	 */
	public Wall createWall(WallEnd from, WallEnd to, float bulge, boolean notify) {
		dvArea area = from.getArea();
		if (!LangUtils.objectsEqual(area, to.getArea()))
			return null;
		if (!from.hasNoWall(true))
			return null;
		if (!to.hasNoWall(false))
			return null;
		Wall wall = new Wall(area, from, to, bulge);
		wall.setOrder(currentOrder);
		from.setWall(true, wall);
		to.setWall(false, wall);
		if (notify) {
			items.add(wall);
			notifyListeners(this, OnDocumentChangedListener.WhatChanged.ITEM_LIST);
		}
		return wall;
	}

	/**
	 * Rebuilds the dimension text with a formatter from current preferences, then reports
	 * GEOMETRY.
	 */
	public void refreshArea(dvArea area) {
		area.updateDimensionText(this, dvPreferences.createFormatter(context));
		notifyListeners(this, OnDocumentChangedListener.WhatChanged.GEOMETRY);
	}

	/**
	 * In a closed area, removing a wall opens the loop there: both ends are unlinked and the area
	 * starts from the wall's true end. In an open area, removing the first wall makes the next
	 * wall the start, or removes the whole area when there is no other wall. Removing the last
	 * wall drops its trailing corner if unused, and removing a middle wall splits off the rest as
	 * a new area. Always returns true.
	 */
	public boolean removeWall(Wall wall) {
		dvArea area = wall.getArea();
		if (!area.isOpen()) {
			wall.getEnd(false).setWall(true, null);
			wall.getEnd(true).setWall(false, null);
			area.setFirstVertex(wall.getEnd(true));
			items.remove(wall);
			notifyListeners(this, OnDocumentChangedListener.WhatChanged.ITEM_LIST);
		} else if (area.getFirstWall() == wall) {
			Wall neighbor = wall.getNeighbor(true);
			if (neighbor != null && neighbor != wall) {
				wall.getEnd(true).setWall(false, null);
				area.setFirstVertex(neighbor.getEnd(false));
				if (getWallEndsAt(wall.getEnd(false).getCorner()).size() <= 1)
					items.remove(wall.getEnd(false).getCorner());
				items.remove(wall);
				notifyListeners(this, OnDocumentChangedListener.WhatChanged.ITEM_LIST);
			} else {
				removeArea(area);
			}
		} else {
			Wall neighbor = wall.getNeighbor(true);
			if (neighbor == null) {
				wall.getEnd(false).setWall(true, null);
				if (getWallEndsAt(wall.getEnd(true).getCorner()).size() <= 1)
					items.remove(wall.getEnd(true).getCorner());
				items.remove(wall);
				notifyListeners(this, OnDocumentChangedListener.WhatChanged.ITEM_LIST);
			} else {
				wall.getEnd(false).setWall(true, null);
				wall.getEnd(true).setWall(false, null);
				createAreaFromWallEnd(wall.getEnd(true));
				items.remove(wall);
				notifyListeners(this, OnDocumentChangedListener.WhatChanged.ITEM_LIST);
			}
		}
		return true;
	}

	/**
	 * Only acts on closed areas, and nothing happens when the point is unchanged. The wall beside
	 * end is rebuilt: its bulge and selection are kept, the wall is removed, which opens the loop,
	 * and a wall is recreated between its other end and a corner at newPos. first picks which side
	 * of end the rebuilt wall lies on.
	 */
	public void moveWallEnd(WallEnd end, PointF newPos, boolean first) {
		if (end.getArea().isOpen())
			return;
		if (end.getCorner().isSamePoint(newPos))
			return;
		Wall wall = end.getWall(!first);
		boolean restoreSelection = false;
		dvSelection.Type type = null;
		if (selection != null && selection.getElement() != null && selection.getElement() instanceof Wall)
			if (((Wall)selection.getElement()).equals(wall)) {
				restoreSelection = true;
				type = selection.getType();
			}
		float bulge = wall.getBulge();
		dvArea area = wall.getArea();
		WallEnd fixed = wall.getEnd(!first);
		WallEnd moved = new WallEnd(area, getOrCreatePointHolder(newPos));
		removeWall(wall);
		if (first) {
			wall = createWall(fixed, moved, bulge, true);
		} else {
			wall = createWall(moved, fixed, bulge, true);
			area.setFirstVertex(moved);
		}
		// The selection is pointed at the new wall object, because the old one was removed from
		// the document.
		if (restoreSelection)
			setSelection(new dvSelection(wall, type));
	}

	/**
	 * A corner shared by several wall ends is not moved: this end alone moves to a holder at the
	 * new point. A sole owner either moves its holder in place or snaps onto another holder of the
	 * current order already at the point, and the old holder is then dropped. Adjacent bulges and
	 * the area's dimension text are refreshed afterwards.
	 */
	public void setWallEndPoint(WallEnd end, PointF newPoint) {
		if (getWallEndsAt(end.getCorner()).size() > 1) { // Detach from corner
			end.setCorner(getOrCreatePointHolder(newPoint));
		} else {
			PointHolder otherPoint = findPointHolder(newPoint, currentOrder);
			if (otherPoint == null || otherPoint == end.getCorner()) {
				end.getCorner().setPoint(newPoint); // Just move the position
			} else { // Snap to another corner
				PointHolder holder = end.getCorner();
				end.setCorner(otherPoint);
				items.remove(holder);
			}
		}
		if (end.getWall(false) != null)
			end.getWall(false).refreshBulge();
		if (end.getWall(true) != null)
			end.getWall(true).refreshBulge();
		refreshArea(end.getArea());
	}

	/**
	 * Gives oldArea the vertex chain of newArea while keeping oldArea's identity and labels.
	 * Corners are resolved again on the current layer, the walls are re-added, and newArea is left
	 * without vertices. If the result is not consistent, the area and its labels are not re-added
	 * and no event is sent.
	 */
	public void replaceArea(dvArea oldArea, dvArea newArea) {
		removeArea(oldArea);
		oldArea.setFirstVertex(newArea.getFirstVertex());
		for (WallEnd end : newArea.iterateVertices()) {
			end.setArea(oldArea);
			end.setCorner(getOrCreatePointHolder(end.getPoint()));
			if (end.getWall(true) != null) {
				end.getWall(true).setArea(oldArea);
				items.add(end.getWall(true));
			}
		}
		newArea.setFirstVertex(null);
		if (!oldArea.isConsistent())
			return;
		items.add(oldArea);
		if (oldArea.getAreaLabel() != null)
			items.add(oldArea.getAreaLabel());
		if (oldArea.getDimensionLabel() != null)
			items.add(oldArea.getDimensionLabel());
		notifyListeners(this, OnDocumentChangedListener.WhatChanged.ITEM_LIST);
	}

	/**
	 * Sums the areas on layer 1 that overlap the polygon of the given area, which can include the
	 * area itself. LIVING areas add and SUBTRACT areas subtract, so 1200 with a 100 subtraction
	 * gives 1100. NON_LIVING areas add only when their name contains basement in any case, and
	 * NO_CALC areas are ignored.
	 */
	public float getLivingArea(dvArea area) {
		PolygonF polygon = area.toPolygon();
		float livingArea = 0.0f;
		if (polygon != null) {
			PolygonAreaCollector visitor = new PolygonAreaCollector(polygon, 1);
			accept(visitor);
			for (dvArea a : visitor.getAreas()) {
				if (a.getCalcMode() == dvArea.CalcMode.LIVING)
					livingArea += a.getArea();
				else if (a.getCalcMode() == dvArea.CalcMode.SUBTRACT)
					livingArea -= a.getArea();
				else if (a.getCalcMode() == dvArea.CalcMode.NON_LIVING)
					if (a.getName() != null && a.getName().toLowerCase().contains("basement"))
						livingArea += a.getArea();
			}
		}
		return livingArea;
	}

	/**
	 * The symbol cache is cleared by the guid of every item, not only symbols, before initialize
	 * replaces the list. Without broadcast, listeners are not told that the list emptied.
	 */
	public void clear(boolean broadcast) {
		dvSymbolsManager manager = dvSymbolsManager.getInstance();
		for (SketchElement item : items)
			manager.removeCachedSymbol(item.getGuid());
		initialize(context);
		if (broadcast)
			notifyListeners(this, OnDocumentChangedListener.WhatChanged.ITEM_LIST);
	}

	/**
	 * Updates the first area with the guid. No event is sent, so callers must refresh the view
	 * themselves.
	 */
	public void setAreaCalcMode(String guid, CalcMode mode) {
		for (SketchElement item : items)
			if (item instanceof dvArea)
				if (item.getGuid().equals(guid)) {
					((dvArea) item).setCalcMode(mode);
					break;
				}
	}

	/**
	 * Collects the wall ends whose corner is this exact holder object. A holder at the same
	 * position but a different instance does not match.
	 */
	public Set<WallEnd> getWallEndsAt(PointHolder point) {
		ItemWallEndCollector visitor = new ItemWallEndCollector(point);
		accept(visitor);
		return visitor.getWallEnds();
	}

	public boolean isLocked() {
		return locked;
	}

	/** Whether the view is fitted to the content; the view clears it when there is nothing to fit. */
	public boolean isFitted() {
		return fitted;
	}

	public void setFitted(boolean fitted) {
		this.fitted = fitted;
	}

	/** Moves the area to the end of the item list, so it is drawn over the others. */
	public void moveToTop(dvArea area) {
		if (items.remove(area)) {
			items.add(area);
			notifyListeners(this, OnDocumentChangedListener.WhatChanged.ITEM_LIST);
		}
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	/**
	 * Looks at areas on every layer that contain the label's render position. Unless duplicates is
	 * set, a closed area whose guid matches the label's current link wins at once. Otherwise the
	 * largest closed exterior area is returned, or null.
	 */
	public dvArea findNearestArea(dvLabel label, boolean duplicates) {
		PointF point = label.getRenderPosition();
		PointAreaCollector visitor = new PointAreaCollector(point, 0);
		accept(visitor);
		dvArea best = null;
		String linkGuid = label.getLabel();
		for (dvArea area : visitor.getAreas()) {
			if (!duplicates && !area.isOpen() && LangUtils.stringsEqualIgnoreCase(area.getGuid(), linkGuid))
				return area;
			else if (area.getWallType() == WallType.EXTERNAL && !area.isOpen() && (best == null || area.getArea() > best.getArea()))
				best = area;
		}
		return best;
	}

	/**
	 * Uses overlap with the label's polygon instead of containment of a point. When onlyPolygon is
	 * false, an overlapping area whose guid matches the label's link is returned at once.
	 * Otherwise the largest overlapping exterior area is returned.
	 */
	public dvArea findAreaForLabel(dvLabel label, int order, boolean onlyPolygon) {
		PolygonF polygon = label.toPolygon();
		String newName = label.getLabel();
		dvArea linkedArea = null;
		if (polygon != null) {
			PolygonAreaCollector visitor = new PolygonAreaCollector(polygon, order);
			accept(visitor);
			for (dvArea area : visitor.getAreas()) {
				if (!onlyPolygon && LangUtils.stringsEqualIgnoreCase(area.getGuid(), newName)) {
					linkedArea = area;
					break;
				} else if (area.getWallType() == WallType.EXTERNAL)
					if (linkedArea == null || area.getArea() > linkedArea.getArea())
						linkedArea = area;
			}
		}
		return linkedArea;
	}

	protected dvArea findExternalAreaForPolygon(PolygonF polygon, int order) {
		dvArea linkedArea = null;
		if (polygon != null) {
			PolygonAreaCollector visitor = new PolygonAreaCollector(polygon, order);
			accept(visitor);
			for (dvArea area : visitor.getAreas()) {
				if (area.getWallType() == WallType.EXTERNAL)
					if (linkedArea == null || area.getArea() > linkedArea.getArea())
						linkedArea = area;
			}
		}
		return linkedArea;
	}

	/**
	 * Same as findExternalAreaForPolygon, but the area itself is skipped by guid. An interior area
	 * of 120 overlapping exterior areas of 1400 and 300 returns the 1400 one.
	 */
	protected dvArea findExternalAreaForArea(dvArea area1, int order) {
		PolygonF polygon = area1.toPolygon();
		dvArea linkedArea = null;
		if (polygon != null) {
			PolygonAreaCollector visitor = new PolygonAreaCollector(polygon, order);
			accept(visitor);
			for (dvArea area : visitor.getAreas()) {
				if (!area.getGuid().equals(area1.getGuid()))
					if (area.getWallType() == WallType.EXTERNAL)
						if (linkedArea == null || area.getArea() > linkedArea.getArea())
							linkedArea = area;
			}
		}
		return linkedArea;
	}

	/**
	 * Handles only the first element with the guid. A label is renamed through setLabelText, which
	 * sends an event, while an area has its name label updated directly, with no event.
	 */
	public void setNameByGuid(String guid, String newName) {
		for (SketchElement item : items) {
			if (item instanceof dvLabel && item.getGuid().equals(guid)) {
				setLabelText((dvLabel) item, newName);
				break;
			} else if (item instanceof dvArea && item.getGuid().equals(guid)) {
				dvArea area = (dvArea) item;
				if (area.getAreaLabel() != null)
					area.getAreaLabel().setTextIfChanged(newName);
				break;
			}
		}
	}

	public PointHolder findPointHolder(PointF point, int order) {
		PointItemFinder visitor = new PointItemFinder(point, order);
		accept(visitor);
		return visitor.getFound();
	}

	public WallEnd findVertex(PointF point, dvArea area) {
		return findVertex(point, area, true);
	}

	// Returns the first vertex of the area at the point, or the last one when first is false
	public WallEnd findVertex(PointF point, dvArea area, boolean first) {
		// Positions are compared within the isNearZero tolerance. A null area returns null.
		WallEnd found = null;
		if (area != null) {
			for (WallEnd end : area.iterateVertices()) {
				Offset diff = new Offset(end.getPoint(), point);
				if (GeometryMath.isNearZero(diff.x) && GeometryMath.isNearZero(diff.y)) {
					found = end;
					if (first)
						return found;
				}
			}
			return found;
		}
		return found;
	}

	public CanvasTransform getTransform() {
		return transform;
	}

	public String getLengthString() {
		return lengthString;
	}

	public void setLengthString(String lengthString) {
		this.lengthString = lengthString;
		notifyListeners(this, OnDocumentChangedListener.WhatChanged.LENGTH_STRING);
	}

	/**
	 * The live list is returned. Changes made through it bypass events, order stamping and the
	 * symbol cache.
	 */
	public ArrayList<SketchElement> getItems() {
		return items;
	}

	public PointF getCursor() {
		return new PointF(this.cursor.x, this.cursor.y);
	}

	public Set<dvArea> getAreasAtPoint(PointF point, int order) {
		PointAreaCollector visitor = new PointAreaCollector(point, order);
		accept(visitor);
		return visitor.getAreas();
	}

	public Set<dvArea> getAreasAtPoint(PointF point) {
		return getAreasAtPoint(point, 0);
	}

	public List<Wall> getWallsNear(PointF point, dvArea area, float distance) {
		WallNearPointCollector visitor = new WallNearPointCollector(point, distance, false, area);
		accept(visitor);
		return visitor.getWalls();
	}

	public Set<dvArea> getAreasForWall(Wall wall) {
		LineAreaCollector visitor = new LineAreaCollector(wall);
		accept(visitor);
		return visitor.getAreas();
	}

	public Set<Wall> getWallsForPoint(PointHolder point) {
		ItemWallCollector visitor = new ItemWallCollector(point);
		accept(visitor);
		return visitor.getWalls();
	}

	/**
	 * Works through topology, not geometry: it takes the walls attached to the holder and then
	 * every area containing each of those walls.
	 */
	public Set<dvArea> getAreasForPoint(PointHolder point) {
		Set<Wall> walls = getWallsForPoint(point);
		HashSet<dvArea> areas = new HashSet<dvArea>();
		for (Wall wall : walls)
			areas.addAll(getAreasForWall(wall));
		return areas;
	}

	/**
	 * An order of 0 or less returns the areas of every layer, and a positive order returns only
	 * that layer.
	 */
	public List<dvArea> getAreas(int order) {
		final List<dvArea> areas = new ArrayList<dvArea>();
		accept(new SketchVisitor() {
			@Override
			void onArea(dvArea area) {
				if (order > 0)
					if (order != area.getOrder())
						return;
				areas.add(area);
			}
		});
		return areas;
	}

	public List<dvArea> getAreas() {
		return getAreas(0);
	}

	/**
	 * Looks for a holder of the current order at the point and keeps only its wall ends with an
	 * open side. A null wallType accepts any type. When no holder exists, an immutable empty set
	 * is returned, so callers must not add to the result.
	 */
	public Set<WallEnd> getWallEndsAt(PointF point, WallType wallType) {
		Set<WallEnd> wallEnds = Collections.emptySet();
		PointHolder holder = findPointHolder(point, currentOrder);
		if (holder != null) {
			wallEnds = getWallEndsAt(holder);
			HashSet<WallEnd> result = new HashSet<WallEnd>();
			for (WallEnd end : wallEnds)
				if (end.hasOpenEnd() && (wallType == null || wallType == end.getArea().getWallType()))
					result.add(end);
			wallEnds = result;
		}
		return wallEnds;
	}

	public void setCursor(PointF point) {
		this.cursor = new PointF(point.x, point.y);
		notifyListeners(this, OnDocumentChangedListener.WhatChanged.CURSOR_LOCATION);
	}

	/**
	 * The transform is stored by reference, so later edits to the same object change the document
	 * without an event.
	 */
	public void setTransform(CanvasTransform transform) {
		this.transform = transform;
		notifyListeners(this, OnDocumentChangedListener.WhatChanged.TRANSFORM);
	}

	public Context getContext() {
		return context;
	}

	public dvSelection getSelection() {
		return selection;
	}

	/**
	 * The new element is marked selected and the previous one unmarked. A selection matching the
	 * current one keeps the existing object and sends no event. Passing null clears the selection
	 * and sends an event only if something was selected.
	 */
	public void setSelection(dvSelection selection) {
		boolean changed = false;
		if (selection == null) {
			if (this.selection != null) {
				this.selection.getElement().setSelected(false);
				changed = true;
			}
		} else if (this.selection != null) {
			// The old element is unmarked before the new one is marked. A selection of the same
			// element with a different type therefore still leaves that element selected.
			if (!selection.matches(this.selection)) {
				this.selection.getElement().setSelected(false);
				changed = true;
			}
		} else
			changed = true;
		if (changed) {
			this.selection = selection;
			if (selection != null)
				selection.getElement().setSelected(true);
			notifyListeners(this, OnDocumentChangedListener.WhatChanged.CURRENT_SELECTION);
		}
	}

	/**
	 * Counts the symbols added by createSymbol and addSymbol, minus those actually removed by
	 * removeSymbol. initialize resets it to 0.
	 */
	private int symbolCount = 0;

	public int getSymbolCount() {
		return symbolCount;
	}

	/**
	 * equals is called on guid, so guid must not be null. Returns the first element in list order.
	 */
	public SketchElement findItem(String guid) {
		for (SketchElement item : items)
			if (guid.equals(item.getGuid()))
				return item;
		return null;
	}

	/**
	 * Relinks the names of every managed document, then turns events back on after
	 * disableEvents.
	 */
	public static void linker() {
		// enableEvents runs unconditionally after the loop, so calling linker also turns on any
		// notifications that were disabled before it.
		DocumentManager manager = DocumentManager.getInstance();
		for (int i = 0; i < manager.getCount(); i++)
			manager.getDocument(i).linkAreaNames();
		enableEvents();
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public boolean isModeRefreshPending() {
		return modeRefreshPending;
	}

	public void setModeRefreshPending(boolean pending) {
		this.modeRefreshPending = pending;
	}

	/**
	 * Called by dvView after each frame; the document keeps no per-frame state.
	 */
	public void onViewDrawn() {
	}

	/**
	 * The areas drawn on the trace layer (order 2).
	 */
	public List<dvArea> getTracedAreas() {
		return getAreas(2);
	}

	/**
	 * Ends a trace: the traced areas stay on their layer (getTracedAreas) and listeners are told
	 * the layer shown has changed.
	 */
	public void finishTrace() {
		notifyListeners(this, OnDocumentChangedListener.WhatChanged.ITEM_LIST);
	}

	/**
	 * Only elements carrying a pending flag are changed by the visitor. Its updates set fields
	 * directly and send no events of their own.
	 */
	public void linkAreaNames() {
		if (nameLinkVisitor == null)
			nameLinkVisitor = new AreaNameLinkVisitor();
		accept(nameLinkVisitor);
	}

	/**
	 * Collapses every element onto layer 1 and realigns the areas that were moved there.
	 */
	public void resetAreas() {
		accept(new AreaResetVisitor());
	}

}
