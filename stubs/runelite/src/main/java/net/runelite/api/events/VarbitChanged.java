// Stand-in for the game API's VarbitChanged event: a varp, and the varbit in it when one changed (-1 otherwise).
package net.runelite.api.events;

public class VarbitChanged
{
	private final int varpId;
	private final int varbitId;
	private final int value;

	public VarbitChanged(int varpId, int varbitId, int value)
	{
		this.varpId = varpId;
		this.varbitId = varbitId;
		this.value = value;
	}

	public int getVarpId()
	{
		return varpId;
	}

	public int getVarbitId()
	{
		return varbitId;
	}

	public int getValue()
	{
		return value;
	}
}
