package net.runelite.client.plugins.slopscape;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Display formatting shared by the panel sections — wiki wikitext cleanup,
 * value formatting, accuracy-preserving number grouping and rarity shorthand.
 * Holds no state or colours; {@link WikiText} does the measured drawing.
 */
final class WikiFormat
{
	private WikiFormat()
	{
	}

	/**
	 * Strip wikitext: references, templates (keeping their last argument —
	 * {{GeGoldValue|123}} is the gold value), bold/italic quotes and leftover HTML.
	 */
	static String clean(String v)
	{
		if (v == null)
		{
			return "";
		}
		String s = REF.matcher(v).replaceAll("");
		s = s.replace(" / &bull; ", ", ").replace("&bull; ", "").replace("&bull;", "");
		s = s.replace("&thinsp;", "").replace("&nbsp;", " ").replace("&ndash;", "-")
			.replace("&mdash;", "-").replace("&times;", "x").replace("&quot;", "\"")
			.replace("&#39;", "'").replace("&lt;", "").replace("&gt;", "").replace("&amp;", "&");
		s = s.replace("'''", "").replace("''", "");
		s = s.replaceAll("(?i)<br\\s*/?>", ", ");
		s = TAG.matcher(s).replaceAll("");
		String prev;
		do
		{
			prev = s;
			Matcher m = TEMPLATE.matcher(s);
			StringBuffer out = new StringBuffer();
			while (m.find())
			{
				String[] args = m.group(1).split("\\|");
				String keep = args.length > 1 ? args[args.length - 1].trim() : "";
				m.appendReplacement(out, Matcher.quoteReplacement(keep));
			}
			m.appendTail(out);
			s = out.toString();
		}
		while (!s.equals(prev));
		return s.replaceAll("\\s+", " ").trim();
	}

