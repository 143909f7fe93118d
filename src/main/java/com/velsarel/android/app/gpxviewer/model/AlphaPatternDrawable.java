/*
 * A checkerboard of white and light-grey squares, drawn behind colour swatches so that the
 * transparency of a colour can be seen. The square size is given in pixels.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The pattern has no state besides the square size and two fixed colours, so the same instance can
 * be redrawn at any bounds and the grid simply restarts at the new top-left corner.
 */
public class AlphaPatternDrawable extends Drawable
{
    private final int mRectangleSize;
    private final Paint mPaintWhite = new Paint();
    private final Paint mPaintGray = new Paint();

    public AlphaPatternDrawable(int rectangleSize)
    {
        // Clamped to at least 1 so each step of the loops in draw moves forward; a size of 0 or
        // less would never pass the bounds.
        mRectangleSize = Math.max(1, rectangleSize);
        mPaintWhite.setColor(0xFFFFFFFF);
        mPaintGray.setColor(0xFFCBCBCB);
    }

    @Override
    public void draw(Canvas canvas)
    {
        final Rect bounds = getBounds();

        // row and column count cells from the top-left corner of the bounds, so the cell at that
        // corner is always white whatever the bounds' offset on the canvas.
        for (int y = bounds.top, row = 0; y < bounds.bottom; y += mRectangleSize, row++)
        {
            for (int x = bounds.left, column = 0; x < bounds.right; x += mRectangleSize, column++)
            {
                // The last cell of a row or column is cut at the bounds: a width of 25 with size
                // 10 draws cells 10, 10 and 5 pixels wide. Neighbours differ in (row + column)
                // parity, so colours alternate both across and down.
                canvas.drawRect(x, y, Math.min(x + mRectangleSize, bounds.right), Math.min(y + mRectangleSize, bounds.bottom),
                        (row + column) % 2 == 0 ? mPaintWhite : mPaintGray);
            }
        }
    }

    @Override
    public void setAlpha(int alpha)
    {
        // Both paints take the same alpha so the whole pattern fades evenly rather than one colour
        // dropping out.
        mPaintWhite.setAlpha(alpha);
        mPaintGray.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter)
    {
        mPaintWhite.setColorFilter(colorFilter);
        mPaintGray.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity()
    {
        return PixelFormat.OPAQUE;
    }
}
