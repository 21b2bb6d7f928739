/*
 * Builds a challenge screen from a start button, two stat labels, a two-tab bar and one of two
 * paged ScrollPanels: one for open challenges and one for fought ones. update sends each key to
 * whichever part has focus and moves focus between the button, the tab bar and the shown list.
 * onEvent reacts to the chosen tab, to pager cells and to row buttons. Page fetches run on
 * ChallengeClearThread or ChallengeShowThread, which call refreshArenaList or refreshResultsList,
 * rebuild the panel and add it back to components. Both panels use layoutY, set by the
 * constructor, as their top edge.
 */
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Challenge screen with three parts: a start button, stats, and a menu bar that switches between a
 * an arena list and a results list, each with its own page index and page size.
 */
public final class ChallengeScreen extends BaseScreen {
    /**
     * Page number to request next for the arena list. It starts at 1 and is replaced by
     * GameData.listPage after each load.
     */
    private int pageIndex;
    private int pageSize;
    /**
     * Copied from GameData.listTotal after each arena load and passed to addPager together with
     * currentPage.
     */
    private int totalPages;
    private int currentPage;
    /**
     * The results list keeps the same four values, filled by refreshResultsList instead of
     * loadChallenges.
     */
    private int resultsPageIndex;
    private int resultsPageSize;
    private int resultsTotalPages;
    private int resultsCurrentPage;
    /**
     * Holds ServerReply objects in row order. onEvent reads the element at
     * arenaListView.selectedIndex, so row i must be element i.
     */
    private Vector challengeList;
    private Vector resultsChallengeList;
    /**
     * Both start empty and are then set from entries 2 and 3 of GameData.getUserStats.
     */
    private String winRateText;
    private String winPointsText;
    /**
     * Public because the worker threads remove, rebuild and refocus these panels. Each build makes
     * a new panel object.
     */
    public ItemList arenaListView;
    /**
     * Stays null until the results tab has been loaded once, so several paths check it before use.
     */
    public ItemList resultsListView;
    private ButtonItem startButton;
    /**
     * Tab 0 shows the arena list and tab 1 the results list. onEvent and update both branch on
     * selectedIndex.
     */
    private ItemList menuBar;
    /**
     * Vertical layout cursor. When the constructor finishes it holds the top edge shared by both
     * list panels.
     */
    private int layoutY;

    public ChallengeScreen() {
        pageIndex = 1;
        pageSize = 10;
        resultsPageIndex = 1;
        resultsPageSize = 10;
        winRateText = "";
        winPointsText = "";
        super.title = "挑战";
        screenMode = 2;
        // Only entries 2 and 3 are read, so the array must have at least four entries.
        String[] stats = GameData.getUserStats();
        winRateText = stats[2];
        winPointsText = stats[3];
        // Loads the challenges before the lists are built, because buildArenaList reads
        // challengeList.
        loadChallenges();
        font = GameCanvas.font;
        // The layout starts 2 px below the screen's y.
        layoutY = y;
        layoutY += 2;
        startButton = new ButtonItem("发起挑战", GameCanvas.smallFont, GameCanvas.smallFont.stringWidth("发起挑战"));
        startButton.anchor = Graphics.HCENTER;
        // Centers the button: with width 240 and a 60 px button, x becomes x + 90.
        startButton.x = x + (width - startButton.width) / 2;
        startButton.y = layoutY;
        // The fixed 21 px height is also what layoutY advances by on the next line.
        startButton.height = 21;
        startButton.focused = false;
        addItem(startButton);
        layoutY += startButton.height;
        layoutY += 2;
        MenuItem winRateItem = new MenuItem(0, new StringBuffer("胜率:").append(winRateText).toString(), GameCanvas.font);
        MenuItem winPointsItem = new MenuItem(0, new StringBuffer("荣誉点数:").append(winPointsText).toString(), GameCanvas.font);
        winRateItem.x = x + 6;
        winRateItem.y = layoutY;
        // The points label is right-aligned with the same 6 px margin that the rate label has on
        // the left.
        winPointsItem.x = x + width - winPointsItem.width - 6;
        winPointsItem.y = layoutY;
        addItem(winRateItem);
        addItem(winPointsItem);
        // Both labels share one row, so only winRateItem's height is added.
        layoutY += winRateItem.height;
        layoutY += 2;
        // The bar is 25 px tall, which matches the layoutY += 25 below.
        menuBar = makeTabBar("竞技场", "查看战果", x, layoutY, width, 25, 6);
        menuBar.focused = true;
        menuBar.relayout();
        // layoutY now marks the list top. buildArenaList and buildResultsList read it in
        // setBounds.
        layoutY += 25;
        buildArenaList();
        addItem(arenaListView);
        startButton.focused = false;
        // The arena list is built but hidden; focus starts on the menu bar.
        arenaListView.focused = false;
    }

