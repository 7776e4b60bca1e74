package net.runelite.client.plugins.slopscape;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

import net.runelite.api.EquipmentInventorySlot;
import net.runelite.api.widgets.Widget;
import net.runelite.client.game.ItemEquipmentStats;
import net.runelite.client.game.ItemStats;
import net.runelite.client.ui.FontManager;
import net.runelite.client.ui.overlay.components.LayoutableRenderableEntity;
import net.runelite.client.ui.overlay.tooltip.Tooltip;

// Item stats adjusted for upgrades:
//   hovered(widget, item, base): a hovered item in an item container;
//   worn(slot, item, base): a slot of the worn equipment.
// Also the upgrade tooltip shown in place of the plain stats comparison.
public final class SlopItemStats
{
	private static final long SHOWN_MS = 150; // how long a drawn tip counts as shown

	/**
	 * Null until install. Every entry point then returns the base stats or null.
	 */
	private static volatile UpgradeData data;
	private static volatile BooleanSupplier enabled = () -> true;
	private static volatile IntFunction<String> names = id -> "";
	// when the upgrade tooltip was last built
	private static volatile long shownAt;
	// the comparison stats handed over by captureDiff, consumed by unified
	private static ItemStats diff;

	private SlopItemStats() {}

	static void install(UpgradeData d, BooleanSupplier on, IntFunction<String> itemNames)
	{
		data = d;
		// Null callbacks become defaults so later calls need no null checks.
		enabled = on == null ? () -> true : on;
		names = itemNames == null ? id -> "" : itemNames;
		// Makes unifiedShown false until the next tooltip is built.
		shownAt = 0;
	}

	public static ItemStats hovered(Widget w, int itemId, ItemStats base)
	{
		UpgradeData d = data;
		if (d == null || base == null || !enabled.getAsBoolean())
		{
			return base;
		}
		UpgradeOverlay.Hit h = UpgradeOverlay.resolve(w);
		// A widget that resolves to no container slot counts as level 0, so base comes back
		// unchanged.
		int level = h == null ? 0 : d.level(h.inv, h.slot, itemId);
		return adjust(d, base, itemId, level);
	}

	public static ItemStats worn(int slot, int itemId, ItemStats base)
	{
		UpgradeData d = data;
		if (d == null || base == null || !enabled.getAsBoolean())
		{
			return base;
		}
		// Worn equipment is looked up under the container name "worn".
		return adjust(d, base, itemId, d.level("worn", slot, itemId));
	}

	// perk id -> rank
	private static volatile ToIntFunction<String> perkRank = id -> 0;

	static void perkRanks(ToIntFunction<String> ranks)
	{
		// Null resets every perk rank to 0.
		perkRank = ranks == null ? id -> 0 : ranks;
	}

	public static boolean shieldKeepsTwoHanded()
	{
		return perkRank.applyAsInt("strength_titans_grip") > 0;
	}

	// May the off-hand item stay beside a two-hander? A shield needs Titan's Grip; an
	// off-hand weapon needs Dual Wield and Giant's Grip rank 1, or rank 2 if it is
	// itself two-handed.
	public static boolean twoHandedKeeps(ItemStats offHand)
	{
		ItemEquipmentStats e = offHand == null ? null : offHand.getEquipment();
		if (e == null)
		{
			return false;
		}
		if (e.getSlot() == EquipmentInventorySlot.SHIELD.getSlotIdx())
		{
			return shieldKeepsTwoHanded();
		}
		return e.getSlot() == EquipmentInventorySlot.WEAPON.getSlotIdx()
			&& perkRank.applyAsInt("attack_giants_grip") >= (e.isTwoHanded() ? 2 : 1)
			&& perkRank.applyAsInt("attack_dual_wield") > 0;
	}

	public static void captureDiff(ItemStats subtracted)
	{
		diff = subtracted;
	}

