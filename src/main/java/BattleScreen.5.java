public final class BattleScreen {
    private static final int STATE_IDLE = -1;
    private static final int STATE_TEAM_MENU = 9;
    private static final int STATE_BATTLE_ATK = 12;
    private static final int STATE_RANK = 14;
    private static final int LAYER_EFFECT = 5;
    private static final int RESULT_MISS = 1;
    private static final int RESULT_DODGE = 2;
    private static final int SCOPE_SINGLE = 0;
    private int state = STATE_IDLE;
    private int unitCount = 0;
    private int enemyCount = 0;
    private int selectedIndex = 0;
    private int activeIndex2 = 0;
    private int menuIndex = 0;
    private int menuMode = 0;
    private int currentGroup = 0;
    private int animFrame = 0;
    private int damageValue = 0;
    private int effectType = 0;
    private int effectTimer = 0;
    private int mode = 0;
    private int animPhase = 0;
    private int defendCount = 0;
    private int pageIndex = 0;
    private int flagCounter = 0;
    private int actionStep = 0;
    private byte byteFlag = 0;
    private int[][] dropList = null;
    private DrugData currentItem = null;
    private int[][] damageTable = null;
    private int targetCount;
    private int[] selectedUnits = null;
    private boolean actionDone = false;
    private boolean counterAttack = false;
    private int flashTimer = 0;
    private boolean boostActive = false;
    private boolean canMove = false;
    private boolean blackFlash = false;
    private boolean animating = false;
    private boolean actionPending = false;
    private int actionSteps = 0;
    private int comboLimit = 0;
    private boolean critical = false;
    private BattleState playerData = null;
    private GameConfig battleData = null;
    private EnemyStats[] enemyPoints = null;
    private BattleUnit[] units = null;
    private BattleUnit[] enemies = null;
    private Skill[] enemyBank = null;
    /**
     * Slots below effectCount are always filled, because spawnEffect either reuses one of them or
     * appends at effectCount. Finished effects stay in place with active set to false.
     */
    private BattleUnit[] activeEffects = new BattleUnit[100];
    private int effectCount = 0;
    public Skill[] effectSprites = null;
    private int lockedIndex = -1;
    private String[] messages = null;
    private int lastAction = 0;
    private int[][] allyPositions = null;
    private int[][] enemyPositions = null;
    private int[][] unitKinds = null;
    private int[] allyIds = null;
    private int[][] commandQueue = null;
    private boolean[] allyActive = null;
    private int[] actionDelays = null;
    private boolean[] allyAlive = null;
    private boolean[] enemyAlive = null;
    private boolean[] enemyHit = null;
    private boolean confirmPending = false;
    private int idleTimer;
    private boolean autoMode = false;
    private int activeIndex = 0;
    private int pendingIndex = 0;
    private boolean isSelectingTarget = false;
    private boolean isSelectingSkill = false;
    private boolean isMoving = false;

    private void setState(int s) {
        switch (s) {
            case 1 -> {
                actionStep = 0;
                mode = 0;
                effectTimer = 0;
                animPhase = 0;
                menuIndex = 0;
            }
            case 8 -> {
                actionStep = 0;
                animPhase = 0;
                mode = 0;
                advanceTurn();
            }
            case STATE_RANK -> {
                lastAction = 0;
                // Splits descriptions[0] into lines for a width of 200.
                messages = Util.wrapText(descriptions[0], 200);
            }
        }
        state = s;
    }

    private void runPhase(int action) {
        switch (animPhase) {
            case 0 -> {
                ActionData actionData = new ActionData(enemyPoints[currentGroup].itemSlots[action], 0);
                targetCount = actionData.targets;
                // An action can never pick more targets than there are allies.
                if (targetCount > unitCount) {
                    targetCount = unitCount;
                }
                if (actionData.scope == SCOPE_SINGLE) {
                    selectedUnits = null;
                    selectedUnits = new int[targetCount];
                    // Reroll each target slot until it points at a living ally
                    for (int t = 0; t < selectedUnits.length; t++) {
                        for (; playerData.getHp(allyIds[selectedUnits[t]]) <= 0; selectedUnits[t] = Util.randomInt(0, unitCount - 1)) {
                        }
                        for (int prev = 0; prev < t; prev++) {
                            if (selectedUnits[t] != selectedUnits[prev]) {
                                continue;
                            }
                            for (; playerData.getHp(allyIds[selectedUnits[t]]) <= 0; selectedUnits[t] = Util
                                    .randomInt(0, unitCount - 1)) {
                            }
                        }
                    }
                    for (int t = 0; t < selectedUnits.length; t++) {
                        spawnEffect(selectedUnits[t], 3, actionData.effectIds[0],
                                actionData.effectValues[0], units[selectedUnits[t]].x, units[selectedUnits[t]].y, false);
                    }
                    if (targetCount > 1) {
                        blackFlash = true;
                    }
                }
                animPhase = 1;
            }
            case 1 -> {
                ActionData actionData = new ActionData(enemyPoints[currentGroup].itemSlots[action], 0);
                // Hits resolve only once no active effect with this id and sub-state is still
                // running. Effects in states 2 and 5 do not hold the phase.
                if (isFree(actionData.effectIds[0], actionData.effectValues[0])) {
                    animPhase = 2;
                    if (targetCount > 1) {
                        actionPending = true;
                        counterAttack = true;
                        flashTimer = 0;
                    }
                    effectType = pickHitResult(0, enemyPoints[currentGroup].magic);
                }
            }
            case 2 -> {
                ActionData actionData = new ActionData(enemyPoints[currentGroup].itemSlots[action], 0);
                for (int t = 0; t < targetCount; t++) {
                    units[selectedUnits[t]].setAnim(5);
                    spawnEffect(selectedUnits[t], LAYER_EFFECT, 23, 2,
                            units[selectedUnits[t]].x, units[selectedUnits[t]].y, true);
                    units[selectedUnits[t]].x = allyPositions[selectedUnits[t]][0] + 5;
                    int attackPower = enemyPoints[currentGroup].defense;
                    int priority = 0;
                    int trigger = 0;
                    if (actionData.kind == 4) {
                        int randomValue;
                        // For kind 4, a roll below 25 cuts the subtracted attack by reduction
                        // percent and passes trigger 4 to the hit. An attack of 40 with reduction
                        // 50 subtracts only 20.
                        if ((randomValue = Util.randomInt(0, 100)) < 25) {
                            priority = playerData.getAttack(allyIds[selectedUnits[t]])
                                    * (100 - actionData.reduction) / 100;
                            trigger = 4;
                        } else {
                            priority = playerData.getAttack(allyIds[selectedUnits[t]]);
                        }
                    } else {
                        priority = playerData.getAttack(allyIds[selectedUnits[t]]);
                    }
                    // Raw damage is defense scaled by the enemy's attack bonus and the action's
                    // power percent, minus the target's attack. For example defense 50, bonus 20
                    // and power 150 give 50 * 120 * 150 / 10000 = 90, and an attack of 30 leaves
                    // 60.
                    units[selectedUnits[t]].damage = clampMinZero(
                            attackPower * (100 + enemies[currentGroup].attackBonus)
                                    * actionData.power / 100 / 100,
                            priority);
                    if (effectType == RESULT_MISS) {
                        units[selectedUnits[t]].damage = 0;
                    } else if (effectType == RESULT_DODGE) {
                        actionPending = true;
                        animating = true;
                        counterAttack = true;
                        flashTimer = 0;
                        // Result 2 doubles this hit, and the flags above start the flash.
                        units[selectedUnits[t]].damage += units[selectedUnits[t]].damage;
                    }
                    if (!autoMode) {
                        units[selectedUnits[t]].damage = 1;
                    }
                    units[selectedUnits[t]].applyHit(
                            units[selectedUnits[t]].frames, trigger, effectType,
                            units[selectedUnits[t]].damage);
                    playerData.setHp(allyIds[selectedUnits[t]],
                            clampMinZero(playerData.getHp(allyIds[selectedUnits[t]]),
                                    units[selectedUnits[t]].damage));
                }
                for (int u = 0; u < unitCount; u++) {
                    if (units[u].subState == LAYER_EFFECT && units[u].isAnimDone()) {
                        units[u].setAnim(0);
                    }
                }
                animPhase = 3;
            }
            case 3 -> {
                for (int u = 0; u < unitCount; u++) {
                    if (units[u].subState == LAYER_EFFECT && units[u].isAnimDone()) {
                        units[u].setAnim(0);
                    }
                }
                // Holds the hit pose for three ticks before the targets return to their home x.
                idleTimer++;
                if (idleTimer > 2) {
                    for (int t = 0; t < targetCount; t++) {
                        units[selectedUnits[t]].x = allyPositions[selectedUnits[t]][0];
                    }
                    for (int t = 0; t < targetCount; t++) {
                        if (playerData.getHp(allyIds[selectedUnits[t]]) <= 0) {
                            units[selectedUnits[t]].setAnim(6);
                            allyAlive[selectedUnits[t]] = false;
                            continue;
                        }
                        // At or below 30% of max HP the ally switches to animation 6. With max HP
                        // 200, that is 60 or less.
                        if (playerData.getHp(allyIds[selectedUnits[t]]) <= playerData
                                .getMaxHp(allyIds[selectedUnits[t]]) * 3 / 10) {
                            units[selectedUnits[t]].setAnim(6);
                        }
                    }
                    idleTimer = 0;
                    // Marks this enemy group as having acted.
                    enemyAlive[currentGroup] = false;
                    animPhase = 4;
                }
            }
            case 4 -> {
                boolean busy = false;
                for (int u = 0; u < unitCount; u++) {
                    if (units[u].subState != LAYER_EFFECT) {
                        continue;
                    }
                    if (units[u].isAnimDone()) {
                        units[u].setAnim(0);
                        continue;
                    }
                    busy = true;
                }

                // Control returns to phase 0 and the menu only after every effect-layer animation
                // has finished.
                if (!busy) {
                    menuMode = 0;
                    mode = 0;
                    animPhase = 0;
                }
            }
        }
    }

    private boolean isFree(int effect, int frame) {
        for (int i = 0; i < effectCount; i++) {
            if (activeEffects[i].active && activeEffects[i].effectId == effect
                    && activeEffects[i].subState == frame
                    && activeEffects[i].effectState != 2 && activeEffects[i].effectState != 5) {
                return false;
            }
        }

        return true;
    }

    private void advanceTurn() {
        boolean allDefeated = true;
        for (int i = 0; i < enemyPoints.length; i++) {
            if (enemyPoints[i].hp <= 0) {
                continue;
            }
            allDefeated = false;
            break;
        }

        // Every enemy is at 0 HP. Living allies play animation 7, and the state goes straight to
        // STATE_BATTLE_ATK without setState's resets.
        if (allDefeated) {
            menuIndex = 0;
            isSelectingSkill = false;
            pendingIndex = 0;
            isSelectingTarget = false;
            isMoving = true;
            for (int j = 0; j < unitCount; j++) {
                if (playerData.getHp(allyIds[j]) > 0) {
                    units[j].setAnim(7);
                }
            }

            state = STATE_BATTLE_ATK;
            return;
        }
        activeIndex = 0;
        boolean found = false;
        for (int k = 0; k < allyActive.length; k++) {
            if (allyActive[k]) {
                activeIndex = k;
                found = true;
                break;
            }
        }

        if (found) {
            switch (commandQueue[activeIndex][0]) {
                case -1:
                    break;
                case 0:
                    // The queued target may have fallen since it was chosen, so move it on to the
                    // next enemy that can still be hit.
                    commandQueue[activeIndex][1] = findNextReady(enemyHit, commandQueue[activeIndex][1],
                            enemyCount);
                    break;
                case 1:
                    // Only actions with scope 0 keep an enemy target in column 2. Other scopes
                    // keep their target as queued.
                    if (playerData.actionTable[allyIds[activeIndex]][commandQueue[activeIndex][1]].scope == 0) {
                        commandQueue[activeIndex][2] = findNextReady(enemyHit, commandQueue[activeIndex][2],
                                enemyCount);
                    }
                    break;
                case 4:
                    commandQueue[activeIndex][1] = findNextReady(enemyHit, commandQueue[activeIndex][1],
                            enemyCount);
                    break;
                default:
                    break;
            }
        } else {
            // No ally is left to act, so a new round starts. Status timers tick once, flags are
            // rebuilt and every queued command is cleared to -1.
            confirmPending = true;
            menuIndex = 0;
            selectedIndex = 0;
            BattleScreen screen = this;
            // Count down status timers and drop the matching effects when they expire
            for (int u = 0; u < unitCount; u++) {
                if (units[u].fireTimer > 0) {
                    units[u].fireTimer--;
                    if (units[u].fireTimer == 0) {
                        units[u].fireLevel = 0;
                        // findAllyEffectIndex returns only the first active state-4 ally effect
                        // for this unit. The icon is removed only when that first effect has the
                        // expected id and sub-state.
                        if (screen.findAllyEffectIndex(u) >= 0
                                && screen.activeEffects[screen.findAllyEffectIndex(u)].effectState == 4
                                && screen.activeEffects[screen.findAllyEffectIndex(u)].isAlly
                                && screen.activeEffects[screen.findAllyEffectIndex(u)].effectId == 11
                                && screen.activeEffects[screen.findAllyEffectIndex(u)].subState == 0) {
                            screen.activeEffects[screen.findAllyEffectIndex(u)].active = false;
                        }
                    }
                }
                if (units[u].iceTimer > 0) {
                    units[u].iceTimer--;
                    if (units[u].iceTimer == 0) {
                        units[u].iceLevel = 0;
                        if (screen.findAllyEffectIndex(u) >= 0
                                && screen.activeEffects[screen.findAllyEffectIndex(u)].effectState == 4
                                && screen.activeEffects[screen.findAllyEffectIndex(u)].isAlly
                                && screen.activeEffects[screen.findAllyEffectIndex(u)].effectId == 11
                                && screen.activeEffects[screen.findAllyEffectIndex(u)].subState == 0) {
                            screen.activeEffects[screen.findAllyEffectIndex(u)].active = false;
                        }
                    }
                }
                if (units[u].bindTimer > 0) {
                    units[u].bindTimer--;
                    if (units[u].bindTimer == 0) {
                        units[u].bindLevel = 0;
                        if (screen.findAllyEffectIndex(u) >= 0
                                && screen.activeEffects[screen.findAllyEffectIndex(u)].effectState == 4
                                && screen.activeEffects[screen.findAllyEffectIndex(u)].isAlly
                                && screen.activeEffects[screen.findAllyEffectIndex(u)].effectId == 11
                                && screen.activeEffects[screen.findAllyEffectIndex(u)].subState == 0) {
                            screen.activeEffects[screen.findAllyEffectIndex(u)].active = false;
                        }
                    }
                }
                if (units[u].silenceTimer > 0) {
                    units[u].silenceTimer--;
                    if (units[u].silenceTimer == 0) {
                        if (screen.findAllyEffectIndex(u) >= 0
                                && screen.activeEffects[screen.findAllyEffectIndex(u)].effectState == 4
                                && screen.activeEffects[screen.findAllyEffectIndex(u)].isAlly
                                && screen.activeEffects[screen.findAllyEffectIndex(u)].effectId == 24
                                && screen.activeEffects[screen.findAllyEffectIndex(u)].subState == 1) {
                            screen.activeEffects[screen.findAllyEffectIndex(u)].active = false;
                        }
                    }
                }
                if (units[u].slowTimer > 0) {
                    units[u].slowTimer--;
                    // Slow decays to two thirds each round with integer division, so 30 becomes
                    // 20, then 13, then 8. It is forced to 0 when the timer ends.
                    units[u].slowRate = (units[u].slowRate << 1) / 3;
                    if (units[u].slowTimer == 0) {
                        units[u].slowRate = 0;
                        if (screen.findAllyEffectIndex(u) >= 0
                                && screen.activeEffects[screen.findAllyEffectIndex(u)].effectState == 4
                                && screen.activeEffects[screen.findAllyEffectIndex(u)].isAlly
                                && screen.activeEffects[screen.findAllyEffectIndex(u)].effectId == 24
                                && screen.activeEffects[screen.findAllyEffectIndex(u)].subState == 2) {
                            screen.activeEffects[screen.findAllyEffectIndex(u)].active = false;
                        }
                    }
                }
                if (units[u].sleepTimer > 0) {
                    units[u].sleepTimer--;
                    if (units[u].sleepTimer == 0
                            && screen.findAllyEffectIndex(u) >= 0
                            && screen.activeEffects[screen.findAllyEffectIndex(u)].effectState == 4
                            && screen.activeEffects[screen.findAllyEffectIndex(u)].isAlly
                            && screen.activeEffects[screen.findAllyEffectIndex(u)].effectId == 24
                            && screen.activeEffects[screen.findAllyEffectIndex(u)].subState == 0) {
                        screen.activeEffects[screen.findAllyEffectIndex(u)].active = false;
                    }
                }
                screen.clearIdleEffects(u);
            }

            refreshActableUnits();
            refreshReadyFlags();
            for (int row = 0; row < commandQueue.length; row++) {
                for (int col = 0; col < commandQueue[row].length; col++) {
                    commandQueue[row][col] = -1;
                }
            }

            menuMode = 0;
            state = STATE_TEAM_MENU;
        }
    }

    private void applySkill(DrugData item, int unitIndex) {
        if (item.effect == 0 || item.effect == 1 || item.effect == 2) {
            if (item.effect == 2) {
                // Cost and cooldown both at 100 mean a full restore: HP and MP go to max and the
                // gauge to 100. damage records the HP actually gained.
                if (item.cost == 100 && item.cooldown == 100) {
                    units[unitIndex].damage = clampMax(
                            playerData.getHp(allyIds[unitIndex]),
                            playerData.getMaxHp(allyIds[unitIndex]),
                            playerData.getMaxHp(allyIds[unitIndex]))
                            - playerData.getHp(allyIds[unitIndex]);
                    playerData.setHp(allyIds[unitIndex],
                            playerData.getMaxHp(allyIds[unitIndex]));
                    playerData.setMp(allyIds[unitIndex],
                            playerData.getMaxMp(allyIds[unitIndex]));
                    playerData.setGauge(allyIds[unitIndex], 100);
                    units[unitIndex].setAnim(0);
                    return;
                }
                // damage records the HP actually gained after the cap. Max HP 200, cost 30,
                // recovery 10 and HP 150 give min(150 + 70, 200) - 150 = 50.
                units[unitIndex].damage = clampMax(
                        playerData.getHp(allyIds[unitIndex]),
                        playerData.getMaxHp(allyIds[unitIndex]) * item.cost
                                / 100 + item.recovery,
                        playerData.getMaxHp(allyIds[unitIndex]))
                        - playerData.getHp(allyIds[unitIndex]);
                playerData.setHp(allyIds[unitIndex],
                        clampMax(playerData.getHp(allyIds[unitIndex]),
                                playerData.getMaxHp(allyIds[unitIndex])
                                        * item.cost / 100
                                        + item.recovery,
                                playerData.getMaxHp(allyIds[unitIndex])));
                playerData.setMp(allyIds[unitIndex],
                        clampMax(playerData.getMp(allyIds[unitIndex]),
                                playerData.getMaxMp(allyIds[unitIndex])
                                        * item.cooldown / 100
                                        + item.stack,
                                playerData.getMaxMp(allyIds[unitIndex])));
                if (playerData.getHp(allyIds[unitIndex]) > playerData
                        .getMaxHp(allyIds[unitIndex]) * 3 / 10) {
                    units[unitIndex].setAnim(0);
                    return;
                }
                units[unitIndex].setAnim(6);
            } else if (playerData.getHp(allyIds[unitIndex]) > 0) {
                // A living ally is helped only by HP-only items (cost above 0, cooldown 0) or
                // MP-only items (cost 0, cooldown above 0). Other combinations change nothing.
                if (item.cost > 0 && item.cooldown == 0) {
                    units[unitIndex].damage = clampMax(
                            playerData.getHp(allyIds[unitIndex]),
                            playerData.getMaxHp(allyIds[unitIndex])
                                    * item.cost / 100
                                    + item.recovery,
                            playerData.getMaxHp(allyIds[unitIndex]))
                            - playerData.getHp(allyIds[unitIndex]);
                    playerData.setHp(allyIds[unitIndex],
                            clampMax(playerData.getHp(allyIds[unitIndex]),
                                    playerData.getMaxHp(allyIds[unitIndex])
                                            * item.cost / 100
                                            + item.recovery,
                                    playerData.getMaxHp(allyIds[unitIndex])));
                    if (playerData.getHp(allyIds[unitIndex]) > playerData
                            .getMaxHp(allyIds[unitIndex]) * 3
                            / 10) {
                        units[unitIndex].setAnim(0);
                        return;
                    }
                    units[unitIndex].setAnim(6);
                } else if (item.cost == 0 && item.cooldown > 0) {
                    units[unitIndex].damage = clampMax(
                            playerData.getMp(allyIds[unitIndex]),
                            playerData.getMaxMp(allyIds[unitIndex])
                                    * item.cooldown / 100
                                    + item.stack,
                            playerData.getMaxMp(allyIds[unitIndex]))
                            - playerData.getMp(allyIds[unitIndex]);
                    playerData.setMp(allyIds[unitIndex],
                            clampMax(playerData.getMp(allyIds[unitIndex]),
                                    playerData.getMaxMp(allyIds[unitIndex])
                                            * item.cooldown / 100
                                            + item.stack,
                                    playerData.getMaxMp(allyIds[unitIndex])));
                }
            }
        } else if (item.effect == 3) {
            // Effect 3 adds cost to the gauge, capped at 100.
            playerData.setGauge(allyIds[unitIndex],
                    clampMax(playerData.getGauge(allyIds[unitIndex]), item.cost, 100));
        }
    }

    private void runUnitAction(int unit, int target) {
        switch (actionStep) {
            case 0 -> {
                // The ally steps up to the target, 2 below it, before the attack animation.
                units[unit].x = enemies[target].x;
                units[unit].y = enemies[target].y + 2;
                units[unit].setAnim(2);
                actionStep = 1;
            }
            case 1 -> {
                if (units[unit].isAnimDone()) {
                    // Pushes the enemy 5 back from its home x while it is struck.
                    enemies[target].x = enemyPositions[target][0] - 5;
                    units[unit].setAnim(3);
                    effectType = 0;
                    idleTimer = 0;
                    // The miss chance is the enemy's gold less the ally's defense and bind level.
                    // The doubling chance is the ally's speed plus its ice level. Both are
                    // percentages.
                    effectType = pickHitResult(
                            enemyPoints[target].gold - playerData.getDefense(allyIds[unit]) - units[unit].bindLevel,
                            playerData.getSpeed(allyIds[unit]) + units[unit].iceLevel);
                    actionStep = 2;
                }
            }
            case 2 -> {
                if (units[unit].isAnimDone()) {
                    critical = true;
                    comboLimit = 0;
                    actionSteps++;
                    playerData.actionCount++;
                    int baseDamage = playerData.getMagic(allyIds[unit]);
                    // Damage is the ally's magic raised by its attack bonus, minus the enemy's
                    // speed, floored at zero. Magic 80 with bonus 25 gives 100, and speed 30
                    // leaves 70.
                    enemies[target].damage = clampMinZero(
                            baseDamage * (100 + units[unit].attackBonus) / 100,
                            enemyPoints[target].speed);
                    if (effectType == RESULT_MISS) {
                        enemies[target].damage = 0;
                    } else if (effectType == RESULT_DODGE) {
                        actionPending = true;
                        animating = true;
                        counterAttack = true;
                        flashTimer = 0;
                        enemies[target].damage += enemies[target].damage;
                    }
                    enemies[target].applyHit(
                            enemies[target].frames, 0, effectType, enemies[target].damage);
                    if (effectType != RESULT_MISS) {
                        // Kind 24 uses its own hit and idle animations, 18 and 16.
                        if (unitKinds[target][0] == 24) {
                            enemies[target].setAnim(18);
                        } else {
                            enemies[target].setAnim(2);
                        }
                        spawnEffect(target, LAYER_EFFECT, 23, 2, enemies[target].x, enemies[target].y, false);
                    }
                    enemyPoints[target].hp = clampMinZero(
                            enemyPoints[target].hp, enemies[target].damage);
                    if (playerData.getHp(allyIds[unit]) <= playerData
                            .getMaxHp(allyIds[unit]) * 3 / 10) {
                        units[unit].setAnim(6);
                    } else {
                        units[unit].setAnim(0);
                    }
                    units[unit].x = allyPositions[unit][0];
                    units[unit].y = allyPositions[unit][1];
                    actionStep = 3;
                }
                // This runs every tick, even while the attack animation is still playing.
                idleTimer = 0;
            }
            case 3 -> {
                if (enemies[target].isAnimDone()) {
                    if (unitKinds[target][0] == 24) {
                        enemies[target].setAnim(16);
                    } else {
                        enemies[target].setAnim(0);
                    }
                    // A defeated enemy loses its status and plays the defeat effect. It is also
                    // dropped from both the acting flags and the targeting flags.
                    if (enemyPoints[target].hp <= 0) {
                        clearEnemyStatus(target);
                        spawnEffect(target, 2, 20, 0, enemies[target].x, enemies[target].y, false);
                        enemies[target].active = false;
                        enemyAlive[target] = false;
                        enemyHit[target] = false;
                    }
                    idleTimer = 0;
                    actionStep = 4;
                }
            }
            // This ally's turn is over. advanceTurn hands control to the next active ally or
            // starts a new round.
            case 4 -> {
                menuIndex = 0;
                actionStep = 0;
                flagCounter = 0;
                allyActive[unit] = false;
                advanceTurn();
            }
        }
    }

    /**
     * Once silence, slow and sleep have all run out, this resets the slow rate and deactivates the
     * unit's first state-4 ally effect, whatever its id.
     */
    private void clearIdleEffects(int i) {
        if (units[i].silenceTimer == 0 && units[i].slowTimer == 0
                && units[i].sleepTimer == 0) {
            units[i].slowRate = 0;
            if (findAllyEffectIndex(i) >= 0
                    && activeEffects[findAllyEffectIndex(i)].effectState == 4
                    && activeEffects[findAllyEffectIndex(i)].isAlly) {
                activeEffects[findAllyEffectIndex(i)].active = false;
            }
        }
    }

    private int findAllyEffectIndex(int unitIndex) {
        // Any exception during the scan is printed and reported as not found, so callers only
        // check for -1.
        try {
            for (int i = 0; i < effectCount; i++) {
                if (activeEffects[i].active && activeEffects[i].isAlly
                        && activeEffects[i].effectState == 4
                        && activeEffects[i].ownerIndex == unitIndex) {
                    return i;
                }
            }

            return -1;
        } catch (Exception exception) {
            System.out.println("roleskilld" + exception);
        }
        return -1;
    }

    private int findEnemyEffectIndex(int i) {
        try {
            for (int j = 0; j < effectCount; j++) {
                if (activeEffects[j].active && !activeEffects[j].isAlly
                        && activeEffects[j].effectState == 4
                        && activeEffects[j].ownerIndex == i) {
                    return j;
                }
            }

            return -1;
        } catch (Exception exception) {
            System.out.println("enemykilld" + exception);
        }
        return -1;
    }

    /**
     * Clears silence, slow and sleep only. Fire, ice and bind levels and timers are left as they
     * are.
     */
    private void clearStatusCounters(int i) {
        units[i].silenceTimer = 0;
        units[i].slowRate = 0;
        units[i].slowTimer = 0;
        units[i].sleepTimer = 0;
    }

    /**
     * Also deactivates the enemy's first state-4 effect, if it has one.
     */
    private void clearEnemyStatus(int i) {
        enemies[i].silenceTimer = 0;
        enemies[i].slowRate = 0;
        enemies[i].slowTimer = 0;
        enemies[i].sleepTimer = 0;
        int effectIndex;
        if ((effectIndex = findEnemyEffectIndex(i)) >= 0) {
            activeEffects[effectIndex].active = false;
        }
    }

    /**
     * Walks backward from index until it lands on a true flag, wrapping below 0 to count - 1. At
     * least one of the first count flags must be true, or the recursion never ends.
     */
    private int findPrevReady(boolean[] flags, int index, int count) {
        int i = index;
        if (index < 0) {
            i = count - 1;
        }
        if (!flags[i]) {
            int prev = i - 1;
            if (prev < 0) {
                prev = count - 1;
            }
            i = findPrevReady(flags, prev, count);
        }
        return i;
    }

    /**
     * Walks forward from index until it lands on a true flag, wrapping past count - 1 to 0. It
     * needs at least one true flag among the first count, and index must not be negative.
     */
    private int findNextReady(boolean[] flags, int index, int count) {
        int i = index;
        if (index > count - 1) {
            i = 0;
        }
        if (!flags[i]) {
            i++;
            if (i > count - 1) {
                i = 0;
            }
            i = findNextReady(flags, i, count);
        }
        return i;
    }

    /**
     * The miss roll comes first, so a miss always wins over result 2. Both chances are out of 100.
     */
    private static int pickHitResult(int priority, int speed) {
        if (Util.rollChance(priority, 100)) {
            return RESULT_MISS;
        }
        if (Util.rollChance(speed, 100)) {
            return RESULT_DODGE;
        }
        return 0;
    }

    /**
     * Subtracts amount from value and floors the result at zero, so damage never goes negative and
     * HP never drops below 0. For example (30, 12) gives 18 and (10, 15) gives 0.
     */
    private static int clampMinZero(int value, int amount) {
        int i = 0;
        if (value - amount >= 0) {
            i = value - amount;
        }
        return i;
    }

    /**
     * Adds amount to value and caps the sum at max. For example (40, 25, 100) gives 65 and (90,
     * 25, 100) gives 100.
     */
    private static int clampMax(int value, int amount, int max) {
        int i = 0;
        if (value + amount >= max) {
            i = max;
        } else {
            i = value + amount;
        }
        return i;
    }

    /**
     * Allies with HP above 0 and no silence can act this round. actionDelays receives their
     * indices in order. For example, HP {10, 0, 5} with silence {0, 0, 2} gives {0}.
     */
    public final void refreshActableUnits() {
        int k = 0;
        for (int i = 0; i < allyAlive.length; i++) {
            if (playerData.getHp(allyIds[i]) > 0 && units[i].silenceTimer <= 0) {
                allyAlive[i] = true;
                allyActive[i] = true;
                k++;
            } else {
                allyAlive[i] = false;
                allyActive[i] = false;
            }
        }

        // Sized from the first pass so the second pass fills it exactly.
        actionDelays = new int[k];
        int l = 0;
        for (int j = 0; j < allyAlive.length; j++) {
            if (playerData.getHp(allyIds[j]) > 0 && units[j].silenceTimer <= 0) {
                actionDelays[l++] = j;
            }
        }

    }

    /**
     * Selects the first living ally. With none left, the combo counters reset and setState(8) runs
     * advanceTurn.
     */
    private void startNextUnit() {
        boolean found = false;
        for (int i = 0; i < allyAlive.length; i++) {
            if (!allyAlive[i]) {
                continue;
            }
            selectedIndex = i;
            found = true;
            break;
        }

        if (found) {
            setState(0);
        } else {
            actionSteps = 0;
            comboLimit = 0;
            critical = false;
            setState(8);
        }
    }

    /**
     * enemyAlive marks enemies that can act, so silence excludes them. enemyHit marks enemies that
     * can be targeted, which ignores silence.
     */
    public final void refreshReadyFlags() {
        for (int i = 0; i < enemyAlive.length; i++) {
            if (!enemies[i].active || enemies[i].silenceTimer > 0) {
                enemyAlive[i] = false;
            } else {
                enemyAlive[i] = true;
            }
        }

        for (int j = 0; j < enemyHit.length; j++) {
            if (!enemies[j].active) {
                enemyHit[j] = false;
            } else {
                enemyHit[j] = true;
            }
        }

    }

    /**
     * Effect ids start at 1 because the sprite comes from effectSprites[effectId - 1]. The effect
     * is placed 5 below the given y.
     */
    private void spawnEffect(int ownerIndex, int state, int effectId, int effectState, int x, int y,
            boolean isAlly) {
        Object obj = null;
        BattleUnit actor;
        (actor = new BattleUnit(effectSprites[effectId - 1], ownerIndex, state, x,
                y + 5)).effectId = effectId;
        actor.isAlly = isAlly;
        actor.setAnim(effectState);
        actor.active = true;
        // Reuse a finished slot before growing the list
        boolean placed = false;
        for (int i = 0; i < effectCount; i++) {
            if (!activeEffects[i].active) {
                activeEffects[i] = actor;
                placed = true;
                break;
            }
        }

        // The list holds at most 100 effects. Appending when all 100 slots are in use throws
        // ArrayIndexOutOfBoundsException.
        if (!placed) {
            activeEffects[effectCount++] = actor;
        }
    }
}
