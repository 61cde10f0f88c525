/*
 * Lets the user browse external storage for audio files, turns the chosen file into raw 16-bit PCM
 * in app-private storage, shows it as a zoomable waveform with playback, and saves a chosen region
 * as a float file before handing it to MainActivity. A tap on a file runs startImport, which calls
 * loadFile on a background thread. For WAV, loadFile copies the samples past the 44-byte header;
 * for other formats it decodes to decoded.dat first. copyPcm then fills waveform level 0, and
 * buildWaveLevels derives the coarser levels before the UI switches to the editor. loopState holds
 * the cursor, seek flag and loop bounds, and writes to it here are synchronized on it. Creating a
 * deck stops and joins playback, then writeFloatFile runs in the background and MainActivity is
 * started.
 */
package com.lanrato.loopr;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.UUID;

/**
 * Serves as its own confirm-dialog callback (request code 1 quits, 2 creates the deck) and as the
 * wave view's listener for start, end and seek changes.
 */
public class ImportActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener, DialogCallback, WaveScrollListener
{
	private LinearLayout loopLayout;
	private TextView repeatText;
	AudioTrack audioTrack;
	String startSuffix = "";
	String endSuffix = "";
	String positionSuffix = "";
	private String minutesText;
	private String secondsText;
	private String samplesText;
	TextView loopStartText;
	TextView loopEndText;
	TextView positionText;
	ImportWaveView waveView;
	File[] listedFiles;
	Handler handler = new Handler();
	RandomAccessFile pcmFile;
	private int bufferSize;
	private FileListAdapter fileAdapter;
	private File currentDir;
	private TextView dirText;
	File selectedFile;
	ListView fileListView;
	ViewSwitcher viewSwitcher;
	private String pcmFileName = "pcm.dat";
	private String decodedFileName = "decoded.dat";
	boolean decodeOk = false;
	ProgressDialog progressDialog;

	boolean loopInitialized = false;

	private WavInfo wavFile;
	LinearLayout repeatHolder;
	private RoundButton[] repeatButtons;
	/**
	 * One RoundButton per count is built in onCreate in this order; a count is disabled while
	 * loopLength times it exceeds maxLoopSamples.
	 */
	private int[] repeatCounts = new int[] {1, 2, 4, 8, 12, 16, 32};
	/**
	 * Taken from the clicked RoundButton's getIndex() and sent to MainActivity as the "repeats"
	 * extra.
	 */
	int selectedRepeat = 1;
	private Button startMinus10Button;
	private Button startPlus10Button;
	private Button createButton;
	private Button startMinus100Button;
	private Button startPlus100Button;
	private Button endMinus10Button;
	private Button endMinus100Button;
	private Button endPlus10Button;
	private Button endPlus100Button;
	private long samplesPerMinute;
	/**
	 * Three minutes at the source rate once loadFile succeeds, and 0 before that.
	 */
	private int maxLoopSamples = 0;
	boolean inSubDir = false;

	private long loopLength;
	/**
	 * Sized in initAudioTrack to half the track buffer; onEndChanged turns its length into frames
	 * as a look-ahead window.
	 */
	byte[] chunkBuffer;

	int channelCount;
	long totalSamples;
	private Button zoomInButton;
	private Button zoomOutButton;

	ChannelState loopState;
	private View.OnClickListener startAdjustListener;
	private View.OnClickListener endAdjustListener;
	private ExtensionFileFilter fileFilter = new ExtensionFileFilter(this);
	String errorMessage = "";

	String tempFileName;
	int sampleRate;
	
	/**
	 * Index 0 is filled by copyPcm from every frame; indexes 1 to 24 are built from level 0's
	 * peaks in buildWaveLevels.
	 */
	WaveformBuilder[] waveLevels = new WaveformBuilder[25];

	/**
	 * Read from AudioConfig in onCreate; the two-second loop limits and the output file's rate are
	 * measured at this rate.
	 */
	int outputSampleRate;
	boolean playing = false;
	boolean looping = false;

	String[] supportedExtensions = new String[] {".3GP",".MP4",".M4A",".AAC",".MP3",".OGG",".WAV"};
	ImageButton loopSwitch;
	private TextView loopInfoText;

	private ImageButton playSourceButton;

	private PlaybackThread playbackThread;

	private ImageButton upButton;

	/**
	 * Splits a frame count at the source rate into zero-padded minutes, seconds and leftover
	 * samples. For example, at 44100 Hz samplesPerMinute is 2646000, so 2700000 gives 1 min with
	 * 54000 left over, which is 1 sec plus 9900, and the result is "01min 01sec 09900samples ".
	 */
	String formatTime(long samples, String suffix)
	{
		if (samples >= samplesPerMinute)
			minutesText = padLeft(samples / samplesPerMinute + "", 2) + "min ";
		else
			minutesText = "00min ";

		long samplesRemainder = samples % samplesPerMinute;
		if (samplesRemainder >= sampleRate)
			secondsText = padLeft(samplesRemainder / sampleRate + "", 2) + "sec ";
		else
			secondsText = "00sec ";

		samplesText = padLeft(samplesRemainder % sampleRate + "", 5) + "samples ";
		return minutesText + secondsText + samplesText;
	}

