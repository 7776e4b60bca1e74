/*
 * Runs MobileUiBridge against a bare Guice injector with a temporary user.home and checks that
 * setConfig only queues the write. The ack carries a write id, the processed id stays below it,
 * and the value stays unset until tick applies the queue. After the tick the processed id equals
 * the write id, the value reads back, and a config event appears when polling from the earlier
 * sequence but not from the current one. A reset and two queued pins are then each applied by one
 * tick.
 */
package net.runelite.client.headless;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.nio.file.Files;

import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.plugins.PluginManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The phone's config write: queued with a write id, applied on the client tick, acked and reported as an event. */
public class MobileUiBridgeTest
{
	@Test
	public void configWriteIsAppliedOnTheClientTickAndAcked() throws Exception
	{
		System.setProperty("user.home", Files.createTempDirectory("mui").toString());
		Injector injector = Guice.createInjector();
		ConfigManager cm = injector.getInstance(ConfigManager.class);
		MobileUiBridge.init(injector.getInstance(PluginManager.class), cm, injector.getInstance(EventBus.class), null, null);

		long seq = MobileUiBridge.getMobileUiSeq();
		String ack = MobileUiBridge.setConfig("mobileuismoke", "probe", "v1");
		assertTrue(ack, ack.startsWith("{\"ok\":true,\"writeId\":"));
		// Stripping every non-digit leaves the write id as long as the ack holds no other digits:
		// {"ok":true,"writeId":42} gives 42.
		long writeId = Long.parseLong(ack.replaceAll("\\D", ""));
		assertTrue(MobileUiBridge.getProcessedWriteId() < writeId);
		assertEquals(null, MobileUiBridge.getConfig("mobileuismoke", "probe"));

		MobileUiBridge.tick(null);
		assertEquals(writeId, MobileUiBridge.getProcessedWriteId());
		assertEquals("v1", MobileUiBridge.getConfig("mobileuismoke", "probe"));
		String events = MobileUiBridge.pollMobileUiEvents(seq);
		assertTrue(events, events.contains("\"group\":\"mobileuismoke\",\"key\":\"probe\",\"value\":\"v1\""));
		assertFalse(MobileUiBridge.pollMobileUiEvents(MobileUiBridge.getMobileUiSeq()).contains("probe"));

		MobileUiBridge.resetConfig("mobileuismoke", "probe");
		MobileUiBridge.tick(null);
		assertEquals(null, cm.getConfiguration("mobileuismoke", "probe"));

		// two pins asked for before the tick applies the first both stay
		MobileUiBridge.setPinned("Weather", true);
		MobileUiBridge.setPinned("Notes", true);
		MobileUiBridge.tick(null);
		assertEquals("Weather,Notes", cm.getConfiguration(MobileUiBridge.GROUP, "pinned"));
	}
}
