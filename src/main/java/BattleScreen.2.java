import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {
    private int state = -1;
    private int unitCount = 0;
    private int enemyCount = 0;
    private int selectedIndex = 0;
    private int activeIndex2 = 0;
    private int menuIndex = 0;
    private int menuMode = 0;
    private int currentGroup = 0;
    private int animFrame = 0;
    private int animPhase = 0;
    private int defendCount = 0;
    private int attackerIndex = 0;
    private byte byteFlag = 0;
    private int bonusTotal = 0;
    private DrugData currentItem = null;
    private int[] controlOrder = null;
    private boolean actionDone = false;
    private int actionTimer = 0;
    private int actingIndex = 0;
    private String actionName = "";
    private boolean counterAttack = false;
    private int flashTimer = 0;
    private Image flashImage = null;
    private Image[] buffIcons = null;
    private boolean canMove = false;
    private boolean blackFlash = false;
    private boolean isPaused = false;
    private boolean animating = false;
    private int shakeTimer = 0;
    private boolean actionPending = false;
    private int flashCounter = 0;
    private int animTimer = 0;
    private int actionSteps = 0;
    private int comboLimit = 0;
    private boolean usingSkill = false;
    private Skill skillBanner = null;
    private int attackTimer = 0;
    private boolean doAttack = false;
    private PlayerData playerData = null;
    private GameConfig battleData = null;
    private EnemyStats[] enemyPoints = null;
    private BattleUnit[] units = null;
    private BattleUnit[] enemies = null;
    private BattleUnit[] activeEffects = new BattleUnit[100];
    private int effectCount = 0;
    private int lockedIndex = -1;
    private boolean isLocked = false;
    private BattleUnit cursorSprite = null;
    private Skill bossPanel = null;
    private Image[] tileImages = null;
    private int[][] allyPositions = null;
    private int[][] enemyPositions = null;
    private int[] allyIds = null;
    private int[][] commandQueue = null;
    private boolean[] allyAlive = null;
    private Image[] attackIcons = null;
    private Image[] alternateIcons = null;
    private Image[] menuIcons = null;
    private Image[] nameIcons = null;
    private Image[] hudIcons = null;
    private Image[] battleImages;
    private Image[] backdropImage;
    private Image[] dialogFrames;
    private Image[] headImages;
    private int activeIndex = 0;
    private int slideOffset = 0;
    private boolean isSelectingTarget = false;
    private boolean isSelectingSkill = false;
    private int expGained = 0;

    public final void render(Graphics g) {
        try {
            DrawUtil.resetClip(g);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            // screen shake: alternate the backdrop offset every other frame
            if (this.animating) {
                this.shakeTimer++;
                if (this.shakeTimer % 2 == 0) {
                    g.drawImage(this.battleImages[0], 0, 35, 0);
                } else {
                    g.drawImage(this.battleImages[0], -5, 35, 0);
                }
                // The shake lasts 11 frames, drawing the backdrop at x 0 or -5 in turn.
                if (this.shakeTimer > 10) {
                    this.shakeTimer = 0;
                    this.animating = false;
                }
            } else {
                this.shakeTimer = 0;
                g.drawImage(this.battleImages[0], 0, 35, 0);
            }
            if (this.actionPending) {
                this.flashCounter++;
                if (this.flashCounter % 3 != 0) {
                    // The flash shows on two of every three frames. Red overrides black because it
                    // is set second. With neither flag set, the fill uses the black set at the top
                    // of render.
                    if (this.blackFlash) {
                        g.setColor(0);
                    }
                    if (this.isPaused) {
                        g.setColor(16711680);
                    }
                    g.fillRect(0, 0, 240, 320);
                }
                // The flash lasts 11 frames, then clears both colour flags and canMove together.
                if (this.flashCounter > 10) {
                    this.flashCounter = 0;
                    this.actionPending = false;
                    this.blackFlash = false;
                    this.isPaused = false;
                    this.canMove = false;
                }
            } else {
                this.flashCounter = 0;
                // Outside a flash, either flag draws a solid full-screen overlay every frame until
                // it is cleared.
                if (this.blackFlash) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                }
                if (this.isPaused) {
                    g.setColor(16711680);
                    g.fillRect(0, 0, 240, 320);
                }
            }
            if (this.usingSkill) {
                this.skillBanner.draw(g, 240, 100);
                // The counter bobs by up to 2 px as comboLimit cycles through its values mod 3.
                DrawUtil.drawDigits(g, new StringBuffer().append("").append(this.actionSteps).toString(), this.battleImages[17], 90, 50 - this.comboLimit % 3);
                // After the banner finishes, it stays up for six more frames, with comboLimit
                // running 0 to 5, before usingSkill drops.
                if (this.skillBanner.finished) {
                    this.comboLimit++;
                    if (this.comboLimit > 5) {
                        this.comboLimit = 0;
                        this.usingSkill = false;
                    }
                } else {
                    this.skillBanner.update();
                }
            }
            if (this.doAttack) {
                // An attackTimer of 0 means the panel is still playing. Once the panel finishes,
                // the timer jumps to 15 and only counts up from there, so the panel is not
                // replayed while doAttack stays set.
                if (this.attackTimer == 0) {
                    this.bossPanel.draw(g, 240, 80);
                    if (this.bossPanel.finished) {
                        this.attackTimer = 15;
                    } else {
                        this.bossPanel.update();
                    }
                } else {
                    this.attackTimer++;
                    // Anchor 24 is TOP|RIGHT, so the icon's right edge sits at x 220.
                    g.drawImage(this.hudIcons[this.playerData.stageIndex], 220, 50, 24);
                }
            }
            // States -1, 10 and 12 draw no frame boxes. State 0 keeps only the top box.
            if (this.state != -1 && this.state != 10 && this.state != 12) {
                if (this.state != 0) {
                    GameConfig.fillBox(g, this.backdropImage[3], 0, 261, 240, 59);
                    GameConfig.drawBorder(g, this.backdropImage, 0, 261, 240, 59);
                }
                GameConfig.fillBox(g, this.backdropImage[3], 0, 0, 240, 38);
                GameConfig.drawBorder(g, this.backdropImage, 0, 0, 240, 38);
            }
            drawUnits(g);
            switch (this.state) {
                case 0:
                    DrawUtil.resetClip(g);
                    break;
                case 14:
                    drawBattle(g);
                    break;
                case 12:
                    // The panel slides in from the left: at slideOffset 0 it starts 200 px off
                    // screen, and at 240 it is centred at x 40.
                    int menuX = -200 + this.slideOffset;
                    if (this.isSelectingSkill) {
                        DrawUtil.resetClip(g);
                        DrawUtil.drawPanel(g, this.backdropImage, 16639936, menuX, 100, 160, 74);
                        if (this.isSelectingTarget) {
                            g.setColor(4466728);
                            g.drawString("战斗胜利", 120, 104, 17);
                            g.drawString(new StringBuffer().append("获得").append(this.expGained).append("经验").toString(), 120, 126, 17);
                            g.drawString(new StringBuffer().append("获得").append(this.bonusTotal).append("金钱").toString(), 120, 148, 17);
                        }
                    }
                    break;
                case 10:
                    drawResultPanel(g);
                    break;
                case 9:
                    if (this.menuMode == 0 || this.menuMode == 1) {
                        drawHeroPanel(g, this.currentGroup);
                    } else {
                        drawPartyStatus(g);
                    }
                    break;
                case 4:
                    drawShop(g);
                    break;
                case 7:
                    drawPartyStatus(g);
                    break;
                case 3:
                    drawSkillMenu(g);
                    break;
                case 2:
                    DrawUtil.resetClip(g);
                    if (this.menuIndex == 0) {
                        this.cursorSprite.setAction(0);
                        this.cursorSprite.draw(g, this.enemyPositions[this.activeIndex2][0], this.enemyPositions[this.activeIndex2][1] - this.enemies[this.activeIndex2].sprite.getHeight());
                        drawHeroPanel(g, this.activeIndex2);
                    } else if (this.menuIndex == 1) {
                        drawPartyStatus(g);
                    }
                    break;
                case 6:
                    DrawUtil.resetClip(g);
                    if (this.menuIndex == 0) {
                        this.cursorSprite.setAction(0);
                        this.cursorSprite.draw(g, this.enemyPositions[this.activeIndex2][0], this.enemyPositions[this.activeIndex2][1] - this.enemies[this.activeIndex2].sprite.getHeight());
                        drawHeroPanel(g, this.activeIndex2);
                    } else if (this.menuIndex == 1) {
                        DrawUtil.resetClip(g);
                        DrawUtil.drawPanel(g, this.backdropImage, 16639936, 40, 145, 160, 35);
                        g.setColor(4466728);
                        g.drawString("不能对boss使用", 120, 151, 17);
                    }
                    break;
                case 5:
                    drawItemMenu(g);
                    break;
                case 1:
                    drawCommandMenu(g);
                    break;
                case 11:
                    DrawUtil.resetClip(g);
                    DrawUtil.drawPanel(g, this.backdropImage, 16639936, 40, 160, 160, 30);
                    g.setColor(4466728);
                    g.drawString("战斗失败", 120, 164, 17);
                    break;
            }
            // The corner image is drawn once per corner, with transforms mirroring it into the
            // other three, for six frames.
            if (this.counterAttack) {
                DrawUtil.resetClip(g);
                g.drawImage(this.flashImage, 240, 0, 24);
                DrawUtil.drawTransformed(g, this.flashImage, (byte) 2, 0, 0);
                DrawUtil.drawTransformed(g, this.flashImage, (byte) 3, 0, 320 - this.flashImage.getHeight());
                DrawUtil.drawTransformed(g, this.flashImage, (byte) 1, 240 - this.flashImage.getWidth(), 320 - this.flashImage.getHeight());
                this.flashTimer++;
                if (this.flashTimer > 5) {
                    this.counterAttack = false;
                    this.flashTimer = 0;
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void drawUnits(Graphics g) {
        int temp = 0;
        int temp2 = 0;
        int totalCount = this.unitCount + this.enemyCount;
        if (this.activeEffects != null) {
            totalCount += this.effectCount;
        }
        // One combined index space: allies take 0 to unitCount-1, enemies follow, then effects.
        // Other code, such as the commandQueue target plus unitCount below, relies on this layout.
        BattleUnit[] drawOrder = new BattleUnit[totalCount];
        int[] yPos = new int[totalCount];
        int[] indices = new int[totalCount];
        for (int i = 0; i < totalCount; i++) {
            if (i < this.unitCount) {
                drawOrder[i] = this.units[i];
                yPos[i] = this.units[i].y;
                indices[i] = i;
            } else if (i < this.unitCount + this.enemyCount) {
                drawOrder[i] = this.enemies[i - this.unitCount];
                yPos[i] = this.enemies[i - this.unitCount].y;
                indices[i] = i;
            } else {
                // The y of every effect entry below effectCount is read here, so those entries
                // must be non-null even though the draw pass checks for null.
                drawOrder[i] = this.activeEffects[i - this.unitCount - this.enemyCount];
                yPos[i] = this.activeEffects[i - this.unitCount - this.enemyCount].y;
                indices[i] = i;
            }
        }
        // sort by y so units lower on screen are drawn on top
        for (int i = 0; i < totalCount; i++) {
            for (int j = i + 1; j < totalCount; j++) {
                if (yPos[i] > yPos[j]) {
                    temp = yPos[i];
                    yPos[i] = yPos[j];
                    yPos[j] = temp;
                    temp2 = indices[i];
                    indices[i] = indices[j];
                    indices[j] = temp2;
                }
            }
        }
        for (int i = 0; i < totalCount; i++) {
            if (drawOrder[indices[i]] != null) {
                if (drawOrder[indices[i]].visible) {
                    if (this.state == 8) {
                        if (this.commandQueue[this.activeIndex][0] == 4) {
                            boolean shouldDraw = true;
                            // For command 4 while locked, the acting ally and its target enemy are
                            // hidden, since the target index is stored relative to the enemy list.
                            if (this.isLocked && (this.activeIndex == indices[i] || this.commandQueue[this.activeIndex][1] + this.unitCount == indices[i])) {
                                shouldDraw = false;
                            }
                            if (shouldDraw) {
                                drawOrder[indices[i]].draw(g, 0, 0);
                            }
                        } else if (indices[i] < this.unitCount && (this.allyIds[indices[i]] == 1 || this.allyIds[indices[i]] == 3)) {
                            boolean shouldDraw = true;
                            // Allies with id 1 or 3 hide their own sprite while acting once
                            // animPhase or defendCount reaches 2.
                            if (this.animPhase >= 2 || this.defendCount >= 2) {
                                if (indices[i] == this.activeIndex) {
                                    shouldDraw = false;
                                }
                            }
                            if (shouldDraw) {
                                drawOrder[indices[i]].draw(g, 0, 0);
                            }
                        } else {
                            drawOrder[indices[i]].draw(g, 0, 0);
                        }
                    } else {
                        drawOrder[indices[i]].draw(g, 0, 0);
                    }
                }
                // Effects take no part in the popup numbers; only allies and enemies own popup
                // slots.
                if (indices[i] >= this.unitCount + this.enemyCount) {
                    continue;
                }
                // floating numbers: drift right while bouncing up twice, then reset
                for (int j = 0; j < drawOrder[indices[i]].popupActive.length; j++) {
                    if (drawOrder[indices[i]].popupActive[j]) {
                        drawOrder[indices[i]].popupOffsetX[j] += 2;
                        if (drawOrder[indices[i]].popupPhase[j] == 0) {
                            drawOrder[indices[i]].popupRise[j] += 5;
                            if (drawOrder[indices[i]].popupRise[j] >= 20) {
                                drawOrder[indices[i]].popupPhase[j]++;
                            }
                        }
                        if (drawOrder[indices[i]].popupPhase[j] == 1) {
                            drawOrder[indices[i]].popupRise[j] -= 5;
                            if (drawOrder[indices[i]].popupRise[j] <= 0) {
                                drawOrder[indices[i]].popupPhase[j]++;
                            }
                        }
                        if (drawOrder[indices[i]].popupPhase[j] == 2) {
                            drawOrder[indices[i]].popupRise[j] += 5;
                            if (drawOrder[indices[i]].popupRise[j] >= 15) {
                                drawOrder[indices[i]].popupPhase[j]++;
                            }
                        }
                        if (drawOrder[indices[i]].popupPhase[j] == 3) {
                            drawOrder[indices[i]].popupRise[j] -= 5;
                            if (drawOrder[indices[i]].popupRise[j] <= 0) {
                                drawOrder[indices[i]].popupPhase[j]++;
                            }
                        }
                        // Type 2 popups shift 70 px left while the selected ally is alive.
                        if (drawOrder[indices[i]].popupType[j] == 2 && this.allyAlive[this.selectedIndex]) {
                            drawDamageNumber(g, drawOrder[indices[i]].popupType[j], drawOrder[indices[i]].popupIcon[j], drawOrder[indices[i]].popupValue[j], drawOrder[indices[i]].x + drawOrder[indices[i]].popupOffsetX[j] - 70, drawOrder[indices[i]].y - 50 - drawOrder[indices[i]].popupRise[j]);
                        } else {
                            drawDamageNumber(g, drawOrder[indices[i]].popupType[j], drawOrder[indices[i]].popupIcon[j], drawOrder[indices[i]].popupValue[j], drawOrder[indices[i]].x + drawOrder[indices[i]].popupOffsetX[j], drawOrder[indices[i]].y - 50 - drawOrder[indices[i]].popupRise[j]);
                        }
                        if (drawOrder[indices[i]].popupPhase[j] == 4) {
                            drawOrder[indices[i]].popupPhase[j] = 0;
                            drawOrder[indices[i]].popupOffsetX[j] = 0;
                            drawOrder[indices[i]].popupRise[j] = 0;
                            drawOrder[indices[i]].popupValue[j] = 0;
                            drawOrder[indices[i]].popupType[j] = 0;
                            drawOrder[indices[i]].popupIcon[j] = 0;
                            drawOrder[indices[i]].popupActive[j] = false;
                        }
                    } else {
                        drawOrder[indices[i]].popupOffsetX[j] = 0;
                        drawOrder[indices[i]].popupRise[j] = 0;
                        drawOrder[indices[i]].popupPhase[j] = 0;
                        drawOrder[indices[i]].popupValue[j] = 0;
                        drawOrder[indices[i]].popupType[j] = 0;
                        drawOrder[indices[i]].popupIcon[j] = 0;
                    }
                }
            }
        }
        if (this.actionDone) {
            this.actionTimer++;
            if (this.actionTimer <= 5) {
                g.setColor(0);
                // Frames 1 to 5 open a black bar outward from y 163. At frame 5 the bar is 40 high
                // with its top at 143, which matches the dialog frame drawn in the later steps.
                g.fillRect(-1, 163 - 40 * this.actionTimer / 10, 242, 40 * this.actionTimer / 5);
                g.setColor(16711680);
                g.drawRect(0, 163 - 40 * this.actionTimer / 10, 240, 40 * this.actionTimer / 5);
            } else if (this.actionTimer >= 5 && this.actionTimer < 10) {
                DrawUtil.drawFrame(g, this.dialogFrames, 0, 143, 240, 40, 0);
                DrawUtil.resetClip(g);
                // Frames 6 to 9 slide the head portrait left from x 240 toward 140, where the text
                // step keeps it. Frame 5 is taken by the branch above, so this branch starts at 6.
                g.drawImage(this.headImages[this.allyIds[this.actingIndex]], 240 - 100 * (this.actionTimer - 5) / 5, 144, 0);
            } else if (this.actionTimer >= 10) {
                DrawUtil.drawFrame(g, this.dialogFrames, 0, 143, 240, 40, 0);
                DrawUtil.resetClip(g);
                g.setColor(16763904);
                // typewriter effect: one more character each frame
                String displayText = "";
                // Shows actionTimer minus 10 characters, clipped to the name length. The sequence
                // ends after frame 21, so at most 11 characters of actionName are ever revealed.
                for (int i = 0; i < this.actionTimer - 10 && i < this.actionName.length(); i++) {
                    displayText = new StringBuffer().append(displayText).append(this.actionName.charAt(i)).toString();
                }
                g.drawString(displayText, 30, 148, 0);
                g.drawImage(this.headImages[this.allyIds[this.actingIndex]], 140, 144, 0);
            }
            if (this.actionTimer > 20) {
                this.actionDone = false;
                this.actionTimer = 0;
            }
        }
    }

    private void drawStatusPanel(Graphics g, int index) {
        DrawUtil.resetClip(g);
        this.battleData.portraits[this.allyIds[index]].draw(g, 5, 280);
        g.drawString(this.playerData.stages[this.playerData.stageIndex].name, 120, 8, 17);
        if (this.battleData.battleType == 4) {
            // Battle type 4 always shows the floor out of 7 instead of the stage's maxFloor.
            g.drawString(new StringBuffer().append(this.playerData.floor).append("/").append(7).toString(), 175, 10, 0);
        } else {
            g.drawString(new StringBuffer().append(this.playerData.floor).append("/").append(this.playerData.stages[this.playerData.stageIndex].maxFloor).toString(), 175, 10, 0);
        }
        DrawUtil.resetClip(g);
        // portraits of the other party members, skipping the selected one
        int positionOffset = 0;
        // Draws the other unitCount-1 members. Once i passes the selected index, positionOffset
        // skips it. For example, with 3 allies and index 1, the slots show allies 0 and 2.
        for (int i = 0; i < this.unitCount - 1; i++) {
            if (i == index) {
                positionOffset++;
            }
            g.setClip(100 + i * 65, 270, 55, 38);
            g.drawImage(this.headImages[this.allyIds[positionOffset + i]], 100 + i * 65, 270, 0);
            GameConfig.drawBorder(g, this.tileImages, 100 + i * 65, 270, 55, 38);
        }
        // battleImages[11] is a strip image cut into three equal rows. The bottom row is the empty
        // bar, the top row is the HP fill and the middle row is the MP fill.
        DrawUtil.drawRegion(g, this.battleImages[11], 14, 292, 0, (this.battleImages[11].getHeight() << 1) / 3, this.battleImages[11].getWidth(), this.battleImages[11].getHeight() / 3, 36);
        // The fill width is multiplied before dividing to keep integer precision: a 60 px bar with
        // hp 45 of 90 gives 30 px. A max of 0 would divide by zero, so max values must be
        // positive.
        DrawUtil.drawRegion(g, this.battleImages[11], 14, 292, 0, 0, (this.battleImages[11].getWidth() * this.playerData.getHp(this.allyIds[index])) / this.playerData.getMaxHp(this.allyIds[index]), this.battleImages[11].getHeight() / 3, 36);
        // "hp/" is right-anchored (24) and the max is left-anchored (20) at the same x, so the
        // slash meets the max value there.
        DrawUtil.drawDigitsAnchored(g, new StringBuffer().append(this.playerData.getHp(this.allyIds[index])).append("/").toString(), this.battleImages[6], 58, 292 - (this.battleImages[11].getHeight() / 3), 24);
        DrawUtil.drawDigitsAnchored(g, new StringBuffer().append("").append(this.playerData.getMaxHp(this.allyIds[index])).toString(), this.battleImages[6], 58, 292 - (this.battleImages[11].getHeight() / 3), 20);
        DrawUtil.drawRegion(g, this.battleImages[11], 14, 305, 0, (this.battleImages[11].getHeight() << 1) / 3, this.battleImages[11].getWidth(), this.battleImages[11].getHeight() / 3, 36);
        DrawUtil.drawRegion(g, this.battleImages[11], 14, 305, 0, this.battleImages[11].getHeight() / 3, (this.battleImages[11].getWidth() * this.playerData.getMp(this.allyIds[index])) / this.playerData.getMaxMp(this.allyIds[index]), this.battleImages[11].getHeight() / 3, 36);
        DrawUtil.drawDigitsAnchored(g, new StringBuffer().append(this.playerData.getMp(this.allyIds[index])).append("/").toString(), this.battleImages[6], 58, 305 - (this.battleImages[11].getHeight() / 3), 24);
        DrawUtil.drawDigitsAnchored(g, new StringBuffer().append("").append(this.playerData.getMaxMp(this.allyIds[index])).toString(), this.battleImages[6], 58, 305 - (this.battleImages[11].getHeight() / 3), 20);
    }

    /**
     * Draws name, level and HP from enemyPoints[index] in the top box, then the party status
     * below.
     */
    private void drawHeroPanel(Graphics g, int index) {
        DrawUtil.resetClip(g);
        g.setColor(0);
        g.drawString(new StringBuffer().append(this.enemyPoints[index].name).append(" ").append(this.enemyPoints[index].level).append("级").toString(), 15, 8, 20);
        DrawUtil.drawRegion(g, this.battleImages[11], 141, 15, 0, (this.battleImages[11].getHeight() << 1) / 3, this.battleImages[11].getWidth(), this.battleImages[11].getHeight() / 3, 20);
        // Same three-row bar layout as the status panel, anchored TOP|LEFT (20) here.
        DrawUtil.drawRegion(g, this.battleImages[11], 141, 15, 0, 0, (this.battleImages[11].getWidth() * this.enemyPoints[index].hp) / this.enemyPoints[index].maxHp, this.battleImages[11].getHeight() / 3, 20);
        DrawUtil.drawDigitsAnchored(g, new StringBuffer().append(this.enemyPoints[index].hp).append("/").toString(), this.battleImages[6], 141 + (this.battleImages[11].getWidth() >> 1), 7, 24);
        DrawUtil.drawDigitsAnchored(g, new StringBuffer().append("").append(this.enemyPoints[index].maxHp).toString(), this.battleImages[6], 141 + (this.battleImages[11].getWidth() >> 1), 7, 20);
        drawPartyStatus(g);
    }

    private void drawPartyStatus(Graphics g) {
        DrawUtil.resetClip(g);
        for (int i = 0; i < this.unitCount; i++) {
            g.drawImage(this.nameIcons[this.allyIds[i]], 30 + i * 65, 267, 0);
            // battleImages[10] uses the same three-row bar layout; each member column is 65 px
            // wide.
            DrawUtil.drawRegion(g, this.battleImages[10], (30 + i * 65) - 5, 297, 0, (this.battleImages[10].getHeight() << 1) / 3, this.battleImages[10].getWidth(), this.battleImages[10].getHeight() / 3, 36);
            DrawUtil.drawRegion(g, this.battleImages[10], (30 + i * 65) - 5, 297, 0, 0, (this.battleImages[10].getWidth() * this.playerData.getHp(this.allyIds[i])) / this.playerData.getMaxHp(this.allyIds[i]), this.battleImages[10].getHeight() / 3, 36);
            DrawUtil.drawDigitsAnchored(g, new StringBuffer().append(this.playerData.getHp(this.allyIds[i])).append("/").toString(), this.battleImages[6], 30 + i * 65 + 20, 285, 24);
            DrawUtil.drawDigitsAnchored(g, new StringBuffer().append("").append(this.playerData.getMaxHp(this.allyIds[i])).toString(), this.battleImages[6], 30 + i * 65 + 20, 285, 20);
            DrawUtil.drawRegion(g, this.battleImages[10], (30 + i * 65) - 5, 312, 0, (this.battleImages[10].getHeight() << 1) / 3, this.battleImages[10].getWidth(), this.battleImages[10].getHeight() / 3, 36);
            DrawUtil.drawRegion(g, this.battleImages[10], (30 + i * 65) - 5, 312, 0, this.battleImages[10].getHeight() / 3, (this.battleImages[10].getWidth() * this.playerData.getMp(this.allyIds[i])) / this.playerData.getMaxMp(this.allyIds[i]), this.battleImages[10].getHeight() / 3, 36);
            DrawUtil.drawDigitsAnchored(g, new StringBuffer().append(this.playerData.getMp(this.allyIds[i])).append("/").toString(), this.battleImages[6], 30 + i * 65 + 20, 300, 24);
            DrawUtil.drawDigitsAnchored(g, new StringBuffer().append("").append(this.playerData.getMaxMp(this.allyIds[i])).toString(), this.battleImages[6], 30 + i * 65 + 20, 300, 20);
        }
    }

    private void drawCommandMenu(Graphics g) {
        DrawUtil.resetClip(g);
        this.cursorSprite.setAction(0);
        this.cursorSprite.draw(g, this.allyPositions[this.selectedIndex][0], this.allyPositions[this.selectedIndex][1] - this.units[this.selectedIndex].sprite.getHeight());
        drawStatusPanel(g, this.selectedIndex);
        DrawUtil.resetClip(g);
        for (int k = 0; k < 5; k++) {
            if (this.menuIndex == k) {
                // The selected command icon is drawn 20 px higher than the rest.
                g.drawImage(this.menuIcons[k], k * 25 + 85, 241, 36);
            } else {
                g.drawImage(this.menuIcons[k], k * 25 + 85, 261, 36);
            }
        }
        // For the first two frames after animTimer resets, the alternate picture shows before the
        // regular attack icon.
        if (this.animTimer < 2) {
            this.animTimer++;
            g.drawImage(this.alternateIcons[this.menuIndex], 120, 161, 3);
        } else {
            g.drawImage(this.attackIcons[this.menuIndex], 120, 161, 3);
            // When breakEnabled is false, entry 5 is covered by a black band and a notice.
            if (this.menuIndex == 5 && !this.battleData.breakEnabled) {
                g.setColor(0);
                g.fillRect(0, 161 - (this.attackIcons[this.menuIndex].getHeight() / 2), 240, this.attackIcons[this.menuIndex].getHeight());
                g.setColor(-1);
                g.drawString("“破”功能暂未开启！", 120, 151, 17);
            }
        }
        if (this.state == 15) {
            GameConfig.fillBox(g, this.backdropImage[3], 40, 143, 160, 35);
            GameConfig.drawBorder(g, this.backdropImage, 40, 143, 160, 35);
            g.setColor(0);
            g.drawString("当前战斗不能用灭", 120, 272, 17);
        }
    }

    /**
     * Type 0 draws "-value" in one digit font, type 2 draws "-value" in another, and type 3 draws
     * "+value". Type 1 draws only a fixed image and ignores value. Other types draw no number.
     */
    private void drawDamageNumber(Graphics g, int type, int buffIndex, int value, int x, int y) {
        DrawUtil.resetClip(g);
        // Numbers start 20 px left of the given x.
        int xBase = x - 20;
        String text = "";
        if (type == 0) {
            DrawUtil.drawDigits(g, new StringBuffer().append(text).append("-").append(value).toString(), this.battleImages[15], xBase, y);
        } else if (type == 1) {
            g.drawImage(this.battleImages[16], xBase, y, 0);
        } else if (type == 2) {
            DrawUtil.drawDigits(g, new StringBuffer().append(text).append("-").append(value).toString(), this.battleImages[17], xBase, y);
        } else if (type == 3) {
            DrawUtil.drawDigits(g, new StringBuffer().append(text).append("+").append(value).toString(), this.battleImages[5], xBase, y);
        }
        // buffIndex is 1-based: 0 means no icon, and n draws buffIcons[n-1] up and to the left of
        // the number.
        if (buffIndex > 0) {
            g.drawImage(this.buffIcons[buffIndex - 1], xBase - 20, y - 20, 0);
        }
    }

}
