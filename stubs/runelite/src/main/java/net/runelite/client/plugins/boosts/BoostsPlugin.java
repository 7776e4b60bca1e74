// Stand-in for the host's boosts plugin: an infobox for each boosted or drained skill, removed by its "Remove" option; a notification when a boost runs out.
package net.runelite.client.plugins.boosts;

import com.google.inject.Provides;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.EnumMap;
import java.util.Map;
import javax.inject.Inject;
import net.runelite.api.MenuAction;
import net.runelite.api.Skill;
import net.runelite.api.events.StatChanged;
import net.runelite.client.Notifier;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.events.InfoBoxMenuClicked;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.ui.overlay.OverlayMenuEntry;
import net.runelite.client.ui.overlay.infobox.InfoBox;
import net.runelite.client.ui.overlay.infobox.InfoBoxManager;

@PluginDescriptor(name = "Boosts Information")
public class BoostsPlugin extends Plugin
{
	@Inject
	private InfoBoxManager infoBoxManager;

	@Inject
	private Notifier notifier;

	@Inject
	private BoostsConfig config;

	private final Map<Skill, BoostIndicator> boxes = new EnumMap<>(Skill.class);
	private final Map<Skill, Integer> boosts = new EnumMap<>(Skill.class);

	@Provides
	BoostsConfig provideConfig(ConfigManager configManager)
	{
		return configManager.getConfig(BoostsConfig.class);
	}

	@Subscribe
	public void onStatChanged(StatChanged e)
	{
		int left = e.getBoostedLevel() - e.getLevel();
		Integer was = boosts.put(e.getSkill(), left);
		if (was != null && was > config.boostThreshold() && left <= config.boostThreshold())
		{
			notifier.notify(config.notifyOnBoostEnd(), "Your " + e.getSkill().getName() + " boost has run out.");
		}
		BoostIndicator box = boxes.get(e.getSkill());
		if (e.getBoostedLevel() == e.getLevel())
		{
			if (box != null)
			{
				infoBoxManager.removeInfoBox(boxes.remove(e.getSkill()));
			}
			return;
		}
		if (box == null)
		{
			box = new BoostIndicator(e.getSkill());
			boxes.put(e.getSkill(), box);
			infoBoxManager.addInfoBox(box);
		}
		box.boosted = e.getBoostedLevel();
		box.setTooltip(e.getSkill().getName() + ": " + e.getBoostedLevel() + "/" + e.getLevel());
	}

	@Subscribe
	public void onInfoBoxMenuClicked(InfoBoxMenuClicked e)
	{
		if (e.getInfoBox() instanceof BoostIndicator && "Remove".equals(e.getEntry().getOption()))
		{
			boxes.remove(((BoostIndicator) e.getInfoBox()).skill);
			infoBoxManager.removeInfoBox(e.getInfoBox());
		}
	}

	private class BoostIndicator extends InfoBox
	{
		private final Skill skill;
		private volatile int boosted;

		BoostIndicator(Skill skill)
		{
			// A blank 16 by 16 image stands in for the skill icon the host plugin draws on each
			// indicator.
			super(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), BoostsPlugin.this);
			this.skill = skill;
			getMenuEntries().add(new OverlayMenuEntry(MenuAction.RUNELITE, "Remove", skill.getName()));
		}

		@Override
		public String getText()
		{
			return String.valueOf(boosted);
		}

		@Override
		public Color getTextColor()
		{
			return config.boostColor();
		}
	}
}
