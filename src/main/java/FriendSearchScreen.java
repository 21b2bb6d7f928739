import java.util.Vector;

/**
 * 发起挑战 (state 1): the opponent's phone, a message and the level to fight (FIRE on it takes the
 * next of levelList); 发送 runs LevelLoadThread, which enters the level or shows why not. Back goes
 * to the challenges (6).
 */
final class FriendSearchScreen extends BaseScreen
{
  /** The kind of challenge sent: 0, one player's challenge to another. */
  static String challengeType = "0";
  /**
   * Levels in choice order: an id, a name and the enemies as {kind, level} pairs.
   * GameCanvas.fightChallenge finds a challenge's level here by id.
   */
  static Vector levelList = new Vector();
  static
  {
    levelList.addElement(new LevelEntry("1", "山贼寨", new int[][] {{1, 2}, {4, 3}, {1, 2}}));
    levelList.addElement(new LevelEntry("2", "野狼谷", new int[][] {{2, 4}, {22, 6}, {2, 4}}));
    levelList.addElement(new LevelEntry("3", "黑风岭", new int[][] {{8, 8}, {20, 10}}));
    // Kind 24 is a boss, so a battle on this level allows no capture.
    levelList.addElement(new LevelEntry("4", "黄巾祭坛", new int[][] {{10, 12}, {24, 15}, {10, 12}}));
  }
  /** The level chosen in levelList. */
  int levelChoice;
  ItemList form;
  private InputField phoneField;
  InputField messageField;
  private MenuItem levelItem;
  private MenuItem messageItem;

  FriendSearchScreen()
  {
    this.title = "发起挑战";
    this.screenMode = 2;
    this.form = new ItemList();
    this.form.spacing = 6;
    this.form.padding = 8;
    this.form.setBounds(this.x, this.y, this.width, this.height / 2);
    this.phoneField = new InputField("对方手机:", this.font, this.form.viewWidth);
    this.messageField = new InputField("留言:", this.font, this.form.viewWidth);
    // Gives both fields the phone caption's width so that their inputs line up.
    this.messageField.setCaptionWidth(this.phoneField.captionWidth);
    this.levelItem = new MenuItem(0, "", this.font);
    this.levelItem.width = this.form.viewWidth;
    this.form.addItem(this.phoneField);
    this.form.addItem(this.messageField);
    this.form.addItem(this.levelItem);
    this.form.addItem(new ButtonItem("发送", this.font));
    this.form.select(0);
    addItem(this.form);
    this.messageItem = new MenuItem(0xFF0000, "", this.font);
    this.messageItem.x = this.x + 8;
    this.messageItem.y = this.form.y + this.form.height;
    addItem(this.messageItem);
    // Starts on entry 0, which matches levelChoice's initial value.
    this.levelItem.label = "关卡: " + ((LevelEntry)levelList.elementAt(0)).name;
  }

  public final void update()
  {
    super.update();
    this.form.update();
  }

  public final void onEvent(Object source, int eventType)
  {
    // Acts on the selected row, not on source or eventType. Rows 0-2 are the two fields and the
    // level, and any other row is the send button.
    switch (this.form.selectedIndex)
    {
    case 0:
      GameData.getController().edit((byte)3);
      break;
    case 1:
      GameData.getController().edit((byte)9);
      break;
    case 2:
      // Wraps past the last level: with four levels, choice 3 goes back to 0.
      this.levelChoice = (this.levelChoice + 1) % levelList.size();
      this.levelItem.label = "关卡: " + ((LevelEntry)levelList.elementAt(this.levelChoice)).name;
      break;
    default:
      // Clears the previous reason before a new send.
      this.messageItem.label = "";
      GameData.showLoading();
      new LevelLoadThread(this).start();
    }
  }

  public final void goBack()
  {
    GameData.gameState.nextState = 6;
  }

  /** The opponent's phone. */
  static String getPhone(FriendSearchScreen screen)
  {
    return screen.phoneField.label;
  }

  /** Shows the server's reason on the form. */
  static void showMessage(FriendSearchScreen screen, String text)
  {
    screen.messageItem.label = text;
  }
}
