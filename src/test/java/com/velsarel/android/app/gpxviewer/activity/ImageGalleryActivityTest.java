/*
 * Writes a small PNG into the app's files directory and opens a track whose link points at it. The
 * test waits for the track info page to list the image and finish loading, then clicks the image
 * and checks that the started intent names the gallery screen. Finally it starts that screen and
 * waits until the decoded bitmap has the same 40 by 30 size.
 */
package com.velsarel.android.app.gpxviewer.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.TestApp;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ImageGalleryActivityTest {
    @Test
    public void imageLinkedFromTheTrackOpensInTheGallery() throws Exception {
        // A blank 40 by 30 image; only its size is checked later, which ties the gallery's bitmap
        // to this file.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png",
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "summit.png"));
        // The link's href is relative and the image is written to the app's files directory, where
        // the test expects the page to find it.
        TrackListActivityTest.open(TrackListActivityTest.GPX.replace("<trk><name>Hill loop</name>",
                "<trk><name>Hill loop</name><link href=\"summit.png\"><text>Summit</text></link>"));
        TrackInfoActivity info = TrackInfoActivityTest.info(0);
        ViewGroup images = TrackInfoActivityTest.page(info).findViewById(R.id.linearLayoutImagesContainer);
        // Images load off the main thread, so the test polls until at least one child exists and
        // the progress bar is hidden.
        TrackListActivityTest.until(() -> images.getChildCount() > 0
                && TrackInfoActivityTest.page(info).findViewById(R.id.progressBarImages).getVisibility() != View.VISIBLE);
        images.getChildAt(0).performClick();

        Intent intent = Shadows.shadowOf(info).getNextStartedActivity();
        assertEquals(ImageGalleryActivity.class.getName(), intent.getComponent().getClassName());
        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, intent).setup().get();
        ImageView image = gallery.findViewById(R.id.imageViewImage);
        // The gallery also decodes the image asynchronously, so the test polls until the view
        // holds a bitmap before reading its size.
        TrackListActivityTest.until(() -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(30, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
    }
}
