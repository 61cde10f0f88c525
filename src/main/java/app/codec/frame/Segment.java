/*
 * Rectangle given by its left, top, right and bottom edges; the copy constructor duplicates all
 * four values.
 */
package app.codec.frame;

class Segment {
    int left;
    int top;
    int right;
    int bottom;

    public Segment(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public Segment(Segment copyFrom) {
        this(copyFrom.left, copyFrom.top, copyFrom.right, copyFrom.bottom);
    }
}
