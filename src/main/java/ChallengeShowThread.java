/**
 * Fetches the remote challenge page and shows it in place of both list views, hiding the local
 * list.
 */
final class ChallengeShowThread extends Thread {
    private ChallengeScreen owner;
    
    ChallengeShowThread(ChallengeScreen screen) {
        owner = screen;
    }
    
    public final void run() {
        ChallengeScreen.refreshRemoteList(owner);
        owner.components.removeElement(owner.localListView);
        owner.components.removeElement(owner.remoteListView);
        owner.buildRemoteList();
        owner.addItem(owner.remoteListView);
        owner.remoteListView.focused = true;
        // localListView can be null here, so it is checked before it is hidden.
        if (owner.localListView != null) owner.localListView.focused = false;
        owner.remoteListView.relayout();
        GameData.hideLoading();
    }
}
