import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The party: members 0-3 with their hp, mp, rage, level and experience, the gold, the bag, each
 * member's skills and the formations (specials) with their gauge. Per-member methods take the
 * member id.
 */
public final class BattleState {
    static final String[] heroNames = {"天佑", "灵儿", "铁牛", "玄明"};
    /**
     * Per member at level 1: 0 max HP, 1 max MP, 2 and 3 attack range, 4 defence, 5 accuracy %,
     * 6 evasion %, 7 critical %, 8-12 unused; growth per level: 13 attack, 14 defence, 15 HP, 16 MP.
     */
    static final int[][] stats = {
        {120, 40, 18, 24, 6, 5, 5, 10, 0, 0, 0, 0, 0, 4, 2, 20, 6},
        {90, 70, 12, 16, 4, 5, 10, 5, 0, 0, 0, 0, 0, 3, 1, 14, 10},
        {150, 30, 20, 28, 8, 0, 3, 8, 0, 0, 0, 0, 0, 5, 3, 25, 4},
        {80, 80, 14, 18, 3, 8, 8, 6, 0, 0, 0, 0, 0, 3, 1, 12, 12}};
    /** The skill ids in each member's six slots, -1 empty. */
    private static final int[][] SKILL_IDS = {
        {0, 1, 2, -1, -1, -1}, {3, 8, 11, 7, -1, -1}, {4, 5, 9, -1, -1, -1}, {6, 10, 12, -1, -1, -1}};
    /** The formations, in the order the leader learns them (one per ten levels). */
    private static final int[] SPECIAL_IDS = {13, 14, 15, 16, 17, 18};

    /** Member ids in battle, -1 empty. */
    int[] lineup = {0, 1, 2};
    private int[] hp = new int[4];
    private int[] mp = new int[4];
    private int[] rage = new int[4];
    private int[] levels = {1, 1, 1, 1};
    private int[] exp = new int[4];
    private int[] points = new int[4];
    int gold = 500;
    /** Capture points (胆魄值), one per enemy captured. */
    int courage;
    int captureTotal;
    int specialGauge;
    int specialIndex;
    ActionData[] specials = new ActionData[SPECIAL_IDS.length];
    ActionData[][] skills = new ActionData[4][6];
    Bag bag = new Bag();

    /** The party of a new game. */
    BattleState() {
        for (int m = 0; m < 4; m++) {
            hp[m] = getMaxHp(m);
            mp[m] = getMaxMp(m);
            for (int s = 0; s < 6; s++) {
                skills[m][s] = new ActionData(SKILL_IDS[m][s], 0);
            }
        }
        for (int i = 0; i < specials.length; i++) {
            specials[i] = new ActionData(SPECIAL_IDS[i], 0);
        }
        bag.addItem(0, 5);
        bag.addItem(1, 3);
        bag.addItem(2, 1);
    }

    int getHp(int m) {
        return hp[m];
    }

    void setHp(int m, int v) {
        hp[m] = v;
    }

    int getMaxHp(int m) {
        return stats[m][0] + (levels[m] - 1) * stats[m][15];
    }

    int getMp(int m) {
        return mp[m];
    }

    void setMp(int m, int v) {
        mp[m] = v;
    }

    int getMaxMp(int m) {
        return stats[m][1] + (levels[m] - 1) * stats[m][16];
    }

    int getRage(int m) {
        return rage[m];
    }

    void setRage(int m, int v) {
        rage[m] = v;
    }

    int getMinAttack(int m) {
        return stats[m][2] + (levels[m] - 1) * stats[m][13];
    }

    int getMaxAttack(int m) {
        return stats[m][3] + (levels[m] - 1) * stats[m][13];
    }

    int getDefense(int m) {
        return stats[m][4] + (levels[m] - 1) * stats[m][14];
    }

    int getAccuracy(int m) {
        return stats[m][5];
    }

    int getEvasion(int m) {
        return stats[m][6];
    }

    int getCritical(int m) {
        return stats[m][7];
    }

    int level(int m) {
        return levels[m];
    }

    void setLevel(int m, int v) {
        levels[m] = v;
    }

    int getExp(int m) {
        return exp[m];
    }

    void setExp(int m, int v) {
        exp[m] = v;
    }

    int getExpToNext(int m) {
        return levels[m] * 20;
    }

    /** Unspent skill points. */
    int potential(int m) {
        return points[m];
    }

    void setPotential(int m, int v) {
        points[m] = v;
    }

    void save(DataOutputStream out) throws IOException {
        for (int m = 0; m < 4; m++) {
            out.writeInt(hp[m]);
            out.writeInt(mp[m]);
            out.writeInt(rage[m]);
            out.writeInt(levels[m]);
            out.writeInt(exp[m]);
            out.writeInt(points[m]);
            for (int s = 0; s < 6; s++) {
                out.writeInt(skills[m][s].id);
                out.writeInt(skills[m][s].level);
            }
        }
        for (int i = 0; i < lineup.length; i++) {
            out.writeInt(lineup[i]);
        }
        out.writeInt(gold);
        out.writeInt(courage);
        out.writeInt(captureTotal);
        out.writeInt(specialGauge);
        out.writeInt(specialIndex);
        int n = bag.allItems == null ? 0 : bag.allItems.length;
        out.writeInt(n);
        for (int i = 0; i < n; i++) {
            out.writeInt(bag.allItems[i].itemId);
            out.writeInt(bag.allItems[i].count);
        }
    }

    /** Replaces this party with the one save wrote. */
    void load(DataInputStream in) throws IOException {
        for (int m = 0; m < 4; m++) {
            hp[m] = in.readInt();
            mp[m] = in.readInt();
            rage[m] = in.readInt();
            levels[m] = in.readInt();
            exp[m] = in.readInt();
            points[m] = in.readInt();
            for (int s = 0; s < 6; s++) {
                skills[m][s] = new ActionData(in.readInt(), in.readInt());
            }
        }
        for (int i = 0; i < lineup.length; i++) {
            lineup[i] = in.readInt();
        }
        gold = in.readInt();
        courage = in.readInt();
        captureTotal = in.readInt();
        specialGauge = in.readInt();
        specialIndex = in.readInt();
        bag = new Bag();
        for (int n = in.readInt(); n > 0; n--) {
            bag.addItem(in.readInt(), in.readInt());
        }
    }
}
