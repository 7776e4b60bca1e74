// Stand-in game: one interface component of the game's widget tree.
package unnamed;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.runelite.api.Point;
import net.runelite.api.widgets.Widget;

class GameWidget implements Widget
{
	static final int TYPE_LAYER = 0;
	static final int TYPE_RECTANGLE = 3;
	static final int TYPE_TEXT = 4;
	static final int TYPE_GRAPHIC = 5;

	final int id;
	int index = -1;
	int type = TYPE_LAYER;
	GameWidget parent;
	/** Dynamic children: made by createChild (or by the game, as item slots), with this widget's id. */
	final List<GameWidget> children = new ArrayList<>();
	/** Components placed in this one: of its own group (static children) or the root of another (nested). */
	final List<GameWidget> statics = new ArrayList<>();
	int x, y, width, height;
	int xMode, yMode, widthMode, heightMode;
	int forcedX = -1, forcedY = -1;
	boolean hidden;
	String text = "";
	int textColor = 0xffffff;
	int itemId = -1;
	int itemQuantity;
	int spriteId = -1;
	int modelId = -1;
	int scrollY;
	int scrollHeight;
	String[] actions;
	Object[] onOpListener;
	Object[] onMouseOverListener;
	Object[] onMouseLeaveListener;
	int contentType;
	int fontId = -1;
	boolean textShadowed;
	int xTextAlignment;
	int yTextAlignment;
	boolean filled;
	boolean noClickThrough;
	boolean hasListener;

	/** A new widget at x,y, w x h, in its parent (a root when it has none), listed by its id. */
	static GameWidget make(int id, int x, int y, int w, int h, GameWidget parent, Map<Integer, GameWidget> widgets, List<GameWidget> roots)
	{
		GameWidget wd = new GameWidget(id);
		wd.x = x;
		wd.y = y;
		wd.width = w;
		wd.height = h;
		if (parent != null)
		{
			parent.add(wd);
		}
		else
		{
			roots.add(wd);
		}
		widgets.put(id, wd);
		return wd;
	}

	GameWidget(int id)
	{
		this.id = id;
	}

	/** A child with this widget's id is a dynamic child (it has an index); another component is static or nested. */
	GameWidget add(GameWidget child)
	{
		child.parent = this;
		if (child.id != id)
		{
			statics.add(child);
			return child;
		}
		child.index = children.size();
		children.add(child);
		return child;
	}

	/** Every child, in drawing order: the components, then the dynamic children. */
	List<GameWidget> all()
	{
		List<GameWidget> all = new ArrayList<>(statics);
		all.addAll(children);
		return all;
	}

	@Override public int getId() { return id; }
	@Override public int getType() { return type; }
	@Override public int getIndex() { return index; }
	@Override public Widget getParent() { return parent; }
	@Override public int getParentId() { return parent == null ? -1 : parent.id; }

	@Override
	public Widget getChild(int i)
	{
		return i >= 0 && i < children.size() ? children.get(i) : null;
	}

	@Override public Widget[] getChildren() { return all().toArray(new Widget[0]); }
	@Override public Widget[] getDynamicChildren() { return children.toArray(new Widget[0]); }
	@Override public Widget[] getStaticChildren() { return statics.stream().filter(c -> c.id >>> 16 == id >>> 16).toArray(Widget[]::new); }
	@Override public Widget[] getNestedChildren() { return statics.stream().filter(c -> c.id >>> 16 != id >>> 16).toArray(Widget[]::new); }

	@Override
	public Rectangle getBounds()
	{
		Point p = getCanvasLocation();
		return new Rectangle(p.getX(), p.getY(), getWidth(), getHeight());
	}

	@Override
	public Point getCanvasLocation()
	{
		Point p = parent == null ? new Point(0, 0) : parent.getCanvasLocation();
		return new Point(p.getX() + getRelativeX(), p.getY() + getRelativeY() - (parent == null ? 0 : parent.scrollY));
	}

	// Sizes and positions follow their modes inside the parent (a root is placed as it is):
	// size 0 the value, 1 the parent's less the value, 2 the value in 1/16384 of the parent's;
	// position 0 from the left/top, 1 from the centre, 2 from the right/bottom, 3 to 5 the same in 1/16384 of the parent's.
	@Override public int getWidth() { return parent == null ? width : size(widthMode, width, parent.getWidth()); }
	@Override public int getHeight() { return parent == null ? height : size(heightMode, height, parent.getHeight()); }

	/** A forced position stands in for the relative one until it is reset with -1,-1. */
	@Override
	public int getRelativeX()
	{
		return forcedX >= 0 ? forcedX : parent == null ? x : position(xMode, x, parent.getWidth(), getWidth());
	}

