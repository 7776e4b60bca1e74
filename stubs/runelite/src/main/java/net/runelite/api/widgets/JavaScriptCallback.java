// Stand-in for the game API's JavaScriptCallback: a widget listener written in Java.
package net.runelite.api.widgets;

import net.runelite.api.ScriptEvent;

@FunctionalInterface
public interface JavaScriptCallback
{
	void run(ScriptEvent event);
}
