/** The community home (states 0 and 3): the player's name and the way to the friends; back leaves. */
final class HomeScreen extends BaseScreen
{
  private ItemList menu;

  HomeScreen()
  {
    this.title = "游戏圈圈";
    this.screenMode = 2;
    MenuItem name = new MenuItem(0, "欢迎, " + GameData.user.nickname, this.font);
    name.x = this.x + 8;
    name.y = this.y + 8;
    addItem(name);
    this.menu = new ItemList();
    this.menu.spacing = 8;
    this.menu.setBounds(this.x + 60, name.y + name.height + 12, this.width - 120, this.height / 2);
    ButtonItem friends = new ButtonItem("好友", this.font, this.menu.viewWidth);
    friends.height = 25;
    friends.anchor = 1;
    this.menu.addItem(friends);
    addItem(this.menu);
    this.menu.relayout();
  }

  public final void update()
  {
    super.update();
    this.menu.update();
  }

  public final void onEvent(Object source, int eventType)
  {
    if (this.menu.selectedIndex == 0)
      GameData.gameState.nextState = 5;
  }

  public final void goBack()
  {
    GameData.gameState.nextState = -1;
  }
}
