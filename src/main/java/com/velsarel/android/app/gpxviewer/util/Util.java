/*
 * Converts colors between Android color ints and hex strings, packs float series and LatLng lists
 * into compact strings, computes spherical distances, headings and map zoom levels, and wraps
 * common view, window and intent tasks. All methods are static and keep no mutable state; several
 * read the AppSettings singleton for the theme color, the fullscreen flag and the orientation
 * lock. Encoders and decoders come in pairs that must stay in step: encodeData and decodeData
 * share the BASE64_UNIQUE_CHAR marker and four-character base-64 groups, and encodePolyline and
 * decodePolyline share the marker plus a precision digit. getBoundsZoomLevel combines latRad and
 * zoom to fit Mercator fractions of a 256-pixel world into the map, and getMetersPerDp reuses
 * pxToDp for the same world width.
 */
package com.velsarel.android.app.gpxviewer.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.enumeration.OrientationLock;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.Unit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.view.menu.ShowableListMenu;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.maps.android.SphericalUtil;

import unnamed.StringCapitalizer;

/**
 * App utility class
 */
public class Util
{
    /**
     * Maximum value for the zoom level
     */
    private static final int ZOOM_MAX = 21;

    /**
     * Equatorial radius of the Earth in meters
     */
    private static final int EARTH_RADIUS_METERS = 6378137;

    /**
     * Earth width in pixels is dependent on resolution, but when zoom level is 0 it has to be 256 pixels
     */
    private static final int EARTH_WIDTH = 256;

    /**
     * Constant used to encode and decode the data string (float values X 100) in Base64 format
     */
    private static final String BASE64_CHAR_SET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * Unique character of the base64 encoding of the data string (float values X 100)
     */
    private static final char BASE64_UNIQUE_CHAR = 'þ';

