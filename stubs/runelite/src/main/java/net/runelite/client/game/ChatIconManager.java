// Stand-in for the host client's ChatIconManager: images registered for <img=N> tags in chat and menu text.
package net.runelite.client.game;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.inject.Singleton;

@Singleton
public class ChatIconManager
{
	/** The game's own mod icons come first; registered icons follow them. */
	static final int GAME_ICONS = 64;

	private final List<BufferedImage> icons = new CopyOnWriteArrayList<>();

	/** Registers an icon, returning its id. */
	public int registerChatIcon(BufferedImage image)
	{
		icons.add(image);
		return icons.size() - 1;
	}

	/** The index used in {@code <img=N>} for a registered id, or -1 for an unknown id. */
	public int chatIconIndex(int id)
	{
		return id >= 0 && id < icons.size() ? GAME_ICONS + id : -1;
	}
}
