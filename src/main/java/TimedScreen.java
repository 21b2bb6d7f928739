/**
 * A dialog callback. Put into GameData.popups[1] after show(message), it is drawn as a yes/no box;
 * the answer goes to choice (1 = yes) and onSelect() runs.
 */
abstract class TimedScreen
{
  int choice;
  String message;

  void show(String message)
  {
    this.message = message;
  }

  /**
   * Does nothing by default; subclasses read choice here.
   */
  public void onSelect()
  {
  }
}