    /**
     * Converts an ABGR color String (like "FF00DBFF" or "#FF00DBFF") to Android color
     *
     * @param abgr ABGR color String (like "FF00DBFF" or "#FF00DBFF")
     * @return Android color (integer)
     */
    public static int abgr2color(String abgr)
    {
        // The input must hold exactly eight hex digits after the optional '#', read at fixed
        // offsets as alpha, blue, green, red. A shorter string throws
        // StringIndexOutOfBoundsException and non-hex digits throw NumberFormatException. Example:
        // "FF00DBFF" gives alpha 0xFF, blue 0x00, green 0xDB, red 0xFF, which is the Android color
        // 0xFFFFDB00; color2abgr writes the same order back.
        if (!abgr.startsWith("#")) abgr = "#" + abgr;
        int alpha = Integer.valueOf(abgr.substring(1, 3), 16);
        int blue = Integer.valueOf(abgr.substring(3, 5), 16);
        int green = Integer.valueOf(abgr.substring(5, 7), 16);
        int red = Integer.valueOf(abgr.substring(7, 9), 16);

        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Low-pass filter
     *
     * @param input Input array
     * @param output Output array
     * @param alpha Smoothing factor
     * @return Output array
     */
    public static float[] applyLowPassFilter(float[] input, float[] output, float alpha)
    {
        // A null output means there is no previous state yet, so the raw input array itself is
        // returned and can be passed as output on the next call.
        if (output == null) return input;

        for (int i=0; i<input.length; i++)
        {
            // Each element moves a fraction alpha of the way from its previous value toward the
            // new sample, in place: previous 10, input 20 and alpha 0.25 give 12.5. An alpha of 1
            // copies the input and 0 freezes the output; output must be at least as long as input.
            output[i] = output[i] + alpha * (input[i] - output[i]);
        }

        return output;
    }

    /**
     * Converts an ARGB color String (like "FF00DBFF" or "#FF00DBFF") to Android color
     *
     * @param argb ARGB color String (like "FF00DBFF" or "#FF00DBFF")
     * @return Android color (integer)
     */
    public static int argb2color(String argb)
    {
        // Color.parseColor only accepts hex strings that begin with '#', so the prefix is added
        // when missing; "#RRGGBB" and "#AARRGGBB" then both parse, and anything else throws
        // IllegalArgumentException.
        if (!argb.startsWith("#")) argb = "#" + argb;

        return Color.parseColor(argb);
    }

    /**
     * Converts an ARGB color String to a 3 item float HSV color array and returns it
     *
     * @param argb ARGB color String (like "#FF00DBFF")
     * @return HSV color
     */
    public static float[] argb2hsvArray(String argb)
    {
        // Unlike argb2color, no '#' is added here: the offsets assume a nine-character "#AARRGGBB"
        // string, and the alpha pair at 1–3 is skipped. Example "#FF00DBFF" reads red 0x00, green
        // 0xDB, blue 0xFF; hsv then holds hue 0–360 and saturation and value 0–1.
        float[] hsv = new float[3];
        int red = Integer.valueOf(argb.substring(3, 5), 16);
        int green = Integer.valueOf(argb.substring(5, 7), 16);
        int blue = Integer.valueOf(argb.substring(7, 9), 16);
        Color.RGBToHSV(red, green, blue, hsv);

        return hsv;
    }

    /**
     * Converts 4 Base64 characters to a float value
     */
    private static float base64ToFloat(@NonNull String base64)
    {
        // Reads exactly the first four characters as a base-64 number, most significant first: the
        // loop starts at the last character with multiplier 1, then 64, 4096 and 262144. Example
        // "HolS": 18 + 37·64 + 40·4096 + 7·262144 = 2001234. The maximum, 16777215, stays below
        // 2^24, so the float sum is exact; a character outside BASE64_CHAR_SET contributes -1
        // times its multiplier.
        float value = 0.0f;
        int multiplier = 1;

        for (int pos = 3; pos >= 0; pos--)
        {
            value += BASE64_CHAR_SET.indexOf(base64.charAt(pos)) * multiplier;
            multiplier <<= 6;
        }

        return (value);
    }

    /**
     * Computes and returns the distance in pixels between two points
     *
     * @param start Start point
     * @param end End point
     * @return Distance in pixels between the points
     */
    public static double cartesianDistance(@NonNull Point start, @NonNull Point end)
    {
        // Plain Euclidean distance in the points' own units, e.g. (0,0) to (3,4) gives 5.0.
        return Math.sqrt(Math.pow(end.x - start.x, 2) + Math.pow(end.y - start.y, 2));
    }

    /**
     * Changes the Hue of the input bitmap to provided input hue (0 = red, 120 = green, 240 = blue)
     *
     * @param source Source bitmap
     * @param hue Output hue (0 = red, 120 = green, 240 = blue)
     * @return Source bitmap with changed hue
     */
    public static Bitmap changeHue(Bitmap source, float hue)
    {
        float[] hsvArray = new float[3];
        // setPixel needs a mutable bitmap, which is why the copy is made with true; source itself
        // is never modified.
        Bitmap bitmap = source.copy(source.getConfig(), true);
        int w = bitmap.getWidth(), h = bitmap.getHeight();

        for(int i = 0; i < h; i++)
        {
            for(int j = 0; j < w; j++)
            {
                int pixel = bitmap.getPixel(j , i);
                int alpha = Color.alpha(pixel);

                Color.colorToHSV(pixel, hsvArray);

                // Only the hue is replaced; saturation, value and the pixel's own alpha are kept,
                // so gray, white and black pixels (saturation 0) come out visually unchanged.
                hsvArray[0] = hue;
                bitmap.setPixel(j, i, Color.HSVToColor(alpha, hsvArray));
            }
        }
        return bitmap;
    }

    /**
     * Converts an Android color (integer) to ABGR color String (like "#FF00DBFF")
     *
     * @param color Android color integer
     * @return ABGR color String (like "#FF00DBFF")
     */
    public static String color2abgr(int color)
    {
        // Integer.toHexString drops leading zeros and writes lowercase, so each channel is padded
        // to two digits below; 0xFFFFDB00 becomes "#ff00dbff". The blue-green-red order mirrors
        // abgr2color, which parses lowercase digits as well.
        String alpha = Integer.toHexString(Color.alpha(color));
        String red = Integer.toHexString(Color.red(color));
        String green = Integer.toHexString(Color.green(color));
        String blue = Integer.toHexString(Color.blue(color));

        alpha = alpha.length() == 1 ? "0" + alpha : alpha;
        red = red.length() == 1 ? "0" + red : red;
        green = green.length() == 1 ? "0" + green : green;
        blue = blue.length() == 1 ? "0" + blue : blue;

        return "#" + alpha + blue + green + red;
    }

    /**
     * Converts an Android color (integer) to ARGB color String (like "#FF00DBFF")
     *
     * @param color Android color integer
     * @return ARGB color String (like "#FF00DBFF")
     */
    public static String color2argb(int color)
    {
        // Same padding as color2abgr but in alpha, red, green, blue order, giving a string
        // argb2color and Color.parseColor accept.
        String alpha = Integer.toHexString(Color.alpha(color));
        String red = Integer.toHexString(Color.red(color));
        String green = Integer.toHexString(Color.green(color));
        String blue = Integer.toHexString(Color.blue(color));

        alpha = alpha.length() == 1 ? "0" + alpha : alpha;
        red = red.length() == 1 ? "0" + red : red;
        green = green.length() == 1 ? "0" + green : green;
        blue = blue.length() == 1 ? "0" + blue : blue;

        return "#" + alpha + red + green + blue;
    }

    /**
     * Converts an Android color (integer) to an array of alpha, red, green and blue values (0 - 1)
     *
     * @param color Android color (integer)
     * @return Array of alpha, red, green and blue values
     */
    public static float[] color2argbArray(int color)
    {
        // Channels are scaled to 0–1 with alpha at index 0, which is why color2lightness and
        // color2luminance read red, green and blue from indices 1 to 3.
        return new float[] {Color.alpha(color)/255.0f, Color.red(color)/255.0f,
                            Color.green(color)/255.0f, Color.blue(color)/255.0f};
    }

    /**
     * Converts an Android color (integer) to darker color (return parameter)
     *
     * @param color Android color (integer)
     * @return color parameter converted to darker color (integer)
     */
    public static int color2darkerColor(int color)
    {
        // Each channel is scaled by 0.8 and truncated (200 becomes 160); Color.rgb makes the
        // result fully opaque, so the input alpha is dropped.
        return Color.rgb((int)(Color.red(color)*0.8), (int)(Color.green(color)*0.8),
                         (int)(Color.blue(color)*0.8));
    }

    /**
     * Converts an Android color (integer) to lighter color (return parameter)
     *
     * @param color Android color (integer)
     * @return color parameter converted to lighter color (integer)
     */
    public static int color2lighterColor(int color)
    {
        // Channels are scaled by 1.4 and capped at 255 (100 becomes 140, 200 becomes 255); a
        // channel at 0 stays 0, so black stays black, and the result is opaque like the darker
        // variant.
        return Color.rgb((int)Math.min(Color.red(color)*1.4, 255),
                         (int)Math.min(Color.green(color)*1.4, 255),
                         (int)Math.min(Color.blue(color)*1.4, 255));
    }

    /**
     * Color to lightness
     *
     * @param color Color
     * @return lightness parameter
     */
    public static float color2lightness(int color)
    {
        // Unweighted mean of the three normalized channels; with weights of 0.3333 pure white
        // yields 0.9999 rather than 1, and alpha is ignored.
        float[] rgb = color2argbArray(color);

        return (0.3333f * rgb[1] + 0.3333f * rgb[2] + 0.3333f * rgb[3]);
    }

    /**
     * Color to luminance
     *
     * @param color Color
     * @return luminance parameter
     */
    public static float color2luminance(int color)
    {
        // Applies the Rec. 709 luma weights directly to the stored channel values, with no
        // linearization: pure green gives 0.7152, pure blue 0.0722.
        float[] rgb = color2argbArray(color);

        return (0.2126f * rgb[1] + 0.7152f * rgb[2] + 0.0722f * rgb[3]);
    }

    /**
     * Converts an Android color (integer) to RGB color String (like "#00DBFF")
     *
     * @param color Android color integer
     * @return RGB color String (like "#00DBFF")
     */
    public static String color2rgb(int color)
    {
        // Alpha is discarded and channels are padded to two lowercase hex digits, e.g. 0x80000A0B
        // becomes "#000a0b".
        String red = Integer.toHexString(Color.red(color));
        String green = Integer.toHexString(Color.green(color));
        String blue = Integer.toHexString(Color.blue(color));

        red = red.length() == 1 ? "0" + red : red;
        green = green.length() == 1 ? "0" + green : green;
        blue = blue.length() == 1 ? "0" + blue : blue;

        return "#" + red + green + blue;
    }

    /**
     * Computes the (1D Normal distribution) Gaussian curve kernel values or hues.
     * Input value sets the number of values in an array.
     * Generated from (one dimensional) Gauss equation: f(x)=1/sqrt(2*pi*sigma^2) * e^(-x^2/2*sigma^2)
     *
     * @return Gaussian curve kernel values or hues
     */
    public static float[] computeGauss1D(int arraySize, float sigma)
    {
        // Array size must be odd in order to Gauss looks fine
        arraySize = arraySize%2 == 0 ? arraySize + 1 : arraySize;

        // For an odd size 2n+1 the kernel covers x = -n..n, scaled so the outermost entry becomes
        // 1 and then rounded. Example: size 5 (or 4, bumped to 5) with sigma 1 gives e^((4-x²)/2)
        // = 1, 4.48, 7.39, 4.48, 1, rounded to [1, 4, 7, 4, 1]. The result is whole numbers stored
        // as floats, not weights summing to 1.
        float[] result = new float[arraySize];

        // Dividing by the tail value makes the 1/sqrt(2πσ²) prefactor cancel, so only the ratio of
        // exponentials remains; a small sigma relative to n makes the center grow fast, e.g. n 5
        // and sigma 1 give about e^12.5 at the center.
        float alpha = 1.0f / computeGauss1DEquation(-(arraySize/2), sigma);
        int i = 0;

        for (int x = -(arraySize/2); x <= arraySize/2; x++, i++)
        {
            result[i] = Math.round(alpha * computeGauss1DEquation(x, sigma));
        }

        return result;
    }

    /**
     * Computes the equation: f(x) = 1/sqrt(2 * pi * sigma^2) * e^(-x^2/(2 * sigma^2))
     *
     * @param x Input x value
     * @param sigma Input sigma value
     * @return result
     */
    private static float computeGauss1DEquation(int x, float sigma)
    {
        // x*x is an int product divided by a float, so the exponent is computed in float before
        // widening; sigma must be non-zero, since at 0 the prefactor becomes infinite.
        return 1.0f / (float)Math.sqrt(2*Math.PI*Math.pow(sigma, 2)) *
               (float)Math.pow(Math.E, -(x*x / (2.0f*sigma*sigma)));
    }

    /**
     * Converts latitude/longitude position to a String used for the photo EXIF header
     *
     * @param latOrLng Latitude/Longitude double value
     * @return EXIF formatted value, or null if it cannot be created
     */
    public static String convertLatOrLngToExif(double latOrLng)
    {
        // Location.convert with FORMAT_SECONDS yields "degrees:minutes:seconds"; 48.8584, for
        // example, gives 48, 51 and about 30.24, which becomes the EXIF rational triple
        // "48/1,51/1,302400/10000" with seconds kept to four decimals.
        String[] coordinates = Location.convert(latOrLng, Location.FORMAT_SECONDS).split(":");

        try
        {
            // Commas become dots because the converted fields may use a decimal comma, which
            // Double.parseDouble rejects; the minutes field is inserted verbatim, and a negative
            // input keeps its minus sign on the degrees.
            return String.format(AppSettings.LOCALE, "%d", (int)Double.parseDouble(coordinates[0].replace(",", ".")))
                    + "/1," + coordinates[1] + "/1,"
                    + String.format(AppSettings.LOCALE, "%d", Math.round(Double.parseDouble(coordinates[2].replace(",", ".")) * 10000))
                    + "/10000";
        }
        catch (Exception ex)
        {
            // Any parse or index failure lands here, so callers must handle a null result.
            return null;
        }
    }

    /**
     * Creates and returns snapshot of the view
     *
     * @param activity Activity
     * @param viewSnapshoted View to take snapshot of
     * @param onBitmapCreated Callback with the created view snapshot Bitmap
     */
    public static void createBitmapFromView(Activity activity, @NonNull View viewSnapshoted, final SimpleCallbackParam<Bitmap> onBitmapCreated)
    {
        // From API 26 PixelCopy reads the window's rendered pixels and reports back asynchronously
        // on the main looper; earlier versions use the drawing cache and call back before this
        // method returns.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            createBitmapFromViewPixelCopy(activity, viewSnapshoted, onBitmapCreated);
        }
        else
        {
            createBitmapFromViewDrawingCache(viewSnapshoted, onBitmapCreated);
        }
    }

