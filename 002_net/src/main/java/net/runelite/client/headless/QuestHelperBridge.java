/*
 * Mirrors the quest helper plugin into two cached JSON strings that other threads read without
 * touching the plugin. Every public entry point first calls ensureResolved, which finds the plugin
 * among the PluginManager's plugins by class name, loads its quest enum through the plugin's class
 * loader and caches the reflected methods. While setUiOpen(true) holds, tick rebuilds the list
 * JSON and the active-quest JSON, each on its own interval. startQuest and stopQuest post their
 * calls to the client thread and zero the active timestamp so the next tick shows the change. init
 * must run first; until it does, nothing resolves and every entry returns early.
 */
package net.runelite.client.headless;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.runelite.api.Client;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the quest helper plugin by reflection, by name, and caches its
 * quest list and active quest as JSON. Any mismatch in the plugin's
 * shape fails quietly: the feature reports unavailable.
 */
public final class QuestHelperBridge {
    private static final Logger log = LoggerFactory.getLogger(QuestHelperBridge.class);

    /**
     * Compared with each plugin's exact runtime class name, so a subclass of the plugin would not
     * be matched.
     */
    private static final String PLUGIN_CLASS = "com.questhelper.QuestHelperPlugin";
    /**
     * Tried in this order through the plugin's class loader; the first that loads is used, and it
     * must be an enum.
     */
    private static final String[] QUEST_ENUM_CLASSES = {
        "com.questhelper.questinfo.QuestHelperQuest",
        "com.questhelper.QuestHelperQuest"
    };

    // Entries in the quest enum that are not quests: skill guides,
    // generic entries, diaries.
    private static final Set<String> NON_QUEST_TYPES = new HashSet<>(Arrays.asList(
        "SKILL", "SKILL_F2P", "SKILL_P2P", "GENERIC", "ACHIEVEMENT_DIARY"));

    // Known quest types. A type in neither set is shown as a quest and
    // logged once.
    private static final Set<String> KNOWN_QUEST_TYPES = new HashSet<>(Arrays.asList(
        "F2P", "P2P", "MINIQUEST", "PLAYER_QUEST"));
    /**
     * Concurrent set whose add returns true only on first sight, so isNonQuestType logs each
     * unknown type once.
     */
    private static final Set<String> loggedUnknownTypes = ConcurrentHashMap.newKeySet();

    private static volatile PluginManager pluginManager;
    private static volatile ClientThread clientThread;

    /**
     * Only the value 1 makes ensureResolved return at once; after -1 the next call searches the
     * plugins again.
     */
    private static volatile int resolveState; // 0 untried, 1 resolved, -1 failed
    /**
     * The fields from here to mGetStepGetText are written by ensureResolved before the volatile
     * resolveState becomes 1, so a thread that reads 1 also sees them.
     */
    private static Object plugin;
    private static Object[] questConstants;
    private static Method mGetName, mGetDifficulty, mGetQuestType, mGetState, mIsDev;
    private static Method mGetSelectedQuest, mGetDisplayedName, mGetCurrentStep;
    private static Method mGetItemReqs, mGetGeneralReqs, mStepGetText;

    /**
     * Each string is replaced whole, never edited in place, so the getters always hand out a
     * complete JSON document.
     */
    private static volatile String listJson = "{\"available\":false}";
    private static volatile String activeJson = "{\"available\":false}";
    private static volatile boolean uiOpen;
    /**
     * Zeroing these makes the next tick rebuild, since now minus 0 exceeds both intervals.
     */
    private static long lastListRefresh;
    private static long lastActiveRefresh;

    private QuestHelperBridge() {}

    public static void init(PluginManager pm, ClientThread ct) {
        pluginManager = pm;
        clientThread = ct;
    }

    /** True once the quest helper plugin and its quest enum are resolved. */
    public static boolean isAvailable() {
        return ensureResolved();
    }

    /** Only poll while the quest UI is open; opening it forces a fresh
     *  refresh on the next tick. */
    public static void setUiOpen(boolean open) {
        uiOpen = open;
        if (open) {
            lastListRefresh = 0;
            lastActiveRefresh = 0;
        }
    }

    public static String getQuestListJson() { return listJson; }
    public static String getQuestActiveJson() { return activeJson; }

