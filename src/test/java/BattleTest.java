/*
 * Drives battles through a test canvas: each test starts a new game with a set count of won
 * battles, opens a battle from {kind, level} enemy pairs, presses keys and steps frames, then
 * reads the battle's private fields by reflection. The helpers share the canvas field c, so
 * newGame must run before get, held or key. The waiting helpers step at most 800 frames and fail
 * when the awaited state or number never comes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Battles built by the canvas as the field builds them, driven by key presses and frames.
public class BattleTest {

    /**
     * The current test's canvas; newGame replaces it and the reflective helpers read its battle.
     */
    GameCanvas c;

    // A new game on the field after `won` won battles (0: the next battle shows the tutorial).
    BattleState newGame(int won) throws InterruptedException {
        c = TestSupport.canvas();
        c.newGame();
        // Set after newGame, so whatever count newGame leaves is replaced; 0 makes the next battle
        // open with the tutorial.
        GameConfig.battleCount = won;
        return c.party;
    }

    Object get(String name) throws Exception {
        // getDeclaredField finds only fields declared in BattleScreen itself, not inherited ones.
        Field f = BattleScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(c.battle);
    }

    int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    BattleUnit unit(String array, int i) throws Exception {
        return ((BattleUnit[]) get(array))[i];
    }

    EnemyStats enemy(int i) throws Exception {
        return ((EnemyStats[]) get("enemyStats"))[i];
    }

    int held(int drugId) {
        int i = c.party.bag.indexOf(drugId);
        // A drug not in the bag counts as zero held.
        return i < 0 ? 0 : c.party.bag.allItems[i].count;
    }

    void key(int code) {
        TestSupport.press(c, code);
    }

    void fire() {
        key(Canvas.KEY_NUM5);
    }

    // Steps frames until the battle is in state s.
    void until(int s) throws Exception {
        // The state is checked before each step, so a battle already in s steps no frames; after
        // 800 steps the assertion reports the state it stopped in.
        for (int i = 0; i < 800 && num("state") != s; i++) {
            TestSupport.step(c);
        }
        assertEquals(s, num("state"));
    }

    // Waits for the command menu and chooses entry k (0 attack, 1 skill, 2 shop, 3 items, 4 capture).
    void command(int k) throws Exception {
        until(1);
        // k presses of 6 move the command cursor k entries before 5 confirms.
        for (int i = 0; i < k; i++) {
            key(Canvas.KEY_NUM6);
        }
        fire();
    }

    // Steps until u shows a floating number; its popup slot.
    int number(BattleUnit u) {
        for (int i = 0; i < 800; i++) {
            // Checks before stepping, so a number already showing is returned at once; callers
            // clear the slot afterwards so the next call waits for a fresh one.
            for (int j = 0; j < u.popupActive.length; j++) {
                if (u.popupActive[j]) {
                    return j;
                }
            }
            TestSupport.step(c);
        }
        fail("no number");
        return -1;
    }

    @Test
    public void firstBattleTeachesEachCommandAndEnemiesHitForOne() throws Exception {
        BattleState p = newGame(0);
        // One enemy of kind 0 at level 5; with no wins the battle passes through state 14, the
        // tutorial pages.
        c.startBattle(new int[][] {{0, 5}});
        until(14);
        int pages = 0;
        // Counts the presses of 5 that turn a page; the loop ends when the battle leaves state 14,
        // and five turns are expected.
        for (int i = 0; i < 100 && num("state") == 14; i++) {
            int page = num("menuIndex");
            fire();
            pages += page != num("menuIndex") ? 1 : 0;
        }
        assertEquals(5, pages);
        int hp = p.getHp(0) + p.getHp(1) + p.getHp(2);
        // Each of the three allies chooses attack and a second press of 5 confirms it.
        for (int i = 0; i < 3; i++) {
            command(0);
            fire();
        }
        // Through the round (state 9) into the next command menu; the enemies' turn must have cost
        // the party exactly one hp in total.
        until(9);
        until(1);
        assertEquals(hp - 1, p.getHp(0) + p.getHp(1) + p.getHp(2));

        // After one win, state 14 must never appear before the command menu.
        newGame(1);
        c.startBattle(new int[][] {{0, 1}});
        for (int i = 0; i < 20 && num("state") != 1; i++) {
            assertNotEquals(14, num("state"));
            TestSupport.step(c);
        }
        assertEquals(1, num("state"));
    }

    @Test
    public void attackMissesHitsAndCrits() throws Exception {
        BattleState p = newGame(1);
        p.lineup = new int[] {0, -1, -1};
        c.startBattle(new int[][] {{0, 1}});
        BattleUnit hero = unit("units", 0);
        BattleUnit foe = unit("enemies", 0);
        EnemyStats e = enemy(0);
        // hitBonus and critBonus per pass: -1000 forces a miss (popup type 1), +1000 with -1000 a
        // plain hit (type 0), +1000 with +1000 a critical (type 2).
        int[][] bonus = {{-1000, 0}, {1000, -1000}, {1000, 1000}};
        for (int result = 0; result < 3; result++) {
            hero.hitBonus = bonus[result][0];
            hero.critBonus = bonus[result][1];
            command(0);
            int before = e.hp;
            fire();
            int j = number(foe);
            int d = foe.popupValue[j];
            assertEquals(new int[] {1, 0, 2}[result], foe.popupType[j]);
            // A miss leaves hp unchanged; otherwise hp drops by exactly the number shown.
            assertEquals(before - (result == 0 ? 0 : d), e.hp);
            int times = result == 2 ? 2 : 1;
            // Damage lies between min and max attack less defense, doubled on a critical; e.g.
            // attack 10-14 against defense 4 allows 6-10, or 12-20 on a critical.
            assertTrue(result == 0 || d >= times * (p.getMinAttack(0) - e.defense) && d <= times * (p.getMaxAttack(0) - e.defense));
            // Clears the slot so the next pass's number call waits for a new popup.
            foe.popupActive[j] = false;
        }
    }

    @Test
    public void skillCostsAreRefusedWhenShortAndPaidWhenCast() throws Exception {
        BattleState p = newGame(1);
        p.lineup = new int[] {0, -1, -1};
        c.startBattle(new int[][] {{0, 1}});
        // With 5 mp, pressing 8 twice and choosing ends in mode 4; after moving back up with 40 mp
        // the choice reaches mode 1 and the cast takes the first skill's cost.
        p.setMp(0, 5);
        command(1);
        fire();
        assertEquals(3, num("mode"));
        fire();
        key(Canvas.KEY_NUM8);
        key(Canvas.KEY_NUM8);
        fire();
        assertEquals(4, num("mode"));
        fire();
        key(Canvas.KEY_NUM2);
        key(Canvas.KEY_NUM2);
        p.setMp(0, 40);
        fire();
        assertEquals(1, num("mode"));
        fire();
        until(9);
        assertEquals(40 - p.skills[0][0].cost, p.getMp(0));
        assertTrue(enemy(0).hp < enemy(0).maxHp);
    }

    @Test
    public void battleShopSellsForGoldAndRefusesWithoutIt() throws Exception {
        BattleState p = newGame(1);
        c.startBattle(new int[][] {{0, 1}});
        int held = held(0);
        command(2);
        // The battle shop's first potion; its price sets the expected gold.
        DrugData potion = ((ShopData) get("shopGoods")).goods[0][0];
        fire();
        key(Canvas.KEY_NUM8);
        key(Canvas.KEY_NUM8);
        // Two presses of 8 then 5 end with three potions bought out of the new game's 500 gold,
        // and purchaseResult 0.
        fire();
        assertEquals(0, num("purchaseResult"));
        assertEquals(500 - 3 * potion.price, p.gold);
        assertEquals(held + 3, held(0));
        fire();
        // With 10 gold the same purchase gives purchaseResult 1 and leaves gold and the bag as
        // they were.
        p.gold = 10;
        fire();
        fire();
        assertEquals(1, num("purchaseResult"));
        assertEquals(10, p.gold);
        assertEquals(held + 3, held(0));
        fire();
        // One more press of 5 leaves popup 11 on the canvas.
        assertEquals(11, c.popupId);
    }

    @Test
    public void potionHealsTheChosenAlly() throws Exception {
        BattleState p = newGame(1);
        c.startBattle(new int[][] {{0, 1}});
        // Ally 1 is hurt to 10 hp before the first item use, which one press of 8 aims at.
        p.setHp(1, 10);
        p.bag.addItem(5, 1);
        int held = held(0);
        DrugData potion = p.bag.consumables[0];
        command(3);
        fire();
        key(Canvas.KEY_NUM8);
        fire();
        assertEquals(held - 1, held(0));
        // In the same round ally 1 gives a rage potion (fourth in the list) to ally 2, which shows "+30".
        BattleUnit u = unit("units", 2);
        command(3);
        for (int i = 0; i < 3; i++) {
            key(Canvas.KEY_NUM8);
        }
        fire();
        key(Canvas.KEY_NUM8);
        key(Canvas.KEY_NUM8);
        int rage = p.getRage(2);
        // Clears u's popups so number finds the +30 and not an older value.
        u.popupActive = new boolean[u.popupActive.length];
        fire();
        command(0);
        fire();
        int j = number(u);
        assertEquals(rage + 30, p.getRage(2));
        assertEquals(30, u.popupValue[j]);
        until(9);
        // The potion heals a percent of max hp plus a flat amount once the round has run; e.g. max
        // 200, amount 30, flatHp 20 take 10 hp to 10 + 60 + 20 = 90.
        assertEquals(10 + p.getMaxHp(1) * potion.amount / 100 + potion.flatHp, p.getHp(1));
    }

    @Test
    public void captureTakesAnEnemyButNotABoss() throws Exception {
        BattleState p = newGame(1);
        int courage = p.courage;
        // Two kind-0 level-1 enemies: ally 0 captures, the other two attack.
        c.startBattle(new int[][] {{0, 1}, {0, 1}});
        command(4);
        fire();
        command(0);
        fire();
        command(0);
        fire();
        until(9);
        // A capture raises courage by one and leaves the taken enemy at 0 hp and inactive.
        assertEquals(courage + 1, p.courage);
        assertEquals(0, enemy(0).hp);
        assertFalse(unit("enemies", 0).active);

        newGame(1);
        // Against kind 24 at level 5 the capture choice leaves menuIndex 1 and queues nothing (-1
        // in the first slot); a further press goes to state 6 with menuIndex 0.
        c.startBattle(new int[][] {{24, 5}});
        command(4);
        fire();
        assertEquals(1, num("menuIndex"));
        assertEquals(-1, ((int[][]) get("commandQueue"))[0][0]);
        fire();
        assertEquals(6, num("state"));
        assertEquals(0, num("menuIndex"));
    }

    @Test
    public void enemyPhaseHitsAnAllyAndRaisesItsRage() throws Exception {
        BattleState p = newGame(1);
        p.lineup = new int[] {0, -1, -1};
        c.startBattle(new int[][] {{0, 1}});
        command(0);
        fire();
        until(9);
        int hp = p.getHp(0);
        until(1);
        int d = hp - p.getHp(0);
        int hit = enemy(0).attack - p.getDefense(0);
        // The enemy's hit is its attack less the ally's defense, 0 on a miss or doubled on a
        // critical; being hit leaves the ally with 10 rage.
        assertTrue(d == 0 || d == hit || d == 2 * hit);
        assertEquals(10, p.getRage(0));

        // Kind 10 casts its three-target skill one time in six: it hits three different allies.
        p = newGame(1);
        c.startBattle(new int[][] {{10, 1}, {10, 1}, {10, 1}, {10, 1}, {10, 1}});
        // Refills every ally each frame so the party survives and presses 5 whenever state 1 or 2
        // waits, until an enemy reaches enemyStep 4.
        for (int i = 0; i < 20000 && num("enemyStep") != 4; i++) {
            for (int a = 0; a < 3; a++) {
                p.setHp(a, p.getMaxHp(a));
            }
            if (num("state") == 1 || num("state") == 2) {
                fire();
            }
            TestSupport.step(c);
        }
        EnemyStats e = enemy(num("actingEnemy"));
        ActionData skill = new ActionData(e.skillIds[0], 0);
        for (int i = 0; i < 3; i++) {
            p.setHp(i, p.getMaxHp(i));
        }
        for (int i = 0; i < 200 && num("enemyStep") == 4; i++) {
            TestSupport.step(c);
        }
        for (int i = 0; i < 3; i++) {
            d = p.getMaxHp(i) - p.getHp(i);
            // Skill damage is attack scaled by the skill's power percent less defense; e.g. attack
            // 40, power 150, defense 20 give 40 to each ally, or 80 doubled.
            hit = e.attack * skill.power / 100 - p.getDefense(i);
            assertTrue(hit > 0 && (d == hit || d == 2 * hit));
        }

        // A confused enemy that fells another goes home and does not act again this round.
        p = newGame(1);
        c.startBattle(new int[][] {{0, 1}, {0, 1}});
        BattleUnit confused = unit("enemies", 0);
        // Keeps enemy 0 confused, both enemies at 999 defense and the allies full, until enemy 0
        // is at enemyStep 3, attack step 2, with a hitResult other than 1.
        for (int i = 0; i < 20000 && !(num("enemyStep") == 3 && num("enemyAttackStep") == 2 && num("hitResult") != 1); i++) {
            confused.confuseTurns = 9;
            enemy(0).defense = enemy(1).defense = 999;
            for (int a = 0; a < 3; a++) {
                p.setHp(a, p.getMaxHp(a));
            }
            if (num("state") == 1 || num("state") == 2) {
                fire();
            }
            TestSupport.step(c);
        }
        // With 0 defense and 1 hp, enemy 1 falls on the next frame; enemy 0 may then not act again
        // and stands at its home x.
        enemy(1).defense = 0;
        enemy(1).hp = 1;
        TestSupport.step(c);
        assertEquals(0, enemy(1).hp);
        assertFalse(((boolean[]) get("enemyCanAct"))[0]);
        assertEquals(((int[][]) get("enemyPositions"))[0][0], confused.x);
    }

    @Test
    public void formationSpecialFiresWhenTheGaugePassesItsCost() throws Exception {
        BattleState p = newGame(1);
        p.lineup = new int[] {0, -1, -1};
        c.startBattle(new int[][] {{0, 1}});
        p.specialIndex = 0;
        // Frames that the formation banner and the combo banner show, in each of two rounds.
        int[][] shown = new int[2][2];
        for (int round = 0; round < 2; round++) {
            command(0);
            // The gauge is filled to exactly the special's cost before the attack and must read 1
            // once the special is queued.
            p.specialGauge = p.specials[0].cost;
            p.setHp(0, 50);
            enemy(0).hp = enemy(0).maxHp;
            fire();
            for (int i = 0; i < 400 && !(Boolean) get("specialQueued"); i++) {
                TestSupport.step(c);
                shown[round][1] += (Boolean) get("hitDisplayActive") ? 1 : 0;
            }
            assertEquals(1, p.specialGauge);
            for (int i = 0; i < 400 && (Boolean) get("specialQueued"); i++) {
                shown[round][0] += num("specialTimer") == 0 ? 1 : 0;
                TestSupport.step(c);
                shown[round][1] += (Boolean) get("hitDisplayActive") ? 1 : 0;
            }
            // The special heals a percent of member 0's max hp on top of the 50 set before the
            // attack.
            assertEquals(50 + p.getMaxHp(0) * p.specials[0].power / 100, p.getHp(0));
        }
        assertTrue(shown[0][0] > 0 && shown[0][1] > 0);
        // Both rounds must show the banners for the same number of frames.
        assertArrayEquals(shown[0], shown[1]);
    }

    @Test
    public void victoryPaysGoldExpAndDropsAndLevelsUp() throws Exception {
        BattleState p = newGame(1);
        int gold = p.gold;
        int points = p.potential(0);
        // One exp short of member 0's next level.
        p.setExp(0, p.getExpToNext(0) - 1);
        c.startBattle(new int[][] {{0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}});
        // Bag counts of drug ids 0-36 before the battle, to add the drops to.
        int[] held = new int[37];
        for (int i = 0; i < held.length; i++) {
            held[i] = held(i);
        }
        // With instantWin set, the battle reaches state 12 without any command.
        GameConfig.instantWin = true;
        until(12);
        TestSupport.step(c);
        // Five enemies each pay ten times the first enemy's gold.
        assertEquals(gold + 5 * enemy(0).gold * 10, p.gold);
        // 4 exp for each enemy of level 2 or below: one level, the rest kept.
        assertEquals(2, p.level(0));
        assertEquals(19, p.getExp(0));
        assertEquals(points + 1, p.potential(0));
        assertEquals(p.getMaxHp(0), p.getHp(0));
        int[][] drops = (int[][]) get("dropList");
        for (int k = 0; k < num("dropCount"); k++) {
            held[drops[k][0]] += drops[k][1];
        }
        for (int i = 0; i < held.length; i++) {
            assertEquals(held[i], held(i));
        }
        // No drop may put id -1 in the bag.
        assertEquals(-1, p.bag.indexOf(-1));
        assertEquals(3, num("levelUpCount"));
        // Presses 5 until the battle gives way to the field; the won count then goes from 1 to 2.
        for (int i = 0; i < 200 && c.state == GameCanvas.BATTLE; i++) {
            fire();
        }
        assertEquals(GameCanvas.FIELD, c.state);
        assertEquals(2, GameConfig.battleCount);
    }

    @Test
    public void defeatReturnsToTheTitle() throws Exception {
        BattleState p = newGame(1);
        c.startBattle(new int[][] {{0, 1}});
        for (int i = 0; i < 3; i++) {
            // All three allies at 0 hp; within 100 frames the canvas must return to the title and
            // drop its battle.
            p.setHp(i, 0);
        }
        for (int i = 0; i < 100 && c.state == GameCanvas.BATTLE; i++) {
            TestSupport.step(c);
        }
        assertEquals(GameCanvas.TITLE, c.state);
        assertNull(c.battle);
    }

    @Test
    public void walkingMeetsEnemiesAndContinueKeepsTheParty() throws Exception {
        BattleState p = newGame(1);
        p.gold = 1234;
        p.setLevel(0, 4);
        p.bag.addItem(6, 2);
        // Saved before walking, so loadGame on a fresh canvas must restore the gold, member 0's
        // level and the two items of id 6.
        c.saveGame();
        for (int i = 0; i < 500 && c.state == GameCanvas.FIELD; i++) {
            // Alternates 4 and 6 to walk back and forth, up to 500 presses, until a battle starts.
            key(i % 2 == 0 ? Canvas.KEY_NUM4 : Canvas.KEY_NUM6);
        }
        assertEquals(GameCanvas.BATTLE, c.state);
        assertArrayEquals(new int[] {0, 1, 2}, (int[]) get("allyIds"));
        int[][] kinds = (int[][]) get("enemyKinds");
        assertTrue(kinds.length >= 1 && kinds.length <= 5);
        for (int i = 0; i < kinds.length; i++) {
            // Met groups hold 1 to 5 enemies, of kinds 1-3, each within one level of member 0's
            // level 4.
            assertTrue(Math.abs(kinds[i][1] - 4) <= 1 && kinds[i][0] >= 1 && kinds[i][0] <= 3);
        }

        GameCanvas next = TestSupport.canvas();
        assertTrue(next.loadGame());
        assertEquals(1234, next.party.gold);
        assertEquals(4, next.party.level(0));
        // held reads c.party, so c must point at the loaded canvas.
        c = next;
        assertEquals(2, held(6));
    }
}
