import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A caption and a box showing the text entered (label). The text is edited in a MIDP TextBox
 * opened by GameData.getController().edit(...).
 */
class InputField extends MenuItem
{
  String caption;
  int captionWidth;

  InputField(String caption, Font font, int width)
  {
    // The item starts with color 0 and an empty label. label later holds the text entered.
    super(0, "", font);
    this.caption = caption;
    this.captionWidth = font.stringWidth(caption);
    this.width = width;
    // Six extra px centre the text with 3 px above and below; see top in paint().
    this.height += 6;
  }

  void setCaptionWidth(int px)
  {
    // A form can give its fields one caption width so their boxes line up.
    this.captionWidth = px;
  }

  void setX(int x)
  {
    this.x = x;
  }

  public void paint(Graphics g)
  {
    int top = this.y + (this.height - this.font.getHeight()) / 2;
    g.setFont(this.font);
    g.setColor(0);
    g.drawString(this.caption, this.x, top, Graphics.TOP | Graphics.LEFT);
    g.setColor(0x59A9DE);
    // The -1s keep the outline inside width x height, since drawRect covers one pixel more than
    // its size.
    g.drawRect(this.x + this.captionWidth, this.y, this.width - this.captionWidth - 1, this.height - 1);
    g.setColor(0);
    g.drawString(this.label, this.x + this.captionWidth + 3, top, Graphics.TOP | Graphics.LEFT);
  }
}
