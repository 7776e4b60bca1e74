// Stand-in for the host client's Hooks: the framework side of the game's callbacks, with the modified client's seam calls.
package net.runelite.client.callback;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.lang.reflect.Method;
import javax.inject.Inject;
import javax.inject.Singleton;
import net.runelite.api.Client;
import net.runelite.api.MainBufferProvider;
import net.runelite.api.events.ClientTick;
import net.runelite.api.hooks.Callbacks;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.input.KeyManager;
import net.runelite.client.input.MouseManager;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class Hooks implements Callbacks
{
	private static final Logger log = LoggerFactory.getLogger(Hooks.class);
	/** The headless client's seams; looked up by name, since the client is built on top of this host. */
	private static final String SEAMS = "net.runelite.client.headless.HeadlessSeams";
	private static final String BRIDGE = "net.runelite.client.headless.JavaBridge";

	private final Client client;
	private final EventBus eventBus;
	private final ClientThread clientThread;
	private final OverlayRenderer overlayRenderer;
	private final KeyManager keyManager;
	private final MouseManager mouseManager;
	private final Method seamDraw;
	private final Method seamPostComposite;
	private final Method seamDrawScene;
	private final Method seamFatal;

	@Inject
	Hooks(Client client, EventBus eventBus, ClientThread clientThread, OverlayRenderer overlayRenderer,
		KeyManager keyManager, MouseManager mouseManager)
	{
		this.keyManager = keyManager;
		this.mouseManager = mouseManager;
		this.client = client;
		this.eventBus = eventBus;
		this.clientThread = clientThread;
		this.overlayRenderer = overlayRenderer;
		// RuneLite's Hooks makes no such reflective seam calls. When a class or method is absent,
		// find returns null and call then does nothing. A seam that throws is only logged.
		seamDraw = find(SEAMS, "draw", Client.class, Graphics.class);
		seamPostComposite = find(SEAMS, "postComposite", Client.class, MainBufferProvider.class);
		seamDrawScene = find(SEAMS, "drawScene", Client.class);
		seamFatal = find("net.runelite.client.headless.MobileChromeBridge", "noteFatalError", String.class);
		Method setClientThread = find(BRIDGE, "setClientThread", ClientThread.class);
		call(setClientThread, clientThread);
	}

	private static Method find(String className, String name, Class<?>... params)
	{
		try
		{
			return Class.forName(className).getMethod(name, params);
		}
		catch (ReflectiveOperationException e)
		{
			log.debug("No seam {}.{}", className, name);
			return null;
		}
	}

	private static void call(Method m, Object... args)
	{
		if (m == null)
		{
			return;
		}
		try
		{
			m.invoke(null, args);
		}
		catch (ReflectiveOperationException | RuntimeException e)
		{
			log.warn("Seam {} failed", m.getName(), e);
		}
	}

	@Override
	public void post(Object event)
	{
		eventBus.post(event);
	}

	@Override
	public void clientMainLoop()
	{
		// No GameTick is posted here, unlike RuneLite's Hooks, which posts GameTick from this loop
		// once the server tick has been flagged.
		clientThread.invoke();
		eventBus.post(new ClientTick());
	}

	@Override
	public void drawScene(Graphics2D graphics)
	{
		overlayRenderer.renderLayer(graphics, OverlayLayer.ABOVE_SCENE);
		call(seamDrawScene, client);
	}

	@Override
	public void drawWidgets(Graphics2D graphics, boolean above)
	{
		overlayRenderer.renderLayer(graphics, above ? OverlayLayer.ABOVE_WIDGETS : OverlayLayer.UNDER_WIDGETS);
	}

	@Override
	public void draw(MainBufferProvider buffer, Graphics canvasGraphics)
	{
		Graphics2D g = (Graphics2D) buffer.getImage().getGraphics();
		overlayRenderer.renderLayer(g, OverlayLayer.ALWAYS_ON_TOP);
		g.dispose();
		call(seamDraw, client, canvasGraphics);
		call(seamPostComposite, client, buffer);
		if (canvasGraphics != null)
		{
			canvasGraphics.drawImage(buffer.getImage(), 0, 0, null);
		}
	}

	@Override
	public void fatalError(String code)
	{
		call(seamFatal, code);
	}

	@Override
	public boolean keyEvent(KeyEvent e)
	{
		return keyManager.processKeyEvent(e);
	}

	@Override
	public boolean mouseEvent(MouseEvent e)
	{
		return e instanceof MouseWheelEvent ? mouseManager.processMouseWheelEvent((MouseWheelEvent) e) : mouseManager.processMouseEvent(e);
	}
}
