/*
 * Checks the account bridge's session JSON through a sign-in and a sign-out against a local
 * sign-in server. The session URL property points the booted host at that server. The JSON starts
 * logged out, startLogin finishes later so the test polls, and logout's result is checked right
 * after the call.
 */
package net.runelite.client.headless;

import net.runelite.client.plugins.slopscape.SlopScapeHost;
import org.junit.Test;
import unnamed.SignInServer;

import static net.runelite.client.plugins.slopscape.SlopScapeHost.await;
import static org.junit.Assert.assertEquals;

/** The account card signs the client in and out of its account session, as the phone's panel does. */
public class AccountCardTest
{
	@Test
	public void signInAndOutOfTheAccountSession() throws Exception
	{
		try (SignInServer service = new SignInServer(0, "slopper"))
		{
			System.setProperty("runelite.session.url", service.url());
			SlopScapeHost.start();
			assertEquals("{\"available\":true,\"loggedIn\":false}", RuneLiteAccountBridge.getSessionJson());
			RuneLiteAccountBridge.startLogin();
			// Only once the poll sees loggedIn true is the exact JSON, with the server's username,
			// compared.
			await("the account session", () -> RuneLiteAccountBridge.getSessionJson().contains("\"loggedIn\":true"));
			assertEquals("{\"available\":true,\"loggedIn\":true,\"username\":\"slopper\"}", RuneLiteAccountBridge.getSessionJson());
			RuneLiteAccountBridge.logout();
			assertEquals("{\"available\":true,\"loggedIn\":false}", RuneLiteAccountBridge.getSessionJson());
		}
	}
}
