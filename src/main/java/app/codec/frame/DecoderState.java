/*
 * Mutable bag of decoder fields with no logic; every field starts at zero or null.
 */
package app.codec.frame;

class DecoderState {
    BlockParams header;
    int width;
    int height;
    Tile[] tiles;
    Tile current;
    Tile[][] grid;
    int index;
    int[][] links;
    int rowCount;
    int columnCount;
    int cursor;

    public DecoderState() {}
}
