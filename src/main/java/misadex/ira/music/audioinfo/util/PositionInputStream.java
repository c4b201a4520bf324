package misadex.ira.music.audioinfo.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Passes reads through to the wrapped stream and counts the bytes read or skipped, so callers
 * know where in the stream they are.
 */
public class PositionInputStream extends InputStream {
	/**
	 * Counting starts from the given position, so a stream that was already advanced can report
	 * offsets in the outer stream's terms.
	 */
	private final InputStream delegate;
	private long position;

	public PositionInputStream(InputStream delegate) throws IOException {
		this(delegate, 0L);
	}

	public PositionInputStream(InputStream delegate, long position) {
		this.delegate = delegate;
		this.position = position;
	}

	@Override
	public int read() throws IOException {
		int data = delegate.read();
		// The end of stream (-1) is not counted.
		if (data >= 0) {
			position++;
		}
		return data;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int count = delegate.read(b, off, len);
		if (count > 0) {
			position += count;
		}
		return count;
	}

	@Override
	public long skip(long n) throws IOException {
		// Skip may pass over fewer bytes than asked, so only the count it reports is added.
		long count = delegate.skip(n);
		if (count > 0) {
			position += count;
		}
		return count;
	}

	@Override
	public void close() throws IOException {
		delegate.close();
	}

	public long getPosition() {
		return position;
	}
}
