package net.runelite.client.headless;

import net.runelite.client.account.AccountSession;
import net.runelite.client.account.SessionManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Small static surface over RuneLite's {@link SessionManager}: start login, log out, and report
 * the current account session as JSON. All calls are no-ops (or report unavailable) until
 * {@link #init(SessionManager)} has been called.
 */
public final class RuneLiteAccountBridge
{
	private static final Logger log = LoggerFactory.getLogger(RuneLiteAccountBridge.class);

	// Set once the SessionManager is handed over via init().
	private static volatile SessionManager sessionManager;

	private RuneLiteAccountBridge()
	{
	}

	public static void init(SessionManager sm)
	{
		sessionManager = sm;
	}

	public static boolean isAvailable()
	{
		return sessionManager != null;
	}

	/** Start the RuneLite sign-in flow. */
	public static void startLogin()
	{
		// Read once into a local so the null check and the call see the same manager.
		SessionManager sm = sessionManager;
		if (sm == null)
		{
			return;
		}
		try
		{
			sm.login();
		}
		catch (Throwable ex)
		{
			// Failures are recorded, never thrown to the caller.
			BridgeFaults.note("RuneLiteAccountBridge.startLogin", ex);
		}
	}

	/** Sign out of the current RuneLite session. */
	public static void logout()
	{
		SessionManager sm = sessionManager;
		if (sm == null)
		{
			return;
		}
		try
		{
			sm.logout();
		}
		catch (Throwable ex)
		{
			BridgeFaults.note("RuneLiteAccountBridge.logout", ex);
		}
	}

	/** {@code {available:true,loggedIn:true,username:"..."}}, {@code {available:true,loggedIn:false}} or {@code {available:false}}. */
	public static String getSessionJson()
	{
		SessionManager sm = sessionManager;
		if (sm == null)
		{
			return "{\"available\":false}";
		}
		try
		{
			AccountSession s = sm.getAccountSession();
			if (s == null)
			{
				return "{\"available\":true,\"loggedIn\":false}";
			}
			return "{\"available\":true,\"loggedIn\":true,\"username\":"
				+ BridgeJson.quoted(s.getUsername()) + "}";
		}
		catch (Throwable ex)
		{
			// A failure reports the same JSON as before init.
			BridgeFaults.note("RuneLiteAccountBridge.getSessionJson", ex);
			return "{\"available\":false}";
		}
	}

}
