/**
 * Fetches results for a ChallengeDetailScreen on a worker thread. It then swaps in a rebuilt,
 * focused resultList, lays it out again and hides loading.
 */
final class ChallengeRemoveThread extends Thread {
    private ChallengeDetailScreen owner;
    
    ChallengeRemoveThread(ChallengeDetailScreen screen) {
        owner = screen;
    }
    
    public final void run() {
        ChallengeDetailScreen.fetchResults(owner);
        owner.components.removeElement(owner.resultList);
        ChallengeDetailScreen.buildResultList(owner);
        owner.addItem(owner.resultList);
        owner.resultList.focused = true;
        owner.resultList.relayout();
        GameData.hideLoading();
    }
}
