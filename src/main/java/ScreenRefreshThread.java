/**
 * Refetches friend requests on a worker thread and removes both panels. It then adds a rebuilt
 * requestPanel with focus, unfocuses friendPanel when present, lays it out again and hides
 * loading.
 */
final class ScreenRefreshThread extends Thread {
    private FriendScreen owner;
    
    ScreenRefreshThread(FriendScreen screen) {
        owner = screen;
    }
    
    public final void run() {
        FriendScreen.refreshRequests(owner);
        owner.components.removeElement(owner.friendPanel);
        owner.components.removeElement(owner.requestPanel);
        owner.buildRequestList();
        owner.addItem(owner.requestPanel);
        owner.requestPanel.focused = true;
        if (owner.friendPanel != null) owner.friendPanel.focused = false;
        owner.requestPanel.relayout();
        GameData.hideLoading();
    }
}
