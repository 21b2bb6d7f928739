/** One stack in the bag: an item id and how many are held. */
public final class BagItem {
    int itemId;
    int count;

    BagItem(int itemId) {
        this.itemId = itemId;
    }
}