	/**
	 * Prepends zeros until the length reaches fill, so ("7", 2) gives "07"; longer strings come
	 * back unchanged.
	 */
	private String padLeft(String original, int fill)
	{
		String result = original;
		while (result.length() < fill)
			result = "0" + result;
		return result;
	}

	/**
	 * Moves the loop start by the signed offset taken from the button's tag; a rejected offset
	 * changes nothing.
	 */
	private void nudgeLoopStart(long samples, boolean enableWaveView)
	{
		long newValue = loopState.loopStart + samples;

		// Rejects a start below 0, and a start that would leave two seconds or less (at the
		// output rate) before the file end or the loop end.
		if (newValue < 0 || newValue >= totalSamples - outputSampleRate * 2 || loopState.loopEnd - newValue <= outputSampleRate * 2)
			return;

		// onStartChanged updates the shared state, the text and loopLength; only then is the wave
		// view's marker moved to match.
		onStartChanged(newValue);
		waveView.setLoopStart(newValue);
	}

	/**
	 * Streams the source into pcm.dat unchanged but capped at totalSamples frames, feeding one
	 * amplitude per frame into the level-0 builder. Its size is (totalSamples / 50) * 2, for
	 * example 17640 for 441000 frames.
	 */
	private void copyPcm(File sourceFile, boolean skip) throws IOException
	{
		int waveLevels0Samples = (int) (totalSamples / 50) * 2;
		waveLevels[0] = new WaveformBuilder(this, waveLevels0Samples, 50, 50);

		FileInputStream fileInput = new FileInputStream(sourceFile);
		FileOutputStream fileOutput = openFileOutput(pcmFileName, MODE_PRIVATE);
		// Only WAV input passes true here, and this skips a fixed 44-byte header.
		if (skip)
			fileInput.skip(44);

		byte[] fileChunk = new byte[8192];

		int bytesRead = 0;
		int totalRead = 0;
		// Each frame is 2 bytes per channel, so 441000 stereo frames cap the copy at 1764000
		// bytes.
		long maxBytes = totalSamples * 2 * channelCount;
		
		while ((bytesRead = fileInput.read(fileChunk)) > 0)
		{
			totalRead += bytesRead;
			// Trims the chunk that crosses the cap. With maxBytes 1764000, a read of 8192 bytes
			// that brings totalRead to 1768000 keeps only 8192 - 4000 = 4192 bytes.
			if (totalRead > maxBytes)
				bytesRead = (int) (bytesRead - (totalRead - maxBytes));

			// everything past the sample data has been reached
			if (bytesRead <= 0)
				break;

			int currentByte = 0;
			short amplitude = 0;

			if (channelCount == 2)
			{
				for (int i = 0; i < bytesRead;)
				{
					// Little-endian 16-bit sample: the low byte is masked so it adds no sign bits,
					// and the high byte carries the sign. The two channels are summed in an int
					// before halving, so -32768 + -32768 = -65536 gives -32768 without overflow.
					currentByte = (fileChunk[i++] & 0xff) | (fileChunk[i++] << 8);
					int sum = (short) currentByte;

					currentByte = (fileChunk[i++] & 0xff) | (fileChunk[i++] << 8);
					sum += (short) currentByte;
					amplitude = (short) (sum / 2);

					waveLevels[0].addSample(amplitude);
				}
			}
			else
			{
				for (int i = 0; i < bytesRead;)
				{
					currentByte = (fileChunk[i++] & 0xff) | (fileChunk[i++] << 8);
					amplitude = (short) currentByte;
					waveLevels[0].addSample(amplitude);
				}
			}
			// The interleaved bytes are written as read; the mono mix goes only to the waveform.
			fileOutput.write(fileChunk, 0, bytesRead);
		}
		fileInput.close();
		fileOutput.close();
	}

	private void showConfirm(String title, String message, int icon, DialogCallback callback, boolean cancelButton, int requestCode, String positiveButton, Object tag)
	{
		ConfirmDialogFragment newDialog = new ConfirmDialogFragment();
		newDialog.configure(title, message, icon, callback, cancelButton, requestCode, positiveButton, tag);
		newDialog.show(getSupportFragmentManager(), "quit");
	}

