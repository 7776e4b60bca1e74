// Stand-in for the gamepack's buffer reader that RsaKeys reads from (host game, not served anywhere).
package unnamed;

public class Reader2 {
	final byte[] data;
	/** Held as the gamepack holds it: the byte offset times -1933171669, the inverse of RsaKeys' -1851950461 (mod 2^32). */
	public int position;

	public Reader2(byte[] data) {
		this.data = data;
	}

	/** Reads an unsigned 16-bit index; the argument is the gamepack's call-site check value. */
	public int readIndex(int check) {
		int at = -1851950461 * position;
		position += 2 * -1933171669;
		return (data[at] & 0xFF) << 8 | (data[at + 1] & 0xFF);
	}

	byte[] readBytes(int length) {
		int at = -1851950461 * position;
		position += length * -1933171669;
		return java.util.Arrays.copyOfRange(data, at, at + length);
	}
}
