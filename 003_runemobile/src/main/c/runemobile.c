/*
 * librunemobile: the native side of JvmLauncher. On the phone it hosts the embedded JVM that runs
 * the game client; here the app already runs in a JVM, so that JVM is the embedded one: startJvm
 * runs the client's main class in-process on a thread of its own, and every other native forwards
 * its arguments to the static Java method of the client (002_net) that it stands for.
 *
 * A forward whose Java class or method is missing logs that once and returns 0, false, "" or an
 * empty array; an exception thrown by the Java side is printed and cleared, as it would be at the
 * boundary between two VMs.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define JL(n) Java_dev_dorlevel_runemobile_JvmLauncher_##n
#define JB "net/runelite/client/headless/JavaBridge"
#define HV "net/runelite/client/headless/HudVeneerBridge"
#define MC "net/runelite/client/headless/MobileChromeBridge"
#define MP "net/runelite/client/headless/MenuPeekBridge"
#define MU "net/runelite/client/headless/MobileUiBridge"
#define HP "net/runelite/client/headless/HostPanelBridge"
#define QH "net/runelite/client/headless/QuestHelperBridge"
#define WS "net/runelite/client/headless/WorldSwitcherBridge"
#define XP "net/runelite/client/headless/XpTrackerBridge"
#define LT "net/runelite/client/headless/LootTrackerBridge"
#define GE "net/runelite/client/headless/GrandExchangeBridge"
#define TT "net/runelite/client/headless/TimeTrackingBridge"
#define OV "net/runelite/client/headless/OverlayBridge"
#define AC "net/runelite/client/headless/RuneLiteAccountBridge"
#define IB "net/runelite/client/headless/InfoBoxBridge"
#define S "Ljava/lang/String;"

static JavaVM *jvm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void)reserved;
    jvm = vm;
    return JNI_VERSION_1_8;
}

/* ---- forwarding ---------------------------------------------------------------------------- */

/* One forward: the Java class, method and parameter part of its signature, and the return type
 * the native wants. The Java method may return another type (void, a narrower number): then the
 * other return types are tried in turn and the result is converted. */
typedef struct {
    const char *cls, *name, *params, *ret;
    jclass c;
    jmethodID m;
    char jret;
    int missing;
} Fwd;

typedef struct { jlong n; jobject o; } Res;

static int resolve(JNIEnv *env, Fwd *f) {
    static const char *rets[] = {"V", "Z", "I", "J", S, "[I"};
    char sig[256];
    if (f->m) return 1;
    if (f->missing) return 0;
    jclass c = (*env)->FindClass(env, f->cls);
    if (c) {
        for (int i = -1; i < 6 && !f->m; i++) {
            const char *r = i < 0 ? f->ret : rets[i];
            snprintf(sig, sizeof sig, "(%s)%s", f->params, r);
            f->m = (*env)->GetStaticMethodID(env, c, f->name, sig);
            if (f->m) f->jret = r[0];
            else (*env)->ExceptionClear(env);
        }
        if (f->m) f->c = (*env)->NewGlobalRef(env, c);
        (*env)->DeleteLocalRef(env, c);
    } else {
        (*env)->ExceptionClear(env);
    }
    if (!f->m) {
        f->missing = 1;
        fprintf(stderr, "runemobile: no Java side for %s.%s(%s)\n", f->cls, f->name, f->params);
        fflush(stderr);
    }
    return f->m != NULL;
}

static Res call(JNIEnv *env, Fwd *f, const jvalue *a) {
    Res r = {0, NULL};
    if (!resolve(env, f)) return r;
    switch (f->jret) {
    case 'V': (*env)->CallStaticVoidMethodA(env, f->c, f->m, a); break;
    case 'Z': r.n = (*env)->CallStaticBooleanMethodA(env, f->c, f->m, a); break;
    case 'I': r.n = (*env)->CallStaticIntMethodA(env, f->c, f->m, a); break;
    case 'J': r.n = (*env)->CallStaticLongMethodA(env, f->c, f->m, a); break;
    default: r.o = (*env)->CallStaticObjectMethodA(env, f->c, f->m, a); break;
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        r.n = 0;
        r.o = NULL;
    }
    return r;
}

static jstring str(JNIEnv *env, Res r) {
    if (r.o && (*env)->IsInstanceOf(env, r.o, (*env)->FindClass(env, "java/lang/String"))) return r.o;
    return (*env)->NewStringUTF(env, "");
}

static jintArray ints(JNIEnv *env, Res r) {
    return r.o ? (jintArray)r.o : (*env)->NewIntArray(env, 0);
}

