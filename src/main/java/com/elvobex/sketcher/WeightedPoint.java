/*
 * A PointF that also carries a public float weight; the constructor copies the coordinates from
 * the given point.
 */
package com.elvobex.sketcher;

import android.graphics.PointF;

public class WeightedPoint extends PointF
{

    public WeightedPoint(PointF pointF, float weight)
    {
        super(pointF.x, pointF.y);
        this.weight = weight;
        return;
    }

    public float weight;
}
