/** A community server reply: its code ("0" ok), message and the id it produced. */
final class ServerReply
{
  String resultCode;
  String resultMessage;
  String id;
}
