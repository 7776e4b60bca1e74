/*
 * Adds "Sort all" and "Sort main" buttons to the bank and, when one is clicked, sends a text
 * command through a client script. Each client tick while logged in, onClientTick builds six child
 * widgets on the bank once, using the highest slot as a probe to tell whether they exist. It
 * records the bank width, and when that width changes it unhides and revalidates the children so
 * their right-anchored positions follow the new edge. shutDown hides the children on the client
 * thread and resets laidOutWidth.
 */
package net.runelite.client.plugins.slopscape;

import java.awt.Color;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.events.ClientTick;
import net.runelite.api.widgets.JavaScriptCallback;
import net.runelite.api.widgets.Widget;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;

@PluginDescriptor(
        name = "Bank sort",
        description = "SlopScape: Sort all and Sort main buttons in the bank (category tabs, combat first)",
        tags = {"slopscape", "bank", "sort", "tabs"},
        enabledByDefault = true
)
public class BankSortPlugin extends Plugin {
    /** Client script run with the command text. */
    static final int DOCHEAT_SCRIPT = 49;

    /** Child slots this plugin creates on the bank: fill, border and text for each of two buttons. */
    private static final int CHILD_BASE = 200;
    // Six slots from CHILD_BASE: button 0 uses 200 to 202 and button 1 uses 203 to 205, as fill,
    // border and text.
    private static final int CHILDREN = 6;

    @Inject private Client client;
    @Inject private ClientThread clientThread;

    // -1 means nothing is laid out, so the next tick with an existing bank sees a different width
    // and unhides and revalidates the children.
    private int laidOutWidth = -1;

    @Override
    protected void shutDown() {
        clientThread.invokeLater(() -> {
            Widget universe = client.getWidget(786433);
            if (universe != null) {
                for (int i = 0; i < CHILDREN; i++) {
                    Widget child = universe.getChild(CHILD_BASE + i);
                    if (child != null) {
                        // Children are hidden rather than removed, so on a restart the probe finds
                        // them and the -1 width makes the next tick show them again.
                        child.setHidden(true);
                    }
                }
                universe.revalidate();
            }
            laidOutWidth = -1;
        });
    }

    @Subscribe
    public void onClientTick(ClientTick event) {
        if (client.getGameState() != GameState.LOGGED_IN) {
            return;
        }
        Widget universe = client.getWidget(786433);
        if (universe == null || universe.isHidden()) {
            laidOutWidth = -1;
            return;
        }
        // Slot 205 is the last child button() creates, so its presence means both buttons were
        // built.
        Widget probe = universe.getChild(CHILD_BASE + 5);
        if (probe == null) {
            button(universe, 0, BankSortLayout.allRight(), BankSortLayout.WIDTH_ALL, "Sort all",
                    "Sort all tabs", "banksort all");
            button(universe, 1, BankSortLayout.mainRight(), BankSortLayout.WIDTH_MAIN, "Sort main",
                    "Sort main tab only", "banksort main");
            // Recording the width here stops the next tick from treating the fresh buttons as
            // needing re-placement.
            laidOutWidth = universe.getWidth();
            universe.revalidate();
            return;
        }
        if (universe.getWidth() != laidOutWidth) {
            // The bank changed width: re-place the buttons against its right edge.
            laidOutWidth = universe.getWidth();
            for (int i = 0; i < CHILDREN; i++) {
                Widget child = universe.getChild(CHILD_BASE + i);
                if (child != null) {
                    child.setHidden(false);
                    // Revalidation recomputes the right-anchored x, for example Sort main at 488 -
                    // 60 - 34 = 394 in a 488-wide bank.
                    child.revalidate();
                }
            }
        }
    }

    /** Adds one button: filled background, border and a clickable orange label. */
    private void button(Widget universe, int slot, int right, int width, String label,
                        String action, final String command) {
        // For slot 1, base is 203: fill 203, border 204, text 205.
        int base = CHILD_BASE + slot * 3;
        // Type 3 is a rectangle and type 4 is text; rectangles take their colour from
        // setTextColor.
        Widget fill = universe.createChild(base, 3);
        fill.setFilled(true);
        fill.setTextColor(rgb(SlopStyle.BTN));
        place(fill, right, width);

        Widget border = universe.createChild(base + 1, 3);
        border.setFilled(false);
        border.setTextColor(rgb(SlopStyle.FRAME_LIGHT));
        place(border, right, width);

        Widget text = universe.createChild(base + 2, 4);
        text.setText(label);
        text.setFontId(494);
        text.setTextColor(rgb(SlopStyle.ORANGE));
        text.setTextShadowed(true);
        text.setXTextAlignment(1);
        text.setYTextAlignment(1);
        place(text, right, width);

        // Clicks on the label must not reach the widgets behind it.
        text.setNoClickThrough(true);
        text.setAction(0, action);
        text.setOnOpListener((JavaScriptCallback) e -> sendCommand(command));
        // The hover listeners swap fill and label colours and the leave listener restores them,
        // both acting on the widgets captured from this call.
        text.setOnMouseOverListener((JavaScriptCallback) e -> {
            fill.setTextColor(rgb(SlopStyle.BTN_HOT));
            text.setTextColor(rgb(SlopStyle.WHITE));
        });
        text.setOnMouseLeaveListener((JavaScriptCallback) e -> {
            fill.setTextColor(rgb(SlopStyle.BTN));
            text.setTextColor(rgb(SlopStyle.ORANGE));
        });
        text.setHasListener(true);

        fill.revalidate();
        border.revalidate();
        text.revalidate();
    }

    private static void place(Widget w, int right, int width) {
        w.setXPositionMode(2);
        w.setYPositionMode(0);
        // X position mode 2 measures from the right edge: x = parent width - width - right, so
        // Sort all in a 488-wide bank sits at 488 - 46 - 100 = 342.
        w.setOriginalX(right);
        w.setOriginalY(BankSortLayout.TOP);
        w.setOriginalWidth(width);
        w.setOriginalHeight(BankSortLayout.HEIGHT);
        w.setWidthMode(0);
        w.setHeightMode(0);
    }

    private static int rgb(Color c) {
        // The mask drops the alpha byte and keeps the 24-bit RGB value.
        return c.getRGB() & 0xFFFFFF;
    }

    private void sendCommand(final String command) {
        clientThread.invokeLater(() -> {
            // Game state is checked again because it can change between the click and this
            // deferred run.
            if (client.getGameState() != GameState.LOGGED_IN) {
                return;
            }
            // setCanSendPackets(true) lets the script run with the command text send packets.
            client.createScriptEventBuilder(DOCHEAT_SCRIPT, command)
                    .build()
                    .setCanSendPackets(true)
                    .run();
        });
    }
}
