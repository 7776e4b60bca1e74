// Stand-in for the host client's OverlayPosition: where the renderer places an overlay.
package net.runelite.client.ui.overlay;

public enum OverlayPosition
{
	DETACHED,
	DYNAMIC,
	TOOLTIP,
	TOP_LEFT,
	TOP_CENTER,
	TOP_RIGHT,
	BOTTOM_LEFT,
	BOTTOM_RIGHT,
	ABOVE_CHATBOX_RIGHT,
	CANVAS_TOP_RIGHT
}
