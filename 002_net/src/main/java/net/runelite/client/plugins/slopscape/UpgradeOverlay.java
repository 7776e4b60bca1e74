/*
 * Looks up the upgrade level of items by the container slot they sit in, and paints it in two
 * places. The main overlay runs once per frame while logged in. It hands the upgrade panel the
 * canvas size, the inventory's bounds and slot item ids, and the mouse position. When the mouse is
 * outside the panel, it then draws a hover tooltip for an upgraded inventory or bank item. The
 * nested item overlay writes the level on item icons. Both use resolve to turn a widget into a
 * slot, and both stay idle until setUp supplies their data.
 */
package net.runelite.client.plugins.slopscape;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Point;
import net.runelite.api.widgets.Widget;
import net.runelite.api.widgets.WidgetItem;
import net.runelite.client.game.ItemManager;
import net.runelite.client.ui.FontManager;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayPosition;
import net.runelite.client.ui.overlay.WidgetItemOverlay;

/**
 * Draws the upgrade panel docked beside the inventory, and the hover tooltip of an upgraded item
 * (its level and real bonuses) unless the unified item-stats tooltip shows it already.
 */
class UpgradeOverlay extends Overlay
{
	/**
	 * Widget ids pack the group into the high 16 bits and the child into the low 16, so this is
	 * child 0 of group 149.
	 */
	static final int INVENTORY = 149 << 16;
	/**
	 * Group 12, child 12, packed the same way.
	 */
	static final int BANK_ITEMS = 12 << 16 | 12;
	/**
	 * Only a group: resolve compares id >>> 16 with it, so every child of the group matches.
	 */
	static final int EQUIPMENT_GROUP = 387;

	/** The container slot an item widget shows: "inv", "bank" or "worn". */
	static final class Hit
	{
		final String inv;
		final int slot;
		final int obj;

		Hit(String inv, int slot, int obj)
		{
			this.inv = inv;
			this.slot = slot;
			this.obj = obj;
		}
	}

	/** The container slot of an item widget, or null when the widget is not an item slot. */
	static Hit resolve(Widget w)
	{
		if (w == null)
		{
			return null;
		}
		int id = w.getId();
		// Slot children carry an index of zero or more; the container widget itself does not.
		if (id == INVENTORY && w.getIndex() >= 0)
		{
			return new Hit("inv", w.getIndex(), w.getItemId());
		}
		if (id == BANK_ITEMS && w.getIndex() >= 0)
		{
			return new Hit("bank", w.getIndex(), w.getItemId());
		}
		// For a worn item the slot is the widget's index, or else its child number; for example,
		// id (387 << 16) | 15 with index -1 gives slot 15. Empty slots (item id 0 or less) resolve
		// to null.
		if (id >>> 16 == EQUIPMENT_GROUP && w.getItemId() > 0)
		{
			return new Hit("worn", w.getIndex() >= 0 ? w.getIndex() : id & 0xffff, w.getItemId());
		}
		return null;
	}

	private final Client client;
	private final ItemManager itemManager;
	private UpgradeData data;
	private UpgradePanel panel;
	private UpgradeConfig config;
	/**
	 * Kept so the panel can still dock on frames where the inventory is hidden; it stays null
	 * until the inventory is first seen.
	 */
	private volatile Rectangle lastInventory;

	@Inject
	UpgradeOverlay(Client client, ItemManager itemManager)
	{
		this.client = client;
		this.itemManager = itemManager;
		setPosition(OverlayPosition.DYNAMIC);
		setLayer(OverlayLayer.ALWAYS_ON_TOP);
		setPriority(0.75f);
	}

	void setUp(UpgradeData data, UpgradePanel panel, UpgradeConfig config)
	{
		this.data = data;
		this.panel = panel;
		this.config = config;
	}

	@Override
	public Dimension render(Graphics2D g)
	{
		UpgradePanel p = panel;
		// Panel and config arrive together in setUp, so a non-null panel means config is set too.
		if (p == null || client.getGameState() != GameState.LOGGED_IN)
		{
			return null;
		}
		Point m = client.getMouseCanvasPosition();
		// The mouse position is null when the client has none; the panel and the tooltip then get
		// no hover.
		java.awt.Point mouse = m == null ? null : new java.awt.Point(m.getX(), m.getY());
		Widget inv = client.getWidget(INVENTORY);
		p.render(g, client.getCanvasWidth(), client.getCanvasHeight(), inventoryBounds(inv), inventoryIds(inv), mouse);
		if (config.showTooltip() && mouse != null && !p.contains(mouse.x, mouse.y) && !SlopItemStats.unifiedShown())
		{
			tooltip(g, mouse);
		}
		return null;
	}

