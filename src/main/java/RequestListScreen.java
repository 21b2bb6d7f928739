import java.util.Vector;
import javax.microedition.lcdui.Canvas;

/**
 * Messages with ActiveItem.activeFriend (state 9): a form (itemPanel) with the text to send and
 * 发送, and the paged messages (listPanel, newest first). ReloadThread fetches and rebuilds the
 * list; back returns to the friends (5).
 */
final class RequestListScreen extends BaseScreen
{
  /** The page of messages shown: {sender nickname, text} each. */
  Vector pendingData;
  ItemList listPanel;
  ItemList itemPanel;
  InputField textField;
  private int page = 1;
  private int total;

  RequestListScreen()
  {
    this.title = "发信息 " + ActiveItem.activeFriend.nickname;
    this.screenMode = 2;
    this.itemPanel = new ItemList();
    this.itemPanel.padding = 4;
    this.itemPanel.spacing = 4;
    this.itemPanel.setBounds(this.x, this.y, this.width, 60);
    this.textField = new InputField("内容:", this.font, this.itemPanel.viewWidth);
    this.itemPanel.addItem(this.textField);
    this.itemPanel.addItem(new ButtonItem("发送", this.font));
    addItem(this.itemPanel);
    this.itemPanel.visible = true;
    this.itemPanel.relayout();
    clearRequests(this);
    reloadRequests(this);
    addItem(this.listPanel);
  }

  public final void update()
  {
    super.update();
    if (this.itemPanel.visible)
    {
      if (KeyState.gameAction == Canvas.DOWN && this.itemPanel.selectedIndex == this.itemPanel.items.size() - 1)
      {
        this.itemPanel.visible = false;
        this.listPanel.visible = true;
        this.listPanel.relayout();
      }
      else
        this.itemPanel.update();
    }
    else if (KeyState.gameAction == Canvas.UP && this.listPanel.selectedIndex <= 0)
    {
      this.listPanel.visible = false;
      this.itemPanel.visible = true;
    }
    else
      this.listPanel.update();
  }

  public final void onEvent(Object source, int eventType)
  {
    if (source == this.itemPanel)
    {
      if (this.itemPanel.selectedIndex == 0)
        GameData.getController().send((byte)9);
      else if (this.textField.label.trim().length() > 0)
      {
        GameData.sendMessage(ActiveItem.activeFriend.uid, this.textField.label);
        this.textField.label = "";
        this.page = 1;
        reload();
      }
    }
    else if (((MenuItem)this.listPanel.selectedItem()).action == 1)
    {
      RowContent row = ((ListEntry)this.listPanel.selectedItem()).row;
      if (row.cursor != -1)
      {
        this.page += ((MenuItem)row.children.elementAt(row.cursor)).label.equals("上一页") ? -1 : 1;
        reload();
      }
    }
  }

  private void reload()
  {
    GameData.showLoading();
    new ReloadThread(this).start();
  }

  public final void goBack()
  {
    GameData.gameState.nextState = 5;
  }

  /** Fetches the page of messages. */
  static void clearRequests(RequestListScreen screen)
  {
    screen.pendingData = GameData.fetchMessages(ActiveItem.activeFriend.uid, screen.page, 10);
    screen.total = GameData.listTotal;
    screen.page = GameData.listLast;
  }

  /** Builds listPanel from the page of messages. */
  static void reloadRequests(RequestListScreen screen)
  {
    ItemList panel = new ScrollPanel();
    panel.editable = true;
    panel.setBounds(screen.x, screen.y + 60, screen.width, screen.height - 60);
    for (int i = 0; i < screen.pendingData.size(); i++)
    {
      String[] message = (String[])screen.pendingData.elementAt(i);
      ListEntry entry = new ListEntry();
      entry.width = panel.viewWidth;
      RowContent row = new RowContent();
      row.rowPadding = 2;
      row.font = GameCanvas.font;
      row.addLabel(message[0] + ":", 5876190);
      GameCanvas.fillRow(row, message[1], panel.viewWidth, 0);
      row.layout(0);
      entry.setRow(row);
      panel.addEntry(entry);
    }
    if (screen.pendingData.size() == 0)
      panel.addItem(GameCanvas.makeEmptyHint(panel.viewWidth, (byte)(screen.screenWidth / 40)));
    else
      GameCanvas.layoutList(panel, screen.screenWidth, screen.total, screen.page);
    screen.listPanel = panel;
  }
}
