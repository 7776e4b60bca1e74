// Stand-in for the 117 HD renderer plugin: takes over the frame (isGpu) and presents it at its scene resolution scale.
package rs117.hd;

import com.google.inject.Provides;
import java.nio.IntBuffer;
import javax.inject.Inject;
import net.runelite.api.Client;
import net.runelite.api.MainBufferProvider;
import net.runelite.api.hooks.DrawCallbacks;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.plugins.gpu.GpuPlugin;

@PluginDescriptor(name = "117 HD", description = "GPU renderer with a configurable scene resolution", enabledByDefault = false)
public class HdPlugin extends Plugin implements DrawCallbacks
{
	@Inject
	private Client client;

	@Inject
	private HdPluginConfig config;

	private IntBuffer readback;

	@Provides
	HdPluginConfig provideConfig(ConfigManager configManager)
	{
		return configManager.getConfig(HdPluginConfig.class);
	}

	@Override
	protected void startUp()
	{
		client.setDrawCallbacks(this);
	}

	@Override
	protected void shutDown()
	{
		client.setDrawCallbacks(null);
	}

	@Override
	public void draw(MainBufferProvider buffer)
	{
		// The real 117 HD renders the scene on the GPU; this stub only resamples the CPU-drawn
		// frame at the scale setting.
		readback = GpuPlugin.present(buffer, config.sceneResolutionScale(), readback);
	}
}
