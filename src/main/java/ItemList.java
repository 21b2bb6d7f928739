import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A vertical list of items with one selected. While it has focus (focused) UP/DOWN move the
 * selection, LEFT/RIGHT the selected row's cursor (editable lists) and FIRE reports the list to its
 * listener. Items are placed inside the list; it scrolls to keep the selection in view.
 */
class ItemList extends Widget
{
  Vector items = new Vector();
  /**
   * -1 means nothing is selected.
   */
  int selectedIndex = -1;
  /** The list has focus (a new list has). */
  boolean focused = true;
  /** Rows have their own cell cursor. */
  boolean editable;
  int spacing;
  int padding;
  int viewWidth;
  int scrollY;

  void setWidth(int w)
  {
    this.width = w;
    // padding must be set before this, or viewWidth is computed from the old padding.
    this.viewWidth = w - 2 * this.padding;
  }

  void setBounds(int x, int y, int w, int h)
  {
    this.x = x;
    this.y = y;
    this.height = h;
    setWidth(w);
  }

  void addItem(MenuItem item)
  {
    item.list = this;
    this.items.addElement(item);
  }

  void addEntry(ListEntry entry)
  {
    addItem(entry);
  }

  void selectItem(MenuItem item)
  {
    // An item not in the list gives index -1, which clears the selection.
    select(this.items.indexOf(item));
  }

  void select(int i)
  {
    this.selectedIndex = i;
    layoutItems();
  }

  MenuItem selectedItem()
  {
    return this.selectedIndex < 0 ? null : (MenuItem)this.items.elementAt(this.selectedIndex);
  }

  /** After focus was given or the list rebuilt: selects the first item if none is. */
  void relayout()
  {
    if (this.selectedIndex == -1 && this.items.size() > 0)
      this.selectedIndex = 0;
    layoutItems();
  }

  /** Removes the selected item (its data was just removed), if any, and lays the list out again. */
  void refresh()
  {
    if (this.selectedIndex >= 0)
    {
      this.items.removeElementAt(this.selectedIndex);
      // The index is clamped to the new last item. Removing the only item leaves -1.
      this.selectedIndex = Math.min(this.selectedIndex, this.items.size() - 1);
    }
    layoutItems();
  }

  public void update()
  {
    int action = KeyState.gameAction;
    MenuItem item = selectedItem();
    // Selection stops at either end; it does not wrap.
    if (action == Canvas.UP && this.selectedIndex > 0)
      select(this.selectedIndex - 1);
    else if (action == Canvas.DOWN && this.selectedIndex < this.items.size() - 1)
      select(this.selectedIndex + 1);
    else if ((action == Canvas.LEFT || action == Canvas.RIGHT) && this.editable && item instanceof ListEntry)
    {
      RowContent row = ((ListEntry)item).row;
      int n = row.children.size();
      if (n > 0)
        row.cursor = (row.cursor + (action == Canvas.LEFT ? n - 1 : 1)) % n;
    }
    else if (action == Canvas.FIRE && item != null)
      this.listener.onEvent(this, action);
  }

  /** Places the items top-down, marks the selected row and scrolls it into view. */
  void layoutItems()
  {
    // y is relative to the list's top. paint() translates by the list origin and scrollY.
    int top = this.padding;
    for (int i = 0; i < this.items.size(); i++)
    {
      MenuItem item = (MenuItem)this.items.elementAt(i);
      item.y = top;
      top += item.height + this.spacing;
      if (item instanceof ListEntry)
        ((ListEntry)item).row.focused = this.focused && i == this.selectedIndex;
    }
    MenuItem item = selectedItem();
    if (item != null)
    {
      // Scrolls down until the selected item's bottom edge is in view. For example, height 100
      // with an item at y 120 and 20 tall gives scrollY 40.
      if (item.y + item.height - this.scrollY > this.height)
        this.scrollY = item.y + item.height - this.height;
      // This check runs second, so an item taller than the view keeps its top visible.
      if (item.y - this.padding < this.scrollY)
        this.scrollY = item.y - this.padding;
    }
    else if (this.items.size() == 0)
      this.scrollY = 0;
  }

  public void paint(Graphics g)
  {
    // The layout is redone on every paint, so height changes show without an explicit call.
    layoutItems();
    // The caller's clip is saved here and restored at the end, and the translate is undone
    // exactly.
    int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
    g.clipRect(this.x, this.y, this.width, this.height);
    g.translate(this.x + this.padding, this.y - this.scrollY);
    for (int i = 0; i < this.items.size(); i++)
    {
      MenuItem item = (MenuItem)this.items.elementAt(i);
      item.paint(g);
      if (this.focused && i == this.selectedIndex)
        item.paintOverlay(g, 0x3296D4);
    }
    g.translate(-this.x - this.padding, this.scrollY - this.y);
    g.setClip(cx, cy, cw, ch);
  }
}
