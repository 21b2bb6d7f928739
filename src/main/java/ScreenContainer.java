import java.util.Vector;

/** Holds a screen's widgets, in paint order. Worker threads swap list panels in and out of it. */
class ScreenContainer
{
  /**
   * Vector's methods are synchronized, so single adds and removes from worker threads keep it
   * consistent.
   */
  Vector components = new Vector();
}
