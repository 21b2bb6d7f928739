/*
 * Shows a paged list of friends and a paged list of incoming friend requests, below an add-friend
 * button and a two-tab bar. Keyboard focus moves down a fixed chain: add button, then tab bar,
 * then the panel of the selected tab. It returns up from a panel's first row. Row actions come
 * back through onEvent, which reads the row's cursor to choose a game state, a delete or ignore
 * dialog, or an accept. Paging cells change the page number before a background thread reloads.
 * Data comes from GameData, whose listTotal and listPage globals are copied right after each
 * fetch.
 */
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class FriendScreen extends BaseScreen
{
  /**
   * requestPage is the page to ask for next. requestTotal and requestCurrentPage are copied from
   * GameData after each request fetch and passed to the pager.
   */
  private int requestPage;
  private int requestPageSize;
  private int requestTotal;
  private int requestCurrentPage;

  /**
   * Running top edge while the constructor stacks the button, the tab bar and the panel. Both list
   * builders use its final value as the panel top.
   */
  private int contentY;
  public ItemList friendPanel;
  public Vector friendData;
  /**
   * Stays null until the request tab has been built. Both update and the tab branch of onEvent
   * check it for null.
   */
  public ItemList requestPanel;
  private Vector requestData;
  private ButtonItem addButton;
  private ItemList tabBar;
  /**
   * Static, so the record last acted on stays set after this screen instance is gone. It is set
   * before the delete or ignore dialog opens.
   */
  public static FriendRecord selectedFriend = null;
  /**
   * Page to request next, starting at 1. currentPage and totalPages are the values GameData
   * reported for the last fetch.
   */
  private int pageIndex = 1; 
  private int pageSize = 10; 
  private int totalPages;
  private int currentPage;

  public FriendScreen()
  {
    this.requestPage = 1;
    this.requestPageSize = 10;

    super.title = "好友";
    screenMode = 2;
    // Must run before buildFriendList, which reads friendData, totalPages and currentPage.
    initData();
    this.font = GameCanvas.font;
    this.contentY = this.y;
    // Example: with y = 30, the button sits at 32, the tab bar at 32 + 21 + 2 = 55, and the panel
    // starts at 80.
    this.contentY +=2;
	this.addButton = new ButtonItem("添加好友", GameCanvas.smallFont, 
				GameCanvas.smallFont.stringWidth("添加好友"));
    // Centres the button, for example x + (240 - 60) / 2 = x + 90 for a width of 240 and a button
    // 60 wide.
    this.addButton.x = (this.x + (this.width - this.addButton.width) / 2);
    this.addButton.y = this.contentY;
    this.addButton.height = 21;
    this.addButton.focused = false;
    this.addButton.anchor = Graphics.HCENTER;
    this.addButton.font = GameCanvas.smallFont;
    addItem(this.addButton);
	
    this.contentY += this.addButton.height;
	this.contentY +=2;
    this.tabBar = makeTabBar("好友列表", "好友请求", this.x, this.contentY, this.width, 25, 6);
    // Focus starts on the tab bar, with the button and the panel unfocused.
    this.tabBar.focused = true;
    this.tabBar.relayout();
    this.contentY += 25;
    buildFriendList();
    addItem(this.friendPanel);
    this.friendPanel.focused = false;
    
  }
  
  
  private void initData() 
  {
  	this.friendData = GameData.fetchFriends(pageIndex, pageSize);
  	totalPages= GameData.listTotal;
  	currentPage = GameData.listPage;
  	// Adopts the page the server reports as the current (clamped) page, so later prev/next steps
  	// start from there rather than from the page just asked for.
  	pageIndex = currentPage;
  }

  public final void update()
  {
    super.update();

    // While the add button has focus, Down hands focus back to the tab bar and Fire fires the
    // button; every other key is swallowed.
    if (this.addButton.focused)
    {
      // The add button reads KeyState.keyAction, while the tab bar and the panels read
      // KeyState.gameAction.
      switch (KeyState.keyAction)
      {
      case Canvas.DOWN:
        this.addButton.focused = false;
        this.tabBar.focused = true;
        return;
      case Canvas.FIRE:
        this.addButton.update();
        break;
      default:
        break;
      }
      return;
    }
    if (this.tabBar.focused)
    {
      // The tab bar sees the key before the focus checks below, so the same press can both update
      // it and move focus away.
      this.tabBar.update();
      switch (KeyState.gameAction)
      {
      // Up moves focus up from the tab bar to the add button.
      case Canvas.UP:
        this.addButton.focused = true;
        this.tabBar.focused = false;
        return;
      case Canvas.DOWN:
        // Down moves focus down into whichever panel the selected tab owns.
        if (this.tabBar.selectedIndex == 0)
        {
          this.addButton.focused = false;
          this.tabBar.focused = false;
          this.friendPanel.focused = true;
		  this.friendPanel.relayout();
          return;
        }
        // Any selected index other than 0 or 1 leaves focus on the tab bar.
        if (this.tabBar.selectedIndex != 1)
          break;
        this.addButton.focused = false;
        this.tabBar.focused = false;
        this.requestPanel.focused = true;
		this.requestPanel.relayout();
      }
    }
    else if ((this.friendPanel != null) && (this.friendPanel.focused))
    {
      // Up on the first row, or on an empty list, returns focus to the tab bar and clears
      // the panel selection.
      if ((KeyState.gameAction == Canvas.UP) && ((this.friendPanel.selectedIndex == 0) || 
        (this.friendPanel.items.size() == 0)))
      {
        this.tabBar.focused = true;

        this.friendPanel.focused = false;

        ((ListEntry)this.friendPanel.selectedItem()).row.focused = false;

        // An index of -1 leaves no row selected before refresh redraws the panel.
        this.friendPanel.selectedIndex = -1;

        this.friendPanel.refresh();
        return;
      }
      // Every other key goes to the panel itself.
      this.friendPanel.update();
    }
    else if ((this.requestPanel != null) && (this.requestPanel.focused))
    {
      if ((KeyState.gameAction == Canvas.UP) && ((this.requestPanel.selectedIndex == 0) || 
        (this.requestPanel.items.size() == 0)))
      {
        this.tabBar.focused = true;

        this.requestPanel.focused = false;

        ((ListEntry)this.requestPanel.selectedItem()).row.focused = false;

        this.requestPanel.selectedIndex = -1;

        this.requestPanel.refresh();
        return;
      }
      this.requestPanel.update();
    }
  }

  public final void onEvent(Object source, int eventType)
  {
    super.onEvent(source, eventType);
    if (source == this.addButton)
    {
      // The add button only requests state 52.
      GameData.gameState.nextState = 52;
    }
    else if (source == this.tabBar)
    {
      if (this.tabBar.selectedIndex == 0)
      {
        // Both panels are removed before the rebuild so the components vector never holds a stale or
        // duplicate panel.
        this.components.removeElement(this.requestPanel);
        this.components.removeElement(this.friendPanel);
        buildFriendList();
        this.components.addElement(this.friendPanel);
        this.friendPanel.focused = false;
        if (this.requestPanel != null)
          this.requestPanel.focused = false;
      }
      else if (this.tabBar.selectedIndex == 1)
      {
        // The first visit to the request tab drops tab-bar focus and starts a load without
        // building the panel here. Later visits rebuild the panel from the requestData already
        // held, without fetching.
        if (this.requestPanel == null)
        {
          this.tabBar.focused = false;
          reloadRequestPage();
        }
        else
        {
          this.components.removeElement(this.friendPanel);
          this.components.removeElement(this.requestPanel);
          buildRequestList();
          this.components.addElement(this.requestPanel);
          this.friendPanel.focused = false;
          this.requestPanel.focused = false;
          
        }
      }
    }
    else {
      if (source == this.friendPanel)
      {
		 
        MenuItem selected = this.friendPanel.selectedItem(); 
        // Row kind 0 is a friend row, whose cursor picks the cell; kind 1 is the paging row.
        switch (selected.rowKind)
        {
        case 0:
        	// Row lookups use the panel's selectedIndex as an index into friendData. This holds
        	// because buildFriendList adds one entry per record, in order, before the pager.
        	selectedFriend = (FriendRecord)this.friendData.elementAt(this.friendPanel.selectedIndex);
			ListEntry entry = (ListEntry)this.friendPanel.selectedItem();
          if (entry.row.cursor == 0)
          {
            // Cursor 0 stores the record in ActiveItem.activeFriend and requests state 9. Cursor 1
            // sets the ChatState fields and requests state 111. Cursor 2 puts a confirmation
            // dialog in GameData.popups[1].
            ActiveItem.activeFriend = (FriendRecord)this.friendData.elementAt(this.friendPanel.selectedIndex);
            GameData.gameState.nextState = 9;
          }
          else if (entry.row.cursor == 1)
          {
            GameCanvas.log("...............xiang xi ye............");
	    ChatState.chatFriend = (FriendRecord)this.friendData.elementAt(this.friendPanel.selectedIndex);
	    ChatState.chatTitle = "好友首页";
	    GameData.gameState.nextState = 111;
            GameCanvas.log("...............xiang xi ye............");
          }
          else if (entry.row.cursor == 2)
          {
            selectedFriend = (FriendRecord)this.friendData.elementAt(this.friendPanel.selectedIndex);
            ListItemHandler dialog = new ListItemHandler(this);
            dialog.show("确认删除?");
            GameData.popups[1] = dialog;
          }
          break;
        case 1:
          entry = (ListEntry)selected;
          // A cursor of -1 means no cell is chosen, so nothing happens.
          if (entry.row.cursor != -1) 
          {
            // Only the previous-page label is tested, so any other cell counts as next page.
            // Example: on page 2, previous sets pageIndex to 1 before the reload, and initData
            // then adopts whatever page GameData reports.
            if (((MenuItem)entry.row.children.elementAt(entry.row.cursor)).label.equals("上一页"))
            {
              GameCanvas.log("...prePage");
              this.pageIndex -= 1; 
              reloadFriendPage();
            }
            else 
            {
              GameCanvas.log("...nextPage");
              this.pageIndex += 1; 
              reloadFriendPage();
            }
          }
          break;
        
        }
		
      }
      else if (source == this.requestPanel)
      {
        MenuItem selected;
        switch ((selected = this.requestPanel.selectedItem()).rowKind)
        {
        case 0:
          selectedFriend = (FriendRecord)this.requestData.elementAt(this.requestPanel.selectedIndex);
          ListEntry entry = (ListEntry)this.requestPanel.selectedItem();
          if (entry.row.cursor == 0)
          {
            // Accepting happens at once with no dialog, then the request page reloads. Ignoring
            // goes through a dialog, with selectedFriend already set.
            GameData.acceptFriend(selectedFriend.friendId);
            reloadRequestPage();
          }
          else if (entry.row.cursor == 1)
          {
            ConfirmHandler dialog = new ConfirmHandler(this);
            dialog.show("确认忽略?");
            GameData.popups[1] = dialog;
          }
          break;
        case 1:
          entry = (ListEntry)selected;
          if (entry.row.cursor != -1) 
          {
            if (((MenuItem)entry.row.children.elementAt(entry.row.cursor)).label.equals("上一页"))
            {
              GameCanvas.log("...prePage");
              this.requestPage -= 1; 
              reloadRequestPage();
            }
            else
            {
              GameCanvas.log("...nextPage");
              // Request paging follows the same steps, using requestPage.
              this.requestPage += 1; 
              reloadRequestPage();
            }
          }
		  break;
        }
      }
    }
  }

  /**
   * Replaces friendPanel with a new ScrollPanel built from friendData on each call. The caller
   * must swap it into components. The listener is this screen, so row events reach onEvent.
   */
  public final void buildFriendList()
  {
    this.friendPanel = new ScrollPanel();
    this.friendPanel.setWidth(this.width);
    this.friendPanel.editable = true;
    this.friendPanel.focused = false;
    this.friendPanel.listener = this;
    for (int i = 0; i < this.friendData.size(); i++)
    {
      FriendRecord record = (FriendRecord)this.friendData.elementAt(i);
      ListEntry entry = new ListEntry();
      entry.width = this.friendPanel.viewWidth;
      RowContent row = new RowContent();
      row.columnGap = 5;
      row.rowPadding = 2;
      row.lineGap = 2;
      row.font = GameCanvas.font;
      row.selectable = false;
      entry.setRow(row);
      row.addLabel(record.nickname, 0);
      // Long nicknames push the score onto its own line
      if (GameCanvas.font.stringWidth(record.nickname) >= this.screenWidth / 2 - 10)
      {
        row.addLabel(new StringBuffer(String.valueOf(record.score)).append(record.unit).toString(), 0);
      }
      else
      {
        row.addRightLabel(new StringBuffer(String.valueOf(record.score)).append(record.unit).toString(), 0).xOffset = (this.friendPanel.viewWidth / 2);
      }
      // The cells added to row.children, in order, become cursor 0, 1 and 2 as read in onEvent.
      row.children.addElement(row.addLabel("发信息", 5876190));
      MenuItem viewItem = new MenuItem(5876190, "查看", row.font);
      row.addItem(viewItem);
      // Screens under 200 pixels wide shift the view and delete cells by 5 instead of 10.
      if (this.screenWidth < 200)
      {
        viewItem.xOffset += 5;
      }
      else
      {
        viewItem.xOffset += 10;
      }
      row.children.addElement(row.cells.lastElement());
      MenuItem deleteItem = new MenuItem(5876190, "删除", row.font);
      row.addItem(deleteItem);
      if (this.screenWidth < 200)
      {
        deleteItem.xOffset += 5;
      }
      else
      {
        deleteItem.xOffset += 10;
      }
      row.children.addElement(row.cells.lastElement());
      row.focused = false;
      row.setCursor(0);
      entry.setRow(row);
      this.friendPanel.addEntry(entry);
      entry.setRow(row);
    }
    if (this.friendData.size() == 0)
    {
      // The hint size is screenWidth / 40 cast to a byte, for example 6 on a 240-pixel screen.
      this.friendPanel.addItem(
        GameCanvas.makeEmptyHint(this.friendPanel.viewWidth, (byte)(this.screenWidth / 40)));
    }
    else
    {
      // The pager is built from the page count and current page of the last fetch.
      GameCanvas.addPager(this.friendPanel, this.screenWidth, this.totalPages, this.currentPage);
    }
    // The panel fills from contentY down to height + 25. For example, a height of 300 with
    // contentY at 80 gives 245.
    this.friendPanel.setBounds(this.x, this.contentY, this.width, this.height + 25 - 
      this.contentY);
    this.friendPanel.focused = false;
  }

  /**
   * Builds requestPanel the same way as buildFriendList, with only accept and reject cells. It
   * reads friendPanel's width, so friendPanel must exist first.
   */
  public final void buildRequestList()
  {
    this.requestPanel = new ScrollPanel();
    this.requestPanel.setWidth(this.width);
    this.requestPanel.editable = true;
    this.requestPanel.focused = false;
    this.requestPanel.listener = this;
    for (int i = 0; i < this.requestData.size(); i++)
    {
      FriendRecord record = (FriendRecord)this.requestData.elementAt(i);
      ListEntry entry = new ListEntry();
      entry.width = this.friendPanel.viewWidth;
      RowContent row = new RowContent();
      row.columnGap = 5;
      row.rowPadding = 2;
      row.lineGap = 2;
      row.font = GameCanvas.font;
      row.selectable = false;
      entry.setRow(row);
      row.addLabel(record.nickname, 0);
      row.addRightLabel(new StringBuffer(String.valueOf(record.score)).append(record.unit).toString(), 0).xOffset = (this.friendPanel.viewWidth / 2);
      row.children.addElement(row.addLabel("添加", 5876190));
      MenuItem rejectItem = new MenuItem(5876190, "拒绝", row.font);
      row.addItem(rejectItem);
      // The reject cell starts at half the request panel's view width, so its position does not
      // depend on nickname length.
      rejectItem.xOffset = (this.requestPanel.viewWidth / 2);
      row.children.addElement(row.cells.lastElement());
      row.focused = false;
      row.setCursor(0);
      entry.setRow(row);
      this.requestPanel.addEntry(entry);
      entry.setRow(row);
    }
    if (this.requestData.size() == 0)
    {
      this.requestPanel.addItem(
        GameCanvas.makeEmptyHint(this.requestPanel.viewWidth, (byte)(this.screenWidth / 40)));
    }
    else
    {
      // Uses the request paging values, not the friend ones.
      GameCanvas.addPager(this.requestPanel, this.screenWidth, this.requestTotal, this.requestCurrentPage);
    }
    this.requestPanel.setBounds(this.x, this.contentY, this.width, this.height + 25 - 
      this.contentY);
    this.requestPanel.focused = false;
  }

  /**
   * The page number must already be changed before this is called. The page shows loading and the
   * reload runs on a separate thread that is given this screen.
   */
  private void reloadFriendPage()
  {
    GameData.showLoading();
    new PageLoadThread(this).start();
  }

  private void reloadRequestPage()
  {
    GameData.showLoading();
    new ScreenRefreshThread(this).start();
  }

  public final void goBack()
  {
    // Back requests state 0.
    GameData.gameState.nextState = 0;
  }

   static void refreshFriends(FriendScreen friendScreen)
  {
    // Package-level entry point to the private initData, for other classes in the package.
    friendScreen.initData();
  }

  static void refreshRequests(FriendScreen friendScreen)
  {
    // listTotal and listPage are shared globals, so they are copied straight after this fetch,
    // before another fetch can overwrite them.
    friendScreen.requestData = GameData.fetchFriendRequests(friendScreen.requestPage, 
      friendScreen.requestPageSize);

    friendScreen.requestTotal = GameData.listTotal;

    friendScreen.requestCurrentPage = GameData.listPage;

    // As with friends, the current page follows the server's reported current page.
    friendScreen.requestPage = friendScreen.requestCurrentPage;
  }

  /**
   * Ignores the friend request and then reloads the request page.
   */
  static void ignoreRequest(FriendScreen friendScreen, FriendRecord friendRecord)
  {
    // The reload afterwards shows loading and runs on its own thread.
    GameData.ignoreRequest(friendRecord.friendId);
    friendScreen.reloadRequestPage();
  }
}
