/*
 * Written for the build (the class was missing from the first commit): the speedometer behind the
 * speed text on the main screen (activity_main: gaugeViewSpeed). It draws a 270-degree arc from 0 to
 * the end value, a tick at every divider step, the part of the arc up to the current value in the
 * accent colour and a needle pointing at the value. The value text itself is the StrokeTextView
 * laid over it. Only the members MainActivity calls are here.
 */
package com.velsarel.android.app.gpxviewer.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Speedometer drawn as an arc gauge with a needle.
 */
public class GaugeView extends View {

    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    private double mValue = 0.0;
    private int mEndValue = 100;
    private int mDividerStep = 10;
    /** Share of the arc drawn, 0..1 (animated by animateSweepAngle). */
    private float mSweepFraction = 1f;

    private ValueAnimator mValueAnimator;

    private final Paint mPaintArc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintValue = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintDivider = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintNeedle = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public GaugeView(Context context) {
        this(context, null);
    }

    public GaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mPaintArc.setStyle(Paint.Style.STROKE);
        mPaintArc.setColor(Color.argb(160, 255, 255, 255));
        mPaintValue.setStyle(Paint.Style.STROKE);
        mPaintValue.setColor(Color.rgb(0x21, 0x96, 0xF3));
        mPaintDivider.setStyle(Paint.Style.STROKE);
        mPaintDivider.setColor(Color.DKGRAY);
        mPaintNeedle.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintNeedle.setColor(Color.RED);
        mPaintNeedle.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Set the shown value (in the current speed units).
     *
     * @param value   the value
     * @param animate move the needle smoothly from the current value
     */
    public void setValue(double value, boolean animate) {
        if (mValueAnimator != null) {
            mValueAnimator.cancel();
            mValueAnimator = null;
        }

        if (animate) {
            mValueAnimator = ValueAnimator.ofFloat((float) mValue, (float) value);
            mValueAnimator.setDuration(300);
            mValueAnimator.addUpdateListener(animation -> {
                mValue = (Float) animation.getAnimatedValue();
                invalidate();
            });
            mValueAnimator.start();
        } else {
            mValue = value;
            invalidate();
        }
    }

    public double getValue() {
        return mValue;
    }

    /**
     * Set the value at the end of the arc.
     */
    public void setEndValue(int endValue) {
        mEndValue = Math.max(1, endValue);
        invalidate();
    }

    public int getEndValue() {
        return mEndValue;
    }

    /**
     * Set the value step between two ticks.
     */
    public void setDividerStep(int dividerStep) {
        mDividerStep = Math.max(1, dividerStep);
        invalidate();
    }

    /**
     * Draw the arc growing from its start to its full length.
     */
    public void animateSweepAngle() {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(500);
        animator.addUpdateListener(animation -> {
            mSweepFraction = (Float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }

        float stroke = size / 16f;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float radius = size / 2f - stroke;
        mRect.set(cx - radius, cy - radius, cx + radius, cy + radius);

        float sweep = SWEEP_ANGLE * mSweepFraction;
        mPaintArc.setStrokeWidth(stroke);
        canvas.drawArc(mRect, START_ANGLE, sweep, false, mPaintArc);

        float fraction = (float) Math.max(0.0, Math.min(1.0, mValue / mEndValue));
        mPaintValue.setStrokeWidth(stroke);
        canvas.drawArc(mRect, START_ANGLE, Math.min(sweep, SWEEP_ANGLE * fraction), false, mPaintValue);

        mPaintDivider.setStrokeWidth(stroke / 4f);
        for (int v = 0; v <= mEndValue; v += mDividerStep) {
            double angle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * v / mEndValue);
            if (SWEEP_ANGLE * v / mEndValue > sweep) {
                break;
            }
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            canvas.drawLine(cx + (radius - stroke / 2f) * cos, cy + (radius - stroke / 2f) * sin,
                    cx + (radius + stroke / 2f) * cos, cy + (radius + stroke / 2f) * sin, mPaintDivider);
        }

        double needle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * fraction * mSweepFraction);
        mPaintNeedle.setStrokeWidth(stroke / 3f);
        canvas.drawLine(cx, cy, cx + (radius - stroke) * (float) Math.cos(needle),
                cy + (radius - stroke) * (float) Math.sin(needle), mPaintNeedle);
        canvas.drawCircle(cx, cy, stroke / 2f, mPaintNeedle);
    }
}
