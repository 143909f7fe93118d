/*
 * R8 outline called where compareTo meets an item without a name. The callers then sort items
 * without a name before named ones; this outline does nothing more.
 */
package unnamed;

public final class NullHandler {

    private NullHandler() {
    }

    public static void handleNull() {
    }
}
