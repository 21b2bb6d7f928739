/**
 * Fetches the local challenge page and swaps it in for both list views, with the local list left
 * focused.
 */
final class ChallengeClearThread extends Thread {
    private ChallengeScreen owner;
    
    ChallengeClearThread(ChallengeScreen screen) {
        owner = screen;
    }
    
    public final void run() {
        ChallengeScreen.refreshLocalList(owner);
        owner.components.removeElement(owner.localListView);
        owner.components.removeElement(owner.remoteListView);
        owner.buildLocalList();
        owner.addItem(owner.localListView);
        owner.localListView.focused = true;
        // remoteListView stays null until the remote page has been loaded once, so it is checked
        // before it is hidden.
        if (owner.remoteListView != null) owner.remoteListView.focused = false;
        owner.localListView.relayout();
        GameData.hideLoading();
    }
}
