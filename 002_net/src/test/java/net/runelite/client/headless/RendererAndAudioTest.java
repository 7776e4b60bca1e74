/*
 * Boots the host with the bridge, the renderer panel and HD routing on, and with audio written as
 * WAV files to a temporary directory, all set as properties before start. One test waits for GPU
 * drawing, checks the plugin list and the seeded hd config, and waits for frames published on the
 * GPU path at canvas width. The other sends a weather line and polls the first line's WAV file
 * until its loudest sample passes 1000.
 */
package net.runelite.client.headless;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.runelite.client.plugins.slopscape.SlopScapeHost;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The phone's boot with the renderer panel and 117HD on, and phone audio written to WAV files. */
public class RendererAndAudioTest
{
	private static Path wavDir;

	@BeforeClass
	public static void boot() throws Exception
	{
		wavDir = Files.createTempDirectory("phone-audio");
		System.setProperty("runelite.bridge", "true");
		System.setProperty("runelite.rendererpanel", "true");
		System.setProperty("runelite.routecrlhd", "true");
		System.setProperty("slopscape.audio", "wav:" + wavDir);
		SlopScapeHost.start();
	}

	@Test
	public void hdStarterSeedsTheConfigStartsTheRendererAndFramesComeFromIt() throws Exception
	{
		SlopScapeHost.await("117HD drawing", () -> SlopScapeHost.client.isGpu());
		String plugins = MobileUiBridge.listPlugins();
		assertTrue(plugins, plugins.contains("\"className\":\"rs117.hd.HdPlugin\",\"name\":\"117 HD\""));
		assertTrue(plugins, plugins.matches(".*\"net.runelite.client.plugins.gpu.GpuPlugin\"[^}]*\"active\":false.*"));
		assertEquals("85", MobileUiBridge.getConfig("hd", "sceneResolutionScale"));
		assertEquals("1", MobileUiBridge.getConfig("hd", "iosGfxSeeded"));
		// the renderer presents the frames: published on the GPU path, at the scene scale
		int seq = JavaBridge.getFrameSeq();
		SlopScapeHost.await("GPU frames published", () -> JavaBridge.getFrameSeq() > seq + 3 && JavaBridge.getGpuFrameSeq() > 0);
		assertEquals(SlopScapeHost.client.getCanvasWidth(), JavaBridge.getFrameWidth());
	}

	@Test
	public void gameSoundsAreWrittenToTheWavBackend() throws Exception
	{
		SlopScapeHost.serverSays("~wx|W|RAIN|lumbridge|Lumbridge");
		Path wav = wavDir.resolve("line-1.wav");
		// the rain's tones, 16-bit PCM after the 44-byte WAV header
		SlopScapeHost.await("a sound in " + wav, () -> peak(wav) > 1000);
	}

	/**
	 * Returns 0 while the file is missing or unreadable, so the await keeps polling instead of
	 * failing.
	 */
	private static int peak(Path wav)
	{
		try
		{
			byte[] b = Files.readAllBytes(wav);
			int peak = 0;
			for (int i = 44; i + 1 < b.length; i += 2)
			{
				// The low byte is masked to unsigned and the high byte sign-extends before the
				// shift: bytes 0x18, 0xFC give -1000, which counts as 1000.
				peak = Math.max(peak, Math.abs((short) ((b[i] & 0xff) | b[i + 1] << 8)));
			}
			return peak;
		}
		catch (IOException e)
		{
			return 0;
		}
	}
}
