package app.audio.recording.recorder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes PCM frames into a RIFF/WAVE file. The 44-byte header is written on open and its sizes
 * are filled in on close; appending continues the data of an existing file.
 */
public class WavAudioOutput implements AudioOutput {

	private static final int HEADER_SIZE = 44;

	private final int sampleRate;
	private final short bitsPerSample;
	private final short channelCount;
	private RandomAccessFile file;

	public WavAudioOutput(int sampleRate, short bitsPerSample, int channelConfig, short channelCount) {
		this.sampleRate = sampleRate;
		this.bitsPerSample = bitsPerSample;
		this.channelCount = channelCount;
	}

	@Override
	public void open(String fileName, boolean append) throws IOException {
		boolean continued = append && new File(fileName).length() >= HEADER_SIZE;
		file = new RandomAccessFile(fileName, "rw");
		if (continued) {
			file.seek(file.length());
		} else {
			file.setLength(0);
			writeHeader();
		}
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		file.write(buffer, offset, count);
	}

	@Override
	public void close() throws IOException {
		if (file == null) {
			return;
		}
		writeHeader();
		file.close();
		file = null;
	}

	private void writeHeader() throws IOException {
		int dataSize = (int) Math.max(0, file.length() - HEADER_SIZE);
		int blockAlign = channelCount * bitsPerSample / 8;
		file.seek(0);
		file.writeBytes("RIFF");
		writeInt(36 + dataSize);
		file.writeBytes("WAVEfmt ");
		writeInt(16);
		writeShort(1);
		writeShort(channelCount);
		writeInt(sampleRate);
		writeInt(sampleRate * blockAlign);
		writeShort(blockAlign);
		writeShort(bitsPerSample);
		file.writeBytes("data");
		writeInt(dataSize);
	}

	private void writeInt(int value) throws IOException {
		file.writeInt(Integer.reverseBytes(value));
	}

	private void writeShort(int value) throws IOException {
		file.writeShort(Short.reverseBytes((short) value));
	}
}
