package net.runelite.client.headless;

import java.util.ArrayList;
import java.util.List;

import net.runelite.api.Actor;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.MessageNode;
import net.runelite.api.NPC;
import net.runelite.api.Player;
import net.runelite.api.Skill;
import net.runelite.api.WorldView;
import net.runelite.api.coords.WorldPoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opt-in (off by default) real-data feed for the HUD overlay.
 *
 * Reads live engine state and emits a JSON snapshot string. It mutates nothing: no client
 * writes, no side effects beyond logging.
 *
 * The snapshot is built on the frame thread ({@link #tick}) and cached as a String, so other
 * threads never touch the Client:
 *
 *   public static String getSnapshot()   -> the cached JSON string
 *   public static int    getSeq()        -> incremented on each refresh
 *
 * Captures:
 *   - orbs:    boosted/real skill levels (HITPOINTS, PRAYER), run energy (client.getEnergy()),
 *              special-attack % (varp 300), run mode (varp 173), special-attack enabled (varp 301),
 *              poison (varp 102), stamina (varbit 25).
 *   - minimap: player world location, map angle (camera yaw >> 3) and NPC/player offsets relative to
 *              the local player (limited to a small radius and count so the snapshot stays small).
 *   - chat:    the most recent messages (type, name, value, timestamp).
 *
 * Containment: the public tick() catches RuntimeException so a bridge failure never breaks the
 * frame loop.
 */
public final class HudDataBridge
{
	private static final Logger log = LoggerFactory.getLogger(HudDataBridge.class);

	/** The opt-in switch ({@code -Drunelite.huddata=true}). */
	private static final boolean ENABLED = Boolean.getBoolean("runelite.huddata");

	/** Log the cached snapshot JSON once alongside the verdict line. */
	private static final boolean DUMP_SNAPSHOT = Boolean.getBoolean("runelite.huddata.dumpSnapshot");

	/**
	 * Only the newest 40 messages are serialized. With 55 messages, from = 15, so indices 15..54
	 * are sent.
	 */
	private static final int CHAT_MAX = 40;
	/**
	 * The cap covers players and NPCs together. Players are added first, so a crowded area can
	 * leave no room for NPC dots.
	 */
	private static final int DOT_MAX = 24;
	/**
	 * The range is checked per axis, giving a 65x65-tile square, not a circle.
	 */
	private static final int DOT_RANGE = 32; // tiles around local player

	/** Verdict is emitted once we have been observing for this many LOGGED_IN frames. */
	private static final int VERDICT_FRAME = 120;

	/**
	 * Matched as a substring of each sent message value, not the whole message list.
	 */
	private static final String WELCOME = "Welcome to Old School RuneScape";

	/** Cached snapshot string -- the only thing the cross-thread API reads. */
	private static volatile String snapshotJson = "{\"enabled\":false}";
	/**
	 * Written only by the frame thread, so the non-atomic increment cannot lose updates.
	 */
	private static volatile int seq;

	// Verdict-gate state (frame thread only).
	private static int loggedInFrames;
	private static boolean verdictEmitted;
	private static boolean sawWelcome;
	/**
	 * Long.MIN_VALUE marks "no fingerprint yet". A frame whose fingerprint happens to equal it is
	 * treated as unset.
	 */
	private static long firstFingerprint = Long.MIN_VALUE;
	private static boolean live; // engine values changed across the run (any fingerprint moved)

	private HudDataBridge()
	{
	}

	public static boolean isEnabled()
	{
		return ENABLED;
	}

	/** Cross-thread read: the cached snapshot JSON. */
	public static String getSnapshot()
	{
		return snapshotJson;
	}

	/** Cross-thread read: refresh sequence number. */
	public static int getSeq()
	{
		return seq;
	}

	/**
	 * Build + cache the snapshot and run the once-per-run verdict gate. Reads the client; mutates
	 * nothing. A failure is recorded via BridgeFaults.
	 */
	public static void tick(Client c)
	{
		try
		{
			tickImpl(c);
		}
		catch (RuntimeException e)
		{
			BridgeFaults.note("HudDataBridge.tick", e);
		}
	}

	private static void tickImpl(Client c)
	{
		if (!ENABLED || c == null)
		{
			return;
		}
		// Pre-login frames do not bump seq or advance the verdict counters.
		if (c.getGameState() != GameState.LOGGED_IN)
		{
			// Pre-login: emit a minimal, clearly-empty snapshot.
			snapshotJson = "{\"enabled\":true,\"loggedIn\":false}";
			return;
		}

		// ---- ORBS -------------------------------------------------------------------------
		int hp = safeBoosted(c, Skill.HITPOINTS);
		int hpMax = safeReal(c, Skill.HITPOINTS);
		int pray = safeBoosted(c, Skill.PRAYER);
		int prayMax = safeReal(c, Skill.PRAYER);
		// client.getEnergy() counts in hundredths of a percent -> percent.
		int energy = clampPct(safeEnergy(c) / 100);
		// Special-attack varp 300 counts in tenths of a percent -> percent.
		int spec = clampPct(safeVarp(c, 300) / 10);
		int run = safeVarp(c, 173);            // run mode varp
		int specEnabled = safeVarp(c, 301);    // special-attack enabled varp
		int poison = safeVarp(c, 102);         // poison varp
		int stamina = safeVarbit(c, 25);       // stamina effect varbit

		// ---- MINIMAP ----------------------------------------------------------------------
		int px = Integer.MIN_VALUE;
		int py = Integer.MIN_VALUE;
		int plane = -1;
		Player self = c.getLocalPlayer();
		if (self != null)
		{
			WorldPoint wp = self.getWorldLocation();
			if (wp != null)
			{
				px = wp.getX();
				py = wp.getY();
				plane = wp.getPlane();
			}
		}
		int mapAngle = safeMapAngle(c); // camera yaw >> 3
		int playerCount = 0;
		int npcCount = 0;
		List<int[]> dots = new ArrayList<>(); // [type 1=npc/2=player, dx, dy] relative to local
		WorldView wv = safeWorldView(c);
		if (wv != null && px != Integer.MIN_VALUE)
		{
			try
			{
				// Counts cover every player, including those outside DOT_RANGE; only dots are
				// range- and cap-limited.
				for (Player p : wv.players())
				{
					if (p == null || p == self)
					{
						continue;
					}
					playerCount++;
					addDot(dots, 2, p, px, py);
				}
			}
			catch (RuntimeException ex)
			{
				BridgeFaults.note("HudDataBridge.tickImpl.players", ex);
			}
			try
			{
				for (NPC n : wv.npcs())
				{
					if (n == null)
					{
						continue;
					}
					npcCount++;
					addDot(dots, 1, n, px, py);
				}
			}
			catch (RuntimeException ex)
			{
				BridgeFaults.note("HudDataBridge.tickImpl.npcs", ex);
			}
		}

		// ---- CHAT -------------------------------------------------------------------------
		// Copy the messages into a list first so we can both size it and scan it for the
		// welcome message.
		List<MessageNode> all = new ArrayList<>();
		try
		{
			for (MessageNode node : c.getMessages())
			{
				if (node != null)
				{
					all.add(node);
				}
			}
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudDataBridge.tickImpl", ex);
		}
		// Never negative, so fewer than CHAT_MAX messages starts at 0.
		int from = Math.max(0, all.size() - CHAT_MAX);

		// ---- BUILD JSON -------------------------------------------------------------------
		StringBuilder sb = new StringBuilder(2048);
		// seq + 1 so the embedded value equals what getSeq returns once this refresh is published.
		sb.append("{\"enabled\":true,\"loggedIn\":true,\"seq\":").append(seq + 1);

		sb.append(",\"orbs\":{")
			.append("\"hp\":").append(hp)
			.append(",\"hpMax\":").append(hpMax)
			.append(",\"pray\":").append(pray)
			.append(",\"prayMax\":").append(prayMax)
			.append(",\"energy\":").append(energy)
			.append(",\"spec\":").append(spec)
			.append(",\"run\":").append(run)
			.append(",\"specEnabled\":").append(specEnabled)
			.append(",\"poison\":").append(poison)
			.append(",\"stamina\":").append(stamina)
			.append('}');

		sb.append(",\"minimap\":{")
			.append("\"plane\":").append(plane)
			.append(",\"px\":").append(px)
			.append(",\"py\":").append(py)
			.append(",\"mapAngle\":").append(mapAngle)
			.append(",\"players\":").append(playerCount)
			.append(",\"npcs\":").append(npcCount)
			.append(",\"dots\":[");
		for (int i = 0; i < dots.size(); i++)
		{
			int[] d = dots.get(i);
			if (i > 0)
			{
				sb.append(',');
			}
			sb.append('[').append(d[0]).append(',').append(d[1]).append(',').append(d[2]).append(']');
		}
		sb.append("]}");

		sb.append(",\"chat\":[");
		boolean welcomeThisFrame = false;
		for (int i = from; i < all.size(); i++)
		{
			MessageNode node = all.get(i);
			// A null type is emitted as an empty string. Name and value go through appendEscaped
			// below.
			String type = node.getType() == null ? "" : node.getType().name();
			String name = node.getName();
			String value = node.getValue();
			if (value != null && value.contains(WELCOME))
			{
				welcomeThisFrame = true;
			}
			// Comparing against from, not 0, keeps the first sent entry free of a leading comma.
			if (i > from)
			{
				sb.append(',');
			}
			sb.append("{\"type\":\"").append(type).append("\",\"name\":");
			appendEscaped(sb, name);
			sb.append(",\"value\":");
			appendEscaped(sb, value);
			sb.append(",\"ts\":").append(safeTs(node)).append('}');
		}
		sb.append("]}");

		// The snapshot is published before seq is bumped, so a reader can briefly see new JSON
		// with the old seq.
		snapshotJson = sb.toString();
		seq += 1; // single writer: the frame thread

		// ---- VERDICT (once, after enough logged-in frames) -----------------------------------
		loggedInFrames += 1;
		sawWelcome |= welcomeThisFrame;
		// Track a fingerprint of the moving captures and flag any change across the run.
		long fp = fingerprint(px, py, plane, mapAngle, dotsHash(dots), all.size());
		if (firstFingerprint == Long.MIN_VALUE)
		{
			firstFingerprint = fp;
		}
		else if (fp != firstFingerprint)
		{
			live = true;
		}

		// Fires exactly once, on the 120th logged-in frame, with that frame's values and the
		// accumulated welcome and live flags.
		if (!verdictEmitted && loggedInFrames >= VERDICT_FRAME)
		{
			verdictEmitted = true;
			// Structured marker with the actual values read.
			log.info("[huddata] HUDDATA_READ chatN={} welcomeMsg={} hp={} hpMax={} pray={} prayMax={} energy={} spec={} run={} specEnabled={} plane={} px={} py={} mapAngle={} players={} npcs={} dots={} live={}",
				all.size(), toBit(sawWelcome), hp, hpMax, pray, prayMax, energy, spec, run, specEnabled,
				plane, px, py, mapAngle, playerCount, npcCount, dots.size(), toBit(live));
			if (DUMP_SNAPSHOT)
			{
				// One-time dump of the cached payload (chat capped at CHAT_MAX).
				log.info("[huddata] SNAPSHOT {}", snapshotJson);
			}
		}
	}

	// ------------------------------------------------------------------ dot collection

	private static void addDot(List<int[]> dots, int type, Actor a, int px, int py)
	{
		// Once the list is full, later actors are not even located.
		if (dots.size() >= DOT_MAX)
		{
			return;
		}
		WorldPoint wp = a.getWorldLocation();
		if (wp == null)
		{
			return;
		}
		int dx = wp.getX() - px;
		int dy = wp.getY() - py;
		// Inclusive at the edge: dx = 32 is kept, dx = 33 is dropped.
		if (Math.abs(dx) <= DOT_RANGE && Math.abs(dy) <= DOT_RANGE)
		{
			dots.add(new int[]{type, dx, dy});
		}
	}

	/**
	 * Long arithmetic wraps on overflow. Only equality with the first fingerprint matters, so
	 * wrapping is harmless.
	 */
	private static long fingerprint(int px, int py, int plane, int mapAngle, long dotsHash, int chatSize)
	{
		long h = 1125899906842597L;
		h = h * 31 + px;
		h = h * 31 + py;
		h = h * 31 + plane;
		h = h * 31 + mapAngle;
		h = h * 31 + dotsHash;
		h = h * 31 + chatSize;
		return h;
	}

	/**
	 * Order-sensitive: the same dots in a different order give a different hash, which counts as
	 * movement.
	 */
	private static long dotsHash(List<int[]> dots)
	{
		long h = 17;
		for (int[] d : dots)
		{
			h = h * 31 + d[0];
			h = h * 31 + d[1];
			h = h * 31 + d[2];
		}
		return h;
	}

	// ------------------------------------------------------------------ helpers

	private static void appendEscaped(StringBuilder sb, String s)
	{
		sb.append('"');
		if (s != null)
		{
			for (int i = 0; i < s.length(); i++)
			{
				char ch = s.charAt(i);
				switch (ch)
				{
					case '"':
						sb.append("\\\"");
						break;
					case '\\':
						sb.append("\\\\");
						break;
					case '\n':
						sb.append("\\n");
						break;
					case '\r':
						sb.append("\\r");
						break;
					case '\t':
						sb.append("\\t");
						break;
					default:
						if (ch < 0x20)
						{
							sb.append(String.format("\\u%04x", (int) ch));
						}
						else
						{
							sb.append(ch);
						}
				}
			}
		}
		sb.append('"');
	}

	private static int clampPct(int v)
	{
		return v < 0 ? 0 : (v > 100 ? 100 : v);
	}

	/**
	 * These readers fall back to -1 on failure so it stands apart from real levels. safeEnergy and
	 * safeTs fall back to 0 instead.
	 */
	private static int safeBoosted(Client c, Skill s)
	{
		try
		{
			return c.getBoostedSkillLevel(s);
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudDataBridge.safeBoosted", ex); // degrade to -1
			return -1;
		}
	}

	private static int safeReal(Client c, Skill s)
	{
		try
		{
			return c.getRealSkillLevel(s);
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudDataBridge.safeReal", ex);
			return -1;
		}
	}

	private static int safeEnergy(Client c)
	{
		try
		{
			return c.getEnergy();
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudDataBridge.safeEnergy", ex);
			return 0;
		}
	}

	private static int safeVarp(Client c, int id)
	{
		try
		{
			return c.getVarpValue(id);
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudDataBridge.safeVarp", ex);
			return -1;
		}
	}

	private static int safeVarbit(Client c, int id)
	{
		try
		{
			return c.getVarbitValue(id);
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudDataBridge.safeVarbit", ex);
			return -1;
		}
	}

	private static int safeMapAngle(Client c)
	{
		try
		{
			// Arithmetic shift divides by 8 toward negative infinity: yaw 2047 -> 255. -1 is also
			// the failure value.
			return c.getCameraYaw() >> 3;
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudDataBridge.safeMapAngle", ex);
			return -1;
		}
	}

	private static WorldView safeWorldView(Client c)
	{
		try
		{
			return c.getTopLevelWorldView();
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudDataBridge.safeWorldView", ex);
			return null;
		}
	}

	private static int safeTs(MessageNode node)
	{
		try
		{
			return node.getTimestamp();
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudDataBridge.safeTs", ex); // fall back to 0
			return 0;
		}
	}

	private static int toBit(boolean v)
	{
		return v ? 1 : 0;
	}
}
