// Stand-in for the host client's OverlayLayer: when in the frame an overlay is drawn.
package net.runelite.client.ui.overlay;

public enum OverlayLayer
{
	UNDER_WIDGETS,
	ABOVE_SCENE,
	ABOVE_WIDGETS,
	ALWAYS_ON_TOP
}
