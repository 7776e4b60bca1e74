package net.runelite.client.plugins.slopscape;

import java.util.ArrayDeque;
import java.util.Random;

/**
 * The weather mix behind {@link WeatherPlugin}: a repeating rain bed, a wind bed plus gusts for blizzards, and
 * thunder that follows a lightning flash by a fraction of a second to a few seconds. Sheltered tiles lower the gain.
 * Clock-free: every time is passed in.
 */
final class WeatherSound
{
	interface Sink
	{
		void play(int soundId, double gain);
	}

	// --- Clips ---
	// Two rain clips, alternated; the second plays at half gain.
	static final int[] RAIN = {8787, 8738};
	static final double[] RAIN_TRIM = {1.0, 0.5};
	static final int WIND_BED = 4038; // replayed on a timer
	static final int[] WIND_GUST = {1862, 1861};
	static final double[] WIND_GUST_TRIM = {1.0, 0.5};
	static final int[] THUNDER = {4364, 4343, 4353, 4375, 4379, 4391, 4416};
	static final int THUNDER_BIG = 3762;

	// --- Relative gains ---
	static final double GAIN_RAIN = 0.6;
	static final double GAIN_STORM_RAIN = 1.0;
	static final double GAIN_WIND = 1.0;
	static final double GAIN_THUNDER = 0.7;
	static final double GAIN_THUNDER_BIG = 0.55; // the rare big roll plays a little quieter
	static final double SHELTER_BED = 0.35; // rain and wind under a roof
	static final double SHELTER_THUNDER = 0.7; // thunder is muffled less than the beds

	// --- Timing, ms ---
	static final long RAIN_PERIOD_MS = 6000L;
	static final long WIND_PERIOD_MS = 4000L;
	static final long RAMP_MS = 4000L; // a fresh effect swells instead of slamming in at full gain
	private static final long CATCH_UP_MS = 1500L; // a bed this much overdue restarts instead of multi-firing

	private final Random random;
	private boolean active;
	private long startedAt;
	private long rainNext = -1;
	private long windNext = -1;
	private long gustNext = -1;
	private long thunderFallback = -1;
	private final ArrayDeque<Long> thunderDue = new ArrayDeque<>();
	private int lastRain = -1;
	private int lastGust = -1;
	private WeatherData.Kind kind = WeatherData.Kind.NONE;

	WeatherSound(long seed)
	{
		random = new Random(seed);
	}

	/** Rain, storm and blizzard play ambience; other kinds stay silent. */
	static boolean sounds(WeatherData.Kind k)
	{
		return k == WeatherData.Kind.RAIN || k == WeatherData.Kind.STORM || k == WeatherData.Kind.BLIZZARD;
	}

	/** Final playSoundEffect volume: the area volume times the user's percent times the gain, clamped to 0-127. */
	static int volume(int areaVolume, int percent, double gain)
	{
		if (areaVolume <= 0 || percent <= 0 || gain <= 0)
		{
			return 0;
		}
		// Inputs are capped first: area at 127, percent at 100, gain at 1.0. Example: area 100,
		// percent 50, gain 0.6 gives 100 * 0.5 * 0.6 = 30.
		int v = (int) Math.round(Math.min(127, areaVolume)
			* Math.min(100, percent) / 100.0
			* Math.min(1.0, gain));
		return Math.max(0, Math.min(127, v));
	}

	/** What the mix is doing right now, for the plugin to log transitions. */
	String mode()
	{
		return active ? kind.name().toLowerCase() : "off";
	}

	/** Silences and clears the schedule (disable, shutdown, weather gone). */
	void stop()
	{
		active = false;
		kind = WeatherData.Kind.NONE;
		thunderFallback = -1;
		gustNext = -1;
		windNext = -1;
		rainNext = -1;
		thunderDue.clear();
	}

	/** A flash just fired during a storm: usually queue thunder, and push back the fallback roll. */
	void lightning(long nowMs)
	{
		if (active && kind == WeatherData.Kind.STORM)
		{
			// Three flashes in four are followed by thunder 0.4-2.4 s later.
			if (random.nextInt(4) != 0)
			{
				thunderDue.add(nowMs + 400 + random.nextInt(2000));
			}
			// Each storm flash pushes the standalone roll 30-55 s out, so it only fires after a
			// long run without flashes.
			thunderFallback = nowMs + 30000 + random.nextInt(25000);
		}
	}