	/**
	 * Level i gets size peaks.length / (2i) and the arguments 100i and 4i; for i = 3 that is
	 * peaks.length / 6, 300 and 12. Every level-0 peak is then fed to each coarser level. decodeOk
	 * is set only at the end, and startImport's onPostExecute reads it.
	 */
	private void buildWaveLevels(WaveformBuilder[] waveForms)
	{
		for (int i=1; i<waveForms.length; i++)
		{
			int pow = 2 * i;
			waveForms[i] = new WaveformBuilder(ImportActivity.this, waveForms[0].peaks.length/pow, pow*50, pow*2);
		}
		
		for (int i=0; i<waveForms[0].peaks.length; i++)
		{
			for (int j=1; j<waveForms.length; j++)
			{
				waveForms[j].addSample(waveForms[0].peaks[i]);
			}
		}
		this.decodeOk = true;
	}

	/**
	 * Runs on the import background thread and sets sampleRate, channelCount and totalSamples,
	 * counted in frames. On failure it returns false with errorMessage set, and decodeOk stays
	 * false.
	 */
	private boolean loadFile(File source)
	{
		try
		{
			if (source.getName().toUpperCase().endsWith(".WAV"))
			{
				wavFile = WavInfo.parse(source.getPath(), Integer.MAX_VALUE);

				sampleRate = wavFile.getSampleRate();
				channelCount = wavFile.getChannels();
				totalSamples = wavFile.getDataSize() / 2 / channelCount;

				// When the header claims more data than the file holds, the count comes from the
				// real length. For example, a stereo file of 1000044 bytes claiming 2000000 data
				// bytes gets (1000044 - 44) / 4 = 250000 frames.
				if (wavFile.getDataSize() + 44 > source.length())
					totalSamples = (source.length() - 44) / 2 / channelCount;
				// The two-second minimum is at the source rate; the exception's message is caught
				// below and becomes the toast text.
				if (totalSamples < sampleRate * 2)
					throw new WavFormatException("File too short, minimum allowed is 2 seconds");

				copyPcm(source, true);
			}
			else
			{
				// Non-WAV input is decoded into decoded.dat first, then copied into pcm.dat with
				// no header skip.
				AudioFileReader decoder = new AudioDecoder();

				MediaFormat decoderFormat = decoder.readFormat(source.getPath());

				if (decoderFormat == null)
				{
					this.errorMessage = "Could not read media format";
					return false;
				}

				sampleRate = decoderFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
				channelCount = decoderFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

				FileOutputStream decodedOutputStream = openFileOutput(this.decodedFileName, MODE_PRIVATE);
				FileChannel decodeChannel = decodedOutputStream.getChannel();

				try
				{
					decoder.decode(decodeChannel);

					// After decoding, the channel position equals the bytes written, so it yields
					// the frame count.
					totalSamples = decodeChannel.position() / 2 / channelCount;
				}
				finally
				{
					decodedOutputStream.close();
				}

				if (totalSamples < sampleRate * 2)
				{
					this.errorMessage = "File too short, minimum allowed is 2 seconds";
					return false;
				}

				copyPcm(new File(getFilesDir() + "/" + decodedFileName), false);            	
			}

			// For example, at 44100 Hz the cap is 7938000 frames; the initial loop length is two
			// seconds at the output rate.
			maxLoopSamples = sampleRate * 60 * 3;
			this.loopLength = outputSampleRate * 2;
			loopState = new ChannelState(this, outputSampleRate * 2);

			// Stays open for writeFloatFile; it is closed after a successful create or in
			// onDestroy.
			pcmFile = new RandomAccessFile(getFilesDir() + "/" + pcmFileName, "r");
			samplesPerMinute = sampleRate * 60;

		} 	catch (IOException e1)
		{
			this.errorMessage = "Could not read file";
			Log.e("error ", e1.getMessage(), e1);
			return false;
		}
		catch (WavFormatException e2)
		{
			Log.e("error ", e2.getMessage(), e2);
			this.errorMessage = e2.getMessage();
			return false;
		}
		return true;
	}

	/**
	 * Linear interpolation. The output length is round(n / src * target), and output i reads
	 * position i / ratio between two neighbours, with the upper one clamped to the last sample.
	 * For 8192 samples from 48000 to 44100 Hz that gives 7526 outputs, and output 1 sits about
	 * 0.088 of the way from source 1 to source 2. An empty input gives an empty array.
	 */
	private float[] resample(int srcSamplerate, int targetSamplerate, float[] sourceSamples)
	{
		int targetLength = Math.round((float) sourceSamples.length / (float) srcSamplerate * (float) targetSamplerate);
		float ratio = (float) targetLength / (float) sourceSamples.length;
		float[] targetSamples = new float[targetLength];

		for (int i = 0; i < targetSamples.length; i++)
		{
			float value = i / ratio;
			int sourceIndex = (int) value;
			int sourceIndex2 = sourceIndex + 1;
			if (sourceIndex2 >= sourceSamples.length)
				sourceIndex2 = sourceSamples.length - 1;

			float diff = sourceSamples[sourceIndex2] - sourceSamples[sourceIndex];
			float exactIndex = value - sourceIndex;
			targetSamples[i] = sourceSamples[sourceIndex] + (diff * exactIndex);
		}
		return targetSamples;
	}

