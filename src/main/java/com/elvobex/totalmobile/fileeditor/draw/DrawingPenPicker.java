/*
 * Finds the colour and width buttons in a pen-picker view and wires their clicks. It keeps one
 * selection per group and reports taps to an optional listener. selectColor and selectWidth set
 * the selection from code, with no callback.
 */
package com.elvobex.totalmobile.fileeditor.draw;

import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;

import com.elvobex.model.Drawing;
import com.elvobex.totalmobile.R;

import java.util.ArrayList;
import java.util.List;

public class DrawingPenPicker
{
    private PenSelectionListener listener;

    public static interface PenSelectionListener
    {
        void onColorChanged(int col);
        void onWidthChanged(int width);
    }

    private List<DrawingColorButton> colorButtons;
    private List<DrawingWidthButton> widthButtons;
	
    /**
     * Returns the default line width when there are no width buttons. Otherwise i is a position in
     * widthButtons, which holds only width buttons, not every child view.
     */
    public int getPenWidth2(int i)
    {
        if (widthButtons == null || widthButtons.size() == 0)
        {
            return Drawing.Line.DEFAULT_WIDTH;
        }
	
        DrawingWidthButton b = widthButtons.get(i);
        return b.getPenWidth();
    }
	
    public DrawingPenPicker(PenSelectionListener listener, View view)
    {
        this.listener = listener;
        initButtons(view);
    }

    /**
     * The index is raised before the comparison, so the first button is 0. The first match wins,
     * and -1 means none matched or the buttons were never set up.
     */
    public int findWidthIndex(int penWidth)
    {
        if (widthButtons == null)
            return -1;
		
        int index = -1;
        for (DrawingWidthButton b: widthButtons)
        {
            index++;
            if (b.getPenWidth() == penWidth)
                return index;
        }
        return -1;
    }
	
    protected void initButtons(View view)
    {
        colorButtons = new ArrayList<DrawingColorButton>();
        // Colour buttons are searched one level down, inside row groups under R.id.colors. A
        // button placed directly under colors is not picked up.
        ViewGroup vg = (ViewGroup) view.findViewById(R.id.colors);
        for (int i = 0; i < vg.getChildCount(); i++)
        {
            if (vg.getChildAt(i) instanceof ViewGroup)
            {
                ViewGroup row = (ViewGroup) vg.getChildAt(i);
                for (int j = 0; j < row.getChildCount(); j++)
                {
                    View child = row.getChildAt(j);
                    if (child instanceof DrawingColorButton)
                    {
                        child.setOnClickListener(new View.OnClickListener()
                        {
                            public void onClick(View view)
                            {
                                DrawingPenPicker.this.onColorSelected((DrawingColorButton)view);
                            }
                        });
                        colorButtons.add((DrawingColorButton)child);
                    }
                }
            }
        }
		
        widthButtons = new ArrayList<DrawingWidthButton>();
        ViewGroup vgw = (ViewGroup) view.findViewById(R.id.widths);
        for (int i = 0; i < vgw.getChildCount(); i++)
        {
            View child = vgw.getChildAt(i);
            if (child instanceof DrawingWidthButton)
            {
                DrawingWidthButton bw = (DrawingWidthButton)child;
                // The label uses the child position plus one, not the list position. If child 0 is
                // not a width button, the first button is labelled "2".
                bw.setLabel(Integer.toString(i + 1));
                child.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        DrawingPenPicker.this.onWidthSelected((DrawingWidthButton)view);
                    }
                });
                widthButtons.add((DrawingWidthButton)child);
            }
        }
    }

    public void onColorSelected(DrawingColorButton col)
    {
        // All buttons are cleared first and then the tapped one is selected, so only it stays
        // selected before the listener is told.
        col.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		
        for (DrawingColorButton b: colorButtons)
        {
            b.setSelected(false);
        }
        col.setSelected(true);

        if (listener != null)
            listener.onColorChanged(col.getPenColor());
    }
	
    public void onWidthSelected(DrawingWidthButton width)
    {
        width.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		
        for (DrawingWidthButton b: widthButtons)
        {
            b.setSelected(false);
        }
        width.setSelected(true);
	
        if (listener != null)
            listener.onWidthChanged(width.getPenWidth());
    }

    /**
     * Sets the selection with no haptic feedback and no listener call. Every button whose colour
     * matches is selected. If none matches, for example a colour not in the palette, the first
     * button is selected.
     */
    public void selectColor(int color)
    {
        if (colorButtons == null || colorButtons.size() == 0)
            return;
	
        boolean foundColor = false;
        for (DrawingColorButton b: colorButtons)
        {
            b.setSelected(false);
            if (b.getPenColor() == color)
            {
                b.setSelected(true);
                foundColor = true;
            }
        }
        if (!foundColor)
        {
            // default to the first
            colorButtons.get(0).setSelected(true);
        }

    }

    /**
     * Same rules as selectColor, applied to widths, with the first width button as the fallback.
     */
    public void selectWidth(int width)
    {
        if (widthButtons == null || widthButtons.size() == 0)
            return;

        boolean found = false;
        for (DrawingWidthButton w: widthButtons)
        {
            w.setSelected(false);
            if (w.getPenWidth() == width)
            {
                w.setSelected(true);
                found = true;
            }
        }
        if (!found)
        {
            // default to first
            widthButtons.get(0).setSelected(true);
        }
    }
}
