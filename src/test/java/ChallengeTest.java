/*
 * Drives the online challenge screens by key presses on one shared canvas and checks both what
 * they show and what the server then stores. Before each test the server data is reset, the player
 * signs in, and the keys 8 then 5 open the challenge screen. Each test then moves focus with 8 and
 * 6, acts with 5 or a soft key, and reads component labels or list rows. Some checks read the
 * lists again straight from GameData, so a change must reach the server and not only the display.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The challenge jobs through the canvas, against OnlineTest's fresh stand-in server for each test.
public class ChallengeTest {

    /**
     * Shared by the static helpers and replaced in challenges() before every test, so no test may
     * rely on another's canvas.
     */
    static GameCanvas canvas;

    @BeforeClass
    public static void compileServer() throws Exception {
        // Runs once for the class; each test's fresh data comes from reset() in challenges().
        OnlineTest.compileServer();
    }

    // Signed in as the seeded player, on the challenge screen (the home's 挑战) with the arena tab focused.
    @Before
    public void challenges() throws Exception {
        // Reset must come before online() so that sign-in sees the seeded data; then 8 moves to
        // the challenge entry and 5 opens it.
        new OnlineTest().reset();
        canvas = OnlineTest.online();
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM5);
    }

    static void press(int key) throws Exception {
        OnlineTest.press(canvas, key);
    }

    static ChallengeScreen screen() {
        // Casts whatever screen is current, so a test that has left the challenge screen fails
        // here with a ClassCastException.
        return (ChallengeScreen) GameCanvas.communityScreen;
    }

    // The first line of row i.
    static String text(ItemList list, int i) {
        // Each entry holds a row of cells; cell 0 is the MenuItem whose label is the row's first
        // line.
        return ((MenuItem) ((ListEntry) list.items.elementAt(i)).row.cells.elementAt(0)).label;
    }

    static String arena(int i) {
        // Reads page 1, ten per page, from GameData rather than from the shown list, so it
        // reflects what the server now holds.
        return ((ServerReply) GameData.loadChallengeList(1, 10).elementAt(i)).text;
    }

    @Test
    public void challengesShowTheStatsAndBackGoesHome() throws Exception {
        // The seeded stats sit at components 1 and 2: a 50% win rate and 100 honour points.
        assertEquals("胜率:50%", ((MenuItem) screen().components.elementAt(1)).label);
        assertEquals("荣誉点数:100", ((MenuItem) screen().components.elementAt(2)).label);
        press(OnlineTest.RIGHT_SOFT);
        assertTrue(GameCanvas.communityScreen instanceof HomeScreen);
    }

    @Test
    public void pageTheArena() throws Exception {
        ItemList list = screen().arenaListView;
        // Eleven presses of 8 take focus past page one's rows to the 下一页 cell.
        for (int i = 0; i < 11; i++) {
            press(Canvas.KEY_NUM8);
        }
        assertEquals("下一页", OnlineTest.cell(list));
        press(Canvas.KEY_NUM5);
        // Read again after paging, since the test does not assume the old list object still shows.
        list = screen().arenaListView;
        assertEquals(4, list.items.size());
        assertTrue(list.focused && screen().components.contains(list));
        assertEquals("貂蝉的擂台: 擂台已设,恭候各路英雄。", text(list, 0));
        assertEquals("参加", OnlineTest.cell(list));
    }

    @Test
    public void unknownPhoneGivesTheServersMessageOnTheForm() throws Exception {
        press(Canvas.KEY_NUM2);
        press(Canvas.KEY_NUM5);
        FriendSearchScreen form = (FriendSearchScreen) GameCanvas.communityScreen;
        OnlineTest.edit(canvas, "13900000000");
        for (int i = 0; i < 3; i++) {
            press(Canvas.KEY_NUM8);
        }
        press(Canvas.KEY_NUM5);
        // An unknown number puts the server's text on the form's own label at component 1, not in
        // a message over the screen.
        assertEquals("没有找到该用户", ((MenuItem) form.components.elementAt(1)).label);

        // Another refusal is a message over the screen: a second challenge to the same player.
        form.form.select(0);
        OnlineTest.edit(canvas, "13800001001");
        form.form.select(3);
        press(Canvas.KEY_NUM5);
        assertEquals("已经向刘备发起过挑战", GameData.message);
        // The first 5 closes the message; the right soft key then leaves the form for the
        // challenge screen.
        press(Canvas.KEY_NUM5);
        press(OnlineTest.RIGHT_SOFT);
        assertTrue(GameCanvas.communityScreen instanceof ChallengeScreen);
    }

    // Steps the battle of the challenge entered to its end, won or lost, back on the challenges.
    static void fight(boolean win) throws Exception {
        // Polls up to 50 steps, 20 ms apart, because the canvas reaches BATTLE only after some
        // steps following the entry.
        for (int i = 0; i < 50 && canvas.state != GameCanvas.BATTLE; i++) {
            Thread.sleep(20);
            TestSupport.step(canvas);
        }
        assertEquals(GameCanvas.BATTLE, canvas.state);
        // instantWin decides a win; for a loss all three party members are also set to 0 HP.
        GameConfig.instantWin = win;
        for (int i = 0; i < 3 && !win; i++) {
            canvas.party.setHp(i, 0);
        }
        // Up to 400 presses of 5 advance the battle until the state leaves BATTLE.
        for (int i = 0; i < 400 && canvas.state == GameCanvas.BATTLE; i++) {
            press(Canvas.KEY_NUM5);
        }
        assertEquals(GameCanvas.ONLINE, canvas.state);
        assertTrue(GameCanvas.communityScreen instanceof ChallengeScreen);
    }

    @Test
    public void startAChallengeFightItAndSeeTheStatsChange() throws Exception {
        press(Canvas.KEY_NUM2);
        press(Canvas.KEY_NUM5);
        OnlineTest.edit(canvas, "13800001005");
        ((FriendSearchScreen) GameCanvas.communityScreen).messageField.label = "看招";
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM5);
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM5);
        fight(true);
        // A win from 1 of 2 gives 2 of 3, which integer division shows as 66%; honour goes from
        // 100 to 110.
        assertEquals("2", GameData.levelId);
        assertEquals("挑战胜利,荣誉点数+10", GameData.message);
        assertEquals("胜率:66%", ((MenuItem) screen().components.elementAt(1)).label);
        assertEquals("荣誉点数:110", ((MenuItem) screen().components.elementAt(2)).label);
        assertEquals("玩家 向 诸葛亮 挑战: 看招", arena(0));
        // The new challenge heads the arena list, and its id is the challengeId GameData kept.
        assertEquals(GameData.challengeId, ((ServerReply) GameData.loadChallengeList(1, 10).elementAt(0)).id);
    }

    @Test
    public void rejectAnothersChallengeAndAcceptTheNextAndLose() throws Exception {
        ItemList list = screen().arenaListView;
        // Four presses of 8 reach row 3; 6 moves to that row's second action.
        for (int i = 0; i < 4; i++) {
            press(Canvas.KEY_NUM8);
        }
        press(Canvas.KEY_NUM6);
        assertEquals("拒绝", OnlineTest.cell(list));
        press(Canvas.KEY_NUM5);
        // After the refusal, row 3 shows the next challenge both on screen and on the server.
        assertEquals("曹操 向 玩家 挑战: 久闻大名,特来讨教。", text(list, 3));
        assertEquals("曹操 向 玩家 挑战: 久闻大名,特来讨教。", arena(3));

        // Focus is back on the row's first action, 应战, which the left soft key accepts.
        assertEquals("应战", OnlineTest.cell(list));
        press(OnlineTest.LEFT_SOFT);
        fight(false);
        assertNull(canvas.party);
        // A loss from 1 of 2 gives 1 of 3, shown as 33%.
        assertEquals("胜率:33%", ((MenuItem) screen().components.elementAt(1)).label);
        assertEquals("荣誉点数:102", ((MenuItem) screen().components.elementAt(2)).label);
        assertEquals("诸葛亮 向 玩家 挑战: 久闻大名,特来讨教。", arena(3));
        assertEquals("曹操 向 玩家 挑战: 久闻大名,特来讨教。 (负)",
                ((ServerReply) GameData.loadFoughtList(1, 10).elementAt(0)).text);
    }

    @Test
    public void deleteYourOwnChallenge() throws Exception {
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM6);
        assertEquals("删除", OnlineTest.cell(screen().arenaListView));
        press(Canvas.KEY_NUM5);
        // After deleting, the page still shows ten rows and the next own challenge heads it.
        assertEquals(10, screen().arenaListView.items.size());
        assertEquals("玩家 向 关羽 挑战: 可敢一战?", arena(0));
    }

    @Test
    public void arenaViewOpensATypeFiveChallengesDetails() throws Exception {
        // Eight presses of 8 reach a row whose second action is 查看.
        for (int i = 0; i < 8; i++) {
            press(Canvas.KEY_NUM8);
        }
        press(Canvas.KEY_NUM6);
        assertEquals("查看", OnlineTest.cell(screen().arenaListView));
        press(Canvas.KEY_NUM5);
        ChallengeDetailScreen details = (ChallengeDetailScreen) GameCanvas.communityScreen;
        assertEquals("典韦的擂台: 擂台已设,恭候各路英雄。", text(details.resultList, 0));
        assertEquals(2, ((MenuItem) details.resultList.items.elementAt(1)).rowKind);
        press(OnlineTest.RIGHT_SOFT);
        assertTrue(GameCanvas.communityScreen instanceof ChallengeScreen);
    }

    @Test
    public void resultsTabListsWhatWasFoughtAndOpensItsDetails() throws Exception {
        press(Canvas.KEY_NUM6);
        ItemList results = screen().resultsListView;
        // Key 6 on the tab swaps the results list in for the arena list among the components.
        assertTrue(screen().components.contains(results) && !screen().components.contains(screen().arenaListView));
        assertEquals("许褚 向 玩家 挑战: 再来! (负)", text(results, 0));
        press(Canvas.KEY_NUM8);
        assertEquals("查看", OnlineTest.cell(results));
        press(Canvas.KEY_NUM5);
        ChallengeDetailScreen details = (ChallengeDetailScreen) GameCanvas.communityScreen;
        // Row 0 is the challenge line; rows 1 and 3 each name a winner.
        assertEquals(4, details.resultList.items.size());
        assertEquals("玩家 胜", text(details.resultList, 1));
        assertEquals("吕布 胜", text(details.resultList, 3));
    }
}
