/*
 * A small colour picker: a preview swatch (over a checkerboard, so transparency shows), an optional
 * hex field (#AARRGGBB, or #RRGGBB while the alpha slider is hidden) and sliders for hue (0-360),
 * saturation (0-100), value (0-100) and, optionally, alpha (0-255). OK hands the chosen colour to
 * the OnColorChangedListener; Cancel closes the dialog without calling it.
 */
package com.velsarel.android.app.gpxviewer.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.velsarel.android.app.gpxviewer.model.AlphaPatternDrawable;

/**
 * The dialog is its own listener for all four sliders and the hex field. Every change funnels
 * through setColor, which keeps mColor, the slider positions, the hex text and the swatch in step.
 */
public class ColorPickerDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener, TextWatcher
{
    public interface OnColorChangedListener
    {
        void onColorChanged(int color);
    }

    /**
     * Null means OK just closes the dialog.
     */
    private OnColorChangedListener mListener = null;
    private final ColorDrawable mPreview;
    private final EditText mHex;
    private final SeekBar mHue;
    private final SeekBar mSaturation;
    private final SeekBar mValue;
    private final SeekBar mAlpha;
    /**
     * Value returned by getColor and handed to the listener on OK; it keeps its alpha even while
     * the alpha slider is hidden.
     */
    private int mColor;
    // Set while the views are being filled from code, so their listeners do not feed back.
    private boolean mUpdating = false;

    public ColorPickerDialog(Context context, int initialColor)
    {
        super(context);

        // 16 dp in pixels; it also sets the swatch height (three times as much) and the value
        // given to the pattern (a third of it).
        final int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, 0);

        final View preview = new View(context);
        mPreview = new ColorDrawable(initialColor);
        // The layer order puts the pattern under the colour, so a translucent colour lets the
        // pattern show through.
        preview.setBackground(new LayerDrawable(new Drawable[] {new AlphaPatternDrawable(padding / 3), mPreview}));
        layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, padding * 3));

        mHex = new EditText(context);
        mHex.setSingleLine(true);
        // The hex field and alpha slider start hidden; setHexValueEnabled and
        // setAlphaSliderVisible reveal them.
        mHex.setVisibility(View.GONE);
        layout.addView(mHex);

        mHue = addSeekBar(layout, 360);
        mSaturation = addSeekBar(layout, 100);
        mValue = addSeekBar(layout, 100);
        // mAlpha still holds the colour's alpha while hidden, so moving the other sliders keeps
        // the initial alpha, e.g. 0x80 stays 0x80.
        mAlpha = addSeekBar(layout, 255);
        mAlpha.setVisibility(View.GONE);

        setView(layout);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (mListener != null)
                {
                    mListener.onColorChanged(mColor);
                }
            }
        });
        // With a null listener, Cancel only dismisses and mListener is never called.
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);

        // The watcher is attached before the first setColor, so the initial text reaches
        // afterTextChanged, where mUpdating makes it skip.
        mHex.addTextChangedListener(this);
        setColor(initialColor, true);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener)
    {
        mListener = listener;
    }

    public void setAlphaSliderVisible(boolean visible)
    {
        mAlpha.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Re-runs setColor so the hex text switches between 8 and 6 digits.
        setColor(mColor, true);
    }

    public void setHexValueEnabled(boolean enabled)
    {
        mHex.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public int getColor()
    {
        return mColor;
    }

    private SeekBar addSeekBar(LinearLayout layout, int max)
    {
        final SeekBar seekBar = new SeekBar(getContext());
        seekBar.setMax(max);
        seekBar.setOnSeekBarChangeListener(this);
        layout.addView(seekBar);
        return seekBar;
    }

    private void setColor(int color, boolean updateHex)
    {
        // The conversion gives hue 0-360 and saturation and value 0-1, which are scaled to the
        // 0-100 sliders; e.g. 0xFFFF0000 gives 0, 100, 100.
        final float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);

        // setProgress and setText fire onProgressChanged and afterTextChanged; the flag makes both
        // skip, so no feedback loop forms.
        mUpdating = true;
        mColor = color;
        mHue.setProgress(Math.round(hsv[0]));
        mSaturation.setProgress(Math.round(hsv[1] * 100));
        mValue.setProgress(Math.round(hsv[2] * 100));
        mAlpha.setProgress(Color.alpha(color));
        if (updateHex)
        {
            // With alpha hidden only RGB is shown; e.g. 0x80FF0000 shows as #FF0000, while with
            // alpha visible it shows as #80FF0000.
            mHex.setText(mAlpha.getVisibility() == View.VISIBLE ? String.format("#%08X", color) : String.format("#%06X", color & 0xFFFFFF));
        }
        mPreview.setColor(color);
        mUpdating = false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        if (!mUpdating)
        {
            final int hue = mHue.getProgress();
            final int saturation = mSaturation.getProgress();
            final int value = mValue.getProgress();
            // Alpha is taken from mAlpha's progress whether or not that slider is visible.
            setColor(Color.HSVToColor(mAlpha.getProgress(), new float[] {hue, saturation / 100f, value / 100f}), true);
            // The colour round trip can lose slider positions: at value 0 the colour is black and
            // converts back to hue 0 and saturation 0. The user's three positions are therefore
            // put back under the flag.
            mUpdating = true;
            mHue.setProgress(hue);
            mSaturation.setProgress(saturation);
            mValue.setProgress(value);
            mUpdating = false;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        if (!mUpdating)
        {
            try
            {
                // updateHex is false so the text being typed is not rewritten; a six-digit entry
                // gets alpha 255 from parseColor.
                setColor(Color.parseColor(s.toString().trim()), false);
            }
            catch (IllegalArgumentException e)
            {
                // not a complete colour yet
            }
        }
    }
}
