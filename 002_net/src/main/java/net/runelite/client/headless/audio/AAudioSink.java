/*
 * Plays 16-bit PCM through Android's AAudio library, which is loaded once per process via JNA and
 * shared by every sink. The constructor opens an output stream, first at the caller's rate and
 * then at the device's own rate, and builds a Resampler only when the two rates end up different.
 * Each write converts the frames into one reusable native buffer and hands it to AAudio in a loop
 * until all frames are taken. start, pause and close drive the stream's state, and after close
 * every later call does nothing or returns false.
 */
package net.runelite.client.headless.audio;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The output stage over libaaudio.so, reached through JNA.
 *
 * The stream is opened at the PCM's own rate, or failing that at the
 * device's native rate, with linear resampling in between when the two
 * differ.
 */
final class AAudioSink implements PhoneAudioSink {
	private static final Logger log = LoggerFactory.getLogger(AAudioSink.class);

	/**
	 * Raw AAudio enum values handed to the builder setters in open; UNSPECIFIED as a rate lets
	 * AAudio pick the device's native one.
	 */
	private static final int DIRECTION_OUTPUT = 0;
	private static final int FORMAT_PCM_I16 = 1;
	private static final int SHARING_MODE_SHARED = 1;
	private static final int PERFORMANCE_MODE_NONE = 10;
	private static final int USAGE_GAME = 14;
	private static final int CONTENT_TYPE_MUSIC = 2;
	private static final int UNSPECIFIED = 0;

	/** How long one write call can block before we count a timeout. */
	private static final long WRITE_TIMEOUT_NANOS = 250_000_000L;

	/**
	 * Loaded library, shared by all sinks; it stays null once loading has failed, and the cause is
	 * kept in libError.
	 */
	private static Lib lib;

	/**
	 * Loads at most once: after a failure libError is set, so later calls skip loading and throw
	 * straight away, and a missing library costs one log line rather than one per sink.
	 */
	static synchronized Lib lib() throws IOException
	{
		if (lib == null && libError == null)
		{
			try
			{
				lib = Native.load("aaudio", Lib.class);
			}
			catch (Throwable t)
			{
				// Go by absolute path if JNA's search misses.
				try
				{
					lib = Native.load("/system/lib64/libaaudio.so", Lib.class);
				}
				catch (Throwable t2)
				{
					// Keeps the absolute-path failure attached to the first error so both show in
					// the exception text.
					t.addSuppressed(t2);
					libError = t;
					log.warn("[slopscape-audio] cannot load libaaudio through JNA: {}", t.toString());
				}
			}
		}
		if (lib == null)
		{
			throw new IOException("libaaudio unavailable: " + libError);
		}
		return lib;
	}

	private static Throwable libError;

	/**
	 * Linear-interpolation resampler that keeps its fractional position and the last input frame
	 * across calls, so consecutive buffers join up. Example from 22050 to 44100 Hz: step is 0.5,
	 * so each input frame yields outputs at frac 0 and 0.5, then frac reaches 1.0 and drops back
	 * to 0.
	 */
	static final class Resampler
	{
		private final int channels;
		private final double step; // source frames advanced per output frame
		private final short[] prev;
		private double frac;    // position between prev and the current frame
		short[] out = new short[0];

		Resampler(int channels, int fromRate, int toRate)
		{
			this.channels = channels;
			this.step = (double) fromRate / (double) toRate;
			this.prev = new short[channels];
		}

		/** Resample {@code frames} of little-endian 16-bit PCM into {@code out}; returns frames produced. */
		int run(byte[] buf, int frames)
		{
			// Upper bound on outputs for this call, with two frames of slack for the carried
			// fraction; out only grows, so a smaller later call reuses it.
			int max = (int) Math.ceil(frames / step) + 2;
			if (out.length < max * channels)
			{
				out = new short[max * channels];
			}
			int n = 0;
			for (int i = 0; i < frames; i++)
			{
				// interpolate between the previous frame and this one while the
				// source position is still behind us
				while (frac < 1.0 && n < max)
				{
					for (int c = 0; c < channels; c++)
					{
						int o = (i * channels + c) * 2;
						// Decodes one little-endian sample: the low byte is masked to unsigned and
						// the high byte keeps its sign.
						short cur = (short) ((buf[o] & 0xff) | (buf[o + 1] << 8));
						out[n * channels + c] = (short) (prev[c] + (cur - prev[c]) * frac);
					}
					n++;
					frac += step;
				}
				// Moves the reference point on by one source frame; the current frame then becomes
				// prev for the next outputs.
				frac -= 1.0;
				for (int c = 0; c < channels; c++)
				{
					int o = (i * channels + c) * 2;
					prev[c] = (short) ((buf[o] & 0xff) | (buf[o + 1] << 8));
				}
			}
			return n;
		}
	}

