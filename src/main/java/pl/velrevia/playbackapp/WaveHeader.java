/*
 * Builds the fixed 44-byte header of a PCM WAV file from the format fields and the sample data
 * size. `write` emits the fields in file order through `writeInt` and `writeShort`, which split
 * each value into little-endian bytes.
 */
package pl.velrevia.playbackapp;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The 44-byte RIFF/WAVE header of a PCM file, written little-endian as WAV expects.
 */
public class WaveHeader {
	private final short mFormat;
	private final short mNumChannels;
	private final int mSampleRate;
	private final short mBitsPerSample;
	private final int mNumBytes;

	public WaveHeader(short format, short numChannels, int sampleRate, short bitsPerSample, int numBytes) {
		mFormat = format;
		mNumChannels = numChannels;
		mSampleRate = sampleRate;
		mBitsPerSample = bitsPerSample;
		mNumBytes = numBytes;
	}

	public void write(OutputStream out) throws IOException {
		// Bytes per sample frame. For mono 16-bit this is 1*16/8 = 2, which makes the byte rate
		// 44100*2 = 88200.
		int blockAlign = mNumChannels * mBitsPerSample / 8;
		out.write("RIFF".getBytes("US-ASCII"));
		// The RIFF chunk size counts everything after this field: the remaining 36 header bytes
		// plus the data.
		writeInt(out, 36 + mNumBytes);
		out.write("WAVEfmt ".getBytes("US-ASCII"));
		writeInt(out, 16);
		writeShort(out, mFormat);
		writeShort(out, mNumChannels);
		writeInt(out, mSampleRate);
		writeInt(out, mSampleRate * blockAlign);
		writeShort(out, blockAlign);
		writeShort(out, mBitsPerSample);
		out.write("data".getBytes("US-ASCII"));
		writeInt(out, mNumBytes);
	}

	/**
	 * Writes the low half and then the high half, giving four bytes lowest first.
	 */
	private static void writeInt(OutputStream out, int val) throws IOException {
		writeShort(out, val);
		writeShort(out, val >> 16);
	}

	private static void writeShort(OutputStream out, int val) throws IOException {
		// `OutputStream.write` keeps only the low 8 bits of its argument, so shifting by 8 selects
		// the next byte.
		out.write(val);
		out.write(val >> 8);
	}
}
