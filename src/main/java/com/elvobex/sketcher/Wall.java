/*
 * Models a wall of a sketched area as an edge between two WallEnd joints. Each joint wraps a
 * corner point and links up to two walls by a boolean handle, where false is index 0 and true is
 * index 1. A nonzero bulge bends the wall into an arc: setBulge puts the apex off the chord
 * midpoint along the unit perpendicular, then takes the center and radius from the circle through
 * both ends and that apex. These must be recomputed through refreshBulge after ends move, since
 * lengths, midpoints, sweep and projection branch on isCurved. writeXml copies handle and label
 * state into the attached ExtraData, building a default template when none has children.
 */
package com.elvobex.sketcher;

import android.graphics.PointF;
import android.graphics.RectF;

public class Wall extends SketchElement {

	/**
	 * A joint at one corner; neighbor lookups go through walls[handle], and the neighbor end is
	 * that wall's end with the same handle.
	 */
	public static class WallEnd {
		private dvArea area;
		private PointHolder corner;
		private Wall[] walls = new Wall[2];

		public WallEnd(dvArea area, PointHolder corner) {
			this.area = area;
			this.corner = corner;
		}
		/**
		 * Null when no wall is linked at this handle.
		 */
		public WallEnd getNeighborEnd(boolean handle) {
			Wall wall = getWall(handle);
			return (wall != null) ? wall.getEnd(handle) : null;
		}

		public PointF getPoint() {
			return corner.getPoint();
		}

		/**
		 * Copies the corner into the caller's point and returns it, so one PointF can be reused
		 * across calls.
		 */
		public PointF setPointTo(PointF pt) {
			corner.copyTo(pt);
			return pt;
		}

		/**
		 * Throws IllegalStateException when both sides have walls; otherwise true when the
		 * true-side wall is the missing one.
		 */
		public boolean isFreeEnd() {
			if (hasOpenEnd() == false)
				throw new IllegalStateException("Wall has no open end");
			return (getWall(true) == null );
		}

		public dvArea getArea() {
			return area;
		}

		public PointHolder getCorner() {
			return corner;
		}

		public Wall getWall(boolean handle) {
			return walls[handle ? 1 : 0];
		}

		/**
		 * The handle must have a linked wall, because getNeighborEnd returns null otherwise.
		 */
		public float getAngleToWall(boolean handle) {
			PointF ptOurs = corner.getPoint();
			PointF ptOther = getNeighborEnd(handle).getPoint();
			Offset vect = new Offset(ptOurs, ptOther);
			return vect.angle();
		}

		/**
		 * Subtracts the angle toward the handle's neighbor from the angle toward the other
		 * neighbor and adds 360 once when negative. For example, 30 - 300 = -270 becomes 90.
		 */
		public float getInteriorAngle(boolean handle) {
			WallEnd neighbor1 = getNeighborEnd(!handle);
			if ((neighbor1 == null) || (neighbor1 ==
					getNeighborEnd(handle))) {
				// The calculation below is not valid if either there is no
				// other neighbor or if there are two identical neighbors.
				// Either way, return the angle toward this handle's neighbor.
				return getAngleToWall(handle);
			}

			float directAngle = getAngleToWall(!handle) - getAngleToWall(handle);
			if (directAngle < 0) directAngle += 360;
			return directAngle;
		}

		/**
		 * True only when two distinct neighbor ends exist and one adjoining segment has a squared
		 * length under 0.001 (length under about 0.0316); direction is not compared.
		 */
		public boolean isStraightJoint() {
			WallEnd wallEnd1 = getNeighborEnd(true);
			WallEnd wallEnd2 = getNeighborEnd(false);
			if (wallEnd1 == null || wallEnd2 == null || wallEnd1 == wallEnd2)
				return false;
			PointF ptPrev = wallEnd2.getPoint();
			PointF ptThis = getPoint();
			PointF ptNext = wallEnd1.getPoint();
			double dcosPrev = (ptThis.x - ptPrev.x),  dsinPrev = (ptThis.y - ptPrev.y);
			double dcosNext = (ptNext.x - ptThis.x),  dsinNext = (ptNext.y - ptThis.y);
			double lengthPrevSq = (dcosPrev * dcosPrev + dsinPrev * dsinPrev);
			double lengthNextSq = (dcosNext * dcosNext + dsinNext * dsinNext);
			if (lengthPrevSq < 0.001f || lengthNextSq < 0.001f) {
				return true;
			}
			return false;
		}

		public boolean hasNoWall(boolean handle) {
			return (getWall(handle) == null);
		}

