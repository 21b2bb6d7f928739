/*
 * Runs the in-game character menu: a list of eight categories that slides in row by row, and one
 * screen per category for status, equipment, skills, formations, inventory, quests, party lineup
 * and the encyclopedia. update is called once per frame to act on GameConfig's key flags, and
 * paint draws the state it leaves behind; both branch first on inMenu and then on mode. Selection
 * fields such as heroIndex, cursor, scrollOffset and subIndex are shared by all screens and
 * cleared when a category is entered. Party, bag and quest data live in the GameConfig given to
 * the constructor, and Back from the category list switches to the field screen.
 */
import javax.microedition.lcdui.Graphics;

// ============================================================
//  CharacterMenu.java
//  Menu: Status / Equip / Skills / Formations / Inventory /
//        Quests / Party / Achievements
// ============================================================
public final class CharacterMenu {

    /**
     * Shared game state. Party, bag, quests, images and fonts are all read and changed through
     * this object; the menu itself keeps only selection and view state.
     */
    private GameConfig game;

    // ---- Main menu selection ----
    private int mode = 0;                   // 0-7 main menu category
    /**
     * True while the category list is shown. False hands paint and update to the screen chosen by
     * mode, and Back from a category screen sets it true again together with mode 0.
     */
    private boolean inMenu = true;
    /**
     * Slide-in counter for the category list. update adds 8 while it is below 90, so from 0 it
     * runs 8, 16 and so on to 88, then stops at 96. Only reset clears it, so the slide plays once
     * per CharacterMenu and not on each return from a category screen.
     */
    private int slideOffset = 0;

    // ---- Selection state ----
    private int heroIndex = 0;              // current party member index
    /**
     * Meaning depends on mode. On the equip screen 0 is the slot panel and 1 the candidate panel,
     * in the inventory it is the tab 0 to 4, and on the quest and encyclopedia screens it picks
     * tab 0 or 1. Entering any category sets it to 0.
     */
    private int subIndex = 0;
    /**
     * Equipment slot 0 to 4 on the equip screen, wrapping at both ends. Entering a category does
     * not reset it, so the equip screen reopens on the slot last used.
     */
    private int slotIndex = 0;
    /**
     * Index of the first list entry in view; lists and grids read the selected entry at cursor +
     * scrollOffset. Plain lists move it by 1, while the two-column inventory grid mostly moves it
     * by 2 so that a whole row scrolls at once.
     */
    private int scrollOffset = 0;
    /**
     * Position of the highlight inside the visible window, not within the whole list. Row drawing,
     * scrollbars and descriptions add scrollOffset to get the absolute index.
     */
    private int cursor = 0;
    /**
     * Inventory focus. True lets Up and Down switch tabs; false hands keys to the item grid of the
     * current tab. paintInventory also sets it back to true when the current tab's list is null.
     */
    private boolean tabRowFocused = false;

    // ---- Sub-screen states ----
    private boolean hasMessage = false;
    /**
     * Set when a popup's first row (equip, use or forge) is chosen. paintInventory then draws a
     * detail view over the grid, and updateInventory routes Fire, Back and hero switching to that
     * view.
     */
    private boolean inDetail = false;
    /**
     * While true, inventory keys move popupIndex and Fire runs the highlighted popup row instead
     * of moving the grid cursor.
     */
    private boolean showingPopup = false;
    /**
     * Highlighted popup row, clamped to 0 .. popupItems.length - 1 rather than wrapping.
     */
    private int popupIndex = 0;
    /**
     * Popup labels, built anew each time Fire opens a popup: three rows on the equipment,
     * consumable and forge tabs, two on the materials tab.
     */
    private String[] popupItems = null;
    /**
     * Filled once in reset from the chapter's text entry and drawn on quest tab 0, one wrapped
     * line every 30 pixels.
     */
    private String[] textLines = null;    // quest/history text
    /**
     * Text for the message box. paint shows it while hasMessage is true, and the key that closes
     * the box sets it back to null.
     */
    private String message;               // transient message

    // ---- Status screen ----
    private SpriteData sprite = null;
    /**
     * Sprite of the selected story entry in the encyclopedia. A new one is built whenever the
     * story cursor or the tab changes, and it is ticked as it is painted.
     */
    private SpriteData detailSprite = null;
    /**
     * Text of the selected story entry. paintEncyclopedia reads indices 0 to 4, so MenuText.lines
     * must return at least five strings; index 4 goes to the description box.
     */
    private String[] descLines = null;
    /**
     * Indices into bag.allItems for the two forge materials, filled from indexOf when the
     * forge detail opens. A negative value means the material is absent.
     */
    private int[] materialSlots = {0, 0};         // material item indices for forging
    /**
     * Indexed by member id, not list position: member id 1 maps to 26, giving /spr/26.sprite and
     * /spr/26.png. The four entries cover member ids 0 to 3.
     */
    private int[] spriteIds = {31, 26, 32, 25};   // hero sprite IDs per member

    // ---- Unlock flags ----
    private boolean[] unlocked =
        {false, false, false, false, false, false, false, false};

    // ============================================================
    //  CONSTRUCTOR
    // ============================================================
    CharacterMenu(GameConfig game) {
        this.game = game;
        // reset has to run after game is set, because it reads heroSprites, chapter and party
        // through it.
        this.reset();
    }

    // ============================================================
    //  INIT — preload text and state
    // ============================================================
    private void reset() {
        // Puts the menu back to its opening state. The list slide restarts from zero, the category
        // list is shown and the selection is cleared. It then loads the quest text, the status and
        // story sprites, and works out which of the eight unlock flags are earned.
        slideOffset = 0;
        scrollOffset = 0;
        cursor = 0;
        subIndex = 0;
        inMenu = true;
        inDetail = false;
        // Every hero sprite restarts at animation 0, so each one opens the menu at the start of
        // its animation.
        for (int i = 0; i < game.heroSprites.length; i++) {
            game.heroSprites[i].setAnim(0);
        }
        // The text entry index is chapter - 1, so chapter 1 reads entry 0 of say/127.say, wrapped
        // at width 180. Any exception leaves a single empty line, so paintQuestList can loop over
        // textLines without a null check.
        try {
            textLines = ResourceReader.wrapText(
                TextTable.getText("say/127.say", game.chapter - 1), 180);
        } catch (Exception e) {
            textLines = new String[1];
            textLines[0] = "";
        }
        // Status sprite for the hero at heroIndex, with paths built from spriteIds by member id.
        // The same paths are built again whenever the status screen is entered or the hero changes
        // there.
        sprite = new SpriteData(
            "/spr/" + spriteIds[game.party.members[heroIndex]] + ".sprite",
            "/spr/" + spriteIds[game.party.members[heroIndex]] + ".png");
        sprite.setAnim(0);
        // The initial detail sprite uses spritePaths(0) directly. Later cursor moves go through
        // MenuText.entrySprites.
        detailSprite = new SpriteData(GameConfig.spritePaths(0)[0], GameConfig.spritePaths(0)[1]);
        descLines = MenuText.lines(0);

        // ---- Determine unlock conditions ----
        if (game.chapter >= 4) unlocked[0] = true;

        // Lead hero's skill mastery: any base skill maxed, or all of them
        boolean incomplete = false;
        // Only skills whose id equals SkillTable.ids[0][i] take part; null entries and entries
        // with another id are skipped. Any matching skill at maxLevel sets flag 1, and any
        // matching skill below it marks the set incomplete. With no matching skill at all,
        // incomplete stays false and flag 2 is set. The loop bound comes from skillLevels[0] while
        // the values come from skills[0], so both rows need the same length.
        for (int i = 0; i < game.party.skillLevels[0].length; i++) {
            if (game.party.skills[0][i] != null &&
                game.party.skills[0][i].id == SkillTable.ids[0][i]) {
                if (game.party.skills[0][i].level >= game.party.skills[0][i].maxLevel) {
                    unlocked[1] = true;
                } else {
                    incomplete = true;
                }
            }
        }
        if (!incomplete) unlocked[2] = true;

        // Check if all arts learned
        if (game.party.level(0) >= 10 * (game.party.specials.length - 1)) {
            // Formation k needs lead level 10 * k, so reaching the level of the last formation
            // means every formation is learned. Example: with 7 formations this needs level 60.
            unlocked[3] = true;
        }

        // Flags 4 to 7 come from the party event count and the lead-hero levels 20, 30 and 40. The
        // level thresholds nest, so level 35 sets flags 5 and 6 only. Flags are set here and in
        // updateSkills and are never cleared anywhere in this class.
        if (game.party.eventCount >= 5) unlocked[4] = true;
        if (game.party.level(0) >= 20) unlocked[5] = true;
        if (game.party.level(0) >= 30) unlocked[6] = true;
        if (game.party.level(0) >= 40) unlocked[7] = true;
    }

    // ============================================================
    //  PAINT
    // ============================================================
    public final void paint(Graphics g) {
        // Either draws the category list and returns, or draws the current category screen
        // followed by the message box if one is open.
        if (inMenu) {
            // ---- Main menu rows (8 entries, slide in) ----
            for (int i = 0; i < 8; i++) {
                // Rows appear bottom first as the slide grows. With slideOffset 16 the bound is 8
                // - 1 = 7, so only row 7 shows; at 80 the bound reaches 0 and all eight rows show.
                if (i < 8 - slideOffset / 10) continue;
                // The current category is drawn shifted right, but only once the slide has passed
                // 90, so no row is highlighted while rows are still appearing.
                if (i == mode && slideOffset >= 90) {
                    g.drawImage(game.rowBackground, 30, 60 + i * 25, 0);
                    // Row i takes its own slices: a 22-pixel-wide cell at x = i * 22 of labelSheet
                    // and a 20-pixel cell at x = i * 20 of iconSheet. Row 3 therefore reads from x
                    // 66 and x 60.
                    ResourceReader.drawRegion(g, game.labelSheet, 35, 60 + i * 25, i * 22, 0, 22, 12, 20);
                    ResourceReader.drawRegion(g, game.iconSheet, 15, 60 + i * 25, i * 20, 0, 20, 20, 20);
                } else {
                    g.drawImage(game.rowBackground, 10, 60 + i * 25, 0);
                    ResourceReader.drawRegion(g, game.labelSheet, 20, 60 + i * 25, i * 22, 0, 22, 12, 20);
                    ResourceReader.drawRegion(g, game.iconSheet, 0, 60 + i * 25, i * 20, 0, 20, 20, 20);
                }
            }
            return;
        }
        // ---- Sub-screen ----
        switch (mode) {
            // Status screen: hero sprite panel, portrait with level and with HP, MP and
            // experience, then the five combat stats and the gold footer.
            case 0: {                               // case 0: status
                GameConfig.drawPanel(g, game.backgrounds[0], 0, 0, 240, 112);
                // Hero sprite
                g.setClip(17, 10, 84, 92);
                // Hero sprites are indexed by member id, and the parity of the id picks the
                // anchor: even ids draw at x 17, the left edge of the clip, and odd ids at x 101,
                // its right edge.
                if (game.party.members[heroIndex] % 2 == 0) {
                    game.heroSprites[game.party.members[heroIndex]].draw(g, 17, 100);
                } else {
                    game.heroSprites[game.party.members[heroIndex]].draw(g, 101, 100);
                }
                GameConfig.drawBorder(g, game.panels, 17, 10, 84, 92);
                ResourceReader.drawLabel(g, "1", game.labelFont, 29, 102);
                ResourceReader.drawLabel(g, "3", game.labelFont, 81, 102);
                ResourceReader.drawIcon(g, game.hintArrow, (byte) 4, 37, 102);
                ResourceReader.drawIcon(g, game.hintArrow, (byte) 7, 72, 102);
                // Portrait and level
                g.drawImage(game.portraits[game.party.members[heroIndex]], 145, 12, 0);
                // The level sits beside levelIcon. The three labels below are statLabels 0 to 2,
                // placed 18 pixels apart to line up with the HP, MP and experience values.
                g.drawImage(game.levelIcon, 113, 35, 0);
                ResourceReader.drawDigits(g,
                    "" + game.party.level(game.party.members[heroIndex]),
                    game.numberFont, 130, 35);
                for (int i = 0; i < 3; i++) {
                    g.drawImage(game.statLabels[i], 114, 47 + i * 18, 0);
                }
                // Each pair is current over maximum; HP, MP and experience each use a different
                // digit font.
                ResourceReader.drawDigits(g,
                    game.party.getHp(game.party.members[heroIndex]) + "/" +
                    game.party.getMaxHp(game.party.members[heroIndex]),
                    game.statFont, 156, 50);
                ResourceReader.drawDigits(g,
                    game.party.getMp(game.party.members[heroIndex]) + "/" +
                    game.party.getMaxMp(game.party.members[heroIndex]),
                    game.deltaFont, 156, 68);
                ResourceReader.drawDigits(g,
                    game.party.getExp(game.party.members[heroIndex]) + "/" +
                    game.party.getExpToNext(game.party.members[heroIndex]),
                    game.numberFont, 156, 86);
                GameConfig.drawPanel(g, game.backgrounds[1], 0, 112, 240, 160);
                GameConfig.drawPanel(g, game.panels[1], 0, 112, 240, 16);
                g.drawImage(game.titleImage, 119, 118, 0);
                // The percentage shown is five times percentLevel, so 4 appears as 20%. At 0
                // nothing is drawn.
                if (game.party.percentLevel != 0) {
                    g.setColor(0);
                    g.drawString(5 * game.party.percentLevel + "%", 160, 140, 0);
                }
                // The status sprite is ticked here in paint, while hero sprites are ticked in
                // update, so its animation speed follows the paint rate.
                sprite.draw(g, 175, 242);
                sprite.tick();
                // Stats
                for (int i = 0; i < 5; i++) {
                    // Five stat rows, 25 pixels apart, use statLabels 3 to 7. Their values are
                    // drawn at y 132 to 232, 5 pixels below each label.
                    g.drawImage(game.rowBackground, 10, 123 + i * 25, 0);
                    g.drawImage(game.statLabels[i + 3], 13, 127 + i * 25, 0);
                }
                ResourceReader.drawLabel(g,
                    "" + game.party.attack(game.party.members[heroIndex]),
                    game.labelFont, 70, 132);
                ResourceReader.drawLabel(g,
                    "" + game.party.getDefense(game.party.members[heroIndex]),
                    game.labelFont, 70, 157);
                ResourceReader.drawLabel(g,
                    "" + game.party.getCritical(game.party.members[heroIndex]),
                    game.labelFont, 70, 182);
                ResourceReader.drawLabel(g,
                    "" + game.party.magic(game.party.members[heroIndex]),
                    game.labelFont, 70, 207);
                // Courage is a single party value, so it does not change with heroIndex.
                ResourceReader.drawLabel(g, "" + game.party.courage, game.labelFont, 70, 232);
                // Footer
                GameConfig.drawPanel(g, game.backgrounds[3], 0, 271, 240, 49);
                // The same footer recurs on each category screen: frame strip, corner icons, the
                // gold amount and the confirm icon, with some screens adding cancelIcon.
                GameConfig.drawPanel(g, game.frame[1], 0, 271, 240, 16);
                g.drawImage(game.footerIcon, 0, 271, 0);
                ResourceReader.drawIcon(g, game.footerIcon, (byte) 2, 224, 271);
                g.drawImage(game.footerLabel, 86, 287, 0);
                ResourceReader.drawDigits(g, "" + game.party.gold, game.numberFont, 113, 292);
                g.drawImage(game.confirmIcon, 181, 284, 0);
                // The outer frame is drawn last so that it sits over all panels.
                GameConfig.drawBorder(g, game.frame, 0, 0, 240, 320);
                break;
            }
            case 1: paintEquipment(g); break;        // case 1: equip
            case 2: paintSkills(g); break;    // case 2: skills
            case 3: paintFormations(g); break;   // case 3: formations
            case 4: paintInventory(g); break;     // case 4: inventory
            case 5: paintQuestList(g); break;     // case 5: quests
            case 6: paintParty(g); break;         // case 6: party
            case 7: paintEncyclopedia(g); break;   // case 7: encyclopedia
            default: break;
        }
        // Drawn after the category screen so the box covers it. The category list returns early
        // and never shows a message.
        if (hasMessage) {
            game.drawMessageBox(g, game.backgrounds[0], game.frame, message);
        }
    }