	/** Group digit runs of 4+ with thousands separators — accuracy, never abbreviation. */
	static String numbers(String s)
	{
		if (s.contains("[["))
		{
			// Leave wikilinks intact — "[[At 99 Defence|Def]]" mustn't gain a separator.
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < s.length(); )
			{
				int open = s.indexOf("[[", i);
				int close = open < 0 ? -1 : s.indexOf("]]", open);
				if (open < 0 || close < 0)
				{
					b.append(numbers(s.substring(i).replace("[[", "\u0001")));
					break;
				}
				b.append(numbers(s.substring(i, open))).append(s, open, close + 2);
				i = close + 2;
			}
			return b.toString().replace("\u0001", "[[");
		}
		Matcher m = DIGITS.matcher(s);
		StringBuffer out = new StringBuffer();
		while (m.find())
		{
			// Never reformat a number's fractional part.
			boolean decimals = m.start() > 0 && s.charAt(m.start() - 1) == '.';
			m.appendReplacement(out, decimals ? m.group() : group(m.group()));
		}
		m.appendTail(out);
		return out.toString();
	}

	private static String group(String digits)
	{
		StringBuilder b = new StringBuilder();
		int lead = digits.length() % 3;
		for (int i = 0; i < digits.length(); i++)
		{
			if (i > 0 && (i - lead) % 3 == 0)
			{
				b.append(',');
			}
			b.append(digits.charAt(i));
		}
		return b.toString();
	}

	/** "+6", "-32" — bonus values always carry an explicit sign, "0" stays plain. */
	static String signed(double n)
	{
		return n > 0 ? "+" + plain(n) : plain(n);
	}

	/** Render a number without a trailing ".0" or trailing zeros (2.0 -> 2, 1.50 -> 1.5). */
	static String plain(double n)
	{
		if (n == Math.rint(n) && Math.abs(n) < 1e15)
		{
			return String.valueOf((long) n);
		}
		String s = String.valueOf(n);
		return s.contains("E") ? s : s.replaceAll("0+$", "").replaceAll("\\.$", "");
	}

	/** 1 game tick is 0.6s — the ticks given as seconds. */
	static String seconds(int ticks)
	{
		int tenths = ticks * 6;
		return tenths % 10 == 0 ? (tenths / 10) + "s" : (tenths / 10) + "." + (tenths % 10) + "s";
	}

	/** Parse "Stab +198, Slash +35" into label → value; null if it isn't a flat list. */
	static Map<String, Double> pairs(String v)
	{
		if (v == null || v.trim().isEmpty())
		{
			return null;
		}
		Map<String, Double> out = new LinkedHashMap<>();
		for (String part : v.split(","))
		{
			String t = part.trim();
			int sp = t.lastIndexOf(' ');
			if (sp <= 0 || !NUMBER.matcher(t.substring(sp + 1)).matches())
			{
				return null; // not a clean label/number list
			}
			out.put(t.substring(0, sp).trim().toLowerCase(Locale.ROOT),
				Double.parseDouble(t.substring(sp + 1).replace("+", "")));
		}
		return out;
	}

	/** True when a wiki value is a "none of this" or an explicit zero. */
	static boolean dim(String v)
	{
		String t = v == null ? "" : v.trim();
		return t.isEmpty() || t.equalsIgnoreCase("no") || t.equalsIgnoreCase("none")
			|| t.equalsIgnoreCase("n/a") || t.equals("0") || t.equals("-");
	}

	/** Wiki Slot values are bare lowercase words — display them properly capitalised. */
	static String slot(String s)
	{
		switch (s.trim().toLowerCase(Locale.ROOT))
		{
			case "2h": return "Two-handed";
			case "ammo": return "Ammunition";
			case "head": return "Head";
			case "cape": return "Cape";
			case "neck": return "Neck";
			case "weapon": return "Weapon";
			case "body": return "Body";
			case "shield": return "Shield";
			case "legs": return "Legs";
			case "hands": return "Hands";
			case "feet": return "Feet";
			case "ring": return "Ring";
			default: return s;
		}
	}

	/** Format a fact's raw value by its label — units where the wiki leaves them out. */
	static String value(String label, String raw)
	{
		String v = clean(raw);
		String l = label == null ? "" : label.trim();
		Matcher t = TICKS.matcher(v);
		switch (l)
		{
			case "Value":
				// A bare integer here means coins.
				return INT.matcher(v).matches() ? numbers(v) + " coins" : numbers(v);
			case "Weight":
				return DECIMAL.matcher(v).matches() || v.startsWith("-") && DECIMAL.matcher(v.substring(1)).matches()
					? v + " kg" : v;
			case "Attack speed":
			case "Respawn":
				return t.matches() ? v + " (" + seconds(Integer.parseInt(t.group(1))) + ")" : v;
			case "Attack range":
				return INT.matcher(v).matches() ? v + (v.equals("1") ? " tile" : " tiles") : v;
			case "Size":
				return v.matches("\\d+x\\d+") ? v + " tiles" : v;
			case "Slot":
				return slot(v);
			case "XP bonus":
				return INT.matcher(v).matches() && !v.equals("0")
					? signed(Integer.parseInt(v.replace("+", ""))) + "%" : v;
			case "Combat level":
				return v;
			default:
				return numbers(v);
		}
	}

	/** A Quantity ending in "(noted)" is split into the number and a "noted" mark. */
	static String[] quantity(String q)
	{
		String s = q == null ? "" : q.trim();
		String mark = "";
		if (s.endsWith("(noted)"))
		{
			s = s.substring(0, s.length() - 7).trim();
			mark = "noted";
		}
		return new String[]{numbers(s), mark};
	}

	/** Drop sample-size noise (1/807.5 -> 1/808) and group large denominators. */
	static String rarity(String r)
	{
		String s = r == null ? "" : r.trim();
		Matcher m = FRACTION.matcher(s);
		if (!m.matches())
		{
			return s;
		}
		double d = Double.parseDouble(m.group(3));
		if (d < 100 || !m.group(2).equals("1"))
		{
			return m.group(1) + m.group(2) + "/" + numbers(m.group(3));
		}
		return m.group(1) + "1/" + group(String.valueOf(Math.round(d)));
	}

	/**
	 * Rarity fraction as a probability in [0,1]. Understands "1/128", "always"
	 * and the ~ marker.
	 */
	static double chance(String r)
	{
		String s = r == null ? "" : r.trim();
		if (s.equalsIgnoreCase("always"))
		{
			return 1;
		}
		Matcher m = FRACTION.matcher(s.replace(",", ""));
		if (!m.matches())
		{
			return 0;
		}
		double d = Double.parseDouble(m.group(3));
		return d <= 0 ? 0 : Double.parseDouble(m.group(2)) / d;
	}

	static final String[] IMMUNITIES = {"poison", "venom", "cannon", "thrall", "burn", "freeze"};

	/**
	 * Parse "Freeze, Poison immune, Venom immune" into label → status.
	 * Null when no known immunity is mentioned.
	 */
	static Map<String, String> immunities(String v)
	{
		Map<String, String> out = new LinkedHashMap<>();
		for (String k : IMMUNITIES)
		{
			out.put(k, "No");
		}
		boolean any = false;
		for (String part : clean(v).split(","))
		{
			String t = part.trim().toLowerCase(Locale.ROOT);
			for (String k : IMMUNITIES)
			{
				if (!t.startsWith(k))
				{
					continue;
				}
				any = true;
				String rest = t.substring(k.length()).trim();
				if (rest.startsWith("(") && rest.endsWith(")") && k.equals("burn"))
				{
					// Burn carries a qualifier in parentheses — show it, capitalised.
					String q = rest.substring(1, rest.length() - 1);
					out.put(k, q.isEmpty() ? "Immune" : Character.toUpperCase(q.charAt(0)) + q.substring(1));
				}
				else if (rest.endsWith("%") && !rest.equals("100%"))
				{
					out.put(k, rest);
				}
				else
				{
					out.put(k, "Immune");
				}
			}
		}
		return any ? out : null;
	}

	private static final Pattern DIGITS = Pattern.compile("\\d{4,}");
	private static final Pattern REF = Pattern.compile("'\"`UNIQ--[^`]*-QINU`\"'");
	private static final Pattern TEMPLATE = Pattern.compile("\\{\\{([^{}]*)\\}\\}");
	private static final Pattern TAG = Pattern.compile("<[^>]*>");
	private static final Pattern FRACTION = Pattern.compile("^(~?)(\\d+(?:\\.\\d+)?)/(\\d+(?:\\.\\d+)?)$");
	private static final Pattern TICKS = Pattern.compile("^(\\d+) ticks?$");
	private static final Pattern INT = Pattern.compile("^[+-]?\\d+$");
	private static final Pattern NUMBER = Pattern.compile("^[+-]?\\d+(?:\\.\\d+)?$");
	private static final Pattern DECIMAL = Pattern.compile("^\\d+(?:\\.\\d+)?$");
}
