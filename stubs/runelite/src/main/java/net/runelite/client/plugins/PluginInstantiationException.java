// Stand-in for the host client's PluginInstantiationException.
package net.runelite.client.plugins;

public class PluginInstantiationException extends Exception
{
	public PluginInstantiationException(Throwable cause)
	{
		super(cause);
	}
}
