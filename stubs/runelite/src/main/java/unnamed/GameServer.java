// Stand-in game server (SlopScape): lines appended to the inbox file reach the client; ::commands go to the outbox file.
package unnamed;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The inbox is -Dslopscape.server.inbox (default ~/.runelite/server-inbox.txt), the outbox
 * -Dslopscape.server.outbox (default ~/.runelite/server-outbox.txt). The server is up while the inbox exists:
 * the game creates it at start, and deleting it drops the connection. It answers nothing by itself.
 * An inbox line {@code @varp <id> <value>} or {@code @varbit <id> <value>} is a variable update, not a message;
 * {@code @stat <SKILL> <xp> [boosted level]} sets a skill's experience (and boost), and {@code @loot <npc id> <id:qty,id:qty>} is the loot an NPC dropped.
 * {@code @dialogue …} opens a dialogue (see {@link GameHud}); the client's answer goes to the outbox as {@code @continue <widget id> <option>}.
 * {@code @open <group>} and {@code @close <group>} open and close an interface of the world file (see {@link GameWorld}).
 */
class GameServer
{
	static final String VARP = "@varp ";
	static final String VARBIT = "@varbit ";
	static final String STAT = "@stat ";
	static final String LOOT = "@loot ";
	static final String CONTINUE = "@continue ";
	static final String OPEN = "@open ";
	static final String CLOSE = "@close ";

	private final Path inbox;
	private final Path outbox;
	private long read;

	GameServer() throws IOException
	{
		Path home = Paths.get(System.getProperty("user.home"), ".runelite");
		inbox = Paths.get(System.getProperty("slopscape.server.inbox", home.resolve("server-inbox.txt").toString()));
		outbox = Paths.get(System.getProperty("slopscape.server.outbox", home.resolve("server-outbox.txt").toString()));
		if (inbox.getParent() != null)
		{
			Files.createDirectories(inbox.getParent());
		}
		if (!Files.exists(inbox))
		{
			Files.createFile(inbox);
		}
		// only lines appended after the start count
		read = Files.size(inbox);
	}

	boolean isUp()
	{
		return Files.isRegularFile(inbox);
	}

	/** The complete lines appended since the last call. */
	List<String> poll() throws IOException
	{
		List<String> lines = new ArrayList<>();
		if (!isUp())
		{
			return lines;
		}
		try (RandomAccessFile f = new RandomAccessFile(inbox.toFile(), "r"))
		{
			if (f.length() < read)
			{
				read = 0;
			}
			f.seek(read);
			byte[] rest = new byte[(int) (f.length() - read)];
			f.readFully(rest);
			int start = 0;
			for (int i = 0; i < rest.length; i++)
			{
				if (rest[i] == '\n')
				{
					String line = new String(rest, start, i - start, StandardCharsets.UTF_8);
					lines.add(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
					start = i + 1;
				}
			}
			read += start;
		}
		return lines;
	}

	void send(String command) throws IOException
	{
		reply("::" + command);
	}

	/** A line to the outbox as it is. */
	void reply(String line) throws IOException
	{
		if (outbox.getParent() != null)
		{
			Files.createDirectories(outbox.getParent());
		}
		Files.write(outbox, (line + "\n").getBytes(StandardCharsets.UTF_8),
			StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}
}
