/*
 * Reads single bytes, exact-length byte runs, skips and 32-bit integers (plain or syncsafe) from a
 * wrapped stream, turning any short read into EOFException. Each call consumes bytes in order, so
 * callers must read fields in the order they are stored.
 */
package misadex.ira.music.audioinfo.mp3;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class ID3v2DataInput {
	private final InputStream input;

	public ID3v2DataInput(InputStream in) {
		input = in;
	}

	public final void readFully(byte b[], int off, int len) throws IOException {
		int total = 0;
		while (total < len) {
			int current = input.read(b, off + total, len - total);
			// read may return fewer bytes than asked, so the loop repeats. A -1 at end of stream,
			// or a zero result that would loop forever, raises EOFException.
			if (current <= 0) {
				throw new EOFException();
			}
			total += current;
		}
	}
	
	/**
	 * Any failure, including a negative length or an early end of stream, ends in EOFException.
	 */
	public byte[] readFully(int len) throws IOException {
		byte[] array;
		try {
			array = new byte[len];
			readFully(array, 0, len);
		} catch (Throwable err) {
			throw new EOFException();
		}
		return array;
	}

	public void skipFully(long len) throws IOException {
		long total = 0;
		while (total < len) {
			long current = input.skip(len - total);
			if (current <= 0) {
				throw new EOFException();
			}
			total += current;
		}
	}

	public byte readByte() throws IOException {
		int b = input.read();
		if (b < 0) {
			throw new EOFException();
		}
		return (byte) b;
	}

	public int readInt() throws IOException {
		// Big-endian order: bytes 00 00 01 02 give 258.
		return ((readByte() & 0xFF) << 24) | ((readByte() & 0xFF) << 16)
				| ((readByte() & 0xFF) << 8) | (readByte() & 0xFF);
	}

	/**
	 * Only the low 7 bits of each byte count, giving a 28-bit value: bytes 00 00 02 01 give 2<<7 |
	 * 1 = 257.
	 */
	public int readSyncsafeInt() throws IOException {
		return ((readByte() & 0x7F) << 21) | ((readByte() & 0x7F) << 14)
				| ((readByte() & 0x7F) << 7) | (readByte() & 0x7F);
	}
}
