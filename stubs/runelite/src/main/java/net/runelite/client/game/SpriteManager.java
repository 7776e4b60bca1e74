// Stand-in for the host client's SpriteManager: a game sprite is a plain placeholder ring, a colour per sprite id.
package net.runelite.client.game;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.function.Consumer;
import javax.inject.Singleton;

@Singleton
public class SpriteManager
{
	private static final int SIZE = 34;

	public void getSpriteAsync(int archive, int file, Consumer<BufferedImage> user)
	{
		BufferedImage img = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.getHSBColor((archive * 0.173f + file * 0.31f) % 1f, 0.5f, 0.8f));
		g.setStroke(new BasicStroke(3f));
		g.drawOval(2, 2, SIZE - 5, SIZE - 5);
		g.dispose();
		user.accept(img);
	}
}
