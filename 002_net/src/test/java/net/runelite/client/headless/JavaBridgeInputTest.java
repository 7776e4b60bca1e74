package net.runelite.client.headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.util.function.BooleanSupplier;
import net.runelite.api.Client;
import net.runelite.api.MenuAction;
import net.runelite.api.MenuEntry;
import net.runelite.api.NPC;
import net.runelite.api.coords.WorldPoint;
import net.runelite.client.plugins.slopscape.SlopScapeHost;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The phone's input and frames as the native library forwards them to JavaBridge: a tap walks through the
 * settle machine and is published as a walk, a held finger opens the menu whose entry is picked by its place
 * from the top, a drag turns the camera, and each frame the client draws is published.
 */
public class JavaBridgeInputTest
{
	private static Client client;

	@BeforeClass
	public static void boot() throws Exception
	{
		System.setProperty("runelite.bridge", "true");
		SlopScapeHost.start();
		client = SlopScapeHost.client;
	}

	private static void await(String what, BooleanSupplier ok) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10_000;
		while (!ok.getAsBoolean() && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
		}
		assertTrue(what, ok.getAsBoolean());
	}

	@Test
	public void tapHoldAndDrag() throws Exception
	{
		WorldPoint start = client.getLocalPlayer().getWorldLocation();
		int cx = client.getViewportWidth() / 2;
		int cy = client.getViewportHeight() / 2;
		int seq = JavaBridge.getTapKindSeq();
		// a tap two tiles north of the player
		JavaBridge.onClick(cx, cy - 64, 1);
		await("a walk tap", () -> JavaBridge.getTapKindSeq() != seq);
		assertEquals(JavaBridge.TAP_KIND_WALK, JavaBridge.getLastTapKind());
		await("walked north", () -> client.getLocalPlayer().getWorldLocation().getY() == start.getY() + 2);

		// held on the goblin where a frame after the walk drew it: its menu (top first: Attack ... Cancel); Walk here is picked by its place from the top
		int frame = JavaBridge.getFrameSeq();
		await("a frame after the walk", () -> JavaBridge.getFrameSeq() > frame + 1);
		NPC goblin = null;
		for (NPC n : client.getTopLevelWorldView().npcs())
		{
			goblin = "Goblin".equals(n.getName()) ? n : goblin;
		}
		Rectangle at = goblin.getConvexHull().getBounds();
		JavaBridge.onClick((int) at.getCenterX(), (int) at.getCenterY(), 3);
		await("the menu", client::isMenuOpen);
		MenuEntry[] menu = client.getMenuEntries();
		assertEquals("Attack", menu[menu.length - 1].getOption());
		int walk = java.util.Arrays.asList(menu).indexOf(java.util.Arrays.stream(menu).filter(e -> e.getType() == MenuAction.WALK).findFirst().get());
		int interact = JavaBridge.getInteractTapSeq();
		JavaBridge.invokeMenuEntry(menu.length - 1 - walk, -1);
		await("the menu picked", () -> !client.isMenuOpen());
		// a picked entry is no tap
		assertEquals(interact, JavaBridge.getInteractTapSeq());
		await("walking to the goblin", () -> client.getLocalDestinationLocation() != null);

		int yaw = client.getCameraYawTarget();
		int pitch = client.getCameraPitchTarget();
		JavaBridge.onCameraDrag(100, -10);
		await("the camera turned", () -> client.getCameraYawTarget() != yaw);
		assertEquals(yaw + 1200 & 16383, client.getCameraYawTarget());
		assertEquals(client.getCameraYawTarget() >> 3, client.getCameraYaw());
		// dragging up raises the pitch
		assertTrue(client.getCameraPitchTarget() > pitch);
	}

	/** A tap on scenery (SlopScapeHost's bookcase) outlines the object in the next frames. */
	@Test
	public void aTappedObjectIsOutlined() throws Exception
	{
		await("standing still", () -> client.getLocalDestinationLocation() == null);
		int interact = JavaBridge.getInteractTapSeq();
		WorldPoint me = client.getLocalPlayer().getWorldLocation();
		JavaBridge.onClick(client.getViewportWidth() / 2 + (3217 - me.getX()) * 32, client.getViewportHeight() / 2 - (3217 - me.getY()) * 32, 1);
		await("the tap on the bookcase", () -> JavaBridge.getInteractTapSeq() != interact);
		assertEquals(JavaBridge.TAP_KIND_SCENE, JavaBridge.getLastTapKind());
		// the outline's colour (60, 224, 255) on the middle of the bookcase's top edge
		await("the bookcase outlined", () ->
		{
			WorldPoint at = client.getLocalPlayer().getWorldLocation();
			int x = client.getViewportWidth() / 2 + (3217 - at.getX()) * 32;
			int y = client.getViewportHeight() / 2 - (3217 - at.getY()) * 32 - 12;
			int p = JavaBridge.getFramePixels()[y * JavaBridge.getFrameWidth() + x];
			return (p >> 16 & 255) < 100 && (p >> 8 & 255) > 200 && (p & 255) > 230;
		});
	}

	@Test
	public void framesArePublished() throws Exception
	{
		int seq = JavaBridge.getFrameSeq();
		await("a new frame", () -> JavaBridge.getFrameSeq() > seq + 2);
		int[] px = JavaBridge.getFramePixels();
		assertEquals(client.getCanvasWidth(), JavaBridge.getFrameWidth());
		assertEquals(JavaBridge.getFrameWidth() * JavaBridge.getFrameHeight(), px.length);
		// the frame is a copy of what the game drew, not the buffer it draws into
		assertTrue(java.util.Arrays.stream(px).anyMatch(p -> p != 0));
		assertTrue(px != client.getBufferProvider().getPixels());
	}
}
