/*
 * A mutable, serializable int holder whose string form is just the number.
 */
package unnamed;

import java.io.Serializable;

public final class CounterValue implements Serializable {
    public int value;

    public CounterValue() {
    }
    public final String toString() {
        return String.valueOf(this.value);
    }
}
