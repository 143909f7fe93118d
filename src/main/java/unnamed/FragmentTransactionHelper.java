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
    public static Object elementFromEnd(int n, List<?> list) {
        return list.get(list.size() - n);
    }

    /** Element n places from the end of the list: n = 1 is the last one. */
    public static Object getFromEnd(int n, List<?> list) {
        return list.get(list.size() - n);
    }

    public static StringBuilder startStringBuilder(String s) {
        return new StringBuilder(s);
    }

    /** Moves a boolean setting to a new key: stores v under newKey and removes oldKey. */
    public static void renameBoolean(SharedPreferences.Editor editor, String newKey, boolean v, String oldKey) {
        editor.putBoolean(newKey, v);
        editor.remove(oldKey);
    }

    /** Outlined FragmentManager.beginTransaction(); both arguments are the same manager. */
    public static FragmentTransaction createTransaction(FragmentManager fm, FragmentManager fm2) {
        return fm.beginTransaction();
    }

    /** Outlined fragmentManager.beginTransaction(); the manager is passed twice by the outline. */
    public static FragmentTransaction beginTransaction(FragmentManager fm, FragmentManager fm2) {
        return fm.beginTransaction();
    }

    /** Same outline as beginTransaction. */
    public static FragmentTransaction f(FragmentManager fm, FragmentManager fm2) {
        return fm.beginTransaction();
    }

    public static String buildFileName(String a, String b, String c) {
        return a + b + c;
    }

    /** prefix + n + suffix, e.g. ("%.", 2, "f") gives "%.2f". */
    public static String buildFormat(int n, String prefix, String suffix) {
        return prefix + n + suffix;
    }

    public static StringBuilder newBuilder(String s) {
        return new StringBuilder(s);
    }

    public static StringBuilder newStringBuilder(String s) {
        return new StringBuilder(s);
    }

    /**
     * Builder seeded with the path of a zipped tracks file; the caller appends the separator and
     * the entry name, giving the path of that entry written after the archive path.
     */
    public static StringBuilder parentOf(String trackPath) {
        return new StringBuilder(trackPath);
    }

    public static String appendAndBuild(StringBuilder sb, String separator, String s) {
        return sb.append(separator).append(s).toString();
    }

    public static String joinPath(StringBuilder sb, String separator, String s) {
        return sb.append(separator).append(s).toString();
    }
}
