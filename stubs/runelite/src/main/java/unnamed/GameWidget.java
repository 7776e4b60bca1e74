// Stand-in game: one interface component of the game's widget tree.
package unnamed;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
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
	final List<GameWidget> children = new ArrayList<>();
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

	GameWidget(int id)
	{
		this.id = id;
	}

	GameWidget add(GameWidget child)
	{
		child.parent = this;
		child.index = children.size();
		children.add(child);
		return child;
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

	@Override public Widget[] getChildren() { return children.toArray(new Widget[0]); }
	@Override public Widget[] getDynamicChildren() { return children.toArray(new Widget[0]); }
	@Override public Widget[] getStaticChildren() { return new Widget[0]; }
	@Override public Widget[] getNestedChildren() { return new Widget[0]; }

	@Override
	public Rectangle getBounds()
	{
		Point p = getCanvasLocation();
		return new Rectangle(p.getX(), p.getY(), width, height);
	}

	@Override
	public Point getCanvasLocation()
	{
		// a forced position stands in for the relative one until it is reset with -1,-1
		Point p = parent == null ? new Point(0, 0) : parent.getCanvasLocation();
		return new Point(p.getX() + (forcedX >= 0 ? forcedX : x), p.getY() + (forcedX >= 0 ? forcedY : y) - (parent == null ? 0 : parent.scrollY));
	}

	@Override public int getWidth() { return width; }
	@Override public int getHeight() { return height; }
	@Override public int getRelativeX() { return x; }
	@Override public int getRelativeY() { return y; }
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
	/** The stand-in's layout is fixed: sizes and positions are the ones set, so there is nothing to recompute. */
	@Override public void revalidate() { }
	@Override public void revalidateScroll() { scrollY = Math.max(0, Math.min(scrollY, scrollHeight - height)); }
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