    public static void startQuest(String questName) {
        ClientThread ct = clientThread;
        if (questName == null || ct == null || !ensureResolved()) return;
        // Returns at once; the plugin is called later on the client thread.
        ct.invokeLater(() -> {
            // The plugin's own method first, else any of its fields that has it.
            if (!invokeNamedString(plugin, "startUpQuest", questName)) {
                // Reached when the plugin has no public startUpQuest(String), or when the call
                // threw.
                invokeOnFieldString("startUpQuest", questName);
            }
            // The rebuild happens only on a tick while the UI is open.
            lastActiveRefresh = 0; // pick up the now-selected quest next tick
        });
    }

    public static void stopQuest() {
        ClientThread ct = clientThread;
        if (ct == null || !ensureResolved()) return;
        ct.invokeLater(() -> {
            if (!invokeNamedBool(plugin, "shutDownQuest", true)) {
                invokeOnFieldBool("shutDownQuest", true);
            }
            lastActiveRefresh = 0;
        });
    }

    /** Refreshes the cached JSON while the quest UI is open: the list
     *  every 2.5 s, the active quest every 0.7 s. */
    public static void tick(Client client) {
        // Resolution is retried on every tick until it succeeds.
        if (!uiOpen || client == null || !ensureResolved()) return;

        long now = System.currentTimeMillis();
        // Strictly greater: with a refresh at 10000 ms, a tick at 12500 skips and one at 12501
        // rebuilds.
        if (now - lastListRefresh > 2_500) {
            lastListRefresh = now;
            rebuildList(client);
        }
        if (now - lastActiveRefresh > 700) {
            lastActiveRefresh = now;
            rebuildActive();
        }
    }

    private static void rebuildList(Client client) {
        try {
            StringBuilder sb = new StringBuilder(8192);
            sb.append("{\"available\":true,\"quests\":[");
            boolean first = true;
            // One JSON object per enum constant that passes both filters, joined by commas through
            // the first flag.
            for (Object q : questConstants) {
                try {
                    // Developer quests are left out.
                    if (mIsDev != null && Boolean.TRUE.equals(mIsDev.invoke(q))) continue;

                    String name = String.valueOf(mGetName.invoke(q));
                    String diff = enumName(mGetDifficulty.invoke(q));
                    String type = enumName(mGetQuestType.invoke(q));
                    // Skill guides and the like share the enum; only
                    // their type tells them apart.
                    if (isNonQuestType(type)) continue;
                    // getState needs the live client, which is why rebuildList takes it.
                    String state = enumName(mGetState.invoke(q, client));
                    if (!first) sb.append(',');
                    first = false;
                    sb.append('{')
                        .append("\"name\":").append(BridgeJson.quoted(name)).append(',')
                        .append("\"difficulty\":").append(BridgeJson.quoted(diff)).append(',')
                        .append("\"type\":").append(BridgeJson.quoted(type)).append(',')
                        .append("\"state\":").append(BridgeJson.quoted(state))
                        .append('}');
                } catch (Throwable ignore) {
                    // one quest having a different shape must not spoil the rest
                }
            }
            sb.append("]}");
            // Only assigned after the whole list is built, so readers never see a half-written
            // list.
            listJson = sb.toString();
        } catch (Throwable ex) {
            BridgeFaults.note("QuestHelperBridge.rebuildList", ex);
            // Reached on failures outside the per-quest try, such as a StringBuilder error; the
            // list then reports unavailable.
            listJson = "{\"available\":false}";
        }
    }

    private static void rebuildActive() {
        try {
            // A null selection means no quest is active; the plugin itself is still reachable.
            Object sel = mGetSelectedQuest.invoke(plugin);
            if (sel == null) {
                activeJson = "{\"available\":true,\"active\":false}";
                return;
            }
            StringBuilder sb = new StringBuilder(2048);
            sb.append("{\"available\":true,\"active\":true,\"name\":")
                .append(BridgeJson.quoted(String.valueOf(mGetDisplayedName.invoke(sel))));

            sb.append(",\"steps\":[");
            // With no step or no text list, steps stays an empty array.
            appendTextLines(sb, currentStepText(sel));
            sb.append(']');

            sb.append(",\"items\":[");
            // A missing getter or a non-list result leaves the array empty.
            appendReqList(sb, mGetItemReqs != null ? mGetItemReqs.invoke(sel) : null);
            sb.append(']');

            sb.append(",\"general\":[");
            appendReqList(sb, mGetGeneralReqs != null ? mGetGeneralReqs.invoke(sel) : null);
            sb.append(']');

            sb.append('}');
            activeJson = sb.toString();
        } catch (Throwable ex) {
            BridgeFaults.note("QuestHelperBridge.rebuildActive", ex);
            // A failure still reports the plugin as available, only with no active quest.
            activeJson = "{\"available\":true,\"active\":false}";
        }
    }

