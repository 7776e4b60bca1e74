// Stand-in for the game API's ChatMessageType: chat line types with their engine ids.
package net.runelite.api;

public enum ChatMessageType
{
	GAMEMESSAGE(0),
	MODCHAT(1),
	PUBLICCHAT(2),
	PRIVATECHAT(3),
	ENGINE(4),
	LOGINLOGOUTNOTIFICATION(5),
	PRIVATECHATOUT(6),
	MODPRIVATECHAT(7),
	FRIENDSCHAT(9),
	FRIENDSCHATNOTIFICATION(11),
	BROADCAST(14),
	SNAPSHOTFEEDBACK(26),
	ITEM_EXAMINE(27),
	NPC_EXAMINE(28),
	OBJECT_EXAMINE(29),
	FRIENDNOTIFICATION(30),
	IGNORENOTIFICATION(31),
	CLAN_CHAT(41),
	CLAN_MESSAGE(43),
	CLAN_GUEST_CHAT(44),
	CLAN_GUEST_MESSAGE(46),
	CLAN_GIM_CHAT(47),
	CLAN_GIM_MESSAGE(48),
	AUTOTYPER(90),
	MODAUTOTYPER(91),
	CONSOLE(99),
	TRADEREQ(101),
	TRADE(102),
	CHALREQ_TRADE(103),
	CHALREQ_FRIENDSCHAT(104),
	SPAM(105),
	PLAYERRELATED(106),
	TENSECTIMEOUT(107),
	WELCOME(108),
	TRADE_SENT(109),
	UNKNOWN(-1);

	private final int type;

	ChatMessageType(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	/**
	 * Fewer types than the library's enum, so ids it names but this stub lacks give UNKNOWN.
	 */
	public static ChatMessageType of(int type)
	{
		for (ChatMessageType t : values())
		{
			if (t.type == type)
			{
				return t;
			}
		}
		return UNKNOWN;
	}
}
