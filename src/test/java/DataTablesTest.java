/*
 * Loads records from the shipped data tables with the DrugData, EnemyStats and ItemInfo
 * constructors and checks each field. The enemy test changes the static GameConfig.difficulty; the
 * instance field takes its value before each test and the @After puts it back. The last test
 * checks the table's end: the last id loads, and the next gives a null name and zero stats rather
 * than throwing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The shipped tables /drug_data, /enemy_data, /zb_data and their name tables, read through the
 * real loaders.
 */
public class DataTablesTest {
    /**
     * Read when JUnit builds the test instance, before the test body changes the value.
     */
    private final int difficulty = GameConfig.difficulty;

    @After
    public void restoreDifficulty() {
        GameConfig.difficulty = difficulty;
    }

    @Test
    public void drugLoadsItsRecordAndName() {
        // Second argument is the stack count, kept in count.
        DrugData d = new DrugData(0, 3);
        assertEquals("金疮药", d.displayName);
        assertEquals(0, d.effect);
        assertEquals(50, d.price);
        assertEquals(30, d.amount);
        assertEquals(20, d.flatHp);
        assertEquals(0, d.mpPercent);
        assertEquals(0, d.flatMp);
        assertEquals(0, d.scope);
        assertEquals(3, d.count);
    }

    @Test
    public void enemyGrowsWithLevelAndDifficulty() {
        GameConfig.difficulty = 0;
        EnemyStats e = new EnemyStats(1, 5);
        assertEquals("强盗", e.displayName);
        assertEquals(140, e.maxHp);
        assertEquals(140, e.hp);
        assertEquals(30, e.attack);
        assertEquals(6, e.defense);
        assertEquals(4, e.critRate);
        assertEquals(3, e.evasion);
        assertEquals(7, e.gold);
        assertEquals(15, e.resistances[0]);
        assertEquals(-1, e.skillIds[0]);

        GameConfig.difficulty = 2;
        // From level 5 at difficulty 0 to level 10 at difficulty 2: max HP 140 to 400, gold 7 to
        // 12.
        e = new EnemyStats(1, 10);
        assertEquals(400, e.maxHp);
        assertEquals(45, e.attack);
        assertEquals(21, e.defense);
        assertEquals(12, e.gold);
        assertEquals(20, e.resistances[2]);
    }

    @Test
    public void equipmentDescriptionNamesElementAndStats() {
        ItemInfo item = new ItemInfo(8, 4, 1);
        assertEquals(8, item.requiredLevel);
        assertEquals(44, item.attack);
        assertEquals(3, item.accuracy);
        assertEquals(0, item.defense);
        assertEquals("青铜枪(火)", item.fullName);
        // Stats of 0, such as defense here, are left out of the description.
        assertEquals("青铜枪(火)装备需要等级8,攻44,准3。", item.description);
        assertEquals("神器赤炎扇(金)装备需要等级40,攻168,气90。", new ItemInfo(37, 1, 1).description);
    }

    @Test
    public void lastIdHasARecordAndTheNextLeavesItAtZero() {
        // Ids 36, 24 and 62 are the last with records.
        assertTrue(new DrugData(36, 1).displayName.length() > 0);
        assertTrue(new EnemyStats(24, 1).maxHp > 0);
        assertTrue(new ItemInfo(62, 1, 1).requiredLevel > 0);
        DrugData d = new DrugData(37, 1);
        assertNull(d.displayName);
        assertEquals(0, d.price + d.amount + d.flatHp + d.mpPercent + d.flatMp + d.scope);
        EnemyStats e = new EnemyStats(25, 10);
        assertNull(e.displayName);
        assertEquals(0, e.maxHp + e.attack + e.defense + e.gold);
        ItemInfo item = new ItemInfo(63, 1, 1);
        assertEquals(0, item.requiredLevel + item.attack + item.defense);
    }
}