    // ============================================================
    //  UPDATE
    // ============================================================
    public final void update() {
        // Called once per frame. In the category list each branch handles one key and returns, so
        // a frame acts on a single key.
        if (inMenu) {
            // ---- Main menu navigation ----
            if (slideOffset < 90) slideOffset += 8;
            // Up and Down wrap around the eight categories: Up from 0 goes to 7, and Down from 7
            // goes to 0.
            if (GameConfig.keyUp) {
                GameConfig.consumeKey();
                mode--;
                if (mode < 0) mode = 7;
                return;
            }
            if (GameConfig.keyDown) {
                GameConfig.consumeKey();
                mode++;
                if (mode > 7) mode = 0;
                return;
            }
            // Entering a category resets the shared cursor and scroll state. Equip first rebuilds
            // the option list for the current slot. Inventory starts with focus on the tab row. The
            // encyclopedia starts again at entry 0.
            if (GameConfig.keyFire) {
                GameConfig.consumeKey();
                subIndex = 0;
                switch (mode) {
                    case 0:
                        // Status: build the sprite again for the current hero so it shows from
                        // animation 0.
                        sprite = new SpriteData(
                            "/spr/" + spriteIds[game.party.members[heroIndex]] + ".sprite",
                            "/spr/" + spriteIds[game.party.members[heroIndex]] + ".png");
                        sprite.setAnim(0);
                        break;
                    case 1:
                        // Equip: fill the candidate lists for the slot kept in slotIndex before
                        // the screen paints them.
                        game.party.refreshEquip(slotIndex,
                            game.party.members[heroIndex]);
                        break;
                    case 4:
                        // Inventory opens with the tab row focused, so the first keys move between
                        // tabs.
                        tabRowFocused = true;
                        break;
                    case 7:
                        detailSprite = new SpriteData(GameConfig.spritePaths(MenuText.entrySprites[0])[0],
                            GameConfig.spritePaths(MenuText.entrySprites[0])[1]);
                        descLines = MenuText.lines(0);
                        break;
                }
                // These resets apply to every category after its own setup, so each screen opens
                // at the top of its list with no detail view.
                scrollOffset = 0;
                cursor = 0;
                subIndex = 0;
                inMenu = false;
                inDetail = false;
                return;
            }
            // Back from the list leaves the menu. mode, heroIndex and slotIndex stay in the fields
            // for the next visit.
            if (GameConfig.keyBack) {
                GameConfig.consumeKey();
                // The status sprite is dropped before leaving to the field.
                sprite = null;
                game.switchScreen(GameCanvas.FIELD);
                return;
            }
            return;
        } else {
            // ---- Sub-screen ----
            for (int i = 0; i < game.heroSprites.length; i++) {
                // Hero sprites animate on every category screen, even while a message box is up,
                // because this runs before the message check.
                game.heroSprites[i].tick();
            }
            // An open message box swallows all input until Fire or Select closes it. The key that
            // closes it is not passed on to the screen.
            if (hasMessage) {
                if (GameConfig.keyFire || GameConfig.keySelect) {
                    GameConfig.consumeKey();
                    hasMessage = false;
                    message = null;
                    return;
                }
                return;
            }
            // Each category handles its own keys. The Back that leaves a category sets inMenu with
            // mode 0, which puts the list highlight on the first row.
            switch (mode) {
                case 0: {                               // case 0: status
                    // ---- SWITCH CHARACTER ----
                    if (game.party.members.length > 1) {
                        // Prev and Next cycle through party list positions with wrap-around; with
                        // three members, Prev from 0 goes to 2. The status sprite is then built
                        // for the new member id. With a single member the keys do nothing here.
                        if (GameConfig.keyPrev) {
                            GameConfig.consumeKey();
                            heroIndex--;
                            if (heroIndex < 0) heroIndex = game.party.members.length - 1;
                            sprite = new SpriteData("/spr/" +
                                spriteIds[game.party.members[heroIndex]] + ".sprite",
                                "/spr/" + spriteIds[game.party.members[heroIndex]] + ".png");
                            sprite.setAnim(0);
                        } else if (GameConfig.keyNext) {
                            GameConfig.consumeKey();
                            heroIndex++;
                            if (heroIndex > game.party.members.length - 1) heroIndex = 0;
                            sprite = new SpriteData("/spr/" +
                                spriteIds[game.party.members[heroIndex]] + ".sprite",
                                "/spr/" + spriteIds[game.party.members[heroIndex]] + ".png");
                            sprite.setAnim(0);
                        }
                    }
                    if (GameConfig.keyBack) {
                        GameConfig.consumeKey();
                        inMenu = true;
                        mode = 0;
                    }
                    return;
                }
                case 1: {                               // case 1: equip
                    // Equip screen, slot panel: Up and Down pick one of five slots, and Fire
                    // clears the chosen slot.
                    if (subIndex == 0) {
                        // ---- Slot selection (left panel) ----
                        if (GameConfig.keyUp) {
                            GameConfig.consumeKey();
                            slotIndex--;
                            // Five slots, 0 to 4, matching the five placeholder names in
                            // paintEquipment; the wrap keeps slotIndex in range.
                            if (slotIndex < 0) slotIndex = 4;
                            // The candidate lists belong to one slot, so they are rebuilt for the
                            // new slot and the candidate window goes back to its top.
                            game.party.refreshEquip(slotIndex,
                                game.party.members[heroIndex]);
                            cursor = 0;
                            scrollOffset = 0;
                        } else if (GameConfig.keyDown) {
                            GameConfig.consumeKey();
                            slotIndex++;
                            if (slotIndex > 4) slotIndex = 0;
                            game.party.refreshEquip(slotIndex,
                                game.party.members[heroIndex]);
                            cursor = 0;
                            scrollOffset = 0;
                        } else if (GameConfig.keyFire) {
                            GameConfig.consumeKey();
                            // equipment is indexed first by party.slotOf(member id) and then by
                            // slot. itemId -1 marks an empty slot, which shows a message instead
                            // of unequipping.
                            if (game.party.equipment[game.party.slotOf(
                                game.party.members[heroIndex])][slotIndex].itemId == -1) {
                                message = "无装备可以卸下";
                                hasMessage = true;
                            } else {
                                // Passing -1, -1 as item and element clears the slot; refreshEquip
                                // then rebuilds the candidate lists for it.
                                game.party.setEquipment(game.party.members[heroIndex], slotIndex, -1, -1);
                                game.party.refreshEquip(slotIndex, game.party.members[heroIndex]);
                                message = "卸下装备成功";
                                hasMessage = true;
                            }
                        }
                    } else if (GameConfig.keyUp) {
                        // ---- Equip selection (right panel) ----
                        GameConfig.consumeKey();
                        // Candidate panel, Up: move the cursor within the window, scroll up one
                        // entry when it is on the top row, and stay on the first entry.
                        if (cursor == 0) {
                            if (scrollOffset == 0) {
                                cursor = 0;
                            } else {
                                scrollOffset--;
                            }
                        } else {
                            cursor--;
                        }
                    } else if (GameConfig.keyDown) {
                        GameConfig.consumeKey();
                        int visCount = 0;
                        // The visible row count comes from the candidate count, capped at 5. It
                        // stays 0 while equipOptions is null, so cursor becomes -1 on Down.
                        if (game.party.equipOptions != null) {
                            visCount = game.party.equipCandidates.length > 5 ? 5 : game.party.equipCandidates.length;
                        }
                        // At the bottom visible row Down scrolls while entries remain. Example
                        // with 8 candidates: visCount is 5, cursor 4 stays put while scrollOffset
                        // goes 0, 1, 2, 3, and then stops because 4 + 3 is the last index 7.
                        if (cursor >= visCount - 1) {
                            cursor = visCount - 1;
                            if (game.party.equipOptions != null &&
                                cursor + scrollOffset < game.party.equipOptions.length - 1) {
                                scrollOffset++;
                            }
                        } else {
                            cursor++;
                        }
                    } else if (GameConfig.keyFire) {
                        GameConfig.consumeKey();
                        // Fire equips the candidate at cursor + scrollOffset after two checks. A
                        // weapon (classKind 0) must match the hero's weaponType, and requiredLevel
                        // must not exceed the hero's level; the first failing check sets the
                        // message.
                        if (game.party.equipCandidates[cursor + scrollOffset].classKind == 0 &&
                            game.party.equipCandidates[cursor + scrollOffset].weaponType !=
                                game.party.weaponType(game.party.members[heroIndex])) {
                            message = "当前主角不能装备";
                            hasMessage = true;
                        } else if (game.party.equipCandidates[cursor + scrollOffset].requiredLevel >
                            game.party.level(game.party.members[heroIndex])) {
                            message = "主角等级未达到";
                            hasMessage = true;
                        } else {
                            // setEquipment receives the member id, the slot, and the candidate's
                            // itemId and elementType.
                            game.party.setEquipment(game.party.members[heroIndex],
                                slotIndex,
                                game.party.equipCandidates[cursor + scrollOffset].itemId,
                                game.party.equipCandidates[cursor + scrollOffset].elementType);
                            game.party.refreshEquip(slotIndex, game.party.members[heroIndex]);
                            // Focus returns to the slot panel with the window at its top, then the
                            // message box confirms the change.
                            subIndex = 0;
                            cursor = 0;
                            scrollOffset = 0;
                            message = "装备成功";
                            hasMessage = true;
                        }
                    }
                    // Left and Right switch between the two panels, wrapping between 0 and 1, but
                    // only when the slot has an option list. Each switch puts the candidate window
                    // back at its top.
                    if (GameConfig.keyLeft) {
                        GameConfig.consumeKey();
                        if (game.party.equipOptions != null) {
                            subIndex--;
                            if (subIndex < 0) subIndex = 1;
                            cursor = 0;
                            scrollOffset = 0;
                        }
                    } else if (GameConfig.keyRight) {
                        GameConfig.consumeKey();
                        if (game.party.equipOptions != null) {
                            subIndex++;
                            if (subIndex > 1) subIndex = 0;
                            cursor = 0;
                            scrollOffset = 0;
                        }
                    } else if (GameConfig.keyPrev) {
                        // Hero prev
                        GameConfig.consumeKey();
                        // Changing hero returns to the slot panel and rebuilds the candidates for
                        // the same slot, since the lists are built per member.
                        heroIndex--;
                        if (heroIndex < 0) heroIndex = game.party.members.length - 1;
                        cursor = 0;
                        scrollOffset = 0;
                        subIndex = 0;
                        game.party.refreshEquip(slotIndex, game.party.members[heroIndex]);
                    } else if (GameConfig.keyNext) {
                        // Hero next
                        GameConfig.consumeKey();
                        heroIndex++;
                        if (heroIndex > game.party.members.length - 1) heroIndex = 0;
                        cursor = 0;
                        scrollOffset = 0;
                        subIndex = 0;
                        game.party.refreshEquip(slotIndex, game.party.members[heroIndex]);
                    } else if (GameConfig.keyBack) {
                        GameConfig.consumeKey();
                        inMenu = true;
                        mode = 0;
                    }
                    return;
                }
                case 2:                                 // case 2: skills
                    updateSkills();
                    return;
                case 3: {                               // case 3: arts
                    // Formation list, Up: one step of cursor or scrollOffset per press, stopping
                    // at the first entry.
                    if (GameConfig.keyUp) {
                        GameConfig.consumeKey();
                        if (cursor == 0) {
                            if (scrollOffset == 0) { cursor = 0; return; }
                            scrollOffset--;
                        } else {
                            cursor--;
                        }
                        return;
                    }
                    if (GameConfig.keyDown) {
                        GameConfig.consumeKey();
                        int visCount = 0;
                        if (game.party.specials != null) {
                            visCount = game.party.specials.length > 6 ? 6 : game.party.specials.length;
                        }
                        // Down moves the cursor down to the sixth visible row, then scrolls.
                        // Example with 9 formations: cursor 5 at scrollOffset 0 scrolls to 1, 2
                        // and 3, and stops once 5 + 3 reaches the last index 8.
                        if (cursor < visCount - 1) {
                            cursor++;
                            return;
                        }
                        cursor = visCount - 1;
                        if (game.party.specials != null &&
                            cursor + scrollOffset < game.party.specials.length - 1) {
                            scrollOffset++;
                        }
                        return;
                    }
                    if (GameConfig.keySelect || GameConfig.keyFire) {
                        GameConfig.consumeKey();
                        // Formation k can be chosen once member id 0 reaches level 10 * k. At
                        // level 25, formations 0, 1 and 2 can be chosen.
                        if (game.party.level(0) >= 10 * (cursor + scrollOffset)) {
                            // Changing formation clears the gauge gathered for the old one.
                            if (game.party.specialIndex != cursor + scrollOffset) game.party.specialGauge = 0;
                            game.party.specialIndex = cursor + scrollOffset;
                            return;
                        }
                        // A locked formation shows a message and leaves specialIndex and
                        // specialGauge as they were.
                        message = "还未得到此阵法";
                        hasMessage = true;
                        return;
                    }
                    if (GameConfig.keyBack) {
                        GameConfig.consumeKey();
                        inMenu = true;
                        mode = 0;
                        return;
                    }
                    return;
                }
                case 4:                                 // case 4: inventory
                    updateInventory();
                    return;
                case 5: {                               // case 5: quests
                    // Quest screen: Left and Right flip between the text tab 0 and the list tab 1
                    // without resetting the cursor.
                    if (GameConfig.keyLeft) {
                        GameConfig.consumeKey();
                        subIndex--;
                        if (subIndex < 0) subIndex = 1;
                    } else if (GameConfig.keyRight) {
                        GameConfig.consumeKey();
                        subIndex++;
                        if (subIndex > 1) subIndex = 0;
                    }
                    // Back does not return here, so the list-tab checks below still run in the
                    // same call.
                    if (GameConfig.keyBack) {
                        GameConfig.consumeKey();
                        inMenu = true;
                        mode = 0;
                        cursor = 0;
                        scrollOffset = 0;
                    }
                    // On the list tab the cursor is an absolute quest index, clamped to 0 ..
                    // questList.length - 1, and scrollOffset stays 0. Down moves only when there
                    // are at least two quests, and a null questList resets both values.
                    if (subIndex == 1) {
                        if (GameConfig.keyUp) {
                            GameConfig.consumeKey();
                            cursor--;
                            if (cursor < 0) cursor = 0;
                        }
                        if (GameConfig.keyDown) {
                            GameConfig.consumeKey();
                            if (game.questList == null) {
                                cursor = 0;
                                scrollOffset = 0;
                                return;
                            }
                            if (game.questList.length >= 2) {
                                cursor++;
                                if (cursor > game.questList.length - 1) cursor = game.questList.length - 1;
                            }
                            else return;
                        }
                    }
                    return;
                }
                case 6: {                               // case 6: party
                    // The party screen shows two member cards at a time. Up moves the cursor, or
                    // scrolls back one card from the top card.
                    if (GameConfig.keyUp) {
                        GameConfig.consumeKey();
                        if (cursor == 0) {
                            if (scrollOffset == 0) { cursor = 0; return; }
                            scrollOffset--;
                        } else {
                            cursor--;
                        }
                        return;
                    }
                    if (GameConfig.keyDown) {
                        GameConfig.consumeKey();
                        int visCount = 0;
                        visCount = game.party.members.length > 2 ? 2 : game.party.members.length;
                        // Down past the second card scrolls. Example with 4 members: cursor 1 at
                        // scrollOffset 0 scrolls to 1 and then to 2, where 1 + 2 is the last index
                        // 3.
                        if (cursor < visCount - 1) {
                            cursor++;
                            return;
                        }
                        cursor = visCount - 1;
                        if (cursor + scrollOffset < game.party.members.length - 1) {
                            scrollOffset++;
                        }
                        return;
                    }
                    if (GameConfig.keySelect || GameConfig.keyFire) {
                        // Toggle party membership
                        GameConfig.consumeKey();
                        // Fire or Select toggles the highlighted member's lineup slot. Each nonzero
                        // code has its own message. 0 and -1 stay silent.
                        int ret = toggleLineup(cursor + scrollOffset);
                        if (ret == 1) {
                            message = "超过最大人数";
                            hasMessage = true;
                            return;
                        }
                        if (ret == 2) {
                            message = "主角不能离开队伍";
                            hasMessage = true;
                            return;
                        }
                        if (ret == 3) {
                            message = "要战斗必有一人活";
                            hasMessage = true;
                        }
                        return;
                    }
                    if (GameConfig.keyBack) {
                        GameConfig.consumeKey();
                        inMenu = true;
                        mode = 0;
                        return;
                    }
                    return;
                }
                case 7: {                               // case 7: encyclopedia
                    // Changing tab resets the cursor and reloads story entry entrySprites[0] with
                    // its text.
                    if (GameConfig.keyLeft) {
                        GameConfig.consumeKey();
                        subIndex--;
                        // The two tabs wrap. Left and Right both restart the story entry at cursor
                        // 0, including when the new tab is the unlock tab.
                        if (subIndex < 0) subIndex = 1;
                        cursor = 0;
                        scrollOffset = 0;
                        detailSprite = new SpriteData(GameConfig.spritePaths(
                            MenuText.entrySprites[cursor])[0],
                            GameConfig.spritePaths(MenuText.entrySprites[cursor])[1]);
                        // The detail sprite comes through entrySprites, but the text is indexed by
                        // the raw cursor.
                        descLines = MenuText.lines(cursor);
                    } else if (GameConfig.keyRight) {
                        GameConfig.consumeKey();
                        subIndex++;
                        if (subIndex > 1) subIndex = 0;
                        cursor = 0;
                        scrollOffset = 0;
                        detailSprite = new SpriteData(GameConfig.spritePaths(
                            MenuText.entrySprites[cursor])[0],
                            GameConfig.spritePaths(MenuText.entrySprites[cursor])[1]);
                        descLines = MenuText.lines(cursor);
                    } else if (GameConfig.keyBack) {
                        GameConfig.consumeKey();
                        inMenu = true;
                        mode = 0;
                    }
                    // Story tab: the cursor is the entry number itself and scrollOffset is not
                    // used. Each move loads that entry's sprite through entrySprites and its text
                    // by number.
                    if (subIndex == 0) {
                        if (GameConfig.keyUp) {
                            GameConfig.consumeKey();
                            cursor--;
                            if (cursor < 0) cursor = 0;
                            detailSprite = new SpriteData(GameConfig.spritePaths(
                                MenuText.entrySprites[cursor])[0],
                                GameConfig.spritePaths(MenuText.entrySprites[cursor])[1]);
                            descLines = MenuText.lines(cursor);
                            return;
                        }
                        if (GameConfig.keyDown) {
                            GameConfig.consumeKey();
                            cursor++;
                            // The story tab has 30 entries (0 to 29), matching the scrollbar total
                            // in paintEncyclopedia.
                            if (cursor > 29) cursor = 29;
                            detailSprite = new SpriteData(GameConfig.spritePaths(
                                MenuText.entrySprites[cursor])[0],
                                GameConfig.spritePaths(MenuText.entrySprites[cursor])[1]);
                            descLines = MenuText.lines(cursor);
                            return;
                        }
                        return;
                    }
                    // Unlock tab: six rows over eight flags. The cursor stops at row 5, and
                    // scrollOffset grows while 5 + scrollOffset is below 7, so it tops out at 2
                    // and the last row then shows flag 7.
                    if (subIndex == 1) {
                        if (GameConfig.keyUp) {
                            GameConfig.consumeKey();
                            if (cursor == 0) {
                                if (scrollOffset == 0) { cursor = 0; return; }
                                scrollOffset--;
                                return;
                            }
                            cursor--;
                            return;
                        }
                        if (GameConfig.keyDown) {
                            GameConfig.consumeKey();
                            if (cursor >= 5) {
                                cursor = 5;
                                if (cursor + scrollOffset < 7) scrollOffset++;
                                return;
                            }
                            cursor++;
                            return;
                        }
                    }
                    return;
                }
                default: return;
            }
        }
    }

