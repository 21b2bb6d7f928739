/** The community screen to show (GameData.gameState): the canvas opens the screen of nextState. */
final class GameState
{
  /**
   * 2 the network question and sign-in, 0 and 3 the home, 5 friends, 52 add friend, 9 messages,
   * 111 a friend's home page; -1 leaves the community.
   */
  int nextState;
}
