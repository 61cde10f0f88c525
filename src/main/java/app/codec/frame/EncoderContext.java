/*
 * Package-visible holder pairing an int size with an EncoderState, with no behavior of its own.
 */
package app.codec.frame;

/**
 * What a Tracker starts from: the block size and the encoder's current state.
 */
class EncoderContext {
    int size;
    EncoderState state;
}
