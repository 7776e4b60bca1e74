// Stand-in for the host client's ItemEquipmentStats: an equipable item's slot and bonuses.
package net.runelite.client.game;

public class ItemEquipmentStats
{
	private int slot;
	private boolean isTwoHanded;
	private int aspeed;
	private int astab;
	private int aslash;
	private int acrush;
	private int amagic;
	private int arange;
	private int dstab;
	private int dslash;
	private int dcrush;
	private int dmagic;
	private int drange;
	private int str;
	private int rstr;
	private float mdmg;
	private int prayer;

	public int getSlot()
	{
		return slot;
	}

	public boolean isTwoHanded()
	{
		return isTwoHanded;
	}

	public int getAspeed()
	{
		return aspeed;
	}

	public int getAstab()
	{
		return astab;
	}

	public int getAslash()
	{
		return aslash;
	}

	public int getAcrush()
	{
		return acrush;
	}

	public int getAmagic()
	{
		return amagic;
	}

	public int getArange()
	{
		return arange;
	}

	public int getDstab()
	{
		return dstab;
	}

	public int getDslash()
	{
		return dslash;
	}

	public int getDcrush()
	{
		return dcrush;
	}

	public int getDmagic()
	{
		return dmagic;
	}

	public int getDrange()
	{
		return drange;
	}

	public int getStr()
	{
		return str;
	}

	public int getRstr()
	{
		return rstr;
	}

	public float getMdmg()
	{
		return mdmg;
	}

	public int getPrayer()
	{
		return prayer;
	}

	public static Builder builder()
	{
		return new Builder();
	}

	public static class Builder
	{
		private final ItemEquipmentStats s = new ItemEquipmentStats();

		public Builder slot(int v)
		{
			s.slot = v;
			return this;
		}

		public Builder isTwoHanded(boolean v)
		{
			s.isTwoHanded = v;
			return this;
		}

		public Builder aspeed(int v)
		{
			s.aspeed = v;
			return this;
		}

		public Builder astab(int v)
		{
			s.astab = v;
			return this;
		}

		public Builder aslash(int v)
		{
			s.aslash = v;
			return this;
		}

		public Builder acrush(int v)
		{
			s.acrush = v;
			return this;
		}

		public Builder amagic(int v)
		{
			s.amagic = v;
			return this;
		}

		public Builder arange(int v)
		{
			s.arange = v;
			return this;
		}

		public Builder dstab(int v)
		{
			s.dstab = v;
			return this;
		}

		public Builder dslash(int v)
		{
			s.dslash = v;
			return this;
		}

		public Builder dcrush(int v)
		{
			s.dcrush = v;
			return this;
		}

		public Builder dmagic(int v)
		{
			s.dmagic = v;
			return this;
		}

		public Builder drange(int v)
		{
			s.drange = v;
			return this;
		}

		public Builder str(int v)
		{
			s.str = v;
			return this;
		}

		public Builder rstr(int v)
		{
			s.rstr = v;
			return this;
		}

		public Builder mdmg(float v)
		{
			s.mdmg = v;
			return this;
		}

		public Builder prayer(int v)
		{
			s.prayer = v;
			return this;
		}

		/**
		 * This returns the one object the setters write into, so setting a field after build()
		 * changes stats already built, and every build() call gives the same instance. The host
		 * client's Lombok builder makes a new object on each build().
		 */
		public ItemEquipmentStats build()
		{
			return s;
		}
	}
}
