import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * AWT-smoke gate — run after {@link AwtActivation} passes.
 *
 * <p>Three steps in one harness:
 * <ol>
 *   <li><b>Realize</b> a {@link Frame} + {@link Canvas} and {@code addNotify()} — proves the CTC
 *       Canvas peer can be created.</li>
 *   <li><b>CTC pixels</b> — render into a compatible {@code BufferedImage} and READ THE PIXELS
 *       BACK: text AA + font glyph rasterization. A real assertion, not paint-call no-throw.</li>
 *   <li><b>Canvas blit path</b> — {@link Canvas#getGraphics()} must return a non-null Graphics
 *       when displayable, so the rendered buffer can be drawn onto the realized Canvas.</li>
 * </ol>
 */
public class AwtSmoke {

    static final int W = 765, H = 503;
    /**
     * Alpha is masked off so that only RGB is compared; 64,64,64 gives 0x404040.
     */
    static final int BG = new Color(64, 64, 64).getRGB() & 0xFFFFFF;

    public static void main(String[] args) throws Exception {
        // Activate the CTC toolkit before any Frame/Canvas is realized.
        UnsafePokeActivation.main(args);
        System.out.println("==== AwtSmoke (W1 P3 §6.1 — realize Canvas + CTC pixels/fonts) ====");
        boolean pass = true;

        Frame frame = null;
        Canvas canvas = null;
        try {
            frame = new Frame("AwtSmoke");
            // A null layout keeps the canvas at the bounds set below; the Frame's default layout
            // would resize it.
            frame.setLayout(null);
            frame.setSize(W, H);
            canvas = new Canvas();
            canvas.setBounds(0, 0, W, H);
            frame.add(canvas);
            frame.addNotify();          // creates the Canvas peer here
            frame.setVisible(true);
            frame.validate();

            System.out.println("Frame.isDisplayable=" + frame.isDisplayable()
                    + " Canvas.isDisplayable=" + canvas.isDisplayable()
                    + " Canvas.isShowing=" + canvas.isShowing());
            // Only displayability fails the gate; isShowing is printed but not checked.
            if (!canvas.isDisplayable()) {
                System.out.println("  !! FAIL: Canvas not displayable");
                pass = false;
            }
        } catch (Throwable t) {
            System.out.println("  !! FAIL realizing Frame/Canvas: " + t);
            t.printStackTrace(System.out);
            pass = false;
        }

        // ---- Canvas.getGraphics blit path --------------------------------------------------
        Graphics canvasGfx = null;
        try {
            // The canvas is null when realizing threw, and that case is reported as a null
            // Graphics failure.
            canvasGfx = (canvas != null) ? canvas.getGraphics() : null;
            System.out.println("Canvas.getGraphics() = " + canvasGfx);
            if (canvasGfx == null) {
                System.out.println("  !! FAIL: Canvas.getGraphics() is null (peer not presenting; RuneLite needs this for blit — may require a BufferStrategy path)");
                pass = false;
            }
        } catch (Throwable t) {
            System.out.println("  !! FAIL Canvas.getGraphics(): " + t);
            t.printStackTrace(System.out);
            pass = false;
        }

        // ---- CTC pixels + fonts: render into a real compatible image, READ BACK ------------
        BufferedImage img = null;
        int nonBg = 0, textPx = 0;
        try {
            java.awt.GraphicsConfiguration gc =
                    (canvas != null) ? canvas.getGraphicsConfiguration() : null;
            // This falls back to the default screen configuration when there is no canvas or the
            // canvas returns no configuration.
            if (gc == null) {
                gc = GraphicsEnvironment.getLocalGraphicsEnvironment()
                        .getDefaultScreenDevice().getDefaultConfiguration();
            }
            System.out.println("Canvas GraphicsConfiguration = "
                    + (gc == null ? "null" : gc.getClass().getName()));

            // If gc is still null, the exception lands in the catch below and fails the gate.
            img = gc.createCompatibleImage(W, H);
            System.out.println("createCompatibleImage = " + img.getWidth() + "x" + img.getHeight()
                    + " type=" + img.getType());

            Graphics2D g2 = img.createGraphics();
            g2.setColor(new Color(64, 64, 64));
            g2.fillRect(0, 0, W, H);
            g2.setColor(new Color(220, 40, 40));
            // This 220x90 rectangle alone gives 19,800 non-background pixels, which is above the
            // 5000 threshold, so only the text-pixel count below shows whether font rendering
            // works.
            g2.fillRect(20, 20, 220, 90);
            // Antialiasing is switched on after the rectangles, so it affects only the text.
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setColor(Color.WHITE);
            g2.setFont(new Font("SansSerif", Font.BOLD, 30));
            // With baseline 170 and a 30 pt font, the glyphs fall inside the band counted below, y
            // 140 to 180 and x 26 to 460.
            g2.drawString("RuneLite iOS CTC", 28, 170);
            g2.dispose();

            // Read pixels back: count non-background and near-white (text AA) px in the text band.
            for (int y = 0; y < H; y++) {
                for (int x = 0; x < W; x++) {
                    int rgb = img.getRGB(x, y) & 0xFFFFFF;
                    if (rgb != BG) nonBg++;
                    if (y >= 140 && y <= 180 && x >= 26 && x <= 460) {
                        int r = (rgb >> 16) & 0xFF, gr = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
                        // Each channel must be above 180, so the gray background and the red
                        // rectangle (220,40,40) never count; only white text pixels do.
                        if (r > 180 && gr > 180 && b > 180) textPx++;
                    }
                }
            }
            System.out.println("compatibleImage nonBlankPx=" + nonBg + " textPx=" + textPx);
            if (nonBg < 5000) { System.out.println("  !! FAIL: too few non-blank px (CTC raster dead)"); pass = false; }
            if (textPx < 100) { System.out.println("  !! FAIL: too few text px (font/AA not rendering under CTC)"); pass = false; }
        } catch (Throwable t) {
            System.out.println("  !! FAIL CTC pixel/font readback: " + t);
            t.printStackTrace(System.out);
            pass = false;
        }

        // ---- blit the rendered buffer onto the realized Canvas ------------------------------
        try {
            if (canvasGfx != null && img != null) {
                // A failed blit is only noted and leaves pass unchanged.
                canvasGfx.drawImage(img, 0, 0, null);
                System.out.println("Canvas.getGraphics().drawImage(buffer) OK");
            }
        } catch (Throwable t) {
            System.out.println("  (note) Canvas blit threw (non-fatal): " + t);
        }

        // ---- optional: dump the rendered frame to PNG ----------------------------------------
        if (args.length > 0 && img != null) {
            try {
                java.io.File out = new java.io.File(args[0]);
                ImageIO.write(img, "png", out);
                System.out.println("wrote PNG: " + out.getAbsolutePath() + " (" + out.length() + " bytes)");
            } catch (Throwable t) {
                System.out.println("  (note) PNG write failed (non-fatal): " + t);
            }
        }

        System.out.println(pass ? "AWT-SMOKE = CANVAS+CTC OK" : "AWT-SMOKE = FAILED");
        if (frame != null) frame.dispose();
    }
}
