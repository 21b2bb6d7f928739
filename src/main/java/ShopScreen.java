/*
 * Runs a shop screen as a four-state machine: a welcome menu (0), a tabbed item list (1), a
 * quantity dialog (2) and a result popup (3). The game loop calls update for input and paint for
 * drawing, and both read the same cursor, scroll, tab, quantity and state fields. ShopData, built
 * from the category, decides whether the shop sells consumables (goods, shopType 2) or equipment
 * (items). A purchase checks the total price against party gold, adds the stock to the party bag
 * and subtracts the gold. The quantity cap comes from what the bag already holds. release drops
 * the screen's references once it is finished.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance serves one shop category; update and paint must be called on the same instance,
 * because paint advances timers that update resets.
 */
public final class ShopScreen {
    private Image[] frameImages = null;
    /**
     * Built once in the constructor from category. entries, goods or items and shopType are all
     * read through it, and entries[tab] is used as the row count that bounds cursor and scroll.
     */
    private ShopData shopData = null;

    private GameCanvas game = null;

    /**
     * Besides choosing the ShopData, category indexes ShopData.tabNames when the tab labels are
     * painted.
     */
    private int category = 0;
    /**
     * 0 = welcome menu, 1 = item list, 2 = quantity dialog, 3 = purchase result popup; only update
     * changes it.
     */
    private int state = 0;
    private int tab = 0;  // 主分頁
    private int cursor = 0;  // 畫面中游標位置 0-4
    private int scroll = 0;  // 清單捲動位移
    private int quantity = 1;  // 購買數量 1-99

    /**
     * Shared counter with two uses: in state 1 paint uses it to time the help-text scroll, and in
     * state 3 it drives the popup's opening width. Every list move resets it.
     */
    private int frameCounter = 0;
    /**
     * 0 after a successful purchase, 1 when gold was short; set in state 2 and read by paint and
     * by update in state 3.
     */
    private int purchaseResult = 0;
    /**
     * Highlighted row of the welcome menu, kept within 0..menuLabels.length - 1.
     */
    private int menuIndex = 0;

    /**
     * The wrapped description of the selected entry. paint draws descLines[lineIndex] and the line
     * after it, so it must hold at least one line whenever the list is shown.
     */
    private String[] descLines = null;

    /**
     * Top-left of the first list row; row k is drawn at listY + k * rowHeight, so the five visible
     * rows sit at y 80, 110, 140, 170 and 200.
     */
    private int listX = 30;
    private int listY = 80;
    private int rowHeight = 30;
    /**
     * Top of the 20-pixel clip band the description scrolls in.
     */
    private int helpY = 248;
    private int tabY = 5;
    /**
     * Index into descLines of the line now at the top of the help band.
     */
    private int lineIndex = 0;
    /**
     * Vertical shift of the help text, from 0 down to -21, before lineIndex moves on.
     */
    private int lineOffset = 0;

    /**
     * Welcome-menu entries; index 0 opens the list and index 1 leaves the shop, as handled in
     * update state 0.
     */
    private static final String[] menuLabels = {"購買商品", "退出商店"};
    
    /**
     * Looks up how many of the listed equipment entry the bag already holds. The bag entry must
     * match both itemId and elementType, the first match wins, and a null equipItems array or no
     * match gives 0.
     */
    private int ownedEquipment(int cat, int idx) {
        int itemId = shopData.items[cat][idx].itemId;
        int variant = shopData.items[cat][idx].elementType;
        if (game.party.bag.equipItems != null) {
            // Linear scan over the bag; only the first matching entry is counted, so a second
            // entry with the same id and variant would not add to the result.
            for (int k = 0; k < game.party.bag.equipItems.length; k++) {
                if ((game.party.bag.equipItems[k].itemId == itemId) && (game.party.bag.equipItems[k].elementType == variant))
                    return game.party.bag.equipItems[k].count;
            }
        }
        return 0;
    }

