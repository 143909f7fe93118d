/*
 * Wraps the map view in a FrameLayout that sees every touch before the map does. A finger down
 * turns off the activity's external camera updates, and a finger up, cancel or outside turns them
 * back on. Each event is also fed to a ScaleGestureDetector, whose listener calls the registered
 * OnScaleListener on every scale step. getView is overridden to return the inner map view, not the
 * wrapper.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;
import com.velsarel.android.app.gpxviewer.activity.MainActivity;
import com.velsarel.android.app.gpxviewer.callback.OnScaleListener;

//--------------------------------------------------------------------------------------------------
// Creates fragment for custom map
//
//--------------------------------------------------------------------------------------------------
public class CustomMapFragment extends SupportMapFragment
{
	private ScaleGestureDetector mScaleGestureDetector = null;
	private TouchableWrapper mTouchView = null;
	private View mMapView = null;

	private OnScaleListener mOnScaleListener = null;

	private class CustomOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		private long lastCall = 0;

		/**
		 * Called for every scale step, not once per gesture; returning true consumes the step.
		 */
		@Override
		public boolean onScale(ScaleGestureDetector scaleGestureDetector)
		{
			// Call external scale listener
			if (getOnScaleListener(CustomMapFragment.this) != null)
				getOnScaleListener(CustomMapFragment.this).onScale();

			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector)
		{
			// Returning true lets the detector keep reporting the gesture; returning false would
			// end it here.
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector scaleGestureDetector)
		{
		}
	}

	private class TouchableWrapper extends FrameLayout
	{
		MainActivity mActivity = null;

		public TouchableWrapper(Activity activity)
		{
			super(activity);

			if (activity instanceof MainActivity)
				mActivity = (MainActivity) activity;
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent event)
		{
			// Disable map auto move when there are user events
			if (mActivity != null)
			{
				// Only these exact action values match; pointer down or up events from extra
				// fingers do not change the flag.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					mActivity.setCanUpdateCameraExt(false);
				else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE)
					mActivity.setCanUpdateCameraExt(true);
			}

			// Any exception from the detector is ignored, so the event still reaches the map
			// below.
			try
			{
				// Call scale gesture detector for every touch event
				getScaleGestureDetector(CustomMapFragment.this).onTouchEvent(event);
			}
			catch (Exception ex)
			{
			}

			// Passing the event on keeps the map's own gestures working.
			return super.dispatchTouchEvent(event);
		}
	}

	/**
	 * Returns the inner map view, not the wrapper returned from onCreateView.
	 */
	@Override
	public View getView()
	{
		return mMapView;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Create Google map view
		mMapView = super.onCreateView(inflater, container, savedInstanceState);

		// Create scale gesture detector
		mScaleGestureDetector = new ScaleGestureDetector(getActivity(), new CustomMapFragment.CustomOnScaleGestureListener());

		// Create custom view container
		mTouchView = new TouchableWrapper(getActivity());
		// The wrapper becomes the map view's parent and is returned as the fragment's root.
		mTouchView.addView(mMapView);

		return mTouchView;
	}

	public static ScaleGestureDetector getScaleGestureDetector(CustomMapFragment customMapFragment)
	{
		return customMapFragment.mScaleGestureDetector;
	}

	public void setOnScaleListener(OnScaleListener onScaleListener)
	{
		mOnScaleListener = onScaleListener;
	}

	public static OnScaleListener getOnScaleListener(CustomMapFragment customMapFragment)
	{
		return customMapFragment.mOnScaleListener;
	}
}
