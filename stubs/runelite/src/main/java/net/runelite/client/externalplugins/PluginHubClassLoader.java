// Stand-in for the host client's class loader of one plugin hub jar.
package net.runelite.client.externalplugins;

import java.net.URL;
import java.net.URLClassLoader;

class PluginHubClassLoader extends URLClassLoader
{
	final String internalName;

	PluginHubClassLoader(String internalName, URL jar, ClassLoader parent)
	{
		super(new URL[]{jar}, parent);
		this.internalName = internalName;
	}
}
