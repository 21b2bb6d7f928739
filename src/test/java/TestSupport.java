import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

// Starts GameMIDlet in MicroEmulator's headless host once per test run, stops its frame loop so
// that the tests step frames themselves, and steps them.
public final class TestSupport {

    private static Graphics graphics;

    private TestSupport() {
    }

    /**
     * graphics doubles as the started flag and is set last, so a second call returns the running
     * MIDlet without starting another.
     */
    static synchronized GameMIDlet midlet() throws InterruptedException {
        if (graphics == null) {
            // The system class loader makes the MIDlet use the same classes as the tests, so
            // statics such as GameMIDlet.instance and GameData are shared.
            Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "game.jad",
                "--device", "org/microemu/device/large/device.xml", "GameMIDlet"});
            // This waits up to 200 × 50 ms = 10 s for the MIDlet and its canvas.
            for (int i = 0; i < 200 && (GameMIDlet.instance == null || GameMIDlet.instance.canvas == null); i++) {
                Thread.sleep(50);
            }
            // This stops the MIDlet's own frame loop; the pause lets a frame in progress end
            // before the tests step frames themselves.
            GameMIDlet.instance.canvas.running = false;
            Thread.sleep(200);
            // Frames paint into an off-screen image of 240 × 320.
            graphics = Image.createImage(240, 320).getGraphics();
        }
        return GameMIDlet.instance;
    }

    // A new canvas of the running MIDlet, as the MIDlet creates it.
    static GameCanvas canvas() throws InterruptedException {
        // Each call gives a fresh canvas, but GameData's statics carry over between tests.
        return new GameCanvas(midlet());
    }

    // One frame: the logic, then the drawing.
    static void step(GameCanvas canvas) {
        canvas.update();
        canvas.paint(graphics);
    }

    // Presses a key and runs one frame.
    static void press(GameCanvas canvas, int keyCode) {
        canvas.keyPressed(keyCode);
        step(canvas);
    }
}
