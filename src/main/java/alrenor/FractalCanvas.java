package alrenor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Computes the Mandelbrot set in fixed point on its own thread into the off-screen image back.
 * paint only copies that image and draws the zoom marker over it.
 */
public class FractalCanvas extends Canvas implements Runnable {
    /* Farbtabelle */
    private int[] colors = {13180694, 13247254, 13380115, 13645845, 13383189, 13778198, 13846544, 13912845, 14243854,
            14244623, 14311182, 14377997, 14510091, 14446093, 14906633, 15173131, 15107585, 15572490, 15836682,
            15838470, 15641856, 16235776, 16102912, 16369167, 16568067, 16504074, 16573699, 16180746, 15590400,
            15131145, 14670857, 14211849, 13554944, 12964608, 12505615, 11914250, 11584783, 10863887, 10470413,
            10010880, 9419532, 9617422, 8369427, 8435730, 7844626, 7451406, 7320079, 6925330, 6926353, 5612572, 5941789,
            5153821, 4695070, 3840800, 3447590, 3382302, 2989087, 2857762, 2135078, 1807140, 1610789, 234289, 35891,
            625978, 557891, 822347, 33866, 298332, 953442, 560492, 35964, 562068, 365725, 757140, 627878, 40382, 562358,
            891844, 40399, 1416148, 2071255, 1347014, 1938385, 1342645, 885956, 818107, 881587, 1076396, 222115,
            1268382, 545427, 676759, 608913, 868996, 410506, 866689, 1127033, 1192313, 1387636, 1583729, 1581929,
            1776223, 1580135, 1907298, 1905241, 1970265, 2297433, 3149146, 3214426, 3803993, 4917851, 5310810, 5966682,
            7538785, 7012698, 8127330, 8519776, 9112162, 9702243, 10749283, 11405668, 12717928, 12386402, 12845155,
            12910681, 12976203, 13043010, 12978745, 12913194, 12913441, 12915227, 12849690, 12854059, 12784155,
            12722730};
    int displayWidth;
    int displayHeight;
    Image back;
    Graphics bg;
    /**
     * Coordinates are longs scaled by f, so f stands for 1.0. A product of two values is divided
     * by f once to keep that scale, so intermediate products grow with the square of f.
     */
    private long f = 10000000; // Grundeinheit
    /**
     * The same unit as an int, used for the zoom window's aspect arithmetic.
     */
    private int fi = 10000000; // integer f
    private long xa; // x beim Punkt links oben
    private long xe; // x beim Punkt rechts unten
    private long ya; // y beim Punkt links oben
    private long ye; // y beim Punkt rechts unten
    private int itmax; // Maximale Anzahl an Iterationen
    private boolean stop_thread;
    private boolean stop_calc;
    private int delay_calc = 0; // Verzögerung nach jedem Pixel
    private int delay_zoom = 50; // Verzögerung des Markers
    private boolean zoom;
    private int zx, zy, zw, zh;
    private int zoomColor;

    public FractalCanvas() {
        zoomColor = 0xFFFFFF;
        displayWidth = getWidth();
        displayHeight = getHeight();
        back = Image.createImage(displayWidth, displayHeight);
        bg = back.getGraphics();
        init_calc();
    }

    public void init_calc() {
        // A reset also restores this limit, discarding any value set through setitmax.
        itmax = 100;
        xa = -225 * f / 100;
        xe = 75 * f / 100;
        ya = -150 * f / 100;
        ye = 150 * f / 100;
        // Scales the x range by width/height so pixels come out square. For example, 240x320 gives
        // a factor of 0.75f and xa = -1.6875f.
        xa = xa * (displayWidth * f / displayHeight) / f;
        xe = xe * (displayWidth * f / displayHeight) / f;
        zoom = false;
        zx = 0;
        zy = 0;
        zw = displayWidth;
        zh = displayHeight;
    }

