/**
 * A community server reply: its code ("0" ok), message and the id it produced. A challenge record
 * of the challenge lists is one too: its id and the fields below.
 */
final class ServerReply
{
  /**
   * A string, compared as text: "0" means success.
   */
  String resultCode;
  String resultMessage;
  String id;
  /** 0 one player's challenge to another, 5 an open challenge anyone may join. */
  int challengeType;
  String levelId;
  /** The row's text: who challenges whom, the message, and in the results the outcome. */
  String text;
  String challengerUid;
}
