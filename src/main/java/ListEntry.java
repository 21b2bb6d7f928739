import javax.microedition.lcdui.Graphics;

/** One list row: a RowContent of cells, as wide as the list's view. */
class ListEntry extends MenuItem
{
  RowContent row;

  ListEntry()
  {
    super(0, "", GameCanvas.font);
  }

  /** Sets (or sets again after the cells changed) the row; the entry takes the row's height. */
  void setRow(RowContent row)
  {
    this.row = row;
    // The row takes the entry's current width, so set the width before calling setRow.
    row.contentWidth = this.width;
    // The height is copied, not linked, so call setRow again whenever the row's height changes.
    this.height = row.height;
  }

  public void paint(Graphics g)
  {
    this.row.paint(g, this.x, this.y);
  }
}
