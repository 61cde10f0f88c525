/*
 * Stores one frame's mode, offset and five integer tables; the constructor copies each table into
 * a new array of fixed length, and the copy constructor reuses it so copies never share tables.
 */
package app.codec.frame;

public class FrameConfig {
    int mode;
    int[] primaryTable; // 256
    int[] indexMap;     // 16
    int[] scaleMap;     // 16
    int offset;
    int[] weights;      // 256
    int[] shapes;       // 256

    public FrameConfig(int mode, int[] primaryTable, int[] indexMap, int[] scaleMap, int offset, int[] weights, int[] shapes) {
        this.mode = mode;
        // Sources longer than the fixed length make arraycopy throw; shorter ones leave zeros at
        // the end, e.g. a 10-entry index map yields entries 10 to 15 as zero.
        this.primaryTable = new int[256];
        System.arraycopy(primaryTable, 0, this.primaryTable, 0, primaryTable.length);
        this.indexMap = new int[16];
        System.arraycopy(indexMap, 0, this.indexMap, 0, indexMap.length);
        this.scaleMap = new int[16];
        System.arraycopy(scaleMap, 0, this.scaleMap, 0, scaleMap.length);
        this.offset = offset;
        this.weights = new int[256];
        System.arraycopy(weights, 0, this.weights, 0, weights.length);
        this.shapes = new int[256];
        System.arraycopy(shapes, 0, this.shapes, 0, shapes.length);
    }

    public FrameConfig(FrameConfig copyFrom) {
        this(copyFrom.mode, copyFrom.primaryTable, copyFrom.indexMap, copyFrom.scaleMap,
                copyFrom.offset, copyFrom.weights, copyFrom.shapes);
    }
}
