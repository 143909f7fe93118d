/*
 * R8 outline of the app's capitalize helper (see notes/unnamed.md, row StringCapitalizer; the
 * CameraUpdateFactory part of that row is the real maps class, not this file).
 */
package unnamed;

public final class StringCapitalizer {

    private StringCapitalizer() {
    }

    /** First character upper-cased, the rest unchanged; null or "" gives "". */
    public static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        }
        return Character.toUpperCase(first) + s.substring(1);
    }
}