    /**
     * Loads one page of challenges. pageIndex is then set to GameData.listPage, so the next page
     * request depends on what the load call left in that field.
     */
    private void loadChallenges() {
        challengeList = GameData.loadChallengeList(pageIndex, pageSize);
        totalPages = GameData.listTotal;
        currentPage = GameData.listPage;
        pageIndex = currentPage;
    }

    /**
     * Only one part handles keys at a time, in this order: the start button if focused, then the
     * menu bar, then the arena list, then the results list.
     */
    public final void update() {
        super.update();
        if (startButton.focused) {
            // This branch switches on KeyState.keyAction, while the other branches read
            // KeyState.gameAction.
            switch (KeyState.keyAction) {
                // Down on the start button returns focus to the menu bar.
                case Canvas.DOWN:
                    startButton.focused = false;
                    menuBar.focused = true;
                    return;
                case Canvas.FIRE:
                    // Only FIRE is passed to the button. Every other key is swallowed while the
                    // button has focus.
                    startButton.update();
                    return;
                default:
                    return;
            }
        } else if (menuBar.focused) {
            // The tab bar sees every key first. Only UP and DOWN then move focus away from it.
            menuBar.update();
            switch (KeyState.gameAction) {
                // Up on the menu bar moves focus up to the start button.
                case Canvas.UP:
                    startButton.focused = true;
                    menuBar.focused = false;
                    return;
                case Canvas.DOWN:
                    // DOWN enters the list that matches the selected tab. Any other tab index
                    // leaves focus where it is.
                    if (menuBar.selectedIndex == 0) {
                        startButton.focused = false;
                        menuBar.focused = false;
                        arenaListView.focused = true;
                        arenaListView.relayout();
                        return;
                    } else if (menuBar.selectedIndex == 1) {
                        startButton.focused = false;
                        menuBar.focused = false;
                        resultsListView.focused = true;
                        resultsListView.relayout();
                        return;
                    } else return;
                default:
                    return;
            }
        } else if (arenaListView != null && arenaListView.focused) {
            // Up on the first row, or on an empty list, hands focus back to the menu bar, hides
            // the current row's buttons and clears the selection.
            if (KeyState.gameAction == Canvas.UP && (arenaListView.selectedIndex == 0 || arenaListView.items.size() == 0)) {
                menuBar.focused = true;
                arenaListView.focused = false;
                ((ListEntry) arenaListView.selectedItem()).row.focused = false;
                arenaListView.selectedIndex = -1;
                arenaListView.refresh();
                return;
            } else {
                // Every other key, including UP on a later row, is handled by the list itself.
                arenaListView.update();
                return;
            }
        } else if (resultsListView != null && resultsListView.focused) {
            // Same rule as the arena list: UP on row 0 or on an empty list returns focus to the
            // tab bar and clears the selection.
            if (KeyState.gameAction == Canvas.UP && (resultsListView.selectedIndex == 0 || resultsListView.items.size() == 0)) {
                menuBar.focused = true;
                resultsListView.focused = false;
                ((ListEntry) resultsListView.selectedItem()).row.focused = false;
                resultsListView.selectedIndex = -1;
                resultsListView.refresh();
                return;
            } else {
                resultsListView.update();
                return;
            }
        } else return;
    }

