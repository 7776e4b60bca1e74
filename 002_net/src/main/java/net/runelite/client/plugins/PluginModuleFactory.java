/*
 * Wraps a plugin in a Guice module that binds the plugin's concrete runtime class to that same
 * instance, then installs the plugin's own bindings.
 */
package net.runelite.client.plugins;

import com.google.inject.AbstractModule;

import javax.inject.Singleton;

@Singleton
class PluginModuleFactory
{
	class PluginModule extends AbstractModule
	{
		private final Plugin plugin;

		@Override
		@SuppressWarnings("unchecked")
		protected void configure()
		{
			binder().bind((Class<Plugin>) plugin.getClass()).toInstance(plugin);
			binder().install(plugin);
		}

		public PluginModule(final Plugin plugin)
		{
			this.plugin = plugin;
		}
	}
}
