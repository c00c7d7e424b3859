package alrenor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Computes the whole picture inside paint, so every repaint recomputes it. Here f is 10^4 and the
 * x range is not corrected for aspect.
 */
public class SimpleFractalCanvas extends Canvas {
    /* Grundfarben für die Fraktale Berechnungen */
    private int[] colors = {0xFFFF00,
                            0x00FFFF,
                            0xFF00FF,
                            0xFFFF00,
                            0xC00000,
                            0x00C000,
                            0x0000C0,
                            0x80FFFF,
                            0xFF80FF,
                            0xFFFF80};
    private static final int whiteColor = 0xFFFFFF;
    private static final int blackColor = 0x000000;
    private int size_x = 100;
    private int size_y = 100;
    private long f = 10000; // Grundeinheit
    private long xa = -225 * f / 100; // x beim Punkt links oben
    private long xe = 75 * f / 100; // x beim Punkt rechts unten
    private long ya = -150 * f / 100; // y beim Punkt links oben
    private long ye = 150 * f / 100; // y beim Punkt rechts unten
    private int itmax = 15; // Maximale Anzahl an Iterationen
    int displayWidth;
    int displayHeight;

    public SimpleFractalCanvas() {
        displayHeight = getHeight();
        displayWidth = getWidth();
        // The sampling grid spans the full display.
        size_x = displayWidth;
        size_y = displayHeight;
    }

    public void start() {
        repaint();
    }

    public void paint(Graphics g) {
        long xzw, xzh; // Iterationswerte
        long xq, yq; // Quadrate der Iterationswerte
        long x, y; // virtuelle Position des Punktes im Bild
        long x_delta, y_delta; // Versatz
        int it; // Anzahl an Iterationen eines Punktes
        g.setColor(blackColor);
        g.fillRect(0, 0, displayWidth - 1, displayHeight - 1);
        // Points are sampled on every second pixel in each direction. A drawRect of size 1 covers
        // 2x2 pixels, so the gaps are filled with a quarter of the work.
        x_delta = (xe - xa) / size_x;
        y_delta = (ye - ya) / size_y;
        for (x = xa; x <= xe; x = x + 2 * x_delta) {
            for (y = ya; y <= ye; y = y + 2 * y_delta) {
                xzw = 0;
                xzh = 0;
                it = 0;
                do {
                    xq = xzw * xzw / f;
                    yq = xzh * xzh / f;
                    it++;
                    xzh = 2 * xzw * xzh / f + y;
                    xzw = xq - yq + x;
                } while (xq + yq < 4 * f && it < itmax);
                g.setColor(it2C(it));
                g.drawRect((int)((x - xa) / x_delta), (int)((y - ya) / y_delta), 1, 1);
            }
        }
    }

    /* Berechnet die Farbe eines Punktes
     * anhand von der Anzahl an Iterationen,
     * die notwendig war, um diesen zu bestimmen.
     */
    private int it2C(int it) {
        if (it >= itmax) {
            return blackColor;
        }
        return colors[it % colors.length];
    }
}
