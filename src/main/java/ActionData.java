import java.io.IOException;

/**
 * A skill (also an enemy action, or a formation of the party's specials) at a level: one row of
 * TABLE, its name from the name table "skill_name" (line n = id n).
 */
public final class ActionData {
    /**
     * One row per id. Columns: maxTargets, costType (0 MP, 1 rage), cost, kind, hits, statusType,
     * extra, power, power growth per level, effect id, effect anim.
     * Skills: kind 0 attack, 1 heal, 2 attack buff, 3 crit buff, 4 heal and revive, 5 cleanse,
     * 7 hit buff; statusType 1 paralysis, 2 poison, 3 confusion, 4 armor break (extra = turns or %).
     * Formations (ids 13-18, cost = gauge): kind 0 damage all, 1 heal, 2 attack bonus,
     * 4 heal and revive, 8 random status, 9 double exp.
     */
    static final int[][] TABLE = {
        {3, 0, 10, 0, 2, 0, 0, 80, 5, 1, 0},
        {1, 0, 8, 0, 1, 4, 50, 120, 6, 2, 0},
        {1, 1, 50, 0, 3, 0, 0, 100, 5, 3, 0},
        {1, 0, 12, 1, 1, 0, 0, 40, 2, 4, 0},
        {3, 0, 15, 0, 1, 2, 3, 60, 4, 6, 0},
        {1, 0, 12, 0, 1, 1, 2, 70, 4, 7, 0},
        {1, 0, 14, 0, 1, 3, 2, 60, 4, 8, 0},
        {3, 0, 15, 2, 1, 0, 0, 20, 1, 9, 0},
        {1, 0, 30, 4, 1, 0, 0, 50, 2, 10, 0},
        {5, 1, 80, 0, 2, 0, 0, 120, 6, 11, 0},
        {3, 0, 12, 3, 1, 0, 3, 20, 1, 12, 0},
        {3, 0, 10, 5, 1, 0, 0, 0, 0, 13, 0},
        {3, 0, 12, 7, 1, 0, 3, 20, 1, 14, 0},
        {0, 0, 10, 1, 0, 0, 0, 20, 0, 25, 0},
        {0, 0, 12, 0, 0, 0, 0, 150, 0, 26, 0},
        {0, 0, 15, 8, 0, 0, 2, 0, 0, 27, 0},
        {0, 0, 15, 2, 0, 0, 0, 20, 0, 28, 0},
        {0, 0, 18, 4, 0, 0, 0, 30, 0, 29, 0},
        {0, 0, 20, 9, 0, 0, 0, 0, 0, 30, 0}};

    int id;
    int level;
    String name = "";
    String costText = "";
    int maxTargets;
    int costType;
    int cost;
    int kind;
    int hits;
    int statusType;
    int extra;
    int power;
    int[] effectIds;
    int[] effectAnims;

    /** A negative id is an empty skill slot. */
    ActionData(int id, int level) {
        this.id = id;
        this.level = level;
        // A negative id stops here, so an empty slot keeps name and costText "", iconId 0, and
        // null effectIds and effectAnims.
        if (id < 0) {
            return;
        }
        iconId = id;
        // The id must be 0 to 18, the rows of TABLE; any other id throws
        // ArrayIndexOutOfBoundsException.
        int[] r = TABLE[id];
        maxTargets = r[0];
        costType = r[1];
        cost = r[2];
        kind = r[3];
        hits = r[4];
        statusType = r[5];
        extra = r[6];
        // Power grows linearly with level. For example, row 0 at level 3 gives 80 + 3 * 5 = 95.
        power = r[7] + level * r[8];
        // There is one entry per hit plus one, so a formation with hits 0 still gets one entry.
        // Every entry holds the row's effect id and anim.
        effectIds = new int[hits + 1];
        effectAnims = new int[hits + 1];
        for (int i = 0; i < effectIds.length; i++) {
            effectIds[i] = r[9];
            effectAnims[i] = r[10];
        }
        try {
            name = TextTable.getText("skill_name", id);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // For example, row 0 gives "真气10" and row 2 gives "怒气50".
        costText = (costType == 0 ? "真气" : "怒气") + cost;
    }

    // The character menu's data: the highest level, the level needed to learn it, the icon.
    int maxLevel;
    int requiredLevel;
    int iconId;
}
