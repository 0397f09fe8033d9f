/*
 * Models a text label with a key, either free-standing or tied to an area. Free-standing, position
 * is an absolute point; with an area, position is an offset that getRenderPosition adds to the
 * area's centroid. Drags are recorded by setPendingPosition and folded into position lazily by
 * applyPendingMove. A single rotate handle is drawn and hit-tested only while selected. Layout
 * attributes live in an ExtraData root node.
 */
package com.elvobex.sketcher;

import android.graphics.Canvas;
import android.graphics.PointF;

import com.elvobex.sketcher.dvHandles.dvHandle;
import com.elvobex.util.LangUtils;

public class dvLabel extends SketchElement {

    public enum LabelType {
        Bath("6278a05a-45ae-4e0f-91d9-3f63a2871b26", "Bath"),
        HalfBath("915c6dc6-9015-406d-9445-784377eac2c6", "Bath (half)"),
        Kitchen("82d234ed-ce7d-40b1-892a-cff96461888a", "Kitchen"),
        MasterBath("e14a62ee-02a1-4876-b26a-dcfa5ba2da35", "Master Bath"),
        MasterBedroom("75afe423-65ac-41c8-a653-78558323ef3b", "Master Bedroom"),
        Bedroom("2f57993d-2ee7-454c-b91a-565bbd6e1116", "Bedroom"),
        Basement("7e35fc7c-ba57-4dee-9572-89ced935bd2e", "Basement"),
        Area("4587a504-34e3-4fb8-a84d-79d70701ffb1", "Area"),
        Other("704625a4-de7f-466b-a540-3ee32640c5ba", "Other"),
        Room("e6e29782-3b83-4d02-94dd-b03244cb75b0", "Room");

        private String _guid;
        private String _description;

        LabelType(String guid, String description) {
            _guid = guid;
            _description = description;
        }

        /**
         * Matches the GUID ignoring case; an unmatched value gives an empty string rather than
         * null.
         */
        public static String descriptionForGuid(String guid) {
            for (LabelType type : LabelType.values()) {
                if (LangUtils.stringsEqualIgnoreCase(type._guid, guid)) {
                    return type.getDescription();
                }
            }
            return "";
        }

        public String getDescription() { return _description; }

    }

    private dvArea area;
    private PointF position;
    private String text;
    private String key;
    private PointF pendingPosition;
    private boolean custom = false;
    private boolean flagged = false;
    private BoundingBox shape;
    private boolean visible = true;
    /**
     * Shows only the rotate handle and its connecting line, with no outline, so the handle list
     * has a single slot.
     */
    private dvHandles handles = new dvHandles(false, false, true, false, true);
    private boolean selected = false;
    private boolean hasPendingMove;
    private boolean enabled;
    private boolean locked;
    private float rotation;

    /**
     * With nodes, the existing attribute tree is adopted, and custom is true only when the Custom
     * attribute is a case-insensitive "true". Without nodes, a fresh root gets centered alignment,
     * zero parent rotation, no rotation override and a size-8 font child.
     */
    private dvLabel(dvArea area, PointF position, String text, String key, ExtraData nodes) {
        generateGuid();
        this.area = area;
        this.position = position;
        this.text = text;
        this.key = key;
        hasPendingMove = false;
        locked = false;
        enabled = true;
        rotation = 0.f;

        if (nodes != null) {
            setParent(nodes);

            custom = Boolean.parseBoolean(nodes.getAttribute("Custom"));
        } else {
            ExtraData parent = createRootNode();
            parent.putAttribute("Alignment", "Center");
            parent.putAttribute("ParentRotation", "0");
            parent.putAttribute("RotationOverride", "False");

            parent.addChild(ExtraData.createFont("8"));
        }
    }

    protected static dvLabel create(dvArea area, PointF position, String text, String key) {
        return new dvLabel(area, position, text, key, null);
    }

    protected static dvLabel createWithAttributes(dvArea area, PointF position, String text, String key, ExtraData nodes) {
        return new dvLabel(area, position, text, key, nodes);
    }

    protected static dvLabel createFlagged(dvArea area, PointF position, String text, String key, boolean isFlagged) {
        dvLabel label = new dvLabel(area, position, text, key, null);
        label.setFlagged(isFlagged);
        return label;
    }


    public dvArea getArea() {
        return area;
    }

    public float getRotation() {
        return rotation;
    }

    public String getText() {
        return text;
    }

    /**
     * Returns the point the label offset is measured from: a copy of position when free-standing,
     * otherwise the area's centroid.
     */
    public PointF getAnchorPoint() {
        return area == null ? new PointF(position.x, position.y) : area.getCentroid();
    }

    /**
     * Folds a recorded drag into position once, then clears the flag even when no pending point
     * exists. With an area, position becomes the Offset between the centroid and the dragged
     * point.
     */
    private void applyPendingMove() {
        if (hasPendingMove && pendingPosition != null) {
            if (area == null) {
                position = pendingPosition;
            } else {
                Offset offset = new Offset(getAnchorPoint(), pendingPosition);
                position = new PointF(offset.x, offset.y);
            }
        }
        hasPendingMove = false;
    }

