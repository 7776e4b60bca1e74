package net.runelite.client.plugins.slopscape;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.util.Random;

/* The screen weather: rain and snow particles, cloud and storm tints, and
 * lightning flashes. Uses a fixed particle cap and precomputed colours so
 * rendering needs no per-particle composites. */
final class WeatherFx
{
	/* Hard particle cap; particles are drawn in 4 alpha buckets. */
	static final int MAX_PARTICLES = 1600;
	/**
	 * Particle i always uses bucket i % 4, so render sets the colour only 4 times a frame.
	 */
	private static final int BUCKETS = 4;

	/* Fixed strokes, allocated once. */
	private static final Stroke BOLT = new BasicStroke(2f);
	private static final Stroke THIN = new BasicStroke(1f);

	enum Fall
	{
		NONE, RAIN, SNOW
	}

	private final Random random;
	/* Phones spawn a quarter fewer particles. */
	private final double phoneFactor;

	/**
	 * Parallel particle arrays: position, fall speed, size (streak length or flake size) and sway
	 * phase, which only snow uses. Only the first count entries are live.
	 */
	private final float[] px = new float[MAX_PARTICLES];
	private final float[] py = new float[MAX_PARTICLES];
	private final float[] pv = new float[MAX_PARTICLES];
	private final float[] ps = new float[MAX_PARTICLES];
	private final float[] pp = new float[MAX_PARTICLES];
	private int count;
	private Fall shown = Fall.NONE;

	/* Live simulation state */
	private WeatherData.Kind kind = WeatherData.Kind.NONE;
	private double level, overcastA, stormA;
	private double flash;
	private double flashShade = 1.0;
	private double nextFlash = 6.0;
	private int flashCount;
	private boolean bolt;
	private int[] boltX = new int[0], boltY = new int[0];

	/* One colour per alpha bucket: particle i is drawn with bucket i % 4.
	 * The overlays are full 256-step alpha ramps. */
	private final Color[] rain = new Color[BUCKETS];
	private final Color[] snow = new Color[BUCKETS];
	private final Color[] overcast = new Color[256];
	private final Color[] storm = new Color[256];
	private final Color[] flashes = new Color[256];

	WeatherFx(long seed, boolean phone)
	{
		this.random = new Random(seed);
		// Worked number: on a phone a full rain at 800x600 gives 144 particles instead of 192.
		this.phoneFactor = phone ? 0.75 : 1.0;
		int[] rainA = {70, 95, 120, 145};
		int[] snowA = {150, 185, 215, 240};
		for (int i = 0; i < BUCKETS; i++)
		{
			rain[i] = SlopStyle.alpha(SlopStyle.WEATHER_RAIN, rainA[i]);
			snow[i] = SlopStyle.alpha(SlopStyle.WEATHER_SNOW, snowA[i]);
		}
		for (int a = 0; a < 256; a++)
		{
			overcast[a] = SlopStyle.alpha(SlopStyle.WEATHER_OVERCAST, a);
			storm[a] = SlopStyle.alpha(SlopStyle.WEATHER_STORM, a);
			flashes[a] = SlopStyle.alpha(SlopStyle.WEATHER_FLASH, a);
		}
	}

	static Fall fallOf(WeatherData.Kind k)
	{
		return k.rains() ? Fall.RAIN : k.snows() ? Fall.SNOW : Fall.NONE;
	}

	/* Particles per 10000 square pixels at full level, before the density
	 * setting. */
	static double rate(WeatherData.Kind k)
	{
		switch (k)
		{
			case RAIN:
				return 4.0;
			case STORM:
				return 6.5;
			case SNOW:
				return 3.0;
			case BLIZZARD:
				return 6.0;
			default:
				return 0;
		}
	}

