/** The friend the message screen (state 9) talks to. */
final class ActiveItem
{
  /**
   * This is static, so only one friend is active at a time. It is null until assigned.
   */
  static FriendRecord activeFriend;
}
