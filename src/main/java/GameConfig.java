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
        // Clears all nine flags at once, so any press not yet handled by the current screen is
        // dropped.
        keyUp = keyDown = keyLeft = keyRight = false;
        keyFire = keyBack = keySelect = keyPrev = keyNext = false;
    }

    // Enemy strength read by EnemyStats: 0 easy, 1 normal, 2 hard.
    static int difficulty = 1;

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
    SpriteData[] sceneActors = new SpriteData[0];
    // The hero sprites by member id.
    SpriteData[] heroSprites = {new SpriteData("/spr/31.sprite", "/spr/31.png"),
        new SpriteData("/spr/26.sprite", "/spr/26.png"), new SpriteData("/spr/32.sprite", "/spr/32.png"),
        new SpriteData("/spr/25.sprite", "/spr/25.png")};

    abstract void switchScreen(int state);

    // The sprite of enemy kind (or other numbered sprite) id: {".sprite path", ".png path"}.
    static String[] spritePaths(int id) {
        // For example, id 31 gives {"/spr/31.sprite", "/spr/31.png"}.
        return new String[] {"/spr/" + id + ".sprite", "/spr/" + id + ".png"};
    }

    // Fills the box with copies of tile; leaves the clip at the whole screen.
    static void drawPanel(Graphics g, Image tile, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        // Copies are laid from the top-left corner. The last column and row may run past the box;
        // the clip set above cuts them off.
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
        // The clip is reset first, so a clip left by an earlier call can't hide parts of the
        // frame.
        ResourceReader.resetClip(g);
        int cw = pieces[0].getWidth();
        int ch = pieces[0].getHeight();
        // Edges run between the corners and may overshoot under the far corner. The corners are
        // drawn after the edges so they cover that overshoot.
        for (int i = x + cw; i < x + w - cw; i += pieces[1].getWidth()) {
            g.drawImage(pieces[1], i, y, 20);
            ResourceReader.drawIcon(g, pieces[1], (byte) 1, i, y + h - pieces[1].getHeight());
        }
        for (int j = y + ch; j < y + h - ch; j += pieces[2].getHeight()) {
            g.drawImage(pieces[2], x, j, 20);
            ResourceReader.drawIcon(g, pieces[2], (byte) 2, x + w - pieces[2].getWidth(), j);
        }
        g.drawImage(pieces[0], x, y, 20);
        // Transform 2 is the mirror also used for the right edge, and 1 the flip used for the
        // bottom edge. 3 is applied to the bottom-right corner.
        ResourceReader.drawIcon(g, pieces[0], (byte) 2, x + w - cw, y);
        ResourceReader.drawIcon(g, pieces[0], (byte) 1, x, y + h - ch);
        ResourceReader.drawIcon(g, pieces[0], (byte) 3, x + w - cw, y + h - ch);
    }

    // Fills the box with color at the opacity alpha.
    static void fillAlphaRect(Graphics g, int color, int x, int y, int w, int h) {
        // A new w*h buffer is built on each call: 240x40 is 9600 ints. w and h must not be
        // negative.
        int[] argb = new int[w * h];
        for (int i = 0; i < argb.length; i++) {
            // For example, alpha 128 and color 0x123456 give 0x80123456. The top byte of color is
            // dropped.
            argb[i] = alpha << 24 | color & 0xffffff;
        }
        // The last argument makes drawRGB honour the alpha byte rather than drawing the pixels
        // opaque.
        g.drawRGB(argb, 0, w, x, y, w, h, true);
    }

    // The chapter of the story, from 1 (the character menu's history is line chapter - 1 of
    // /say/127.say).
    int chapter = 1;
    // Set when a menu screen wants to be drawn again.
    boolean dirty;
    // The character menu's images (and the shop's); the Image[] are cut from one strip each.
    Image[] backgrounds = {menuImage("bg0"), menuImage("bg1"), menuImage("bg2"), menuImage("bg3")};
    // Border sets for drawBorder: corner, top edge, left edge.
    Image[] panels = menuImages("panel", 3);
    Image[] frame = menuImages("frame", 3);
    Image[] activeHighlight = menuImages("highlight", 3);
    Image rowBackground = menuImage("row");
    // The eight main-list labels (22x12 cells) and icons (20x20 cells).
    Image labelSheet = menuImage("labels");
    Image iconSheet = menuImage("icons");
    Image levelIcon = menuImage("level");
    Image titleImage = menuImage("title");
    Image footerIcon = menuImage("corner");
    Image footerLabel = menuImage("money");
    Image confirmIcon = menuImage("confirm");
    Image cancelIcon = menuImage("cancel");
    Image markIcon = menuImage("mark");
    Image learnIcon = menuImage("learn");
    Image emptySlotIcon = menuImage("empty");
    Image cursorImage = menuImage("cursor");
    Image recipeIcon = menuImage("recipe");
    Image arrowIcon = menuImage("arrow");
    Image hintArrow = menuImage("hint");
    // Digit strips: labelFont holds 0-9, the others ResourceReader.DIGITS.
    Image labelFont = menuImage("font");
    Image numberFont = menuImage("number");
    Image statFont = menuImage("stat");
    Image deltaFont = menuImage("delta");
    // Name plates by member id.
    Image[] portraits = menuImages("portraits", 4);
    // HP, MP, EXP, attack, defence, speed, magic, courage.
    Image[] statLabels = menuImages("statlabels", 8);
    Image[] arrowLeft = menuImages("arrowleft", 2);
    Image[] arrowRight = menuImages("arrowright", 2);
    // Equipment icons: weaponType * 3 for weapons, 9 + classKind * 3 for the others, + level % 3.
    Image[] itemIcons = menuImages("items", 24);
    // Skill icons by skill id.
    Image[] skillIcons = menuImages("skills", 19);
    // Potion icons by effect (4 uses 3).
    Image[] potionIcons = menuImages("potions", 4);
    // Forge material icons by item id - 16.
    Image[] materialIcons = menuImages("materials", 18);
    Image[] inventoryTabOn = menuImages("bagtabon", 5);
    Image[] inventoryTabOff = menuImages("bagtaboff", 5);
    Image[] questTabOn = menuImages("questtabon", 2);
    Image[] questTabOff = menuImages("questtaboff", 2);
    Image[] bookTabOn = menuImages("booktabon", 2);
    Image[] bookTabOff = menuImages("booktaboff", 2);
    Image[] headerIcons = menuImages("header", 2);
    // In the battle lineup, not in it.
    Image[] lineupIcons = {menuImage("inlineup"), menuImage("outlineup")};

    static Image menuImage(String name) {
        return ResourceLoader.loadImage("/menu/" + name + ".png");
    }

    // The n equal cells, left to right, of the strip /menu/name.png.
    static Image[] menuImages(String name, int n) {
        Image strip = menuImage(name);
        Image[] cells = new Image[n];
        // Integer division drops any leftover pixels on the right. A 100-pixel strip cut into 3
        // gives 33-pixel cells, and the last pixel is never used.
        int w = strip.getWidth() / n;
        for (int i = 0; i < n; i++) {
            cells[i] = Image.createImage(strip, i * w, 0, w, strip.getHeight(), 0);
        }
        return cells;
    }

    // A scroll bar: the track and a thumb at pos of total.
    static void drawScrollBar(Graphics g, int pos, int total, int x, int y, int w, int h) {
        g.setColor(0x8c6d46);
        g.fillRect(x, y, w, h);
        // The thumb is h/total tall but never under 4 px; a total of 0 counts as 1. For example,
        // h=100 and total=10 give a 10-px thumb.
        int t = Math.max(h / Math.max(total, 1), 4);
        g.setColor(0xffe25c);
        // pos runs from 0 to total-1. With h=100 and t=10, pos 9 puts the thumb at y+90, flush
        // with the bottom. With one entry or none the thumb stays at the top.
        g.fillRect(x, y + (total > 1 ? pos * (h - t) / (total - 1) : 0), w, t);
    }

    // A list entry: an icon (may be null) and the text beside it, red when selected.
    void drawEntry(Graphics g, Image icon, String text, int x, int y, int w, boolean selected) {
        if (icon != null) {
            g.drawImage(icon, x, y + 2, 20);
        }
        g.setColor(selected ? 0xff0000 : 0);
        g.drawString(text, x + 18, y + 2, 20);
    }

    // A list row: an entry and a value w pixels after its name.
    void drawListRow(Graphics g, Image icon, String name, String value, int x, int y, int w, boolean selected) {
        drawEntry(g, icon, name, x, y, w, selected);
        // The value's x is 18 px of icon column plus w, so w is the width given to the name
        // column.
        g.drawString(value, x + 18 + w, y + 2, 20);
    }

    // The cursor image left of a w-pixel row box.
    void drawCursor(Graphics g, Image cursor, int x, int y, int w) {
        g.setColor(0xff0000);
        g.drawRect(x, y, w, 20);
        // The cursor image is drawn just outside the box on the left, 2 px below its top.
        g.drawImage(cursor, x - cursor.getWidth(), y + 2, 20);
    }

    // Text wrapped to w pixels, the lines that start within h.
    void drawDescription(Graphics g, int mode, String text, int x, int y, int w, int h) {
        String[] lines = ResourceReader.wrapText(text, w);
        int lineHeight = g.getFont().getHeight();
        g.setColor(0);
        // A line is drawn only if it starts above h, so the last one drawn may reach below the
        // box.
        for (int i = 0; i < lines.length && i * lineHeight < h; i++) {
            g.drawString(lines[i], x, y + i * lineHeight, 20);
        }
    }

    // A box of rows in the middle of the screen, the selected row red; title is unused (null).
    void drawPopup(Graphics g, Image bg, Image[] pieces, int rowCount, int selected, String title, String[] rows) {
        // Each row is 20 px, plus 10 px of margin. The box is 80 px wide at x 80 and centred on y
        // 160. rows must hold at least rowCount strings.
        int h = rowCount * 20 + 10;
        drawPanel(g, bg, 80, 160 - h / 2, 80, h);
        drawBorder(g, pieces, 80, 160 - h / 2, 80, h);
        for (int i = 0; i < rowCount; i++) {
            g.setColor(i == selected ? 0xff0000 : 0);
            // Anchor 17 (TOP|HCENTER) centres each row on x 120, the middle of the box.
            g.drawString(rows[i], 120, 165 - h / 2 + i * 20, 17);
        }
    }

    void drawMessageBox(Graphics g, Image bg, Image[] pieces, String text) {
        drawPanel(g, bg, 20, 140, 200, 40);
        drawBorder(g, pieces, 20, 140, 200, 40);
        g.setColor(0);
        // The text is centred on x 120, the middle of the fixed 200x40 box at 20,140.
        g.drawString(text, 120, 151, 17);
    }

    // The progress of a quest, shown after its description.
    String questProgress(int questId) {
        Quest quest = quests[questId];
        // questId must index quests. An uncompleted quest reads as "进度" followed by progress/goal.
        return quest.completed ? "已完成" : "进度" + quest.progress + "/" + quest.goal;
    }
}
