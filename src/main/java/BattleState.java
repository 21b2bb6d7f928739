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
    /** The formations, in the order the leader learns them (one per ten levels). */
    private static final int[] SPECIAL_IDS = {13, 14, 15, 16, 17, 18};

    /** Member ids in battle, -1 empty. */
    int[] lineup = {0, 1, 2};
    /**
     * These arrays are indexed by member id 0-3, not by lineup or party position.
     */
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
        // This must run before getMaxHp and getMaxMp, which read equipment through gear().
        startMenu();
        for (int m = 0; m < 4; m++) {
            hp[m] = getMaxHp(m);
            mp[m] = getMaxMp(m);
            recalcSkills(m);
        }
        for (int i = 0; i < specials.length; i++) {
            // At level 0 a formation's power is its base column alone.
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
        // For example, member 0 at level 3 with no gear has 120 + 2 * 20 = 160.
        return stats[m][0] + (levels[m] - 1) * stats[m][15] + gear(m, 0);
    }

    int getMp(int m) {
        return mp[m];
    }

    void setMp(int m, int v) {
        mp[m] = v;
    }

    int getMaxMp(int m) {
        return stats[m][1] + (levels[m] - 1) * stats[m][16] + gear(m, 1);
    }

    int getRage(int m) {
        return rage[m];
    }

    void setRage(int m, int v) {
        rage[m] = v;
    }

    int getMinAttack(int m) {
        // Both ends of the range share growth column 13. For example, member 0 at level 2 with no
        // gear has 22-28.
        return stats[m][2] + (levels[m] - 1) * stats[m][13] + gear(m, 2);
    }

    int getMaxAttack(int m) {
        return stats[m][3] + (levels[m] - 1) * stats[m][13] + gear(m, 2);
    }

    int getDefense(int m) {
        return stats[m][4] + (levels[m] - 1) * stats[m][14] + gear(m, 3);
    }

    int getAccuracy(int m) {
        // Accuracy, evasion and critical never grow with level, only with gear.
        return stats[m][5] + gear(m, 6);
    }

    int getEvasion(int m) {
        return stats[m][6] + gear(m, 5);
    }

    int getCritical(int m) {
        return stats[m][7] + gear(m, 4);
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
        // For example, level 5 needs 100 experience.
        return levels[m] * 20;
    }

    /** Unspent skill points. */
    int potential(int m) {
        return points[m];
    }

    void setPotential(int m, int v) {
        points[m] = v;
    }

    /**
     * load reads these fields in exactly this order. Any change here must be made there too, or
     * old saves misread.
     */
    void save(DataOutputStream out) throws IOException {
        for (int m = 0; m < 4; m++) {
            out.writeInt(hp[m]);
            out.writeInt(mp[m]);
            out.writeInt(rage[m]);
            out.writeInt(levels[m]);
            out.writeInt(exp[m]);
            out.writeInt(points[m]);
            for (int s = 0; s < 6; s++) {
                out.writeInt(skillLevels[m][s]);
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
        saveEquipment(out);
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
                skillLevels[m][s] = in.readInt();
            }
            // Skills are rebuilt only after all six levels of the member are read.
            recalcSkills(m);
        }
        for (int i = 0; i < lineup.length; i++) {
            lineup[i] = in.readInt();
        }
        gold = in.readInt();
        courage = in.readInt();
        captureTotal = in.readInt();
        specialGauge = in.readInt();
        specialIndex = in.readInt();
        // A fresh bag drops the current items. loadEquipment then adds the saved equipment stacks
        // to it.
        bag = new Bag();
        for (int n = in.readInt(); n > 0; n--) {
            bag.addItem(in.readInt(), in.readInt());
        }
        loadEquipment(in);
    }

    // The weapon type each member can use (0 sword, 1 spear, 2 fan), by member id.
    static final int[] WEAPON_TYPES = {0, 2, 1, 2};
    // Member ids in party order.
    int[] members = {0, 1, 2, 3};
    // Shown on the status page as 5 * percentLevel %.
    int percentLevel;
    // Chance events met (achievement 4).
    int eventCount;
    // Skill levels by member id and slot of SkillTable.ids, -1 not learned.
    int[][] skillLevels = {{0, 0, 0, -1, -1, -1}, {0, 0, 0, 0, -1, -1}, {0, 0, 0, -1, -1, -1}, {0, 0, 0, -1, -1, -1}};
    // Equipped items by slotOf(member) and slot 0-4 (0 weapon, 1 clothes, 2 shoes, 3 necklace,
    // 4 ring); itemId -1 is an empty slot.
    ItemInfo[][] equipment = new ItemInfo[4][5];
    // The equipment screen's candidates for one slot and their {itemId, element}; null when none.
    ItemInfo[] equipCandidates;
    int[][] equipOptions;

    // A new game's equipment, skill points and forge things.
    private void startMenu() {
        for (int m = 0; m < 4; m++) {
            for (int s = 0; s < 5; s++) {
                // Slot 0 starts with item id WEAPON_TYPES[m]. The other slots start empty (-1).
                equipment[m][s] = new ItemInfo(s == 0 ? WEAPON_TYPES[m] : -1, 1, 1);
            }
            setPotential(m, 2);
        }
        // Clothes, shoes, necklace, ring, a spear and a sword of level 8.
        int[] gear = {3, 4, 5, 6, 1, 7};
        for (int i = 0; i < gear.length; i++) {
            // Elements cycle 1 + i % 5, so they are 1, 2, 3, 4, 5, then 1.
            bag.addItem(gear[i], 1 + i % 5, 1);
        }
        bag.addItem(16, 2);
        bag.addItem(20, 2);
        bag.addItem(BagItem.RECIPE, 2);
        bag.addItem(BagItem.RECIPE + 1, 1);
        courage = 1;
    }

    // The bonus of a member's equipment to one stat: 0 max HP, 1 max MP, 2 attack, 3 defence,
    // 4 critical, 5 evasion, 6 accuracy, 7 magic.
    int gear(int m, int stat) {
        int sum = 0;
        for (int s = 0; s < 5; s++) {
            // The row is slotOf(m), so m must be in members.
            ItemInfo e = equipment[slotOf(m)][s];
            // stat must be 0-7.
            sum += new int[] {e.life, e.qi, e.attack, e.defense, e.critical, e.evasion, e.accuracy, e.getMagic()}[stat];
        }
        return sum;
    }

    // The attack shown in the menu: the middle of the battle's attack range.
    int attack(int m) {
        // Integer halving. For example, 18 and 24 give 21.
        return (getMinAttack(m) + getMaxAttack(m)) / 2;
    }

    int magic(int m) {
        return level(m) * 2 + gear(m, 7);
    }

    int weaponType(int m) {
        return WEAPON_TYPES[m];
    }

    // The row of equipment of a member: its place in members.
    int slotOf(int m) {
        int i = 0;
        // There is no bound: an m missing from members throws ArrayIndexOutOfBoundsException.
        while (members[i] != m) {
            i++;
        }
        return i;
    }

    // The bag's equipment for one slot.
    void refreshEquip(int slot, int m) {
        int n = 0;
        for (int i = 0; bag.equipItems != null && i < bag.equipItems.length; i++) {
            // Candidates are bag stacks whose classKind equals the slot number.
            if (bag.equipItems[i].classKind == slot) {
                n++;
            }
        }
        equipCandidates = n == 0 ? null : new ItemInfo[n];
        equipOptions = n == 0 ? null : new int[n][];
        for (int i = 0, k = 0; k < n; i++) {
            if (bag.equipItems[i].classKind == slot) {
                equipCandidates[k] = bag.equipItems[i];
                equipOptions[k++] = new int[] {bag.equipItems[i].itemId, bag.equipItems[i].elementType};
            }
        }
    }

    // Puts the bag's item (id, element) in a member's slot, the item there going back to the
    // bag; id -1 only takes it off. HP and MP stay within their new maximum.
    void setEquipment(int m, int slot, int itemId, int element) {
        ItemInfo old = equipment[slotOf(m)][slot];
        // The old item goes back to the bag first. The new one must be in the bag's equipment
        // stacks, or discard gets -1 and throws.
        if (old.itemId >= 0) {
            bag.addItem(old.itemId, old.elementType, 1);
        }
        if (itemId >= 0) {
            bag.discard(bag.equipIndex(itemId, element), 1);
        }
        equipment[slotOf(m)][slot] = new ItemInfo(itemId, element, 1);
        // Clamping follows the change, since a lower maximum can leave HP or MP above it.
        setHp(m, Math.min(getHp(m), getMaxHp(m)));
        setMp(m, Math.min(getMp(m), getMaxMp(m)));
    }

    // A stat as it would be with item (id, element) in the member's slot: 0 max HP, 1 max MP,
    // 2 attack, 3 defence, 4 critical, 5 magic.
    int preview(int m, int slot, int itemId, int element, int stat) {
        ItemInfo[] row = equipment[slotOf(m)];
        ItemInfo old = row[slot];
        // The row is swapped only for the reads and restored before returning, so equipment ends
        // unchanged.
        row[slot] = new ItemInfo(itemId, element, 1);
        int[] v = {getMaxHp(m), getMaxMp(m), attack(m), getDefense(m), getCritical(m), magic(m)};
        row[slot] = old;
        return v[stat];
    }

    int previewMaxHp(int m, int slot, int itemId, int element) {
        return preview(m, slot, itemId, element, 0);
    }

    int previewMaxMp(int m, int slot, int itemId, int element) {
        return preview(m, slot, itemId, element, 1);
    }

    int previewAttack(int m, int slot, int itemId, int element) {
        return preview(m, slot, itemId, element, 2);
    }

    int previewDefense(int m, int slot, int itemId, int element) {
        return preview(m, slot, itemId, element, 3);
    }

    int previewCritical(int m, int slot, int itemId, int element) {
        return preview(m, slot, itemId, element, 4);
    }

    int previewMagic(int m, int slot, int itemId, int element) {
        return preview(m, slot, itemId, element, 5);
    }

    // Rebuilds a member's skills from skillLevels. A slot not learned yet keeps its name and icon
    // for the menu but gets id -1, which keeps it out of battle.
    void recalcSkills(int m) {
        for (int s = 0; s < 6; s++) {
            skills[m][s] = new ActionData(SkillTable.ids[m][s], skillLevels[m][s]);
            skills[m][s].maxLevel = SkillTable.MAX_LEVEL;
            skills[m][s].requiredLevel = SkillTable.requiredLevels[s];
            if (skillLevels[m][s] < 0) {
                skills[m][s].id = -1;
            }
        }
    }

    // Uses a potion outside battle on members[who]: HP % and flat HP, MP % and flat MP (effects
    // 0-2), or rage (effect 3).
    void useItem(DrugData item, int who) {
        // who is a party position, mapped through members, not a member id.
        int m = members[who];
        if (item.effect == 3) {
            // Rage is capped at 100.
            setRage(m, Math.min(100, getRage(m) + item.amount));
            return;
        }
        // For example, max HP 160, amount 30 and flatHp 20 add 160 * 30 / 100 + 20 = 68, capped at
        // the maximum.
        setHp(m, Math.min(getMaxHp(m), getHp(m) + getMaxHp(m) * item.amount / 100 + item.flatHp));
        setMp(m, Math.min(getMaxMp(m), getMp(m) + getMaxMp(m) * item.mpPercent / 100 + item.flatMp));
    }

    void saveEquipment(DataOutputStream out) throws IOException {
        for (int m = 0; m < 4; m++) {
            for (int s = 0; s < 5; s++) {
                out.writeInt(equipment[m][s].itemId);
                out.writeInt(equipment[m][s].elementType);
            }
        }
        int n = bag.equipItems == null ? 0 : bag.equipItems.length;
        out.writeInt(n);
        for (int i = 0; i < n; i++) {
            out.writeInt(bag.equipItems[i].itemId);
            out.writeInt(bag.equipItems[i].elementType);
            out.writeInt(bag.equipItems[i].count);
        }
    }

    void loadEquipment(DataInputStream in) throws IOException {
        for (int m = 0; m < 4; m++) {
            for (int s = 0; s < 5; s++) {
                // Every equipped item comes back with count 1.
                equipment[m][s] = new ItemInfo(in.readInt(), in.readInt(), 1);
            }
        }
        for (int n = in.readInt(); n > 0; n--) {
            // Stacks are added through addItem, so equal id and element pairs merge into one
            // stack.
            bag.addItem(in.readInt(), in.readInt(), in.readInt());
        }
    }
}
