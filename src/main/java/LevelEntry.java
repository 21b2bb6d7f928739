/** A level a challenge is fought in: its id, its name and its enemies {kind, level}. */
final class LevelEntry
{
  String levelId;
  String name;
  /**
   * One {kind, level} pair per enemy. The array is stored as given.
   */
  int[][] enemies;

  LevelEntry(String levelId, String name, int[][] enemies)
  {
    this.levelId = levelId;
    this.name = name;
    this.enemies = enemies;
  }
}
