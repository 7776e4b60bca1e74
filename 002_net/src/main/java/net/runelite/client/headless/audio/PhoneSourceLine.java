package net.runelite.client.headless.audio;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link SourceDataLine} implementation that the game's standard
 * {@link javax.sound.sampled.AudioSystem#getLine AudioSystem.getLine} hands back.
 * <p>
 * The game's sound engine writes PCM here and expects it to come out, throttled like a real line:
 * {@link #write} blocks while the buffer is full, and a background thread consumes it at the rate
 * the format names, either through an output device or, when there is none, on a clock.
 */
final class PhoneSourceLine implements SourceDataLine
{
	private static final Logger log = LoggerFactory.getLogger(PhoneSourceLine.class);

	/** Frames the feeder moves per iteration. */
	private static final int CHUNK_FRAMES = 256;

	/** No output device means playing to the clock; five seconds between attempts to find one again. */
	private static final long RETRY_NANOS = 5_000_000_000L;

	/** Lines numbered up to this are logged in detail; later ones stay quiet. */
	private static final int LOUD_OPENS = 12;

	private final PhoneMixer mixer;
	private final AudioFormat defaultFormat;
	private final int defaultBufferSize;
	private final List<LineListener> listeners = new CopyOnWriteArrayList<>();

	private final Object lock = new Object();

	/** Line number from {@code PhoneAudio.LINES}, used in the log and the feeder's thread name. */
	private int id;

	/** Set at {@link #open}; the defaults above apply to a line opened without one. */
	private AudioFormat format;
	private int frameSize;
	private byte[] ring;
	private int readPos;
	private int count;
	private long framesPlayed;

	private volatile boolean open;
	private volatile boolean running;
	private Thread feeder;

	/** When this line was opened, for the uptime in the log. */
	private long openedAt;

	PhoneSourceLine(PhoneMixer mixer, AudioFormat format, int bufferSize)
	{
		this.mixer = mixer;
		this.defaultFormat = format;
		this.defaultBufferSize = bufferSize;
	}

	@Override
	public void open() throws LineUnavailableException
	{
		open(defaultFormat, defaultBufferSize);
	}

	@Override
	public void open(AudioFormat format) throws LineUnavailableException
	{
		open(format, defaultBufferSize);
	}

	@Override
	public void open(AudioFormat fmt, int bufferSize) throws LineUnavailableException
	{
		// An unsupported format is rejected before the lock is taken, with
		// IllegalArgumentException rather than LineUnavailableException.
		if (!PhoneMixer.supported(fmt))
		{
			throw new IllegalArgumentException("unsupported format " + fmt);
		}
		synchronized (lock)
		{
			if (open)
			{
				// Already open: nothing to do.
				return;
			}
			this.format = fmt;
			// Each sample is taken as two bytes, so a stereo frame is 4 bytes.
			this.frameSize = fmt.getChannels() * 2;
			// With no buffer size given, the ring holds half a second of audio. For example, 44100
			// Hz stereo gives 44100 * 4 / 2 = 88200 bytes.
			int size = bufferSize > 0 ? bufferSize : (int) fmt.getSampleRate() * frameSize / 2;
			// Whole frames, and at least one whole chunk.
			size = Math.max(frameSize * CHUNK_FRAMES, size - size % frameSize);
			this.ring = new byte[size];
			this.readPos = 0;
			this.count = 0;
			this.framesPlayed = 0;
			// Each open takes a new number, so reopening after close gets a new id.
			this.id = PhoneAudio.LINES.incrementAndGet();
			this.openedAt = System.nanoTime();
			this.open = true;
			// A line opens stopped, and nothing is consumed until start.
			this.running = false;

			String b = PhoneAudio.backend();
			String backend = b != null ? b : "clock";
			// The backend is read once per open, and the feeder keeps it for its whole life.
			feeder = new Thread(() -> feed(backend), "slopscape-audio-" + id);
			feeder.setDaemon(true);
			feeder.setPriority(Thread.MAX_PRIORITY);
			feeder.start();
		}
		// The mixer and listeners are called outside the lock, so their callbacks never hold up
		// write or the feeder.
		mixer.opened(this);
		event(LineEvent.Type.OPEN);
	}

	@Override
	public void close()
	{
		Thread t;
		synchronized (lock)
		{
			if (!open)
			{
				return;
			}
			open = false;
			running = false;
			t = feeder;
			feeder = null;
			lock.notifyAll();
		}
		// The feeder cannot join itself. The one-second bound keeps close from hanging on a
		// stalled device write.
		if (t != null && t != Thread.currentThread())
		{
			try
			{
				t.join(1000);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
		mixer.closed(this);
		event(LineEvent.Type.CLOSE);
	}

	@Override
	public void start()
	{
		synchronized (lock)
		{
			if (!open || running)
			{
				return;
			}
			running = true;
			lock.notifyAll();
		}
		event(LineEvent.Type.START);
	}

	@Override
	public void stop()
	{
		synchronized (lock)
		{
			if (!running)
			{
				return;
			}
			running = false;
			lock.notifyAll();
		}
		event(LineEvent.Type.STOP);
	}

	@Override
	public int write(byte[] b, int off, int len)
	{
		// This check runs before the frame check because frameSize is 0 until the first open, and
		// len % 0 would throw.
		if (!open)
		{
			return 0;
		}
		if (len % frameSize != 0)
		{
			// The javax contract: a write is a whole number of frames.
			throw new IllegalArgumentException("write of " + len + " bytes is not a whole number of "
				+ frameSize + "-byte frames");
		}
		int written = 0;
		synchronized (lock)
		{
			while (written < len && open)
			{
				// A stopped line has no consumer, so waiting for room would block forever once the
				// buffer fills. Bytes written while stopped are kept up to the ring's size, then the
				// write returns short.
				int free = ring.length - count;
				if (free == 0)
				{
					if (!running)
					{
						break;
					}
					try
					{
						lock.wait(100);
					}
					catch (InterruptedException e)
					{
						Thread.currentThread().interrupt();
						break;
					}
					continue;
				}
				int n = Math.min(free, len - written);
				// The write position sits count bytes past readPos, modulo the ring. For example,
				// with a 1024-byte ring, readPos 1000 and n 100, the first 24 bytes go at 1000 and
				// the other 76 at 0.
				int w = (readPos + count) % ring.length;
				int first = Math.min(n, ring.length - w);
				System.arraycopy(b, off + written, ring, w, first);
				// When the data does not wrap, this copy has length zero.
				System.arraycopy(b, off + written + first, ring, 0, n - first);
				count += n;
				written += n;
				lock.notifyAll();
			}
		}
		return written;
	}

	@Override
	public int available()
	{
		synchronized (lock)
		{
			// A closed line reports no room.
			return open ? ring.length - count : 0;
		}
	}

	@Override
	public void drain()
	{
		synchronized (lock)
		{
			// A stopped line has no consumer, so drain returns at once instead of waiting forever.
			while (open && running && count > 0)
			{
				try
				{
					lock.wait(50);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	@Override
	public void flush()
	{
		synchronized (lock)
		{
			// Pending bytes are discarded, while framesPlayed keeps its value.
			count = 0;
			readPos = 0;
			lock.notifyAll();
		}
	}

	@Override
	public boolean isRunning()
	{
		return running;
	}

	@Override
	public boolean isActive()
	{
		return running;
	}

	@Override
	public AudioFormat getFormat()
	{
		return format != null ? format : defaultFormat;
	}

	@Override
	public int getBufferSize()
	{
		return ring != null ? ring.length : defaultBufferSize;
	}

	@Override
	public int getFramePosition()
	{
		// Positions past Integer.MAX_VALUE frames wrap when cast to int.
		return (int) getLongFramePosition();
	}

	@Override
	public long getLongFramePosition()
	{
		// Frames actually fed to the device or the clock, not wall-clock frames.
		synchronized (lock)
		{
			return framesPlayed;
		}
	}

	@Override
	public long getMicrosecondPosition()
	{
		AudioFormat f = getFormat();
		// For example, 44100 frames at 44100 Hz is 1,000,000 µs.
		return (long) (getLongFramePosition() * 1_000_000d / f.getSampleRate());
	}

	@Override
	public float getLevel()
	{
		return AudioSystem.NOT_SPECIFIED;
	}

	@Override
	public Line.Info getLineInfo()
	{
		return new DataLine.Info(SourceDataLine.class, getFormat(), getBufferSize());
	}

	@Override
	public boolean isOpen()
	{
		return open;
	}

	@Override
	public Control[] getControls()
	{
		return new Control[0];
	}

	@Override
	public boolean isControlSupported(Control.Type control)
	{
		return false;
	}

	@Override
	public Control getControl(Control.Type control)
	{
		throw new IllegalArgumentException("no controls on the phone line (the game mixes its own volume)");
	}

	@Override
	public void addLineListener(LineListener listener)
	{
		listeners.add(listener);
	}

	@Override
	public void removeLineListener(LineListener listener)
	{
		listeners.remove(listener);
	}

	private void event(LineEvent.Type type)
	{
		if (listeners.isEmpty())
		{
			return;
		}
		LineEvent e = new LineEvent(this, type, getLongFramePosition());
		for (LineListener l : listeners)
		{
			l.update(e);
		}
	}

	/**
	 * The output device for the backend ({@code wav:<dir>} or {@code aaudio}), or null to play to
	 * the clock - for any other backend, or when opening the device fails.
	 */
	private PhoneAudioSink device(String backend, int rate, int channels)
	{
		try
		{
			if (backend.startsWith("wav:"))
			{
				return new PhoneAudioSink.Wav(new File(backend.substring(4), "line-" + id + ".wav"), rate, channels);
			}
			if (!backend.equals("aaudio"))
			{
				return null;
			}
			return new AAudioSink(rate, channels);
		}
		catch (IOException | RuntimeException | LinkageError e)
		{
			if (id <= LOUD_OPENS)
			{
				log.warn("[slopscape-audio] line {}: no output device ({}), playing to the clock; retrying",
					id, e.toString());
			}
			return null;
		}
	}

	/**
	 * The feeder: moves buffered PCM to the output device when there is one, otherwise - or the
	 * moment it fails - to the {@link PhoneAudioSink.Clock}, and reports each chunk to
	 * {@code PhoneAudio.played}.
	 * <p>
	 * A missing device is retried every {@link #RETRY_NANOS}.
	 */
	private void feed(String backend)
	{
		// The format does not change while the line is open, because open returns early on an open
		// line.
		AudioFormat fmt = format;
		int rate = Math.round(fmt.getSampleRate());
		int channels = fmt.getChannels();
		PhoneAudioSink clock = new PhoneAudioSink.Clock(rate);
		PhoneAudioSink dev = device(backend, rate, channels);
		long lastTry = System.nanoTime();

		if (id <= LOUD_OPENS)
		{
			log.info("[slopscape-audio] line {} open: {} Hz, {} ch, buffer {} B -> {}",
				id, rate, channels, ring.length, dev != null ? dev.describe() : clock.describe());
		}

		boolean devPlaying = false;
		byte[] chunk = new byte[CHUNK_FRAMES * frameSize];
		try
		{
			while (true)
			{
				int bytes;
				synchronized (lock)
				{
					// The 50 ms wait also re-checks that this thread is still the line's feeder, so
					// close always ends it.
					while (feeder == Thread.currentThread() && (!running || count == 0))
					{
						// Stopped or starved: nothing to play. The device is paused, not closed.
						if (!running && devPlaying && dev != null)
						{
							dev.pause();
							devPlaying = false;
						}
						lock.wait(50);
					}
					if (feeder != Thread.currentThread())
					{
						return;
					}
					// Every write is whole frames and a chunk is whole frames, so bytes is always
					// whole frames too.
					bytes = Math.min(count, chunk.length);
					int first = Math.min(bytes, ring.length - readPos);
					System.arraycopy(ring, readPos, chunk, 0, first);
					System.arraycopy(ring, 0, chunk, first, bytes - first);
					readPos = (readPos + bytes) % ring.length;
					count -= bytes;
					lock.notifyAll();
				}

				int frames = bytes / frameSize;

				// Without a device the clock keeps time; look for the device again now and then.
				if (dev == null && System.nanoTime() - lastTry > RETRY_NANOS)
				{
					lastTry = System.nanoTime();
					dev = device(backend, rate, channels);
					if (dev != null)
					{
						log.info("[slopscape-audio] line {}: output device back: {}", id, dev.describe());
					}
				}

				boolean ok = false;
				if (dev != null && !PhoneAudio.muted())
				{
					if (!devPlaying)
					{
						dev.start();
						devPlaying = true;
					}
					ok = dev.write(chunk, frames);
					if (!ok)
					{
						log.warn("[slopscape-audio] line {}: output device failed, reopening it", id);
						dev.close();
						dev = null;
						devPlaying = false;
						// Moving lastTry back one retry period makes the device be reopened on the
						// next chunk instead of five seconds later.
						lastTry = System.nanoTime() - RETRY_NANOS;
					}
				}
				else if (devPlaying)
				{
					// Muted: pause the device.
					dev.pause();
					devPlaying = false;
				}
				// With no device, muted, or after a failed write, the clock still takes the chunk,
				// so writers stay throttled to real time.
				if (!ok)
				{
					clock.write(chunk, frames);
				}
				PhoneAudio.played(id, chunk, bytes, ok ? backend : "clock");
				// Frames count only after they have been written, so the position trails the data
				// still in the ring.
				synchronized (lock)
				{
					if (feeder == Thread.currentThread())
					{
						framesPlayed += frames;
					}
				}
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		finally
		{
			// The xrun count is read before close.
			String extra = dev instanceof AAudioSink ? ", xruns " + ((AAudioSink) dev).xruns() : "";
			if (dev != null)
			{
				dev.close();
			}
			if (id <= LOUD_OPENS)
			{
				log.info("[slopscape-audio] line {} closed after {} s, {} frames played{}",
					id, String.format("%.1f", (System.nanoTime() - openedAt) / 1e9), framesPlayed, extra);
			}
		}
	}
}
