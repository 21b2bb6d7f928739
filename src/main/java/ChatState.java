/** The friend whose home page state 111 shows, and its title. */
final class ChatState
{
  /**
   * These are static, so one friend's home page is shared, and null until set.
   */
  static FriendRecord chatFriend;
  static String chatTitle;
}
