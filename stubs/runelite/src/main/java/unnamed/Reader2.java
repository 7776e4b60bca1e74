// Stand-in for the gamepack's buffer reader that RsaKeys reads from (host game, not served anywhere).
package unnamed;

public class Reader2 {
	final byte[] data;
	public int position;

	public Reader2(byte[] data) {
		this.data = data;
	}

	/** Reads an unsigned 16-bit index; the argument is the gamepack's call-site check value. */
	public int readIndex(int check) {
		return (data[position++] & 0xFF) << 8 | (data[position++] & 0xFF);
	}

	byte[] readBytes(int length) {
		byte[] out = java.util.Arrays.copyOfRange(data, position, position + length);
		position += length;
		return out;
	}
}
