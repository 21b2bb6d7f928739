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
      this.page += GameCanvas.pageStep(entry);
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
    ItemList panel = screen.scrollPanel();
    ListEntry write = GameCanvas.textRow(panel, "写信息", null, 0);
    write.action = 3;
    panel.addEntry(write);
    for (int i = 0; i < screen.pendingData.size(); i++)
    {
      String[] message = (String[])screen.pendingData.elementAt(i);
      panel.addEntry(GameCanvas.textRow(panel, message[0] + ":", message[1], 0));
    }
    screen.endList(panel, screen.pendingData.size(), screen.total, screen.page);
    screen.listPanel = panel;
  }
}
