/*
 * Paints a menu item's label centred in a box that starts at the middle of the screen. When the
 * item is its list's selected one, a background fill is drawn first, with a different fill and
 * text colour depending on whether the list has focus. paintOverlay draws nothing.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class TextItem extends MenuItem
{
  private BaseScreen screen;

  TextItem(BaseScreen screen, String text, Font font)
  {
    super(0, text, font);
    this.screen = screen;
  }

  public final void paint(Graphics graphics)
  {
    if (this.list.selectedItem() == this)
    {
      if (this.list.focused)
      {
        graphics.setColor(3315412);
        graphics.fillRect(this.screen.screenWidth / 2, this.y + 1, this.width, this.height - 1);
        graphics.setColor(16777215);
        // Anchor 17 is Graphics.HCENTER | Graphics.TOP. The shift applies to the whole difference,
        // so an item height of 20 with a 14-pixel font puts the text 3 pixels down.
        graphics.drawString(this.label, this.screen.screenWidth / 2 + this.width / 2, this.y + (this.height - graphics.getFont().getHeight() >> 1), 17);return;
      }
      graphics.setColor(16777215);
      graphics.fillRect(this.screen.screenWidth / 2, this.y + 1, this.width, this.height - 1);
    }
    graphics.setColor(0);
    graphics.drawString(this.label, this.screen.screenWidth / 2 + this.width / 2, this.y + (this.height - graphics.getFont().getHeight() >> 1), 17);
  }

  public final void paintOverlay(Graphics graphics, int color)
  {
  }
}
