import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.MessageNode;
import net.runelite.api.widgets.Widget;
import net.runelite.client.RuneLite;
import net.runelite.client.headless.HeadlessCapture;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DeviceHeadlessBoot as the device starts it: CTC, the headless client on the host stand-in,
 * autologin from the launcher session (JX_* set by surefire), capture, resize and welcome play.
 */
public class DeviceHeadlessBootTest {

    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
    static File dir;
    static String out;
    static Client client;

    @BeforeClass
    public static void boot() throws Exception {
        dir = tmp.getRoot();
        File world = new File(dir, "world.properties");
        Files.writeString(world.toPath(), "eula.accepted=false\nwelcome=true\nresizable=true\nplayer.name=Tester\n");
        System.setProperty("user.home", dir.getPath());
        System.setProperty("runelite.world", world.getPath());
        System.setProperty("slopscape.server.inbox", new File(dir, "inbox.txt").getPath());
        System.setProperty("slopscape.server.outbox", new File(dir, "outbox.txt").getPath());
        System.setProperty("runelite.headless.capture.dir", new File(dir, "cap").getPath());
        System.setProperty("runelite.headless.capture.interval", "10");
        System.setProperty("runelite.headless.autologin", "true");
        System.setProperty("runelite.headless.autologin.eula", "true");
        System.setProperty("runelite.headless.welcomeplay", "true");
        System.setProperty("runelite.headless.resize", "800x600");
        System.setProperty("headless.captureTargetFrames", "12");
        System.setProperty("headless.runSeconds", "60");
        System.setProperty("runelite.gatecensus", "true");
        for (String bridge : new String[] {"bridge", "mobilechrome", "huddata", "hudveneer", "menupeek"}) {
            System.setProperty("runelite." + bridge, "true");
        }
        out = GatesTest.stdout(() -> DeviceHeadlessBoot.main(new String[0]));
        client = RuneLite.getInjector().getInstance(Client.class);
    }

    static boolean waitFor(java.util.function.BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) Thread.sleep(100);
        return cond.getAsBoolean();
    }

    @Test
    public void bootLogsInAndMeetsItsFrameTarget() {
        assertTrue(out, out.contains("DeviceHeadlessBoot done: captured"));
        assertEquals(GameState.LOGGED_IN, HeadlessCapture.getLastState());
    }

    @Test
    public void gateCensusRunsOnceLoggedInWithEveryBridgeLive() {
        assertTrue(out, out.contains("ANDROID_GATE_CENSUS verdict=GREEN active=6/6"));
    }

    @Test
    public void captureWritesPngFramesOfEachState() {
        String[] names = new File(dir, "cap").list();
        assertTrue(Arrays.stream(names).anyMatch(n -> n.startsWith("frame-LOGIN_SCREEN-") && n.endsWith(".png")));
        assertTrue(Arrays.stream(names).anyMatch(n -> n.startsWith("frame-LOGGED_IN-") && n.endsWith(".png")));
    }

    @Test
    public void resizeAppliesOnceLoggedIn() throws Exception {
        assertTrue(waitFor(() -> client.getCanvasWidth() == 800 && client.getCanvasHeight() == 600));
    }

    @Test
    public void welcomePlayProbeDismissesTheWelcomeScreen() throws Exception {
        Widget welcome = client.getWidget(378 << 16);
        assertTrue(waitFor(welcome::isHidden));
    }

    @Test
    public void serverLinesReachChatAndCommandsReachOutbox() throws Exception {
        Files.writeString(new File(dir, "inbox.txt").toPath(), "The server says hi\n", StandardOpenOption.APPEND);
        assertTrue(waitFor(() -> {
            for (MessageNode m : client.getMessages()) if ("The server says hi".equals(m.getValue())) return true;
            return false;
        }));
        assertTrue(waitFor(() -> new File(dir, "outbox.txt").length() > 0));
        assertTrue(Files.readString(new File(dir, "outbox.txt").toPath()).startsWith("::"));
    }
}
