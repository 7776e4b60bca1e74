package net.runelite.client.headless.audio;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared state of phone audio: backend selection, muting while the app is
 * in the background, and playback counters.
 */
public final class PhoneAudio
{
	private static final Logger log = LoggerFactory.getLogger(PhoneAudio.class);

	/** Unset = aaudio on Android, none elsewhere. Empty or off = none. */
	static final String PROP = "slopscape.audio";

	/** When the shell last polled (System.nanoTime), 0 if not yet. */
	private static volatile long lastShellPoll;

	private static volatile boolean loggedMute;

	/** Produced-side counters. */
	static final AtomicInteger LINES = new AtomicInteger();
	static final AtomicLong BYTES = new AtomicLong();
	private static volatile int peak; // absolute peak since last reset
	private static volatile boolean firstSoundLogged;

	private PhoneAudio()
	{
	}

	/** The backend the property selects, or null when phone audio is off. */
	static String backend()
	{
		// The value is trimmed, and "off" matches in any case.
		String p = System.getProperty(PROP);
		if (p != null)
		{
			p = p.trim();
			return p.isEmpty() || p.equalsIgnoreCase("off") ? null : p;
		}
		// Android defaults on, elsewhere off.
		return isAndroid() ? "aaudio" : null;
	}

	/** True when Android's dynamic linker is present. */
	static boolean isAndroid()
	{
		return new java.io.File("/system/bin/linker64").exists()
			|| new java.io.File("/system/bin/linker").exists();
	}

	/** Called each time the shell polls. */
	public static void shellPolled()
	{
		lastShellPoll = System.nanoTime();
	}

	/**
	 * Sound is off while the shell has not polled for 1.5 seconds: the app
	 * is taken to be in the background.
	 */
	static boolean muted()
	{
		long t = lastShellPoll;
		// A zero stamp means the shell never polled, so sound stays on until the first poll.
		// Comparing the difference keeps this correct if nanoTime wraps.
		boolean m = t != 0 && System.nanoTime() - t > 1_500_000_000L;
		// Only changes of state are logged.
		if (m != loggedMute)
		{
			loggedMute = m;
			log.info("[slopscape-audio] {}", m ? "app in the background: sound paused" : "app on screen: sound on");
		}
		return m;
	}

	static void forgetShell()
	{
		// Back to never polled, so muted() returns false until the next poll.
		lastShellPoll = 0;
	}

	static void played(int lineId, byte[] buf, int bytes, String sink)
	{
		int p = 0;
		// A trailing odd byte is skipped.
		for (int i = 0; i + 1 < bytes; i += 2)
		{
			int s = (short) ((buf[i] & 0xff) | (buf[i + 1] << 8));
			// In int, -(-32768) is 32768, so the peak ranges from 0 to 32768.
			if (s < 0) s = -s;
			if (s > p) p = s;
		}

		BYTES.addAndGet(bytes);
		if (p > peak)
		{
			peak = p;
		}
		// Only the first non-silent buffer is logged.
		if (p > 0 && !firstSoundLogged)
		{
			firstSoundLogged = true;
			log.info("[slopscape-audio] first sound written (line {}, sink {}, peak {})", lineId, sink, p);
		}
	}

	/** "lines=N bytes=N peak=N"; the peak is reset when asked to. */
	public static String stats(boolean reset)
	{
		String s = "lines=" + LINES.get() + " bytes=" + BYTES.get() + " peak=" + peak;
		if (reset)
		{
			peak = 0;
		}
		return s;
	}
}
