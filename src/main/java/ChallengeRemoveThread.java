/**
 * Rebuilds the challenge detail list on a worker thread and ends by hiding the loading indicator.
 */
final class ChallengeRemoveThread extends Thread {
    private ChallengeDetailScreen owner;
    
    ChallengeRemoveThread(ChallengeDetailScreen screen) {
        owner = screen;
    }
    
    public final void run() {
        ChallengeDetailScreen.clearChallenges(owner);
        owner.components.removeElement(owner.selectedItem);
        // The selected item is removed before reloading and added back afterwards, so it is placed
        // after the rebuilt content.
        ChallengeDetailScreen.reloadChallenges(owner);
        owner.addItem(owner.selectedItem);
        owner.selectedItem.visible = true;
        owner.selectedItem.relayout();
        GameData.hideLoading();
    }
}
