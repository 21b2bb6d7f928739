/*
 * Drives the online screens the way a player would: it presses keys on a real GameCanvas and
 * checks the canvas and the static GameData fields against an HTTP server started from a class
 * compiled once per run. compileServer boots the shared MIDlet. reset then gives every test a
 * server of its own, signed in as uid 1000, before any key is pressed. The press helper keeps
 * stepping frames until loading and sign-in settle. online, friends and edit chain those presses
 * into the routes the tests share. Because GameData, GameCanvas.communityScreen and the MIDlet are
 * static and shared, each test depends on reset clearing them first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.jar.Attributes;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

// The community jobs through the canvas, against a fresh stand-in server (stubs/CommunityServer.java)
// for each test, reached through the MIDlet properties Community-URL and Community-User.
public class OnlineTest {

    /**
     * The tests press LEFT_SOFT to accept a question or confirm a popup, and RIGHT_SOFT to
     * decline, cancel or go back.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    /**
     * Temporary directory holding the compiled server class; every server() call loads its class
     * from here.
     */
    static File serverClasses;

    @BeforeClass
    public static void compileServer() throws Exception {
        serverClasses = Files.createTempDirectory("server").toFile();
        // The source path is relative, so it resolves against the working directory and the tests
        // must run from the folder that holds stubs/.
        javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", serverClasses.getPath(),
                "stubs/CommunityServer.java");
        // The MIDlet must be running before reset() calls property(), which reads the emulator's
        // jad.
        TestSupport.midlet();
    }

    static int freePort() throws Exception {
        // Port 0 lets the system choose a free port; the socket closes on return, so the port is
        // unbound again when the caller uses it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void property(String key, String value) throws Exception {
        // Reflection on Common's private jad field, whose manifest main attributes carry the
        // MIDlet properties.
        Field jad = Common.class.getDeclaredField("jad");
        jad.setAccessible(true);
        ((Attributes) ((java.util.jar.Manifest) jad.get(MIDletBridge.getMicroEmulator())).getMainAttributes()).putValue(key, value);
    }

    // A new server (its own class loader, so its own seeded data), signed in as uid.
    static void server(String uid) throws Exception {
        int port = freePort();
        // Each server comes from a fresh class loader whose parent is the platform loader, so
        // CommunityServer's static lists are initialised and seeded again rather than shared with
        // earlier tests; earlier servers keep running on their own ports.
        ClassLoader loader = new URLClassLoader(new URL[] {serverClasses.toURI().toURL()}, ClassLoader.getPlatformClassLoader());
        // The cast to Object passes the array as main's single argument rather than spreading it
        // as varargs; main starts the HttpServer and returns.
        loader.loadClass("CommunityServer").getMethod("main", String[].class).invoke(null, (Object) new String[] {"" + port});
        property("Community-URL", "http://127.0.0.1:" + port);
        property("Community-User", uid);
    }

    @Before
    public void reset() throws Exception {
        // These statics outlive a test, because every test shares one MIDlet;
        // assertNull(GameData.message) and the popup checks rely on them starting empty.
        GameData.message = null;
        GameData.popups[1] = null;
        // Seeded uid 1000 has 12 friends (1001 to 1012), 3 incoming requests (1013 to 1015) and 2
        // messages with 1001.
        server("1000");
    }

    static void press(GameCanvas canvas, int key) throws Exception {
        TestSupport.press(canvas, key);
        // Frames keep running while a request or sign-in is pending, up to 250 rounds of 20 ms,
        // which is about 5 s. After that it returns without failing and leaves the assertions to
        // catch a stuck state.
        for (int i = 0; i < 250 && (GameData.loading || GameCanvas.signIn != null); i++) {
            Thread.sleep(20);
            TestSupport.step(canvas);
        }
    }

    static GameCanvas online() throws Exception {
        GameCanvas canvas = TestSupport.canvas();
        canvas.state = GameCanvas.TITLE;
        // Four Down presses move the title menu to index 4, the entry
        // networkQuestionLeadsToTheHomeAndBack selects directly with menuIndex = 4.
        for (int i = 0; i < 4; i++) {
            press(canvas, Canvas.KEY_NUM8);
        }
        press(canvas, Canvas.KEY_NUM5);
        // Fire only raises the network question, so no community screen exists until LEFT_SOFT
        // accepts it and sign-in completes.
        assertNull(GameCanvas.communityScreen);
        press(canvas, LEFT_SOFT);
        return canvas;
    }

    // Signed in, on the friend screen with its friend panel focused.
    static FriendScreen friends(GameCanvas canvas) throws Exception {
        press(canvas, Canvas.KEY_NUM5);
        FriendScreen screen = (FriendScreen) GameCanvas.communityScreen;
        press(canvas, Canvas.KEY_NUM8);
        return screen;
    }

    static void edit(GameCanvas canvas, String text) throws Exception {
        press(canvas, Canvas.KEY_NUM5);
        // The TextBox appears through the Display rather than the canvas, so the helper polls up
        // to 50 times, 20 ms apart. If it never appears, the cast below throws ClassCastException.
        for (int i = 0; i < 50 && !(Display.getDisplay(GameMIDlet.instance).getCurrent() instanceof TextBox); i++) {
            Thread.sleep(20);
        }
        TextBox box = (TextBox) Display.getDisplay(GameMIDlet.instance).getCurrent();
        box.setString(text);
        // The OK command goes straight to the controller, just as the user's OK on the TextBox
        // would.
        GameData.getController().commandAction(new Command("确定", Command.OK, 1), box);
    }

    static String cell(ItemList list) {
        RowContent row = ((ListEntry) list.selectedItem()).row;
        // The label of the cell under the row cursor in the selected entry; the tests use it to
        // check which action Fire will trigger.
        return ((MenuItem) row.children.elementAt(row.cursor)).label;
    }

    @Test
    public void networkQuestionLeadsToTheHomeAndBack() throws Exception {
        GameCanvas canvas = TestSupport.canvas();
        canvas.state = GameCanvas.TITLE;
        canvas.menuIndex = 4;
        // Fire on menu entry 4 raises the question, and RIGHT_SOFT declines it, which must leave
        // the title screen in place.
        press(canvas, Canvas.KEY_NUM5);
        press(canvas, RIGHT_SOFT);
        assertEquals(GameCanvas.TITLE, canvas.state);

        canvas = online();
        assertTrue(GameCanvas.communityScreen instanceof HomeScreen);
        assertEquals("玩家", GameData.user.nickname);
        press(canvas, RIGHT_SOFT);
        assertEquals(GameCanvas.TITLE, canvas.state);
    }

    @Test
    public void friendsPageAndTheServersPageBecomesThePage() throws Exception {
        GameCanvas canvas = online();
        FriendScreen screen = friends(canvas);
        // 12 friends at a page size of 10 give page 1 with 10 rows and page 2 with 2.
        assertEquals(10, screen.friendData.size());
        for (int i = 0; i < 10; i++) {
            press(canvas, Canvas.KEY_NUM8);
        }
        // Ten Down presses move past the ten friend rows onto the extra next-page row.
        assertEquals("下一页", cell(screen.friendPanel));
        press(canvas, Canvas.KEY_NUM5);
        assertEquals(2, screen.friendData.size());
        assertEquals("刘备", ((FriendRecord) GameData.fetchFriends(1, 10).elementAt(0)).nickname);

        // Deleting both friends of page 2 reloads page 2; the server answers with page 1, now the only one.
        for (int n = 2; n > 0; n--) {
            screen.friendPanel.select(0);
            press(canvas, Canvas.KEY_NUM6);
            // Two Right presses move the row cursor to the delete cell; Fire asks for confirmation
            // in popups[1], and LEFT_SOFT confirms it.
            press(canvas, Canvas.KEY_NUM6);
            assertEquals("删除", cell(screen.friendPanel));
            press(canvas, Canvas.KEY_NUM5);
            assertEquals("确认删除?", GameData.popups[1].message);
            press(canvas, LEFT_SOFT);
        }
        // With 10 friends left, the total is (10 + 9) / 10 = 1 page, so the request for page 2 is
        // clamped to page 1.
        assertEquals(10, screen.friendData.size());
        assertTrue(screen.components.contains(screen.friendPanel));
        // Exactly 10 items shows there is no next-page row now that only one page exists.
        assertEquals(10, screen.friendPanel.items.size());
    }

    @Test
    public void requestsAcceptAndIgnore() throws Exception {
        GameCanvas canvas = online();
        press(canvas, Canvas.KEY_NUM5);
        FriendScreen screen = (FriendScreen) GameCanvas.communityScreen;
        // Right moves focus from the friend panel to the request panel, which lists the 3 requests
        // from 1013 to 1015.
        press(canvas, Canvas.KEY_NUM6);
        assertEquals(3, screen.requestPanel.items.size());
        assertEquals("添加", cell(screen.requestPanel));
        press(canvas, Canvas.KEY_NUM5);
        assertEquals(2, screen.requestPanel.items.size());
        // The accepted request from 1013 is added at the end of the friend list, so it is item 2
        // on page 2, after 1011 and 1012.
        assertEquals("典韦", ((FriendRecord) GameData.fetchFriends(2, 10).elementAt(2)).nickname);

        press(canvas, Canvas.KEY_NUM6);
        press(canvas, Canvas.KEY_NUM5);
        assertEquals("确认忽略?", GameData.popups[1].message);
        // RIGHT_SOFT cancels the ignore, so the server still holds 2 requests.
        press(canvas, RIGHT_SOFT);
        assertEquals(2, GameData.fetchFriendRequests(1, 10).size());
        press(canvas, Canvas.KEY_NUM5);
        // The first Fire reopens the confirmation and the second confirms it. The count of 3 on
        // friend page 2 (13 friends in all) shows the request was ignored, not accepted.
        press(canvas, Canvas.KEY_NUM5);
        assertEquals(1, screen.requestPanel.items.size());
        assertEquals(3, GameData.fetchFriends(2, 10).size());
    }

    @Test
    public void addFriendByPhoneOrNicknameOrHearWhyNot() throws Exception {
        GameCanvas canvas = online();
        press(canvas, Canvas.KEY_NUM5);
        press(canvas, Canvas.KEY_NUM2);
        press(canvas, Canvas.KEY_NUM5);
        AddFriendScreen screen = (AddFriendScreen) GameCanvas.communityScreen;
        // The server builds phone numbers as "1380000" + uid, so this number belongs to uid 1016.
        edit(canvas, "13800001016");
        assertEquals("13800001016", screen.phoneField.label);
        press(canvas, Canvas.KEY_NUM8);
        press(canvas, Canvas.KEY_NUM8);
        press(canvas, Canvas.KEY_NUM5);
        assertEquals("已向小乔发送好友请求", GameData.message);
        press(canvas, Canvas.KEY_NUM5);
        // Fire also dismisses the message shown after a search.
        assertNull(GameData.message);

        // The phone is cleared so that only the nickname, entered next in the field above, drives
        // the search.
        screen.phoneField.label = "";
        press(canvas, Canvas.KEY_NUM2);
        edit(canvas, "甘宁");
        press(canvas, Canvas.KEY_NUM8);
        press(canvas, Canvas.KEY_NUM5);
        assertEquals("已向甘宁发送好友请求", GameData.message);
        press(canvas, Canvas.KEY_NUM5);

        // The label is set directly to a number no seeded user has, so the server answers with
        // code 3001 and its message.
        screen.phoneField.label = "13900000000";
        press(canvas, Canvas.KEY_NUM5);
        assertEquals("没有找到该用户", GameData.message);
        press(canvas, Canvas.KEY_NUM5);
        press(canvas, RIGHT_SOFT);
        assertTrue(GameCanvas.communityScreen instanceof FriendScreen);
    }

    @Test
    public void sendAMessageAndSeeItListed() throws Exception {
        GameCanvas canvas = online();
        friends(canvas);
        press(canvas, Canvas.KEY_NUM5);
        RequestListScreen screen = (RequestListScreen) GameCanvas.communityScreen;
        // Fire on the first friend row opens the messages with 1001, of which two are seeded.
        assertEquals("刘备", ActiveItem.activeFriend.nickname);
        assertEquals(2, screen.messages.size());
        press(canvas, Canvas.KEY_NUM5);
        edit(canvas, "明日出征");
        press(canvas, Canvas.KEY_NUM8);
        press(canvas, Canvas.KEY_NUM5);
        assertEquals(3, screen.messages.size());
        // The server lists newest first, so the sent text is element 0; each element is {sender
        // nickname, text}.
        assertEquals("明日出征", ((String[]) screen.messages.elementAt(0))[1]);
        assertEquals("玩家", ((String[]) screen.messages.elementAt(0))[0]);
        // After a send, focus returns to the list and the write panel is removed.
        assertTrue(screen.listPanel.focused && !screen.components.contains(screen.writePanel));
        press(canvas, RIGHT_SOFT);
        assertTrue(GameCanvas.communityScreen instanceof FriendScreen);
    }

    @Test
    public void friendsHomePageShowsTheServersDetails() throws Exception {
        GameCanvas canvas = online();
        friends(canvas);
        press(canvas, Canvas.KEY_NUM8);
        // Down selects the second friend, uid 1002, and Right moves to the cell that LEFT_SOFT
        // opens as the friend's page.
        press(canvas, Canvas.KEY_NUM6);
        press(canvas, LEFT_SOFT);
        FriendPageScreen screen = (FriendPageScreen) GameCanvas.communityScreen;
        assertEquals("好友首页", screen.title);
        assertEquals("关羽", ChatState.chatFriend.nickname);
        ItemList details = (ItemList) screen.components.elementAt(0);
        assertEquals("昵称:关羽", ((MenuItem) details.items.elementAt(0)).label);
        // The details list follows the server's /user reply order, from the nickname line to the
        // relation line.
        assertEquals("关系:好友", ((MenuItem) details.items.lastElement()).label);
        press(canvas, RIGHT_SOFT);
        assertTrue(GameCanvas.communityScreen instanceof FriendScreen);
    }

    @Test
    public void emptyListShowsTheHintAndGivesFocusBack() throws Exception {
        // uid 1016 has no friends, so the friend list comes back empty with total 0.
        server("1016");
        GameCanvas canvas = online();
        FriendScreen screen = friends(canvas);
        assertEquals(1, screen.friendPanel.items.size());
        // An empty list shows a single hint row, rowKind 2, in place of friend entries.
        assertEquals(2, ((MenuItem) screen.friendPanel.items.elementAt(0)).rowKind);
        assertEquals(0, GameData.listTotal);
        press(canvas, Canvas.KEY_NUM2);
        assertTrue(!screen.friendPanel.focused);
    }

    @Test
    public void failedConnectionShowsWhyAndListsStayEmpty() throws Exception {
        // Nothing listens on a port freePort just released, so sign-in fails; this overrides the
        // URL of the server reset() started.
        property("Community-URL", "http://127.0.0.1:" + freePort());
        GameCanvas canvas = online();
        assertNull(GameCanvas.communityScreen);
        assertEquals("网络连接失败", GameData.message);
        // On a failed request the fetch gives an empty list and resets listTotal to 0 and listPage
        // to 1.
        assertEquals(0, GameData.fetchFriendRequests(3, 10).size());
        assertEquals(0, GameData.listTotal);
        assertEquals(1, GameData.listPage);
        press(canvas, Canvas.KEY_NUM5);
        press(canvas, RIGHT_SOFT);
        assertEquals(GameCanvas.TITLE, canvas.state);
    }
}
