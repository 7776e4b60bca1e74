package net.runelite.client.headless;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counts the faults the bridges and seams catch, per call site, so no catch is silent. Most sites
 * run every frame: a site's first fault is logged with its stack trace, and after that only every
 * {@link #LOG_EVERY}th one, with its count. Never throws.
 */
public final class BridgeFaults
{
	private static final Logger log = LoggerFactory.getLogger(BridgeFaults.class);

	static final int LOG_EVERY = 1000;

	private static final ConcurrentHashMap<String, AtomicInteger> COUNTS = new ConcurrentHashMap<>();

	private BridgeFaults()
	{
	}

	public static void note(String site, Throwable t)
	{
		try
		{
			int n = COUNTS.computeIfAbsent(String.valueOf(site), k -> new AtomicInteger()).incrementAndGet();
			if (n == 1)
			{
				log.warn("[bridgefault] {} failed", site, t);
			}
			else if (n % LOG_EVERY == 0)
			{
				log.warn("[bridgefault] {} failed {} times, last: {}", site, n, t);
			}
		}
		catch (Throwable ignore)
		{
			// recording a fault must never raise one
		}
	}
}
