import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A framed caption, filled while it has focus or is the selection of a focused list; update()
 * (FIRE while focused) reports it to its screen.
 */
class ButtonItem extends MenuItem
{
  /** The button has focus. */
  boolean focused;
  /** Horizontal text anchor (Graphics.HCENTER = 1 centres the caption). */
  int anchor;

  ButtonItem(String text, Font font, int width)
  {
    // The height comes from the superclass. Only the width is set here.
    super(0, text, font);
    this.width = width;
  }

  ButtonItem(String text, Font font)
  {
    this(text, font, font.stringWidth(text) + 16);
    // The padding is 16 pixels of width and 6 of height around the caption.
    this.height += 6;
    this.anchor = Graphics.HCENTER;
  }

  public void update()
  {
    // Event type 0. The screen's onEvent decides what the press means.
    this.listener.onEvent(this, 0);
  }

  public void paint(Graphics g)
  {
    // A button inside a list lights only while that list has focus and this button is its
    // selection.
    boolean on = this.focused || this.list != null && this.list.focused && this.list.selectedItem() == this;
    g.setColor(on ? 0x3296D4 : 0xD8ECF8);
    g.fillRect(this.x, this.y, this.width, this.height);
    g.setColor(0x59A9DE);
    g.drawRect(this.x, this.y, this.width - 1, this.height - 1);
    g.setFont(this.font);
    g.setColor(on ? 0xFFFFFF : 0);
    // An anchor other than HCENTER draws the caption 4 pixels from the left edge.
    g.drawString(this.label, this.anchor == Graphics.HCENTER ? this.x + this.width / 2 : this.x + 4,
      this.y + (this.height - this.font.getHeight()) / 2, this.anchor | Graphics.TOP);
  }
}
