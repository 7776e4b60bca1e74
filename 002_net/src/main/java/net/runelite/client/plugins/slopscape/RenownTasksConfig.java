/*
 * Declares the settings the Renown overlay reads each frame: whether progress tags and the
 * completion popup draw, their corners, the tag count and the popup scale. It also holds hidden
 * getter and setter pairs that keep the tasks window's tab, sort, filter, scroll, position and
 * size between sessions. RuneLite supplies the implementation, so each getter returns its default
 * until a value is stored under its key in this group.
 */
package net.runelite.client.plugins.slopscape;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import net.runelite.client.config.Config;
import net.runelite.client.config.ConfigGroup;
import net.runelite.client.config.ConfigItem;
import net.runelite.client.config.Keybind;
import net.runelite.client.config.Range;

/**
 * Settings for the Renown tasks window, the progress tags and the task
 * complete popup, plus the window's remembered state.
 */
@ConfigGroup("slopscaperenowntasks")
public interface RenownTasksConfig extends Config
{
	/**
	 * The overlay reads only two traits of a corner: TOP_RIGHT and BOTTOM_RIGHT count as right,
	 * and TOP_RIGHT and TOP_LEFT count as top.
	 */
	enum Corner
	{
		TOP_RIGHT("Top right"), TOP_LEFT("Top left"),
		BOTTOM_RIGHT("Bottom right"), BOTTOM_LEFT("Bottom left");

		private final String label;

		Corner(String label)
		{
			this.label = label;
		}

		/**
		 * Returns the readable label, so a drop-down built from the enum shows "Top right" rather
		 * than the constant name.
		 */
		@Override
		public String toString()
		{
			return label;
		}
	}

	@ConfigItem(
		keyName = "hotkey",
		name = "Open/close hotkey",
		description = "Opens or closes the Renown tasks window (::renown and the Tasks button of the SlopScape button bar do too)",
		position = 1
	)
	default Keybind hotkey()
	{
		// The default binding is Ctrl+R.
		return new Keybind(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK);
	}

	@ConfigItem(
		keyName = "showTags",
		name = "Progress tags",
		description = "When something you do moves a Renown task, a small tag shows its progress (\"Chop yew logs 32/100\") for a few seconds",
		position = 2
	)
	default boolean showTags()
	{
		return true;
	}

	/**
	 * Also sets the stacking direction: top corners stack downward from 34 px below the view's
	 * top, and bottom corners stack upward from its bottom edge.
	 */
	@ConfigItem(
		keyName = "tagCorner",
		name = "Tag corner",
		description = "Which corner of the game view the progress tags stack in",
		position = 3
	)
	default Corner tagCorner()
	{
		return Corner.TOP_RIGHT;
	}

	/**
	 * The overlay also clamps this with Math.max(1, ...), so a stored 0 still shows one tag, and
	 * it uses 4 when no config is set. Tags are ranked by 600 ms recency bucket, then board tasks,
	 * then closest to done, before trimming to this count.
	 */
	@Range(min = 1, max = 8)
	@ConfigItem(
		keyName = "maxTags",
		name = "Most tags at once",
		description = "When one action moves many tasks, show this many (closest to done first)",
		position = 4
	)
	default int maxTags()
	{
		return 4;
	}

	/**
	 * While this is off, the overlay empties the popup queue every frame, so completions that
	 * arrive meanwhile do not pop up once it is turned back on.
	 */
	@ConfigItem(
		keyName = "showToast",
		name = "Task complete popup",
		description = "A small popup when a Renown task is completed (the game's own league popup is much bigger and sits in the middle of the view); the chat line stays either way",
		position = 5
	)
	default boolean showToast()
	{
		return true;
	}

	/**
	 * On phone the popup ignores this and always uses the top-left corner.
	 */
	@ConfigItem(
		keyName = "toastCorner",
		name = "Popup corner",
		description = "Which corner of the game view the task complete popup appears in",
		position = 6
	)
	default Corner toastCorner()
	{
		return Corner.TOP_LEFT;
	}

	/**
	 * Passed as k to RenownToast.size. At 70, each side is 70% of 178 x 100, about 125 x 70, or
	 * 0.49 of the area.
	 */
	@Range(min = 40, max = 100)
	@ConfigItem(
		keyName = "toastSize",
		name = "Popup size (%)",
		description = "The task complete popup's width and height as a percent of the game's league popup (178 x 100): 70 is about half its area",
		position = 7
	)
	default int toastSize()
	{
		return 70;
	}

	@ConfigItem(
		keyName = "menuGlyph",
		name = "Menu glyph",
		description = "A Renown star after the name in the right-click menu of monsters and objects an open task is about",
		position = 8
	)
	default boolean menuGlyph()
	{
		return true;
	}

	@ConfigItem(
		keyName = "barButton",
		name = "Tasks button in the button bar",
		description = "A Tasks button (the Renown star) in the SlopScape button bar opens the window",
		position = 9
	)
	default boolean barButton()
	{
		return true;
	}

	// ---- remembered window state -------------------------------------

	@ConfigItem(keyName = "tab", name = "", description = "", hidden = true)
	default int tab() { return 0; }

	/**
	 * Each setter shares its getter's keyName, so a value written here is what tab() returns next.
	 * Marking them hidden keeps these rows off the settings panel.
	 */
	@ConfigItem(keyName = "tab", name = "", description = "", hidden = true)
	void setTab(int tab);

	@ConfigItem(keyName = "sort", name = "", description = "", hidden = true)
	default int sort() { return 0; }

	@ConfigItem(keyName = "sort", name = "", description = "", hidden = true)
	void setSort(int sort);

	@ConfigItem(keyName = "hideDone", name = "", description = "", hidden = true)
	default boolean hideDone() { return false; }

	@ConfigItem(keyName = "hideDone", name = "", description = "", hidden = true)
	void setHideDone(boolean done);

	@ConfigItem(keyName = "scroll", name = "", description = "", hidden = true)
	default int scroll() { return 0; }

	@ConfigItem(keyName = "scroll", name = "", description = "", hidden = true)
	void setScroll(int scroll);

	/**
	 * The Integer.MIN_VALUE default lies far outside any canvas coordinate, unlike 0, which is a
	 * real position.
	 */
	@ConfigItem(keyName = "panelX", name = "", description = "", hidden = true)
	default int panelX() { return Integer.MIN_VALUE; }

	@ConfigItem(keyName = "panelX", name = "", description = "", hidden = true)
	void setPanelX(int x);

	@ConfigItem(keyName = "panelY", name = "", description = "", hidden = true)
	default int panelY() { return Integer.MIN_VALUE; }

	@ConfigItem(keyName = "panelY", name = "", description = "", hidden = true)
	void setPanelY(int y);

	@ConfigItem(keyName = "panelW", name = "", description = "", hidden = true)
	default int panelW() { return 0; }

	@ConfigItem(keyName = "panelW", name = "", description = "", hidden = true)
	void setPanelW(int w);

	@ConfigItem(keyName = "panelH", name = "", description = "", hidden = true)
	default int panelH() { return 0; }

	@ConfigItem(keyName = "panelH", name = "", description = "", hidden = true)
	void setPanelH(int h);
}
