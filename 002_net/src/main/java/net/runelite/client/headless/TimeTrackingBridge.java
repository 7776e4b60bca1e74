/*
 * Publishes the time-tracking plugin's farming patches, farming contract, bird houses, timers and
 * stopwatches as one cached JSON string for a headless client. init stores the plugin manager.
 * ensureResolved finds the plugin instance by class name and reads its four tracker objects by
 * reflection. tick rebuilds the JSON at most about once per second while the UI is open. rebuild
 * runs the append helpers in a fixed order and replaces the volatile string that
 * getTimeTrackingJson returns. Clock and bird house methods are looked up by reflection on first
 * use. A failed entry is skipped, and a failure of the whole build falls back to an unavailable
 * payload.
 */
package net.runelite.client.headless;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Instant;
import java.util.Collection;
import java.util.Map;

import net.runelite.api.Client;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.plugins.timetracking.SummaryState;
import net.runelite.client.plugins.timetracking.Tab;
import net.runelite.client.plugins.timetracking.clocks.ClockManager;
import net.runelite.client.plugins.timetracking.farming.FarmingContractManager;
import net.runelite.client.plugins.timetracking.farming.FarmingTracker;
import net.runelite.client.plugins.timetracking.hunter.BirdHouseTracker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static-only holder; the private constructor prevents instances and every piece of state below is
 * shared across all callers.
 */
public final class TimeTrackingBridge
{
    private static final Logger log = LoggerFactory.getLogger(TimeTrackingBridge.class);
    /**
     * Compared with getClass().getName() of each loaded plugin, so only an exact fully qualified
     * name matches; a subclass with another name is not found.
     */
    private static final String PLUGIN_CLASS = "net.runelite.client.plugins.timetracking.TimeTrackingPlugin";
    /**
     * Array order decides the order of entries in the "farming" JSON array.
     */
    private static final Tab[] FARMING_TABS = Tab.FARMING_TABS;

    /**
     * Volatile so the values stored by init are visible to whichever thread later calls
     * ensureResolved or tick.
     */
    private static volatile PluginManager pluginManager;
    private static volatile ClientThread clientThread;

    /**
     * Only the value 1 is tested; -1 is written on failure, but any value other than 1 makes
     * ensureResolved attempt the lookup again.
     */
    private static volatile int resolveState;
    /**
     * Written by ensureResolved before resolveState becomes 1; that volatile write publishes these
     * fields to any thread that then reads 1.
     */
    private static Object plugin;
    private static FarmingTracker farmingTracker;
    private static BirdHouseTracker birdHouseTracker;
    private static FarmingContractManager farmingContractManager;
    private static ClockManager clockManager;

    /**
     * Resolved on the Clock base class by ensureClockReflection; mClockGetName being non-null is
     * the marker that resolution succeeded.
     */
    private static Method mClockGetName;
    private static Method mClockIsActive;
    private static Method mClockGetDisplayTime;
    /**
     * getDuration and isLoop come from a concrete timer class and may stay null, in which case
     * timers report durationSec 0 and loop false.
     */
    private static Method mClockIsLoop;
    private static Method mClockGetDuration;

    /**
     * Bird house handles are filled together by ensureBirdHouseReflection; a missing one sends
     * appendBirdHouses to its aggregate fallback.
     */
    private static Method mBirdHouseData;
    private static Method mBirdHouseGetVarp;
    private static Method mBirdHouseGetTimestamp;
    private static Method mBirdHouseSpaceGetName;
    private static Method mBirdHouseStateFromVarp;

    /**
     * Make each reflective lookup run at most once even when it fails, so a failing lookup is not
     * retried on every rebuild.
     */
    private static boolean clockReflectTried;
    private static boolean birdHouseReflectTried;

    /**
     * Added to a seeded house's timestamp to get its ready time: 3000 seconds is 50 minutes.
     */
    private static final int BIRD_HOUSE_DURATION_SEC = 3000;

