/*
 * Shows two labelled tabs side by side and moves the selection with LEFT and RIGHT, telling the
 * listener screen of each change through onEvent with the game action that caused it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A row of tabs (BaseScreen.makeTabBar); LEFT/RIGHT change the tab and report it to the screen. */
final class TabBar extends ItemList
{
  TabBar(String tab0, String tab1, Font font, int gap)
  {
    this.font = font;
    this.spacing = gap;
    addItem(new MenuItem(0, tab0, font));
    addItem(new MenuItem(0, tab1, font));
    this.selectedIndex = 0;
  }

  public void update()
  {
    int action = KeyState.gameAction;
    int i = this.selectedIndex + (action == Canvas.LEFT ? -1 : action == Canvas.RIGHT ? 1 : 0);
    // Stops at the ends: LEFT on tab 0 or RIGHT on the last tab changes nothing and sends no
    // event.
    if (i != this.selectedIndex && i >= 0 && i < this.items.size())
    {
      this.selectedIndex = i;
      this.listener.onEvent(this, action);
    }
  }

  public void paint(Graphics g)
  {
    // Each tab gets an equal share of the width less one gap; e.g. width 240, gap 6 and two tabs
    // give w 117, so each box is 111 wide and starts 6 pixels into its share.
    int w = (this.width - this.spacing) / this.items.size();
    g.setFont(this.font);
    for (int i = 0; i < this.items.size(); i++)
    {
      boolean on = i == this.selectedIndex;
      g.setColor(on ? (this.focused ? 0x3296D4 : 0x59A9DE) : 0xD8ECF8);
      g.fillRect(this.x + this.spacing + i * w, this.y + 2, w - this.spacing, this.height - 2);
      g.setColor(on ? 0xFFFFFF : 0);
      g.drawString(((MenuItem)this.items.elementAt(i)).label, this.x + this.spacing + i * w + (w - this.spacing) / 2,
        this.y + (this.height - this.font.getHeight()) / 2 + 1, Graphics.TOP | Graphics.HCENTER);
    }
  }
}
