package net.runelite.client.plugins.slopscape;

import java.util.function.Consumer;

// Wiki hooks: a lookup of a text and an opened search. Each call reports whether a
// hook was set.
public final class SlopWikiHook
{
	private static volatile Consumer<String> lookup;
	private static volatile Runnable search;

	private SlopWikiHook()
	{
	}

	/**
	 * Either hook may be null; that call then reports false.
	 */
	static void set(Consumer<String> lookup, Runnable search)
	{
		SlopWikiHook.lookup = lookup;
		SlopWikiHook.search = search;
	}

	// false when no hook is set
	public static boolean lookup(String text)
	{
		// Read once into a local so a concurrent set cannot clear it between the check and the
		// call.
		Consumer<String> c = lookup;
		if (c == null)
		{
			return false;
		}
		c.accept(text);
		return true;
	}

	public static boolean search()
	{
		Runnable r = search;
		if (r == null)
		{
			return false;
		}
		r.run();
		return true;
	}
}
