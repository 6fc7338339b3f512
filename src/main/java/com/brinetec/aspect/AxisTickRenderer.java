package com.brinetec.aspect;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

class AxisTickRenderer
{
    private int originX,originY;
    private final LabelFormatter formatter;
    private Side side;
    private String text;
    private int[] ticks;
    private float minSpacing;
    private int startTick;
    private int endTick;
    private float scale;
    private float offset;

    public interface LabelFormatter {
        String format(int value);
    }

    enum Side
    {
        TOP,
        RIGHT,
        BOTTOM,
        LEFT
    }

    //Helper class to draw tick marks and labels on a plot
    //Picks the first tick step from the list that leaves enough room for the labels
    AxisTickRenderer( int originX, int originY, //origin in canvas
                      Side side, String text, //side on which labels are written; sample text used to measure label size
                      int[] ticks,
                      int startTick, int endTick, // value at the start of the axis // value at the end of the axis
                      float minSpacing, //minimum tick spacing as a multiple of the label size
                      float scale, float offset, //scale and offset from axis values to pixels
                      LabelFormatter formatter)
    {
        this.originX = originX ;
        this.originY = originY ;
        this.side = side;
        this.text = text;
        this.ticks = ticks;
        this.startTick = startTick;
        this.endTick = endTick;
        this.minSpacing = minSpacing;
        this.scale = scale;
        this.offset = offset;
        this.formatter=formatter;
    }

    private void drawLabel(Canvas canvas, int tick, int textSize, Paint paint)
    {
        // Both sizes follow the text size: at 20 px, labels sit 28 px off the axis and notches are
        // 6 px long.
        float pad = 1.4f * textSize; //padding for the text
        float length = 0.3f * textSize; //length for tick notches as perpendicular lines

        //Set text for label
        String caption= formatter.format(tick);

        // Left and right axes are mirrored so values grow upwards: with startTick 0, endTick 100,
        // scale 2 and offset 10, value 0 lands at 210 and 100 at 10.
        int index=tick ;
        if (side == Side.TOP || side == Side.BOTTOM)
            index = tick;
        else
            index = endTick + startTick - tick;

        float pixelPoint = offset + scale * (index - startTick);//location along the axis to draw the label and tick

        //Place the label beside the tick, using its bounds and padding
        Rect area = new Rect();
        // The bounds centre the label on the tick along the axis and keep it pad away from the
        // axis.
        paint.getTextBounds(caption, 0, caption.length(), area);
        float x; //x position to draw the label
        float y; //y position to draw the label

        int w = area.width();
        int h = area.height();
        if (side == Side.TOP)
        {
            x = originX + pixelPoint - w * 0.5f;
            y = originY - pad - h; //move up 1x self
        }
        else
        if (side == Side.RIGHT)
        {
            x = originX + pad;
            y = originY + pixelPoint + h * 0.5f;
        }
        else
        if (side == Side.BOTTOM)
        {
            x = originX + pixelPoint - w * 0.5f;
            y = originY + pad;
        }
        else
        if (side == Side.LEFT)
        {
            x = originX - w - pad;
            y = originY + pixelPoint + h * 0.5f;
        }
        else
            return;

        canvas.drawText(caption,x,y,paint);

        //Draw the tick notch
        float mx,my; //destination
        float sx,sy; //source point
        if (side == Side.TOP)
        {
            sx = originX + pixelPoint;
            sy = originY;

            mx = originX + pixelPoint;
            my = originY - length;
        }
        else
        if (side == Side.RIGHT)
        {
            sx = originX;
            sy = originY + pixelPoint;

            mx = originX + length;
            my = originY + pixelPoint;
        }
        else
        if (side == Side.BOTTOM)
        {
            sx = originX + pixelPoint;
            sy = originY;

            mx = originX + pixelPoint;
            my = originY + length;
        }
        else
        if (side == Side.LEFT)
        {
            sx = originX;
            sy = originY + pixelPoint;

            mx = originX - length;
            my = originY + pixelPoint;
        }
        else
            return;

        canvas.drawLine(sx,sy,mx,my,paint);
    }

    public void draw(Canvas canvas, int textSize)
    {
        //Setup canvas for drawing
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(Color.WHITE);

        Rect area =new Rect();
        paint.getTextBounds(text, 0, text.length(), area);

        // Width limits spacing on horizontal axes, height on vertical ones.
        int reference = 0; //reference dimension for the side
        if (side == Side.TOP || side == Side.BOTTOM)
            reference = area.width();
        else
            reference = area.height();

        //Pick the first tick step wide enough for a label; the list ends with a non-positive value
        int tickSpacing = 0;
        // The loop has no bound check, so the terminator is required. With scale 0.5 px per unit,
        // a 40 px label and minSpacing 1.5, 60 px are needed, so from 10, 50, 100, 200, 0 the step
        // is 200.
        for (int iTick = 0; ticks[iTick] > 0; ++iTick)
        {
            if (Math.abs(scale * ticks[iTick]) >= minSpacing * reference)
            {
                tickSpacing = ticks[iTick];
                break;
            }
        }

        // Both axis ends are always labelled, even when no step fits.
        drawLabel(canvas, startTick, textSize, paint);
        drawLabel(canvas, endTick,   textSize, paint);

        if (tickSpacing > 0)
        {
            // Steps count from startTick; ticks within 1.2 label sizes of endTick are left out so
            // they don't overlap its label.
            int firstTick = startTick + tickSpacing;
            int lastTick  = endTick;

            //Draw ticks that do not fall too close to the axis end
            for (int tick = firstTick; tick < lastTick; tick += tickSpacing)
                if(Math.abs(scale * (endTick - tick)) >= (1.2 * reference))
                    drawLabel(canvas, tick, textSize, paint);
        }
    }
}
