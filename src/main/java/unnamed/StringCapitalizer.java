/*
 * R8 outline of the app's capitalize helper.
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
