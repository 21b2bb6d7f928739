final class ConfirmHandler extends TimedScreen {
    private FriendScreen owner;
    
    ConfirmHandler(FriendScreen screen) {
        owner = screen;
    }
    
    /**
     * Only choice 1 ignores the selected friend request; any other choice does nothing.
     */
    public final void onSelect() {
        if (choice == 1) FriendScreen.ignoreRequest(owner, FriendScreen.selectedFriend);
    }
}
