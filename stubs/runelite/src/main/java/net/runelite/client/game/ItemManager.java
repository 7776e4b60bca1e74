// Stand-in for the host client's ItemManager: item search and item images from the game's item definitions.
package net.runelite.client.game;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import javax.inject.Inject;
import javax.inject.Singleton;
import net.runelite.api.Client;
import net.runelite.api.ItemComposition;
import net.runelite.client.util.AsyncBufferedImage;
import net.runelite.http.api.item.ItemPrice;

@Singleton
public class ItemManager
{
	private static final int ICON_SIZE = 32;

	private final Client client;

	@Inject
	ItemManager(Client client)
	{
		this.client = client;
	}

	/** Items whose name contains the text, case-insensitive. */
	public List<ItemPrice> search(String itemName)
	{
		String q = itemName.toLowerCase(Locale.ROOT);
		List<ItemPrice> hits = new ArrayList<>();
		for (int id : client.getItemIds())
		{
			ItemComposition c = client.getItemDefinition(id);
			if (c != null && c.getName().toLowerCase(Locale.ROOT).contains(q))
			{
				hits.add(new ItemPrice(id, c.getName(), c.getPrice()));
			}
		}
		return hits;
	}

	public ItemComposition getItemComposition(int itemId)
	{
		return client.getItemDefinition(itemId);
	}

	/** The item's icon: a filled square in a colour taken from its id. */
	public AsyncBufferedImage getImage(int itemId)
	{
		AsyncBufferedImage img = new AsyncBufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((itemId * 0.137f) % 1f, 0.6f, 0.9f));
		g.fillRect(4, 4, ICON_SIZE - 8, ICON_SIZE - 8);
		g.dispose();
		return img;
	}

	/** The outline of the item's icon in the colour. */
	public BufferedImage getItemOutline(int itemId, int quantity, Color outlineColor)
	{
		BufferedImage icon = getImage(itemId);
		BufferedImage out = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
		int rgb = outlineColor.getRGB();
		for (int y = 0; y < ICON_SIZE; y++)
		{
			for (int x = 0; x < ICON_SIZE; x++)
			{
				if ((icon.getRGB(x, y) >>> 24) == 0 && (opaque(icon, x - 1, y) || opaque(icon, x + 1, y)
					|| opaque(icon, x, y - 1) || opaque(icon, x, y + 1)))
				{
					out.setRGB(x, y, rgb);
				}
			}
		}
		return out;
	}

	private static boolean opaque(BufferedImage img, int x, int y)
	{
		return x >= 0 && y >= 0 && x < img.getWidth() && y < img.getHeight() && (img.getRGB(x, y) >>> 24) != 0;
	}
}
