// Stand-in for the game API's ClientTick event: posted once per client frame.
package net.runelite.api.events;

public class ClientTick
{
}
