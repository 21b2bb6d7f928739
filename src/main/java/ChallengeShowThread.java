/**
 * Fetches the results page and shows it in place of both list views, hiding the arena
 * list.
 */
final class ChallengeShowThread extends Thread {
    private ChallengeScreen owner;
    
    ChallengeShowThread(ChallengeScreen screen) {
        owner = screen;
    }
    
    public final void run() {
        ChallengeScreen.refreshResultsList(owner);
        owner.components.removeElement(owner.arenaListView);
        owner.components.removeElement(owner.resultsListView);
        owner.buildResultsList();
        owner.addItem(owner.resultsListView);
        owner.resultsListView.focused = true;
        // arenaListView can be null here, so it is checked before it is hidden.
        if (owner.arenaListView != null) owner.arenaListView.focused = false;
        owner.resultsListView.relayout();
        GameData.hideLoading();
    }
}
