/*
 * Background writer for SaveFragment. For each track from 1 with recordings, it writes one loop's
 * worth of level-buffer bytes, taken after the latency offset, to the file one track after
 * another. It then reports to the fragment on the UI thread through finishSave, with true after
 * writing and false on an IOException. The level buffers are shared with the running views, so
 * their position and limit are set for the write and restored afterwards.
 */
package com.lanrato.loopr;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

class SaveWriterThread extends Thread {

    String path;

    String fileName;

    final SaveFragment owner;

    public SaveWriterThread(SaveFragment fragment, String path, String fileName) {
        this.owner = fragment;
        this.path = path;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        try (FileChannel outChannel = new RandomAccessFile(path, "rw").getChannel()) {

            for (int i=1; i<owner.loopViews.length; i++) {
                if(owner.loopViews[i].entries.size() == 0)
                    continue;

                // The window starts latency * 4 bytes in and spans track 0's sampleCount at four
                // bytes each. For example, latency 5120 and 88200 samples give position 20480 and
                // limit 373280.
                owner.loopViews[i].levelBuffer.position(owner.latency * 4);
                owner.loopViews[i].levelBuffer.limit(owner.latency * 4
                        + ((int)owner.loopViews[0].sampleCount * 4));

                outChannel.write(owner.loopViews[i].levelBuffer);

                // Restores the full range so other users of the buffer see it unchanged.
                owner.loopViews[i].levelBuffer.position(0);
                owner.loopViews[i].levelBuffer.limit(owner.loopViews[i].levelBuffer.capacity());
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {

            }

            owner.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    owner.finishSave(fileName, true);
                }
            });

            outChannel.close();

        } catch (IOException e) {
            e.printStackTrace();

            // The same callback with false makes the fragment show an IO error instead of saving
            // to the database.
            owner.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    owner.finishSave(fileName, false);
                }
            });
        }
    }
}
