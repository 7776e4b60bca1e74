// Stand-in for the host client's Config: the marker of @ConfigGroup interfaces.
package net.runelite.client.config;

public interface Config
{
}
