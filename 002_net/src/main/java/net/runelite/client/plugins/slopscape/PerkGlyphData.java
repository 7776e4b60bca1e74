/*
 * Parses a tab-separated table of glyph rows into an ordered map keyed by id, and records a
 * message for each malformed line instead of throwing. load() reads the bundled resource as UTF-8.
 * It also records a missing resource or an IOException as a problem, so callers always get an
 * object back. Lookups go through forPerk, which tries the perk id first and then falls back to
 * the page-wide row.
 */
package net.runelite.client.plugins.slopscape;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared perk glyph table, read from a tab-separated resource.
 *
 * <p>Rows are keyed by perk id, or by {@code page:} plus a page key for
 * page-wide fallbacks.
 */
public class PerkGlyphData
{
	public static final String RESOURCE = "perk-glyphs.tsv";
	public static final String PAGE_PREFIX = "page:";

	public static final String SPRITE = "sprite";
	public static final String ITEM = "item";

	public static final class Glyph
	{
		public final String kind;
		public final int ref;
		public final String overlayKind;
		public final int overlayRef;

		Glyph(String kind, int ref, String overlayKind, int overlayRef)
		{
			this.kind = kind;
			this.ref = ref;
			this.overlayKind = overlayKind;
			this.overlayRef = overlayRef;
		}

		public String key()
		{
			return kind + ":" + ref;
		}
	}

	/**
	 * Keeps file order; a duplicate id replaces the earlier glyph but keeps that id's original
	 * position.
	 */
	private final Map<String, Glyph> rows = new LinkedHashMap<>();
	private final List<String> problems = new ArrayList<>();

	public static PerkGlyphData load()
	{
		PerkGlyphData data = new PerkGlyphData();
		try (InputStream in = PerkGlyphData.class.getResourceAsStream(RESOURCE))
		{
			if (in != null)
			{
				data.read(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
			}
			else
			{
				data.problems.add("resource " + RESOURCE + " not found");
			}
		}
		catch (IOException e)
		{
			data.problems.add(e.toString());
		}
		return data;
	}

	public void read(BufferedReader in) throws IOException
	{
		String line;
		int n = 0;
		// Only the first non-blank, non-comment line can be the header; if it does not start with
		// "id\t" it is parsed as data.
		boolean header = true;
		while ((line = in.readLine()) != null)
		{
			n++;
			if (line.trim().isEmpty() || line.startsWith("#"))
			{
				continue;
			}
			if (header)
			{
				header = false;
				if (line.startsWith("id\t"))
				{
					// Column names, not a glyph row.
					continue;
				}
			}

			// Limit -1 keeps trailing empty fields, so "x\tsprite\t5\t" yields four fields with an
			// empty overlay, treated as none.
			String[] f = line.split("\t", -1);
			if (f.length < 3)
			{
				problems.add("line " + n + ": expected id, kind, ref[, overlay]");
				continue;
			}

			String id = f[0].trim();
			String kind = f[1].trim();
			if (!SPRITE.equals(kind) && !ITEM.equals(kind))
			{
				problems.add("line " + n + ": kind must be sprite or item, not " + kind);
				continue;
			}
			int ref;
			try
			{
				ref = Integer.parseInt(f[2].trim());
			}
			catch (NumberFormatException e)
			{
				problems.add("line " + n + ": bad id " + f[2]);
				continue;
			}

			String overlayKind = null;
			int overlayRef = 0;
			String overlay = f.length > 3 ? f[3].trim() : "";
			if (!overlay.isEmpty())
			{
				// Without a colon this is -1 and substring throws, which is caught below;
				// "item:12" gives kind item and ref 12.
				int colon = overlay.indexOf(':');
				try
				{
					overlayKind = overlay.substring(0, colon);
					overlayRef = Integer.parseInt(overlay.substring(colon + 1));
					if (!SPRITE.equals(overlayKind) && !ITEM.equals(overlayKind))
					{
						throw new IllegalArgumentException();
					}
				}
				catch (RuntimeException e)
				{
					problems.add("line " + n + ": bad overlay " + overlay);
					// A null overlayKind marks the row as having no overlay, even if overlayRef
					// was already parsed.
					overlayKind = null;
				}
			}

			// The row is stored even when reported as a duplicate, so the later line wins.
			if (rows.put(id, new Glyph(kind, ref, overlayKind, overlayRef)) != null)
			{
				problems.add("line " + n + ": duplicate row " + id);
			}
		}
	}

	public Glyph perk(String perkId)
	{
		return rows.get(perkId);
	}

	public Glyph page(String pageKey)
	{
		// A null key returns null rather than looking up "page:null".
		return pageKey == null ? null : rows.get(PAGE_PREFIX + pageKey);
	}

	public Glyph forPerk(String perkId, String pageKey)
	{
		Glyph g = perk(perkId);
		return g != null ? g : page(pageKey);
	}

	public Map<String, Glyph> rows()
	{
		return Collections.unmodifiableMap(rows);
	}

	public List<String> problems()
	{
		// Returns the live list, not a copy.
		return problems;
	}
}
