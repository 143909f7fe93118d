/*
 * Builds the Android bitmaps drawn as map markers: hue-tinted default pins, direction chevrons,
 * distance badges, outlined text labels, boxed text markers with a spike, track start and end
 * icons and waypoint icons. Icons are cached process-wide in AppState's caching object, mostly as
 * PNG bytes keyed by hue, icon name or cache path, so each hit is decoded into a fresh Bitmap. The
 * plain default pin and the black and white chevrons are instead kept as Bitmap objects. Waypoint
 * lookup tries several sources in a fixed order and ends at the default pin, with a flag deciding
 * whether the marker scale setting is still to be applied.
 */
package com.velsarel.android.app.gpxviewer.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Patterns;

import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A container class with utility methods related to creating bitmaps used as map markers.
 */
public class MapMarker extends MapMarkerBase {

    /**
     * Hue angles in degrees around the colour wheel, passed as the hue argument of
     * getDefaultMarkerBitmap. The track marker code uses green for starts and orange for ends when
     * no hue is given.
     */
    public static final float HUE_RED = 0.0f;

    public static final float HUE_ORANGE = 30.0f;

    public static final float HUE_YELLOW = 60.0f;

    public static final float HUE_GREEN = 120.0f;

    public static final float HUE_CYAN = 180.0f;

    public static final float HUE_AZURE = 210.0f;

    public static final float HUE_BLUE = 240.0f;

    public static final float HUE_VIOLET = 270.0f;

    public static final float HUE_MAGENTA = 300.0f;

    public static final float HUE_ROSE = 330.0f;

    /**
     * Limits for the waypoint name label: at most three drawn lines, each wrapped to at most 18
     * characters.
     */
    private static final int WAYPOINT_NAME_BITMAP_MAX_LINES = 3;

    private static final int WAYPOINT_NAME_BITMAP_MAX_LINE_CHARS = 18;

    /**
     * Accepts "color_marker(...)" whose argument is either # followed by 6 to 8 hex digits or a
     * run of letters. Group 1 captures the whole argument, for example "#FF8800" or "red".
     */
    private static final String COLOR_MARKER = "^color_marker\\(((#[0-9abcdefABCDEF]{6,8})|([a-zA-Z]+))\\)$";

    private static final Pattern COLOR_MARKER_PATTERN = Pattern.compile(COLOR_MARKER);

    /**
     * Accepts "text_marker(...)" with one to three non-whitespace characters, captured as group 1;
     * for example "text_marker(A1)" gives "A1".
     */
    private static final String TEXT_MARKER = "^text_marker\\((\\S{1,3})\\)$";

    private static final Pattern TEXT_MARKER_PATTERN = Pattern.compile(TEXT_MARKER);

    /**
     * Returns the pin drawable, tinted when hue is above -1 and untinted otherwise. Tinted pins
     * are cached as PNG bytes under the hue rounded to an integer, so 29.6 and 30.4 both use key
     * 30 and share whichever tint was made first. When scale is true the result goes through
     * scaleBitmapByScaleSetting. Internal callers pass false when they scale later themselves.
     */
    private static Bitmap getDefaultMarkerBitmap(float hue, boolean scale) {
        Bitmap bitmap = null;

        if (hue > -1.0f) {
            Integer key = Math.round(hue);
            ByteArrayOutputStream bos =
                AppState.getInstance().mCaching.mHueMarkerBitmaps.get(key);

            if (bos != null) {
                // Decoding the stored bytes gives each caller its own Bitmap, so the cached bytes
                // are never altered by a caller.
                bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(bos.toByteArray()));
            }
            else {
                bitmap = BitmapFactory.decodeResource(MainApplication.getAppContext().getResources(),
                                                      R.drawable.ic_place_white_48dp);
                bitmap = Util.changeHue(bitmap, hue);

                bos = new ByteArrayOutputStream();
                // PNG is lossless, so the tinted pixels and transparency are stored exactly.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);

                AppState.getInstance().mCaching.mHueMarkerBitmaps.put(key, bos);
            }
        }
        else {
            if (AppState.getInstance().mCaching.mDefaultMarkerBitmap != null) {
                // Unlike the hue path, the shared Bitmap instance itself is returned; with the
                // scale setting at 100, every caller receives that same object.
                bitmap = AppState.getInstance().mCaching.mDefaultMarkerBitmap;
            }
            else {
                bitmap = BitmapFactory.decodeResource(MainApplication.getAppContext().getResources(),
                                                      R.drawable.ic_place_white_48dp);
                AppState.getInstance().mCaching.mDefaultMarkerBitmap = bitmap;
            }
        }