    // ============================================================
    //  PAINT EQUIPMENT
    //  Big menu with subIndex 0=left(equip), 1=right(candidates)
    // ============================================================
    private void paintEquipment(Graphics g) {
        // Equip screen layout: hero panel and six stats at the top, stat differences for the
        // highlighted candidate, then the slot list on the left and the candidates on the right.
        GameConfig.drawPanel(g, game.backgrounds[0], 0, 0, 240, 150);
        // Hero sprite
        g.setClip(10, 40, 84, 92);
        if (game.party.members[heroIndex] % 2 == 0) {
            game.heroSprites[game.party.members[heroIndex]].draw(g, 10, 130);
        } else {
            game.heroSprites[game.party.members[heroIndex]].draw(g, 94, 130);
        }
        GameConfig.drawBorder(g, game.panels, 10, 40, 84, 92);
        ResourceReader.drawLabel(g, "1", game.labelFont, 22, 132);
        ResourceReader.drawLabel(g, "3", game.labelFont, 74, 132);
        ResourceReader.drawIcon(g, game.hintArrow, (byte) 4, 30, 132);
        ResourceReader.drawIcon(g, game.hintArrow, (byte) 7, 65, 132);
        // Portrait
        g.drawImage(game.portraits[game.party.members[heroIndex]], 12, 6, 0);
        // Stats
        for (int i = 0; i < 2; i++) {
            // statLabels 0 and 1, then 3 to 6, fill six rows 18 pixels apart; label 2 is not drawn
            // here. The six values are max HP, max MP, attack, defense, critical and magic, at y
            // 25 to 115.
            g.drawImage(game.statLabels[i], 119, 22 + i * 18, 0);
        }
        for (int i = 0; i < 4; i++) {
            g.drawImage(game.statLabels[i + 3], 119, 22 + 18 * (i + 2), 0);
        }
        ResourceReader.drawLabel(g,
            "" + game.party.getMaxHp(game.party.members[heroIndex]),
            game.labelFont, 159, 25);
        ResourceReader.drawLabel(g,
            "" + game.party.getMaxMp(game.party.members[heroIndex]),
            game.labelFont, 159, 43);
        ResourceReader.drawLabel(g,
            "" + game.party.attack(game.party.members[heroIndex]),
            game.labelFont, 159, 61);
        ResourceReader.drawLabel(g,
            "" + game.party.getDefense(game.party.members[heroIndex]),
            game.labelFont, 159, 79);
        ResourceReader.drawLabel(g,
            "" + game.party.getCritical(game.party.members[heroIndex]),
            game.labelFont, 159, 97);
        ResourceReader.drawLabel(g,
            "" + game.party.magic(game.party.members[heroIndex]),
            game.labelFont, 159, 115);

        // ---- Equip preview diff ----
        if (subIndex == 1 && game.party.equipOptions != null) {
            // Each difference is the stat previewed with option row cursor + scrollOffset in
            // slotIndex, minus the current stat. The two values of that option row are passed to
            // the preview call.
            int hpDiff = game.party.previewMaxHp(game.party.members[heroIndex], slotIndex, game.party.equipOptions[cursor + scrollOffset][0], game.party.equipOptions[cursor + scrollOffset][1]) - game.party.getMaxHp(game.party.members[heroIndex]);
            int mpDiff = game.party.previewMaxMp(game.party.members[heroIndex], slotIndex, game.party.equipOptions[cursor + scrollOffset][0], game.party.equipOptions[cursor + scrollOffset][1]) - game.party.getMaxMp(game.party.members[heroIndex]);
            int atkDiff = game.party.previewAttack(game.party.members[heroIndex], slotIndex, game.party.equipOptions[cursor + scrollOffset][0], game.party.equipOptions[cursor + scrollOffset][1]) - game.party.attack(game.party.members[heroIndex]);
            int defDiff = game.party.previewDefense(game.party.members[heroIndex], slotIndex, game.party.equipOptions[cursor + scrollOffset][0], game.party.equipOptions[cursor + scrollOffset][1]) - game.party.getDefense(game.party.members[heroIndex]);
            int critDiff = game.party.previewCritical(game.party.members[heroIndex], slotIndex, game.party.equipOptions[cursor + scrollOffset][0], game.party.equipOptions[cursor + scrollOffset][1]) - game.party.getCritical(game.party.members[heroIndex]);
            int magDiff = game.party.previewMagic(game.party.members[heroIndex], slotIndex, game.party.equipOptions[cursor + scrollOffset][0], game.party.equipOptions[cursor + scrollOffset][1]) - game.party.magic(game.party.members[heroIndex]);

            // Positive differences get an explicit plus sign, while zero and negative ones print
            // as they are. A preview of 130 against 120 shows +10, and no change shows 0.
            if (hpDiff > 0) ResourceReader.drawDigits(g, "+" + hpDiff, game.deltaFont, 205, 25);
            else ResourceReader.drawDigits(g, "" + hpDiff, game.deltaFont, 205, 25);
            if (mpDiff > 0) ResourceReader.drawDigits(g, "+" + mpDiff, game.deltaFont, 205, 43);
            else ResourceReader.drawDigits(g, "" + mpDiff, game.deltaFont, 205, 43);
            if (atkDiff > 0) ResourceReader.drawDigits(g, "+" + atkDiff, game.deltaFont, 205, 61);
            else ResourceReader.drawDigits(g, "" + atkDiff, game.deltaFont, 205, 61);
            if (defDiff > 0) ResourceReader.drawDigits(g, "+" + defDiff, game.deltaFont, 205, 79);
            else ResourceReader.drawDigits(g, "" + defDiff, game.deltaFont, 205, 79);
            if (critDiff > 0) ResourceReader.drawDigits(g, "+" + critDiff, game.deltaFont, 205, 97);
            else ResourceReader.drawDigits(g, "" + critDiff, game.deltaFont, 205, 97);
            if (magDiff > 0) ResourceReader.drawDigits(g, "+" + magDiff, game.deltaFont, 205, 115);
            else ResourceReader.drawDigits(g, "" + magDiff, game.deltaFont, 205, 115);
        }

        // ---- Left panel: equip slots ----
        GameConfig.drawPanel(g, game.backgrounds[1], 0, 148, 240, 128);
        GameConfig.drawPanel(g, game.panels[1], 0, 148, 240, 16);
        // Names for empty slots, indexed by slot 0 to 4, shown with emptySlotIcon when the slot's
        // itemId is -1.
        String[] slotNames = {
            "武器(无)", "衣服(无)", "鞋子(无)", "项链(无)", "戒指(无)"
        };
        g.setColor(0);
        if (game.party.equipment != null) {
            for (int i = 0; i < 5; i++) {
                // A null entry in the member's equipment row is skipped and leaves its row blank.
                // A filled slot picks its icon from itemIcons by class and level.
                if (game.party.equipment[game.party.slotOf(game.party.members[heroIndex])][i] == null) continue;
                boolean selected = false;
                if (subIndex == 0 && slotIndex == i) selected = true;
                if (game.party.equipment[game.party.slotOf(game.party.members[heroIndex])][i].itemId != -1) {
                    if (game.party.equipment[game.party.slotOf(game.party.members[heroIndex])][i].classKind == 0) {
                        // Weapon icons sit in blocks of 3 per weaponType, picked by requiredLevel % 3.
                        // Example: weaponType 2, requiredLevel 7 gives 2 * 3 + 1 = 7. Weapon types 0 to
                        // 2 fill icons 0 to 8.
                        game.drawEntry(g, game.itemIcons[game.party.equipment[game.party.slotOf(game.party.members[heroIndex])][i].weaponType * 3 + (game.party.equipment[game.party.slotOf(game.party.members[heroIndex])][i].requiredLevel % 3)],
                            game.party.equipment[game.party.slotOf(game.party.members[heroIndex])][i].fullName, 21, 168 + i * 20, 60, selected);
                    } else {
                        // Non-weapon icons start at 9, in blocks of 3 per classKind. Example:
                        // classKind 1, requiredLevel 5 gives 9 + 3 + 2 = 14.
                        game.drawEntry(g, game.itemIcons[9 + game.party.equipment[game.party.slotOf(game.party.members[heroIndex])][i].classKind * 3 + (game.party.equipment[game.party.slotOf(game.party.members[heroIndex])][i].requiredLevel % 3)],
                            game.party.equipment[game.party.slotOf(game.party.members[heroIndex])][i].fullName, 21, 168 + i * 20, 60, selected);
                    }
                } else {
                    game.drawEntry(g, game.emptySlotIcon, slotNames[i], 21, 168 + i * 20, 60, selected);
                }
            }
        }
        // The lit arrow and the cursor show which panel has focus. The slot cursor follows
        // slotIndex and the candidate cursor follows cursor, with rows 20 pixels apart from y 167.
        if (subIndex == 0) {
            g.drawImage(game.arrowLeft[0], 32, 153, 0);
            g.drawImage(game.arrowRight[1], 151, 153, 0);
            game.drawCursor(g, game.cursorImage, 15, 167 + 20 * slotIndex, 100);
        } else {
            g.drawImage(game.arrowLeft[1], 32, 153, 0);
            g.drawImage(game.arrowRight[0], 151, 153, 0);
            game.drawCursor(g, game.cursorImage, 126, 167 + 20 * cursor, 100);
        }

        // ---- Separator ----
        g.setColor(14273706);
        g.drawLine(120, 180, 120, 266);

        // ---- Right panel: candidates ----
        int count = 0;
        if (game.party.equipCandidates != null) {
            // The right panel shows at most 5 candidate rows from the scroll window.
            count = game.party.equipCandidates.length > 5 ? 5 : game.party.equipCandidates.length;
        }
        g.setColor(0);
        if (game.party.equipCandidates != null) {
            for (int i = 0; i < count; i++) {
                boolean selected = false;
                if (subIndex == 1 && cursor == i) selected = true;
                // Candidate icons follow the same weapon and non-weapon index rules as the slot
                // list. Each label is the full name, X and the stack count.
                if (game.party.equipCandidates[i + scrollOffset].classKind == 0) {
                    game.drawEntry(g, game.itemIcons[game.party.equipCandidates[i + scrollOffset].weaponType * 3 + (game.party.equipCandidates[i + scrollOffset].requiredLevel % 3)],
                        game.party.equipCandidates[i + scrollOffset].fullName + "X" + game.party.equipCandidates[i + scrollOffset].count,
                        131, 168 + i * 20, 60, selected);
                } else {
                    game.drawEntry(g, game.itemIcons[9 + game.party.equipCandidates[i + scrollOffset].classKind * 3 + (game.party.equipCandidates[i + scrollOffset].requiredLevel % 3)],
                        game.party.equipCandidates[i + scrollOffset].fullName + "X" + game.party.equipCandidates[i + scrollOffset].count,
                        131, 168 + i * 20, 60, selected);
                }
            }
            // The scrollbar marks the absolute selection within the whole candidate list.
            GameConfig.drawScrollBar(g, cursor + scrollOffset, game.party.equipCandidates.length, 226, 173, 8, 94);
        }

        // ---- Footer ----
        GameConfig.drawPanel(g, game.backgrounds[3], 0, 271, 240, 49);
        // Footer as on the status screen: frame strip, corner icons, gold from party.gold and the
        // confirm icon.
        GameConfig.drawPanel(g, game.frame[1], 0, 271, 240, 16);
        g.drawImage(game.footerIcon, 0, 271, 0);
        ResourceReader.drawIcon(g, game.footerIcon, (byte) 2, 224, 271);
        g.drawImage(game.footerLabel, 86, 287, 0);
        ResourceReader.drawDigits(g, "" + game.party.gold, game.numberFont, 113, 292);
        g.drawImage(game.confirmIcon, 181, 284, 0);
        // Frame
        GameConfig.drawBorder(g, game.frame, 0, 0, 240, 320);
    }

