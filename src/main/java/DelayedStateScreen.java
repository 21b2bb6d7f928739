/**
 * Waits by sleeping 600 ms per onSelect() until choice is 1, then switches to state 3.
 */
final class DelayedStateScreen extends TimedScreen
{
  public final void onSelect()
  {
    if (this.choice == 1)
    {
      GameData.gameState.nextState = 3;
    }
    else
    {
      try
      {
        Thread.sleep(600L);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
    }
  }
}
