// Stand-in for the game API's MessageNode: one chat line.
package net.runelite.api;

public interface MessageNode
{
	int getId();

	ChatMessageType getType();

	String getName();

	void setName(String name);

	String getSender();

	String getValue();

	void setValue(String value);

	String getRuneLiteFormatMessage();

	int getTimestamp();
}