    // ============================================================
    //  PAINT SKILLS
    //  Skill learning screen
    // ============================================================
    private void paintSkills(Graphics g) {
        // Skills screen: hero panel, level and remaining potential points at the top, then up to
        // five skill rows and a description of the highlighted skill.
        GameConfig.drawPanel(g, game.backgrounds[0], 0, 0, 240, 112);
        g.setClip(17, 10, 84, 92);
        if (game.party.members[heroIndex] % 2 == 0) {
            game.heroSprites[game.party.members[heroIndex]].draw(g, 17, 100);
        } else {
            game.heroSprites[game.party.members[heroIndex]].draw(g, 101, 100);
        }
        GameConfig.drawBorder(g, game.panels, 17, 10, 84, 92);
        ResourceReader.drawLabel(g, "1", game.labelFont, 29, 102);
        ResourceReader.drawLabel(g, "3", game.labelFont, 81, 102);
        ResourceReader.drawIcon(g, game.hintArrow, (byte) 4, 37, 102);
        ResourceReader.drawIcon(g, game.hintArrow, (byte) 7, 72, 102);
        g.drawImage(game.markIcon, 130, 10, 0);
        g.drawImage(game.portraits[game.party.members[heroIndex]], 115, 10, 0);

        // Level + potential
        g.drawImage(game.levelIcon, 200, 35, 0);
        ResourceReader.drawDigits(g,
            "" + game.party.level(game.party.members[heroIndex]),
            game.numberFont, 217, 35);
        g.drawImage(game.learnIcon, 122, 68, 0);
        // potential is the pool of points used to learn and raise skills; updateSkills takes one
        // point per action.
        ResourceReader.drawLabel(g,
            "" + game.party.potential(game.party.members[heroIndex]),
            game.labelFont, 188, 73);
        GameConfig.drawPanel(g, game.backgrounds[1], 0, 112, 240, 160);
        GameConfig.drawPanel(g, game.panels[1], 0, 112, 240, 16);

        int count = 0;
        // The number of visible rows is the member's skill count, capped at five.
        if (game.party.skills[game.party.members[heroIndex]] != null) {
            count = game.party.skills[game.party.members[heroIndex]].length > 5 ? 5 : game.party.skills[game.party.members[heroIndex]].length;
        }
        g.setColor(0);
        if (game.party.skills != null) {
            for (int i = 0; i < count; i++) {
                boolean selected = false;
                if (cursor == i) selected = true;
                // The level is shown plus one, so an unlearned skill at -1 shows 0 and level 2
                // shows 3.
                game.drawListRow(g, game.skillIcons[game.party.skills[game.party.members[heroIndex]][i + scrollOffset].iconId],
                    game.party.skills[game.party.members[heroIndex]][i + scrollOffset].name,
                    "" + (game.party.skills[game.party.members[heroIndex]][i + scrollOffset].level + 1),
                    46, 125 + i * 25, 90, selected);
            }
            GameConfig.drawScrollBar(g, cursor + scrollOffset, game.party.skills[game.party.members[heroIndex]].length, 226, 130, 8, 114);
            // The description follows the absolute selection cursor + scrollOffset.
            game.drawDescription(g, 0, ItemInfo.describe(game.party.skills[game.party.members[heroIndex]][cursor + scrollOffset]), 19, 247, 205, 30);
        }
        game.drawCursor(g, game.cursorImage, 42, 125 + 25 * cursor, 170);

        // Footer
        GameConfig.drawPanel(g, game.backgrounds[3], 0, 271, 240, 49);
        GameConfig.drawPanel(g, game.frame[1], 0, 271, 240, 16);
        g.drawImage(game.footerIcon, 0, 271, 0);
        ResourceReader.drawIcon(g, game.footerIcon, (byte) 2, 224, 271);
        g.drawImage(game.footerLabel, 86, 287, 0);
        ResourceReader.drawDigits(g, "" + game.party.gold, game.numberFont, 113, 292);
        g.drawImage(game.cancelIcon, 18, 284, 0);
        g.drawImage(game.confirmIcon, 181, 284, 0);
        GameConfig.drawBorder(g, game.frame, 0, 0, 240, 320);
    }

    // ============================================================
    //  UPDATE SKILLS
    // ============================================================
    private void updateSkills() {
        // Up: the cursor moves within the five-row window, the window scrolls from its top row,
        // and the first skill stays selected.
        if (GameConfig.keyUp) {
            GameConfig.consumeKey();
            if (cursor == 0) {
                if (scrollOffset == 0) { cursor = 0; return; }
                scrollOffset--;
                return;
            }
            cursor--;
            return;
        }
        if (GameConfig.keyDown) {
            GameConfig.consumeKey();
            int visCount = 0;
            if (game.party.skills[game.party.members[heroIndex]] != null) {
                visCount = game.party.skills[game.party.members[heroIndex]].length > 5 ? 5 : game.party.skills[game.party.members[heroIndex]].length;
            }
            // At the bottom visible row Down scrolls while entries remain. Example with 7 skills:
            // cursor 4 scrolls from 0 to 1 and then 2, and stops because 4 + 2 is the last index
            // 6.
            if (cursor >= visCount - 1) {
                cursor = visCount - 1;
                if (game.party.skills[game.party.members[heroIndex]] != null &&
                    cursor + scrollOffset < game.party.skills[game.party.members[heroIndex]].length - 1) {
                    scrollOffset++;
                    return;
                }
            } else {
                cursor++;
                return;
            }
            return;
        }
        if (GameConfig.keySelect || GameConfig.keyFire) {
            GameConfig.consumeKey();
            // level -1 means not yet learned. Learning costs one potential point and needs the
            // skill's requiredLevel. It sets skillLevels to 0, and recalcSkills rebuilds the skill
            // entries from skillLevels, which the checks and the painting read.
            if (game.party.skills[game.party.members[heroIndex]][cursor + scrollOffset].level == -1) {
                // Try to learn
                if (game.party.potential(game.party.members[heroIndex]) <= 0) {
                    message = "潜能点不够";
                    hasMessage = true;
                    return;
                }
                if (game.party.level(game.party.members[heroIndex]) < game.party.skills[game.party.members[heroIndex]][cursor + scrollOffset].requiredLevel) {
                    message = "未达到可学习等级";
                    hasMessage = true;
                    return;
                }
                game.party.setPotential(game.party.members[heroIndex],
                    game.party.potential(game.party.members[heroIndex]) - 1);
                game.party.skillLevels[game.party.members[heroIndex]][cursor + scrollOffset] = 0;
                game.party.recalcSkills(game.party.members[heroIndex]);
                // When member id 0 changes a skill, flags 1 and 2 are checked again with the same
                // rule as reset; they can only become true.
                if (game.party.members[heroIndex] == 0) {
                    boolean incomplete = false;
                    for (int i = 0; i < game.party.skillLevels[0].length; i++) {
                        if (game.party.skills[0][i] == null) continue;
                        if (game.party.skills[0][i].id != SkillTable.ids[0][i]) continue;
                        if (game.party.skills[0][i].level >= game.party.skills[0][i].maxLevel) {
                            unlocked[1] = true;
                        } else {
                            incomplete = true;
                        }
                    }
                    if (!incomplete) unlocked[2] = true;
                }
                return;
            }
            // Try to level up
            if (game.party.potential(game.party.members[heroIndex]) <= 0) {
                message = "潜能点不够";
                hasMessage = true;
                return;
            }
            // Raising a learned skill checks points, then level, then maxLevel, and the first
            // failing check sets the message, so a maxed skill with no points left reports the
            // points.
            if (game.party.level(game.party.members[heroIndex]) < game.party.skills[game.party.members[heroIndex]][cursor + scrollOffset].requiredLevel) {
                message = "未达到可学习等级";
                hasMessage = true;
                return;
            }
            if (game.party.skills[game.party.members[heroIndex]][cursor + scrollOffset].level >= game.party.skills[game.party.members[heroIndex]][cursor + scrollOffset].maxLevel) {
                message = "已达到最大等级";
                hasMessage = true;
                return;
            }
            game.party.setPotential(game.party.members[heroIndex],
                game.party.potential(game.party.members[heroIndex]) - 1);
            // The raw level lives in skillLevels. recalcSkills must rebuild the skills entries
            // before the new level shows, and the lead-hero check right after relies on that.
            game.party.skillLevels[game.party.members[heroIndex]][cursor + scrollOffset]++;
            game.party.recalcSkills(game.party.members[heroIndex]);
            if (game.party.members[heroIndex] == 0) {
                boolean incomplete = false;
                for (int i = 0; i < game.party.skillLevels[0].length; i++) {
                    if (game.party.skills[0][i] == null) continue;
                    if (game.party.skills[0][i].id != SkillTable.ids[0][i]) continue;
                    if (game.party.skills[0][i].level >= game.party.skills[0][i].maxLevel) {
                        unlocked[1] = true;
                    } else {
                        incomplete = true;
                    }
                }
                if (!incomplete) unlocked[2] = true;
            }
            return;
        }
        // Changing hero restarts the list at the top, because each member has a separate skill
        // list.
        if (GameConfig.keyPrev) {
            GameConfig.consumeKey();
            heroIndex--;
            if (heroIndex < 0) heroIndex = game.party.members.length - 1;
            cursor = 0;
            scrollOffset = 0;
        } else if (GameConfig.keyNext) {
            GameConfig.consumeKey();
            heroIndex++;
            if (heroIndex > game.party.members.length - 1) heroIndex = 0;
            cursor = 0;
            scrollOffset = 0;
        } else if (GameConfig.keyBack) {
            GameConfig.consumeKey();
            inMenu = true;
            mode = 0;
        }
    }

    // ============================================================
    //  PAINT FORMATIONS
    // ============================================================
    private void paintFormations(Graphics g) {
        // Formation screen: a header with the current formation's name and its gauge against cost,
        // then up to six formation rows marked learned or not.
        GameConfig.drawPanel(g, game.backgrounds[0], 0, 0, 240, 239);
        GameConfig.drawPanel(g, game.panels[1], 0, 31, 240, 16);
        g.drawImage(game.headerIcons[0], 15, 7, 0);
        g.setColor(0);
        g.drawString(game.party.specials[game.party.specialIndex].name,
            80, 10, 0);
        g.drawImage(game.headerIcons[1], 145, 9, 0);
        g.setColor(0);
        // Gauge over cost of the current formation. Choosing a different formation in update
        // clears specialGauge.
        g.drawString(game.party.specialGauge + "/" +
            game.party.specials[game.party.specialIndex].cost,
            185, 10, 0);
        GameConfig.drawPanel(g, game.backgrounds[1], 0, 239, 240, 32);
        GameConfig.drawPanel(g, game.backgrounds[2], 0, 239, 240, 16);

        int count = 0;
        if (game.party.specials != null) {
            // Up to six formation rows are drawn, 25 pixels apart from y 42.
            count = game.party.specials.length > 6 ? 6 : game.party.specials.length;
        }
        g.setColor(0);
        if (game.party.specials != null) {
            for (int i = 0; i < count; i++) {
                boolean selected = false;
                if (cursor == i) selected = true;
                // The learned label uses the same test as the formation choice in update: row k
                // needs lead level 10 * k.
                if (game.party.level(0) >= 10 * (i + scrollOffset)) {
                    game.drawListRow(g, game.skillIcons[game.party.specials[i + scrollOffset].iconId],
                        game.party.specials[i + scrollOffset].name, "已领悟",
                        46, 42 + i * 25, 60, selected);
                } else {
                    game.drawListRow(g, game.skillIcons[game.party.specials[i + scrollOffset].iconId],
                        game.party.specials[i + scrollOffset].name, "未领悟",
                        46, 42 + i * 25, 60, selected);
                }
            }
            GameConfig.drawScrollBar(g, cursor + scrollOffset, game.party.specials.length, 226, 47, 8, 134);
            game.drawDescription(g, 0, ItemInfo.describe(game.party.specials[cursor + scrollOffset]), 19, 247, 205, 30);
        }
        game.drawCursor(g, game.cursorImage, 42, 42 + 25 * cursor, 170);

        // Footer
        GameConfig.drawPanel(g, game.backgrounds[3], 0, 271, 240, 49);
        GameConfig.drawPanel(g, game.frame[1], 0, 271, 240, 16);
        g.drawImage(game.footerIcon, 0, 271, 0);
        ResourceReader.drawIcon(g, game.footerIcon, (byte) 2, 224, 271);
        g.drawImage(game.footerLabel, 86, 287, 0);
        ResourceReader.drawDigits(g, "" + game.party.gold, game.numberFont, 113, 292);
        g.drawImage(game.cancelIcon, 18, 284, 0);
        g.drawImage(game.confirmIcon, 181, 284, 0);
        GameConfig.drawBorder(g, game.frame, 0, 0, 240, 320);
    }

