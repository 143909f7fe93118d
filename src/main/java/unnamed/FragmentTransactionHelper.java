/*
 * R8 outlines of code sequences the app repeats: string and path building, list reads from the
 * end, a renamed preference and fragment transactions.
 */
package unnamed;

import android.content.SharedPreferences;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

public final class FragmentTransactionHelper {

    private FragmentTransactionHelper() {
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    /** Element n places from the end of the list: n = 1 is the last one. */
    public static Object getFromEnd(int n, List<?> list) {
        return list.get(list.size() - n);
    }

    /** Moves a boolean setting to a new key: stores v under newKey and removes oldKey. */
    public static void renameBoolean(SharedPreferences.Editor editor, String newKey, boolean v, String oldKey) {
        editor.putBoolean(newKey, v);
        editor.remove(oldKey);
    }

    /** Outlined fragmentManager.beginTransaction(); the manager is passed twice by the outline. */
    public static FragmentTransaction beginTransaction(FragmentManager fm, FragmentManager fm2) {
        return fm.beginTransaction();
    }

    /** prefix + n + suffix, e.g. ("%.", 2, "f") gives "%.2f". */
    public static String buildFormat(int n, String prefix, String suffix) {
        return prefix + n + suffix;
    }

    public static StringBuilder newStringBuilder(String s) {
        return new StringBuilder(s);
    }

    public static String joinPath(StringBuilder sb, String separator, String s) {
        return sb.append(separator).append(s).toString();
    }
}
