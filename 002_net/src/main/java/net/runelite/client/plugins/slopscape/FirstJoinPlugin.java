package net.runelite.client.plugins.slopscape;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.inject.Inject;

import net.runelite.api.ChatLineBuffer;
import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.events.ChatMessage;
import net.runelite.api.events.ClientTick;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.events.GameTick;
import net.runelite.api.events.ScriptCallbackEvent;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.game.ItemManager;
import net.runelite.client.input.KeyListener;
import net.runelite.client.input.KeyManager;
import net.runelite.client.input.MouseAdapter;
import net.runelite.client.input.MouseManager;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.ui.FontManager;
import net.runelite.client.ui.overlay.OverlayManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SlopScape's new-account welcome window for picking the game mode and XP rate. Once per
 * logged-in session the plugin sends {@code ::firstjoin}; the server answers with
 * {@code ~fj|} game messages, and confirming in the window sends
 * {@code ::firstjoin confirm <mode> <stop> <renownStop>}.
 */
@PluginDescriptor(
    name = "First join",
    description = "SlopScape welcome window: pick your game mode and XP rate on a new account",
    tags = {"slopscape", "game mode", "ironman", "xp rate"},
    enabledByDefault = true
)
public class FirstJoinPlugin extends Plugin
{
    private static final Logger log = LoggerFactory.getLogger(FirstJoinPlugin.class);

    /** Wire sentinel for chat/script channel filtering. */
    static final String PREFIX = "~fj|";
    static final String HINT = "SlopScape client's welcome window";

    @Inject private Client client;
    @Inject private ClientThread clientThread;
    @Inject private ItemManager itemManager;
    @Inject private OverlayManager overlayManager;
    @Inject private FirstJoinOverlay overlay;
    @Inject private MouseManager mouseManager;
    @Inject private KeyManager keyManager;

    private FirstJoinView view;
    /** Set when a chat line was removed; the chat is refreshed on the next client tick. */
    private boolean refreshChat;
    /** Whether {@code ::firstjoin} was already sent this session; reset on the login screen
     *  and on hopping. */
    private boolean asked;

    private final KeyListener keys = new KeyListener()
    {
        // Typed events are left alone, so character keys still reach the client.
        @Override
        public void keyTyped(KeyEvent e)
        {
        }

        @Override
        public void keyPressed(KeyEvent e)
        {
            if (view != null && view.isOpen())
            {
                switch (e.getKeyCode())
                {
                    // a forced window: esc closes nothing — swallow it so it can't reach the
                    // client's escape handlers (the window closes on the server's "done")
                    case KeyEvent.VK_ESCAPE:
                        e.consume();
                        break;
                    case KeyEvent.VK_LEFT:
                        view.step(-1);
                        e.consume();
                        break;
                    case KeyEvent.VK_RIGHT:
                        view.step(1);
                        e.consume();
                        break;
                }
            }
        }

        @Override
        public void keyReleased(KeyEvent e)
        {
            if (view != null && view.isOpen())
            {
                int k = e.getKeyCode();
                // Releases of the handled keys are consumed too, so no half press/release pair
                // reaches other listeners.
                if (k == KeyEvent.VK_ESCAPE || k == KeyEvent.VK_LEFT || k == KeyEvent.VK_RIGHT)
                {
                    e.consume();
                }
            }
        }
    };

    private final MouseAdapter mouse = new MouseAdapter()
    {
        @Override
        public MouseEvent mousePressed(MouseEvent e)
        {
            if (view == null || !view.contains(e.getX(), e.getY()))
            {
                return e;
            }
            // Only a left press that the view accepts sends a confirm. Other presses inside the
            // window are still consumed.
            if (e.getButton() == MouseEvent.BUTTON1 && view.press(e.getX(), e.getY()))
            {
                // the view's current picks go to the server, which answers with the next step
                sendCommand("firstjoin confirm " + view.mode() + " " + view.stop() + " " + view.renownStop());
            }
            e.consume(); // the window is forced: clicks inside never fall through
            return e;
        }

        @Override
        public MouseEvent mouseDragged(MouseEvent e)
        {
            // Once a drag has started it follows the mouse even outside the window, until release.
            if (view != null && view.isDragging())
            {
                view.dragTo(e.getX());
                e.consume();
                return e;
            }
            return swallow(e);
        }

        @Override
        public MouseEvent mouseReleased(MouseEvent e)
        {
            if (view != null && view.isDragging())
            {
                view.endDrag();
                e.consume();
                return e;
            }
            return swallow(e);
        }

        @Override
        public MouseEvent mouseClicked(MouseEvent e)
        {
            return swallow(e);
        }
    };

    private MouseEvent swallow(MouseEvent e)
    {
        if (view != null && view.contains(e.getX(), e.getY()))
        {
            e.consume();
        }
        return e;
    }

    @Override
    protected void startUp()
    {
        view = new FirstJoinView(FontManager.getRunescapeFont(), FontManager.getRunescapeBoldFont(),
            FontManager.getRunescapeSmallFont(), itemManager);
        overlay.setView(view);
        overlayManager.add(overlay);
        mouseManager.registerMouseListener(0, mouse); // first in line: the window is forced
        keyManager.registerKeyListener(keys);
        // Resetting here makes a re-enabled plugin ask again on the next logged-in tick.
        asked = false;
    }

