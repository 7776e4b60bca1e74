import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.lang.reflect.Field;

/**
 * Installs the Cacio CTC toolkit and graphics environment on Java 17, where the
 * {@code awt.toolkit} and {@code java.awt.graphicsenv} properties are ignored.
 *
 * <p>Order matters: the AWT natives are bound first (libawt_xawt in the boot loader, so that
 * {@code Component.initIDs} resolves without a display), then the platform environment is made
 * while AWT still sees itself headless and its surface manager is
 * cleared so CTC can install its own, then the CTC environment is poked into
 * {@code GraphicsEnvironment$LocalGE.INSTANCE} with {@link sun.misc.Unsafe}, and last the
 * headless flag and the default toolkit are replaced. Safe to call more than once.
 *
 * <p>Needs the {@code --add-exports}/{@code --add-opens} flags listed in the README. As a program,
 * {@code UnsafePokeActivation --main Gate [args…]} activates CTC, then runs {@code Gate.main(args…)}
 * in the same JVM.
 */
public class UnsafePokeActivation {

    static final String CTC_TOOLKIT = "com.github.caciocavallosilano.cacio.ctc.CTCToolkit";
    static final String CTC_GE = "com.github.caciocavallosilano.cacio.ctc.CTCGraphicsEnvironment";

    private static boolean active;

    public static void main(String[] args) throws Exception {
        activate();
        System.out.println("[UnsafePokeActivation] toolkit=" + Toolkit.getDefaultToolkit().getClass().getName()
                + " graphicsenv=" + GraphicsEnvironment.getLocalGraphicsEnvironment().getClass().getName()
                + " headless=" + GraphicsEnvironment.isHeadless());
        if (args.length >= 2 && args[0].equals("--main")) {
            Class.forName(args[1]).getMethod("main", String[].class)
                    .invoke(null, (Object) java.util.Arrays.copyOfRange(args, 2, args.length));
        }
    }

    public static synchronized void activate() throws Exception {
        if (active) return;
        Class.forName("jdk.internal.loader.BootLoader")
                .getMethod("loadLibrary", String.class).invoke(null, "awt_xawt");

        // The platform environment is made while AWT still sees itself headless (no display).
        Class<?> localGe = Class.forName("java.awt.GraphicsEnvironment$LocalGE", true, null);
        System.setProperty("java.awt.headless", "false");
        System.setProperty("awt.toolkit", CTC_TOOLKIT);
        System.setProperty("java.awt.graphicsenv", CTC_GE);
        staticField(Class.forName("sun.java2d.SurfaceManagerFactory"), "instance").set(null, null);
        Object ge = Class.forName(CTC_GE).getMethod("getInstance").invoke(null);

        Field u = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        u.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) u.get(null);
        Field instance = localGe.getDeclaredField("INSTANCE");
        unsafe.putObject(unsafe.staticFieldBase(instance), unsafe.staticFieldOffset(instance), ge);

        staticField(GraphicsEnvironment.class, "headless").set(null, Boolean.FALSE);
        staticField(Toolkit.class, "toolkit").set(null, Class.forName(CTC_TOOLKIT).getConstructor().newInstance());
        active = true;
    }

    private static Field staticField(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
