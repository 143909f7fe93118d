/*
 * A node that covers the integers from start to end and can hold child nodes in a map and a link
 * to its parent; a start after the end is rejected when the node is built.
 */
package unnamed;

import java.util.HashMap;

public final class RangeNode {
    public final HashMap children;
    public final int end;
    public RangeNode parent;
    public int start;

    public RangeNode(int start, int end) {
        this.children = new HashMap(0);
        // Failures.fail runs first, and if it returns, the throw null still ends construction with
        // a NullPointerException.
        if (start > end) {
            Failures.fail();
            throw null;
        }
        this.start = start;
        this.end = end;
        this.parent = null;
    }

    @Override
    public final String toString() {
        int identityHashCode = System.identityHashCode(this);
        // The capacity is the length of the identity hash's digits plus four, the length of the
        // "Node" prefix.
        StringBuilder sb = new StringBuilder(String.valueOf(identityHashCode).length() + 4);
        return TextJoin.prefixed(identityHashCode, "Node", sb);
    }
}
