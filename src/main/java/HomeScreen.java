/*
 * Builds the community home as a list of two buttons, 好友 and 挑战. Update passes key input to that
 * list. An event or back writes the next community state into GameData.gameState for the canvas to
 * open.
 */
import javax.microedition.lcdui.Graphics;

/** The community home (states 0 and 3): the way to the friends and the challenges; back leaves. */
final class HomeScreen extends BaseScreen
{
  private ItemList menu;

  HomeScreen()
  {
    this.title = "游戏圈圈";
    this.screenMode = 2;
    this.menu = new ItemList();
    this.menu.spacing = 8;
    this.menu.setBounds(this.x + 60, this.y + 20, this.width - 120, this.height / 2);
    for (int i = 0; i < 2; i++)
    {
      ButtonItem button = new ButtonItem(i == 0 ? "好友" : "挑战", this.font, this.menu.viewWidth);
      button.height = 25;
      button.anchor = Graphics.HCENTER;
      this.menu.addItem(button);
    }
    addItem(this.menu);
    // Selects the first button, since selectedIndex starts at -1, and places the rows.
    this.menu.relayout();
  }

  public final void update()
  {
    super.update();
    this.menu.update();
  }

  public final void onEvent(Object source, int eventType)
  {
    // Any event is read through the selection: row 0 opens the friends (5), row 1 the challenges
    // (6).
    GameData.gameState.nextState = this.menu.selectedIndex == 0 ? 5 : 6;
  }

  public final void goBack()
  {
    GameData.gameState.nextState = -1;
  }
}
