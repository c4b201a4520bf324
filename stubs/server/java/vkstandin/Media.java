/*
 * Media made by the VK stand-in server (VKStandIn): small PNG pictures (avatars, covers) and MP3
 * files of silence (an ID3v2.3 tag with title, artist and an APIC cover, then MPEG-1 Layer III
 * frames at 128 kbps, 44.1 kHz for the track's duration). For runs and tests on this machine.
 */
package vkstandin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Media {
	private static final int[] COLORS = {0x5181B8, 0xE64646, 0x4BB34B, 0xFFA000, 0x8E44AD, 0x00A3A3, 0xD35400, 0x2C3E50};

	private Media() {
	}

	/** A size x size opaque RGBA PNG: a coloured square, for a cover with a light disc in its middle. */
	static byte[] png(String name, int size, boolean cover) {
		int color = COLORS[(name.hashCode() & 0x7fffffff) % COLORS.length];
		byte[] raw = new byte[size * (size * 4 + 1)];
		float c = (size - 1) / 2f, inner = size / 6f;
		int i = 0;
		for (int y = 0; y < size; y++) {
			raw[i++] = 0; // filter: none
			for (int x = 0; x < size; x++) {
				float d = (float) Math.hypot(x - c, y - c);
				int rgb = cover && d < inner ? 0xF0F0F0 : color;
				raw[i++] = (byte) (rgb >> 16);
				raw[i++] = (byte) (rgb >> 8);
				raw[i++] = (byte) rgb;
				raw[i++] = (byte) 255;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream deflated = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!deflater.finished()) deflated.write(buf, 0, deflater.deflate(buf));
		deflater.end();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			DataOutputStream h = new DataOutputStream(ihdr);
			h.writeInt(size);
			h.writeInt(size);
			h.write(new byte[]{8, 6, 0, 0, 0}); // 8 bits, RGBA, deflate, no filter method, no interlace
			chunk(out, "IHDR", ihdr.toByteArray());
			chunk(out, "IDAT", deflated.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		byte[] t = type.getBytes("US-ASCII");
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt(data.length);
		d.write(t);
		d.write(data);
		d.writeInt((int) crc.getValue());
	}

	/** The ID3v2.3 tag: TIT2, TPE1 and APIC (front cover, image/png). */
	static byte[] id3(String title, String artist, byte[] cover) {
		try {
			ByteArrayOutputStream frames = new ByteArrayOutputStream();
			frame(frames, "TIT2", text(title));
			frame(frames, "TPE1", text(artist));
			ByteArrayOutputStream apic = new ByteArrayOutputStream();
			apic.write(0);
			apic.write("image/png".getBytes("ISO-8859-1"));
			apic.write(new byte[]{0, 3, 0}); // end of MIME type, picture type 3 (front cover), empty description
			apic.write(cover);
			frame(frames, "APIC", apic.toByteArray());
			int size = frames.size();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[]{'I', 'D', '3', 3, 0, 0,
					(byte) ((size >> 21) & 0x7f), (byte) ((size >> 14) & 0x7f), (byte) ((size >> 7) & 0x7f), (byte) (size & 0x7f)});
			frames.writeTo(out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Text frame body: ISO-8859-1 when it fits, else UTF-16 with a byte order mark. */
	private static byte[] text(String s) {
		boolean latin = true;
		for (int i = 0; i < s.length(); i++) if (s.charAt(i) > 0xff) latin = false;
		byte[] b = s.getBytes(Charset.forName(latin ? "ISO-8859-1" : "UTF-16"));
		byte[] r = new byte[b.length + 1];
		r[0] = (byte) (latin ? 0 : 1);
		System.arraycopy(b, 0, r, 1, b.length);
		return r;
	}

	private static void frame(ByteArrayOutputStream out, String id, byte[] body) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		d.write(id.getBytes("US-ASCII"));
		d.writeInt(body.length);
		d.writeShort(0);
		d.write(body);
	}

	/**
	 * The whole file: the tag, then silent MPEG-1 Layer III frames (128 kbps, 44.1 kHz, joint
	 * stereo), 417 or 418 bytes each with the padding bit set as the average 417.96 asks,
	 * 38.28 frames a second.
	 */
	static byte[] mp3(byte[] tag, int seconds) {
		int frames = (int) Math.ceil(seconds * 44100.0 / 1152);
		long total = tag.length;
		int rest = 0;
		for (int i = 0; i < frames; i++) {
			rest += 42300; // 144 * 128000 % 44100
			total += 417;
			if (rest >= 44100) {
				rest -= 44100;
				total++;
			}
		}
		byte[] out = new byte[(int) total];
		System.arraycopy(tag, 0, out, 0, tag.length);
		int pos = tag.length;
		rest = 0;
		for (int i = 0; i < frames; i++) {
			rest += 42300;
			boolean padding = rest >= 44100;
			if (padding) rest -= 44100;
			out[pos] = (byte) 0xFF;
			out[pos + 1] = (byte) 0xFB;
			out[pos + 2] = (byte) (padding ? 0x92 : 0x90);
			out[pos + 3] = (byte) 0x64;
			pos += padding ? 418 : 417;
		}
		return out;
	}
}
