final class ConfirmHandler extends TimedScreen {
    private FriendScreen owner;
    
    ConfirmHandler(FriendScreen screen) {
        owner = screen;
    }
    
    /**
     * Only choice 1 deletes the selected friend; any other choice does nothing.
     */
    public final void onSelect() {
        if (choice == 1) FriendScreen.deleteFriend(owner, FriendScreen.selectedFriend);
    }
}
