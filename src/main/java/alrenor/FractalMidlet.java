/*
 * Builds the fractal canvas with its five commands and an options form holding the iteration
 * limit, and handles every command in commandAction. startApp shows the canvas and runs the
 * canvas's run loop on its own thread. Stop, Start and Reset only set flags or zoom bounds on the
 * canvas, which that loop reads between pixels. Exit asks the loop to end and waits for it before
 * leaving.
 */
package alrenor;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class FractalMidlet extends MIDlet implements CommandListener {
    private Display display;
    private FractalCanvas canvas;
    private Command exitCommand, startCommand, stopCommand, resetCommand, optionCommand;
    private Form optionForm;
    private TextField itmaxField;
    private Command backCommand, okCommand;
    private Thread thread;

    public FractalMidlet() {
        canvas = new FractalCanvas();
        exitCommand = new Command("Exit", Command.EXIT, 1);
        startCommand = new Command("Start", Command.SCREEN, 1);
        stopCommand = new Command("Stop", Command.SCREEN, 2);
        resetCommand = new Command("Reset", Command.SCREEN, 2);
        optionCommand = new Command("Options", Command.SCREEN, 3);
        canvas.addCommand(exitCommand);
        canvas.addCommand(startCommand);
        canvas.addCommand(stopCommand);
        canvas.addCommand(resetCommand);
        canvas.addCommand(optionCommand);
        canvas.setCommandListener(this);

        backCommand = new Command("Back", Command.BACK, 1);
        okCommand = new Command("OK", Command.OK, 1);
        // The numeric field takes at most five digits, so a typed limit stays within 99999.
        itmaxField = new TextField("Iteration", null, 5, TextField.NUMERIC);
        optionForm = new Form("Options");
        optionForm.append(itmaxField);
        optionForm.addCommand(backCommand);
        optionForm.addCommand(okCommand);
        optionForm.setCommandListener(this);

    }

    protected void startApp() throws MIDletStateChangeException {
        display = Display.getDisplay(this);
        display.setCurrent(canvas);
        // The canvas runs its computation and idle loops on this thread. The host calls startApp
        // again when it resumes the MIDlet, and the thread is still running then.
        if (thread == null || !thread.isAlive()) {
            thread = new Thread(canvas);
            thread.start();
        }
    }

    protected void pauseApp() {}

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {}

    // Alle Befehle werden hier bearbeitet.
    public void commandAction(Command command, Displayable d) {
        if (command == exitCommand) {
            try {
                canvas.stop_thread();
                // join returns once run sees the stop flag, which it checks after each pixel and
                // during each idle pause.
                thread.join();
                destroyApp(false);
            } catch (Exception e) {
                System.out.println("Abbruch fehlgeschlagen: " + e);
            }
            notifyDestroyed();
        } else if (command == startCommand) {
            display.setCurrent(canvas);
            // run clears both stop flags on entry, so a new thread redraws the current region. A
            // live thread instead gets start_calc, which applies any zoom window only while
            // drawing is stopped.
            if (!thread.isAlive()) {
                thread = new Thread(canvas);
                thread.start();
            } else {
                canvas.start_calc();
            }
        } else if (command == stopCommand) {
            display.setCurrent(canvas);
            // Once this flag is set, the loop leaves the pixel loop and idles, repainting every
            // delay_zoom ms so the zoom frame blinks.
            canvas.stop_calc();
        } else if (command == resetCommand) {
            display.setCurrent(canvas);
            canvas.reset_calc();
        } else if (command == optionCommand) {
            // The form opens showing the current limit.
            itmaxField.setString("" + canvas.getitmax());
            display.setCurrent(optionForm);
        } else if (command == backCommand) {
            display.setCurrent(canvas);
        } else if (command == okCommand) {
            // Ein leeres Feld lässt die Grenze unverändert.
            try {
                // The run loop reads itmax for each pixel, so a new limit applies only to pixels
                // drawn after it.
                canvas.setitmax(Integer.parseInt(itmaxField.getString()));
            } catch (NumberFormatException e) {}
            display.setCurrent(canvas);
        }
    }
}
