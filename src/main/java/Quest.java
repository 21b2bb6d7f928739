/** A quest the player has taken: kill quests (type 1) count the enemies of kind targetId. */
public final class Quest {
    int type;
    boolean completed;
    /**
     * For a kill quest (type 1), the enemy kind counted.
     */
    int targetId;
    int progress;
    int goal;

    String name;
    String description;
}