    public final void onEvent(Object source, int event) {
        super.onEvent(source, event);

        // The start button leaves this screen by setting nextState to 1.
        if (source == startButton) {
            GameData.gameState.nextState = 1;
            return;
        }

        // Tab 0 rebuilds the arena panel from the challengeList already held, without a fetch. The
        // new panel is added unfocused.
        if (source == menuBar) {
            if (menuBar.selectedIndex == 0) {
                components.removeElement(resultsListView);
                components.removeElement(arenaListView);
                buildArenaList();
                components.addElement(arenaListView);
                arenaListView.focused = false;
                if (resultsListView != null) resultsListView.focused = false;
            } else if (menuBar.selectedIndex == 1) {
                // The first time the results list is opened it is fetched on a worker thread; after
                // that the list is rebuilt from the data already held.
                if (resultsListView == null) {
                    // The tab bar loses focus while ChallengeShowThread loads. The thread then
                    // gives focus to the new results panel.
                    menuBar.focused = false;
                    reloadResultsPage();
                } else {
                    components.removeElement(arenaListView);
                    components.removeElement(resultsListView);
                    buildResultsList();
                    components.addElement(resultsListView);
                    if (arenaListView != null) arenaListView.focused = false;
                    resultsListView.focused = false;
                    // The rebuilt results panel starts with no row selected.
                    resultsListView.select(-1);
                }
            }
        } else if (source == arenaListView) {
            MenuItem menuItem = arenaListView.selectedItem();
            MenuItem pagerCell;

            // rowKind 1 is handled as the pager row and rowKind 0 as a challenge row. Any other
            // kind is ignored.
            switch (menuItem.rowKind) {
                case 1:
                    ListEntry pager = (ListEntry) menuItem;

                    // A cursor of -1 means no pager cell is chosen, so nothing happens.
                    if (pager.row.cursor == -1) {
                        return;
                    } else {
                        pagerCell = (MenuItem) pager.row.children.elementAt(pager.row.cursor);
                        // Only the "上一页" label steps back; any other cell counts as next page. For
                        // example, pageIndex 3 becomes 2 and is fetched. loadChallenges then
                        // replaces pageIndex with whatever GameData.listPage reports.
                        if (pagerCell.label.equals("上一页")) {
                            GameCanvas.log("...prePage");
                            --pageIndex;
                            reloadArenaPage();
                            return;
                        } else {
                            GameCanvas.log("...nextPage");
                            ++pageIndex;
                            reloadArenaPage();
                            return;
                        }
                    }
                    
                case 0:
                    ListEntry entry = (ListEntry) arenaListView.selectedItem();
                    // The row index is used directly in challengeList. This holds because
                    // buildArenaList adds one row per element, in order, before the pager.
                    ServerReply challenge = (ServerReply) challengeList.elementAt(arenaListView.selectedIndex);

                    // Cursor 0 is the first button of the row and cursor 1 the second, following
                    // their order in row.children.
                    if (entry.row.cursor == 0) {

                        // Types 5 and 0 share this path: store the id, call enterLevel, then set
                        // levelId. Other types do nothing.
                        if (challenge.challengeType == 5) {
                            GameData.challengeId = challenge.id;
                            GameData.enterLevel();
                            GameData.levelId = challenge.levelId;
                            GameCanvas.log(new StringBuffer("....................levelId:").append(challenge.levelId).toString());
                            return;
                        } else if (challenge.challengeType == 0) {
                            GameData.challengeId = challenge.id;
                            GameData.enterLevel();
                            GameData.levelId = challenge.levelId;
                            GameCanvas.log(new StringBuffer("....................levelId:").append(challenge.levelId).toString());
                            return;
                        } else return;
                    } else if (entry.row.cursor == 1) {
                        GameCanvas.log("...............xiang xi ye............");
                        // The second button on a type 5 row hands the challenge to
                        // ChallengeSession and requests state 112.
                        if (challenge.challengeType == 5) {
                            GameCanvas.log("this is  challengerType55555555555555555");
                            ChallengeSession.challenge = challenge;
                            GameData.gameState.nextState = 112;
                            return;
                        } else {
                            if (challenge.challengeType == 0) {
                                // The result of cancelChallenge is not read. The element is
                                // removed at the selected row index either way.
                                GameData.cancelChallenge(challenge.id);
                                challengeList.removeElementAt(arenaListView.selectedIndex);
                                arenaListView.refresh();

                                // When the page becomes empty, the screen steps back one page if
                                // it can and reloads on this thread, not a worker. Emptying page 3
                                // loads page 2; emptying page 1 loads page 1 again. The first row
                                // is then selected and focused.
                                if (challengeList.size() == 0) {
                                    if (pageIndex > 1) --pageIndex;
                                    loadChallenges();
                                    components.removeElement(arenaListView);
                                    buildArenaList();
                                    addItem(arenaListView);
                                    arenaListView.select(0);
                                    arenaListView.focused = true;
                                    return;
                                } else return;
                            } else return;
                        }
                    } else return;
                default:
                    return;
            }
        } else if (source == resultsListView) {
            MenuItem menuItem = resultsListView.selectedItem();

            switch (menuItem.rowKind) {
                case 0:
                    // The return value of this selectedItem() call is ignored.
                    resultsListView.selectedItem();
                    // Uses the same rule of one row per element, with resultsChallengeList in
                    // place of challengeList.
                    ServerReply challenge = (ServerReply) resultsChallengeList.elementAt(resultsListView.selectedIndex);

                    // Only a type 5 row reacts, and it opens the same session state that the
                    // arena's second button opens.
                    if (challenge.challengeType == 5) {
                        ChallengeSession.challenge = challenge;
                        GameData.gameState.nextState = 112;
                        return;
                    } else return;
                case 1:
                    ListEntry pager = (ListEntry) menuItem;

                    if (pager.row.cursor == -1) {
                        return;
                    } else {
                        MenuItem pagerCell = (MenuItem) pager.row.children.elementAt(pager.row.cursor);
                        if (pagerCell.label.equals("上一页")) {
                            GameCanvas.log("...prePage");
                            // Same pager rule as the arena list, but it moves resultsPageIndex and
                            // fetches through ChallengeShowThread.
                            --resultsPageIndex;
                            reloadResultsPage();
                            return;
                        } else {
                            GameCanvas.log("...nextPage");
                            ++resultsPageIndex;
                            reloadResultsPage();
                            return;
                        }
                    }
                default:
                    return;
            }
        } else return;
    }

