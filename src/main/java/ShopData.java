/**
 * A shop's goods by tab. Category 3 is the battle shop: one tab of potions.
 */
public final class ShopData {
    /** Drug ids on sale per category and tab. */
    private static final int[][][] GOODS = {{}, {}, {}, {{0, 1, 2, 3, 4, 9, 5, 6, 7}}};

    DrugData[][] goods;

    ShopData(int category) {
        int[][] ids = GOODS[category];
        goods = new DrugData[ids.length][];
        for (int t = 0; t < ids.length; t++) {
            goods[t] = new DrugData[ids[t].length];
            for (int i = 0; i < ids[t].length; i++) {
                goods[t][i] = new DrugData(ids[t][i], 0);
            }
        }
    }
}
