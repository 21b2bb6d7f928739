import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

// The MIDlet: creates the game canvas, shows it full screen and starts its frame loop.
public class GameMIDlet extends MIDlet {

    // The running MIDlet, for its properties and platform requests.
    static GameMIDlet instance;

    GameCanvas canvas;

    public GameMIDlet() {
        instance = this;
    }

    protected void startApp() throws MIDletStateChangeException {
        // startApp runs again after every pause. The canvas and its frame loop are created only on
        // the first call.
        if (canvas == null) {
            canvas = new GameCanvas(this);
            canvas.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            // Only the frame loop's flag is cleared; the loop stops on its next check.
            canvas.running = false;
        }
    }

    // Leaving the game ends the MIDlet.
    void exit() {
        // MIDP does not call destroyApp after notifyDestroyed, so it is called here first.
        destroyApp(true);
        notifyDestroyed();
    }
}
