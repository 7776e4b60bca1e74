/*
 * Offers one shared phone mixer to Java Sound, but only while PhoneAudio selects a backend;
 * otherwise it lists no mixers and rejects lookups.
 */
package net.runelite.client.headless.audio;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A MixerProvider that offers the phone mixer while phone audio is on.
 */
public final class PhoneMixerProvider extends MixerProvider
{
	private static final Logger log = LoggerFactory.getLogger(PhoneMixerProvider.class);
	private static final PhoneMixer MIXER = new PhoneMixer();
	private static volatile boolean logged;

	@Override
	public Mixer.Info[] getMixerInfo()
	{
		// No phone audio, nothing to offer.
		String backend = PhoneAudio.backend();
		if (backend == null)
		{
			return new Mixer.Info[0];
		}
		if (!logged)
		{
			logged = true;
			log.info("[slopscape-audio] phone mixer active, backend {}", backend);
		}
		return new Mixer.Info[]{PhoneMixer.INFO};
	}

	@Override
	public Mixer getMixer(Mixer.Info info)
	{
		// Accepts a null info or the exact PhoneMixer.INFO instance, since && binds before ||, and
		// fails whenever phone audio is off.
		if (info != null && info != PhoneMixer.INFO || PhoneAudio.backend() == null)
		{
			throw new IllegalArgumentException("not a phone mixer: " + info);
		}
		return MIXER;
	}
}