		public boolean hasOpenEnd() {
			return (getWall(false) == null || getWall(true) == null);
		}

		/**
		 * Normalised dot product of the incoming vector (prev to this) and the outgoing one (this
		 * to next); true only when the cosine is within 0.0001 of -1, a full reversal. Example:
		 * prev (0,0), this (2,0), next (1,0) gives (2,0)·(-1,0) = -2 over sqrt(4·1) = 2, so -1 and
		 * true. A near-zero segment gives false.
		 */
		public boolean isCornerJoint() {
			WallEnd wallEnd1 = getNeighborEnd(true);
			WallEnd wallEnd2 = getNeighborEnd(false);
			if (wallEnd1 == null || wallEnd2 == null || wallEnd1 == wallEnd2)
				return false;
			PointF ptPrev = wallEnd2.getPoint();
			PointF ptThis = getPoint();
			PointF ptNext = wallEnd1.getPoint();
			double dcosPrev = (ptThis.x - ptPrev.x),  dsinPrev = (ptThis.y - ptPrev.y);
			double dcosNext = (ptNext.x - ptThis.x),  dsinNext = (ptNext.y - ptThis.y);
			double lengthPrevSq = (dcosPrev * dcosPrev + dsinPrev * dsinPrev);
			double lengthNextSq = (dcosNext * dcosNext + dsinNext * dsinNext);
			if (lengthPrevSq < 0.001f || lengthNextSq < 0.001f) {
				return false;
			}
			double cosAng = dcosPrev * dcosNext + dsinPrev * dsinNext;
			double normFactor = Math.sqrt(lengthPrevSq * lengthNextSq);
			cosAng /= normFactor;
			if (Math.abs(cosAng + 1) < 0.0001)
				return true;
			return false;
		}
		public void setArea(dvArea area) {
			this.area = area;
		}

		public void setCorner(PointHolder corner) {
			this.corner = corner;
		}

		public void setWall(boolean handle, Wall wall) {
			walls[handle ? 1 : 0] = wall;
		}
	}

	/**
	 * ends[0] is the false handle and ends[1] the true handle; the chord runs from ends[0] to
	 * ends[1].
	 */
	private dvArea area;
	private WallEnd[] ends = new WallEnd[2];
	private boolean labelVisible = true;
	/**
	 * Signed offset of the arc apex from the chord midpoint along the unit perpendicular; 0 means
	 * straight, and its sign picks the sweep direction in getSweepAngle.
	 */
	private float bulge;
	private float radius;
	private PointF arcCenter;
	private String labelText;
	private PointF labelPosition;

	/**
	 * Both ends must be set before setBulge, which reads both end points to place the arc.
	 */
	public Wall(dvArea area, WallEnd h1, WallEnd h2, float bulgeValue) {
		this.area = area;
		setEnd(false, h1);
		setEnd(true, h2);
		setBulge(bulgeValue);
		generateGuid();
	}

	public PointF getArcMidpoint() {
		return getArcMidpoint(null);
	}
	/**
	 * Fills pt, or a new point when pt is null, with the chord midpoint; for a curved wall it then
	 * moves it |bulge| along the unit perpendicular.
	 */
	public PointF getArcMidpoint(PointF pt) {
		PointF vertex = getChordMidpoint(pt);
		if (isCurved()) {
			Offset vectPerp = getChord().perpendicular();
			vectPerp.normalize();
			vectPerp.scale(bulge);
			vertex.offset(vectPerp.x, vectPerp.y);
		}
		return vertex;
	}
	public PointF getChordMidpoint() {
		return getChordMidpoint(null);
	}

	public PointF getChordMidpoint(PointF pt) {
		if (pt == null)
			pt = new PointF();
		pt.x = (getEndPoint(false).x + getEndPoint(true).x) / 2;
		pt.y = (getEndPoint(false).y + getEndPoint(true).y) / 2;
		return pt;
	}
	public Offset getChordVector() {

		Offset vectPerp = getChord().perpendicular();
		vectPerp.normalize();
		return vectPerp;
	}

	/**
	 * Returns null when h is neither end of this wall.
	 */
	public WallEnd getOtherEnd(WallEnd h) {

		if (getEnd(false) == h)
			return getEnd(true);
		if (getEnd(true) == h)
			return getEnd(false);
		return null;
	}

	public dvArea getArea() {
		return area;
	}

	public Offset getReverseChord() {
		return new Offset(getEndPoint(true), getEndPoint(false));
	}

	public boolean isLabelVisible() {
		return labelVisible;
	}

	public Offset getChord() {
		return new Offset( 
			getEndPoint(false), getEndPoint(true));
	}

