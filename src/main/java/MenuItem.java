import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A line of text in one colour; the base of list rows, buttons and input fields. */
class MenuItem extends Widget
{
  int color;
  /** The caption, or for an input field the text entered. */
  String label;
  /** For list rows: 0 = data row, 1 = pager row, 2 = empty hint, 3 = the 写信息 row. */
  int rowKind;
  /** x inside a RowContent. */
  int xOffset;
  ItemList list;

  MenuItem(int color, String text, Font font)
  {
    this.color = color;
    this.label = text;
    this.font = font;
    // The size is measured from the initial text only; changing label later does not resize the
    // item.
    this.width = font.stringWidth(text);
    this.height = font.getHeight();
  }

  public void paint(Graphics g)
  {
    g.setFont(this.font);
    g.setColor(this.color);
    g.drawString(this.label, this.x, this.y, Graphics.TOP | Graphics.LEFT);
  }

  /** Marks the item as the selection of a focused list. */
  public void paintOverlay(Graphics g, int color)
  {
    g.setColor(color);
    // The outline spans x-1 to x+width horizontally and y to y+height-1 vertically.
    g.drawRect(this.x - 1, this.y, this.width + 1, this.height - 1);
  }
}