    /**
     * Returns the count held of the consumable with this drugId, or 0 when the array is null or
     * none matches.
     */
    private int ownedConsumables(int cat, int idx) {
        // Unlike ownedEquipment, only drugId is compared, with no variant.
        int drugId = shopData.goods[cat][idx].drugId;
        if (game.party.bag.consumables != null) {
            for (int j = 0; j < game.party.bag.consumables.length; j++) {
                if (game.party.bag.consumables[j].drugId == drugId)
                    return game.party.bag.consumables[j].count;
            }
        }
        return 0;
    }

    /**
     * shopType 2 means the shop lists consumables and uses shopData.goods. Every other value
     * uses shopData.items (equipment).
     */
    ShopScreen(GameCanvas game, Image[] frames, Image cursor, int category) {
        // The cursor image argument is not kept; the list cursor is later drawn from
        // game.cursorImage.
        this.game = game;
        this.frameImages = frames;
        this.category = category;
        // ShopData is built from the category alone, so the same category always gives the same
        // tabs and stock.
        shopData = new ShopData(category);
        // Reads entry [0][0] of the chosen array, so the first tab must have at least one entry.
        // This 100-wide text is replaced by a 180-wide wrap when openTab runs on entering the
        // list.
        if (shopData.shopType == 2)
            descLines = ResourceReader.wrapText(ItemInfo.describe(shopData.goods[0][0]), 100);
        else
            descLines = ResourceReader.wrapText(ItemInfo.describe(shopData.items[0][0]), 100);
        // Starts the help text at its first line with no offset and a fresh wait before scrolling.
        lineIndex = 0;
        lineOffset = 0;
        frameCounter = 0;
    }

    // Starts the list of the current tab at its first entry, with that entry's description.
    private void openTab() {
        // Any selection from the previous tab is dropped, so cursor + scroll never indexes past a
        // shorter tab.
        cursor = 0;
        scroll = 0;
        lineIndex = 0;
        lineOffset = 0;
        frameCounter = 0;
        // Like the constructor, this reads entry [tab][0], so every tab must hold at least one
        // entry.
        if (shopData.shopType == 2)
            descLines = ResourceReader.wrapText(ItemInfo.describe(shopData.goods[tab][0]), 180);
        else
            descLines = ResourceReader.wrapText(ItemInfo.describe(shopData.items[tab][0]), 180);
    }

