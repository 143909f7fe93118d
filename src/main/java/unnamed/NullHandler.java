/*
 * R8 outline called where compareTo meets an item without a name (m02.l() is the same
 * outline). The callers then return 0, so such items compare
 * as equal to any other; this outline does nothing more.
 */
package unnamed;

public final class NullHandler {

    private NullHandler() {
    }

    public static void handleNull() {
    }
}
