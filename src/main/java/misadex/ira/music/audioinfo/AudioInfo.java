package misadex.ira.music.audioinfo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import misadex.ira.music.audioinfo.mp3.ID3v2DataInput;
import misadex.ira.music.audioinfo.mp3.ID3v2Exception;
import misadex.ira.music.audioinfo.mp3.MP3Exception;
import misadex.ira.music.audioinfo.mp3.MP3Input;

/**
 * Tag info of one track: the cover picture from the ID3v2 tag (APIC frame of v2.3/v2.4, PIC of
 * v2.2) at the start of an MP3 file. A front cover (picture type 3) wins over other pictures.
 */
public class AudioInfo {
	private final String itemId;
	private byte[] coverData;
	/**
	 * -1 until a picture has been read.
	 */
	private int coverType = -1;
	private Bitmap cover;

	/**
	 * Reads the tag from the stream (the caller closes it). A file without a tag has no cover;
	 * data that is neither a tag nor an MP3 frame throws MP3Exception, a broken tag ID3v2Exception.
	 */
	public AudioInfo(InputStream stream, String itemId) throws IOException, ID3v2Exception, MP3Exception {
		this.itemId = itemId;
		MP3Input input = new MP3Input(stream);
		ID3v2DataInput data = new ID3v2DataInput(input);
		byte[] id = new byte[3];
		// The first three bytes decide between a tag and a bare MP3 frame.
		input.readFully(id, 0, 3);
		if (id[0] != 'I' || id[1] != 'D' || id[2] != '3') {
			// no tag: the file must start with an MPEG frame sync (11 bits set)
			if ((id[0] & 0xFF) != 0xFF || (id[1] & 0xE0) != 0xE0)
				throw new MP3Exception("Файл не является MP3");
			// A bare frame with no tag is not an error; the track just has no cover.
			return;
		}
		int version = data.readByte();
		data.readByte(); // revision
		int flags = data.readByte();
		// Syncsafe means 7 bits per byte, and the header's 10 bytes are not counted: 00 00 02 01
		// gives 2 * 128 + 1 = 257.
		int size = data.readSyncsafeInt();
		if (version < 2 || version > 4)
			throw new ID3v2Exception("Неподдерживаемая версия ID3v2: " + version);
		// In v2.2, bit 0x40 means compression. In v2.3 and v2.4 it marks the extended header
		// handled in readFrames.
		if (version == 2 && (flags & 0x40) != 0)
			throw new ID3v2Exception("Сжатый тег ID3v2.2 не поддерживается");
		// The whole tag is read into memory before any frame.
		byte[] body = new byte[size];
		input.readFully(body, 0, size);
		// v2.2/v2.3 unsynchronise the whole tag; v2.4 does it per frame
		if ((flags & 0x80) != 0 && version < 4)
			body = unsynchronize(body);
		readFrames(body, version, (flags & 0x40) != 0);
	}

