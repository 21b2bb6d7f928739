import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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

    // battle
    // Battle flags: screenState becomes 47 when a battle is over; inputLocked while its result
    // banners slide; instantWin ends the battle at once.
    static boolean inputLocked;
    static boolean instantWin;
    static int screenState;
    static int returnState;
    // Battles won.
    static int battleCount;
    // Opacity of fillAlphaRect, 0-255.
    static int alpha = 255;
    // The width of one character in pixels (set when a battle starts).
    static int charWidth;

    BattleState party;
    int mapId;
    int storyFlag;
    int expRate = 1;
    int popupId;
    // The "破" command entry.
    boolean breakEnabled;
    // The quests taken: questList[i][0] indexes quests; null when none.
    int[][] questList;
    Quest[] quests;
    // The scene actors of the field (none), ticked while a battle runs.
    SpriteData[] layers = new SpriteData[0];
    // The hero sprites by member id.
    SpriteData[] heroSprites = {new SpriteData("/spr/31.sprite", "/spr/31.png"),
        new SpriteData("/spr/26.sprite", "/spr/26.png"), new SpriteData("/spr/32.sprite", "/spr/32.png"),
        new SpriteData("/spr/25.sprite", "/spr/25.png")};
    // The battle effects, index effect id - 1.
    SpriteData[] effectSprites;

    abstract void switchScreen(int state);

    // The sprite of enemy kind (or other numbered sprite) id: {".sprite path", ".png path"}.
    static String[] spriteCoords(int id) {
        return new String[] {"/spr/" + id + ".sprite", "/spr/" + id + ".png"};
    }

    // Fills the box with copies of tile; leaves the clip at the whole screen.
    static void drawPanel(Graphics g, Image tile, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        for (int ty = y; ty < y + h; ty += tile.getHeight()) {
            for (int tx = x; tx < x + w; tx += tile.getWidth()) {
                g.drawImage(tile, tx, ty, 20);
            }
        }
        ResourceReader.resetClip(g);
    }

    // A frame around the box: pieces[0] the top-left corner (turned for the other three),
    // pieces[1] the top edge (flipped for the bottom), pieces[2] the left edge (mirrored for the
    // right). Leaves the clip at the whole screen.
    static void drawBorder(Graphics g, Image[] pieces, int x, int y, int w, int h) {
        ResourceReader.resetClip(g);
        int cw = pieces[0].getWidth();
        int ch = pieces[0].getHeight();
        for (int i = x + cw; i < x + w - cw; i += pieces[1].getWidth()) {
            g.drawImage(pieces[1], i, y, 20);
            ResourceReader.drawIcon(g, pieces[1], (byte) 1, i, y + h - pieces[1].getHeight());
        }
        for (int j = y + ch; j < y + h - ch; j += pieces[2].getHeight()) {
            g.drawImage(pieces[2], x, j, 20);
            ResourceReader.drawIcon(g, pieces[2], (byte) 2, x + w - pieces[2].getWidth(), j);
        }
        g.drawImage(pieces[0], x, y, 20);
        ResourceReader.drawIcon(g, pieces[0], (byte) 2, x + w - cw, y);
        ResourceReader.drawIcon(g, pieces[0], (byte) 1, x, y + h - ch);
        ResourceReader.drawIcon(g, pieces[0], (byte) 3, x + w - cw, y + h - ch);
    }

    // Fills the box with color at the opacity alpha.
    static void fillAlphaRect(Graphics g, int color, int x, int y, int w, int h) {
        int[] argb = new int[w * h];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = alpha << 24 | color & 0xffffff;
        }
        g.drawRGB(argb, 0, w, x, y, w, h, true);
    }
}
