/**
 * The party's bag: every item held by drug id with its count, and the potions among them.
 */
public final class Bag {
    /** Every item held; null when the bag is empty. */
    BagItem[] allItems;
    /** The potions held (level = count), in allItems order; forge materials 16-33 are left out. */
    DrugData[] consumables;

    /** The slot of an item in allItems, or -1. */
    int indexOf(int drugId) {
        for (int i = 0; allItems != null && i < allItems.length; i++) {
            if (allItems[i].itemId == drugId) {
                return i;
            }
        }
        return -1;
    }

    void addItem(int drugId, int count) {
        int i = indexOf(drugId);
        if (i < 0) {
            BagItem[] grown = new BagItem[allItems == null ? 1 : allItems.length + 1];
            for (int j = 0; j < grown.length - 1; j++) {
                grown[j] = allItems[j];
            }
            i = grown.length - 1;
            grown[i] = new BagItem(drugId);
            allItems = grown;
        }
        allItems[i].count += count;
        refresh();
    }

    /** Takes count of an item; a stack that reaches 0 leaves the bag. */
    void removeItem(int drugId, int count) {
        int i = indexOf(drugId);
        if (i < 0) {
            return;
        }
        allItems[i].count -= count;
        if (allItems[i].count <= 0) {
            BagItem[] left = allItems.length == 1 ? null : new BagItem[allItems.length - 1];
            for (int j = 0, k = 0; left != null && j < allItems.length; j++) {
                if (j != i) {
                    left[k++] = allItems[j];
                }
            }
            allItems = left;
        }
        refresh();
    }

    private void refresh() {
        int n = 0;
        for (int i = 0; allItems != null && i < allItems.length; i++) {
            if (isPotion(allItems[i].itemId)) {
                n++;
            }
        }
        consumables = n == 0 ? null : new DrugData[n];
        for (int i = 0, k = 0; k < n; i++) {
            if (isPotion(allItems[i].itemId)) {
                consumables[k++] = new DrugData(allItems[i].itemId, allItems[i].count);
            }
        }
    }

    private static boolean isPotion(int drugId) {
        return drugId < 16 || drugId > 33;
    }
}
