/*
 * Reduces a sample stream to max and min peak pairs, stored one after another in peaks, with
 * writeIndex as the fill count.
 */
package com.lanrato.loopr;

public class WaveformBuilder
{
	private int sampleCounter, samplesPerPeak;
	public int writeIndex;
	private short minPeak, maxPeak;
	public short[] peaks;
	public int samplesPerPoint;
	final ImportActivity owner;
	
	public WaveformBuilder (ImportActivity owner, int arraySize, int samplesPerPoint, int samplesPerPeak)
	{
		this.owner = owner;
		sampleCounter = 0;
		writeIndex = 0;
		maxPeak = 0;
		minPeak = 0;
		// Each block takes two entries, so 10000 samples at 100 per peak fill 200 entries.
		peaks = new short[arraySize];
		this.samplesPerPoint = samplesPerPoint;
		this.samplesPerPeak = samplesPerPeak;
	}
	
	// Stores one max/min pair for every block of samplesPerPeak samples
	public void addSample (short sample)
	{
		if (sample > maxPeak)
		{
			maxPeak = sample;
		}
		else if (sample < minPeak)
		{
			minPeak = sample;
		}
		sampleCounter++;
		if (sampleCounter % samplesPerPeak == 0)
		{
			peaks[writeIndex] = maxPeak;
			writeIndex++;
			peaks[writeIndex] = minPeak;
			writeIndex++;
			// Resetting to zero means each pair's max is never below 0 and its min is never above
			// 0.
			maxPeak = 0;
			minPeak = 0;
			sampleCounter = 0;
		}
	}
}
