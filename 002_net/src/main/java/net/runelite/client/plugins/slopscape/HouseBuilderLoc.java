package net.runelite.client.plugins.slopscape;

import java.util.ArrayList;
import java.util.List;

/**
 * A loc definition decoded just far enough to draw: which models make up each shape, and how the loc
 * recolours, retextures and scales them. {@link #complete} is set when the walk reaches opcode 0; an
 * unknown opcode stops the walk.
 */
public final class HouseBuilderLoc
{
	/** {model, shapeFilter}, shapeFilter -1 = every shape. */
	public final List<int[]> models = new ArrayList<>();
	/**
	 * Empty arrays mean no recolour or retexture, and modelOf tests their length.
	 */
	public short[] recolFrom = {}, recolTo = {};
	public short[] retexFrom = {}, retexTo = {};
	/** 128 = as-is. */
	public int scaleX = 128, scaleY = 128, scaleZ = 128;
	public boolean complete;

	private final byte[] data;
	private int pos;
	/** Set once opcode 6 or 7 has replaced the model list; the older lists of opcodes 1 and 5 are then
	 *  ignored. */
	private boolean wide;

	/** The models for a shape; shape 11 uses shape 10's, and with no match the first model is used. */
	public int[] modelsFor(int shape)
	{
		int want = shape == 11 ? 10 : shape;
		List<Integer> out = new ArrayList<>();
		for (int[] m : models)
		{
			if (m[1] == -1 || m[1] == want)
			{
				out.add(m[0]);
			}
		}
		// Falls back to the first model only when none match. An empty model list gives an empty
		// array.
		if (out.isEmpty() && !models.isEmpty())
		{
			out.add(models.get(0)[0]);
		}
		int[] r = new int[out.size()];
		for (int i = 0; i < r.length; i++)
		{
			r[i] = out.get(i);
		}
		return r;
	}

	public static HouseBuilderLoc parse(byte[] data)
	{
		// Null data walks nothing: defaults stay and complete stays false.
		HouseBuilderLoc loc = new HouseBuilderLoc(data == null ? new byte[0] : data);
		try
		{
			loc.walk();
		}
		catch (RuntimeException e)
		{
			// A malformed stream walks off the end; what was read so far is kept.
		}
		return loc;
	}

	private HouseBuilderLoc(byte[] data)
	{
		this.data = data;
	}

	private int u8()
	{
		// Reads are big-endian and unchecked. Running past the end throws, and parse catches it.
		return data[pos++] & 0xFF;
	}

	private int u16()
	{
		// For example, the bytes 0x01 0x02 read as 258.
		int v = (data[pos] & 0xFF) << 8 | (data[pos + 1] & 0xFF);
		pos += 2;
		return v;
	}

	private int s32()
	{
		int v = (data[pos] & 0xFF) << 24 | (data[pos + 1] & 0xFF) << 16
			| (data[pos + 2] & 0xFF) << 8 | (data[pos + 3] & 0xFF);
		pos += 4;
		return v;
	}

	private void skip(int n)
	{
		// skip reads no bytes, so it checks the bound itself to end a truncated stream.
		if (pos + n > data.length)
		{
			throw new IndexOutOfBoundsException();
		}
		pos += n;
	}

	private void string()
	{
		// Skips past the zero terminator. A string with no zero runs off the end and throws.
		while (data[pos++] != 0)
		{
		}
	}

	private void walk()
	{
		// Data that ends without opcode 0 leaves complete false.
		while (pos < data.length)
		{
			int code = u8();
			switch (code)
			{
				case 0:
					complete = true;
					return;
				case 1: // shape-indexed, small ids
					int n = u8();
					List<int[]> old = new ArrayList<>();
					for (int i = 0; i < n; i++)
					{
						// Each entry is a u16 model id and a u8 shape.
						old.add(new int[]{u16(), u8()});
					}
					oldModels(old);
					break;
				case 5: // no shapes
					int c = u8();
					List<int[]> noshape = new ArrayList<>();
					for (int i = 0; i < c; i++)
					{
						noshape.add(new int[]{u16(), -1});
					}
					oldModels(noshape);
					break;
				case 6: // shape-indexed, REPLACES the list
					int w = u8();
					models.clear();
					wide = true;
					for (int i = 0; i < w; i++)
					{
						// Model ids here are 32-bit.
						models.add(new int[]{s32(), u8()});
					}
					break;
				case 7: // no shapes, REPLACES the list
					int cw = u8();
					models.clear();
					wide = true;
					for (int i = 0; i < cw; i++)
					{
						models.add(new int[]{s32(), -1});
					}
					break;
				case 40:
				case 41:
					int rc = u8();
					// from[i] maps to to[i]. The cast to short keeps the 16 bits, so 0xFFFF
					// becomes -1.
					short[] from = new short[rc], to = new short[rc];
					for (int i = 0; i < rc; i++)
					{
						from[i] = (short) u16();
						to[i] = (short) u16();
					}
					if (code == 41)
					{
						retexFrom = from;
						retexTo = to;
					}
					else
					{
						recolFrom = from;
						recolTo = to;
					}
					break;
				case 65:
					scaleX = u16();
					break;
				case 66:
					scaleY = u16();
					break;
				case 67:
					scaleZ = u16();
					break;
				case 77:
				case 92:
					skip(4);
					if (code == 92)
					{
						skip(2);
					}
					// A u8 count is followed by count + 1 two-byte ids. A count of 2 skips 6
					// bytes.
					skip((u8() + 1) * 2); // current id + child ids
					break;
				case 78:
					skip(4);
					break;
				case 79:
				{
					skip(6);
					int cnt = u8();
					skip(cnt * 2);
					break;
				}
				case 93:
					skip(6);
					break;
				case 14:
				case 15:
				case 19:
				case 28:
				case 29:
				case 39:
				case 69:
				case 75:
				case 81:
				case 91:
				case 95:
				case 96:
					skip(1);
					break;
				case 2: case 3: case 30: case 31: case 32: case 33: case 34:
					string();
					break;
				case 100:
					skip(2);
					string();
					break;
				case 101:
					skip(13);
					string();
					break;
				case 102:
					skip(15);
					string();
					break;
				case 24:
				case 42:
				case 61:
				case 68:
				case 70:
				case 71:
				case 72:
				case 82:
				case 200:
					skip(2);
					break;
				case 17: case 18: case 21: case 22: case 23: case 27:
				case 62: case 64: case 73: case 74: case 89: case 90: case 94:
					break;
				case 249:
					int cnt = u8();
					for (int i = 0; i < cnt; i++)
					{
						// Each entry is a flag byte and 3 more bytes, then a string if the flag is
						// 1, else 4 bytes.
						boolean str = u8() == 1;
						skip(3);
						if (str)
						{
							string();
						}
						else
						{
							skip(4);
						}
					}
					break;
				default:
					// complete stays false, and everything read so far is kept.
					return; // unknown opcode: stop walking
			}
		}
	}

	private void oldModels(List<int[]> old)
	{
		// Once opcode 6 or 7 has been seen, later 1 and 5 lists are dropped whatever their order.
		if (!wide)
		{
			models.clear();
			models.addAll(old);
		}
	}
}