	// The upgrade tooltip for an upgraded item with a comparison; null otherwise, so
	// the normal tooltip is used.
	public static Tooltip unified(Widget w, int itemId, ItemStats base, ItemStats stats, Color better, Color worse)
	{
		UpgradeData d = data;
		ItemStats cmp = diff; // always consume: it must never belong to two items
		diff = null;
		if (d == null || base == null || stats == null || cmp == null || !enabled.getAsBoolean())
		{
			return null;
		}
		ItemEquipmentStats b = base.getEquipment();
		ItemEquipmentStats n = stats.getEquipment();
		ItemEquipmentStats c = cmp.getEquipment();
		UpgradeOverlay.Hit h = UpgradeOverlay.resolve(w);
		if (h == null || b == null || n == null || c == null)
		{
			return null;
		}
		int level = d.level(h.inv, h.slot, itemId);
		// Level 0 never asks for bonuses and always yields null.
		UpgradeData.Bonuses real = level > 0 ? d.bonuses(itemId, level) : null;
		if (real == null)
		{
			return null; // not an upgrade
		}
		UpgradeTip tip = UpgradeTip.of(names.apply(itemId), level, real.mult,
			rows(b), rows(n), rows(c), better, worse, real.nextCost, UpgradeData.multAt(level + 1));
		// Stamped so unifiedShown reports true for the next SHOWN_MS.
		shownAt = System.currentTimeMillis();
		return new Tooltip(new Entity(tip));
	}

	// Whether the upgrade tooltip was built within the last SHOWN_MS.
	public static boolean unifiedShown()
	{
		// Example: built at 1000 ms, true through 1149, false from 1150.
		return enabled.getAsBoolean() && System.currentTimeMillis() - shownAt < SHOWN_MS;
	}

	// Rows in order: prayer, attack speed, strength, ranged strength, magic damage,
	// attack stab/slash/crush/magic/range, defence stab/slash/crush/magic/range
	private static double[] rows(ItemEquipmentStats e)
	{
		// Base, new and comparison stats all go through here, so their rows line up index by
		// index.
		return new double[] {e.getPrayer(), e.getAspeed(), e.getStr(),
			e.getRstr(), e.getMdmg(), e.getAstab(), e.getAslash(), e.getAcrush(),
			e.getAmagic(), e.getArange(), e.getDstab(), e.getDslash(), e.getDcrush(),
			e.getDmagic(), e.getDrange()};
	}

	// The base stats plus the amounts the upgrade level moves each stat by; magic
	// damage goes through UpgradeData.upgradedMdmg.
	private static ItemStats adjust(UpgradeData d, ItemStats base, int obj, int level)
	{
		ItemEquipmentStats e = base.getEquipment();
		// In m, indexes 0-4 are attack, 5-9 defence, 10 strength, 11 ranged strength, 13 prayer.
		// Magic damage is not added from m[12].
		int[] m = level > 0 && e != null ? d.moved(obj, level) : null;
		if (m == null)
		{
			return base;
		}
		ItemEquipmentStats up = ItemEquipmentStats.builder()
			.slot(e.getSlot())
			.isTwoHanded(e.isTwoHanded())
			.aspeed(e.getAspeed())
			.astab(e.getAstab() + m[0])
			.aslash(e.getAslash() + m[1])
			.acrush(e.getAcrush() + m[2])
			.amagic(e.getAmagic() + m[3])
			.arange(e.getArange() + m[4])
			.dstab(e.getDstab() + m[5])
			.dslash(e.getDslash() + m[6])
			.dcrush(e.getDcrush() + m[7])
			.dmagic(e.getDmagic() + m[8])
			.drange(e.getDrange() + m[9])
			.str(e.getStr() + m[10])
			.rstr(e.getRstr() + m[11])
			.mdmg(UpgradeData.upgradedMdmg(e.getMdmg(),
				d.bonuses(obj, 0).values[12], d.bonuses(obj, level).values[12]))
			.prayer(e.getPrayer() + m[13])
			.build();
		// Equipability, weight and GE limit are carried over unchanged.
		return new ItemStats(base.isEquipable(), base.getWeight(), base.getGeLimit(), up);
	}

	// The upgrade tip as a tooltip entity.
	private static final class Entity implements LayoutableRenderableEntity
	{
		private final UpgradeTip tip;
		private Point at = new Point();
		private final Rectangle bounds = new Rectangle();

		Entity(UpgradeTip tip)
		{
			this.tip = tip;
		}

		@Override
		public Dimension render(Graphics2D g)
		{
			Dimension size = tip.paint(g, FontManager.getRunescapeSmallFont(), at.x, at.y);
			// Bounds stay empty until the first render.
			bounds.setBounds(at.x, at.y, size.width, size.height);
			return size;
		}

		@Override
		public Rectangle getBounds()
		{
			return bounds;
		}

		@Override
		public void setPreferredLocation(Point position)
		{
			at = position;
		}

		@Override
		public void setPreferredSize(Dimension dimension)
		{
		}
	}
}