    // ============================================================
    //  PAINT INVENTORY
    //  Tabs: equipment, consumables, treasures, forge recipes, materials
    // ============================================================
    private void paintInventory(Graphics g) {
        // Inventory screen with five tabs. Each tab shows a two-column grid of up to 12 entries
        // plus a description, and popups and detail views are drawn over it.
        GameConfig.drawPanel(g, game.backgrounds[0], 0, 0, 240, 239);
        GameConfig.drawPanel(g, game.panels[1], 0, 31, 240, 16);
        // Tab icons
        for (int i = 0; i < 2; i++) {
            // Tabs 0 and 1 sit 33 pixels apart from x 13, and tabs 2 to 4 sit 55 apart from x 81.
            // subIndex picks which one is drawn on.
            if (subIndex == i) {
                g.drawImage(game.inventoryTabOn[i], 13 + i * 33, 13, 0);
            } else {
                g.drawImage(game.inventoryTabOff[i], 13 + i * 33, 13, 0);
            }
        }
        for (int i = 0; i < 3; i++) {
            if (subIndex == i + 2) {
                g.drawImage(game.inventoryTabOn[i + 2], 81 + i * 55, 13, 0);
            } else {
                g.drawImage(game.inventoryTabOff[i + 2], 81 + i * 55, 13, 0);
            }
        }
        GameConfig.drawPanel(g, game.backgrounds[1], 0, 239, 240, 32);
        GameConfig.drawPanel(g, game.backgrounds[2], 0, 239, 240, 16);

        // ---- Item grid (two columns) ----
        switch (subIndex) {
            case 0:
                g.setColor(0);
                if (game.party.bag.equipItems != null) {
                    // Up to 12 cells in two columns: cell i sits at x 20 + (i % 2) * 110, y 39 +
                    // 30 * (i / 2), so cell 5 is at x 130, y 99.
                    int count = game.party.bag.equipItems.length > 12 ? 12 : game.party.bag.equipItems.length;
                    for (int i = 0; i < count; i++) {
                        boolean selected = false;
                        // A cell is highlighted only while the grid has focus and no detail view
                        // is open.
                        if (cursor == i && !tabRowFocused && !inDetail) selected = true;
                        // Cells past the end of the list stay empty, which happens when
                        // scrollOffset pushes the window beyond the last entry.
                        if (i + scrollOffset < game.party.bag.equipItems.length) {
                            if (game.party.bag.equipItems[i + scrollOffset].classKind == 0) {
                                game.drawEntry(g, game.itemIcons[game.party.bag.equipItems[i + scrollOffset].weaponType * 3 + game.party.bag.equipItems[i + scrollOffset].requiredLevel % 3],
                                    game.party.bag.equipItems[i + scrollOffset].fullName + "X" + game.party.bag.equipItems[i + scrollOffset].count,
                                    20 + i % 2 * 110, 39 + 30 * (i / 2), 60, selected);
                            } else {
                                game.drawEntry(g, game.itemIcons[9 + game.party.bag.equipItems[i + scrollOffset].classKind * 3 + game.party.bag.equipItems[i + scrollOffset].requiredLevel % 3],
                                    game.party.bag.equipItems[i + scrollOffset].fullName + "X" + game.party.bag.equipItems[i + scrollOffset].count,
                                    20 + i % 2 * 110, 39 + 30 * (i / 2), 60, selected);
                            }
                        }
                    }
                    GameConfig.drawScrollBar(g, cursor + scrollOffset, game.party.bag.equipItems.length, 225, 40, 8, 172);
                    // The description follows the absolute entry cursor + scrollOffset.
                    game.drawDescription(g, 0, ItemInfo.describe(game.party.bag.equipItems[cursor + scrollOffset]), 19, 243, 205, 30);
                }
                break;
            case 1:
                g.setColor(0);
                if (game.party.bag.consumables != null) {
                    int count = game.party.bag.consumables.length > 12 ? 12 : game.party.bag.consumables.length;
                    for (int i = 0; i < count; i++) {
                        boolean selected = false;
                        if (cursor == i && !tabRowFocused && !inDetail) selected = true;
                        if (i + scrollOffset < game.party.bag.consumables.length) {
                            // effect 4 borrows the icon at index 3, the same one effect 3 uses.
                            // Types 0 to 3 use their own index, so potionIcons needs only 4
                            // entries.
                            if (game.party.bag.consumables[i + scrollOffset].effect == 4) {
                                game.drawEntry(g, game.potionIcons[game.party.bag.consumables[i + scrollOffset].effect - 1],
                                    game.party.bag.consumables[i + scrollOffset].displayName + "X" + game.party.bag.consumables[i + scrollOffset].count,
                                    20 + i % 2 * 110, 39 + 30 * (i / 2), 60, selected);
                            } else {
                                game.drawEntry(g, game.potionIcons[game.party.bag.consumables[i + scrollOffset].effect],
                                    game.party.bag.consumables[i + scrollOffset].displayName + "X" + game.party.bag.consumables[i + scrollOffset].count,
                                    20 + i % 2 * 110, 39 + 30 * (i / 2), 60, selected);
                            }
                        }
                    }
                    GameConfig.drawScrollBar(g, cursor + scrollOffset, game.party.bag.consumables.length, 225, 40, 8, 172);
                    game.drawDescription(g, 0, ItemInfo.describe(game.party.bag.consumables[cursor + scrollOffset]), 19, 243, 205, 30);
                }
                break;
            case 2:
                g.setColor(0);
                if (game.party.bag.treasures != null) {
                    int count = game.party.bag.treasures.length > 12 ? 12 : game.party.bag.treasures.length;
                    for (int i = 0; i < count; i++) {
                        boolean selected = false;
                        if (cursor == i && !tabRowFocused && !inDetail) selected = true;
                        if (i + scrollOffset < game.party.bag.treasures.length) {
                            // Treasures are drawn without an icon.
                            game.drawEntry(g, null,
                                game.party.bag.treasures[i + scrollOffset].name + "X" + game.party.bag.treasures[i + scrollOffset].count,
                                20 + i % 2 * 110, 39 + 30 * (i / 2), 60, selected);
                        }
                    }
                    GameConfig.drawScrollBar(g, cursor + scrollOffset, game.party.bag.treasures.length, 225, 40, 8, 172);
                    game.drawDescription(g, 0, ItemInfo.describe(game.party.bag.treasures[cursor + scrollOffset]), 19, 243, 205, 30);
                }
                break;
            case 3:
                g.setColor(0);
                if (game.party.bag.recipes != null) {
                    int count = game.party.bag.recipes.length > 12 ? 12 : game.party.bag.recipes.length;
                    for (int i = 0; i < count; i++) {
                        boolean selected = false;
                        if (cursor == i && !tabRowFocused && !inDetail) selected = true;
                        if (i + scrollOffset < game.party.bag.recipes.length) {
                            game.drawEntry(g, game.recipeIcon,
                                game.party.bag.recipes[i + scrollOffset].name + "X" + game.party.bag.recipes[i + scrollOffset].count,
                                20 + i % 2 * 110, 39 + 30 * (i / 2), 60, selected);
                        }
                    }
                    GameConfig.drawScrollBar(g, cursor + scrollOffset, game.party.bag.recipes.length, 225, 40, 8, 172);
                    game.drawDescription(g, 0, ItemInfo.describe(game.party.bag.recipes[cursor + scrollOffset]), 19, 243, 205, 30);
                }
                break;
            case 4:
                g.setColor(0);
                if (game.party.bag.materials != null) {
                    int count = game.party.bag.materials.length > 12 ? 12 : game.party.bag.materials.length;
                    for (int i = 0; i < count; i++) {
                        boolean selected = false;
                        if (cursor == i && !tabRowFocused && !inDetail) selected = true;
                        if (i + scrollOffset < game.party.bag.materials.length) {
                            // Material icons start at item id 16, so id 16 maps to materialIcons[0]. A
                            // material id below 16 would index out of range.
                            game.drawEntry(g, game.materialIcons[game.party.bag.materials[i + scrollOffset].itemId - 16],
                                game.party.bag.materials[i + scrollOffset].name + "X" + game.party.bag.materials[i + scrollOffset].count,
                                20 + i % 2 * 110, 39 + 30 * (i / 2), 60, selected);
                        }
                    }
                    GameConfig.drawScrollBar(g, cursor + scrollOffset, game.party.bag.materials.length, 225, 40, 8, 172);
                    game.drawDescription(g, 0, ItemInfo.describe(game.party.bag.materials[cursor + scrollOffset]), 19, 243, 205, 30);
                }
                break;
            default:
                break;
        }

        // ---- Grid cursor; an empty tab sends focus back to the tab row ----
        if (!tabRowFocused && !inDetail) {
            // A null list for the current tab returns focus to the tab row during paint, so
            // updateInventory then reads Up and Down as tab changes.
            if (subIndex == 0) {
                if (game.party.bag.equipItems != null) {
                    game.drawCursor(g, game.cursorImage, 15 + cursor % 2 * 110, 38 + 30 * (cursor / 2), 100);
                } else {
                    tabRowFocused = true;
                }
            } else if (subIndex == 1) {
                if (game.party.bag.consumables != null) {
                    game.drawCursor(g, game.cursorImage, 15 + cursor % 2 * 110, 38 + 30 * (cursor / 2), 100);
                } else {
                    tabRowFocused = true;
                }
            } else if (subIndex == 2) {
                if (game.party.bag.treasures != null) {
                    game.drawCursor(g, game.cursorImage, 15 + cursor % 2 * 110, 38 + 30 * (cursor / 2), 100);
                } else {
                    tabRowFocused = true;
                }
            } else if (subIndex == 3) {
                if (game.party.bag.recipes != null) {
                    game.drawCursor(g, game.cursorImage, 15 + cursor % 2 * 110, 38 + 30 * (cursor / 2), 100);
                } else {
                    tabRowFocused = true;
                }
            } else if (subIndex == 4) {
                if (game.party.bag.materials != null) {
                    game.drawCursor(g, game.cursorImage, 15 + cursor % 2 * 110, 38 + 30 * (cursor / 2), 100);
                } else {
                    tabRowFocused = true;
                }
            }
        }

        // ---- Popup menu ----
        if (showingPopup) {
            // The popup is drawn over the grid from popupItems and popupIndex as updateInventory
            // left them.
            if (subIndex == 0) {
                game.drawPopup(g, game.backgrounds[0], game.frame, popupItems.length, popupIndex, null, popupItems);
            } else if (subIndex == 1) {
                game.drawPopup(g, game.backgrounds[0], game.frame, popupItems.length, popupIndex, null, popupItems);
            } else if (subIndex == 3) {
                game.drawPopup(g, game.backgrounds[0], game.frame, popupItems.length, popupIndex, null, popupItems);
            } else {
                game.drawPopup(g, game.backgrounds[0], game.frame, popupItems.length, popupIndex, null, popupItems);
            }
        }

        // ---- Detail views ----
        if (inDetail) {
            // Detail views cover the top of the grid with the current hero's panel; only tabs 0, 1
            // and 3 have one.
            if (subIndex == 0) {
                // Equip preview on the current hero
                GameConfig.drawPanel(g, game.backgrounds[0], 0, 0, 240, 112);
                g.setClip(17, 10, 84, 92);
                if (game.party.members[heroIndex] % 2 == 0) {
                    game.heroSprites[game.party.members[heroIndex]].draw(g, 17, 100);
                } else {
                    game.heroSprites[game.party.members[heroIndex]].draw(g, 101, 100);
                }
                GameConfig.drawBorder(g, game.panels, 17, 10, 84, 92);
                ResourceReader.drawLabel(g, "1", game.labelFont, 29, 102);
                ResourceReader.drawLabel(g, "3", game.labelFont, 81, 102);
                ResourceReader.drawIcon(g, game.hintArrow, (byte) 4, 37, 102);
                ResourceReader.drawIcon(g, game.hintArrow, (byte) 7, 72, 102);
                g.drawImage(game.portraits[game.party.members[heroIndex]], 145, 12, 0);
                g.drawImage(game.levelIcon, 113, 35, 0);
                ResourceReader.drawDigits(g, "" + game.party.level(game.party.members[heroIndex]), game.numberFont, 130,
                    35);
                for (int i = 0; i < 3; i++) {
                    g.drawImage(game.statLabels[i], 114, 47 + i * 18, 0);
                }
                ResourceReader.drawDigits(g, "" + game.party.getMaxHp(game.party.members[heroIndex]), game.statFont, 156, 50);
                ResourceReader.drawDigits(g, "" + game.party.getMaxMp(game.party.members[heroIndex]), game.deltaFont, 156, 68);
                ResourceReader.drawDigits(g, game.party.getExp(game.party.members[heroIndex]) + "/" + game.party.getExpToNext(game.party.members[heroIndex]), game.numberFont, 156, 86);
                GameConfig.drawPanel(g, game.backgrounds[1], 0, 112, 240, 160);
                GameConfig.drawPanel(g, game.panels[1], 0, 112, 240, 16);
                g.drawImage(game.titleImage, 119, 118, 0);
                for (int i = 0; i < 5; i++) {
                    g.drawImage(game.rowBackground, 10, 123 + i * 25, 0);
                    g.drawImage(game.statLabels[i + 3], 13, 127 + i * 25, 0);
                }
                ResourceReader.drawLabel(g, "" + game.party.attack(game.party.members[heroIndex]), game.labelFont, 70, 132);
                ResourceReader.drawLabel(g, "" + game.party.getDefense(game.party.members[heroIndex]), game.labelFont, 70, 157);
                ResourceReader.drawLabel(g, "" + game.party.getCritical(game.party.members[heroIndex]), game.labelFont, 70, 182);
                ResourceReader.drawLabel(g, "" + game.party.magic(game.party.members[heroIndex]), game.labelFont, 70, 207);
                ResourceReader.drawLabel(g, "" + game.party.courage, game.labelFont, 70, 232);
                String status;
                // The verdict uses the same checks, in the same order, as the Fire handler in
                // updateInventory. Only when both pass are the stat differences drawn.
                if (game.party.bag.equipItems[cursor + scrollOffset].classKind == 0
                    && game.party.bag.equipItems[cursor + scrollOffset].weaponType != game.party.weaponType(game.party.members[heroIndex])) {
                    status = "当前主角不能装备";
                } else if (game.party.bag.equipItems[cursor + scrollOffset].requiredLevel > game.party.level(game.party.members[heroIndex])) {
                    status = "主角等级未达到";
                } else {
                    // Here the item's classKind fills the slot argument, the same value
                    // updateInventory passes to setEquipment when equipping from the bag.
                    int hpDiff = game.party.previewMaxHp(game.party.members[heroIndex], game.party.bag.equipItems[cursor + scrollOffset].classKind, game.party.bag.equipItems[cursor + scrollOffset].itemId, game.party.bag.equipItems[cursor + scrollOffset].elementType) - game.party.getMaxHp(game.party.members[heroIndex]);
                    int mpDiff = game.party.previewMaxMp(game.party.members[heroIndex], game.party.bag.equipItems[cursor + scrollOffset].classKind, game.party.bag.equipItems[cursor + scrollOffset].itemId, game.party.bag.equipItems[cursor + scrollOffset].elementType) - game.party.getMaxMp(game.party.members[heroIndex]);
                    int atkDiff = game.party.previewAttack(game.party.members[heroIndex], game.party.bag.equipItems[cursor + scrollOffset].classKind, game.party.bag.equipItems[cursor + scrollOffset].itemId, game.party.bag.equipItems[cursor + scrollOffset].elementType) - game.party.attack(game.party.members[heroIndex]);
                    int defDiff = game.party.previewDefense(game.party.members[heroIndex], game.party.bag.equipItems[cursor + scrollOffset].classKind, game.party.bag.equipItems[cursor + scrollOffset].itemId, game.party.bag.equipItems[cursor + scrollOffset].elementType) - game.party.getDefense(game.party.members[heroIndex]);
                    int critDiff = game.party.previewCritical(game.party.members[heroIndex], game.party.bag.equipItems[cursor + scrollOffset].classKind, game.party.bag.equipItems[cursor + scrollOffset].itemId, game.party.bag.equipItems[cursor + scrollOffset].elementType) - game.party.getCritical(game.party.members[heroIndex]);
                    int magDiff = game.party.previewMagic(game.party.members[heroIndex], game.party.bag.equipItems[cursor + scrollOffset].classKind, game.party.bag.equipItems[cursor + scrollOffset].itemId, game.party.bag.equipItems[cursor + scrollOffset].elementType) - game.party.magic(game.party.members[heroIndex]);
                    // HP and MP differences sit beside the top stats at x 200; the other four sit
                    // beside the lower column at x 108, each on its stat's row.
                    if (hpDiff > 0) ResourceReader.drawDigits(g, "+" + hpDiff, game.deltaFont, 200, 50);
                    else ResourceReader.drawDigits(g, "" + hpDiff, game.deltaFont, 200, 50);
                    if (mpDiff > 0) ResourceReader.drawDigits(g, "+" + mpDiff, game.deltaFont, 200, 68);
                    else ResourceReader.drawDigits(g, "" + mpDiff, game.deltaFont, 200, 68);
                    if (atkDiff > 0) ResourceReader.drawDigits(g, "+" + atkDiff, game.deltaFont, 108, 132);
                    else ResourceReader.drawDigits(g, "" + atkDiff, game.deltaFont, 108, 132);
                    if (defDiff > 0) ResourceReader.drawDigits(g, "+" + defDiff, game.deltaFont, 108, 157);
                    else ResourceReader.drawDigits(g, "" + defDiff, game.deltaFont, 108, 157);
                    if (critDiff > 0) ResourceReader.drawDigits(g, "+" + critDiff, game.deltaFont, 108, 182);
                    else ResourceReader.drawDigits(g, "" + critDiff, game.deltaFont, 108, 182);
                    if (magDiff > 0) ResourceReader.drawDigits(g, "+" + magDiff, game.deltaFont, 108, 207);
                    else ResourceReader.drawDigits(g, "" + magDiff, game.deltaFont, 108, 207);
                    status = "可以装备";
                }
                ResourceReader.drawOutlinedText(g, status, 120, 250, 15626775, 16769628, 17);
            } else if (subIndex == 1) {
                // Use consumable on the current hero
                GameConfig.drawPanel(g, game.backgrounds[0], 0, 0, 240, 112);
                g.setClip(17, 10, 84, 92);
                if (game.party.members[heroIndex] % 2 == 0) {
                    game.heroSprites[game.party.members[heroIndex]].draw(g, 17, 100);
                } else {
                    game.heroSprites[game.party.members[heroIndex]].draw(g, 101, 100);
                }
                GameConfig.drawBorder(g, game.panels, 17, 10, 84, 92);
                ResourceReader.drawLabel(g, "1", game.labelFont, 29, 102);
                ResourceReader.drawLabel(g, "3", game.labelFont, 81, 102);
                ResourceReader.drawIcon(g, game.hintArrow, (byte) 4, 37, 102);
                ResourceReader.drawIcon(g, game.hintArrow, (byte) 7, 72, 102);
                g.drawImage(game.portraits[game.party.members[heroIndex]], 145, 12, 0);
                g.drawImage(game.levelIcon, 113, 35, 0);
                ResourceReader.drawDigits(g, "" + game.party.level(game.party.members[heroIndex]), game.numberFont, 130,
                    35);
                for (int i = 0; i < 3; i++) {
                    g.drawImage(game.statLabels[i], 114, 47 + i * 18, 0);
                }
                ResourceReader.drawDigits(g,
                    game.party.getHp(game.party.members[heroIndex]) + "/" + game.party.getMaxHp(game.party.members[heroIndex]),
                    game.statFont, 156, 50);
                ResourceReader.drawDigits(g,
                    game.party.getMp(game.party.members[heroIndex]) + "/" + game.party.getMaxMp(game.party.members[heroIndex]),
                    game.deltaFont, 156, 68);
                ResourceReader.drawDigits(g,
                    game.party.getExp(game.party.members[heroIndex]) + "/" + game.party.getExpToNext(game.party.members[heroIndex]),
                    game.numberFont, 156, 86);
                GameConfig.drawPanel(g, game.backgrounds[1], 0, 112, 240, 160);
                GameConfig.drawPanel(g, game.panels[1], 0, 112, 240, 16);
                g.drawImage(game.titleImage, 119, 118, 0);
                for (int i = 0; i < 5; i++) {
                    g.drawImage(game.rowBackground, 10, 123 + i * 25, 0);
                    g.drawImage(game.statLabels[i + 3], 13, 127 + i * 25, 0);
                }
                ResourceReader.drawLabel(g, "" + game.party.attack(game.party.members[heroIndex]), game.labelFont, 70, 132);
                ResourceReader.drawLabel(g, "" + game.party.getDefense(game.party.members[heroIndex]), game.labelFont, 70, 157);
                ResourceReader.drawLabel(g, "" + game.party.getCritical(game.party.members[heroIndex]), game.labelFont, 70, 182);
                ResourceReader.drawLabel(g, "" + game.party.magic(game.party.members[heroIndex]), game.labelFont, 70, 207);
                ResourceReader.drawLabel(g, "" + game.party.courage, game.labelFont, 70, 232);
                // The consumable's description fills the box under the stats.
                game.drawDescription(g, 0, ItemInfo.describe(game.party.bag.consumables[cursor + scrollOffset]), 30, 250, 180, 30);
            } else if (subIndex == 3) {
                // Forge recipe: materials and courage cost
                GameConfig.drawPanel(g, game.backgrounds[0], 0, 0, 240, 239);
                // Forge detail: recipe name, both materials with the owned count against 1, and
                // courage against 1.
                GameConfig.drawPanel(g, game.panels[1], 0, 31, 240, 16);
                GameConfig.drawPanel(g, game.backgrounds[1], 0, 239, 240, 32);
                GameConfig.drawPanel(g, game.backgrounds[2], 0, 239, 240, 16);
                if (game.party.bag.recipes != null) {
                    g.drawString(game.party.bag.recipes[cursor + scrollOffset].name, 100, 5, 0);
                    g.drawString("材料", 50, 45, 0);
                    g.drawString("数量", 150, 45, 0);
                    // materialSlots index bag.allItems. -1 shows the recipe's own material name
                    // with a 0/1 count.
                    if (materialSlots[0] != -1) {
                        g.drawString(game.party.bag.allItems[materialSlots[0]].name, 50, 85, 0);
                        // The owned count comes from the bag entry at the stored index.
                        g.drawString("" + game.party.bag.allItems[materialSlots[0]].count + "/1", 150, 85, 0);
                    } else {
                        // Material names are also indexed from item id 16, matching the material tab:
                        // materialA 18 reads materialNames[2].
                        g.drawString(MenuText.materialNames[game.party.bag.recipes[cursor + scrollOffset].materialA - 16], 50, 85, 0);
                        g.drawString("0/1", 150, 85, 0);
                    }
                    if (materialSlots[1] != -1) {
                        g.drawString(game.party.bag.allItems[materialSlots[1]].name, 50, 115, 0);
                        g.drawString("" + game.party.bag.allItems[materialSlots[1]].count + "/1", 150, 115, 0);
                    } else {
                        g.drawString(MenuText.materialNames[game.party.bag.recipes[cursor + scrollOffset].materialB - 16], 50, 115, 0);
                        g.drawString("0/1", 150, 115, 0);
                    }
                    // Courage is shown against the one point the forge takes.
                    g.drawString("胆魄值", 50, 145, 0);
                    g.drawString(game.party.courage + "/1", 150, 145, 0);
                    game.drawDescription(g, 0, ItemInfo.describe(game.party.bag.recipes[cursor + scrollOffset]), 30, 250, 180, 30);
                }
            }
        }

        // Footer
        GameConfig.drawPanel(g, game.backgrounds[3], 0, 271, 240, 49);
        GameConfig.drawPanel(g, game.frame[1], 0, 271, 240, 16);
        g.drawImage(game.footerIcon, 0, 271, 0);
        ResourceReader.drawIcon(g, game.footerIcon, (byte) 2, 224, 271);
        g.drawImage(game.footerLabel, 86, 287, 0);
        ResourceReader.drawDigits(g, "" + game.party.gold, game.numberFont, 113, 292);
        g.drawImage(game.confirmIcon, 181, 284, 0);
        GameConfig.drawBorder(g, game.frame, 0, 0, 240, 320);
    }

