/*
 * Passes a class table, a class factor, a state table, a lengths array and a name straight to
 * StateMachineModel, adding no per-instance state. It also exposes three public static int arrays
 * filled once when the class loads. TABLE_A has 32 entries and TABLE_B six, each entry built by
 * PackedIntTable.pack from eight small values, and ZEROS holds six zeros, the same length as
 * TABLE_B.
 */
package unnamed;

public final class RuleTable extends StateMachineModel
{
    public static final int[] TABLE_A;
    public static final int[] TABLE_B;
    public static final int[] ZEROS = {0, 0, 0, 0, 0, 0};
    
    public RuleTable(final PackedIntTable classTable, final int classFactor, final PackedIntTable stateTable, final int[] lengths, final String name) {
        super(classTable, classFactor, stateTable, lengths, name);
    }
    
    static {
        // The static block runs once during class initialization, so both arrays are complete
        // before any code can read them; final fixes only the array references, and the elements
        // stay writable.
        TABLE_A = new int[] { PackedIntTable.pack(1, 0, 0, 0, 0, 0, 0, 0), PackedIntTable.pack(0, 0, 0, 0, 0, 0, 0, 0), PackedIntTable.pack(0, 0, 0, 0, 0, 0, 0, 0), PackedIntTable.pack(0, 0, 0, 1, 0, 0, 0, 0), PackedIntTable.pack(0, 0, 0, 0, 0, 0, 0, 0), PackedIntTable.pack(0, 0, 0, 0, 0, 0, 0, 0), PackedIntTable.pack(0, 0, 0, 0, 0, 0, 0, 0), PackedIntTable.pack(0, 0, 0, 0, 0, 0, 0, 0), PackedIntTable.pack(0, 0, 0, 0, 0, 0, 0, 0), PackedIntTable.pack(0, 0, 0, 0, 0, 0, 0, 0), PackedIntTable.pack(0, 0, 0, 0, 0, 0, 0, 0), PackedIntTable.pack(0, 0, 0, 0, 0, 0, 0, 0), PackedIntTable.pack(0, 0, 0, 0, 0, 0, 0, 0), PackedIntTable.pack(0, 0, 0, 0, 0, 0, 0, 0), PackedIntTable.pack(0, 0, 0, 0, 0, 0, 0, 0), PackedIntTable.pack(0, 0, 0, 4, 0, 5, 2, 0), PackedIntTable.pack(1, 1, 1, 1, 1, 1, 1, 1), PackedIntTable.pack(1, 1, 1, 1, 1, 1, 1, 1), PackedIntTable.pack(1, 1, 1, 1, 1, 1, 1, 1), PackedIntTable.pack(1, 1, 1, 1, 1, 1, 1, 1), PackedIntTable.pack(1, 1, 1, 1, 1, 1, 1, 1), PackedIntTable.pack(1, 1, 1, 1, 1, 1, 1, 1), PackedIntTable.pack(1, 1, 1, 1, 1, 1, 1, 1), PackedIntTable.pack(1, 1, 1, 1, 1, 1, 1, 1), PackedIntTable.pack(1, 1, 1, 1, 1, 1, 1, 1), PackedIntTable.pack(1, 1, 1, 1, 1, 1, 1, 1), PackedIntTable.pack(1, 1, 1, 1, 1, 1, 1, 1), PackedIntTable.pack(1, 1, 1, 1, 1, 1, 1, 1), PackedIntTable.pack(1, 1, 1, 1, 1, 1, 1, 1), PackedIntTable.pack(1, 1, 1, 1, 1, 1, 1, 1), PackedIntTable.pack(1, 1, 1, 1, 1, 1, 1, 1), PackedIntTable.pack(1, 1, 1, 1, 1, 1, 1, 1) };
        TABLE_B = new int[] { PackedIntTable.pack(0, 1, 3, 0, 0, 0, 1, 1), PackedIntTable.pack(1, 1, 1, 1, 2, 2, 2, 2), PackedIntTable.pack(2, 2, 1, 1, 0, 0, 4, 1), PackedIntTable.pack(5, 1, 6, 1, 5, 5, 4, 1), PackedIntTable.pack(4, 1, 4, 4, 4, 1, 4, 1), PackedIntTable.pack(4, 2, 0, 0, 0, 0, 0, 0) };
    }
}
