/**
 * Creates a challenge on a worker thread from the chosen level, the phone from getPhone, the
 * trimmed message text and the challenge type. Loading is hidden before the reply is checked. Code
 * "0" stores the new id, enters the level and sets levelId. Code "3001" shows the message on the
 * search screen, and other codes use GameData.showMessage. A null reply ends the run.
 */
final class LevelLoadThread extends Thread {
    private FriendSearchScreen owner;
    
    LevelLoadThread(FriendSearchScreen screen) {
        owner = screen;
    }
    
    public final void run() {
        String levelId = ((LevelEntry) FriendSearchScreen.levelList.elementAt(owner.levelChoice)).levelId;
        ServerReply response = GameData.createChallenge(FriendSearchScreen.getPhone(owner), owner.messageField.label.trim(), FriendSearchScreen.challengeType, levelId);
        GameData.hideLoading();
        if (response == null) return;

        if ("0".equals(response.resultCode)) {
            GameData.challengeId = response.id;
            GameData.enterLevel();
            GameData.levelId = levelId;
            GameCanvas.log(new StringBuffer("....................levelId:").append(levelId).toString());
            return;
        } else if ("3001".equals(response.resultCode)) {
            FriendSearchScreen.showMessage(owner, response.resultMessage);
            return;
        } else {
            GameData.showMessage(response.resultMessage);
        }
    }
}
