package net.runelite.client.plugins.slopscape;

import com.google.inject.Provides;

import javax.inject.Inject;

import net.runelite.api.ChatLineBuffer;
import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Preferences;
import net.runelite.api.events.ChatMessage;
import net.runelite.api.events.ClientTick;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.events.GameTick;
import net.runelite.api.events.ScriptCallbackEvent;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.events.ConfigChanged;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.ui.overlay.OverlayManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@PluginDescriptor(
	name = "Weather",
	description = "SlopScape weather: draws the server's rain, snow, storms and clouds over the game, "
		+ "with rain, thunder and wind sounds (turn off to stop it being sent)",
	tags = {"slopscape", "weather", "rain", "snow", "storm", "sound", "thunder", "wind"},
	enabledByDefault = true
)
public class WeatherPlugin extends Plugin
{
	private static final Logger log = LoggerFactory.getLogger(WeatherPlugin.class);

	@Inject
	private Client client;

	@Inject
	private ClientThread clientThread;

	@Inject
	private OverlayManager overlayManager;

	@Inject
	private WeatherOverlay overlay;

	@Inject
	private WeatherConfig config;

	private final WeatherData data = new WeatherData();

	/** Ticks until the one-shot weather sync lands, counting down in GameTick; -1 = not pending. */
	private int syncIn = -1;
	/** True when nothing is worth syncing for (logged out or hopping); walking back into play re-syncs. */
	private boolean loggedOut = true;
	/** A consumed weather packet arrived; clear the vanished lines from the chat buffer on the client tick. */
	private boolean refreshChat;

	/** The ambient weather sound mix, ticked from onClientTick. */
	private final WeatherSound sound = new WeatherSound(System.nanoTime());
	/** Last seen lightning-flash count; a change drives the thunder cues. */
	private int seenFlashes;
	/** Last logged sound mode, so the log only prints real transitions. */
	private String soundMode = "off";

	@Provides
	WeatherConfig provideConfig(ConfigManager configManager)
	{
		return configManager.getConfig(WeatherConfig.class);
	}

	@Override
	protected void startUp()
	{
		overlay.setup(data, config);
		overlayManager.add(overlay);
		// Start the thunder-edge detector from the current flash count so earlier flashes don't trigger thunder.
		seenFlashes = overlay.flashCount();
		// Enabled mid-session: sync right away.
		loggedOut = client.getGameState() != GameState.LOGGED_IN;
		if (!loggedOut && config.show())
		{
			sendCommand("weather sync");
		}
	}

	@Override
	protected void shutDown()
	{
		overlayManager.remove(overlay);
		// When logged out, no stop is sent. sendCommand also re-checks the state when the queued
		// task runs.
		if (client.getGameState() == GameState.LOGGED_IN)
		{
			sendCommand("weather stop");
		}
		// The weather data is cleared at once, while the stop command runs later on the client
		// thread.
		data.clear();
		syncIn = -1;
		// Silence the mix and reset the logged mode to "off".
		sound.stop();
		soundMode = "off";
	}

	@Subscribe
	public void onGameStateChanged(GameStateChanged e)
	{
		GameState s = e.getGameState();
		// Any of these three states drops the weather snapshot and a pending sync. The next
		// LOGGED_IN with loggedOut set schedules a new one.
		if (s == GameState.LOGIN_SCREEN || s == GameState.HOPPING || s == GameState.CONNECTION_LOST)
		{
			// Connection-scoped state: forget it; the next login re-syncs.
			loggedOut = true;
			syncIn = -1;
			data.clear();
		}
		else if (s == GameState.LOGGED_IN && loggedOut)
		{
			// Fresh login: sync two game ticks later rather than at the login edge.
			loggedOut = false;
			syncIn = 2;
		}
	}

	@Subscribe
	public void onGameTick(GameTick e)
	{
		// syncIn 2 fires on the second GameTick after login. The values -1 and 0 are never
		// decremented, so nothing fires while no sync is pending.
		if (syncIn > 0 && --syncIn == 0)
		{
			// Set to -1 before sending, so each scheduled sync fires once.
			syncIn = -1;
			// Re-check the toggle at fire time: show=false during the deferral must stay silent.
			if (config.show())
			{
				sendCommand("weather sync");
			}
		}
	}

	@Subscribe
	public void onConfigChanged(ConfigChanged e)
	{
		// Only the show key reacts here. sounds and soundVolume take effect because tickSound
		// reads them every client tick.
		if (!"slopscapeweather".equals(e.getGroup()) || !"show".equals(e.getKey()))
		{
			return;
		}
		if (client.getGameState() == GameState.LOGGED_IN)
		{
			if (config.show())
			{
				// Turned on: ask for a snapshot now.
				sendCommand("weather sync");
			}
			else
			{
				sendCommand("weather stop");
				// Hide immediately.
				data.clear();
			}
		}
		// Logged out: the change is simply local; the next login re-syncs per config then.
	}

