package alrenor;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;
import org.junit.Test;

public class SimpleFractalMidletTest {
    @Test
    public void job9_paintDrawsTheSet() {
        SimpleFractalCanvas canvas = (SimpleFractalCanvas) Emulator.start("alrenor.SimpleFractalMidlet");
        Image screen = Image.createImage(canvas.displayWidth, canvas.displayHeight);
        canvas.paint(screen.getGraphics());
        // Pixels are (x + 2.25) / 3 * width and (y + 1.5) / 3 * height, rounded down to even.
        int row = (int) (1.5 / 3 * canvas.displayHeight) & ~1;
        assertEquals(0x000000, Emulator.pixel(screen, (int) (2.05 / 3 * canvas.displayWidth) & ~1, row));
        // 0.5+0i leaves the circle of radius 2 after 6 iterations: palette colour 6.
        assertEquals(0x0000C0, Emulator.pixel(screen, (int) (2.75 / 3 * canvas.displayWidth) & ~1, row));
    }
}