    /** The current step's text lines, or null when there is no step or
     *  no list of text. Never throws. */
    private static List<String> currentStepText(Object questHelper) {
        try {
            Object step = mGetCurrentStep.invoke(questHelper);
            if (step == null) return null;
            if (mStepGetText == null) return null;
            Object text = mStepGetText.invoke(step);
            if (!(text instanceof List)) return null;
            // Unchecked cast: the elements are not checked, which is why appendTextLines reads
            // them as Object through String.valueOf.
            return (List<String>) text;
        } catch (Throwable ex) {
            BridgeFaults.note("QuestHelperBridge.currentStepText", ex);
            return null;
        }
    }

    private static void appendTextLines(StringBuilder sb, List<String> lines) {
        if (lines == null) return;
        boolean first = true;
        for (Object line : lines) {
            // Null lines are skipped without leaving an empty slot in the JSON array.
            if (line == null) continue;
            if (!first) sb.append(',');
            first = false;
            sb.append(BridgeJson.quoted(String.valueOf(line)));
        }
    }

    private static void appendReqList(StringBuilder sb, Object reqs) {
        if (!(reqs instanceof List<?>)) return;
        boolean first = true;
        for (Object r : (List<?>) reqs) {
            if (r == null) continue;
            String text = reqText(r);
            // Requirements whose text is empty are dropped, so the array can hold fewer entries
            // than the list.
            if (text == null || text.isEmpty()) continue;
            if (!first) sb.append(',');
            first = false;
            sb.append(BridgeJson.quoted(text));
        }
    }

    /** The first non-empty result of getName, getDisplayText or
     *  getRequirementText, else the requirement's string form. */
    private static String reqText(Object req) {
        // Order matters: a non-empty getName wins even when getDisplayText is also present.
        String[] getters = {"getName", "getDisplayText", "getRequirementText"};
        for (String g : getters) {
            try {
                Method m = req.getClass().getMethod(g);
                Object v = m.invoke(req);
                if (v instanceof String && !((String) v).isEmpty()) return (String) v;
            } catch (Throwable ignore) { }
        }
        // The fallback may be the default Object string form when the requirement class does not
        // override toString.
        try { return String.valueOf(req); } catch (Throwable ignore) { return null; }
    }

