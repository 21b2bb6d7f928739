/**
 * The add-friend search (AddFriendScreen 搜索): finds the user with the phone and nickname entered
 * and sends him a friend request; the server's answer is shown as a message.
 */
final class ChatLoginThread extends Thread
{
  private AddFriendScreen owner;

  ChatLoginThread(AddFriendScreen owner)
  {
    this.owner = owner;
  }

  public final void run()
  {
    // Both fields are trimmed before the search.
    ServerReply reply = GameData.searchFriend(this.owner.phoneField.label.trim(), this.owner.nickField.label.trim());
    // A request is sent only when the search's resultCode is "0". Otherwise the search's own
    // message is shown.
    if (reply != null && "0".equals(reply.resultCode))
      reply = GameData.addFriend(reply.id);
    if (reply != null)
      GameData.showMessage(reply.resultMessage);
    // Loading is hidden even when there is no reply.
    GameData.hideLoading();
  }
}
