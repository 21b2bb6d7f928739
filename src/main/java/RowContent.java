import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The cells of one list row, on one or more lines, with a cursor over the selectable cells
 * (children); LEFT/RIGHT in the list move the cursor.
 */
class RowContent
{
  /** Gap between cells on a line. */
  int columnGap;
  /** Space above the first line and below the last. */
  int rowPadding;
  /** Space between lines. */
  int lineGap;
  boolean selectable;
  Font font;
  int contentWidth;
  int height;
  /** Every cell, in order; x is xOffset, y the line's y, both inside the row. */
  Vector cells = new Vector();
  /** The cells the cursor moves over; the callers fill it. */
  Vector children = new Vector();
  /** The row is the selection of a focused list and shows its cursor. */
  boolean focused;
  int cursor = -1;

  /** A new cell starting a new line. */
  MenuItem addLabel(String text, int color)
  {
    MenuItem cell = new MenuItem(color, text, this.font);
    addOnNewLine(cell);
    return cell;
  }

  /** A new cell on the current line, after the last cell. */
  MenuItem addRightLabel(String text, int color)
  {
    MenuItem cell = new MenuItem(color, text, this.font);
    addItem(cell);
    return cell;
  }

  /** Appends a cell on the current line, after the last cell. */
  void addItem(MenuItem cell)
  {
    if (this.cells.size() == 0)
    {
      addOnNewLine(cell);
      return;
    }
    MenuItem last = (MenuItem)this.cells.lastElement();
    // The cell starts after the previous cell plus columnGap, on that cell's line.
    cell.xOffset = last.xOffset + last.width + this.columnGap;
    cell.y = last.y;
    add(cell);
  }

  /** Appends a cell at the start of a new line. */
  void addOnNewLine(MenuItem cell)
  {
    cell.xOffset = 0;
    // A new line starts at the previous bottom (height less the padding) plus lineGap. With
    // rowPadding 2, lineGap 3 and a 12-high first line, height is 16 and the next y is 17.
    cell.y = this.cells.size() == 0 ? this.rowPadding : this.height - this.rowPadding + this.lineGap;
    add(cell);
  }

  private void add(MenuItem cell)
  {
    this.cells.addElement(cell);
    // The height only grows, to the lowest cell bottom plus rowPadding.
    this.height = Math.max(this.height, cell.y + cell.height + this.rowPadding);
  }

  /** Puts the cursor on child i (-1 when the row has no children). */
  void setCursor(int i)
  {
    // With no children the cursor stays -1, whatever i is.
    this.cursor = this.children.size() == 0 ? -1 : i;
  }

  void paint(Graphics g, int x, int y)
  {
    g.setFont(this.font);
    for (int i = 0; i < this.cells.size(); i++)
    {
      MenuItem cell = (MenuItem)this.cells.elementAt(i);
      // cursor >= 0 guards elementAt. A cell is highlighted only if it is itself in children.
      boolean on = this.focused && this.cursor >= 0 && this.children.elementAt(this.cursor) == cell;
      if (on)
      {
        g.setColor(0x3296D4);
        // The highlight reaches one pixel past each side of the text.
        g.fillRect(x + cell.xOffset - 1, y + cell.y, cell.width + 2, cell.height);
      }
      g.setColor(on ? 0xFFFFFF : cell.color);
      g.drawString(cell.label, x + cell.xOffset, y + cell.y, Graphics.TOP | Graphics.LEFT);
    }
  }
}