    /**
     * Handles one frame of input for the current state. Each handled key except the state-2
     * Up/Down presses calls GameCanvas.consumeKey before the state is changed.
     */
    public final void update() {
        switch (state) {
            case 0:
                // Decrement then clamp, so Up on the first entry stays at 0 instead of wrapping.
                if (GameCanvas.keyUp) {
                    GameCanvas.consumeKey();
                    menuIndex--;
                    // Clamping with <= also catches the value -1 from pressing Up at index 0.
                    if (menuIndex <= 0) {
                        menuIndex = 0;
                    }
                }
                if (GameCanvas.keyDown) {
                    GameCanvas.consumeKey();
                    menuIndex++;
                    if (menuIndex >= menuLabels.length - 1) {
                        menuIndex = menuLabels.length - 1;
                    }
                }
                // Back from the menu resets the list position, tab and quantity and sets
                // GameCanvas.sceneState to 1, the same value the exit entry sets.
                if (GameCanvas.keyBack) {
                    GameCanvas.consumeKey();
                    cursor = 0;
                    scroll = 0;
                    tab = 0;
                    quantity = 1;
                    GameCanvas.sceneState = 1;
                }
                // Fire and Select are treated alike throughout update.
                if (GameCanvas.keyFire || GameCanvas.keySelect) {
                    GameCanvas.consumeKey();
                    // Entry 0 enters the list. tab is not reset on this path, so the list opens on
                    // whatever tab was last shown.
                    if (menuIndex == 0) {
                        state = 1;
                        cursor = 0;
                        scroll = 0;
                        quantity = 1;
                        // openTab also reloads descLines for entry 0 of the current tab, so the
                        // help band is correct from the first painted frame.
                        openTab();
                    } else if (menuIndex == 1) {
                        cursor = 0;
                        scroll = 0;
                        quantity = 1;
                        GameCanvas.sceneState = 1;
                    }
                }
                break;
            case 1:
                // Fire opens the quantity dialog for entry cursor + scroll, always starting at
                // quantity 1.
                if (GameCanvas.keyFire || GameCanvas.keySelect) {
                    GameCanvas.consumeKey();
                    quantity = 1;
                    state = 2;
                }
                if (GameCanvas.keyUp) {
                    GameCanvas.consumeKey();
                    // The cursor moves within the visible rows first; once it is on row 0 the list
                    // itself scrolls back, and at scroll 0 nothing changes.
                    if (cursor == 0) {
                        if (scroll == 0)
                            cursor = 0;
                        else
                            scroll--;
                    } else {
                        // After any Up press the selection is re-described below, even when it did
                        // not move.
                        cursor--;
                    }
                    lineIndex = 0;
                    lineOffset = 0;
                    frameCounter = 0;
                    // Re-wraps the new selection's description at width 180 and restarts its
                    // scroll animation through the three resets above.
                    if (shopData.shopType == 2)
                        descLines = ResourceReader.wrapText(ItemInfo.describe(shopData.goods[tab][cursor + scroll]), 180);
                    else
                        descLines = ResourceReader.wrapText(ItemInfo.describe(shopData.items[tab][cursor + scroll]), 180);
                }
                if (GameCanvas.keyDown) {
                    GameCanvas.consumeKey();
                    // Visible rows are min(5, entry count). Example with 8 entries: the cursor
                    // walks 0..4, then scroll rises 1..3 until cursor + scroll reaches 7, the last
                    // index.
                    int i = shopData.entries[tab].length > 5 ? 5 : shopData.entries[tab].length;
                    if (cursor >= i - 1) {
                        cursor = i - 1;
                        // With 5 or fewer entries, cursor + scroll already equals the last index
                        // here, so scroll stays 0.
                        if (cursor + scroll < shopData.entries[tab].length - 1)
                            scroll++;
                    } else {
                        cursor++;
                    }
                    lineIndex = 0;
                    lineOffset = 0;
                    frameCounter = 0;
                    if (shopData.shopType == 2)
                        descLines = ResourceReader.wrapText(ItemInfo.describe(shopData.goods[tab][cursor + scroll]), 180);
                    else
                        descLines = ResourceReader.wrapText(ItemInfo.describe(shopData.items[tab][cursor + scroll]), 180);
                }
                // Tabs wrap around at both ends; the new tab opens at its first entry.
                if (GameCanvas.keyLeft) {
                    GameCanvas.consumeKey();
                    tab--;
                    // Left on the first tab jumps to the last tab; openTab then resets cursor,
                    // scroll and the description.
                    if (tab < 0)
                        tab = shopData.entries.length - 1;
                    openTab();
                }
                if (GameCanvas.keyRight) {
                    GameCanvas.consumeKey();
                    tab++;
                    // Right on the last tab goes back to tab 0.
                    if (tab > shopData.entries.length - 1)
                        tab = 0;
                    openTab();
                }
                // Back returns to the welcome menu; tab keeps its value.
                if (GameCanvas.keyBack) {
                    GameCanvas.consumeKey();
                    cursor = 0;
                    scroll = 0;
                    quantity = 1;
                    state = 0;
                }
                break;
            case 2:
                // Confirming always moves to state 3, whether or not the purchase went through.
                if (GameCanvas.keyFire || GameCanvas.keySelect) {
                    GameCanvas.consumeKey();
                    if (shopData.shopType == 2) {
                        // Consumable purchase: the total is price times quantity and is checked
                        // against money before anything is added. On success the goods are
                        // added first and then the money is taken; otherwise purchaseResult 1
                        // selects the "not enough money" popup in state 3.
                        if (shopData.goods[tab][cursor + scroll].price * quantity <= game.party.gold) {
                            game.party.bag.addItem(shopData.goods[tab][cursor + scroll].drugId, quantity);
                            game.party.gold -= shopData.goods[tab][cursor + scroll].price * quantity;
                            purchaseResult = 0;
                        } else {
                            purchaseResult = 1;
                        }
                    } else if (shopData.items[tab][cursor + scroll].price * quantity <= game.party.gold) {
                        // Each item purchase gets a variant drawn by ResourceReader.random(1, 5).
                        // ownedEquipment matches on itemId and variant together, so owned counts and
                        // the 99 cap are reckoned per variant.
                        int variant = ResourceReader.random(1, 5);
                        game.party.bag.addItem(shopData.items[tab][cursor + scroll].itemId, variant, quantity);
                        game.party.gold -= shopData.items[tab][cursor + scroll].price * quantity;
                        purchaseResult = 0;
                    } else {
                        purchaseResult = 1;
                    }
                    // frameCounter is not reset here, so the result popup's growth starts from
                    // whatever value the help-text timer had reached.
                    state = 3;
                }
                if (GameCanvas.keyUp) {
                    if (shopData.shopType == 2) {
                        // Up lowers quantity down to 1.
                        if (quantity > 1)
                            quantity--;
                    } else if (quantity > 1)
                        quantity--;
                }
                // Down raises quantity only while it is below 99 minus the count already owned.
                // With 95 owned, it stops at 4. With 98 or more owned it stays at 1.
                if (GameCanvas.keyDown) {
                    if (shopData.shopType == 2) {
                        // Consumables are capped using the drugId-only count from
                        // ownedConsumables.
                        if (quantity < 99 - ownedConsumables(tab, cursor + scroll))
                            quantity++;
                    } else if (quantity < 99 - ownedEquipment(tab, cursor + scroll))
                        quantity++;
                }
                // Back cancels the dialog without buying; quantity stays as set until the next
                // Fire in state 1 resets it to 1.
                if (GameCanvas.keyBack) {
                    GameCanvas.consumeKey();
                    state = 1;
                }
                break;
            case 3:
                // Dismissing the popup returns to the list with the same selection.
                if (GameCanvas.keyFire || GameCanvas.keySelect) {
                    GameCanvas.consumeKey();
                    state = 1;
                    // Only a failed purchase sets game.noticeTimer, to 30; purchaseResult is
                    // cleared so the next popup starts from success.
                    if (purchaseResult == 1) {
                        purchaseResult = 0;
                        game.noticeTimer = 30;
                    }
                }
                break;
        }
    }

