/*
 * Adds exact-count read and skip loops to PositionInputStream, throwing EOFException when the
 * stream stops early, plus a toString that shows getPosition(). Both loops call the inherited read
 * and skip, so every byte passes through the superclass.
 */
package misadex.ira.music.audioinfo.mp3;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import misadex.ira.music.audioinfo.util.PositionInputStream;

public class MP3Input extends PositionInputStream {

	public MP3Input(InputStream delegate) throws IOException {
		super(delegate);
	}

	public MP3Input(InputStream delegate, long position) {
		super(delegate, position);
	}

	public final void readFully(byte b[], int off, int len) throws IOException {
		int total = 0;
		while (total < len) {
			// This calls this stream's own read rather than the delegate's, so whatever
			// PositionInputStream does on reads applies here too.
			int current = read(b, off + total, len - total);
			if (current <= 0) {
				throw new EOFException();
			}
			total += current;
		}
	}

	public void skipFully(long len) throws IOException {
		long total = 0;
		while (total < len) {
			// Zero skipped bytes counts as end of data, so a stream that cannot skip fails instead
			// of looping.
			long current = skip(len - total);
			if (current <= 0) {
				throw new EOFException();
			}
			total += current;
		}
	}
	
	@Override
	public String toString() {
		return "mp3[pos=" + getPosition() + "]";
	}
}