	/** The inventory's bounds, remembered from the last frame it was visible. */
	private Rectangle inventoryBounds(Widget inv)
	{
		if (inv != null && !inv.isHidden())
		{
			Rectangle b = inv.getBounds();
			// Empty bounds are ignored, so a collapsed widget never replaces the last good
			// rectangle.
			if (b != null && b.width > 0 && b.height > 0)
			{
				lastInventory = b;
			}
		}
		return lastInventory;
	}

	/** The 28 inventory slots' item ids, -1 for an empty slot. */
	private static int[] inventoryIds(Widget inv)
	{
		int[] ids = new int[UpgradePanel.COLS * UpgradePanel.ROWS];
		java.util.Arrays.fill(ids, -1);
		Widget[] items = inv == null ? null : inv.getChildren();
		for (int i = 0; items != null && i < items.length; i++)
		{
			Widget w = items[i];
			// Indexes outside the COLS * ROWS range are dropped, and those slots stay -1.
			if (w != null && w.getIndex() >= 0 && w.getIndex() < ids.length && w.getItemId() > 0)
			{
				ids[w.getIndex()] = w.getItemId();
			}
		}
		return ids;
	}

	/** The level and real bonuses of the upgraded item under the mouse. */
	private void tooltip(Graphics2D g, java.awt.Point mouse)
	{
		// The inventory is searched first; the bank is searched only when no inventory item is
		// under the mouse.
		Widget w = itemAt(client.getWidget(INVENTORY), mouse);
		if (w == null)
		{
			w = itemAt(client.getWidget(BANK_ITEMS), mouse);
		}
		Hit h = resolve(w);
		// A miss yields level 0, so items that are not upgraded draw no tooltip.
		int level = h == null ? 0 : data.level(h.inv, h.slot, h.obj);
		if (level <= 0)
		{
			return;
		}
		UpgradeData.Bonuses now = data.bonuses(h.obj, level);
		List<String> lines = new ArrayList<>();
		lines.add(itemManager.getItemComposition(h.obj).getName() + " +" + level
			+ " (" + UpgradeData.multText(UpgradeData.multAt(level)) + ")");
		// For each nonzero bonus, the moved amount is added in brackets only when it is itself
		// nonzero.
		int[] moved = data.moved(h.obj, level);
		for (int i = 0; now != null && i < UpgradeData.BONUS_COUNT; i++)
		{
			if (now.values[i] != 0)
			{
				lines.add(UpgradeData.LABELS[i] + " " + UpgradeData.signed(now.values[i])
					+ (moved[i] != 0 ? " (" + UpgradeData.signed(moved[i]) + ")" : ""));
			}
		}
		SlopStyle.tooltipBeside(g, FontManager.getRunescapeSmallFont(), lines, SlopStyle.GOOD, w.getBounds(),
			client.getCanvasWidth(), client.getCanvasHeight());
	}

	private static Widget itemAt(Widget container, java.awt.Point mouse)
	{
		Widget[] items = container == null || container.isHidden() ? null : container.getChildren();
		for (int i = 0; items != null && i < items.length; i++)
		{
			Widget w = items[i];
			// The first visible child holding an item whose bounds contain the mouse wins.
			if (w != null && !w.isHidden() && w.getItemId() > 0 && w.getBounds().contains(mouse))
			{
				return w;
			}
		}
		return null;
	}

	/** "+L" in the top-left corner of upgraded item icons in the inventory, bank and equipment. */
	static class Corners extends WidgetItemOverlay
	{
		private UpgradeData data;
		private UpgradeConfig config;

		@Inject
		Corners()
		{
			showOnInventory();
			showOnBank();
			showOnEquipment();
		}

		void setUp(UpgradeData data, UpgradeConfig config)
		{
			this.data = data;
			this.config = config;
		}

		@Override
		public void renderItemOverlay(Graphics2D g, int itemId, WidgetItem item)
		{
			// Data is null until setUp runs, so the overlay draws nothing before then.
			if (data == null || !config.showOverlay())
			{
				return;
			}
			Hit h = resolve(item.getWidget());
			int level = h == null ? 0 : data.level(h.inv, h.slot, itemId);
			if (level > 0)
			{
				Rectangle b = item.getCanvasBounds();
				// The text's x and baseline are offset 1 and 10 pixels from the icon's top-left
				// corner.
				SlopStyle.shadowText(g, FontManager.getRunescapeSmallFont(), "+" + level, b.x + 1, b.y + 10,
					SlopStyle.ORANGE);
			}
		}
	}
}
