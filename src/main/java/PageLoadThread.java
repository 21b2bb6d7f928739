/**
 * Refetches the friend page on a worker thread and removes both panels. It then adds a rebuilt
 * friendPanel with focus, unfocuses requestPanel if present and hides loading.
 */
final class PageLoadThread extends Thread {
    private FriendScreen owner;
    
    PageLoadThread(FriendScreen screen) {
        owner = screen;
    }
    
    public final void run() {
        FriendScreen.refreshFriends(owner);
        owner.components.removeElement(owner.friendPanel);
        owner.components.removeElement(owner.requestPanel);
        owner.buildFriendList();
        owner.addItem(owner.friendPanel);
        owner.friendPanel.focused = true;
        if (owner.requestPanel != null) owner.requestPanel.focused = false;
        owner.friendPanel.relayout();
        GameData.hideLoading();
    }
}
