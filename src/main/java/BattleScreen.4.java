import javax.microedition.lcdui.Image;

public final class BattleScreen {

	/**
	 * Row is chosen by enemy level / 30 in state 12; every level from 60 up uses the last row.
	 */
	private static final int[][] dropTables = {
			// Tier 0 (enemy level 0-29)
			{ 0, 1, 3, 4, 5, 16, 17, 18, 19, 20, 35 },
			// Tier 1 (enemy level 30-59)
			{ 6, 7, 8, 9, 10, 21, 22, 23, 24, 25, 26, 34 },
			// Tier 2 (enemy level 60+)
			{ 11, 12, 13, 27, 28, 29, 30, 31, 32, 33, 36 } };
	/**
	 * Six fixed effect positions (x, y), used in order by skills whose maxTargets is 5.
	 */
	private static final int[][] hitPositions = { { 29, 160 }, { 29, 206 }, { 76, 122 }, { 76, 235 },
			{ 125, 160 }, { 125, 209 } };
	private int state = -1;
	private int unitCount = 0;
	private int enemyCount = 0;
	private int selectedIndex = 0;
	private int targetCursor = 0;
	private int menuIndex = 0;
	private int enemyStep = 0;
	private int actingEnemy = 0;
	private int enemyTarget = 0;
	private int enemyAttackStep = 0;
	private int hitResult = 0;
	private int scrollOffset = 0;
	private int mode = 0;
	private int actionPhase = 0;
	private int animStep = 0;
	private int hitIndex = 0;
	private int confuseStep = 0;
	private int attackStep = 0;
	private int confusedAlly = 0;
	private int confuseTarget = 0;
	private int quantity = 0;
	private byte purchaseResult = 0;
	private int[][] dropList = null;
	private int dropCount = 0;
	private int goldReward = 0; // 胜利金币
	private DrugData currentItem = null;
	private int levelUpIndex = 0;
	private int levelUpCount = 0;
	private int[][] levelUpList = null;
	private int skillCount = 0;
	private int targetCount;
	private int[] selectedUnits = null;
	private boolean skillBannerActive = false;
	private int skillBannerTimer = 0;
	private int skillBannerOwner = 0;
	private String skillBannerText = "";
	private boolean impactFlash = false;
	private int impactFlashTimer = 0;
	private Image[] buffIcons = null;
	private boolean boostActive = false;
	private boolean canMove = false;
	private boolean blackFlash = false;
	private boolean fadeEffect = false;
	private boolean shakeEffect = false;
	private boolean flashEffect = false;
	private int menuBlinkTimer = 0;
	private int hitTotal = 0;
	private int hitDisplayTimer = 0;
	private boolean hitDisplayActive = false;
	private int specialTimer = 0;
	private boolean specialQueued = false;
	private int marqueeOffset = 0;
	private BattleState playerData = null;
	private GameConfig battleData = null;
	/**
	 * Per-enemy stats, parallel to enemies by index.
	 */
	private EnemyStats[] enemyPoints = null;
	private BattleUnit[] units = null;
	private Skill[] allySkills = null;
	private BattleUnit[] enemies = null;
	private Skill[] enemySkills = null;
	/**
	 * Fixed room for 100 effects; only the first effectCount entries are ticked.
	 */
	private BattleUnit[] activeEffects = new BattleUnit[100];
	private int effectCount = 0;
	private boolean targetLocked = false;
	private int lockedTarget = -1;
	private boolean captureEffectActive = false;
	private BattleUnit cursorSprite = null;
	private struct itemMenu = null;
	private String[] messages = null;
	private int messageIndex = 0;
	private int[][] allyPositions = null;
	private int[][] enemyPositions = null;
	private int[][] unitKinds = null;
	/**
	 * Maps a unit slot to the party member id used with playerData.
	 */
	private int[] allyIds = null;
	/**
	 * Layout of each row: [0] command (-1 none, 0 runUnitAction on an enemy, 1 skill, 3 item, 4
	 * capture); [1] the target for 0 and 4, the skill slot for 1, the item id for 3; [2] the
	 * primary target; [3] the target count.
	 */
	private int[][] commandQueue = null;
	/**
	 * Refilled from allyCanCommand in state 13 before command input starts.
	 */
	private boolean[] allyPending = null;
	/**
	 * Ally slots in the order commands were entered; backtracking in state 1 walks it in reverse.
	 */
	private int[] commandOrder = null;
	private boolean[] allyCanCommand = null;
	private boolean[] enemyCanAct = null;
	private boolean[] enemyTargetable = null;
	private boolean specialRequested = false;
	private int phaseTimer;
	private boolean captureAllowed = false;
	private boolean escapeAllowed = false;
	private boolean skipTutorial = false;
	private int endTimer = 0;
	boolean battleOver = false;
	private boolean actorReady = false;
	private boolean effectDone = false;
	private boolean sureCapture = false;
	private int actingAlly = 0;
	private int bannerOffset = 0;
	private boolean bannerWaiting = false;
	private boolean resultShown = false;
	private boolean rewardsPending = false;
	private boolean bannerClosing = false;
	private int lastExpGain = 0;
	private boolean leaderMilestone = false;