	public WallEnd getEnd(boolean handle) {
		return ends[handle ? 1 : 0];
	}

	public PointF getEndPoint(boolean handle) {
		return getEnd(handle).getPoint();
	}

	public PointF moveEnd(boolean handle, PointF pt) {
		getEnd(handle).setPointTo(pt);
		return pt;
	}

	public dvArea.WallType getWallType() {
		return area.getWallType();
	}

	public boolean isCurved() {
		return (bulge != 0.0f);
	}

	/**
	 * The apex is chord midpoint + bulge × unit perpendicular. Example: ends (0,0) and (4,0) with
	 * the apex 2 from (2,0) give circle center (2,0) and radius 2. A straight wall takes the chord
	 * midpoint as its center and radius 0.
	 */
	public void setBulge(float bulgeValue) {
		this.bulge = bulgeValue;
		if (bulge != 0.0f) {
			PointF pt = getChordMidpoint();
			Offset vectPerp = getChord().perpendicular();
			vectPerp.normalize();
			vectPerp.scale(bulge);
			pt.offset(vectPerp.x, vectPerp.y);
			WeightedPoint ptAndRad = GeometryMath.circumcircle(
				getEnd(false).getPoint(),
				getEnd(true).getPoint(), 
				pt);
			arcCenter = new PointF(ptAndRad.x, ptAndRad.y);
			radius = ptAndRad.weight;
		}
		else {
			arcCenter = getMidpoint();
			radius = 0;
		}
	}

	public void setLabelPosition(PointF pt) {
		labelPosition = pt;
	}

	public void setLabelText(String labelText) {
		this.labelText = labelText;
	}

	public void setArea(dvArea area) {
		this.area = area;
	}

	public void setLabelVisible(boolean labelVisible) {
		this.labelVisible = labelVisible;
	}

	public void setEnd(boolean handle, WallEnd h) {
		ends[handle ? 1 : 0] = h;
	}

	/**
	 * Recomputes the arc center and radius from the current end points.
	 */
	public void refreshBulge() {
		setBulge(getBulge());
	}

	/**
	 * Builds a default template when no parent is attached or it has no children, and attaches it
	 * through setParent. It then writes the handle position, the label position, offsets and
	 * visibility (only when labelPosition is set) and the label text (only when non-null), scaling
	 * coordinates with dvXML.scaleToGeometry.
	 */
	public void writeXml() {
		// Create extra XML data for the wall

		ExtraData xWall = getParent();
		if (xWall == null || xWall.getChildCount() == 0) {
			xWall = new ExtraData("");
			xWall.putAttribute("DashStyle","Solid");
			xWall.putAttribute("HasUserRotation","True");
			xWall.putAttribute("Color","ARGB(255,0,0,0)");
			xWall.putAttribute("StartCap","Flat");
			xWall.putAttribute("EndCap","Flat");
			ExtraData xHandle = ExtraData.createArcHandle(0f, 0f);
			xWall.addChild(xHandle);
			ExtraData xLabel = ExtraData.createLabel(0f, 0f, 0f, 0f);
			ExtraData xFont = ExtraData.createFont("6");
			ExtraData xText = ExtraData.createTextLines("");
			xLabel.addChild(xFont);
			xLabel.addChild(xText);
			xWall.addChild(xLabel);
			setParent(xWall);
		}

		ExtraData xHandle = xWall.findElement("ArcHandle");
		if (xHandle != null) {
			PointF ptHandle = getMidpoint();
			xHandle.putAttribute("LocationX", Float.toString(
				dvXML.scaleToGeometry(ptHandle.x)));
			xHandle.putAttribute("LocationY", Float.toString(
				dvXML.scaleToGeometry(ptHandle.y)));
		}

		if (labelPosition != null ) {
			ExtraData xLabel = xWall.findElement("Label");
			if (xLabel != null) {
				xLabel.putAttribute("X", Float.toString(
						dvXML.scaleToGeometry(labelPosition.x)));
				xLabel.putAttribute("Y", Float.toString(
						dvXML.scaleToGeometry(labelPosition.y)));
				xLabel.putAttribute("XOffset", Float.toString(
						dvXML.scaleToGeometry(0f)));
				xLabel.putAttribute("YOffset", Float.toString(
						dvXML.scaleToGeometry(0f)));
				xLabel.putAttribute("Visible", labelVisible ? "True" : "False");
			}
		}
		if (labelText != null) {
			ExtraData xTextLines = xWall.findElement("TextLines");
			if (xTextLines != null) {
				xTextLines.setText(labelText);
			}
		}
	}

