final class ReloadThread extends Thread {
    private RequestListScreen owner;
    
    ReloadThread(RequestListScreen screen) {
        owner = screen;
    }
    
    /**
     * Drops pendingData and reloads the request list on a worker thread, with the list panel left
     * visible.
     */
    public final void run() {
        owner.pendingData = null;
        RequestListScreen.clearRequests(owner);
        owner.components.removeElement(owner.itemPanel);
        owner.components.removeElement(owner.listPanel);
        RequestListScreen.reloadRequests(owner);
        owner.addItem(owner.listPanel);
        // itemPanel can be null, so it is checked before it is hidden.
        if (owner.itemPanel != null) owner.itemPanel.visible = false;
        owner.listPanel.visible = true;
        owner.listPanel.relayout();
        GameData.hideLoading();
    }
}
