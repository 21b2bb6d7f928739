import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * What a community screen holds in its components: a box with a font, painted each frame, that
 * reports to its listener screen when it is activated.
 */
abstract class Widget
{
  int x;
  int y;
  int width;
  int height;
  Font font;
  /**
   * Gets onEvent when the widget is activated, as TabBar reports its changes.
   */
  BaseScreen listener;

  public abstract void paint(Graphics g);

  /** The key step while the widget has focus; most widgets have none. */
  public void update()
  {
  }
}
