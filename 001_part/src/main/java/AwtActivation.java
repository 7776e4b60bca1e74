/*
 * Prints the AWT-related system properties, then checks that the JVM is not headless and that the
 * default toolkit and local graphics environment are the expected classes, and finally queries the
 * default screen device. A failed check prints a FAIL line and clears a shared pass flag instead
 * of stopping, so every check still runs and one verdict line ends the output. The program never
 * exits with an error status, so the result exists only in the printed text.
 */
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

/**
 * AWT-activation gate.
 *
 * <p>Checks that {@code java.awt.Toolkit.getDefaultToolkit()} and {@code
 * GraphicsEnvironment.getLocalGraphicsEnvironment()} return the CTC toolkit /
 * GraphicsEnvironment, that the environment is NOT headless, and that a default screen device
 * can be queried.
 *
 * <p>Pass: class names are the CTC classes and {@code isHeadless()==false}. Fail: a different
 * toolkit or graphics environment was installed.
 */
public class AwtActivation {

    /**
     * Matched by exact string equality against the runtime class name, so a subclass or any other
     * toolkit class fails the check.
     */
    private static final String EXPECT_TOOLKIT = "com.github.caciocavallosilano.cacio.ctc.CTCToolkit";
    private static final String EXPECT_GE = "com.github.caciocavallosilano.cacio.ctc.CTCGraphicsEnvironment";

    public static void main(String[] args) {
        System.out.println("==== AwtActivation (W1 P3 §6.0 activation gate) ====");
        System.out.println("prop java.awt.headless     = " + System.getProperty("java.awt.headless"));
        System.out.println("prop awt.toolkit           = " + System.getProperty("awt.toolkit"));
        System.out.println("prop java.awt.graphicsenv  = " + System.getProperty("java.awt.graphicsenv"));

        boolean pass = true;

        // Read before the toolkit is created. The result also decides whether the screen-device
        // query below runs at all.
        boolean headless = GraphicsEnvironment.isHeadless();
        System.out.println("GraphicsEnvironment.isHeadless() = " + headless);
        if (headless) {
            System.out.println("  !! FAIL: headless — no Canvas peer possible. (check -Djava.awt.headless=false AND that a non-headless GE installed)");
            pass = false;
        }

        String toolkitName;
        try {
            toolkitName = Toolkit.getDefaultToolkit().getClass().getName();
        } catch (Throwable t) {
            // The exception text takes the place of the class name here, so the equality check
            // below also fails and the error appears where the name would be printed.
            toolkitName = t.getClass().getName() + ": " + t.getMessage();
            pass = false;
        }
        System.out.println("Toolkit.getDefaultToolkit() = " + toolkitName);
        if (!EXPECT_TOOLKIT.equals(toolkitName)) {
            System.out.println("  !! FAIL: toolkit is not CTC (silent native-toolkit fallback?)");
            pass = false;
        }

        String geName;
        try {
            geName = GraphicsEnvironment.getLocalGraphicsEnvironment().getClass().getName();
        } catch (Throwable t) {
            geName = t.getClass().getName() + ": " + t.getMessage();
            pass = false;
        }
        System.out.println("GraphicsEnvironment.getLocalGraphicsEnvironment() = " + geName);
        if (!EXPECT_GE.equals(geName)) {
            System.out.println("  !! FAIL: graphicsenv is not CTC");
            pass = false;
        }

        // touch the screen device only when a non-headless environment is present
        if (!headless) {
            // Runs only when not headless, because screen-device calls on a headless environment
            // throw HeadlessException; in that case pass is already false.
            try {
                GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
                int sd = ge.getScreenDevices().length;
                GraphicsConfiguration gcfg = ge.getDefaultScreenDevice().getDefaultConfiguration();
                System.out.println("screenDevices=" + sd + " defaultBounds=" + gcfg.getBounds());
            } catch (Throwable t) {
                System.out.println("  !! FAIL querying screen device: " + t);
                pass = false;
            }
        }

        // Printed in every case; the process exit status does not reflect the outcome.
        System.out.println(pass ? "AWT-ACTIVATION = CTC ACTIVE" : "AWT-ACTIVATION = FAILED");
    }
}