    // ============================================================
    //  UPDATE INVENTORY
    // ============================================================
    private void updateInventory() {
        // Inventory keys go to the tab row while tabRowFocused is true, otherwise to the grid,
        // popup or detail view of the tab in subIndex.
        if (tabRowFocused) {
            // Tab row navigation
            if (GameConfig.keyUp) {
                GameConfig.consumeKey();
                // Up and Down cycle through the five tabs and put the grid back on its first cell.
                subIndex--;
                if (subIndex < 0) subIndex = 4;
                scrollOffset = 0;
                cursor = 0;
                return;
            }
            if (GameConfig.keyDown) {
                GameConfig.consumeKey();
                subIndex++;
                if (subIndex > 4) subIndex = 0;
                scrollOffset = 0;
                cursor = 0;
                return;
            }
            if (GameConfig.keyFire) {
                GameConfig.consumeKey();
                // Fire enters the grid only if the tab has a list; a null list keeps focus on the
                // tab row.
                switch (subIndex) {
                    case 0:
                        if (game.party.bag.equipItems == null) return;
                        tabRowFocused = false;
                        return;
                    case 1:
                        if (game.party.bag.consumables == null) return;
                        tabRowFocused = false;
                        return;
                    case 2:
                        if (game.party.bag.treasures == null) return;
                        tabRowFocused = false;
                        return;
                    case 3:
                        if (game.party.bag.recipes == null) return;
                        tabRowFocused = false;
                        return;
                    case 4:
                        if (game.party.bag.materials == null) return;
                        tabRowFocused = false;
                        return;
                }
                return;
            }
            // Back from the tab row leaves the inventory and clears the grid position.
            if (GameConfig.keyBack) {
                GameConfig.consumeKey();
                inMenu = true;
                mode = 0;
                scrollOffset = 0;
                cursor = 0;
            }
            return;
        } else {
            // Content tab navigation
            switch (subIndex) {
                case 0: { // Equipment tab
                    // The equipment tab checks the popup first, then the detail view, then the
                    // grid. Each of these returns, so only one of them handles keys in a call.
                    if (showingPopup) {
                        // Handle popup menu
                        if (GameConfig.keyUp) {
                            GameConfig.consumeKey();
                            popupIndex--;
                            // Popup moves clamp at both ends instead of wrapping.
                            if (popupIndex < 0) { popupIndex = 0; return; }
                        } else if (GameConfig.keyDown) {
                            GameConfig.consumeKey();
                            popupIndex++;
                            if (popupIndex > popupItems.length - 1) { popupIndex = popupItems.length - 1; return; }
                        } else if (GameConfig.keyFire) {
                            // Process popup action
                            GameConfig.consumeKey();
                            // Popup rows: 0 equip/use/forge, 1 sell, 2 cancel. The material tab uses
                            // 0 sell with anything else meaning cancel.
                            if (popupIndex == 0) {   // Equip
                                showingPopup = false;
                                inDetail = true;
                                return;
                            }
                            if (popupIndex == 1) {   // Sell
                                // Selling pays half the price, rounded down by the shift, so price
                                // 75 gives 37. Equipment is removed through discard by its
                                // position in the list, and the grid goes back to the top.
                                game.party.gold +=
                                    game.party.bag.equipItems[cursor + scrollOffset].price >> 1;
                                game.party.bag.discard(cursor + scrollOffset, 1);
                                showingPopup = false;
                                cursor = 0;
                                scrollOffset = 0;
                                return;
                            }
                            if (popupIndex == 2) {   // Cancel
                                showingPopup = false;
                                inDetail = false;
                                return;
                            }
                        }
                        return;
                    }
                    // Equip detail: Fire equips the item on the current hero after the same class
                    // and level checks as the equip screen, and Prev and Next change which hero is
                    // previewed.
                    if (inDetail) {
                        // Equip detail mode
                        if (GameConfig.keyFire) {
                            GameConfig.consumeKey();
                            // Try to equip
                            if (game.party.bag.equipItems[cursor + scrollOffset].classKind == 0 &&
                                game.party.bag.equipItems[cursor + scrollOffset].weaponType !=
                                    game.party.weaponType(game.party.members[heroIndex])) {
                                message = "当前主角不能装备";
                                hasMessage = true;
                                return;
                            }
                            if (game.party.bag.equipItems[cursor + scrollOffset].requiredLevel >
                                game.party.level(game.party.members[heroIndex])) {
                                message = "主角等级未达到";
                                hasMessage = true;
                                return;
                            }
                            // classKind is the slot argument; the item's id and elementType are
                            // stored for the current member id.
                            game.party.setEquipment(game.party.members[heroIndex],
                                game.party.bag.equipItems[cursor + scrollOffset].classKind,
                                game.party.bag.equipItems[cursor + scrollOffset].itemId,
                                game.party.bag.equipItems[cursor + scrollOffset].elementType);
                            inDetail = false;
                            cursor = 0;
                            scrollOffset = 0;
                            return;
                        }
                        // Hero switch
                        if (GameConfig.keyPrev) {
                            GameConfig.consumeKey();
                            heroIndex--;
                            if (heroIndex < 0) heroIndex = game.party.members.length - 1;
                            return;
                        }
                        if (GameConfig.keyNext) {
                            GameConfig.consumeKey();
                            heroIndex++;
                            if (heroIndex > game.party.members.length - 1) heroIndex = 0;
                            return;
                        }
                        if (GameConfig.keyBack) {
                            GameConfig.consumeKey();
                            inDetail = false;
                            return;
                        }
                        return;
                    }
                    // Grid navigation
                    if (game.party.bag.equipItems != null) {
                        // The grid moves only when the tab has a list.
                        scrollGrid(game.party.bag.equipItems.length);
                    }
                    if (GameConfig.keyFire) {
                        GameConfig.consumeKey();
                        // Fire opens the three-row popup at its first row, with popupItems built
                        // anew.
                        showingPopup = true;
                        popupItems = new String[3];
                        popupItems[0] = "装备";
                        popupItems[1] = "出售";
                        popupItems[2] = "取消";
                        popupIndex = 0;
                        return;
                    }
                    // Back from the grid returns focus to the tab row, not to the category list.
                    if (GameConfig.keyBack) {
                        GameConfig.consumeKey();
                        tabRowFocused = true;
                        return;
                    }
                    return;
                }
                case 1: { // Consumables tab
                    if (showingPopup) {
                        if (GameConfig.keyUp) {
                            GameConfig.consumeKey();
                            popupIndex--;
                            if (popupIndex < 0) { popupIndex = 0; return; }
                        } else if (GameConfig.keyDown) {
                            GameConfig.consumeKey();
                            popupIndex++;
                            if (popupIndex > popupItems.length - 1) { popupIndex = popupItems.length - 1; return; }
                        } else if (GameConfig.keyFire) {
                            GameConfig.consumeKey();
                            if (popupIndex == 0) {   // Use
                                showingPopup = false;
                                inDetail = true;
                                return;
                            }
                            if (popupIndex == 1) {   // Sell
                                // Consumables sell at half price and are removed by drugId rather
                                // than by position.
                                game.party.gold +=
                                    game.party.bag.consumables[cursor + scrollOffset].price >> 1;
                                game.party.bag.removeItem(
                                    game.party.bag.consumables[cursor + scrollOffset].drugId, 1);
                                showingPopup = false;
                                cursor = 0;
                                scrollOffset = 0;
                                return;
                            }
                            if (popupIndex == 2) {   // Cancel
                                showingPopup = false;
                                inDetail = false;
                                return;
                            }
                        }
                        return;
                    }
                    if (inDetail) {
                        if (GameConfig.keyFire) {
                            GameConfig.consumeKey();
                            // Use item on hero
                            if (game.party.bag.consumables[cursor + scrollOffset].scope == 0) {
                                // With scope 0 only the current hero is the target. Effects 0 and
                                // 1 need that hero's HP above 0, effects 2 and 3 do not, and any
                                // other effect only shows a message. useItem receives heroIndex,
                                // the list position, and one unit is removed per use.
                                if (game.party.bag.consumables[cursor + scrollOffset].effect == 0) {
                                    if (game.party.getHp(game.party.members[heroIndex]) > 0) {
                                        game.party.useItem(game.party.bag.consumables[cursor + scrollOffset], heroIndex);
                                        game.party.bag.removeItem(game.party.bag.consumables[cursor + scrollOffset].drugId, 1);
                                        inDetail = false;
                                        cursor = 0;
                                        scrollOffset = 0;
                                        return;
                                    }
                                    message = "不能使用";
                                    hasMessage = true;
                                    return;
                                }
                                if (game.party.bag.consumables[cursor + scrollOffset].effect == 1) {
                                    if (game.party.getHp(game.party.members[heroIndex]) > 0) {
                                        game.party.useItem(game.party.bag.consumables[cursor + scrollOffset], heroIndex);
                                        game.party.bag.removeItem(game.party.bag.consumables[cursor + scrollOffset].drugId, 1);
                                        inDetail = false;
                                        cursor = 0;
                                        scrollOffset = 0;
                                        return;
                                    }
                                    message = "不能使用";
                                    hasMessage = true;
                                    return;
                                }
                                if (game.party.bag.consumables[cursor + scrollOffset].effect == 2) {
                                    game.party.useItem(game.party.bag.consumables[cursor + scrollOffset], heroIndex);
                                    game.party.bag.removeItem(game.party.bag.consumables[cursor + scrollOffset].drugId, 1);
                                    inDetail = false;
                                    cursor = 0;
                                    scrollOffset = 0;
                                    return;
                                }
                                if (game.party.bag.consumables[cursor + scrollOffset].effect == 3) {
                                    game.party.useItem(game.party.bag.consumables[cursor + scrollOffset], heroIndex);
                                    game.party.bag.removeItem(game.party.bag.consumables[cursor + scrollOffset].drugId, 1);
                                    inDetail = false;
                                    cursor = 0;
                                    scrollOffset = 0;
                                    return;
                                }
                                message = "不能使用";
                                hasMessage = true;
                                return;
                            }
                            // Use item on entire party
                            if (game.party.bag.consumables[cursor + scrollOffset].effect == 0) {
                                // Any other scope applies the item to each living member, passing
                                // each list position to useItem, then removes a single unit
                                // however many members it reached. Effects outside 0 to 3 are
                                // refused with a message.
                                for (int i = 0; i < game.party.members.length; i++) {
                                    if (game.party.getHp(game.party.members[i]) > 0) {
                                        game.party.useItem(game.party.bag.consumables[cursor + scrollOffset], i);
                                    }
                                }
                                game.party.bag.removeItem(game.party.bag.consumables[cursor + scrollOffset].drugId, 1);
                                inDetail = false;
                                cursor = 0;
                                scrollOffset = 0;
                                return;
                            }
                            if (game.party.bag.consumables[cursor + scrollOffset].effect == 1) {
                                for (int i = 0; i < game.party.members.length; i++) {
                                    if (game.party.getHp(game.party.members[i]) > 0) {
                                        game.party.useItem(game.party.bag.consumables[cursor + scrollOffset], i);
                                    }
                                }
                                game.party.bag.removeItem(game.party.bag.consumables[cursor + scrollOffset].drugId, 1);
                                inDetail = false;
                                cursor = 0;
                                scrollOffset = 0;
                                return;
                            }
                            if (game.party.bag.consumables[cursor + scrollOffset].effect == 2) {
                                for (int i = 0; i < game.party.members.length; i++) {
                                    if (game.party.getHp(game.party.members[i]) > 0) {
                                        game.party.useItem(game.party.bag.consumables[cursor + scrollOffset], i);
                                    }
                                }
                                game.party.bag.removeItem(game.party.bag.consumables[cursor + scrollOffset].drugId, 1);
                                inDetail = false;
                                cursor = 0;
                                scrollOffset = 0;
                                return;
                            }
                            if (game.party.bag.consumables[cursor + scrollOffset].effect == 3) {
                                for (int i = 0; i < game.party.members.length; i++) {
                                    if (game.party.getHp(game.party.members[i]) > 0) {
                                        game.party.useItem(game.party.bag.consumables[cursor + scrollOffset], i);
                                    }
                                }
                                game.party.bag.removeItem(game.party.bag.consumables[cursor + scrollOffset].drugId, 1);
                                inDetail = false;
                                cursor = 0;
                                scrollOffset = 0;
                                return;
                            }
                            message = "不能使用";
                            hasMessage = true;
                            return;
                        }
                        if (GameConfig.keyPrev) {
                            GameConfig.consumeKey();
                            heroIndex--;
                            if (heroIndex < 0) heroIndex = game.party.members.length - 1;
                            return;
                        }
                        if (GameConfig.keyNext) {
                            GameConfig.consumeKey();
                            heroIndex++;
                            if (heroIndex > game.party.members.length - 1) heroIndex = 0;
                            return;
                        }
                        if (GameConfig.keyBack) {
                            GameConfig.consumeKey();
                            inDetail = false;
                            return;
                        }
                        return;
                    }
                    if (game.party.bag.consumables != null) {
                        scrollGrid(game.party.bag.consumables.length);
                    }
                    if (GameConfig.keyFire) {
                        GameConfig.consumeKey();
                        showingPopup = true;
                        popupItems = new String[3];
                        popupItems[0] = "使用";
                        popupItems[1] = "出售";
                        popupItems[2] = "取消";
                        popupIndex = 0;
                        return;
                    }
                    if (GameConfig.keyBack) {
                        GameConfig.consumeKey();
                        tabRowFocused = true;
                        return;
                    }
                    return;
                }
                case 2: { // Treasures tab
                    // The treasure tab has no Fire handling, so grid moves and Back are its only
                    // actions.
                    if (showingPopup) {
                        if (GameConfig.keyUp) {
                            GameConfig.consumeKey();
                            popupIndex--;
                            if (popupIndex < 0) { popupIndex = 0; return; }
                        } else if (GameConfig.keyDown) {
                            GameConfig.consumeKey();
                            popupIndex++;
                            if (popupIndex > popupItems.length - 1) { popupIndex = popupItems.length - 1; return; }
                        }
                    }
                    if (game.party.bag.treasures != null) {
                        scrollGrid(game.party.bag.treasures.length);
                    }
                    if (GameConfig.keyBack) {
                        GameConfig.consumeKey();
                        tabRowFocused = true;
                    }
                    return;
                }
                case 3: { // Forge tab
                    if (showingPopup) {
                        if (GameConfig.keyUp) {
                            GameConfig.consumeKey();
                            popupIndex--;
                            if (popupIndex < 0) { popupIndex = 0; return; }
                        } else if (GameConfig.keyDown) {
                            GameConfig.consumeKey();
                            popupIndex++;
                            if (popupIndex > popupItems.length - 1) { popupIndex = popupItems.length - 1; return; }
                        } else if (GameConfig.keyFire) {
                            GameConfig.consumeKey();
                            // Forge: store each material's index in bag.allItems, as indexOf
                            // reports it, for the detail view and the checks on confirm, then open
                            // the detail view. dirty is raised, as scrollGrid does after each
                            // move.
                            if (popupIndex == 0) {   // Forge
                                showingPopup = false;
                                materialSlots[0] = game.party.bag.indexOf(
                                    game.party.bag.recipes[cursor + scrollOffset].materialA);
                                materialSlots[1] = game.party.bag.indexOf(
                                    game.party.bag.recipes[cursor + scrollOffset].materialB);
                                inDetail = true;
                                game.dirty = true;
                                return;
                            }
                            if (popupIndex == 1) {   // Sell
                                // Recipes sell at half price and are removed by itemId.
                                game.party.gold +=
                                    game.party.bag.recipes[cursor + scrollOffset].price >> 1;
                                game.party.bag.removeItem(
                                    game.party.bag.recipes[cursor + scrollOffset].itemId, 1);
                                showingPopup = false;
                                cursor = 0;
                                scrollOffset = 0;
                                return;
                            }
                            if (popupIndex == 2) {   // Cancel
                                showingPopup = false;
                                inDetail = false;
                                return;
                            }
                        }
                        return;
                    }
                    if (inDetail) {
                        // Forge confirmation
                        if (GameConfig.keyFire) {
                            GameConfig.consumeKey();
                            // A negative slot means indexOf did not find the material. Each
                            // material must have at least one unit, and the forge also needs at
                            // least 1 courage.
                            if (materialSlots[0] < 0 || materialSlots[1] < 0) {
                                message = "材料不够";
                                hasMessage = true;
                                return;
                            }
                            if (game.party.bag.allItems[materialSlots[0]].count < 1 ||
                                game.party.bag.allItems[materialSlots[1]].count < 1) {
                                message = "材料不够";
                                hasMessage = true;
                                return;
                            }
                            if (game.party.courage < 1) {
                                message = "胆魄值不够";
                                hasMessage = true;
                                return;
                            }
                            // Do forge
                            game.party.bag.addItem(
                                game.party.bag.recipes[cursor + scrollOffset].resultId, ResourceReader.random(1, 5), 1);
                            // After the result item is added with ResourceReader.random(1, 5) as
                            // its second argument, one unit of each material is removed, one
                            // courage point is taken and one unit of the recipe itself is removed.
                            game.party.bag.removeItem(
                                game.party.bag.recipes[cursor + scrollOffset].materialA, 1);
                            game.party.bag.removeItem(
                                game.party.bag.recipes[cursor + scrollOffset].materialB, 1);
                            game.party.courage--;
                            game.party.bag.removeItem(
                                game.party.bag.recipes[cursor + scrollOffset].itemId, 1);
                            // The grid restarts at the top because the recipe list may have
                            // shrunk.
                            inDetail = false;
                            cursor = 0;
                            scrollOffset = 0;
                            // The success message opens the box, which swallows keys until Fire or
                            // Select.
                            message = "合成成功";
                            hasMessage = true;
                            return;
                        }
                        if (GameConfig.keyBack) {
                            GameConfig.consumeKey();
                            inDetail = false;
                            return;
                        }
                        return;
                    }
                    if (game.party.bag.recipes != null) {
                        scrollGrid(game.party.bag.recipes.length);
                    }
                    if (GameConfig.keyFire) {
                        GameConfig.consumeKey();
                        showingPopup = true;
                        popupItems = new String[3];
                        popupItems[0] = "合成";
                        popupItems[1] = "出售";
                        popupItems[2] = "取消";
                        popupIndex = 0;
                        return;
                    }
                    if (GameConfig.keyBack) {
                        GameConfig.consumeKey();
                        tabRowFocused = true;
                        return;
                    }
                    return;
                }
                case 4: { // Materials tab
                    if (showingPopup) {
                        if (GameConfig.keyUp) {
                            GameConfig.consumeKey();
                            popupIndex--;
                            if (popupIndex < 0) { popupIndex = 0; return; }
                        } else if (GameConfig.keyDown) {
                            GameConfig.consumeKey();
                            popupIndex++;
                            if (popupIndex > popupItems.length - 1) { popupIndex = popupItems.length - 1; return; }
                        } else if (GameConfig.keyFire) {
                            GameConfig.consumeKey();
                            // Materials popup: row 0 sells at half price by itemId, and any other
                            // row closes the popup.
                            if (popupIndex == 0) {   // Sell
                                game.party.gold +=
                                    game.party.bag.materials[cursor + scrollOffset].price >> 1;
                                game.party.bag.removeItem(
                                    game.party.bag.materials[cursor + scrollOffset].itemId, 1);
                                showingPopup = false;
                                cursor = 0;
                                scrollOffset = 0;
                                return;
                            }
                            // Cancel
                            showingPopup = false;
                            return;
                        }
                        return;
                    }
                    if (game.party.bag.materials != null) {
                        scrollGrid(game.party.bag.materials.length);
                    }
                    if (GameConfig.keyFire) {
                        GameConfig.consumeKey();
                        showingPopup = true;
                        // The materials popup has only two rows, so popupIndex stays at 0 or 1.
                        popupItems = new String[2];
                        popupItems[0] = "出售";
                        popupItems[1] = "取消";
                        popupIndex = 0;
                        return;
                    }
                    if (GameConfig.keyBack) {
                        GameConfig.consumeKey();
                        tabRowFocused = true;
                    }
                    return;
                }
            }
        }
    }

