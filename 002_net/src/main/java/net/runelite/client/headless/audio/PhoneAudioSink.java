package net.runelite.client.headless.audio;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.locks.LockSupport;

/**
 * Where a line's PCM goes. Each sink paces its writer to the playback rate
 * itself; that is what the write call is for.
 */
interface PhoneAudioSink
{
	/** Accept {@code frames} 16-bit frames; false when the sink has failed. */
	boolean write(byte[] buf, int frames);

	void start();

	void pause();

	void close();

	String describe();

	/**
	 * Runs at wall-clock rate and swallows the audio, giving the writer its
	 * pacing.
	 */
	class Clock implements PhoneAudioSink
	{
		/** How far past the virtual playhead a write may get. */
		private static final long LEAD_NANOS = 40_000_000L;

		private final int rate;
		private long end;

		Clock(int rate)
		{
			this.rate = rate;
		}

		@Override
		public boolean write(byte[] buf, int frames)
		{
			long now = System.nanoTime();
			// When writes fall behind, the playhead restarts at now instead of being owed the lost
			// time.
			if (end < now)
			{
				end = now; // the playhead slipped away; don't queue a backlog
			}
			// For example, 441 frames at 44100 Hz add 10,000,000 ns, or 10 ms.
			end += frames * 1_000_000_000L / rate;
			// A write may return up to 40 ms before the audio it added would finish.
			long wait = end - now - LEAD_NANOS;
			if (wait > 0)
			{
				LockSupport.parkNanos(wait);
			}
			return true;
		}

		@Override
		public void start() {}

		@Override
		public void pause()
		{
			// A zero end is always behind now, so the next write starts fresh.
			end = 0;
		}

		@Override
		public void close() {}

		@Override
		public String describe()
		{
			return "clock " + rate + " Hz";
		}
	}

	/**
	 * Writes the PCM to a WAV file, paced like {@link Clock}. The header is
	 * refreshed at most every half second and on close.
	 */
	class Wav extends Clock
	{
		private final File file;
		/**
		 * This shadows Clock's rate; both hold the same value.
		 */
		private final int rate;
		private final int channels;
		private RandomAccessFile out;
		private long data;
		private long lastHeader;

		Wav(File file, int rate, int channels) throws IOException
		{
			super(rate);
			this.file = file;
			this.rate = rate;
			this.channels = channels;
			File dir = file.getAbsoluteFile().getParentFile();
			if (dir != null)
			{
				dir.mkdirs();
			}
			out = new RandomAccessFile(file, "rw");
			try
			{
				// Any existing file is truncated.
				out.setLength(0);
				header();
			}
			catch (IOException e)
			{
				try
				{
					out.close();
				}
				catch (IOException suppressed)
				{
					e.addSuppressed(suppressed);
				}
				throw e;
			}
		}

		@Override
		public boolean write(byte[] buf, int frames)
		{
			try
			{
				// PCM follows the 44-byte header.
				out.seek(44 + data);
				out.write(buf, 0, frames * channels * 2);
				data += (long) frames * channels * 2;

				long now = System.nanoTime();
				if (now - lastHeader > 500_000_000L)
				{
					lastHeader = now;
					// Refreshing the sizes keeps a partial file playable if the process stops.
					header();
				}
			}
			catch (IOException e)
			{
				return false;
			}
			// Pacing happens only after a successful file write.
			return super.write(buf, frames);
		}

		private void header() throws IOException
		{
			int bytesPerFrame = channels * 2;
			out.seek(0);
			out.writeBytes("RIFF");
			// RandomAccessFile writes big-endian, and WAV needs little-endian, hence reverseBytes.
			// For example, 176400 data bytes give a RIFF size of 176436.
			out.writeInt(Integer.reverseBytes((int) (36 + data)));
			out.writeBytes("WAVEfmt ");
			out.writeInt(Integer.reverseBytes(16));
			out.writeShort(Short.reverseBytes((short) 1));
			out.writeShort(Short.reverseBytes((short) channels));
			out.writeInt(Integer.reverseBytes(rate));
			// This is the byte rate. For example, 44100 Hz stereo gives 176400.
			out.writeInt(Integer.reverseBytes(rate * bytesPerFrame));
			out.writeShort(Short.reverseBytes((short) bytesPerFrame));
			out.writeShort(Short.reverseBytes((short) 16));
			out.writeBytes("data");
			out.writeInt(Integer.reverseBytes((int) data));
		}

		@Override
		public void close()
		{
			try
			{
				// The final header records the full data size; failures on close are ignored.
				header();
			}
			catch (IOException e) {}
			try
			{
				out.close();
			}
			catch (IOException e) {}
		}

		@Override
		public String describe()
		{
			return "wav " + file.getName() + " (" + rate + " Hz)";
		}
	}
}
