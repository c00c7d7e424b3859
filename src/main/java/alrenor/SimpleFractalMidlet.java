/*
 * Shows a SimpleFractalCanvas, whose paint computes and draws the whole image itself. startApp
 * makes it current and asks for a repaint, with no thread, commands or pause handling.
 */
package alrenor;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class SimpleFractalMidlet extends MIDlet {
    private Display display;
    private SimpleFractalCanvas canvas;
    
    public SimpleFractalMidlet() {
	canvas = new SimpleFractalCanvas();
    }

    protected void startApp() throws MIDletStateChangeException {
	display = Display.getDisplay(this);
	display.setCurrent(canvas);
	canvas.start();
    }

    protected void pauseApp() {}

    protected void destroyApp(boolean unconditional)
        throws MIDletStateChangeException {}
}
