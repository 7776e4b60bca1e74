// Stand-in for the host client's Keybind: a key code with its modifier mask.
package net.runelite.client.config;

public class Keybind
{
	private final int keyCode;
	private final int modifiers;

	public Keybind(int keyCode, int modifiers)
	{
		this.keyCode = keyCode;
		this.modifiers = modifiers;
	}

	public int getKeyCode()
	{
		return keyCode;
	}

	public int getModifiers()
	{
		return modifiers;
	}
}
