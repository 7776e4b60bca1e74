// Stand-in for the game API's LocalPoint: a scene-local position (128 units a tile).
package net.runelite.api.coords;

public final class LocalPoint
{
	static final int SCENE_SIZE = 104;

	private final int x;
	private final int y;

	public LocalPoint(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	/** A point of the given world view's scene (the stand-in game has one scene). */
	public LocalPoint(int x, int y, net.runelite.api.WorldView worldView)
	{
		this(x, y);
	}

	/** The centre of a world tile in the world view's scene, or null when the tile is outside it. */
	public static LocalPoint fromWorld(net.runelite.api.WorldView worldView, int x, int y)
	{
		int sx = x - worldView.getBaseX();
		int sy = y - worldView.getBaseY();
		if (sx < 0 || sy < 0 || sx >= SCENE_SIZE || sy >= SCENE_SIZE)
		{
			return null;
		}
		return new LocalPoint((sx << 7) + 64, (sy << 7) + 64);
	}

	public LocalPoint plus(int dx, int dy)
	{
		return new LocalPoint(x + dx, y + dy);
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public int getSceneX()
	{
		return x >> 7;
	}

	public int getSceneY()
	{
		return y >> 7;
	}
}
