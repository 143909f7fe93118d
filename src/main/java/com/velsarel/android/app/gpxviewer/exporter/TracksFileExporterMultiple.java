/*
 * Picks a format-specific exporter for a track export and prepares the target path before handing
 * over. exportTracksFile sends GPX and GPZ to the GPX writer and KML and KMZ to the KML writer,
 * and appends a missing extension through addExtension. When it writes straight to disk, it first
 * makes sure the parent folder exists and can be written. The chosen TracksFileExporterSingle does
 * the actual writing, including zip packaging for GPZ and KMZ.
 */
package com.velsarel.android.app.gpxviewer.exporter;

import android.view.ContextThemeWrapper;

import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.enumeration.ExportTracksFileType;
import com.velsarel.android.app.gpxviewer.enumeration.ExporterResult;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.util.FileSystem;

import java.io.File;
import java.io.OutputStream;
import java.util.HashSet;

import androidx.documentfile.provider.DocumentFile;

public class TracksFileExporterMultiple 
{
	private ContextThemeWrapper mContextThemeWrapper;
    
    public TracksFileExporterMultiple(ContextThemeWrapper contextThemeWrapper)
    {
        mContextThemeWrapper = contextThemeWrapper;
    }
    
    /**
     * Appends the chosen format's extension unless the name already has it, ignoring case. For
     * example, "trip" with KML gives "trip.kml", "Trip.GPX" with GPX stays as it is, and
     * "trip.gpx" with KMZ becomes "trip.gpx.kmz". Any other type returns the name unchanged.
     */
    public static String addExtension(String fileName, ExportTracksFileType exportTracksFileType)
    {
        String fileExt = FileSystem.getFileExtension(fileName);
        
        if (exportTracksFileType == ExportTracksFileType.GPX && !fileExt.equalsIgnoreCase(".gpx"))
        {
            return fileName + ".gpx";
        }
        else if (exportTracksFileType == ExportTracksFileType.GPZ && !fileExt.equalsIgnoreCase(".gpz"))
        {
            return fileName + ".gpz";
        }
        else if (exportTracksFileType == ExportTracksFileType.KML && !fileExt.equalsIgnoreCase(".kml"))
        {
            return fileName + ".kml";
        }
        else if (exportTracksFileType == ExportTracksFileType.KMZ && !fileExt.equalsIgnoreCase(".kmz"))
        {
            return fileName + ".kmz";
        }
        
        return fileName;
    }
	
	public ExporterResult exportTracksFile(TracksFile tracksFile, String fileName, DocumentFile task, OutputStream outputStream, ExportTracksFileType exportTracksFileType, 
	        HashSet<Integer> exportTrackIds, HashSet<Integer> exportWayPointIds, boolean canDestroy)
	{
	    TracksFileExporterSingle tracksFileExporterSingle = null;
	    
	    if (exportTracksFileType == ExportTracksFileType.GPX || exportTracksFileType == ExportTracksFileType.GPZ)
	    {
	        tracksFileExporterSingle = new TracksFileExporterSingleGPX(mContextThemeWrapper);
	    }
	    else if (exportTracksFileType == ExportTracksFileType.KML || exportTracksFileType == ExportTracksFileType.KMZ)
	    {
	        tracksFileExporterSingle = new TracksFileExporterSingleKML(mContextThemeWrapper);
	    }
	    
	    if (tracksFileExporterSingle != null)
	    {
	        File file = new File(addExtension(fileName, exportTracksFileType));
	        
	        // Create directory if doesn't exist
    		if (task == null || outputStream == null)
    		{
    			// The folder check is skipped only when both a task and a caller stream are given.
    			// In that case the path serves only for naming, zip contents, cleanup and refresh.
    			File directory = file.getParentFile();
    			
    			if (!directory.exists())
    			{
    			    FileSystem.mkDirs(MainApplication.getAppContext(), directory);
    			}
    			
    			// Can write to folder?
    			if (!directory.canWrite())
    			{
    				// A missing folder that mkDirs could not create also ends here, because
    				// canWrite is false for a path that does not exist.
    				return ExporterResult.FAILED_CANNOT_WRITE;
    			}
    		}
    		
	        // GPZ and KMZ are the zipped variants of GPX and KML, so they request compressed
	        // output.
	        return tracksFileExporterSingle.exportTracksFile(tracksFile, file, task, outputStream,
	                exportTracksFileType == ExportTracksFileType.GPZ ||
                    exportTracksFileType == ExportTracksFileType.KMZ, exportTrackIds, exportWayPointIds, canDestroy);
	    }
	    
	    // Reached for any type outside the four handled formats.
	    return ExporterResult.FAILED_NOT_SUPPORTED_EXPORT_FILE_TYPE;
	}
}
