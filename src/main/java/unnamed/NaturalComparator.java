/*
 * Orders any two objects by the first one's own compareTo, through one shared instance.
 */
package unnamed;

import java.util.Comparator;

public enum NaturalComparator implements Comparator
{
    INSTANCE;
    
    @Override
    public final int compare(final Object o, final Object o2) {
        return ((Comparable)o).compareTo(o2);
    }
}
