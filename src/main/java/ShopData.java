/**
 * A shop's goods by tab. Categories 0-2 are the field's weapon, equipment and medicine shops
 * (the merchants greet with GameText.shopLines 0-2); category 3 is the battle shop: one tab of
 * potions.
 */
public final class ShopData {
    /** Ids on sale per category and tab: drug ids in a shop of type 2, equipment ids in the others. */
    private static final int[][][] GOODS = {
        {{0, 7, 14, 21, 28}, {1, 8, 15, 22, 29}, {2, 9, 16, 23, 30}},
        {{3, 10, 17, 24}, {4, 11, 18, 25}, {5, 12, 19, 26}, {6, 13, 20, 27}},
        {{0, 6, 35, 1, 7, 34, 2}, {3, 4, 9, 5}},
        {{0, 1, 2, 3, 4, 9, 5, 6, 7}}};

    DrugData[][] goods;

    ShopData(int category) {
        // category must be 0-3, the rows of GOODS and TYPES.
        int[][] ids = GOODS[category];
        // TYPES is declared below but is a static, set before any constructor runs.
        shopType = TYPES[category];
        goods = new DrugData[ids.length][];
        items = new ItemInfo[ids.length][];
        for (int t = 0; t < ids.length; t++) {
            goods[t] = new DrugData[ids[t].length];
            items[t] = new ItemInfo[ids[t].length];
            for (int i = 0; i < ids[t].length; i++) {
                // Only one of goods[t][i] and items[t][i] is filled; the other stays null.
                if (shopType == 2) {
                    goods[t][i] = new DrugData(ids[t][i], 0);
                } else {
                    items[t][i] = new ItemInfo(ids[t][i], 0, 0);
                }
            }
        }
        // entries is the same array as the filled one, not a copy.
        entries = shopType == 2 ? goods : items;
    }

    // The shop type of each category: 2 sells consumables (goods), the others equipment (items).
    private static final int[] TYPES = {0, 0, 2, 2};
    static final String[][] tabNames = {{"剑", "枪", "扇"}, {"甲", "靴", "项链", "戒指"}, {"药品", "其他"}, {"药品"}};
    int shopType;
    // The equipment on sale by tab, and the list of the shop's type (goods or items).
    ItemInfo[][] items;
    Object[][] entries;
}
