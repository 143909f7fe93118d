/*
 * Stand-in for uk.me.jstott.jcoord.MGRSRef (jcoord, not served): a Military Grid Reference
 * System reference on the WGS84 UTM grid (called unnamed.MGRSCoord in the decompiled code): UTM
 * zone number and band letter, the 100 km square's column (easting) and row (northing) letters,
 * and the easting and northing in metres inside that square. toString gives the 1 m form with a
 * two-digit zone, as GeographicLib writes it, e.g. "31UDQ4825111943" (Eiffel Tower); the String
 * constructor reads that form with 0 to 10 digits (precision 100 km to 1 m), spaces allowed,
 * letters in either case.
 */
package uk.me.jstott.jcoord;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MGRSRef {
    /** Column letters: sets 1/4 use A..H, 2/5 J..R, 3/6 S..Z (I and O skipped). */
    private static final String COLUMN_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ";
    /** Row letters, a 2000 km cycle; even sets start five letters later (at F). */
    private static final String ROW_LETTERS = "ABCDEFGHJKLMNPQRSTUV";
    private static final Pattern FORMAT = Pattern.compile("(\\d{1,2})([A-Z])([A-Z])([A-Z])(\\d{0,10})");

    private final int utmZoneNumber;
    private final char utmZoneChar;
    private final char eastingID;
    private final char northingID;
    private final int easting;
    private final int northing;

    public MGRSRef(UTMRef utm) {
        utmZoneNumber = utm.getLngZone();
        utmZoneChar = utm.getLatZone();
        int set = (utmZoneNumber - 1) % 6;
        int e = (int) Math.floor(utm.getEasting());
        int n = (int) Math.floor(utm.getNorthing());
        int column = e / 100000;
        if (column < 1 || column > 8) {
            throw new IllegalArgumentException("Easting " + utm.getEasting() + " is outside the MGRS columns");
        }
        eastingID = COLUMN_LETTERS.charAt((set % 3) * 8 + column - 1);
        int row = (n % 2000000) / 100000;
        northingID = ROW_LETTERS.charAt((row + (set % 2 == 1 ? 5 : 0)) % 20);
        easting = e % 100000;
        northing = n % 100000;
    }

    /** Throws IllegalArgumentException for text that is not an MGRS reference. */
    public MGRSRef(String ref) {
        String text = ref.replaceAll("\\s", "").toUpperCase(Locale.ROOT);
        Matcher m = FORMAT.matcher(text);
        if (!m.matches() || m.group(5).length() % 2 != 0) {
            throw new IllegalArgumentException("Not an MGRS reference: " + ref);
        }
        utmZoneNumber = Integer.parseInt(m.group(1));
        utmZoneChar = m.group(2).charAt(0);
        eastingID = m.group(3).charAt(0);
        northingID = m.group(4).charAt(0);
        if (utmZoneNumber < 1 || utmZoneNumber > 60 || UTMRef.BAND_LETTERS.indexOf(utmZoneChar) < 0
                || COLUMN_LETTERS.indexOf(eastingID) < 0 || ROW_LETTERS.indexOf(northingID) < 0) {
            throw new IllegalArgumentException("Not an MGRS reference: " + ref);
        }
        String digits = m.group(5);
        int precision = digits.length() / 2;
        int scale = (int) Math.pow(10, 5 - precision);
        easting = precision == 0 ? 0 : Integer.parseInt(digits.substring(0, precision)) * scale;
        northing = precision == 0 ? 0 : Integer.parseInt(digits.substring(precision)) * scale;
    }

    public int getUtmZoneNumber() {
        return utmZoneNumber;
    }

    public char getUtmZoneChar() {
        return utmZoneChar;
    }

    public char getEastingID() {
        return eastingID;
    }

    public char getNorthingID() {
        return northingID;
    }

    /** Metres east inside the 100 km square. */
    public int getEasting() {
        return easting;
    }

    /** Metres north inside the 100 km square. */
    public int getNorthing() {
        return northing;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "%02d%c%c%c%05d%05d", utmZoneNumber, utmZoneChar, eastingID, northingID, easting, northing);
    }
}