    /**
     * Returns the negated position, so position (10, -5) gives (-10, 5). A free-standing label
     * gets (0, 0), and its pending move stays unapplied.
     */
    public Offset getOffset() {
        Offset dutputOffset;
        if (area == null) {
            dutputOffset = new Offset(0, 0);
        } else {
            applyPendingMove();
            dutputOffset = new Offset(-position.x, -position.y);
        }

        return dutputOffset;
    }

    /**
     * An unselected label never reports a handle. Otherwise hit-testing uses the handle points
     * from the last drawHandles.
     */
    public dvHandle getHandleAt(PointF point) {
        if (!selected) return dvHandle.HANDLE_NONE;

        return handles.findHandle(point);
    }

    public boolean isFlagged() {
        return flagged;
    }

    public boolean isCustom() {
        return custom;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setFlagged(boolean isFlagged) {
        flagged = isFlagged;
    }


    public void setShape(BoundingBox shape) {
        this.shape = shape;
    }

    public void setVisible(boolean b) {
        visible = b;
    }

    /**
     * Copies point and subtracts offset, so point (50, 60) with offset (5, 5) records (45, 55).
     * The move takes effect at the next getRenderPosition, or at getOffset when attached to an
     * area.
     */
    public void setPendingPosition(PointF point, Offset offset) {
        pendingPosition = new PointF(point.x, point.y);
        pendingPosition.offset(-offset.x, -offset.y);
        hasPendingMove = true;
    }

    public void setRotation(float r) {
        rotation = r;
    }

    /**
     * Returns true only when the text actually changed.
     */
    public boolean updateText(String text) {
        return setTextIfChanged(text);
    }

    public void setEnabled(boolean b) {
        enabled = b;
    }

    /**
     * Gates both handle hit-testing and handle drawing.
     */
    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * A label is editable when enabled and either free-standing or attached to an area whose
     * isOpen is false.
     */
    public boolean isEditable() {
        return ((area == null) || (!area.isOpen())) && enabled;
    }

    @Override
    public dvLabel clone() {
        return new dvLabel(this);
    }

    /**
     * Draws handles only while selected. The corners are passed as topLeft, topRight, bottomLeft,
     * bottomRight, and colour 0 goes only to the outline, which this label turns off.
     */
    public void drawHandles(Canvas canvas, CanvasTransform document, PointF pt1, PointF pt2, PointF pt3, PointF pt4) {
        if (selected) {
            handles.draw(canvas, pt1, pt2, pt3, pt4, 0);
        }
    }

    protected void setPosition(PointF position) {
        this.position = position;
    }

    protected boolean setTextIfChanged(String text) {
        if (!LangUtils.stringsEqual(this.text, text)) {
            this.text = text;
            return true;
        }

        return false;
    }

    public final void setLocked(boolean lockIt) {
        locked = lockIt;
    }

    public final boolean isLocked() {
        return locked;
    }

    /**
     * Returns null until setShape supplies a box. Otherwise it builds a closed ring in min,
     * top-right, max, bottom-left order.
     */
    public PolygonF toPolygon() {
        PolygonF result = null;
        if (shape != null) {
            result = new PolygonF();
            result.add(shape.getMin());
            result.add(shape.getTopRight());
            result.add(shape.getMax());
            result.add(shape.getBottomLeft());
            result.closeRing();
        }
        return result;
    }

    public boolean isVisible() {
        return visible;
    }

    public String getKey() {
        return key;
    }

    /**
     * Applies any pending move first. Free-standing, it returns a copy of position; otherwise the
     * centroid shifted by position, so centroid (100, 100) with position (10, -5) gives (110, 95).
     */
    public PointF getRenderPosition() {
        applyPendingMove();

        PointF center = area == null ? new PointF(position.x, position.y) : area.getCentroid();
        if (area != null)
            center.offset(position.x, position.y);

        return center;
    }

    public PointF getPosition() {
        return new PointF(position.x, position.y);
    }

    /**
     * Gets a new GUID and copies position, text, key, the pending-move flag, enabled and rotation.
     * area, pendingPosition, custom, flagged, shape, locked, visible and selected keep their field
     * defaults, so the copy is free-standing. Its copied pending flag is simply cleared on the
     * first apply, since pendingPosition is null. The attribute root is rebuilt from three source
     * attributes plus a new size-8 font.
     */
    private dvLabel(dvLabel clone) {
        generateGuid();
        position = new PointF(clone.position.x, clone.position.y);
        text = clone.text;
        key = clone.key;
        hasPendingMove = clone.hasPendingMove;
        enabled = clone.enabled;
        rotation = clone.rotation;

        ExtraData extraData = createRootNode();
        ExtraData parentSource = clone.getParent();
        extraData.putAttribute("Alignment", parentSource.getAttributes().get("Alignment"));
        extraData.putAttribute("ParentRotation", parentSource.getAttributes().get("ParentRotation"));
        extraData.putAttribute("RotationOverride", parentSource.getAttributes().get("RotationOverride"));

        extraData.addChild(ExtraData.createFont("8"));
    }
}
