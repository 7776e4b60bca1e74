// Stand-in for the 117 HD renderer's config: the one item the phone reads (scene resolution scale).
package rs117.hd;

import net.runelite.client.config.Config;
import net.runelite.client.config.ConfigGroup;
import net.runelite.client.config.ConfigItem;
import net.runelite.client.config.Range;

@ConfigGroup("hd")
public interface HdPluginConfig extends Config
{
	@Range(min = 1, max = 100)
	@ConfigItem(keyName = "sceneResolutionScale", name = "Scene resolution scale", description = "Percent of the screen resolution the scene renders at")
	default int sceneResolutionScale()
	{
		return 100;
	}
}
