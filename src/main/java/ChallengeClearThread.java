/**
 * Fetches the arena page and swaps it in for both list views, with the arena list left
 * focused.
 */
final class ChallengeClearThread extends Thread {
    private ChallengeScreen owner;
    
    ChallengeClearThread(ChallengeScreen screen) {
        owner = screen;
    }
    
    public final void run() {
        ChallengeScreen.refreshArenaList(owner);
        owner.components.removeElement(owner.arenaListView);
        owner.components.removeElement(owner.resultsListView);
        owner.buildArenaList();
        owner.addItem(owner.arenaListView);
        owner.arenaListView.focused = true;
        // resultsListView stays null until the results page has been loaded once, so it is checked
        // before it is hidden.
        if (owner.resultsListView != null) owner.resultsListView.focused = false;
        owner.arenaListView.relayout();
        GameData.hideLoading();
    }
}
