// Stand-in game: one chat line.
package unnamed;

import net.runelite.api.ChatMessageType;
import net.runelite.api.MessageNode;

/**
 * The timestamp is the epoch second at construction, and a null name is stored as empty.
 */
class GameMessage implements MessageNode
{
	private final int id;
	private final ChatMessageType type;
	private String name;
	private final String sender;
	private String value;
	private final int timestamp;

	GameMessage(int id, ChatMessageType type, String name, String value, String sender)
	{
		this.id = id;
		this.type = type;
		this.name = name == null ? "" : name;
		this.value = value;
		this.sender = sender;
		this.timestamp = (int) (System.currentTimeMillis() / 1000L);
	}

	@Override public int getId() { return id; }
	@Override public ChatMessageType getType() { return type; }
	@Override public String getName() { return name; }
	@Override public void setName(String n) { name = n; }
	@Override public String getSender() { return sender; }
	@Override public String getValue() { return value; }
	@Override public void setValue(String v) { value = v; }
	@Override public String getRuneLiteFormatMessage() { return value; }
	@Override public int getTimestamp() { return timestamp; }
}
