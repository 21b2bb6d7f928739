import javax.microedition.lcdui.Graphics;

/**
 * An actor on the battle screen: an ally, an enemy, the cursor or an effect. It plays its own
 * animation of a SpriteData (effects share one SpriteData per effect id), carries the floating
 * numbers drawn above it and the per-battle status counters.
 */
public final class BattleUnit {
    SpriteData sprite;
    int x;
    int y;
    boolean visible = true;
    /** False for a fallen enemy and for an ended effect; an inactive unit is not drawn. */
    boolean active = true;
    int anim = 0;
    private int frame = 0;

    // effects
    int effectId = 0;
    /** Effect kind given to spawnEffect: 2 death, 3 skill hit, 4 status icon, 5 spark, 6 special. */
    int effectKind = 0;
    int ownerIndex = 0;
    boolean isAlly = false;

    // numbers and rewards
    int damage = 0;
    int numberStyle = 0;
    int levelBefore = 0;
    int expGain = 0;
    int expLeft = 0;
    boolean[] popupActive = new boolean[5];
    int[] popupOffsetX = new int[5];
    int[] popupRise = new int[5];
    int[] popupPhase = new int[5];
    int[] popupType = new int[5];
    int[] popupIcon = new int[5];
    int[] popupValue = new int[5];

    // status
    int attackBonus = 0;
    int fireTimer = 0;
    int fireLevel = 0;
    int critTurns = 0;
    int critBonus = 0;
    int hitTurns = 0;
    int hitBonus = 0;
    int paralyzeTurns = 0;
    int poisonTurns = 0;
    int poisonDamage = 0;
    int confuseTurns = 0;

    /** side: 0 ally, 1 enemy, -1 cursor. */
    BattleUnit(SpriteData s, int side, int x, int y) {
        sprite = s;
        // Both the cursor (-1) and an enemy (1) get isAlly false.
        isAlly = side == 0;
        this.x = x;
        this.y = y;
    }

    /** An effect of the given kind, owned by unit ownerIndex. */
    BattleUnit(SpriteData s, int ownerIndex, int kind, int x, int y) {
        sprite = s;
        // An effect is never an ally, and its anim starts at 0.
        this.ownerIndex = ownerIndex;
        effectKind = kind;
        this.x = x;
        this.y = y;
    }

    /** Switches to animation a; the animation already playing goes on. */
    void setAnim(int a) {
        // Asking for the animation already playing does not restart it from frame 0.
        if (a != anim) {
            anim = a;
            frame = 0;
        }
    }

    /** One tick: an effect other than a status icon ends after its last frame. */
    void update() {
        // The check runs before the frame advances, so the last frame is drawn once before the
        // effect goes inactive. Plain units (kind 0) and status icons (kind 4) never end here.
        if (effectKind != 0 && effectKind != 4 && isAnimDone()) {
            active = false;
        }
        frame = sprite.next(anim, frame);
    }

    /** True on the last frame of the animation (for a looping one, at the end of each cycle). */
    boolean isAnimDone() {
        return sprite.isLast(anim, frame);
    }

    void draw(Graphics g, int dx, int dy) {
        if (active) {
            sprite.drawFrame(g, anim, frame, x + dx, y + dy);
        }
    }

    /** Starts a floating number: result 0 hit, 1 miss, 2 critical, 3 heal; icon 0 none or 1-4. */
    void showNumber(int style, int icon, int result, int value) {
        // There are five popup slots at most. When all are busy the new number is dropped.
        for (int i = 0; i < popupActive.length; i++) {
            if (!popupActive[i]) {
                popupActive[i] = true;
                popupPhase[i] = 0;
                popupOffsetX[i] = 0;
                popupRise[i] = 0;
                popupType[i] = result;
                popupIcon[i] = icon;
                popupValue[i] = value;
                return;
            }
        }
    }
}
