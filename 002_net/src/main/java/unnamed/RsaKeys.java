/*
 * Holds static constants and a fillFrom routine that reads indexed chunks from a Reader2 into a
 * Table, growing the table's chunk array whenever an index falls past its end. The constructor
 * always throws, so the class is used only through its static members.
 */
package unnamed;

import java.math.BigInteger;
import java.util.Arrays;

public class RsaKeys {
	static Provider cipherProvider;
	static final BigInteger publicExponent  = new BigInteger("10001", 16);
	static final int blockCount = 1013;
	static final int formatVersion = 2;
	static final BigInteger modulus = new BigInteger("e684f1329e4e66cc5523ddf6778cf63b378341eb0a5156752a43a47b6ec21682dd357f9e3c58aeb1cc09094d98b197d11718b2fbfdf0be837c3dcbd5b5458c835ab62177d1eea9726a109d320ed0a17e0279aad0c12e18ecccf52903dff5151227ddc083ebafc4a3873e5940790d9b3e00839e2297f9bd10435480f5f8c29067", 16);
	public static final int keyBits = 64;
	static final int signatureBytes = 52;
	
	public static void fillFrom(Table table, Reader2 reader, int count) {
		// Allocates only when no chunk array exists yet, so repeated calls keep the chunks already
		// read.
		if(table.chunks == null) {
			table.allocate(count);
		}
		
		// The loop ends once the scaled reader position reaches count. Each pass reads one index
		// and then one chunk.
		while(-1851950461 * reader.position < count) {
			int index = reader.readIndex(-595759491);
			if(index >= table.chunks.length) {
				// Grows the array to exactly index + 1. For example, length 4 and index 6 give
				// length 7, with slots 4 and 5 filled by default values.
				table.chunks = Arrays.copyOf(table.chunks, index + 1);
			}
			
			table.readChunk(index, reader, 712755608);
		}
	}
	
	/**
	 * Throwing here means no instance can ever be made.
	 */
	RsaKeys() throws Throwable {
		throw new Error();
	}
}