    /**
     * Creates and returns snapshot of the view using the Drawing cache
     *
     * @param viewSnapshoted View to take snapshot of
     * @param onBitmapCreated Callback with the created view snapshot Bitmap
     */
    private static void createBitmapFromViewDrawingCache(@NonNull View viewSnapshoted, final SimpleCallbackParam<Bitmap> onBitmapCreated)
    {
        // Enabling and building the cache renders the view into an internal bitmap that
        // getDrawingCache then exposes.
        viewSnapshoted.setDrawingCacheEnabled(true);
        viewSnapshoted.buildDrawingCache(true);
        // The cache bitmap is copied before the cache is switched off, because disabling the cache
        // releases it; the copy is what the callback receives.
        Bitmap bitmap = Bitmap.createBitmap(viewSnapshoted.getDrawingCache());
        viewSnapshoted.setDrawingCacheEnabled(false);
        viewSnapshoted.buildDrawingCache(false);
        onBitmapCreated.call(bitmap);
    }

    /**
     * Creates and returns snapshot of the view using PixelCopy
     *
     * @param activity Activity
     * @param viewSnapshoted View to take snapshot of
     * @param onBitmapCreated Callback with the created view snapshot Bitmap
     */
    public static void createBitmapFromViewPixelCopy(Activity activity, @NonNull View viewSnapshoted, final SimpleCallbackParam<Bitmap> onBitmapCreated)
    {
        // The view's position within its window locates the region, since PixelCopy.request takes
        // a rectangle in window coordinates.
        int[] location = new int[2];
        viewSnapshoted.getLocationInWindow(location);
        final Rect viewRectangle = new Rect(location[0], location[1],
                                            location[0] + viewSnapshoted.getWidth(),
                                            location[1] + viewSnapshoted.getHeight());

        // The destination matches the view's size; a view with zero width or height makes
        // createBitmap throw before the try block is reached.
        final Bitmap bitmap = Bitmap.createBitmap(viewSnapshoted.getWidth(), viewSnapshoted.getHeight(),
                                                  Bitmap.Config.ARGB_8888);

        try
        {
            final Window window = activity.getWindow();

            final PixelCopy.OnPixelCopyFinishedListener onPixelCopyFinishedListener = new PixelCopy.OnPixelCopyFinishedListener()
            {
                @Override
                public void onPixelCopyFinished(int copyResult)
                {
                    // The callback receives the bitmap whatever copyResult reports, so after a
                    // failed copy it gets the transparent bitmap created above.
                    onBitmapCreated.call(bitmap);
                }
            };

            // The main-looper handler makes the listener run on the UI thread; when the request
            // throws IllegalArgumentException, onBitmapCreated is never called.
            PixelCopy.request(window, viewRectangle, bitmap, onPixelCopyFinishedListener,
                              new Handler(Looper.getMainLooper()));
        }
        catch (IllegalArgumentException ex)
        {
            // No snapshot is created if the copy cannot be requested
        }
    }

    /**
     * Creates and returns a square bitmap filled with the color parameter and with a gray border
     *
     * @param color Android color (integer)
     * @param density Density of the display of the device
     * @return Square bitmap filled with the color
     */
    public static Bitmap createColorBitmap(int color, float density)
    {
        // The side is 31 dp in pixels, e.g. 62 at density 2. Pixels whose x or y lies in the outer
        // two rows or columns (0, 1, w-2, w-1) become gray, and the rest take color.
        int size = (int)(31 * density);

        Bitmap fullColorBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        int w = fullColorBitmap.getWidth();
        int h = fullColorBitmap.getHeight();

        for (int x = 0; x < w; x++)
        {
            // Only the triangle with y >= x is visited, and each pixel is mirrored to (y, x); this
            // works because the border test is symmetric in x and y, and the diagonal is written
            // once.
            for (int y = x; y < h; y++)
            {
                int newColor = color;
                newColor = x > 1 && y > 1 && x < w - 2 && y < h - 2 ? newColor : Color.GRAY;
                fullColorBitmap.setPixel(x, y, newColor);

                if (x != y) fullColorBitmap.setPixel(y, x, newColor);
            }
        }

        return fullColorBitmap;
    }

    /**
     * Decodes (unpack) the data string (float values X 100) stored in simple string format or Base64 format
     *
     * @param dataStringEncoded Data string encoded in simple string format or Base64 format
     * @return Decoded data string
     */
    public static ArrayList<Float> decodeData(@NonNull String dataStringEncoded)
    {
        // Two formats are accepted: a string starting with BASE64_UNIQUE_CHAR holds four-character
        // groups from encodeData, and anything else is read as comma-separated decimals.
        ArrayList<Float> decodedData = new ArrayList<>();

        // The length check sends a lone marker down the comma path, where it fails to parse and
        // yields an empty list, the same result encodeData's output for an empty list decodes to.
        if (dataStringEncoded.length() > 1 && dataStringEncoded.charAt(0) == BASE64_UNIQUE_CHAR)
        {
            int pos = 1;

            while (pos < dataStringEncoded.length())
            {
                // Each group holds the value times 100, floored, plus 2000000, so "HolS" gives
                // 2001234, minus 2000000 is 1234, divided by 100 is 12.34. The text after the
                // marker must be a multiple of four characters, otherwise substring throws
                // StringIndexOutOfBoundsException.
                decodedData.add((base64ToFloat(dataStringEncoded.substring(pos, pos + 4)) - 2000000) / 100);
                pos += 4;
            }
        }
        else
        {
            // Plain values are split on commas; an empty input produces one empty token, which the
            // parse below drops.
            ArrayList<String> dataList = new ArrayList<>
                                                  (Arrays.asList(dataStringEncoded.split(",")));

            for (int i = 0; i < dataList.size(); i++)
            {
                try
                {
                    // Tokens Float.parseFloat rejects are skipped silently, so "1.5,x,2" yields
                    // [1.5, 2.0] and the list can be shorter than the token count.
                    decodedData.add(Float.parseFloat(dataList.get(i)));
                }
                catch (Exception ignored) {}
            }
        }

        return decodedData;
    }

    /**
     * Decodes (unpack) the String value of the GeoPoints (from string to ArrayList of GeoPoints)
     *
     * @param polylineEncoded an encoded Polyline (from long to double)
     * @return Decoded GeoPoint String value (to ArrayList of GeoPoints)
     */
    public static ArrayList<LatLng> decodePolyline(@NonNull String polylineEncoded)
    {
        ArrayList<LatLng> polylineDecoded = new ArrayList<>();
        // Without the marker the string is read at five decimal digits; a marked string carries
        // its own precision digit as the second character, which encodePolyline sets to 6.
        int precision = 5; //for Google Maps API

        if (polylineEncoded.length() > 2 && polylineEncoded.charAt(0) == BASE64_UNIQUE_CHAR)
        {
            try
            {
                // A non-digit precision character leaves precision at 5, but the two header
                // characters are still stripped below.
                precision = Integer.parseInt(polylineEncoded.substring(1, 2));
            }
            catch (NumberFormatException ignored) { }

            polylineEncoded = polylineEncoded.substring(2);
        }

        // multiplier turns the integer sums back into degrees; with precision 6 it is 0.000001.
        double multiplier = (1.0 / Math.pow(10, precision));

        int len = polylineEncoded.length();
        int index = 0;
        // lat and lng accumulate integer deltas and are scaled only when a point is emitted, so no
        // floating-point error builds up along the line.
        double lat = 0;
        double lng = 0;

        while (index < len)
        {
            int result = 0;
            int shift = 0;

            byte b;

            do
            {
                // Each character minus 63 carries five payload bits plus continuation bit 0x20,
                // least significant chunk first. Example "a@": 'a' gives 97 - 63 = 34, payload 2,
                // continue; '@' gives 1, adding 1 << 5 for a total of 34.
                b = (byte)(polylineEncoded.charAt(index++) - 63);
                result |= (b & 0x1f) << shift;
                shift += 5;
            }
            while (b >= 0x20);

            // The lowest bit carries the sign: an even total halves to a positive delta (34
            // becomes 17), an odd one is inverted (1 becomes ~0 = -1), undoing the shift and
            // inversion in encode.
            int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
            lat += dlat;

            shift = 0;
            result = 0;

            // Every point needs a longitude group after its latitude group; a string cut off
            // mid-group makes charAt throw StringIndexOutOfBoundsException.
            do
            {
                b = (byte)(polylineEncoded.charAt(index++) - 63);
                result |= (b & 0x1f) << shift;
                shift += 5;
            }
            while (b >= 0x20);

            int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
            lng += dlng;

            // Example at precision 5: sums of 3850000 and -12020000 give the point 38.5, -120.2.
            polylineDecoded.add(new LatLng(lat * multiplier, lng * multiplier));
        }

        return polylineDecoded;
    }

