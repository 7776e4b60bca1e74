// Stand-in for the game API's GameState: the client states the project reads.
package net.runelite.api;

public enum GameState
{
	UNKNOWN(-1),
	STARTING(0),
	LOGIN_SCREEN(10),
	LOGIN_SCREEN_AUTHENTICATOR(11),
	LOGGING_IN(20),
	LOADING(25),
	LOGGED_IN(30),
	CONNECTION_LOST(40),
	HOPPING(45);

	private final int state;

	GameState(int state)
	{
		this.state = state;
	}

	public int getState()
	{
		return state;
	}
}
