// Stand-in for the game API's IndexDataBase: one cache index.
package net.runelite.api;

public interface IndexDataBase
{
	byte[] loadData(int archiveId, int fileId);
}
