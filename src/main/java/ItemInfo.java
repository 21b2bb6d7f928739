/*
 * Loads one equipment record by id from the bundled resource "/zb_data" and unpacks its two-byte
 * values into a 27-slot int array. It copies those slots into named stat fields, then builds a
 * display name with an element suffix and a one-line description of the positive stats.
 * Construction runs in a fixed order: reset allocates the array, loadData fills it, and
 * buildDescription consumes and drops it. The static describe overloads return display text for
 * potions, skills, equipment and bag items. The bag-item overload builds a temporary ItemInfo to
 * name a recipe's result.
 */
import java.io.InputStream;

public final class ItemInfo
{
  /**
   * Filled from text table "zb_name" at the record index during loadData. It keeps its initial
   * value when the id is negative.
   */
  private String name = "";

  /**
   * Holds unpacked slot values only between loadData and buildDescription, which sets it to null.
   */
  private int[] rawData = null;

  String fullName = null;
  String description = "";
  int baseHp = 0;
  int baseMp = 0;
  int requiredLevel = 0;
  private int magic = 0;
  int attack = 0;
  int defense = 0;
  int life = 0;
  int qi = 0;
  int critical = 0;
  int evasion = 0;
  int accuracy = 0;

  int[] resistances = { 0, 0, 0, 0 };

  int extraA = 0;
  int extraB = 0;
  int extraC = 0;

  int[] specialBonus = { 0, 0, 0, 0 };

  int itemId = 0;

  int elementType = 0;

  int count = 0;

  int artifact = 0;

  // The equipment slot (0 weapon, 1 clothes, 2 shoes, 3 necklace, 4 ring), the weapon type 0-2
  // (weapons only) and the price.
  int classKind = 0;
  int weaponType = 0;
  int price = 0;

  ItemInfo(int id, int element, int count)
  {
    reset();
    this.itemId = id;
    this.elementType = element;
    this.count = count;
    // A negative id skips loading, so every stat reads zero from the freshly allocated array, and
    // a description is still built.
    if (id >= 0)
    {
      loadData("/zb_data", id);
    }

    buildDescription();
  }

  /**
   * Must run before loadData, which writes into the array allocated here.
   */
  private void reset()
  {
    // 27 slots: 11 scalar stats, 4 resistances, slot kind, weapon type, price, 1 skipped slot,
    // 3 extras, 4 bonuses and the artifact flag.
    this.rawData = new int[27];
    this.fullName = null;
    this.baseHp = 0;
    this.description = "";
    this.baseMp = 0;
    this.requiredLevel = 0;
    this.magic = 0;
    this.attack = 0;
    this.defense = 0;
    this.life = 0;
    this.qi = 0;
    this.critical = 0;
    this.evasion = 0;
    this.accuracy = 0;

    for (int i = 0; i < this.resistances.length; i++) {
      this.resistances[i] = 0;
    }

    this.extraA = 0;
    this.extraB = 0;
    this.extraC = 0;

    for (int i = 0; i < this.specialBonus.length; i++) {
      this.specialBonus[i] = 0;
    }

    this.artifact = 0;
  }

