/*
 * Holds a block header of five integers plus four lookup tables, each copied into its own array of
 * fixed size so the object never shares a table with its caller.
 */
package app.codec.frame;

public class BlockParams {
    int code;
    int width;
    int height;
    int depth;
    int count;
    int[] zigzag;       // 64
    int[] quantTable;   // 256
    float[] dequantA;   // 64
    float[] dequantB;   // 64

    public BlockParams(int code, int width, int height, int depth, int count, int[] zigzag,
                       int[] quantTable, float[] dequantA, float[] dequantB) {
        this.code = code;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.count = count;
        // Each table is allocated at its fixed size and then filled from the argument: a shorter
        // source leaves trailing zeros, a longer one makes arraycopy throw
        // IndexOutOfBoundsException, and a null one throws NullPointerException.
        this.zigzag = new int[64];
        System.arraycopy(zigzag, 0, this.zigzag, 0, zigzag.length);
        this.quantTable = new int[256];
        System.arraycopy(quantTable, 0, this.quantTable, 0, quantTable.length);
        this.dequantA = new float[64];
        System.arraycopy(dequantA, 0, this.dequantA, 0, dequantA.length);
        this.dequantB = new float[64];
        System.arraycopy(dequantB, 0, this.dequantB, 0, dequantB.length);
    }

    public BlockParams(BlockParams copyFrom) {
        // Going through the main constructor makes this a deep copy with fresh arrays.
        this(copyFrom.code, copyFrom.width, copyFrom.height, copyFrom.depth, copyFrom.count,
                copyFrom.zigzag, copyFrom.quantTable, copyFrom.dequantA, copyFrom.dequantB);
    }
}