	/**
	 * Pushes the order down to both corner holders; the null checks cover calls made before the
	 * ends are assigned.
	 */
	@Override
	public void setOrder(int order) {
		super.setOrder(order);
		if (ends != null) {
			if (ends[0] != null) {
				ends[0].getCorner().setOrder(order);
			}
			if (ends[1] != null) {
				ends[1].getCorner().setOrder(order);
			}
		}
	}

	/**
	 * Reads label visibility from the first letter of the Visible attribute: T or t means true and
	 * any other letter false, while a missing or empty attribute keeps the current value. parent
	 * must be non-null.
	 */
	@Override
	public void setParent(ExtraData parent) {
		ExtraData xLabel = parent.findElement("Label");
		if (xLabel != null) {
			String visible = xLabel.getAttribute("Visible");
			if (visible != null && visible.length() > 0) {
				char c = visible.charAt(0);
				labelVisible = (c == 'T' || c == 't');
			}
		}
		super.setParent(parent);
	}

	/**
	 * Sign of the dot product of vPoint with the unit chord perpendicular: 1 or -1, or 0 when its
	 * magnitude is at most 0.1.
	 */
	public int sideOf(Offset vPoint) {
		float area = GeometryMath.dot(vPoint, getChordVector()) ;
		if (Math.abs(area) > 0.1) {
			return (area > 0) ? 1 : -1;
		}
		return 0;
	}

	public float getChordLength() {
		return getChord().length();
	}

	public PointF getArcCenter() {
		return new PointF(arcCenter.x, arcCenter.y);
	}

	/**
	 * Angle of the ray from the arc center to the true end; 0 for a straight wall.
	 */
	public float getRadiusToEnd() {
		if (isCurved()) {
			Offset vect = new Offset(arcCenter, getEndPoint(true));
			return vect.angle();
		}
		return 0.0f;
	}

	public float getBulge() {
		return bulge;
	}

	public float getRadius() {
		return radius;
	}

	public float getRadiusToStart() {
		if (isCurved()) {
			Offset vect = new Offset(arcCenter, getEndPoint(false));
			return vect.angle();
		}
		return 0.0f;
	}

	/**
	 * Turn from the start-ray angle to the end-ray angle, with the direction chosen by whether
	 * bulge is positive.
	 */
	public float getSweepAngle() {
		return GeometryMath.angleDelta(
			getRadiusToStart(), getRadiusToEnd(),
			(bulge > 0.0f));
	}

	/**
	 * top takes the larger y and bottom the smaller; only the two end points are used.
	 */
	public RectF getBounds() {
		PointF ptEnd1 = getEndPoint(false);
		PointF ptEnd2 = getEndPoint(true);
		float left = Math.min(ptEnd1.x, ptEnd2.x);
		float right = Math.max(ptEnd1.x, ptEnd2.x);
		float top = Math.max(ptEnd1.y, ptEnd2.y);
		float bottom = Math.min(ptEnd1.y, ptEnd2.y);
		return new RectF(left, top, right, bottom);
	}

	/**
	 * A curved wall goes through GeometryMath.arcEndpoint with the bulge, and a straight one
	 * projects onto the line through both ends.
	 */
	public PointF projectOnto(PointF pt) {
		return (isCurved()) ? 
			GeometryMath.arcEndpoint( getEndPoint(false),
				getEndPoint(true),
				bulge, pt) :
			GeometryMath.projectOntoLine(getEndPoint(false),
				getEndPoint(true), pt);
	}

	/**
	 * The wall linked at the same handle of this wall's end on that side.
	 */
	public Wall getNeighbor(boolean handle) {
		WallEnd end = getEnd(handle);
		return end.getWall(handle);
	}

	public float getLength() {
		return (isCurved()) ? getArcLength() : getStraightLength();
	}

	/**
	 * Arc length = |sweep| / 360 × 2πr; e.g. radius 2 and a sweep of 180 give 180 × 12.566 / 360 ≈
	 * 6.283.
	 */
	public float getArcLength() {
		if (isCurved()) {
			float angle = getSweepAngle();
			float perimeter = getRadius() * 2.0f * 3.1415927f;
			return Math.abs(angle) * perimeter / 360.0f;
		}
		else {
			return getStraightLength();
		}
	}

	public float getStraightLength() {
		return getChord().length();
	}

	/**
	 * writeXml stores this point as the arc handle position.
	 */
	public PointF getMidpoint() {
		return (isCurved()) ? 
			getArcMidpoint() :
			getChordMidpoint();
	}

}
