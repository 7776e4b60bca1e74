import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each 001_part gate, started the way its README command starts it, prints its passing verdict. */
public class GatesTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    interface Main { void run() throws Exception; }

    static String stdout(Main main) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            main.run();
        } finally {
            System.setOut(old);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void awtActivationSeesCtcAfterTheLauncherActivatesIt() throws Exception {
        String out = stdout(() -> UnsafePokeActivation.main(new String[] {"--main", "AwtActivation"}));
        assertTrue(out, out.contains("AWT-ACTIVATION = CTC ACTIVE"));
    }

    @Test
    public void awtSmokeRealizesCanvasAndWritesWhatItDrew() throws Exception {
        File png = new File(tmp.getRoot(), "smoke.png");
        String out = stdout(() -> AwtSmoke.main(new String[] {png.getPath()}));
        assertTrue(out, out.contains("AWT-SMOKE = CANVAS+CTC OK"));
        BufferedImage img = ImageIO.read(png);
        assertEquals(0xDC2828, img.getRGB(100, 60) & 0xFFFFFF);   // the red block
        assertEquals(AwtSmoke.BG, img.getRGB(700, 450) & 0xFFFFFF);
    }

    @Test
    public void glyphSmokeDrawsGlyphs() throws Exception {
        File png = new File(tmp.getRoot(), "glyph.png");
        String out = stdout(() -> UnsafePokeActivation.main(new String[] {"--main", "GlyphSmoke", png.getPath()}));
        assertTrue(out, out.contains("OK wrote"));
        assertTrue(png.length() > 0);
    }

    @Test
    public void benchReportsEachCaseBetweenMarkers() throws Exception {
        String out = stdout(() -> Bench.main(new String[0]));
        int start = out.indexOf("BENCH-START"), end = out.indexOf("BENCH-END");
        assertTrue(out, start >= 0 && end > start);
        Matcher m = Pattern.compile("RESULT (\\w+)\\.\\w+ ops=(\\d+)").matcher(out.substring(start, end));
        java.util.Set<String> cases = new java.util.TreeSet<>();
        while (m.find()) {
            assertTrue(Long.parseLong(m.group(2)) > 0);
            cases.add(m.group(1));
        }
        assertEquals("[floatbits, mixed, raster]", cases.toString());
    }
}
