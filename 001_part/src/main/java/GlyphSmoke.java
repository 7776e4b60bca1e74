/*
 * Draws centred text, a line, a circle and a rotated half-transparent rectangle into an in-memory
 * ARGB image with Java2D. It then counts pixels that differ from the background and writes the
 * image as PNG to the first argument or a default file name. It throws if no PNG writer exists or
 * if nothing was drawn. No display is needed because all rendering targets a BufferedImage.
 */
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** Java2D smoke test: renders text and shapes into a BufferedImage, checks that something was drawn, and writes a PNG. */
public class GlyphSmoke {
    public static void main(String[] args) throws Exception {
        System.out.println("java.awt.headless = " + System.getProperty("java.awt.headless"));
        System.out.println("java.vm.name      = " + System.getProperty("java.vm.name"));

        int W = 320, H = 160;
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // background
        g.setColor(new Color(0x14, 0x18, 0x20));
        g.fillRect(0, 0, W, H);

        // centered text
        String text = "RuneLite iOS";
        Font font = new Font("SansSerif", Font.BOLD, 28);
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();
        int tw = fm.stringWidth(text);
        g.setColor(new Color(0xFF, 0xC8, 0x3C));
        // The x offset centres the string, for example with tw=180 the text starts at
        // (320-180)/2=70. The value 50 is the baseline, not the top of the glyphs.
        g.drawString(text, (W - tw) / 2, 50);
        System.out.println("font              = " + font.getFontName() + "  stringWidth(\"" + text + "\")=" + tw
                + "  ascent=" + fm.getAscent());

        // 2D drawing: stroke, fill, alpha composite and transform
        g.setStroke(new BasicStroke(3f));
        g.setColor(new Color(0x50, 0xC8, 0xFF));
        g.drawLine(20, 90, W - 20, 90);
        g.setColor(new Color(0x78, 0xFF, 0x8C));
        g.fillOval(30, 100, 40, 40);
        // From this point fills blend at 50% alpha over the pixels already drawn.
        g.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, 0.5f));
        g.setColor(new Color(0xFF, 0x50, 0x50));
        // Replaces the transform with a 20 degree rotation about (220,120), near the centre
        // (230,120) of the rectangle drawn next, so the rectangle turns roughly in place.
        g.setTransform(java.awt.geom.AffineTransform.getRotateInstance(Math.toRadians(20), 220, 120));
        g.fillRect(200, 100, 60, 40);
        g.dispose();

        // verify something actually drew (non-background pixel count)
        int bg = new Color(0x14, 0x18, 0x20).getRGB();
        long nonBg = 0;
        // Counts every pixel whose ARGB differs from the opaque background, including anti-aliased
        // edges and the blended rectangle.
        for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) if ((img.getRGB(x, y) & 0xFFFFFFFFL) != (bg & 0xFFFFFFFFL)) nonBg++;

        File out = new File(args.length > 0 ? args[0] : "glyph-smoke.png");
        // ImageIO.write returns false instead of throwing when no writer supports the format, so
        // that case is turned into an exception here.
        if (!ImageIO.write(img, "png", out)) throw new IllegalStateException("ImageIO found no PNG writer");
        System.out.println("OK wrote " + out.getAbsolutePath() + " (" + W + "x" + H + ", nonBlankPixels=" + nonBg + ")");
        // Checked after writing, so a blank image is still saved to disk for inspection before the
        // failure is raised.
        if (nonBg == 0) throw new IllegalStateException("image is blank — rasterizer present but drew nothing");
    }
}
