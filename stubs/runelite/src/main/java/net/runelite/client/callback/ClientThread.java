// Stand-in for the host client's ClientThread: runs tasks on the game loop thread.
package net.runelite.client.callback;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import javax.inject.Inject;
import javax.inject.Singleton;
import net.runelite.api.Client;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ClientThread
{
	private static final Logger log = LoggerFactory.getLogger(ClientThread.class);

	private final ConcurrentLinkedQueue<BooleanSupplier> invokes = new ConcurrentLinkedQueue<>();

	@Inject
	private Client client;

	/** Runs the task now when called on the client thread, else on the next loop pass. */
	public void invoke(Runnable r)
	{
		invoke(() ->
		{
			r.run();
			return true;
		});
	}

	/** The task is run again each loop pass until it returns true. */
	public void invoke(BooleanSupplier r)
	{
		if (client.isClientThread())
		{
			if (!r.getAsBoolean())
			{
				invokes.add(r);
			}
			return;
		}
		invokeLater(r);
	}

	public void invokeLater(Runnable r)
	{
		invokeLater(() ->
		{
			r.run();
			return true;
		});
	}

	public void invokeLater(BooleanSupplier r)
	{
		invokes.add(r);
	}

	/** Called by the game loop once a pass. */
	public void invoke()
	{
		Iterator<BooleanSupplier> it = invokes.iterator();
		int n = invokes.size();
		while (n-- > 0 && it.hasNext())
		{
			BooleanSupplier r = it.next();
			boolean done;
			try
			{
				done = r.getAsBoolean();
			}
			catch (RuntimeException e)
			{
				log.warn("Exception in invoke", e);
				done = true;
			}
			if (done)
			{
				it.remove();
			}
		}
	}
}
