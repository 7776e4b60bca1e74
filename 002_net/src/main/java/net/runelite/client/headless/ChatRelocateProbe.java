package net.runelite.client.headless;

import java.awt.Rectangle;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.widgets.Widget;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks that a chat relocation ({@link HudVeneerBridge#relocateChat}) really moved the engine's
 * chatbox ({@code -Drunelite.headless.chatrelocate=true}). Once logged in with a relocation
 * requested, it compares the chatbox's canvas position with the requested one and logs one
 * {@code CHAT_RELOCATE=PASS|FAIL} verdict; it gives up after {@link #MAX_DRAWS} logged-in draws.
 */
public final class ChatRelocateProbe
{
	private static final Logger log = LoggerFactory.getLogger(ChatRelocateProbe.class);

	private static final boolean ENABLED = Boolean.getBoolean("runelite.headless.chatrelocate");
	private static final int MAX_DRAWS = 600;

	private static int draws;
	private static boolean done;

	private ChatRelocateProbe()
	{
	}

	public static boolean isEnabled()
	{
		return ENABLED;
	}

	public static void tick(Client client, GameState state)
	{
		if (!ENABLED || done || client == null || state != GameState.LOGGED_IN)
		{
			return;
		}
		if (++draws > MAX_DRAWS)
		{
			done = true;
			log.info("CHAT_RELOCATE=FAIL no relocated chatbox after {} draws", MAX_DRAWS);
			return;
		}
		int[] want = HudVeneerBridge.getOverlayChatAvoid();
		// The same chatbox ids the bridge moves: pre-EoC layout when varbit 4607 is 1.
		Widget chat = client.getWidget(client.getVarbitValue(4607) == 1 ? 10747997 : 10551392);
		if (want == null || chat == null || chat.isHidden())
		{
			return;
		}
		Rectangle b = chat.getBounds();
		// The bridge applies the move on its tick; wait until the chatbox has been laid out there.
		if (b == null || b.x != want[0] || b.y != want[1])
		{
			if (draws % 100 == 0)
			{
				log.info("[chatrelocate] waiting: want {},{} chatbox at {}", want[0], want[1], b);
			}
			return;
		}
		done = true;
		log.info("CHAT_RELOCATE=PASS chatbox at {},{} {}x{} after {} draws", b.x, b.y, b.width, b.height, draws);
	}
}
