/*
 * Runs a MIDP game at a fixed frame rate: run calls update, then repaint and serviceRepaints, and
 * sleeps for the rest of each 50 ms frame. keyPressed sets the key flags from GameConfig, update
 * hands the frame to the handler for the current state, and consumeKey is called after every
 * handler. paint draws the same state, usually over a black 240×320 screen. Settings and the saved
 * game are each kept as the single record of their own RecordStore. The ONLINE state hosts the
 * community screens picked by GameData.gameState.nextState, and a challenge battle returns there
 * through endChallenge.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// The concrete canvas: runs the frame loop, turns key events into the key flags and hands
// update and paint to the current screen.
public class GameCanvas extends GameConfig implements Runnable {

    /**
     * State numbers for the switches in update and paint; BATTLE (13), CHARACTER_MENU (14), SHOP
     * (15) and ONLINE (20) are declared further down.
     */
    static final int STARTUP = 0;
    static final int TITLE = 1;
    static final int PROLOGUE = 2;
    static final int HELP = 3;
    static final int ABOUT = 4;
    static final int SETTINGS = 5;
    static final int FIELD = 11;
    static final int SYSTEM_MENU = 12;

    /**
     * run sleeps 50 ms minus the time the frame took, so the loop runs at most about 20 frames a
     * second.
     */
    static final int FRAME_MS = 50;
    static final String SETTINGS_STORE = "settings";
    static final String SAVE_STORE = "save";

    final GameMIDlet midlet;
    /**
     * volatile so that a clear made on another thread is seen by the loop in run.
     */
    volatile boolean running;
    int state = STARTUP;
    /**
     * paintField divides this by 100, so the tip on the field changes every 100 frames, about 5 s.
     */
    int frameCount;

    // Sound and help-tip settings, kept in the settings record store.
    boolean soundOn;
    /**
     * Defaults kept when the settings store has no record.
     */
    boolean tipsOn = true;

    /**
     * One cursor shared by the title, settings and system menus; leaving help or settings sets it
     * to 5 or 7, so the title comes back on the item that opened them.
     */
    int menuIndex;
    /**
     * Frames left to show "没有存档"; 30 frames is about 1.5 s.
     */
    int noticeTimer;
    int page;
    int helpTab;
    int helpScroll;
    String[] helpLines;

    // The hero's position on the field.
    int heroX = 112;
    int heroY = 150;

    // The images of the start-up prompt, in drawSoundPrompt's order.
    final Image[] startImages = new Image[11];

    public GameCanvas(GameMIDlet midlet) {
        this.midlet = midlet;
        // Slot 8 has no name, so startImages[8] stays null and is passed to drawSoundPrompt as
        // such.
        String[] names = {"ground", "icon", "banner", "window", "left", "right", "wave0", "wave1", null, "on", "off"};
        for (int i = 0; i < names.length; i++) {
            if (names[i] != null) {
                startImages[i] = ResourceLoader.loadImage("/start/" + names[i] + ".png");
            }
        }
        // Settings are read before the loop starts, so the stored sound choice is present from the
        // first frame.
        loadSettings();
    }

    void start() {
        running = true;
        // The loop runs on its own thread and calls update and paint; start must follow
        // construction.
        new Thread(this).start();
    }

    public void run() {
        while (running) {
            long begin = System.currentTimeMillis();
            update();
            repaint();
            serviceRepaints();
            // A frame whose work took 30 ms sleeps 20 ms; one that took 60 ms still sleeps 1 ms.
            long wait = FRAME_MS - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
                // An interrupt ends the loop without clearing running.
                return;
            }
        }
    }

    protected void keyPressed(int keyCode) {
        switch (keyCode) {
            // The soft keys and the digit keys return here, so digits 2, 4, 5, 6 and 8 never reach
            // getGameAction as well.
            case -6: keySelect = true; return;
            case -7: keyBack = true; return;
            case KEY_NUM1: keyPrev = true; return;
            case KEY_NUM3: keyNext = true; return;
            case KEY_NUM2: keyUp = true; return;
            case KEY_NUM8: keyDown = true; return;
            case KEY_NUM4: keyLeft = true; return;
            case KEY_NUM6: keyRight = true; return;
            case KEY_NUM5: keyFire = true; return;
        }
        int action;
        try {
            // getGameAction throws for a code it does not know; such a key is ignored.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return;
        }
        switch (action) {
            case UP: keyUp = true; break;
            case DOWN: keyDown = true; break;
            case LEFT: keyLeft = true; break;
            case RIGHT: keyRight = true; break;
            case FIRE: keyFire = true; break;
        }
    }

    // One frame of the current screen's logic.
    void update() {
        frameCount++;
        if (noticeTimer > 0) {
            noticeTimer--;
        }
        switch (state) {
            case STARTUP: updateStartup(); break;
            case TITLE: updateTitle(); break;
            case PROLOGUE: updatePrologue(); break;
            case HELP: updateHelp(); break;
            case ABOUT: if (keyBack) { state = TITLE; } break;
            case SETTINGS: updateSettings(); break;
            case FIELD: updateField(); break;
            case SYSTEM_MENU: updateSystemMenu(); break;
            case BATTLE: updateBattle(); break;
            case ONLINE: updateOnline(); break;
            case CHARACTER_MENU: characterMenu.update(); break;
            case SHOP: updateShop(); break;
        }
        // Called once per frame, after whichever state handler ran.
        consumeKey();
    }

    void updateStartup() {
        // While the prompt asks, select turns sound on and back turns it off, and the answer is
        // stored at once; after that the title waits for SoundPromptScreen.frameCounter to reach
        // 59.
        if (SoundPromptScreen.soundPrompted) {
            // Frame 20 waits for the answer: the left soft key turns sound on, the right off.
            if (keySelect || keyBack) {
                soundOn = keySelect;
                saveSettings();
                SoundPromptScreen.soundPrompted = false;
            }
        } else if (SoundPromptScreen.frameCounter >= 59) {
            state = TITLE;
        }
    }

    void updateTitle() {
        int count = GameText.menuItems.length;
        if (keyUp) {
            // Adding count - 1 instead of subtracting 1 keeps the index non-negative: with 9
            // items, up from 0 gives (0 + 8) % 9 = 8.
            menuIndex = (menuIndex + count - 1) % count;
        } else if (keyDown) {
            menuIndex = (menuIndex + 1) % count;
        } else if (keyFire || keySelect) {
            switch (menuIndex) {
                case 0: page = 0; state = PROLOGUE; break;
                // A failed load keeps the title and shows the notice for 30 frames.
                case 1: if (!loadGame()) { noticeTimer = 30; } break;
                case 2: openUrl("More-Games-URL"); break;
                case 3: openUrl("Recommend-URL"); break;
                case 4: openOnline(); break;
                case 5: helpTab = 0; openHelpTab(); state = HELP; break;
                case 6: state = ABOUT; break;
                case 7: menuIndex = 0; state = SETTINGS; break;
                // running is cleared so the loop stops as the MIDlet exits.
                case 8: running = false; midlet.exit(); break;
            }
        }
    }

    void openUrl(String property) {
        try {
            midlet.platformRequest(midlet.getAppProperty(property));
        } catch (Exception e) {
            System.out.println("platformRequest " + e);
        }
    }

    void updatePrologue() {
        if (keyFire || keySelect) {
            page++;
            // newGame leaves PROLOGUE in the same frame, so paint never indexes chapterTexts past
            // its end.
            if (page >= GameText.chapterTexts.length) {
                newGame();
            }
        }
    }

    // A new party on the field.
    void newGame() {
        heroX = 112;
        heroY = 150;
        party = new BattleState();
        battleCount = 0;
        newQuests();
        state = FIELD;
    }

    void openHelpTab() {
        helpScroll = 0;
        helpLines = ResourceReader.wrapText(GameText.helpPages[helpTab], 220);
    }

    void updateHelp() {
        int tabs = GameText.helpTabs.length;
        if (keyLeft || keyRight) {
            // Left adds tabs - 1: with 3 tabs, left from tab 0 gives (0 + 2) % 3 = 2; openHelpTab
            // also puts the scroll back to the top.
            helpTab = (helpTab + (keyLeft ? tabs - 1 : 1)) % tabs;
            openHelpTab();
        } else if (keyUp && helpScroll > 0) {
            helpScroll--;
        } else if (keyDown && helpScroll < helpLines.length - 1) {
            helpScroll++;
        } else if (keyBack) {
            menuIndex = 5;
            state = TITLE;
        }
    }

    void updateSettings() {
        if (keyUp || keyDown) {
            // The menu has two items, so 1 - index switches between 0 and 1.
            menuIndex = 1 - menuIndex;
        } else if (keyLeft || keyRight) {
            if (menuIndex == 0) {
                soundOn = !soundOn;
            } else {
                tipsOn = !tipsOn;
            }
            // Each change is written to the store at once.
            saveSettings();
        } else if (keyBack) {
            menuIndex = 7;
            state = TITLE;
        }
    }

    void updateField() {
        int x = heroX;
        int y = heroY;
        if (keyUp) {
            // Only one key acts per frame, up before down before left before right, and each move
            // is 8 px inside the clamps.
            heroY = Math.max(40, heroY - 8);
        } else if (keyDown) {
            heroY = Math.min(260, heroY + 8);
        } else if (keyLeft) {
            heroX = Math.max(0, heroX - 8);
        } else if (keyRight) {
            heroX = Math.min(224, heroX + 8);
        } else if (keyBack) {
            menuIndex = 0;
            state = SYSTEM_MENU;
        } else if (keySelect) {
            characterMenu = new CharacterMenu(this);
            state = CHARACTER_MENU;
        } else if (keyFire) {
            talk();
        }
        // A step counts only when the hero really moved; a push against a clamp does not count.
        if (heroX != x || heroY != y) {
            stepOnField();
        }
    }

    void updateSystemMenu() {
        if (keyUp || keyDown) {
            menuIndex = 1 - menuIndex;
        } else if (keyFire || keySelect) {
            if (menuIndex == 0) {
                saveGame();
                state = TITLE;
            } else {
                state = FIELD;
            }
        } else if (keyBack) {
            state = FIELD;
        }
    }

    /**
     * Only record 1 is read; a missing store, an empty one or any exception gives null. The store
     * is closed in finally even when getRecord throws.
     */
    static byte[] readStore(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                return store.getNumRecords() > 0 ? store.getRecord(1) : null;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The first write adds the record and later writes overwrite record 1, so the store never
     * holds more than one. Failures are only printed.
     */
    static void writeStore(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("save " + name + " " + e);
        }
    }

    void loadSettings() {
        byte[] data = readStore(SETTINGS_STORE);
        if (data != null) {
            soundOn = data[0] != 0;
            tipsOn = data[1] != 0;
        }
    }

    void saveSettings() {
        // Two bytes, 1 for on and 0 for off; loadSettings takes any nonzero byte as on.
        writeStore(SETTINGS_STORE, new byte[] {(byte) (soundOn ? 1 : 0), (byte) (tipsOn ? 1 : 0)});
    }

    /**
     * If writeGame throws, nothing is written and the earlier save stays.
     */
    void saveGame() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            writeGame(out);
        } catch (IOException e) {
            return;
        }
        writeStore(SAVE_STORE, bytes.toByteArray());
    }

    // The game last saved from the field; false when there is none.
    boolean loadGame() {
        byte[] data = readStore(SAVE_STORE);
        if (data == null) {
            return false;
        }
        try {
            // On an IOException the fields read before the failure keep their new values, but the
            // state stays where it was.
            readGame(new DataInputStream(new ByteArrayInputStream(data)));
        } catch (IOException e) {
            return false;
        }
        state = FIELD;
        return true;
    }

    /**
     * The layout is heroX, heroY and battleCount as ints, then the party's own data, then each
     * quest's progress and completed; readGame must read them in the same order.
     */
    void writeGame(DataOutputStream out) throws IOException {
        out.writeInt(heroX);
        out.writeInt(heroY);
        out.writeInt(battleCount);
        party.save(out);
        writeQuests(out);
    }

    void readGame(DataInputStream in) throws IOException {
        heroX = in.readInt();
        heroY = in.readInt();
        battleCount = in.readInt();
        party = new BattleState();
        party.load(in);
        // readQuests rebuilds the quests through newQuests first, so the save supplies only
        // progress and completed.
        readQuests(in);
    }

    protected void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setFont(font);
        // The start-up screen draws the prompt over the full screen with no black background, and
        // 是 and 否 mark the soft keys only while the prompt asks.
        if (state == STARTUP) {
            Image[] im = startImages;
            SoundPromptScreen.drawSoundPrompt(g, im[0], im[1], im[2], im[3], im[4], im[5], im[6], im[7], im[8],
                    im[9], im[10], 240, 320);
            if (SoundPromptScreen.soundPrompted) {
                // -1 is 0xFFFFFFFF; setColor uses the low 24 bits, so this is white.
                g.setColor(-1);
                g.drawString("是", 1, 295, 0);
                g.drawString("否", 218, 295, 0);
            }
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(-1);
        switch (state) {
            case TITLE: paintTitle(g); break;
            case PROLOGUE: paintLines(g, ResourceReader.wrapText(GameText.chapterTexts[page], 220), 0, 60); break;
            case HELP: paintHelp(g); break;
            case ABOUT:
                paintLines(g, new String[] {midlet.getAppProperty("MIDlet-Name"), midlet.getAppProperty("MIDlet-Vendor"),
                        midlet.getAppProperty("MIDlet-Version")}, 0, 100);
                g.drawString("返回", 218, 295, 0);
                break;
            case SETTINGS:
                for (int i = 0; i < 2; i++) {
                    g.setColor(i == menuIndex ? 0xffff00 : 0xffffff);
                    // Anchor 17 is Graphics.TOP | Graphics.HCENTER (16 | 1), which centres the
                    // label on x = 120.
                    g.drawString(GameText.settingLabels[i] + ((i == 0 ? soundOn : tipsOn) ? "开" : "关"), 120, 120 + i * 30, 17);
                }
                g.setColor(-1);
                g.drawString("返回", 218, 295, 0);
                break;
            case FIELD: paintField(g); break;
            case SYSTEM_MENU:
                paintField(g);
                paintMenu(g, new String[] {"保存游戏", "返回游戏"}, 130);
                break;
            case BATTLE: battle.render(g); break;
            case ONLINE: paintOnline(g); break;
            case CHARACTER_MENU:
                paintField(g);
                characterMenu.paint(g);
                break;
            case SHOP: paintShop(g); break;
        }
    }

    void paintTitle(Graphics g) {
        paintMenu(g, GameText.menuItems, 50);
        if (noticeTimer > 0) {
            g.setColor(0xff0000);
            g.drawString("没有存档", 120, 290, 17);
        }
    }

    void paintMenu(Graphics g, String[] items, int y) {
        for (int i = 0; i < items.length; i++) {
            g.setColor(i == menuIndex ? 0xffff00 : 0xffffff);
            g.drawString(items[i], 120, y + i * 24, 17);
        }
    }

    void paintLines(Graphics g, String[] lines, int first, int y) {
        int h = font.getHeight() + 2;
        // Drawing stops at the end of the array or once y reaches 280, which keeps the soft key
        // labels clear.
        for (int i = first; i < lines.length && y < 280; i++, y += h) {
            g.drawString(lines[i], 10, y, 0);
        }
    }

    void paintHelp(Graphics g) {
        g.drawString("< " + GameText.helpTabs[helpTab] + " >", 120, 8, 17);
        paintLines(g, helpLines, helpScroll, 40);
        g.drawString("返回", 218, 295, 0);
    }

    void paintField(Graphics g) {
        g.setColor(0x2f6f2f);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0x2040c0);
        for (int i = 0; i < MERCHANTS.length; i++) {
            g.fillRect(MERCHANTS[i][0], MERCHANTS[i][1], 16, 24);
        }
        g.setColor(0xc04020);
        g.fillRect(heroX, heroY, 16, 24);
        if (tipsOn) {
            g.setColor(-1);
            // With 4 tips, frame 250 shows tip (250 / 100) % 4 = 2.
            g.drawString(GameText.tipMessages[(frameCount / 100) % GameText.tipMessages.length], 0, 300, 0);
        }
    }

    static final int BATTLE = 13;
    // The battle in progress (state BATTLE).
    BattleScreen battle;
    // The battle effects, index effect id - 1.
    SpriteData[] effectSprites;

    void switchScreen(int s) {
        state = s;
    }

    // Steps walked since the last battle.
    int steps;

    // After five quiet steps, a step on the field meets enemies one time in ten: 1-5 of kinds
    // and levels near the leader's level.
    void stepOnField() {
        // The first five steps after a battle never meet enemies, because startBattle resets
        // steps.
        if (++steps > 5 && ResourceReader.chance(1, 10)) {
            int level = party.level(0);
            // level / 3, capped at 21: level 20 gives base 6, level 90 gives 21.
            int base = Math.min(level / 3, 21);
            int[][] kinds = new int[ResourceReader.random(1, 5)][];
            for (int i = 0; i < kinds.length; i++) {
                // Each enemy's level stays at 1 or above, even when the leader is level 1.
                kinds[i] = new int[] {base + ResourceReader.random(0, 2), Math.max(1, level + ResourceReader.random(-1, 1))};
            }
            startBattle(kinds);
        }
    }

    // Builds the battle against enemies {kind, level} in the order BattleScreen needs. Kind 24
    // is a boss: no capture. The tutorial runs until the first battle is won.
    void startBattle(int[][] kinds) {
        // Negative lineup entries are empty slots. One pass counts the filled ones and a second
        // copies their ids in lineup order.
        int n = 0;
        for (int i = 0; i < party.lineup.length; i++) {
            if (party.lineup[i] >= 0) {
                n++;
            }
        }
        int[] allyIds = new int[n];
        for (int i = 0, k = 0; i < party.lineup.length; i++) {
            if (party.lineup[i] >= 0) {
                allyIds[k++] = party.lineup[i];
            }
        }
        boolean boss = false;
        for (int i = 0; i < kinds.length; i++) {
            // One kind 24 anywhere makes the fight a boss fight; both flags passed as !boss then
            // turn off.
            boss |= kinds[i][0] == 24;
        }
        // The 33 effect sprites are loaded by the first battle and reused by every later one.
        if (effectSprites == null) {
            effectSprites = new SpriteData[33];
            for (int i = 0; i < effectSprites.length; i++) {
                effectSprites[i] = new SpriteData("/battle/eff/" + (i + 1) + ".sprite", "/battle/eff/" + (i + 1) + ".png");
            }
        }
        charWidth = font.charWidth('中');
        battle = new BattleScreen(this, allyIds, kinds, !boss, !boss, battleCount > 0);
        battle.initBattle(party, allyIds.length, kinds.length);
        battle.loadSprites();
        battle.loadImages(mapId);
        battle.effectSprites = effectSprites;
        battle.refreshActableUnits();
        battle.refreshReadyFlags();
        // updateBattle watches screenState for 47 to end the battle, so it is reset to 0 here.
        screenState = 0;
        steps = 0;
        state = BATTLE;
    }

    // One battle frame; at its end, victory returns to the field and defeat to the title menu (a
    // challenge's battle returns to the challenges).
    void updateBattle() {
        battle.update();
        if (screenState == 47) {
            screenState = 0;
            inputLocked = false;
            battle.unloadSprites();
            battle.unloadImages();
            // battleOver true means defeat and goes to the title; otherwise the field.
            state = battle.battleOver ? TITLE : FIELD;
            if (challengeBattle) {
                // endChallenge reads battle.battleOver, so it has to run before battle is cleared.
                endChallenge();
            }
            battle = null;
        }
    }

    static final int ONLINE = 20;
    static Font font = ResourceReader.FONT;
    static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    // The community screen shown and its state number; the sign-in wait while it runs.
    static BaseScreen communityScreen;
    /**
     * The nextState the current community screen was opened for; updateOnline opens a new screen
     * only when nextState differs from it.
     */
    static int communityState;
    static DelayedStateScreen signIn;

    // 游戏圈圈: the network question (SoundPromptScreen from frame 60), then the community screens.
    void openOnline() {
        communityScreen = null;
        GameData.gameState.nextState = 2;
        // The prompt is drawn from frame 60 on, as the network question rather than the opening.
        SoundPromptScreen.frameCounter = 60;
        state = ONLINE;
    }

    // One community frame: the keys go to the first of the sign-in wait, the loading indicator, the
    // message box, the yes/no dialog, the network question and the screen; then the screen of
    // GameData.gameState.nextState is opened (-1 returns to the title).
    void updateOnline() {
        // KeyState gets one action per frame, with the same priority as the field, and select
        // counts as FIRE.
        KeyState.gameAction = KeyState.keyAction = keyUp ? UP : keyDown ? DOWN : keyLeft ? LEFT : keyRight ? RIGHT : keyFire || keySelect ? FIRE : 0;
        if (signIn != null) {
            // Read before onSelect, so onSelect is called on every loading frame plus one frame
            // after loading ends, and only then is the wait dropped.
            boolean answered = !GameData.loading;
            signIn.onSelect();
            if (answered) {
                signIn = null;
            }
        } else if (GameData.loading) {
            // While loading, the rest of the method is skipped, so no screen gets keys and
            // nextState is not checked.
            return;
        } else if (GameData.message != null) {
            if (KeyState.gameAction != 0 || keySelect || keyBack) {
                GameData.message = null;
            }
        } else if (GameData.popups[1] != null) {
            if (keyFire || keySelect || keyBack) {
                TimedScreen dialog = GameData.popups[1];
                GameData.popups[1] = null;
                // Back answers 0 and fire or select answers 1. The popup is cleared before
                // onSelect, so the callback can put up another.
                dialog.choice = keyBack ? 0 : 1;
                dialog.onSelect();
            }
        } else if (communityScreen == null) {
            // On the network question, select starts signing in and back returns to the title.
            if (keySelect) {
                signIn = new DelayedStateScreen();
                GameData.signIn(signIn);
            } else if (keyBack) {
                state = TITLE;
            }
        } else {
            communityScreen.update();
        }
        int next = GameData.gameState.nextState;
        if (next == -1) {
            state = TITLE;
        } else if (next == 113) {
            if (GameData.levelId != null) {
                // State 113 waits frame by frame until GameData.levelId is set, then starts the
                // fight.
                fightChallenge();
            }
        } else if (next != 2 && (communityScreen == null || next != communityState)) {
            communityState = next;
            communityScreen = openCommunityScreen(next);
        }
    }

    /**
     * Any state number not listed opens HomeScreen.
     */
    static BaseScreen openCommunityScreen(int next) {
        switch (next) {
            case 5: return new FriendScreen();
            case 52: return new AddFriendScreen();
            case 9: return new RequestListScreen();
            case 111: return new FriendPageScreen();
            case 6: return new ChallengeScreen();
            case 1: return new FriendSearchScreen();
            case 112: return new ChallengeDetailScreen();
            default: return new HomeScreen();
        }
    }

    void paintOnline(Graphics g) {
        if (communityScreen == null) {
            Image[] im = startImages;
            SoundPromptScreen.drawSoundPrompt(g, im[0], im[1], im[2], im[3], im[4], im[5], im[6], im[7], im[8],
                    im[9], im[10], 240, 320);
        } else {
            communityScreen.paint(g);
        }
        TimedScreen dialog = GameData.popups[1];
        // The overlay text follows the same order as the keys in updateOnline: loading, then
        // message, then dialog.
        String text = GameData.loading ? "加载中..." : GameData.message != null ? GameData.message
                : dialog != null ? dialog.message : null;
        if (text != null) {
            String[] lines = ResourceReader.wrapText(text, 180);
            // The box is the lines' height plus 20, centred on y = 150: 2 lines of a 16 px font
            // give 52, so the box spans y 124 to 176.
            int h = lines.length * font.getHeight() + 20;
            g.setColor(0xffffff);
            g.fillRect(20, 150 - h / 2, 200, h);
            g.setColor(0x59a9de);
            g.drawRect(20, 150 - h / 2, 199, h - 1);
            g.setColor(0);
            g.setFont(font);
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], 120, 160 - h / 2 + i * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
            }
            // The identity check shows the 是/否 bar only when the box shows the dialog's own text.
            if (dialog != null && text == dialog.message) {
                g.setColor(0x59a9de);
                g.fillRect(0, 295, 240, 25);
                g.setColor(0xffffff);
                g.drawString("是", 4, 318, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString("否", 236, 318, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    // The battle of the challenge entered (state 113, once GameData.levelId is set): the enemies of
    // its level, fought by the game's party (a new game's when there is none, or after a defeat);
    // at its end the result goes to the server and the challenges are shown again.
    boolean challengeBattle;

    void fightChallenge() {
        // The first level is the fallback when no id matches; the loop keeps the last match.
        LevelEntry level = (LevelEntry) FriendSearchScreen.levelList.elementAt(0);
        for (int i = 0; i < FriendSearchScreen.levelList.size(); i++) {
            LevelEntry entry = (LevelEntry) FriendSearchScreen.levelList.elementAt(i);
            if (entry.levelId.equals(GameData.levelId)) {
                level = entry;
            }
        }
        // party is null after a lost challenge, or when no game was started.
        if (party == null) {
            party = new BattleState();
        }
        challengeBattle = true;
        startBattle(level.enemies);
    }

    void endChallenge() {
        challengeBattle = false;
        // Victory is reported as !battleOver.
        GameData.reportResult(!battle.battleOver);
        if (battle.battleOver) {
            // A defeat drops the party, so the next challenge starts from a new one.
            party = null;
        }
        // nextState and communityState are set together, so updateOnline does not open the
        // challenge screen a second time.
        GameData.gameState.nextState = communityState = 6;
        communityScreen = openCommunityScreen(6);
        state = ONLINE;
    }

    static void log(String text) {
        System.out.println(text);
    }

    // The "no data" row of an empty list, n lines of padding high.
    static ListEntry makeEmptyHint(int width, byte n) {
        ListEntry hint = new ListEntry();
        hint.width = width;
        hint.rowKind = 2;
        RowContent row = new RowContent();
        row.font = font;
        row.rowPadding = n * 4;
        // Centred: for a width of 200 and a text 64 px wide, xOffset is 68.
        row.addLabel("暂无数据", 0x808080).xOffset = (width - font.stringWidth("暂无数据")) / 2;
        row.setCursor(0);
        hint.setRow(row);
        return hint;
    }

    // Appends the pager row (rowKind 1): 上一页/下一页 where there is such a page.
    static void addPager(ItemList list, int screenWidth, int totalPages, int currentPage) {
        // A single page, or none, gets no pager row.
        if (totalPages < 2) {
            return;
        }
        ListEntry pager = new ListEntry();
        pager.width = list.viewWidth;
        pager.rowKind = 1;
        RowContent row = new RowContent();
        row.font = font;
        row.rowPadding = 4;
        if (currentPage > 1) {
            // The returned cells are also added to children, which makes them the row's selectable
            // cells that pageStep reads through the cursor.
            row.children.addElement(row.addRightLabel("上一页", 5876190));
        }
        if (currentPage < totalPages) {
            row.children.addElement(row.addRightLabel("下一页", 5876190));
        }
        for (int i = 0; i < row.children.size(); i++) {
            MenuItem cell = (MenuItem) row.children.elementAt(i);
            // 上一页 sits at one third of the screen width and 下一页 at two thirds, whichever of them
            // are present.
            cell.xOffset = cell.label.equals("上一页") ? screenWidth / 3 : screenWidth * 2 / 3;
        }
        row.setCursor(0);
        pager.setRow(row);
        list.addEntry(pager);
    }

    // The step of the pager cell under the cursor: -1 for 上一页, else 1.
    static int pageStep(ListEntry pager) {
        return ((MenuItem) pager.row.children.elementAt(pager.row.cursor)).label.equals("上一页") ? -1 : 1;
    }

    // A row of the list: caption in blue (selectable when there is no text), then text wrapped to
    // the list in color.
    static ListEntry textRow(ItemList list, String caption, String text, int color) {
        ListEntry entry = new ListEntry();
        entry.width = list.viewWidth;
        RowContent row = new RowContent();
        row.rowPadding = 2;
        row.font = font;
        if (caption != null) {
            MenuItem cell = row.addLabel(caption, 5876190);
            if (text == null) {
                // Only a caption without text is added to children, so only that one can be
                // selected.
                row.children.addElement(cell);
            }
        }
        if (text != null) {
            fillRow(row, text, list.viewWidth, color);
        }
        row.setCursor(0);
        entry.setRow(row);
        return entry;
    }

    // Adds text wrapped to width, one line per cell.
    static void fillRow(RowContent row, String text, int width, int color) {
        String[] lines = ResourceReader.wrapText(text, width);
        for (int i = 0; i < lines.length; i++) {
            row.addLabel(lines[i], color);
        }
    }

    // The character menu, opened from the field by the left soft key.
    static final int CHARACTER_MENU = 14;
    CharacterMenu characterMenu;

    // The quests of a new game, all taken: GameText.questEntries with the target kind, type and
    // goal of their first questStages row.
    void newQuests() {
        // One quest for each GameText.questEntries row; each questList entry holds just its
        // quest's index.
        quests = new Quest[GameText.questEntries.length];
        questList = new int[quests.length][1];
        for (int i = 0; i < quests.length; i++) {
            quests[i] = new Quest();
            quests[i].name = GameText.questEntries[i][0];
            quests[i].description = GameText.questEntries[i][1];
            // Columns 4, 5 and 6 of the quest's first stage row give the target, type and goal.
            quests[i].targetId = GameText.questStages[i][0][4];
            quests[i].type = GameText.questStages[i][0][5];
            quests[i].goal = GameText.questStages[i][0][6];
            questList[i][0] = i;
        }
    }

    void writeQuests(DataOutputStream out) throws IOException {
        for (int i = 0; i < quests.length; i++) {
            out.writeInt(quests[i].progress);
            out.writeBoolean(quests[i].completed);
        }
    }

    void readQuests(DataInputStream in) throws IOException {
        newQuests();
        for (int i = 0; i < quests.length; i++) {
            quests[i].progress = in.readInt();
            quests[i].completed = in.readBoolean();
        }
    }

    static final int SHOP = 15;
    // Set to 1 by ShopScreen when the player leaves the shop.
    static int sceneState;
    // The merchants on the field: {x, y, shop category}; category n greets with GameText.shopLines[n].
    static final int[][] MERCHANTS = {{40, 64, 0}, {184, 64, 1}, {40, 224, 2}};
    Image tabHighlight = menuImage("shoptab");
    // The merchant talked to, and his shop (null while he greets).
    int merchant;
    ShopScreen shop;

    // 5 next to a merchant starts his greeting.
    void talk() {
        for (int i = 0; i < MERCHANTS.length; i++) {
            // A merchant is in reach within 24 px across and 32 px down; when several are in
            // reach, the last one in the array is chosen.
            if (Math.abs(heroX - MERCHANTS[i][0]) <= 24 && Math.abs(heroY - MERCHANTS[i][1]) <= 32) {
                merchant = i;
                shop = null;
                state = SHOP;
            }
        }
    }

    // The greeting waits for 5, then the shop runs until it sets sceneState to 1.
    void updateShop() {
        if (shop != null) {
            shop.update();
            if (sceneState == 1) {
                // The shop is released before being dropped, and the hero returns to the field
                // where he stood.
                shop.release();
                shop = null;
                state = FIELD;
            }
        } else if (keyFire || keySelect) {
            sceneState = 0;
            // The merchant's third value picks the shop's category.
            shop = new ShopScreen(this, frame, cursorImage, MERCHANTS[merchant][2]);
        }
    }

    void paintShop(Graphics g) {
        paintField(g);
        if (shop != null) {
            shop.paint(g);
        } else {
            // While the merchant greets, his line is drawn in a panel over the field.
            ResourceReader.drawPanel(g, frame, 0xf0e0b0, 20, 200, 200, 60);
            drawDescription(g, 0, GameText.shopLines[MERCHANTS[merchant][2]], 28, 206, 184, 50);
        }
    }
}