	private void readFrames(byte[] body, int version, boolean extended) throws IOException, ID3v2Exception {
		MP3Input tag = new MP3Input(new ByteArrayInputStream(body), 0);
		ID3v2DataInput data = new ID3v2DataInput(tag);
		if (extended)
			tag.skipFully(version == 3 ? data.readInt() : data.readSyncsafeInt() - 4);
		// v2.2 has a 3-byte id and a 3-byte size. v2.3 and v2.4 have a 4-byte id, a 4-byte size
		// and 2 flag bytes.
		int headerSize = version == 2 ? 6 : 10;
		while (tag.getPosition() + headerSize <= body.length) {
			byte[] id = new byte[version == 2 ? 3 : 4];
			tag.readFully(id, 0, id.length);
			if (id[0] == 0)
				break; // padding
			String frameId = new String(id, "ISO-8859-1");
			int frameSize, frameFlags = 0;
			if (version == 2) {
				// A 24-bit big-endian size: 00 01 00 gives 256.
				frameSize = ((data.readByte() & 0xFF) << 16) | ((data.readByte() & 0xFF) << 8) | (data.readByte() & 0xFF);
			} else {
				frameSize = version == 4 ? data.readSyncsafeInt() : data.readInt();
				frameFlags = ((data.readByte() & 0xFF) << 8) | (data.readByte() & 0xFF);
			}
			// A bad size rejects the whole tag, not just the frame.
			if (frameSize < 0 || tag.getPosition() + frameSize > body.length)
				throw new ID3v2Exception("Неверный размер кадра " + frameId);
			// compressed or encrypted frames are skipped
			boolean skip = version == 3 ? (frameFlags & 0xC0) != 0 : (frameFlags & 0x0C) != 0;
			if (skip || !frameId.equals(version == 2 ? "PIC" : "APIC")) {
				tag.skipFully(frameSize);
				continue;
			}
			byte[] frame = new byte[frameSize];
			tag.readFully(frame, 0, frameSize);
			int start = 0;
			// && binds before ||. The group flag is 0x40 in v2.4 and 0x20 in v2.3.
			if ((frameFlags & 0x40) != 0 && version == 4 || (frameFlags & 0x20) != 0 && version == 3)
				start++; // group id
			if (version == 4 && (frameFlags & 0x01) != 0)
				start += 4; // data length indicator
			// min keeps a frame shorter than its prefix from failing here; it ends up empty and
			// readPicture rejects it.
			frame = Arrays.copyOfRange(frame, Math.min(start, frameSize), frameSize);
			// v2.4 unsynchronises each frame, and only after the prefix bytes are dropped.
			if (version == 4 && (frameFlags & 0x02) != 0)
				frame = unsynchronize(frame);
			readPicture(frame, version == 2);
		}
	}

	/**
	 * encoding, MIME type (v2.2: three letters), picture type, description (ended by one zero
	 * byte, or two for UTF-16), then the image itself.
	 */
	private void readPicture(byte[] frame, boolean v22) throws ID3v2Exception {
		// Encodings 0 to 3 only. An empty frame is rejected.
		if (frame.length == 0 || frame[0] < 0 || frame[0] > 3)
			throw new ID3v2Exception("Неверная кодировка в кадре картинки");
		// Encodings 1 and 2 are UTF-16, which ends text with two zero bytes.
		boolean wide = frame[0] == 1 || frame[0] == 2;
		int pos = 1;
		if (v22) {
			// v2.2 has a fixed three-letter image format with no terminator.
			pos += 3;
		} else {
			while (pos < frame.length && frame[pos] != 0) pos++;
			pos++;
		}
		if (pos >= frame.length)
			throw new ID3v2Exception("Кадр картинки обрезан");
		int type = frame[pos++] & 0xFF;
		if (wide) {
			while (pos + 1 < frame.length && (frame[pos] != 0 || frame[pos + 1] != 0)) pos += 2;
			pos += 2;
		} else {
			while (pos < frame.length && frame[pos] != 0) pos++;
			pos++;
		}
		// pos may equal the length, which leaves an empty image.
		if (pos > frame.length)
			throw new ID3v2Exception("Кадр картинки обрезан");
		// The first picture is kept unless a later front cover comes. Once a front cover is held,
		// it stays: with types 0, 3, 3 the first type 3 wins.
		if (coverData == null || type == 3 && coverType != 3) {
			coverData = Arrays.copyOfRange(frame, pos, frame.length);
			coverType = type;
		}
	}

	/** Drops the zero byte the writer put after every 0xFF. */
	private static byte[] unsynchronize(byte[] data) {
		// The result is never longer than the input.
		byte[] result = new byte[data.length];
		int length = 0;
		for (int i = 0; i < data.length; i++) {
			result[length++] = data[i];
			// Only a zero right after 0xFF is dropped: FF 00 E0 becomes FF E0, and FF 00 00
			// becomes FF 00.
			if ((data[i] & 0xFF) == 0xFF && i + 1 < data.length && data[i + 1] == 0)
				i++;
		}
		return Arrays.copyOf(result, length);
	}

	public String getItemId() {
		return itemId;
	}

	public Bitmap getCover() {
		if (cover == null && coverData != null)
			cover = BitmapFactory.decodeByteArray(coverData, 0, coverData.length);
		return cover;
	}
}