	/** Advances the scheduler to {@code nowMs}: (re)starts the rain and wind beds, fires due thunder. */
	void update(WeatherData.Kind weather, boolean sheltered, long nowMs, Sink sink)
	{
		// A null kind is treated as NONE and stops the mix.
		WeatherData.Kind k = weather == null ? WeatherData.Kind.NONE : weather;
		if (!sounds(k))
		{
			if (active)
			{
				stop();
			}
			return;
		}
		// startedAt is set only on activation. Switching between sounding kinds therefore does not
		// restart the ramp.
		if (!active)
		{
			active = true;
			startedAt = nowMs;
		}
		if (k != kind)
		{
			// Reset the schedules of the beds the new weather doesn't use.
			if (!k.rains())
			{
				rainNext = -1;
			}
			if (k != WeatherData.Kind.BLIZZARD)
			{
				gustNext = -1;
				windNext = -1;
			}
			// Leaving a storm drops any pending thunder.
			if (k != WeatherData.Kind.STORM)
			{
				thunderFallback = -1;
				thunderDue.clear();
			}
			kind = k;
		}

		double bed = sheltered ? SHELTER_BED : 1.0;
		// The ramp starts at 0.35 and reaches 1.0 after RAMP_MS. Example: 2000 ms in gives 0.35 +
		// 0.65 * 0.5 = 0.675.
		double ramp = Math.min(1.0, 0.35 + 0.65 * Math.max(0, nowMs - startedAt) / (double) RAMP_MS);

		if (k.rains() && due(rainNext, nowMs))
		{
			int i = pick(RAIN.length, lastRain);
			lastRain = i;
			sink.play(RAIN[i], (k == WeatherData.Kind.STORM ? GAIN_STORM_RAIN : GAIN_RAIN)
				* RAIN_TRIM[i] * bed * ramp);
			rainNext = next(rainNext, nowMs, RAIN_PERIOD_MS, 300);
		}

		if (k == WeatherData.Kind.BLIZZARD)
		{
			if (due(windNext, nowMs))
			{
				sink.play(WIND_BED, GAIN_WIND * bed * ramp);
				windNext = next(windNext, nowMs, WIND_PERIOD_MS, 0);
			}
			if (gustNext < 0)
			{
				gustNext = nowMs + 2000 + random.nextInt(2000); // first gust lands quickly
			}
			else if (nowMs >= gustNext)
			{
				int i = pick(WIND_GUST.length, lastGust);
				lastGust = i;
				sink.play(WIND_GUST[i], GAIN_WIND * WIND_GUST_TRIM[i] * bed * ramp);
				gustNext = nowMs + 5000 + random.nextInt(6000);
			}
		}

		if (k == WeatherData.Kind.STORM)
		{
			if (thunderFallback < 0)
			{
				// The first standalone roll comes 12-25 s after storm sound starts, unless a flash
				// pushes it back.
				thunderFallback = nowMs + 12000 + random.nextInt(13000);
			}
			else if (nowMs >= thunderFallback)
			{
				// No flash pushed the fallback back in time: queue a standalone roll.
				thunderDue.add(nowMs);
				thunderFallback = nowMs + 30000 + random.nextInt(25000); // next fallback in 30-55 s
			}
			while (!thunderDue.isEmpty() && thunderDue.peek() <= nowMs)
			{
				thunderDue.poll();
				// One thunder roll in eight uses the big clip.
				boolean big = random.nextInt(8) == 0;
				double muffle = sheltered ? SHELTER_THUNDER : 1.0;
				if (big)
				{
					sink.play(THUNDER_BIG, GAIN_THUNDER_BIG * muffle * ramp);
				}
				else
				{
					sink.play(THUNDER[random.nextInt(THUNDER.length)], GAIN_THUNDER * muffle * ramp);
				}
			}
		}
	}

	private static boolean due(long next, long now)
	{
		// A negative time means not yet scheduled, so the bed plays at once.
		return next < 0 || now >= next;
	}

	/**
	 * The next loop firing: one period after the last when close to it (drift-free), otherwise one period from now
	 * (first play, or a gap that must not dump a backlog of overdue loops).
	 */
	private long next(long last, long now, long period, int jitter)
	{
		// Example with period 6000: last 10000 and now 10200 give 16000 ± jitter. With now 12000
		// (2000 ms late, more than CATCH_UP_MS) the result is 18000 ± jitter.
		long base = last >= 0 && now - last <= CATCH_UP_MS ? last : now;
		// A jitter of j adds a uniform offset in [-j, j]. For rain that means ±300 ms.
		return base + period + (jitter > 0 ? random.nextInt(2 * jitter + 1) - jitter : 0);
	}

	private int pick(int n, int last)
	{
		int i = random.nextInt(n);
		// Moving to the next index keeps the result below n. With two clips, each pick is always
		// the other clip.
		return n > 1 && i == last ? (i + 1) % n : i; // avoid the same clip twice in a row
	}
}
