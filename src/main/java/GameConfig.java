import javax.microedition.lcdui.Canvas;

// The main canvas as the screens see it: the key flags and the state they share.
public abstract class GameConfig extends Canvas {

    // Key flags: set when a key is pressed, cleared by consumeKey().
    static boolean keyUp;
    static boolean keyDown;
    static boolean keyLeft;
    static boolean keyRight;
    // Select and 5.
    static boolean keyFire;
    // The right soft key.
    static boolean keyBack;
    // The left soft key, the second confirm.
    static boolean keySelect;
    // Digits 1 and 3: previous and next hero.
    static boolean keyPrev;
    static boolean keyNext;

    // Clears the pending key flags.
    static void consumeKey() {
        keyUp = keyDown = keyLeft = keyRight = false;
        keyFire = keyBack = keySelect = keyPrev = keyNext = false;
    }

    // data
    // Enemy strength read by EnemyStats: 0 easy, 1 normal, 2 hard.
    static int difficulty = 1;
}
