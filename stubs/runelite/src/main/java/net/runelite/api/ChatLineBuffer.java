// Stand-in for the game API's ChatLineBuffer: the lines of one chat type, newest first.
package net.runelite.api;

public interface ChatLineBuffer
{
	MessageNode[] getLines();

	int getLength();

	void removeMessageNode(MessageNode node);
}