	private final int rate;     // PCM rate from the app
	private final int channels;
	private final int deviceRate;
	private final Resampler resampler;

	private Pointer stream;
	private Memory mem;
	private boolean started;
	/**
	 * Write calls in a row that moved zero frames; any progress resets it.
	 */
	private int timeouts;

	AAudioSink(int rate, int channels) throws IOException
	{
		this.rate = rate;
		this.channels = channels;
		Lib l = lib();

		// Ask for the PCM's own rate, else settle for the device's native rate.
		Pointer s = open(l, rate);
		// A null from open means AAudio refused this rate; retrying with UNSPECIFIED lets the
		// device choose.
		if (s == null)
		{
			s = open(l, UNSPECIFIED);
		}
		if (s == null)
		{
			throw new IOException("AAudio could not open an output stream");
		}
		this.stream = s;
		this.deviceRate = l.AAudioStream_getSampleRate(s);
		// No resampling when the device took the requested rate, or when it reports a non-positive
		// rate.
		this.resampler = deviceRate != rate && deviceRate > 0 ? new Resampler(channels, rate, deviceRate) : null;
	}

	/** Opens an output stream at the given rate; null when AAudio refuses (0 means device native). */
	private Pointer open(Lib l, int sampleRate)
	{
		PointerByReference ref = new PointerByReference();
		int r = l.AAudio_createStreamBuilder(ref);
		if (r != 0)
		{
			log.warn("[slopscape-audio] AAudio_createStreamBuilder: {}", text(l, r));
			return null;
		}
		Pointer b = ref.getValue();
		try
		{
			l.AAudioStreamBuilder_setDirection(b, DIRECTION_OUTPUT);
			l.AAudioStreamBuilder_setFormat(b, FORMAT_PCM_I16);
			l.AAudioStreamBuilder_setChannelCount(b, channels);
			l.AAudioStreamBuilder_setSampleRate(b, sampleRate);
			l.AAudioStreamBuilder_setSharingMode(b, SHARING_MODE_SHARED);
			l.AAudioStreamBuilder_setPerformanceMode(b, PERFORMANCE_MODE_NONE);
			// JNA binds native functions on first call, so a library without these symbols throws
			// UnsatisfiedLinkError here rather than at load time.
			try
			{
				l.AAudioStreamBuilder_setUsage(b, USAGE_GAME);
				l.AAudioStreamBuilder_setContentType(b, CONTENT_TYPE_MUSIC);
			}
			catch (UnsatisfiedLinkError ignored)
			{
				// the usage setters are optional; go on without them
			}

			PointerByReference out = new PointerByReference();
			r = l.AAudioStreamBuilder_openStream(b, out);
			if (r != 0)
			{
				log.warn("[slopscape-audio] AAudio openStream at {} Hz, {} ch: {}",
					sampleRate == UNSPECIFIED ? "device" : sampleRate, channels, text(l, r));
				return null;
			}
			return out.getValue();
		}
		finally
		{
			// The builder is deleted on every path, a successful open included; the opened stream
			// belongs to this sink and is released in close.
			l.AAudioStreamBuilder_delete(b);
		}
	}

	private static String text(Lib l, int result)
	{
		try
		{
			// Falls back to the bare number when the text lookup itself fails.
			return result + " " + l.AAudio_convertResultToText(result);
		}
		catch (Throwable t)
		{
			return String.valueOf(result);
		}
	}

