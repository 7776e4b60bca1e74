package net.runelite.client.plugins.slopscape;

import static net.runelite.client.plugins.slopscape.SlopScapeHost.awaitCommand;
import static net.runelite.client.plugins.slopscape.SlopScapeHost.client;
import static net.runelite.client.plugins.slopscape.SlopScapeHost.onClientThread;
import static net.runelite.client.plugins.slopscape.SlopScapeHost.serverSays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import net.runelite.api.widgets.JavaScriptCallback;
import net.runelite.api.widgets.Widget;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each SlopScape plugin as the host starts it: what it asks the server for after login, the
 * server's own ~xx| line taken in (and kept out of the chat box), and what it changes.
 */
public class SlopScapePluginsTest
{
	@BeforeClass
	public static void host() throws Exception
	{
		SlopScapeHost.start();
	}

	/** The server's control line is taken in by its plugin: a plain line sent after it shows, it does not. */
	private static void assertTakenIn(String line) throws Exception
	{
		String marker = "after " + line;
		serverSays(line);
		serverSays(marker);
		SlopScapeHost.await(marker + " in chat", () ->
		{
			try
			{
				return SlopScapeHost.inChat(marker);
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		});
		assertFalse(line + " left in chat", SlopScapeHost.inChat(line));
	}

	@Test
	public void productionOpsAsksForTheNoteOpsAndTakesThem() throws Exception
	{
		awaitCommand("prodop all");
		assertTakenIn("~po|H");
	}

	@Test
	public void npcStatusSyncsAndTakesMarks() throws Exception
	{
		awaitCommand("npcmarks sync");
		assertTakenIn("~ns|N|1=P.V2");
	}

	@Test
	public void playerStatusSyncsAndTakesItsStacks() throws Exception
	{
		awaitCommand("pstatus sync");
		assertTakenIn("~ps|P.V2");
	}

	@Test
	public void weatherSyncsAndTakesTheWeather() throws Exception
	{
		awaitCommand("weather sync");
		assertTakenIn("~wx|W|RAIN|lumbridge|Lumbridge");
	}

	@Test
	public void firstJoinAsksForTheWelcomeAndTakesIt() throws Exception
	{
		awaitCommand("firstjoin");
		assertTakenIn("~fj|open|0|100|0|1,5,10|");
	}

	@Test
	public void bankSortButtonsSendTheSort() throws Exception
	{
		Widget label = null;
		long end = System.currentTimeMillis() + SlopScapeHost.WAIT_MS;
		while (label == null && System.currentTimeMillis() < end)
		{
			label = onClientThread(() ->
			{
				for (Widget w : client.getWidget(786433).getDynamicChildren())
				{
					if (w != null && "Sort all".equals(w.getText()))
					{
						return w;
					}
				}
				return null;
			});
			Thread.sleep(20);
		}
		assertNotNull("Sort all button on the bank", label);
		Object[] op = label.getOnOpListener();
		assertEquals(1, op.length);
		((JavaScriptCallback) op[0]).run(null);
		awaitCommand("banksort all");
	}
}
