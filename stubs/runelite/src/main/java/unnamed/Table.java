// Stand-in for the gamepack's chunk table that RsaKeys fills (host game, not served anywhere).
package unnamed;

public class Table {
	public Chunk[] chunks;

	public void allocate(int count) {
		chunks = new Chunk[count];
	}

	/** Reads one length-prefixed chunk into slot {@code index}; the last argument is the call-site check value. */
	public void readChunk(int index, Reader2 reader, int check) {
		chunks[index] = new Chunk(reader.readBytes(reader.readIndex(check)));
	}
}
