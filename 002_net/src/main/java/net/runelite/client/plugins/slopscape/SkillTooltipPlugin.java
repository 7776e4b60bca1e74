package net.runelite.client.plugins.slopscape;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.ScriptEvent;
import net.runelite.api.Skill;
import net.runelite.api.events.ScriptPreFired;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;

/**
 * Extends the skills-tab hover tooltip for skills at level 99 and above:
 * the tooltip's "next level at" / "remaining" rows are rewritten with the
 * progression toward the next level ({@link SkillTooltipText}).
 *
 * Hooks script 992 as a <em>pre-fire</em> callback so the args can be
 * edited in place before the tooltip is built.
 */
@PluginDescriptor(
	name = "Skill tooltip above 99",
	description = "Shows the next level's XP and the XP to go in the skills tab tooltip for skills at level 99 and above",
	tags = {"slopscape", "skill", "level", "xp", "tooltip"},
	enabledByDefault = true
)
public class SkillTooltipPlugin extends Plugin
{
	/** The tooltip script whose arguments are patched. */
	static final int TOOLTIP_SCRIPT = 992;

	@Inject
	private Client client;

	@Subscribe
	public void onScriptPreFired(ScriptPreFired e)
	{
		if (e.getScriptId() != TOOLTIP_SCRIPT)
		{
			return;
		}

		ScriptEvent event = e.getScriptEvent();
		Object[] args = event == null ? null : event.getArguments();
		if (args == null)
		{
			return;
		}

		// Find the first adjacent pair of string args: the pipe-joined
		// labels followed by the pipe-joined values.
		int i = 1;
		for (; i < args.length - 1; i++)
		{
			if (args[i] instanceof String && args[i + 1] instanceof String)
			{
				break;
			}
		}
		// With no adjacent string pair, the tooltip is left untouched.
		if (i >= args.length - 1)
		{
			return;
		}

		Skill skill = skillOf(SkillTooltipText.skillName((String) args[i]));
		if (skill == null)
		{
			return;
		}
		int[] real = client.getRealSkillLevels();
		int[] xp = client.getSkillExperiences();
		// Guards against level or XP arrays that are shorter than the Skill enum.
		if (skill.ordinal() >= real.length || skill.ordinal() >= xp.length)
		{
			return;
		}

		String[] patched = SkillTooltipText.patch((String) args[i], (String) args[i + 1],
			real[skill.ordinal()], xp[skill.ordinal()]);
		// Null means the level is out of range or the rows did not line up. The script then runs
		// with its own arguments.
		if (patched != null)
		{
			// The args array is edited in place because the script reads it after this pre-fire
			// callback returns.
			args[i] = patched[0];
			args[i + 1] = patched[1];
		}
	}

	/** Exact, case-insensitive match against {@link Skill#getName()}; null
	 * for any name that isn't a skill. */
	private static Skill skillOf(String name)
	{
		if (name == null)
		{
			return null;
		}
		for (Skill skill : Skill.values())
		{
			if (skill.getName().equalsIgnoreCase(name))
			{
				return skill;
			}
		}
		return null;
	}
}
