/*
 * Drives the top-level canvas states, from the startup sound prompt through the title menu into
 * help, settings, a new game and continue, by key presses and steps. Stored state is checked by
 * building a second canvas, which reads the record stores again. atTitle() sets the state to TITLE
 * to skip startup; title entries are chosen by index, 0 new game, 1 continue, 5 help and 7
 * settings.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class GameCanvasTest {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    // Moves the title cursor down to an entry and chooses it.
    static void choose(GameCanvas canvas, int entry) {
        for (int i = 0; i < entry; i++) {
            TestSupport.press(canvas, Canvas.KEY_NUM8);
        }
        TestSupport.press(canvas, Canvas.KEY_NUM5);
    }

    static GameCanvas atTitle() throws InterruptedException {
        GameCanvas canvas = TestSupport.canvas();
        // Setting the state directly skips the sound prompt.
        canvas.state = GameCanvas.TITLE;
        return canvas;
    }

    @Test
    public void startUpAnswerReachesTitleWithSoundStored() throws Exception {
        // Starting at 19, five steps leave it at 20, so the counter stops there.
        SoundPromptScreen.frameCounter = 19;
        SoundPromptScreen.soundPrompted = false;
        GameCanvas canvas = TestSupport.canvas();
        for (int i = 0; i < 5; i++) {
            TestSupport.step(canvas);
        }
        assertEquals(20, SoundPromptScreen.frameCounter);
        TestSupport.press(canvas, LEFT_SOFT);
        for (int i = 0; i < 50 && canvas.state == GameCanvas.STARTUP; i++) {
            TestSupport.step(canvas);
        }
        assertEquals(GameCanvas.TITLE, canvas.state);
        assertTrue(canvas.soundOn);
        // A sound-on answer is stored as 1 in the first byte of the settings store.
        assertEquals(1, GameCanvas.readStore(GameCanvas.SETTINGS_STORE)[0]);
    }

    @Test
    public void helpShowsThePageOfTheChosenTab() throws Exception {
        GameCanvas canvas = atTitle();
        choose(canvas, 5);
        assertEquals(GameCanvas.HELP, canvas.state);
        TestSupport.press(canvas, Canvas.KEY_NUM6);
        // Help pages are wrapped to a width of 220.
        assertArrayEquals(ResourceReader.wrapText(GameText.helpPages[1], 220), canvas.helpLines);
        TestSupport.press(canvas, Canvas.KEY_NUM4);
        // From tab 1, two lefts go to 0 and then wrap to the last tab.
        TestSupport.press(canvas, Canvas.KEY_NUM4);
        assertEquals(GameText.helpTabs.length - 1, canvas.helpTab);
        TestSupport.press(canvas, RIGHT_SOFT);
        assertEquals(GameCanvas.TITLE, canvas.state);
    }

    @Test
    public void toggledSettingIsReadBackByANewCanvas() throws Exception {
        GameCanvas canvas = atTitle();
        boolean tips = canvas.tipsOn;
        choose(canvas, 7);
        // 8 moves to the tips row, 6 flips it, and the right soft key stores it on the way back to
        // the title.
        TestSupport.press(canvas, Canvas.KEY_NUM8);
        TestSupport.press(canvas, Canvas.KEY_NUM6);
        TestSupport.press(canvas, RIGHT_SOFT);
        assertEquals(GameCanvas.TITLE, canvas.state);
        assertEquals(!tips, TestSupport.canvas().tipsOn);
    }

    @Test
    public void newGameReachesTheFieldAfterThePrologue() throws Exception {
        GameCanvas canvas = atTitle();
        choose(canvas, 0);
        for (int i = 0; i < GameText.chapterTexts.length; i++) {
            assertEquals(GameCanvas.PROLOGUE, canvas.state);
            TestSupport.press(canvas, Canvas.KEY_NUM5);
        }
        assertEquals(GameCanvas.FIELD, canvas.state);
    }

    @Test
    public void continueRestoresTheSavedFieldOrStaysWithANotice() throws Exception {
        try {
            // Clears any save so continue has nothing to load; the catch covers a store that does
            // not exist.
            RecordStore.deleteRecordStore(GameCanvas.SAVE_STORE);
        } catch (Exception e) {
            // nothing saved yet
        }
        GameCanvas canvas = atTitle();
        choose(canvas, 1);
        assertEquals(GameCanvas.TITLE, canvas.state);
        assertTrue(canvas.noticeTimer > 0);

        canvas.newGame();
        TestSupport.press(canvas, Canvas.KEY_NUM6);
        TestSupport.press(canvas, Canvas.KEY_NUM2);
        int x = canvas.heroX;
        int y = canvas.heroY;
        // The right soft key then Fire save and return to the title, as the later continue shows.
        TestSupport.press(canvas, RIGHT_SOFT);
        TestSupport.press(canvas, Canvas.KEY_NUM5);
        assertEquals(GameCanvas.TITLE, canvas.state);

        GameCanvas next = atTitle();
        // A new canvas must not already stand at the saved spot, or the checks below would prove
        // nothing.
        assertFalse(next.heroX == x && next.heroY == y);
        choose(next, 1);
        assertEquals(GameCanvas.FIELD, next.state);
        assertEquals(x, next.heroX);
        assertEquals(y, next.heroY);
    }
}
