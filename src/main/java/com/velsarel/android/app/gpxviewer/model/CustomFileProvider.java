/*
 * Intercepts content queries so that a caller naming columns gets an answer built in memory
 * instead of FileProvider's own.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import androidx.core.content.FileProvider;

import java.util.ArrayList;

/**
 * File provider that answers queries with a projection by returning a single
 * row holding the last path segment of the requested uri.
 */
public class CustomFileProvider extends FileProvider
{
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        Cursor cursor;

        // With no columns requested there is nothing to fill, so FileProvider's default answer is
        // used.
        if (projection == null || projection.length < 1)
        {
            cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
        else
        {
            MatrixCursor matrixCursor = new MatrixCursor(projection, 1);
            cursor = matrixCursor;

            ArrayList<Object> columns = new ArrayList<>();

            String lastPathSegment = uri.getLastPathSegment();
            columns.add(lastPathSegment);
            // Pads the row to the projection's width: for projection {a, b, c} and a uri ending in
            // track.gpx, the row is {track.gpx, null, null}.
            while (columns.size() < projection.length)
            {
                columns.add(null);
            }

            matrixCursor.addRow(columns);
        }

        return cursor;
    }
}
