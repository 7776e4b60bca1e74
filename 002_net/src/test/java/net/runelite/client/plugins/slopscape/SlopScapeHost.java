package net.runelite.client.plugins.slopscape;

import java.awt.Canvas;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import net.runelite.api.ChatLineBuffer;
import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.MessageNode;
import net.runelite.client.RuneLite;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.headless.RuneLiteHeadless;

/**
 * The host started once for all plugin tests, as a player starts it: RuneLiteHeadless.main with a world
 * file, the SlopScape server's inbox and outbox in a temporary folder, and a login.
 */
public final class SlopScapeHost
{
	static final int WAIT_MS = 10_000;

	public static Client client;
	static Path inbox;
	static Path outbox;

	private SlopScapeHost()
	{
	}

	public static synchronized void start() throws Exception
	{
		if (client != null)
		{
			return;
		}
		Path dir = Files.createTempDirectory("slopscape-plugins");
		Path world = dir.resolve("world.properties");
		Files.write(world, Arrays.asList(
			"eula.accepted=true",
			"welcome=false",
			"player.name=Slopper",
			"player.location=3222,3218,0",
			"skill.ATTACK=99,13034431",
			"npc.1=3106,Man,3223,3218,0",
			// west of the player, the Wayfarer (teleport picker) and a goblin (a renown task target), with their menu options
			"npc.2=11001,Wayfarer,3220,3218,0,Talk-to",
			"npc.3=3029,Goblin,3219,3218,0,Attack",
			// a bookcase (a renown task target) in the house builder's room, west of the player
			"object.1=380,Bookcase,3217,3217,0,Search",
			"item.1351=Bronze axe,16",
			"inventory=1351:1",
			// the bank: frame 12:1 holding the items 12:12 and the scroll bar 12:13
			"widget.12.0=0,0,765,503",
			"widget.12.1=20,20,488,300",
			"widget.12.12=10,40,460,250",
			"widget.12.12.parent=1",
			"widget.12.13=472,40,16,250",
			"widget.12.13.parent=1",
			// a layer that scrolls: 12 lines of 24 px in 128 px
			"widget.701.0=8,8,216,144",
			"widget.701.1=8,8,200,128",
			"widget.701.1.scroll=288",
			"item.20546=Reward casket (elite),0",
			"item.995=Coins,1",
			"bank=20546:1,995:1000",
			// the Grand Exchange: a finished buy and an open sell offer
			"item.379=Lobster,150",
			"item.1265=Bronze pickaxe,1",
			"ge.0=BOUGHT,379,100,100,150,14800",
			"ge.1=SELLING,1265,1,4,10,10",
			// the collection log: header 621:19 and its text 621:20 (title, Obtained), page list 621:35, items 621:40
			"widget.621.0=520,330,240,170",
			"widget.621.19=100,0,140,40",
			"widget.621.20=100,0,140,40",
			"widget.621.20.0=0,0,140,12,Potemon",
			"widget.621.20.1=0,20,140,12,Obtained: 0/1",
			"widget.621.35=0,0,100,170",
			"widget.621.35.0=0,0,100,16,Potemon",
			"widget.621.40=100,40,140,130"), StandardCharsets.UTF_8);
		inbox = dir.resolve("inbox.txt");
		outbox = dir.resolve("outbox.txt");
		System.setProperty("user.home", dir.toString());
		System.setProperty("runelite.world", world.toString());
		System.setProperty("slopscape.server.inbox", inbox.toString());
		System.setProperty("slopscape.server.outbox", outbox.toString());
		RuneLiteHeadless.main(new String[0]);
		client = RuneLite.getInjector().getInstance(Client.class);
		await("the login screen", () -> client.getGameState() == GameState.LOGIN_SCREEN && client.getLoginIndex() == 2);
		client.setUsername("Slopper");
		client.setPassword("slop");
		// Enter moves from the username to the password, and Enter again logs in.
		press(KeyEvent.VK_ENTER, '\n');
		press(KeyEvent.VK_ENTER, '\n');
		await("logged in", () -> client.getGameState() == GameState.LOGGED_IN);
	}

	// Input goes straight to the canvas's listeners: with no display there is no focus owner to route it.

	/** A key pressed on the canvas, and its character typed. */
	static void press(int code, char c)
	{
		Canvas canvas = client.getCanvas();
		for (KeyListener l : canvas.getKeyListeners())
		{
			l.keyPressed(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, c));
			l.keyTyped(new KeyEvent(canvas, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c));
		}
	}

	/** A key pressed on the canvas with modifiers held (a hotkey). */
	static void pressWith(int code, int modifiers)
	{
		Canvas canvas = client.getCanvas();
		for (KeyListener l : canvas.getKeyListeners())
		{
			l.keyPressed(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, code, KeyEvent.CHAR_UNDEFINED));
		}
	}

	/** Text typed into the game, then Enter. */
	static void typeLine(String text)
	{
		for (char c : text.toCharArray())
		{
			press(KeyEvent.getExtendedKeyCodeForChar(c), c);
		}
		press(KeyEvent.VK_ENTER, '\n');
	}

	/** A mouse press on the canvas; the event comes back consumed when a plugin took it. */
	static MouseEvent mousePress(int x, int y, int button)
	{
		Canvas canvas = client.getCanvas();
		MouseEvent e = new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, x, y, 1, false, button);
		for (MouseListener l : canvas.getMouseListeners())
		{
			l.mousePressed(e);
		}
		return e;
	}

	/** What the server sends: one line into the inbox. */
	public static void serverSays(String line) throws IOException
	{
		Files.write(inbox, (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
	}

	/** Waits until the client has sent the ::command to the server. */
	static void awaitCommand(String command) throws Exception
	{
		await("::" + command + " in the outbox", () -> outbox().contains("::" + command));
	}

	static List<String> outbox()
	{
		try
		{
			return Files.exists(outbox) ? Files.readAllLines(outbox, StandardCharsets.UTF_8) : List.of();
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Whether a game message with the text is in the chat box. */
	static boolean inChat(String text) throws Exception
	{
		return onClientThread(() ->
		{
			ChatLineBuffer lines = client.getChatLineMap().get(ChatMessageType.GAMEMESSAGE.getType());
			for (MessageNode n : lines == null ? new MessageNode[0] : lines.getLines())
			{
				if (n != null && text.equals(n.getValue()))
				{
					return true;
				}
			}
			return false;
		});
	}

	static <T> T onClientThread(Supplier<T> what) throws Exception
	{
		CompletableFuture<T> f = new CompletableFuture<>();
		RuneLite.getInjector().getInstance(ClientThread.class).invoke(() -> f.complete(what.get()));
		return f.get(WAIT_MS, TimeUnit.MILLISECONDS);
	}

	public static void await(String what, BooleanSupplier done) throws Exception
	{
		long end = System.currentTimeMillis() + WAIT_MS;
		while (!done.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}
}
