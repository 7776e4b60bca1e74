// Stand-in for the game API's Client: the members of the game client that the project calls.
package net.runelite.api;

import java.awt.Canvas;
import java.util.Map;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.widgets.Widget;
import net.runelite.api.worldmap.WorldMap;

public interface Client
{
	GameState getGameState();

	/** LOGIN_SCREEN logs out, CONNECTION_LOST drops the connection, LOGGED_IN after a hop reconnects. */
	void setGameState(GameState state);

	int getLoginIndex();

	void setLoginIndex(int index);

	/** 0 username, 1 password, 2 authenticator. */
	int getCurrentLoginField();

	String getUsername();

	void setUsername(String name);

	void setPassword(String password);

	/** The display name the launcher handed over, or null. */
	String getLauncherDisplayName();

	int getWorld();

	World createWorld();

	/** Sets the world the next login goes to (login screen only). */
	void changeWorld(World world);

	/** Hops a logged-in client to the world. */
	void hopToWorld(World world);

	boolean isGpu();

	/** Hands the frame to a GPU renderer plugin (null gives it back to the game's own CPU path). */
	void setDrawCallbacks(net.runelite.api.hooks.DrawCallbacks drawCallbacks);

	boolean isClientThread();

	Canvas getCanvas();

	int getCanvasWidth();

	int getCanvasHeight();

	boolean isResized();

	int getViewportXOffset();

	int getViewportYOffset();

	int getViewportWidth();

	int getViewportHeight();

	Point getMouseCanvasPosition();

	Widget getWidget(int componentId);

	/** A component by its interface (group) and child. */
	default Widget getWidget(int groupId, int childId)
	{
		return getWidget(groupId << 16 | childId);
	}

	default Widget getWidget(net.runelite.api.widgets.WidgetInfo info)
	{
		return getWidget(info.getId());
	}

	Widget[] getWidgetRoots();

	int getTopLevelInterfaceId();

	void openInterface(int componentId, int interfaceId, int modalMode);

	Widget getFocusedInputFieldWidget();

	boolean isMenuOpen();

	boolean isMenuScrollable();

	int getMenuX();

	int getMenuY();

	int getMenuWidth();

	int getMenuHeight();

	Menu getMenu();

	MenuEntry[] getMenuEntries();

	void menuAction(int p0, int p1, MenuAction action, int id, int itemId, String option, String target);

	void runScript(Object... args);

	ScriptEventBuilder createScriptEventBuilder(Object... args);

	int getVarbitValue(int varbit);

	void setVarbit(int varbit, int value);

	int getVarpValue(int varp);

	int getVarcIntValue(int varc);

	void setVarcIntValue(int varc, int value);

	String getVarcStrValue(int varc);

	void setVarcStrValue(int varc, String value);

	Map<Integer, ChatLineBuffer> getChatLineMap();

	IterableHashTable<MessageNode> getMessages();

	MessageNode addChatMessage(ChatMessageType type, String name, String message, String sender);

	Player getLocalPlayer();

	WorldView getTopLevelWorldView();

	WorldView getWorldView(int id);

	LocalPoint getLocalDestinationLocation();

	int getRealSkillLevel(Skill skill);

	int getBoostedSkillLevel(Skill skill);

	int getSkillExperience(Skill skill);

	/** Run energy in hundredths of a percent. */
	int getEnergy();

	int getCameraYaw();

	int getCameraYawTarget();

	void setCameraYawTarget(int yaw);

	int getCameraPitchTarget();

	void setCameraPitchTarget(int pitch);

	SpritePixels[] getCrossSprites();

	SpritePixels createSpritePixels(int[] pixels, int width, int height);

	IndexDataBase getIndexSprites();

	SpritePixels[] getSprites(IndexDataBase source, int archiveId, int fileId);

	ItemComposition getItemDefinition(int id);

	/** The ids of every item the game defines. */
	int[] getItemIds();

	MainBufferProvider getBufferProvider();

	GrandExchangeOffer[] getGrandExchangeOffers();

	WorldMap getWorldMap();

	/** A scenery object's definition, or null for an unknown id. */
	ObjectComposition getObjectDefinition(int id);

	/** Whether an item is being dragged (the mouse held on it past the drag threshold). */
	boolean isDraggingWidget();

	Widget getDraggedWidget();

	/** Whether a Use (target) cursor is active. */
	boolean isWidgetSelected();

	void setWidgetSelected(boolean selected);

	void refreshChat();

	Object[] getObjectStack();

	int getObjectStackSize();

	int[] getIntStack();

	int getIntStackSize();

	int[] getRealSkillLevels();

	int[] getSkillExperiences();

	void queueChangedSkill(Skill skill);

	void playSoundEffect(int id, int volume);

	Preferences getPreferences();

	/** An item container by id (93 the inventory), or null when the game has none. */
	ItemContainer getItemContainer(int id);

	/** A model from the cache, or null when it has none by that id. */
	ModelData loadModelData(int id);

	ModelData mergeModels(ModelData[] models, int length);

	/** The config index of the cache. */
	IndexDataBase getIndexConfig();

	RuneLiteObject createRuneLiteObject();
}
