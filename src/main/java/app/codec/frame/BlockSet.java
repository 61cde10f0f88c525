package app.codec.frame;

/**
 * A set of coded blocks, bundled beside the frame configs in FrameBundle.
 */
public class BlockSet {
}
