/*
 * Holds one GPX track or route: its descriptive text, a list of points, a list of segment
 * integers, summary statistics and cached chart byte streams, and answers queries about them.
 * Statistic fields start at sentinels (0, Float.MAX_VALUE or -Float.MAX_VALUE), and hasData
 * compares against those sentinels, so a group that was never filled reads as absent; hasDataBits
 * packs those answers into one int. loadFromCache restores the fields from a DataInputStream in a
 * fixed order and then calls computeTrackSouthwestNortheast. The null-argument bound getters and
 * isInside read mSouthwest and mNortheast, while the four NeedsReload methods compare the global
 * AppSettings with the settings recorded for each cached chart.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.view.ContextThemeWrapper;

import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.TrackCustomColorType;
import com.velsarel.android.app.gpxviewer.enumeration.TrackGraphXAxis;
import com.velsarel.android.app.gpxviewer.enumeration.TrackType;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.MapMarker;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.wrapper.MarkerOptionsWrapper;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Track extends TrackBase implements TracksFileElement
{
    /**
     * Stored and restored by ordinal in loadFromCache, so the order of TrackType constants must
     * stay fixed once caches exist.
     */
    public TrackType mTrackType = TrackType.TRACK;
    
    public String mName = "";
    public String mDesc = "";
    public String mCmt = "";
    public String mSrc = "";
    public ArrayList<String> mLinks = null;
    public String mNumber = "";
    public String mType = "";
    
    public float mLength = 0;
    
    public float mElevationGain = 0;
    public float mElevationLoss = 0;
    /**
     * Min fields start at Float.MAX_VALUE and max fields at -Float.MAX_VALUE so that hasData can
     * tell an unfilled group from real values.
     */
    public float mElevationMin = Float.MAX_VALUE;
    public float mElevationMax = -Float.MAX_VALUE;
    public float mElevationDifference = 0;

    public float mLengthElevationFlat = 0;
    public float mLengthElevationGain = 0;
    public float mLengthElevationLoss = 0;
    
    public float mSpeedAvg = 0;
    public float mSpeedMovementAvg = 0;
    public float mSpeedMin = Float.MAX_VALUE;
    /**
     * Speed, cadence, heart rate and power maxima start at 0, and hasData treats a maximum of
     * exactly 0 as no data, so a track whose values are all zero reports none.
     */
    public float mSpeedMax = 0;
    
    public float mElevationChangeMin = Float.MAX_VALUE;
    public float mElevationChangeMax = -Float.MAX_VALUE;
    
    public float mSpeedChangeMin = Float.MAX_VALUE;
    public float mSpeedChangeMax = -Float.MAX_VALUE;
    
    public float mCadenceAvg = 0;
    public float mCadenceMin = Float.MAX_VALUE;
    public float mCadenceMax = 0;
    
    public float mHeartRateAvg = 0;
    public float mHeartRateMin = Float.MAX_VALUE;
    public float mHeartRateMax = 0;
    
    public float mPowerAvg = 0;
    public float mPowerMin = Float.MAX_VALUE;
    public float mPowerMax = 0;
    
    public float mTemperatureAvg = 0;
    public float mTemperatureMin = Float.MAX_VALUE;
    public float mTemperatureMax = -Float.MAX_VALUE;
    
    public float mDuration = 0;
    public float mDurationMovement = 0;

    public long mStartTimeMillis = 0;
    
    public TrackCustomColorType mCustomColor = TrackCustomColorType.NONE;
    public int mColor = 0;
    
    /**
     * Not created in this class; loadFromCache appends to it, so it must already be non-null
     * before loading.
     */
    public ArrayList<TrackPoint> mTrackPoints = null;

    public ArrayList<Integer> mSegments = null;
    
    public LatLng mSouthwest = null;
    public LatLng mNortheast = null;
    
    /**
     * Cached chart data, one stream per chart pair; null means the chart was never generated and
     * forces the matching NeedsReload method to return true.
     */
    public ByteArrayOutputStream mGraphElevationSpeed = null;
    public ByteArrayOutputStream mGraphElevationChangeSpeedChange = null;
    public ByteArrayOutputStream mGraphCadenceHeartrate = null;
    public ByteArrayOutputStream mGraphPowerTemperature = null;

    public boolean mVisible = true;

    /**
     * The private fields below record the settings each chart was built with; the initial -1 never
     * equals an enum ordinal and "" differs from any set language, so the first check after
     * creation asks for a rebuild.
     */
    private int mDistanceUnitsElevationSpeed = -1;
    private int mDistanceUnitsElevationChangeSpeedChange = -1;
    private int mDistanceUnitsCadenceHeartrate = -1;
    private int mDistanceUnitsPowerTemperature = -1;

    private String mLanguageElevationSpeed = "";
    private String mLanguageElevationChangeSpeedChange = "";
    private String mLanguageCadenceHeartrate = "";
    private String mLanguagePowerTemperature = "";

    private int mElevationUnits = -1;
    private int mSpeedUnits = -1;
    private int mElevationChangeUnits = -1;
    private int mTemperatureUnits = -1;
    
    private boolean mGraphElevationSpeedWithSpeed = false;
    private boolean mGraphElevationChangeSpeedChangeWithSpeed = false;
    
    private TrackGraphXAxis mGraphElevationSpeedXAxis;
    private TrackGraphXAxis mGraphElevationChangeSpeedChangeXAxis;
    private TrackGraphXAxis mGraphCadenceHeartrateXAxis;
    private TrackGraphXAxis mGraphPowerTemperatureXAxis;

    
    public String getTrackTypeString(ContextThemeWrapper contextWrapper)
    {
        // Any TrackType other than TRACK or ROUTE yields an empty string rather than a label.
        if (mTrackType == TrackType.TRACK)
            return contextWrapper.getString(R.string.other_track_type_name);
        else if (mTrackType == TrackType.ROUTE)
            return contextWrapper.getString(R.string.other_route_type_name);
        else
            return "";
    }

    
    /**
     * Get a marker options that can be added to Google Maps to mark the starting point of this track
     */
    public MarkerOptionsWrapper getStartMarkerOptions(ContextThemeWrapper contextWrapper)
    {
        MarkerOptionsWrapper markerOptions = new MarkerOptionsWrapper();

        markerOptions.setPosition(getStartLatLng());
        
        // Markers are drawn at 0.8 alpha when the transparent-markers setting is on, otherwise
        // fully opaque.
        markerOptions.setAlpha(AppSettings.getInstance().mTransparentMarkers ? 0.8f : 1.0f);
        
        // The track name is appended after a colon only when it is non-empty, for example "Start:
        // Morning ride".
        String title = contextWrapper.getString(R.string.other_track_route_start) + (mName.equals("") ? "" : (": " + mName));
        markerOptions.setTitle(title);
        
        String snippet = "";

        // The start time is preferred in the snippet; the description is used only when no point
        // carries a time.
        String time = getStartTime(contextWrapper);
        if (!time.equals(""))
        {
            // Snippet lines are joined with "<br/>" so the snippet is built as HTML-style text.
            snippet += time + "<br/>";
        }
        else
        {
            if (!mDesc.equals("") && !mDesc.equals(""))
                snippet += mDesc + "<br/>";
        }

        // The start marker always reads zero distance; the unit label is obtained by passing the
        // track length to getCurrentDistanceUnitsShort.
        snippet += "0 " + Unit.getInstance().getCurrentDistanceUnitsShort(mLength);

        markerOptions.setSnippet(snippet);
        
        markerOptions.setZIndex(3);
        
        markerOptions.setVisible(AppSettings.getInstance().mShowMarkers);
        
        // Z index 3 sets the stacking order of this marker relative to other map objects with
        // different z indices.
        markerOptions.setIcon(MapMarker.getDefaultMarkerBitmap());

        return markerOptions;
    }


    /**
     * Get the formatted time of the starting track point
     */
    public String getStartTime(ContextThemeWrapper contextWrapper)
    {
        TrackPoint trackPoint;
        
        // Returns an empty string when no point has a recorded time, which getStartMarkerOptions
        // checks for.
        if ((trackPoint = getStartTimePoint()) == null)
            return "";

        return Unit.formatTime(contextWrapper, trackPoint.mTime, trackPoint.mLatLng, true, true, true);
    }


    /**
     * Get the track point that has its record time set, starting at the given starting index
     */
    public TrackPoint getStartTimePoint(int startTimePointIdx)
    {
        TrackPoint trackPoint;
        
        // getStartTimePointIdx returns -1 when nothing is found, which the first test turns into a
        // null result.
        if ((startTimePointIdx = getStartTimePointIdx(startTimePointIdx)) < 0 || startTimePointIdx >= mTrackPoints.size())
            return null;

        trackPoint = mTrackPoints.get(startTimePointIdx); 
    
        return trackPoint;
    }
    
    
    /**
     * Get the index of the track point that has its record time set, starting at the given starting index,
     * or -1 if there is none
     */
    public int getStartTimePointIdx(int startTimePointIdx)
    {
        // Find the starting point with a valid record time
        if (mTrackPoints != null && mTrackPoints.size() > 0)
        {
            // The search starts at the given index, so it must be non-negative; ArrayList.get
            // rejects a negative index.
            for (int i = startTimePointIdx; i < mTrackPoints.size(); i++)
            {
                TrackPoint trackPoint = mTrackPoints.get(i);

                // If the track point has record time set, return this point
                if (trackPoint.mTime != 0)
                    return i;
            }
        }
        
        // Also returned when the point list is null or empty.
        return -1;
    }


    /**
     * Extend the given northeast bound by the points of this track; without a bound, return the stored one
     */
    public LatLng getTrackNortheast(LatLng northeast)
    {
        // With null, the stored mNortheast is returned unchanged and may itself be null before
        // bounds are computed.
        if (northeast == null)
            return mNortheast;

        // Latitude and longitude are raised independently; starting from (0,0) with points (5,-3)
        // and (2,7) the result is (5,7), a corner that matches no single point.
        for (int i = 0; i < mTrackPoints.size(); i++)
        {
            TrackPoint trackPoint = mTrackPoints.get(i);

            if (trackPoint.mLatLng.latitude > northeast.latitude)
                northeast = new LatLng(trackPoint.mLatLng.latitude, northeast.longitude);

            if (trackPoint.mLatLng.longitude > northeast.longitude)
                northeast = new LatLng(northeast.latitude, trackPoint.mLatLng.longitude);
        }

        return northeast;
    }


    /**
     * Extend the given southwest bound by the points of this track; without a bound, return the stored one
     */
    public LatLng getTrackSouthwest(LatLng southwest)
    {
        // With null, the stored mSouthwest is returned unchanged and may itself be null before
        // bounds are computed.
        if (southwest == null)
            return mSouthwest;

        // Mirrors getTrackNortheast, lowering each coordinate separately; a non-null bound
        // requires mTrackPoints to be non-null.
        for (int i = 0; i < mTrackPoints.size(); i++)
        {
            TrackPoint trackPoint = mTrackPoints.get(i);

            if (trackPoint.mLatLng.latitude < southwest.latitude)
                southwest = new LatLng(trackPoint.mLatLng.latitude, southwest.longitude);

            if (trackPoint.mLatLng.longitude < southwest.longitude)
                southwest = new LatLng(southwest.latitude, trackPoint.mLatLng.longitude);
        }

        return southwest;
    }


    /**
     * Return the tracks file containing this track
     */
    public TracksFile getTracksFile()
    {
        // Looks up the owning file through the global app state; the result can be null, which
        // isTrackbookTrack checks for.
        return AppState.getInstance().getAllTracksFiles().getTracksFileForTrack(this);
    }


    /**
     * Get the step N so that every Nth point is used, keeping about 1000 points at most
     */
    public int getUseEveryNthPoint()
    {
        // Integer division: 999 points give 0, raised to 1 below; 2500 points give 2, so 1250
        // points are used, and the count only roughly nears 1000.
        int useEveryNth = mTrackPoints.size() / 1000;
        
        if (useEveryNth < 1)
            useEveryNth = 1;

        return useEveryNth; 
    }


    /**
     * Return whether the chart for cadence and heart rate has to be generated/re-generated,
     * which is needed if it doesn't exist or the distance unit, language or x axis differs
     */
    public boolean graphCadenceHeartrateNeedsReload()
    {
        // Distance units matter only when the x axis is distance or the track has no time data;
        // the recorded x axis is compared only when time data exists, since without it the axis
        // choice has no effect.
        return mGraphCadenceHeartrate == null
               || ((AppSettings.getInstance().mTrackGraphXAxis == TrackGraphXAxis.DISTANCE || !hasTimeData())
                   && mDistanceUnitsCadenceHeartrate != AppSettings.getInstance().mDistanceUnits.ordinal())
               || !AppSettings.getInstance().mLanguage.equals(mLanguageCadenceHeartrate)
               || (hasTimeData() && mGraphCadenceHeartrateXAxis != AppSettings.getInstance().mTrackGraphXAxis);
    }


    /**
     * Return whether the chart for elevation change and speed change has to be generated/re-generated,
     * which is needed if it doesn't exist or the distance/elevation change unit, language or x axis differs
     */
    public boolean graphElevationChangeSpeedChangeNeedsReload()
    {
        // Data types: 2 = elevation change, 3 = speed change
        if (mGraphElevationChangeSpeedChange != null && !hasData(2) && hasData(3)
            && !AppSettings.getInstance().mSpeedInGraph)
            return false;
        else
            return mGraphElevationChangeSpeedChange == null
                   || ((AppSettings.getInstance().mTrackGraphXAxis == TrackGraphXAxis.DISTANCE || !hasTimeData())
                       && mDistanceUnitsElevationChangeSpeedChange != AppSettings.getInstance().mDistanceUnits.ordinal())
                   || !AppSettings.getInstance().mLanguage.equals(mLanguageElevationChangeSpeedChange)
                   || (hasTimeData() && mGraphElevationChangeSpeedChangeXAxis != AppSettings.getInstance().mTrackGraphXAxis)
                   || (hasData(2) && mElevationChangeUnits != AppSettings.getInstance().mElevationChangeUnits.ordinal())
                   || (hasData(3)
                       && mGraphElevationChangeSpeedChangeWithSpeed != AppSettings.getInstance().mSpeedInGraph);
    }


    /**
     * Return whether the chart for elevation and speed has to be generated/re-generated,
     * which is needed if it doesn't exist or the distance/elevation/speed unit, language or x axis differs
     */
    public boolean graphElevationSpeedNeedsReload()
    {
        // Data types: 0 = elevation, 1 = speed
        if (mGraphElevationSpeed != null && !hasData(0) && hasData(1)
                && !AppSettings.getInstance().mSpeedInGraph)
            return false;
        else
            return mGraphElevationSpeed == null
                   || ((AppSettings.getInstance().mTrackGraphXAxis == TrackGraphXAxis.DISTANCE || !hasTimeData())
                       && mDistanceUnitsElevationSpeed != AppSettings.getInstance().mDistanceUnits.ordinal())
                   || !AppSettings.getInstance().mLanguage.equals(mLanguageElevationSpeed)
                   || (hasTimeData() && mGraphElevationSpeedXAxis != AppSettings.getInstance().mTrackGraphXAxis)
                   || (hasData(0) && mElevationUnits != AppSettings.getInstance().mElevationUnits.ordinal())
                   || (hasData(1) && mSpeedUnits != AppSettings.getInstance().mSpeedUnits.ordinal()
                       && AppSettings.getInstance().mSpeedInGraph)
                   || (hasData(1) && mGraphElevationSpeedWithSpeed != AppSettings.getInstance().mSpeedInGraph);
    }


    /**
     * Return whether the chart for power and temperature has to be generated/re-generated,
     * which is needed if it doesn't exist or the distance/temperature unit, language or x axis differs
     */
    public boolean graphPowerTemperatureNeedsReload()
    {
        // Data type 7 = temperature
        return mGraphPowerTemperature == null
               || ((AppSettings.getInstance().mTrackGraphXAxis == TrackGraphXAxis.DISTANCE || !hasTimeData())
                   && mDistanceUnitsPowerTemperature != AppSettings.getInstance().mDistanceUnits.ordinal())
               || !AppSettings.getInstance().mLanguage.equals(mLanguagePowerTemperature)
               || (hasTimeData() && mGraphPowerTemperatureXAxis != AppSettings.getInstance().mTrackGraphXAxis)
               || (hasData(7) && mTemperatureUnits != AppSettings
                   .getInstance().mTemperatureUnits.ordinal());
    }


    /**
     * Return whether the track has the data type provided
     */
    public boolean hasData(int dataType)
    {
        // Range groups need both min and max moved off their sentinels; max-only groups need a
        // nonzero maximum; any index outside 0 to 7 returns false.
        switch (dataType)
        {
            case 0: // elevation
                return mElevationMin != Float.MAX_VALUE && mElevationMax != -Float.MAX_VALUE;
            case 1: // speed
                return mSpeedMax != 0f;
            case 2: // elevation change
                return mElevationChangeMin != Float.MAX_VALUE && mElevationChangeMax != -Float.MAX_VALUE;
            case 3: // speed change
                return mSpeedChangeMin != Float.MAX_VALUE && mSpeedChangeMax != -Float.MAX_VALUE;
            case 4: // cadence
                return mCadenceMax != 0f;
            case 5: // heart rate
                return mHeartRateMax != 0f;
            case 6: // power
                return mPowerMax != 0f;
            case 7: // temperature
                return mTemperatureMin != Float.MAX_VALUE && mTemperatureMax != -Float.MAX_VALUE;
        }

        return false;
    }
    
    
    /**
     * Return the track data bits indicating for which data there are data in the track
     */
    public int hasDataBits()
    {
        // Bit i is set for data type i, so a track with elevation, speed and time gives 1 | 2 |
        // 256 = 259.
        int dataBits = 0;
        
        // Bits 0 to 7 follow the data type numbers used by hasData.
        for (int i = 0; i < 8; i++)
        {
            if (hasData(i))
                dataBits = dataBits | (1 << i);
        }

        // Set bit 8 indicating time
        if (hasTimeData())
            dataBits = dataBits | 256;
        
        return dataBits;
    }
    
    
    /**
     * Return whether the track has any data related to time, including the duration
     */
    public boolean hasTimeData()
    {
        // Time data is detected only from a nonzero total duration, not from individual point
        // times.
        return mDuration != 0;
    }
    
    
    /**
     * Return whether the provided LatLng is within the bounds of this track, +-0.01 degrees
     */
    public boolean isInside(LatLng latLng)
    {
        // Uses the stored bounds, so mSouthwest and mNortheast must already be set or a
        // NullPointerException follows.
        LatLng southwest = getTrackSouthwest(null);
        LatLng northeast = getTrackNortheast(null);

        // Each side is padded by 0.01 degrees, so a southwest of (10,20) becomes (9.99,19.99)
        // before the test.
        return Util.isInside(latLng, new LatLng(southwest.latitude - 0.01d, southwest.longitude - 0.01d), new LatLng(northeast.latitude + 0.01d, northeast.longitude + 0.01d));
    }
    
    
    /**
     * Return if this is a Trackbook-integrated track
     */
    public boolean isTrackbookTrack()
    {
        TracksFile tracksFile = getTracksFile();
        
        return tracksFile != null && tracksFile.isTrackbookTracksFile(); 
    }


    @Override
    public void loadFromCache(DataInputStream inputStream, final int cacheVersionCode) throws IOException
    {
        // Fields are read in a fixed order that must match the stream layout exactly; any change
        // to the order desynchronizes every later read.
        mTrackType = TrackType.values()[inputStream.readInt()];

        mName = inputStream.readUTF();
        mCmt = inputStream.readUTF();
        mDesc = inputStream.readUTF();
        mSrc = inputStream.readUTF();
        mNumber = inputStream.readUTF();
        mType = inputStream.readUTF();

        // A count precedes the links; mLinks must be non-null before loading.
        int linksCount = inputStream.readInt();
        for (int i = 0; i < linksCount; i++)
            mLinks.add(inputStream.readUTF());

        mLength = inputStream.readFloat();

        // Each optional statistic group is preceded by a boolean; when it is false the group keeps
        // its default sentinels, so hasData reports that data as absent.
        if (inputStream.readBoolean())
        {
            mElevationGain = inputStream.readFloat();
            mElevationLoss = inputStream.readFloat();
            mElevationMin = inputStream.readFloat();
            mElevationMax = inputStream.readFloat();
            mElevationDifference = inputStream.readFloat();

            mLengthElevationFlat = inputStream.readFloat();
            mLengthElevationGain = inputStream.readFloat();
            mLengthElevationLoss = inputStream.readFloat();
        }

        if (inputStream.readBoolean())
        {
            mSpeedAvg = inputStream.readFloat();
            mSpeedMovementAvg = inputStream.readFloat();
            mSpeedMin = inputStream.readFloat();
            mSpeedMax = inputStream.readFloat();
        }

        if (inputStream.readBoolean())
        {
            mElevationChangeMin = inputStream.readFloat();
            mElevationChangeMax = inputStream.readFloat();
        }

        if (inputStream.readBoolean())
        {
            mSpeedChangeMin = inputStream.readFloat();
            mSpeedChangeMax = inputStream.readFloat();
        }

        if (inputStream.readBoolean())
        {
            mCadenceAvg = inputStream.readFloat();
            mCadenceMin = inputStream.readFloat();
            mCadenceMax = inputStream.readFloat();
        }

        if (inputStream.readBoolean())
        {
            mHeartRateAvg = inputStream.readFloat();
            mHeartRateMin = inputStream.readFloat();
            mHeartRateMax = inputStream.readFloat();
        }

        if (inputStream.readBoolean())
        {
            mPowerAvg = inputStream.readFloat();
            mPowerMin = inputStream.readFloat();
            mPowerMax = inputStream.readFloat();
        }

        if (inputStream.readBoolean())
        {
            mTemperatureAvg = inputStream.readFloat();
            mTemperatureMin = inputStream.readFloat();
            mTemperatureMax = inputStream.readFloat();
        }

        // The duration group also carries the start time, so a track without time data keeps
        // mStartTimeMillis at 0.
        if (inputStream.readBoolean())
        {
            mDuration = inputStream.readFloat();
            mDurationMovement = inputStream.readFloat();
            mStartTimeMillis = inputStream.readLong();
        }

        // Enum restored by ordinal like mTrackType; mColor is present in the stream only when a
        // custom color is set.
        mCustomColor = TrackCustomColorType.values()[inputStream.readInt()];
        
        if (mCustomColor != TrackCustomColorType.NONE)
            mColor = inputStream.readInt();
            
        int trackPointsCount = inputStream.readInt();
        for (int i = 0; i < trackPointsCount; i++)
        {
            TrackPoint trackPoint = new TrackPoint();

            // The cache version code is passed through so each point can read its own stored form.
            trackPoint.loadFromCache(inputStream, cacheVersionCode);

            // Points are appended, so loading into a track that already has points keeps the old
            // ones ahead of the cached ones.
            mTrackPoints.add(trackPoint);
        }

        int segmentsCount = inputStream.readInt();
        for (int i = 0; i < segmentsCount; i++)
            mSegments.add(inputStream.readInt());

        // Called only after all points and segments are read, before the final visibility flag.
        computeTrackSouthwestNortheast();

        mVisible = inputStream.readBoolean();
    }
}
