package net.runelite.client.plugins.slopscape;

import net.runelite.api.Client;
import net.runelite.client.config.Keybind;

// One shared rule for key hotkeys: whether one may fire is decided by SlopStyle from
// the typed-text client string, the input-type client int and whether the bind is a
// modifier chord.
final class SlopHotkeys
{
	private SlopHotkeys() {}

	// May the hotkey that is about to fire do so?
	static boolean allowed(Client client, Keybind bind)
	{
		// A RuntimeException from the reads or from SlopStyle lets the hotkey fire.
		try
		{
			// A null bind counts as no modifier chord.
			boolean chord = bind != null && SlopStyle.chordModifiers(bind.getModifiers());
			return SlopStyle.hotkeyAllowed(client.getVarcStrValue(335),
				client.getVarcIntValue(5), chord);
		}
		catch (RuntimeException ex)
		{
			return true; // a failing client-variable read must not kill every hotkey
		}
	}
}
