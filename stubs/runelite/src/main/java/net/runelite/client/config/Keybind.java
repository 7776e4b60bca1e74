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

	/** A key press of this key with exactly these modifiers held. */
	public boolean matches(java.awt.event.KeyEvent e)
	{
		int mask = java.awt.event.InputEvent.CTRL_DOWN_MASK | java.awt.event.InputEvent.ALT_DOWN_MASK
			| java.awt.event.InputEvent.SHIFT_DOWN_MASK | java.awt.event.InputEvent.META_DOWN_MASK;
		return keyCode != java.awt.event.KeyEvent.VK_UNDEFINED && e.getKeyCode() == keyCode
			&& (e.getModifiersEx() & mask) == modifiers;
	}

	/** As the config shows it, e.g. "Ctrl+R". */
	@Override
	public String toString()
	{
		String mods = java.awt.event.InputEvent.getModifiersExText(modifiers);
		String key = java.awt.event.KeyEvent.getKeyText(keyCode);
		return mods.isEmpty() ? key : mods + "+" + key;
	}
}