	@Override
	public boolean write(byte[] buf, int frames)
	{
		if (stream == null)
		{
			return false;
		}
		// The first write after construction or after pause starts the stream.
		if (!started)
		{
			start();
		}

		// write may return a partial count; the remainder goes in the next call
		int outFrames;
		if (resampler == null)
		{
			// Two bytes per sample, so 512 stereo frames copy 2048 bytes.
			int bytes = frames * channels * 2;
			ensure(bytes);
			mem.write(0, buf, 0, bytes);
			outFrames = frames;
		}
		else
		{
			outFrames = resampler.run(buf, frames);
			ensure((long) outFrames * channels * 2);
			mem.write(0, resampler.out, 0, outFrames * channels);
		}

		// Loops until AAudio has taken every frame; each call may block up to WRITE_TIMEOUT_NANOS
		// and take fewer frames, and done moves the offset into mem forward.
		for (int done = 0; done < outFrames; )
		{
			Pointer at = mem.share((long) done * channels * 2);
			int n = lib.AAudioStream_write(stream, at, outFrames - done, WRITE_TIMEOUT_NANOS);
			if (n < 0)
			{
				log.warn("[slopscape-audio] AAudio write: {}", text(lib, n));
				return false;
			}
			// More than eight zero-frame returns in a row, counted across calls, give up: roughly
			// two seconds of blocking with no progress.
			if (n == 0 && ++timeouts > 8)
			{
				log.warn("[slopscape-audio] AAudio write timed out");
				return false;
			}
			if (n > 0)
			{
				timeouts = 0;
			}
			done += n;
		}
		return true;
	}

	private void ensure(long bytes)
	{
		if (mem == null || mem.size() < bytes)
		{
			// Grows to at least 8192 bytes; the old contents are not kept, since every write
			// refills the buffer from offset zero.
			mem = new Memory(Math.max(bytes, 8192));
		}
	}

	@Override
	public void start()
	{
		if (stream == null || started)
		{
			return;
		}
		int r = lib.AAudioStream_requestStart(stream);
		if (r != 0)
		{
			log.warn("[slopscape-audio] AAudio requestStart: {}", text(lib, r));
		}
		// Marked started even when the request fails, so write does not ask again on every call.
		started = true;
	}

	@Override
	public void pause()
	{
		if (stream != null && started)
		{
			lib.AAudioStream_requestPause(stream);
			// Clearing started makes the next write restart the stream.
			started = false;
		}
	}

	@Override
	public void close()
	{
		if (stream != null)
		{
			lib.AAudioStream_close(stream);
			// With stream null, write returns false, describe reports closed and xruns gives 0.
			stream = null;
		}
	}

	@Override
	public String describe()
	{
		if (stream == null)
		{
			return "AAudio (closed)";
		}
		// Burst and buffer sizes are queried from the stream on each call.
		return "AAudio " + deviceRate + " Hz" + (resampler != null ? " (resampled from " + rate + ")" : "")
			+ ", burst " + lib.AAudioStream_getFramesPerBurst(stream)
			+ ", buffer " + lib.AAudioStream_getBufferSizeInFrames(stream) + " frames";
	}

	/** AAudio's xrun counter: underruns since open. */
	int xruns()
	{
		return stream == null ? 0 : lib.AAudioStream_getXRunCount(stream);
	}

	/**
	 * JNA binding: each method maps by name to the libaaudio C function of the same name.
	 */
	interface Lib extends Library
	{
		int AAudio_createStreamBuilder(PointerByReference builder);

		void AAudioStreamBuilder_setDirection(Pointer builder, int direction);

		void AAudioStreamBuilder_setSampleRate(Pointer builder, int sampleRate);

		void AAudioStreamBuilder_setChannelCount(Pointer builder, int channelCount);

		void AAudioStreamBuilder_setFormat(Pointer builder, int format);

		void AAudioStreamBuilder_setSharingMode(Pointer builder, int sharingMode);

		void AAudioStreamBuilder_setPerformanceMode(Pointer builder, int performanceMode);

		void AAudioStreamBuilder_setUsage(Pointer builder, int usage);

		void AAudioStreamBuilder_setContentType(Pointer builder, int contentType);

		int AAudioStreamBuilder_openStream(Pointer builder, PointerByReference stream);

		int AAudioStreamBuilder_delete(Pointer builder);

		int AAudioStream_requestStart(Pointer stream);

		int AAudioStream_requestPause(Pointer stream);

		int AAudioStream_close(Pointer stream);

		int AAudioStream_write(Pointer stream, Pointer buffer, int numFrames, long timeoutNanos);

		int AAudioStream_getSampleRate(Pointer stream);

		int AAudioStream_getBufferSizeInFrames(Pointer stream);

		int AAudioStream_getFramesPerBurst(Pointer stream);

		int AAudioStream_getXRunCount(Pointer stream);

		String AAudio_convertResultToText(int result);
	}
}
