/** The challenge whose details state 112 shows. */
final class ChallengeSession
{
  /**
   * This is static, so one challenge is shared across screens. It is null until set.
   */
  static ServerReply challenge;
}
