/** A user as the community server lists him: a friend, a friend request, or the player. */
final class FriendRecord
{
  /** The friendship or request id. */
  String friendId;
  String uid;
  String nickname;
  int score;
  String unit;

  /**
   * Needs at least five fields, and a non-numeric fields[3] throws NumberFormatException.
   */
  FriendRecord(String[] fields)
  {
    this.friendId = fields[0];
    this.uid = fields[1];
    this.nickname = fields[2];
    this.score = Integer.parseInt(fields[3]);
    this.unit = fields[4];
  }
}
