/*
 * Decodes the first track of an audio file into raw codec output, using MediaExtractor to read
 * compressed samples and MediaCodec to decode them, and writes that output to a FileChannel.
 * readFormat must run first, because it opens the extractor and stores the format and MIME type
 * that decode uses to create the codec. decode feeds input and drains output in one loop until the
 * codec flags end of stream or output stalls. It then releases the codec and the extractor, so an
 * instance decodes only once.
 */
package com.lanrato.loopr;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class AudioDecoder implements AudioFileReader{

    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private MediaExtractor extractor;

    private String mimeType;
    private MediaFormat format;

    private float durationSeconds;

    private final String logTag = "Decoder";

    @Override
    public MediaFormat readFormat(String filepath) throws IOException {
        extractor = new MediaExtractor();
        extractor.setDataSource(filepath);

        // Only track 0 is read, and decode selects the same index.
        format = extractor.getTrackFormat(0);
        try {
            // If getInteger throws NullPointerException here, readFormat returns null instead of a
            // format.
            channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        } catch(NullPointerException e) {
            return null;
        }

        mimeType = format.getString(MediaFormat.KEY_MIME);

        // KEY_DURATION is in microseconds and the division is on longs, so the fraction is dropped
        // before the float store: 3,500,000 us gives 3.0.
        durationSeconds = (format.getLong(MediaFormat.KEY_DURATION)) / 1000000;

        return format;
    }

    @Override
    public void decode(FileChannel outChannel) throws IOException {

        long begin = SystemClock.uptimeMillis();

        MediaCodec decoder = MediaCodec.createDecoderByType(mimeType);
        decoder.configure(format, null, null, 0);
        decoder.start();

        try {
            ByteBuffer[] codecInputBuffers  = decoder.getInputBuffers();
            ByteBuffer[] codecOutputBuffers = decoder.getOutputBuffers();

            extractor.selectTrack(0);

            boolean sawInputEOS = false;
            boolean sawOutputEOS = false;

            // Counts loop passes since the last output buffer that carried data, so 50 passes with
            // nothing decoded end the loop.
            int stalledLoops = 0;

            while (!sawOutputEOS && stalledLoops < 50) {

                stalledLoops++;

                if (!sawInputEOS) {
                    // Waits up to 5000 us for a free input buffer; a negative index means none was
                    // free, and input is tried again on the next pass.
                    int inputBufIndex = decoder.dequeueInputBuffer(5000);
                    if (inputBufIndex >= 0) {
                        ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];

                        int sampleSize =
                            extractor.readSampleData(dstBuf, 0);

                        long presentationTimeUs = 0;

                        // A negative size means the extractor has no more samples, so an empty
                        // buffer flagged END_OF_STREAM is queued to let the codec flush and later
                        // flag the end of its own output.
                        if (sampleSize < 0) {
                            Log.d(logTag, "saw input EOS.");
                            sawInputEOS = true;
                            sampleSize = 0;
                        } else {
                            presentationTimeUs = extractor.getSampleTime();
                        }

                        decoder.queueInputBuffer(inputBufIndex,
                            0,
                            sampleSize,
                            presentationTimeUs,
                            sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

                        if (!sawInputEOS) extractor.advance();

                    }
                }

                // Takes at most one output buffer per pass, and keeps doing so after input has
                // ended until the end-of-stream flag arrives.
                int outputBufIndex = decoder.dequeueOutputBuffer(bufferInfo, 5000);

                if (outputBufIndex >= 0) {

                    // Only a buffer with data resets the count, so empty buffers still count
                    // toward the limit of 50.
                    if (bufferInfo.size > 0) stalledLoops = 0;

                    ByteBuffer outBuf = codecOutputBuffers[outputBufIndex];
                    try {
                        int oldLimit = outBuf.limit(); //save limit
                        // Bytes 0 up to size are written, and the old limit is put back because
                        // the codec reuses this buffer.
                        outBuf.limit(bufferInfo.size);
                        outBuf.position(0);
                        outChannel.write(outBuf);
                        outBuf.limit(oldLimit); //setting old limit back
                    } catch (Exception e) {
                        // A failed write ends decoding with an IOException, so no cut output passes.
                        Log.e(logTag, e.toString(), e);
                        throw new IOException(e);
                    }

                    // The buffer goes back to the codec only after its bytes are written, since
                    // releasing it hands it over for reuse.
                    decoder.releaseOutputBuffer(outputBufIndex, false);

                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Log.d(logTag, "saw output EOS.");
                        sawOutputEOS = true;
                    }

                } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {

                    // The array is fetched again because later indices refer to the new set of
                    // buffers.
                    codecOutputBuffers = decoder.getOutputBuffers();
                    Log.d(logTag, "output buffers have changed.");
                } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

                    MediaFormat outFormat = decoder.getOutputFormat();
                    Log.d(logTag, "output format has changed to " + outFormat);
                } else {
                    Log.d(logTag, "dequeueOutputBuffer returned " + outputBufIndex);
                }
            }
        } finally {
            // Reached on every way out: also on a stall timeout, in which case the output may be cut
            // short without an exception.
            decoder.stop();
            decoder.release();

            extractor.release();
        }

        Log.e("delta", "" + (SystemClock.uptimeMillis() - begin));
    }

    boolean ready = false;
    boolean done = false;

    /**
     * Set from the track format by readFormat, and 1 until then.
     */
    private int channelCount = 1;
}
