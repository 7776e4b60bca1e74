// Stand-in for the host client's WorldService: the world list read from the jav_config's param 17 url.
package net.runelite.client.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import javax.inject.Singleton;
import net.runelite.client.RuneLite;
import net.runelite.http.api.worlds.World;
import net.runelite.http.api.worlds.WorldResult;
import net.runelite.http.api.worlds.WorldType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class WorldService
{
	private static final Logger log = LoggerFactory.getLogger(WorldService.class);

	private volatile WorldResult worlds;

	/** The last fetched list, fetching it first if there is none. */
	public WorldResult getWorlds()
	{
		// With no list yet, the fetch runs on the calling thread, and a failed or unset fetch
		// leaves null, which callers must handle. The host client refreshes the list in the
		// background on a schedule.
		if (worlds == null)
		{
			refresh();
		}
		return worlds;
	}

	public void refresh()
	{
		String url = RuneLite.getJavConfigParam("17");
		if (url == null)
		{
			return;
		}
		try (InputStream in = new URL(url).openStream())
		{
			worlds = parse(in.readAllBytes());
			log.debug("Fetched {} worlds from {}", worlds.getWorlds().size(), url);
		}
		catch (IOException e)
		{
			log.warn("Unable to fetch the world list from {}", url, e);
		}
	}

	/** int length; short count; per world: short id, int flags, address\0, activity\0, byte location, short players. */
	static WorldResult parse(byte[] data) throws IOException
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		in.readInt();
		int count = in.readUnsignedShort();
		List<World> list = new ArrayList<>(count);
		for (int i = 0; i < count; i++)
		{
			int id = in.readUnsignedShort();
			int flags = in.readInt();
			String address = cstring(in);
			String activity = cstring(in);
			int location = in.readUnsignedByte();
			int players = in.readShort();
			list.add(new World(id, WorldType.fromMask(flags), address, activity, location, players));
		}
		return new WorldResult(list);
	}

	private static String cstring(DataInputStream in) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c = in.read(); c > 0; c = in.read())
		{
			b.write(c);
		}
		return new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
	}
}
