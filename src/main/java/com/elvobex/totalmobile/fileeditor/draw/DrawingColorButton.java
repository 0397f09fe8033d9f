package com.elvobex.totalmobile.fileeditor.draw;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.ResourceIds;

/**
 * A colour swatch: a rounded rectangle filled with the pen colour, inset by insetWidth and ringed
 * by a soft dark edge. When selected, the full bounds behind it are filled with the selected
 * colour.
 */
public class DrawingColorButton extends View
{
	private float density;
	
	private boolean selected;
	
	private int insetWidth;
	private int penColor;
	private int selectedColor;
	
	private Paint paint;
	
	public DrawingColorButton(Context context, AttributeSet attrs)
	{
	    super(context, attrs);
	    // If attrs is null, both colours keep the field default of 0 until set.
	    init(context, attrs, 0);	    
	}
	
	private void init(Context context, AttributeSet attrs, int defStyle)
	{
		// make sure onDraw is called
		this.setWillNotDraw(false);

		// screen density helper
		density = context.getResources().getDisplayMetrics().scaledDensity;
		
		// get attributes passed into this view
	    if(attrs != null)
	    {
	    	// read the styled attributes
		    TypedArray a = context.obtainStyledAttributes(
			    	attrs, ResourceIds.pairResourceIds, defStyle, 
			        R.style.Widget_DrawingColorButton);

		    // all elements are optional
		    this.penColor = a.getColor(1, Color.RED);
		    // Index 1 holds the pen colour and index 0 the selected colour, in the order of
		    // ResourceIds.pairResourceIds.
		    this.selectedColor = a.getColor(0, Color.GREEN);
		    
		    // recycle the attribute lookup
		    a.recycle();
	    }
		
		// width of the inset drawing
		this.insetWidth = (int)(4.0f * density);
		
		// set up drawing mechanisms
	    this.paint = new Paint();
	    this.paint.setStyle(Paint.Style.FILL);
	    this.paint.setColor(this.penColor);
	    this.paint.setAntiAlias(true);
	    this.paint.setDither(true);
	}
	
	public int getInsetWidth()
	{
		return insetWidth;
	}

	public int getPenColor()
	{
		return penColor;
	}

	public boolean getSelected()
	{
		return selected;
	}
	
	public int getSelectedColor()
	{
		return selectedColor;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
        Rect drawingRect = new Rect();

        // handy resources
        this.getDrawingRect(drawingRect);
        RectF iconRectangle = new RectF(drawingRect);
        RectF drawRectangle = new RectF(drawingRect);
        drawRectangle.inset(this.insetWidth, this.insetWidth);
        
        // if this is selected
        BlurMaskFilter blurMaskFilter;
        // One paint is shared by every shape, so each draw sets both its colour and its mask
        // filter first.
        if(this.selected)
        {
        	// set the pen and clear masking
        	this.paint.setColor(this.selectedColor);
        	this.paint.setMaskFilter(null);
		    
            // draw a rectangle in the selected color
            canvas.drawRoundRect(iconRectangle, 6, 6, this.paint);
        }
        else
        {
		    // draw blur masking
        	blurMaskFilter =
		    	new BlurMaskFilter(this.insetWidth / 2, Blur.OUTER);
        	this.paint.setColor(Color.WHITE);
        	this.paint.setMaskFilter(blurMaskFilter);
		    
            // draw a rectangle in the white
            canvas.drawRoundRect(drawRectangle, 6, 6, this.paint);
        }

        // draw a thin dark color
        blurMaskFilter = new BlurMaskFilter(1.0f * density, Blur.OUTER);
        this.paint.setColor(0xCC505050);
        this.paint.setMaskFilter(blurMaskFilter);
	    
        // draw the blurred border
        canvas.drawRoundRect(drawRectangle, 6, 6, this.paint);

        // draw in the pen color
        this.paint.setColor(this.penColor);
        this.paint.setMaskFilter(null);
        
        // fill the inset rectangle
        canvas.drawRoundRect(drawRectangle, 6, 6, this.paint);
	}

	public void setInsetWidth(int insetWidth)
	{
		this.insetWidth = insetWidth;
	}

	public void setPenColor(int penColor)
	{
		if(this.penColor != penColor)
		{
			this.penColor = penColor;
			this.paint.setColor(penColor);
			// The view redraws only when the colour actually changes.
			this.invalidate();
		}
	}		
	
	@Override
	public void setSelected(boolean selected)
	{
		if(this.selected != selected)
		{
			this.selected = selected;
			this.invalidate();
		}
	}

	public void setSelectedColor(int selectedColor)
	{
		this.selectedColor = selectedColor;
	}		
}