    @Override
    protected void shutDown()
    {
        view.close();
        overlayManager.remove(overlay);
        mouseManager.unregisterMouseListener(mouse);
        keyManager.unregisterKeyListener(keys);
    }

    private void sendCommand(String command)
    {
        clientThread.invokeLater(() ->
        {
            if (client.getGameState() != GameState.LOGGED_IN)
            {
                return;
            }
            log.debug("First join sends ::{}", command);
            // Queued on the client thread. A confirm click that arrives after logout is silently
            // lost.
            client.createScriptEventBuilder(49, command).build().setCanSendPackets(true).run();
        });
    }

    @Subscribe
    public void onGameTick(GameTick e)
    {
        // Ask once per logged-in session.
        if (!asked && client.getGameState() == GameState.LOGGED_IN)
        {
            // Set before the send. If the game state leaves LOGGED_IN before the client thread
            // runs the command, it is dropped and not retried until the login screen or a hop
            // resets this flag.
            asked = true;
            sendCommand("firstjoin");
        }
    }

    @Subscribe
    public void onChatMessage(ChatMessage e)
    {
        String msg = e.getMessage();
        // prefix = a first-join line to act on; hint = a copy carrying the hint text.
        // Both are hidden from chat, but only the prefixed line is accepted.
        if (e.getType() != ChatMessageType.GAMEMESSAGE || msg == null
            || !(msg.startsWith(PREFIX) || msg.contains(HINT)))
        {
            return;
        }

        // Lines with only the hint text are removed from chat but never parsed.
        if (msg.startsWith(PREFIX))
        {
            accept(msg.substring(PREFIX.length()));
        }
        // remove the line from chat and refresh the chat on the next client tick
        ChatLineBuffer buffer = client.getChatLineMap().get(ChatMessageType.GAMEMESSAGE.getType());
        if (buffer != null && e.getMessageNode() != null)
        {
            buffer.removeMessageNode(e.getMessageNode());
            // Refreshing once on the next client tick covers several removals in the same tick.
            refreshChat = true;
        }
    }

    private void accept(String body)
    {
        // The -1 limit keeps trailing empty fields, so "open|…|stops|" still has a sixth, empty
        // field and gets no renown stops. Without it the empty field would be dropped and f.length
        // would be 5.
        String[] f = body.split("\\|", -1);
        try
        {
            // Tags other than open, done and error are ignored without a log.
            switch (f[0])
            {
                case "open": // open|int|int|flag|stops|renown stops
                    // An empty stops field splits to one empty string, which Double.parseDouble
                    // rejects, so an open line must carry at least one stop.
                    String[] s = f[4].split(",");
                    double[] stops = new double[s.length];
                    for (int i = 0; i < s.length; i++)
                    {
                        stops[i] = Double.parseDouble(s[i]);
                    }
                    // optional sixth field: the renown stops — missing or empty means none
                    double[] renown = null;
                    if (f.length > 5 && !f[5].isEmpty())
                    {
                        String[] r = f[5].split(",");
                        renown = new double[r.length];
                        for (int i = 0; i < r.length; i++)
                        {
                            renown[i] = Double.parseDouble(r[i]);
                        }
                    }
                    // All parsing finishes before this call, so a malformed open line never
                    // reaches the view and leaves it as it was.
                    view.open(Integer.parseInt(f[1]), Integer.parseInt(f[2]), "1".equals(f[3]), stops, renown);
                    break;
                case "done":
                    view.close();
                    break;
                case "error":
                    // The fallback applies only when the error field is absent. "error|" yields an
                    // empty message instead.
                    view.setError(f.length > 1 ? f[1] : "That did not work.");
                    break;
            }
        }
        catch (RuntimeException ex)
        {
            log.warn("Bad first-join line: {}", body, ex);
        }
    }

    @Subscribe
    public void onScriptCallbackEvent(ScriptCallbackEvent e)
    {
        // Hide first-join messages from the chat box during the chat filter check.
        if (!"chatFilterCheck".equals(e.getEventName()))
        {
            return;
        }
        Object[] objectStack = client.getObjectStack();
        int objectStackSize = client.getObjectStackSize();
        // An empty object stack means there is no message to test.
        Object message = objectStackSize > 0 ? objectStack[objectStackSize - 1] : null;
        if (message instanceof String && (((String) message).startsWith(PREFIX) || ((String) message).contains(HINT)))
        {
            int[] intStack = client.getIntStack();
            int intStackSize = client.getIntStackSize();
            // Written only when the message matched, so other chat lines keep their filter result.
            intStack[intStackSize - 3] = 0; // 0 = don't show the message
        }
    }

    @Subscribe
    public void onClientTick(ClientTick e)
    {
        if (refreshChat)
        {
            refreshChat = false;
            client.refreshChat();
        }
    }

    @Subscribe
    public void onGameStateChanged(GameStateChanged e)
    {
        // a new session asks again on its first tick
        if (e.getGameState() == GameState.LOGIN_SCREEN || e.getGameState() == GameState.HOPPING)
        {
            asked = false;
            if (view != null)
            {
                // A window left open would otherwise still take clicks in the next session before
                // the server reopens it.
                view.close();
            }
        }
    }
}
