import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// The field's merchants: greeting, shop list, quantity dialog, purchase and refusal.
public class ShopTest {

    static final int FIRE = Canvas.KEY_NUM5;
    static final int UP = Canvas.KEY_NUM2;
    static final int DOWN = Canvas.KEY_NUM8;
    static final int RIGHT = Canvas.KEY_NUM6;
    /**
     * The same code as the right soft key in OnlineTest.
     */
    static final int BACK = -7;

    GameCanvas canvas;

    // A new game with the hero beside merchant m; 5 shows the greeting, then the shop's list.
    void openShop(int m) throws Exception {
        canvas = TestSupport.canvas();
        canvas.newGame();
        // The hero stands at (16, 8) from merchant m, close enough for Fire to reach him. The
        // first Fire shows the greeting with no shop yet; two more open the list.
        canvas.heroX = GameCanvas.MERCHANTS[m][0] + 16;
        canvas.heroY = GameCanvas.MERCHANTS[m][1] + 8;
        press(FIRE, 1);
        assertEquals(GameCanvas.SHOP, canvas.state);
        assertNull(canvas.shop);
        press(FIRE, 2);
    }

    void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            TestSupport.press(canvas, key);
        }
    }

    int count(int drugId) {
        return canvas.party.bag.allItems[canvas.party.bag.indexOf(drugId)].count;
    }

    @Test
    public void medicineShopSellsWithinTheGoldAndTheStackLimit() throws Exception {
        openShop(2);
        BattleState party = canvas.party;
        // A new game starts with 500 gold.
        assertEquals(500, party.gold);
        // 金疮药 (50), 5 held: Up lowers the quantity back to 1.
        press(FIRE, 1);
        // Nine presses down would make the quantity 10; twenty up stop at the floor of 1, so one
        // costs 50.
        press(DOWN, 9);
        press(UP, 20);
        press(FIRE, 2);
        assertEquals(450, party.gold);
        assertEquals(6, count(0));

        // 10 cost 500: refused, nothing changes.
        press(FIRE, 1);
        // A quantity of 10 costs 500, more than the 450 held. The refusal shows a notice for 30
        // frames.
        press(DOWN, 9);
        press(FIRE, 2);
        assertEquals(30, canvas.noticeTimer);
        assertEquals(450, party.gold);
        assertEquals(6, count(0));

        // Down stops at 99 less the 6 held.
        party.gold = 10000;
        press(FIRE, 1);
        press(DOWN, 200);
        press(FIRE, 2);
        // 93 × 50 = 4650 is spent, leaving 5350.
        assertEquals(10000 - 93 * 50, party.gold);
        assertEquals(99, count(0));

        // From the last row of the first tab, the next tab opens at its first entry (解毒草) and
        // shows its description.
        press(DOWN, 6);
        press(RIGHT, 1);
        // descLines is private, so it is read through reflection.
        Field desc = ShopScreen.class.getDeclaredField("descLines");
        desc.setAccessible(true);
        assertEquals("解除单人的中毒状态。", ((String[]) desc.get(canvas.shop))[0]);
        press(FIRE, 3);
        assertEquals(1, count(3));

        // The first Back closes the list and the second leaves the shop.
        press(BACK, 2);
        assertEquals(GameCanvas.FIELD, canvas.state);
        assertNull(canvas.shop);
    }

    @Test
    public void weaponShopAddsEquipmentOfAnElement() throws Exception {
        openShop(0);
        press(FIRE, 2);
        // The first weapon costs 100.
        assertEquals(400, canvas.party.gold);
        ItemInfo[] stacks = canvas.party.bag.equipItems;
        int held = 0;
        // Bought equipment may sit in stacks split by element, so the count of item 0 is summed
        // over all stacks.
        for (int i = 0; i < stacks.length; i++) {
            if (stacks[i].itemId == 0) {
                held += stacks[i].count;
                assertEquals(true, stacks[i].elementType >= 1 && stacks[i].elementType <= 5);
            }
        }
        assertEquals(1, held);
    }
}
