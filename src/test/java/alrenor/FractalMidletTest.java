/*
 * Drives FractalMidlet in headless MicroEmulator, starting it once in startMidlet and sharing the
 * MIDlet, its canvas, the first view and the display size as static state across all tests. Each
 * test picks up the canvas where the previous one left it, so many first wait until no pass runs.
 * Private state is read by reflection: the view bounds, the zoom marker and stop_calc. Commands
 * run by passing the MIDlet's private Command fields to commandAction.
 */
package alrenor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** FractalMidlet as MicroEmulator runs it; Exit ends the MIDlet, so the tests run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FractalMidletTest {
    private static FractalMidlet midlet;
    private static FractalCanvas canvas;
    /**
     * View bounds right after start, which job6 expects reset to bring back.
     */
    private static long[] firstView;
    /**
     * Display size, used to map between pixels and view coordinates.
     */
    private static int w, h;

    @BeforeClass
    public static void startMidlet() {
        canvas = (FractalCanvas) Emulator.start("alrenor.FractalMidlet");
        midlet = (FractalMidlet) MIDletBridge.getCurrentMIDlet();
        firstView = view();
        w = canvas.displayWidth;
        h = canvas.displayHeight;
    }

    /**
     * getDeclaredField looks only at the runtime class, so the field must be declared there and
     * not inherited; any reflection failure fails the test.
     */
    private static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Marker as x, y, width and height in display pixels.
     */
    private static int[] marker() {
        return new int[] {(Integer) field(canvas, "zx"), (Integer) field(canvas, "zy"), (Integer) field(canvas, "zw"),
                (Integer) field(canvas, "zh")};
    }

    /**
     * Bounds as xa, xe, ya, ye, in units of 1e-7, which is why pixelAt scales by 1e7.
     */
    private static long[] view() {
        return new long[] {(Long) field(canvas, "xa"), (Long) field(canvas, "xe"), (Long) field(canvas, "ya"),
                (Long) field(canvas, "ye")};
    }

    /** Runs a command as the host does when it is chosen: the commands are private fields. */
    private static void command(String name) {
        midlet.commandAction((Command) field(midlet, name), Emulator.current());
    }

    private static void keys(int key, int times) {
        for (int i = 0; i < times; i++) {
            canvas.keyPressed(key);
        }
    }

    /**
     * True is read as no pass running; waitPassOver polls it for up to 30 s.
     */
    private static boolean passOver() {
        return (Boolean) field(canvas, "stop_calc");
    }

    private static void waitPassOver() {
        Emulator.waitFor(FractalMidletTest::passOver);
    }

    /** The pixel of back that shows the point x+yi of the current view. */
    private static int pixelAt(double x, double y) {
        long[] v = view();
        // Offset from the left edge divided by the width of one pixel, both truncated: with xa =
        // -2.25e7, xe = 0.75e7 and w = 240, each pixel spans 125000, so x = 0.5 gives 2.75e7 /
        // 125000 = column 220.
        long col = ((long) (x * 1e7) - v[0]) / ((v[1] - v[0]) / w);
        long row = ((long) (y * 1e7) - v[2]) / ((v[3] - v[2]) / h);
        return Emulator.pixel(canvas.back, (int) col, (int) row);
    }

    private static TextField openOptions() {
        command("optionCommand");
        Emulator.waitFor(() -> Emulator.current() instanceof Form);
        // The options form holds the limit text field as its first item.
        return (TextField) ((Form) Emulator.current()).get(0);
    }

    private static void setLimit(int limit) {
        openOptions().setString("" + limit);
        command("okCommand");
        // OK returns to the canvas; waiting for it keeps later commands from reaching the form.
        Emulator.waitFor(() -> Emulator.current() == canvas);
    }

    /** From the first view, starts a pass that takes seconds at limit 99999 and stops it at its first point. */
    private static void stoppedSlowPass() {
        waitPassOver();
        command("resetCommand");
        waitPassOver();
        setLimit(99999);
        // Marks pixel (0,0) so the wait below can tell when the new pass has overwritten it; black
        // is excluded as well.
        canvas.bg.setColor(0x123456);
        canvas.bg.fillRect(0, 0, 1, 1);
        command("startCommand");
        Emulator.waitFor(() -> Emulator.pixel(canvas.back, 0, 0) != 0x123456 && Emulator.pixel(canvas.back, 0, 0) != 0);
        command("stopCommand");
        waitPassOver();
    }

    @Test
    public void job1_startComputesTheSetIntoBack() {
        waitPassOver();
        // -0.2+0i lies in the set, which is drawn black.
        assertEquals(0x000000, pixelAt(-0.2, 0));
        // 0.5+0i leaves the circle of radius 2 after 6 iterations: palette colour 6.
        assertEquals(13846544, pixelAt(0.5, 0));
    }

    @Test
    public void job2_keysShrinkEnlargeMoveAndResetTheBlinkingMarker() {
        keys(Canvas.KEY_POUND, 3);
        // Three presses of # each take a pixel from every side while keeping the display's aspect
        // ratio: height h - 6, width (h - 6) * w / h.
        assertArrayEquals(new int[] {3, 3, (h - 6) * w / h, h - 6}, marker());
        keys(Canvas.KEY_STAR, 1);
        keys(Canvas.KEY_NUM6, 1);
        keys(Canvas.KEY_NUM8, 1);
        assertArrayEquals(new int[] {3, 3, (h - 4) * w / h, h - 4}, marker());
        Image screen = Image.createImage(w, h);
        canvas.paint(screen.getGraphics());
        int first = Emulator.pixel(screen, 3, 3);
        canvas.paint(screen.getGraphics());
        // Two paints differ by all bits at the marker's corner, so each paint inverts it, which
        // makes it blink.
        assertEquals(0xFFFFFF, first ^ Emulator.pixel(screen, 3, 3));
        keys(Canvas.KEY_NUM0, 1);
        // Key 0 leaves zoom mode and the marker fills the display again.
        assertFalse((Boolean) field(canvas, "zoom"));
        assertArrayEquals(new int[] {0, 0, w, h}, marker());
    }

    private static void assertMarkerInside() {
        int[] m = marker();
        assertTrue(m[0] >= 0 && m[1] >= 0 && m[0] + m[2] <= w && m[1] + m[3] <= h);
    }

    @Test
    public void job2b_markerNeverLeavesTheDisplayAndStopsShrinkingAtThree() {
        // Hundreds of moves and size changes try to push the marker past every edge.
        keys(Canvas.KEY_POUND, 10);
        keys(Canvas.KEY_NUM9, 300);
        assertMarkerInside();
        keys(Canvas.KEY_STAR, 300);
        assertMarkerInside();
        keys(Canvas.KEY_NUM1, 300);
        assertMarkerInside();
        keys(Canvas.KEY_POUND, 300);
        int[] smallest = marker();
        // The smallest marker has a side of at most 3 pixels; one more # must leave it as it is.
        assertTrue(smallest[2] > 0 && smallest[3] > 0 && (smallest[2] <= 3 || smallest[3] <= 3));
        keys(Canvas.KEY_POUND, 1);
        assertArrayEquals(smallest, marker());
        // Leaves zoom mode so the next test starts from a full-display marker.
        keys(Canvas.KEY_NUM0, 1);
    }

    @Test
    public void job3_key5AfterAPassComputesTheMarkedRegion() {
        waitPassOver();
        long[] before = view();
        keys(Canvas.KEY_POUND, 20);
        keys(Canvas.KEY_NUM6, 5);
        int[] m = marker();
        // Key 5 starts a pass at once, and the new bounds are the marker mapped linearly onto the
        // old view.
        keys(Canvas.KEY_NUM5, 1);
        assertFalse(passOver());
        double xs = before[1] - before[0], ys = before[3] - before[2];
        double[] marked = {before[0] + xs * m[0] / w, before[0] + xs * (m[0] + m[2]) / w, before[2] + ys * m[1] / h,
                before[2] + ys * (m[1] + m[3]) / h};
        for (int i = 0; i < 4; i++) {
            // The tolerance of 1e4 units, 0.001, absorbs integer rounding in the canvas.
            assertEquals(marked[i], view()[i], 1e4);
        }
    }

    @Test
    public void job3b_duringAPassKey5StartAndResetChangeNothing() {
        waitPassOver();
        // A slow pass at limit 99999 keeps the following key and commands inside a running pass.
        setLimit(99999);
        command("startCommand");
        long[] view = view();
        keys(Canvas.KEY_POUND, 5);
        keys(Canvas.KEY_NUM5, 1);
        command("startCommand");
        command("resetCommand");
        assertFalse(passOver());
        // Key 5, start and reset while computing leave view and limit as they were.
        assertArrayEquals(view, view());
        assertEquals(99999, canvas.getitmax());
        // Stops the pass and leaves zoom mode so the following tests find an idle canvas.
        command("stopCommand");
        keys(Canvas.KEY_NUM0, 1);
    }

    @Test
    public void job4_stopLeavesTheRestOfThePassUndone() {
        stoppedSlowPass();
        // 0.7+0i is outside the set, so black there shows the stopped pass never reached that
        // pixel.
        assertEquals(0x000000, pixelAt(0.7, 0));
    }

    @Test
    public void job5_startAfterStopAppliesTheZoomAndComputesToTheEnd() {
        stoppedSlowPass();
        long[] before = view();
        keys(Canvas.KEY_POUND, 1);
        setLimit(100);
        command("startCommand");
        // Start applies the pending zoom right away, narrowing the x range before the pass ends.
        assertTrue(view()[0] > before[0] && view()[1] < before[1]);
        waitPassOver();
        assertNotEquals(0x000000, pixelAt(0.7, 0));
    }

    @Test
    public void job6_resetRestoresTheFirstViewAndLimit100() {
        waitPassOver();
        keys(Canvas.KEY_POUND, 10);
        keys(Canvas.KEY_NUM5, 1);
        waitPassOver();
        setLimit(300);
        command("resetCommand");
        assertArrayEquals(firstView, view());
        // Reset brings back limit 100 and starts a new pass.
        assertEquals(100, canvas.getitmax());
        assertFalse(passOver());
    }

    @Test
    public void job7_optionsShowsTheLimitOkSetsItBackKeepsIt() {
        TextField field = openOptions();
        assertEquals("" + canvas.getitmax(), field.getString());
        // Room for five digits, enough for the 99999 the other tests set.
        assertEquals(5, field.getMaxSize());
        field.setString("250");
        command("okCommand");
        assertEquals(250, canvas.getitmax());
        field = openOptions();
        assertEquals("250", field.getString());
        field.setString("7");
        // Back discards the typed 7 and keeps 250.
        command("backCommand");
        Emulator.waitFor(() -> Emulator.current() == canvas);
        assertEquals(250, canvas.getitmax());
    }

    @Test(timeout = 30000)
    public void job8_exitStopsTheThreadAndEndsTheMidlet() {
        // Taken before Exit, since the check needs the same thread object; the 30 s timeout stops
        // a hang in Exit.
        Thread thread = (Thread) field(midlet, "thread");
        command("exitCommand");
        assertFalse(thread.isAlive());
        assertNotEquals(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
