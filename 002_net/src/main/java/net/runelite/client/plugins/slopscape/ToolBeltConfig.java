/*
 * Configuration for the tool belt panel: a Ctrl+T toggle hotkey and a switch for its button in the
 * button bar. It also stores the panel's position and size. Each hidden getter has a setter with
 * the same keyName, so a value written through the setter is what the getter returns later. Until
 * a setter has run, the position reads Integer.MIN_VALUE and the size reads 0.
 */
package net.runelite.client.plugins.slopscape;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import net.runelite.client.config.Config;
import net.runelite.client.config.ConfigGroup;
import net.runelite.client.config.ConfigItem;
import net.runelite.client.config.Keybind;

/**
 * Stored keys are grouped under this name, so renaming it leaves earlier saved values behind.
 */
@ConfigGroup("slopscapetoolbelt")
public interface ToolBeltConfig extends Config
{
	@ConfigItem(
		keyName = "hotkey",
		name = "Open/close hotkey",
		description = "Opens and closes the tool belt panel (::belt opens it too)",
		position = 1
	)
	default Keybind hotkey()
	{
		// Ctrl+T: the T key code combined with the Ctrl modifier mask.
		return new Keybind(KeyEvent.VK_T, InputEvent.CTRL_DOWN_MASK);
	}

	@ConfigItem(
		keyName = "button",
		name = "Belt button in the button bar",
		description = "A Tool belt button in the SlopScape button bar (click = open or close the panel, right-click = Equip all)",
		position = 2
	)
	default boolean button()
	{
		return true;
	}

	/**
	 * Hidden keeps these entries out of the settings panel; they are read and written only through
	 * code.
	 */
	@ConfigItem(keyName = "panelX", name = "", description = "", hidden = true)
	default int panelX()
	{
		return Integer.MIN_VALUE;
	}

	/**
	 * Shares the "panelX" key with the getter above, so this setter overwrites what panelX()
	 * returns.
	 */
	@ConfigItem(keyName = "panelX", name = "", description = "", hidden = true)
	void setPanelX(int x);

	@ConfigItem(keyName = "panelY", name = "", description = "", hidden = true)
	default int panelY()
	{
		return Integer.MIN_VALUE;
	}

	@ConfigItem(keyName = "panelY", name = "", description = "", hidden = true)
	void setPanelY(int y);

	@ConfigItem(keyName = "panelW", name = "", description = "", hidden = true)
	default int panelW()
	{
		return 0;
	}

	@ConfigItem(keyName = "panelW", name = "", description = "", hidden = true)
	void setPanelW(int w);

	@ConfigItem(keyName = "panelH", name = "", description = "", hidden = true)
	default int panelH()
	{
		return 0;
	}

	@ConfigItem(keyName = "panelH", name = "", description = "", hidden = true)
	void setPanelH(int h);
}