#define P(...) __VA_ARGS__
/* F*: a forward named n (the native), to jcls.jname with the Java parameter signature ps. The
 * native's own parameters come as (, type name...) and their jvalues as {.i = x}, ... */
#define FWD(rt, rs, N_, jcls, jname, ps, params, ...) \
    static Fwd F_##N_ = {jcls, jname, ps, rs, NULL, NULL, 0, 0}; \
    JNIEXPORT rt JNICALL JL(N_)(JNIEnv *env, jobject self P params) { \
        (void)self; jvalue a[] = {{.j = 0}, __VA_ARGS__}; Res r = call(env, &F_##N_, a + 1);
#define FV(N_, c, m, ps, params, ...) FWD(void, "V", N_, c, m, ps, params, __VA_ARGS__) (void)r; }
#define FZ(N_, c, m, ps, params, ...) FWD(jboolean, "Z", N_, c, m, ps, params, __VA_ARGS__) return r.n != 0; }
#define FI(N_, c, m, ps, params, ...) FWD(jint, "I", N_, c, m, ps, params, __VA_ARGS__) return (jint)r.n; }
#define FJ(N_, c, m, ps, params, ...) FWD(jlong, "J", N_, c, m, ps, params, __VA_ARGS__) return r.n; }
#define FS(N_, c, m, ps, params, ...) FWD(jstring, S, N_, c, m, ps, params, __VA_ARGS__) return str(env, r); }
#define FA(N_, c, m, ps, params, ...) FWD(jintArray, "[I", N_, c, m, ps, params, __VA_ARGS__) return ints(env, r); }
#define NO {.j = 0}

/* input, text, menu, frames (JavaBridge) */
FV(nativeClick, JB, "onClick", "III", (, jint x, jint y, jint b), {.i = x}, {.i = y}, {.i = b})
FV(nativeMiddleClick, JB, "onMiddleClick", "II", (, jint x, jint y), {.i = x}, {.i = y})
FV(nativeWheel, JB, "onWheel", "III", (, jint x, jint y, jint rot), {.i = x}, {.i = y}, {.i = rot})
FV(nativeClickPrecise, JB, "onClickPrecise", "III", (, jint x, jint y, jint b), {.i = x}, {.i = y}, {.i = b})
FV(nativeMove, JB, "onMove", "II", (, jint x, jint y), {.i = x}, {.i = y})
FV(nativeTouch, JB, "onTouch", "IIII", (, jint t, jint x, jint y, jint b), {.i = t}, {.i = x}, {.i = y}, {.i = b})
FV(nativeCamera, JB, "onCameraDrag", "II", (, jint dx, jint dy), {.i = dx}, {.i = dy})
FV(nativeClearHover, JB, "clearHover", "", (), NO)
FV(nativeKeepAlive, JB, "keepAlive", "", (), NO)
FV(nativeSetShiftHeld, JB, "setShiftHeld", "Z", (, jboolean h), {.z = h})
FV(nativeSetCtrlHeld, JB, "setCtrlHeld", "Z", (, jboolean h), {.z = h})
FV(nativeSetAltHeld, JB, "setAltHeld", "Z", (, jboolean h), {.z = h})
FV(nativeKeyStroke, JB, "onKeyStroke", "I", (, jint vk), {.i = vk})
FV(nativeKeybind, JB, "onKeybind", "II", (, jint vk, jint mods), {.i = vk}, {.i = mods})
FV(nativeText, JB, "onText", S, (, jstring s), {.l = s})
FZ(nativeIsTextInputOpen, JB, "isTextInputOpen", "", (), NO)
FI(nativeTextInputKind, JB, "getTextInputKind", "", (), NO)
FI(nativeInteractTapSeq, JB, "getInteractTapSeq", "", (), NO)
FI(nativeTapKindSeq, JB, "getTapKindSeq", "", (), NO)
FI(nativeLastTapKind, JB, "getLastTapKind", "", (), NO)
FV(nativeSelectMenuPoint, JB, "selectMenuPoint", "II", (, jint x, jint y), {.i = x}, {.i = y})
FV(nativeInvokeMenuEntry, JB, "invokeMenuEntry", "II", (, jint p, jint c), {.i = p}, {.i = c})
FV(nativeSetMenuRenderSuppressed, JB, "setMenuRenderSuppressed", "Z", (, jboolean s), {.z = s})
FI(nativeFrameWidth, JB, "getFrameWidth", "", (), NO)
FI(nativeFrameHeight, JB, "getFrameHeight", "", (), NO)
FA(nativeFramePixels, JB, "getFramePixels", "", (), NO)
FJ(nativeGpuFramesPresented, JB, "getGpuFrameSeq", "", (), NO)
FS(nativeHeapStats, JB, "heapStats", "", (), NO)
FV(nativeSimulateReconnect, JB, "devSimulateReconnect", "I", (, jint s), {.i = s})
FS(nativeMenuSnapshot, MP, "getSnapshot", "", (), NO)
FJ(nativeMenuPublishSeq, MP, "getPublishSeq", "", (), NO)

/* chrome and HUD (MobileChromeBridge, HudVeneerBridge) */
FS(nativeChromeSnapshot, MC, "getSnapshot", "", (), NO)
FS(nativeTabSprites, HV, "tabSprites", "", (), NO)
FV(nativeSetStonesHidden, HV, "setStonesHidden", "Z", (, jboolean h), {.z = h})
FV(nativeOpenTab, HV, "openTab", "I", (, jint i), {.i = i})
FV(nativeOpenWorldMap, HV, "openWorldMap", "", (), NO)
FV(nativeRelocateSidePanel, HV, "relocateSidePanel", "II", (, jint x, jint y), {.i = x}, {.i = y})
FV(nativeRelocateChat, HV, "relocateChat", "IIZ", (, jint x, jint y, jboolean t), {.i = x}, {.i = y}, {.z = t})
FV(nativeRelocateMinimap, HV, "relocateMinimap", "II", (, jint x, jint y), {.i = x}, {.i = y})
FV(nativeSetOverlayInsets, HV, "setOverlaySafeInsets", "IIII", (, jint l, jint t, jint r_, jint b),
   {.i = l}, {.i = t}, {.i = r_}, {.i = b})
FV(nativeSetChatCollapsed, HV, "setChatCollapsed", "Z", (, jboolean c), {.z = c})
FV(nativeSwitchChatTab, HV, "switchChatTab", "I", (, jint i), {.i = i})
FV(nativePanWorldMap, HV, "panWorldMap", "II", (, jint dx, jint dy), {.i = dx}, {.i = dy})
FV(nativeScrollMapPanel, HV, "scrollMapPanel", "I", (, jint dy), {.i = dy})
FS(nativeDialogueJson, HV, "getDialogueJson", "", (), NO)
FV(nativeContinueDialogue, HV, "continueDialogue", "", (), NO)
FV(nativeSelectDialogueOption, HV, "selectDialogueOption", "IJ", (, jint d, jlong seq), {.i = d}, {.j = seq})
FV(nativeSetChatTabRowHeight, HV, "setChatTabRowHeight", "I", (, jint px), {.i = px})
FV(nativeSetChatAreaWidth, HV, "setChatAreaWidth", "I", (, jint px), {.i = px})
FV(nativeScrollChat, HV, "scrollChat", "I", (, jint px), {.i = px})

/* The *Pub reads: "seq\njson" (DialoguePublish's wire format), the seq read before the json. */
static jstring pub(JNIEnv *env, Fwd *seq, Fwd *json) {
    char head[32];
    Res s = call(env, seq, NULL);
    jstring j = str(env, call(env, json, NULL));
    const char *c = (*env)->GetStringUTFChars(env, j, NULL);
    if (!c) return NULL;
    snprintf(head, sizeof head, "%lld\n", (long long)s.n);
    char *buf = malloc(strlen(head) + strlen(c) + 1);
    strcpy(buf, head);
    strcat(buf, c);
    (*env)->ReleaseStringUTFChars(env, j, c);
    jstring out = (*env)->NewStringUTF(env, buf);
    free(buf);
    return out;
}
#define PUB(N_, cls, seqName, jsonName) \
    static Fwd F_##N_##Seq = {cls, seqName, "", "J", NULL, NULL, 0, 0}; \
    static Fwd F_##N_##Json = {cls, jsonName, "", S, NULL, NULL, 0, 0}; \
    JNIEXPORT jstring JNICALL JL(N_)(JNIEnv *env, jobject self) { \
        (void)self; return pub(env, &F_##N_##Seq, &F_##N_##Json); }
PUB(nativeChromeSnapshotPub, MC, "getSnapshotSeq", "getSnapshot")
PUB(nativeChatSnapshotPub, HV, "getChatSnapshotSeq", "getChatSnapshot")
PUB(nativeOrbSnapshotPub, HV, "getOrbSnapshotSeq", "getOrbSnapshot")
PUB(nativeMapSnapshotPub, HV, "getMapSnapshotSeq", "getMapSnapshot")
PUB(nativeDialoguePublish, HV, "getDialogueSeq", "getDialogueJson")

/* panel bridges */
FZ(nativeQuestAvailable, QH, "isAvailable", "", (), NO)
FV(nativeQuestSetUiOpen, QH, "setUiOpen", "Z", (, jboolean o), {.z = o})
FS(nativeQuestListJson, QH, "getQuestListJson", "", (), NO)
FS(nativeQuestActiveJson, QH, "getQuestActiveJson", "", (), NO)
FV(nativeQuestStart, QH, "startQuest", S, (, jstring q), {.l = q})
FV(nativeQuestStop, QH, "stopQuest", "", (), NO)
FZ(nativeWorldAvailable, WS, "isAvailable", "", (), NO)
FV(nativeWorldSetUiOpen, WS, "setUiOpen", "Z", (, jboolean o), {.z = o})
FS(nativeWorldListJson, WS, "getWorldListJson", "", (), NO)
FV(nativeWorldHop, WS, "hop", "I", (, jint w), {.i = w})
FV(nativeWorldSetFavourite, WS, "setFavourite", "IZ", (, jint w, jboolean f), {.i = w}, {.z = f})
FV(nativeWorldHopDirection, WS, "hopDirection", "Z", (, jboolean p), {.z = p})
FZ(nativeXpAvailable, XP, "isAvailable", "", (), NO)
FV(nativeXpSetUiOpen, XP, "setUiOpen", "Z", (, jboolean o), {.z = o})
FS(nativeXpJson, XP, "getXpJson", "", (), NO)
FZ(nativeLootAvailable, LT, "isAvailable", "", (), NO)
FV(nativeLootSetUiOpen, LT, "setUiOpen", "Z", (, jboolean o), {.z = o})
FS(nativeLootJson, LT, "getLootJson", "", (), NO)
FS(nativeLootResetAll, LT, "resetAll", "", (), NO)
FZ(nativeGeAvailable, GE, "isAvailable", "", (), NO)
FV(nativeGeSetUiOpen, GE, "setUiOpen", "Z", (, jboolean o), {.z = o})
FS(nativeGeJson, GE, "getGeJson", "", (), NO)
FS(nativeGeSearch, GE, "search", S, (, jstring q), {.l = q})
FZ(nativeTimeTrackingAvailable, TT, "isAvailable", "", (), NO)
FV(nativeTimeTrackingSetUiOpen, TT, "setUiOpen", "Z", (, jboolean o), {.z = o})
FS(nativeTimeTrackingJson, TT, "getTimeTrackingJson", "", (), NO)
FZ(nativeOverlayAvailable, OV, "isAvailable", "", (), NO)
FV(nativeOverlaySetUiOpen, OV, "setUiOpen", "Z", (, jboolean o), {.z = o})
FS(nativeOverlaysJson, OV, "getOverlaysJson", "", (), NO)
FS(nativeOverlaySnap, OV, "setOverlayPreferredPosition", S S, (, jstring n, jstring p), {.l = n}, {.l = p})
FS(nativeOverlayReset, OV, "resetOverlay", S, (, jstring n), {.l = n})
FS(nativeOverlaySetLocation, OV, "setOverlayPreferredLocation", S "II", (, jstring n, jint x, jint y),
   {.l = n}, {.i = x}, {.i = y})
FZ(nativeAccountAvailable, AC, "isAvailable", "", (), NO)
FV(nativeAccountLogin, AC, "startLogin", "", (), NO)
FV(nativeAccountLogout, AC, "logout", "", (), NO)
FS(nativeAccountSession, AC, "getSessionJson", "", (), NO)
FZ(nativeInfoBoxAvailable, IB, "isAvailable", "", (), NO)
FV(nativeInfoBoxSetUiOpen, IB, "setUiOpen", "Z", (, jboolean o), {.z = o})
FS(nativeInfoBoxesJson, IB, "getInfoBoxesJson", "", (), NO)
FS(nativeInfoBoxInvoke, IB, "invokeInfoBoxMenu", "I" S, (, jint i, jstring o), {.i = i}, {.l = o})

/* plugins, config, host panels, hub, notes, profiles, notifications (MobileUiBridge) */
FS(nativeListPlugins, MU, "listPlugins", "", (), NO)
FJ(nativeMobileUiSeq, MU, "getMobileUiSeq", "", (), NO)
FS(nativePollMobileUiEvents, MU, "pollMobileUiEvents", "J", (, jlong since), {.j = since})
FS(nativeSetPluginEnabled, MU, "setPluginEnabled", S "Z", (, jstring c, jboolean e), {.l = c}, {.z = e})
FS(nativeSetPinned, MU, "setPinned", S "Z", (, jstring n, jboolean p), {.l = n}, {.z = p})
FS(nativeGetPluginConfig, MU, "getPluginConfig", S, (, jstring g), {.l = g})
FS(nativeSetConfig, MU, "setConfig", S S S, (, jstring g, jstring k, jstring v), {.l = g}, {.l = k}, {.l = v})
FJ(nativeProcessedWriteId, MU, "getProcessedWriteId", "", (), NO)
FS(nativeFlushConfig, MU, "flushConfig", "", (), NO)
FS(nativeResetPluginConfig, MU, "resetPluginConfig", S, (, jstring g), {.l = g})
FS(nativeResetConfig, MU, "resetConfig", S S, (, jstring g, jstring k), {.l = g}, {.l = k})
FS(nativeNotificationDefaults, MU, "notificationDefaults", "", (), NO)
FS(nativeNextNotification, MU, "nextNotification", "", (), NO)
FS(nativeNextLink, MU, "nextLink", "", (), NO)
FS(nativeNextScreenshot, MU, "nextScreenshot", "", (), NO)
FS(nativeBoundKeybindsJson, MU, "boundKeybindsJson", "", (), NO)
FV(nativeFireHotkey, MU, "fireHotkey", S S, (, jstring g, jstring k), {.l = g}, {.l = k})
FS(nativeListPanels, HP, "listPanels", "", (), NO)
FS(nativeOpenPanel, HP, "openPanel", "I", (, jint i), {.i = i})
FS(nativeClosePanel, HP, "closePanel", "", (), NO)
FI(nativePanelWidth, HP, "panelWidth", "", (), NO)
FI(nativePanelHeight, HP, "panelHeight", "", (), NO)
FI(nativePanelFrameSeq, HP, "panelFrameSeq", "", (), NO)
FA(nativePanelPixels, HP, "panelPixels", "", (), NO)
FZ(nativeIsPanelTextActive, HP, "isPanelTextActive", "", (), NO)
FS(nativeGetPanelText, HP, "getPanelText", "", (), NO)
FS(nativePanelText, HP, "panelText", S, (, jstring t), {.l = t})
FS(nativePanelKey, HP, "panelKey", "I", (, jint vk), {.i = vk})
FS(nativePanelLongPress, HP, "panelLongPress", "II", (, jint x, jint y), {.i = x}, {.i = y})
FS(nativePanelWheel, HP, "panelWheel", "III", (, jint x, jint y, jint rot), {.i = x}, {.i = y}, {.i = rot})
FS(nativePanelMove, HP, "panelMove", "II", (, jint x, jint y), {.i = x}, {.i = y})
FS(nativePanelClick, HP, "panelClick", "II", (, jint x, jint y), {.i = x}, {.i = y})
FZ(nativeProfilesAvailable, MU, "profilesAvailable", "", (), NO)
FS(nativeProfilesJson, MU, "profilesJson", "", (), NO)
FS(nativeSwitchProfile, MU, "switchProfile", "J", (, jlong id), {.j = id})
FZ(nativeNotesAvailable, MU, "notesAvailable", "", (), NO)
FS(nativeNotesGet, MU, "notesGet", "", (), NO)
FS(nativeNotesSet, MU, "notesSet", S, (, jstring t), {.l = t})
FS(nativeHubState, MU, "hubState", "", (), NO)
FS(nativeHubManifest, MU, "hubManifest", "", (), NO)
FS(nativeHubInstall, MU, "hubInstall", S, (, jstring n), {.l = n})
FS(nativeHubUninstall, MU, "hubUninstall", S, (, jstring n), {.l = n})
FV(nativePublishNotification, MU, "publishNotification", S S, (, jstring t, jstring b), {.l = t}, {.l = b})
FV(nativePublishLink, MU, "publishLink", S, (, jstring u), {.l = u})

/* ---- the process: environment, console, surface ------------------------------------------- */

/* The client reads JX_* with System.getenv, whose map is a snapshot taken at JVM start: the
 * variable is set for the process (setenv) and put into that map (ProcessEnvironment's
 * theUnmodifiableEnvironment wraps a StringEnvironment whose put writes the live map; JNI is not
 * held back by module access checks). */
JNIEXPORT void JNICALL JL(nativeSetEnv)(JNIEnv *env, jobject self, jstring key, jstring value) {
    (void)self;
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    if (k && v) setenv(k, v, 1);
    if (k) (*env)->ReleaseStringUTFChars(env, key, k);
    if (v) (*env)->ReleaseStringUTFChars(env, value, v);
    jclass pe = (*env)->FindClass(env, "java/lang/ProcessEnvironment");
    jclass um = (*env)->FindClass(env, "java/util/Collections$UnmodifiableMap");
    jclass map = (*env)->FindClass(env, "java/util/Map");
    jfieldID fe = pe ? (*env)->GetStaticFieldID(env, pe, "theUnmodifiableEnvironment", "Ljava/util/Map;") : NULL;
    jfieldID fm = um ? (*env)->GetFieldID(env, um, "m", "Ljava/util/Map;") : NULL;
    jmethodID put = map ? (*env)->GetMethodID(env, map, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;") : NULL;
    if (fe && fm && put) {
        jobject live = (*env)->GetObjectField(env, (*env)->GetStaticObjectField(env, pe, fe), fm);
        (*env)->CallObjectMethod(env, live, put, key, value);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

/* Console capture: while on and a file is set, stdout and stderr go through pipes whose reader
 * threads copy each to where it went before and append it to the file. */
typedef struct { int in, out; } Pump;
static pthread_mutex_t stdio_lock = PTHREAD_MUTEX_INITIALIZER;
static int stdio_on, stdio_fd = -1, stdio_piped;
static char stdio_path[4096];
static Pump pumps[2];

static void *stdio_pump(void *arg) {
    Pump *p = arg;
    char buf[4096];
    for (ssize_t n; (n = read(p->in, buf, sizeof buf)) != 0;) {
        if (n < 0) {
            if (errno == EINTR) continue;
            break;
        }
        pthread_mutex_lock(&stdio_lock);
        if (write(p->out, buf, (size_t)n) < 0) { /* nowhere to report it */ }
        if (stdio_fd >= 0 && write(stdio_fd, buf, (size_t)n) < 0) { /* same */ }
        pthread_mutex_unlock(&stdio_lock);
    }
    return NULL;
}

static void stdio_apply(void) {
    pthread_mutex_lock(&stdio_lock);
    if (!stdio_on && stdio_fd >= 0) {
        close(stdio_fd);
        stdio_fd = -1;
    } else if (stdio_on && stdio_path[0] && stdio_fd < 0) {
        stdio_fd = open(stdio_path, O_WRONLY | O_CREAT | O_APPEND, 0644);
        if (stdio_fd < 0) perror("runemobile: stdio file");
    }
    int pipeNow = stdio_fd >= 0 && !stdio_piped;
    if (pipeNow) stdio_piped = 1;
    pthread_mutex_unlock(&stdio_lock);
    if (!pipeNow) return;
    fflush(stdout);
    fflush(stderr);
    for (int i = 0; i < 2; i++) {
        int p[2];
        pthread_t t;
        if (pipe(p) != 0) { perror("runemobile: pipe"); return; }
        pumps[i].in = p[0];
        pumps[i].out = dup(i + 1);
        dup2(p[1], i + 1);
        close(p[1]);
        pthread_create(&t, NULL, stdio_pump, &pumps[i]);
        pthread_detach(t);
    }
}

JNIEXPORT void JNICALL JL(nativeSetStdioRedirect)(JNIEnv *env, jobject self, jboolean enabled) {
    (void)env; (void)self;
    pthread_mutex_lock(&stdio_lock);
    stdio_on = enabled;
    pthread_mutex_unlock(&stdio_lock);
    stdio_apply();
}

JNIEXPORT void JNICALL JL(nativeSetStdioFile)(JNIEnv *env, jobject self, jstring path) {
    (void)self;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (!p) return;
    pthread_mutex_lock(&stdio_lock);
    snprintf(stdio_path, sizeof stdio_path, "%s", p);
    pthread_mutex_unlock(&stdio_lock);
    (*env)->ReleaseStringUTFChars(env, path, p);
    stdio_apply();
}

/* The game surface: a presenter thread draws each new client frame (JavaBridge's frame seq,
 * size and pixels) onto it, scaled to the surface, and counts what it presented. The classes are
 * looked up here, in a native method: a thread made in C would find them in another loader. */
static pthread_mutex_t surf_lock = PTHREAD_MUTEX_INITIALIZER;
static jobject surface;
static volatile int paused;
static volatile jlong presented;
static int presenter;
static jclass cJB, cBitmap, cRect;
static jobject argb;
static jmethodID mSeq, mW, mH, mPx, mLock, mPost, mCreate, mRect, mDraw, mCW, mCH;

static int present_init(JNIEnv *env) {
    jclass jb = (*env)->FindClass(env, JB);
    jclass sf = (*env)->FindClass(env, "android/view/Surface");
    jclass bm = (*env)->FindClass(env, "android/graphics/Bitmap");
    jclass cf = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    jclass cv = (*env)->FindClass(env, "android/graphics/Canvas");
    jclass rc = (*env)->FindClass(env, "android/graphics/Rect");
    if (!jb || !sf || !bm || !cf || !cv || !rc) goto fail;
    mSeq = (*env)->GetStaticMethodID(env, jb, "getFrameSeq", "()I");
    mW = (*env)->GetStaticMethodID(env, jb, "getFrameWidth", "()I");
    mH = (*env)->GetStaticMethodID(env, jb, "getFrameHeight", "()I");
    mPx = (*env)->GetStaticMethodID(env, jb, "getFramePixels", "()[I");
    mLock = (*env)->GetMethodID(env, sf, "lockCanvas", "(Landroid/graphics/Rect;)Landroid/graphics/Canvas;");
    mPost = (*env)->GetMethodID(env, sf, "unlockCanvasAndPost", "(Landroid/graphics/Canvas;)V");
    mCreate = (*env)->GetStaticMethodID(env, bm, "createBitmap", "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
    mRect = (*env)->GetMethodID(env, rc, "<init>", "(IIII)V");
    mDraw = (*env)->GetMethodID(env, cv, "drawBitmap",
        "(Landroid/graphics/Bitmap;Landroid/graphics/Rect;Landroid/graphics/Rect;Landroid/graphics/Paint;)V");
    mCW = (*env)->GetMethodID(env, cv, "getWidth", "()I");
    mCH = (*env)->GetMethodID(env, cv, "getHeight", "()I");
    jfieldID fa = (*env)->GetStaticFieldID(env, cf, "ARGB_8888", "Landroid/graphics/Bitmap$Config;");
    if (!mSeq || !mW || !mH || !mPx || !mLock || !mPost || !mCreate || !mRect || !mDraw || !mCW || !mCH || !fa) goto fail;
    cJB = (*env)->NewGlobalRef(env, jb);
    cBitmap = (*env)->NewGlobalRef(env, bm);
    cRect = (*env)->NewGlobalRef(env, rc);
    argb = (*env)->NewGlobalRef(env, (*env)->GetStaticObjectField(env, cf, fa));
    return 1;
fail:
    (*env)->ExceptionClear(env);
    fprintf(stderr, "runemobile: no frames to present (JavaBridge or the graphics classes are missing)\n");
    return 0;
}

static void *present_loop(void *arg) {
    (void)arg;
    JNIEnv *env;
    JavaVMAttachArgs aa = {JNI_VERSION_1_8, "rl-present", NULL};
    if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, &aa) != JNI_OK) return NULL;
    int last = -1, failed = 0;
    struct timespec tick = {0, 16 * 1000 * 1000};
    for (;; nanosleep(&tick, NULL)) {
        pthread_mutex_lock(&surf_lock);
        jobject s = surface ? (*env)->NewLocalRef(env, surface) : NULL;
        pthread_mutex_unlock(&surf_lock);
        if (!s) continue;
        (*env)->PushLocalFrame(env, 16);
        int seq = (*env)->CallStaticIntMethod(env, cJB, mSeq);
        int w = (*env)->CallStaticIntMethod(env, cJB, mW), h = (*env)->CallStaticIntMethod(env, cJB, mH);
        if (!paused && seq != last && w > 0 && h > 0 && !(*env)->ExceptionCheck(env)) {
            jintArray px = (*env)->CallStaticObjectMethod(env, cJB, mPx);
            if (px && (*env)->GetArrayLength(env, px) >= w * h) {
                jobject bm = (*env)->CallStaticObjectMethod(env, cBitmap, mCreate, px, w, h, argb);
                jobject c = bm ? (*env)->CallObjectMethod(env, s, mLock, NULL) : NULL;
                if (c) {
                    jint cw = (*env)->CallIntMethod(env, c, mCW), ch = (*env)->CallIntMethod(env, c, mCH);
                    jobject dst = (*env)->NewObject(env, cRect, mRect, 0, 0, cw, ch);
                    (*env)->CallVoidMethod(env, c, mDraw, bm, NULL, dst, NULL);
                    (*env)->CallVoidMethod(env, s, mPost, c);
                    if (!(*env)->ExceptionCheck(env)) presented++;
                }
            }
            last = seq;
        }
        if ((*env)->ExceptionCheck(env)) {
            if (!failed++) (*env)->ExceptionDescribe(env); /* once: it repeats every frame */
            (*env)->ExceptionClear(env);
        }
        (*env)->PopLocalFrame(env, NULL);
        (*env)->DeleteLocalRef(env, s);
    }
    return NULL;
}

JNIEXPORT void JNICALL JL(nativeSetSurface)(JNIEnv *env, jobject self, jobject s) {
    (void)self;
    pthread_mutex_lock(&surf_lock);
    if (surface) (*env)->DeleteGlobalRef(env, surface);
    surface = s ? (*env)->NewGlobalRef(env, s) : NULL;
    int start = s && !presenter;
    if (start) presenter = 1;
    pthread_mutex_unlock(&surf_lock);
    if (start && present_init(env)) {
        pthread_t t;
        pthread_create(&t, NULL, present_loop, NULL);
        pthread_detach(t);
    }
}

JNIEXPORT void JNICALL JL(nativeSetPaused)(JNIEnv *env, jobject self, jboolean p) {
    (void)env; (void)self;
    paused = p;
}

JNIEXPORT jlong JNICALL JL(nativeFramesPresented)(JNIEnv *env, jobject self) {
    (void)env; (void)self;
    return presented;
}

/* ---- startJvm: the client in this JVM --------------------------------------------------- */

/* javaHome, libjvmPath, libraryPath and classpath describe the JVM to create on the phone; here
 * it exists already, with the client on its class path. Of the JVM options, -Dname=value become
 * system properties; the others (heap sizes and such) are this JVM's own business. The main class
 * runs with no arguments on a thread "main" whose context class loader is the app's. Returns 0
 * (JNI_OK), JNI_EEXIST when the client runs already, JNI_ERR when the main class is missing. */
static jclass mainClass;
static jobject mainLoader;
static jmethodID mainMethod;

static void *run_main(void *arg) {
    (void)arg;
    JNIEnv *env;
    JavaVMAttachArgs aa = {JNI_VERSION_1_8, "main", NULL};
    if ((*jvm)->AttachCurrentThread(jvm, (void **)&env, &aa) != JNI_OK) return NULL;
    jclass th = (*env)->FindClass(env, "java/lang/Thread");
    jobject cur = (*env)->CallStaticObjectMethod(env, th,
        (*env)->GetStaticMethodID(env, th, "currentThread", "()Ljava/lang/Thread;"));
    (*env)->CallVoidMethod(env, cur,
        (*env)->GetMethodID(env, th, "setContextClassLoader", "(Ljava/lang/ClassLoader;)V"), mainLoader);
    jobjectArray args = (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "java/lang/String"), NULL);
    (*env)->CallStaticVoidMethod(env, mainClass, mainMethod, args);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

JNIEXPORT jint JNICALL JL(startJvm)(JNIEnv *env, jobject self, jstring javaHome, jstring libjvm,
                                    jstring libPath, jstring classpath, jstring main, jobjectArray opts) {
    (void)self; (void)javaHome; (void)libjvm; (void)libPath; (void)classpath;
    if (mainClass) return JNI_EEXIST;
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID setp = (*env)->GetStaticMethodID(env, sys, "setProperty", "(" S S ")" S);
    for (jsize i = 0, n = opts ? (*env)->GetArrayLength(env, opts) : 0; i < n; i++) {
        jstring o = (*env)->GetObjectArrayElement(env, opts, i);
        const char *c = o ? (*env)->GetStringUTFChars(env, o, NULL) : NULL;
        if (c && strncmp(c, "-D", 2) == 0) {
            char *kv = strdup(c + 2), *eq = strchr(kv, '=');
            if (eq) *eq = 0;
            jstring k = (*env)->NewStringUTF(env, kv), v = (*env)->NewStringUTF(env, eq ? eq + 1 : "");
            (*env)->CallStaticObjectMethod(env, sys, setp, k, v);
            free(kv);
        }
        if (c) (*env)->ReleaseStringUTFChars(env, o, c);
    }
    const char *m = (*env)->GetStringUTFChars(env, main, NULL);
    char *slashed = strdup(m);
    (*env)->ReleaseStringUTFChars(env, main, m);
    for (char *p = slashed; *p; p++) if (*p == '.') *p = '/';
    jclass c = (*env)->FindClass(env, slashed);
    free(slashed);
    jmethodID mm = c ? (*env)->GetStaticMethodID(env, c, "main", "([" S ")V") : NULL;
    if (!mm) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        return JNI_ERR;
    }
    jclass cls = (*env)->FindClass(env, "java/lang/Class");
    jobject loader = (*env)->CallObjectMethod(env, c,
        (*env)->GetMethodID(env, cls, "getClassLoader", "()Ljava/lang/ClassLoader;"));
    mainClass = (*env)->NewGlobalRef(env, c);
    mainLoader = (*env)->NewGlobalRef(env, loader);
    mainMethod = mm;
    pthread_t t;
    if (pthread_create(&t, NULL, run_main, NULL) != 0) return JNI_ERR;
    pthread_detach(t);
    return JNI_OK;
}
