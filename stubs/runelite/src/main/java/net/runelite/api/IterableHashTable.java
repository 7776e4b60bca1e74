// Stand-in for the game API's IterableHashTable: a node table the client iterates in insertion order.
package net.runelite.api;

public interface IterableHashTable<T> extends Iterable<T>
{
	T get(long hash);
}
