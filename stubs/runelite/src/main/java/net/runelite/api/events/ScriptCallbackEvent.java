// Stand-in for the game API's ScriptCallbackEvent event: a callback that a client script raises by name.
package net.runelite.api.events;

import net.runelite.api.ScriptEvent;

public class ScriptCallbackEvent
{
	private final String eventName;
	private final ScriptEvent script;

	public ScriptCallbackEvent(String eventName, ScriptEvent script)
	{
		this.eventName = eventName;
		this.script = script;
	}

	public String getEventName()
	{
		return eventName;
	}

	public ScriptEvent getScript()
	{
		return script;
	}
}
