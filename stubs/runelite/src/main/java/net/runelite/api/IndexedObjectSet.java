// Stand-in for the game API's IndexedObjectSet: the actors of a world view, also found by their index.
package net.runelite.api;

public interface IndexedObjectSet<T> extends Iterable<T>
{
	/** The object at the index, or null. */
	T byIndex(int index);
}