	@Override
	public int getRelativeY()
	{
		return forcedX >= 0 ? forcedY : parent == null ? y : position(yMode, y, parent.getHeight(), getHeight());
	}

	private static int size(int mode, int v, int parent)
	{
		return mode == 1 ? parent - v : mode == 2 ? parent * v >> 14 : v;
	}

	private static int position(int mode, int v, int parent, int self)
	{
		switch (mode)
		{
			case 1:
				return (parent - self) / 2 + v;
			case 2:
				return parent - self - v;
			case 3:
				return parent * v >> 14;
			case 4:
				return (parent - self) / 2 + (parent * v >> 14);
			case 5:
				return parent - self - (parent * v >> 14);
			default:
				return v;
		}
	}
	@Override public int getOriginalX() { return x; }
	@Override public void setOriginalX(int v) { x = v; }
	@Override public int getOriginalY() { return y; }
	@Override public void setOriginalY(int v) { y = v; }
	@Override public int getOriginalWidth() { return width; }
	@Override public void setOriginalWidth(int v) { width = v; }
	@Override public int getOriginalHeight() { return height; }
	@Override public void setOriginalHeight(int v) { height = v; }
	@Override public int getXPositionMode() { return xMode; }
	@Override public void setXPositionMode(int v) { xMode = v; }
	@Override public int getYPositionMode() { return yMode; }
	@Override public void setYPositionMode(int v) { yMode = v; }
	@Override public int getWidthMode() { return widthMode; }
	@Override public void setWidthMode(int v) { widthMode = v; }
	@Override public int getHeightMode() { return heightMode; }
	@Override public void setHeightMode(int v) { heightMode = v; }

	@Override
	public void setForcedPosition(int fx, int fy)
	{
		forcedX = fx;
		forcedY = fy;
	}

	@Override
	public boolean isHidden()
	{
		return hidden || parent != null && parent.isHidden();
	}

	@Override public boolean isSelfHidden() { return hidden; }
	@Override public void setHidden(boolean h) { hidden = h; }
	/** Sizes and positions are worked out from the values and modes each time they are read, so there is nothing left to lay out. */
	@Override public void revalidate() { }
	@Override public void revalidateScroll() { scrollY = Math.max(0, Math.min(scrollY, scrollHeight - getHeight())); }
	@Override public int getScrollHeight() { return scrollHeight; }
	@Override public int getScrollY() { return scrollY; }
	@Override public void setScrollY(int v) { scrollY = v; }
	@Override public int getSpriteId() { return spriteId; }
	@Override public int getModelId() { return modelId; }
	@Override public int getItemId() { return itemId; }
	@Override public int getItemQuantity() { return itemQuantity; }
	@Override public String getText() { return text; }
	@Override public void setText(String t) { text = t; }
	@Override public int getTextColor() { return textColor; }
	@Override public String[] getActions() { return actions; }
	@Override public Object[] getOnOpListener() { return onOpListener; }
	@Override public int getClickMask() { return actions == null ? 0 : 2; }
	@Override public int getContentType() { return contentType; }
	@Override public void setScrollHeight(int v) { scrollHeight = v; }
	@Override public void setTextColor(int rgb) { textColor = rgb; }
	@Override public void setFontId(int v) { fontId = v; }
	@Override public void setTextShadowed(boolean v) { textShadowed = v; }
	@Override public void setXTextAlignment(int v) { xTextAlignment = v; }
	@Override public void setYTextAlignment(int v) { yTextAlignment = v; }
	@Override public void setFilled(boolean v) { filled = v; }
	@Override public void setNoClickThrough(boolean v) { noClickThrough = v; }
	@Override public void setHasListener(boolean v) { hasListener = v; }
	@Override public void setOnOpListener(Object... args) { onOpListener = args; }
	@Override public void setOnMouseOverListener(Object... args) { onMouseOverListener = args; }
	@Override public void setOnMouseLeaveListener(Object... args) { onMouseLeaveListener = args; }

	@Override
	public void setAction(int i, String action)
	{
		if (actions == null || actions.length <= i)
		{
			actions = java.util.Arrays.copyOf(actions == null ? new String[0] : actions, i + 1);
		}
		actions[i] = action;
	}

	/** A dynamic child of the type at the index (or appended), with this widget's id. */
	@Override
	public Widget createChild(int i, int childType)
	{
		GameWidget w = new GameWidget(id);
		w.type = childType;
		w.parent = this;
		if (i < 0 || i >= children.size())
		{
			while (children.size() < i)
			{
				add(new GameWidget(id)).hidden = true;
			}
			w.index = children.size();
			children.add(w);
		}
		else
		{
			w.index = i;
			children.set(i, w);
		}
		return w;
	}
}