	/**
	 * Runs one frame of battle logic. Any RuntimeException is printed and swallowed, so a failing
	 * frame keeps whatever fields it had already changed, and the next call carries on from there.
	 */
	public final void update() {
		try {
			// The cursor sprite keeps animating even while the skill banner holds everything else.
			if (this.cursorSprite != null) {
				this.cursorSprite.update();
			}
			// 技能名显示期间暂停战斗逻辑
			if (this.skillBannerActive) {
				return;
			}
			for (int i = 0; i < this.battleData.layers.length; i++) {
				this.battleData.layers[i].tick();
			}
			for (int i = 0; i < this.unitCount; i++) {
				this.units[i].update();
			}
			for (int i = 0; i < this.enemyCount; i++) {
				this.enemies[i].update();
			}

			if (this.activeEffects != null) {
				for (int i = 0; i < this.effectCount; i++) {
					// Effects of kind 4 are pinned to their owner every frame, 5 lower on y.
					// onAllySide decides whether ownerIndex refers to units or enemies. Inactive
					// entries still get update().
					if (this.activeEffects[i].active) {
						if (this.activeEffects[i].kind == 4 && this.activeEffects[i].onAllySide) {
							this.activeEffects[i].x = this.units[this.activeEffects[i].ownerIndex].x;
							this.activeEffects[i].y = this.units[this.activeEffects[i].ownerIndex].y + 5;
						} else if (this.activeEffects[i].kind == 4 && !this.activeEffects[i].onAllySide) {
							this.activeEffects[i].x = this.enemies[this.activeEffects[i].ownerIndex].x;
							this.activeEffects[i].y = this.enemies[this.activeEffects[i].ownerIndex].y + 5;
						}
					}
					this.activeEffects[i].update();
				}
			}

			// This scans every entry of units, not just the first unitCount. When no ally has HP
			// left, every unit gets anim 6 and state becomes 11. Because this check runs before
			// the switch, the switch executes state 11 on the same frame, and the enemy turn never
			// starts with the whole party down.
			boolean anyAllyAlive = false;
			for (int i = 0; i < this.units.length; i++) {
				if (this.playerData.getHp(this.allyIds[i]) > 0) {
					anyAllyAlive = true;
				}
			}

			if (!anyAllyAlive) {
				for (int i = 0; i < this.unitCount; i++) {
					this.units[i].setAnim(6);
				}
				this.state = 11;
			}

			// Map 4 charges a flat 7 instead of the selected special's cost. The gauge must be
			// strictly greater than the cost: with cost 7, a gauge of 8 fires and leaves 1, while
			// a gauge of exactly 7 does not.
			if (this.battleData.mapId == 4) {
				if (this.playerData.specialGauge > 7 && this.specialRequested) {
					this.playerData.specialGauge -= 7;
					this.specialQueued = true;
					this.specialRequested = false;
					this.specialTimer = 0;
				}
			} else if (this.playerData.specialGauge > this.playerData.specials[this.playerData.specialIndex].cost
					&& this.specialRequested) {
				this.playerData.specialGauge -= this.playerData.specials[this.playerData.specialIndex].cost;
				this.specialQueued = true;
				this.specialRequested = false;
				this.specialTimer = 0;
			}

			// While a special is queued, the rest of the frame is skipped, including the state
			// machine. The effect resolves only once specialTimer exceeds 30, and nothing in this
			// method advances that timer.
			if (this.specialQueued) {
				if (this.specialTimer > 30) {
					if (this.playerData.specials[this.playerData.specialIndex].kind == 0) {
						for (int i = 0; i < this.enemies.length; i++) {
							if (this.enemies[i].active) {
								// Attack is scaled by (100 + attackBonus) percent and by power
								// percent, with both divisions done after the multiplications to
								// keep precision. Example: max attack 50, bonus 20, power 150
								// gives 50*120*150 = 900000, /100 = 9000, /100 = 90; defense is
								// then taken off through clampMinZero, which is the same call that
								// takes damage off HP below. The full product must fit in an int.
								int maxAttack = this.playerData.getMaxAttack(this.allyIds[0]);
								this.enemies[i].damage = clampMinZero(
										maxAttack * (100 + this.units[0].attackBonus)
												* this.playerData.specials[this.playerData.specialIndex].power / 100 / 100,
										this.enemyPoints[i].defense);
								// A kill is handled here at once, without waiting on an animation,
								// and it clears both the act and target flags.
								this.enemyPoints[i].hp = clampMinZero(this.enemyPoints[i].hp, this.enemies[i].damage);
								spawnEffect(i, 6, this.playerData.specials[this.playerData.specialIndex].effectIds[0],
										this.playerData.specials[this.playerData.specialIndex].effectFrames[0],
										this.enemies[i].x, this.enemies[i].y, false);
								this.enemies[i].showNumber(this.enemies[i].numberStyle, 0, 0, this.enemies[i].damage);
								if (this.enemyPoints[i].hp <= 0) {
									clearEnemyStatus(i);
									spawnEffect(i, 2, 20, 0, this.enemies[i].x, this.enemies[i].y, false);
									this.enemies[i].active = false;
									this.enemyCanAct[i] = false;
									this.enemyTargetable[i] = false;
								}
							}
						}
					} else if (this.playerData.specials[this.playerData.specialIndex].kind == 1) {
						// Kind 1 restores power percent of max HP to living allies only; fallen
						// allies still get the visual effect but no HP. Example: max HP 200, power
						// 30, HP 170 gives 170 + 60, capped to 200, and shows +30.
						for (int i = 0; i < this.units.length; i++) {
							if (this.units[i].active) {
								if (this.playerData.getHp(this.allyIds[i]) > 0) {
									int newHp = clampMax(this.playerData.getHp(this.allyIds[i]),
											this.playerData.getMaxHp(this.allyIds[i])
													* this.playerData.specials[this.playerData.specialIndex].power / 100,
											this.playerData.getMaxHp(this.allyIds[i]));
									// The number shown is the HP actually gained after the cap. It
									// is taken before setHp overwrites the old value.
									this.units[i].damage = newHp - this.playerData.getHp(this.allyIds[i]);
									this.units[i].showNumber(this.units[i].numberStyle, 0, 3, this.units[i].damage);
									this.playerData.setHp(this.allyIds[i], newHp);
									// This is the pose rule used throughout. Above 30% of max HP
									// (integer 3/10) the unit gets anim 0; at or below that but
									// still alive it gets anim 6. Example: max HP 95 gives a
									// threshold of 28, so 28 HP shows anim 6 and 29 shows anim 0.
									if (this.playerData.getHp(this.allyIds[i]) > this.playerData.getMaxHp(this.allyIds[i])
											* 3 / 10) {
										this.units[i].setAnim(0);
									} else if (this.playerData.getHp(this.allyIds[i]) <= this.playerData
											.getMaxHp(this.allyIds[i]) * 3 / 10
											&& this.playerData.getHp(this.allyIds[i]) > 0) {
										this.units[i].setAnim(6);
									}
								}
								spawnEffect(i, 6, this.playerData.specials[this.playerData.specialIndex].effectIds[0],
										this.playerData.specials[this.playerData.specialIndex].effectFrames[0],
										this.units[i].x, this.units[i].y, true);
							}
						}
					} else if (this.playerData.specials[this.playerData.specialIndex].kind == 2) {
						for (int i = 0; i < this.units.length; i++) {
							if (this.units[i].active) {
								// Counters are cleared first. attackBonus is then set to power,
								// which every damage formula reads as a percentage.
								clearStatusCounters(i);
								this.units[i].attackBonus = this.playerData.specials[this.playerData.specialIndex].power;
								this.units[i].showNumber(this.units[i].numberStyle, 0, 0,
										this.playerData.specials[this.playerData.specialIndex].power);
								spawnEffect(i, 6, this.playerData.specials[this.playerData.specialIndex].effectIds[0],
										this.playerData.specials[this.playerData.specialIndex].effectFrames[0],
										this.units[i].x, this.units[i].y, true);
							}
						}
					} else if (this.playerData.specials[this.playerData.specialIndex].kind == 4) {
						// Unlike kind 1, kind 4 also heals allies whose HP is already 0, so it can
						// bring a fallen ally back above zero.
						for (int i = 0; i < this.units.length; i++) {
							if (this.units[i].active) {
								int newHp = clampMax(this.playerData.getHp(this.allyIds[i]),
										this.playerData.getMaxHp(this.allyIds[i])
												* this.playerData.specials[this.playerData.specialIndex].power / 100,
										this.playerData.getMaxHp(this.allyIds[i]));
								this.units[i].damage = newHp - this.playerData.getHp(this.allyIds[i]);
								this.units[i].showNumber(this.units[i].numberStyle, 0, 3, this.units[i].damage);
								this.playerData.setHp(this.allyIds[i], newHp);
								if (this.playerData.getHp(this.allyIds[i]) > this.playerData.getMaxHp(this.allyIds[i]) * 3
										/ 10) {
									this.units[i].setAnim(0);
								} else if (this.playerData.getHp(this.allyIds[i]) <= this.playerData
										.getMaxHp(this.allyIds[i]) * 3 / 10 && this.playerData.getHp(this.allyIds[i]) > 0) {
									this.units[i].setAnim(6);
								}
								spawnEffect(i, 6, this.playerData.specials[this.playerData.specialIndex].effectIds[0],
										this.playerData.specials[this.playerData.specialIndex].effectFrames[0],
										this.units[i].x, this.units[i].y, true);
							}
						}
					} else if (this.playerData.specials[this.playerData.specialIndex].kind == 5) {
						for (int i = 0; i < this.units.length; i++) {
							if (this.units[i].active) {
								clearStatusCounters(i);
								spawnEffect(i, 6, this.playerData.specials[this.playerData.specialIndex].effectIds[0],
										this.playerData.specials[this.playerData.specialIndex].effectFrames[0],
										this.units[i].x, this.units[i].y, true);
							}
						}
					} else if (this.playerData.specials[this.playerData.specialIndex].kind == 8) {
						for (int i = 0; i < this.enemies.length; i++) {
							if (this.enemies[i].active) {
								spawnEffect(i, 6, this.playerData.specials[this.playerData.specialIndex].effectIds[0],
										this.playerData.specials[this.playerData.specialIndex].effectFrames[0],
										this.enemies[i].x, this.enemies[i].y, false);
								// Each enemy gets one status, picked with equal odds from 1 to 3:
								// paralysis, poison or confusion, each lasting extra turns.
								// clearEnemyStatus runs first, so any earlier status is replaced.
								int roll;
								if ((roll = ResourceReader.random(1, 3)) == 1) {
									clearEnemyStatus(i);
									this.enemies[i].paralyzeTurns = this.playerData.specials[this.playerData.specialIndex].extra;
									spawnEffect(i, 4, 24, 1, this.enemies[i].x, this.enemies[i].y, false);
								} else if (roll == 2) {
									clearEnemyStatus(i);
									this.enemies[i].poisonTurns = this.playerData.specials[this.playerData.specialIndex].extra;
									// Poison per turn is 30% of the enemy's damage field as it
									// stands, which is the last damage it took; 50 gives 15.
									this.enemies[i].poisonDamage = this.enemies[i].damage * 30 / 100;
									spawnEffect(i, 4, 24, 2, this.enemies[i].x, this.enemies[i].y, false);
								} else if (roll == 3) {
									clearEnemyStatus(i);
									this.enemies[i].confuseTurns = this.playerData.specials[this.playerData.specialIndex].extra;
									spawnEffect(i, 4, 24, 0, this.enemies[i].x, this.enemies[i].y, false);
								}
							}
						}
					} else if (this.playerData.specials[this.playerData.specialIndex].kind == 9) {
						for (int i = 0; i < this.units.length; i++) {
							if (this.units[i].active) {
								spawnEffect(i, 6, this.playerData.specials[this.playerData.specialIndex].effectIds[0],
										this.playerData.specials[this.playerData.specialIndex].effectFrames[0],
										this.units[i].x, this.units[i].y, true);
							}
						}
						// boostActive doubles experience in the reward step of state 12.
						this.boostActive = true;
					} else if (this.playerData.specials[this.playerData.specialIndex].kind == 10) {
						for (int i = 0; i < this.units.length; i++) {
							if (this.units[i].active) {
								spawnEffect(i, 6, this.playerData.specials[this.playerData.specialIndex].effectIds[0],
										this.playerData.specials[this.playerData.specialIndex].effectFrames[0],
										this.units[i].x, this.units[i].y, true);
							}
						}
						// sureCapture stays set until the next capture resolves in command 4.
						this.sureCapture = true;
					}
					this.specialQueued = false;
					this.specialTimer = 0;
				}
				return;
			}

			// instantWin jumps straight to the win sequence in state 7 and is cleared so that it
			// fires once.
			if (GameConfig.instantWin) {
				this.state = 7;
				this.menuIndex = 0;
				GameConfig.instantWin = false;
			}
			stateSwitch: switch (this.state) {
				case -1:
					// In the entry slide, every ally moves 8 left per frame for 10 frames, 80 in
					// total, and then takes its pose from HP. Allies already at 0 HP lose their
					// command.
					this.phaseTimer++;
					for (int i = 0; i < this.unitCount; i++) {
						this.units[i].setAnim(1);
						this.units[i].x -= 8;
					}
					if (this.phaseTimer >= 10) {
						this.phaseTimer = 0;
						for (int i = 0; i < this.unitCount; i++) {
							if (this.playerData.getHp(this.allyIds[i]) <= 0) {
								this.units[i].setAnim(6);
								this.allyCanCommand[i] = false;
							} else if (this.playerData.getHp(this.allyIds[i]) <= this.playerData.getMaxHp(this.allyIds[i])
									* 3 / 10) {
								this.units[i].setAnim(6);
							} else {
								this.units[i].setAnim(0);
							}
						}
						// With skipTutorial set, the tutorial pages of state 14 are skipped and
						// command input starts on the first ally that can command.
						if (this.skipTutorial) {
							this.selectedIndex = 0;
							this.selectedIndex = findNextReady(this.allyCanCommand, 0, this.unitCount);
							this.state = 0;
							return;
						}
						setState(14);
					}
					break;
				case 0:
					setState(1);
					break;
				case 1:
					// Steps back to the previous ally in commandOrder. If selectedIndex is not
					// found there, orderPos stays 0 and the ally is treated as the first one.
					if (GameConfig.keyCancel) {
						GameConfig.clearKeys();
						int orderPos = 0;
						for (int i = 0; i < this.commandOrder.length; i++) {
							if (this.commandOrder[i] == this.selectedIndex) {
								orderPos = i;
								break;
							}
						}
						if (orderPos > 0) {
							orderPos--;
							this.allyCanCommand[this.commandOrder[orderPos]] = true;
							this.selectedIndex = this.commandOrder[orderPos];
							// An item command removed its item from inventory when it was chosen,
							// so stepping back over it returns one.
							if (this.commandQueue[this.commandOrder[orderPos]][0] == 3) {
								this.playerData.inventory.addItem(this.commandQueue[this.commandOrder[orderPos]][1], 1);
							}
							// After the decrement, orderPos is the previous ally and orderPos + 1
							// is the one that was being edited. Both command rows are reset to -1.
							for (int i = 0; i < 2; i++) {
								for (int j = 0; j < this.commandQueue[this.commandOrder[orderPos + i]].length; j++) {
									this.commandQueue[this.commandOrder[orderPos + i]][j] = -1;
								}
							}
						} else if (orderPos == 0) {
							this.allyCanCommand[this.commandOrder[orderPos]] = true;
							this.selectedIndex = this.commandOrder[orderPos];
							for (int i = 0; i < this.commandQueue[this.commandOrder[0]].length; i++) {
								this.commandQueue[this.commandOrder[0]][i] = -1;
							}
						}
						this.state = 0;
					}

					// Left and right wrap within 0 to 4. Values 5 and 13 are handled below when
					// confirm is pressed.
					if (GameConfig.keyLeft) {
						GameConfig.clearKeys();
						--this.menuIndex;
						if (this.menuIndex < 0) {
							this.menuIndex = 4;
						}
						this.menuBlinkTimer = 0;
					}

					if (GameConfig.keyRight) {
						GameConfig.clearKeys();
						++this.menuIndex;
						if (this.menuIndex > 4) {
							this.menuIndex = 0;
						}
						this.menuBlinkTimer = 0;
					}

					if (GameConfig.keyConfirm) {
						GameConfig.clearKeys();
						// menuIndex 5 is the escape entry. When escape is allowed, returnState
						// becomes 10 and changeState(19) is called. When it is not, menuIndex 13
						// shows a notice and the next confirm puts it back to 5.
						if (this.menuIndex == 5) {
							if (this.battleData.escapeMenu) {
								if (this.escapeAllowed) {
									if (!GameConfig.instantWin) {
										GameConfig.returnState = 10;
										this.battleData.changeState(19);
										return;
									}
									break stateSwitch;
								}
								this.menuIndex = 13;
								return;
							}
							break stateSwitch;
						}

						if (this.menuIndex == 13) {
							this.menuIndex = 5;
							return;
						}

						// Menu entries map to states at an offset of 2. Entry 0 goes to state 2
						// (pick an enemy for command 0), 1 to state 3 (skills), 2 to state 4
						// (purchase from struct(3)), 3 to state 5 (items) and 4 to state 6
						// (capture).
						this.state = this.menuIndex + 2;
						if (this.state == 4) {
							this.itemMenu = new struct(3);
						} else if (this.state == 3) {
							this.skillCount = 0;
							// This counts filled skill slots among the six. The menu indexes slots
							// directly with menuIndex + scrollOffset, so the count matches the
							// visible list only when filled slots come first.
							for (int i = 0; i < 6; i++) {
								if (this.playerData.skills[this.allyIds[this.selectedIndex]][i].id >= 0) {
									this.skillCount++;
								}
							}
						}

						this.menuIndex = 0;
						this.targetCursor = 0;
						this.mode = 0;
						this.marqueeOffset = 0;
						this.targetCursor = findNextReady(this.enemyTargetable, this.targetCursor, this.enemyCount);
					}
					break;
				case 2:
					if (GameConfig.keyUp) {
						GameConfig.clearKeys();
						--this.targetCursor;
						this.targetCursor = findPrevReady(this.enemyTargetable, this.targetCursor, this.enemyCount);
					}

					if (GameConfig.keyDown) {
						GameConfig.clearKeys();
						++this.targetCursor;
						this.targetCursor = findNextReady(this.enemyTargetable, this.targetCursor, this.enemyCount);
					}

					if (GameConfig.keyConfirm) {
						GameConfig.clearKeys();
						this.commandQueue[this.selectedIndex][0] = 0;
						this.commandQueue[this.selectedIndex][1] = this.targetCursor;
						this.allyCanCommand[this.selectedIndex] = false;
						startNextUnit();
					}

					if (GameConfig.keyCancel) {
						GameConfig.clearKeys();
						this.commandQueue[this.selectedIndex][0] = -1;
						this.commandQueue[this.selectedIndex][1] = -1;
						this.allyCanCommand[this.selectedIndex] = true;
						setState(1);
					}
					break;
				case 3:
					switch (this.mode) {
						case 0:
							if (GameConfig.keyUp) {
								GameConfig.clearKeys();
								--this.menuIndex;
								if (this.menuIndex < 0) {
									if (this.scrollOffset > 0) {
										--this.scrollOffset;
									}
									this.menuIndex = 0;
								}
								this.marqueeOffset = 0;
							}

							if (GameConfig.keyDown) {
								GameConfig.clearKeys();
								++this.menuIndex;
								// The skill list shows three rows (menuIndex 0 to 2) and scrolls
								// beneath them. Example with 5 skills: down from row 2 at offset 0
								// moves the offset to 1; at offset 2 the bottom row is skill 4 and
								// further presses do nothing. With 2 or fewer skills the cursor is
								// simply clamped.
								if (this.skillCount > 2) {
									if (this.menuIndex > 2) {
										if (this.menuIndex + this.scrollOffset < this.skillCount) {
											++this.scrollOffset;
											this.menuIndex = 2;
										} else {
											this.menuIndex = 2;
										}
									}
								} else if (this.menuIndex > this.skillCount - 1) {
									this.menuIndex = this.skillCount - 1;
								}
								this.marqueeOffset = 0;
							}

							if (GameConfig.keyLeft) {
								GameConfig.clearKeys();
							}

							if (GameConfig.keyRight) {
								GameConfig.clearKeys();
							}

							if (GameConfig.keyConfirm) {
								GameConfig.clearKeys();
								this.targetCount = this.playerData.skills[this.allyIds[this.selectedIndex]][this.menuIndex
										+ this.scrollOffset].maxTargets;
								int costType = this.playerData.skills[this.allyIds[this.selectedIndex]][this.menuIndex
										+ this.scrollOffset].costType;
								// The cost is only checked here. MP or rage is deducted when the
								// command runs in state 8, so backing out of a queued skill needs
								// no refund.
								if (costType == 0) {
									int cost = this.playerData.skills[this.allyIds[this.selectedIndex]][this.menuIndex
											+ this.scrollOffset].cost;
									if (this.playerData.getMp(this.allyIds[this.selectedIndex]) >= cost) {
										if (this.playerData.skills[this.allyIds[this.selectedIndex]][this.menuIndex
												+ this.scrollOffset].kind == 0) {
											this.mode = 1;
											this.selectedUnits = null;
											// Only a single primary enemy is picked with the
											// cursor. The full target list is rebuilt from living
											// enemies when the skill runs.
											if (this.targetCount > this.enemyCount) {
												this.targetCount = this.enemyCount;
											}
											this.selectedUnits = new int[1];
											for (int i = 0; i < this.selectedUnits.length; i++) {
												this.selectedUnits[i] = i;
												this.selectedUnits[i] = findNextReady(this.enemyTargetable,
														this.selectedUnits[i], this.enemyCount);
												for (int j = 0; j < i; j++) {
													if (this.selectedUnits[i] == this.selectedUnits[j]) {
														++this.selectedUnits[i];
														this.selectedUnits[i] = findNextReady(this.enemyTargetable,
																this.selectedUnits[i], this.enemyCount);
													}
												}
											}
										} else {
											this.mode = 2;
											this.selectedUnits = null;
											if (this.targetCount > this.unitCount) {
												this.targetCount = this.unitCount;
											}
											this.selectedUnits = new int[1];
											for (int i = 0; i < this.selectedUnits.length; i++) {
												this.selectedUnits[i] = i;
											}
										}
										this.actionPhase = 0;
									} else {
										// Mode 3 (not enough MP) and mode 4 (not enough rage) only
										// show a notice until confirm is pressed.
										this.mode = 3;
										this.actionPhase = 0;
									}
								} else if (costType == 1) {
									int cost = this.playerData.skills[this.allyIds[this.selectedIndex]][this.menuIndex
											+ this.scrollOffset].cost;
									if (this.playerData.getRage(this.allyIds[this.selectedIndex]) < cost) {
										this.mode = 4;
									} else if (this.playerData.skills[this.allyIds[this.selectedIndex]][this.menuIndex
											+ this.scrollOffset].kind == 0) {
										this.mode = 1;
										this.selectedUnits = null;
										this.selectedUnits = new int[1];
										for (int i = 0; i < this.selectedUnits.length; i++) {
											this.selectedUnits[i] = i;
											this.selectedUnits[i] = findNextReady(this.enemyTargetable,
													this.selectedUnits[i], this.enemyCount);
											for (int j = 0; j < i; j++) {
												if (this.selectedUnits[i] == this.selectedUnits[j]) {
													++this.selectedUnits[i];
													this.selectedUnits[i] = findNextReady(this.enemyTargetable,
															this.selectedUnits[i], this.enemyCount);
												}
											}
										}
									} else {
										this.mode = 2;
										this.selectedUnits = null;
										// Ally targets for rage skills are capped at 3, and allies
										// 0 to targetCount-1 are preselected, though only
										// selectedUnits[0] is stored.
										if (this.targetCount > 3) {
											this.targetCount = 3;
										}
										this.selectedUnits = new int[this.targetCount];
										for (int i = 0; i < this.selectedUnits.length; i++) {
											this.selectedUnits[i] = i;
										}
									}
									this.actionPhase = 0;
								}
							}

							if (GameConfig.keyCancel) {
								GameConfig.clearKeys();
								setState(1);
								return;
							}
							break stateSwitch;
						case 1:
							if (GameConfig.keyUp) {
								GameConfig.clearKeys();
								for (int i = 0; i < this.selectedUnits.length; i++) {
									--this.selectedUnits[i];
									this.selectedUnits[i] = findPrevReady(this.enemyTargetable, this.selectedUnits[i],
											this.enemyCount);
									for (int j = 0; j < i; j++) {
										if (this.selectedUnits[i] == this.selectedUnits[j]) {
											--this.selectedUnits[i];
											this.selectedUnits[i] = findPrevReady(this.enemyTargetable,
													this.selectedUnits[i], this.enemyCount);
										}
									}
								}
							}

							if (GameConfig.keyDown) {
								GameConfig.clearKeys();
								for (int i = 0; i < this.selectedUnits.length; i++) {
									++this.selectedUnits[i];
									this.selectedUnits[i] = findNextReady(this.enemyTargetable, this.selectedUnits[i],
											this.enemyCount);
									for (int j = 0; j < i; j++) {
										if (this.selectedUnits[i] == this.selectedUnits[j]) {
											++this.selectedUnits[i];
											this.selectedUnits[i] = findNextReady(this.enemyTargetable,
													this.selectedUnits[i], this.enemyCount);
										}
									}
								}
							}

							// keySelect confirms as well as keyConfirm. Only the first selected
							// unit and the count are stored.
							if (GameConfig.keyConfirm || GameConfig.keySelect) {
								GameConfig.clearKeys();
								this.commandQueue[this.selectedIndex][0] = 1;
								this.commandQueue[this.selectedIndex][1] = this.menuIndex + this.scrollOffset;
								this.commandQueue[this.selectedIndex][2] = this.selectedUnits[0];
								this.commandQueue[this.selectedIndex][3] = this.targetCount;
								this.allyCanCommand[this.selectedIndex] = false;
								startNextUnit();
							}

							if (GameConfig.keyCancel) {
								GameConfig.clearKeys();
								this.mode = 0;
								this.actionPhase = 0;
								this.targetCursor = 0;
								this.commandQueue[this.selectedIndex][0] = -1;
								this.commandQueue[this.selectedIndex][1] = -1;
								this.commandQueue[this.selectedIndex][2] = -1;
								this.commandQueue[this.selectedIndex][3] = -1;
								this.allyCanCommand[this.selectedIndex] = true;
								return;
							}
							break stateSwitch;
						case 2:
							if (GameConfig.keyUp) {
								GameConfig.clearKeys();
								for (int i = 0; i < this.selectedUnits.length; i++) {
									--this.selectedUnits[i];
									if (this.selectedUnits[i] < 0) {
										this.selectedUnits[i] = this.unitCount - 1;
									}
								}
							}

							if (GameConfig.keyDown) {
								GameConfig.clearKeys();
								for (int i = 0; i < this.selectedUnits.length; i++) {
									++this.selectedUnits[i];
									if (this.selectedUnits[i] > this.unitCount - 1) {
										this.selectedUnits[i] = 0;
									}
								}
							}

							if (GameConfig.keyConfirm || GameConfig.keySelect) {
								GameConfig.clearKeys();
								// A kind 1 skill aimed at an ally at 0 HP is refused with the mode
								// 5 notice instead of being queued.
								if (this.playerData.skills[this.allyIds[this.selectedIndex]][this.menuIndex
										+ this.scrollOffset].kind == 1
										&& this.playerData.getHp(this.allyIds[this.selectedUnits[0]]) <= 0) {
									this.mode = 5;
									this.actionPhase = 0;
								} else {
									this.commandQueue[this.selectedIndex][0] = 1;
									this.commandQueue[this.selectedIndex][1] = this.menuIndex + this.scrollOffset;
									this.commandQueue[this.selectedIndex][2] = this.selectedUnits[0];
									this.commandQueue[this.selectedIndex][3] = this.targetCount;
									this.allyCanCommand[this.selectedIndex] = false;
									startNextUnit();
								}
							}

							if (GameConfig.keyCancel) {
								GameConfig.clearKeys();
								this.mode = 0;
								this.actionPhase = 0;
								this.targetCursor = 0;
								return;
							}
							break stateSwitch;
						case 3:
						case 4:
							if (GameConfig.keyLeft) {
								GameConfig.clearKeys();
							}
							if (GameConfig.keyRight) {
								GameConfig.clearKeys();
							}
							if (!GameConfig.keyConfirm && !GameConfig.keySelect) {
								break stateSwitch;
							}
							GameConfig.clearKeys();
							this.mode = 0;
							this.actionPhase = 0;
							return;
						case 5:
							if (GameConfig.keyLeft) {
								GameConfig.clearKeys();
							}
							if (GameConfig.keyRight) {
								GameConfig.clearKeys();
							}
							if (!GameConfig.keyConfirm && !GameConfig.keySelect) {
								break stateSwitch;
							}
							GameConfig.clearKeys();
							this.mode = 0;
							this.actionPhase = 0;
							break stateSwitch;
						default:
							break stateSwitch;
					}
				case 4:
					switch (this.mode) {
						case 0:
							if (GameConfig.keyUp) {
								GameConfig.clearKeys();
								--this.menuIndex;
								if (this.menuIndex < 0) {
									if (this.scrollOffset > 0) {
										--this.scrollOffset;
									}
									this.menuIndex = 0;
								}
								this.marqueeOffset = 0;
							}

							if (GameConfig.keyDown) {
								GameConfig.clearKeys();
								++this.menuIndex;
								if (this.menuIndex > 2) {
									if (this.menuIndex + this.scrollOffset < this.itemMenu.goods[0].length) {
										++this.scrollOffset;
									}
									this.menuIndex = 2;
								}
								this.marqueeOffset = 0;
							}

							if (GameConfig.keyLeft) {
								GameConfig.clearKeys();
							}

							if (GameConfig.keyRight) {
								GameConfig.clearKeys();
							}

							if (GameConfig.keyConfirm) {
								GameConfig.clearKeys();
								this.mode = 1;
								this.quantity = 1;
							}

							if (GameConfig.keyCancel) {
								GameConfig.clearKeys();
								setState(1);
								return;
							}
							break stateSwitch;
						case 1:
							// 数量调节允许按住连续变化，因此不清除按键
							if (GameConfig.keyUp) {
								--this.quantity;
								if (this.quantity < 1) {
									this.quantity = 1;
								}
							}

							if (GameConfig.keyDown) {
								++this.quantity;
								if (this.playerData.inventory.indexOf(
										this.itemMenu.goods[0][this.menuIndex + this.scrollOffset].id) != -1) {
									// Quantity is capped so that the held stack cannot pass 99.
									// Example: with 95 already held at most 4 can be bought; an
									// item not yet held allows 99.
									if (this.quantity > 99 - this.playerData.inventory.slots[this.playerData.inventory
											.indexOf(this.itemMenu.goods[0][this.menuIndex + this.scrollOffset].id)].count) {
										this.quantity = 99 - this.playerData.inventory.slots[this.playerData.inventory
												.indexOf(this.itemMenu.goods[0][this.menuIndex + this.scrollOffset].id)].count;
									}
								} else if (this.quantity > 99) {
									this.quantity = 99;
								}
							}

							if (GameConfig.keyLeft) {
								GameConfig.clearKeys();
							}

							if (GameConfig.keyRight) {
								GameConfig.clearKeys();
							}

							// purchaseResult is 0 for bought, 1 for not enough gold and 2 for a
							// stack that would pass 99. The cost is price times quantity, for
							// example 120 × 4 = 480 gold, and it must fit in an int.
							if (GameConfig.keyConfirm || GameConfig.keySelect) {
								GameConfig.clearKeys();
								if (this.playerData.inventory.indexOf(
										this.itemMenu.goods[0][this.menuIndex + this.scrollOffset].id) != -1) {
									if (this.quantity + this.playerData.inventory.slots[this.playerData.inventory
											.indexOf(this.itemMenu.goods[0][this.menuIndex + this.scrollOffset].id)].count > 99) {
										this.purchaseResult = 2;
									} else if (this.playerData.gold >= this.itemMenu.goods[0][this.menuIndex
											+ this.scrollOffset].price * this.quantity) {
										this.playerData.gold -= this.itemMenu.goods[0][this.menuIndex
												+ this.scrollOffset].price * this.quantity;
										this.playerData.inventory.addItem(
												this.itemMenu.goods[0][this.menuIndex + this.scrollOffset].id,
												this.quantity);
										this.purchaseResult = 0;
									} else {
										this.purchaseResult = 1;
									}
								} else if (this.playerData.gold >= this.itemMenu.goods[0][this.menuIndex
										+ this.scrollOffset].price * this.quantity) {
									this.playerData.gold -= this.itemMenu.goods[0][this.menuIndex + this.scrollOffset].price
											* this.quantity;
									this.playerData.inventory.addItem(
											this.itemMenu.goods[0][this.menuIndex + this.scrollOffset].id,
											this.quantity);
									this.purchaseResult = 0;
								} else {
									this.purchaseResult = 1;
								}
								this.mode = 2;
							}

							if (GameConfig.keyCancel) {
								GameConfig.clearKeys();
								this.mode = 0;
								return;
							}
							break stateSwitch;
						case 2:
							if (!GameConfig.keyConfirm && !GameConfig.keySelect) {
								break stateSwitch;
							}
							GameConfig.clearKeys();
							// Only the gold failure raises popup 11 when the result is dismissed.
							if (this.purchaseResult == 1) {
								this.purchaseResult = 0;
								this.battleData.popupId = 11;
							}
							this.mode = 0;
							this.quantity = 0;
							break stateSwitch;
						default:
							break stateSwitch;
					}
				case 5:
					switch (this.mode) {
						case 0:
							if (GameConfig.keyCancel) {
								GameConfig.clearKeys();
								this.mode = 0;
								this.menuIndex = 0;
								this.scrollOffset = 0;
								this.state = 1;
							}

							// Without battleItems, only cancel works in this list.
							if (this.playerData.inventory.battleItems != null) {
								if (GameConfig.keyUp) {
									GameConfig.clearKeys();
									--this.menuIndex;
									if (this.menuIndex < 0) {
										if (this.scrollOffset > 0) {
											--this.scrollOffset;
										}
										this.menuIndex = 0;
									}
									this.marqueeOffset = 0;
								}

								if (GameConfig.keyDown) {
									GameConfig.clearKeys();
									++this.menuIndex;
									if (this.playerData.inventory.battleItems.length > 2) {
										if (this.menuIndex > 2) {
											if (this.menuIndex + this.scrollOffset < this.playerData.inventory.battleItems.length) {
												++this.scrollOffset;
												this.menuIndex = 2;
											} else {
												this.menuIndex = 2;
											}
										}
									} else if (this.menuIndex > this.playerData.inventory.battleItems.length - 1) {
										this.menuIndex = this.playerData.inventory.battleItems.length - 1;
									}
									this.marqueeOffset = 0;
								}

								if (GameConfig.keyLeft) {
									GameConfig.clearKeys();
								}

								if (GameConfig.keyRight) {
									GameConfig.clearKeys();
								}

								if (GameConfig.keyConfirm) {
									GameConfig.clearKeys();
									this.mode = 1;
									this.quantity = 1;
									this.targetCursor = 0;
									return;
								}
							}
							break stateSwitch;
						case 1:
							if (GameConfig.keyUp) {
								GameConfig.clearKeys();
								--this.targetCursor;
								if (this.targetCursor < 0) {
									this.targetCursor = this.unitCount - 1;
								}
							}

							if (GameConfig.keyDown) {
								GameConfig.clearKeys();
								++this.targetCursor;
								if (this.targetCursor > this.unitCount - 1) {
									this.targetCursor = 0;
								}
							}

							if (GameConfig.keyConfirm || GameConfig.keySelect) {
								GameConfig.clearKeys();
								// Type 4 items are queued for the chosen ally without an HP check.
								// Types outside 0 to 4 are refused with mode 5.
								if (this.playerData.inventory.battleItems[this.menuIndex + this.scrollOffset].type == 4) {
									this.commandQueue[this.selectedIndex][0] = 3;
									this.commandQueue[this.selectedIndex][1] = this.playerData.inventory.battleItems[this.menuIndex
											+ this.scrollOffset].id;
									this.commandQueue[this.selectedIndex][2] = this.targetCursor;
									this.commandQueue[this.selectedIndex][3] = 1;
									this.allyCanCommand[this.selectedIndex] = false;
									// The item leaves inventory as soon as it is queued;
									// backtracking in state 1 adds it back.
									this.playerData.inventory.removeItem(
											this.playerData.inventory.battleItems[this.menuIndex + this.scrollOffset].id, 1);
									startNextUnit();
								} else if (this.playerData.inventory.battleItems[this.menuIndex + this.scrollOffset].type != 0
										&& this.playerData.inventory.battleItems[this.menuIndex + this.scrollOffset].type != 1
										&& this.playerData.inventory.battleItems[this.menuIndex + this.scrollOffset].type != 2
										&& this.playerData.inventory.battleItems[this.menuIndex + this.scrollOffset].type != 3) {
									this.mode = 5;
								} else if (this.playerData.inventory.battleItems[this.menuIndex
										+ this.scrollOffset].scope == 0) {
									if (this.playerData.getHp(this.allyIds[this.targetCursor]) > 0) {
										this.commandQueue[this.selectedIndex][0] = 3;
										this.commandQueue[this.selectedIndex][1] = this.playerData.inventory.battleItems[this.menuIndex
												+ this.scrollOffset].id;
										this.commandQueue[this.selectedIndex][2] = this.targetCursor;
										this.commandQueue[this.selectedIndex][3] = 1;
										this.allyCanCommand[this.selectedIndex] = false;
										this.playerData.inventory.removeItem(
												this.playerData.inventory.battleItems[this.menuIndex + this.scrollOffset].id, 1);
										startNextUnit();
									} else if (this.playerData.inventory.battleItems[this.menuIndex
											+ this.scrollOffset].subtype > 0
											&& this.playerData.inventory.battleItems[this.menuIndex
													+ this.scrollOffset].amount > 0) {
										this.commandQueue[this.selectedIndex][0] = 3;
										this.commandQueue[this.selectedIndex][1] = this.playerData.inventory.battleItems[this.menuIndex
												+ this.scrollOffset].id;
										this.commandQueue[this.selectedIndex][2] = this.targetCursor;
										this.commandQueue[this.selectedIndex][3] = 1;
										this.allyCanCommand[this.selectedIndex] = false;
										this.playerData.inventory.removeItem(
												this.playerData.inventory.battleItems[this.menuIndex + this.scrollOffset].id, 1);
										startNextUnit();
									} else {
										this.mode = 5;
									}
								} else {
									// Items with any other scope cover the whole party, with
									// target -1 and count 3.
									this.hitResult = 3;
									this.commandQueue[this.selectedIndex][0] = 3;
									this.commandQueue[this.selectedIndex][1] = this.playerData.inventory.battleItems[this.menuIndex
											+ this.scrollOffset].id;
									this.commandQueue[this.selectedIndex][2] = -1;
									this.commandQueue[this.selectedIndex][3] = 3;
									this.allyCanCommand[this.selectedIndex] = false;
									this.playerData.inventory.removeItem(
											this.playerData.inventory.battleItems[this.menuIndex + this.scrollOffset].id, 1);
									startNextUnit();
								}
							}

							if (GameConfig.keyCancel) {
								GameConfig.clearKeys();
								this.mode = 0;
								this.targetCursor = 0;
								this.commandQueue[this.selectedIndex][0] = -1;
								this.commandQueue[this.selectedIndex][1] = -1;
								this.commandQueue[this.selectedIndex][2] = -1;
								this.commandQueue[this.selectedIndex][3] = -1;
								this.allyCanCommand[this.selectedIndex] = true;
								return;
							}
							break stateSwitch;
						case 2:
						case 3:
							return;
						case 4:
							if (!GameConfig.keyConfirm && !GameConfig.keySelect) {
								break stateSwitch;
							}
							GameConfig.clearKeys();
							GameConfig.screenState = 47;
							return;
						case 5:
							if (!GameConfig.keyConfirm && !GameConfig.keySelect) {
								break stateSwitch;
							}
							GameConfig.clearKeys();
							this.mode = 1;
							break stateSwitch;
						default:
							break stateSwitch;
					}
				case 6:
					// menuIndex 1 here is the notice shown when capture is not allowed; confirm or
					// cancel clears it.
					if (this.menuIndex != 1) {
						if (GameConfig.keyUp) {
							GameConfig.clearKeys();
							--this.targetCursor;
							this.targetCursor = findPrevReady(this.enemyTargetable, this.targetCursor, this.enemyCount);
						}

						if (GameConfig.keyDown) {
							GameConfig.clearKeys();
							++this.targetCursor;
							this.targetCursor = findNextReady(this.enemyTargetable, this.targetCursor, this.enemyCount);
						}

						if (GameConfig.keyConfirm) {
							GameConfig.clearKeys();
							if (this.captureAllowed) {
								this.commandQueue[this.selectedIndex][0] = 4;
								this.commandQueue[this.selectedIndex][1] = this.targetCursor;
								this.allyCanCommand[this.selectedIndex] = false;
								startNextUnit();
							} else {
								this.menuIndex = 1;
							}
						}

						if (GameConfig.keyCancel) {
							GameConfig.clearKeys();
							this.commandQueue[this.selectedIndex][0] = -1;
							this.commandQueue[this.selectedIndex][1] = -1;
							this.allyCanCommand[this.selectedIndex] = true;
							setState(1);
							return;
						}
						break;
					}
					if (!GameConfig.keyCancel && !GameConfig.keyConfirm) {
						break;
					}
					GameConfig.clearKeys();
					this.menuIndex = 0;
					break;
				case 7:
					switch (this.menuIndex) {
						case 0:
							// The win sequence starts the fade, flash and shake and waits until
							// all three flags are cleared. It then kills every enemy still above 0
							// HP with effect 20, waits for effect 20 to end, and calls
							// advanceTurn.
							this.fadeEffect = true;
							this.flashEffect = true;
							this.shakeEffect = true;
							this.menuIndex = 1;
							return;
						case 1:
							if (!this.shakeEffect && !this.flashEffect && !this.fadeEffect) {
								for (int i = 0; i < this.enemyPoints.length; i++) {
									if (this.enemyPoints[i].hp > 0) {
										this.enemyPoints[i].hp = 0;
										clearEnemyStatus(i);
										this.enemies[i].active = false;
										spawnEffect(i, 2, 20, 0, this.enemies[i].x, this.enemies[i].y, false);
									}
								}
								this.menuIndex = 2;
								return;
							}
							break stateSwitch;
						case 2:
							if (isFree(20, 0)) {
								this.menuIndex = 3;
								return;
							}
							break stateSwitch;
						case 3:
							this.menuIndex = 0;
							advanceTurn();
							break stateSwitch;
						default:
							break stateSwitch;
					}
				case 8:
					// Runs the queued command of actingAlly. Rows holding -1 or 2 return without
					// acting.
					switch (this.commandQueue[this.actingAlly][0]) {
						case -1:
						case 2:
							return;
						case 0:
							runUnitAction(this.actingAlly, this.commandQueue[this.actingAlly][1]);
							return;
						case 1: {
							int actor = this.actingAlly;
							int skillSlot = this.commandQueue[this.actingAlly][1];
							// Phase 0 runs once. It pays the MP or rage cost, raises the skill
							// banner that freezes update() until it clears, and builds
							// selectedUnits.
							if (this.actionPhase == 0) {
								int costType = this.playerData.skills[this.allyIds[actor]][skillSlot].costType;
								if (costType == 0) {
									int cost = this.playerData.skills[this.allyIds[actor]][skillSlot].cost;
									this.playerData.setMp(this.allyIds[actor], this.playerData.getMp(this.allyIds[actor]) - cost);
								} else if (costType == 1) {
									int cost = this.playerData.skills[this.allyIds[actor]][skillSlot].cost;
									this.playerData.setRage(this.allyIds[actor],
											this.playerData.getRage(this.allyIds[actor]) - cost);
								}

								this.skillBannerActive = true;
								this.skillBannerTimer = 0;
								this.skillBannerOwner = this.actingAlly;
								this.skillBannerText = this.playerData.skills[this.allyIds[this.actingAlly]][this.commandQueue[this.actingAlly][1]].name;
								if (this.playerData.skills[this.allyIds[this.actingAlly]][this.commandQueue[this.actingAlly][1]].kind == 0) {
									int aliveCount = 0;
									for (int i = 0; i < this.enemyPoints.length; i++) {
										if (this.enemyPoints[i].hp > 0) {
											aliveCount++;
										}
									}
									int[] aliveEnemies = new int[aliveCount];
									int found = 0;
									for (int i = 0; i < this.enemyPoints.length; i++) {
										if (this.enemyPoints[i].hp > 0) {
											aliveEnemies[found++] = i;
										}
									}
									// The target count is the queued count cut to the number of
									// living enemies. Example: with enemies 0, 2 and 3 alive,
									// chosen target 2 and count 2, the list is [2, 0]. If 2 has
									// died by now, the living set is 0 and 3 and the list is [0,
									// 3]. With no enemy alive the list is empty and no hits land.
									this.selectedUnits = new int[this.commandQueue[this.actingAlly][3] > found ? found
											: this.commandQueue[this.actingAlly][3]];
									int filled = 0;
									// 优先把选中的敌人放在首位，其余存活敌人依次补足
									if (this.enemyPoints[this.commandQueue[this.actingAlly][2]].hp > 0) {
										this.selectedUnits[filled++] = this.commandQueue[this.actingAlly][2];
										for (int i = 0; i < aliveEnemies.length && filled < this.selectedUnits.length; i++) {
											if (aliveEnemies[i] != this.commandQueue[this.actingAlly][2]) {
												this.selectedUnits[filled++] = aliveEnemies[i];
											}
										}
									} else {
										for (int i = 0; i < aliveEnemies.length && filled < this.selectedUnits.length; i++) {
											this.selectedUnits[filled++] = aliveEnemies[i];
										}
									}
								} else {
									// Ally skills use the stored target when the count is 1;
									// otherwise they use allies 0 to count-1.
									int count = this.commandQueue[this.actingAlly][3];
									this.selectedUnits = new int[count];
									if (count == 1) {
										this.selectedUnits[0] = this.commandQueue[this.actingAlly][2];
									} else {
										for (int i = 0; i < this.selectedUnits.length; i++) {
											this.selectedUnits[i] = i;
										}
									}
								}
								this.actionPhase = 1;
								this.animStep = 0;
								return;
							}
							if (this.playerData.skills[this.allyIds[this.actingAlly]][this.commandQueue[this.actingAlly][1]].kind == 0) {
								switch (this.actionPhase) {
									case 1:
										switch (this.animStep) {
											case 0:
												if (!this.skillBannerActive) {
													this.units[actor].setAnim(8);
													// Cast effect 21 is used for even allyIds and 22 for
													// odd ones. The same parity choice is repeated
													// wherever the cast effect is awaited.
													if (this.allyIds[actor] % 2 == 0) {
														spawnEffect(actor, 5, 21, 0, this.units[actor].x, this.units[actor].y, true);
													} else {
														spawnEffect(actor, 5, 22, 0, this.units[actor].x, this.units[actor].y, true);
													}
													this.actionPhase = 1;
													this.animStep = 1;
													this.actorReady = false;
													this.effectDone = false;
													return;
												}
												break stateSwitch;
											case 1: {
												int castEffect;
												if (this.allyIds[actor] % 2 == 0) {
													castEffect = 21;
												} else {
													castEffect = 22;
												}
												if (this.units[actor].isAnimDone()) {
													if (this.playerData.getHp(this.allyIds[actor]) <= 0) {
														this.units[actor].setAnim(6);
													} else if (this.playerData.getHp(this.allyIds[actor]) <= this.playerData
															.getMaxHp(this.allyIds[actor]) * 3 / 10) {
														this.units[actor].setAnim(6);
													} else {
														this.units[actor].setAnim(0);
													}
													this.actorReady = true;
												}
												if (isFree(castEffect, 0)) {
													this.effectDone = true;
												}
												// Both the caster's anim and the cast effect must
												// finish before hits start; the order in which they
												// finish does not matter.
												if (this.actorReady && this.effectDone) {
													this.actionPhase = 1;
													this.animStep = 2;
													this.hitIndex = 0;
												}
												return;
											}
											case 2:
												if (this.playerData.skills[this.allyIds[actor]][skillSlot].maxTargets > 1
														&& this.allyIds[actor] != 0) {
													this.blackFlash = true;
												}
												// A skill with maxTargets 5 plays its hit effect at
												// the six hitPositions instead of on each target,
												// one every 2 frames (timer 0, 2, 4, 6, 8, 10).
												if (this.playerData.skills[this.allyIds[actor]][skillSlot].maxTargets == 5) {
													spawnEffect(0, 3,
															this.playerData.skills[this.allyIds[actor]][skillSlot].effectIds[this.hitIndex],
															this.playerData.skills[this.allyIds[actor]][skillSlot].effectFrames[this.hitIndex],
															hitPositions[0][0], hitPositions[0][1], false);
													this.phaseTimer = 0;
													this.animStep = 3;
													return;
												}
												for (int i = 0; i < this.selectedUnits.length; i++) {
													spawnEffect(this.selectedUnits[i], 3,
															this.playerData.skills[this.allyIds[actor]][skillSlot].effectIds[this.hitIndex],
															this.playerData.skills[this.allyIds[actor]][skillSlot].effectFrames[this.hitIndex],
															this.enemies[this.selectedUnits[i]].x,
															this.enemies[this.selectedUnits[i]].y, false);
												}
												this.phaseTimer = 0;
												this.animStep = 0;
												this.actionPhase = 2;
												return;
											case 3:
												// 全体技能依次在六个固定位置播放特效
												this.phaseTimer++;
												if (this.phaseTimer == 2) {
													spawnEffect(0, 3,
															this.playerData.skills[this.allyIds[actor]][skillSlot].effectIds[this.hitIndex],
															this.playerData.skills[this.allyIds[actor]][skillSlot].effectFrames[this.hitIndex],
															hitPositions[1][0], hitPositions[1][1], false);
													return;
												}
												if (this.phaseTimer == 4) {
													spawnEffect(0, 3,
															this.playerData.skills[this.allyIds[actor]][skillSlot].effectIds[this.hitIndex],
															this.playerData.skills[this.allyIds[actor]][skillSlot].effectFrames[this.hitIndex],
															hitPositions[2][0], hitPositions[2][1], false);
													return;
												}
												if (this.phaseTimer == 6) {
													spawnEffect(0, 3,
															this.playerData.skills[this.allyIds[actor]][skillSlot].effectIds[this.hitIndex],
															this.playerData.skills[this.allyIds[actor]][skillSlot].effectFrames[this.hitIndex],
															hitPositions[3][0], hitPositions[3][1], false);
													return;
												}
												if (this.phaseTimer == 8) {
													spawnEffect(0, 3,
															this.playerData.skills[this.allyIds[actor]][skillSlot].effectIds[this.hitIndex],
															this.playerData.skills[this.allyIds[actor]][skillSlot].effectFrames[this.hitIndex],
															hitPositions[4][0], hitPositions[4][1], false);
													return;
												}
												if (this.phaseTimer >= 10) {
													spawnEffect(0, 3,
															this.playerData.skills[this.allyIds[actor]][skillSlot].effectIds[this.hitIndex],
															this.playerData.skills[this.allyIds[actor]][skillSlot].effectFrames[this.hitIndex],
															hitPositions[5][0], hitPositions[5][1], false);
													this.animStep = 0;
													this.actionPhase = 2;
													this.phaseTimer = 0;
												}
												break stateSwitch;
											default:
												break stateSwitch;
										}
									case 2:
										// Each hit waits for that hit's effect to finish. It then
										// sets hurt anims (18 for unitKinds 24, otherwise 2),
										// rolls one hitResult shared by all targets, and advances
										// hitIndex.
										if (isFree(this.playerData.skills[this.allyIds[actor]][skillSlot].effectIds[this.hitIndex],
												this.playerData.skills[this.allyIds[actor]][skillSlot].effectFrames[this.hitIndex])) {
											for (int i = 0; i < this.selectedUnits.length; i++) {
												if (this.unitKinds[this.selectedUnits[i]][0] == 24) {
													this.enemies[this.selectedUnits[i]].setAnim(18);
												} else {
													this.enemies[this.selectedUnits[i]].setAnim(2);
												}
												spawnEffect(this.selectedUnits[i], 5, 23, 2, this.enemies[this.selectedUnits[i]].x,
														this.enemies[this.selectedUnits[i]].y, false);
											}
											if (this.playerData.skills[this.allyIds[actor]][skillSlot].maxTargets > 1) {
												if (this.allyIds[actor] != 0) {
													this.blackFlash = true;
												}
												this.shakeEffect = true;
												this.flashEffect = true;
												this.impactFlash = true;
												this.impactFlashTimer = 0;
											}
											this.hitResult = pickHitResult(0,
													this.playerData.getCritical(this.allyIds[actor]) + this.units[actor].critBonus);
											// targetCount is the skill's maxTargets cut to both
											// enemyCount and the built list, so selectedUnits[i]
											// stays in range for every i below targetCount.
											this.targetCount = this.playerData.skills[this.allyIds[actor]][skillSlot].maxTargets;
											if (this.targetCount > this.enemyCount) {
												this.targetCount = this.enemyCount;
											}
											if (this.targetCount > this.selectedUnits.length) {
												this.targetCount = this.selectedUnits.length;
											}
											this.actionPhase = 3;
											this.hitIndex++;
											break stateSwitch;
										}
										return;
									case 3:
										for (int i = 0; i < this.targetCount; i++) {
											this.hitDisplayActive = true;
											this.hitDisplayTimer = 0;
											// Every target of every hit adds 1 to hitTotal and to
											// the special gauge, so 3 hits on 2 enemies add 6.
											this.hitTotal++;
											this.playerData.specialGauge++;
											// The target is pushed 5 left. Phase 4 restores it to
											// enemyPositions once the hurt anims end.
											this.enemies[this.selectedUnits[i]].x = this.enemyPositions[this.selectedUnits[i]][0] - 5;
											int maxAttack = this.playerData.getMaxAttack(this.allyIds[actor]);
											int statusShown = 0;
											int defense;
											if (this.playerData.skills[this.allyIds[actor]][skillSlot].statusType == 4) {
												// 破防：25% 几率削减防御
												if (ResourceReader.random(0, 100) < 25) {
													// Defense is reduced by extra percent: defense 40
													// with extra 50 becomes 20.
													defense = this.enemyPoints[this.selectedUnits[i]].defense
															* (100 - this.playerData.skills[this.allyIds[actor]][skillSlot].extra) / 100;
													statusShown = 4;
												} else {
													defense = this.enemyPoints[this.selectedUnits[i]].defense;
												}
											} else {
												defense = this.enemyPoints[this.selectedUnits[i]].defense;
											}
											this.enemies[this.selectedUnits[i]].damage = clampMinZero(maxAttack
													* (100 + this.units[actor].attackBonus)
													* this.playerData.skills[this.allyIds[actor]][skillSlot].power / 100 / 100,
													defense);
											// Damage after defense is spread over 90 to 110
											// percent, so 90 becomes 81 to 99. A miss (hitResult
											// 1) then zeroes it, and a critical (2) doubles it.
											int spread = ResourceReader.random(this.enemies[this.selectedUnits[i]].damage * 90 / 100,
													this.enemies[this.selectedUnits[i]].damage * 110 / 100);
											this.enemies[this.selectedUnits[i]].damage = spread;
											if (this.playerData.skills[this.allyIds[actor]][skillSlot].statusType == 1) {
												// Resist values are passed out of 1000, and the
												// status lands only when that roll fails.
												// clearEnemyStatus runs first, so a new status
												// replaces any old one.
												if (!ResourceReader.chance(this.enemyPoints[this.selectedUnits[i]].resist[0], 1000)) {
													clearEnemyStatus(this.selectedUnits[i]);
													this.enemies[this.selectedUnits[i]].paralyzeTurns = this.playerData.skills[this.allyIds[actor]][skillSlot].extra;
													statusShown = 1;
													spawnEffect(this.selectedUnits[i], 4, 24, 1, this.enemies[this.selectedUnits[i]].x,
															this.enemies[this.selectedUnits[i]].y, false);
												}
											} else if (this.playerData.skills[this.allyIds[actor]][skillSlot].statusType == 2) {
												if (!ResourceReader.chance(this.enemyPoints[this.selectedUnits[i]].resist[1], 1000)) {
													clearEnemyStatus(this.selectedUnits[i]);
													this.enemies[this.selectedUnits[i]].poisonTurns = this.playerData.skills[this.allyIds[actor]][skillSlot].extra;
													// Poison per turn is 30% of this hit's spread
													// damage, taken before a miss or critical adjusts
													// it: 81 gives 24.
													this.enemies[this.selectedUnits[i]].poisonDamage = this.enemies[this.selectedUnits[i]].damage
															* 30 / 100;
													statusShown = 2;
													spawnEffect(this.selectedUnits[i], 4, 24, 2, this.enemies[this.selectedUnits[i]].x,
															this.enemies[this.selectedUnits[i]].y, false);
												}
											} else if (this.playerData.skills[this.allyIds[actor]][skillSlot].statusType == 3
													&& !ResourceReader.chance(this.enemyPoints[this.selectedUnits[i]].resist[2], 1000)) {
												clearEnemyStatus(this.selectedUnits[i]);
												this.enemies[this.selectedUnits[i]].confuseTurns = this.playerData.skills[this.allyIds[actor]][skillSlot].extra;
												statusShown = 3;
												spawnEffect(this.selectedUnits[i], 4, 24, 0, this.enemies[this.selectedUnits[i]].x,
														this.enemies[this.selectedUnits[i]].y, false);
											}
											if (this.hitResult == 1) {
												this.enemies[this.selectedUnits[i]].damage = 0;
											} else if (this.hitResult == 2) {
												this.flashEffect = true;
												this.shakeEffect = true;
												this.impactFlash = true;
												this.impactFlashTimer = 0;
												this.enemies[this.selectedUnits[i]].damage += this.enemies[this.selectedUnits[i]].damage;
											}
											this.enemies[this.selectedUnits[i]].showNumber(this.enemies[this.selectedUnits[i]].numberStyle,
													statusShown, this.hitResult, this.enemies[this.selectedUnits[i]].damage);
											this.enemyPoints[this.selectedUnits[i]].hp = clampMinZero(
													this.enemyPoints[this.selectedUnits[i]].hp,
													this.enemies[this.selectedUnits[i]].damage);
										}
										for (int i = 0; i < this.targetCount; i++) {
											if (this.enemies[this.selectedUnits[i]].anim != 0 && this.enemies[this.selectedUnits[i]].active
													&& this.enemies[this.selectedUnits[i]].isAnimDone()) {
												if (this.unitKinds[this.selectedUnits[i]][0] == 24) {
													this.enemies[this.selectedUnits[i]].setAnim(16);
												} else {
													this.enemies[this.selectedUnits[i]].setAnim(0);
												}
											}
										}
										this.actionPhase = 4;
										break stateSwitch;
									case 4: {
										// Multi-hit skills return to animStep 2 two frames after
										// each hit, until hitIndex reaches hits. Each pass rolls
										// damage and statuses again.
										if (this.hitIndex < this.playerData.skills[this.allyIds[actor]][skillSlot].hits) {
											this.phaseTimer++;
											if (this.phaseTimer > 1) {
												this.phaseTimer = 0;
												this.actionPhase = 1;
												this.animStep = 2;
												break stateSwitch;
											}
											return;
										}
										boolean stillAnimating = false;
										for (int i = 0; i < this.targetCount; i++) {
											if (this.enemies[this.selectedUnits[i]].anim != 0 && this.enemies[this.selectedUnits[i]].active) {
												if (this.enemies[this.selectedUnits[i]].isAnimDone()) {
													if (this.unitKinds[this.selectedUnits[i]][0] == 24) {
														this.enemies[this.selectedUnits[i]].setAnim(16);
													} else {
														this.enemies[this.selectedUnits[i]].setAnim(0);
													}
												} else {
													stillAnimating = true;
												}
											}
										}
										// Deaths are processed only after every targeted enemy has
										// finished its hurt anim and positions are restored.
										if (!stillAnimating) {
											for (int i = 0; i < this.targetCount; i++) {
												this.enemies[this.selectedUnits[i]].x = this.enemyPositions[this.selectedUnits[i]][0];
											}
											for (int i = 0; i < this.targetCount; i++) {
												if (this.enemyPoints[this.selectedUnits[i]].hp <= 0) {
													clearEnemyStatus(this.selectedUnits[i]);
													spawnEffect(this.selectedUnits[i], 2, 20, 0, this.enemies[this.selectedUnits[i]].x,
															this.enemies[this.selectedUnits[i]].y, false);
													this.enemies[this.selectedUnits[i]].active = false;
													this.enemyCanAct[this.selectedUnits[i]] = false;
													this.enemyTargetable[this.selectedUnits[i]] = false;
												}
											}
											this.phaseTimer = 0;
											this.actionPhase = 5;
										}
										break stateSwitch;
									}
									// After a three-frame pause the caster is marked done and the
									// turn advances.
									case 5:
										this.phaseTimer++;
										if (this.phaseTimer > 2) {
											this.allyPending[actor] = false;
											this.phaseTimer = 0;
											this.mode = 0;
											this.actionPhase = 0;
											this.animStep = 0;
											this.hitIndex = 0;
											advanceTurn();
										}
										return;
									default:
										return;
								}
							}
							switch (this.actionPhase) {
								case 1:
									if (!this.skillBannerActive) {
										if (this.allyIds[actor] % 2 == 0) {
											spawnEffect(actor, 5, 21, 0, this.units[actor].x, this.units[actor].y, true);
										} else {
											spawnEffect(actor, 5, 22, 0, this.units[actor].x, this.units[actor].y, true);
										}
										this.units[actor].setAnim(8);
										this.actionPhase = 2;
										break stateSwitch;
									}
									return;
								case 2: {
									int castEffect;
									if (this.allyIds[actor] % 2 == 0) {
										castEffect = 21;
									} else {
										castEffect = 22;
									}
									// Once the cast effect ends, the caster's pose is reset and
									// the skill effect is spawned on each selected ally. A caster
									// at 0 HP is dropped from allyPending.
									if (isFree(castEffect, 0)) {
										if (this.playerData.getHp(this.allyIds[actor]) <= 0) {
											this.units[actor].setAnim(6);
											this.allyPending[actor] = false;
										} else if (this.playerData.getHp(this.allyIds[actor]) <= this.playerData
												.getMaxHp(this.allyIds[actor]) * 3 / 10) {
											this.units[actor].setAnim(6);
										} else {
											this.units[actor].setAnim(0);
										}
										for (int i = 0; i < this.selectedUnits.length; i++) {
											spawnEffect(this.selectedUnits[i], 5,
													this.playerData.skills[this.allyIds[actor]][skillSlot].effectIds[0],
													this.playerData.skills[this.allyIds[actor]][skillSlot].effectFrames[0],
													this.units[this.selectedUnits[i]].x, this.units[this.selectedUnits[i]].y, true);
										}
										this.actionPhase = 3;
									}
									break stateSwitch;
								}
								case 3:
									if (isFree(this.playerData.skills[this.allyIds[actor]][skillSlot].effectIds[0],
											this.playerData.skills[this.allyIds[actor]][skillSlot].effectFrames[0])) {
										// For ally-side skills, targetCount is maxTargets capped
										// at unitCount.
										this.targetCount = this.playerData.skills[this.allyIds[actor]][skillSlot].maxTargets;
										if (this.targetCount > this.unitCount) {
											this.targetCount = this.unitCount;
										}
										this.actionPhase = 4;
										break stateSwitch;
									}
									return;
								case 4: {
									int kind;
									if ((kind = this.playerData.skills[this.allyIds[actor]][skillSlot].kind) == 1) {
										for (int i = 0; i < this.targetCount; i++) {
											// As with the specials, skill kind 1 heals only living
											// targets, while kind 4 also raises fallen ones.
											if (this.playerData.getHp(this.allyIds[this.selectedUnits[i]]) > 0) {
												this.hitResult = 3;
												int newHp = clampMax(this.playerData.getHp(this.allyIds[this.selectedUnits[i]]),
														this.playerData.getMaxHp(this.allyIds[this.selectedUnits[i]])
																* this.playerData.skills[this.allyIds[actor]][skillSlot].power / 100,
														this.playerData.getMaxHp(this.allyIds[this.selectedUnits[i]]));
												this.units[this.selectedUnits[i]].damage = newHp
														- this.playerData.getHp(this.allyIds[this.selectedUnits[i]]);
												this.units[this.selectedUnits[i]].showNumber(this.units[this.selectedUnits[i]].numberStyle, 0,
														this.hitResult, this.units[this.selectedUnits[i]].damage);
												this.playerData.setHp(this.allyIds[this.selectedUnits[i]], newHp);
												if (this.playerData.getHp(this.allyIds[this.selectedUnits[i]]) > this.playerData
														.getMaxHp(this.allyIds[this.selectedUnits[i]]) * 3 / 10) {
													this.units[this.selectedUnits[i]].setAnim(0);
												} else if (this.playerData.getHp(this.allyIds[this.selectedUnits[i]]) <= this.playerData
														.getMaxHp(this.allyIds[this.selectedUnits[i]]) * 3 / 10
														&& this.playerData.getHp(this.allyIds[this.selectedUnits[i]]) > 0) {
													this.units[this.selectedUnits[i]].setAnim(6);
												}
											}
										}
									} else if (kind == 2) {
										// Kinds 2, 3, 5 and 7 apply to units 0 to targetCount-1 by
										// slot, not through selectedUnits. Kind 3 sets critBonus
										// for extra turns; kind 7 sets hitBonus for extra turns.
										for (int i = 0; i < this.targetCount; i++) {
											clearStatusCounters(i);
											this.units[i].attackBonus = this.playerData.skills[this.allyIds[actor]][skillSlot].power;
										}
									} else if (kind == 3) {
										for (int i = 0; i < this.targetCount; i++) {
											clearStatusCounters(i);
											this.units[i].critBonus = this.playerData.skills[this.allyIds[actor]][skillSlot].power;
											this.units[i].critTurns = this.playerData.skills[this.allyIds[actor]][skillSlot].extra;
										}
									} else if (kind == 4) {
										for (int i = 0; i < this.targetCount; i++) {
											this.hitResult = 3;
											int newHp = clampMax(this.playerData.getHp(this.allyIds[this.selectedUnits[i]]),
													this.playerData.getMaxHp(this.allyIds[this.selectedUnits[i]])
															* this.playerData.skills[this.allyIds[actor]][skillSlot].power / 100,
													this.playerData.getMaxHp(this.allyIds[this.selectedUnits[i]]));
											this.units[this.selectedUnits[i]].damage = newHp
													- this.playerData.getHp(this.allyIds[this.selectedUnits[i]]);
											this.units[this.selectedUnits[i]].showNumber(this.units[this.selectedUnits[i]].numberStyle, 0,
													this.hitResult, this.units[this.selectedUnits[i]].damage);
											this.playerData.setHp(this.allyIds[this.selectedUnits[i]], newHp);
											if (this.playerData.getHp(this.allyIds[this.selectedUnits[i]]) > this.playerData
													.getMaxHp(this.allyIds[this.selectedUnits[i]]) * 3 / 10) {
												this.units[this.selectedUnits[i]].setAnim(0);
											} else if (this.playerData.getHp(this.allyIds[this.selectedUnits[i]]) <= this.playerData
													.getMaxHp(this.allyIds[this.selectedUnits[i]]) * 3 / 10
													&& this.playerData.getHp(this.allyIds[this.selectedUnits[i]]) > 0) {
												this.units[this.selectedUnits[i]].setAnim(6);
											}
										}
									} else if (kind == 5) {
										for (int i = 0; i < this.targetCount; i++) {
											clearStatusCounters(i);
										}
									} else if (kind == 7) {
										for (int i = 0; i < this.targetCount; i++) {
											clearStatusCounters(i);
											this.units[i].hitBonus = this.playerData.skills[this.allyIds[actor]][skillSlot].power;
											this.units[i].hitTurns = this.playerData.skills[this.allyIds[actor]][skillSlot].extra;
										}
									}
									this.actionPhase = 5;
									break stateSwitch;
								}
								case 5:
									this.phaseTimer++;
									if (this.phaseTimer > 2) {
										this.phaseTimer = 0;
										this.actionPhase = 6;
										break stateSwitch;
									}
									return;
								case 6:
									this.menuIndex = 0;
									this.attackStep = 0;
									this.confuseStep = 0;
									this.allyPending[actor] = false;
									advanceTurn();
									this.mode = 0;
									this.actionPhase = 0;
									return;
								default:
									return;
							}
						}
						case 3:
							if (this.mode == 0) {
								this.currentItem = null;
								// Item use runs in four modes: 0 builds a DrugData for the queued
								// id, 1 applies it, 2 waits for effect 5/2 and shows the numbers,
								// and 3 ends the ally's turn.
								this.currentItem = new DrugData(this.commandQueue[this.actingAlly][1], 1);
								this.mode = 1;
								return;
							}
							if (this.mode == 1) {
								if (this.currentItem.type == 4) {
									if (this.currentItem.scope == 0) {
										// Type 4 items clear one status by subtype: 0 paralysis, 1
										// poison, 2 confusion, 3 all counters. clearIdleEffects
										// then runs for the unit.
										switch (this.currentItem.subtype) {
											case 0:
												this.units[this.commandQueue[this.actingAlly][2]].paralyzeTurns = 0;
												break;
											case 1:
												this.units[this.commandQueue[this.actingAlly][2]].poisonDamage = 0;
												this.units[this.commandQueue[this.actingAlly][2]].poisonTurns = 0;
												break;
											case 2:
												this.units[this.commandQueue[this.actingAlly][2]].confuseTurns = 0;
												break;
											case 3:
												clearStatusCounters(this.commandQueue[this.actingAlly][2]);
												break;
											default:
												break;
										}
										clearIdleEffects(this.commandQueue[this.actingAlly][2]);
									} else {
										for (int i = 0; i < this.unitCount; i++) {
											switch (this.currentItem.subtype) {
												case 0:
													this.units[i].paralyzeTurns = 0;
													break;
												case 1:
													this.units[i].poisonDamage = 0;
													this.units[i].poisonTurns = 0;
													break;
												case 2:
													this.units[i].confuseTurns = 0;
													break;
												case 3:
													clearStatusCounters(i);
													break;
												default:
													break;
											}
											clearIdleEffects(i);
										}
									}
								} else if (this.currentItem.type == 0 || this.currentItem.type == 1
										|| this.currentItem.type == 2 || this.currentItem.type == 3) {
									if (this.currentItem.scope == 0) {
										applyItem(this.currentItem, this.commandQueue[this.actingAlly][2]);
										// The heal effect is shown on a living target, or on a
										// fallen one when the item has a positive subtype and
										// amount.
										if (this.playerData.getHp(this.allyIds[this.commandQueue[this.actingAlly][2]]) > 0) {
											spawnEffect(this.commandQueue[this.actingAlly][2], 5, 5, 2,
													this.units[this.commandQueue[this.actingAlly][2]].x,
													this.units[this.commandQueue[this.actingAlly][2]].y, true);
										} else if (this.currentItem.subtype > 0 && this.currentItem.amount > 0) {
											spawnEffect(this.commandQueue[this.actingAlly][2], 5, 5, 2,
													this.units[this.commandQueue[this.actingAlly][2]].x,
													this.units[this.commandQueue[this.actingAlly][2]].y, true);
										}
									} else {
										for (int i = 0; i < this.unitCount; i++) {
											applyItem(this.currentItem, i);
											if (this.playerData.getHp(this.allyIds[i]) > 0) {
												spawnEffect(i, 5, 5, 2, this.units[i].x, this.units[i].y, true);
											}
										}
									}
								}
								this.mode = 2;
								return;
							}
							if (this.mode == 2) {
								if (isFree(5, 2)) {
									if (this.currentItem.scope == 0) {
										if (this.playerData.getHp(this.allyIds[this.commandQueue[this.actingAlly][2]]) > 0) {
											this.hitResult = 3;
											this.units[this.commandQueue[this.actingAlly][2]].showNumber(
													this.units[this.commandQueue[this.actingAlly][2]].numberStyle, 0,
													this.hitResult, this.units[this.commandQueue[this.actingAlly][2]].damage);
										}
									} else {
										for (int i = 0; i < this.unitCount; i++) {
											if (this.playerData.getHp(this.allyIds[i]) > 0) {
												this.hitResult = 3;
												this.units[i].showNumber(this.units[i].numberStyle, 0, this.hitResult,
														this.units[i].damage);
											}
										}
									}
									this.mode = 3;
									return;
								}
								break stateSwitch;
							}
							if (this.mode == 3) {
								this.allyCanCommand[this.actingAlly] = false;
								this.allyPending[this.actingAlly] = false;
								advanceTurn();
								return;
							}
							break stateSwitch;
						case 4: {
							int actor = this.actingAlly;
							int target = this.commandQueue[this.actingAlly][1];
							switch (this.attackStep) {
								case 0:
									// Capture moves the ally onto the target and plays anims 2
									// then 3. Effect 33 then plays on the target and the ally
									// returns home.
									this.units[actor].x = this.enemies[target].x;
									this.units[actor].y = this.enemies[target].y + 2;
									this.units[actor].setAnim(2);
									this.attackStep = 1;
									return;
								case 1:
									if (this.units[actor].isAnimDone()) {
										this.enemies[target].x = this.enemyPositions[target][0] - 5;
										this.units[actor].setAnim(3);
										this.hitResult = 0;
										this.phaseTimer = 0;
										this.attackStep = 2;
										return;
									}
									break stateSwitch;
								case 2:
									if (this.units[actor].isAnimDone()) {
										spawnEffect(target, 3, 33, 0, this.enemies[target].x, this.enemies[target].y, false);
										this.phaseTimer = 0;
										if (this.playerData.getHp(this.allyIds[actor]) <= this.playerData
												.getMaxHp(this.allyIds[actor]) * 3 / 10) {
											this.units[actor].setAnim(6);
										} else {
											this.units[actor].setAnim(0);
										}
										this.captureEffectActive = true;
										this.units[actor].x = this.allyPositions[actor][0];
										this.units[actor].y = this.allyPositions[actor][1];
										this.attackStep = 3;
										return;
									}
									break stateSwitch;
								case 3:
									if (isFree(33, 0)) {
										// Once effect 33 ends, the target is always removed and
										// counted in captureCount and captureTotal. sureCapture is
										// cleared here, so it covers a single capture.
										if (!this.sureCapture) {
											ResourceReader.random(1, 5);
										}
										this.playerData.captureCount++;
										this.playerData.captureTotal++;
										this.enemyPoints[target].hp = 0;
										clearEnemyStatus(target);
										this.enemies[target].active = false;
										this.enemyCanAct[target] = false;
										this.enemyTargetable[target] = false;
										this.sureCapture = false;
										this.captureEffectActive = false;
										this.phaseTimer = 0;
										this.attackStep = 4;
										return;
									}
									break stateSwitch;
								case 4:
									this.phaseTimer++;
									// The turn advances after a wait of 21 frames.
									if (this.phaseTimer > 20) {
										this.menuIndex = 0;
										this.attackStep = 0;
										this.confuseStep = 0;
										this.targetLocked = false;
										this.lockedTarget = -1;
										this.allyPending[actor] = false;
										advanceTurn();
									}
									break stateSwitch;
								default:
									break stateSwitch;
							}
						}
						default:
							break stateSwitch;
					}
				case 9:
					switch (this.enemyStep) {
						case 0: {
							boolean found = false;
							// Enemies act in slot order: the first one with enemyCanAct set goes
							// next. Each waits 11 frames before acting.
							for (int i = 0; i < this.enemyCanAct.length; i++) {
								if (this.enemyCanAct[i]) {
									found = true;
									this.actingEnemy = i;
									break;
								}
							}
							if (found) {
								this.phaseTimer++;
								if (this.phaseTimer > 10) {
									this.phaseTimer = 0;
									// Poison ticks at the start of the enemy's own action. If it
									// kills, enemyCanAct is cleared and step 0 moves on to the
									// next enemy on a later frame.
									if (this.enemies[this.actingEnemy].poisonTurns > 0) {
										this.hitResult = 0;
										this.enemies[this.actingEnemy].damage = this.enemies[this.actingEnemy].poisonDamage;
										this.enemies[this.actingEnemy].showNumber(this.enemies[this.actingEnemy].numberStyle, 0,
												this.hitResult, this.enemies[this.actingEnemy].damage);
										this.enemyPoints[this.actingEnemy].hp = clampMinZero(this.enemyPoints[this.actingEnemy].hp,
												this.enemies[this.actingEnemy].poisonDamage);
										if (this.enemyPoints[this.actingEnemy].hp <= 0) {
											clearEnemyStatus(this.actingEnemy);
											spawnEffect(this.actingEnemy, 2, 20, 0, this.enemies[this.actingEnemy].x,
													this.enemies[this.actingEnemy].y, false);
											this.enemies[this.actingEnemy].active = false;
											this.enemyCanAct[this.actingEnemy] = false;
											this.enemyTargetable[this.actingEnemy] = false;
											break stateSwitch;
										}
										this.enemyStep = 1;
										break stateSwitch;
									}
									this.enemyStep = 1;
									break stateSwitch;
								}
								return;
							}

							// 所有敌人行动完毕：结算敌方状态回合
							this.menuIndex = 0;
							// Every enemy has now acted, so status turns tick down. Each status
							// icon is effect 24 with anim 1 for paralysis, 2 for poison and 0 for
							// confusion, matching how it was spawned. The icon is switched off
							// when its count reaches 0.
							for (int i = 0; i < this.enemyCount; i++) {
								if (this.enemies[i].paralyzeTurns > 0) {
									this.enemies[i].paralyzeTurns--;
									int effectIndex;
									if (this.enemies[i].paralyzeTurns == 0 && (effectIndex = findEnemyEffectIndex(i)) >= 0
											&& this.activeEffects[effectIndex].kind == 4
											&& !this.activeEffects[effectIndex].onAllySide
											&& this.activeEffects[effectIndex].effectId == 24
											&& this.activeEffects[effectIndex].anim == 1) {
										this.activeEffects[effectIndex].active = false;
									}
								}
								if (this.enemies[i].poisonTurns > 0) {
									this.enemies[i].poisonTurns--;
									// Poison damage decays to two thirds each turn with integer
									// division: 15, then 10, then 6, then 4.
									this.enemies[i].poisonDamage = (this.enemies[i].poisonDamage << 1) / 3;
									if (this.enemies[i].poisonTurns == 0) {
										this.enemies[i].poisonDamage = 0;
										int effectIndex;
										if ((effectIndex = findEnemyEffectIndex(i)) >= 0
												&& this.activeEffects[effectIndex].kind == 4
												&& !this.activeEffects[effectIndex].onAllySide
												&& this.activeEffects[effectIndex].effectId == 24
												&& this.activeEffects[effectIndex].anim == 2) {
											this.activeEffects[effectIndex].active = false;
										}
									}
								}
								if (this.enemies[i].confuseTurns > 0) {
									this.enemies[i].confuseTurns--;
									int effectIndex;
									if (this.enemies[i].confuseTurns == 0 && (effectIndex = findEnemyEffectIndex(i)) >= 0
											&& this.activeEffects[effectIndex].kind == 4
											&& !this.activeEffects[effectIndex].onAllySide
											&& this.activeEffects[effectIndex].effectId == 24
											&& this.activeEffects[effectIndex].anim == 0) {
										this.activeEffects[effectIndex].active = false;
									}
								}
							}
							refreshActableUnits();
							refreshReadyFlags();
							boolean allEnemiesDown = true;
							for (int i = 0; i < this.enemyPoints.length; i++) {
								if (this.enemyPoints[i].hp > 0) {
									allEnemiesDown = false;
									break;
								}
							}
							// Ally poison ticks only while an enemy is still alive, and ally
							// poisonDamage does not decay here. Afterwards state 13 handles
							// confused allies if anyone can still command; otherwise the turn
							// advances.
							if (!allEnemiesDown) {
								for (int i = 0; i < this.unitCount; i++) {
									if (this.playerData.getHp(this.allyIds[i]) > 0 && this.units[i].poisonTurns > 0) {
										this.hitResult = 0;
										this.units[i].damage = this.units[i].poisonDamage;
										this.units[i].showNumber(this.units[i].numberStyle, 2, this.hitResult, this.units[i].damage);
										this.playerData.setHp(this.allyIds[i],
												clampMinZero(this.playerData.getHp(this.allyIds[i]), this.units[i].damage));
										if (this.playerData.getHp(this.allyIds[i]) <= 0) {
											this.units[i].setAnim(6);
											this.allyCanCommand[i] = false;
										} else if (this.playerData.getHp(this.allyIds[i]) <= this.playerData
												.getMaxHp(this.allyIds[i]) * 3 / 10) {
											this.units[i].setAnim(6);
										}
									}
								}
								boolean anyCanCommand = false;
								for (int i = 0; i < this.allyCanCommand.length; i++) {
									if (this.allyCanCommand[i]) {
										anyCanCommand = true;
										break;
									}
								}
								if (anyCanCommand) {
									this.selectedIndex = 0;
									this.selectedIndex = findNextReady(this.allyCanCommand, 0, this.unitCount);
									this.confuseStep = 0;
									this.state = 13;
									break stateSwitch;
								}
							}
							this.menuIndex = 0;
							this.attackStep = 0;
							this.confuseStep = 0;
							advanceTurn();
							this.mode = 0;
							this.actionPhase = 0;
							return;
						}
						case 1:
							// random's upper bound is inclusive, as the index picks here rely on,
							// so random(0, 5) == 0 is 1 in 6. A confused enemy attacks an ally at
							// those odds. Otherwise it picks a random enemy and proceeds to step 3
							// only if that enemy is alive and not itself, retrying on a later
							// frame. With a single active enemy, its action is dropped.
							if (this.enemies[this.actingEnemy].confuseTurns > 0) {
								if (ResourceReader.random(0, 5) == 0) {
									// The loop starts from the previous enemyTarget, so that ally
									// is kept if still alive.
									while (this.playerData.getHp(this.allyIds[this.enemyTarget]) <= 0) {
										this.enemyTarget = ResourceReader.random(0, this.unitCount - 1);
									}
									this.enemyStep = 2;
								} else {
									this.enemyTarget = ResourceReader.random(0, this.enemyCount - 1);
									if (this.enemyPoints[this.enemyTarget].hp > 0 && this.enemyTarget != this.actingEnemy) {
										this.enemyStep = 3;
									}
									int activeEnemies = 0;
									for (int i = 0; i < this.enemies.length; i++) {
										if (this.enemies[i].active) {
											activeEnemies++;
										}
									}
									if (activeEnemies == 1) {
										this.enemyCanAct[this.actingEnemy] = false;
									}
								}
							} else if (ResourceReader.random(0, 5) == 0) {
								if (this.enemyPoints[this.actingEnemy].skillIds[0] >= 0) {
									if (this.enemyPoints[this.actingEnemy].skillIds[1] >= 0) {
										if (ResourceReader.random(0, 1) == 0) {
											this.enemyStep = 4;
										} else {
											this.enemyStep = 5;
										}
									} else {
										this.enemyStep = 4;
									}
								} else {
									do {
										this.enemyTarget = ResourceReader.random(0, this.unitCount - 1);
									} while (this.playerData.getHp(this.allyIds[this.enemyTarget]) <= 0);
									this.enemyStep = 2;
									this.enemyAttackStep = 0;
								}
							} else {
								// This retry loop ends because the all-down check at the top of
								// update() has already moved to state 11 when no ally lives.
								do {
									this.enemyTarget = ResourceReader.random(0, this.unitCount - 1);
								} while (this.playerData.getHp(this.allyIds[this.enemyTarget]) <= 0);
								this.enemyStep = 2;
							}
							this.enemyAttackStep = 0;
							return;
						case 2:
							switch (this.enemyAttackStep) {
								case 0:
									this.enemies[this.actingEnemy].x = this.units[this.enemyTarget].x - 20;
									this.enemies[this.actingEnemy].y = this.units[this.enemyTarget].y + 1;
									if (this.unitKinds[this.actingEnemy][0] == 24) {
										this.enemies[this.actingEnemy].setAnim(17);
									} else {
										this.enemies[this.actingEnemy].setAnim(1);
									}
									this.enemyAttackStep = 1;
									break stateSwitch;
								case 1:
									if (this.enemies[this.actingEnemy].isAnimDone()) {
										this.units[this.enemyTarget].setAnim(5);
										spawnEffect(this.enemyTarget, 5, 23, 2, this.units[this.enemyTarget].x,
												this.units[this.enemyTarget].y, true);
										if (this.unitKinds[this.actingEnemy][0] == 24) {
											this.enemies[this.actingEnemy].setAnim(16);
										} else {
											this.enemies[this.actingEnemy].setAnim(0);
										}
										this.hitResult = pickHitResult(this.playerData.getEvasion(this.allyIds[this.enemyTarget]),
												this.enemyPoints[this.actingEnemy].critRate);
										this.enemyAttackStep = 2;
										break stateSwitch;
									}
									return;
								case 2:
									// 受击时怒气 +10（上限 100）
									this.playerData.setRage(this.allyIds[this.enemyTarget],
											clampMax(this.playerData.getRage(this.allyIds[this.enemyTarget]), 10, 100));
									this.units[this.enemyTarget].x = this.allyPositions[this.enemyTarget][0] + 5;
									this.units[this.enemyTarget].damage = clampMinZero(this.enemyPoints[this.actingEnemy].attack,
											this.playerData.getDefense(this.allyIds[this.enemyTarget]));
									if (this.hitResult == 1) {
										this.units[this.enemyTarget].damage = 0;
									} else if (this.hitResult == 2) {
										this.flashEffect = true;
										this.shakeEffect = true;
										this.impactFlash = true;
										this.impactFlashTimer = 0;
										this.units[this.enemyTarget].damage += this.units[this.enemyTarget].damage;
									}
									// Outside skipTutorial, every enemy hit deals exactly 1,
									// overriding miss and critical.
									if (!this.skipTutorial) {
										this.units[this.enemyTarget].damage = 1;
									}
									this.units[this.enemyTarget].showNumber(this.units[this.enemyTarget].numberStyle, 0,
											this.hitResult, this.units[this.enemyTarget].damage);
									this.playerData.setHp(this.allyIds[this.enemyTarget],
											clampMinZero(this.playerData.getHp(this.allyIds[this.enemyTarget]),
													this.units[this.enemyTarget].damage));
									this.enemyAttackStep = 3;
									break stateSwitch;
								case 3:
									if (this.units[this.enemyTarget].anim == 5 && this.units[this.enemyTarget].isAnimDone()) {
										if (this.playerData.getHp(this.allyIds[this.enemyTarget]) <= 0) {
											this.units[this.enemyTarget].setAnim(6);
											this.allyCanCommand[this.enemyTarget] = false;
										} else if (this.playerData.getHp(this.allyIds[this.enemyTarget]) * 10 / 3 <= this.playerData
												.getMaxHp(this.allyIds[this.enemyTarget])) {
											this.units[this.enemyTarget].setAnim(6);
										} else {
											this.units[this.enemyTarget].setAnim(0);
										}
										this.enemyStep = 0;
										this.enemies[this.actingEnemy].x = this.enemyPositions[this.actingEnemy][0];
										this.enemies[this.actingEnemy].y = this.enemyPositions[this.actingEnemy][1];
										this.enemyCanAct[this.actingEnemy] = false;
										this.phaseTimer = 0;
										this.enemyAttackStep = 0;
									}
									return;
								default:
									return;
							}
						case 3:
							switch (this.enemyAttackStep) {
								case 0: {
									boolean xReached = false;
									boolean yReached = false;
									// In an enemy-on-enemy approach, each step is a fifth of the
									// distance from home to target, stopping 20 short on x.
									// Example: target home x 100 and attacker home x 40 give (100
									// - 60) / 5 = 8 per frame. y moves by a fifth of the home
									// difference until it is within one step.
									int stepX = (this.enemyPositions[this.enemyTarget][0]
											- (this.enemyPositions[this.actingEnemy][0] + 20)) / 5;
									int stepY = Math.abs(this.enemyPositions[this.enemyTarget][1]
											- this.enemyPositions[this.actingEnemy][1]) / 5;
									if (this.enemies[this.actingEnemy].x + 20 < this.enemies[this.enemyTarget].x) {
										this.enemies[this.actingEnemy].x += stepX;
									} else {
										xReached = true;
									}
									if (this.enemies[this.actingEnemy].y > this.enemies[this.enemyTarget].y + stepY) {
										this.enemies[this.actingEnemy].y -= stepY;
									} else if (this.enemies[this.actingEnemy].y < this.enemies[this.enemyTarget].y - stepY) {
										this.enemies[this.actingEnemy].y += stepY;
									} else {
										yReached = true;
									}
									if (xReached && yReached) {
										if (this.unitKinds[this.actingEnemy][0] == 24) {
											this.enemies[this.actingEnemy].setAnim(17);
										} else {
											this.enemies[this.actingEnemy].setAnim(1);
										}
										this.enemyAttackStep = 1;
									}
									break stateSwitch;
								}
								case 1:
									if (this.enemies[this.actingEnemy].anim == 1 && this.enemies[this.actingEnemy].isAnimDone()) {
										if (this.unitKinds[this.actingEnemy][0] == 24) {
											this.enemies[this.actingEnemy].setAnim(16);
										} else {
											this.enemies[this.actingEnemy].setAnim(0);
										}
										this.enemies[this.enemyTarget].setAnim(2);
										this.hitResult = pickHitResult(this.enemyPoints[this.enemyTarget].evasion,
												this.enemyPoints[this.actingEnemy].critRate);
										this.enemyAttackStep = 2;
										break stateSwitch;
									}
									return;
								case 2:
									spawnEffect(this.enemyTarget, 5, 23, 2, this.enemies[this.enemyTarget].x,
											this.enemies[this.enemyTarget].y, false);
									this.enemies[this.enemyTarget].x = this.enemyPositions[this.enemyTarget][0] + 5;
									this.enemies[this.enemyTarget].damage = clampMinZero(this.enemyPoints[this.actingEnemy].attack,
											this.enemyPoints[this.enemyTarget].defense);
									if (this.hitResult == 1) {
										this.enemies[this.enemyTarget].damage = 0;
									} else if (this.hitResult == 2) {
										this.flashEffect = true;
										this.shakeEffect = true;
										this.impactFlash = true;
										this.impactFlashTimer = 0;
										this.enemies[this.enemyTarget].damage += this.enemies[this.enemyTarget].damage;
									}
									this.enemies[this.enemyTarget].showNumber(this.enemies[this.enemyTarget].numberStyle, 0,
											this.hitResult, this.enemies[this.enemyTarget].damage);
									this.enemyPoints[this.enemyTarget].hp = clampMinZero(this.enemyPoints[this.enemyTarget].hp,
											this.enemies[this.enemyTarget].damage);
									// An enemy killed by another enemy ends this action at once
									// and returns to step 0.
									if (this.enemyPoints[this.enemyTarget].hp <= 0) {
										clearEnemyStatus(this.enemyTarget);
										spawnEffect(this.enemyTarget, 2, 20, 0, this.enemies[this.enemyTarget].x,
												this.enemies[this.enemyTarget].y, false);
										this.enemies[this.enemyTarget].setAnim(0);
										this.enemies[this.enemyTarget].active = false;
										this.enemyCanAct[this.enemyTarget] = false;
										this.enemyTargetable[this.enemyTarget] = false;
										this.phaseTimer = 0;
										this.enemyStep = 0;
										this.enemyAttackStep = 0;
										break stateSwitch;
									}
									if (this.enemies[this.enemyTarget].anim == 2 && this.enemies[this.enemyTarget].isAnimDone()) {
										this.enemies[this.enemyTarget].setAnim(0);
									}
									this.enemyAttackStep = 3;
									break stateSwitch;
								case 3:
									if (this.enemies[this.enemyTarget].anim == 0) {
										this.enemies[this.actingEnemy].x = this.enemyPositions[this.actingEnemy][0];
										this.enemies[this.actingEnemy].y = this.enemyPositions[this.actingEnemy][1];
										this.enemyCanAct[this.actingEnemy] = false;
										this.phaseTimer = 0;
										this.enemyStep = 0;
										this.enemyAttackStep = 0;
										break stateSwitch;
									}
									if (this.enemies[this.enemyTarget].anim == 2 && this.enemies[this.enemyTarget].isAnimDone()) {
										this.enemies[this.enemyTarget].setAnim(0);
									}
									return;
								default:
									return;
							}
						case 4:
							enemySkillAttack(0);
							return;
						case 5:
							enemySkillAttack(1);
							break stateSwitch;
						default:
							break stateSwitch;
					}
				case 10:
					if (this.menuIndex == 0) {
						if (!this.bannerClosing) {
							GameConfig.inputLocked = true;
							// The banner slides in 60 per frame to 240 (4 frames) with input
							// locked, waits for confirm, then slides on to 480 (4 more frames).
							// State 10 shows the result banner first (menuIndex 0), then one
							// banner per levelled ally (menuIndex 1), and leaves with screenState
							// 47.
							this.bannerOffset += 60;
							if (this.bannerOffset >= 240) {
								this.bannerOffset = 240;
								this.bannerWaiting = true;
								GameConfig.inputLocked = false;
							}
						}
						if (this.bannerWaiting && (GameConfig.keyConfirm || GameConfig.keySelect)) {
							GameConfig.clearKeys();
							this.bannerClosing = true;
							this.bannerWaiting = false;
							GameConfig.inputLocked = true;
						}
						if (this.bannerClosing) {
							this.bannerOffset += 60;
							if (this.bannerOffset >= 480) {
								this.bannerOffset = 0;
								this.resultShown = false;
								this.bannerClosing = false;
								this.bannerOffset = 0;
								if (this.levelUpCount > 0) {
									this.menuIndex = 1;
									return;
								}
								this.leaderMilestone = false;
								this.menuIndex = 0;
								GameConfig.screenState = 47;
								return;
							}
						}
						break;
					}
					if (this.menuIndex == 1) {
						if (!this.bannerClosing) {
							GameConfig.inputLocked = true;
							this.bannerOffset += 60;
							if (this.bannerOffset >= 240) {
								this.bannerOffset = 240;
								this.bannerWaiting = true;
								GameConfig.inputLocked = false;
							}
						}
						if (this.bannerWaiting && (GameConfig.keyConfirm || GameConfig.keySelect)) {
							GameConfig.clearKeys();
							this.bannerClosing = true;
							this.bannerWaiting = false;
							GameConfig.inputLocked = true;
						}
						if (this.bannerClosing) {
							this.bannerOffset += 60;
							if (this.bannerOffset >= 480) {
								this.bannerOffset = 0;
								this.resultShown = false;
								this.bannerClosing = false;
								this.bannerOffset = 0;
								this.levelUpIndex++;
								if (this.levelUpIndex >= this.levelUpCount) {
									this.menuIndex = 0;
									this.levelUpIndex = 0;
									GameConfig.screenState = 47;
								}
								GameConfig.inputLocked = false;
							}
						}
					}
					break;
				case 11:
					this.endTimer++;
					// 31 frames after the party falls, battleOver is set and screenState becomes
					// 47.
					if (this.endTimer > 30) {
						this.endTimer = 0;
						this.battleOver = true;
						GameConfig.screenState = 47;
					}
					break;
				case 12:
					// 战斗胜利结算：金币、掉落、任务计数、经验
					if (this.rewardsPending) {
						// Rewards are granted once, guarded by rewardsPending. The banner below
						// then runs every frame until it closes into state 10.
						this.goldReward = 0;
						this.dropList = null;
						this.dropList = new int[10][2];
						this.dropCount = 0;
						for (int i = 0; i < this.dropList.length; i++) {
							this.dropList[i][0] = -1;
							this.dropList[i][1] = -1;
						}
						for (int i = 0; i < this.enemyPoints.length; i++) {
							// Gold is ten times each enemy's gold value, summed over every entry
							// in enemyPoints: gold 3 and 5 give 80.
							this.goldReward += this.enemyPoints[i].gold * 10;
						}
						GameConfig.battleCount++;
						this.playerData.gold += this.goldReward;
						for (int i = 0; i < this.enemyPoints.length; i++) {
							// Each enemy has a 50 in 100 drop chance. The tier is level / 30:
							// level 29 is tier 0, 30 is tier 1, and 60 or above is tier 2. A drop
							// matching an earlier one adds to its count; otherwise it takes a new
							// row. dropList has 10 rows, and each enemy adds at most one.
							if (ResourceReader.chance(50, 100)) {
								int tier;
								int pick;
								if (this.enemyPoints[i].level / 30 == 0) {
									tier = 0;
									pick = ResourceReader.random(0, dropTables[0].length - 1);
								} else if (this.enemyPoints[i].level / 30 == 1) {
									tier = 1;
									pick = ResourceReader.random(0, dropTables[1].length - 1);
								} else {
									tier = 2;
									pick = ResourceReader.random(0, dropTables[2].length - 1);
								}
								boolean isNew = true;
								for (int j = 0; j < this.dropCount; j++) {
									if (this.dropList[j][0] == dropTables[tier][pick]) {
										this.dropList[j][1]++;
										isNew = false;
										break;
									}
								}
								if (isNew) {
									this.dropList[this.dropCount][0] = dropTables[tier][pick];
									this.dropList[this.dropCount][1] = 1;
									this.dropCount++;
								}
							}
						}
						if (this.dropCount > 0) {
							for (int i = 0; i < this.dropList.length; i++) {
								// On map 27 with storyFlag 17, when random(0, 60) exceeds 10, the
								// first drop row is replaced by one of item 17, so whatever
								// dropped first there is not given.
								if (i == 0 && ResourceReader.random(0, 60) > 10 && this.battleData.mapId == 27
										&& this.battleData.storyFlag == 17) {
									this.dropList[0][0] = 17;
									this.dropList[0][1] = 1;
								}
								this.playerData.inventory.addItem(this.dropList[i][0], this.dropList[i][1]);
							}
						}
						if (this.battleData.activeQuests != null) {
							for (int i = 0; i < this.battleData.activeQuests.length; i++) {
								if (this.battleData.quests[this.battleData.activeQuests[i][0]].type == 1
										&& !this.battleData.quests[this.battleData.activeQuests[i][0]].completed) {
									for (int j = 0; j < this.enemyPoints.length; j++) {
										if (this.battleData.quests[this.battleData.activeQuests[i][0]].targetId == this.enemyPoints[j].typeId
												&& this.battleData.quests[this.battleData.activeQuests[i][0]].progress < this.battleData.quests[this.battleData.activeQuests[i][0]].goal) {
											this.battleData.quests[this.battleData.activeQuests[i][0]].progress++;
										}
									}
								}
							}
						}
						for (int i = 0; i < this.units.length; i++) {
							this.units[i].levelBefore = this.playerData.getLevel(this.allyIds[i]);
							if (this.playerData.getHp(this.allyIds[i]) > 0) {
								this.units[i].expGain = 0;
								for (int j = 0; j < this.enemyPoints.length; j++) {
									// Experience per living ally is 2 × level per enemy in capture
									// battles (4 for level 2 or below), otherwise 10 × level.
									// boostActive doubles it, then expRate multiplies it. Example:
									// levels 5 and 8 in a normal battle give 130, 260 boosted, and
									// 520 at expRate 2.
									if (this.captureAllowed) {
										if (this.enemyPoints[j].level > 2) {
											this.units[i].expGain += 2 * this.enemyPoints[j].level;
										} else {
											this.units[i].expGain += 4;
										}
									} else {
										this.units[i].expGain += 10 * this.enemyPoints[j].level;
									}
								}
								if (this.boostActive) {
									this.units[i].expGain += this.units[i].expGain;
								}
								this.units[i].expGain = this.units[i].expGain * this.battleData.expRate;
								// lastExpGain ends up holding the gain of the last living ally in
								// the loop.
								this.lastExpGain = this.units[i].expGain;
								this.units[i].expLeft = this.units[i].expGain;
								int level = this.playerData.getLevel(this.allyIds[i]);
								if (this.allyIds[i] == 0) {
									this.leaderMilestone = false;
								}
								// Each level-up spends the experience still needed, adds a stat
								// point, refills HP and MP, and resets exp to 0. The loop repeats
								// while the remainder covers the next threshold. Example: 80 of
								// 100 with 130 gained leaves 110 after one level.
								while (this.playerData.getExp(this.allyIds[i]) + this.units[i].expLeft >= this.playerData
										.getExpToNext(this.allyIds[i])) {
									this.units[i].expLeft = this.units[i].expLeft
											- (this.playerData.getExpToNext(this.allyIds[i]) - this.playerData.getExp(this.allyIds[i]));
									level++;
									// leaderMilestone is set when the ally with id 0 reaches level
									// 10, 20, 30, 40 or 50 in this battle.
									if (this.allyIds[i] == 0) {
										if (level == 10) {
											this.leaderMilestone = true;
										} else if (level == 20) {
											this.leaderMilestone = true;
										} else if (level == 30) {
											this.leaderMilestone = true;
										} else if (level == 40) {
											this.leaderMilestone = true;
										} else if (level == 50) {
											this.leaderMilestone = true;
										}
									}
									this.playerData.setStatPoints(this.allyIds[i], this.playerData.getStatPoints(this.allyIds[i]) + 1);
									this.playerData.setLevel(this.allyIds[i], level);
									this.playerData.setHp(this.allyIds[i], this.playerData.getMaxHp(this.allyIds[i]));
									this.playerData.setMp(this.allyIds[i], this.playerData.getMaxMp(this.allyIds[i]));
									this.playerData.setExp(this.allyIds[i], 0);
								}
								this.playerData.setExp(this.allyIds[i], this.playerData.getExp(this.allyIds[i]) + this.units[i].expLeft);
							}
						}
						this.levelUpCount = 0;
						// levelUpList has 3 rows, one per ally that levelled, so no more than
						// three fit.
						this.levelUpList = new int[3][3];
						for (int i = 0; i < this.units.length; i++) {
							if (this.units[i].levelBefore != this.playerData.getLevel(this.allyIds[i])) {
								this.levelUpList[this.levelUpCount][0] = i;
								this.levelUpCount++;
							}
						}
						this.menuIndex = 0;
						this.rewardsPending = false;
					}
					boolean effectsFinished = true;
					// Status icons (kind 4) are switched off rather than waited for; any other
					// active effect delays the result banner.
					for (int i = 0; i < this.effectCount; i++) {
						if (this.activeEffects[i] != null) {
							if (this.activeEffects[i].kind != 4) {
								if (this.activeEffects[i].active) {
									effectsFinished = false;
								}
							} else {
								this.activeEffects[i].active = false;
							}
						}
					}
					if (effectsFinished) {
						this.resultShown = true;
						if (!this.bannerClosing) {
							GameConfig.inputLocked = true;
							this.bannerOffset += 60;
							if (this.bannerOffset >= 240) {
								this.bannerOffset = 240;
								this.bannerWaiting = true;
								GameConfig.inputLocked = false;
							}
						}
						if (this.bannerWaiting && (GameConfig.keyConfirm || GameConfig.keySelect)) {
							GameConfig.clearKeys();
							this.bannerClosing = true;
							this.bannerWaiting = false;
							GameConfig.inputLocked = true;
						}
						if (this.bannerClosing) {
							this.bannerOffset += 60;
							if (this.bannerOffset >= 480) {
								this.bannerOffset = 0;
								this.resultShown = false;
								this.bannerClosing = false;
								this.bannerOffset = 0;
								this.state = 10;
							}
						}
					}
					break;
				case 13:
					// 混乱的队友随机攻击
					switch (this.confuseStep) {
						case 0: {
							boolean found = false;
							// Confused allies are handled one at a time in slot order, and each
							// loses its command. When none are left, allyPending is copied from
							// allyCanCommand and command input starts in state 0.
							for (int i = 0; i < this.units.length; i++) {
								if (this.allyCanCommand[i] && this.units[i].confuseTurns > 0) {
									this.confusedAlly = i;
									this.allyCanCommand[i] = false;
									found = true;
									break;
								}
							}
							if (found) {
								this.confuseStep = 1;
								break stateSwitch;
							}
							this.confusedAlly = 0;
							this.confuseTarget = 0;
							this.confuseStep = 0;
							System.arraycopy(this.allyCanCommand, 0, this.allyPending, 0, this.allyPending.length);
							this.state = 0;
							return;
						}
						case 1: {
							// 1 time in 6 the ally attacks a random living enemy through
							// runUnitAction; otherwise it attacks a random living ally other than
							// itself. Invalid picks retry on a later frame. With only one living
							// ally, the confused turn is dropped.
							if (ResourceReader.random(0, 5) == 0) {
								this.confuseTarget = ResourceReader.random(0, this.enemyCount - 1);
								if (this.enemyPoints[this.confuseTarget].hp > 0) {
									this.confuseStep = 2;
									this.attackStep = 0;
									break stateSwitch;
								}
								return;
							}
							this.confuseTarget = ResourceReader.random(0, this.unitCount - 1);
							if (this.playerData.getHp(this.allyIds[this.confuseTarget]) > 0
									&& this.confuseTarget != this.confusedAlly) {
								this.confuseStep = 3;
								this.attackStep = 0;
							}
							int aliveAllies = 0;
							for (int i = 0; i < this.units.length; i++) {
								if (this.playerData.getHp(this.allyIds[i]) > 0) {
									aliveAllies++;
								}
							}
							if (aliveAllies == 1) {
								this.allyCanCommand[this.confusedAlly] = false;
								this.confuseStep = 0;
							}
							return;
						}
						case 2:
							runUnitAction(this.confusedAlly, this.confuseTarget);
							return;
						case 3: {
							int attacker = this.confusedAlly;
							int target = this.confuseTarget;
							switch (this.attackStep) {
								case 0:
									this.units[attacker].x = this.units[target].x;
									this.units[attacker].y = this.units[target].y + 2;
									this.units[attacker].setAnim(2);
									this.attackStep = 1;
									return;
								case 1:
									if (this.units[attacker].isAnimDone()) {
										this.units[target].x = this.allyPositions[target][0] - 5;
										this.units[attacker].setAnim(3);
										this.attackStep = 2;
										this.hitResult = 0;
										this.phaseTimer = 0;
										// The hit roll subtracts the attacker's accuracy and
										// hitBonus from the target's evasion, and the critical
										// roll adds critBonus.
										this.hitResult = pickHitResult(this.playerData.getEvasion(this.allyIds[target])
												- this.playerData.getAccuracy(this.allyIds[attacker]) - this.units[attacker].hitBonus,
												this.playerData.getCritical(this.allyIds[attacker]) + this.units[attacker].critBonus);
										return;
									}
									break stateSwitch;
								case 2:
									if (this.units[attacker].isAnimDone()) {
										this.hitDisplayActive = true;
										this.hitDisplayTimer = 0;
										this.hitTotal++;
										this.playerData.specialGauge++;
										this.units[target].setAnim(5);
										spawnEffect(target, 5, 23, 2, this.units[target].x, this.units[target].y, true);
										// Damage rolls between min and max attack and scales by
										// attackBonus percent before defense comes off: a roll of
										// 40 with bonus 25 gives 50.
										int roll = ResourceReader.random(this.playerData.getMinAttack(this.allyIds[attacker]),
												this.playerData.getMaxAttack(this.allyIds[attacker]));
										this.units[target].damage = clampMinZero(roll * (100 + this.units[attacker].attackBonus) / 100,
												this.playerData.getDefense(this.allyIds[target]));
										if (this.hitResult == 1) {
											this.units[target].damage = 0;
										} else if (this.hitResult == 2) {
											this.flashEffect = true;
											this.shakeEffect = true;
											this.impactFlash = true;
											this.impactFlashTimer = 0;
											this.units[target].damage += this.units[target].damage;
										}
										this.units[target].showNumber(this.units[target].numberStyle, 0, this.hitResult,
												this.units[target].damage);
										this.playerData.setHp(this.allyIds[target],
												clampMinZero(this.playerData.getHp(this.allyIds[target]), this.units[target].damage));
										this.attackStep = 3;
										return;
									}
									break stateSwitch;
								case 3:
									this.phaseTimer++;
									if (this.phaseTimer > 2) {
										if (this.playerData.getHp(this.allyIds[target]) <= 0) {
											this.units[target].setAnim(6);
											this.allyPending[target] = false;
										} else if (this.playerData.getHp(this.allyIds[target]) <= this.playerData
												.getMaxHp(this.allyIds[target]) * 3 / 10) {
											this.units[target].setAnim(6);
										}
										if (this.playerData.getHp(this.allyIds[attacker]) <= this.playerData
												.getMaxHp(this.allyIds[attacker]) * 3 / 10) {
											this.units[attacker].setAnim(6);
										} else {
											this.units[attacker].setAnim(0);
										}
										this.units[attacker].x = this.allyPositions[attacker][0];
										this.units[attacker].y = this.allyPositions[attacker][1];
										this.phaseTimer = 0;
										this.attackStep = 4;
										return;
									}
									break stateSwitch;
								case 4:
									this.menuIndex = 0;
									this.attackStep = 0;
									this.confuseStep = 0;
									this.allyPending[attacker] = false;
									advanceTurn();
									break stateSwitch;
								default:
									break stateSwitch;
							}
						}
						default:
							break stateSwitch;
					}
				case 14:
					// 教程说明文字逐页显示
					if (GameConfig.keyConfirm) {
						GameConfig.clearKeys();
						this.messageIndex++;
						// A page advances once messageIndex reaches the last line of messages.
						// After the fifth description (menuIndex past 4) command input begins.
						// Each new page is wrapped to width 200.
						if (this.messageIndex >= this.messages.length - 1) {
							this.menuIndex++;
							if (this.menuIndex > 4) {
								this.selectedIndex = 0;
								this.selectedIndex = findNextReady(this.allyCanCommand, 0, this.unitCount);
								this.state = 0;
								this.menuIndex = 0;
								break;
							}
							this.messageIndex = 0;
							this.messages = ResourceReader.wrapText(this.descriptions[this.menuIndex], 200);
							return;
						}
					}
					return;
				default:
					return;
			}
		} catch (RuntimeException e) {
			System.out.println("逻辑出错" + e);
		}
	}
}
