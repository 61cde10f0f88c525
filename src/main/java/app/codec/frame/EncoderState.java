/*
 * Package-visible holder of one ResidualFrame reference, with no methods.
 */
package app.codec.frame;

/**
 * The encoder's state; Tracker shares its residual frame.
 */
class EncoderState {
    ResidualFrame residual;
}