	/* Cloud tint alpha for each kind. */
	static int overcastAlpha(WeatherData.Kind k)
	{
		switch (k)
		{
			case RAIN:
				return 52;
			case STORM:
				return 40;
			case SNOW:
				return 30;
			case BLIZZARD:
				return 72;
			case OVERCAST:
				return 38;
			default:
				return 0;
		}
	}

	static int stormAlpha(WeatherData.Kind k)
	{
		return k == WeatherData.Kind.STORM ? 70 : k == WeatherData.Kind.BLIZZARD ? 24 : 0;
	}

	/* One frame of simulation: ramps the level and tints toward the kind's
	 * targets, scales the particle population to the level, moves the
	 * particles, and rolls lightning during a storm. When sheltered the
	 * particles fade out faster, the tints weaken and flashes are dimmed
	 * with no bolt. dt is clamped to 0.1s. */
	void update(WeatherData.Kind target, boolean sheltered, double dt,
		int w, int h, double density, boolean lightning)
	{
		// A negative dt counts as 0; long stalls advance at most 0.1 s, so particles cannot jump
		// across the screen.
		dt = Math.max(0, Math.min(0.1, dt));
		kind = target == null ? WeatherData.Kind.NONE : target;
		Fall want = fallOf(kind);
		double wantLevel = want != Fall.NONE && !sheltered ? 1.0 : 0.0;
		/* On a change of fall type the old particles fade out first; once
		 * the level is 0 the new type takes over. */
		if (want != shown && level > 0)
		{
			wantLevel = 0.0;
		}
		else if (want != shown)
		{
			shown = want;
			count = 0;
		}
		// At 0.25/s a fall takes 4 s to fully appear. Under shelter it drops at 1.5/s, clearing in
		// about 0.67 s.
		double rateUp = 0.25, rateDown = sheltered ? 1.5 : 0.25;
		level = wantLevel > level
			? Math.min(wantLevel, level + rateUp * dt)
			: Math.max(wantLevel, level - rateDown * dt);

		double shade = sheltered ? 0.35 : 1.0;
		// Tints move 12 alpha per second. Storm 0 to 70 takes about 5.8 s; under shelter the storm
		// target is 24.5.
		overcastA = toward(overcastA, overcastAlpha(kind) * shade, 12.0 * dt);
		stormA = toward(stormA, stormAlpha(kind) * shade, 12.0 * dt);

		// Example: RAIN at level 1, density 1, desktop, 800x600 gives 4 * 480000 / 10000 = 192.
		// STORM at 1920x1080 gives 1347. The cap is 1600.
		int wanted = (int) Math.min(MAX_PARTICLES,
			level * rate(shownKind()) * density * phoneFactor * w * h / 10000.0);
		while (count < wanted)
		{
			// New particles start anywhere on screen, so a fall fills the view as it ramps up
			// rather than entering from the top.
			spawn(count++, w, h, true);
		}
		move(dt, w, h, wanted);

		flash = Math.max(0, flash - dt);
		flashShade = sheltered ? 0.40 : 1.0;
		// Under shelter the storm still flashes although level has faded, but dimmed and never
		// with a bolt.
		if (kind == WeatherData.Kind.STORM && lightning && (level > 0.5 || sheltered))
		{
			nextFlash -= dt;
			if (nextFlash <= 0)
			{
				// 0.32 s is the flash length; render divides by the same value and shows the bolt
				// only while flash > 0.18, the first 0.14 s.
				flash = 0.32;
				flashCount++;
				bolt = !sheltered && random.nextInt(100) < 60;
				if (bolt)
				{
					makeBolt(w, h);
				}
				/* Sometimes a quick second strike, otherwise a long gap. */
				nextFlash = random.nextInt(100) < 35
					? 0.45 : 7.0 + random.nextDouble() * 15.0;
			}
		}
	}

	/* The kind of the particles currently falling: the current kind, or
	 * while an old fall type fades out, the plain kind of that type. */
	private WeatherData.Kind shownKind()
	{
		if (fallOf(kind) == shown)
		{
			return kind;
		}
		return shown == Fall.RAIN ? WeatherData.Kind.RAIN
			: shown == Fall.SNOW ? WeatherData.Kind.SNOW : WeatherData.Kind.NONE;
	}

