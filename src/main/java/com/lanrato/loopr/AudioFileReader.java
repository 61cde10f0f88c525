/*
 * Two-step contract: call readFormat on a path first, then decode into a channel the caller owns;
 * both may throw IOException.
 */
package com.lanrato.loopr;

import android.media.MediaFormat;

import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Reads a compressed audio file: readFormat opens it and returns its audio track's format (null
 * when it has none), then decode writes its 16-bit PCM to the channel.
 */
public interface AudioFileReader {
    MediaFormat readFormat(String filepath) throws IOException;

    void decode(FileChannel outChannel) throws IOException;
}
