// Stand-in for the game API's World: a game world the client can log into or hop to.
package net.runelite.api;

public interface World
{
	int getId();

	void setId(int id);

	String getAddress();

	void setAddress(String address);

	String getActivity();

	void setActivity(String activity);

	int getTypes();

	void setTypes(int types);
}