	/**
	 * Moves the loop end by the signed offset from the button's tag; an offset that breaks the
	 * bounds below is ignored.
	 */
	private void nudgeLoopEnd(long samples, boolean enableWaveView)
	{
		long newValue = loopState.loopEnd + samples;

		// Keeps the end within the file and more than two seconds (at the output rate)
		// after the loop start.
		if (newValue < outputSampleRate * 2 || newValue > totalSamples || newValue - loopState.loopStart <= outputSampleRate * 2)
			return;

		// State and text are updated before the wave view marker, as in nudgeLoopStart.
		onEndChanged(newValue);
		waveView.setLoopEnd(newValue);
	}

	/**
	 * The up button and inSubDir are set only below the external storage root, which is where back
	 * navigation stops.
	 */
	private void browseTo(File dir)
	{
		dirText.setText(dir.getPath());
		currentDir = dir;
		if (!dir.equals(Environment.getExternalStorageDirectory()))
		{
			inSubDir = true;
			upButton.setVisibility(View.VISIBLE);
		}
		else
		{
			inSubDir = false;
			upButton.setVisibility(View.GONE);
		}

		listedFiles = dir.listFiles(fileFilter);
		// unreadable directories give no listing
		if (listedFiles == null)
			listedFiles = new File[0];
		// Sorted by File's natural ordering, which compares paths.
		Arrays.sort(listedFiles);
		fileAdapter.setFiles(listedFiles);

		fileAdapter.notifyDataSetChanged();
	}

	/**
	 * Enables the loop editing controls while looping and greys their labels otherwise.
	 */
	private void setControlsEnabled(boolean enabled)
	{
		startMinus100Button.setEnabled(enabled);
		startMinus10Button.setEnabled(enabled);
		startPlus100Button.setEnabled(enabled);
		startPlus10Button.setEnabled(enabled);
		endMinus100Button.setEnabled(enabled);
		endMinus10Button.setEnabled(enabled);
		endPlus100Button.setEnabled(enabled);
		endPlus10Button.setEnabled(enabled);
		createButton.setEnabled(enabled);

		for (int i = 0; i < repeatButtons.length; i++)
			repeatButtons[i].setEnabled(enabled);

		if (enabled)
		{
			loopStartText.setTextColor(Color.WHITE);
			loopEndText.setTextColor(Color.WHITE);
			repeatText.setTextColor(Color.WHITE);
		}
		else
		{
			// translucent white
			loopStartText.setTextColor(0x55FFFFFF);
			loopEndText.setTextColor(0x55FFFFFF);
			repeatText.setTextColor(0x55FFFFFF);
		}
		// Enabling switched on every repeat button above, so counts that are too long are disabled
		// again here.
		if (enabled)
			updateRepeatButtons();
	}

	/**
	 * Disables counts whose total length would pass maxLoopSamples. If the selected count becomes
	 * too long, the selection moves to the largest lower count that fits. At 44100 Hz with
	 * loopLength 300000, 32 × 300000 = 9600000 exceeds 7938000, so a selected 32 moves to 16
	 * (4800000).
	 */
	private void updateRepeatButtons()
	{
		for (int i = 0; i < repeatButtons.length; i++)
		{
			if (loopLength * repeatCounts[i] > maxLoopSamples)
				repeatButtons[i].setEnabled(false);
			else
				repeatButtons[i].setEnabled(true);

			if (repeatButtons[i].isToggled())
				if (loopLength * repeatCounts[i] > maxLoopSamples)
				{
					repeatButtons[i].toggleSelected();
					for (int j = i - 1; j >= 0; j--)
					{
						if (loopLength * repeatCounts[j] <= maxLoopSamples)
						{
							repeatButtons[j].toggleSelected();
							selectedRepeat = repeatButtons[j].getIndex();
							break;
						}
					}
				}
		}
	}

