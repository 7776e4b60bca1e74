package net.runelite.client.plugins.slopscape;

import com.google.inject.Provides;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import net.runelite.api.ChatLineBuffer;
import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.ItemComposition;
import net.runelite.api.coords.WorldPoint;
import net.runelite.api.events.ChatMessage;
import net.runelite.api.events.ClientTick;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.events.GameTick;
import net.runelite.api.events.ScriptCallbackEvent;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.events.ConfigChanged;
import net.runelite.client.input.MouseAdapter;
import net.runelite.client.input.MouseManager;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.ui.overlay.OverlayManager;
import net.runelite.client.ui.overlay.worldmap.WorldMapPoint;
import net.runelite.client.ui.overlay.worldmap.WorldMapPointManager;

/** Quest guide perk: the next step of your quest in a small box, on the world map and
 *  minimap, with the npc / object / items of the step outlined. The step data arrives as
 *  hidden chat control lines, requested with the questguide sync command after login. */
@PluginDescriptor(
        name = "Quest Guide",
        description = "SlopScape Quest Guide perk: the next step of your quest in a small box,"
                + " on the world map and minimap, with the npc, object and items highlighted",
        tags = {"slopscape", "quest", "guide", "helper", "perk"},
        enabledByDefault = true
)
public class QuestGuidePlugin extends Plugin
{
    // world-map marker: an info-coloured disc with a dark ring and an exclamation mark
    static final BufferedImage MAP_ICON = mapIcon(15);

    @Inject
    private Client client;

    @Inject
    private ClientThread clientThread;

    @Inject
    private OverlayManager overlayManager;

    @Inject
    private MouseManager mouseManager;

    @Inject
    private WorldMapPointManager worldMapPointManager;

    @Inject
    private QuestGuideConfig config;

    @Inject
    private QuestGuideBoxOverlay boxOverlay;

    @Inject
    private QuestGuideSceneOverlay sceneOverlay;

    @Inject
    private QuestGuideItemOverlay itemOverlay;

    // the parser, package visible for the overlays
    final QuestGuideData data = new QuestGuideData();

    // item id -> name, resolved from the item definitions when a new snapshot arrives
    final Map<Integer, String> itemNames = new HashMap<>();

    private WorldMapPoint mapPoint;
    // -1 never equals the parser's starting count of 0, so the first game tick always refreshes.
    private int shownChanges = -1;

    // a sync request goes out on the next game tick after start-up or login
    private boolean wantSync;
    // Set when the request goes out, so another LOGGED_IN in the same session doesn't ask again.
    // Cleared on logout, hop and shutdown.
    private boolean synced;

    // true asks for one chat repaint next client tick
    private boolean refreshChat;

    @Provides
    QuestGuideConfig provideConfig(ConfigManager configManager)
    {
        return configManager.getConfig(QuestGuideConfig.class);
    }

    @Override
    protected void startUp()
    {
        boxOverlay.setPlugin(this, config);
        sceneOverlay.setPlugin(this, config);
        itemOverlay.setPlugin(this, config);
        overlayManager.add(sceneOverlay);
        overlayManager.add(boxOverlay);
        overlayManager.add(itemOverlay);
        // Presses over the box are consumed here, so the game doesn't also act on them.
        mouseManager.registerMouseListener(0, mouse);
        // A plugin enabled while already logged in gets no LOGGED_IN event, so the sync is
        // requested here instead.
        if (client.getGameState() == GameState.LOGGED_IN)
        {
            wantSync = true;
        }
    }

    @Override
    protected void shutDown()
    {
        overlayManager.remove(sceneOverlay);
        overlayManager.remove(boxOverlay);
        overlayManager.remove(itemOverlay);
        mouseManager.unregisterMouseListener(mouse);
        removeMapPoint();
        ModalArea.undocked(boxOverlay);
        data.clear();
        // Lets a restart while logged in sync again.
        synced = false;
    }

    @Subscribe
    public void onConfigChanged(ConfigChanged event)
    {
        // The group name has to match QuestGuideConfig's group, or toggling the world map option
        // won't add or remove the marker until the next step.
        if (!"slopscapequestguide".equals(event.getGroup()))
        {
            return;
        }
        // force a refresh of the map point on the next game tick
        shownChanges = -1;
    }

    @Subscribe
    public void onGameStateChanged(GameStateChanged event)
    {
        // The shown step belongs to the old session. The next LOGGED_IN requests a fresh one.
        if (event.getGameState() == GameState.LOGIN_SCREEN || event.getGameState() == GameState.HOPPING)
        {
            data.clear();
            synced = false;
            wantSync = false;
        }
        else if (event.getGameState() == GameState.LOGGED_IN && !synced)
        {
            wantSync = true;
        }
    }

    @Subscribe
    public void onGameTick(GameTick event)
    {
        if (wantSync)
        {
            // Both flags flip before sending, so there is one request per login and no resend on
            // later ticks.
            wantSync = false;
            synced = true;
            sendCommand("questguide sync");
        }

        if (data.changes() != shownChanges)
        {
            shownChanges = data.changes();
            refreshMapPoint();

            // resolve the names of the step's quest items for the box
            QuestGuideData.State s = data.current();
            if (s != null)
            {
                for (QuestGuideData.Item i : s.items)
                {
                    // Names are kept across snapshots and never evicted. getItemDefinition needs
                    // the client thread, which game tick handlers run on.
                    if (!itemNames.containsKey(i.id))
                    {
                        ItemComposition def = client.getItemDefinition(i.id);
                        itemNames.put(i.id, def == null ? "Item " + i.id : def.getName());
                    }
                }
            }
        }
    }