    /**
     * Always replaced by a whole new string, so a reader never sees a half-built payload.
     */
    private static volatile String json = "{\"available\":false}";

    private static volatile boolean uiOpen;
    /**
     * Millisecond time of the last rebuild; 0 forces the next tick to rebuild.
     */
    private static long lastRefresh;

    private TimeTrackingBridge()
    {
    }

    public static void init(PluginManager pm, ClientThread ct)
    {
        pluginManager = pm;
        clientThread = ct;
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
            // Since now - 0 is far above 1000, the first tick after opening rebuilds at once
            // instead of waiting out the interval.
            lastRefresh = 0;
        }
    }

    public static String getTimeTrackingJson()
    {
        return json;
    }

    public static void tick(Client client)
    {
        // Resolution is attempted only while the UI is open and a client is passed; the client is
        // not otherwise used.
        if (!uiOpen || client == null || !ensureResolved())
        {
            return;
        }
        long now = System.currentTimeMillis();
        // Example: lastRefresh 10000 and now 10900 returns early; at exactly 11000 the difference
        // is 1000 and it still returns; at 11001 it rebuilds.
        if (now - lastRefresh <= 1000)
        {
            return;
        }
        lastRefresh = now;
        rebuild();
    }

    private static void rebuild()
    {
        try
        {
            // One timestamp in seconds is shared by every section so all remainingSec values are
            // computed against the same instant.
            long nowSec = Instant.now().getEpochSecond();
            StringBuilder sb = new StringBuilder(4096);
            sb.append("{\"available\":true");

            sb.append(",\"farming\":[");
            appendFarming(sb, nowSec);
            sb.append(']');

            sb.append(",\"contract\":");
            appendContract(sb, nowSec);

            sb.append(",\"birdhouses\":[");
            appendBirdHouses(sb, nowSec);
            sb.append(']');

            sb.append(",\"timers\":[");
            appendTimers(sb);
            sb.append(']');

            sb.append(",\"stopwatches\":[");
            appendStopwatches(sb);
            sb.append(']');

            sb.append('}');
            // Published only after every section has been appended.
            json = sb.toString();
        }
        catch (Throwable ex)
        {
            // Any throwable escaping a helper discards the partial builder and reverts to the
            // unavailable payload.
            BridgeFaults.note("TimeTrackingBridge.rebuild", ex);
            json = "{\"available\":false}";
        }
    }

    private static void appendFarming(StringBuilder sb, long nowSec)
    {
        boolean first = true;
        for (Tab tab : FARMING_TABS)
        {
            try
            {
                // Both tracker reads happen before anything is appended, so a tab whose read
                // throws contributes nothing and the comma flag stays correct.
                SummaryState summary = farmingTracker.getSummary(tab);
                long completion = farmingTracker.getCompletionTime(tab);
                if (!first)
                {
                    sb.append(',');
                }
                first = false;
                // tab.name() is the enum constant and tab.getName() the display name; readyTime
                // clamps negatives to 0 and remainingSec is 0 when there is no completion time.
                sb.append('{')
                    .append("\"tab\":").append(BridgeJson.quoted(tab.name())).append(',')
                    .append("\"name\":").append(BridgeJson.quoted(tab.getName())).append(',')
                    .append("\"state\":").append(BridgeJson.quoted(enumName(summary))).append(',')
                    .append("\"readyTime\":").append(epochOf(completion)).append(',')
                    .append("\"remainingSec\":").append(remainingOf(completion, nowSec))
                    .append('}');
            }
            catch (Throwable ignore)
            {
                // Skip tab that cannot be read; continue.
            }
        }
    }

    private static void appendContract(StringBuilder sb, long nowSec)
    {
        try
        {
            // With no contract a fixed inactive object is written and none of the other contract
            // getters are called.
            if (!farmingContractManager.hasContract())
            {
                sb.append("{\"active\":false}");
                return;
            }
            long completion = farmingContractManager.getCompletionTime();
            sb.append('{')
                .append("\"active\":true,")
                .append("\"name\":").append(BridgeJson.quoted(farmingContractManager.getContractName())).append(',')
                .append("\"state\":").append(BridgeJson.quoted(enumName(farmingContractManager.getSummary()))).append(',')
                .append("\"cropState\":").append(BridgeJson.quoted(enumName(farmingContractManager.getContractCropState()))).append(',')
                .append("\"readyTime\":").append(epochOf(completion)).append(',')
                .append("\"remainingSec\":").append(remainingOf(completion, nowSec))
                .append('}');
        }
        catch (Throwable ex)
        {
            // On failure the inactive object is appended in place of contract data.
            BridgeFaults.note("TimeTrackingBridge.appendContract", ex);
            sb.append("{\"active\":false}");
        }
    }

    private static void appendBirdHouses(StringBuilder sb, long nowSec)
    {
        // Per-space data map, read reflectively.
        @SuppressWarnings("unchecked")
        Map<Object, Object> data = (Map<Object, Object>) birdHouseDataMap();

        if (data != null && !data.isEmpty())
        {
            boolean first = true;
            for (Map.Entry<Object, Object> e : data.entrySet())
            {
                try
                {
                    Object space = e.getKey();
                    Object houseData = e.getValue();
                    // All reflective reads come before any append, so a space that throws adds no
                    // text and no separator.
                    int varp = (int) mBirdHouseGetVarp.invoke(houseData);
                    long timestamp = (long) mBirdHouseGetTimestamp.invoke(houseData);
                    String spaceName = String.valueOf(mBirdHouseSpaceGetName.invoke(space));
                    Object state = mBirdHouseStateFromVarp.invoke(null, varp);
                    // The state class is known only by reflection, so its constant is compared by
                    // name.
                    boolean seeded = "SEEDED".equals(enumName(state));
                    // Example: timestamp 5000 gives completion 8000; with nowSec 7000,
                    // remainingSec is 1000, and with nowSec 9000 it is clamped to 0. Any
                    // non-seeded state reports 0 for both times.
                    long completion = seeded ? timestamp + BIRD_HOUSE_DURATION_SEC : 0;

                    if (!first)
                    {
                        sb.append(',');
                    }
                    first = false;
                    sb.append('{')
                        .append("\"name\":").append(BridgeJson.quoted(spaceName)).append(',')
                        .append("\"state\":").append(BridgeJson.quoted(enumName(state))).append(',')
                        .append("\"readyTime\":").append(seeded ? completion : 0).append(',')
                        .append("\"remainingSec\":").append(seeded ? Math.max(0, completion - nowSec) : 0)
                        .append('}');
                }
                catch (Throwable ignore)
                {
                    // Skip one unreadable space.
                }
            }
            // Returns even if every space was skipped, yielding an empty array rather than the
            // aggregate entry.
            return;
        }

        // Fallback: one aggregate entry from the tracker's summary.
        try
        {
            // Aggregate fallback: a single entry named "Bird Houses" built from the tracker's
            // summary and completion time.
            SummaryState summary = birdHouseTracker.getSummary();
            long completion = birdHouseTracker.getCompletionTime();
            sb.append('{')
                .append("\"name\":").append(BridgeJson.quoted("Bird Houses")).append(',')
                .append("\"state\":").append(BridgeJson.quoted(enumName(summary))).append(',')
                .append("\"readyTime\":").append(epochOf(completion)).append(',')
                .append("\"remainingSec\":").append(remainingOf(completion, nowSec))
                .append('}');
        }
        catch (Throwable ex)
        {
            // On failure nothing is appended, leaving an empty "birdhouses" array.
            BridgeFaults.note("TimeTrackingBridge.appendBirdHouses", ex);
        }
    }

    private static void appendTimers(StringBuilder sb)
    {
        Collection<?> timers = clockListVia("getTimers");
        // The list is passed so ensureClockReflection can take its first element as a sample; null
        // or failed reflection leaves the array empty.
        if (timers == null || !ensureClockReflection(timers))
        {
            return;
        }
        boolean first = true;
        for (Object timer : timers)
        {
            try
            {
                String name = String.valueOf(mClockGetName.invoke(timer));
                boolean active = (boolean) mClockIsActive.invoke(timer);
                long remaining = ((Number) mClockGetDisplayTime.invoke(timer)).longValue();
                // If the sample used by ensureClockReflection was empty, these handles are still
                // null and are looked up from the first timer read here; a lookup that finds
                // nothing is repeated for each later timer.
                if (mClockGetDuration == null)
                {
                    mClockGetDuration = optionalAccessible(timer.getClass(), "getDuration");
                }
                if (mClockIsLoop == null)
                {
                    mClockIsLoop = optionalAccessible(timer.getClass(), "isLoop");
                }
                long duration = mClockGetDuration != null ? ((Number) mClockGetDuration.invoke(timer)).longValue() : 0;
                boolean loop = mClockIsLoop != null && (boolean) mClockIsLoop.invoke(timer);
                if (!first)
                {
                    sb.append(',');
                }
                first = false;
                sb.append('{')
                    .append("\"name\":").append(BridgeJson.quoted(name)).append(',')
                    .append("\"active\":").append(active).append(',')
                    .append("\"remainingSec\":").append(remaining).append(',')
                    .append("\"durationSec\":").append(duration).append(',')
                    .append("\"loop\":").append(loop)
                    .append('}');
            }
            catch (Throwable ignore)
            {
                // Skip one unreadable timer.
            }
        }
    }

    /**
     * Stopwatches reuse the three base clock methods; the display time is reported as elapsed
     * seconds, and duration or loop are not read.
     */
    private static void appendStopwatches(StringBuilder sb)
    {
        Collection<?> stopwatches = clockListVia("getStopwatches");
        if (stopwatches == null || !ensureClockReflection(stopwatches))
        {
            return;
        }
        boolean first = true;
        for (Object sw : stopwatches)
        {
            try
            {
                String name = String.valueOf(mClockGetName.invoke(sw));
                boolean active = (boolean) mClockIsActive.invoke(sw);
                long elapsed = ((Number) mClockGetDisplayTime.invoke(sw)).longValue();
                if (!first)
                {
                    sb.append(',');
                }
                first = false;
                sb.append('{')
                    .append("\"name\":").append(BridgeJson.quoted(name)).append(',')
                    .append("\"active\":").append(active).append(',')
                    .append("\"elapsedSec\":").append(elapsed)
                    .append('}');
            }
            catch (Throwable ignore)
            {
                // Skip one unreadable stopwatch.
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Collection<?> clockListVia(String getter)
    {
        try
        {
            // getMethod finds only public methods and is looked up on each call; a result that is
            // not a Collection becomes null.
            Object v = ClockManager.class.getMethod(getter).invoke(clockManager);
            return v instanceof Collection ? (Collection<?>) v : null;
        }
        catch (Throwable ex)
        {
            BridgeFaults.note("TimeTrackingBridge.clockListVia", ex);
            return null;
        }
    }

    /**
     * Caches getName, isActive and getDisplayTime from the Clock base found through a sample
     * element, or loaded by name when the list is empty.
     */
    private static boolean ensureClockReflection(Collection<?> sample)
    {
        if (mClockGetName != null)
        {
            return true;
        }
        // After one failed attempt this keeps returning false, so timers and stopwatches stay
        // empty until the process restarts.
        if (clockReflectTried)
        {
            return mClockGetName != null;
        }
        clockReflectTried = true;
        try
        {
            // Use the first element to find the Clock base class by simple name.
            Object element = null;
            // Takes only the first element, if any, as the sample.
            for (Object o : sample)
            {
                element = o;
                break;
            }
            Class<?> clockBase = element != null
                ? findClockBase(element.getClass())
                : Class.forName("net.runelite.client.plugins.timetracking.clocks.Clock");
            mClockGetName = accessible(clockBase, "getName");
            mClockIsActive = accessible(clockBase, "isActive");
            mClockGetDisplayTime = accessible(clockBase, "getDisplayTime");
            // getDuration and isLoop are taken from the first element when one is present. If
            // the timers list is empty then, appendTimers resolves them later from a timer.
            if (element != null)
            {
                // Looked up from the concrete class because these methods may exist only on a
                // subclass of the base.
                mClockGetDuration = optionalAccessible(element.getClass(), "getDuration");
                mClockIsLoop = optionalAccessible(element.getClass(), "isLoop");
            }
            return mClockGetName != null && mClockIsActive != null && mClockGetDisplayTime != null;
        }
        catch (Throwable ex)
        {
            BridgeFaults.note("TimeTrackingBridge.ensureClockReflection", ex);
            return false;
        }
    }

    /**
     * Walks superclasses until one has the simple name "Clock"; if none does, the concrete class
     * is returned and the method lookups still walk up from it.
     */
    private static Class<?> findClockBase(Class<?> concrete)
    {
        Class<?> c = concrete;
        while (c != null && !"Clock".equals(c.getSimpleName()))
        {
            c = c.getSuperclass();
        }
        return c != null ? c : concrete;
    }

    @SuppressWarnings({"unchecked", "cast"})
    private static Map<?, ?> birdHouseDataMap()
    {
        if (!ensureBirdHouseReflection())
        {
            return null;
        }
        try
        {
            // Returns the tracker's live object as obtained; only values that are a Map are used.
            Object v = mBirdHouseData.invoke(birdHouseTracker);
            return v instanceof Map ? (Map<?, ?>) v : null;
        }
        catch (Throwable ex)
        {
            BridgeFaults.note("TimeTrackingBridge.birdHouseDataMap", ex);
            return null;
        }
    }

    private static boolean ensureBirdHouseReflection()
    {
        if (mBirdHouseData != null)
        {
            return true;
        }
        if (birdHouseReflectTried)
        {
            return mBirdHouseData != null;
        }
        birdHouseReflectTried = true;
        try
        {
            mBirdHouseData = accessible(BirdHouseTracker.class, "getBirdHouseData");

            // Resolve the bird house data types by name.
            ClassLoader cl = BirdHouseTracker.class.getClassLoader();
            // Loaded through the tracker's own class loader without initializing them, so the
            // names resolve the way the tracker sees them.
            Class<?> dataClass = Class.forName(
                "net.runelite.client.plugins.timetracking.hunter.BirdHouseData", false, cl);
            Class<?> spaceClass = Class.forName(
                "net.runelite.client.plugins.timetracking.hunter.BirdHouseSpace", false, cl);
            Class<?> stateClass = Class.forName(
                "net.runelite.client.plugins.timetracking.hunter.BirdHouseState", false, cl);

            mBirdHouseGetVarp = accessible(dataClass, "getVarp");
            mBirdHouseGetTimestamp = accessible(dataClass, "getTimestamp");
            mBirdHouseSpaceGetName = accessible(spaceClass, "getName");
            // A static method taking an int, found only on the state class itself with no
            // superclass walk; it is invoked with a null receiver.
            mBirdHouseStateFromVarp = stateClass.getDeclaredMethod("fromVarpValue", int.class);
            mBirdHouseStateFromVarp.setAccessible(true);

            return mBirdHouseData != null && mBirdHouseGetVarp != null && mBirdHouseGetTimestamp != null
                && mBirdHouseSpaceGetName != null && mBirdHouseStateFromVarp != null;
        }
        catch (Throwable ex)
        {
            BridgeFaults.note("TimeTrackingBridge.ensureBirdHouseReflection", ex);
            return false;
        }
    }

    private static boolean ensureResolved()
    {
        // Fast path once resolved; otherwise every call repeats the full plugin scan.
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
            // Locate the plugin instance by class name.
            Object found = null;
            // The first plugin whose class name matches exactly is used.
            for (Plugin p : pm.getPlugins())
            {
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

            FarmingTracker ft = (FarmingTracker) readField(found, "farmingTracker", FarmingTracker.class);
            BirdHouseTracker bht = (BirdHouseTracker) readField(found, "birdHouseTracker", BirdHouseTracker.class);
            FarmingContractManager fcm = (FarmingContractManager) readField(found, "farmingContractManager", FarmingContractManager.class);
            ClockManager cm = (ClockManager) readField(found, "clockManager", ClockManager.class);
            // All four objects are required; if any is missing nothing is stored and resolution is
            // retried on later calls.
            if (ft == null || bht == null || fcm == null || cm == null)
            {
                resolveState = -1;
                return false;
            }

            plugin = found;
            farmingTracker = ft;
            birdHouseTracker = bht;
            farmingContractManager = fcm;
            clockManager = cm;
            // Set last so a reader that sees 1 also sees the five fields written just above.
            resolveState = 1;
            log.info("[timetracking] native bridge resolved");
            return true;
        }
        catch (Throwable ex)
        {
            BridgeFaults.note("TimeTrackingBridge.ensureResolved", ex);
            resolveState = -1;
            return false;
        }
    }

    /**
     * Tries the field with the exact name first, then falls back to the first declared field whose
     * type fits and whose value is an instance of type. Only fields declared on the target's own
     * class are searched, and the order of getDeclaredFields is not specified, so two candidate
     * fields may resolve either way. Returns null if nothing matches.
     */
    private static Object readField(Object target, String name, Class<?> type)
    {
        // Exact-name field of the expected type.
        try
        {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            Object v = f.get(target);
            if (type.isInstance(v))
            {
                return v;
            }
        }
        catch (Throwable ignore)
        {
            // Fall through to type-based assignability scan.
        }
        // Fallback: any field whose type is assignable to the expected type.
        for (Field f : target.getClass().getDeclaredFields())
        {
            if (type.isAssignableFrom(f.getType()))
            {
                try
                {
                    f.setAccessible(true);
                    Object v = f.get(target);
                    if (type.isInstance(v))
                    {
                        return v;
                    }
                }
                catch (Throwable ignore)
                {
                    // Keep scanning.
                }
            }
        }
        return null;
    }

    /**
     * Tries a method declared directly on c, then falls back to a walk that starts at c again and
     * moves up through its superclasses.
     */
    private static Method accessible(Class<?> c, String name)
    {
        if (c == null)
        {
            return null;
        }
        try
        {
            Method m = c.getDeclaredMethod(name);
            m.setAccessible(true);
            return m;
        }
        catch (Throwable ignore)
        {
            // Walk up (the method may be declared on a superclass).
            return optionalAccessible(c, name);
        }
    }

    /**
     * Finds only methods with no parameters, searching c and then each superclass in turn; returns
     * null when no class in the chain declares one.
     */
    private static Method optionalAccessible(Class<?> c, String name)
    {
        if (c == null)
        {
            return null;
        }
        Class<?> cursor = c;
        while (cursor != null)
        {
            try
            {
                Method m = cursor.getDeclaredMethod(name);
                m.setAccessible(true);
                return m;
            }
            catch (Throwable ignore)
            {
                cursor = cursor.getSuperclass();
            }
        }
        return null;
    }

    private static long epochOf(long completionTime)
    {
        // Negative completion times become 0 so the JSON never carries a negative epoch.
        return completionTime < 0 ? 0 : completionTime;
    }

    private static long remainingOf(long completionTime, long nowSec)
    {
        // Example: completion 100 with nowSec 40 gives 60; with nowSec 150 the result is clamped
        // to 0; a completion of 0 or less always gives 0.
        if (completionTime <= 0)
        {
            return 0;
        }
        return Math.max(0, completionTime - nowSec);
    }

    private static String enumName(Object enumValue)
    {
        // Uses name() rather than toString() so the constant's identifier is reported; null maps
        // to an empty string and other objects to String.valueOf.
        if (enumValue instanceof Enum)
        {
            return ((Enum<?>) enumValue).name();
        }
        return enumValue == null ? "" : String.valueOf(enumValue);
    }
}