  /**
   * Reads rawData strictly in slot order with one running index, so the field order here must
   * match the record layout. Because rawData ends up null, a second call would hit a null array.
   */
  private void buildDescription() { int i = 0;
    this.fullName = this.name;
    this.baseHp = this.rawData[(i++)];
    this.baseMp = this.rawData[(i++)];
    this.requiredLevel = this.rawData[(i++)];
    this.magic = this.rawData[(i++)];
    this.attack = this.rawData[(i++)];
    this.defense = this.rawData[(i++)];
    this.life = this.rawData[(i++)];
    this.qi = this.rawData[(i++)];
    this.critical = this.rawData[(i++)];
    this.evasion = this.rawData[(i++)];
    this.accuracy = this.rawData[(i++)];

    for (int j = 0; j < this.resistances.length; j++) {
      this.resistances[j] = this.rawData[(i++)];
    }
    // Slots 15 to 17 hold the equipment slot, the weapon type and the price; slot 18 is skipped.
    this.classKind = this.rawData[(i++)];
    this.weaponType = this.rawData[(i++)];
    this.price = this.rawData[(i++)];
    i++;

    this.extraA = this.rawData[(i++)];
    this.extraB = this.rawData[(i++)];
    this.extraC = this.rawData[(i++)];

    for (int j = 0; j < this.specialBonus.length; j++) {
      this.specialBonus[j] = this.rawData[(i++)];
    }

    this.artifact = this.rawData[i];
    this.rawData = null;
    this.description = "";

    // Element values 1 to 5 each add their own suffix. Any other value leaves the name unchanged.
    if (this.elementType == 1)
    {
      this.fullName = new StringBuffer().append(this.fullName).append("(金)").toString();
    }
    else if (this.elementType == 2)
    {
      this.fullName = new StringBuffer().append(this.fullName).append("(木)").toString();
    }
    else if (this.elementType == 3)
    {
      this.fullName = new StringBuffer().append(this.fullName).append("(水)").toString();
    }
    else if (this.elementType == 4)
    {
      this.fullName = new StringBuffer().append(this.fullName).append("(火)").toString();
    }
    else if (this.elementType == 5)
    {
      this.fullName = new StringBuffer().append(this.fullName).append("(土)").toString();
    }
    
    if (this.artifact == 1)
    {
      this.description = new StringBuffer().append(this.description).append("神器").toString();
    }

    // Example: artifact 1, name 剑, element 1, level 10 and attack 5, with all else zero, gives
    // 神器剑(金)装备需要等级10,攻5。
    this.description = new StringBuffer().append(this.description).append(this.fullName).toString();

    this.description = new StringBuffer().append(this.description).append("装备需要等级").append(this.requiredLevel).toString();

    // Each stat is appended only when positive, so zero and negative values never appear.
    if (this.attack > 0)
    {
      this.description = new StringBuffer().append(this.description).append(",攻").append(getAttack()).toString();
    }

    if (this.defense > 0)
    {
      this.description = new StringBuffer().append(this.description).append(",防").append(getDefense()).toString();
    }

    if (this.life > 0)
    {
      this.description = new StringBuffer().append(this.description).append(",命+").append(getLife()).toString();
    }

    if (this.qi > 0)
    {
      this.description = new StringBuffer().append(this.description).append(",气").append(getQi()).toString();
    }

    if (this.critical > 0)
    {
      this.description = new StringBuffer().append(this.description).append(",暴").append(this.critical).toString();
    }

    if (this.evasion > 0)
    {
      this.description = new StringBuffer().append(this.description).append(",闪").append(this.evasion).toString();
    }

    if (this.accuracy > 0)
    {
      this.description = new StringBuffer().append(this.description).append(",准").append(this.accuracy).toString();
    }

    // Each pass checks only its own index, so resistances always print in order 0 to 3, each only
    // when positive.
    for (int j = 0; j < this.resistances.length; j++) {
      if ((j == 0) && (this.resistances[0] > 0))
      {
        this.description = new StringBuffer().append(this.description).append(",冰抗").append(this.resistances[0]).toString();
      }
      if ((j == 1) && (this.resistances[1] > 0))
      {
        this.description = new StringBuffer().append(this.description).append(",毒抗").append(this.resistances[1]).toString();
      }
      if ((j == 2) && (this.resistances[2] > 0))
      {
        this.description = new StringBuffer().append(this.description).append(",混乱抗").append(this.resistances[2]).toString();
      }
      if ((j == 3) && (this.resistances[3] > 0))
      {
        this.description = new StringBuffer().append(this.description).append(",抗").append(this.resistances[3]).toString();
      }
    }

    this.description = new StringBuffer().append(this.description).append("。").toString(); }

  public final int getLife()
  {
    return this.life;
  }

  public final int getQi()
  {
    return this.qi;
  }

  public final int getMagic()
  {
    return this.magic;
  }

  public final int getAttack()
  {
    return this.attack;
  }

  public final int getDefense()
  {
    return this.defense;
  }

  private void loadData(String path, int index)
  {
    try
    {
      // Header byte 0 is the record count and byte 1 is the number of values per record. Each
      // value takes two bytes, hence header[1] << 1. For example, a header of 3, 27 means three
      // records of 54 bytes.
      byte[] header = new byte[2];
      InputStream in = getClass().getResourceAsStream(path);

      int i = 0;

      this.name = TextTable.getText("zb_name", index);
      in.read(header);

      byte[][] records = new byte[header[0]][header[1] << 1];
      // Every record is read in sequence, since the stream has to pass the earlier ones to reach
      // the chosen index.
      for (int j = 0; j < records.length; j++) {
        in.read(records[j]);
      }

      int[] values = new int[records[index].length];
      for (int j = 0; j < values.length; j++) {
        values[j] = records[index][j];
      }
     
      // Each value is stored as two bytes: high 7 bits first, then the low part
      for (int j = 0; j < values.length; j++)
      {
        if (j % 2 == 0)
        {
          // Example: the pair 3, 20 gives 3 << 7 = 384, then 384 + 20 = 404 in one slot. The index
          // advances only after the odd byte.
          this.rawData[i] = (values[j] << 7);
        }
        if (j % 2 == 1)
        {
          this.rawData[i] += values[j];
          i++;
        }
      }
      in.close();
    }
    catch (Exception e)
    {
      // Any exception, such as a missing resource or an index past the record count, is printed
      // and swallowed. rawData then keeps the slots already filled, with the rest zero.
      e.printStackTrace();
    }
  }

  /** The description of a potion, from the text table "drug_desc" (line n = drug id n). */
  static String describe(DrugData drug)
  {
    return MenuText.text("drug_desc", drug.drugId);
  }

  /** The description of a skill, from the text table "skill_desc" (line n = skill id n); by
   * iconId, which keeps the id of a slot not learned yet. */
  static String describe(ActionData skill)
  {
    return MenuText.text("skill_desc", skill.iconId);
  }

  /** The description of an equipment stack. */
  static String describe(ItemInfo item)
  {
    return item.description;
  }

  /** The description of a forge recipe or forge material. */
  static String describe(BagItem item)
  {
    // A recipe's result is named through a fresh ItemInfo with element 0, so its name has no
    // suffix. Material ids are offset by 16, so materialA 17 reads materialNames[1].
    if (item.itemId >= BagItem.RECIPE)
    {
      return "打造" + new ItemInfo(item.resultId, 0, 0).fullName + "的图样，需要" + MenuText.materialNames[item.materialA - 16]
          + "和" + MenuText.materialNames[item.materialB - 16] + "各一个，胆魄值1点。";
    }
    // Other bag items use their item id as the line in the potion description table.
    return MenuText.text("drug_desc", item.itemId);
  }
}
