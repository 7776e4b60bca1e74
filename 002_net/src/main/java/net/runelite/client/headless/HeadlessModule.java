package net.runelite.client.headless;

import com.google.inject.AbstractModule;
import com.google.inject.Inject;

import java.awt.Dimension;
import java.awt.Graphics2D;

import net.runelite.api.Client;
import net.runelite.client.account.SessionManager;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.externalplugins.ExternalPluginClient;
import net.runelite.client.externalplugins.ExternalPluginManager;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayManager;
import net.runelite.client.ui.overlay.OverlayPosition;

/**
 * The headless client's override module. It binds nothing of its own: it hands the host's
 * services to the phone bridges once the injector is built (static injection), which nothing
 * else in the client does: the plugin/config facade, the panel bridges, the HUD's before-render
 * hook and the chat backdrop painted under the widgets.
 */
public class HeadlessModule extends AbstractModule
{
	@Override
	protected void configure()
	{
		requestStaticInjection(HeadlessModule.class);
	}

	@Inject
	static void wire(Client client, ClientThread clientThread, EventBus eventBus, PluginManager pluginManager,
		ConfigManager configManager, OverlayManager overlayManager, SessionManager sessionManager,
		ExternalPluginClient hubClient, ExternalPluginManager hubPlugins)
	{
		MobileUiBridge.init(pluginManager, configManager, eventBus, hubClient, hubPlugins);
		GrandExchangeBridge.init(pluginManager, clientThread);
		InfoBoxBridge.init(pluginManager, clientThread);
		LootTrackerBridge.init(pluginManager, clientThread);
		OverlayBridge.init(pluginManager, clientThread);
		QuestHelperBridge.init(pluginManager, clientThread);
		TimeTrackingBridge.init(pluginManager, clientThread);
		XpTrackerBridge.init(pluginManager, clientThread);
		WorldSwitcherBridge.init(client, clientThread, pluginManager);
		RuneLiteAccountBridge.init(sessionManager);
		eventBus.register(new HudVeneerBridge.BeforeRenderListener(client));
		overlayManager.add(new ChatBackdropOverlay());
	}

	/** Paints HudVeneerBridge's backdrop behind the relocated chat, under the widgets. */
	static final class ChatBackdropOverlay extends Overlay
	{
		ChatBackdropOverlay()
		{
			setPosition(OverlayPosition.DYNAMIC);
			setLayer(OverlayLayer.UNDER_WIDGETS);
		}

		@Override
		public Dimension render(Graphics2D graphics)
		{
			HudVeneerBridge.paintChatBackdrop(graphics);
			return null;
		}
	}
}
