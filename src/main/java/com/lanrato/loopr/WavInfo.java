/*
 * Reads a WAV header and accepts only 16-bit PCM, mono or stereo, at 44100 or 48000 Hz, with at
 * least two seconds of audio. Any mismatch throws WavFormatException with a reason. On success
 * parse returns the sample rate, channel count and data size in bytes.
 */
package com.lanrato.loopr;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WavInfo {
    public int sampleRate;
    public int channels;
    public int dataSize;

    public WavInfo(int sampleRate, int channels, int dataSize) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.dataSize = dataSize;
    }

    public static WavInfo parse(String filepath, int byteOffset) throws WavFormatException, IOException {
        short channels;
        int sampleRate;
        short bitsSample;
        int dataSize;

        ByteBuffer headerBytes = ByteBuffer.allocate(44);
        headerBytes.order(ByteOrder.LITTLE_ENDIAN);

        try (FileInputStream fis = new FileInputStream(filepath)) {
            // Reads the standard 44-byte header in one call; the stream then sits just past it.
            fis.read(headerBytes.array(), headerBytes.arrayOffset(), headerBytes.capacity());

            headerBytes.rewind();
            // Offset 20 holds the audio format, where 1 means PCM, followed by the channels and
            // the sample rate.
            headerBytes.position(headerBytes.position() + 20);

            check(headerBytes.getShort() == 1, "Unsupported encoding");
            check((channels = headerBytes.getShort()) == 1 || channels == 2, "Unsupported channels: " + channels);

            sampleRate = headerBytes.getInt();
            check(sampleRate == 44100 || sampleRate == 48000, "Unsupported rate: " + sampleRate);

            // Skips the byte rate and block alignment to reach bits per sample at offset 34.
            headerBytes.position(headerBytes.position() + 6);
            bitsSample = headerBytes.getShort();
            check(bitsSample == 16, "Unsupported bits: " + bitsSample);

            // Skip chunks until the "data" chunk is reached
            while(headerBytes.getInt() != 0x61746164) {
                // Bytes 36 to 43 hold a chunk's ID and size, and the chunk's body starts where the
                // stream now is. Skipping the size jumps to the next chunk header, whose eight
                // bytes are read into the buffer's start.
                fis.skip(headerBytes.getInt());
                headerBytes.rewind();
                check(fis.read(headerBytes.array(), headerBytes.arrayOffset(), 8) == 8, "Missing data chunk");
                headerBytes.rewind();
            }

            // dataSize is in bytes. The minimum is sampleRate * 4 * channels bytes, e.g. 176400 at 44100
            // Hz mono, which is two seconds of 16-bit samples.
            dataSize = headerBytes.getInt();
            check(dataSize > 0, "Wrong datasize: " + dataSize);
            check(dataSize >= sampleRate * 4 * channels, "File too short, " +
                    "minimum allowed is 2 seconds");
        }

        return new WavInfo(sampleRate, channels, dataSize);
    }

    /**
     * Throws with the given message when a header condition fails.
     */
    private static void check(boolean b, String string) throws WavFormatException {
        if(!b)
            throw new WavFormatException(string);
    }

    public int getChannels() {
        return channels;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getDataSize() {
        return dataSize;
    }
}
