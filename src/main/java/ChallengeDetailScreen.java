import java.util.Vector;

/**
 * A challenge's details (state 112, ChallengeSession.challenge): its text, then its results from
 * the server, paged; ChallengeRemoveThread fetches the page and swaps the rebuilt list in. Back goes
 * to the challenges (6).
 */
final class ChallengeDetailScreen extends BaseScreen
{
  ItemList resultList;
  /** The page of results shown, one text each. */
  private Vector results;
  private int page = 1;
  private int total;

  ChallengeDetailScreen()
  {
    this.title = "挑战详情";
    this.screenMode = 2;
    GameData.showLoading();
    // resultList is null until the thread builds it, so the first update depends on that build.
    new ChallengeRemoveThread(this).start();
  }

  public final void update()
  {
    super.update();
    this.resultList.update();
  }

  public final void onEvent(Object source, int eventType)
  {
    ListEntry entry = (ListEntry)this.resultList.selectedItem();
    // Row kind 1 is the pager row. pageStep moves the page, then the results are fetched again.
    if (entry.rowKind == 1)
    {
      this.page += GameCanvas.pageStep(entry);
      GameData.showLoading();
      new ChallengeRemoveThread(this).start();
    }
  }

  public final void goBack()
  {
    GameData.gameState.nextState = 6;
  }

  /** Fetches the page of results. */
  static void fetchResults(ChallengeDetailScreen screen)
  {
    screen.results = GameData.loadChallengeResults(ChallengeSession.challenge.id, screen.page, 10);
    // The server's total and page replace the local ones, so an out-of-range page request is
    // corrected.
    screen.total = GameData.listTotal;
    screen.page = GameData.listPage;
  }

  /** Builds selectedItem: the challenge's text, then the page of results. */
  static void buildResultList(ChallengeDetailScreen screen)
  {
    ItemList panel = screen.scrollPanel();
    // The challenge's text is the first row, in 0x59A9DE, the title bar's blue.
    panel.addEntry(GameCanvas.textRow(panel, null, ChallengeSession.challenge.text, 5876190));
    for (int i = 0; i < screen.results.size(); i++)
      panel.addEntry(GameCanvas.textRow(panel, null, (String)screen.results.elementAt(i), 0));
    screen.endList(panel, screen.results.size(), screen.total, screen.page);
    // The list is assigned last, so the screen swaps only to a fully built list.
    screen.resultList = panel;
  }
}
