/*
 * Builds an enemy's stats for a given level from a bundled binary table. The constructor clears
 * all state, decodes the enemy's row into 28 ints in rawData, then applyLevel splits those ints
 * into base values, skill ids, resistances and per-level growths. It combines them into the public
 * combat stats, scaled by the global difficulty setting. loadEnemyData must run before applyLevel,
 * because applyLevel only reads what the load left in rawData.
 */
import java.io.InputStream;

public final class EnemyStats {
    private int[] rawData;
    private String enemyName;
    public String displayName;

    public int enemyId;
    public int level;
    public int hp;
    public int maxHp;
    public int attack;
    public int defense;
    public int critRate;
    public int evasion;
    public int gold;
    public int[] resistances = new int[]{0, 0, 0, 0};

    private int baseMaxHp;
    private int baseMp;
    private int baseAttack;
    private int baseDefense;
    private int baseCritRate;
    private int baseEvasion;
    private int baseGold;
    private int baseExtra;
    public int[] skillIds = new int[]{0, 0, 0};
    private int[] baseResistances = new int[]{0, 0, 0, 0};

    private int hpGrowth;
    private int mpGrowth;
    private int attackGrowth;
    private int defenseGrowth;
    private int critRateGrowth;
    private int evasionGrowth;
    private int goldGrowth;
    private int expGrowth;
    private int[] resistanceGrowth = new int[]{0, 0, 0, 0};

    EnemyStats(int enemyId, int level) {
        // reset runs first because it zeroes enemyId and level, which are assigned right after it.
        reset();
        this.enemyId = enemyId;
        this.level = level;

        // With a negative id nothing is loaded, so rawData stays all zero and enemyName stays
        // null; applyLevel then yields zero stats and a null displayName.
        if (enemyId >= 0) {
            loadEnemyData("/enemy_data", enemyId);
        }

        applyLevel(level);
    }

    /**
     * The fixed-size arrays are cleared in place rather than replaced, while rawData gets a fresh
     * 28-slot buffer for loadEnemyData to fill.
     */
    private void reset() {
        rawData = new int[28];
        enemyName = null;
        displayName = null;
        enemyId = 0;
        level = 0;
        hp = 0;
        maxHp = 0;
        attack = 0;
        defense = 0;
        critRate = 0;
        evasion = 0;
        gold = 0;

        for (int i = 0; i < resistances.length; i++) {
            resistances[i] = 0;
        }

        baseMaxHp = 0;
        baseMp = 0;
        baseAttack = 0;
        baseDefense = 0;
        baseCritRate = 0;
        baseEvasion = 0;
        baseGold = 0;
        baseExtra = 0;

        for (int i = 0; i < skillIds.length; i++) {
            skillIds[i] = 0;
        }

        for (int i = 0; i < baseResistances.length; i++) {
            baseResistances[i] = 0;
        }

        hpGrowth = 0;
        mpGrowth = 0;
        attackGrowth = 0;
        defenseGrowth = 0;
        critRateGrowth = 0;
        evasionGrowth = 0;
        goldGrowth = 0;
        expGrowth = 0;

        for (int i = 0; i < resistanceGrowth.length; i++) {
            resistanceGrowth[i] = 0;
        }
    }

