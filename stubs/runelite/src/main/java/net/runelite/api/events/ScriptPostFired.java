// Stand-in for the game API's ScriptPostFired event: posted after a client script has run.
package net.runelite.api.events;

public class ScriptPostFired
{
	private final int scriptId;

	public ScriptPostFired(int scriptId)
	{
		this.scriptId = scriptId;
	}

	public int getScriptId()
	{
		return scriptId;
	}
}
