// Stand-in for the game API's ScriptEvent: a client script invocation built by the client.
package net.runelite.api;

import net.runelite.api.widgets.Widget;

public interface ScriptEvent
{
	ScriptEvent setSource(Widget source);

	ScriptEvent setOp(int op);

	int getOp();

	ScriptEvent setCanSendPackets(boolean canSend);

	void run();

	Object[] getArguments();
}
