package net.runelite.client.headless;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.imageio.ImageIO;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

import net.runelite.client.ui.NavigationButton;
import net.runelite.client.ui.PluginPanel;

/**
 * The plugins' side panels for the phone. The nav buttons that carry a panel are listed with their
 * icons; one at a time is open: activated, laid out off-screen at the host's panel width and its
 * own height, and printed into pixels, again every {@value #REDRAW_MS} ms while it stays open (the
 * frame seq moves only when the pixels change). The phone's hover, click, long press (the right
 * button), wheel and text reach the component under the point; the last text field clicked takes
 * the text. All Swing work runs on the EDT.
 */
public final class HostPanelBridge
{
	private static final int REDRAW_MS = 400;

	/** One rendered frame: width, height, ARGB pixels and its seq. */
	private static final class Frame
	{
		final int w;
		final int h;
		final int[] px;
		final int seq;

		Frame(int w, int h, int[] px, int seq)
		{
			this.w = w;
			this.h = h;
			this.px = px;
			this.seq = seq;
		}
	}

	private static volatile Frame frame = new Frame(0, 0, new int[0], 0);
	// EDT only
	private static PluginPanel open;
	private static JTextComponent textTarget;
	private static final Timer redraw = new Timer(REDRAW_MS, e -> render());

	private HostPanelBridge()
	{
	}

	private static List<NavigationButton> panels()
	{
		List<NavigationButton> out = new ArrayList<>();
		for (NavigationButton b : MobileUiBridge.navButtonsSorted())
		{
			if (b.getPanel() != null)
			{
				out.add(b);
			}
		}
		return out;
	}

	/** The panels in display order, [{index,tooltip,iconPng}] with the icon as base64 PNG. */
	public static String listPanels()
	{
		StringBuilder sb = new StringBuilder("[");
		List<NavigationButton> panels = panels();
		for (int i = 0; i < panels.size(); i++)
		{
			NavigationButton b = panels.get(i);
			sb.append(i > 0 ? "," : "").append("{\"index\":").append(i)
				.append(",\"tooltip\":").append(BridgeJson.quoted(b.getTooltip()));
			if (b.getIcon() != null)
			{
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				try
				{
					ImageIO.write(b.getIcon(), "png", png);
					sb.append(",\"iconPng\":\"").append(Base64.getEncoder().encodeToString(png.toByteArray())).append('"');
				}
				catch (IOException ex)
				{
					BridgeFaults.note("HostPanelBridge.icon", ex);
				}
			}
			sb.append('}');
		}
		return sb.append(']').toString();
	}

	/** Opens the panel at {@code index} of {@link #listPanels}, closing the one open before. */
	public static String openPanel(int index)
	{
		List<NavigationButton> panels = panels();
		if (index < 0 || index >= panels.size())
		{
			return "{\"ok\":false,\"error\":\"no-such-panel\"}";
		}
		PluginPanel pp = panels.get(index).getPanel();
		return edt(() ->
		{
			close();
			open = pp;
			pp.onActivate();
			render();
			redraw.start();
			return "{\"ok\":true,\"tooltip\":" + BridgeJson.quoted(panels.get(index).getTooltip()) + "}";
		});
	}

	public static String closePanel()
	{
		return edt(() ->
		{
			close();
			return "{\"ok\":true}";
		});
	}

	private static void close()
	{
		redraw.stop();
		if (open != null)
		{
			open.onDeactivate();
		}
		open = null;
		textTarget = null;
	}

	/** Lays the open panel out at the panel width and its preferred height and prints it. */
	private static void render()
	{
		PluginPanel pp = open;
		if (pp == null)
		{
			return;
		}
		int w = PluginPanel.PANEL_WIDTH;
		pp.setSize(w, Math.max(1, pp.getPreferredSize().height));
		layout(pp);
		int h = Math.max(1, pp.getPreferredSize().height);
		pp.setSize(w, h);
		layout(pp);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		try
		{
			pp.printAll(g);
		}
		finally
		{
			g.dispose();
		}
		int[] px = img.getRGB(0, 0, w, h, null, 0, w);
		Frame f = frame;
		if (f.w != w || f.h != h || !Arrays.equals(f.px, px))
		{
			frame = new Frame(w, h, px, f.seq + 1);
		}
	}

	/** A panel has no peer, so it is laid out by hand: each container, then its children. */
	private static void layout(Container c)
	{
		c.doLayout();
		for (Component child : c.getComponents())
		{
			if (child instanceof Container)
			{
				layout((Container) child);
			}
		}
	}

	public static int panelWidth()
	{
		return frame.w;
	}

