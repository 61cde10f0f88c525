/*
 * Reads size and the residual frame reference from an encoder context; counts starts as a zeroed 2
 * by 3 grid.
 */
package app.codec.frame;

class Tracker {
    int[][] counts;
    int size;
    float minScore;
    ResidualFrame state;

    public Tracker(EncoderContext parent) {
        this.counts = new int[2][3];
        this.size = parent.size;
        this.minScore = -9999.0F;
        this.state = parent.state.residual;
    }
}
