// Stand-in for the host's GPU renderer plugin: takes over the frame (isGpu) and presents it through the phone's GPU frame path.
package net.runelite.client.plugins.gpu;

import java.nio.IntBuffer;
import javax.inject.Inject;
import net.runelite.api.Client;
import net.runelite.api.MainBufferProvider;
import net.runelite.api.hooks.DrawCallbacks;
import net.runelite.client.headless.JavaBridge;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import org.lwjgl.system.MemoryUtil;

@PluginDescriptor(name = "GPU", description = "Offloads rendering to the GPU", enabledByDefault = false)
public class GpuPlugin extends Plugin implements DrawCallbacks
{
	@Inject
	private Client client;

	private IntBuffer readback;

	@Override
	protected void startUp()
	{
		client.setDrawCallbacks(this);
	}

	@Override
	protected void shutDown()
	{
		client.setDrawCallbacks(null);
	}

	@Override
	public void draw(MainBufferProvider buffer)
	{
		readback = present(buffer, 100, readback);
	}

	/**
	 * Reads the frame back at {@code scalePercent} of its resolution (shown scaled up to full size) into
	 * {@code readback}, grown as needed, then hands it to the phone's GPU frame path. Returns the buffer used.
	 */
	public static IntBuffer present(MainBufferProvider buffer, int scalePercent, IntBuffer readback)
	{
		int w = buffer.getWidth();
		int h = buffer.getHeight();
		if (readback == null || readback.capacity() != w * h)
		{
			readback = MemoryUtil.memAllocInt(w * h);
		}
		int[] src = buffer.getPixels();
		int scale = Math.max(1, Math.min(100, scalePercent));
		readback.clear();
		for (int y = 0; y < h; y++)
		{
			int sy = y * scale / 100 * 100 / scale;
			for (int x = 0; x < w; x++)
			{
				readback.put(src[sy * w + x * scale / 100 * 100 / scale]);
			}
		}
		readback.flip();
		readback.get(JavaBridge.gpuFrameBackBuffer(w, h));
		JavaBridge.gpuPublish(w, h);
		return readback;
	}
}