	public static int panelHeight()
	{
		return frame.h;
	}

	public static int panelFrameSeq()
	{
		return frame.seq;
	}

	public static int[] panelPixels()
	{
		return frame.px;
	}

	// ------------------------------------------------------------------ input

	/** Hover. */
	public static String panelMove(int x, int y)
	{
		return mouse(x, y, MouseEvent.BUTTON1, MouseEvent.MOUSE_MOVED);
	}

	/** A left click; a text field clicked takes the text that follows. */
	public static String panelClick(int x, int y)
	{
		return mouse(x, y, MouseEvent.BUTTON1, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED);
	}

	/** A long press is the right button: the component's menu. */
	public static String panelLongPress(int x, int y)
	{
		return mouse(x, y, MouseEvent.BUTTON3, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED);
	}

	public static String panelWheel(int x, int y, int rotation)
	{
		return at(x, y, (c, p) -> c.dispatchEvent(new MouseWheelEvent(c, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0,
			p.x, p.y, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, rotation)));
	}

	private static String mouse(int x, int y, int button, int... ids)
	{
		return at(x, y, (c, p) ->
		{
			long t = System.currentTimeMillis();
			for (int id : ids)
			{
				int mods = id == MouseEvent.MOUSE_PRESSED ? InputEvent.getMaskForButton(button) : 0;
				c.dispatchEvent(new MouseEvent(c, id, t, mods, p.x, p.y, 1,
					button == MouseEvent.BUTTON3 && id == MouseEvent.MOUSE_PRESSED, id == MouseEvent.MOUSE_MOVED ? 0 : button));
			}
			if (has(ids, MouseEvent.MOUSE_CLICKED))
			{
				Component text = SwingUtilities.getAncestorOfClass(JTextComponent.class, c);
				text = c instanceof JTextComponent ? c : text;
				textTarget = text != null && ((JTextComponent) text).isEditable() ? (JTextComponent) text : null;
			}
		});
	}

	private static boolean has(int[] ids, int id)
	{
		for (int i : ids)
		{
			if (i == id)
			{
				return true;
			}
		}
		return false;
	}

	private interface Hit
	{
		void on(Component c, Point p);
	}

	/** Runs {@code hit} on the deepest component under panel point (x, y), then redraws. */
	private static String at(int x, int y, Hit hit)
	{
		return edt(() ->
		{
			if (open == null)
			{
				return "{\"ok\":false,\"error\":\"no-panel\"}";
			}
			Component c = SwingUtilities.getDeepestComponentAt(open, x, y);
			if (c == null)
			{
				return "{\"ok\":false,\"error\":\"outside\"}";
			}
			hit.on(c, SwingUtilities.convertPoint(open, x, y, c));
			render();
			return "{\"ok\":true,\"component\":" + BridgeJson.quoted(c.getClass().getSimpleName()) + "}";
		});
	}

	// ------------------------------------------------------------------ text

	public static boolean isPanelTextActive()
	{
		return edt(() -> textTarget != null, false);
	}

	public static String getPanelText()
	{
		return edt(() -> textTarget == null ? "" : textTarget.getText(), "");
	}

	/** Replaces the text of the field in use with what the phone's field holds. */
	public static String panelText(String text)
	{
		return edt(() ->
		{
			if (textTarget == null)
			{
				return "{\"ok\":false,\"error\":\"no-text-field\"}";
			}
			textTarget.setText(text);
			render();
			return "{\"ok\":true}";
		});
	}

	/** A key for the field in use; Enter submits a one-line field. */
	public static String panelKey(int vk)
	{
		return edt(() ->
		{
			if (!(textTarget instanceof JTextField) || vk != java.awt.event.KeyEvent.VK_ENTER)
			{
				return "{\"ok\":false,\"error\":\"no-text-field\"}";
			}
			((JTextField) textTarget).postActionEvent();
			render();
			return "{\"ok\":true}";
		});
	}

	/** Runs on the EDT and waits; a fault comes back as an error ack. */
	private static String edt(Callable<String> what)
	{
		return edt(what, "{\"ok\":false,\"error\":\"fault\"}");
	}

	private static <T> T edt(Callable<T> what, T onFault)
	{
		FutureTask<T> task = new FutureTask<>(what);
		if (SwingUtilities.isEventDispatchThread())
		{
			task.run();
		}
		else
		{
			SwingUtilities.invokeLater(task);
		}
		try
		{
			return task.get();
		}
		catch (Exception ex)
		{
			BridgeFaults.note("HostPanelBridge", ex);
			return onFault;
		}
	}
}
