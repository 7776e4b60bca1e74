// Stand-in for the game API's Player.
package net.runelite.api;

public interface Player extends Actor
{

	WorldView getWorldView();
}