        if (scale && (bitmap != null)) {
            bitmap = scaleBitmapByScaleSetting(bitmap);
        }

        return bitmap;
    }

    /**
     * Untinted default pin, scaled by the waypoint marker scale setting.
     */
    public static Bitmap getDefaultMarkerBitmap() {
        return getDefaultMarkerBitmap(-1.0f, true);
    }

    /**
     * Pin tinted to the given hue in degrees and scaled by the setting; a hue of -1 or lower gives
     * the untinted pin.
     */
    public static Bitmap getDefaultMarkerBitmap(float hue) {
        return getDefaultMarkerBitmap(hue, true);
    }

    /**
     * Untinted pin without scaling, for callers that scale once at the end or store the result as
     * it is.
     */
    private static Bitmap getDefaultMarkerBitmap(boolean scale) {
        return getDefaultMarkerBitmap(-1.0f, scale);
    }

    /**
     * Draws an 8 dp right-pointing chevron in the given colour. Only black and white results are
     * cached, as Bitmap objects, so any other colour is redrawn on every call, while black or
     * white callers all share one instance.
     */
    public static Bitmap getDirectionMarkerBitmap(int color) {
        Bitmap bitmap = null;

        if (color == Color.BLACK) {
            bitmap = AppState.getInstance().mCaching.mBlackDirectionMarkerBitmap;
        }
        else if (color == Color.WHITE) {
            bitmap = AppState.getInstance().mCaching.mWhiteDirectionMarkerBitmap;
        }

        if (bitmap == null) {
            DisplayMetrics metrics =
                MainApplication.getAppContext().getResources().getDisplayMetrics();

            int width = Util.dpToPx(metrics, 8);
            int height = Util.dpToPx(metrics, 8);
            float y = height / 2.0f;
            // The stroke is a fifth of the side and both lines are inset by one stroke so the
            // round caps stay inside. For example, a 16 px side gives a 3.2 px pen, with lines
            // from (3.2, 3.2) and (3.2, 12.8) meeting at (12.8, 8).
            float pen = width / 5.0f;

            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            if (bitmap == null) {
                return null;
            }

            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setAntiAlias(true);

            paint.setColor(Color.TRANSPARENT);
            canvas.drawRect(0, 0, width, height, paint);

            paint.setColor(color);
            paint.setStrokeWidth(pen);
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawLine(pen, pen, (width - pen), y, paint);
            canvas.drawLine(pen, (height - pen), (width - pen), y, paint);

            if (color == Color.BLACK) {
                AppState.getInstance().mCaching.mBlackDirectionMarkerBitmap = bitmap;
            }
            else if (color == Color.WHITE) {
                AppState.getInstance().mCaching.mWhiteDirectionMarkerBitmap = bitmap;
            }
        }

        return bitmap;
    }

    /**
     * Draws a 30 dp round badge: a black disc with a white disc inset by a twelfth of the width,
     * leaving a black ring. The number is centred in black at a third of the width in size.
     */
    public static Bitmap getDistanceMarkerBitmap(String number) {
        DisplayMetrics metrics = MainApplication.getAppContext().getResources().getDisplayMetrics();

        int width = Util.dpToPx(metrics, 30);
        int height = Util.dpToPx(metrics, 30);
        float x = width / 2.0f;
        float y = height / 2.0f;
        float pen = width / 12.0f;
        float fontSize = width / 3.0f;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        if (bitmap == null) {
            return null;
        }

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        paint.setColor(Color.TRANSPARENT);
        canvas.drawRect(0, 0, width, height, paint);

        paint.setColor(Color.BLACK);
        canvas.drawCircle(x, y, x, paint);

        paint.setColor(Color.WHITE);
        // Width and height are equal, so x serves as the vertical centre too.
        canvas.drawCircle(x, x, (x - pen), paint);

        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(fontSize);
        // The baseline sits a third of the font size below the centre, so the glyphs appear
        // vertically centred rather than resting on the middle line.
        canvas.drawText(number, x, (y + (fontSize / 3)), paint);

        return bitmap;
    }

    /**
     * Note: all strings should be newline separated - '\n'.
     */
    public static Bitmap getDistanceTextMarkerBitmap(String text, int bgColor, int textColor) {
        // Makes the bitmap 8 dp wide per character of the longest line and 16 dp tall per line.
        // Every line is drawn first as a stroke in textColor and then filled with bgColor at the
        // same spot.
        DisplayMetrics metrics = MainApplication.getAppContext().getResources().getDisplayMetrics();

        // split drops trailing empty strings, so text made only of newlines such as "\n\n" yields
        // no items. The whole text is then used as one line, so items[0] always exists.
        String[] items = text.split("\n");
        if (items.length == 0) {
            items = new String[] { text };
        }

        String longestItem = items[0];
        for (int i = 1; i < items.length; i++) {
            if (items[i].length() > longestItem.length()) {
                longestItem = items[i];
            }
        }

        int fontSize = Util.dpToPx(metrics, 10);
        int strokeWidth = Util.dpToPx(metrics, 3);
        int lineHeight = Util.dpToPx(metrics, 16);
        int width = Util.dpToPx(metrics, (longestItem.length() * 8));
        int height = Util.dpToPx(metrics, (items.length * 16));
        float x = width / 2.0f;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (bitmap == null) {
            return null;
        }

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();

        paint.setAntiAlias(true);
        paint.setAlpha(0);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(fontSize);

        // Clears every pixel to fully transparent before any text is drawn.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        for (int i = 0; i < items.length; i++) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(textColor);
            // Baselines fall at 0.65 of each row; for a 16 dp row the first is at 10.4 dp and the
            // second at 26.4 dp, leaving room below for descenders and the stroke.
            canvas.drawText((items[i]), x, ((i + 0.65f) * lineHeight), paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(bgColor);
            canvas.drawText(items[i], x, ((i + 0.65f) * lineHeight), paint);
        }

        return bitmap;
    }

    /**
     * Draws a square of 35 dp times scale. Its upper part is a black-framed white box holding the
     * text, and its bottom fifth is a downward spike whose tip at the bottom centre marks the
     * location. For scale 1.5 the side is 52 dp, since the int cast truncates 52.5.
     */
    public static Bitmap getTextMarkerBitmap(String text, float scale) {
        DisplayMetrics metrics = MainApplication.getAppContext().getResources().getDisplayMetrics();

        int width = Util.dpToPx(metrics, ((int) (35.0f * scale)));
        int height = Util.dpToPx(metrics, ((int) (35.0f * scale)));
        // The frame is a twentieth of the width and the spike a fifth of the height. y is the
        // vertical centre of the box above the spike, not of the whole bitmap.
        float border = width / 20.0f;
        float spike = height / 5.0f;
        float x = width / 2.0f;
        float y = (height - spike) / 2.0f;
        float fontSize = width / 3.0f;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        if (bitmap == null) {
            return null;
        }

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        paint.setColor(Color.TRANSPARENT);
        canvas.drawRect(0, 0, width, height, paint);

        paint.setColor(Color.BLACK);
        canvas.drawRect(0, 0, width, (height - spike), paint);

        paint.setColor(Color.WHITE);
        canvas.drawRect(border, border, (width - border), (height - spike - border), paint);

        // The black triangle spans 2 * spike / 1.5 along the box's bottom edge and ends at the
        // bottom centre.
        Path spikePathFrame = new Path();
        spikePathFrame.moveTo(x - (spike / 1.5f), height - spike);
        spikePathFrame.lineTo(x, height);
        spikePathFrame.lineTo(x + (spike / 1.5f), height - spike);
        spikePathFrame.lineTo(x - (spike / 1.5f), height - spike);

        paint.setColor(Color.BLACK);
        canvas.drawPath(spikePathFrame, paint);

        // The white triangle is inset by the frame width and its base is raised into the box, so
        // it merges with the white interior and only a black outline remains along the spike.
        Path spikePath = new Path();
        spikePath.moveTo(x - (spike / 1.5f) + border, (height - spike) - (border * 1.5f));
        spikePath.lineTo(x, (height) - (border * 1.75f));
        spikePath.lineTo(x + (spike / 1.5f) - border, (height - spike) - (border * 1.5f));
        spikePath.lineTo(x - (spike / 1.5f) + border, (height - spike) - (border * 1.5f));

        paint.setColor(Color.WHITE);
        canvas.drawPath(spikePath, paint);

        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(fontSize);
        // Text is centred horizontally, with its baseline a third of the font size below the box
        // centre.
        canvas.drawText(text, x, (y + (fontSize / 3)), paint);

        return bitmap;
    }

    /**
     * End-of-track marker; see getTrackMarkerBitmap.
     */
    public static Bitmap getTrackEndMarkerBitmap(Activity activity, float hue) {
        return getTrackMarkerBitmap(activity, hue, false);
    }

    /**
     * Resolves the icon name chosen in settings for track starts or ends. The name is first looked
     * up in the PNG byte cache; on a miss, a name other than "default" is decoded as a marker icon
     * file and cached. Failing that, a drawable resource of that name is tried. The last resort is
     * the default pin tinted with hue, or green for a start and orange for an end when hue is -1
     * or lower. The pin is fetched unscaled so that the final step scales every result exactly
     * once.
     */
    public static Bitmap getTrackMarkerBitmap(Activity activity, float hue, boolean startMarker) {
        AppSettings appSettings = AppSettings.getInstance();
        String icon = (startMarker ? appSettings.mStartMarkerIcon : appSettings.mEndMarkerIcon);
        Bitmap bitmap = null;
        ByteArrayOutputStream bos =
            AppState.getInstance().mCaching.mCachedBitmaps.get(icon);

        if (bos == null) {
            if (!icon.equals("default")) {
                bitmap = FileSystem.decodeMarkerIconFile(activity, icon);

                if (bitmap != null) {
                    bos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                    AppState.getInstance().mCaching.mCachedBitmaps.put(icon, bos);
                }
            }
        }
        else {
            bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(bos.toByteArray()));
        }

        // The name "default" always reaches this branch, even after a cache hit, so it resolves to
        // a drawable or a tinted pin. Results of this branch are not stored under the icon name.
        if ((bitmap == null) || icon.equals("default")) {
            int resId = Util.getDrawableId(activity, icon);

            if (resId != 0) {
                bitmap = BitmapFactory.decodeResource(MainApplication.getAppContext().getResources(),
                                                      resId);
            }
            else {
                if (hue > -1.0f) {
                    bitmap = getDefaultMarkerBitmap(hue, false);
                }
                else {
                    bitmap = getDefaultMarkerBitmap((startMarker ? HUE_GREEN : HUE_ORANGE), false);
                }
            }
        }

        if (bitmap != null) {
            bitmap = scaleBitmapByScaleSetting(bitmap);
        }

        return bitmap;
    }

    /**
     * Start-of-track marker; see getTrackMarkerBitmap.
     */
    public static Bitmap getTrackStartMarkerBitmap(Activity activity, float hue) {
        return getTrackMarkerBitmap(activity, hue, true);
    }

    /**
     * Custom icons are tried in this order: a drawable name or existing file path, a color_marker
     * or text_marker spec, a path inside the zipped tracks file or beside the tracks file, and
     * finally a web link downloaded to the disk cache. Symbols are tried first as an entry inside
     * the zipped tracks file, then through their mapping in settings. Every failure ends at the
     * default symbol icon or the default pin.
     */
    public static Bitmap getWaypointMarkerBitmap(Activity activity, Waypoint waypoint) {
        Bitmap bitmap = null;

        // doScale starts true and is cleared when a bitmap comes from the text marker, a drawable
        // resource or the byte-cache step below. That step either decodes with the scale setting
        // or returns stored bytes.
        boolean doScale = true;
        boolean customIconIsDrawable = false;
        String iconMarker = null;
        InputStream is = null;

        if (waypoint != null) {
            if (waypoint.mCustomIcon) {
                iconMarker = waypoint.mIcon;

                // A non-zero id means the icon names a bundled drawable. The flag keeps such names
                // out of the spec parsing below and out of file decoding later, so they reach the
                // resource lookup.
                if (Util.getDrawableId(activity, iconMarker) != 0) {
                    customIconIsDrawable = true;
                }

                // An existing icon file or a drawable is used directly
                if ((iconMarker == null) ||
                    ((!(new File(iconMarker)).exists()) &&
                    (!customIconIsDrawable))) {

                    if (iconMarker != null) {
                        String color = null;
                        Matcher colorMarkerMatcher = COLOR_MARKER_PATTERN.matcher(iconMarker);
                        Matcher textMarkerMatcher = TEXT_MARKER_PATTERN.matcher(iconMarker);

                        // A colour spec tints the default pin with the hue of that colour. Names
                        // in DEFAULT_COLOR_NAMES map directly, anything else is parsed as a hex
                        // ARGB string, and hsv[0] is used as the hue. The pin is fetched unscaled
                        // and doScale stays true, so it is scaled once at the end.
                        if (colorMarkerMatcher.find()) {
                            color = colorMarkerMatcher.group(1);

                            if (color != null) {
                                // Lowercasing lets mixed-case names such as "Red" match the name
                                // table.
                                color = color.toLowerCase(AppSettings.LOCALE);

                                int colorInt = AppSettings.DEFAULT_COLOR_NAMES.containsKey(color) ?
                                    AppSettings.DEFAULT_COLOR_NAMES.get(color) : Util.argb2color(color);

                                String argb = Util.color2argb(colorInt);
                                float[] hsv = Util.argb2hsvArray(argb);

                                bitmap = getDefaultMarkerBitmap(hsv[0], false);
                            }

                            doScale = true;
                        }
                        else if (textMarkerMatcher.find()) {
                            String text = textMarkerMatcher.group(1);

                            if (text != null) {
                                // The setting is a percentage, so 150 gives 1.5. The text marker
                                // is drawn at that size directly, which is why doScale is cleared
                                // to avoid scaling it again.
                                float textBitmapScale = AppSettings.getInstance().mWaypointMarkerScale / 100.0f;
                                bitmap = getTextMarkerBitmap(text, textBitmapScale);

                                if (bitmap != null) {
                                    doScale = false;
                                }
                            }
                        }
                    }

                    // Look for the icon inside the zipped tracks file or next to the tracks file
                    if (bitmap == null) {
                        TracksFile tracksFile = waypoint.getTracksFile();

                        if (tracksFile != null) {
                            File file = new File(tracksFile.mFilePath);
                            String filePath = file.getAbsolutePath();

                            // For a zipped tracks file, the icon path is opened as an entry inside
                            // the archive; the stream is decoded further down.
                            if (FileSystem.isTracksFileZipped(filePath)) {
                                is = FileSystem.getInputStreamForPathInZipFile(filePath, iconMarker);
                            }

                            // Otherwise the icon is taken as relative to the tracks file's folder,
                            // so "icons/pin.png" next to "/sdcard/trip.gpx" becomes
                            // "/sdcard/icons/pin.png".
                            if (is == null) {
                                if (waypoint.mIcon != null) {
                                    File gpxFileDir = file.getParentFile();
                                    File iconMarkerFile =
                                        new File(gpxFileDir.getAbsolutePath(), waypoint.mIcon);

                                    iconMarker = iconMarkerFile.getAbsolutePath();
                                }
                            }
                        }
                    }
                }
            }
            else {
                // A waypoint without a custom icon is drawn by its symbol. It is first looked for
                // as an entry of the same name inside a zipped tracks file, then through the
                // settings table of symbol icons. An empty symbol and an unknown symbol both
                // resolve to the "default" entry.
                TracksFile tracksFile = waypoint.getTracksFile();

                if ((tracksFile != null) &&
                    FileSystem.isTracksFileZipped((new File(tracksFile.mFilePath)).getAbsolutePath())) {

                    InputStream is2 =
                        FileSystem.getInputStreamForPathInZipFile((new File(tracksFile.mFilePath)).getAbsolutePath(),
                                                                  waypoint.mSymbol, true);

                    if (is2 != null) {
                        iconMarker = waypoint.mSymbol;
                        is = is2;

                        // Set so the settings lookup below is skipped and the zip entry name is
                        // not later decoded as a file path.
                        customIconIsDrawable = true;
                    }
                }

                if (!customIconIsDrawable) {
                    iconMarker =
                        AppSettings.getInstance().mWaypointSymbolIcons
                                    .get((!waypoint.mSymbol.equals("") ? waypoint.mSymbol : "default"));

                    if (iconMarker == null) {
                        iconMarker = AppSettings.getInstance().mWaypointSymbolIcons.get("default");
                    }
                }
            }
        }

        // Every source that produced a name or stream passes through the byte cache keyed by
        // iconMarker. On a miss, a stream or file path is decoded with the scale setting passed
        // in, and icons of 32 by 32 px or smaller are doubled. "default" instead yields the scaled
        // default pin. The result is then stored and doScale cleared.
        if ((bitmap == null) && (iconMarker != null)) {
            ByteArrayOutputStream bos =
                AppState.getInstance().mCaching.mCachedBitmaps.get(iconMarker);

            if (bos == null) {
                if (!iconMarker.equals("default")) {
                    // A stream from a zip entry takes priority. A drawable name is skipped here
                    // because it is not a file; the resource lookup below handles it.
                    if (is != null) {
                        bitmap = FileSystem.decodeMarkerIconFile(
                            activity,
                            is,
                            AppSettings.getInstance().mWaypointMarkerScale / 100.0f);
                    }
                    else if (!customIconIsDrawable) {
                        bitmap = FileSystem.decodeMarkerIconFile(
                            activity,
                            iconMarker,
                            AppSettings.getInstance().mWaypointMarkerScale / 100.0f);
                    }

                    // @Note: Some icons are very small.
                    // Scale them up with filtering, so they look better.

                    if ((bitmap != null) &&
                        ((bitmap.getWidth() <= 32) && (bitmap.getHeight() <= 32))) {

                        bitmap = scaleBitmapByFactor2(bitmap);
                    }
                }
                else {
                    bitmap = getDefaultMarkerBitmap(true);
                }

                if (bitmap != null) {
                    bos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                    AppState.getInstance().mCaching.mCachedBitmaps.put(iconMarker, bos);

                    doScale = false;
                }
            }
            else {
                bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(bos.toByteArray()));
                doScale = false;
            }

            // A zip entry stream, decoded above or left unused on a cache hit, is closed here.
            if (is != null) {
                try {
                    is.close();
                }
                catch (IOException e) {
                    // ignored
                }
            }
        }

        // Reached when nothing above produced a bitmap. A drawable named by iconMarker is decoded,
        // scaled and cached, and doScale is cleared. Otherwise a custom icon that is a web URL is
        // used, and anything else falls back to the default symbol icon from settings.
        if (bitmap == null) {
            int resId = Util.getDrawableId(activity, iconMarker);

            if (resId != 0) {
                bitmap = BitmapFactory.decodeResource(MainApplication.getAppContext().getResources(),
                                                      resId);
                bitmap = scaleBitmapByScaleSetting(bitmap);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                AppState.getInstance().mCaching.mCachedBitmaps.put(iconMarker, bos);
                doScale = false;
            }
            else {
                boolean iconIsUrlLink = false;

                if ((waypoint != null) && waypoint.mCustomIcon && (waypoint.mIcon != null)) {
                    Matcher matcher = Patterns.WEB_URL.matcher(waypoint.mIcon);
                    iconIsUrlLink = matcher.matches();
                }

                if (iconIsUrlLink) {
                    // The link is mapped to a path in the on-disk image cache. The in-memory byte
                    // cache is keyed by that path, and the image is downloaded only when the file
                    // is not already on disk.
                    String imgCachePath = DiskCache.getImageCachePathForLink(activity, waypoint.mIcon, true);

                    if (imgCachePath != null) {
                        ByteArrayOutputStream bos = AppState.getInstance().mCaching.mCachedBitmaps.get(imgCachePath);

                        if (bos == null) {
                            File imgCacheFile = new File(imgCachePath);

                            if (imgCacheFile.exists() ||
                                Network.saveImageToFile(waypoint.mIcon, imgCachePath)) {

                                bitmap = FileSystem.decodeMarkerIconFile(activity, imgCachePath);

                                if (bitmap != null) {
                                    // @Note: Some icons are very small.
                                    // Use filtering to scale them up, so they look better.

                                    if ((bitmap.getWidth() <= 32) && (bitmap.getHeight() <= 32)) {
                                        bitmap = scaleBitmapByFactor2(bitmap);
                                    }

                                    bos = new ByteArrayOutputStream();
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);

                                    AppState.getInstance().mCaching.mCachedBitmaps.put(imgCachePath, bos);
                                }
                            }
                        }
                        else {
                            bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(bos.toByteArray()));
                        }
                    }

                    // A failed download, a failed decode or a link with no cache path still yields
                    // the unscaled default pin, which the final step scales.
                    if (bitmap == null) {
                        bitmap = getDefaultMarkerBitmap(false);
                    }
                }
                else {
                    // @Note: Fall back to the default waypoint symbol icon.

                    iconMarker = AppSettings.getInstance().mWaypointSymbolIcons.get("default");

                    if (iconMarker.equals("default")) {
                        bitmap = getDefaultMarkerBitmap(false);
                    }
                    else {
                        ByteArrayOutputStream bos = AppState.getInstance().mCaching.mCachedBitmaps.get(iconMarker);

                        if (bos == null) {
                            bitmap = FileSystem.decodeMarkerIconFile(activity, iconMarker);

                            if (bitmap != null) {
                                // @Note: Some icons are very small.
                                // Use filtering to scale them up, so they look better.

                                if ((bitmap.getWidth() <= 32) && (bitmap.getHeight() <= 32)) {
                                    bitmap = scaleBitmapByFactor2(bitmap);
                                }

                                bos = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);

                                AppState.getInstance().mCaching.mCachedBitmaps.put(iconMarker, bos);
                            }
                            else {
                                bitmap = getDefaultMarkerBitmap(false);
                            }
                        }
                        else {
                            bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(bos.toByteArray()));
                        }
                    }
                }
            }
        }

        // Only bitmaps not already scaled on the way here are scaled, such as a colour-tinted pin
        // or the default pin.
        if (doScale && (bitmap != null)) {
            bitmap = scaleBitmapByScaleSetting(bitmap);
        }

        return bitmap;
    }

    /**
     * Word-wraps the name into lines of up to 18 characters and draws up to three of them, centred
     * as black text with a white outline. Each window breaks after its last space, or is cut hard
     * when it has none. For "Old Mill Bridge North Gate" the first window ends at index 18 and the
     * last space before it is at 15, giving "Old Mill Bridge" and "North Gate". An empty name
     * gives no lines, and null is returned.
     */
    public static Bitmap getWaypointNameBitmap(String name) {
        ArrayList<String> items = new ArrayList<String>();
        int maxWidth = 0;

        for (int start = 0; start < name.length(); ) {
            int end = start + WAYPOINT_NAME_BITMAP_MAX_LINE_CHARS;
            end = Math.min(end, name.length());
            boolean found = false;

            // The final window, which reaches the end of the name, is taken whole without looking
            // for a space.
            if (end < name.length()) {
                for (int i = (end - 1); i >= start; i--) {
                    if (name.charAt(i) == ' ') {
                        // end moves to just past the space, which is always at least start + 1, so
                        // every pass advances and the loop ends.
                        end = i + 1;  // including space
                        found = true;

                        String item = name.substring(start, end);
                        item = item.trim();
                        items.add(item);

                        if (item.length() > maxWidth) {
                            maxWidth = item.length();
                        }
                        break;
                    }
                }
            }

            if (!found) {
                String item = name.substring(start, end);
                // Trimming drops the break space; a window made only of spaces becomes an empty
                // line.
                item = item.trim();
                items.add(item);

                if (item.length() > maxWidth) {
                    maxWidth = item.length();
                }
            }

            start = end;
        }

        Bitmap bitmap = null;

        if (items.size() > 0) {
            // With more than three lines, the third gets an ellipsis to show the name continues;
            // later lines are never drawn.
            if (items.size() > WAYPOINT_NAME_BITMAP_MAX_LINES) {
                items.set(2, items.get(2) + "…");
            }

            DisplayMetrics metrics =
                MainApplication.getAppContext().getResources().getDisplayMetrics();

            Context context = MainApplication.getAppContext();
            float scale = 1.0f;

            if ((context != null) &&
                (context.getResources() != null) &&
                (context.getResources().getConfiguration() != null)) {

                // The system font scale enlarges the label along with the user's text size;
                // without a usable configuration the scale stays at 1.
                scale = context.getResources().getConfiguration().fontScale;
            }

            // Truncated to whole dp, so font scale 1.15 gives 14 rather than 14.95. The width
            // allows charIncWithScale minus 2 dp per character of the longest line; for example,
            // 15 characters at scale 1 take 165 dp.
            int charIncWithScale = (int) (13.0f * scale);
            int fontSize = Util.dpToPx(metrics, charIncWithScale);
            int strokeWidth = Util.dpToPx(metrics, 2);
            int lineHeight = fontSize + 3;
            int width = Util.dpToPx(metrics, maxWidth * (charIncWithScale - 2));
            // The last drawn baseline lies at strokeWidth plus the lines' height; half the font
            // size below it leaves room for descenders and the halo.
            int height = strokeWidth + Math.min(items.size(), WAYPOINT_NAME_BITMAP_MAX_LINES) * (lineHeight) + fontSize / 2;
            float x = width / 2.0f;

            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            if (bitmap == null) {
                return null;
            }

            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();

            paint.setAntiAlias(true);
            paint.setAlpha(0);
            paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(fontSize);

            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            for (int i = 0; (i < items.size()) && (i < WAYPOINT_NAME_BITMAP_MAX_LINES); i++) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(strokeWidth);

                paint.setColor(Color.WHITE);
                // The white stroke is drawn first and the black fill over it at the same baseline,
                // so the text keeps a white halo on any map background.
                canvas.drawText(items.get(i), x, (strokeWidth + ((i + 1) * lineHeight)), paint);

                paint.setStyle(Paint.Style.FILL);

                paint.setColor(Color.BLACK);
                canvas.drawText(items.get(i), x, (strokeWidth + ((i + 1) * lineHeight)), paint);
            }
        }

        return bitmap;
    }

    /**
     * The waypoint icon with the name bitmap centred under it, or the icon alone when the name
     * gives none. The icon keeps its top rows, so its bottom centre lies at the icon's height.
     */
    public static Bitmap getWaypointMarkerWithNameBitmap(Bitmap icon, String name) {
        Bitmap nameBitmap = getWaypointNameBitmap(name);

        if (nameBitmap == null) {
            return icon;
        }

        Bitmap bitmap = Bitmap.createBitmap(Math.max(icon.getWidth(), nameBitmap.getWidth()),
                                            icon.getHeight() + nameBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(icon, (bitmap.getWidth() - icon.getWidth()) / 2.0f, 0.0f, null);
        canvas.drawBitmap(nameBitmap, (bitmap.getWidth() - nameBitmap.getWidth()) / 2.0f, icon.getHeight(), null);

        return bitmap;
    }

    /**
     * Doubles both sides with filtering, so 20 by 24 px becomes 40 by 48 px; it is used for icons
     * of 32 px or smaller.
     */
    private static Bitmap scaleBitmapByFactor2(Bitmap bitmap) {
        return Bitmap.createScaledBitmap(bitmap,
                                         (bitmap.getWidth() << 1),
                                         (bitmap.getHeight() << 1),
                                         true);
    }


    /**
     * Applies the waypoint marker scale percentage; for example, 150 turns 48 by 48 px into 72 by
     * 72 px. Sizes are truncated by the int cast, and at exactly 100 the same instance is returned
     * unchanged.
     */
    private static Bitmap scaleBitmapByScaleSetting(Bitmap bitmap) {
        if (AppSettings.getInstance().mWaypointMarkerScale != 100) {
            float scale = AppSettings.getInstance().mWaypointMarkerScale / 100.0f;
            bitmap = Bitmap.createScaledBitmap(bitmap,
                                               (int) (bitmap.getWidth() * scale),
                                               (int) (bitmap.getHeight() * scale),
                                               true);
        }

        return bitmap;
    }

}
