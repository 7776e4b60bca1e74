// Stand-in for the game API's script event builder.
package net.runelite.api;

import net.runelite.api.widgets.Widget;

public interface ScriptEventBuilder
{
	ScriptEventBuilder setSource(Widget source);

	ScriptEventBuilder setOp(int op);

	ScriptEvent build();
}
