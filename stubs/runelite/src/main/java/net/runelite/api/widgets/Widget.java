// Stand-in for the game API's Widget: one interface component (id = group << 16 | child).
package net.runelite.api.widgets;

import java.awt.Rectangle;
import net.runelite.api.Point;

public interface Widget
{
	int getId();

	int getType();

	int getIndex();

	Widget getParent();

	int getParentId();

	Widget getChild(int index);

	Widget[] getChildren();

	Widget[] getDynamicChildren();

	Widget[] getStaticChildren();

	Widget[] getNestedChildren();

	Rectangle getBounds();

	Point getCanvasLocation();

	int getWidth();

	int getHeight();

	int getRelativeX();

	int getRelativeY();

	int getOriginalX();

	void setOriginalX(int x);

	int getOriginalY();

	void setOriginalY(int y);

	int getOriginalWidth();

	void setOriginalWidth(int width);

	int getOriginalHeight();

	void setOriginalHeight(int height);

	int getXPositionMode();

	void setXPositionMode(int mode);

	int getYPositionMode();

	void setYPositionMode(int mode);

	int getWidthMode();

	void setWidthMode(int mode);

	int getHeightMode();

	void setHeightMode(int mode);

	void setForcedPosition(int x, int y);

	boolean isHidden();

	boolean isSelfHidden();

	void setHidden(boolean hidden);

	void revalidate();

	void revalidateScroll();

	int getScrollHeight();

	int getScrollY();

	void setScrollY(int scrollY);

	int getSpriteId();

	int getModelId();

	int getItemId();

	int getItemQuantity();

	String getText();

	void setText(String text);

	int getTextColor();

	String[] getActions();

	Object[] getOnOpListener();

	int getClickMask();

	int getContentType();

	Widget createChild(int index, int type);

	void setScrollHeight(int height);

	void setTextColor(int rgb);

	void setFontId(int id);

	void setTextShadowed(boolean shadowed);

	void setXTextAlignment(int alignment);

	void setYTextAlignment(int alignment);

	void setFilled(boolean filled);

	void setNoClickThrough(boolean noClickThrough);

	void setHasListener(boolean hasListener);

	void setAction(int index, String action);

	void setOnOpListener(Object... args);

	void setOnMouseOverListener(Object... args);

	void setOnMouseLeaveListener(Object... args);
}