	private static double toward(double v, double target, double step)
	{
		return v < target ? Math.min(target, v + step) : Math.max(target, v - step);
	}

	/* Horizontal movement for the falling kind: for rain the lean per unit
	 * fall, for snow a sideways drift in pixels per second. */
	private double wind()
	{
		switch (shownKind())
		{
			case RAIN:
				return 0.10;
			case STORM:
				return 0.30;
			case SNOW:
				return 15.0;
			case BLIZZARD:
				return 220.0;
			default:
				return 0;
		}
	}

	private void spawn(int i, int w, int h, boolean anywhere)
	{
		WeatherData.Kind k = shownKind();
		boolean heavy = k.stormy();
		if (shown == Fall.RAIN)
		{
			float slope = (float) wind();
			pv[i] = (float) ((heavy ? 1200 : 950) + random.nextDouble() * 400);
			ps[i] = (float) ((heavy ? 16 : 12) + random.nextDouble() * 10);
			/* Start far enough left that the lean still carries streaks
			 * across the whole width. */
			px[i] = (float) (random.nextDouble() * (w + slope * h) - slope * h);
			py[i] = anywhere ? (float) (random.nextDouble() * h)
				: (float) (-ps[i] - random.nextDouble() * 60);
		}
		else
		{
			/* Flakes of varying size and speed with a random sway phase. */
			double drift = wind();
			pv[i] = (float) ((heavy ? 120 : 45) + random.nextDouble() * (heavy ? 100 : 50));
			ps[i] = (float) (2.0 + random.nextDouble() * 3.2);
			// Sideways distance covered while falling the full height. Example: blizzard drift
			// 220, h 600, speed 170 gives about 776 px, so flakes can start that far left.
			double reach = drift * h / Math.max(1, pv[i]);
			px[i] = (float) (random.nextDouble() * (w + reach) - reach);
			py[i] = anywhere ? (float) (random.nextDouble() * h)
				: (float) (-ps[i] - random.nextDouble() * 30);
			pp[i] = (float) (random.nextDouble() * Math.PI * 2);
		}
	}

	private void move(double dt, int w, int h, int target)
	{
		double slope = wind();
		boolean snowing = shown == Fall.SNOW;
		double sway = shownKind() == WeatherData.Kind.BLIZZARD ? 30 : 18;
		/* Drop part of any excess at once, before the loop. */
		if (count > target)
		{
			// Excess shrinks by a fraction each frame, at least 1. Example: 1000 live, target 400,
			// dt 0.05 drops 120.
			count = Math.max(target, count - Math.max(1, (int) ((count - target) * dt * 4)));
		}
		for (int i = 0; i < count; i++)
		{
			py[i] += pv[i] * dt;
			if (snowing)
			{
				pp[i] += dt * 1.3;
				px[i] += (slope + Math.sin(pp[i]) * sway) * dt;
			}
			else
			{
				px[i] += pv[i] * slope * dt;
			}
			// Particles are recycled once fully below the bottom or more than 40 px past the right
			// edge.
			if (py[i] - ps[i] > h || px[i] - ps[i] > w + 40)
			{
				// Above the target an off-screen particle is retired; otherwise it respawns above
				// the top edge.
				if (count > target)
				{
					count--;
					/* Retire by swap-remove: move the last particle into the
					 * hole and visit it next. */
					px[i] = px[count]; py[i] = py[count];
					pv[i] = pv[count]; ps[i] = ps[count]; pp[i] = pp[count];
					i--;
				}
				else
				{
					spawn(i, w, h, false);
				}
			}
		}
	}