    public final void paint(Graphics g) {
        int i;
        int j;
        int k;
        if (state == 0) {
            // The menu box is sized from the entry count: with 2 entries boxHeight is 25 * 4 + 15
            // = 115, the window starts at y 160 - 57 = 103 and the title at y 113.
            int count = menuLabels.length;
            // Two extra 25-pixel slots plus 15 pixels leave room for the title and its underline
            // above the entries.
            int boxHeight = 25 * (count + 2) + 15;
            int top = 160 - boxHeight / 2 + 10;
            ResourceReader.drawWindow(g, frameImages, 45, 160 - boxHeight / 2, 150, boxHeight, 15527137);
            g.setColor(0);
            g.drawString("\u6b61\u8fce\u5149\u81e8", 120, top, 17); // "歡迎光臨"
            g.drawLine(55, top + 27, 185, top + 27);
            // The selected entry gets a filled box and outlined text; the loop below draws only
            // the entries that are not selected, so no label is drawn twice.
            ResourceReader.drawBox(g, 70, top + 30 + menuIndex * 25, 100, 25, 3756386, 3756386, 11450269, 3756386);
            ResourceReader.drawOutlinedText(g, menuLabels[menuIndex], 120, top + 30 + menuIndex * 25 + 5, 7546642, 16777215, 17);
            // Each entry sits 25 pixels below the last, starting 30 pixels under the title.
            for (int idx = 0; idx < count; idx++) {
                if (menuIndex != idx) {
                    g.setColor(0);
                    g.drawString(menuLabels[idx], 120, top + 30 + idx * 25 + 5, 17);
                }
            }
        } else {
            // state 1-3: 商店內部畫面
            
            // 背景
            GameCanvas.drawPanel(g, game.backgrounds[0], 0, 0, 240, 239);
            // Fills the band just below the tab labels.
            GameCanvas.drawPanel(g, game.panels[1], 0, 31, 240, 16);
            
            // 主分頁標籤
            for (j = 0; j < ShopData.tabNames[category].length; j++) {
                // The selected tab gets the highlight image and a different fill colour; the
                // others are drawn in white.
                if (tab == j) {
                    // Tab x is 30 plus an equal share of the 240-pixel width times the tab index.
                    // With 3 tabs the menuLabels sit at 30, 110 and 190.
                    g.drawImage(game.tabHighlight, 30 + 240 / ShopData.tabNames[category].length * j, 
                                tabY + 2, 17);
                    // Uses tab rather than j for the label, which is the same value inside this
                    // branch.
                    ResourceReader.drawOutlinedText(g, ShopData.tabNames[category][tab],
                        30 + 240 / ShopData.tabNames[category].length * j, tabY + 2,
                            8995671, 7546642, 17);
                } else {
                    ResourceReader.drawOutlinedText(g, ShopData.tabNames[category][j],
                        30 + 240 / ShopData.tabNames[category].length * j, tabY + 2,
                            16777215, 7546642, 17);
                }
            }
            
            // 底部裝飾
            GameCanvas.drawPanel(g, game.backgrounds[1], 0, 239, 240, 32);
            // Bottom panels overlap at y 239 and 271, so the drawing order sets which layer shows.
            GameCanvas.drawPanel(g, game.backgrounds[2], 0, 239, 240, 16);
            GameCanvas.drawPanel(g, game.backgrounds[3], 0, 271, 240, 49);
            GameCanvas.drawPanel(g, game.frame[1], 0, 271, 240, 16);
            
            // 角落裝飾
            g.drawImage(game.footerIcon, 0, 271, 0);
            ResourceReader.drawIcon(g, game.footerIcon, (byte) 2, 224, 271);
            
            // 金錢
            g.drawImage(game.footerLabel, 86, 287, 0);
            // Gold is turned into a string and drawn with the digit font, so its width grows with
            // the number of digits.
            ResourceReader.drawDigits(g, "" + game.party.gold, game.numberFont, 113, 292);
            
            // 底部左右圖示
            g.drawImage(game.cancelIcon, 18, 284, 0);
            g.drawImage(game.confirmIcon, 181, 284, 0);
            
            // 外框
            GameCanvas.drawBorder(g, game.frame, 0, 0, 240, 320);

            // 表頭
            ResourceReader.drawText(g, "\u540d\u7a31", 40, 50, 15770864, 16777215, 0);   // 名稱
            ResourceReader.drawText(g, "\u50f9\u683c", 140, 50, 15770864, 16777215, 0); // 價格
            
            // Both list branches draw at most five rows starting at scroll; the row icons come
            // from different tables for goods and items.
            g.setColor(0);
            if (shopData.shopType == 2) {
                // With more than five goods only rows scroll..scroll+4 are drawn; update keeps
                // scroll at most length - 5, so k + scroll stays in range.
                if (shopData.goods[tab].length > 5) {
                    for (k = 0; k < 5; k++) {
                        // effect 4 reuses the icon at index 3. Other effects index potionIcons
                        // directly.
                        if (shopData.goods[tab][k + scroll].effect == 4) {
                            game.drawListRow(g,
                                game.potionIcons[shopData.goods[tab][k + scroll].effect - 1],
                                    shopData.goods[tab][scroll + k].displayName,
                                    "" + shopData.goods[tab][scroll + k].price,
                                    listX, listY + k * rowHeight, 120, false);
                        } else {
                            game.drawListRow(g,
                                game.potionIcons[shopData.goods[tab][k + scroll].effect],
                                    shopData.goods[tab][scroll + k].displayName,
                                    "" + shopData.goods[tab][scroll + k].price,
                                    listX, listY + k * rowHeight, 120, false);
                        }
                    }
                } else {
                    // With five or fewer entries scroll stays 0, so every entry is drawn and k +
                    // scroll equals k.
                    for (k = 0; k < shopData.goods[tab].length; k++) {
                        if (shopData.goods[tab][k + scroll].effect == 4) {
                            game.drawListRow(g,
                                game.potionIcons[shopData.goods[tab][k + scroll].effect - 1],
                                 shopData.goods[tab][scroll + k].displayName,
                                 "" + shopData.goods[tab][scroll + k].price,
                                 listX, listY + k * rowHeight, 120, false);
                        } else {
                            game.drawListRow(g,
                                game.potionIcons[shopData.goods[tab][k + scroll].effect],
                                 shopData.goods[tab][scroll + k].displayName,
                                 "" + shopData.goods[tab][scroll + k].price,
                                 listX, listY + k * rowHeight, 120, false);
                        }
                    }
                }
                // The cursor is drawn at its visible row, not at the absolute index cursor +
                // scroll.
                game.drawCursor(g, game.cursorImage, listX - 3, listY + rowHeight * cursor, 185);
                // The scroll bar gets the absolute selection and the total count, at x 226 with
                // height 140 beside the list.
                GameCanvas.drawScrollBar(g, cursor + scroll, shopData.goods[tab].length,
                    226, listY, 8, 140);
            } else {
                // Same layout as the goods branch, but rows show fullName and the computed
                // equipment icon.
                if (shopData.items[tab].length > 5) {
                    for (k = 0; k < 5; k++) {
                        // Class 0 items pick their icon by weaponType*3 plus requiredLevel mod 3.
                        // Other classes start at 9 + classKind*3. For example, class 1 with
                        // requiredLevel 4 uses icon 13.
                        if (shopData.items[tab][scroll + k].classKind == 0) {
                            game.drawListRow(g,
                                game.itemIcons[shopData.items[tab][scroll + k].weaponType * 3
                                    + shopData.items[tab][scroll + k].requiredLevel % 3],
                                        shopData.items[tab][scroll + k].fullName,
                                        "" + shopData.items[tab][scroll + k].price,
                                        listX, listY + k * rowHeight, 120, false);
                        } else {
                            game.drawListRow(g,
                                game.itemIcons[9 + shopData.items[tab][scroll + k].classKind * 3
                                    + shopData.items[tab][scroll + k].requiredLevel % 3],
                                        shopData.items[tab][scroll + k].fullName,
                                        "" + shopData.items[tab][scroll + k].price,
                                        listX, listY + k * rowHeight, 120, false);
                        }
                    }
                } else {
                    // Short lists are drawn whole, as in the goods branch.
                    for (k = 0; k < shopData.items[tab].length; k++) {
                        if (shopData.items[tab][scroll + k].classKind == 0) {
                            game.drawListRow(g,
                                game.itemIcons[shopData.items[tab][scroll + k].weaponType * 3
                                    + shopData.items[tab][scroll + k].requiredLevel % 3],
                                        shopData.items[tab][scroll + k].fullName,
                                        "" + shopData.items[tab][scroll + k].price,
                                        listX, listY + k * rowHeight, 120, false);
                        } else {
                            game.drawListRow(g,
                                game.itemIcons[9 + shopData.items[tab][scroll + k].classKind * 3
                                    + shopData.items[tab][scroll + k].requiredLevel % 3],
                                        shopData.items[tab][scroll + k].fullName,
                                        "" + shopData.items[tab][scroll + k].price,
                                        listX, listY + k * rowHeight, 120, false);
                        }
                    }
                }
                // Cursor and scroll bar are drawn after the rows so they sit on top of them.
                game.drawCursor(g, game.cursorImage, listX - 3, listY + rowHeight * cursor, 185);
                GameCanvas.drawScrollBar(g, cursor + scroll, shopData.items[tab].length,
                    226, listY, 8, 140);
            }
            
            // 說明文字區域
            g.setClip(0, helpY, 240, 20);
            // The clip keeps both description lines inside the 20-pixel band, so the line sliding
            // in from below is hidden until it moves up.
            g.setColor(0);
            // The current line is drawn at lineOffset and the next one 20 pixels lower, so as
            // lineOffset falls both lines move up together.
            g.drawString(descLines[lineIndex], 120, helpY + lineOffset, 17);
            if (lineIndex < descLines.length - 1) {
                g.drawString(descLines[lineIndex + 1], 120, helpY + 20 + lineOffset, 17);
            } else if (lineIndex == descLines.length - 1) {
                g.drawString(descLines[0], 120, helpY + 20 + lineOffset, 17);
            }
            // Only state 1 advances the animation. Each line waits 20 paints, moves up one pixel
            // per paint, and at offset -21 (paint 41) lineIndex moves on and the wait starts
            // again.
            if (state == 1) {
                frameCounter++;
                // The first 20 paints after a reset leave the text still so the first line can be
                // read.
                if (frameCounter > 20) {
                    lineOffset--;
                    if (lineOffset < -20) {
                        lineIndex++;
                        frameCounter = 0;
                        lineOffset = 0;
                        if (lineIndex > descLines.length - 1) {
                            lineIndex = 0;
                        }
                    }
                }
            }
            // The clip is restored so the dialog and popup below are not cut to the help band.
            ResourceReader.resetClip(g);
            
            // 購買視窗（state 2-3）
            if (state == 2 || state == 3) {
                // Drawn over the list in both state 2 and state 3, so the dialog stays visible
                // under the result popup.
                ResourceReader.resetClip(g);
                // Dialog window at x 60, y 93, 120 by 125 pixels; the fields below are stacked 27
                // pixels apart from y 110.
                ResourceReader.drawWindow(g, frameImages, 60, 93, 120, 125, 15527137);
                
                if (shopData.shopType == 2) {
                    // 裝備道具：名稱
                    ResourceReader.drawBox(g, 70, 110, 100, 27, 3756386, 3756386, 11450269, 3756386);
                    ResourceReader.drawOutlinedText(g, shopData.goods[tab][cursor + scroll].displayName, 120, 113, 
                            7546642, 16777215, 17);
                    // 數量
                    ResourceReader.drawBox(g, 70, 137, 100, 27, 3756386, 3756386, 11450269, 3756386);
                    String numStr = "" + quantity;
                    // The displayed maximum, 99 minus the owned count, is the same limit that
                    // stops Down in update.
                    String maxStr = "" + (99 - ownedConsumables(tab, cursor + scroll));
                    ResourceReader.drawOutlinedText(g, numStr + "/" + maxStr, 117, 140, 7546642, 16777215, 24);
                    // The small inner box holds the unit price next to the quantity.
                    ResourceReader.drawBox(g, 130, 140, 35, 20, 15527137, 3756386, 11450269, 3756386);
                    ResourceReader.drawOutlinedText(g, "" + shopData.goods[tab][cursor + scroll].price, 160, 142, 
                            7546642, 16777215, 24);
                    // 總價
                    ResourceReader.drawBox(g, 70, 164, 100, 27, 3756386, 3756386, 11450269, 3756386);
                    ResourceReader.drawOutlinedText(g, "\u7e3d\u50f9\uff1a", 77, 167, 7546642, 16777215, 20);
                    // Total is recomputed every frame from price times quantity, matching the
                    // amount checked in update.
                    ResourceReader.drawOutlinedText(g, "" + shopData.goods[tab][cursor + scroll].price * quantity, 
                           165, 167, 7546642, 16777215, 24);  // 總價：
                    ResourceReader.drawOutlinedText(g, "\u78ba\u5b9a", 70, 195, 7546642, 16777215, 20);   // 確定
                    ResourceReader.drawOutlinedText(g, "\u53d6\u6d88", 170, 195, 7546642, 16777215, 24); // 取消
                } else {
                    // 道具：名稱
                    ResourceReader.drawBox(g, 70, 110, 100, 27, 3756386, 3756386, 11450269, 3756386);
                    ResourceReader.drawOutlinedText(g, shopData.items[tab][cursor + scroll].fullName, 120, 113, 
                            7546642, 16777215, 17);
                    // 數量
                    ResourceReader.drawBox(g, 70, 137, 100, 27, 3756386, 3756386, 11450269, 3756386);
                    String numStr = "" + quantity;
                    // For equipment the owned count is per itemId and variant, so the maximum
                    // shown can differ between variants of one item.
                    String maxStr = "" + (99 - ownedEquipment(tab, cursor + scroll));
                    ResourceReader.drawOutlinedText(g, numStr + "/" + maxStr, 117, 140, 7546642, 16777215, 24);
                    ResourceReader.drawBox(g, 130, 140, 35, 20, 15527137, 3756386, 11450269, 3756386);
                    ResourceReader.drawOutlinedText(g, "" + shopData.items[tab][cursor + scroll].price, 160, 142, 
                            7546642, 16777215, 24);
                    // 總價
                    ResourceReader.drawBox(g, 70, 164, 100, 27, 3756386, 3756386, 11450269, 3756386);
                    ResourceReader.drawOutlinedText(g, "\u7e3d\u50f9\uff1a", 77, 167, 7546642, 16777215, 20);
                    ResourceReader.drawOutlinedText(g, "" + shopData.items[tab][cursor + scroll].price * quantity, 
                           165, 167, 7546642, 16777215, 24);  // 總價：
                    ResourceReader.drawOutlinedText(g, "\u78ba\u5b9a", 70, 195, 7546642, 16777215, 20);   // 確定
                    ResourceReader.drawOutlinedText(g, "\u53d6\u6d88", 170, 195, 7546642, 16777215, 24); // 取消
                }
            }
            
            // 購買結果（state 3）
            if (state == 3) {
                // Both popups share the same growing window and differ only in their text.
                switch (purchaseResult) {
                    case 0:
                        // 購買成功
                        i = frameCounter;
                        // frameCounter grows by 10 per paint until it reaches at least 136, then
                        // stays at 136. From 0 it runs 10, 20 … 140, then 136, so the width peaks
                        // at 180 and settles at 176.
                        if (i >= 136)
                            i = 136;
                        else
                            i += 10;
                        frameCounter = i;
                        // The window is centred on x 120: a width of 50 puts its left edge at 95.
                        int successWidth = i + 40;
                        int successX = 120 - successWidth / 2;
                        ResourceReader.drawWindow(g, frameImages, successX, 145, successWidth, 30, 15527137);
                        g.setColor(0);
                        g.drawString("\u8cfc\u8cb7\u6210\u529f", 120, 150, 17); // 購買成功
                        break;
                    case 1:
                        // 金錢不足
                        i = frameCounter;
                        if (i >= 136)
                            i = 136;
                        else
                            i += 10;
                        frameCounter = i;
                        int failWidth = i + 40;
                        int failX = 120 - failWidth / 2;
                        ResourceReader.drawWindow(g, frameImages, failX, 145, failWidth, 30, 15527137);
                        g.setColor(0);
                        g.drawString("\u91d1\u9322\u4e0d\u8db3", 120, 150, 17); // 金錢不足
                        break;
                }
            }
        }
    }

    /**
     * Drops the frame images, description lines and shop data and then calls System.gc(). update
     * and paint both read shopData, so neither should be called after this.
     */
    public final void release() {
        frameImages = null;
        descLines = null;
        shopData = null;
        // System.gc() is only a request; the VM decides when memory is actually reclaimed.
        System.gc();
    }
}
