// Stand-in game: the lines of one chat type, newest first, at most 128.
package unnamed;

import net.runelite.api.ChatLineBuffer;
import net.runelite.api.MessageNode;

class GameChatBuffer implements ChatLineBuffer
{
	private final MessageNode[] lines = new MessageNode[128];
	private int length;

	synchronized void add(MessageNode node)
	{
		System.arraycopy(lines, 0, lines, 1, lines.length - 1);
		lines[0] = node;
		length = Math.min(length + 1, lines.length);
	}

	@Override
	public synchronized MessageNode[] getLines()
	{
		return lines.clone();
	}

	@Override
	public synchronized void removeMessageNode(MessageNode node)
	{
		for (int i = 0; i < length; i++)
		{
			if (lines[i] == node)
			{
				System.arraycopy(lines, i + 1, lines, i, lines.length - i - 1);
				lines[--length] = null;
				return;
			}
		}
	}

	@Override
	public synchronized int getLength()
	{
		return length;
	}
}
