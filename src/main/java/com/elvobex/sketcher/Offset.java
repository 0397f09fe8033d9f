/*
 * Mutable 2D vector with public x and y, built from components, a point, two points or an angle in
 * degrees. normalize, scale and negate change the object in place, while negated and perpendicular
 * return new offsets.
 */
package com.elvobex.sketcher;

import android.graphics.PointF;

//Simple 2D offset class.
public class Offset {
    /**
     * Length 1 at 45 degrees, since 0.70710677 squared, taken twice, sums to about 1.
     */
    private static final Offset DIAGONAL = new Offset(0.70710677f, 0.70710677f);

    public float x, y;
    public Offset(){
        this.x = 0.0f;
        this.y = 0.0f;
    }

    public Offset(Offset input){
        this.x = input.x;
        this.y = input.y;
    }

    /**
     * Returns a copy because the fields are public and the shared constant could otherwise be
     * changed.
     */
    public static Offset copyDiagonal(){
        return new Offset(DIAGONAL);
    }

    public Offset(float x, float y){
        this.x = x;
        this.y = y;
    }

    public Offset(PointF input){
        this.x = input.x;
        this.y = input.y;
    }

    /**
     * Points from p1 to p2: for example, (1,1) to (4,5) gives (3,4), with length 5.
     */
    public Offset(PointF p1, PointF p2){
        this.x = p2.x - p1.x;
        this.y = p2.y - p1.y;
    }

    public Offset(float x1, float y1, float x2, float y2){
        this.x = x2 - x1;
        this.y = y2 - y1;
    }

    public Offset(float angle){
        this.x = (float)Math.cos(Math.toRadians(angle));
        this.y = (float)Math.sin(Math.toRadians(angle));
    }

    /**
     * atan2 gives -180 to 180 degrees and negative results are shifted up, so (0,-1) yields 270
     * and the range is 0 up to 360.
     */
    public float angle(){
        float retval = (float)Math.toDegrees(Math.atan2(y, x));
        if(retval < 0.0f){
            retval += 360.0f;
        }
        return retval;
    }

    public float length(){
        return (float)Math.sqrt(lengthSquared());
    }

    public float lengthSquared(){
        return x * x + y * y;
    }

    public void negate(){
        x = -x;
        y = -y;
    }

    public Offset negated(){
        return new Offset(-x, -y);
    }

    /**
     * Needs a non-zero length; with 0 the float division gives NaN components.
     */
    public void normalize(){
        float len = length();
        x /= len;
        y /= len;
    }

    /**
     * Rotates by +90 degrees in the angle() convention: (1,0) at 0 becomes (0,1) at 90.
     */
    public Offset perpendicular(){
        return new Offset(-y,x);
    }

    public void invert(){
        x = -x;
        y = -y;
    }

    public void scale(float factor){
        x *= factor;
        y *= factor;
    }

    public void setFromPoints(PointF p1, PointF p2){
        x = p2.x - p1.x;
        y = p2.y - p1.y;
    }
}
