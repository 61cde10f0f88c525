package app.codec.frame;

/**
 * One tile of a decoded frame, as DecoderState lists and grids them.
 */
class Tile {
}
