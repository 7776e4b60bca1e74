// Stand-in for the host client's NpcInfo: what the NPCManager knows of one NPC type.
package net.runelite.client.game;

public class NpcInfo
{
	private Integer hitpoints;

	public Integer getHitpoints()
	{
		return hitpoints;
	}

	public void setHitpoints(Integer hitpoints)
	{
		this.hitpoints = hitpoints;
	}
}