    /**
     * Computes distance between two LatLng points in meters (haversine formula)
     *
     * @param from Latitude / longitude point
     * @param to Latitude / longitude point
     * @return Distance in meters, float value
     */
    public static float distance(@NonNull LatLng from, @NonNull LatLng to)
    {
        double fromLat = Math.toRadians(from.latitude);
        double fromLng = Math.toRadians(from.longitude);
        double toLat = Math.toRadians(to.latitude);
        double dLng = fromLng - Math.toRadians(to.longitude);

        double sinHalfDLat = Math.sin((fromLat - toLat) * 0.5);
        double sinHalfDLng = Math.sin(dLng * 0.5);

        // a is the haversine of the central angle, sin²(Δlat/2) + cos φ1·cos φ2·sin²(Δlng/2), and
        // the return is 2·asin(√a) times the radius. Two points one degree of latitude apart on
        // the same meridian give about 111195 m.
        double a = Math.cos(toLat) * (Math.cos(fromLat) * (sinHalfDLng * sinHalfDLng)) + sinHalfDLat * sinHalfDLat;

        // Mean Earth radius in meters
        return (float) (Math.asin(Math.sqrt(a)) * 2.0 * 6371009.0);
    }

    /**
     * Scales by the physical dots per inch of the chosen axis over DENSITY_DEFAULT (160), not by
     * the density bucket: xdpi 320 turns 10 dp into 20 px, rounded to the nearest pixel.
     */
    public static int dpToPx(DisplayMetrics displayMetrics, int dp, boolean horizontal)
    {
        return Math.round(dp * ((horizontal ? displayMetrics.xdpi : displayMetrics.ydpi) / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Inverse of dpToPx on the same axis; both sides round, so a round trip can shift, e.g. with
     * xdpi 240 one pixel becomes 1 dp and 1 dp becomes 2 px.
     */
    public static int pxToDp(DisplayMetrics displayMetrics, int px, boolean horizontal)
    {
        return Math.round(px / ((horizontal ? displayMetrics.xdpi : displayMetrics.ydpi) / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * These two-argument overloads always use the horizontal axis, xdpi.
     */
    public static int pxToDp(DisplayMetrics displayMetrics, int px)
    {
        return pxToDp(displayMetrics, px, true);
    }
    public static int dpToPx(DisplayMetrics displayMetrics, int dp)
    {
        return dpToPx(displayMetrics, dp, true);
    }

    /**
     * Draws a (View) view to a (Bitmap) bitmap and returns it
     *
     * @param view View to be drawn
     * @return Drawn Bitmap
     */
    public static Bitmap drawViewToBitmap(View view)
    {
        // The view must already be laid out, since a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable bkgd = view.getBackground();

        // Drawing the background first fills transparent parts of the snapshot; without a
        // background, the theme's default_background color from AppSettings is painted instead, so
        // the area behind the view is never left transparent.
        if (bkgd != null)
        {
            bkgd.draw(canvas);
        }
        else
        {
            canvas.drawColor(AppSettings.getInstance().getColor(R.attr.default_background));
        }

        // view.draw paints the view and its children at the canvas origin, on top of the fill.
        view.draw(canvas);

        return bitmap;
    }

    public static Bitmap drawableToBitmap(Drawable drawable)
    {
        // The bitmap takes the drawable's intrinsic size; drawables without one report -1, which
        // makes createBitmap throw. setBounds stretches the drawable over the whole bitmap so draw
        // fills it.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Encodes one coordinate value with the polyline algorithm
     */
    private static String encode(double coord, double factor)
    {
        // Scaling and rounding turn degrees into an integer count of 1/factor units; at factor
        // 1e6, 0.000017 degrees becomes 17.
        long coordLong = Math.round(coord * factor);
        // Shifting left frees bit 0 for the sign; a negative result is then inverted so it is
        // non-negative with bit 0 set, e.g. -1 becomes -2 and then 1, which decodePolyline turns
        // back into -1.
        coordLong <<= 1;
        coordLong = coordLong < 0 ? ~coordLong : coordLong;

        String polylineEncoded = "";
        char c;

        // Five bits go out per character, lowest first, with 0x20 set on every character but the
        // last and 63 added to reach printable ASCII: 34 is written as 'a' (2 | 0x20, plus 63)
        // followed by '@' (1 + 63).
        while (coordLong >= 0x20)
        {
            c = (char)((0x20 | (coordLong & 0x1f)) + 63);
            polylineEncoded = polylineEncoded + Character.toString(c);
            coordLong >>= 5;
        }

        polylineEncoded = polylineEncoded + Character.toString((char)(coordLong + 63));

        return polylineEncoded;
    }

    /**
     * Encodes (package) the data string (float values) and adds the unique character and returns it
     *
     * @param dataString Data string to encode (package) and return
     * @return Encoded (packaged) and unique character added data string
     */
    public static String encodeData(@NonNull ArrayList<Float> dataString)
    {
        // The marker goes first so decodeData picks the base-64 path; an empty list encodes to the
        // marker alone.
        String result = String.valueOf(BASE64_UNIQUE_CHAR);

        for (int i=0; i<dataString.size(); i++)
        {
            // Values are scaled by 100 and floored, so two decimals survive and negatives round
            // down: -1.234 becomes -124, decoding to -1.24. The 2000000 offset keeps the integer
            // non-negative for values down to -20000, and four characters hold at most 16777215,
            // so values up to about 147772 fit.
            float value = (float)Math.floor(dataString.get(i) * 100) + 2000000;
            result += floatToBase64(value);
        }

        return result;
    }

    /**
     * ArrayList of GeoPoints to string
     *
     * @param points ArrayList of GeoPoints
     * @return GeoPoints in string format
     */
    public static String encodePolyline(ArrayList<LatLng> points)
    {
        // An empty list gives an empty string, which decodePolyline turns back into an empty list
        // without a header.
        if (points.size() == 0) return "";

        int precision = 6; //for Google Maps API
        double factor = Math.pow(10, precision);

        // The header is the marker followed by the precision digit "6", which decodePolyline reads
        // to choose 0.000001 as its multiplier.
        String polylineEncoded = String.valueOf(BASE64_UNIQUE_CHAR) + precision;
        // The first point is written whole and each later point only as the difference from its
        // predecessor, so decoding must keep running sums in the same order.
        polylineEncoded += encode(points.get(0).latitude, factor);
        polylineEncoded += encode(points.get(0).longitude, factor);

        for (int i = 1; i < points.size(); i++)
        {
            LatLng a = points.get(i);
            LatLng b = points.get(i-1);

            // Deltas are taken from the unrounded coordinates and rounded one by one, so decoded
            // positions are running sums of rounded steps.
            polylineEncoded += encode(a.latitude - b.latitude, factor);
            polylineEncoded += encode(a.longitude - b.longitude, factor);
        }

        return polylineEncoded;
    }

    /**
     * Float to Base64 conversion.
     * The integer part of the value is written as 4 Base64 characters (6 bits each).
     *
     * @param value Input float value
     * @return Data string in Base64 format
     */
    private static String floatToBase64(float value)
    {
        // Any fraction is truncated; encodeData passes whole numbers. Each pass takes the lowest
        // six bits and moves up, so 2001234 yields remainders 18, 37, 40, 7, written as "HolS".
        // Only the lowest 24 bits are kept, and a negative value gives a negative index that makes
        // charAt throw.
        int intValue = (int)value;
        String base64 = "";

        for (int i=0; i<4; i++)
        {
            int base64Index = intValue%64;
            intValue /= 64;

            // Build the string from right to left, the lowest 6 bits come last
            base64 = BASE64_CHAR_SET.charAt(base64Index) + base64;
        }

        while (base64.length() < 4)
        {
            base64 = "A" + base64;
        }
        // (This should technically never get used.)

        return base64;
    }

    /**
     * Computes and returns the map/camera zoom level needed to fit an area (bounds) into display size
     * by using its height and width
     *
     * @param coordSW First corner of the area
     * @param coordNE Second corner of the area
     * @param mapWidthPx Map width in pixels
     * @param mapHeightPx Map height in pixels
     * @return Map/camera zoom level needed to fit an area (bounds) into display size
     */
    public static float getBoundsZoomLevel(LatLng coordSW, LatLng coordNE, int mapWidthPx, int mapHeightPx)
    {
        // latRad turns each latitude into half its Mercator y, so the difference divided by π is
        // the share of the world's projected height; it is positive when coordNE has the larger
        // latitude.
        double northLatitudeRad = latRad(coordNE.latitude);
        double southLatitudeRad = latRad(coordSW.latitude);
        double boundingBoxLatitudeFraction = (northLatitudeRad - southLatitudeRad) / Math.PI;

        // The longitude span is coordNE minus coordSW, moved into 0..360 when negative and then
        // divided by 360: 30 and -30 give 60, a fraction of 0.1667.
        double longitudeAngle = (coordNE.longitude - coordSW.longitude);
        double boundingBoxLongitudeFraction = longitudeAngle < 0 ? longitudeAngle + 360 : longitudeAngle;
        boundingBoxLongitudeFraction /= 360;

        // Each axis gives the zoom at which its span fills the map's pixels, and the smaller one
        // fits both; a quarter of the world's width on a 1024-pixel map gives log2(1024 / 256 /
        // 0.25) = 4.
        double latZoom = zoom(mapHeightPx, EARTH_WIDTH, boundingBoxLatitudeFraction);
        double lngZoom = zoom(mapWidthPx, EARTH_WIDTH, boundingBoxLongitudeFraction);

        // ZOOM_MAX caps the result; identical corners give a zero fraction, an infinite zoom, and
        // therefore 21.
        float result = (float)Math.min(Math.min(latZoom, lngZoom), ZOOM_MAX);

        return result;
    }

    public static String getBuildTime(@NonNull ContextThemeWrapper context)
    {
        // Formats a fixed millisecond timestamp written into the code through Unit.formatTime; the
        // boolean flags are passed straight to that formatter.
        return Unit.formatTime(context, new Date(1796515794549L), true, false, false, true, false);
    }

    /**
     * Returns the color of the first not transparent pixel in provided bitmap
     *
     * @param bitmap Input Bitmap with color information
     * @return First found not transparent pixel from the Bitmap, white if there is none
     */
    public static int getColorFromPreviewBitmap(Bitmap bitmap)
    {
        // All pixels are copied once into a row-major array, so index i·width + j is row i, column
        // j, and the scan runs from the top row, left to right.
        int color = Color.WHITE;
        boolean found = false;
        int[] pixels = new int[bitmap.getHeight() * bitmap.getWidth()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        for (int i = 0; i < bitmap.getHeight(); i++)
        {
            for (int j = 0; j < bitmap.getWidth(); j++)
            {
                int pixel = pixels[i * bitmap.getWidth() + j];
                // Only the all-zero value (fully transparent black) is skipped, so a pixel with
                // alpha 0 but any color bits counts as found; if every pixel is 0 the white
                // default is returned.
                if (pixel != 0) {
                    color = pixel;
                    found = true;
                    break;
                }
            }
            if (found) break;
        }

        return color;
    }

    public static String getDeviceName()
    {
        // When the model string already starts with the manufacturer (case-sensitive), only the
        // model is used so the name isn't doubled; otherwise the manufacturer is prefixed, and
        // only the part passed to StringCapitalizer.capitalize is altered.
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer))
        {
            return StringCapitalizer.capitalize(model);
        } else
        {
            return StringCapitalizer.capitalize(manufacturer) + " " + model;
        }
    }

    public static DisplayMetrics getDisplayMetrics(@NonNull Activity activity)
    {
        // Reads metrics from the window manager's default display, while the Context overload
        // reads resource metrics; the overload follows the argument's static type, so an Activity
        // typed as Context takes the resource path.
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        return metrics;
    }

    public static DisplayMetrics getDisplayMetrics(@NonNull Context context)
    {
        return context.getResources().getDisplayMetrics();
    }

    /**
     * Returns display size of the device
     *
     * @param context Context
     * @return Point object with x and y values of the display size
     */
    public static Point getDisplaySize(@NonNull Context context)
    {
        // Width and height are resource display metrics in pixels; getScreenOrientation uses the
        // Activity overload below, which reads the default display instead.
        DisplayMetrics metrics = getDisplayMetrics(context);
        Point displaySize = new Point();
        displaySize.x = metrics.widthPixels;
        displaySize.y = metrics.heightPixels;

        return displaySize;
    }

    /**
     * Returns display size of the device
     *
     * @param activity Activity
     * @return Point object with x and y values of the display size
     */
    public static Point getDisplaySize(@NonNull Activity activity)
    {
        DisplayMetrics metrics = getDisplayMetrics(activity);
        Point displaySize = new Point();
        displaySize.x = metrics.widthPixels;
        displaySize.y = metrics.heightPixels;

        return displaySize;
    }

    /**
     * Returns the integer ID of a drawable given by a string name
     *
     * @param context Context
     * @param name Name (string) of a drawable
     * @return The ID (in R.java table) of the drawable
     */
    public static int getDrawableId(@NonNull Context context, String name)
    {
        // Null and all-digit names return 0 without a lookup; getIdentifier also returns 0 when
        // the package has no drawable of that name, so 0 stands for not found.
        if (name != null && !StringUtils.isNumeric(name))
        {
            return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        }
        else
        {
            return 0;
        }
    }

    /**
     * Takes the input float, finds out its decimal power and returns float which consists only from
     * the first decimal place (and it's zeroes) and other places are set to 0
     * (Example: 1234.56 returns 1000)
     *
     * @param number Input number
     * @return number without its decimal places
     */
    public static float getFlatNumber(float number)
    {
        // Each pass keeps the truncated value and divides by 10 until number is 1 or less, so
        // flatNumber ends as the leading digit and power counts the digits. Trace for 1234.56:
        // flatNumber 1234, 123, 12, 1 with power 4, then power-- gives 3, and 1·10³ = 1000.
        int power = 0;
        int flatNumber = 0;

        while (number > 1)
        {
            flatNumber = (int)number;
            number /= 10.0f;
            power++;
        }

        // Inputs of 1 or less skip the loop and return 0. Exactly 10 stops after one pass because
        // 10/10 is not above 1, returning 10·10⁰ = 10.
        power--;

        return (float)flatNumber * (float)Math.pow(10, power);
    }

    /**
     * Returns a String.format pattern (like "%.2f") for the value
     * with at most decimalPlaces decimal places
     */
    public static String getFormatStringForDecimalFloat(float value, int decimalPlaces)
    {
        // Inspects at most decimalPlaces digits of the six-decimal "%f" rendering and returns a
        // pattern with just enough decimals to reach the last significant digit, or none when the
        // value sits next to a whole number.
        int lastNonzeroDigitPos = 0;
        boolean nonZeroDecimals = false;
        int pos = 0; //format string position
        int count = 0; //number of checked decimal places
        int nines = 0; //number of nines in the checked decimal places

        //we need a fixed locale here, so ".00" (and no ",00")
        String formatString = String.format(Locale.ENGLISH, "%f", value);
        int dotPos = formatString.lastIndexOf('.');

        if (dotPos > -1)
        {
            pos = dotPos + 1;

            while (pos < formatString.length() && count < decimalPlaces)
            {
                // A digit sets lastNonzeroDigitPos (1-based after the dot) unless it is 0, or a 9
                // past the first decimal. Example 2.5 with 2 places: "2.500000" sets it to 1,
                // giving "%.1f"; 1.05 gives "%.2f".
                if (formatString.charAt(pos) != '0' && (formatString.charAt(pos) != '9' || pos == dotPos + 1))
                {
                    lastNonzeroDigitPos = pos - dotPos;
                }

                // nonZeroDecimals becomes true only when the first decimal is 0 or 9.
                if (formatString.charAt(pos) == '0' || formatString.charAt(pos) == '9')
                {
                    if (pos == dotPos + 1) nonZeroDecimals = true;
                }

                if (formatString.charAt(pos) == '9')
                {
                    nines++;
                }

                count++;
                pos++;
            }

            // When the first decimal is 0 or 9 and at least decimalPlaces - 1 of the checked
            // digits are 9, no decimals are shown: 3.999 with 2 places reads 9 and 9 (nines 2,
            // flag set) and returns "%.0f", which prints 4.
            if (nonZeroDecimals && (decimalPlaces - 1) <= nines)
                lastNonzeroDigitPos = 0;

            return "%." + lastNonzeroDigitPos + "f";
        }
        else
        {
            // "%f" always prints six decimals for finite values, so this branch is reached for NaN
            // or infinity.
            return "%.0f";
        }
    }

    /**
     * Gets and returns new location coordinate by moving from start coordinate by bearing and distance
     *
     * @param from LatLng coordinate (used as starting point)
     * @param bearing bearing in degrees
     * @param distance distance in meters
     * @return result coordinate
     */
    public static LatLng getLatLngMovedDown(@NonNull LatLng from, double bearing, double distance)
    {
        // Distance is divided by the 6378137 m constant to get an angle in radians; 111319.49 m is
        // about 0.0174533 rad, one degree of arc.
        distance = distance / EARTH_RADIUS_METERS;
        bearing = Math.toRadians(bearing);

        double fromLat = Math.toRadians(from.latitude);
        double fromLng = Math.toRadians(from.longitude);

        double cosDistance = Math.cos(distance);
        double sinDistance = Math.sin(distance);
        double sinFromLat = Math.sin(fromLat);
        double cosFromLat = Math.cos(fromLat);
        // The value computed here is the sine of the destination latitude, sin φ1·cos δ + cos
        // φ1·sin δ·cos θ; moving one degree of arc with bearing 0 from (0, 0) gives sin 1°, so the
        // result is (1, 0).
        double cosLatSinDist = sinFromLat * cosDistance +  cosFromLat * sinDistance * Math.cos(bearing);

        double resultLat = Math.asin(cosLatSinDist);
        // atan2 turns the bearing's east component into a longitude change; the longitude is not
        // wrapped here, so crossing ±180 yields a value outside that range before LatLng receives
        // it.
        double resultLng = fromLng + Math.atan2(cosFromLat * (sinDistance * Math.sin(bearing)),
                                                cosDistance - sinFromLat * Math.sin(resultLat));

        if (Double.isNaN(resultLat) || Double.isNaN(resultLng))
        {
            // Something went wrong due to strange conditions, return original point
            return from;
        }

        return new LatLng(Math.toDegrees(resultLat), Math.toDegrees(resultLng));
    }

    /**
     * Gets the number of meters one dp is on the screen when device display is at a certain latitude and zoom level
     *
     * @param latitude latitude position of the device
     * @param zoomLevel current zoom level of the display camera
     * @return number of meters one dp is on the screen of the device
     */
    public static float getMetersPerDp(Activity activity, double latitude, float zoomLevel)
    {
        // The world is EARTH_WIDTH (256) pixels wide at zoom 0 and doubles per level, so scale is
        // 2^zoom; the latitude-scaled circumference 2π·6378137 m is divided by scale and by that
        // width in dp. Example: latitude 0, zoom 0 and xdpi 160 give 40075016.7 / 1 / 256 ≈
        // 156543.0.
        DisplayMetrics metrics = getDisplayMetrics(activity);

        // pxToDp uses the horizontal xdpi, so devices with different physical densities get
        // different results at the same zoom.
        float dpsInWidth = pxToDp(metrics, EARTH_WIDTH);
        float scale = (float)Math.pow(2, zoomLevel);

        return (float)(Math.cos(Math.toRadians(latitude)) * 2 * Math.PI * EARTH_RADIUS_METERS / scale / dpsInWidth);
    }

    public static int getScreenOrientation(Activity activity)
    {
        // The test separates devices whose natural orientation is portrait (taller at rotation 0
        // or 180, wider at 90 or 270) from those that are naturally landscape, and maps the same
        // rotation to different ActivityInfo constants for each.
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        Point displaySize = getDisplaySize(activity);

        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
        && displaySize.y > displaySize.x)
        || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
        && displaySize.x > displaySize.y))
        {
            switch (rotation)
            {
                case Surface.ROTATION_0:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                case Surface.ROTATION_90:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                case Surface.ROTATION_180:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                case Surface.ROTATION_270:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                default:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        }
        else
        {
            // Naturally landscape devices, and square displays that fail both size tests, land
            // here: rotation 90 means portrait and 270 reverse portrait. A landscape tablet turned
            // to ROTATION_90 is taller than wide, so the first test fails and PORTRAIT is
            // returned.
            switch (rotation)
            {
                case Surface.ROTATION_0:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                case Surface.ROTATION_90:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                case Surface.ROTATION_180:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                case Surface.ROTATION_270:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                default:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        }
    }

    /**
     * Gets and returns the version code of this app
     *
     * @param context Context
     * @return Version code representing the current version of this app
     */
    public static int getVersionCode(Context context)
    {
        // -1 is returned when the package lookup throws.
        long versionCode = -1;

        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            // From API 28 the long version code is read through PackageInfoCompat; the int cast
            // on return keeps only its low 32 bits.
            versionCode = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P ?
                          PackageInfoCompat.getLongVersionCode(packageInfo) : packageInfo.versionCode;
        }
        catch (Exception ignored) {}

        return (int)versionCode;
    }

    /**
     * Gets and returns version name of this app
     *
     * @param context Context
     * @return Version name representing the current version of this app
     */
    public static String getVersionName(@NonNull ContextThemeWrapper context)
    {
        try
        {
            // Any exception during the lookup yields the localized not-available string instead of
            // propagating.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (Exception ex)
        {
            return context.getString(R.string.other_not_available);
        }
    }

    public static Rect getWindowRectangle(Activity activity)
    {
        // getWindowVisibleDisplayFrame fills the part of the window left visible by system
        // decorations such as the status bar, in screen coordinates.
        Rect rectangle = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);

        return rectangle;
    }

    /**
     * Computes and returns the heading in degrees from.latitude/from.longitude to to.latitude/to.longitude
     *
     * @param from Latitude / longitude point
     * @param to Latitude / longitude point
     * @return Heading in degrees between the two points , float value
     */
    public static float heading(@NonNull LatLng from, @NonNull LatLng to)
    {
        // Delegates to SphericalUtil.computeHeading and narrows to float; the value can be
        // negative, which headingNormalized handles.
        return (float)SphericalUtil.computeHeading(from, to);
    }

    public static float headingNormalized(@NonNull LatLng from, @NonNull LatLng to)
    {
        float heading = heading(from, to);

        // Negative headings move into 0–360 by adding 360, so -90 becomes 270 while 45 stays 45.
        return heading < 0 ? heading + 360 : heading;
    }

    public static void hideAllMenuItems(Menu menu)
    {
        setAllMenuItemsVisible(menu, false);
    }

    /**
     * Hides (already) open on-the-fly keyboard
     *
     * @param context Context
     * @param view Input view to hide the keyboard from
     */
    public static void hideSoftKeyboard(@NonNull Context context, View view)
    {
        // The view only supplies the window token; HIDE_NOT_ALWAYS hides the keyboard unless it
        // was shown with SHOW_FORCED.
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static boolean isGestureNavigationEnabled(@NonNull Activity activity)
    {
        // System gesture insets only exist from API 29, so earlier versions report false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false;

        Insets insets;
        // API 30 and later read gesture insets through WindowInsets.Type.systemGestures(), API 29
        // through getSystemGestureInsets; both paths dereference getRootWindowInsets, which is
        // null until the decor view is attached, so the window must already be shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            insets = activity.getWindow().getDecorView().getRootWindowInsets().getInsets(WindowInsets.Type.systemGestures());
        }
        else
        {
            insets = activity.getWindow().getDecorView().getRootWindowInsets().getSystemGestureInsets();
        }

        // Only the left and right edges are checked; a bottom gesture inset alone gives false.
        return insets.left > 0
                || insets.right > 0;
    }

    /**
     * Determines whether provided LatLng coordinate is located inside provided LatLng bounds
     *
     * @param target LatLng coordinate to check if is located inside the bounds
     * @param boundsNorth Corner of the bounds with the lowest latitude and longitude
     * @param boundsSouth Corner of the bounds with the highest latitude and longitude
     * @return Target LatLng is inside the bounds (true) or not (false)
     */
    public static boolean isInside(LatLng target, LatLng boundsNorth, LatLng boundsSouth)
    {
        // Inclusive box test on raw degrees: boundsNorth must hold the minimum latitude and
        // longitude and boundsSouth the maximum, with no wrapping at ±180.
        boolean result = target.latitude >= boundsNorth.latitude && target.longitude >= boundsNorth.longitude
                         && target.latitude <= boundsSouth.latitude && target.longitude <= boundsSouth.longitude;
        return result;
    }

    public static boolean isLocationValid(Location location)
    {
        if (location != null)
        {
            // Exactly (0, 0) is treated as no fix; any other coordinate, including one with a
            // single zero component, counts as valid.
            if (location.getLatitude() != 0.0 || location.getLongitude() != 0.0)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks whether a Service is running or not
     *
     * @param context The context of the class checking the status of the Service
     * @param serviceClass The class to check if running or not
     * @return State of the checked Service
     */
    public static boolean isServiceRunning(@NonNull Context context, Class<?> serviceClass)
    {
        // Services are matched by fully qualified class name; since API 26 getRunningServices
        // reports only the caller's own services.
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

        if (manager != null)
        {
            List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo service : runningServices)
            {
                if (serviceClass.getName().equals(service.service.getClassName()))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Checks the ringer mode, not any stream volume: silent and vibrate count as muted, normal
     * mode does not, and a missing AudioManager reads as not muted.
     */
    public static boolean isVolumeMuted(@NonNull Context context)
    {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        if (audioManager != null)
        {
            int ringerMode = audioManager.getRingerMode();

            return ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE;
        }

        return false;
    }

    private static double latRad(double latitude)
    {
        // ln((1+sin φ)/(1−sin φ))/2 is the Mercator y of the latitude; clamping to ±π and halving
        // makes latitudes beyond about ±85.05 degrees saturate at ±π/2, and at ±90 the infinite
        // log also ends at ±π/2.
        double sine = Math.sin(latitude * Math.PI / 180);
        double radX2 = Math.log((1 + sine) / (1 - sine)) / 2;

        return Math.max(Math.min(radX2, Math.PI), -Math.PI) / 2;
    }

    /**
     * Opens Android application with the app's setting
     *
     * @param context Context
     */
    public static void openApplicationSettings(@NonNull ContextThemeWrapper context)
    {
        // setAction replaces the constructor's action, so the intent opens the application details
        // page for the package named in the uri, a fixed name rather than
        // context.getPackageName().
        final Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        final Uri uri = Uri.fromParts("package", "com.velsarel.android.app.gpxviewer", null);
        intent.setData(uri);
        context.startActivity(intent);
    }

    /**
     * Opens external email application
     *
     * @param context Context
     * @param address Email address
     * @param flags Intent flags
     */
    public static void openEmailApplication(@NonNull ContextThemeWrapper context, String address, int flags)
    {
        try
        {
            // ACTION_SENDTO with a bare "mailto:" uri restricts resolution to email apps; the
            // recipient travels in EXTRA_EMAIL, and the chooser with a null title lets the user
            // pick among them.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setFlags(flags);
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
            context.startActivity(Intent.createChooser(emailIntent, null));
        }
        catch (ActivityNotFoundException ex)
        {
            // When no activity can take the intent, an OK dialog explains it instead of letting
            // the exception escape.
            Dialog.showOkDialog(context, R.string.dialog_no_email_application);
        }
    }

    /**
     * Opens an external internet browser at provided URL (HTTP/HTTPS) address
     *
     * @param context Context
     * @param httpOrHttpsAddress URL address to open
     * @param flags Intent flags
     */
    public static void openInternetBrowser(@NonNull ContextThemeWrapper context, String httpOrHttpsAddress, int flags)
    {
        try
        {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(httpOrHttpsAddress));
            i.setFlags(flags);
            context.startActivity(i);
        }
        catch (ActivityNotFoundException ex)
        {
            Dialog.showOkDialog(context, R.string.dialog_no_internet_browser);
        }
    }

    /**
     * Tries to open the email or/and internet application with provided email/url address
     *
     * @param context Context
     * @param emailOrHttpAddress Email or URL address
     */
    public static void openInternetOrEmailApplication(@NonNull ContextThemeWrapper context, String emailOrHttpAddress)
    {
        // The seven-character "mailto:" scheme is stripped so the EMAIL_ADDRESS pattern can match
        // the bare address.
        if (emailOrHttpAddress.startsWith("mailto:")) emailOrHttpAddress = emailOrHttpAddress.substring(7);

        boolean webUrl = Patterns.WEB_URL.matcher(emailOrHttpAddress).matches();
        boolean email = Patterns.EMAIL_ADDRESS.matcher(emailOrHttpAddress).matches();
        if (!email && webUrl)
            if (!emailOrHttpAddress.startsWith("http://") && !emailOrHttpAddress.startsWith("https://"))
                emailOrHttpAddress = "http://" + emailOrHttpAddress;

        if (email)
        {
            openEmailApplication(context, emailOrHttpAddress, 0);
        }
        else if (webUrl)
        {
            openInternetBrowser(context, emailOrHttpAddress, 0);
        }
    }

    /**
     * Opens Google Play application/web (depends on what's installed on the device)
     * to check the subscription with provided SKU of this app
     *
     * @param context Context
     * @param sku SKU of the subscription
     */
    public static void openManageSubscription(@NonNull ContextThemeWrapper context, String sku)
    {
        try
        {
            // Builds the store's subscription-management page with sku and this app's fixed
            // package as query parameters; a missing handler shows an OK dialog.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://play.google.com/store/account/subscriptions"
                            + "?sku=" + sku + "&package=com.velsarel.android.app.gpxviewer"));
            context.startActivity(i);
        }
        catch(ActivityNotFoundException ex)
        {
            Dialog.showOkDialog(context, R.string.dialog_no_google_play_store);
        }
    }

    /**
     * Opens Google Play application/web (depends on what's installed on the device)
     * with URL address of the app with provided package name
     *
     * @param context Context
     * @param appPackageName Package name of the app
     * @param flags Intent flags
     */
    public static void openPlayStore(@NonNull ContextThemeWrapper context, String appPackageName, int flags)
    {
        try
        {
            // The market: scheme is tried first; if no app handles it, the same details page is
            // opened over https, and only when that also finds no activity is the dialog shown.
            // Both intents carry the same flags.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
            i.setFlags(flags);
            context.startActivity(i);
        }
        catch (ActivityNotFoundException ex)
        {
            try
            {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                i.setFlags(flags);
                context.startActivity(i);
            }
            catch (ActivityNotFoundException ex1)
            {
                Dialog.showOkDialog(context, R.string.dialog_no_google_play_store);
            }
        }
    }

    /**
     * Projects the point onto the line and returns the projection if it lies between the line's end points
     *
     * @param lineStart Start of the line
     * @param lineEnd End of the line
     * @param point Point to project
     * @return Projected point, or null if it lies outside of the line
     */
    public static LatLng pointOnLine(LatLng lineStart, LatLng lineEnd, LatLng point)
    {
        // Shift the start a little if it equals the end, so the line has a length
        if (lineStart.latitude == lineEnd.latitude && lineStart.longitude == lineEnd.longitude)
        {
            // Moving the start 0.00001 degrees south keeps the denominator of u non-zero for a
            // zero-length segment.
            lineStart = new LatLng(lineStart.latitude - 0.00001, lineStart.longitude);
        }

        double xa = lineStart.latitude, ya = lineStart.longitude;
        double xb = lineEnd.latitude, yb = lineEnd.longitude;
        double xp = point.latitude, yp = point.longitude;
        // Latitude and longitude are treated as planar x and y; u is the projection's position as
        // a fraction of the segment, 0 at the start and 1 at the end. Example: segment (0,0)–(0,2)
        // and point (1,1) give u = 2/4 = 0.5 and the closest point (0,1).
        double u  = ((xp - xa) * (xb - xa) + (yp - ya) * (yb - ya))/(Math.pow((xb - xa), 2) + Math.pow((yb - ya), 2));

        LatLng pointClosest = new LatLng(xa + u * (xb - xa), ya + u * (yb - ya));

        // Check pointClosest is within bounds of the start/end points because the lines are finite
        double xMin = Math.min(xa, xb), yMin = Math.min(ya, yb);
        double xMax = Math.max(xa, xb), yMax = Math.max(ya, yb);

        // The bounding-box test rejects projections past either end: point (1,3) on the same
        // segment gives u = 1.5 and (0,3), which lies outside, so null is returned.
        if ((xMin <= pointClosest.latitude && pointClosest.latitude <= xMax) &&
            (yMin <= pointClosest.longitude && pointClosest.longitude <= yMax))
        {
            return pointClosest;
        }
        else
        {
            pointClosest = null;
        }

        return pointClosest;
    }

    /**
     * Refreshes the activity label
     *
     * @param activity Activity
     */
    public static void refreshAppCompatActivityLabel(@NonNull AppCompatActivity activity)
    {
        // The title comes from the label resource declared for this activity; it is applied only
        // when an action bar exists and labelRes is non-zero, and a failed lookup leaves the
        // current title in place.
        PackageManager packageManager = activity.getPackageManager();
        try
        {
            ActivityInfo activityInfo = packageManager.getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
            if (activity.getSupportActionBar() != null)
            {
                if (activityInfo.labelRes != 0)
                {
                    activity.getSupportActionBar().setTitle(activityInfo.labelRes);
                }
            }
        } catch (PackageManager.NameNotFoundException e)
        {
        }
    }

    /**
     * Returns input ARGB color integer without its alpha
     *
     * @param colorArgb ARGB color integer
     * @return Color without alpha
     */
    public static int removeAlpha(int colorArgb)
    {
        // Alpha is forced to 255 while RGB stays, e.g. 0x80112233 becomes 0xFF112233.
        return Color.argb(255, Color.red(colorArgb), Color.green(colorArgb), Color.blue(colorArgb));
    }

    public static void removeMargins(View view)
    {
        // Only RelativeLayout and LinearLayout parameters are reset; any other type, or null,
        // leaves the view untouched. setLayoutParams is called again so the change triggers a new
        // layout.
        ViewGroup.LayoutParams params = view.getLayoutParams();

        if (params instanceof RelativeLayout.LayoutParams)
        {
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)params;
            p.setMargins(0, 0, 0, 0);
            view.setLayoutParams(p);
        }
        else if (params instanceof LinearLayout.LayoutParams)
        {
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) params;
            p.setMargins(0, 0, 0, 0);
            view.setLayoutParams(p);
        }
    }

    /**
     * Arguments are ordered min, max, value: clamp(0, 1, 1.5) returns 1 and clamp(0, 1, -2)
     * returns 0.
     */
    public static float clamp(float min, float max, float value)
    {
        return (value < min) ? min : (value > max) ? max : value;
    }

    private static void setAllMenuItemsVisible(Menu menu, boolean visible)
    {
        // Only the menu's direct items change; items inside submenus keep their own visibility.
        // showAllMenuItems and hideAllMenuItems are the public entry points.
        for (int i=0; i < menu.size(); i++)
        {
            MenuItem mi = menu.getItem(i);
            mi.setVisible(visible);
        }
    }

    public static void setColorFilter(@NonNull Drawable drawable, int color)
    {
        // SRC_IN keeps the drawable's alpha mask and replaces its color, tinting every visible
        // pixel; API 29 and later take a BlendModeColorFilter, older versions the PorterDuff
        // overload with the same mode.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
        {
            BlendMode blendMode = BlendMode.SRC_IN;
            drawable.setColorFilter(new BlendModeColorFilter(color, blendMode));
        }
        else
        {
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    public static void setFullscreen(@NonNull Activity activity)
    {
        // The opposite flag is cleared before the new one is set, so FLAG_FULLSCREEN and
        // FLAG_FORCE_NOT_FULLSCREEN are never left on together; the choice follows
        // mShowInFullscreen at the time of the call.
        if (AppSettings.getInstance().mShowInFullscreen)
        {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else
        {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }

    public static void setOrientationLock(@NonNull Activity activity)
    {
        // Each lock value maps to one requested orientation; NONE returns control to the user's
        // rotation setting through SCREEN_ORIENTATION_USER, and a value matching none of the
        // branches leaves the current request as it is.
        if (AppSettings.getInstance().mOrientationLock == OrientationLock.PORTRAIT)
        {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else if (AppSettings.getInstance().mOrientationLock == OrientationLock.LANDSCAPE)
        {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else if (AppSettings.getInstance().mOrientationLock == OrientationLock.REVERSE_LANDSCAPE)
        {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }
        else if (AppSettings.getInstance().mOrientationLock == OrientationLock.NONE)
        {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    public static void setWindowInsets(View v)
    {
        // The listener runs whenever insets are dispatched to v, and the padding it sets replaces
        // any padding v had before.
        ViewCompat.setOnApplyWindowInsetsListener(v, new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View view, @NonNull WindowInsetsCompat insetsCompat)
            {
                // Pads the view by the insets of the inset types in the mask
                androidx.core.graphics.Insets systemWindowInsets = insetsCompat.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                view.setPadding(systemWindowInsets.left, systemWindowInsets.top, systemWindowInsets.right, systemWindowInsets.bottom);
                // Returning CONSUMED stops these insets from reaching v's children, so they aren't
                // padded a second time.
                return WindowInsetsCompat.CONSUMED;
            }
        });
    }

    public static void setWindowMode(@NonNull Activity activity)
    {
        // Orientation lock and fullscreen flags both come from AppSettings, so calling this again
        // after those settings change reapplies them.
        setOrientationLock(activity);
        setFullscreen(activity);
    }

    public static void showAllMenuItems(Menu menu)
    {
        setAllMenuItemsVisible(menu, true);
    }

    /**
     * Shows a popup menu with icons anchored to the view
     *
     * @param context Context
     * @param menuBuilder Menu to show
     * @param anchorView View the popup is anchored to
     * @return Popup helper
     */
    public static MenuPopupHelper showPopupMenuWithIcons(Context context, MenuBuilder menuBuilder, View anchorView)
    {
        // -1 means no item is preselected; the four-argument overload touches the selection only
        // for values of 0 or more.
        return showPopupMenuWithIcons(context, menuBuilder, anchorView, -1);
    }

    public static MenuPopupHelper showPopupMenuWithIcons(Context context, MenuBuilder menuBuilder, View anchorView, int selectedItem)
    {
        MenuPopupHelper menuHelper = new MenuPopupHelper(context, menuBuilder, anchorView, false, R.attr.popupMenuStyle, 0);
        menuHelper.setForceShowIcon(true);
        // show() throws IllegalStateException when the helper has no anchor view.
        menuHelper.show();

        if (selectedItem > -1)
        {
            ((ShowableListMenu) menuHelper.getPopup()).getListView().setSelection(selectedItem);
        }

        return menuHelper;
    }

    /**
     * Shows on-the-fly keyboard
     *
     * @param context Context
     * @param view Input view to show the keyboard to
     */
    public static void showSoftKeyboard(@NonNull Context context, View view)
    {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks the request as not directly from the user, so HIDE_NOT_ALWAYS in
        // hideSoftKeyboard can close it again; the view has to be the focused input view.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * log2 of how many times mapPx exceeds the fraction's share of worldPx: mapPx 1080, worldPx
     * 256 and fraction 0.01 give log2(421.875) ≈ 8.72, and a zero fraction gives positive
     * infinity.
     */
    private static double zoom(double mapPx, double worldPx, double fraction)
    {
        // Zoom level at which the fraction of the world fits into mapPx
        return Math.log(mapPx / worldPx / fraction) / Math.log(2);
    }
}
