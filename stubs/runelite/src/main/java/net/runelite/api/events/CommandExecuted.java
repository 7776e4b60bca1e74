// Stand-in for the game API's CommandExecuted event: a ::command typed in the chatbox, before it is sent.
package net.runelite.api.events;

public class CommandExecuted
{
	private final String command;
	private final String[] arguments;

	public CommandExecuted(String command, String[] arguments)
	{
		this.command = command;
		this.arguments = arguments;
	}

	public String getCommand()
	{
		return command;
	}

	public String[] getArguments()
	{
		return arguments;
	}
}
