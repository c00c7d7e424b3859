package alrenor;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

/** Starts a MIDlet as the host does, in MicroEmulator without a display, and reads what it shows. */
final class Emulator {
    private Emulator() {}

    /** Starts the MIDlet and returns its canvas once setCurrent has landed. */
    static Displayable start(String midletClass) {
        // MicroEmulator 2.0.4 clears its scheduled paint event outside the lock that put() holds, so a
        // repaint() from another thread can fail with a NullPointerException in EventDispatcher.put
        // while a paint is dispatched: unlimited, that now and then killed the computing thread of
        // FractalCanvas here. A phone's frame rate makes those dispatches, and so that failure, rare.
        EventDispatcher.maxFps = 25;
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", midletClass});
        waitFor(() -> current() instanceof Canvas);
        return current();
    }

    static Displayable current() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
    }

    /** Polls the state every 20 ms, for 30 s at the most. */
    static void waitFor(BooleanSupplier state) {
        for (int i = 0; i < 1500 && !state.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("state not reached within 30 s", state.getAsBoolean());
    }

    /** The RGB colour of one pixel, without alpha. */
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
