/**
 * The last key's MIDP game action (Canvas.UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8; 0 none) for the
 * community screens. The canvas sets both fields on a key press and clears them after the frame.
 */
final class KeyState
{
  static int keyAction;
  /**
   * The canvas clears both after the frame, so a held key acts only once per press.
   */
  static int gameAction;
}
