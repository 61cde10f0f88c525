/*
 * Groups frame configs and block sets, keeping the caller's arrays without copying.
 */
package app.codec.frame;

public class FrameBundle {
    FrameConfig[] frames;
    BlockSet[] blocks;

    public FrameBundle(FrameConfig[] frames, BlockSet[] blocks) {
        this.frames = frames;
        this.blocks = blocks;
    }
}