    public void paint(Graphics g) {
        g.drawImage(back, 0, 0, g.LEFT | g.TOP);
        if (zoom) {
            // Rechteck für Zoom
            g.setColor(zoomColor);
            g.setStrokeStyle(g.DOTTED);
            // drawRect covers width+1 by height+1 pixels, so subtracting one outlines exactly zw
            // by zh.
            g.drawRect(zx, zy, zw - 1, zh - 1);
            g.setStrokeStyle(g.SOLID);
            // Farbe wechselt bei jedem Zeichnen
            if (zoomColor == 0xFFFFFF) {
                zoomColor = 0x000000;
            } else {
                zoomColor = 0xFFFFFF;
            }
        }
    }

    public void run() {
        long x, y; // virtuelle Position des Punktes im Bild
        long x_delta, y_delta; // Versatz
        long xzw, xzh; // Iterationswerte (expandiert)
        long xq, yq; // Quadrate der Iterationswerte
        int it; // Anzahl an Iterationen eines Punktes
        stop_thread = false;
        stop_calc = false;
        while (!stop_thread) {
            bg.setColor(0x000000);
            bg.fillRect(0, 0, displayWidth - 1, displayHeight - 1);
            // This is the size of one pixel in units of f. For example, a span of 3f over 240
            // pixels gives 125000.
            x_delta = (xe - xa) / displayWidth;
            y_delta = (ye - ya) / displayHeight;
            x = xa;
            // Columns are the outer loop and rows the inner one. Both stop flags are checked per
            // point, so a stop takes effect after the current point.
            while (x <= xe && !stop_calc && !stop_thread) {
                y = ya;
                while (y <= ye && !stop_calc && !stop_thread) {
                    xzw = 0;
                    xzh = 0;
                    it = 0;
                    do {
                        // These are squares of the previous value. The loop ends once |z|^2
                        // reaches 4, which is 4f in this scale, or when itmax is reached.
                        xq = xzw * xzw / f;
                        yq = xzh * xzh / f;
                        it++;
                        // xzh must be updated before xzw because it needs the old xzw. The real
                        // part only uses the squares saved above.
                        xzh = 2 * xzw * xzh / f + y;
                        xzw = xq - yq + x;
                    } while (xq + yq < 4 * f && it < itmax);
                    bg.setColor(it2C(it));
                    // Maps the point back to its pixel. A drawRect of size 1 covers 2x2 pixels.
                    bg.drawRect((int) ((x - xa) / x_delta), (int) ((y - ya) / y_delta), 1, 1);
                    try {
                        Thread.sleep(delay_calc);
                    } catch (InterruptedException e) {}
                    // Repainting after every point shows the image while it is being built.
                    repaint();
                    y += y_delta;
                }
                x += x_delta;
            }
            // Marks the pass as finished. start_calc and reset_calc act only while this is true,
            // and clearing it ends the idle loop below and starts a new pass.
            stop_calc = true;
            while (stop_calc && !stop_thread) {
                // Warten (Leerlauf)
                try {
                    Thread.sleep(delay_zoom);
                } catch (InterruptedException e) {}
                repaint();
            }
        }
    }

    /*
     * Berechnet die Farbe eines Punktes anhand von der
     * Anzahl an Iterationen, die notwendig war,
     * um diesen zu bestimmen.
     */
    private int it2C(int it) {
        // Points that never escaped are drawn black.
        if (it >= itmax) {
            return 0x000000;
        }
        return colors[it % colors.length];
    }

    // Die nächsten Methoden werden vom Interface aufgerufen

    public void stop_thread() {
        stop_thread = true;
    }

    public void stop_calc() {
        stop_calc = true;
    }

    public void start_calc() {
        long xna; // neuer x-Wert der linken, oberen Ecke des virtuellen Bildes
        long xne; // neuer x-Wert der rechten, unteren Ecke des virtuellen Bildes
        long yna; // neuer y-Wert der linken, oberen Ecke des virtuellen Bildes
        long yne; // neuer y-Wert der rechten, unteren Ecke des virtuellen Bildes

        // Zoom übernehmen
        if (stop_calc) {
            if (zoom) {
                // Moves each bound inward by the marker's pixel offset times the span per pixel.
                // For example, zx=10 on 240 pixels with a span of 3f moves xa right by 0.125f.
                xna = xa + Math.abs(xa - xe) * zx * f / displayWidth / f;
                xne = xe - Math.abs(xa - xe) * (displayWidth - zx - zw) * f / displayWidth / f;
                yna = ya + Math.abs(ya - ye) * zy * f / displayHeight / f;
                yne = ye - Math.abs(ya - ye) * (displayHeight - zy - zh) * f / displayHeight / f;
                xa = xna;
                xe = xne;
                ya = yna;
                ye = yne;
            }
            // Clearing the flag lets run leave its idle loop and compute the new region.
            stop_calc = false;
            zoom = false;
        }
    }

