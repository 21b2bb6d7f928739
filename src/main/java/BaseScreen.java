import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A community screen: a title bar, the content rectangle (x, y, width, height) below it and, in
 * screenMode 2, a soft-key bar (确定/返回). Subclasses route the keys to their focused widget;
 * the base handles only back. Widgets report to onEvent.
 */
abstract class BaseScreen extends ScreenContainer
{
  String title = "";
  int screenMode;
  Font font = GameCanvas.font;
  int screenWidth = 240;
  int x = 0;
  int y = 25;
  int width = this.screenWidth;
  /**
   * 320 - 2 * 25 = 270, which leaves a 25-pixel strip at the bottom for the soft-key bar.
   */
  int height = 320 - 2 * this.y;

  void addItem(Widget widget)
  {
    // Every added widget reports its events to this screen's onEvent.
    widget.listener = this;
    this.components.addElement(widget);
  }

  /** The key step: the back key (right soft key) calls goBack(). */
  public void update()
  {
    // Subclasses call super.update() first, then update their focused widget.
    if (GameConfig.keyBack)
      goBack();
  }

  public void onEvent(Object source, int eventType)
  {
  }

  public void goBack()
  {
  }

  /** A two-tab bar, added to the screen. */
  ItemList makeTabBar(String tab0, String tab1, int x, int y, int w, int h, int gap)
  {
    TabBar bar = new TabBar(tab0, tab1, this.font, gap);
    bar.setBounds(x, y, w, h);
    addItem(bar);
    return bar;
  }

  /** A scroll panel over the content; LEFT/RIGHT move its rows' cursors. */
  ItemList scrollPanel()
  {
    ItemList panel = new ScrollPanel();
    panel.editable = true;
    panel.setBounds(this.x, this.y, this.width, this.height);
    return panel;
  }

  /** Ends a list of n records: the empty hint when there are none, else the pager. */
  void endList(ItemList list, int n, int total, int page)
  {
    if (n == 0)
      list.addItem(GameCanvas.makeEmptyHint(list.viewWidth, (byte)(this.screenWidth / 40)));
    else
      GameCanvas.addPager(list, this.screenWidth, total, page);
  }

  public void paint(Graphics g)
  {
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, this.screenWidth, 320);
    g.setColor(0x59A9DE);
    g.fillRect(0, 0, this.screenWidth, this.y);
    g.setFont(GameCanvas.smallFont);
    g.setColor(0xFFFFFF);
    // This centres the title vertically in the 25-pixel bar.
    g.drawString(this.title, this.screenWidth / 2, (this.y - GameCanvas.smallFont.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
    // The lock keeps the widget list from changing mid-paint while another holder of the same lock
    // works on it.
    synchronized (this.components)
    {
      for (int i = 0; i < this.components.size(); i++)
        ((Widget)this.components.elementAt(i)).paint(g);
    }
    if (this.screenMode == 2)
    {
      g.setColor(0x59A9DE);
      // The bar spans from the content's bottom to 320, which is 25 pixels with the defaults.
      g.fillRect(0, this.y + this.height, this.screenWidth, 320 - this.y - this.height);
      g.setColor(0xFFFFFF);
      g.drawString("确定", 4, 318, Graphics.BOTTOM | Graphics.LEFT);
      g.drawString("返回", this.screenWidth - 4, 318, Graphics.BOTTOM | Graphics.RIGHT);
    }
  }
}