    // control lines go to the parser and are removed from the chatbox
    @Subscribe
    public void onChatMessage(ChatMessage event)
    {
        // Only game messages are parsed, so the prefix typed into public chat is never taken as a
        // control line.
        if (event.getType() != ChatMessageType.GAMEMESSAGE || !data.accept(event.getMessage()))
        {
            return;
        }

        // Removes the stored line as well as filtering it. The buffer is keyed by the message
        // type's int value.
        ChatLineBuffer buffer = client.getChatLineMap().get(ChatMessageType.GAMEMESSAGE.getType());
        if (buffer != null && event.getMessageNode() != null)
        {
            buffer.removeMessageNode(event.getMessageNode());

            // repaint the chatbox on the next client tick so the line disappears
            refreshChat = true;
        }
    }

    @Subscribe
    public void onScriptCallbackEvent(ScriptCallbackEvent event)
    {
        if (!"chatFilterCheck".equals(event.getEventName()))
        {
            return;
        }

        // filter control lines out of the chat: the flag at the stack's size - 3 set to 0 hides the line
        Object[] objectStack = client.getObjectStack();
        int objectStackSize = client.getObjectStackSize();
        // The message is the top object on the stack. An empty stack means there is nothing to
        // check.
        Object message = objectStackSize > 0 ? objectStack[objectStackSize - 1] : null;
        if (message instanceof String && ((String) message).startsWith(QuestGuideData.PREFIX))
        {
            int[] intStack = client.getIntStack();
            intStack[client.getIntStackSize() - 3] = 0;
        }
    }

    @Subscribe
    public void onClientTick(ClientTick event)
    {
        if (refreshChat)
        {
            refreshChat = false;
            // Deferred to the client tick, so a burst of control lines causes one repaint.
            client.refreshChat();
        }
    }

    private void openGuide()
    {
        // hand off to the server's wiki command for the quest's guide
        QuestGuideData.State s = data.current();
        // No command is sent without a quest name.
        if (s != null && !s.name.isEmpty())
        {
            sendCommand("wiki " + s.name + " guide");
        }
    }

    // run a command through client script 49 on the client thread
    private void sendCommand(String command)
    {
        clientThread.invokeLater(() ->
        {
            // Checked again when the task runs, because the game state can change between queueing
            // and running.
            if (client.getGameState() != GameState.LOGGED_IN)
            {
                return;
            }
            client.createScriptEventBuilder(49, command).build().setCanSendPackets(true).run();
        });
    }

    private void refreshMapPoint()
    {
        // Always removed first, so an old marker never outlives its step, even when the new step
        // has no placed target or the map option is off.
        removeMapPoint();

        QuestGuideData.State s = data.current();
        QuestGuideData.Target t = s == null ? null : s.placed();
        if (t == null || !config.worldMap())
        {
            return;
        }

        // Long text is cut to 117 chars plus "...", so 200 chars become 120.
        String tip = s.name + ": " + (s.text.length() > 120 ? s.text.substring(0, 117) + "..." : s.text);
        // An area target marks its centre. snapToEdge keeps the marker on the map border when it
        // is off screen.
        mapPoint = WorldMapPoint.builder()
                .worldPoint(new WorldPoint(t.pointX(), t.pointZ(), t.level))
                .image(MAP_ICON)
                .tooltip(tip)
                .name("Quest Guide")
                .snapToEdge(true)
                .jumpOnClick(true)
                .build();
        worldMapPointManager.add(mapPoint);
    }

    private void removeMapPoint()
    {
        if (mapPoint != null)
        {
            worldMapPointManager.remove(mapPoint);
            mapPoint = null;
        }
    }

    private static BufferedImage mapIcon(int size)
    {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(SlopStyle.FRAME_OUT);
        g.fillOval(0, 0, size, size);
        g.setColor(SlopStyle.INFO);
        g.fillOval(1, 1, size - 2, size - 2);
        g.setColor(SlopStyle.FRAME_OUT);
        int cx = size / 2;
        // For size 15, cx is 7: the bar covers x 6..7 and y 3..9, and the dot covers y 11..12.
        g.fillRect(cx - 1, 3, 2, size - 8);
        g.fillRect(cx - 1, size - 4, 2, 2);
        g.dispose();
        return img;
    }

    private final MouseAdapter mouse = new MouseAdapter()
    {
        @Override
        public MouseEvent mousePressed(MouseEvent event)
        {
            // a left press over the box is ours alone and opens the quest's guide
            if (event.getButton() == MouseEvent.BUTTON1 && boxOverlay.contains(event.getX(), event.getY()))
            {
                openGuide();
                // Consuming keeps the game from also handling the press.
                event.consume();
            }
            return event;
        }

        // releases and clicks over the box are consumed too
        @Override
        public MouseEvent mouseReleased(MouseEvent event)
        {
            return swallow(event);
        }

        @Override
        public MouseEvent mouseClicked(MouseEvent event)
        {
            return swallow(event);
        }
    };

    private MouseEvent swallow(MouseEvent event)
    {
        if (boxOverlay.contains(event.getX(), event.getY()))
        {
            event.consume();
        }
        return event;
    }
}
