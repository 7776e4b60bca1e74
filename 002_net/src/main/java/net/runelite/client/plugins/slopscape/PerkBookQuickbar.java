package net.runelite.client.plugins.slopscape;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

// Quickbar buttons: one that opens the perk book, then one per usable owned
// perk with its cooldown. Clicking a perk's button sends its use command while
// it is ready.
public class PerkBookQuickbar implements SlopButtonBar.Source
{
	// Perks that get no button.
	static final Set<String> NO_BUTTON = PerkBookData.NO_BUTTON;

	// The item shown on the book's button.
	static final int BOOK_ITEM = 11640;
	private final PerkBookData data;
	private final PerkBookView.Actions actions;

	// Opens or closes the book.
	private final Runnable toggleBook;

	// Perk icons; a button without one shows letters.
	private volatile PerkGlyphData glyphData;
	private volatile PerkGlyphs glyphs;
	private volatile BufferedImage bookIcon;

	// The hotkey label, whether perk buttons show, and whether the book is
	// open; set by the plugin.
	private volatile java.util.function.Supplier<String> hotkey = () -> "Ctrl+B";
	private volatile java.util.function.BooleanSupplier perkButtons = () -> true;

	private volatile java.util.function.BooleanSupplier bookOpen = () -> false;

	public PerkBookQuickbar(PerkBookData data, PerkBookView.Actions actions, Runnable toggleBook)
	{
		this.data = data;
		this.actions = actions;
		this.toggleBook = toggleBook;
	}

	public void setGlyphs(PerkGlyphData glyphData, PerkGlyphs glyphs)
	{
		this.glyphData = glyphData;
		this.glyphs = glyphs;
	}

	public void setBookIcon(BufferedImage icon)
	{
		this.bookIcon = icon;
	}

	public void setState(java.util.function.Supplier<String> hotkey,
		java.util.function.BooleanSupplier perkButtons,
		java.util.function.BooleanSupplier bookOpen)
	{
		this.hotkey = hotkey;
		this.perkButtons = perkButtons;
		this.bookOpen = bookOpen;
	}

	@Override
	public List<SlopButtonBar.Button> buttons()
	{
		List<SlopButtonBar.Button> out = new ArrayList<>();
		// The book's button leads the row.
		out.add(new SlopButtonBar.Button("perks", "Perks (" + hotkey.get() + ")")
			.detail(Collections.singletonList("Open the perk book"))
			.icon(bookIcon).text("Pk").active(bookOpen.getAsBoolean())
			.onClick(toggleBook));
		// Without a catalog, or with perk buttons turned off, only the book's button shows.
		if (!perkButtons.getAsBoolean() || !data.hasCatalog())
		{
			return out;
		}
		for (PerkBookData.PerkDef p : data.usableOwned())
		{
			if (NO_BUTTON.contains(p.id))
			{
				continue;
			}
			int sec = data.readyInSec(p.id);
			boolean ready = sec <= 0;
			// total is at least sec, so an overlong remaining time shows a full bar rather than
			// more than full.
			int total = Math.max(sec, data.cooldownTotal(p.id));
			// The volatile fields are read once so the icon check and the draw use the same pair.
			PerkGlyphData d = glyphData;
			PerkGlyphs drawer = glyphs;
			PerkGlyphData.Glyph glyph = d == null ? null : d.forPerk(p.id, p.page);
			boolean drawn = drawer != null && glyph != null && drawer.ready(glyph);
			SlopButtonBar.Button b = new SlopButtonBar.Button("perk:" + p.id, p.name)
				.detail(Arrays.asList(ready ? "Ready: click to use"
					: PerkBookData.cooldownText(sec) + " left"))
				.ready(ready)
				.cooldown(ready ? 0 : Math.max(0.02, Math.min(1,
					(double) sec / Math.max(1, total))))
				// The remaining time while cooling down, else the perk's initials.
				.text(ready ? initials(p.name) : shortTime(sec))
				.onClick(() ->
				{
					// Only sent while the perk is ready.
					if (data.readyInSec(p.id) <= 0)
					{
						actions.send(PerkBookData.useCommand(p.id));
					}
				});
			if (drawn)
			{
				b.icon((g, r) -> drawer.draw(g, glyph, r.x, r.y, r.width));
			}
			out.add(b);
		}
		return out;
	}

	// Up to two initials ("Perfect balance" is PB); a single word adds its
	// second character.
	static String initials(String name)
	{
		StringBuilder sb = new StringBuilder();
		// Words are split on spaces, hyphens and apostrophes; words not starting with a letter or
		// digit are skipped, and the third word on is ignored.
		for (String word : name.split("[ \\-']+"))
		{
			if (!word.isEmpty() && Character.isLetterOrDigit(word.charAt(0)) && sb.length() < 2)
			{
				sb.append(Character.toUpperCase(word.charAt(0)));
			}
		}
		// An empty name, or one with no usable word, gives "?".
		if (sb.length() == 0)
		{
			return "?";
		}
		// The second character comes from the whole name: "Rage" gives "Ra".
		if (sb.length() == 1 && name.length() > 1)
		{
			sb.append(Character.toLowerCase(name.charAt(1)));
		}
		return sb.toString();
	}

	static String shortTime(int sec)
	{
		if (sec >= 3600)
		{
			// Hours round down and minutes round up: 7199 s is "1h", 61 s is "2m" and 60 s is
			// "1m".
			return (sec / 3600) + "h";
		}
		if (sec >= 60)
		{
			return ((sec + 59) / 60) + "m";
		}
		return sec + "s";
	}
}