	/**
	 * Sends a weather command through client script 49 on the client thread, only while logged in.
	 */
	private void sendCommand(String command)
	{
		clientThread.invokeLater(() ->
		{
			// This runs after a delay on the client thread, so the state is checked again here
			// rather than at queue time.
			if (client.getGameState() != GameState.LOGGED_IN)
			{
				// Queued before a logout; never send it into login.
				return;
			}
			client.createScriptEventBuilder(49, command)
				.build()
				.setCanSendPackets(true)
				.run();
		});
	}

	@Subscribe
	public void onChatMessage(ChatMessage e)
	{
		if (e.getType() != ChatMessageType.GAMEMESSAGE || !data.accept(e.getMessage()))
		{
			return;
		}
		// A weather packet, consumed inside accept(): drop its node from the game message buffer and
		// rebuild the chat once on the next client tick.
		ChatLineBuffer buffer = client.getChatLineMap().get(ChatMessageType.GAMEMESSAGE.getType());
		// Without both the buffer and the node, nothing is removed and no chat refresh is
		// scheduled.
		if (buffer != null && e.getMessageNode() != null)
		{
			buffer.removeMessageNode(e.getMessageNode());
			refreshChat = true;
		}
	}

	/**
	 * Hides weather packet lines (prefixed with ~wx|) from chat by clearing the show flag of the chat filter check.
	 */
	@Subscribe
	public void onScriptCallbackEvent(ScriptCallbackEvent e)
	{
		if (!"chatFilterCheck".equals(e.getEventName()))
		{
			return;
		}
		Object[] objectStack = client.getObjectStack();
		int objectStackSize = client.getObjectStackSize();
		// An empty object stack gives null, which fails the instanceof test, so the int stack is
		// left alone.
		Object message = objectStackSize > 0 ? objectStack[objectStackSize - 1] : null;
		if (message instanceof String && ((String) message).startsWith("~wx|"))
		{
			int[] intStack = client.getIntStack();
			// The show flag sits three slots below the int stack top. Writing 0 there hides only
			// this message; all other lines keep their flag.
			intStack[client.getIntStackSize() - 3] = 0;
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
		tickSound();
	}

	/** Drives the weather mix: forwards lightning flashes, then ticks the scheduler. */
	private void tickSound()
	{
		boolean on = config.show() && config.sounds() && config.soundVolume() > 0
			&& client.getGameState() == GameState.LOGGED_IN;

		long now = System.nanoTime() / 1000L / 1000L; // ms, off the same nanoTime base as the rest of the file
		int flashes = overlay.flashCount();
		// seenFlashes follows the count even while sound is off, so flashes from a silent stretch
		// never cause thunder once sound is turned on.
		if (flashes != seenFlashes)
		{
			seenFlashes = flashes;
			if (on)
			{
				sound.lightning(now); // thunder follows a flash by seconds, not frames
			}
		}

		// Passing NONE while off makes update() stop the mix, which also clears any queued
		// thunder.
		WeatherData.Kind kind = on ? data.kind() : WeatherData.Kind.NONE;
		// The tile lookup in sheltered() runs only when the kind makes sound, because &&
		// short-circuits.
		sound.update(kind, WeatherSound.sounds(kind) && overlay.sheltered(), now, this::playWeatherSound);

		// Log only mode transitions.
		String mode = sound.mode();
		if (!mode.equals(soundMode))
		{
			log.info("Weather sound: {} -> {}", soundMode, mode);
			soundMode = mode;
		}
	}

	/**
	 * Plays one cue at the area sound volume scaled by the configured percent and the cue's gain. The computed
	 * volume is swapped into the sound effect volume preference for the call and restored straight after.
	 */
	private void playWeatherSound(int soundId, double gain)
	{
		Preferences prefs = client.getPreferences();
		if (prefs == null)
		{
			return;
		}
		int volume = WeatherSound.volume(prefs.getAreaSoundEffectVolume(), config.soundVolume(), gain);
		if (volume <= 0)
		{
			return;
		}
		// The previous value is captured before the swap so that finally can restore it, even if
		// playSoundEffect throws.
		int previous = prefs.getSoundEffectVolume();
		prefs.setSoundEffectVolume(volume);
		try
		{
			client.playSoundEffect(soundId, volume);
		}
		finally
		{
			prefs.setSoundEffectVolume(previous);
		}
		log.debug("Weather sound {} at volume {} ({})", soundId, volume, sound.mode());
	}
}