    private void applyLevel(int level) {
        int idx = 0;
        displayName = enemyName;
        // slot 0 of the record is skipped; stats start at slot 1
        idx++;
        // Field order must match the record layout: 8 base stats, 3 skill ids, 4 resistances, 8
        // growths, 4 resistance growths, 27 values after the skipped slot, 28 in all.
        baseMaxHp = rawData[idx++];
        baseMp = rawData[idx++];
        baseAttack = rawData[idx++];
        baseDefense = rawData[idx++];
        baseCritRate = rawData[idx++];
        baseEvasion = rawData[idx++];
        baseGold = rawData[idx++];
        baseExtra = rawData[idx++];

        int i;
        for (i = 0; i < skillIds.length; i++) {
            skillIds[i] = rawData[idx++];
        }

        for (i = 0; i < baseResistances.length; i++) {
            baseResistances[i] = rawData[idx++];
        }

        hpGrowth = rawData[idx++];
        mpGrowth = rawData[idx++];
        attackGrowth = rawData[idx++];
        defenseGrowth = rawData[idx++];
        critRateGrowth = rawData[idx++];
        evasionGrowth = rawData[idx++];
        goldGrowth = rawData[idx++];
        expGrowth = rawData[idx++];

        for (i = 0; i < resistanceGrowth.length; i++) {
            resistanceGrowth[i] = rawData[idx++];
        }

        // Each stat is base + level * growth. With base HP 100, growth 10 and level 5, that is
        // 150, giving 300 HP on difficulty 0, 450 on 1 and 600 on 2. Defense is scaled by 3/4 on
        // 0, left as is on 1 and scaled by 3/2 on 2. The other stats are unscaled on all three.
        if (GameConfig.difficulty == 0) {
            // Addition binds tighter than the shift, so the whole sum is doubled and hp and maxHp
            // start equal.
            hp = maxHp = baseMaxHp + level * hpGrowth << 1;
            attack = baseAttack + level * attackGrowth;
            // Integer division truncates: a defense of 30 becomes 90 / 4 = 22.
            defense = (baseDefense + level * defenseGrowth) * 3 / 4;
            critRate = baseCritRate + level * critRateGrowth;
            evasion = baseEvasion + level * evasionGrowth;
            gold = baseGold + level * goldGrowth;

            for (i = 0; i < resistances.length; i++) {
                resistances[i] = baseResistances[i] + level * resistanceGrowth[i];
            }
        } else if (GameConfig.difficulty != 1) {
            if (GameConfig.difficulty == 2) {
                hp = maxHp = baseMaxHp + level * hpGrowth << 2;
                attack = baseAttack + level * attackGrowth;
                defense = (baseDefense + level * defenseGrowth) * 3 / 2;
                critRate = baseCritRate + level * critRateGrowth;
                evasion = baseEvasion + level * evasionGrowth;
                gold = baseGold + level * goldGrowth;

                for (i = 0; i < resistances.length; i++) {
                    resistances[i] = baseResistances[i] + level * resistanceGrowth[i];
                }
            }
        } else {
            hp = maxHp = (baseMaxHp + level * hpGrowth) * 3;
            attack = baseAttack + level * attackGrowth;
            defense = baseDefense + level * defenseGrowth;
            critRate = baseCritRate + level * critRateGrowth;
            evasion = baseEvasion + level * evasionGrowth;
            gold = baseGold + level * goldGrowth;

            for (i = 0; i < resistances.length; i++) {
                resistances[i] = baseResistances[i] + level * resistanceGrowth[i];
            }
        }

    }

    /**
     * Reads the whole table and keeps only row enemyId, decoding its byte pairs into rawData in
     * order.
     */
    private void loadEnemyData(String resPath, int enemyId) {
        try {
            byte[] header = new byte[2];
            InputStream is = getClass().getResourceAsStream(resPath);
            int outIdx = 0;
            // The name is fetched before the stream is read, so it is set even if decoding later
            // fails.
            enemyName = TextTable.getText("enemy_name", enemyId);

            // header: row count, values per row (two bytes each)
            is.read(header);
            // With 28 values per row, each row array is 56 bytes, two per stored value.
            byte[][] raw = new byte[header[0]][header[1] << 1];

            int row;
            for (row = 0; row < raw.length; row++) {
                is.read(raw[row]);
            }

            int[] values = new int[raw[enemyId].length];

            int i;
            for (i = 0; i < values.length; i++) {
                values[i] = raw[enemyId][i];
            }

            // each value is a high byte shifted by 7 plus a low byte
            for (i = 0; i < values.length; i++) {
                if (i % 2 == 0) {
                    // An even byte starts a slot at value << 7, and the following odd byte is
                    // added to it; for example, (1, 3) gives 131.
                    rawData[outIdx] = values[i] << 7;
                }

                if (i % 2 == 1) {
                    rawData[outIdx] += values[i];
                    outIdx++;
                }
            }

            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
