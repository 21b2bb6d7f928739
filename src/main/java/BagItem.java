/** One stack in the bag: an item id and how many are held. */
public final class BagItem {
    int itemId;
    int count;

    BagItem(int itemId) {
        this.itemId = itemId;
        // Ids from RECIPE read row itemId - RECIPE, so only 100 to 102 are valid.
        if (itemId >= RECIPE) {
            int[] r = RECIPES[itemId - RECIPE];
            materialA = r[0];
            materialB = r[1];
            resultId = r[2];
            price = r[3];
            // The name is the made item's fullName plus "图样".
            name = new ItemInfo(resultId, 0, 0).fullName + "图样";
        } else {
            // Other ids take their name and price from DrugData, built with count 0.
            DrugData drug = new DrugData(itemId, 0);
            name = drug.displayName;
            price = drug.price;
        }
    }

    // Forge recipes have ids from RECIPE: row id - RECIPE of RECIPES is {material A, material B,
    // the equipment made, price}.
    static final int RECIPE = 100;
    static final int[][] RECIPES = {{16, 20, 7, 200}, {17, 18, 10, 200}, {25, 19, 15, 400}};
    String name;
    int price;
    int materialA;
    int materialB;
    int resultId;
}
