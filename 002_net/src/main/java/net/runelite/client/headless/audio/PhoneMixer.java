package net.runelite.client.headless.audio;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/**
 * The phone's mixer: hands out {@link PhoneSourceLine}s for signed 16-bit little-endian PCM, mono or
 * stereo, at any rate. It has no target (capture) lines and no controls.
 */
public final class PhoneMixer implements Mixer
{
	static final Mixer.Info INFO = new Mixer.Info("SlopScape phone", "SlopScape", "Phone audio output", "1")
	{
	};

	private static final AudioFormat[] FORMATS = {
		new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, 1, 2, AudioSystem.NOT_SPECIFIED, false),
		new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, 2, 4, AudioSystem.NOT_SPECIFIED, false),
	};

	private static final DataLine.Info SOURCE_INFO = new DataLine.Info(SourceDataLine.class, FORMATS,
		AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

	private final List<PhoneSourceLine> open = new CopyOnWriteArrayList<>();

	/** What a {@link PhoneSourceLine} can play: 2-byte signed little-endian samples, 1 or 2 channels. */
	static boolean supported(AudioFormat fmt)
	{
		return fmt != null
			&& AudioFormat.Encoding.PCM_SIGNED.equals(fmt.getEncoding())
			&& fmt.getSampleSizeInBits() == 16
			&& !fmt.isBigEndian()
			&& (fmt.getChannels() == 1 || fmt.getChannels() == 2)
			&& fmt.getSampleRate() > 0;
	}

	void opened(PhoneSourceLine line)
	{
		open.add(line);
	}

	void closed(PhoneSourceLine line)
	{
		open.remove(line);
	}

	@Override
	public Mixer.Info getMixerInfo()
	{
		return INFO;
	}

	@Override
	public Line.Info[] getSourceLineInfo()
	{
		return new Line.Info[]{SOURCE_INFO};
	}

	@Override
	public Line.Info[] getTargetLineInfo()
	{
		return new Line.Info[0];
	}

	@Override
	public Line.Info[] getSourceLineInfo(Line.Info info)
	{
		return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
	}

	@Override
	public Line.Info[] getTargetLineInfo(Line.Info info)
	{
		return new Line.Info[0];
	}

	@Override
	public boolean isLineSupported(Line.Info info)
	{
		// The line asked for must fit ours (as AudioSystem asks: a format at a given rate fits ours at any rate).
		return info != null && info.matches(SOURCE_INFO);
	}

	@Override
	public Line getLine(Line.Info info) throws LineUnavailableException
	{
		if (!isLineSupported(info))
		{
			throw new IllegalArgumentException("not supported: " + info);
		}
		// The format asked for (if it is one we play) becomes the line's default for open().
		AudioFormat fmt = FORMATS[1];
		int bufferSize = AudioSystem.NOT_SPECIFIED;
		if (info instanceof DataLine.Info)
		{
			DataLine.Info di = (DataLine.Info) info;
			for (AudioFormat f : di.getFormats())
			{
				if (supported(f))
				{
					fmt = f;
					break;
				}
			}
			bufferSize = di.getMaxBufferSize();
		}
		return new PhoneSourceLine(this, fmt, bufferSize);
	}

	@Override
	public int getMaxLines(Line.Info info)
	{
		return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
	}

	@Override
	public Line[] getSourceLines()
	{
		return open.toArray(new Line[0]);
	}

	@Override
	public Line[] getTargetLines()
	{
		return new Line[0];
	}

	@Override
	public void synchronize(Line[] lines, boolean maintainSync)
	{
		throw new IllegalArgumentException("synchronization not supported");
	}

	@Override
	public void unsynchronize(Line[] lines)
	{
		throw new IllegalArgumentException("synchronization not supported");
	}

	@Override
	public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync)
	{
		return false;
	}

	@Override
	public Line.Info getLineInfo()
	{
		return new Line.Info(Mixer.class);
	}

	/** The mixer itself needs no opening: its lines open on their own. */
	@Override
	public void open()
	{
	}

	@Override
	public void close()
	{
	}

	@Override
	public boolean isOpen()
	{
		return true;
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
		throw new IllegalArgumentException("no controls: " + control);
	}

	@Override
	public void addLineListener(LineListener listener)
	{
	}

	@Override
	public void removeLineListener(LineListener listener)
	{
	}
}
