/*
 * Holds the settings of one spectral frame: scalar gains, timing values and index bounds, plus
 * four float tables copied into new fixed-size arrays. It has no copy constructor, so duplicating
 * one means passing every field to the single constructor.
 */
package app.codec.frame;

class SpectralFrame {
    int type;
    float gain;
    float bias;
    float[] coefficients;   // 3
    float threshold;
    float attack;
    float release;
    float[] envelopeLevels; // 17
    int count;
    float scale;
    float depth;
    float ratio;
    int minIndex;
    int maxIndex;
    int stepIndex;
    float[][] matrix;       // 3x17
    float[] history;        // 40
    float floor;
    int startIndex;
    int endIndex;
    int flags;
    int order;
    float tolerance;

    public SpectralFrame(int type, float gain, float bias, float[] coefficients, float threshold,
                         float attack, float release, float[] envelopeLevels, int count, float scale,
                         float depth, float ratio, int minIndex, int maxIndex, int stepIndex,
                         float[][] matrix, float[] history, float floor, int startIndex, int endIndex,
                         int flags, int order, float tolerance) {
        this.type = type;
        this.gain = gain;
        this.bias = bias;
        // Copy length comes from the argument, so a coefficients array longer than 3 throws and a
        // shorter one leaves zeros.
        this.coefficients = new float[3];
        System.arraycopy(coefficients, 0, this.coefficients, 0, coefficients.length);
        this.threshold = threshold;
        this.attack = attack;
        this.release = release;
        this.envelopeLevels = new float[17];
        System.arraycopy(envelopeLevels, 0, this.envelopeLevels, 0, envelopeLevels.length);
        this.count = count;
        this.scale = scale;
        this.depth = depth;
        this.ratio = ratio;
        this.minIndex = minIndex;
        this.maxIndex = maxIndex;
        this.stepIndex = stepIndex;
        // Rows are copied one by one into a 3 by 17 matrix; a row longer than 17 entries, or more
        // than three rows, throws an index exception.
        this.matrix = new float[3][17];
        for (int i = 0; i < matrix.length; i++) {
            System.arraycopy(matrix[i], 0, this.matrix[i], 0, matrix[i].length);
        }
        // History holds 40 values; supplying fewer leaves the tail zero.
        this.history = new float[40];
        System.arraycopy(history, 0, this.history, 0, history.length);
        this.floor = floor;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.flags = flags;
        this.order = order;
        this.tolerance = tolerance;
    }
}
