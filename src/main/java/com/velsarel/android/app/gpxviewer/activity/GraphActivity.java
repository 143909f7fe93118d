/*
 * Shows one track's data as a zoomable two-series line chart, with an optional preview chart that
 * frames part of the main chart. onCreate resolves the track and the two Y-axis indices from the
 * launching intent or from saved state, then calls showGraph. showGraph draws the main chart
 * through Graph.showGraph and builds the preview from a copy of the returned chart data. Menu
 * handlers change the axis indices or AppSettings flags, call showGraph again and save settings.
 * Two listeners keep the charts' viewports in step, using the views' Boolean tags as re-entry
 * guards, and X-axis changes reach MainActivity through AppState flags.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.enumeration.TrackGraphXAxis;
import com.velsarel.android.app.gpxviewer.enumeration.TrackType;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.Graph;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.util.ArrayList;

import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.listener.ViewportChangeListener;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;
import lecho.lib.hellocharts.view.PreviewLineChartView;

import lecho.lib.hellocharts.model.LineChartData;

/**
 * Everything here runs on the UI thread through lifecycle, menu and dialog callbacks, so the axis
 * fields and chart data need no locking.
 */
public class GraphActivity extends AppCompatActivity {

    /**
     * Bundle keys written by onSaveInstanceState and read back by onCreate when the activity is
     * recreated.
     */
    public static final String ARG_TRACK_INDEX = "ARG_TRACK_INDEX";
    public static final String ARG_FIRST_AXIS = "ARG_FIRST_AXIS";
    public static final String ARG_SECOND_AXIS = "ARG_SECOND_AXIS";
    public static final String ARG_ORIGINAL_X_AXIS = "ARG_ORIGINAL_X_AXIS";

    /**
     * Intent extras set by the launcher: EXTRA_TRACK_INDEX carries the string that
     * GlobalTracksFilesIndex.fromString parses, and EXTRA_GRAPH_TYPE holds one of the
     * VALUE_EXTRA_GRAPH_TYPE constants below.
     */
    public static final String EXTRA_TRACK_INDEX = "EXTRA_TRACK_INDEX";
    public static final String EXTRA_GRAPH_TYPE = "EXTRA_GRAPH_TYPE";

    /**
     * onCreate maps each type to a pair of Y-axis indices, e.g. 2 gives 4 and 5; a missing extra
     * counts as 0.
     */
    public static final int VALUE_EXTRA_GRAPH_TYPE_ELEVATION_SPEED = 0;
    public static final int VALUE_EXTRA_GRAPH_TYPE_ELEVATION_CHANGE_SPEED_CHANGE = 1;
    public static final int VALUE_EXTRA_GRAPH_TYPE_CADENCE_HEARTRATE = 2;
    public static final int VALUE_EXTRA_GRAPH_TYPE_POWER_TEMPERATURE = 3;

    private LinearLayout mLinearLayoutGraph = null;
    private Toolbar mToolbarActionbar = null;
    private LineChartView mGraph = null;
    private PreviewLineChartView mPreviewGraph = null;
    private TextView mTextViewGraphEmpty = null;
    private View mGraphDivider = null;
    /**
     * Chart data last returned by Graph.showGraph; showGraph reads its lines and axes to build
     * mPreviewData, a separate copy the preview changes without touching the main chart.
     */
    private LineChartData mData = null;
    private LineChartData mPreviewData = null;
    private TextView mTextViewLegendFirst = null;
    private TextView mTextViewLegendSecond = null;
    /**
     * Every use looks the track up again in AppState, so a track that is no longer there just
     * skips drawing and dialogs.
     */
    private GlobalTracksFilesIndex mCurrentTrack = null;
    /**
     * Series indices for the left and right Y axes, passed straight to Graph.showGraph; -1 is
     * stored for the right axis when speed is turned off in graph settings.
     */
    private int mFirstYAxis = 0;
    private int mSecondYAxis = 0;

