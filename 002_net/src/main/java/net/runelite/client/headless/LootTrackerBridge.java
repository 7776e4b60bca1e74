package net.runelite.client.headless;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.runelite.api.Client;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exposes the Loot Tracker plugin's recorded loot (aggregated per source) to the
 * headless UI, and can clear it.
 *
 * The plugin's {@code panel} field holds a panel whose {@code aggregateRecords}
 * map values are {@code LootTrackerRecord}s, each with {@code title},
 * {@code subTitle}, {@code kills}, {@code type} and {@code items[]}
 * ({@code LootTrackerItem{id,name,quantity,gePrice,haPrice}}).
 *
 * For each source record the bridge merges items by item id and emits each merged
 * item's GE and HA totals ({@code price * quantity}); the source's
 * {@code totalValue} is the sum of the GE totals.
 *
 * {@link #resetAll} calls the panel's {@code clearRecords()} and the plugin's
 * {@code removeAllLoot()} on the client thread.
 *
 * All plugin internals are looked up by name via reflection and cached once
 * resolved. The HTTP side reads only the finished String.
 */
public final class LootTrackerBridge
{
	private static final Logger log = LoggerFactory.getLogger(LootTrackerBridge.class);

	private static final String PLUGIN_CLASS = "net.runelite.client.plugins.loottracker.LootTrackerPlugin";

	/** Minimum spacing between rebuilds while open. */
	private static final long REFRESH_MS = 1500L;

	/** Caps on the serialized loot table. */
	private static final int MAX_SOURCES = 200;
	private static final int MAX_ITEMS_PER_SOURCE = 128;

	/* ----------------------------- reflection cache ----------------------------- */

	private static volatile PluginManager pluginManager;
	private static volatile ClientThread clientThread;

	/** 0 = not yet, 1 = resolved, -1 = last attempt failed. */
	private static volatile int resolveState;
	/**
	 * These fields are written before the volatile resolveState = 1. Any thread that reads 1
	 * therefore also sees the resolved plugin and reflection handles.
	 */
	private static Object plugin;
	/** The plugin's {@code panel} field. */
	private static Field fPanel;
	/** The panel's {@code aggregateRecords} map. */
	private static Field fAggregateRecords;
	/** LootTrackerRecord fields. */
	private static Field fRecordTitle, fRecordSubTitle, fRecordType, fRecordItems, fRecordKills;
	/** LootTrackerItem fields. */
	private static Field fItemId, fItemName, fItemQuantity, fItemGePrice, fItemHaPrice;
	/** Panel clear + the plugin's loot clear (reset only, client thread). */
	private static Method mClearRecords, mRemoveAllLoot;

	/* ----------------------------- state ----------------------------- */

	/** Latest JSON snapshot, swapped atomically by {@link #rebuild}. */
	private static volatile String lootJson = "{\"available\":false}";
	private static volatile boolean uiOpen;
	/**
	 * Zero forces the next tick to rebuild, since now - 0 exceeds REFRESH_MS.
	 */
	private static long lastRefresh;

	private LootTrackerBridge() {}

	public static void init(PluginManager pm, ClientThread ct)
	{
		pluginManager = pm;
		clientThread = ct;
	}

	/** True iff the tracker plugin is present and its internals resolved. */
	public static boolean isAvailable()
	{
		return ensureResolved();
	}

	/** Called when the Loot Tracker view opens/closes. */
	public static void setUiOpen(boolean open)
	{
		uiOpen = open;
		if (open)
		{
			lastRefresh = 0L; // rebuild promptly on open
		}
	}

	/** @return the latest loot JSON. */
	public static String getLootJson()
	{
		return lootJson;
	}

	/**
	 * Clears the tracker's recorded loot on the client thread: the panel's
	 * {@code clearRecords()} and then the plugin's {@code removeAllLoot()}.
	 * Fire-and-forget.
	 */
	public static String resetAll()
	{
		ClientThread ct = clientThread;
		// Resolving first guarantees fPanel and both Methods are set before the lambda runs on the
		// client thread.
		if (ct == null || !ensureResolved())
		{
			return ack(false, "unavailable");
		}
		ct.invokeLater(() ->
		{
			try
			{
				Object p = plugin;
				// Wipe the per-source records held by the panel...
				Object panel = p == null ? null : fPanel.get(p);
				if (panel != null)
				{
					mClearRecords.invoke(panel);
				}
				// ...and the plugin's own loot.
				if (p != null)
				{
					mRemoveAllLoot.invoke(p);
				}
				// Set only after both clears, so the next tick after the reset rebuilds.
				lastRefresh = 0L; // show the cleared state promptly
			}
			catch (Throwable ex)
			{
				BridgeFaults.note("LootTrackerBridge.resetAll", ex);
			}
		});
		// "ok" means queued. A reflective failure inside the task is only noted, never reported
		// back.
		return ack(true, null);
	}

	/* ----------------------------- refresh (only while open) ----------------------------- */

	/** Rebuilds the snapshot at most every {@link #REFRESH_MS} while the view is open. */
	public static void tick(Client client)
	{
		if (!uiOpen || client == null || !ensureResolved())
		{
			return;
		}
		long now = System.currentTimeMillis();
		// Strict comparison: a rebuild happens only once more than 1500 ms have passed since the
		// last one.
		if (now - lastRefresh > REFRESH_MS)
		{
			lastRefresh = now;
			rebuild();
		}
	}

	/** Builds the per-source JSON from the panel's aggregate records. */
	private static void rebuild()
	{
		try
		{
			Collection<?> records = records();
			if (records == null) // panel not constructed yet
			{
				lootJson = "{\"available\":false}";
				return;
			}
			StringBuilder sb = new StringBuilder(16384);
			sb.append("{\"available\":true,\"sources\":[");
			boolean first = true;
			int sourceCount = 0;
			boolean cappedSources = false;
			for (Object record : records)
			{
				if (record == null)
				{
					continue;
				}
				// Checked before each further non-null record. At most MAX_SOURCES sources are
				// emitted, and cappedSources is set only when another record remains.
				if (sourceCount >= MAX_SOURCES)
				{
					cappedSources = true;
					break;
				}
				try
				{
					// The comma is decided by emitted sources only, so skipped records leave no
					// stray separator.
					if (appendSource(sb, record, !first))
					{
						first = false;
						sourceCount++;
					}
				}
				catch (Throwable ignore)
				{
					/* one malformed record must not lose the snapshot; skip it */
				}
			}
			sb.append("]}");
			lootJson = sb.toString();
			if (cappedSources)
			{
				log.debug("[loottracker] capped sources at {}", MAX_SOURCES);
			}
		}
		catch (Throwable ex)
		{
			BridgeFaults.note("LootTrackerBridge.rebuild", ex);
			lootJson = "{\"available\":false}";
		}
	}

	/**
	 * Appends one source object. Items are merged by item id (quantities summed,
	 * the last seen prices kept); each merged item carries its GE and HA totals
	 * ({@code price * quantity}). TotalValue sums the merged GE totals.
	 *
	 * @return false if the record was skipped (no readable items)
	 */
	private static boolean appendSource(StringBuilder sb, Object record, boolean needComma) throws Exception
	{
		String title = String.valueOf(fRecordTitle.get(record));
		Object subTitleObj = fRecordSubTitle.get(record);
		String subTitle = subTitleObj == null ? "" : String.valueOf(subTitleObj);
		// A null kills value throws here, and the caller's catch skips the whole record.
		int kills = ((Number) fRecordKills.get(record)).intValue();
		Object itemsObj = fRecordItems.get(record);
		// Also covers a null items field. The record is then reported as skipped and nothing is
		// appended.
		if (!(itemsObj instanceof Object[]))
		{
			return false;
		}
		Object[] items = (Object[]) itemsObj;

		// Merge by item id (LinkedHashMap keeps first-seen order).
		Map<Integer, long[]> merged = new LinkedHashMap<>();      // id -> {qty, ge, ha}
		Map<Integer, String> names = new LinkedHashMap<>();
		for (Object item : items)
		{
			if (item == null)
			{
				continue;
			}
			try
			{
				// All reads happen before any map update, so an item that throws leaves merged
				// unchanged.
				int id = ((Number) fItemId.get(item)).intValue();
				int qty = ((Number) fItemQuantity.get(item)).intValue();
				int ge = ((Number) fItemGePrice.get(item)).intValue();
				int ha = ((Number) fItemHaPrice.get(item)).intValue();
				Object nameObj = fItemName.get(item);
				String name = nameObj == null ? "" : String.valueOf(nameObj);
				long[] agg = merged.get(id);
				if (agg == null)
				{
					// The first-seen name is kept. Prices are replaced by each later duplicate.
					merged.put(id, new long[]{qty, ge, ha});
					names.put(id, name);
				}
				else
				{
					long q = agg[0] + qty;
					// Both addends are ints, so the long sum cannot overflow. For example,
					// 2,000,000,000 + 500,000,000 = 2,500,000,000 clamps to 2,147,483,647. q < 0
					// only arises from negative quantities.
					if (q < 0 || q > Integer.MAX_VALUE) // out of int range -> clamp
					{
						q = Integer.MAX_VALUE;
					}
					agg[0] = q;
					agg[1] = ge;
					agg[2] = ha;
				}
			}
			catch (Throwable ignore)
			{
				/* one malformed item; skip it */
			}
		}

		List<Integer> ids = new ArrayList<>(merged.keySet());
		long totalValue = 0L;
		StringBuilder itemsSb = new StringBuilder(merged.size() * 48);
		boolean firstItem = true;
		int emitted = 0;
		boolean cappedItems = false;
		for (Integer id : ids)
		{
			// Items past the cap are neither emitted nor counted, so totalValue covers only the
			// first MAX_ITEMS_PER_SOURCE merged ids.
			if (emitted >= MAX_ITEMS_PER_SOURCE)
			{
				cappedItems = true;
				break;
			}
			long[] agg = merged.get(id);
			long qty = agg[0], ge = agg[1], ha = agg[2];
			// Computed in long: 2,147,483,647 × 1,000 ≈ 2.1e12 fits in a long but would overflow
			// an int.
			long totalGe = ge * qty;
			totalValue += totalGe;
			if (!firstItem)
			{
				itemsSb.append(',');
			}
			firstItem = false;
			itemsSb.append('{')
				.append("\"id\":").append(id).append(',')
				.append("\"name\":").append(BridgeJson.quoted(names.get(id))).append(',')
				.append("\"qty\":").append(qty).append(',')
				.append("\"ge\":").append(totalGe).append(',')
				.append("\"ha\":").append(ha * qty)
				.append('}');
			emitted++;
		}
		if (cappedItems)
		{
			log.debug("[loottracker] capped items for \"{}\" at {}", title, MAX_ITEMS_PER_SOURCE);
		}

		if (needComma)
		{
			sb.append(',');
		}
		sb.append('{')
			.append("\"name\":").append(BridgeJson.quoted(title)).append(',')
			.append("\"subTitle\":").append(BridgeJson.quoted(subTitle)).append(',')
			.append("\"type\":").append(BridgeJson.quoted(enumName(fRecordType.get(record)))).append(',')
			.append("\"kills\":").append(kills).append(',')
			.append("\"totalValue\":").append(totalValue).append(',')
			.append("\"items\":[").append(itemsSb).append(']')
			.append('}');
		return true;
	}

	/** The panel's aggregate records values, or null when the panel isn't built yet.
	 * Throws on reflective failure (caller catches). */
	private static Collection<?> records() throws Exception
	{
		Object p = plugin;
		if (p == null)
		{
			return null;
		}
		Object panel = fPanel.get(p);
		if (panel == null)
		{
			return null;
		}
		Object agg = fAggregateRecords.get(panel);
		if (agg instanceof Map)
		{
			return ((Map<?, ?>) agg).values();
		}
		return null;
	}

	/* ----------------------------- reflection lookup ----------------------------- */

	private static boolean ensureResolved()
	{
		// Only state 1 short-circuits. After a failure (-1), every call repeats the full lookup.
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
				// Matched by class name, so this class needs no compile-time reference to the
				// plugin.
				if (PLUGIN_CLASS.equals(p.getClass().getName()))
				{
					found = p;
					break;
				}
			}
			if (found == null)
			{
				resolveState = -1; // plugin not loaded
				return false;
			}
			fPanel = field(found.getClass(), "panel");
			// Taken from the field's declared type. aggregateRecords and clearRecords must be
			// declared on that exact class, because getDeclared* ignores inherited members.
			Class<?> panelClass = fPanel.getType();
			fAggregateRecords = field(panelClass, "aggregateRecords");
			// Load the record classes through the plugin's own class loader.
			ClassLoader cl = found.getClass().getClassLoader();
			// initialize=false loads the class without running its static initializers.
			Class<?> recordClass = Class.forName("net.runelite.client.plugins.loottracker.LootTrackerRecord", false, cl);
			fRecordTitle = field(recordClass, "title");
			fRecordSubTitle = field(recordClass, "subTitle");
			fRecordType = field(recordClass, "type");
			fRecordItems = field(recordClass, "items");
			fRecordKills = field(recordClass, "kills");
			Class<?> itemClass = Class.forName("net.runelite.client.plugins.loottracker.LootTrackerItem", false, cl);
			fItemId = field(itemClass, "id");
			fItemName = field(itemClass, "name");
			fItemQuantity = field(itemClass, "quantity");
			fItemGePrice = field(itemClass, "gePrice");
			fItemHaPrice = field(itemClass, "haPrice");
			mClearRecords = method(panelClass, "clearRecords");
			mRemoveAllLoot = method(found.getClass(), "removeAllLoot");
			// Assigned only after every lookup has succeeded, immediately before the volatile
			// state flips to resolved.
			plugin = found;
			resolveState = 1;
			log.info("[loottracker] native bridge resolved");
			return true;
		}
		catch (Throwable ex)
		{
			BridgeFaults.note("LootTrackerBridge.ensureResolved", ex);
			resolveState = -1;
			return false;
		}
	}

	private static Field field(Class<?> c, String name) throws NoSuchFieldException
	{
		// Finds only fields declared on c itself, not inherited ones.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static Method method(Class<?> c, String name) throws NoSuchMethodException
	{
		// Looks up the no-argument overload only.
		Method m = c.getDeclaredMethod(name);
		m.setAccessible(true);
		return m;
	}

	private static String enumName(Object enumConst)
	{
		// name() is used so an overridden toString cannot change the emitted type. Null becomes
		// "".
		return enumConst instanceof Enum ? ((Enum<?>) enumConst).name() : (enumConst == null ? "" : String.valueOf(enumConst));
	}

	private static String ack(boolean ok, String error)
	{
		StringBuilder sb = new StringBuilder(48).append("{\"ok\":").append(ok);
		if (error != null)
		{
			sb.append(",\"error\":").append(BridgeJson.quoted(error));
		}
		return sb.append('}').toString();
	}
}