    /**
     * Builds a new hidden arena ScrollPanel with one row per challenge. For type 0 the buttons
     * depend on who owns the challenge: the user's own challenges get continue/delete, others get
     * accept/reject.
     */
    public final void buildArenaList() {
        // Each call creates a new panel. Callers remove the old one from components before they
        // add this one.
        arenaListView = new ScrollPanel();
        arenaListView.setWidth(width);
        arenaListView.editable = true;
        arenaListView.focused = false;
        // The screen is the listener here, which matches the source checks in onEvent.
        arenaListView.listener = this;

        int i = 0;
        while (i < challengeList.size()) {
            ServerReply challenge = (ServerReply) challengeList.elementAt(i);
            ListEntry listEntry;
            listEntry = new ListEntry();
            listEntry.width = arenaListView.viewWidth;
            RowContent row = new RowContent();
            row.columnGap = 5;
            row.rowPadding = 2;
            row.lineGap = 2;
            row.font = GameCanvas.font;
            row.selectable = false;
            listEntry.setRow(row);
            // The row is attached with setRow before fillRow wraps the challenge text to
            // row.contentWidth.
            GameCanvas.fillRow(row, challenge.text, row.contentWidth, 0);
            GameCanvas.log(new StringBuffer("challenge.challengerUid").append(challenge.challengerUid).toString());
            GameCanvas.log(new StringBuffer("GameCommunity.user.UID").append(GameData.user.uid).toString());

            // Type 0 and type 5 rows get two buttons on a new line. Other types show text only.
            switch (challenge.challengeType) {
                case 0:

                    String firstLabel;
                    String secondLabel;
                    // Compares the challenger's uid with the signed-in user's uid, so
                    // challengerUid must not be null.
                    if (challenge.challengerUid.equals(GameData.user.uid)) {
                        firstLabel = "继续";
                        secondLabel = "删除";
                    } else {
                        firstLabel = "应战";
                        secondLabel = "拒绝";
                    }

                    MenuItem firstButton = new MenuItem(5876190, firstLabel, row.font);
                    MenuItem secondButton = new MenuItem(5876190, secondLabel, row.font);
                    row.addOnNewLine(firstButton);
                    firstButton.xOffset += 6;
                    row.addItem(secondButton);
                    secondButton.xOffset += 10;
                    // The buttons are also put in row.children. onEvent indexes that list with
                    // row.cursor, so this order fixes cursor 0 and cursor 1.
                    row.children.addElement(firstButton);
                    row.children.addElement(secondButton);
                    break;

                case 5:
                    MenuItem joinButton = new MenuItem(5876190, "参加", row.font);
                    MenuItem viewButton = new MenuItem(5876190, "查看", row.font);
                    row.addOnNewLine(joinButton);
                    joinButton.xOffset += 6;
                    row.addItem(viewButton);
                    viewButton.xOffset += 10;
                    row.children.addElement(joinButton);
                    row.children.addElement(viewButton);
                    break;
            }

            row.focused = false;
            // Each row starts with its first button as the cursor.
            row.setCursor(0);
            listEntry.setRow(row);
            arenaListView.addEntry(listEntry);
            listEntry.setRow(row);
            ++i;
        }

        // An empty page gets a placeholder cell whose size byte is screenWidth/40, 6 for width
        // 240; otherwise addPager adds the pager from the page totals.
        if (challengeList.size() == 0) {
            ListEntry emptyCell = GameCanvas.makeEmptyHint(arenaListView.viewWidth, (byte) (screenWidth / 40));
            arenaListView.addEntry(emptyCell);
        } else {
            // The pager is added only when the page has challenges, and it goes after all the
            // rows.
            GameCanvas.addPager(arenaListView, screenWidth, totalPages, currentPage);
        }

        // The list fills from layoutY down to height+25.
        arenaListView.setBounds(x, layoutY, width, height + 25 - layoutY);
        arenaListView.focused = false;
    }