    // ============================================================
    //  GRID SCROLL
    //  Multi-column grid cursor navigation
    // ============================================================
    private void scrollGrid(int count) {
        // Moves the selection over a two-column grid with up to 12 visible cells, where count is
        // the length of the tab's list. Cells are numbered left to right and top to bottom, so Up
        // and Down step by 2 and Left and Right by 1.
        if (GameConfig.keyUp) {
            GameConfig.consumeKey();
            // Up on the top row scrolls back one grid row while scrollOffset exceeds 1; otherwise
            // the selection snaps to the first cell.
            if (cursor <= 1) {
                if (scrollOffset <= 1) {
                    cursor = 0;
                    scrollOffset = 0;
                } else {
                    scrollOffset -= 2;
                }
            } else {
                cursor -= 2;
            }
            // game.dirty is raised after each grid move.
            game.dirty = true;
        } else if (GameConfig.keyDown) {
            GameConfig.consumeKey();
            int visCount = 0;
            // The number of visible cells is count, capped at 12.
            if (count > 12) {
                visCount = 12;
            } else {
                visCount = count;
            }
            // On the bottom row Down scrolls a whole row while an entry exists below. Example with
            // 14 entries: cursor 10 at scrollOffset 0 has 10 < 12, so the window scrolls by 2. The
            // next Down finds 10 + 2 == 12 with an even cursor, so it moves right to entry 13.
            if (cursor >= visCount - 2) {
                if (cursor + scrollOffset < count - 2) {
                    scrollOffset += 2;
                } else if (cursor + scrollOffset == count - 2) {
                    // With an odd cursor in that same case, the cursor steps back one and the
                    // window scrolls by 2, landing on the left cell of the next row, which is the
                    // last entry. With 5 entries, cursor 3 becomes cursor 2 at scrollOffset 2,
                    // entry 4.
                    if (cursor % 2 == 0) {
                        cursor++;
                    } else {
                        cursor--;
                        scrollOffset += 2;
                    }
                }
            } else if (cursor + scrollOffset < count - 2) {
                // Above the bottom row Down moves one row when the entry below exists. When cursor
                // + scrollOffset is count - 2, the next branch moves one cell right instead: with
                // 14 entries and scrollOffset 4, cursor 8 (entry 12) goes to entry 13.
                cursor += 2;
            } else if (cursor + scrollOffset == count - 2) {
                cursor++;
            }
            game.dirty = true;
        } else if (GameConfig.keyLeft) {
            GameConfig.consumeKey();
            // Left from the first visible cell scrolls back a single cell, which shifts the window
            // by one entry instead of a whole row. At scrollOffset 0 it stays on the first cell.
            if (cursor <= 0) {
                if (scrollOffset <= 0) {
                    cursor = 0;
                    scrollOffset = 0;
                } else {
                    scrollOffset--;
                }
            } else {
                cursor--;
            }
            game.dirty = true;
        } else if (GameConfig.keyRight) {
            GameConfig.consumeKey();
            int visCount = 0;
            if (count > 12) {
                visCount = 12;
            } else {
                visCount = count;
            }
            // Right from the last visible cell moves to the left cell of the next row by scrolling
            // 2 and stepping the cursor back one. With 14 entries, cursor 11 at scrollOffset 0
            // becomes cursor 10 at scrollOffset 2, entry 12.
            if (cursor >= visCount - 1) {
                if (cursor + scrollOffset < count - 1) {
                    cursor--;
                    scrollOffset += 2;
                }
            } else if (cursor + scrollOffset < count - 1) {
                cursor++;
            }
            game.dirty = true;
        }
    }