	private void makeBolt(int w, int h)
	{
		// The bolt has 6 to 9 points, so n - 1 is at least 5. It runs from the top down to 40-75%
		// of the height, starting 15-85% across and jittering up to 20 px per point.
		int n = 6 + random.nextInt(4);
		boltX = new int[n];
		boltY = new int[n];
		int x = (int) (w * (0.15 + random.nextDouble() * 0.7)), bottom = (int) (h * (0.4 + random.nextDouble() * 0.35));
		for (int i = 0; i < n; i++)
		{
			boltX[i] = x;
			boltY[i] = bottom * i / (n - 1);
			x += random.nextInt(41) - 20;
		}
	}

	/* Draws into the rect (x0, y0, w, h), clipped to it; the graphics'
	 * clip, stroke and colour are restored afterwards. */
	void render(Graphics2D g, int x0, int y0, int w, int h)
	{
		// An empty rect draws nothing and leaves the graphics untouched.
		if (w <= 0 || h <= 0)
		{
			return;
		}
		Shape clip = g.getClip();
		Stroke stroke = g.getStroke();
		Color colour = g.getColor();
		g.clipRect(x0, y0, w, h);

		// The 255 cap keeps the index within the 256-entry ramp.
		int oa = (int) Math.round(overcastA);
		if (oa > 0)
		{
			g.setColor(overcast[Math.min(255, oa)]);
			g.fillRect(x0, y0, w, h);
		}
		int sa = (int) Math.round(stormA);
		if (sa > 0)
		{
			g.setColor(storm[Math.min(255, sa)]);
			g.fillRect(x0, y0, w, h);
		}

		if (count > 0)
		{
			g.setStroke(THIN);
			/* Same wind() as the simulation, so streaks lean along their
			 * movement. */
			double slope = wind();
			for (int b = 0; b < BUCKETS; b++)
			{
				g.setColor(shown == Fall.SNOW ? snow[b] : rain[b]);
				for (int i = b; i < count; i += BUCKETS)
				{
					int x = x0 + (int) px[i], y = y0 + (int) py[i];
					if (shown == Fall.SNOW)
					{
						/* Small flakes are drawn as squares, larger ones as
						 * discs. */
						int s = (int) ps[i];
						if (s < 3)
						{
							g.fillRect(x, y, s, s);
						}
						else
						{
							g.fillOval(x, y, s, s);
						}
					}
					else
					{
						int len = (int) ps[i];
						// Each streak runs from its head up and back along the lean by len *
						// slope.
						g.drawLine(x, y, x - (int) (len * slope), y - len);
					}
				}
			}
		}

		if (flash > 0)
		{
			/* The flash fades out quickly. */
			double f = Math.pow(flash / 0.32, 1.5);
			int a = (int) Math.min(255, 110 * f * flashShade);
			if (a > 0)
			{
				g.setColor(flashes[a]);
				g.fillRect(x0, y0, w, h);
			}
			/* The bolt shows only during the start of the flash. */
			if (bolt && flash > 0.18 && boltX.length > 1)
			{
				g.setStroke(BOLT);
				g.setColor(flashes[230]);
				int[] xs = new int[boltX.length], ys = new int[boltY.length];
				for (int i = 0; i < xs.length; i++)
				{
					xs[i] = x0 + boltX[i];
					ys[i] = y0 + boltY[i];
				}
				g.drawPolyline(xs, ys, xs.length);
			}
		}

		// Restored in the opposite order to the saves; the clip goes last, after clipRect narrowed
		// it.
		g.setStroke(stroke);
		g.setColor(colour);
		g.setClip(clip);
	}

	/* Read-only views of the simulation state. */
	int count()
	{
		return count;
	}

	double level()
	{
		return level;
	}

	Fall shown()
	{
		return shown;
	}

	int overcastAlpha()
	{
		return (int) Math.round(overcastA);
	}

	int stormAlpha()
	{
		return (int) Math.round(stormA);
	}

	boolean flashing()
	{
		return flash > 0;
	}

	int flashCount()
	{
		return flashCount;
	}
}
