/*
 * Draws one string centered in the view as outlined text: each frame it paints the string first as
 * a stroke in the stroke color, then again filled in the text color, so the fill covers the
 * stroke's inner half and leaves a border. Values come from XML attributes or the setters, and
 * every setter calls invalidate so the next onDraw uses them; one shared Paint is reconfigured on
 * each draw.
 */
package com.velsarel.android.app.gpxviewer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.velsarel.android.app.gpxviewer.R;

/**
 * Custom view rendering text with outline stroke
 */
public class StrokeTextView
        extends View {

    private int mStrokeColor;
    private int mStrokeSize;
    private String mText;
    private int mTextColor;
    private int mTextSize;
    private String mTextStyle;
    private String mTextAlign;

    private Paint mPaint;

    public StrokeTextView(Context context) {
        super(context);

        init();
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Dimensions are read in pixels and truncated to int; the defaults 20 and 2 are used as
        // pixel values when an attribute is absent.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.StrokeTextView, 0, 0);
        setText(ta.getString(R.styleable.StrokeTextView_android_text));
        setTextColor(ta.getColor(R.styleable.StrokeTextView_android_textColor, context.getColor(android.R.color.black)));
        setTextSize((int) ta.getDimension(R.styleable.StrokeTextView_android_textSize, 20));
        setTextStyle(ta.getString(R.styleable.StrokeTextView_textStyle));
        setTextAlign(ta.getString(R.styleable.StrokeTextView_textAlign));
        setStrokeSize((int) ta.getDimension(R.styleable.StrokeTextView_strokeSize, 2));
        setStrokeColor(ta.getColor(R.styleable.StrokeTextView_strokeColor, context.getColor(android.R.color.white)));
        // Returns the TypedArray for reuse, so it must not be read after this line.
        ta.recycle();

        // init reads mTextSize into the Paint, so it runs after the attributes are applied.
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(mTextSize);
    }

    public int getSrokeColor() {
        return mStrokeColor;
    }

    public int getSrokeSize() {
        return mStrokeSize;
    }

    public String getText() {
        return mText;
    }

    public String getTextAlign() {
        return mTextAlign;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public int getTextSize() {
        return mTextSize;
    }

    public String getTextStyle() {
        return mTextStyle;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mText == null) {
            return;
        }

        float textSizeCorrection = 0.0f;

        // Stroke aligning
        Paint.Align activeTextAlign = Paint.Align.LEFT;
        // Only "right" and "center" are recognized, case-insensitively; null, empty or any other
        // value leaves LEFT, which starts the text at the view's middle.
        if (mTextAlign != null && !mTextAlign.isEmpty()) {
            if (mTextAlign.equalsIgnoreCase("right")) {
                activeTextAlign = Paint.Align.RIGHT;
                // The x anchor stays at the view's center for every alignment; with size 20 this
                // shifts it 8 px further right.
                textSizeCorrection = mTextSize / 2.5f;    // Stupid correction to make text align more rightish
            }
            else if (mTextAlign.equalsIgnoreCase("center")) {
                activeTextAlign = Paint.Align.CENTER;
            }
        }

        // Text style
        int activeTextStyle = Typeface.NORMAL;
        // A missing or unrecognized style falls back to NORMAL.
        if (mTextStyle != null && !mTextStyle.isEmpty()) {
            if (mTextStyle.equalsIgnoreCase("bold")) {
                activeTextStyle = Typeface.BOLD;
            }
            else if (mTextStyle.equalsIgnoreCase("bold_italic")) {
                activeTextStyle = Typeface.BOLD_ITALIC;
            }
            else if (mTextStyle.equalsIgnoreCase("italic")) {
                activeTextStyle = Typeface.ITALIC;
            }
        }

        mPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, activeTextStyle));
        mPaint.setTextSize(mTextSize);
        mPaint.setTextAlign(activeTextAlign);

        // Stroke
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mStrokeSize);
        mPaint.setColor(mStrokeColor);

        // Baseline sits size/2.5 below the vertical center, e.g. height 40 and size 20 give y = 20
        // + 8 = 28, roughly centering the glyphs.
        canvas.drawText(mText, (getWidth() / 2.0f) + textSizeCorrection, (getHeight() / 2.0f) + (mTextSize / 2.5f), mPaint);

        // Text
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mTextColor);

        // Drawn after the stroke so the fill lies on top of it.
        canvas.drawText(mText, (getWidth() / 2.0f) + textSizeCorrection, (getHeight() / 2.0f) + (mTextSize / 2.5f), mPaint);
    }

    public void setStrokeColor(int color) {
        mStrokeColor = color;
        invalidate();
    }

    public void setStrokeSize(int size) {
        mStrokeSize = size;
        invalidate();
    }

    public void setText(String text) {
        mText = text;
        invalidate();
    }

    public void setTextAlign(String align) {
        mTextAlign = align;
        invalidate();
    }

    public void setTextColor(int color) {
        mTextColor = color;
        invalidate();
    }

    public void setTextSize(int size) {
        mTextSize = size;
        invalidate();
    }

    public void setTextStyle(String style) {
        mTextStyle = style;
        invalidate();
    }
}