    // ============================================================
    //  PAINT QUEST LIST
    // ============================================================
    private void paintQuestList(Graphics g) {
        // Quest screen: tab 0 shows the chapter text loaded in reset, and tab 1 lists quests by
        // name with the selected quest's description and progress.
        GameConfig.drawPanel(g, game.backgrounds[0], 0, 0, 240, 239);
        GameConfig.drawPanel(g, game.panels[1], 0, 31, 240, 16);
        // Tab icons
        if (subIndex == 0) {
            g.drawImage(game.questTabOn[0], 20, 9, 0);
            g.drawImage(game.questTabOff[1], 158, 9, 0);
        } else {
            g.drawImage(game.questTabOff[0], 20, 9, 0);
            g.drawImage(game.questTabOn[1], 158, 9, 0);
        }
        GameConfig.drawPanel(g, game.backgrounds[1], 0, 239, 240, 32);
        GameConfig.drawPanel(g, game.backgrounds[2], 0, 239, 240, 16);

        if (subIndex == 0) {
            // History text
            g.setColor(0);
            // Lines are drawn 30 pixels apart from y 40, without scrolling.
            for (int i = 0; i < textLines.length; i++) {
                g.drawString(textLines[i], 20, 40 + i * 30, 0);
            }
        } else if (subIndex == 1 && game.questList != null) {
            // Quest list
            for (int i = 0; i < game.questList.length; i++) {
                // Each questList row holds at [0] an index into game.quests. The colour shows the
                // selection first and then the completion state.
                if (cursor == i) {
                    g.setColor(16711680);  // red for selected
                } else if (!game.quests[game.questList[i + scrollOffset][0]].completed) {
                    g.setColor(0);         // black for incomplete
                } else {
                    g.setColor(65280);     // green for completed
                }
                g.drawString(game.quests[game.questList[i + scrollOffset][0]].name,
                    20, 40 + i * 25, 0);
            }
            // The description box joins the quest's description, a separator and questProgress for
            // the selected quest.
            game.drawDescription(g, 0,
                game.quests[game.questList[cursor + scrollOffset][0]].description +
                "。" + game.questProgress(game.questList[cursor + scrollOffset][0]),
                19, 247, 205, 30);
        }
        // Footer
        GameConfig.drawPanel(g, game.backgrounds[3], 0, 271, 240, 49);
        GameConfig.drawPanel(g, game.frame[1], 0, 271, 240, 16);
        g.drawImage(game.footerIcon, 0, 271, 0);
        ResourceReader.drawIcon(g, game.footerIcon, (byte) 2, 224, 271);
        g.drawImage(game.footerLabel, 86, 287, 0);
        ResourceReader.drawDigits(g, "" + game.party.gold, game.numberFont, 113, 292);
        g.drawImage(game.confirmIcon, 181, 284, 0);
        GameConfig.drawBorder(g, game.frame, 0, 0, 240, 320);
    }

    // ============================================================
    //  PAINT PARTY
    // ============================================================
    private void paintParty(Graphics g) {
        // Party screen: two member cards 100 pixels apart, each with sprite, portrait, HP, MP and
        // an icon for lineup membership. The selected card gets activeHighlight and markIcon.
        GameConfig.drawPanel(g, game.backgrounds[0], 0, 0, 240, 272);
        int count = 0;
        // Two cards when there are at least two members, otherwise one.
        if (game.party.members.length >= 2) {
            count = 2;
        } else {
            count = game.party.members.length;
        }
        // Scroll arrows appear only when two cards are shown.
        if (count > 1) {
            ResourceReader.drawIcon(g, game.arrowIcon, (byte) 1, 107, 25);
            g.drawImage(game.arrowIcon, 107, 250, 0);
        }
        for (int i = 0; i < count; i++) {
            // Hero sprite
            if (game.party.members[i + scrollOffset] % 2 == 0) {
                game.heroSprites[game.party.members[i + scrollOffset]].draw(g, 17, 134 + i * 100);
            } else {
                game.heroSprites[game.party.members[i + scrollOffset]].draw(g, 101, 134 + i * 100);
            }
            if (cursor == i) {
                GameConfig.drawBorder(g, game.activeHighlight, 17, 43 + i * 100, 203, 92);
                g.drawImage(game.markIcon, 135, 95 + i * 100, 0);
            } else {
                GameConfig.drawBorder(g, game.panels, 17, 43 + i * 100, 203, 92);
            }
            g.drawImage(game.portraits[game.party.members[i + scrollOffset]], 17, 107 + i * 100, 0);
            g.drawImage(game.statLabels[0], 114, 60 + i * 100, 0);  // HP label
            g.drawImage(game.statLabels[1], 114, 78 + i * 100, 0);  // MP label
            ResourceReader.drawDigits(g,
                game.party.getHp(game.party.members[i + scrollOffset]) + "/" +
                game.party.getMaxHp(game.party.members[i + scrollOffset]),
                game.statFont, 156, 63 + i * 100);
            ResourceReader.drawDigits(g,
                game.party.getMp(game.party.members[i + scrollOffset]) + "/" +
                game.party.getMaxMp(game.party.members[i + scrollOffset]),
                game.deltaFont, 156, 81 + i * 100);
            // lineupSlotOf matches by member id, so the icon reflects the battle lineup and not
            // the list position.
            if (lineupSlotOf(game.party.members[i + scrollOffset]) != -1) {
                g.drawImage(game.lineupIcons[0], 138, 95 + i * 100, 0);  // in lineup
            } else {
                g.drawImage(game.lineupIcons[1], 138, 95 + i * 100, 0);  // not in lineup
            }
        }
        // Footer
        GameConfig.drawPanel(g, game.backgrounds[3], 0, 271, 240, 49);
        GameConfig.drawPanel(g, game.frame[1], 0, 271, 240, 16);
        g.drawImage(game.footerIcon, 0, 271, 0);
        ResourceReader.drawIcon(g, game.footerIcon, (byte) 2, 224, 271);
        g.drawImage(game.footerLabel, 86, 287, 0);
        ResourceReader.drawDigits(g, "" + game.party.gold, game.numberFont, 113, 292);
        g.drawImage(game.cancelIcon, 18, 284, 0);
        g.drawImage(game.confirmIcon, 181, 284, 0);
        GameConfig.drawBorder(g, game.frame, 0, 0, 240, 320);
    }

    // ============================================================
    //  TOGGLE LINEUP
    //  Toggles a member in the battle lineup; returns 0 on success,
    //  1 lineup full, 2 lead hero, 3 last living member
    // ============================================================
    private int toggleLineup(int member) {
        // member is a position in party.members, while the lineup holds member ids with negative
        // values marking free slots. Adding needs fewer than three filled slots and takes the
        // first free one. Lineup slot 0 cannot be removed, and removing any other slot needs
        // another living lineup member.
        int result = -1;
        int lineupSlot = -1;
        // lineupSlotOf returns the lineup position, so position 0 is a real slot. Only -1
        // means absent.
        if (lineupSlotOf(game.party.members[member]) != -1) {
            // Already in lineup
            lineupSlot = lineupSlotOf(game.party.members[member]);
        }
        int lineupCount = 0;
        int aliveCount = 0;
        // Counts the filled slots and how many of them have HP above 0.
        for (int i = 0; i < game.party.lineup.length; i++) {
            if (game.party.lineup[i] >= 0) {
                lineupCount++;
                if (game.party.getHp(game.party.lineup[i]) > 0) {
                    aliveCount++;
                }
            }
        }
        // Example: lineup [0, 2, -1] has a count of 2, so adding member id 3 fills slot 2 and
        // returns 0; another add then finds a count of 3 and returns 1.
        if (lineupSlot == -1) {
            // Try to add
            if (lineupCount < 3) {
                for (int i = 0; i < game.party.lineup.length; i++) {
                    if (game.party.lineup[i] < 0) {
                        game.party.lineup[i] = game.party.members[member];
                        return 0;
                    }
                }
            } else {
                result = 1;   // Party full
            }
        } else if (lineupSlot == 0) {
            result = 2;       // Can't remove hero
        } else if (aliveCount - (game.party.getHp(game.party.members[member]) > 0 ? 1 : 0) > 0) {
            // Can remove while another lineup member is alive
            game.party.lineup[lineupSlot] = -1;
            result = 0;
        } else {
            // Removal subtracts the member's own life from aliveCount. In lineup [0, 2, -1] with
            // id 0 at 0 HP and id 2 alive, aliveCount 1 minus 1 is 0, so removing id 2 returns 3.
            result = 3;       // Must have one alive
        }
        return result;
    }

    // ============================================================
    //  PAINT ENCYCLOPEDIA
    // ============================================================
    private void paintEncyclopedia(Graphics g) {
        // Encyclopedia: tab 0 shows the selected story entry with its sprite and text lines, and
        // tab 1 lists the eight unlock flags, six at a time.
        GameConfig.drawPanel(g, game.backgrounds[0], 0, 0, 240, 239);
        GameConfig.drawPanel(g, game.panels[1], 0, 31, 240, 16);
        // Tab icons
        if (subIndex == 0) {
            g.drawImage(game.bookTabOn[0], 20, 9, 0);
            g.drawImage(game.bookTabOff[1], 158, 9, 0);
        } else {
            g.drawImage(game.bookTabOff[0], 20, 9, 0);
            g.drawImage(game.bookTabOn[1], 158, 9, 0);
        }
        GameConfig.drawPanel(g, game.backgrounds[1], 0, 239, 240, 32);
        GameConfig.drawPanel(g, game.backgrounds[2], 0, 239, 240, 16);

        if (subIndex == 0) {
            // Story lines
            detailSprite.draw(g, 80, 200);
            g.setColor(0);
            g.drawString(descLines[0], 50, 60, 0);
            g.drawString(descLines[1], 120, 100, 0);
            g.drawString(descLines[2], 120, 130, 0);
            g.drawString(descLines[3], 120, 160, 0);
            GameConfig.drawScrollBar(g, cursor, 30, 226, 70, 8, 134);
            game.drawDescription(g, 0, descLines[4], 19, 247, 205, 30);
            // Ticked after drawing, so the story sprite animates at the paint rate.
            detailSprite.tick();
        } else if (subIndex == 1) {
            // Unlock entries
            g.setColor(0);
            for (int i = 0; i < 6; i++) {
                boolean selected = false;
                if (cursor == i) selected = true;
                String displayText;
                // A locked flag shows ??? in the list, but the description box always shows text
                // [1] for the selected flag.
                if (unlocked[i + scrollOffset]) {
                    // Unlocked
                    displayText = MenuText.achievementTexts(i + scrollOffset)[0];
                } else {
                    // Locked
                    displayText = "???";
                }
                game.drawEntry(g, null, displayText, 46, 42 + i * 25, 100, selected);
            }
            GameConfig.drawScrollBar(g, cursor + scrollOffset, 8, 226, 47, 8, 134);
            game.drawDescription(g, 0, MenuText.achievementTexts(cursor + scrollOffset)[1], 19, 247, 205, 30);
            game.drawCursor(g, game.cursorImage, 42, 42 + 25 * cursor, 130);
        }
        // Footer
        GameConfig.drawPanel(g, game.backgrounds[3], 0, 271, 240, 49);
        GameConfig.drawPanel(g, game.frame[1], 0, 271, 240, 16);
        g.drawImage(game.footerIcon, 0, 271, 0);
        ResourceReader.drawIcon(g, game.footerIcon, (byte) 2, 224, 271);
        g.drawImage(game.footerLabel, 86, 287, 0);
        ResourceReader.drawDigits(g, "" + game.party.gold, game.numberFont, 113, 292);
        g.drawImage(game.confirmIcon, 181, 284, 0);
        GameConfig.drawBorder(g, game.frame, 0, 0, 240, 320);
    }

    // ============================================================
    //  LINEUP SLOT OF
    //  Lineup position of a member, or -1
    // ============================================================
    private int lineupSlotOf(int member) {
        // Linear search by member id; the first slot that holds it is returned.
        for (int i = 0; i < game.party.lineup.length; i++) {
            if (game.party.lineup[i] == member) {
                return i;
            }
        }
        return -1;
    }
}
