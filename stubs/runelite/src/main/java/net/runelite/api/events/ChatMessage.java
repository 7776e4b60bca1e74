// Stand-in for the game API's ChatMessage event.
package net.runelite.api.events;

import net.runelite.api.ChatMessageType;
import net.runelite.api.MessageNode;

public class ChatMessage
{
	private final MessageNode messageNode;

	public ChatMessage(MessageNode messageNode)
	{
		this.messageNode = messageNode;
	}

	public MessageNode getMessageNode()
	{
		return messageNode;
	}

	public ChatMessageType getType()
	{
		return messageNode.getType();
	}

	public String getName()
	{
		return messageNode.getName();
	}

	public String getSender()
	{
		return messageNode.getSender();
	}

	/**
	 * Read live from the node; RuneLite's event stores its own copy.
	 */
	public String getMessage()
	{
		return messageNode.getValue();
	}

	public int getTimestamp()
	{
		return messageNode.getTimestamp();
	}
}
