/*
 * Holds one residual frame's kind, three float settings and several weight and integer tables,
 * each copied into a fresh fixed-size array. The copy constructor passes its own fields back
 * through the main constructor, so the result owns separate arrays at both levels of the
 * two-dimensional tables.
 */
package app.codec.frame;

public class ResidualFrame {
    int kind;
    float[] weightsLow;     // 7
    float[] weightsHigh;    // 7
    float offsetLevel;
    float rate;
    float limit;
    int[] indexes;          // 15
    int[][] tables;         // 2 x 15
    int[] shifts;           // 15
    int[] masks;            // 15
    int[][] extraTables;    // 2 x 15

    public ResidualFrame(int kind, float[] weightsLow, float[] weightsHigh, float offsetLevel,
                         float rate, float limit, int[] indexes, int[][] tables, int[] shifts,
                         int[] masks, int[][] extraTables) {
        this.kind = kind;
        this.weightsLow = new float[7];
        System.arraycopy(weightsLow, 0, this.weightsLow, 0, weightsLow.length);
        this.weightsHigh = new float[7];
        System.arraycopy(weightsHigh, 0, this.weightsHigh, 0, weightsHigh.length);
        this.offsetLevel = offsetLevel;
        this.rate = rate;
        this.limit = limit;
        this.indexes = new int[15];
        System.arraycopy(indexes, 0, this.indexes, 0, indexes.length);
        // Only as many rows as the argument has are copied; a one-row argument leaves row 1 all
        // zero, while a third row would index past the two allocated rows and throw
        // ArrayIndexOutOfBoundsException.
        this.tables = new int[2][15];
        for (int i = 0; i < tables.length; i++) {
            System.arraycopy(tables[i], 0, this.tables[i], 0, tables[i].length);
        }
        this.shifts = new int[15];
        System.arraycopy(shifts, 0, this.shifts, 0, shifts.length);
        this.masks = new int[15];
        System.arraycopy(masks, 0, this.masks, 0, masks.length);
        // Same row rule as for tables: at most two rows of at most 15 entries each.
        this.extraTables = new int[2][15];
        for (int i = 0; i < extraTables.length; i++) {
            System.arraycopy(extraTables[i], 0, this.extraTables[i], 0, extraTables[i].length);
        }
    }

    public ResidualFrame(ResidualFrame copyFrom) {
        this(copyFrom.kind, copyFrom.weightsLow, copyFrom.weightsHigh, copyFrom.offsetLevel,
                copyFrom.rate, copyFrom.limit, copyFrom.indexes, copyFrom.tables,
                copyFrom.shifts, copyFrom.masks, copyFrom.extraTables);
    }
}
