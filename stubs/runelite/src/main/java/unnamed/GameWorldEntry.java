// Stand-in game: a world the client can log into.
package unnamed;

import net.runelite.api.World;

/**
 * Holds a world's id, address, activity and type flags; each setter only stores its value.
 */
class GameWorldEntry implements World
{
	private int id;
	private String address;
	private String activity;
	private int types;

	@Override public int getId() { return id; }
	@Override public void setId(int v) { id = v; }
	@Override public String getAddress() { return address; }
	@Override public void setAddress(String v) { address = v; }
	@Override public String getActivity() { return activity; }
	@Override public void setActivity(String v) { activity = v; }
	@Override public int getTypes() { return types; }
	@Override public void setTypes(int v) { types = v; }
}
