// Stand-in for the host client's Plugin: a Guice module that the PluginManager starts and stops.
package net.runelite.client.plugins;

import com.google.inject.Binder;
import com.google.inject.Injector;
import com.google.inject.Module;

public abstract class Plugin implements Module
{
	Injector injector;

	@Override
	public void configure(Binder binder)
	{
	}

	protected void startUp() throws Exception
	{
	}

	protected void shutDown() throws Exception
	{
	}

	public final Injector getInjector()
	{
		return injector;
	}

	public String getName()
	{
		PluginDescriptor d = getClass().getAnnotation(PluginDescriptor.class);
		return d != null ? d.name() : getClass().getSimpleName();
	}
}
