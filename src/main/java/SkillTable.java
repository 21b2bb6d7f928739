/**
 * The skills each member can learn: six slots per member id, with the level each slot needs and
 * the highest level a skill reaches.
 */
public final class SkillTable {
    /** The skill ids of each member's six slots, by member id (rows of ActionData.TABLE). */
    static final int[][] ids = {
        {0, 1, 2, 9, 10, 12}, {3, 8, 11, 7, 10, 12}, {4, 5, 9, 0, 1, 12}, {6, 10, 12, 3, 7, 11}};
    /** The level a member needs to learn the skill in each slot. */
    static final int[] requiredLevels = {1, 1, 1, 1, 8, 15};
    static final int MAX_LEVEL = 5;

    private SkillTable() {
    }
}
