/*
 * Publishes Grand Exchange state as hand-built JSON strings. When the UI flag is set, tick
 * rebuilds a cached snapshot of up to eight offer slots plus trade history, at most about every
 * 700 ms, and getGeJson returns that snapshot without touching the client. Before any rebuild,
 * ensureResolved finds the plugin by class name among the PluginManager's plugins and reflectively
 * takes its config manager, so init must run first or every call reports unavailable. History
 * comes from a stored profile-config string that a small hand-written scanner reads instead of a
 * JSON library. search answers item-name queries through an ItemManager fetched lazily from the
 * injector.
 */
package net.runelite.client.headless;

import com.google.inject.Injector;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.List;

import net.runelite.api.Client;
import net.runelite.api.GrandExchangeOffer;
import net.runelite.api.GrandExchangeOfferState;
import net.runelite.api.ItemComposition;
import net.runelite.client.RuneLite;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.game.ItemManager;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginManager;
import net.runelite.http.api.item.ItemPrice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GrandExchangeBridge
{
	private static final Logger log = LoggerFactory.getLogger(GrandExchangeBridge.class);

	private static final String PLUGIN_CLASS = "net.runelite.client.plugins.grandexchange.GrandExchangePlugin";
	private static final String CONFIG_GROUP = "grandexchange";
	private static final String TRADE_HISTORY_KEY = "tradeHistory";
	private static final int GE_SLOTS = 8;
	private static final int MAX_HISTORY = 50;
	private static final int MAX_SEARCH_RESULTS = 60;

	private static volatile PluginManager pluginManager;
	private static volatile ClientThread clientThread;
	private static volatile ItemManager itemManager;
	/**
	 * Zero means not yet tried, 1 resolved, -1 failed; only 1 short-circuits ensureResolved, so a
	 * failed lookup is retried on every later call.
	 */
	private static volatile int resolveState;
	private static Object plugin;
	/**
	 * Set together with mGetRSProfileConfiguration, or both cleared, and readTradeHistoryRaw
	 * requires both before reading history.
	 */
	private static Object configManager;
	private static Method mGetRSProfileConfiguration;

	/**
	 * Replaced as a whole string on each rebuild; volatile so callers on other threads see the
	 * latest complete snapshot.
	 */
	private static volatile String geJson = "{\"available\":false}";
	private static volatile boolean uiOpen;
	private static long lastRefresh;

	private GrandExchangeBridge()
	{
	}

	public static void init(PluginManager pluginManager, ClientThread clientThread)
	{
		GrandExchangeBridge.pluginManager = pluginManager;
		GrandExchangeBridge.clientThread = clientThread;
	}

	public static boolean isAvailable()
	{
		return ensureResolved();
	}

	public static void setUiOpen(boolean open)
	{
		uiOpen = open;
		if (open)
		{
			// Zeroing makes now - lastRefresh exceed 700 on the next tick, so opening the UI
			// rebuilds at once instead of waiting out the throttle.
			lastRefresh = 0L;
		}
	}

	public static String getGeJson()
	{
		return geJson;
	}

	public static String search(String query)
	{
		if (query == null)
		{
			return "{\"results\":[]}";
		}
		String q = query.trim();
		// After trimming, queries under two characters return an empty list without consulting the
		// item manager, e.g. " a " yields {"results":[]}.
		if (q.length() < 2)
		{
			return "{\"results\":[]}";
		}
		try
		{
			ItemManager im = ensureItemManager();
			if (im == null)
			{
				return "{\"results\":[]}";
			}
			List<ItemPrice> hits = im.search(q);
			StringBuilder sb = new StringBuilder(2048);
			sb.append("{\"results\":[");
			int n = 0;
			if (hits != null)
			{
				for (ItemPrice h : hits)
				{
					if (h == null)
					{
						continue;
					}
					// Checked after the null skip so null hits never use one of the 60 result
					// slots.
					if (n >= MAX_SEARCH_RESULTS)
					{
						break;
					}
					if (n > 0)
					{
						sb.append(',');
					}
					int itemId = h.getId();
					String name = h.getName();
					int price = h.getPrice();
					sb.append('{')
							.append("\"id\":").append(itemId).append(',')
							.append("\"name\":").append(BridgeJson.quoted(name)).append(',')
							.append("\"price\":").append(price)
							.append('}');
					n++;
				}
			}
			sb.append("]}");
			return sb.toString();
		}
		catch (Throwable ex)
		{
			BridgeFaults.note("GrandExchangeBridge.search", ex);
			return "{\"results\":[]}";
		}
	}

	private static ItemManager ensureItemManager()
	{
		// Cached once found; if the injector is null or getInstance throws, null is returned and
		// the lookup repeats on the next search.
		ItemManager im = itemManager;
		if (im != null)
		{
			return im;
		}
		try
		{
			Injector inj = RuneLite.getInjector();
			if (inj != null)
			{
				im = inj.getInstance(ItemManager.class);
				itemManager = im;
			}
		}
		catch (Throwable ex)
		{
			BridgeFaults.note("GrandExchangeBridge.ensureItemManager", ex);
		}
		return im;
	}

	public static void tick(Client client)
	{
		if (!uiOpen || client == null || !ensureResolved())
		{
			return;
		}
		long now = System.currentTimeMillis();
		// Throttle: with lastRefresh 1000, a tick at 1600 is skipped and one at 1701 rebuilds.
		if (now - lastRefresh > 700)
		{
			lastRefresh = now;
			rebuild(client);
		}
	}

	private static void rebuild(Client client)
	{
		try
		{
			StringBuilder sb = new StringBuilder(4096);
			sb.append("{\"available\":true,\"offers\":[");

			GrandExchangeOffer[] offers = client.getGrandExchangeOffers();
			boolean first = true;
			// Clamped so emitted slot numbers stay 0..7 even if the client returns a longer array.
			int count = (offers == null) ? 0 : Math.min(offers.length, GE_SLOTS);
			for (int slot = 0; slot < count; slot++)
			{
				GrandExchangeOffer offer = offers[slot];
				if (offer == null)
				{
					continue;
				}
				// Per-slot guard: a slot whose getters throw is dropped while the others still
				// appear, and first only flips after every value is read, so no stray comma is
				// written.
				try
				{
					GrandExchangeOfferState state = offer.getState();
					if (state == null || state == GrandExchangeOfferState.EMPTY)
					{
						continue;
					}

					int itemId = offer.getItemId();
					int qty = offer.getQuantitySold();
					int total = offer.getTotalQuantity();
					long price = offer.getPrice();
					long spent = offer.getSpent();
					// Fraction filled, clamped to [0,1]: 250 of 1000 gives 0.25; a total of 0
					// gives 0.0 instead of dividing by zero.
					double progress = (total > 0) ? Math.max(0.0, Math.min(1.0, (double) qty / (double) total)) : 0.0;

					if (!first)
					{
						sb.append(',');
					}
					first = false;
					sb.append('{')
							.append("\"slot\":").append(slot).append(',')
							.append("\"state\":").append(BridgeJson.quoted(state.name())).append(',')
							.append("\"itemId\":").append(itemId).append(',')
							.append("\"name\":").append(BridgeJson.quoted(itemName(client, itemId))).append(',')
							.append("\"qty\":").append(qty).append(',')
							.append("\"total\":").append(total).append(',')
							.append("\"price\":").append(price).append(',')
							.append("\"spent\":").append(spent).append(',')
							.append("\"progress\":").append(progress)
							.append('}');
				}
				catch (Throwable ignore)
				{
				}
			}
			sb.append(']');

			sb.append(",\"history\":[");
			appendHistory(sb, client);
			sb.append(']');

			sb.append('}');
			// Assigned only after the whole string is built, so readers never see a partial
			// snapshot; any failure swaps in the unavailable form instead.
			geJson = sb.toString();
		}
		catch (Throwable ex)
		{
			BridgeFaults.note("GrandExchangeBridge.rebuild", ex);
			geJson = "{\"available\":false}";
		}
	}

	/**
	 * Returns "" for a missing definition, a missing name or a thrown exception, so callers can
	 * always quote the result.
	 */
	private static String itemName(Client client, int itemId)
	{
		try
		{
			ItemComposition comp = client.getItemDefinition(itemId);
			if (comp == null)
			{
				return "";
			}
			String name = comp.getMembersName();
			if (name == null || name.isEmpty())
			{
				return "";
			}
			return name;
		}
		catch (Throwable ignore)
		{
			return "";
		}
	}

	private static void appendHistory(StringBuilder out, Client client)
	{
		String raw = readTradeHistoryRaw();
		// With no stored history the caller still closes an empty history array, keeping the
		// snapshot valid JSON; a parse failure is only logged for the same reason.
		if (raw == null || raw.isEmpty())
		{
			return;
		}
		try
		{
			appendHistoryFromJson(out, raw, client);
		}
		catch (Throwable ex)
		{
			log.debug("[grandexchange] history parse failed", ex);
		}
	}

	private static String readTradeHistoryRaw()
	{
		try
		{
			if (mGetRSProfileConfiguration == null || configManager == null)
			{
				return null;
			}
			Object v = mGetRSProfileConfiguration.invoke(configManager, CONFIG_GROUP, TRADE_HISTORY_KEY);
			// String.valueOf turns any non-String return into text.
			return (v == null) ? null : String.valueOf(v);
		}
		catch (Throwable ex)
		{
			BridgeFaults.note("GrandExchangeBridge.readTradeHistoryRaw", ex);
			return null;
		}
	}

	// Scans each top-level object out of the stored history without a JSON library, keeping the newest MAX_HISTORY.
	private static void appendHistoryFromJson(StringBuilder out, String json, Client client)
	{
		// Sliding window: each record joins the tail and the oldest is dropped once size passes
		// MAX_HISTORY, so 70 stored trades leave the last 50 in their original order.
		ArrayDeque<String> records = new ArrayDeque<>();
		int i = 0;
		int n = json.length();
		while (i < n)
		{
			while (i < n && json.charAt(i) != '{')
			{
				i++;
			}
			if (i >= n)
			{
				break;
			}
			int depth = 0;
			int objStart = i;
			while (i < n)
			{
				char c = json.charAt(i);
				if (c == '"')
				{
					// Quoted strings are skipped whole so braces inside values don't change depth.
					i = skipString(json, i);
					continue;
				}
				if (c == '{')
				{
					depth++;
				}
				else if (c == '}')
				{
					depth--;
					if (depth == 0)
					{
						i++;
						break;
					}
				}
				i++;
			}
			// If the object never closes, the scan ran to the end and the truncated text is still
			// handed to parseTradeObject.
			String obj = json.substring(objStart, Math.min(i, n));
			String rec = parseTradeObject(obj, client);
			if (rec != null)
			{
				records.addLast(rec);
				if (records.size() > MAX_HISTORY)
				{
					records.removeFirst();
				}
			}
		}

		boolean first = true;
		for (String rec : records)
		{
			if (!first)
			{
				out.append(',');
			}
			first = false;
			out.append(rec);
		}
	}

	/**
	 * Only the "i" key is required; missing numbers default to 0, buy is true only for the literal
	 * value true, time appears only when present, and any exception drops the record.
	 */
	private static String parseTradeObject(String obj, Client client)
	{
		try
		{
			String buy = rawValue(obj, "b");
			String itemId = rawValue(obj, "i");
			String qty = rawValue(obj, "q");
			String price = rawValue(obj, "p");
			String time = rawValue(obj, "t");
			if (itemId == null)
			{
				return null;
			}
			long id = asLong(itemId, 0L);
			StringBuilder sb = new StringBuilder(96);
			sb.append('{')
					.append("\"buy\":").append("true".equals(buy)).append(',')
					.append("\"itemId\":").append(id).append(',')
					.append("\"name\":").append(BridgeJson.quoted(itemName(client, (int) id))).append(',')
					.append("\"qty\":").append(asLong(qty, 0L)).append(',')
					.append("\"price\":").append(asLong(price, 0L));
			if (time != null && !time.isEmpty())
			{
				sb.append(",\"time\":").append(BridgeJson.quoted(time));
			}
			sb.append('}');
			return sb.toString();
		}
		catch (Throwable ignore)
		{
			return null;
		}
	}

	/**
	 * Finds the first occurrence of the quoted key, skips spaces, tabs and colons, then returns
	 * either a quoted string unescaped or a bare token ending at a comma, brace or whitespace; for
	 * {"q":12,"b":true} key q gives "12". Returns null when the key is absent or nothing follows
	 * it.
	 */
	private static String rawValue(String obj, String key)
	{
		String needle = "\"" + key + "\"";
		int k = obj.indexOf(needle);
		if (k < 0)
		{
			return null;
		}
		int i = k + needle.length();
		while (i < obj.length() && (obj.charAt(i) == ' ' || obj.charAt(i) == ':' || obj.charAt(i) == '\t'))
		{
			i++;
		}
		if (i >= obj.length())
		{
			return null;
		}
		if (obj.charAt(i) == '"')
		{
			int end = skipString(obj, i);
			// end - 1 is the closing quote; when the opening quote is the last character end is i
			// + 1, and Math.max keeps the substring range non-negative.
			return unescapeSimple(obj.substring(i + 1, Math.max(i + 1, end - 1)));
		}
		int start = i;
		while (i < obj.length())
		{
			char c = obj.charAt(i);
			if (c == ',' || c == '}' || c == ' ' || c == '\t' || c == '\n' || c == '\r')
			{
				break;
			}
			i++;
		}
		return obj.substring(start, i);
	}

	/**
	 * Returns the index just past the closing quote, or the length if none; a backslash skips the
	 * following character so an escaped quote does not end the string.
	 */
	private static int skipString(String s, int quoteIndex)
	{
		int i = quoteIndex + 1;
		int n = s.length();
		while (i < n)
		{
			char c = s.charAt(i);
			if (c == '\\')
			{
				i += 2;
				continue;
			}
			if (c == '"')
			{
				return i + 1;
			}
			i++;
		}
		return n;
	}

	/**
	 * Maps \n, \r and \t to control characters and keeps any other escaped character as itself, so
	 * \" becomes " and \\ becomes \; a trailing lone backslash is kept.
	 */
	private static String unescapeSimple(String s)
	{
		if (s.indexOf('\\') < 0)
		{
			return s;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c != '\\' || i + 1 >= s.length())
			{
				sb.append(c);
				continue;
			}
			char d = s.charAt(++i);
			switch (d)
			{
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				default: sb.append(d); break;
			}
		}
		return sb.toString();
	}

	/**
	 * Null, empty or unparsable text yields def; surrounding whitespace is trimmed before parsing.
	 */
	private static long asLong(String s, long def)
	{
		if (s == null || s.isEmpty())
		{
			return def;
		}
		try
		{
			return Long.parseLong(s.trim());
		}
		catch (NumberFormatException ex)
		{
			return def;
		}
	}

	private static boolean ensureResolved()
	{
		if (resolveState == 1)
		{
			return true;
		}
		PluginManager pm = pluginManager;
		if (pm == null)
		{
			return false;
		}
		try
		{
			Object found = null;
			for (Plugin p : pm.getPlugins())
			{
				// Matched by class-name string rather than by type, so the bridge needs no
				// compile-time reference to the plugin class.
				if (PLUGIN_CLASS.equals(p.getClass().getName()))
				{
					found = p;
					break;
				}
			}
			if (found == null)
			{
				resolveState = -1;
				return false;
			}
			// Failure here still resolves the bridge in offers-only mode, with history left empty.
			try
			{
				Object cm = readField(found, "configManager");
				if (cm != null)
				{
					Method m = cm.getClass().getMethod("getRSProfileConfiguration", String.class, String.class);
					m.setAccessible(true);
					GrandExchangeBridge.configManager = cm;
					mGetRSProfileConfiguration = m;
				}
			}
			catch (Throwable historyMiss)
			{
				log.debug("[grandexchange] trade-history config not reachable; offers only", historyMiss);
				configManager = null;
				mGetRSProfileConfiguration = null;
			}
			plugin = found;
			resolveState = 1;
			log.info("[grandexchange] native bridge resolved (history={})", mGetRSProfileConfiguration != null);
			return true;
		}
		catch (Throwable ex)
		{
			BridgeFaults.note("GrandExchangeBridge.ensureResolved", ex);
			resolveState = -1;
			return false;
		}
	}

	private static Object readField(Object target, String name) throws Exception
	{
		// Looks only at fields declared on the target's own class, not its superclasses.
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}
}