    public void reset_calc() {
        // Restores the initial view and limit, but only after a stop or a finished pass.
        if (stop_calc) {
            stop_calc = false;
            init_calc();
        }
    }

    public void keyPressed(int keyCode) {
        // Keys 1-9 move the marker as they are laid out around 5, and 5 applies the zoom. *
        // enlarges the marker, # shrinks it and 0 resets it.
        switch (keyCode) {
        case KEY_NUM1:
            moveZoom(-1, -1);
            break;
        case KEY_NUM2:
            moveZoom(0, -1);
            break;
        case KEY_NUM3:
            moveZoom(1, -1);
            break;
        case KEY_NUM4:
            moveZoom(-1, 0);
            break;
        case KEY_NUM5:
            start_calc();
            break;
        case KEY_NUM6:
            moveZoom(1, 0);
            break;
        case KEY_NUM7:
            moveZoom(-1, 1);
            break;
        case KEY_NUM8:
            moveZoom(0, 1);
            break;
        case KEY_NUM9:
            moveZoom(1, 1);
            break;
        case KEY_STAR:
            zoom(-1);
            break;
        case KEY_NUM0:
            zoom(0);
            break;
        case KEY_POUND:
            zoom(1);
            break;
        }
    }

    /*
     * Verändert die Größe des Zoomfensters:
     * bei a > 0 wird es verkleinert,
     * bei a < 0 vergrößert,
     * bei a == 0 wird der Zoom zurückgesetzt.
     */
    private void zoom(int a) {
        if (a < 0) { // Fenstergröße erhöhen
            // Grows by one pixel on each side, but only while at least one pixel of room remains
            // on every side.
            if (zx > 0 && zy > 0 && zx + zw + 1 < displayWidth && zy + zh + 1 < displayHeight) {
                zoom = true;
                zx--;
                zy--;
                zh = zh + 2;
                // The width follows the height at the display's aspect ratio, in units of fi. For
                // example, zh=100 on 240x320 gives zw=75.
                zw = (int) (zh * ((long) displayWidth * fi / displayHeight) / fi);
            }
        } else if (a > 0) { // Fenstergröße reduzieren
            // Stops shrinking once zw or zh is 3 or less.
            if (zx < displayWidth && zy < displayHeight && zw > 3 && zh > 3) {
                zoom = true;
                zx++;
                zy++;
                zh = zh - 2;
                zw = (int) (zh * ((long) displayWidth * fi / displayHeight) / fi);
            }
        } else if (a == 0) { // Setzt den Zoom zurück
            zoom = false;
            zx = 0;
            zy = 0;
            zw = displayWidth;
            zh = displayHeight;
        }
    }

    /*
     * Methode zum Verschieben des Zoomfensters
     * horizontal nach rechts, wenn i > 0,
     * horizontal nach links, wenn i < 0,
     * vertikal nach unten, wenn j  > 0,
     * und vertikal nach oben, wenn j < 0 mit Einheit Pixel.
     */
    private void moveZoom(int i, int j) {
        // Moves by one pixel only if the marker stays inside the display.
        if (zx + i + zw < displayWidth && zy + j + zh < displayHeight && zx + i >= 0 && zy + j >= 0) {
            zoom = true;
            zx = zx + i;
            zy = zy + j;
        }
    }

    public void setitmax(int i) {
        // run reads this on every point, so a new limit applies from the next point on.
        itmax = i;
    }

    public int getitmax() {
        return itmax;
    }
}
