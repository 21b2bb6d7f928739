/** A friend's home page (state 111): ChatState.chatTitle, the friend's details from the server; back to 5. */
final class FriendPageScreen extends BaseScreen
{
  /**
   * The scrolling list that holds one MenuItem for each line of the friend's details.
   */
  private ItemList details;

  FriendPageScreen()
  {
    this.title = ChatState.chatTitle;
    this.screenMode = 2;
    this.details = new ScrollPanel();
    this.details.padding = 8;
    this.details.spacing = 6;
    this.details.setBounds(this.x, this.y, this.width, this.height);
    // The lines for ChatState.chatFriend's uid are read once, here at construction; update only
    // scrolls the list and does not fetch them again.
    java.util.Vector lines = GameData.getUserInfo(ChatState.chatFriend.uid);
    for (int i = 0; i < lines.size(); i++)
      this.details.addItem(new MenuItem(0, (String)lines.elementAt(i), this.font));
    addItem(this.details);
  }

  public final void update()
  {
    super.update();
    this.details.update();
  }

  public final void goBack()
  {
    // Back returns to state 5, which openCommunityScreen opens as the friend list.
    GameData.gameState.nextState = 5;
  }
}
