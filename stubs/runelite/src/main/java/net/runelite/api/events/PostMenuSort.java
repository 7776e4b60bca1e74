// Stand-in for the game API's PostMenuSort event: posted once the game has built and sorted the hover menu.
package net.runelite.api.events;

public class PostMenuSort
{
}
