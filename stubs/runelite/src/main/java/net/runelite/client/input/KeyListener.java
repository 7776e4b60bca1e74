// Stand-in for the host client's KeyListener: an AWT key listener that the KeyManager calls.
package net.runelite.client.input;

public interface KeyListener extends java.awt.event.KeyListener
{
}
