/**
 * Sends a challenge request off the UI thread, using the owner's phone, its trimmed message text,
 * the static challenge type and level "0", then hides loading. Result "0" records the id and level
 * and enters the level. Result "3001" shows the message on the owner screen. Other codes show a
 * global message. A null reply does nothing more.
 */
final class FriendSearchThread extends Thread
{
  private FriendSearchScreen owner;

  FriendSearchThread(FriendSearchScreen owner)
  {
    this.owner = owner;
  }

  public final void run()
  {
    String level = "0";

   
    ServerReply reply = GameData.createChallenge(FriendSearchScreen.getPhone(this.owner), 
      this.owner.messageField.label.trim(), FriendSearchScreen.challengeType, level);

    GameData.hideLoading();
    if (reply != null)
    {
      if ("0".equals(reply.resultCode))
      {
        GameData.challengeId = reply.id;

        GameData.enterLevel();

        GameData.levelId = level;
        GameCanvas.log(new StringBuffer("....................levelId:").append(level).toString());
      }
      else if ("3001".equals(reply.resultCode))
      {
        FriendSearchScreen.showMessage(this.owner, reply.resultMessage);
      }
      else
      {
        GameData.showMessage(reply.resultMessage);
      }
    }
  }
}