    // Used to detect X axis changes that require regenerating graphs in the MainActivity
    private TrackGraphXAxis mOriginalTrackGraphXAxis;


    /**
     * Lets showYAxisSelectionDialog read and write either mFirstYAxis or mSecondYAxis, so the left
     * and right axis menu items share one dialog path.
     */
    private interface YAxisSelector {
        int getYAxis();
        void setYAxis(int yAxis);
    }

    @Override
    public void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Applies the app's chosen language to the new base context before any resources are
        // loaded from it.
        MainApplication.setLanguage(this, context);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the language when a configuration change is delivered to the running activity
        // instead of recreating it, so strings stay in the app's language.
        MainApplication.setLanguage(this, getBaseContext());
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView so the inflated layout picks up the theme's
        // attributes.
        setTheme(AppSettings.getInstance().getThemeId(AppTheme.APP_BASE));
        setContentView(R.layout.activity_graph);

        // Handle the back button press
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back only finishes; the MainActivity flags were already written to AppState when
                // an X axis was picked, so no result has to be returned.
                GraphActivity.this.finish();
            }
        });

        mToolbarActionbar = findViewById(R.id.toolbarActionbar);
        setSupportActionBar(mToolbarActionbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        Util.refreshAppCompatActivityLabel(this);

        mLinearLayoutGraph = findViewById(R.id.linearLayoutGraph);
        mGraph = findViewById(R.id.graph);
        mPreviewGraph = findViewById(R.id.previewGraph);
        mTextViewGraphEmpty = findViewById(R.id.textViewGraphEmpty);
        mGraphDivider = findViewById(R.id.graphDivider);

        // The main chart's tag, like the preview's, holds a Boolean that the viewport listeners
        // lower and raise around viewport changes they cause.
        mGraph.setTag(true);

        mTextViewLegendFirst = findViewById(R.id.textViewLegendFirst);
        mTextViewLegendSecond = findViewById(R.id.textViewLegendSecond);

        // Apply window insets on API 35 and newer
        if (mLinearLayoutGraph != null) {
            // Insets are applied only from API 35, where layouts are drawn edge to edge.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM)
                Util.setWindowInsets(mLinearLayoutGraph);
        }

        // On first launch the track and graph type come from the intent; on recreation the track
        // and the current axis choices come from the bundle, so axis changes made in the menu
        // survive rotation.
        if (savedInstanceState == null) {
            Intent intent = getIntent();

            mCurrentTrack = GlobalTracksFilesIndex.fromString(intent.getStringExtra(EXTRA_TRACK_INDEX));

            int graphType = intent.getIntExtra(EXTRA_GRAPH_TYPE, VALUE_EXTRA_GRAPH_TYPE_ELEVATION_SPEED);

            // Y axis data indices for the requested graph type
            if (graphType == VALUE_EXTRA_GRAPH_TYPE_ELEVATION_SPEED) {
                // For the elevation-speed type, series 0 goes on the left, and series 1 goes on
                // the right only when speed is enabled in graph settings.
                mFirstYAxis = 0;

                if (AppSettings.getInstance().mSpeedInGraph)
                    mSecondYAxis = 1;
                else
                    mSecondYAxis = -1;

            } else if (graphType == VALUE_EXTRA_GRAPH_TYPE_ELEVATION_CHANGE_SPEED_CHANGE) {
                // The change type uses series 2 and 3 with the same speed rule.
                mFirstYAxis = 2;

                if (AppSettings.getInstance().mSpeedInGraph)
                    mSecondYAxis = 3;
                else
                    mSecondYAxis = -1;

            } else if (graphType == VALUE_EXTRA_GRAPH_TYPE_CADENCE_HEARTRATE) {
                // Cadence/heart rate and power/temperature always fill both axes.
                mFirstYAxis = 4;
                mSecondYAxis = 5;

            } else if (graphType == VALUE_EXTRA_GRAPH_TYPE_POWER_TEMPERATURE) {
                // Only these four types set indices; any other value leaves both fields at their
                // initial 0.
                mFirstYAxis = 6;
                mSecondYAxis = 7;
            }

        } else {
            mCurrentTrack = GlobalTracksFilesIndex.fromString(savedInstanceState.getString(ARG_TRACK_INDEX));
            mFirstYAxis = savedInstanceState.getInt(ARG_FIRST_AXIS);
            mSecondYAxis = savedInstanceState.getInt(ARG_SECOND_AXIS);
        }

        // The title becomes the track's name only when the track is still found; otherwise the
        // label set by refreshAppCompatActivityLabel stays.
        if (getSupportActionBar() != null) {
            Track track = AppState.getInstance().getAllTracksFiles().getTrack(mCurrentTrack);

            if (track != null)
                getSupportActionBar().setTitle(track.mName);
        }

        // Must run after the track and axis indices are resolved above; the X axis snapshot taken
        // next is what updateMainActivityRegenerateGraphs later compares against.
        showGraph();

        // Remember the X axis to detect later changes that affect the MainActivity graphs
        mOriginalTrackGraphXAxis = AppSettings.getInstance().mTrackGraphXAxis;
        if (savedInstanceState != null && savedInstanceState.containsKey(ARG_ORIGINAL_X_AXIS))
            mOriginalTrackGraphXAxis = (TrackGraphXAxis) savedInstanceState.getSerializable(ARG_ORIGINAL_X_AXIS);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Check states are loaded from AppSettings; onOptionsItemSelected flips them and copies
        // the new state back into settings.
        getMenuInflater().inflate(R.menu.graph, menu);

        MenuItem menuItem = menu.findItem(R.id.menu_zoom_y_axis);
        if (menuItem != null)
            menuItem.setChecked(AppSettings.getInstance().mGraphZoomYAxis);

        menuItem = menu.findItem(R.id.menu_show_all_points);
        if (menuItem != null)
            menuItem.setChecked(AppSettings.getInstance().mGraphShowAllPoints);

        menuItem = menu.findItem(R.id.menu_show_preview_graph);
        if (menuItem != null)
            menuItem.setChecked(AppSettings.getInstance().mGraphShowPreviewGraph);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Looked up once per click and captured by the callbacks below; when null, the axis
        // dialogs do nothing and the no-time warning is skipped.
        final Track track = AppState.getInstance().getAllTracksFiles().getTrack(mCurrentTrack);
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The click on the back arrow in the actionbar
            finish();
            return true;

        } else if (id == R.id.menu_left_y_axis) {
            // The selector binds the dialog to mFirstYAxis: the dialog starts at the current
            // index, and its result is written back before the redraw.
            showYAxisSelectionDialog(track, new YAxisSelector() {
                @Override
                public int getYAxis() {
                    return mFirstYAxis;
                }

                @Override
                public void setYAxis(int yAxis) {
                    mFirstYAxis = yAxis;
                }
            }, R.string.graph_activity_menu_left_y_axis);
            return true;

        } else if (id == R.id.menu_right_y_axis) {
            showYAxisSelectionDialog(track, new YAxisSelector() {
                @Override
                public int getYAxis() {
                    return mSecondYAxis;
                }

                @Override
                public void setYAxis(int yAxis) {
                    mSecondYAxis = yAxis;
                }
            }, R.string.graph_activity_menu_right_y_axis);
            return true;

        } else if (item.getItemId() == R.id.menu_swap_y_axes) {
            // Plain three-step swap; a -1 right axis moves to the left axis too.
            int firstYIndexTmp = mFirstYAxis;
            mFirstYAxis = mSecondYAxis;
            mSecondYAxis = firstYIndexTmp;

            showGraph();
            return true;

        } else if (id == R.id.menu_x_axis) {
            // Order in the callback matters: the new axis is stored first so
            // updateMainActivityRegenerateGraphs can compare it with the snapshot, and the warning
            // only informs, so the graph is redrawn and settings saved either way.
            Dialog.showTrackGraphXAxisDialog(this, new SimpleCallbackParam<TrackGraphXAxis>() {
                @Override
                public void call(TrackGraphXAxis trackGraphXAxis) {
                    AppSettings.getInstance().mTrackGraphXAxis = trackGraphXAxis;

                    updateMainActivityRegenerateGraphs();

                    if (track != null) {
                        // Warns when a time-based X axis is chosen for a track without time data;
                        // the message names a route or a track according to the track type.
                        if (TrackGraphXAxis.isTime(AppSettings.getInstance().mTrackGraphXAxis) &&
                                !track.hasTimeData()) {
                            String message = String.format(
                                    getString(R.string.dialog_no_time_data),
                                    getString(
                                            track.mTrackType == TrackType.ROUTE ?
                                                    R.string.dialog_insert_route :
                                                    R.string.dialog_insert_track));

                            Dialog.showOkDialog(GraphActivity.this, message);
                        }
                    }

                    showGraph();

                    AppSettings.getInstance().saveSettings(null);
                }
            });

            return true;

        } else if (id == R.id.menu_zoom_y_axis) {
            // The menu item holds the toggle state; its new value is copied into AppSettings, and
            // both charts' zoom types follow it.
            item.setChecked(!item.isChecked());
            AppSettings.getInstance().mGraphZoomYAxis = item.isChecked();

            mGraph.setZoomType(AppSettings.getInstance().mGraphZoomYAxis ? ZoomType.HORIZONTAL_AND_VERTICAL : ZoomType.HORIZONTAL);
            mPreviewGraph.setZoomType(AppSettings.getInstance().mGraphZoomYAxis ? ZoomType.HORIZONTAL_AND_VERTICAL : ZoomType.HORIZONTAL);

            // Re-zooms around the center of the current viewport at the current zoom level, e.g.
            // left 10 and right 30 give a center x of 20, so the horizontal framing is kept while
            // the Y range goes back to normal.
            if (!AppSettings.getInstance().mGraphZoomYAxis) {
                // If Y not zoomable - scale it to the standard Viewport
                mGraph.setZoomLevelWithAnimation(
                        0.5f * (mGraph.getCurrentViewport().left + mGraph.getCurrentViewport().right),
                        0.5f * (mGraph.getCurrentViewport().top + mGraph.getCurrentViewport().bottom),
                        mGraph.getZoomLevel());
            }

            AppSettings.getInstance().saveSettings(null);
            return true;

        } else if (id == R.id.menu_show_all_points) {
            // This toggle and the preview toggle change what showGraph builds, so the charts are
            // redrawn before settings are saved.
            item.setChecked(!item.isChecked());
            AppSettings.getInstance().mGraphShowAllPoints = item.isChecked();

            showGraph();
            AppSettings.getInstance().saveSettings(null);
            return true;

        } else if (id == R.id.menu_show_preview_graph) {
            item.setChecked(!item.isChecked());
            AppSettings.getInstance().mGraphShowPreviewGraph = item.isChecked();

            showGraph();
            AppSettings.getInstance().saveSettings(null);
            return true;
        }

        // Items not handled above go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // App state is saved every time this screen leaves the foreground.
        AppState.getInstance().saveState();
    }

    @Override
    public void onResume() {
        super.onResume();

        Util.setWindowMode(this);
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // A null track is stored as a null string, which onCreate later passes to fromString.
        savedInstanceState.putString(ARG_TRACK_INDEX, mCurrentTrack != null ? mCurrentTrack.toString() : null);
        savedInstanceState.putInt(ARG_FIRST_AXIS, mFirstYAxis);
        savedInstanceState.putInt(ARG_SECOND_AXIS, mSecondYAxis);
        savedInstanceState.putSerializable(ARG_ORIGINAL_X_AXIS, mOriginalTrackGraphXAxis);
    }

    /**
     * Does nothing for a null track; the callback writes the chosen index through the selector and
     * redraws, so only the axis the selector is bound to changes.
     */
    private void showYAxisSelectionDialog(final Track track, final YAxisSelector axisSelector, int messageResourceId) {
        if (track != null) {
            Dialog.showGraphWithDataDialog(
                    GraphActivity.this, track,
                    messageResourceId,
                    axisSelector.getYAxis(),
                    false, true,
                    new SimpleCallbackParam<Integer>() {
                        @Override
                        public void call(Integer resultYAxis) {
                            axisSelector.setYAxis(resultYAxis);
                            showGraph();
                        }
                    });
        }
    }

    /**
     * Called after every change; each call replaces the chart data and the listeners rather than
     * adding to them.
     */
    public void showGraph() {
        // Show or hide the preview graph
        if (AppSettings.getInstance().mGraphShowPreviewGraph) {
            // The tag is set to true here, before the listeners below that cast and read it are
            // attached.
            mPreviewGraph.setTag(true);
            mPreviewGraph.setVisibility(View.VISIBLE);
            mGraphDivider.setVisibility(View.VISIBLE);

        } else {
            mPreviewGraph.setVisibility(View.GONE);
            mGraphDivider.setVisibility(View.GONE);
        }

        // With no track index or a track that is gone, the charts keep what they showed before;
        // only the preview's visibility has been updated.
        if (mCurrentTrack != null) {
            Track track = AppState.getInstance().getAllTracksFiles().getTrack(mCurrentTrack);

            if (track != null) {
                // Show the main graph
                Graph.GraphData graphData = Graph.showGraph(this, track, mGraph, mTextViewLegendFirst, mTextViewLegendSecond, mFirstYAxis, mSecondYAxis, false,-1);

                // An empty h list from Graph.showGraph swaps the main chart for the empty message.
                mData = graphData.mData;

                if (mData.getLines().size() == 0) {
                    mGraph.setVisibility(View.GONE);
                    mTextViewGraphEmpty.setVisibility(View.VISIBLE);
                } else {
                    mGraph.setVisibility(View.VISIBLE);
                    mTextViewGraphEmpty.setVisibility(View.GONE);
                }

                // Set the main graph zoom type to horizontal or horizontal and vertical
                mGraph.setZoomType(AppSettings.getInstance().mGraphZoomYAxis ? ZoomType.HORIZONTAL_AND_VERTICAL : ZoomType.HORIZONTAL);

                // Set the preview graph frame to the middle part of the main graph.
                // previewX/previewY determine how much of the maximum Viewport is cut off
                // from each side horizontally and vertically.
                Viewport maxViewport = mGraph.getMaximumViewport();

                // Example: a maximum viewport from 0 to 100 gives previewX 25, so the frame spans
                // 25 to 75, while previewY 0 keeps the full vertical range.
                float previewX = maxViewport.width() / 4;
                float previewY = 0;

                Viewport tempViewport = new Viewport(maxViewport);
                tempViewport.left += previewX;
                tempViewport.top -= previewY;
                tempViewport.right -= previewX;
                tempViewport.bottom += previewY;

                if (AppSettings.getInstance().mGraphShowPreviewGraph) {
                    // Moves of the main chart are mirrored onto the preview frame.
                    mGraph.setViewportChangeListener(new ViewportGraphListener());

                    // Copy the main graph data for the preview graph
                    LineChartData previewGraphData = new LineChartData(mData);

                    mPreviewData = previewGraphData;

                    if (graphData.mFirstData != null && graphData.mFirstData.hasData() && graphData.mSecondData != null && graphData.mSecondData.hasData()) {
                        mPreviewData.getLines().get(0).setColor(graphData.mFirstColorPreview);
                        mPreviewData.getLines().get(1).setColor(graphData.mSecondColorPreview);

                        mPreviewData.getAxisYLeft().setHasLines(true);
                        mPreviewData.getAxisYLeft().setTextColor(0);
                        mPreviewData.getAxisYLeft().setLineColor(0);
                        mPreviewData.getAxisYRight().setHasLines(true);
                        mPreviewData.getAxisYRight().setTextColor(0);
                        mPreviewData.getAxisYRight().setLineColor(0);
                        mPreviewData.getAxisXBottom().setHasLines(true);
                        mPreviewData.getAxisXBottom().setTextColor(0);
                        mPreviewData.getAxisXBottom().setLineColor(0);

                    } else if (graphData.mFirstData != null && graphData.mFirstData.hasData()) {
                        mPreviewData.getLines().get(0).setColor(graphData.mFirstColorPreview);

                        mPreviewData.getAxisYLeft().setHasLines(true);
                        mPreviewData.getAxisYLeft().setTextColor(0);
                        mPreviewData.getAxisYLeft().setLineColor(0);
                        mPreviewData.getAxisXBottom().setHasLines(true);
                        mPreviewData.getAxisXBottom().setTextColor(0);
                        mPreviewData.getAxisXBottom().setLineColor(0);

                    } else if (graphData.mSecondData != null && graphData.mSecondData.hasData()) {
                        mPreviewData.getLines().get(0).setColor(graphData.mSecondColorPreview);

                        mPreviewData.getAxisYRight().setHasLines(true);
                        mPreviewData.getAxisYRight().setTextColor(0);
                        mPreviewData.getAxisYRight().setLineColor(0);
                        mPreviewData.getAxisXBottom().setHasLines(true);
                        mPreviewData.getAxisXBottom().setTextColor(0);
                        mPreviewData.getAxisXBottom().setLineColor(0);
                    }

                    // The preview gets its new data before its listener and frame are set, so the
                    // frame below applies to this data.
                    mPreviewGraph.setLineChartData(mPreviewData);

                    mPreviewGraph.setViewportChangeListener(new ViewportPreviewGraphListener());

                    // The preview starts framed on the middle half computed from the main chart's
                    // maximum viewport.
                    mPreviewGraph.setCurrentViewport(tempViewport);
                    mPreviewGraph.setZoomType(AppSettings.getInstance().mGraphZoomYAxis ? ZoomType.HORIZONTAL_AND_VERTICAL : ZoomType.HORIZONTAL);
                }
            }
        }
    }

    /**
     * Return the results to the MainActivity.
     */
    public void updateMainActivityRegenerateGraphs() {
        // Compares against the snapshot from onCreate, e.g. switching to another axis and then
        // back to the original gives false.
        boolean optionsChanged = mOriginalTrackGraphXAxis != AppSettings.getInstance().mTrackGraphXAxis;

        // Tell the MainActivity via AppState whether its graphs need to be regenerated
        AppState.getInstance().mGraphActivity.mShowOptionsChanged = optionsChanged;
        // MainActivity regenerates its graphs only when it shows track graphs at all and the axis
        // really changed.
        AppState.getInstance().mMainActivity.mRegenerateGraphs = AppSettings.getInstance().mShowTrackGraph && optionsChanged;
    }

    /**
     * Mirrors main-chart viewport changes onto the preview. The preview's tag is lowered while its
     * viewport is set, so the preview's own listener, which checks that tag, ignores the change
     * instead of pushing it back to the main chart.
     */
    private class ViewportGraphListener implements ViewportChangeListener {

        @Override
        public void onViewportChanged(Viewport newViewport) {
            if ((Boolean) mPreviewGraph.getTag()) {
                mPreviewGraph.setTag(false);
                mPreviewGraph.setCurrentViewport(newViewport);
                mPreviewGraph.setTag(true);
            }
        }
    }
    
    /**
     * Pushes a frame moved on the preview onto the main chart while the preview's tag is true. The
     * main chart's listener then sets the same viewport on the preview with that tag lowered,
     * which ends the exchange after one echo.
     */
    private class ViewportPreviewGraphListener implements ViewportChangeListener {

        @Override
        public void onViewportChanged(Viewport newViewport) {
            if ((Boolean) mPreviewGraph.getTag()) {
                mGraph.setTag(false);
                mGraph.setCurrentViewport(newViewport);
                mGraph.setTag(true);
            }
        }
    }
}