    /**
     * Builds the results list the same way; only type 5 rows get a view button.
     */
    public final void buildResultsList() {
        // Built the same way as the arena panel, from resultsChallengeList and the results page
        // totals.
        resultsListView = new ScrollPanel();
        resultsListView.setWidth(width);
        resultsListView.editable = true;
        resultsListView.focused = false;
        resultsListView.listener = this;

        int i = 0;
        while (i < resultsChallengeList.size()) {
            ServerReply challenge = (ServerReply) resultsChallengeList.elementAt(i);
            ListEntry listEntry;
            listEntry = new ListEntry();
            // This reads arenaListView.viewWidth, so arenaListView must be built before this
            // method runs.
            listEntry.width = arenaListView.viewWidth;
            RowContent row = new RowContent();
            row.columnGap = 5;
            row.rowPadding = 2;
            row.lineGap = 2;
            row.font = GameCanvas.font;
            row.selectable = false;
            listEntry.setRow(row);
            GameCanvas.fillRow(row, challenge.text, row.contentWidth, 0);

            // Only type 5 rows get a button, so their cursor 0 is the view button.
            switch (challenge.challengeType) {
                case 5:
                    MenuItem viewButton = new MenuItem(5876190, "查看", row.font);
                    row.addOnNewLine(viewButton);
                    viewButton.xOffset += 6;
                    row.children.addElement(viewButton);
                    break;
            }

            row.focused = false;
            row.setCursor(0);
            listEntry.setRow(row);
            resultsListView.addEntry(listEntry);
            listEntry.setRow(row);
            resultsListView.listener = this;
            ++i;
        }

        // An empty page gets the same placeholder rule as the arena list: size byte
        // screenWidth/40.
        if (resultsChallengeList.size() == 0) {
            ListEntry emptyCell = GameCanvas.makeEmptyHint(resultsListView.viewWidth, (byte) (screenWidth / 40));
            resultsListView.addEntry(emptyCell);
        } else {
            GameCanvas.addPager(resultsListView, screenWidth, resultsTotalPages, resultsCurrentPage);
        }

        // Uses the same bounds as the arena panel, so the two panels fill the same area.
        resultsListView.setBounds(x, layoutY, width, height + 25 - layoutY);
        resultsListView.focused = false;
    }

    /**
     * showLoading is called before the worker thread starts; each thread hides loading when it
     * finishes.
     */
    private void reloadArenaPage() {
        GameData.showLoading();
        (new ChallengeClearThread(this)).start();
    }

    /**
     * Same pattern as reloadArenaPage. ChallengeShowThread fetches with refreshResultsList.
     */
    private void reloadResultsPage() {
        GameData.showLoading();
        (new ChallengeShowThread(this)).start();
    }

    /**
     * Backing out requests state 0.
     */
    public final void goBack() {
        GameData.gameState.nextState = 0;
    }

    /**
     * Static entry point that lets ChallengeClearThread run the private loadChallenges.
     */
    static void refreshArenaList(ChallengeScreen screen) {
        screen.loadChallenges();
    }

    /**
     * As in loadChallenges, the page index is set to GameData.listPage after the fetch.
     */
    static void refreshResultsList(ChallengeScreen screen) {
        // Fetches the fought list with the current results page index and size.
        screen.resultsChallengeList = GameData.loadFoughtList(screen.resultsPageIndex, screen.resultsPageSize);
        screen.resultsTotalPages = GameData.listTotal;
        screen.resultsCurrentPage = GameData.listPage;
        screen.resultsPageIndex = screen.resultsCurrentPage;
    }
}
