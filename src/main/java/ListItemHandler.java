final class ListItemHandler extends TimedScreen {
    private FriendScreen owner;
    
    ListItemHandler(FriendScreen screen) {
        owner = screen;
    }
    
    /**
     * On choice 1, if deleteFriend succeeds, the friend is removed from the local data at the
     * panel's selected index.
     */
    public final void onSelect() {
        if (choice == 1) {
            if (GameData.deleteFriend(FriendScreen.selectedFriend.uid)) {
                owner.friendData.removeElementAt(owner.friendPanel.selectedIndex);
                owner.friendPanel.refresh();
                // When the last friend on the page is removed, the friend page is fetched again
                // and its panel swapped in, so the panel is not left empty.
                if (owner.friendData.size() == 0) {
                    GameData.showLoading();
                    new PageLoadThread(owner).start();
                }
            }
        }
    }
}