    private static boolean ensureResolved() {
        if (resolveState == 1) return true;
        PluginManager pm = pluginManager;
        if (pm == null) return false;
        try {
            Object found = null;
            for (Plugin p : pm.getPlugins()) {
                if (PLUGIN_CLASS.equals(p.getClass().getName())) {
                    found = p;
                    break;
                }
            }
            if (found == null) {
                resolveState = -1;
                return false;
            }
            ClassLoader cl = found.getClass().getClassLoader();
            Class<?> questEnum = null;
            for (String cn : QUEST_ENUM_CLASSES) {
                // initialize is false, so loading the class does not run its static initializers.
                try { questEnum = Class.forName(cn, false, cl); break; }
                catch (ClassNotFoundException ignore) { }
            }
            if (questEnum == null || !questEnum.isEnum()) {
                resolveState = -1;
                return false;
            }
            // These four are required; a missing one throws NoSuchMethodException, caught below,
            // and resolution fails.
            mGetName = questEnum.getMethod("getName");
            mGetDifficulty = questEnum.getMethod("getDifficulty");
            mGetQuestType = questEnum.getMethod("getQuestType");
            mGetState = questEnum.getMethod("getState", Client.class);
            // Optional: without it no developer quests are filtered.
            mIsDev = optionalMethod(questEnum, "isDeveloperQuest");

            mGetSelectedQuest = found.getClass().getMethod("getSelectedQuest");
            // Optional methods are looked up on the declared return type, so methods only on a
            // runtime subclass are not found.
            Class<?> helperClass = mGetSelectedQuest.getReturnType();
            mGetDisplayedName = optionalMethod(helperClass, "getDisplayedQuestName");
            // getQuest is the fallback; its result goes through String.valueOf in rebuildActive,
            // whatever it returns.
            if (mGetDisplayedName == null) mGetDisplayedName = optionalMethod(helperClass, "getQuest");
            mGetCurrentStep = optionalMethod(helperClass, "getCurrentStep");
            mGetItemReqs = optionalMethod(helperClass, "getItemRequirements");
            mGetGeneralReqs = optionalMethod(helperClass, "getGeneralRequirements");
            if (mGetCurrentStep != null) {
                // getText is looked up on getCurrentStep's declared return type, and only when
                // that method exists.
                mStepGetText = optionalMethod(mGetCurrentStep.getReturnType(), "getText");
            }

            questConstants = questEnum.getEnumConstants();
            plugin = found;
            // Set last so that other threads only see resolved state once every field above is
            // written.
            resolveState = 1;
            log.info("[questhelper] native bridge resolved: {} quests", questConstants.length);
            return true;
        } catch (Throwable ex) {
            BridgeFaults.note("QuestHelperBridge.ensureResolved", ex);
            resolveState = -1;
            return false;
        }
    }

    private static Method optionalMethod(Class<?> c, String name) {
        if (c == null) return null;
        // getMethod finds only public methods, inherited ones included; any failure gives null
        // rather than an error.
        try { return c.getMethod(name); } catch (Throwable ignore) { return null; }
    }

    private static boolean invokeNamedString(Object target, String method, String arg) {
        try {
            // Only an exact String parameter matches; an exception thrown inside the method also
            // returns false, so callers fall back to the field search.
            Method m = target.getClass().getMethod(method, String.class);
            m.invoke(target, arg);
            return true;
        } catch (Throwable ignore) { return false; }
    }

    private static boolean invokeNamedBool(Object target, String method, boolean arg) {
        try {
            Method m = target.getClass().getMethod(method, boolean.class);
            m.invoke(target, arg);
            return true;
        } catch (Throwable ignore) { return false; }
    }

    /** Calls the method on the first non-null plugin field that has it. */
    private static void invokeOnFieldString(String method, String arg) {
        Object p = plugin;
        if (p == null) return;
        // Only fields declared on the plugin's own class are searched, in reflection order, not
        // those of superclasses.
        for (Field f : p.getClass().getDeclaredFields()) {
            try {
                // A field that cannot be made accessible throws, is caught, and is skipped.
                f.setAccessible(true);
                Object v = f.get(p);
                if (v == null) continue;
                // Stops at the first field value that has the method and runs it without throwing.
                if (invokeNamedString(v, method, arg)) return;
            } catch (Throwable ignore) { }
        }
    }

    private static void invokeOnFieldBool(String method, boolean arg) {
        Object p = plugin;
        if (p == null) return;
        for (Field f : p.getClass().getDeclaredFields()) {
            try {
                f.setAccessible(true);
                Object v = f.get(p);
                if (v == null) continue;
                if (invokeNamedBool(v, method, arg)) return;
            } catch (Throwable ignore) { }
        }
    }

    private static boolean isNonQuestType(String type) {
        // A missing type counts as a quest, so such entries stay in the list.
        if (type == null || type.isEmpty()) return false;
        if (NON_QUEST_TYPES.contains(type)) return true;
        // A type in neither set is kept as a quest; for example "RAID" is logged once and then
        // shown.
        if (!KNOWN_QUEST_TYPES.contains(type) && loggedUnknownTypes.add(type)) {
            log.info("[questhelper] unknown questType '{}' — showing as a quest "
                + "(add to allow/deny set if wrong)", type);
        }
        return false;
    }

    /** An enum's name(), else the value's string form, empty for null. */
    private static String enumName(Object enumValue) {
        // For example an enum constant MEDIUM gives "MEDIUM" even when its toString is overridden.
        if (enumValue instanceof Enum) return ((Enum<?>) enumValue).name();
        return enumValue == null ? "" : String.valueOf(enumValue);
    }
}
