// Stand-in for the gamepack's table chunk class that RsaKeys names (host game, not served anywhere).
package unnamed;

public class Chunk {
	final byte[] data;

	Chunk(byte[] data) {
		this.data = data;
	}
}