	/**
	 * Must run after loadFile has set sampleRate and channelCount. The track buffer is twice the
	 * platform minimum and chunkBuffer is half of that, so a minimum of 14144 gives a 28288-byte
	 * track and 14144-byte chunks.
	 */
	final void initAudioTrack()
	{
		final int channelConfig = channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;

		bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT) * 2;
		chunkBuffer = new byte[bufferSize / 2];
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
	}

	/**
	 * Only clears the flag and resets the UI; createMasterLoop and onDestroy join playbackThread
	 * after it before releasing the track.
	 */
	final void stopPlayback()
	{
		playing = false;
		playSourceButton.setImageResource(R.drawable.ic_action_play);
		waveView.setPlaying(playing);
		loopSwitch.setEnabled(true);
	}

	/**
	 * Reached from onPositive with request code 2. Playback is stopped and its thread joined
	 * before the track is released and the file is written.
	 */
	private void createMasterLoop()
	{
		if (playing)
		{
			stopPlayback();
			try
			{
				playbackThread.join();
				audioTrack.release();
				audioTrack = null;
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		// A random name, so each export gets a new file in importDir.
		tempFileName = UUID.randomUUID().toString() + ".temp";

		new AsyncTask<Void, Integer, Void>()
		{
			boolean success = false;
			
			@Override
			protected Void doInBackground(Void... params)
			{
				success = writeFloatFile();
				return null;
			}
			@Override
			protected void onPostExecute(Void result)
			{
				// pcmFile is closed once the loop file is written; after a failure it stays open, and
				// the track is made again, so the user can play and retry.
				try
				{
					if (success)
						pcmFile.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				if (!success)
				{
					Toast.makeText(ImportActivity.this, "Could not create master loop", Toast.LENGTH_LONG).show();
					if (audioTrack == null)
						initAudioTrack();
				}
				else
				{
					Intent mainIntent = new Intent(ImportActivity.this, MainActivity.class);
					// MainActivity receives -2 as "dbid", the temp file name and the repeat count.
					mainIntent.putExtra("dbid", -2L);
					mainIntent.putExtra("loopfile", tempFileName);
					mainIntent.putExtra("repeats", selectedRepeat);
					startActivity(mainIntent);
					finish();
				}
			}
		}.execute();
	}

	/**
	 * Writes the selected loop as native-order 32-bit floats, one mono value per frame, into
	 * importDir under tempFileName. The source is resampled when outputSampleRate (from
	 * AudioConfig) differs from sampleRate.
	 */
	final boolean writeFloatFile()
	{
		// When the rates match, the floats are written as converted.
		boolean resample = outputSampleRate != sampleRate;

		FileChannel fileChannel = null;

		File destFile = new File(LauncherActivity.importDir, tempFileName);

		try
		{
			fileChannel = new FileOutputStream(destFile).getChannel();
			// Shadows the field. Either layout reads 4096 frames per chunk: 8192 bytes mono or
			// 16384 bytes stereo.
			byte[] chunkBuffer = new byte[this.channelCount * 8192];

			// Room for 16384 floats, four times the 4096 floats that a chunk yields before
			// resampling.
			ByteBuffer byteBuffer = ByteBuffer.allocate(8192 * 8);
			byteBuffer.order(ByteOrder.nativeOrder());
			// loopStart counts frames, so it becomes a byte offset through 2 bytes per sample
			// times channelCount.
			pcmFile.seek(loopState.loopStart * 2 * channelCount);

			int bytesRead;
			int currentByte;
			// Byte offset of the loop end, the point where reading must stop.
			long totalBytes = loopState.loopEnd * 2 * channelCount;

			int readLength = chunkBuffer.length;
			int targetSampleCount = 0;
			float[] resampledData;

			while ((bytesRead = pcmFile.read(chunkBuffer, 0, readLength)) > 0)
			{
				if (this.channelCount == 2)
				{
					for (int i = 0; i < bytesRead;)
					{
						// The sign of the high byte carries through the shift, so each int is
						// already signed. The two channels are summed, scaled by 1/32767 and
						// halved, so -32768 on both gives about -1.00003.
						currentByte = (chunkBuffer[i++] & 0xff) | (chunkBuffer[i++] << 8);
						currentByte += (chunkBuffer[i++] & 0xff) | (chunkBuffer[i++] << 8);
						byteBuffer.putFloat((currentByte / 32767f) / 2f);
					}
					// One float per stereo frame, so the limit equals bytesRead rounded down to a
					// multiple of 4; in mono, 8192 bytes give 4096 floats and a limit of 16384.
					byteBuffer.limit(4 * (bytesRead / 4));
				}
				else
				{
					for (int i = 0; i < bytesRead;)
					{
						currentByte = (chunkBuffer[i++] & 0xff) | (chunkBuffer[i++] << 8);
						byteBuffer.putFloat(currentByte / 32767f);
					}
					byteBuffer.limit(4 * (bytesRead / 2));
				}
				// Reads the chunk's floats back, resamples them and overwrites the buffer.
				// targetSampleCount keeps the running output length for the final truncate.
				if (resample)
				{
					byteBuffer.position(0);
					FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
					float[] chunkArray = new float[byteBuffer.limit() / 4];
					floatBuffer.get(chunkArray);
					resampledData = resample(sampleRate, outputSampleRate, chunkArray);
					targetSampleCount += resampledData.length;
					byteBuffer.position(0);
					byteBuffer.limit(byteBuffer.capacity());
					for (int i = 0; i < resampledData.length; i++)
						byteBuffer.putFloat(resampledData[i]);
					byteBuffer.limit(resampledData.length * 4);
				}
				// Writes from 0 to the limit, then resets position and limit for the next chunk.
				byteBuffer.position(0);
				fileChannel.write(byteBuffer);
				byteBuffer.position(0);
				byteBuffer.limit(byteBuffer.capacity());

				// A short read means the loop end or the file end was reached.
				if (bytesRead < chunkBuffer.length)
					break;

				// Shrinks the next read so it ends at the loop end. With the pointer at 995000,
				// totalBytes 1000000 and 16384-byte chunks, the next read asks for 5000 bytes, and
				// that short read ends the loop.
				if (pcmFile.getFilePointer() + chunkBuffer.length > totalBytes)
					readLength = (int) (totalBytes - pcmFile.getFilePointer());
			}
			// Cuts the file to exactly 4 bytes per output value, dropping anything past the loop.
			if (resample)
				fileChannel.truncate(targetSampleCount * 4);
			else
				fileChannel.truncate(loopLength * 4);
		}
		catch (IOException e)
		{
			Log.e("writefloatfile", e.getMessage(), e);
			return false;
		}
		finally
		{
			// A failure to close is ignored; the result depends only on the writes.
			if (fileChannel != null)
				try
			{
					fileChannel.close();
			}
			catch (IOException e) {}
		}
		return true;
	}

	@Override
	public void onPositive(int requestCode, Object tag)
	{
		if (requestCode == 1)
			finish();
		if (requestCode == 2)
			createMasterLoop();
	}

	/**
	 * Changes only the start; the cursor is left where it is.
	 */
	@Override
	public void onStartChanged(long samples)
	{
		synchronized (loopState)
		{
			loopState.loopStart = samples;
		}
		loopStartText.setText(formatTime(samples, startSuffix));
		loopLength = loopState.loopEnd - loopState.loopStart;
		updateRepeatButtons();
	}

	@Override
	public void onNegative(int requestCode, Object tag)
	{
	}

	/**
	 * If the new end falls at or before the cursor plus one chunk's frames, the cursor jumps back
	 * to loopStart with a seek request. With 14144-byte stereo chunks (3536 frames) and the cursor
	 * at 100000, an end of 102000 triggers this.
	 */
	@Override
	public void onEndChanged(long samples)
	{
		synchronized (loopState)
		{
			if (samples <= loopState.cursor + chunkBuffer.length / (channelCount * 2))
			{
				loopState.cursor = loopState.loopStart;
				loopState.seekRequested = true;
			}
			loopState.loopEnd = samples;
		}
		loopEndText.setText(formatTime(samples, endSuffix));
		loopLength = loopState.loopEnd - loopState.loopStart;
		updateRepeatButtons();
	}

	/**
	 * While looping, seeks outside the loop are dropped and the position text keeps its old value.
	 */
	@Override
	public void onSeekRequested(long samples)
	{
		synchronized (this.loopState)
		{
			if (loopState.looping && (samples < loopState.loopStart || samples > loopState.loopEnd))
				return;
			loopState.cursor = samples;
			loopState.seekRequested = true;
		}
		positionText.setText(formatTime(samples, positionSuffix));
	}

	/**
	 * Request code 2 routes the confirmation to createMasterLoop through onPositive.
	 */
	public void createLoopDeck(View view)
	{
		showConfirm("Create", "Create loop deck now?", -1, this, true, 2, "Yes", null);
	}

	/**
	 * decodeOk is reset first, so a failed load shows errorMessage instead of opening the editor.
	 */
	public void startImport()
	{
		this.decodeOk = false;
		progressDialog = new ProgressDialog(ImportActivity.this);
		if (selectedFile.getName().toUpperCase().endsWith(".WAV"))
			progressDialog.setMessage("Importing pcm format");
		else
			progressDialog.setMessage("Decoding to pcm format");
		progressDialog.setIndeterminate(true);
		progressDialog.setProgress(0);
		progressDialog.show();

		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				if (loadFile(selectedFile))
					buildWaveLevels(waveLevels);
				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				if (!decodeOk)
				{
					progressDialog.cancel();
					Toast.makeText(ImportActivity.this, errorMessage, Toast.LENGTH_LONG).show();
				}
				else
				{
					loopStartText.setText(formatTime(0, startSuffix));
					loopEndText.setText(formatTime(outputSampleRate * 2, endSuffix));
					positionText.setText(formatTime(0, positionSuffix));

					progressDialog.cancel();
					viewSwitcher.setDisplayedChild(1);
					// The track is made here, after loadFile has set the rate and channel count it
					// needs.
					initAudioTrack();
					waveView.setWaveData(waveLevels, outputSampleRate, totalSamples,false);
				}
			}
		}.execute();
	}

	public void goUp()
	{
		browseTo(currentDir.getParentFile());
	}
	
	/**
	 * In the browser, back climbs directories until the storage root; in the editor it asks to
	 * quit (request code 1).
	 */
	@Override
	public void onBackPressed()
	{
		if (viewSwitcher.getDisplayedChild() == 0)
		{
			if (inSubDir)
				goUp();
			else
				super.onBackPressed();
		}
		else
			showConfirm("Quit import", "Quit import session?", -1, ImportActivity.this, true, 1, "Yes", null);
	}

	@Override
	public void onClick(View view)
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Below Jelly Bean, only WAV files are offered.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			supportedExtensions = new String[] {".WAV"};
		else
			supportedExtensions = new String[] {".3GP",".MP4",".M4A",".AAC",".MP3",".OGG",".WAV"};
		
		outputSampleRate = AudioConfig.create(this).getSampleRate();

		setContentView(R.layout.activity_import);

		upButton = (ImageButton) findViewById(R.id.browse_up_btn);
		upButton.getBackground().setAlpha(0);

		playSourceButton = (ImageButton) findViewById(R.id.play_source_btn);
		playSourceButton.getBackground().setAlpha(0);
		
		dirText = (TextView) findViewById(R.id.dir_text);
		repeatText = (TextView) findViewById(R.id.repeat_text);
		loopInfoText = (TextView) findViewById(R.id.import_loop_info_text);
		
		loopInfoText.setMovementMethod(LinkMovementMethod.getInstance());

		viewSwitcher = (ViewSwitcher) findViewById(R.id.view_switcher);

		zoomInButton = (Button) findViewById(R.id.zoom_in_btn);
		zoomInButton.getBackground().setAlpha(0);

		zoomOutButton = (Button) findViewById(R.id.zoom_out_btn);
		zoomOutButton.getBackground().setAlpha(0);

		loopStartText = (TextView) findViewById(R.id.loop_start_text);
		loopEndText = (TextView) findViewById(R.id.loop_end_text);
		positionText = (TextView) findViewById(R.id.position_text);
		repeatText = (TextView) findViewById(R.id.repeat_text);
		repeatHolder = (LinearLayout) findViewById(R.id.repetition_selector_holder);
		loopLayout = (LinearLayout) findViewById(R.id.loop_layout);
		createButton = (Button) findViewById(R.id.create_btn);

		loopSwitch = (ImageButton) findViewById(R.id.loop_switch);
		loopSwitch.getBackground().setAlpha(0);
		loopSwitch.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				looping = !looping;
				loopSwitch.setSelected(looping);
				loopState.looping = looping;
				if (looping)
				{
					// The first time looping is enabled, a two-second loop is placed at the
					// cursor. If it would run past the end of the file, it is shifted back by two
					// seconds, but not before the file start.
					if (!loopInitialized) {
						loopState.loopStart = loopState.cursor;
						loopState.loopEnd = loopState.loopStart + ImportActivity.this.sampleRate * 2;
						// For example, with 100000 frames at 44100 Hz and the cursor at 90000, the
						// end 178200 is too far, so the loop becomes 1800 to 90000.
						if (loopState.loopEnd >= ImportActivity.this.totalSamples)
						{
							loopState.loopStart -= ImportActivity.this.sampleRate * 2;
							loopState.loopEnd -= ImportActivity.this.sampleRate * 2;
							if (loopState.loopStart < 0)
							{
								loopState.loopEnd -= loopState.loopStart;
								loopState.loopStart = 0;
							}
						}
						loopStartText.setText(formatTime(loopState.loopStart, startSuffix));
						loopEndText.setText(formatTime(loopState.loopEnd, endSuffix));
						waveView.setLoopStart(loopState.loopStart);
						waveView.setLoopEnd(loopState.loopEnd);
						loopInitialized = true;
					}
					waveView.setWaveStart(loopState.loopStart);
				}
				// The start, end, repeat and create controls work only while looping is on.
				setControlsEnabled(looping);
				waveView.setLooping(looping);
			}
		});

		waveView = (ImportWaveView) findViewById(R.id.wave_view);
		waveView.setOnChangeListener(this);

		upButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				if (inSubDir)
					goUp();
			}
		});

		fileListView = (ListView) findViewById(R.id.file_browser_list_view);

		fileAdapter = new FileListAdapter(this, R.layout.file_entry);
		fileListView.setAdapter(fileAdapter);

		// Tapping a directory descends into it; tapping a file imports it.
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView parent, View view, int position, long id)
			{
				selectedFile = listedFiles[position];
				if (selectedFile.isDirectory())
				{
					browseTo(selectedFile);
					fileListView.setSelection(0);
				}
				else
					startImport();
			}
		});

		// The four start buttons share this listener, and each button's tag holds its signed
		// offset as a string.
		startAdjustListener = new View.OnClickListener() {
			public void onClick(View v) {
				int signedOffset = Integer.parseInt((String) v.getTag());
				nudgeLoopStart(signedOffset, true);
			}
		};

		endAdjustListener = new View.OnClickListener() {
			public void onClick(View v) {
				int signedOffset = Integer.parseInt((String) v.getTag());
				nudgeLoopEnd(signedOffset, true);
			}
		};
		
		startMinus100Button = (Button) findViewById(R.id.start_min100_btn);
		startMinus100Button.getBackground().setAlpha(0);
		startMinus100Button.setOnClickListener(startAdjustListener);

		startMinus10Button = (Button) findViewById(R.id.start_min10_btn);
		startMinus10Button.getBackground().setAlpha(0);
		startMinus10Button.setOnClickListener(startAdjustListener);

		startPlus100Button = (Button) findViewById(R.id.start_plus100_btn);
		startPlus100Button.getBackground().setAlpha(0);
		startPlus100Button.setOnClickListener(startAdjustListener);

		startPlus10Button = (Button) findViewById(R.id.start_plus10_btn);
		startPlus10Button.getBackground().setAlpha(0);
		startPlus10Button.setOnClickListener(startAdjustListener);

		endMinus100Button = (Button) findViewById(R.id.end_min100_btn);
		endMinus100Button.getBackground().setAlpha(0);
		endMinus100Button.setOnClickListener(endAdjustListener);

		endMinus10Button = (Button) findViewById(R.id.end_min10_btn);
		endMinus10Button.getBackground().setAlpha(0);
		endMinus10Button.setOnClickListener(endAdjustListener);

		endPlus100Button = (Button) findViewById(R.id.end_plus100_btn);
		endPlus100Button.getBackground().setAlpha(0);
		endPlus100Button.setOnClickListener(endAdjustListener);

		endPlus10Button = (Button) findViewById(R.id.end_plus10_btn);
		endPlus10Button.getBackground().setAlpha(0);
		endPlus10Button.setOnClickListener(endAdjustListener);

		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

		// A click untoggles every button in the holder before toggling the clicked one, so exactly
		// one stays selected.
		repeatButtons = new RoundButton[repeatCounts.length];
		for (int i = 0; i < repeatButtons.length; i++)
		{
			repeatButtons[i] = new RoundButton(this, repeatCounts[i]);
			repeatButtons[i].setLayoutParams(buttonLayoutParams);
			repeatButtons[i].getBackground().setAlpha(0);
			repeatButtons[i].setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View selectedView)
				{
					for (int j = 0; j < repeatHolder.getChildCount(); j++)
					{
						if (((RoundButton) repeatHolder.getChildAt(j)).isToggled())
							((RoundButton) repeatHolder.getChildAt(j)).toggleSelected();
					}
					((RoundButton) selectedView).toggleSelected();
					selectedRepeat = ((RoundButton) selectedView).getIndex();
				}
			});
			repeatHolder.addView(repeatButtons[i]);

			if (i == 0)
				repeatButtons[i].toggleSelected();
		}
		
		// Browsing starts at the external storage root, where inSubDir is false.
		browseTo(Environment.getExternalStorageDirectory());

		setControlsEnabled(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}

	@Override
	public void onDestroy()
	{
		// As in createMasterLoop, the playback thread ends before its track is released.
		if (playing)
		{
			stopPlayback();
			try
			{
				playbackThread.join();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		if (audioTrack != null)
		{
			audioTrack.release();
			audioTrack = null;
		}
		try
		{
			if (pcmFile != null)
				pcmFile.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// Deletes only the intermediate PCM files; the exported loop in importDir is kept for
		// MainActivity.
		File f = new File(getFilesDir() + "/" + pcmFileName);
		if (f.exists())
			f.delete();
		f = new File(getFilesDir() + "/" + decodedFileName);
		if (f.exists())
			f.delete();
		super.onDestroy();
	}

	/**
	 * The menu key is consumed so it does nothing.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
	{
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			return true;
		}
		return super.onKeyDown(keyCode, keyEvent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if (id == R.id.action_settings)
			return true;

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Starting plays the track before the thread begins and locks the loop switch. Stopping only
	 * clears the flag, without joining the thread.
	 */
	public void playSource(View view)
	{
		if (playing)
			stopPlayback();
		else
		{
			playing = true;
			audioTrack.play();
			playbackThread = new PlaybackThread(this);
			playbackThread.start();

			playSourceButton.setImageResource(R.drawable.ic_action_stop_blue);
			waveView.setPlaying(playing);
			loopSwitch.setEnabled(false);
		}
	}

	/**
	 * Zoom is handled entirely by the wave view.
	 */
	public void zoomIn(View view)
	{
		waveView.zoomIn();
	}

	public void zoomOut(View view)
	{
		waveView.zoomOut();
	}
}
