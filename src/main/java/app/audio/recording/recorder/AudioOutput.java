/*
 * Contract for sinks that take raw PCM bytes: open a file, write buffers, then close.
 */
package app.audio.recording.recorder;

import java.io.IOException;

public interface AudioOutput {

	void write(byte[] buffer, int offset, int count) throws IOException;

	void open(String fileName, boolean append) throws IOException;

	void close() throws IOException;

}
