/**
 * The party's bag: every item held by drug id with its count, and the potions among them.
 */
public final class Bag {
    /** Every item held; null when the bag is empty. */
    BagItem[] allItems;
    /** The potions held, in allItems order; forge materials 16-33 are left out. */
    DrugData[] consumables;

    /** The slot of an item in allItems, or -1. */
    int indexOf(int drugId) {
        // A null allItems is an empty bag, and the loop then does not run.
        for (int i = 0; allItems != null && i < allItems.length; i++) {
            if (allItems[i].itemId == drugId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A new id goes on the end of allItems, so items stay in the order they were first added. A
     * known id only grows its count.
     */
    void addItem(int drugId, int count) {
        int i = indexOf(drugId);
        if (i < 0) {
            BagItem[] grown = (BagItem[]) copy(allItems,
                new BagItem[allItems == null ? 1 : allItems.length + 1], -1);
            i = grown.length - 1;
            grown[i] = new BagItem(drugId);
            allItems = grown;
        }
        // The change is counted before refresh, so consumables, materials and recipes show the new
        // count.
        allItems[i].count += count;
        refresh();
    }

    /** Takes count of an item; a stack that reaches 0 leaves the bag. */
    void removeItem(int drugId, int count) {
        int i = indexOf(drugId);
        // An id the bag does not hold is ignored.
        if (i < 0) {
            return;
        }
        allItems[i].count -= count;
        // A stack at or below 0 is dropped whole, so taking more than is held never leaves a
        // negative count.
        if (allItems[i].count <= 0) {
            allItems = allItems.length == 1 ? null
                : (BagItem[]) copy(allItems, new BagItem[allItems.length - 1], i);
        }
        refresh();
    }

    /**
     * This counts first and fills second, so each list is sized exactly and is null when empty.
     * Potions are new DrugData objects. Materials and recipes share the BagItem objects of
     * allItems.
     */
    private void refresh() {
        int n = 0;
        for (int i = 0; allItems != null && i < allItems.length; i++) {
            if (isPotion(allItems[i].itemId)) {
                n++;
            }
        }
        consumables = n == 0 ? null : new DrugData[n];
        // The loop stops once k reaches n, so i never runs past the last match.
        for (int i = 0, k = 0; k < n; i++) {
            if (isPotion(allItems[i].itemId)) {
                consumables[k++] = new DrugData(allItems[i].itemId, allItems[i].count);
            }
        }
        materials = select(16, 33);
        recipes = select(BagItem.RECIPE, BagItem.RECIPE + BagItem.RECIPES.length - 1);
    }

    // Copies the slots of from (none when null) but slot skip into to, a grown or shrunk array.
    private static Object[] copy(Object[] from, Object[] to, int skip) {
        // With skip -1 every slot is copied, which grows the array. The extra slot at the end
        // stays null for the caller to fill.
        for (int j = 0, k = 0; from != null && j < from.length; j++) {
            if (j != skip) {
                to[k++] = from[j];
            }
        }
        return to;
    }

    private static boolean isPotion(int drugId) {
        // The && binds first: ids below 16, or 34 up to BagItem.RECIPE - 1.
        return drugId < 16 || drugId > 33 && drugId < BagItem.RECIPE;
    }

    // Equipment stacks, kept apart from allItems; null when none.
    ItemInfo[] equipItems;
    // Treasures: none in this game's data, so always null. Forge recipes (ids from
    // BagItem.RECIPE) and forge materials (ids 16-33): the ones in allItems, null when none.
    BagItem[] treasures;
    BagItem[] recipes;
    BagItem[] materials;

    // Adds n of equipment id with element 1-5 (金木水火土) to its stack.
    void addItem(int id, int element, int n) {
        // Stacks are keyed by id and element together, so one id in two elements makes two stacks.
        int i = equipIndex(id, element);
        if (i < 0) {
            ItemInfo[] grown = (ItemInfo[]) copy(equipItems,
                new ItemInfo[equipItems == null ? 1 : equipItems.length + 1], -1);
            i = grown.length - 1;
            grown[i] = new ItemInfo(id, element, 0);
            equipItems = grown;
        }
        equipItems[i].count += n;
    }

    // Takes n from equipment stack i; an empty stack leaves the bag.
    void discard(int i, int n) {
        // There is no bounds check: i must be a valid stack, and an equipIndex result of -1
        // throws. Equipment changes don't call refresh.
        equipItems[i].count -= n;
        if (equipItems[i].count <= 0) {
            equipItems = equipItems.length == 1 ? null
                : (ItemInfo[]) copy(equipItems, new ItemInfo[equipItems.length - 1], i);
        }
    }

    // The stack of equipment id with element, or -1.
    int equipIndex(int id, int element) {
        for (int i = 0; equipItems != null && i < equipItems.length; i++) {
            if (equipItems[i].itemId == id && equipItems[i].elementType == element) {
                return i;
            }
        }
        return -1;
    }

    // The items of allItems with ids lo to hi, null when none.
    private BagItem[] select(int lo, int hi) {
        int n = 0;
        for (int i = 0; allItems != null && i < allItems.length; i++) {
            if (allItems[i].itemId >= lo && allItems[i].itemId <= hi) {
                n++;
            }
        }
        BagItem[] found = n == 0 ? null : new BagItem[n];
        for (int i = 0, k = 0; k < n; i++) {
            if (allItems[i].itemId >= lo && allItems[i].itemId <= hi) {
                found[k++] = allItems[i];
            }
        }
        return found;
    }
}
