import java.util.Vector;

/**
 * Messages with ActiveItem.activeFriend (state 9): listPanel holds the 写信息 row and the paged
 * messages, newest first; 写信息 swaps in writePanel, the text to send and 发送. ReloadThread
 * fetches the page and swaps the rebuilt list back in. Back leaves the form, then goes to the
 * friends (5).
 */
final class RequestListScreen extends BaseScreen
{
  /** The page of messages shown: {sender nickname, text} each. */
  Vector messages;
  ItemList listPanel;
  ItemList writePanel;
  InputField textField;
  private int page = 1;
  private int total;

  RequestListScreen()
  {
    this.title = "发信息 " + ActiveItem.activeFriend.nickname;
    this.screenMode = 2;
    // Must come before buildMessageList, which reads messages, total and page from it.
    fetchMessages(this);
    buildMessageList(this);
    addItem(this.listPanel);
    this.listPanel.relayout();
  }

  public final void update()
  {
    // Keys go to one panel only: the write form while it has focus, otherwise the list.
    super.update();
    (this.writePanel != null && this.writePanel.focused ? this.writePanel : this.listPanel).update();
  }

  public final void onEvent(Object source, int eventType)
  {
    if (source == this.writePanel)
    {
      // Row 0 of writePanel is the text field, which opens the editor; any other row is 发送.
      if (this.writePanel.selectedIndex == 0)
        GameData.getController().edit((byte)9);
      else if (this.textField.label.trim().length() > 0)
      {
        GameData.sendMessage(ActiveItem.activeFriend.uid, this.textField.label);
        this.textField.label = "";
        // Back to page 1 so the message just sent, newest first, is on the page reloaded.
        this.page = 1;
        GameData.showLoading();
        new ReloadThread(this).start();
      }
      return;
    }
    ListEntry entry = (ListEntry)this.listPanel.selectedItem();
    if (entry.rowKind == 3)
    {
      // The form is built once and kept, so reopening it keeps the text field's last label.
      if (this.writePanel == null)
      {
        this.writePanel = new ItemList();
        this.writePanel.padding = 8;
        this.writePanel.spacing = 6;
        this.writePanel.setBounds(this.x, this.y, this.width, this.height);
        this.textField = new InputField("内容:", this.font, this.writePanel.viewWidth);
        this.writePanel.addItem(this.textField);
        this.writePanel.addItem(new ButtonItem("发送", this.font));
      }
      // The list is taken out of components so only the form paints and gets keys.
      this.components.removeElement(this.listPanel);
      addItem(this.writePanel);
      this.listPanel.focused = false;
      this.writePanel.focused = true;
      this.writePanel.select(0);
    }
    else if (entry.rowKind == 1 && entry.row.cursor != -1)
    {
      this.page += GameCanvas.pageStep(entry);
      GameData.showLoading();
      new ReloadThread(this).start();
    }
  }

  public final void goBack()
  {
    // Back closes the write form first; only a second Back leaves for the friends (5).
    if (this.writePanel != null && this.writePanel.focused)
    {
      this.components.removeElement(this.writePanel);
      addItem(this.listPanel);
      this.writePanel.focused = false;
      this.listPanel.focused = true;
    }
    else
      GameData.gameState.nextState = 5;
  }

  /** Fetches the page of messages. */
  static void fetchMessages(RequestListScreen screen)
  {
    screen.messages = GameData.fetchMessages(ActiveItem.activeFriend.uid, screen.page, 10);
    screen.total = GameData.listTotal;
    // The page becomes the one the reply reports, not necessarily the one asked for.
    screen.page = GameData.listPage;
  }

  /** Builds listPanel: the 写信息 row (rowKind 3), then the page of messages. */
  static void buildMessageList(RequestListScreen screen)
  {
    ItemList panel = screen.scrollPanel();
    ListEntry write = GameCanvas.textRow(panel, "写信息", null, 0);
    write.rowKind = 3;
    panel.addEntry(write);
    for (int i = 0; i < screen.messages.size(); i++)
    {
      String[] message = (String[])screen.messages.elementAt(i);
      panel.addEntry(GameCanvas.textRow(panel, message[0] + ":", message[1], 0));
    }
    screen.endList(panel, screen.messages.size(), screen.total, screen.page);
    screen.listPanel = panel;
  }
}
