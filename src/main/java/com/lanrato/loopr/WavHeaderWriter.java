/*
 * Writes a 44-byte header for a WAV file holding one data chunk. The fields are set by the
 * constructor, and writeHeader emits them in order, little-endian. The no-argument constructor
 * leaves every field 0.
 */
package com.lanrato.loopr;

import java.io.IOException;
import java.io.OutputStream;

public class WavHeaderWriter {
    private int dataSize;
    private int sampleRate;
    private short channels;
    private short audioFormat;
    private short bitsPerSample;

    public WavHeaderWriter() {
    }

    public WavHeaderWriter(short audioFormat, short channels, int sampleRate, short bitsPerSample, int dataSize) {
        this.audioFormat = audioFormat;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitsPerSample = bitsPerSample;
        this.dataSize = dataSize;
    }

    /**
     * OutputStream.write keeps only the low eight bits, so shifting writes the int low byte first,
     * i.e. little-endian.
     */
    private static void writeInt(final OutputStream output, final int value) throws IOException {
        output.write(value >> 0);
        output.write(value >> 8);
        output.write(value >> 16);
        output.write(value >> 24);
    }

    /**
     * Writes each char's low byte, so it assumes ASCII tags such as the four-letter chunk IDs.
     */
    private static void writeString(final OutputStream output, final String value) throws IOException {
        for (int i = 0; i < value.length(); i++) {
            output.write(value.charAt(i));
        }
    }

    private static void writeShort(final OutputStream output, final short value) throws IOException {
        output.write(value >> 0);
        output.write(value >> 8);
    }

    public int writeHeader(final OutputStream output) throws IOException {
        writeString(output, "RIFF");
        // The RIFF size counts everything after its own eight bytes: 36 header bytes plus the
        // data.
        writeInt(output, 36 + dataSize); //file size
        writeString(output, "WAVE");
        writeString(output, "fmt ");
        writeInt(output, 16);
        writeShort(output, audioFormat); //audio format
        writeShort(output, channels); //channels
        writeInt(output, sampleRate);
        // For example, 16-bit stereo at 44100 Hz gives a byteRate of 176400 and a blockAlign of 4.
        writeInt(output, channels * sampleRate * bitsPerSample / 8); //byteRate
        writeShort(output, (short)(channels * bitsPerSample / 8)); //blockAlign
        writeShort(output, bitsPerSample);
        writeString(output, "data");
        writeInt(output, dataSize);//totalAudioLen

        // The count of bytes written above: 12 for the RIFF header, 24 for the fmt chunk and 8 for
        // the data chunk header.
        return 44;
    }
}
