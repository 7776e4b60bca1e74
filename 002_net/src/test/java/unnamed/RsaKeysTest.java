package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

/** RsaKeys.fillFrom reads index-and-length chunks until the reader's offset reaches the count. */
public class RsaKeysTest
{
	@Test
	public void fillFromReadsEveryChunkIntoItsSlot()
	{
		// slot 1 "hi", then slot 12 "!" (past the 11 allocated slots: the table grows)
		byte[] data = {0, 1, 0, 2, 'h', 'i', 0, 12, 0, 1, '!'};
		Table table = new Table();
		RsaKeys.fillFrom(table, new Reader2(data), data.length);
		assertEquals(13, table.chunks.length);
		assertArrayEquals("hi".getBytes(StandardCharsets.US_ASCII), table.chunks[1].data);
		assertArrayEquals("!".getBytes(StandardCharsets.US_ASCII), table.chunks[12].data);
	}
}
