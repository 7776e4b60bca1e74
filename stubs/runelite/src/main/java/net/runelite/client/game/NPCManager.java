// Stand-in for the host client's NPCManager: NPC facts by NPC id (the map plugins may replace by reflection).
package net.runelite.client.game;

import java.util.Collections;
import java.util.Map;
import javax.inject.Singleton;

@Singleton
public class NPCManager
{
	private Map<Integer, NpcInfo> npcMap = Collections.emptyMap();
}
