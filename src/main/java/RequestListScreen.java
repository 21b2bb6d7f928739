import java.util.Vector;

/**
 * Messages with ActiveItem.activeFriend (state 9): listPanel holds the 写信息 row and the paged
 * messages, newest first; 写信息 swaps in itemPanel, the text to send and 发送. ReloadThread
 * fetches the page and swaps the rebuilt list back in. Back leaves the form, then goes to the
 * friends (5).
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
    clearRequests(this);
    reloadRequests(this);
    addItem(this.listPanel);
    this.listPanel.relayout();
  }

  public final void update()
  {
    super.update();
    (this.itemPanel != null && this.itemPanel.visible ? this.itemPanel : this.listPanel).update();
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
        GameData.showLoading();
        new ReloadThread(this).start();
      }
      return;
    }
    ListEntry entry = (ListEntry)this.listPanel.selectedItem();
    if (entry.action == 3)
    {
      if (this.itemPanel == null)
      {
        this.itemPanel = new ItemList();
        this.itemPanel.padding = 8;
        this.itemPanel.spacing = 6;
        this.itemPanel.setBounds(this.x, this.y, this.width, this.height);
        this.textField = new InputField("内容:", this.font, this.itemPanel.viewWidth);
        this.itemPanel.addItem(this.textField);
        this.itemPanel.addItem(new ButtonItem("发送", this.font));
      }
      this.components.removeElement(this.listPanel);
      addItem(this.itemPanel);
      this.listPanel.visible = false;
      this.itemPanel.visible = true;
      this.itemPanel.select(0);
    }
    else if (entry.action == 1 && entry.row.cursor != -1)
    {
      this.page += ((MenuItem)entry.row.children.elementAt(entry.row.cursor)).label.equals("上一页") ? -1 : 1;
      GameData.showLoading();
      new ReloadThread(this).start();
    }
  }

  public final void goBack()
  {
    if (this.itemPanel != null && this.itemPanel.visible)
    {
      this.components.removeElement(this.itemPanel);
      addItem(this.listPanel);
      this.itemPanel.visible = false;
      this.listPanel.visible = true;
    }
    else
      GameData.gameState.nextState = 5;
  }

  /** Fetches the page of messages. */
  static void clearRequests(RequestListScreen screen)
  {
    screen.pendingData = GameData.fetchMessages(ActiveItem.activeFriend.uid, screen.page, 10);
    screen.total = GameData.listTotal;
    screen.page = GameData.listLast;
  }

  /** Builds listPanel: the 写信息 row (action 3), then the page of messages. */
  static void reloadRequests(RequestListScreen screen)
  {
    ItemList panel = new ScrollPanel();
    panel.editable = true;
    panel.setBounds(screen.x, screen.y, screen.width, screen.height);
    panel.addEntry(row(panel, "写信息", null, 3));
    for (int i = 0; i < screen.pendingData.size(); i++)
    {
      String[] message = (String[])screen.pendingData.elementAt(i);
      panel.addEntry(row(panel, message[0] + ":", message[1], 0));
    }
    if (screen.pendingData.size() == 0)
      panel.addItem(GameCanvas.makeEmptyHint(panel.viewWidth, (byte)(screen.screenWidth / 40)));
    else
      GameCanvas.layoutList(panel, screen.screenWidth, screen.total, screen.page);
    screen.listPanel = panel;
  }

  /** A row of a blue caption (selectable in the 写信息 row) and wrapped text. */
  private static ListEntry row(ItemList panel, String caption, String text, int action)
  {
    ListEntry entry = new ListEntry();
    entry.width = panel.viewWidth;
    entry.action = action;
    RowContent row = new RowContent();
    row.rowPadding = 2;
    row.font = GameCanvas.font;
    MenuItem cell = row.addLabel(caption, 5876190);
    if (text == null)
      row.children.addElement(cell);
    else
      GameCanvas.fillRow(row, text, panel.viewWidth, 0);
    row.layout(0);
    entry.setRow(row);
    return entry;
  }
}
