/*
 * Shared base that writes a track file in one format, either plain or wrapped in a zip archive.
 * exportTracksFile opens or wraps the destination stream. For zipped output it adds accompanying
 * files and then one entry for the main document. It then hands the stream to the subclass's
 * abstract exportTracksFile, which writes through write, writeLine and writeXMLHeader. The stream
 * is always closed afterwards, a failure may remove the partial file and target document, and a
 * successful file is refreshed.
 */
package com.velsarel.android.app.gpxviewer.exporter;

import android.view.ContextThemeWrapper;

import com.velsarel.android.app.gpxviewer.enumeration.ExporterResult;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.util.FileSystem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import androidx.documentfile.provider.DocumentFile;

public abstract class TracksFileExporterSingle 
{
    /**
     * XML declaration written as the first line of a document; it declares UTF-8.
     */
    private static final String TAG_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    
    /**
     * String.format pattern that subclasses use to wrap text in a CDATA section.
     */
    protected static final String CDATA_WRAPPER = "<![CDATA[%s]]>";
    protected static final String NEWLINE = "\n";
	
	protected ContextThemeWrapper mContextThemeWrapper;
    
    public TracksFileExporterSingle(ContextThemeWrapper contextThemeWrapper)
    {
        mContextThemeWrapper = contextThemeWrapper;
    }
    
    /**
     * Returns null when the plain file cannot be opened, and the caller reports that as an export
     * error.
     */
    private OutputStream getOutputStream(File file, boolean useCompressedFileFormat)
    {
        OutputStream outputStream;
        
        if (useCompressedFileFormat)
        {
            outputStream = FileSystem.getZipOutputStream(file, null);
        }
        else
        {
            try
            {
                outputStream = new FileOutputStream(file.getAbsolutePath());
            }
            catch (Exception e)
            {
                outputStream = null;
            }
        }
        
        return outputStream;
    }
    
    /**
     * The export closes whichever stream is returned here, including a caller stream that is
     * passed through unchanged.
     */
    private OutputStream getOutputStream(OutputStream outputStream, boolean useCompressedFileFormat)
    {
        if (useCompressedFileFormat)
        {
            outputStream = FileSystem.getZipOutputStream(outputStream, null);
        }
        
        return outputStream;
    }
    
    public ExporterResult exportTracksFile(TracksFile tracksFile, File file, DocumentFile task, OutputStream outputStream, boolean useCompressedFileFormat, 
            HashSet<Integer> exportTrackIds, HashSet<Integer> exportWayPointIds, boolean canDestroy)
    {
        OutputStream fileOutputStream;
        
        if (outputStream == null)
        {
            fileOutputStream = getOutputStream(file, useCompressedFileFormat);
        }
        else
        {
            fileOutputStream = getOutputStream(outputStream, useCompressedFileFormat);
        }
        
        if (fileOutputStream != null)
        {
            ExporterResult exporterResult;
            
            try
            {
                ZipOutputStream zipOutputStream = null;
                
                if (useCompressedFileFormat)
                {
                    // With compression on, both getOutputStream variants supply the zip stream,
                    // and this cast lets entries be added to it.
                    zipOutputStream = (ZipOutputStream)fileOutputStream;
                }
                
                if (zipOutputStream != null)
                {
                    // Add accompanying files to the archive before the main entry
                    FileSystem.addFilesToZipOutputStream(zipOutputStream, tracksFile, file, true);
                    
                    // The main document gets its own entry, named from the file path, so the
                    // subclass writes directly into it.
                    zipOutputStream.putNextEntry(new ZipEntry(FileSystem.getEntryNameForCompressedFile(file.getAbsolutePath())));
                }

                exporterResult = exportTracksFile(fileOutputStream, tracksFile, exportTrackIds, exportWayPointIds);
                
                if (zipOutputStream != null)
                {
                    zipOutputStream.closeEntry();
                    // Closing here writes the archive directory, so a failure counts as an error.
                    zipOutputStream.close();
                }
            }
            catch (Exception e)
            {
                // Only when canDestroy is set is the half-written file deleted and an existing
                // target document deleted; the error result is returned either way.
                if (canDestroy)
                {
                	if (file.exists())
                	{
                		file.delete();
                	}
                	
                	if (task != null && task.exists())
                	{
                    	task.delete();
                	}
                }
                
                return ExporterResult.FAILED_ERROR_WHILE_EXPORTING;
            }
            finally
            {
                try
                {
                    // Runs on success and on failure. Close errors are swallowed so they cannot
                    // replace the result already chosen.
                    fileOutputStream.close();
                }
                catch (Exception ee) {}
            }
            
            // Only a successful result triggers the refresh.
            if (exporterResult == ExporterResult.SUCCESS)
            {
                FileSystem.refreshFile(file);
            }
            
            return exporterResult;
        }
        else
        {
            return ExporterResult.FAILED_ERROR_WHILE_EXPORTING;
        }
    }
    
    public void write(OutputStream outputStream, String value) throws IOException
    {
    	// Encodes with the platform default charset, which is UTF-8 on Android and so matches the
    	// declared header.
    	outputStream.write(value.getBytes());
    }
    
    public void writeLine(OutputStream outputStream, String value) throws IOException
    {
    	outputStream.write(value.getBytes());
    	outputStream.write(NEWLINE.getBytes());
    }
    
    public void writeXMLHeader(OutputStream outputStream) throws IOException
    {
    	writeLine(outputStream, TAG_XML);
    }
	
    /**
     * Subclasses write the whole document into the given stream, which is already inside the zip
     * entry when compressed. An IOException they throw becomes FAILED_ERROR_WHILE_EXPORTING.
     */
    public abstract ExporterResult exportTracksFile(OutputStream outputStream, TracksFile tracksFile,
    		HashSet<Integer> exportTrackIds, HashSet<Integer> exportWayPointIds) throws IOException;
}
