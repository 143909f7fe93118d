package com.velsarel.android.app.gpxviewer.callback;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;

/**
 * UI button touch listener for handling touch events and showing touch feedback.
 */
public class UiButtonTouchListener implements View.OnTouchListener
{
    // Touch color to show on touch events.
    public int mTouchColor = 0;

    // Last time this button was pressed down.
    public long mClickedTime = 0;

    /**
     * Constructor with a default touch color.
     */
    public UiButtonTouchListener()
    {
        mTouchColor = AppSettings.getInstance().getColor(R.attr.ui_button_touch_background);
    }

    /**
     * Constructor where a touch color is set.
     *
     * @param touchColor The color to use on touch events.
     */
    public UiButtonTouchListener(int touchColor)
    {
        mTouchColor = touchColor;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            v.setBackgroundColor(mTouchColor);

            mClickedTime = System.currentTimeMillis();
        }
        else if (event.getAction() == MotionEvent.ACTION_UP)
        {
            v.setBackgroundColor(Color.TRANSPARENT);

            // This prevents accidental clicks when user performed a long click as otherwise
            // when the user finger lifts from the button, a click would occur.
            if (mClickedTime > 0)
            {
                v.performClick();
                mClickedTime = 0;
            }
        }
        else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE)
        {
            v.setBackgroundColor(Color.TRANSPARENT);

            mClickedTime = 0;
        }

        if (mClickedTime > 0 && System.currentTimeMillis() - mClickedTime > ViewConfiguration.getLongPressTimeout())
        {
            v.setBackgroundColor(Color.TRANSPARENT);

            v.performLongClick();
            mClickedTime = 0;
        }

        return true;
    }
}
