final class ReloadThread extends Thread {
    private RequestListScreen owner;
    
    ReloadThread(RequestListScreen screen) {
        owner = screen;
    }
    
    /**
     * Drops messages and reloads the message list on a worker thread, with the list panel left
     * focused.
     */
    public final void run() {
        owner.messages = null;
        RequestListScreen.fetchMessages(owner);
        owner.components.removeElement(owner.writePanel);
        owner.components.removeElement(owner.listPanel);
        RequestListScreen.buildMessageList(owner);
        owner.addItem(owner.listPanel);
        // writePanel can be null, so it is checked before it is hidden.
        if (owner.writePanel != null) owner.writePanel.focused = false;
        owner.listPanel.focused = true;
        owner.listPanel.relayout();
        GameData.hideLoading();
    }
}
