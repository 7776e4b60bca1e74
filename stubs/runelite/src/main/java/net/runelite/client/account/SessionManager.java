// Stand-in for the host client's SessionManager: signs in against the session service at runelite.session.url.
package net.runelite.client.account;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.inject.Singleton;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SessionManager
{
	private static final Logger log = LoggerFactory.getLogger(SessionManager.class);

	private volatile AccountSession accountSession;

	public AccountSession getAccountSession()
	{
		return accountSession;
	}

	/** Opens a session: GET {session.url}/session answers {"uuid":..., "username":...}. Runs in the background. */
	public void login()
	{
		Thread t = new Thread(() ->
		{
			String base = System.getProperty("runelite.session.url", "http://127.0.0.1:1");
			try
			{
				HttpURLConnection c = (HttpURLConnection) new URL(base + "/session").openConnection();
				c.setConnectTimeout(5000);
				c.setReadTimeout(5000);
				String body;
				try (InputStream in = c.getInputStream())
				{
					body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
				Matcher uuid = Pattern.compile("\"uuid\"\\s*:\\s*\"([^\"]+)\"").matcher(body);
				Matcher user = Pattern.compile("\"username\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
				// A response without a uuid still opens a session, with a random UUID. No
				// SessionOpen event is posted, unlike RuneLite's SessionManager, which posts one.
				accountSession = new AccountSession(uuid.find() ? UUID.fromString(uuid.group(1)) : UUID.randomUUID(),
					Instant.now(), user.find() ? user.group(1) : null);
				log.info("Logged in session {}", accountSession.getUsername());
			}
			catch (IOException | IllegalArgumentException e)
			{
				log.warn("Unable to open a session at {}: {}", base, e.toString());
			}
		}, "session-login");
		t.setDaemon(true);
		t.start();
	}

	public void logout()
	{
		accountSession = null;
	}
}
