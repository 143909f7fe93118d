/*
 * An immutable map entry: the key must be non-null, the value may be null, and any attempt to set
 * the value throws.
 */
package unnamed;

import java.util.Map;

public final class ImmutableEntry implements Map.Entry, ReadOnlyMarker {
    public final String key;
    public final Object value;

    public ImmutableEntry(Object obj, String str) {
        // A null key throws a NullPointerException here, before any field is assigned.
        str.getClass();
        this.key = str;
        this.value = obj;
    }

    @Override
    public final Object getKey() {
        return this.key;
    }

    @Override
    public final Object getValue() {
        return this.value;
    }

    @Override
    public final Object setValue(Object obj) {
        throw new UnsupportedOperationException();
    }
}
