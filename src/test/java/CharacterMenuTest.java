/*
 * Opens each page of the character menu by key presses on a canvas that has just run newGame(),
 * and checks the party's state directly and the menu's private fields by reflection. open()
 * reaches the menu with the left soft key and picks a main-list row, so the chosen page is active.
 * Tests change party HP, level, potential or courage between presses to reach each refusal branch.
 * expectMessage() checks each message box and closes it with Fire before the next keys.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// The character menu as the field opens it with the left soft key, on a new game's party.
public class CharacterMenuTest {

    static final int UP = Canvas.KEY_NUM2;
    static final int DOWN = Canvas.KEY_NUM8;
    static final int LEFT = Canvas.KEY_NUM4;
    static final int RIGHT = Canvas.KEY_NUM6;
    static final int FIRE = Canvas.KEY_NUM5;
    /**
     * Raw soft-key codes, the same values GameCanvasTest uses for its left and right soft keys.
     */
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    GameCanvas canvas;
    /**
     * Holds canvas.party as it was after newGame(); tests change this object directly between
     * presses.
     */
    BattleState party;

    // A new game on the field, the menu opened and row `row` of its main list chosen.
    void open(int row) throws Exception {
        canvas = TestSupport.canvas();
        canvas.newGame();
        party = canvas.party;
        press(SOFT_LEFT);
        assertEquals(GameCanvas.CHARACTER_MENU, canvas.state);
        // Counts downward presses from the top row, so row equals the index in the main list.
        press(DOWN, row);
        press(FIRE);
        // inMenu false shows that a page opened rather than the main list staying active.
        assertFalse((Boolean) get("inMenu"));
    }

    void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            TestSupport.press(canvas, key);
        }
    }

    void press(int key) {
        press(key, 1);
    }

    Object get(String name) throws Exception {
        // Reads a private field by its exact name; renaming that field makes this throw
        // NoSuchFieldException.
        Field f = CharacterMenu.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas.characterMenu);
    }

    // Checks the message box shows text, then closes it with Fire.
    void expectMessage(String text) throws Exception {
        assertTrue((Boolean) get("hasMessage"));
        assertEquals(text, get("message"));
        press(FIRE);
        assertFalse((Boolean) get("hasMessage"));
    }

    @Test
    public void statusPageChangesHeroAndBackReturnsToTheField() throws Exception {
        open(0);
        // Key 3 goes to the next hero, 0 to 1; key 1 twice goes back 1 to 0 and then wraps to the
        // last, index 3.
        press(Canvas.KEY_NUM3);
        assertEquals(1, get("heroIndex"));
        press(Canvas.KEY_NUM1, 2);
        assertEquals(3, get("heroIndex"));
        // The first right soft key returns to the main list; the second leaves the menu for the
        // field.
        press(SOFT_RIGHT);
        assertTrue((Boolean) get("inMenu"));
        press(SOFT_RIGHT);
        assertEquals(GameCanvas.FIELD, canvas.state);
    }

    @Test
    public void equipmentScreenEquipsAndUnequipsWithPreviewAndRefusals() throws Exception {
        open(1);
        // Fire on the first slot takes the weapon off (itemId -1); a second Fire finds nothing to
        // remove.
        press(FIRE);
        expectMessage("卸下装备成功");
        assertEquals(-1, party.equipment[0][0].itemId);
        press(FIRE);
        expectMessage("无装备可以卸下");
        press(DOWN);
        press(RIGHT);
        ItemInfo item = party.equipCandidates[0];
        int defense = party.getDefense(0);
        // Preview for slot 1 must equal current defense plus the candidate's defense, and
        // equipping must then match it.
        int preview = party.previewDefense(0, 1, item.itemId, item.elementType);
        assertEquals(defense + item.defense, preview);
        press(FIRE);
        expectMessage("装备成功");
        assertEquals(item.itemId, party.equipment[0][1].itemId);
        assertEquals(preview, party.getDefense(0));
        // An equipped piece leaves the bag, so its lookup gives -1.
        assertEquals(-1, party.bag.equipIndex(item.itemId, item.elementType));
        press(FIRE);
        expectMessage("卸下装备成功");
        assertEquals(defense, party.getDefense(0));
        press(UP);
        press(RIGHT);
        // The weapons in the bag: a spear (the hero uses a sword), a level-8 sword, his own sword.
        press(FIRE);
        expectMessage("当前主角不能装备");
        press(DOWN);
        press(FIRE);
        expectMessage("主角等级未达到");
        // At level 8 the level-8 sword, item 7, goes on with the same Fire.
        party.setLevel(0, 8);
        press(FIRE);
        expectMessage("装备成功");
        assertEquals(7, party.equipment[0][0].itemId);
    }

    @Test
    public void skillScreenLearnsAndRaisesWithPotentialPoints() throws Exception {
        open(2);
        press(DOWN, 3);
        // Left soft on row 3 sets that slot to its table skill at level 0 without spending the one
        // potential point.
        press(SOFT_LEFT);
        assertEquals(0, party.skillLevels[0][3]);
        assertEquals(SkillTable.ids[0][3], party.skills[0][3].id);
        assertEquals(1, party.potential(0));
        press(DOWN);
        press(FIRE);
        expectMessage("未达到可学习等级");
        press(UP, 4);
        // Row 0: Fire raises the skill to level 1 and spends the only point, so the next Fire is
        // refused.
        press(FIRE);
        assertEquals(1, party.skills[0][0].level);
        assertEquals(0, party.potential(0));
        press(FIRE);
        expectMessage("潜能点不够");
        party.skillLevels[0][0] = SkillTable.MAX_LEVEL;
        // recalcSkills() is needed so skills[0][0] reflects the level set on skillLevels.
        party.recalcSkills(0);
        party.setPotential(0, 1);
        press(FIRE);
        expectMessage("已达到最大等级");
        // A slot not learned stays out of battle, and the menu describes the skill it would learn.
        assertEquals(-1, party.skills[0][5].id);
        assertEquals("提升全队的命中率。", ItemInfo.describe(party.skills[0][5]));
    }

    @Test
    public void formationScreenChoosesOnlyLearnedFormations() throws Exception {
        open(3);
        // A nonzero gauge shows that choosing a formation resets it to 0.
        party.specialGauge = 4;
        press(DOWN);
        press(FIRE);
        expectMessage("还未得到此阵法");
        assertEquals(0, party.specialIndex);
        // Level 10 unlocks formation 1, which the left soft key then picks.
        party.setLevel(0, 10);
        press(SOFT_LEFT);
        assertEquals(1, party.specialIndex);
        assertEquals(0, party.specialGauge);
    }

    @Test
    public void inventoryEquipsUsesAPotionAndSells() throws Exception {
        open(4);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        assertTrue((Boolean) get("inDetail"));
        // Three Fires open the detail; the fourth equips item 3 into slot 1.
        press(FIRE);
        assertEquals(3, party.equipment[0][1].itemId);

        press(SOFT_RIGHT);
        press(DOWN);
        // A fallen hero cannot take the potion; at 10 HP he can.
        party.setHp(0, 0);
        press(FIRE, 4);
        expectMessage("不能使用");
        party.setHp(0, 10);
        press(FIRE);
        // The potion heals 30% of max HP plus 20, as in DataTablesTest's record; for 200 max HP,
        // 10 + 60 + 20 = 90.
        assertEquals(10 + party.getMaxHp(0) * 30 / 100 + 20, party.getHp(0));
        assertEquals(4, party.bag.allItems[party.bag.indexOf(0)].count);

        int gold = party.gold;
        press(FIRE);
        press(DOWN);
        press(FIRE);
        // Sells one for 25, half its price of 50, leaving 3.
        assertEquals(gold + 25, party.gold);
        assertEquals(3, party.bag.allItems[party.bag.indexOf(0)].count);

        // A forge material sells for half its price, one at a time.
        press(SOFT_RIGHT);
        press(DOWN, 3);
        press(FIRE);
        press(FIRE);
        assertArrayEquals(new String[] {"出售", "取消"}, (String[]) get("popupItems"));
        gold = party.gold;
        BagItem ore = party.bag.materials[0];
        press(FIRE);
        assertEquals(1, ore.count);
        // price >> 1 halves with the remainder dropped, so an odd price of 15 gives 7.
        assertEquals(gold + (ore.price >> 1), party.gold);
    }

    @Test
    public void forgeNeedsTheMaterialsAndCourage() throws Exception {
        open(4);
        press(DOWN, 3);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        expectMessage("合成成功");
        // Forging spends all courage and one each of material 16 and the recipe, leaving a total
        // of two item-7 swords across the equipment stacks.
        assertEquals(0, party.courage);
        assertEquals(1, party.bag.allItems[party.bag.indexOf(16)].count);
        assertEquals(1, party.bag.allItems[party.bag.indexOf(BagItem.RECIPE)].count);
        int made = 0;
        for (int i = 0; i < party.bag.equipItems.length; i++) {
            made += party.bag.equipItems[i].itemId == 7 ? party.bag.equipItems[i].count : 0;
        }
        assertEquals(2, made);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        expectMessage("胆魄值不够");
        // With one courage the next recipe fails on materials instead.
        party.courage = 1;
        press(SOFT_RIGHT);
        press(RIGHT);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        expectMessage("材料不够");
    }

    @Test
    public void historyAndQuestsShowTheChapterAndTheNewGameQuests() throws Exception {
        open(5);
        String[] history = (String[]) get("textLines");
        assertTrue(history.length > 1);
        // Only the first six characters are checked, since the text is wrapped into lines.
        assertEquals("张角兵败之际", history[0].substring(0, 6));
        press(RIGHT);
        press(DOWN);
        assertEquals(1, get("cursor"));
        // One quest row per GameText entry; quest 0 needs a goal of 10.
        assertEquals(GameText.questEntries.length, canvas.questList.length);
        assertEquals(GameText.questEntries[1][0], canvas.quests[canvas.questList[1][0]].name);
        assertEquals(10, canvas.quests[0].goal);
    }

    @Test
    public void lineupAddsAndRemovesWithItsRules() throws Exception {
        open(6);
        press(DOWN, 3);
        // The lineup has three slots, and -1 marks an empty one.
        press(FIRE);
        expectMessage("超过最大人数");
        press(UP, 3);
        press(FIRE);
        expectMessage("主角不能离开队伍");
        press(DOWN, 2);
        press(FIRE);
        assertArrayEquals(new int[] {0, 1, -1}, party.lineup);
        press(DOWN);
        press(FIRE);
        assertArrayEquals(new int[] {0, 1, 3}, party.lineup);
        // A fallen member may leave while another stays alive; the last living one may not.
        party.setHp(1, 0);
        press(UP, 2);
        press(FIRE);
        assertArrayEquals(new int[] {0, -1, 3}, party.lineup);
        // With hero 0 fallen too, removing 3 would leave no living member, so it is refused and
        // the lineup is unchanged.
        party.setHp(0, 0);
        press(DOWN, 2);
        press(FIRE);
        expectMessage("要战斗必有一人活");
        assertArrayEquals(new int[] {0, -1, 3}, party.lineup);
    }

    @Test
    public void encyclopediaAndAchievements() throws Exception {
        canvas = TestSupport.canvas();
        canvas.newGame();
        // Level 20 unlocks achievement 5 but not 6.
        canvas.party.setLevel(0, 20);
        press(SOFT_LEFT);
        press(UP);
        press(FIRE);
        press(DOWN);
        assertArrayEquals(MenuText.lines(1), (String[]) get("descLines"));
        press(SOFT_RIGHT);
        press(UP);
        press(FIRE);
        assertArrayEquals(MenuText.lines(0), (String[]) get("descLines"));
        press(RIGHT);
        boolean[] unlocked = (boolean[]) get("unlocked");
        assertFalse(unlocked[0]);
        assertTrue(unlocked[5]);
        assertFalse(unlocked[6]);
        assertEquals("小有所成", MenuText.achievementTexts(5)[0]);
        press(DOWN, 7);
        // Seven presses of 8 leave the view scrolled by 2 rows.
        assertEquals(2, get("scrollOffset"));
    }
}
