/*
 * Takes four pixels off the list's view width, and when the rows' total height with spacing
 * exceeds the panel it paints a track and a thumb in that strip.
 */
import javax.microedition.lcdui.Graphics;

/** An ItemList with a scroll bar at its right edge. */
class ScrollPanel extends ItemList
{
  void setWidth(int w)
  {
    super.setWidth(w);
    this.viewWidth -= 4;
  }

  public void paint(Graphics g)
  {
    super.paint(g);
    int total = 0;
    for (int i = 0; i < this.items.size(); i++)
      total += ((MenuItem)this.items.elementAt(i)).height + this.spacing;
    if (total > this.height)
    {
      g.setColor(0xD8ECF8);
      g.fillRect(this.x + this.width - 4, this.y, 4, this.height);
      g.setColor(0x59A9DE);
      // The thumb's top and length scale by height over total; e.g. height 100, total 400, scrollY
      // 200 puts a 25-pixel thumb 50 pixels down.
      g.fillRect(this.x + this.width - 4, this.y + this.scrollY * this.height / total, 4, this.height * this.height / total);
    }
  }
}
