import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 战斗画面: 负责战斗单位, 精灵与图片的初始化, 加载与释放
public final class BattleScreen {
    /**
     * State codes given names here; the rest are bare numbers in update and render: 0 picks the
     * next ally, 1 is the command menu, 2 to 6 are attack target, skills, shop, items and capture,
     * 7 is the instant win, 8 plays the queued commands, 10 shows the result pages, 11 is defeat
     * and 13 resolves confused allies.
     */
    private static final int STATE_ENTRY = -1;
    private static final int STATE_ENEMY_TURN = 9;
    private static final int STATE_VICTORY = 12;
    private static final int STATE_TUTORIAL = 14;
    /**
     * Kind passed to spawnEffect for hit sparks, cast flashes and item heals. isFree skips kind 5,
     * and kind 2 as well, when it looks for running effects, so effects spawned with these kinds
     * never hold a step back.
     */
    private static final int EFFECT_SPARK = 5;
    /**
     * Values returned by pickHitResult: 0 is a normal hit, 1 a miss that sets damage to 0 and 2 a
     * critical that doubles damage and starts flash, shake and the corner flash. Heals store 3 in
     * hitResult before showNumber.
     */
    private static final int RESULT_MISS = 1;
    private static final int RESULT_CRITICAL = 2;
    /**
     * Skill kind that targets enemies. Every other kind goes through the ally-target branches,
     * both in the skill menu (mode 2) and in state 8.
     */
    private static final int KIND_ATTACK = 0;
	private int state = STATE_ENTRY;// 战斗屏幕所处的状态
	private int unitCount = 0;// 我方单位总数
	private int enemyCount = 0;// 敌方单位总数
	/**
	 * Ally whose command is being chosen; it indexes units, allyIds and commandQueue rows, and is
	 * moved by startNextUnit, the back key and the start of each command round.
	 */
	private int selectedIndex = 0;
	/**
	 * Holds an enemy index in states 2 and 6, but an ally index while an item picks its target in
	 * state 5, mode 1.
	 */
	private int targetCursor = 0;
	/**
	 * Reused by many states: the command entry in state 1 (0 to 4, plus 5 and 13 for the break
	 * entry and its notice), the highlighted row of a list, the step of state 7, the page of state
	 * 10, the notice flag of state 6 and the tutorial page.
	 */
	private int menuIndex = 0;
	/**
	 * Sub-step of the enemy turn: 0 finds the next enemy, 1 chooses its action, 2 attacks an ally,
	 * 3 attacks a fellow enemy, 4 and 5 run skill slot 0 or 1 through runEnemySkill.
	 */
	private int enemyStep = 0;
	/**
	 * actingEnemy is the enemy taking its turn; enemyTarget is an ally index for melee and enemy
	 * skills, but an enemy index when a confused enemy strikes another enemy. enemyAttackStep
	 * steps the two melee paths.
	 */
	private int actingEnemy = 0;
	private int enemyTarget = 0;
	private int enemyAttackStep = 0;
	/**
	 * Result of the last roll, shared by every target of the current hit: 0 hit, 1 miss, 2
	 * critical, 3 heal. It is passed to showNumber together with the damage value.
	 */
	private int hitResult = 0;
	/**
	 * Index of the top visible row in the three-row lists of states 3, 4 and 5; the selected entry
	 * is always menuIndex + scrollOffset.
	 */
	private int scrollOffset = 0;
	/**
	 * Sub-mode of the current menu state (browse, choose a target, show a notice) and, in state 8,
	 * the step of an item command.
	 */
	private int mode = 0;
	/**
	 * actionPhase and animStep step a skill through state 8; actionPhase also steps runEnemySkill,
	 * and drawUnits reads both to hide allies with id 1 or 3 while they act.
	 */
	private int actionPhase = 0;
	private int animStep = 0;
	/**
	 * Which hit of a multi-hit skill is playing; it picks the entry of effectIds and effectAnims
	 * and is compared with the skill's hits to decide whether another round of effects follows.
	 */
	private int hitIndex = 0;
	/**
	 * Steps state 13: 0 finds a confused ally, 1 picks its victim, 2 hits an enemy through
	 * runUnitAction, 3 hits another ally.
	 */
	private int confuseStep = 0;
	/**
	 * Melee step counter shared by runUnitAction, the capture command and the ally-on-ally attack
	 * of state 13; each resets it to 0 when it finishes, so only one of them may be in progress at
	 * a time.
	 */
	private int attackStep = 0;
	private int confusedAlly = 0;
	private int confuseTarget = 0;
	/**
	 * Quantity picked in the shop, kept between 1 and 99 minus the count already in the bag.
	 */
	private int quantity = 0;
	private byte purchaseResult = 0;
	/**
	 * Victory drops as rows of {item id, count}, ten rows with unused ones at -1; the first
	 * dropCount rows are filled, added to the bag and listed on result page 0.
	 */
	private int[][] dropList = null;
	private int dropCount = 0;
	private int goldReward = 0; // 胜利金币
	/**
	 * Item built from the queued drug id when an item command starts in state 8; applyItem and the
	 * later item steps read its effect, scope and amounts.
	 */
	private DrugData currentItem = null;
	/**
	 * levelUpList holds, in column 0, the unit index of each ally that gained a level;
	 * levelUpCount is how many rows are filled and levelUpIndex the row state 10 is showing.
	 */
	private int levelUpIndex = 0;
	private int levelUpCount = 0;
	private int[][] levelUpList = null;
	/**
	 * Number of the six skill slots of the selected ally whose id is not negative, counted when
	 * the skill menu opens and used to limit scrolling.
	 */
	private int skillCount = 0;
	/**
	 * How many entries of selectedUnits an action hits; it is clamped to the unit counts and to
	 * the array length before the damage loops use it.
	 */
	private int targetCount;
	/**
	 * Enemy indices for attack skills and ally indices otherwise; state 8 rebuilds it from the
	 * queued row before a skill plays, and runEnemySkill rolls its own list.
	 */
	private int[] selectedUnits = null;//选中单位
	/**
	 * While skillBannerActive is set, drawUnits advances actionTimer once per drawn frame and
	 * shows the skill name for actingIndex; update returns at its top meanwhile, so the battle
	 * waits out the 21 drawn frames of the banner.
	 */
	private boolean skillBannerActive = false;
	private int actionTimer = 0;
	private int actingIndex = 0;
	private String actionName = "";
	/**
	 * impactFlash draws flashImage in the four screen corners; render counts flashTimer and clears
	 * the flag after the sixth frame.
	 */
	private boolean impactFlash = false;
	private int flashTimer = 0;
	private Image flashImage = null;
	private Image[] buffIcons = null;// 增减益buff图标
	/**
	 * Set by the kind 9 special; the reward step of STATE_VICTORY doubles each ally's experience
	 * while it is set.
	 */
	private boolean doubleExp = false;
	private boolean canMove = false;
	/**
	 * Fill colours of the flash: while flashEffect runs they tint two frames out of every three,
	 * and without it they paint a steady fill over the backdrop.
	 */
	private boolean blackFlash = false;
	private boolean redFlash = false;
	/**
	 * Backdrop shake counted in render: the backdrop alternates between x 0 and x -5 for 11
	 * frames, then the flag clears.
	 */
	private boolean shakeEffect = false;
	private int shakeTimer = 0;
	/**
	 * Flash counter kept by render; after 11 frames it clears flashEffect together with both
	 * colour flags.
	 */
	private boolean flashEffect = false;
	private int flashCounter = 0;
	/**
	 * Frames since the command entry last changed; the alternate caption shows until it reaches 2.
	 */
	private int animTimer = 0;
	/**
	 * comboCount counts hits landed in the current round and comboTimer times the short linger
	 * after the banner ends; startNextUnit resets both once every command is queued.
	 */
	private int comboCount = 0;
	private int comboTimer = 0;
	/**
	 * Shows the combo banner and the count; every hit sets it and render clears it.
	 */
	private boolean hitDisplayActive = false;
	private SpriteData comboBanner = null;
	/**
	 * specialTimer is 0 while the special panel plays, then counts up from 15 in render; update
	 * applies the special once it passes 30, and specialQueued holds all state logic back until
	 * then.
	 */
	private int specialTimer = 0;
	private boolean specialQueued = false;
	/**
	 * Horizontal scroll of a long description, shared by the shop, item and skill lists and reset
	 * to 0 whenever the selection moves.
	 */
	private int marqueeOffset = 0;
	private BattleState playerData = null;// 存取单位数据
	private GameConfig game = null;
	/**
	 * Per-enemy numbers built from enemyKinds in initBattle; an enemy counts as beaten once its hp
	 * is 0, which advanceTurn checks for victory.
	 */
	private EnemyStats[] enemyStats = null;
	private BattleUnit[] units = null;// 我方精灵
	private SpriteData[] allySprites = null;
	private BattleUnit[] enemies = null;// 敌方精灵
	private SpriteData[] enemyBank = null;
	/**
	 * Fixed room for 100 effects; only the first effectCount entries are ticked.
     * Slots below effectCount are always filled, because spawnEffect either reuses one of them or
     * appends at effectCount. Finished effects stay in place with active set to false.
     */
	private BattleUnit[] activeEffects = new BattleUnit[100];
	/**
	 * Number of slots ever used in activeEffects; every loop over effects stops here, and only
	 * loadSprites brings it back to 0.
	 */
	private int effectCount = 0;
	/**
	 * Indexed by effectId - 1 in spawnEffect, so effect ids start at 1; the array must be filled
	 * before the first effect spawns.
	 */
	public SpriteData[] effectSprites = null;
	private SpriteData emoteSprite = null;
	private boolean targetLocked = false;
	private int lockedTarget = -1;
	/**
	 * True from the start to the end of a capture effect; drawUnits hides the capturing ally and
	 * the target enemy while it is set.
	 */
	private boolean captureEffectActive = false;
	/**
	 * Pointer drawn above the current target; it is built with owner -1, and update animates it
	 * even while the skill banner pauses everything else.
	 */
	private BattleUnit cursorSprite = null;
	private SpriteData pointerSprite = null;
	/**
	 * Goods of the battle shop, rebuilt each time the shop opens; goods[0] is the only row the
	 * shop reads.
	 */
	private ShopData shopGoods = null;
	private SpriteData specialPanel = null;
	/**
	 * Border pieces for the small portraits drawn by drawStatusPanel.
	 */
	private Image[] tileImages = null;
	// 我方单位起始位置
	private static final int[][] allyBasePositions = { { 180, 160 }, { 170, 200 }, { 180, 240 } };
	// 敌方单位起始位置
	private static final int[][] enemyBasePositions = { { 60, 159 }, { 50, 189 }, { 40, 229 }, { 80, 174 },
			{ 60, 214 } };
	/**
	 * Item ids for victory drops. A winning roll picks one entry uniformly, so each of the 11 ids
	 * in the first row comes up one time in 11.
	 */
	private static final int[][] dropTables = {
			// Tier 0 (enemy level 0-29)
			{ 0, 1, 3, 4, 5, 16, 17, 18, 19, 20, 35 },
			// Tier 1 (enemy level 30-59)
			{ 6, 7, 8, 9, 10, 21, 22, 23, 24, 25, 26, 34 },
			// Tier 2 (enemy level 60+)
			{ 11, 12, 13, 27, 28, 29, 30, 31, 32, 33, 36 } };
	/**
	 * Six fixed points used instead of enemy positions when a skill's maxTargets is 5; the skill
	 * action spawns one effect per point, two frames apart.
	 */
	private static final int[][] hitPositions = { { 29, 160 }, { 29, 206 }, { 76, 122 }, { 76, 235 },
			{ 125, 160 }, { 125, 209 } };
	// 项目说明
	private final String[] descriptions = { "一般的攻击对敌人造成物理伤害，等级越高，装备越好，对敌人造成的伤害越高。每次普通攻击使本回合连击数+1。",
			"玩家使用特殊技能攻击敌人或者治疗，复活本方队员。所有攻击技能分多段伤害，每次伤害记为1连击。当我方角色连续以同一单位为攻击目标时，连击数可累计。连击数只在同一目标敌物身上累积。变更目标时，连击数清零。连击数达到规定值时，会触发阵法效果。连击数可积累为阵法值。每一次连击记为1点阵法值。如更换阵法，当前阵法积累的连击数清零。治疗技能和复活辅助技能没有连击数，同时技能可以对敌人造成包括混乱，中毒，冰冻等负面效果或者给自己队员提供提高战斗力的增益效果。",
			"商城提供的药品都是绝对超值而且效果倍增的药物，玩家购买以后可以在“物品”一栏查看并且使用，能够让你在战斗中反败为胜。",
			"玩家使用物品帮助战斗，物品分为恢复生命值，恢复法力值，复活以及解除混乱，中毒，冰冻等负面效果。",
			"使用擒拿可以让你瞬间降服敌人，同时获得一定数量的胆魄值，胆魄值是用来加工合成的重要材料，一般擒拿对血量不多的敌人使用成功几率会大大提高，对满血的敌人成功率很低，对boss无效。" };
	/**
	 * Wrapped lines of the current tutorial page; messageIndex is the first of the two lines
	 * drawn.
	 */
	private String[] messages = null;
	private int messageIndex = 0;
	private int[][] allyPositions = null;// 我方单位位置
	private int[][] enemyPositions = null;// 敌方单位位置
	private int[][] enemyKinds = null;// 怪兽种类
	private int[] allyIds = null;// 我方单位编号
	/**
	 * Columns per ally: 0 the command (0 attack, 1 skill, 3 item, 4 capture), 1 the enemy target,
	 * skill slot or drug id, 2 the skill or item target, 3 the target count. advanceTurn resets
	 * every cell to -1 when a round ends.
	 */
	private int[][] commandQueue = null;// 战斗指令队列, -1 = 无
	/**
	 * Allies still to act in state 8; advanceTurn picks the first true entry, and each finished
	 * action clears its own.
	 */
	private boolean[] allyPending = null;
	/**
	 * Ally indices that could act when refreshActableUnits last ran, in index order; the back key
	 * in state 1 walks it to return to the previous ally.
	 */
	private int[] commandOrder = null;
	/**
	 * True while an ally still needs a command this round; it clears when a command is queued, on
	 * death and for a confused ally, and refreshActableUnits sets it again for living allies
	 * without paralysis.
	 */
	private boolean[] allyCanCommand = null;// 我方每个单位是否存活
	/**
	 * Cleared once an enemy has acted, died or lost its turn; refreshReadyFlags sets it for active
	 * enemies that are not paralysed.
	 */
	private boolean[] enemyCanAct = null;// 敌方每个单位是否存活
	/**
	 * Enemies that cursors and retargeting may land on: every active one, paralysed or not.
	 */
	private boolean[] enemyTargetable = null;
	private Image[] commandCaptions = null;
	private Image[] alternateCaptions = null;
	private Image[] menuIcons = null;
	private Image[] nameIcons = null;
	private Image[] specialIcons = null;
	/**
	 * Sparse slots: 0 the backdrop, 5, 6, 15 and 17 digit images, 10 and 11 bar strips, 16 a
	 * single image. Each bar strip has three bands: the top for the HP fill, the middle for the MP
	 * fill and the bottom as the empty background.
	 */
	private Image[] battleImages;
	private Image[] panelPieces;
	private Image[] dialogFrames;
	private Image[] headImages;
	/**
	 * Set by advanceTurn when a round ends; update then spends the gauge on the current special
	 * once it is high enough, keeping the request until it fires.
	 */
	private boolean specialRequested = false;
	/**
	 * Frame counter reused by the entry slide, the enemy turn, skill hits and the pauses after
	 * actions; each user sets it back to 0 around its own count.
	 */
	private int phaseTimer;
	/**
	 * captureAllowed decides whether capture is queued or a notice shows and also switches the
	 * experience formula; breakAllowed gates the break entry; skipTutorial false opens the
	 * tutorial and makes every enemy hit on an ally deal 1.
	 */
	private boolean captureAllowed = false;
	private boolean breakAllowed = false;
	private boolean skipTutorial = false;
	/**
	 * Frames spent in the defeat state; after 31 of them battleOver is set and the screen leaves.
	 */
	private int endTimer = 0;
	boolean battleOver = false;
	/**
	 * actorReady and effectDone each latch once during an attack skill's cast; both must be true
	 * before its first hit plays.
	 */
	private boolean actorReady = false;
	private boolean effectDone = false;
	/**
	 * Set by the kind 10 special and cleared at the end of the next capture.
	 */
	private boolean sureCapture = false;
	/**
	 * Ally whose queued command state 8 is playing; advanceTurn sets it to the first pending ally.
	 */
	private int actingAlly = 0;
	/**
	 * Slide of the victory and result panels: bannerOffset grows 60 per frame to 240,
	 * bannerWaiting holds there until confirm, bannerClosing slides on to 480, and resultShown
	 * lets the victory panel draw.
	 */
	private int bannerOffset = 0;
	private boolean bannerWaiting = false;
	private boolean resultShown = false;
	/**
	 * Set by advanceTurn on victory so STATE_VICTORY computes the rewards exactly once.
	 */
	private boolean rewardsPending = false;
	private boolean bannerClosing = false;
	/**
	 * Experience of the last living ally processed in the reward step; the victory panel shows
	 * this single number.
	 */
	private int lastExpGain = 0;
	/**
	 * Set when the ally with id 0 passes level 10, 20, 30, 40 or 50 during this reward, which adds
	 * the learned formation row to its level-up page.
	 */
	private boolean leaderMilestone = false;

	/**
	 * Only stores the party ids, enemy rows and flags; no arrays, sprites or images exist until
	 * initBattle and the load methods run.
	 */
	BattleScreen(GameConfig game, int[] allyIds, int[][] enemyKinds, boolean captureAllowed, boolean breakAllowed,
			boolean skipTutorial) {
		this.game = game;
		this.enemyKinds = enemyKinds;
		this.allyIds = allyIds;
		this.captureAllowed = captureAllowed;
		this.breakAllowed = breakAllowed;
		this.skipTutorial = skipTutorial;
		endTimer = 0;
		battleOver = false;
	}

	/**
	 * 初始化战斗状态/要素
	 */
	public final void initBattle(BattleState battleState, int unitTotal, int enemyTotal) {
		unitCount = unitTotal;
		enemyCount = enemyTotal;
		playerData = battleState;
		enemyStats = new EnemyStats[enemyTotal];
		allyPositions = new int[unitTotal][2];
		enemyPositions = new int[enemyTotal][2];
		allyCanCommand = new boolean[unitTotal];
		enemyCanAct = new boolean[enemyTotal];
		enemyTargetable = new boolean[enemyTotal];
		allyPending = new boolean[unitTotal];
		phaseTimer = 0;
		for (int i = 0; i < enemyStats.length; i++) {
			// enemyKinds needs at least enemyTotal rows. Column 0 is the kind, which also picks the
			// sprite in loadSprites, and column 1 is passed on to EnemyStats.
			enemyStats[i] = new EnemyStats(enemyKinds[i][0], enemyKinds[i][1]);
		}
		// Spreads allies over the three slots: one ally takes the middle, two take the top and
		// bottom (i << 1 gives slots 0 and 2), three take all of them. Other counts leave every
		// position at 0, 0.
		switch (unitTotal) {
		case 1:
			allyPositions[0][0] = allyBasePositions[1][0];
			allyPositions[0][1] = allyBasePositions[1][1];
			break;
		case 2:
			for (int i = 0; i < allyPositions.length; i++) {
				allyPositions[i][0] = allyBasePositions[i << 1][0];
				allyPositions[i][1] = allyBasePositions[i << 1][1];
			}
			break;
		case 3:
			for (int i = 0; i < allyPositions.length; i++) {
				allyPositions[i][0] = allyBasePositions[i][0];
				allyPositions[i][1] = allyBasePositions[i][1];
			}
			break;
		default:
			break;
		}
		// Same rule for enemies over the five slots: one takes slot 1, two take slots 0 and 2,
		// three or more take slots in order, so at most five enemies fit.
		if (enemyTotal == 1) {
			enemyPositions[0][0] = enemyBasePositions[1][0];
			enemyPositions[0][1] = enemyBasePositions[1][1];
		} else if (enemyTotal == 2) {
			for (int i = 0; i < enemyPositions.length; i++) {// 两格间隔
				enemyPositions[i][0] = enemyBasePositions[i << 1][0];
				enemyPositions[i][1] = enemyBasePositions[i << 1][1];
			}
		} else if (enemyTotal >= 3) {
			for (int i = 0; i < enemyPositions.length; i++) {
				enemyPositions[i][0] = enemyBasePositions[i][0];
				enemyPositions[i][1] = enemyBasePositions[i][1];
			}
		}
		// Four columns per ally, all -1 so no ally starts with a queued command.
		commandQueue = new int[unitTotal][4];
		for (int i = 0; i < commandQueue.length; i++) {
			for (int index = 0; index < commandQueue[i].length; index++) {
				commandQueue[i][index] = -1;
			}
		}
		// Window frames of the skill banner, drawn by drawUnits.
		dialogFrames = new Image[3];
		for (int i = 0; i < dialogFrames.length; i++) {
			dialogFrames[i] = ResourceLoader.loadImage(new StringBuffer().append("/battle/hh").append(i).append(".png").toString());
		}
		// Portraits indexed by ally id, used by the skill banner and the small portraits of the
		// status panel.
		headImages = new Image[4];
		for (int i = 0; i < headImages.length; i++) {
			headImages[i] = ResourceLoader.loadImage(new StringBuffer().append("/battle/head/tx").append(i).append(".png").toString());
		}// 头像
		// Corner image used by impactFlash.
		flashImage = ResourceLoader.loadImage("/battle/s_eff/22.png");
		doubleExp = false;
	}

	/**
	 * 加载我方与敌方的精灵
	 */
	public final void loadSprites() {
		allySprites = new SpriteData[unitCount];
		enemyBank = new SpriteData[enemyCount];
		units = new BattleUnit[unitCount];
		for (int i = 0; i < unitCount; i++) {
			// Allies 0 to 3 map to fixed sprite files; getSpritePaths is called twice, once per
			// path.
			allySprites[i] = new SpriteData(getSpritePaths(allyIds[i])[0], getSpritePaths(allyIds[i])[1]);
			// Each ally starts 80 px right of its slot; the entry state moves it 8 px left for 10
			// frames, which lands it exactly on the slot.
			units[i] = new BattleUnit(allySprites[i], 0, allyPositions[i][0] + 80, allyPositions[i][1]);
			// 阵亡或血量不超过三成时使用动作6
			if (playerData.getHp(allyIds[i]) <= 0) {
				units[i].setAnim(6);
				allyCanCommand[i] = false;
			} else if (playerData.getHp(allyIds[i]) <= (playerData.getMaxHp(allyIds[i]) * 3) / 10) {
				units[i].setAnim(6);
			}
		}
		enemies = new BattleUnit[enemyCount];
		for (int i = 0; i < enemyCount; i++) {
			// Enemy sprites come from the kind in column 0. Kind 24 uses animation 16 where other
			// kinds use 0, 17 for 1 and 18 for 2, all through this class.
			enemyBank[i] = new SpriteData(GameConfig.spritePaths(enemyKinds[i][0])[0], GameConfig.spritePaths(enemyKinds[i][0])[1]);
			enemies[i] = new BattleUnit(enemyBank[i], 1, enemyPositions[i][0], enemyPositions[i][1]);
			if (enemyKinds[i][0] == 24)
				enemies[i].setAnim(16);
			else
				enemies[i].setAnim(0);
		}
		pointerSprite = new SpriteData("/battle/shouzhi.sprite", "/battle/shouzhi.png");
		cursorSprite = new BattleUnit(pointerSprite, -1, 0, 0);
		// Clears every effect slot and the count, so spawnEffect starts from an empty list in each
		// battle.
		for (int i = 0; i < activeEffects.length; i++) {
			activeEffects[i] = null;
		}
		effectCount = 0;
		// Every scene actor of the game is switched to animation 6 for the battle; update keeps
		// ticking them.
		for (int i = 0; i < game.sceneActors.length; i++) {
			game.sceneActors[i].setAnim(6);
		}
		emoteSprite = new SpriteData("/npc/biaoq.sprite", "/npc/biaoq.png");// 表情
		specialPanel = new SpriteData("/battle/zhenfa.sprite", "/battle/zhenfa.png");
		// Capture state starts clear for the new battle.
		targetLocked = false;
		lockedTarget = -1;
		captureEffectActive = false;
		comboBanner = new SpriteData("/battle/lianji.sprite", "/battle/lianji.png");
	}

	/**
	 * Drops the unit and sprite references; effects, images and flag arrays stay. render and
	 * update read units, so loadSprites must run again before either is called.
	 */
	public final void unloadSprites() {
		units = null;
		allySprites = null;
		enemies = null;
		enemyBank = null;
		pointerSprite = null;
		cursorSprite = null;
	}

	/**
	 * 我方角色的精灵与图片路径
	 */
	private static String[] getSpritePaths(int spriteId) {
		// Any id other than 0 to 3 returns the array with its starting values.
		String[] paths = { "", "" };
		switch (spriteId) {
		case 0:
			paths[0] = "/spr/31.sprite";
			paths[1] = "/spr/31.png";
			break;
		case 1:
			paths[0] = "/spr/26.sprite";
			paths[1] = "/spr/26.png";
			break;
		case 2:
			paths[0] = "/spr/32.sprite";
			paths[1] = "/spr/32.png";
			break;
		case 3:
			paths[0] = "/spr/25.sprite";
			paths[1] = "/spr/25.png";
			break;
		default:
			break;
		}
		return paths;
	}

	/**
	 * 加载战斗所需图片, 参数为战斗背景编号
	 */
	public final void loadImages(int battleId) {
		// panelPieces loads only when it is null, so repeated calls reuse it until unloadImages
		// drops it; index 3 is the fill image and 0 to 2 the border pieces.
		if (panelPieces == null) {
			panelPieces = new Image[4];
			for (int i = 0; i < panelPieces.length - 1; i++) {
				panelPieces[i] = ResourceLoader.loadImage(new StringBuffer().append("/ui/dk").append(i).append(".png").toString());
			}
			panelPieces[3] = ResourceLoader.loadImage("/ui/bj0.png");
		}
		// Portrait border pieces, reloaded on every call.
		tileImages = new Image[3];
		for (int i = 0; i < tileImages.length; i++) {
			tileImages[i] = ResourceLoader.loadImage(new StringBuffer().append("/ui/ts").append(i).append(".png").toString());
		}
		battleImages = null;
		// Only the slots loaded below are ever drawn; the others stay null.
		battleImages = new Image[19];
		// Backdrop picked by battleId.
		battleImages[0] = ResourceLoader.loadImage(new StringBuffer().append("/battle/b_bat/").append(battleId).append(".png").toString());
		battleImages[5] = ResourceLoader.loadImage("/battle/a_num.png");
		battleImages[6] = ResourceLoader.loadImage("/battle/b_num.png");
		battleImages[10] = ResourceLoader.loadImage("/battle/ahm_cao.png");
		battleImages[11] = ResourceLoader.loadImage("/battle/hm_cao.png");
		battleImages[15] = ResourceLoader.loadImage("/battle/h_num.png");
		battleImages[16] = ResourceLoader.loadImage("/battle/sanb.png");
		battleImages[17] = ResourceLoader.loadImage("/battle/bo_num.png");
		commandCaptions = null;
		// commandCaptions and alternateCaptions are the two caption frames of each command entry 0
		// to 5; menuIcons has six icons, but the menu and the tutorial draw only 0 to 4.
		commandCaptions = new Image[6];
		commandCaptions[0] = ResourceLoader.loadImage("/battle/zi/gj2.png");
		commandCaptions[1] = ResourceLoader.loadImage("/battle/zi/jn2.png");
		commandCaptions[2] = ResourceLoader.loadImage("/battle/zi/sd2.png");
		commandCaptions[3] = ResourceLoader.loadImage("/battle/zi/wp2.png");
		commandCaptions[4] = ResourceLoader.loadImage("/battle/zi/fy2.png");
		commandCaptions[5] = ResourceLoader.loadImage("/battle/zi/ms2.png");
		alternateCaptions = null;
		alternateCaptions = new Image[6];
		alternateCaptions[0] = ResourceLoader.loadImage("/battle/zi/gj1.png");
		alternateCaptions[1] = ResourceLoader.loadImage("/battle/zi/jn1.png");
		alternateCaptions[2] = ResourceLoader.loadImage("/battle/zi/sd1.png");
		alternateCaptions[3] = ResourceLoader.loadImage("/battle/zi/wp1.png");
		alternateCaptions[4] = ResourceLoader.loadImage("/battle/zi/fy1.png");
		alternateCaptions[5] = ResourceLoader.loadImage("/battle/zi/ms1.png");
		menuIcons = null;
		menuIcons = new Image[6];
		menuIcons[0] = ResourceLoader.loadImage("/battle/zipic/gongx.png");
		menuIcons[1] = ResourceLoader.loadImage("/battle/zipic/jix.png");
		menuIcons[2] = ResourceLoader.loadImage("/battle/zipic/shangx.png");
		menuIcons[3] = ResourceLoader.loadImage("/battle/zipic/wux.png");
		menuIcons[4] = ResourceLoader.loadImage("/battle/zipic/fangx.png");
		menuIcons[5] = ResourceLoader.loadImage("/battle/zipic/miaox.png");
		buffIcons = null;
		buffIcons = new Image[4];
		for (int i = 0; i < buffIcons.length; i++) {
			buffIcons[i] = ResourceLoader.loadImage(new StringBuffer().append("/battle/buff").append(i).append(".png").toString());
		}
		// Name plates indexed by ally id for the party status row.
		nameIcons = new Image[4];
		for (int i = 0; i < nameIcons.length; i++) {
			nameIcons[i] = ResourceLoader.loadImage(new StringBuffer().append("/battle/head/name").append(i).append(".png").toString());
		}
		// One icon per special, indexed by specialIndex while a special is queued.
		specialIcons = new Image[7];
		for (int i = 0; i < specialIcons.length; i++) {
			specialIcons[i] = ResourceLoader.loadImage(new StringBuffer().append("/battle/puff/puff").append(i).append(".png").toString());
		}
	}

	/**
	 * Drops panelPieces and battleImages only; loadImages must run again before the next render.
	 */
	public final void unloadImages() {
		panelPieces = null;
		battleImages = null;
	}

    /**
     * Draws one frame in layers: backdrop with shake, flash fills, combo and special banners, top
     * and bottom panels, units and effects sorted by y, the overlay of the current state, then the
     * corner flash. Several timers (shake, flash, combo linger, special panel, corner flash and
     * the skill banner) advance here, once per drawn frame.
     */
    public final void render(Graphics g) {
        try {
            ResourceReader.resetClip(g);
            // Clears the whole 240 by 320 screen to black before the backdrop, which sits 35 px
            // down.
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            // screen shake: alternate the backdrop offset every other frame
            if (this.shakeEffect) {
                this.shakeTimer++;
                if (this.shakeTimer % 2 == 0) {
                    g.drawImage(this.battleImages[0], 0, 35, 0);
                } else {
                    g.drawImage(this.battleImages[0], -5, 35, 0);
                }
                if (this.shakeTimer > 10) {
                    this.shakeTimer = 0;
                    this.shakeEffect = false;
                }
            } else {
                this.shakeTimer = 0;
                g.drawImage(this.battleImages[0], 0, 35, 0);
            }
            // With flashEffect, frames where flashCounter is not a multiple of 3 get a full fill:
            // counts 1, 2, 4, 5, 7, 8, 10 and 11. With neither colour flag set, the fill keeps the
            // black set above.
            if (this.flashEffect) {
                this.flashCounter++;
                if (this.flashCounter % 3 != 0) {
                    if (this.blackFlash) {
                        g.setColor(0);
                    }
                    if (this.redFlash) {
                        g.setColor(16711680);
                    }
                    g.fillRect(0, 0, 240, 320);
                }
                if (this.flashCounter > 10) {
                    this.flashCounter = 0;
                    this.flashEffect = false;
                    this.blackFlash = false;
                    this.redFlash = false;
                    this.canMove = false;
                }
            } else {
                this.flashCounter = 0;
                if (this.blackFlash) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                }
                if (this.redFlash) {
                    g.setColor(16711680);
                    g.fillRect(0, 0, 240, 320);
                }
            }
            if (this.hitDisplayActive) {
                this.comboBanner.draw(g, 240, 100);
                // The counter bobs by up to 2 px as comboTimer cycles through its values mod 3.
                ResourceReader.drawDigits(g, new StringBuffer().append("").append(this.comboCount).toString(), this.battleImages[17], 90, 50 - this.comboTimer % 3);
                // After the banner finishes, it stays up for six more frames, with comboTimer
                // running 0 to 5, before hitDisplayActive drops.
                if (this.comboBanner.finished) {
                    this.comboTimer++;
                    if (this.comboTimer > 5) {
                        this.comboTimer = 0;
                        this.hitDisplayActive = false;
                        this.comboBanner.setAnim(0);
                    }
                } else {
                    this.comboBanner.tick();
                }
            }
            if (this.specialQueued) {
                // A specialTimer of 0 means the panel is still playing. Once the panel finishes,
                // the timer jumps to 15 and only counts up from there, so the panel is not
                // replayed while specialQueued stays set.
                if (this.specialTimer == 0) {
                    this.specialPanel.draw(g, 240, 80);
                    if (this.specialPanel.finished) {
                        this.specialTimer = 15;
                    } else {
                        this.specialPanel.tick();
                    }
                } else {
                    this.specialTimer++;
                    // After the panel, the current special's icon sits at the top right; anchor 24
                    // is TOP | RIGHT.
                    g.drawImage(this.specialIcons[this.playerData.specialIndex], 220, 50, 24);
                }
            }
            // The top panel shows in every state except entry, result and victory; state 0 also
            // skips the bottom panel.
            if (this.state != STATE_ENTRY && this.state != 10 && this.state != STATE_VICTORY) {
                if (this.state != 0) {
                    GameConfig.drawPanel(g, this.panelPieces[3], 0, 261, 240, 59);
                    GameConfig.drawBorder(g, this.panelPieces, 0, 261, 240, 59);
                }
                GameConfig.drawPanel(g, this.panelPieces[3], 0, 0, 240, 38);
                GameConfig.drawBorder(g, this.panelPieces, 0, 0, 240, 38);
            }
            // Units and effects draw over the panels but under the state overlays.
            drawUnits(g);
            switch (this.state) {
                case 0:
                    ResourceReader.resetClip(g);
                    break;
                case STATE_TUTORIAL:
                    drawTutorial(g);
                    break;
                case STATE_VICTORY:
                    // The panel slides in from the left: at bannerOffset 0 it starts 200 px off
                    // screen, and at 240 it is centred at x 40.
                    int menuX = -200 + this.bannerOffset;
                    if (this.resultShown) {
                        ResourceReader.resetClip(g);
                        ResourceReader.drawPanel(g, this.panelPieces, 16639936, menuX, 100, 160, 74);
                        if (this.bannerWaiting) {
                            g.setColor(4466728);
                            g.drawString("战斗胜利", 120, 104, 17);
                            g.drawString(new StringBuffer().append("获得").append(this.lastExpGain).append("经验").toString(), 120, 126, 17);
                            g.drawString(new StringBuffer().append("获得").append(this.goldReward).append("金钱").toString(), 120, 148, 17);
                        }
                    }
                    break;
                case 10:
                    drawResultPanel(g);
                    break;
                case STATE_ENEMY_TURN:
                    // While an enemy is being picked or is choosing its action, its stats show;
                    // during its attack the party status shows instead.
                    if (this.enemyStep == 0 || this.enemyStep == 1) {
                        drawEnemyPanel(g, this.actingEnemy);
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
                    ResourceReader.resetClip(g);
                    // menuIndex is 0 in the target step, so the pointer sits above the cursor
                    // enemy at its sprite's height, with that enemy's stats.
                    if (this.menuIndex == 0) {
                        this.cursorSprite.setAnim(0);
                        this.cursorSprite.draw(g, this.enemyPositions[this.targetCursor][0], this.enemyPositions[this.targetCursor][1] - this.enemies[this.targetCursor].sprite.getHeight());
                        drawEnemyPanel(g, this.targetCursor);
                    } else if (this.menuIndex == 1) {
                        drawPartyStatus(g);
                    }
                    break;
                case 6:
                    ResourceReader.resetClip(g);
                    // menuIndex 1 is set when capture is not allowed in this battle; the notice
                    // stays until fire or back clears it in update.
                    if (this.menuIndex == 0) {
                        this.cursorSprite.setAnim(0);
                        this.cursorSprite.draw(g, this.enemyPositions[this.targetCursor][0], this.enemyPositions[this.targetCursor][1] - this.enemies[this.targetCursor].sprite.getHeight());
                        drawEnemyPanel(g, this.targetCursor);
                    } else if (this.menuIndex == 1) {
                        ResourceReader.resetClip(g);
                        ResourceReader.drawPanel(g, this.panelPieces, 16639936, 40, 145, 160, 35);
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
                    ResourceReader.resetClip(g);
                    ResourceReader.drawPanel(g, this.panelPieces, 16639936, 40, 160, 160, 30);
                    g.setColor(4466728);
                    g.drawString("战斗失败", 120, 164, 17);
                    break;
            }
            // Corner flash: the top-right copy uses drawImage, and the other three corners go
            // through drawIcon with different byte codes, offset by the image size from the bottom
            // and right edges.
            if (this.impactFlash) {
                ResourceReader.resetClip(g);
                g.drawImage(this.flashImage, 240, 0, 24);
                ResourceReader.drawIcon(g, this.flashImage, (byte) 2, 0, 0);
                ResourceReader.drawIcon(g, this.flashImage, (byte) 3, 0, 320 - this.flashImage.getHeight());
                ResourceReader.drawIcon(g, this.flashImage, (byte) 1, 240 - this.flashImage.getWidth(), 320 - this.flashImage.getHeight());
                this.flashTimer++;
                if (this.flashTimer > 5) {
                    this.impactFlash = false;
                    this.flashTimer = 0;
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws allies, enemies and effects in one list ordered by y, then advances each unit's
     * floating numbers and the skill banner. Every slot of activeEffects below effectCount must be
     * non-null, since its y is read while the list is built.
     */
    private void drawUnits(Graphics g) {
        int temp = 0;
        int temp2 = 0;
        int totalCount = this.unitCount + this.enemyCount;
        if (this.activeEffects != null) {
            totalCount += this.effectCount;
        }
        // Positions 0 to unitCount - 1 are allies, then enemies, then effects; indices carries
        // these positions through the sort so the conditions below can tell the groups apart.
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
                drawOrder[i] = this.activeEffects[i - this.unitCount - this.enemyCount];
                yPos[i] = this.activeEffects[i - this.unitCount - this.enemyCount].y;
                indices[i] = i;
            }
        }
        // sort by y so units lower on screen are drawn on top
        for (int i = 0; i < totalCount; i++) {
            // Exchange sort on yPos with indices moved alongside: y {200, 160, 240} ends with
            // indices {1, 0, 2}.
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
            // Null entries are skipped; invisible units still have their popups advanced below.
            if (drawOrder[indices[i]] != null) {
                if (drawOrder[indices[i]].visible) {
                    // During a capture in state 8, captureEffectActive hides the acting ally and
                    // the target enemy, whose list position is its enemy index plus unitCount.
                    if (this.state == 8) {
                        if (this.commandQueue[this.actingAlly][0] == 4) {
                            boolean shouldDraw = true;
                            if (this.captureEffectActive && (this.actingAlly == indices[i] || this.commandQueue[this.actingAlly][1] + this.unitCount == indices[i])) {
                                shouldDraw = false;
                            }
                            if (shouldDraw) {
                                drawOrder[indices[i]].draw(g, 0, 0);
                            }
                        } else if (indices[i] < this.unitCount && (this.allyIds[indices[i]] == 1 || this.allyIds[indices[i]] == 3)) {
                            boolean shouldDraw = true;
                            // Allies with id 1 or 3 hide their own sprite while acting once
                            // actionPhase or animStep reaches 2.
                            if (this.actionPhase >= 2 || this.animStep >= 2) {
                                if (indices[i] == this.actingAlly) {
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
                // Effects carry no popups, so the popup pass covers allies and enemies only.
                if (indices[i] >= this.unitCount + this.enemyCount) {
                    continue;
                }
                // floating numbers: drift right while bouncing up twice, then reset
                for (int j = 0; j < drawOrder[indices[i]].popupActive.length; j++) {
                    // An active slot takes 11 frames: the drawn rise goes 5, 10, 15, 15, 10, 5, 5,
                    // 10, 10, 5, 0 while x drifts 2 px a frame up to 22, and phase 4 then frees
                    // the slot.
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
                        // Type 2 popups are drawn 70 px further left while the selected ally can
                        // still take a command.
                        if (drawOrder[indices[i]].popupType[j] == 2 && this.allyCanCommand[this.selectedIndex]) {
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
        // Banner timeline in drawn frames: at 1 to 5 a black bar with red outline opens around y
        // 163 with height 8, 16, 24, 32, 40; at 6 to 9 the window shows and the portrait slides in
        // at x 220, 200, 180, 160; from 10 the portrait rests at 140 and the name types out.
        if (this.skillBannerActive) {
            this.actionTimer++;
            if (this.actionTimer <= 5) {
                g.setColor(0);
                g.fillRect(-1, 163 - 40 * this.actionTimer / 10, 242, 40 * this.actionTimer / 5);
                g.setColor(16711680);
                g.drawRect(0, 163 - 40 * this.actionTimer / 10, 240, 40 * this.actionTimer / 5);
            } else if (this.actionTimer >= 5 && this.actionTimer < 10) {
                ResourceReader.drawWindow(g, this.dialogFrames, 0, 143, 240, 40, 0);
                ResourceReader.resetClip(g);
                g.drawImage(this.headImages[this.allyIds[this.actingIndex]], 240 - 100 * (this.actionTimer - 5) / 5, 144, 0);
            } else if (this.actionTimer >= 10) {
                ResourceReader.drawWindow(g, this.dialogFrames, 0, 143, 240, 40, 0);
                ResourceReader.resetClip(g);
                g.setColor(16763904);
                // typewriter effect: one more character each frame
                String displayText = "";
                // At timer t the first t - 10 characters show, so by the last frame, 21, at most
                // 11 characters have appeared.
                for (int i = 0; i < this.actionTimer - 10 && i < this.actionName.length(); i++) {
                    displayText = new StringBuffer().append(displayText).append(this.actionName.charAt(i)).toString();
                }
                g.drawString(displayText, 30, 148, 0);
                g.drawImage(this.headImages[this.allyIds[this.actingIndex]], 140, 144, 0);
            }
            // The banner closes after frame 21, which lets update run the action again.
            if (this.actionTimer > 20) {
                this.skillBannerActive = false;
                this.actionTimer = 0;
            }
        }
    }

    /**
     * Bottom panel for one ally: its hero sprite, the current special's name and gauge, small
     * portraits of the other allies, and HP and MP bars with numbers.
     */
    private void drawStatusPanel(Graphics g, int index) {
        ResourceReader.resetClip(g);
        this.game.heroSprites[this.allyIds[index]].draw(g, 5, 280);
        g.drawString(this.playerData.specials[this.playerData.specialIndex].name, 120, 8, 17);
        if (this.game.mapId == 4) {
            // Map 4 always shows the specialGauge out of 7 instead of the special's cost.
            g.drawString(new StringBuffer().append(this.playerData.specialGauge).append("/").append(7).toString(), 175, 10, 0);
        } else {
            g.drawString(new StringBuffer().append(this.playerData.specialGauge).append("/").append(this.playerData.specials[this.playerData.specialIndex].cost).toString(), 175, 10, 0);
        }
        ResourceReader.resetClip(g);
        // portraits of the other party members, skipping the selected one
        int positionOffset = 0;
        for (int i = 0; i < this.unitCount - 1; i++) {
            // positionOffset skips the selected ally: with three allies and index 1, i 0 draws
            // ally 0 and i 1 draws ally 2; with index 2 it never triggers and allies 0 and 1 show.
            if (i == index) {
                positionOffset++;
            }
            g.setClip(100 + i * 65, 270, 55, 38);
            g.drawImage(this.headImages[this.allyIds[positionOffset + i]], 100 + i * 65, 270, 0);
            GameConfig.drawBorder(g, this.tileImages, 100 + i * 65, 270, 55, 38);
        }
        // Each bar draws the bottom band of battleImages[11] at full width as background, then the
        // top (HP) or middle (MP) band cut to width × value / max: width 60 with HP 30 of 120
        // fills 15 px.
        ResourceReader.drawRegion(g, this.battleImages[11], 14, 292, 0, (this.battleImages[11].getHeight() << 1) / 3, this.battleImages[11].getWidth(), this.battleImages[11].getHeight() / 3, 36);
        ResourceReader.drawRegion(g, this.battleImages[11], 14, 292, 0, 0, (this.battleImages[11].getWidth() * this.playerData.getHp(this.allyIds[index])) / this.playerData.getMaxHp(this.allyIds[index]), this.battleImages[11].getHeight() / 3, 36);
        // The value with its slash is right-anchored (24) and the max left-anchored (20) at the
        // same x, so the two numbers meet at x 58.
        ResourceReader.drawDigitsAnchored(g, new StringBuffer().append(this.playerData.getHp(this.allyIds[index])).append("/").toString(), this.battleImages[6], 58, 292 - (this.battleImages[11].getHeight() / 3), 24);
        ResourceReader.drawDigitsAnchored(g, new StringBuffer().append("").append(this.playerData.getMaxHp(this.allyIds[index])).toString(), this.battleImages[6], 58, 292 - (this.battleImages[11].getHeight() / 3), 20);
        ResourceReader.drawRegion(g, this.battleImages[11], 14, 305, 0, (this.battleImages[11].getHeight() << 1) / 3, this.battleImages[11].getWidth(), this.battleImages[11].getHeight() / 3, 36);
        ResourceReader.drawRegion(g, this.battleImages[11], 14, 305, 0, this.battleImages[11].getHeight() / 3, (this.battleImages[11].getWidth() * this.playerData.getMp(this.allyIds[index])) / this.playerData.getMaxMp(this.allyIds[index]), this.battleImages[11].getHeight() / 3, 36);
        ResourceReader.drawDigitsAnchored(g, new StringBuffer().append(this.playerData.getMp(this.allyIds[index])).append("/").toString(), this.battleImages[6], 58, 305 - (this.battleImages[11].getHeight() / 3), 24);
        ResourceReader.drawDigitsAnchored(g, new StringBuffer().append("").append(this.playerData.getMaxMp(this.allyIds[index])).toString(), this.battleImages[6], 58, 305 - (this.battleImages[11].getHeight() / 3), 20);
    }

    /**
     * Draws name, level and HP from enemyStats[index] in the top box, then the party status
     * below.
     */
    private void drawEnemyPanel(Graphics g, int index) {
        ResourceReader.resetClip(g);
        g.setColor(0);
        g.drawString(new StringBuffer().append(this.enemyStats[index].displayName).append(" ").append(this.enemyStats[index].level).append("级").toString(), 15, 8, 20);
        ResourceReader.drawRegion(g, this.battleImages[11], 141, 15, 0, (this.battleImages[11].getHeight() << 1) / 3, this.battleImages[11].getWidth(), this.battleImages[11].getHeight() / 3, 20);
        // HP bar cut to width × hp / maxHp, the same way as the ally bars.
        ResourceReader.drawRegion(g, this.battleImages[11], 141, 15, 0, 0, (this.battleImages[11].getWidth() * this.enemyStats[index].hp) / this.enemyStats[index].maxHp, this.battleImages[11].getHeight() / 3, 20);
        ResourceReader.drawDigitsAnchored(g, new StringBuffer().append(this.enemyStats[index].hp).append("/").toString(), this.battleImages[6], 141 + (this.battleImages[11].getWidth() >> 1), 7, 24);
        ResourceReader.drawDigitsAnchored(g, new StringBuffer().append("").append(this.enemyStats[index].maxHp).toString(), this.battleImages[6], 141 + (this.battleImages[11].getWidth() >> 1), 7, 20);
        drawPartyStatus(g);
    }

    /**
     * One column per ally, 65 px apart from x 30: name plate, then HP and MP bars from
     * battleImages[10] with value and max meeting at the column's x + 20.
     */
    private void drawPartyStatus(Graphics g) {
        ResourceReader.resetClip(g);
        for (int i = 0; i < this.unitCount; i++) {
            g.drawImage(this.nameIcons[this.allyIds[i]], 30 + i * 65, 267, 0);
            ResourceReader.drawRegion(g, this.battleImages[10], (30 + i * 65) - 5, 297, 0, (this.battleImages[10].getHeight() << 1) / 3, this.battleImages[10].getWidth(), this.battleImages[10].getHeight() / 3, 36);
            ResourceReader.drawRegion(g, this.battleImages[10], (30 + i * 65) - 5, 297, 0, 0, (this.battleImages[10].getWidth() * this.playerData.getHp(this.allyIds[i])) / this.playerData.getMaxHp(this.allyIds[i]), this.battleImages[10].getHeight() / 3, 36);
            ResourceReader.drawDigitsAnchored(g, new StringBuffer().append(this.playerData.getHp(this.allyIds[i])).append("/").toString(), this.battleImages[6], 30 + i * 65 + 20, 285, 24);
            ResourceReader.drawDigitsAnchored(g, new StringBuffer().append("").append(this.playerData.getMaxHp(this.allyIds[i])).toString(), this.battleImages[6], 30 + i * 65 + 20, 285, 20);
            ResourceReader.drawRegion(g, this.battleImages[10], (30 + i * 65) - 5, 312, 0, (this.battleImages[10].getHeight() << 1) / 3, this.battleImages[10].getWidth(), this.battleImages[10].getHeight() / 3, 36);
            ResourceReader.drawRegion(g, this.battleImages[10], (30 + i * 65) - 5, 312, 0, this.battleImages[10].getHeight() / 3, (this.battleImages[10].getWidth() * this.playerData.getMp(this.allyIds[i])) / this.playerData.getMaxMp(this.allyIds[i]), this.battleImages[10].getHeight() / 3, 36);
            ResourceReader.drawDigitsAnchored(g, new StringBuffer().append(this.playerData.getMp(this.allyIds[i])).append("/").toString(), this.battleImages[6], 30 + i * 65 + 20, 300, 24);
            ResourceReader.drawDigitsAnchored(g, new StringBuffer().append("").append(this.playerData.getMaxMp(this.allyIds[i])).toString(), this.battleImages[6], 30 + i * 65 + 20, 300, 20);
        }
    }

    /**
     * Command view: pointer over the selected ally, its status panel, five command icons with the
     * chosen one raised from y 261 to 241 (bottom-left anchored), and the chosen command's caption
     * centred at y 161.
     */
    private void drawCommandMenu(Graphics g) {
        ResourceReader.resetClip(g);
        this.cursorSprite.setAnim(0);
        this.cursorSprite.draw(g, this.allyPositions[this.selectedIndex][0], this.allyPositions[this.selectedIndex][1] - this.units[this.selectedIndex].sprite.getHeight());
        drawStatusPanel(g, this.selectedIndex);
        ResourceReader.resetClip(g);
        for (int k = 0; k < 5; k++) {
            if (this.menuIndex == k) {
                g.drawImage(this.menuIcons[k], k * 25 + 85, 241, 36);
            } else {
                g.drawImage(this.menuIcons[k], k * 25 + 85, 261, 36);
            }
        }
        // For the first two frames after animTimer resets, the alternate caption shows before the
        // regular one.
        if (this.animTimer < 2) {
            this.animTimer++;
            g.drawImage(this.alternateCaptions[this.menuIndex], 120, 161, 3);
        } else {
            g.drawImage(this.commandCaptions[this.menuIndex], 120, 161, 3);
            // Entry 5 with the feature off covers its caption with a black band and draws a notice
            // over it.
            if (this.menuIndex == 5 && !this.game.breakEnabled) {
                g.setColor(0);
                g.fillRect(0, 161 - (this.commandCaptions[this.menuIndex].getHeight() / 2), 240, this.commandCaptions[this.menuIndex].getHeight());
                g.setColor(-1);
                g.drawString("“破”功能暂未开启！", 120, 151, 17);
            }
        }
        if (this.state == 15) {
            GameConfig.drawPanel(g, this.panelPieces[3], 40, 143, 160, 35);
            GameConfig.drawBorder(g, this.panelPieces, 40, 143, 160, 35);
            g.setColor(0);
            g.drawString("当前战斗不能用灭", 120, 272, 17);
        }
    }

    /**
     * Draws one popup 20 px left of x: type 0 a minus number in the h_num digits, 1 the single
     * sanb image, 2 a minus number in the bo_num digits, 3 a plus number in the a_num digits;
     * other types draw only the icon. buffIndex 1 to 4 adds buffIcons[buffIndex - 1] above and to
     * the left.
     */
    private void drawDamageNumber(Graphics g, int type, int buffIndex, int value, int x, int y) {
        ResourceReader.resetClip(g);
        int xBase = x - 20;
        if (type == 0) {
            ResourceReader.drawDigits(g, new StringBuffer().append("-").append(value).toString(), this.battleImages[15], xBase, y);
        } else if (type == 1) {
            g.drawImage(this.battleImages[16], xBase, y, 0);
        } else if (type == 2) {
            ResourceReader.drawDigits(g, new StringBuffer().append("-").append(value).toString(), this.battleImages[17], xBase, y);
        } else if (type == 3) {
            ResourceReader.drawDigits(g, new StringBuffer().append("+").append(value).toString(), this.battleImages[5], xBase, y);
        }
        if (buffIndex > 0) {
            g.drawImage(this.buffIcons[buffIndex - 1], xBase - 20, y - 20, 0);
        }
    }

    /**
     * Draws the post-battle panel. menuIndex 0 lists the drops and 1 shows one level-up. The panel
     * slides in from the left as bannerOffset grows from 0 (left starts at -200), but its text
     * stays centred at x 120.
     */
    private void drawResultPanel(Graphics graphics) {
        switch (menuIndex) {
        case 0:
            int left = -200 + bannerOffset;
            // Panel height grows 22 px per drop row: three drops give 52 + 66 = 118.
            int height = 52 + dropCount * 22;
            ResourceReader.drawPanel(graphics, panelPieces, 0xfde7c0, left, 80, 160, height);
            if (bannerWaiting) {
                graphics.setColor(0x442828);
                graphics.drawString("获得物品", 120, 85, 17);
                graphics.drawLine(left + 12, 107, left + 160 - 12, 107);
                if (dropCount == 0) {
                    graphics.drawString("无", 120, 108, 17);
                } else {
                    for (int k = 0; k < dropCount; k++) {
                        // A DrugData is built per row only to read its name; column 1 of the row
                        // is the stacked count.
                        DrugData item = new DrugData(dropList[k][0], 0);
                        graphics.setColor(0x01c521);
                        graphics.drawString("" + item.displayName + "x"
                                                    + dropList[k][1],
                                                    120, 108 + k * 22, 17);
                    }
                }
            }
            break;

        case 1:
            int slide = -200 + bannerOffset;
            // Seven rows: title, level change and four stat lines. Hero id 0 with leaderMilestone adds an
            // eighth row for the learned formation.
            int rowCount = 7;
            if (leaderMilestone && allyIds[levelUpList[levelUpIndex][0]] == 0) {
                        rowCount = 8;
            }
            // Height 8 + rowCount*22: 162px for 7 rows, 184px for 8.
            ResourceReader.drawPanel(graphics, panelPieces, 0xfde7c0, slide, 80, 160, 8 + rowCount * 22);
                               if (bannerWaiting) {
                                   graphics.setColor(0x442828);
                                   graphics.drawString(playerData.heroNames[allyIds[levelUpList[levelUpIndex][0]]] + "升级",
                                           120, 85, 17);

                                   graphics.setColor(0x01c521);
                                   graphics.drawString(units[levelUpList[levelUpIndex][0]].levelBefore + "级->"
                                           + playerData.level(allyIds[levelUpList[levelUpIndex][0]]) + "级", 120,
                                           106, 17);
                                  
                                   // levelGain is the levels gained in this battle; each stat line
                                   // multiplies it by the hero's per-level growth in stats columns
                                   // 13, 15, 16 and 14, so 2 levels with growth 5 show +10.
                                   int levelGain = playerData.level(allyIds[levelUpList[levelUpIndex][0]]) - units[levelUpList[levelUpIndex][0]].levelBefore;
                                   ResourceReader.drawOutlinedText(graphics,"攻击+"+ levelGain * playerData.stats[allyIds[levelUpList[levelUpIndex][0]]][13], 120,128, 0x732712, 0xffffff, 17);
                                   ResourceReader.drawOutlinedText(graphics,"生命+"+ levelGain * playerData.stats[allyIds[levelUpList[levelUpIndex][0]]][15], 120,150, 0x732712, 0xffffff, 17);
                                   ResourceReader.drawOutlinedText(graphics,"真气+"+ levelGain * playerData.stats[allyIds[levelUpList[levelUpIndex][0]]][16], 120,172, 0x732712, 0xffffff, 17);
                                   ResourceReader.drawOutlinedText(graphics,"防御+"+ levelGain * playerData.stats[allyIds[levelUpList[levelUpIndex][0]]][14], 120,194, 0x732712, 0xffffff, 17);

                                       // The formation name is picked by level / 10: level 10
                                       // picks the second name and 50 the sixth, and the level <
                                       // 60 check keeps the index inside the six names.
                                       if (leaderMilestone && allyIds[levelUpList[levelUpIndex][0]] == 0 && playerData.level(allyIds[levelUpList[levelUpIndex][0]]) < 60) {
                                           final String[] styleNames = {
                                                   "白马阵", "长蛇阵", "诛邪阵", "鹤翼阵", "背水阵", "冲方阵"
                                           };
                                           ResourceReader.drawOutlinedText(graphics, "习得" + styleNames[playerData.level(allyIds[levelUpList[levelUpIndex][0]]) / 10], 120, 216, 0x732712, 0xffffff, 17);
                                       }
                                   
                               }
            }
        }
     
  /**
   * Draws the shop: mode 0 browses goods, 1 picks a quantity, 2 shows the purchase result from
   * purchaseResult.
   */
  private void drawShop(Graphics graphics){
    int i;
    graphics.setColor(0);graphics.drawString("战斗商店",30,8,Graphics.TOP|Graphics.LEFT);    
    switch(mode){
    case 0:
      ResourceReader.resetClip(graphics);

      // Mode 0: a 160 by 123 box with three names, the chosen row redrawn in green over its own
      // fill, and a price strip at the bottom of the box.
      graphics.setColor(0xfde7c0);graphics.fillRect(40,100,160,123);
      for(i=0;i<3;i++){
        // The list shows a three-row window. scrollOffset is the index of the top row, and
        // menuIndex is the row within the window (0..2).
        graphics.setColor(0x5c402b);graphics.drawString(shopGoods.goods[0][i+scrollOffset].displayName,120,110+i*30,17);
      }
      graphics.setColor(0xfde7c0);graphics.fillRect(40,110+30*menuIndex-3,160,25);
      graphics.setColor(0x01c521);graphics.drawString(shopGoods.goods[0][menuIndex+scrollOffset].displayName,120,110+30*menuIndex,17);
      graphics.setColor(0xce854e);graphics.fillRect(40,197,160,25);
      graphics.setColor(0x0c0296);graphics.drawString(shopGoods.goods[0][menuIndex+scrollOffset].price+" 两",120,200,17);  
      graphics.setClip(23, 270, 194, 50);
      // Descriptions wider than 180 px scroll: 50 characters at 12 px run marqueeOffset up by 2
      // until it passes 552, then restart at -210, which draws the text from x 230 near the right
      // edge.
      if (ItemInfo.describe(shopGoods.goods[0][menuIndex + scrollOffset]).length()* GameConfig.charWidth > 180) {
          // Moves 2px per frame. marqueeOffset is shared by the shop, item and skill menus, so
          // switching menus keeps the scroll position.
          marqueeOffset += 2;
          if (marqueeOffset
              > (ItemInfo.describe(shopGoods.goods[0][menuIndex + scrollOffset]). length()- 4)
              * GameConfig.charWidth) {
            marqueeOffset = -210;
          }
          graphics.setColor(0);
      graphics.drawString(ItemInfo.describe(shopGoods.goods[0][
          menuIndex + scrollOffset]), 20 - marqueeOffset, 290, 20);
        }
        else {
          graphics.setColor(0);
      graphics.drawString(ItemInfo.describe(shopGoods.goods[0][
          menuIndex + scrollOffset]), 120, 290, 17);
        }
        // Restores the full-screen clip that the description area narrowed.
        graphics.setClip(0,0,240,320);

      GameConfig.drawBorder(graphics,panelPieces,40,100,160,123);//边框
      break;
    case 1:
      ResourceReader.resetClip(graphics);

      // Mode 1: quantity, total price (price × quantity) and current gold, with confirm and cancel
      // labels in the lower corners.
      graphics.setColor(0xfde7c0);graphics.fillRect(40,85,160,153);
      graphics.setColor(0x5c402b);graphics.drawString(shopGoods.goods[0][menuIndex+scrollOffset].displayName,120,95,17);
      graphics.setColor(0xfde7c0);graphics.fillRect(40,122,160,25);
      graphics.setColor(0x442828);graphics.drawString(""+quantity+"个",120,125,17);
      graphics.setColor(0x5c402b);graphics.drawString("总价："+shopGoods.goods[0][menuIndex+scrollOffset].price*quantity+"两",120,155,17);
      graphics.setColor(0x5c402b);graphics.drawString("金钱："+playerData.gold+"两",120,185,17);
      graphics.drawString("确定",55,215,20);graphics.drawString("取消",185,215,24);
      graphics.setColor(0);graphics.drawString(ItemInfo.describe(shopGoods.goods[0][menuIndex+scrollOffset]),120,290,17);            

      GameConfig.drawBorder(graphics,panelPieces,40,85,160,153);//边框
      break;
    case 2:
      ResourceReader.resetClip(graphics);

      ResourceReader.drawPanel(graphics, panelPieces, 0xfde7c0, 40, 145, 160, 35);
      graphics.setColor(0x442828);
      // purchaseResult: 0 bought, 1 not enough gold, 2 over the carry limit.
      if(purchaseResult==0)graphics.drawString("购买成功",120,150,17);
      else if(purchaseResult==1)graphics.drawString("金钱不够",120,150,17);
      else if(purchaseResult==2)graphics.drawString("超过最大携带数量",120,150,17);
      break;
      }
    
    
    }
     
  /**
   * Item menu overlay: mode 0 lists consumables like the shop list, mode 1 shows the target
   * cursor, modes 4 and 5 show one-line notices.
   */
  private void drawItemMenu(Graphics graphics){
  
    int i;
    
    ResourceReader.resetClip(graphics);
    switch(mode){
    case 0:
      graphics.setColor(0);graphics.drawString("使用药品",30,8,Graphics.TOP|Graphics.LEFT);    
      int ally;
      ResourceReader.resetClip(graphics);

      graphics.setColor(0xfde7c0);graphics.fillRect(40,100,160,123);
      // With no consumables only the empty box and its border draw.
      if(playerData.bag.consumables!=null){
      if(playerData.bag.consumables.length<=3){
      // Short list: names come from index 0, so the highlight matches its row only while
      // scrollOffset is 0.
      for(i=0;i<playerData.bag.consumables.length;i++){
        graphics.setColor(0x5c402b);graphics.drawString(playerData.bag.consumables[i].displayName,120,110+i*30,17);
      }
      graphics.setColor(0xfde7c0);graphics.fillRect(40,110+30*menuIndex-3,160,30);
      graphics.setColor(0x01c521);graphics.drawString(playerData.bag.consumables[menuIndex+scrollOffset].displayName,120,110+30*menuIndex,17);
      graphics.setColor(0xce854e);graphics.fillRect(40,192,160,30);
      graphics.setColor(0x0c0296);graphics.drawString(playerData.bag.consumables[menuIndex+scrollOffset].count+"个",120,195,17);
      
      graphics.setClip(23, 270, 194, 50);
      if (ItemInfo.describe(playerData.bag.consumables[menuIndex + scrollOffset]).
        length() * GameConfig.charWidth > 180) {
        marqueeOffset += 2;
        if (marqueeOffset > (ItemInfo.describe(playerData.bag.consumables[
            menuIndex + scrollOffset]). length() - 4) * GameConfig.charWidth) {
          marqueeOffset = -210;
        }

        graphics.setColor(0);
        graphics.drawString(ItemInfo.describe(playerData.bag.consumables[
            menuIndex + scrollOffset]), 20 - marqueeOffset, 290, 20);
      }
      else {
        graphics.setColor(0);
        graphics.drawString(ItemInfo.describe(playerData.bag.consumables[
            menuIndex + scrollOffset]), 120, 290, 17);
      }
      graphics.setClip(0,0,240,320);
      }
      else{
    // Longer list: three rows starting at scrollOffset.
    for(i=0;i<3;i++){
        graphics.setColor(0x5c402b);graphics.drawString(playerData.bag.consumables[i+scrollOffset].displayName,120,110+i*30,17);
      }
      graphics.setColor(0xfde7c0);graphics.fillRect(40,110+30*menuIndex-3,160,30);
      graphics.setColor(0x01c521);graphics.drawString(playerData.bag.consumables[menuIndex+scrollOffset].displayName,120,110+30*menuIndex,17);
      graphics.setColor(0xce854e);graphics.fillRect(40,192,160,30);
      graphics.setColor(0x0c0296);graphics.drawString(playerData.bag.consumables[menuIndex+scrollOffset].count+"个",120,195,17);
      
      graphics.setClip(23, 270, 194, 50);
      if (ItemInfo.describe(playerData.bag.consumables[menuIndex + scrollOffset]).
        length() * GameConfig.charWidth > 180) {
        marqueeOffset += 2;
        if (marqueeOffset > (ItemInfo.describe(playerData.bag.consumables[
            menuIndex + scrollOffset]). length() - 4) * GameConfig.charWidth) {
          marqueeOffset = -210;
        }

        graphics.setColor(0);
        graphics.drawString(ItemInfo.describe(playerData.bag.consumables[
            menuIndex + scrollOffset]), 20 - marqueeOffset, 290, 20);
      }
      else {
        graphics.setColor(0);
        graphics.drawString(ItemInfo.describe(playerData.bag.consumables[
            menuIndex + scrollOffset]), 120, 290, 17);
      }
      graphics.setClip(0,0,240,320);
      }
      }

      GameConfig.drawBorder(graphics,panelPieces,40,100,160,123);//边框
      break;

    case 1:
      // Scope 0 targets only the active ally. Any other scope places a cursor on every ally and
      // shows the party status.
      if(playerData.bag.consumables[menuIndex+scrollOffset].scope==0){
        cursorSprite.setAnim(0);//动画
        cursorSprite.draw(graphics,allyPositions[targetCursor][0],allyPositions[targetCursor][1]-units[targetCursor].sprite.getHeight());
        drawStatusPanel(graphics,targetCursor);
      }
      else{
      for(ally=0;ally<unitCount;ally++){
        cursorSprite.setAnim(0);//动画
        cursorSprite.draw(graphics,allyPositions[ally][0],allyPositions[ally][1]-units[ally].sprite.getHeight());
      }
      drawPartyStatus(graphics);
      }
      break;
    case 4:
      ResourceReader.resetClip(graphics);

      ResourceReader.drawPanel(graphics, panelPieces, 0xfde7c0, 40, 145, 160, 33);
      graphics.setColor(0x442828);
      graphics.drawString("逃跑成功",120,150,17);
      break;
    case 5:
      ResourceReader.resetClip(graphics);

      ResourceReader.drawPanel(graphics, panelPieces, 0xfde7c0, 40, 145, 160, 35);
      graphics.setColor(0x442828);graphics.drawString("不能使用",120,150,17);
      break;     
      }
    
    
    }   
    
  /**
   * Skill menu overlay: mode 0 lists the selected ally's skills with their cost text, modes 1 and
   * 2 show the target on enemies or allies, and modes 3 to 5 show notices.
   */
  private void drawSkillMenu(Graphics graphics){
    int i;
    
    ResourceReader.resetClip(graphics);
    switch(mode){
    case 0:
      graphics.setColor(0);graphics.drawString("使用技能",30,8,Graphics.TOP|Graphics.LEFT);    
      ResourceReader.resetClip(graphics);

      graphics.setColor(0xfde7c0);graphics.fillRect(40,100,160,123);
      // skillCount is the skill count. At 0, only the empty box and frame are drawn.
      if(skillCount!=0){
      if(skillCount<=3){
      // Up to three skills are drawn from index 0 without the scrollOffset offset.
      for(i=0;i<skillCount;i++){
        graphics.setColor(0x5c402b);graphics.drawString(playerData.skills[allyIds[selectedIndex]][i].name,120,110+i*30,17);
      }
      graphics.setColor(0xfde7c0);graphics.fillRect(40,110+30*menuIndex-3,160,25);
      graphics.setColor(0x01c521);graphics.drawString(playerData.skills[allyIds[selectedIndex]][menuIndex+scrollOffset].name,120,110+30*menuIndex,17);
      graphics.setColor(0xce854e);graphics.fillRect(40,197,160,25);
      graphics.setColor(0x0c0296);graphics.drawString(playerData.skills[allyIds[selectedIndex]][menuIndex+scrollOffset].costText,120,200,17);  
     graphics.setClip(23, 270, 194, 50);
      if(ItemInfo.describe(playerData.skills[allyIds[selectedIndex]][menuIndex+scrollOffset]).length()*GameConfig.charWidth>180){
      marqueeOffset+=2;
      if(marqueeOffset>(ItemInfo.describe(playerData.skills[allyIds[selectedIndex]][menuIndex+scrollOffset]).length()-4)*GameConfig.charWidth){marqueeOffset=-210;}

      graphics.setColor(0);graphics.drawString(ItemInfo.describe(playerData.skills[allyIds[selectedIndex]][menuIndex+scrollOffset]),20-marqueeOffset,290,20);
      }else{graphics.setColor(0);graphics.drawString(ItemInfo.describe(playerData.skills[allyIds[selectedIndex]][menuIndex+scrollOffset]),120,290,17); 	}               
      graphics.setClip(0,0,240,320);
      }
      else{
    for(i=0;i<3;i++){
        graphics.setColor(0x5c402b);graphics.drawString(playerData.skills[allyIds[selectedIndex]][i+scrollOffset].name,120,110+i*30,17);
      }
      graphics.setColor(0xfde7c0);graphics.fillRect(40,110+30*menuIndex-3,160,25);
      graphics.setColor(0x01c521);graphics.drawString(playerData.skills[allyIds[selectedIndex]][menuIndex+scrollOffset].name,120,110+30*menuIndex,17);
      graphics.setColor(0xce854e);graphics.fillRect(40,197,160,25);
      graphics.setColor(0x0c0296);graphics.drawString(playerData.skills[allyIds[selectedIndex]][menuIndex+scrollOffset].costText,120,200,17);   
     graphics.setClip(23, 270, 194, 50);
      if(ItemInfo.describe(playerData.skills[allyIds[selectedIndex]][menuIndex+scrollOffset]).length()*GameConfig.charWidth>180){
      marqueeOffset+=2;
      if(marqueeOffset>(ItemInfo.describe(playerData.skills[allyIds[selectedIndex]][menuIndex+scrollOffset]).length()-4)*GameConfig.charWidth){marqueeOffset=-210;}

      graphics.setColor(0);graphics.drawString(ItemInfo.describe(playerData.skills[allyIds[selectedIndex]][menuIndex+scrollOffset]),20-marqueeOffset,290,20);
      }else{graphics.setColor(0);graphics.drawString(ItemInfo.describe(playerData.skills[allyIds[selectedIndex]][menuIndex+scrollOffset]),120,290,17); 	}               
      graphics.setClip(0,0,240,320);
      }
      }

      GameConfig.drawBorder(graphics,panelPieces,40,100,160,123);//边框
      break;
    case 1:
      // Only the first selected enemy gets a cursor, and only while actionPhase is 0.
      if(actionPhase==0){//选定敌人
      for(i=0;i<1;i++){
      cursorSprite.setAnim(0);//动画
      cursorSprite.draw(graphics,enemyPositions[selectedUnits[i]][0],enemyPositions[selectedUnits[i]][1]-enemies[selectedUnits[i]].sprite.getHeight());
      }
      }
      drawEnemyPanel(graphics,selectedUnits[0]);
      break;
    case 2:
      // Ally skills also mark only the first selected ally, even when the skill will hit several.
      if(actionPhase==0){//选定友方
      for(i=0;i<1;i++){
      cursorSprite.setAnim(0);//动画
      cursorSprite.draw(graphics,allyPositions[selectedUnits[i]][0],allyPositions[selectedUnits[i]][1]-units[selectedUnits[i]].sprite.getHeight());
      }
      }
      drawPartyStatus(graphics);
      break;
    // Mode 3 is set when MP is short, 4 when rage is short and 5 when a kind 1 skill targets an
    // ally with no HP.
    case 3:
      ResourceReader.resetClip(graphics);

      ResourceReader.drawPanel(graphics, panelPieces, 0xfde7c0, 40, 145, 160, 35);
      graphics.setColor(0x442828);graphics.drawString("真气不足",120,150,17);
      break;    
    case 4:
      ResourceReader.resetClip(graphics);

      ResourceReader.drawPanel(graphics, panelPieces, 0xfde7c0, 40, 145, 160, 35);
      graphics.setColor(0x442828);graphics.drawString("怒气不足",120,150,17);
      break; 
    case 5:
      ResourceReader.resetClip(graphics);

      ResourceReader.drawPanel(graphics, panelPieces, 0xfde7c0, 40, 145, 160, 35);
      graphics.setColor(0x442828);graphics.drawString("当前主角阵亡",120,150,17);
      break;          
      }
    
    
    }      
  
  /**
   * Draws a tutorial page: the command view with a cursor over the acting ally, five command
   * icons, two lines of the tutorial text and the chosen command's caption.
   */
  private void drawTutorial(Graphics graphics){
  
    ResourceReader.resetClip(graphics);
  
    cursorSprite.setAnim(0);//动画
    cursorSprite.draw(graphics,allyPositions[selectedIndex][0],allyPositions[selectedIndex][1]-units[selectedIndex].sprite.getHeight());
  
    drawStatusPanel(graphics,selectedIndex);
    
    //菜单
    ResourceReader.resetClip(graphics);
    
    for(int i=0;i<5;i++){
      if(menuIndex==i){
        graphics.drawImage(menuIcons[i],85+i*25,241,36);
        }
        else{
        
        graphics.drawImage(menuIcons[i],85+i*25,261,36);
        }
    }
    
    //文字框架
      GameConfig.alpha=150;
    GameConfig.fillAlphaRect(graphics,0,0,60,240,60);
    // Two lines bound the text area at y 60 and y 120.
    graphics.setColor(0x968a72);graphics.drawLine(0,60,240,60);graphics.drawLine(0,120,240,120);//文字框                                     
    for(int i=0;i<2;i++){
      // Shows two tutorial lines starting at messageIndex. The length check skips lines past the end when
      // fewer than two remain.
      if(i+messageIndex<messages.length)
      ResourceReader.drawText(graphics,messages[i+messageIndex],10,63+i*25,0x96ff72,0,0);
      }
    // The alternate caption shows for the first two frames only. animTimer is never reset here, so
    // afterwards the regular caption stays.
    if(animTimer<2){
    animTimer++;
    graphics.drawImage(alternateCaptions[menuIndex],120,161,3);
    }
    else graphics.drawImage(commandCaptions[menuIndex],120,161,3);
  }  


	/**
	 * Advances one frame: animates units and effects, checks for defeat, resolves a pending
	 * special, then runs the branch of the current state. Input comes from the GameConfig key
	 * flags, and each handled key is consumed so it acts once. A runtime error ends the frame and
	 * is printed.
	 */
	public final void update() {
		try {
			if (this.cursorSprite != null) {
				this.cursorSprite.update();
			}
			// 技能名显示期间暂停战斗逻辑
			if (this.skillBannerActive) {
				return;
			}
			// Scene actors of the map keep animating behind the battle.
			for (int i = 0; i < this.game.sceneActors.length; i++) {
				this.game.sceneActors[i].tick();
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
					// isAlly decides whether ownerIndex refers to units or enemies. Inactive
					// entries still get update().
					if (this.activeEffects[i].active) {
						if (this.activeEffects[i].effectKind == 4 && this.activeEffects[i].isAlly) {
							this.activeEffects[i].x = this.units[this.activeEffects[i].ownerIndex].x;
							this.activeEffects[i].y = this.units[this.activeEffects[i].ownerIndex].y + 5;
						} else if (this.activeEffects[i].effectKind == 4 && !this.activeEffects[i].isAlly) {
							this.activeEffects[i].x = this.enemies[this.activeEffects[i].ownerIndex].x;
							this.activeEffects[i].y = this.enemies[this.activeEffects[i].ownerIndex].y + 5;
						}
					}
					this.activeEffects[i].update();
				}
			}

			// Defeat is checked every frame before the special and state logic: with no ally above
			// 0 HP, every ally takes animation 6 and the state becomes 11, so this frame's switch
			// already runs the defeat branch.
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

			// The gauge must strictly exceed the cost: on map 4 the cost is 7, so a gauge of 8
			// fires and leaves 1, while a gauge of 7 keeps the request waiting.
			if (this.game.mapId == 4) {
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

			// While a special is queued, update returns here every frame, so no state logic runs
			// until render has counted specialTimer past 30 and the special resolves.
			if (this.specialQueued) {
				if (this.specialTimer > 30) {
					// Kind 0 strikes every active enemy with the first ally's max attack: 200 ×
					// (100 + 0) × 150 / 10000 = 300, minus defense 50, deals 250; enemies reaching
					// 0 HP get the defeat effect and lose both flags.
					if (this.playerData.specials[this.playerData.specialIndex].kind == 0) {
						for (int i = 0; i < this.enemies.length; i++) {
							if (this.enemies[i].active) {
								int maxAttack = this.playerData.getMaxAttack(this.allyIds[0]);
								this.enemies[i].damage = clampMinZero(
										maxAttack * (100 + this.units[0].attackBonus)
												* this.playerData.specials[this.playerData.specialIndex].power / 100 / 100,
										this.enemyStats[i].defense);
								this.enemyStats[i].hp = clampMinZero(this.enemyStats[i].hp, this.enemies[i].damage);
								spawnEffect(i, 6, this.playerData.specials[this.playerData.specialIndex].effectIds[0],
										this.playerData.specials[this.playerData.specialIndex].effectAnims[0],
										this.enemies[i].x, this.enemies[i].y, false);
								this.enemies[i].showNumber(this.enemies[i].numberStyle, 0, 0, this.enemies[i].damage);
								if (this.enemyStats[i].hp <= 0) {
									clearEnemyStatus(i);
									spawnEffect(i, 2, 20, 0, this.enemies[i].x, this.enemies[i].y, false);
									this.enemies[i].active = false;
									this.enemyCanAct[i] = false;
									this.enemyTargetable[i] = false;
								}
							}
						}
					} else if (this.playerData.specials[this.playerData.specialIndex].kind == 1) {
						// Kind 1 heals active allies above 0 HP by power percent of their max HP,
						// capped at max: max 400 at power 25 adds 100. damage keeps the HP
						// actually gained for the popup, and the pose follows the 30 percent rule.
						for (int i = 0; i < this.units.length; i++) {
							if (this.units[i].active) {
								if (this.playerData.getHp(this.allyIds[i]) > 0) {
									int newHp = clampMax(this.playerData.getHp(this.allyIds[i]),
											this.playerData.getMaxHp(this.allyIds[i])
													* this.playerData.specials[this.playerData.specialIndex].power / 100,
											this.playerData.getMaxHp(this.allyIds[i]));
									this.units[i].damage = newHp - this.playerData.getHp(this.allyIds[i]);
									this.units[i].showNumber(this.units[i].numberStyle, 0, 3, this.units[i].damage);
									this.playerData.setHp(this.allyIds[i], newHp);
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
										this.playerData.specials[this.playerData.specialIndex].effectAnims[0],
										this.units[i].x, this.units[i].y, true);
							}
						}
					} else if (this.playerData.specials[this.playerData.specialIndex].kind == 2) {
						// Kind 2 clears paralysis, poison and confusion and sets each active
						// ally's attackBonus to power.
						for (int i = 0; i < this.units.length; i++) {
							if (this.units[i].active) {
								clearStatusCounters(i);
								this.units[i].attackBonus = this.playerData.specials[this.playerData.specialIndex].power;
								this.units[i].showNumber(this.units[i].numberStyle, 0, 0,
										this.playerData.specials[this.playerData.specialIndex].power);
								spawnEffect(i, 6, this.playerData.specials[this.playerData.specialIndex].effectIds[0],
										this.playerData.specials[this.playerData.specialIndex].effectAnims[0],
										this.units[i].x, this.units[i].y, true);
							}
						}
					} else if (this.playerData.specials[this.playerData.specialIndex].kind == 4) {
						// Kind 4 heals like kind 1 but without the HP check, so fallen allies come
						// back as well.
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
										this.playerData.specials[this.playerData.specialIndex].effectAnims[0],
										this.units[i].x, this.units[i].y, true);
							}
						}
					} else if (this.playerData.specials[this.playerData.specialIndex].kind == 5) {
						// Kind 5 only clears paralysis, poison and confusion on every active ally.
						for (int i = 0; i < this.units.length; i++) {
							if (this.units[i].active) {
								clearStatusCounters(i);
								spawnEffect(i, 6, this.playerData.specials[this.playerData.specialIndex].effectIds[0],
										this.playerData.specials[this.playerData.specialIndex].effectAnims[0],
										this.units[i].x, this.units[i].y, true);
							}
						}
					} else if (this.playerData.specials[this.playerData.specialIndex].kind == 8) {
						// Kind 8 gives each active enemy one random status lasting extra turns:
						// roll 1 paralysis, 2 poison at 30 percent of that enemy's last damage
						// value, 3 confusion, each with its status icon.
						for (int i = 0; i < this.enemies.length; i++) {
							if (this.enemies[i].active) {
								spawnEffect(i, 6, this.playerData.specials[this.playerData.specialIndex].effectIds[0],
										this.playerData.specials[this.playerData.specialIndex].effectAnims[0],
										this.enemies[i].x, this.enemies[i].y, false);
								int roll;
								if ((roll = ResourceReader.random(1, 3)) == 1) {
									clearEnemyStatus(i);
									this.enemies[i].paralyzeTurns = this.playerData.specials[this.playerData.specialIndex].extra;
									spawnEffect(i, 4, 24, 1, this.enemies[i].x, this.enemies[i].y, false);
								} else if (roll == 2) {
									clearEnemyStatus(i);
									this.enemies[i].poisonTurns = this.playerData.specials[this.playerData.specialIndex].extra;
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
										this.playerData.specials[this.playerData.specialIndex].effectAnims[0],
										this.units[i].x, this.units[i].y, true);
							}
						}
						// doubleExp doubles experience in the reward step of state 12.
						this.doubleExp = true;
					} else if (this.playerData.specials[this.playerData.specialIndex].kind == 10) {
						// Kind 10 plays the effect on active allies and sets sureCapture for the
						// next capture.
						for (int i = 0; i < this.units.length; i++) {
							if (this.units[i].active) {
								spawnEffect(i, 6, this.playerData.specials[this.playerData.specialIndex].effectIds[0],
										this.playerData.specials[this.playerData.specialIndex].effectAnims[0],
										this.units[i].x, this.units[i].y, true);
							}
						}
						this.sureCapture = true;
					}
					// The panel rewinds so the next special plays it from the start; the gauge was
					// already spent when it was queued.
					this.specialQueued = false;
					this.specialTimer = 0;
					this.specialPanel.setAnim(0);
				}
				return;
			}

			// The instant-win flag jumps to state 7 from any state and is cleared so it fires
			// once.
			if (GameConfig.instantWin) {
				this.state = 7;
				this.menuIndex = 0;
				GameConfig.instantWin = false;
			}
			stateSwitch: switch (this.state) {
				case STATE_ENTRY:
					// Allies walk in for 10 frames at 8 px a frame, then take their pose by HP,
					// and fallen allies lose command entry.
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
						// Without the tutorial, command entry opens at the first ally that can
						// command; the direct assignment skips setState, and state 0 then calls
						// setState(1) on the next frame.
						if (this.skipTutorial) {
							this.selectedIndex = 0;
							this.selectedIndex = findNextReady(this.allyCanCommand, 0, this.unitCount);
							this.state = 0;
							return;
						}
						setState(STATE_TUTORIAL);
					}
					break;
				case 0:
					// State 0 only hands over to setState(1), which resets the menu and list
					// fields.
					setState(1);
					break;
				case 1:
					// Back undoes the previous ally's command. With commandOrder {0, 2} and ally 2
					// selected, orderPos 1 steps to 0: ally 0 can command again and the rows of
					// allies 0 and 2 are cleared. For the first ally only its own row clears.
					if (GameConfig.keyBack) {
						GameConfig.consumeKey();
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
							// Queued items left the bag when chosen, so stepping back returns one.
							if (this.commandQueue[this.commandOrder[orderPos]][0] == 3) {
								this.playerData.bag.addItem(this.commandQueue[this.commandOrder[orderPos]][1], 1);
							}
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

					// Left and right wrap over entries 0 to 4 and restart the caption animation.
					if (GameConfig.keyLeft) {
						GameConfig.consumeKey();
						--this.menuIndex;
						if (this.menuIndex < 0) {
							this.menuIndex = 4;
						}
						this.animTimer = 0;
					}

					if (GameConfig.keyRight) {
						GameConfig.consumeKey();
						++this.menuIndex;
						if (this.menuIndex > 4) {
							this.menuIndex = 0;
						}
						this.animTimer = 0;
					}

					if (GameConfig.keyFire) {
						GameConfig.consumeKey();
						// menuIndex 5 is the "破" entry. When breakEnabled and breakAllowed allow it,
						// returnState becomes 10 and switchScreen(19) is called. When breakAllowed is
						// false, menuIndex 13 shows a notice and the next confirm puts it back to 5.
						if (this.menuIndex == 5) {
							if (this.game.breakEnabled) {
								if (this.breakAllowed) {
									if (!GameConfig.instantWin) {
										GameConfig.returnState = 10;
										this.game.switchScreen(19);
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
						// (purchase from ShopData(3)), 3 to state 5 (items) and 4 to state 6
						// (capture).
						this.state = this.menuIndex + 2;
						// Opening the shop builds its goods, and opening skills counts the usable
						// skill slots.
						if (this.state == 4) {
							this.shopGoods = new ShopData(3);
						} else if (this.state == 3) {
							this.skillCount = 0;
							for (int i = 0; i < 6; i++) {
								if (this.playerData.skills[this.allyIds[this.selectedIndex]][i].id >= 0) {
									this.skillCount++;
								}
							}
						}

						// Each menu opens on its first row, with the cursor on the first
						// targetable enemy.
						this.menuIndex = 0;
						this.targetCursor = 0;
						this.mode = 0;
						this.marqueeOffset = 0;
						this.targetCursor = findNextReady(this.enemyTargetable, this.targetCursor, this.enemyCount);
					}
					break;
				case 2:
					// Up and down skip enemies that are not targetable, wrapping at either end.
					if (GameConfig.keyUp) {
						GameConfig.consumeKey();
						--this.targetCursor;
						this.targetCursor = findPrevReady(this.enemyTargetable, this.targetCursor, this.enemyCount);
					}

					if (GameConfig.keyDown) {
						GameConfig.consumeKey();
						++this.targetCursor;
						this.targetCursor = findNextReady(this.enemyTargetable, this.targetCursor, this.enemyCount);
					}

					if (GameConfig.keyFire) {
						GameConfig.consumeKey();
						// Queues a plain attack on the cursor enemy and moves on to the next ally.
						this.commandQueue[this.selectedIndex][0] = 0;
						this.commandQueue[this.selectedIndex][1] = this.targetCursor;
						this.allyCanCommand[this.selectedIndex] = false;
						startNextUnit();
					}

					// Back clears this ally's attack and reopens the command menu.
					if (GameConfig.keyBack) {
						GameConfig.consumeKey();
						this.commandQueue[this.selectedIndex][0] = -1;
						this.commandQueue[this.selectedIndex][1] = -1;
						this.allyCanCommand[this.selectedIndex] = true;
						setState(1);
					}
					break;
				case 3:
					switch (this.mode) {
						case 0:
							// List navigation: up on the top row scrolls up, down past row 2
							// scrolls while skills remain. With 5 skills the window stops at
							// offset 2, so index 4 is the last reachable; with 2 or fewer the row
							// is clamped to the last skill.
							if (GameConfig.keyUp) {
								GameConfig.consumeKey();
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
								GameConfig.consumeKey();
								++this.menuIndex;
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
								GameConfig.consumeKey();
							}

							if (GameConfig.keyRight) {
								GameConfig.consumeKey();
							}

							if (GameConfig.keyFire) {
								GameConfig.consumeKey();
								// Checks the skill's cost against MP for costType 0 or rage for
								// costType 1; a short pool opens notice mode 3 or 4 instead of a
								// target step.
								this.targetCount = this.playerData.skills[this.allyIds[this.selectedIndex]][this.menuIndex
										+ this.scrollOffset].maxTargets;
								int costType = this.playerData.skills[this.allyIds[this.selectedIndex]][this.menuIndex
										+ this.scrollOffset].costType;
								if (costType == 0) {
									int cost = this.playerData.skills[this.allyIds[this.selectedIndex]][this.menuIndex
											+ this.scrollOffset].cost;
									if (this.playerData.getMp(this.allyIds[this.selectedIndex]) >= cost) {
										if (this.playerData.skills[this.allyIds[this.selectedIndex]][this.menuIndex
												+ this.scrollOffset].kind == KIND_ATTACK) {
											// Attack skills start with one target on the first
											// targetable enemy; the other targets are added when
											// the action plays.
											this.mode = 1;
											this.selectedUnits = null;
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
											// Other kinds start on ally 0.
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
										this.mode = 3;
										this.actionPhase = 0;
									}
								} else if (costType == 1) {
									int cost = this.playerData.skills[this.allyIds[this.selectedIndex]][this.menuIndex
											+ this.scrollOffset].cost;
									if (this.playerData.getRage(this.allyIds[this.selectedIndex]) < cost) {
										this.mode = 4;
									} else if (this.playerData.skills[this.allyIds[this.selectedIndex]][this.menuIndex
											+ this.scrollOffset].kind == KIND_ATTACK) {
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
										// Rage skills aimed at allies keep up to three entries,
										// filled 0, 1, 2.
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

							if (GameConfig.keyBack) {
								GameConfig.consumeKey();
								setState(1);
								return;
							}
							break stateSwitch;
						case 1:
							// Moves the chosen enemy over targetable ones; the inner loop steps
							// again if it meets an earlier entry.
							if (GameConfig.keyUp) {
								GameConfig.consumeKey();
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
								GameConfig.consumeKey();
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

							// keySelect confirms as well as keyFire. Only the first selected
							// unit and the count are stored.
							if (GameConfig.keyFire || GameConfig.keySelect) {
								GameConfig.consumeKey();
								// Queues command 1: column 1 the skill slot, 2 the chosen target,
								// 3 the target count.
								this.commandQueue[this.selectedIndex][0] = 1;
								this.commandQueue[this.selectedIndex][1] = this.menuIndex + this.scrollOffset;
								this.commandQueue[this.selectedIndex][2] = this.selectedUnits[0];
								this.commandQueue[this.selectedIndex][3] = this.targetCount;
								this.allyCanCommand[this.selectedIndex] = false;
								startNextUnit();
							}

							// Back returns to the skill list and clears the queued row.
							if (GameConfig.keyBack) {
								GameConfig.consumeKey();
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
							// Ally targets wrap over every ally, fallen ones included, so revive
							// skills can reach them.
							if (GameConfig.keyUp) {
								GameConfig.consumeKey();
								for (int i = 0; i < this.selectedUnits.length; i++) {
									--this.selectedUnits[i];
									if (this.selectedUnits[i] < 0) {
										this.selectedUnits[i] = this.unitCount - 1;
									}
								}
							}

							if (GameConfig.keyDown) {
								GameConfig.consumeKey();
								for (int i = 0; i < this.selectedUnits.length; i++) {
									++this.selectedUnits[i];
									if (this.selectedUnits[i] > this.unitCount - 1) {
										this.selectedUnits[i] = 0;
									}
								}
							}

							if (GameConfig.keyFire || GameConfig.keySelect) {
								GameConfig.consumeKey();
								// A kind 1 skill on an ally with no HP shows notice mode 5 instead
								// of queuing.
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

							if (GameConfig.keyBack) {
								GameConfig.consumeKey();
								this.mode = 0;
								this.actionPhase = 0;
								this.targetCursor = 0;
								return;
							}
							break stateSwitch;
						// Notices 3 and 4 close on confirm and return to the skill list.
						case 3:
						case 4:
							if (GameConfig.keyLeft) {
								GameConfig.consumeKey();
							}
							if (GameConfig.keyRight) {
								GameConfig.consumeKey();
							}
							if (!GameConfig.keyFire && !GameConfig.keySelect) {
								break stateSwitch;
							}
							GameConfig.consumeKey();
							this.mode = 0;
							this.actionPhase = 0;
							return;
						case 5:
							if (GameConfig.keyLeft) {
								GameConfig.consumeKey();
							}
							if (GameConfig.keyRight) {
								GameConfig.consumeKey();
							}
							if (!GameConfig.keyFire && !GameConfig.keySelect) {
								break stateSwitch;
							}
							GameConfig.consumeKey();
							this.mode = 0;
							this.actionPhase = 0;
							break stateSwitch;
						default:
							break stateSwitch;
					}
				case 4:
					switch (this.mode) {
						case 0:
							// Same list navigation as the skill list, over goods[0].
							if (GameConfig.keyUp) {
								GameConfig.consumeKey();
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
								GameConfig.consumeKey();
								++this.menuIndex;
								if (this.menuIndex > 2) {
									if (this.menuIndex + this.scrollOffset < this.shopGoods.goods[0].length) {
										++this.scrollOffset;
									}
									this.menuIndex = 2;
								}
								this.marqueeOffset = 0;
							}

							if (GameConfig.keyLeft) {
								GameConfig.consumeKey();
							}

							if (GameConfig.keyRight) {
								GameConfig.consumeKey();
							}

							// Confirm opens the quantity step at 1.
							if (GameConfig.keyFire) {
								GameConfig.consumeKey();
								this.mode = 1;
								this.quantity = 1;
							}

							if (GameConfig.keyBack) {
								GameConfig.consumeKey();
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

							// Down raises the quantity up to the room left under 99: carrying 95
							// of that item allows 4, carrying none allows 99.
							if (GameConfig.keyDown) {
								++this.quantity;
								if (this.playerData.bag.indexOf(
										this.shopGoods.goods[0][this.menuIndex + this.scrollOffset].drugId) != -1) {
									if (this.quantity > 99 - this.playerData.bag.allItems[this.playerData.bag
											.indexOf(this.shopGoods.goods[0][this.menuIndex + this.scrollOffset].drugId)].count) {
										this.quantity = 99 - this.playerData.bag.allItems[this.playerData.bag
												.indexOf(this.shopGoods.goods[0][this.menuIndex + this.scrollOffset].drugId)].count;
									}
								} else if (this.quantity > 99) {
									this.quantity = 99;
								}
							}

							if (GameConfig.keyLeft) {
								GameConfig.consumeKey();
							}

							if (GameConfig.keyRight) {
								GameConfig.consumeKey();
							}

							// Buying checks the carry limit first (result 2), then gold against
							// price × quantity (result 1 if short); on success gold drops and the
							// bag gains the items. Mode 2 then shows the result.
							if (GameConfig.keyFire || GameConfig.keySelect) {
								GameConfig.consumeKey();
								if (this.playerData.bag.indexOf(
										this.shopGoods.goods[0][this.menuIndex + this.scrollOffset].drugId) != -1) {
									if (this.quantity + this.playerData.bag.allItems[this.playerData.bag
											.indexOf(this.shopGoods.goods[0][this.menuIndex + this.scrollOffset].drugId)].count > 99) {
										this.purchaseResult = 2;
									} else if (this.playerData.gold >= this.shopGoods.goods[0][this.menuIndex
											+ this.scrollOffset].price * this.quantity) {
										this.playerData.gold -= this.shopGoods.goods[0][this.menuIndex
												+ this.scrollOffset].price * this.quantity;
										this.playerData.bag.addItem(
												this.shopGoods.goods[0][this.menuIndex + this.scrollOffset].drugId,
												this.quantity);
										this.purchaseResult = 0;
									} else {
										this.purchaseResult = 1;
									}
								} else if (this.playerData.gold >= this.shopGoods.goods[0][this.menuIndex
										+ this.scrollOffset].price * this.quantity) {
									this.playerData.gold -= this.shopGoods.goods[0][this.menuIndex + this.scrollOffset].price
											* this.quantity;
									this.playerData.bag.addItem(
											this.shopGoods.goods[0][this.menuIndex + this.scrollOffset].drugId,
											this.quantity);
									this.purchaseResult = 0;
								} else {
									this.purchaseResult = 1;
								}
								this.mode = 2;
							}

							if (GameConfig.keyBack) {
								GameConfig.consumeKey();
								this.mode = 0;
								return;
							}
							break stateSwitch;
						case 2:
							if (!GameConfig.keyFire && !GameConfig.keySelect) {
								break stateSwitch;
							}
							GameConfig.consumeKey();
							// Dismissing a not-enough-gold result sets popupId 11 on the game.
							if (this.purchaseResult == 1) {
								this.purchaseResult = 0;
								this.game.popupId = 11;
							}
							// The list reappears and the next purchase starts again from quantity
							// 1.
							this.mode = 0;
							this.quantity = 0;
							break stateSwitch;
						default:
							break stateSwitch;
					}
				case 5:
					switch (this.mode) {
						case 0:
							// Back returns straight to the command menu with the list reset.
							if (GameConfig.keyBack) {
								GameConfig.consumeKey();
								this.mode = 0;
								this.menuIndex = 0;
								this.scrollOffset = 0;
								this.state = 1;
							}

							// Without consumables, only cancel works in this list.
							if (this.playerData.bag.consumables != null) {
								if (GameConfig.keyUp) {
									GameConfig.consumeKey();
									--this.menuIndex;
									if (this.menuIndex < 0) {
										if (this.scrollOffset > 0) {
											--this.scrollOffset;
										}
										this.menuIndex = 0;
									}
									this.marqueeOffset = 0;
								}

								// Same scrolling rule as the skill list, over the consumables.
								if (GameConfig.keyDown) {
									GameConfig.consumeKey();
									++this.menuIndex;
									if (this.playerData.bag.consumables.length > 2) {
										if (this.menuIndex > 2) {
											if (this.menuIndex + this.scrollOffset < this.playerData.bag.consumables.length) {
												++this.scrollOffset;
												this.menuIndex = 2;
											} else {
												this.menuIndex = 2;
											}
										}
									} else if (this.menuIndex > this.playerData.bag.consumables.length - 1) {
										this.menuIndex = this.playerData.bag.consumables.length - 1;
									}
									this.marqueeOffset = 0;
								}

								if (GameConfig.keyLeft) {
									GameConfig.consumeKey();
								}

								if (GameConfig.keyRight) {
									GameConfig.consumeKey();
								}

								// Confirm moves on to choosing a target ally, starting at ally 0.
								if (GameConfig.keyFire) {
									GameConfig.consumeKey();
									this.mode = 1;
									this.quantity = 1;
									this.targetCursor = 0;
									return;
								}
							}
							break stateSwitch;
						case 1:
							// The target ally wraps over the whole party.
							if (GameConfig.keyUp) {
								GameConfig.consumeKey();
								--this.targetCursor;
								if (this.targetCursor < 0) {
									this.targetCursor = this.unitCount - 1;
								}
							}

							if (GameConfig.keyDown) {
								GameConfig.consumeKey();
								++this.targetCursor;
								if (this.targetCursor > this.unitCount - 1) {
									this.targetCursor = 0;
								}
							}

							if (GameConfig.keyFire || GameConfig.keySelect) {
								GameConfig.consumeKey();
								// Effect 4 (status cures) queues on any target. Effects other than
								// 0 to 3 show notice 5. Scope 0 items queue on a living target, or
								// on a fallen one when amount and flatHp are both positive;
								// otherwise notice 5. Every queued item leaves the bag at once.
								if (this.playerData.bag.consumables[this.menuIndex + this.scrollOffset].effect == 4) {
									this.commandQueue[this.selectedIndex][0] = 3;
									this.commandQueue[this.selectedIndex][1] = this.playerData.bag.consumables[this.menuIndex
											+ this.scrollOffset].drugId;
									this.commandQueue[this.selectedIndex][2] = this.targetCursor;
									this.commandQueue[this.selectedIndex][3] = 1;
									this.allyCanCommand[this.selectedIndex] = false;
									this.playerData.bag.removeItem(
											this.playerData.bag.consumables[this.menuIndex + this.scrollOffset].drugId, 1);
									startNextUnit();
								} else if (this.playerData.bag.consumables[this.menuIndex + this.scrollOffset].effect != 0
										&& this.playerData.bag.consumables[this.menuIndex + this.scrollOffset].effect != 1
										&& this.playerData.bag.consumables[this.menuIndex + this.scrollOffset].effect != 2
										&& this.playerData.bag.consumables[this.menuIndex + this.scrollOffset].effect != 3) {
									this.mode = 5;
								} else if (this.playerData.bag.consumables[this.menuIndex
										+ this.scrollOffset].scope == 0) {
									if (this.playerData.getHp(this.allyIds[this.targetCursor]) > 0) {
										this.commandQueue[this.selectedIndex][0] = 3;
										this.commandQueue[this.selectedIndex][1] = this.playerData.bag.consumables[this.menuIndex
												+ this.scrollOffset].drugId;
										this.commandQueue[this.selectedIndex][2] = this.targetCursor;
										this.commandQueue[this.selectedIndex][3] = 1;
										this.allyCanCommand[this.selectedIndex] = false;
										this.playerData.bag.removeItem(
												this.playerData.bag.consumables[this.menuIndex + this.scrollOffset].drugId, 1);
										startNextUnit();
									} else if (this.playerData.bag.consumables[this.menuIndex
											+ this.scrollOffset].amount > 0
											&& this.playerData.bag.consumables[this.menuIndex
													+ this.scrollOffset].flatHp > 0) {
										this.commandQueue[this.selectedIndex][0] = 3;
										this.commandQueue[this.selectedIndex][1] = this.playerData.bag.consumables[this.menuIndex
												+ this.scrollOffset].drugId;
										this.commandQueue[this.selectedIndex][2] = this.targetCursor;
										this.commandQueue[this.selectedIndex][3] = 1;
										this.allyCanCommand[this.selectedIndex] = false;
										this.playerData.bag.removeItem(
												this.playerData.bag.consumables[this.menuIndex + this.scrollOffset].drugId, 1);
										startNextUnit();
									} else {
										this.mode = 5;
									}
								} else {
									// Items with any other value cover the whole party, with
									// target -1 and count 3.
									this.hitResult = 3;
									this.commandQueue[this.selectedIndex][0] = 3;
									this.commandQueue[this.selectedIndex][1] = this.playerData.bag.consumables[this.menuIndex
											+ this.scrollOffset].drugId;
									this.commandQueue[this.selectedIndex][2] = -1;
									this.commandQueue[this.selectedIndex][3] = 3;
									this.allyCanCommand[this.selectedIndex] = false;
									this.playerData.bag.removeItem(
											this.playerData.bag.consumables[this.menuIndex + this.scrollOffset].drugId, 1);
									startNextUnit();
								}
							}

							// Back clears the row and returns to the list.
							if (GameConfig.keyBack) {
								GameConfig.consumeKey();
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
						// Modes 2 and 3 do nothing here.
						case 3:
							return;
						// Mode 4 closes on confirm and leaves the battle screen through
						// screenState 47.
						case 4:
							if (!GameConfig.keyFire && !GameConfig.keySelect) {
								break stateSwitch;
							}
							GameConfig.consumeKey();
							GameConfig.screenState = 47;
							return;
						// Notice 5 returns to target choice.
						case 5:
							if (!GameConfig.keyFire && !GameConfig.keySelect) {
								break stateSwitch;
							}
							GameConfig.consumeKey();
							this.mode = 1;
							break stateSwitch;
						default:
							break stateSwitch;
					}
				case 6:
					// menuIndex 0 is target choice; 1 is the notice shown when capture is not
					// allowed.
					if (this.menuIndex != 1) {
						if (GameConfig.keyUp) {
							GameConfig.consumeKey();
							--this.targetCursor;
							this.targetCursor = findPrevReady(this.enemyTargetable, this.targetCursor, this.enemyCount);
						}

						if (GameConfig.keyDown) {
							GameConfig.consumeKey();
							++this.targetCursor;
							this.targetCursor = findNextReady(this.enemyTargetable, this.targetCursor, this.enemyCount);
						}

						if (GameConfig.keyFire) {
							GameConfig.consumeKey();
							// Queues command 4 on the cursor enemy.
							if (this.captureAllowed) {
								this.commandQueue[this.selectedIndex][0] = 4;
								this.commandQueue[this.selectedIndex][1] = this.targetCursor;
								this.allyCanCommand[this.selectedIndex] = false;
								startNextUnit();
							} else {
								// Capture is not allowed in this battle, so the notice shows
								// instead of a queued command.
								this.menuIndex = 1;
							}
						}

						if (GameConfig.keyBack) {
							GameConfig.consumeKey();
							this.commandQueue[this.selectedIndex][0] = -1;
							this.commandQueue[this.selectedIndex][1] = -1;
							this.allyCanCommand[this.selectedIndex] = true;
							setState(1);
							return;
						}
						break;
					}
					// Fire or back closes the notice.
					if (!GameConfig.keyBack && !GameConfig.keyFire) {
						break;
					}
					GameConfig.consumeKey();
					this.menuIndex = 0;
					break;
				case 7:
					// Instant win in four steps: 0 starts red flash and shake; 1 waits for them to
					// end, then sets every living enemy to 0 HP and spawns its defeat effect; 2
					// checks isFree(20, 0); 3 calls advanceTurn, which finds every enemy at 0 HP
					// and enters STATE_VICTORY.
					switch (this.menuIndex) {
						case 0:
							this.redFlash = true;
							this.flashEffect = true;
							this.shakeEffect = true;
							this.menuIndex = 1;
							return;
						case 1:
							if (!this.shakeEffect && !this.flashEffect && !this.redFlash) {
								for (int i = 0; i < this.enemyStats.length; i++) {
									if (this.enemyStats[i].hp > 0) {
										this.enemyStats[i].hp = 0;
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
					// Plays the acting ally's queued command; -1 and 2 do nothing this frame.
					switch (this.commandQueue[this.actingAlly][0]) {
						case -1:
						case 2:
							return;
						case 0:
							// Command 0 is a plain attack on the queued enemy.
							runUnitAction(this.actingAlly, this.commandQueue[this.actingAlly][1]);
							return;
						case 1: {
							int actor = this.actingAlly;
							int skillSlot = this.commandQueue[this.actingAlly][1];
							// Phase 0 runs once: it pays MP or rage, starts the skill banner and
							// builds selectedUnits.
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
								this.actionTimer = 0;
								this.actingIndex = this.actingAlly;
								this.actionName = this.playerData.skills[this.allyIds[this.actingAlly]][this.commandQueue[this.actingAlly][1]].name;
								if (this.playerData.skills[this.allyIds[this.actingAlly]][this.commandQueue[this.actingAlly][1]].kind == KIND_ATTACK) {
									// Attack targets are living enemies with the queued one first.
									// Living {0, 2, 3}, queued 2 and count 2 give {2, 0}; if the
									// queued enemy is dead, the first living ones fill in.
									int aliveCount = 0;
									for (int i = 0; i < this.enemyStats.length; i++) {
										if (this.enemyStats[i].hp > 0) {
											aliveCount++;
										}
									}
									int[] aliveEnemies = new int[aliveCount];
									int found = 0;
									for (int i = 0; i < this.enemyStats.length; i++) {
										if (this.enemyStats[i].hp > 0) {
											aliveEnemies[found++] = i;
										}
									}
									// The list is no longer than the living enemies found, even if
									// the queue asked for more.
									this.selectedUnits = new int[this.commandQueue[this.actingAlly][3] > found ? found
											: this.commandQueue[this.actingAlly][3]];
									int filled = 0;
									// 优先把选中的敌人放在首位，其余存活敌人依次补足
									if (this.enemyStats[this.commandQueue[this.actingAlly][2]].hp > 0) {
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
									// Other kinds use the queued target when the count is 1, or
									// allies 0 up to count - 1 otherwise.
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
								// The banner set above makes update return at its top until it
								// ends.
								return;
							}
							if (this.playerData.skills[this.allyIds[this.actingAlly]][this.commandQueue[this.actingAlly][1]].kind == KIND_ATTACK) {
								// Attack skill phases: 1 casts and plays each hit's effects, 2
								// waits for them and sets hurt poses, 3 deals damage, 4 repeats or
								// cleans up, 5 finishes.
								switch (this.actionPhase) {
									case 1:
										switch (this.animStep) {
											case 0:
												// Cast pose 8 with effect 21 for even ally ids and
												// 22 for odd ones.
												if (!this.skillBannerActive) {
													this.units[actor].setAnim(8);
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
											// actorReady and effectDone latch separately because
											// the pose and the effect can finish on different
											// frames.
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
												if (this.actorReady && this.effectDone) {
													this.actionPhase = 1;
													this.animStep = 2;
													this.hitIndex = 0;
												}
												return;
											}
											case 2:
												// Skills with maxTargets 5 play their effect over
												// the six hitPositions, one every two frames through
												// animStep 3, instead of over each target.
												if (this.playerData.skills[this.allyIds[actor]][skillSlot].maxTargets > 1
														&& this.allyIds[actor] != 0) {
													this.blackFlash = true;
												}
												if (this.playerData.skills[this.allyIds[actor]][skillSlot].maxTargets == 5) {
													spawnEffect(0, 3,
															this.playerData.skills[this.allyIds[actor]][skillSlot].effectIds[this.hitIndex],
															this.playerData.skills[this.allyIds[actor]][skillSlot].effectAnims[this.hitIndex],
															hitPositions[0][0], hitPositions[0][1], false);
													this.phaseTimer = 0;
													this.animStep = 3;
													return;
												}
												// Otherwise the hit effect plays on every selected
												// enemy at once.
												for (int i = 0; i < this.selectedUnits.length; i++) {
													spawnEffect(this.selectedUnits[i], 3,
															this.playerData.skills[this.allyIds[actor]][skillSlot].effectIds[this.hitIndex],
															this.playerData.skills[this.allyIds[actor]][skillSlot].effectAnims[this.hitIndex],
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
															this.playerData.skills[this.allyIds[actor]][skillSlot].effectAnims[this.hitIndex],
															hitPositions[1][0], hitPositions[1][1], false);
													return;
												}
												if (this.phaseTimer == 4) {
													spawnEffect(0, 3,
															this.playerData.skills[this.allyIds[actor]][skillSlot].effectIds[this.hitIndex],
															this.playerData.skills[this.allyIds[actor]][skillSlot].effectAnims[this.hitIndex],
															hitPositions[2][0], hitPositions[2][1], false);
													return;
												}
												if (this.phaseTimer == 6) {
													spawnEffect(0, 3,
															this.playerData.skills[this.allyIds[actor]][skillSlot].effectIds[this.hitIndex],
															this.playerData.skills[this.allyIds[actor]][skillSlot].effectAnims[this.hitIndex],
															hitPositions[3][0], hitPositions[3][1], false);
													return;
												}
												if (this.phaseTimer == 8) {
													spawnEffect(0, 3,
															this.playerData.skills[this.allyIds[actor]][skillSlot].effectIds[this.hitIndex],
															this.playerData.skills[this.allyIds[actor]][skillSlot].effectAnims[this.hitIndex],
															hitPositions[4][0], hitPositions[4][1], false);
													return;
												}
												// Frame 10 plays the sixth point and moves on to the
												// hit phase.
												if (this.phaseTimer >= 10) {
													spawnEffect(0, 3,
															this.playerData.skills[this.allyIds[actor]][skillSlot].effectIds[this.hitIndex],
															this.playerData.skills[this.allyIds[actor]][skillSlot].effectAnims[this.hitIndex],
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
										// sets hurt anims (18 for enemyKinds 24, otherwise 2),
										// rolls one hitResult shared by all targets, and advances
										// hitIndex.
										if (isFree(this.playerData.skills[this.allyIds[actor]][skillSlot].effectIds[this.hitIndex],
												this.playerData.skills[this.allyIds[actor]][skillSlot].effectAnims[this.hitIndex])) {
											for (int i = 0; i < this.selectedUnits.length; i++) {
												if (this.enemyKinds[this.selectedUnits[i]][0] == 24) {
													this.enemies[this.selectedUnits[i]].setAnim(18);
												} else {
													this.enemies[this.selectedUnits[i]].setAnim(2);
												}
												spawnEffect(this.selectedUnits[i], 5, 23, 2, this.enemies[this.selectedUnits[i]].x,
														this.enemies[this.selectedUnits[i]].y, false);
											}
											// Multi-target hits add shake, flash and the corner
											// flash; the black flash only for allies other than id
											// 0.
											if (this.playerData.skills[this.allyIds[actor]][skillSlot].maxTargets > 1) {
												if (this.allyIds[actor] != 0) {
													this.blackFlash = true;
												}
												this.shakeEffect = true;
												this.flashEffect = true;
												this.impactFlash = true;
												this.flashTimer = 0;
											}
											// hitResult is rolled once per hit with no miss
											// chance, using the actor's critical plus critBonus,
											// and applies to every target of that hit.
											this.hitResult = pickHitResult(0,
													this.playerData.getCritical(this.allyIds[actor]) + this.units[actor].critBonus);
											// targetCount is clamped to enemyCount and to the list
											// built in phase 0, so the damage loop stays inside
											// selectedUnits.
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
										// Each target is pushed 5 px left while it takes the hit
										// and put back after the last hit.
										for (int i = 0; i < this.targetCount; i++) {
											this.hitDisplayActive = true;
											this.comboTimer = 0;
											// Every target of every hit adds 1 to comboCount and to
											// the special gauge, so 3 hits on 2 enemies add 6.
											this.comboCount++;
											this.playerData.specialGauge++;
											this.enemies[this.selectedUnits[i]].x = this.enemyPositions[this.selectedUnits[i]][0] - 5;
											int maxAttack = this.playerData.getMaxAttack(this.allyIds[actor]);
											int statusShown = 0;
											int defense;
											if (this.playerData.skills[this.allyIds[actor]][skillSlot].statusType == 4) {
												// 破防：25% 几率削减防御
												if (ResourceReader.random(0, 100) < 25) {
													defense = this.enemyStats[this.selectedUnits[i]].defense
															* (100 - this.playerData.skills[this.allyIds[actor]][skillSlot].extra) / 100;
													statusShown = 4;
												} else {
													defense = this.enemyStats[this.selectedUnits[i]].defense;
												}
											} else {
												defense = this.enemyStats[this.selectedUnits[i]].defense;
											}
											// Damage per target: max attack × (100 + attackBonus)
											// × power / 10000 minus defense, then a random 90 to
											// 110 percent. Max attack 100, bonus 20 and power 150
											// give 180; defense 40 leaves 140, rolled between 126
											// and 154.
											this.enemies[this.selectedUnits[i]].damage = clampMinZero(maxAttack
													* (100 + this.units[actor].attackBonus)
													* this.playerData.skills[this.allyIds[actor]][skillSlot].power / 100 / 100,
													defense);
											this.enemies[this.selectedUnits[i]].damage = ResourceReader.random(this.enemies[this.selectedUnits[i]].damage * 90 / 100,
													this.enemies[this.selectedUnits[i]].damage * 110 / 100);
											// Status skills land unless chance with the enemy's
											// resistance out of 1000 succeeds; a landed status
											// clears the old ones first and shows its icon.
											if (this.playerData.skills[this.allyIds[actor]][skillSlot].statusType == 1) {
												if (!ResourceReader.chance(this.enemyStats[this.selectedUnits[i]].resistances[0], 1000)) {
													clearEnemyStatus(this.selectedUnits[i]);
													this.enemies[this.selectedUnits[i]].paralyzeTurns = this.playerData.skills[this.allyIds[actor]][skillSlot].extra;
													statusShown = 1;
													spawnEffect(this.selectedUnits[i], 4, 24, 1, this.enemies[this.selectedUnits[i]].x,
															this.enemies[this.selectedUnits[i]].y, false);
												}
											} else if (this.playerData.skills[this.allyIds[actor]][skillSlot].statusType == 2) {
												if (!ResourceReader.chance(this.enemyStats[this.selectedUnits[i]].resistances[1], 1000)) {
													clearEnemyStatus(this.selectedUnits[i]);
													this.enemies[this.selectedUnits[i]].poisonTurns = this.playerData.skills[this.allyIds[actor]][skillSlot].extra;
													// Poison deals 30 percent of this hit's damage each
													// turn: a hit of 120 gives 36.
													this.enemies[this.selectedUnits[i]].poisonDamage = this.enemies[this.selectedUnits[i]].damage
															* 30 / 100;
													statusShown = 2;
													spawnEffect(this.selectedUnits[i], 4, 24, 2, this.enemies[this.selectedUnits[i]].x,
															this.enemies[this.selectedUnits[i]].y, false);
												}
											} else if (this.playerData.skills[this.allyIds[actor]][skillSlot].statusType == 3
													&& !ResourceReader.chance(this.enemyStats[this.selectedUnits[i]].resistances[2], 1000)) {
												clearEnemyStatus(this.selectedUnits[i]);
												this.enemies[this.selectedUnits[i]].confuseTurns = this.playerData.skills[this.allyIds[actor]][skillSlot].extra;
												statusShown = 3;
												spawnEffect(this.selectedUnits[i], 4, 24, 0, this.enemies[this.selectedUnits[i]].x,
														this.enemies[this.selectedUnits[i]].y, false);
											}
											// A miss sets and a critical doubles the damage of
											// every target, since hitResult was rolled once for
											// the hit.
											if (this.hitResult == RESULT_MISS) {
												this.enemies[this.selectedUnits[i]].damage = 0;
											} else if (this.hitResult == RESULT_CRITICAL) {
												this.flashEffect = true;
												this.shakeEffect = true;
												this.impactFlash = true;
												this.flashTimer = 0;
												this.enemies[this.selectedUnits[i]].damage += this.enemies[this.selectedUnits[i]].damage;
											}
											this.enemies[this.selectedUnits[i]].showNumber(this.enemies[this.selectedUnits[i]].numberStyle,
													statusShown, this.hitResult, this.enemies[this.selectedUnits[i]].damage);
											this.enemyStats[this.selectedUnits[i]].hp = clampMinZero(
													this.enemyStats[this.selectedUnits[i]].hp,
													this.enemies[this.selectedUnits[i]].damage);
										}
										// Enemies whose hurt animation already finished return to
										// their idle animation here.
										for (int i = 0; i < this.targetCount; i++) {
											if (this.enemies[this.selectedUnits[i]].anim != 0 && this.enemies[this.selectedUnits[i]].active
													&& this.enemies[this.selectedUnits[i]].isAnimDone()) {
												if (this.enemyKinds[this.selectedUnits[i]][0] == 24) {
													this.enemies[this.selectedUnits[i]].setAnim(16);
												} else {
													this.enemies[this.selectedUnits[i]].setAnim(0);
												}
											}
										}
										this.actionPhase = 4;
										break stateSwitch;
									case 4: {
										// More hits remain: wait two frames, then go back to
										// animStep 2 for the next effect.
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
										// After the last hit, wait for every active target's hurt
										// animation before moving enemies back and removing those
										// at 0 HP.
										boolean stillAnimating = false;
										for (int i = 0; i < this.targetCount; i++) {
											if (this.enemies[this.selectedUnits[i]].anim != 0 && this.enemies[this.selectedUnits[i]].active) {
												if (this.enemies[this.selectedUnits[i]].isAnimDone()) {
													if (this.enemyKinds[this.selectedUnits[i]][0] == 24) {
														this.enemies[this.selectedUnits[i]].setAnim(16);
													} else {
														this.enemies[this.selectedUnits[i]].setAnim(0);
													}
												} else {
													stillAnimating = true;
												}
											}
										}
										if (!stillAnimating) {
											for (int i = 0; i < this.targetCount; i++) {
												this.enemies[this.selectedUnits[i]].x = this.enemyPositions[this.selectedUnits[i]][0];
											}
											for (int i = 0; i < this.targetCount; i++) {
												// Enemies at 0 HP get the defeat effect and lose
												// both flags, so cursors and retargeting skip them
												// from now on.
												if (this.enemyStats[this.selectedUnits[i]].hp <= 0) {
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
									case 5:
										// A three-frame pause before the ally is done and
										// advanceTurn picks who acts next.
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
							// Non-attack skill phases: 1 cast, 2 spawn the skill effect on each
							// selected ally, 3 wait for it, 4 apply the effect, 5 pause, 6 finish.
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
									// Once the cast effect is free the actor takes its pose by HP;
									// an actor at 0 HP also stops being pending.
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
													this.playerData.skills[this.allyIds[actor]][skillSlot].effectAnims[0],
													this.units[this.selectedUnits[i]].x, this.units[this.selectedUnits[i]].y, true);
										}
										this.actionPhase = 3;
									}
									break stateSwitch;
								}
								case 3:
									if (isFree(this.playerData.skills[this.allyIds[actor]][skillSlot].effectIds[0],
											this.playerData.skills[this.allyIds[actor]][skillSlot].effectAnims[0])) {
										// targetCount is capped by unitCount; kinds 1 and 4 read
										// the first targetCount entries of selectedUnits.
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
										// Kind 1 heals only living allies by power percent of max
										// HP, capped at max; kind 4 heals every listed ally,
										// fallen ones included.
										for (int i = 0; i < this.targetCount; i++) {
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
										// Kinds 2, 3, 5 and 7 work on units 0 to targetCount - 1
										// by position rather than through selectedUnits: 2 sets
										// attackBonus, 3 critBonus and critTurns, 5 only clears
										// statuses, 7 hitBonus and hitTurns.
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
									// Resets the shared counters before advanceTurn picks the next
									// pending ally.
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
							// Item command steps: mode 0 builds the item, 1 applies it, 2 shows
							// the numbers, 3 finishes.
							if (this.mode == 0) {
								this.currentItem = null;
								this.currentItem = new DrugData(this.commandQueue[this.actingAlly][1], 1);
								this.mode = 1;
								return;
							}
							if (this.mode == 1) {
								if (this.currentItem.effect == 4) {
									if (this.currentItem.scope == 0) {
										// Type 4 items clear one status by amount (the cure selector): 0 paralysis, 1
										// poison, 2 confusion, 3 all counters. clearIdleEffects
										// then runs for the unit.
										switch (this.currentItem.amount) {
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
										// The cure ends with clearIdleEffects, which drops the
										// status icon only once no paralysis, poison or confusion
										// is left.
										clearIdleEffects(this.commandQueue[this.actingAlly][2]);
									} else {
										for (int i = 0; i < this.unitCount; i++) {
											switch (this.currentItem.amount) {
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
								} else if (this.currentItem.effect == 0 || this.currentItem.effect == 1
										|| this.currentItem.effect == 2 || this.currentItem.effect == 3) {
									// Effects 0 to 3 go through applyItem, for the one target or
									// for every ally.
									if (this.currentItem.scope == 0) {
										applyItem(this.currentItem, this.commandQueue[this.actingAlly][2]);
										// The heal effect is shown on a living target, or on a
										// fallen one when the item has a positive amount and
										// flatHp.
										if (this.playerData.getHp(this.allyIds[this.commandQueue[this.actingAlly][2]]) > 0) {
											spawnEffect(this.commandQueue[this.actingAlly][2], 5, 5, 2,
													this.units[this.commandQueue[this.actingAlly][2]].x,
													this.units[this.commandQueue[this.actingAlly][2]].y, true);
										} else if (this.currentItem.amount > 0 && this.currentItem.flatHp > 0) {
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
									// Mode 2 shows the HP or gauge gain that applyItem stored in
									// damage, for living targets of items that are not cures.
									if (this.currentItem.scope == 0) {
										if (this.currentItem.effect != 4 && this.playerData.getHp(this.allyIds[this.commandQueue[this.actingAlly][2]]) > 0) {
											this.hitResult = 3;
											this.units[this.commandQueue[this.actingAlly][2]].showNumber(
													this.units[this.commandQueue[this.actingAlly][2]].numberStyle, 0,
													this.hitResult, this.units[this.commandQueue[this.actingAlly][2]].damage);
										}
									} else {
										for (int i = 0; i < this.unitCount; i++) {
											if (this.currentItem.effect != 4 && this.playerData.getHp(this.allyIds[i]) > 0) {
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
							// Mode 3 marks the ally done and advances the turn.
							if (this.mode == 3) {
								this.allyCanCommand[this.actingAlly] = false;
								this.allyPending[this.actingAlly] = false;
								advanceTurn();
								this.mode = 0;
								return;
							}
							break stateSwitch;
						case 4: {
							int actor = this.actingAlly;
							int target = this.commandQueue[this.actingAlly][1];
							// Capture steps: 0 jump onto the enemy, 1 strike, 2 return home and
							// start capture effect 33, 3 remove the enemy once that effect ends, 4
							// wait 21 frames.
							switch (this.attackStep) {
								case 0:
									this.units[actor].x = this.enemies[target].x;
									this.units[actor].y = this.enemies[target].y + 2;
									this.units[actor].setAnim(2);
									this.attackStep = 1;
									return;
								case 1:
									if (this.units[actor].isAnimDone()) {
										// The enemy is pushed 5 px left by the strike; step 3
										// removes it rather than moving it back.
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
										// captureEffectActive hides both units in drawUnits until
										// the capture effect ends.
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
										// counted in courage and captureTotal. sureCapture is
										// cleared here, so it covers a single capture.
										if (!this.sureCapture) {
											ResourceReader.random(1, 5);
										}
										this.playerData.courage++;
										this.playerData.captureTotal++;
										this.enemyStats[target].hp = 0;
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
				case STATE_ENEMY_TURN:
					switch (this.enemyStep) {
						case 0: {
							// Takes the first enemy that can still act, in index order, and waits
							// 11 frames before it moves.
							boolean found = false;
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
									// Poison strikes first; an enemy it kills loses its turn, and
									// the next frame moves on to the next enemy.
									if (this.enemies[this.actingEnemy].poisonTurns > 0) {
										this.hitResult = 0;
										this.enemies[this.actingEnemy].damage = this.enemies[this.actingEnemy].poisonDamage;
										this.enemies[this.actingEnemy].showNumber(this.enemies[this.actingEnemy].numberStyle, 0,
												this.hitResult, this.enemies[this.actingEnemy].damage);
										this.enemyStats[this.actingEnemy].hp = clampMinZero(this.enemyStats[this.actingEnemy].hp,
												this.enemies[this.actingEnemy].poisonDamage);
										if (this.enemyStats[this.actingEnemy].hp <= 0) {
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
							// Enemy timers count down once per round; poison damage shrinks to two
							// thirds each round, and expired statuses drop their matching icon.
							for (int i = 0; i < this.enemyCount; i++) {
								if (this.enemies[i].paralyzeTurns > 0) {
									this.enemies[i].paralyzeTurns--;
									int effectIndex;
									if (this.enemies[i].paralyzeTurns == 0 && (effectIndex = findEnemyEffectIndex(i)) >= 0
											&& this.activeEffects[effectIndex].effectKind == 4
											&& !this.activeEffects[effectIndex].isAlly
											&& this.activeEffects[effectIndex].effectId == 24
											&& this.activeEffects[effectIndex].anim == 1) {
										this.activeEffects[effectIndex].active = false;
									}
								}
								if (this.enemies[i].poisonTurns > 0) {
									this.enemies[i].poisonTurns--;
									this.enemies[i].poisonDamage = (this.enemies[i].poisonDamage << 1) / 3;
									if (this.enemies[i].poisonTurns == 0) {
										this.enemies[i].poisonDamage = 0;
										int effectIndex;
										if ((effectIndex = findEnemyEffectIndex(i)) >= 0
												&& this.activeEffects[effectIndex].effectKind == 4
												&& !this.activeEffects[effectIndex].isAlly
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
											&& this.activeEffects[effectIndex].effectKind == 4
											&& !this.activeEffects[effectIndex].isAlly
											&& this.activeEffects[effectIndex].effectId == 24
											&& this.activeEffects[effectIndex].anim == 0) {
										this.activeEffects[effectIndex].active = false;
									}
								}
							}
							// Refreshing the flags starts the next round: living allies without
							// paralysis can command, and active enemies without paralysis get
							// their action back.
							refreshActableUnits();
							refreshReadyFlags();
							boolean allEnemiesDown = true;
							for (int i = 0; i < this.enemyStats.length; i++) {
								if (this.enemyStats[i].hp > 0) {
									allEnemiesDown = false;
									break;
								}
							}
							if (!allEnemiesDown) {
								// Allies then take their poison tick, with status 2 passed to the
								// popup.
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
								// If any ally can command, state 13 first handles confused allies.
								// With every enemy down, or no ally able to command, advanceTurn
								// runs at once: the first case wins the battle, the second ends
								// the round with no pending ally.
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
							// A confused enemy hits an ally when random(0, 5) gives 0; otherwise
							// it picks a random enemy and attacks it if alive and not itself. As
							// the only active enemy it loses its turn. An unusable pick leaves the
							// step at 1 to roll again next frame.
							if (this.enemies[this.actingEnemy].confuseTurns > 0) {
								if (ResourceReader.random(0, 5) == 0) {
									while (this.playerData.getHp(this.allyIds[this.enemyTarget]) <= 0) {
										this.enemyTarget = ResourceReader.random(0, this.unitCount - 1);
									}
									this.enemyStep = 2;
								} else {
									this.enemyTarget = ResourceReader.random(0, this.enemyCount - 1);
									if (this.enemyStats[this.enemyTarget].hp > 0 && this.enemyTarget != this.actingEnemy) {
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
										this.enemyStep = 0;
									}
								}
							} else if (ResourceReader.random(0, 5) == 0) {
								if (this.enemyStats[this.actingEnemy].skillIds[0] >= 0) {
									if (this.enemyStats[this.actingEnemy].skillIds[1] >= 0) {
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
									// Melee on an ally: the enemy moves 20 px left of the target
									// and starts its attack animation.
									this.enemies[this.actingEnemy].x = this.units[this.enemyTarget].x - 20;
									this.enemies[this.actingEnemy].y = this.units[this.enemyTarget].y + 1;
									if (this.enemyKinds[this.actingEnemy][0] == 24) {
										this.enemies[this.actingEnemy].setAnim(17);
									} else {
										this.enemies[this.actingEnemy].setAnim(1);
									}
									this.enemyAttackStep = 1;
									break stateSwitch;
								case 1:
									if (this.enemies[this.actingEnemy].isAnimDone()) {
										// The ally takes pose 5 and a spark, and the enemy's
										// animation returns at once.
										this.units[this.enemyTarget].setAnim(5);
										spawnEffect(this.enemyTarget, 5, 23, 2, this.units[this.enemyTarget].x,
												this.units[this.enemyTarget].y, true);
										if (this.enemyKinds[this.actingEnemy][0] == 24) {
											this.enemies[this.actingEnemy].setAnim(16);
										} else {
											this.enemies[this.actingEnemy].setAnim(0);
										}
										// The ally's evasion is the miss chance and the enemy's
										// critRate the critical chance.
										this.hitResult = pickHitResult(this.playerData.getEvasion(this.allyIds[this.enemyTarget]),
												this.enemyStats[this.actingEnemy].critRate);
										this.enemyAttackStep = 2;
										break stateSwitch;
									}
									return;
								case 2:
									// 受击时怒气 +10（上限 100）
									this.playerData.setRage(this.allyIds[this.enemyTarget],
											clampMax(this.playerData.getRage(this.allyIds[this.enemyTarget]), 10, 100));
									// The target is pushed 5 px right while hurt.
									this.units[this.enemyTarget].x = this.allyPositions[this.enemyTarget][0] + 5;
									this.units[this.enemyTarget].damage = clampMinZero(this.enemyStats[this.actingEnemy].attack,
											this.playerData.getDefense(this.allyIds[this.enemyTarget]));
									if (this.hitResult == RESULT_MISS) {
										this.units[this.enemyTarget].damage = 0;
									} else if (this.hitResult == RESULT_CRITICAL) {
										this.flashEffect = true;
										this.shakeEffect = true;
										this.impactFlash = true;
										this.flashTimer = 0;
										this.units[this.enemyTarget].damage += this.units[this.enemyTarget].damage;
									}
									// Outside skipTutorial battles every enemy hit deals exactly
									// 1.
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
										// The enemy returns to its slot and has used its turn.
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
									// A confused enemy walks toward another in steps of one fifth
									// of the slot gaps: from (40, 229) to (80, 174) the steps are
									// 4 and 11, and it stops once its x + 20 reaches the target's
									// x and y is within 11 px.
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
										if (this.enemyKinds[this.actingEnemy][0] == 24) {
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
										if (this.enemyKinds[this.actingEnemy][0] == 24) {
											this.enemies[this.actingEnemy].setAnim(16);
										} else {
											this.enemies[this.actingEnemy].setAnim(0);
										}
										this.enemies[this.enemyTarget].setAnim(2);
										// The target enemy's evasion and the attacker's critRate
										// decide the roll.
										this.hitResult = pickHitResult(this.enemyStats[this.enemyTarget].evasion,
												this.enemyStats[this.actingEnemy].critRate);
										this.enemyAttackStep = 2;
										break stateSwitch;
									}
									return;
								case 2:
									spawnEffect(this.enemyTarget, 5, 23, 2, this.enemies[this.enemyTarget].x,
											this.enemies[this.enemyTarget].y, false);
									this.enemies[this.enemyTarget].x = this.enemyPositions[this.enemyTarget][0] + 5;
									// Damage is the attacker's attack minus the target enemy's
									// defense, floored at 0; a kill ends the turn immediately.
									this.enemies[this.enemyTarget].damage = clampMinZero(this.enemyStats[this.actingEnemy].attack,
											this.enemyStats[this.enemyTarget].defense);
									if (this.hitResult == RESULT_MISS) {
										this.enemies[this.enemyTarget].damage = 0;
									} else if (this.hitResult == RESULT_CRITICAL) {
										this.flashEffect = true;
										this.shakeEffect = true;
										this.impactFlash = true;
										this.flashTimer = 0;
										this.enemies[this.enemyTarget].damage += this.enemies[this.enemyTarget].damage;
									}
									this.enemies[this.enemyTarget].showNumber(this.enemies[this.enemyTarget].numberStyle, 0,
											this.hitResult, this.enemies[this.enemyTarget].damage);
									this.enemyStats[this.enemyTarget].hp = clampMinZero(this.enemyStats[this.enemyTarget].hp,
											this.enemies[this.enemyTarget].damage);
									if (this.enemyStats[this.enemyTarget].hp <= 0) {
										clearEnemyStatus(this.enemyTarget);
										spawnEffect(this.enemyTarget, 2, 20, 0, this.enemies[this.enemyTarget].x,
												this.enemies[this.enemyTarget].y, false);
										this.enemies[this.enemyTarget].setAnim(0);
										this.enemies[this.enemyTarget].active = false;
										this.enemyCanAct[this.enemyTarget] = false;
										this.enemyTargetable[this.enemyTarget] = false;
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
							runEnemySkill(0);
							return;
						case 5:
							runEnemySkill(1);
							break stateSwitch;
						default:
							break stateSwitch;
					}
				case 10:
					// Result page 0 lists drops: it slides in 60 px a frame, waits for confirm,
					// and slides out. With level-ups it moves to page 1; without, it clears
					// leaderMilestone and leaves through screenState 47.
					if (this.menuIndex == 0) {
						if (!this.bannerClosing) {
							GameConfig.inputLocked = true;
							this.bannerOffset += 60;
							if (this.bannerOffset >= 240) {
								this.bannerOffset = 240;
								this.bannerWaiting = true;
								GameConfig.inputLocked = false;
							}
						}
						if (this.bannerWaiting && (GameConfig.keyFire || GameConfig.keySelect)) {
							GameConfig.consumeKey();
							this.bannerClosing = true;
							this.bannerWaiting = false;
							GameConfig.inputLocked = true;
						}
						if (this.bannerClosing) {
							this.bannerOffset += 60;
							// At 480 the panel's left edge is at x 280, past the right side of the
							// screen.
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
					// Page 1 repeats once for each row of levelUpList, then leaves through
					// screenState 47.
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
						if (this.bannerWaiting && (GameConfig.keyFire || GameConfig.keySelect)) {
							GameConfig.consumeKey();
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
								// Next level-up page; after the last one the screen leaves.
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
					// 31 frames after defeat the screen sets battleOver and leaves through
					// screenState 47.
					this.endTimer++;
					if (this.endTimer > 30) {
						this.endTimer = 0;
						this.battleOver = true;
						GameConfig.screenState = 47;
					}
					break;
				case STATE_VICTORY:
					// 战斗胜利结算：金币、掉落、任务计数、经验
					if (this.rewardsPending) {
						// Rewards: gold, at most one drop per enemy, quest kills and experience.
						this.goldReward = 0;
						this.dropList = null;
						// Ten rows leave room for one new id per enemy, since at most five enemies
						// are placed.
						this.dropList = new int[10][2];
						this.dropCount = 0;
						for (int i = 0; i < this.dropList.length; i++) {
							this.dropList[i][0] = -1;
							this.dropList[i][1] = -1;
						}
						for (int i = 0; i < this.enemyStats.length; i++) {
							// Gold is ten times each enemy's gold value, summed over every entry
							// in enemyStats: gold 3 and 5 give 80.
							this.goldReward += this.enemyStats[i].gold * 10;
						}
						// battleCount is raised once per victory.
						GameConfig.battleCount++;
						this.playerData.gold += this.goldReward;
						for (int i = 0; i < this.enemyStats.length; i++) {
							// Each enemy drops with chance(50, 100); the tier is level / 30,
							// capped at 2, so level 45 gives tier 1. A repeated id stacks in its
							// existing row.
							if (ResourceReader.chance(50, 100)) {
								int tier;
								int pick;
								if (this.enemyStats[i].level / 30 == 0) {
									tier = 0;
									pick = ResourceReader.random(0, dropTables[0].length - 1);
								} else if (this.enemyStats[i].level / 30 == 1) {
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
							for (int i = 0; i < this.dropCount; i++) {
								// On map 27 with storyFlag 17, the first drop row becomes item 17
								// × 1 when random(0, 60) exceeds 10.
								if (i == 0 && ResourceReader.random(0, 60) > 10 && this.game.mapId == 27
										&& this.game.storyFlag == 17) {
									this.dropList[0][0] = 17;
									this.dropList[0][1] = 1;
								}
								this.playerData.bag.addItem(this.dropList[i][0], this.dropList[i][1]);
							}
						}
						// Each unfinished quest of type 1 gains 1 for every enemy entry whose
						// enemyId matches its target, stopping at its goal.
						if (this.game.questList != null) {
							for (int i = 0; i < this.game.questList.length; i++) {
								if (this.game.quests[this.game.questList[i][0]].type == 1
										&& !this.game.quests[this.game.questList[i][0]].completed) {
									for (int j = 0; j < this.enemyStats.length; j++) {
										if (this.game.quests[this.game.questList[i][0]].targetId == this.enemyStats[j].enemyId
												&& this.game.quests[this.game.questList[i][0]].progress < this.game.quests[this.game.questList[i][0]].goal) {
											this.game.quests[this.game.questList[i][0]].progress++;
										}
									}
								}
							}
						}
						// Every ally records levelBefore; only living ones gain experience.
						for (int i = 0; i < this.units.length; i++) {
							this.units[i].levelBefore = this.playerData.level(this.allyIds[i]);
							if (this.playerData.getHp(this.allyIds[i]) > 0) {
								this.units[i].expGain = 0;
								for (int j = 0; j < this.enemyStats.length; j++) {
									// Experience per living ally is 2 × level per enemy in capture
									// battles (4 for level 2 or below), otherwise 10 × level.
									// doubleExp doubles it, then expRate multiplies it. Example:
									// levels 5 and 8 in a normal battle give 130, 260 boosted, and
									// 520 at expRate 2.
									if (this.captureAllowed) {
										if (this.enemyStats[j].level > 2) {
											this.units[i].expGain += 2 * this.enemyStats[j].level;
										} else {
											this.units[i].expGain += 4;
										}
									} else {
										this.units[i].expGain += 10 * this.enemyStats[j].level;
									}
								}
								if (this.doubleExp) {
									this.units[i].expGain += this.units[i].expGain;
								}
								this.units[i].expGain = this.units[i].expGain * this.game.expRate;
								this.lastExpGain = this.units[i].expGain;
								this.units[i].expLeft = this.units[i].expGain;
								int level = this.playerData.level(this.allyIds[i]);
								if (this.allyIds[i] == 0) {
									this.leaderMilestone = false;
								}
								// Carries experience across levels: exp 80 of 100 needed and a
								// gain of 130 leave 110 after one level; if the next level needs
								// more than 110, exp ends at 110. Each level adds one potential
								// point, full HP and MP, and resets exp to 0.
								while (this.playerData.getExp(this.allyIds[i]) + this.units[i].expLeft >= this.playerData
										.getExpToNext(this.allyIds[i])) {
									this.units[i].expLeft = this.units[i].expLeft
											- (this.playerData.getExpToNext(this.allyIds[i]) - this.playerData.getExp(this.allyIds[i]));
									level++;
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
									this.playerData.setPotential(this.allyIds[i], this.playerData.potential(this.allyIds[i]) + 1);
									this.playerData.setLevel(this.allyIds[i], level);
									this.playerData.setHp(this.allyIds[i], this.playerData.getMaxHp(this.allyIds[i]));
									this.playerData.setMp(this.allyIds[i], this.playerData.getMaxMp(this.allyIds[i]));
									this.playerData.setExp(this.allyIds[i], 0);
								}
								this.playerData.setExp(this.allyIds[i], this.playerData.getExp(this.allyIds[i]) + this.units[i].expLeft);
							}
						}
						this.levelUpCount = 0;
						// Three rows, one per possible ally; allies whose level changed get a
						// page, in unit order.
						this.levelUpList = new int[3][3];
						for (int i = 0; i < this.units.length; i++) {
							if (this.units[i].levelBefore != this.playerData.level(this.allyIds[i])) {
								this.levelUpList[this.levelUpCount][0] = i;
								this.levelUpCount++;
							}
						}
						this.menuIndex = 0;
						this.rewardsPending = false;
					}
					// Status icons (kind 4) are switched off, and the panel waits for every other
					// active effect to finish.
					boolean effectsFinished = true;
					for (int i = 0; i < this.effectCount; i++) {
						if (this.activeEffects[i] != null) {
							if (this.activeEffects[i].effectKind != 4) {
								if (this.activeEffects[i].active) {
									effectsFinished = false;
								}
							} else {
								this.activeEffects[i].active = false;
							}
						}
					}
					// The victory panel then slides like the result pages and opens state 10 once
					// it has left.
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
						if (this.bannerWaiting && (GameConfig.keyFire || GameConfig.keySelect)) {
							GameConfig.consumeKey();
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
							// Takes the first ally that can command and is confused, and removes
							// it from command entry.
							boolean found = false;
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
							// No confused ally left: allyPending copies allyCanCommand, so
							// confused allies that already acted are not pending, and command
							// entry opens for the rest.
							this.confusedAlly = 0;
							this.confuseTarget = 0;
							this.confuseStep = 0;
							System.arraycopy(this.allyCanCommand, 0, this.allyPending, 0, this.allyPending.length);
							this.state = 0;
							return;
						}
						case 1: {
							// The confused ally hits a random living enemy when random(0, 5) gives
							// 0, otherwise a random other living ally. An unusable pick rolls
							// again next frame; as the only living ally it loses the action.
							if (ResourceReader.random(0, 5) == 0) {
								this.confuseTarget = ResourceReader.random(0, this.enemyCount - 1);
								if (this.enemyStats[this.confuseTarget].hp > 0) {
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
							// Hitting an enemy reuses the normal attack steps of runUnitAction.
							runUnitAction(this.confusedAlly, this.confuseTarget);
							return;
						case 3: {
							int attacker = this.confusedAlly;
							int target = this.confuseTarget;
							switch (this.attackStep) {
								case 0:
									// Ally-on-ally melee follows the runUnitAction steps, with the
									// target ally's evasion against the attacker's accuracy and
									// hitBonus.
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
										this.hitResult = pickHitResult(this.playerData.getEvasion(this.allyIds[target])
												- this.playerData.getAccuracy(this.allyIds[attacker]) - this.units[attacker].hitBonus,
												this.playerData.getCritical(this.allyIds[attacker]) + this.units[attacker].critBonus);
										return;
									}
									break stateSwitch;
								case 2:
									if (this.units[attacker].isAnimDone()) {
										this.hitDisplayActive = true;
										this.comboTimer = 0;
										this.comboCount++;
										this.playerData.specialGauge++;
										this.units[target].setAnim(5);
										spawnEffect(target, 5, 23, 2, this.units[target].x, this.units[target].y, true);
										// Damage rolls between the attacker's min and max attack,
										// raised by attackBonus, minus the target's defense.
										int roll = ResourceReader.random(this.playerData.getMinAttack(this.allyIds[attacker]),
												this.playerData.getMaxAttack(this.allyIds[attacker]));
										this.units[target].damage = clampMinZero(roll * (100 + this.units[attacker].attackBonus) / 100,
												this.playerData.getDefense(this.allyIds[target]));
										if (this.hitResult == RESULT_MISS) {
											this.units[target].damage = 0;
										} else if (this.hitResult == RESULT_CRITICAL) {
											this.flashEffect = true;
											this.shakeEffect = true;
											this.impactFlash = true;
											this.flashTimer = 0;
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
									// After three frames the target takes pose 6 if fallen or
									// weak, a fallen target stops being pending, and the attacker
									// returns to its slot.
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
									// advanceTurn changes state only on victory or when no ally is
									// pending; otherwise state 13 goes on with the next confused
									// ally.
									advanceTurn();
									break stateSwitch;
								default:
									break stateSwitch;
							}
						}
						default:
							break stateSwitch;
					}
				case STATE_TUTORIAL:
					// 教程说明文字逐页显示
					if (GameConfig.keyFire) {
						GameConfig.consumeKey();
						this.messageIndex++;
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

    /**
     * Resets the fields a state expects, then stores it: 1 clears the menu and list fields, 8
     * resets the action counters and lets advanceTurn choose the first pending ally, the tutorial
     * loads its first page. state is written last.
     */
    private void setState(int s) {
        switch (s) {
            case 1 -> {
                attackStep = 0;
                mode = 0;
                scrollOffset = 0;
                actionPhase = 0;
                menuIndex = 0;
            }
            case 8 -> {
                attackStep = 0;
                actionPhase = 0;
                mode = 0;
                advanceTurn();
            }
            case STATE_TUTORIAL -> {
                messageIndex = 0;
                messages = ResourceReader.wrapText(descriptions[0], 200);
            }
        }
        state = s;
    }

    /**
     * Plays an enemy skill from skillSlot in phases: 0 picks targets and starts effects, 1 waits
     * and rolls, 2 deals damage, 3 pauses and sets poses, 4 waits for hurt animations and returns
     * to enemyStep 0. Each phase builds a new ActionData from the skill id.
     */
    private void runEnemySkill(int skillSlot) {
        switch (actionPhase) {
            case 0 -> {
                ActionData actionData = new ActionData(enemyStats[actingEnemy].skillIds[skillSlot], 0);
                targetCount = actionData.maxTargets;
                // A skill can never pick more targets than there are allies.
                if (targetCount > unitCount) {
                    targetCount = unitCount;
                }
                if (actionData.kind == KIND_ATTACK) {
                    // Each target is a different living ally, so there are no more targets than
                    // living allies.
                    int living = 0;
                    for (int u = 0; u < unitCount; u++) {
                        if (playerData.getHp(allyIds[u]) > 0) {
                            living++;
                        }
                    }
                    if (targetCount > living) {
                        targetCount = living;
                    }
                    selectedUnits = null;
                    selectedUnits = new int[targetCount];
                    // Roll each target slot until it points at a living ally that no earlier slot holds
                    for (int t = 0; t < selectedUnits.length; t++) {
                        for (selectedUnits[t] = ResourceReader.random(0, unitCount - 1); playerData.getHp(allyIds[selectedUnits[t]]) <= 0; selectedUnits[t] = ResourceReader.random(0, unitCount - 1)) {
                        }
                        // On a clash the slot rerolls until it is new and alive, and prev = -1
                        // restarts the check from the first slot.
                        for (int prev = 0; prev < t; prev++) {
                            if (selectedUnits[t] != selectedUnits[prev]) {
                                continue;
                            }
                            for (; selectedUnits[t] == selectedUnits[prev] || playerData.getHp(allyIds[selectedUnits[t]]) <= 0; selectedUnits[t] = ResourceReader
                                    .random(0, unitCount - 1)) {
                            }
                            prev = -1;
                        }
                    }
                    // Attack skills start their effect on each chosen ally.
                    for (int t = 0; t < selectedUnits.length; t++) {
                        spawnEffect(selectedUnits[t], 3, actionData.effectIds[0],
                                actionData.effectAnims[0], units[selectedUnits[t]].x, units[selectedUnits[t]].y, false);
                    }
                    if (targetCount > 1) {
                        blackFlash = true;
                    }
                }
                actionPhase = 1;
            }
            case 1 -> {
                ActionData actionData = new ActionData(enemyStats[actingEnemy].skillIds[skillSlot], 0);
                // Hits resolve only once no active effect with this id and anim is still
                // running. Effects in states 2 and 5 do not hold the phase.
                if (isFree(actionData.effectIds[0], actionData.effectAnims[0])) {
                    actionPhase = 2;
                    if (targetCount > 1) {
                        flashEffect = true;
                        impactFlash = true;
                        flashTimer = 0;
                    }
                    // One roll, with no miss chance, covers every target.
                    hitResult = pickHitResult(0, enemyStats[actingEnemy].critRate);
                }
            }
            case 2 -> {
                ActionData actionData = new ActionData(enemyStats[actingEnemy].skillIds[skillSlot], 0);
                for (int t = 0; t < targetCount; t++) {
                    // Targets take the hurt pose and a spark and are pushed 5 px right.
                    units[selectedUnits[t]].setAnim(5);
                    spawnEffect(selectedUnits[t], EFFECT_SPARK, 23, 2,
                            units[selectedUnits[t]].x, units[selectedUnits[t]].y, true);
                    units[selectedUnits[t]].x = allyPositions[selectedUnits[t]][0] + 5;
                    int attackPower = enemyStats[actingEnemy].attack;
                    int defense = 0;
                    int statusShown = 0;
                    if (actionData.statusType == 4) {
                        // For statusType 4, a roll below 25 cuts the subtracted defense by extra
                        // percent and passes statusShown 4 to the hit. A defense of 40 with extra
                        // 50 subtracts only 20.
                        if (ResourceReader.random(0, 100) < 25) {
                            defense = playerData.getDefense(allyIds[selectedUnits[t]])
                                    * (100 - actionData.extra) / 100;
                            statusShown = 4;
                        } else {
                            defense = playerData.getDefense(allyIds[selectedUnits[t]]);
                        }
                    } else {
                        defense = playerData.getDefense(allyIds[selectedUnits[t]]);
                    }
                    // Raw damage is attack scaled by the enemy's attack bonus and the skill's
                    // power percent, minus the target's defense. For example attack 50, bonus 20
                    // and power 150 give 50 * 120 * 150 / 10000 = 90, and a defense of 30 leaves
                    // 60.
                    units[selectedUnits[t]].damage = clampMinZero(
                            attackPower * (100 + enemies[actingEnemy].attackBonus)
                                    * actionData.power / 100 / 100,
                            defense);
                    if (hitResult == RESULT_MISS) {
                        units[selectedUnits[t]].damage = 0;
                    } else if (hitResult == RESULT_CRITICAL) {
                        flashEffect = true;
                        shakeEffect = true;
                        impactFlash = true;
                        flashTimer = 0;
                        units[selectedUnits[t]].damage += units[selectedUnits[t]].damage;
                    }
                    if (!skipTutorial) {
                        units[selectedUnits[t]].damage = 1;
                    }
                    units[selectedUnits[t]].showNumber(
                            units[selectedUnits[t]].numberStyle, statusShown, hitResult,
                            units[selectedUnits[t]].damage);
                    playerData.setHp(allyIds[selectedUnits[t]],
                            clampMinZero(playerData.getHp(allyIds[selectedUnits[t]]),
                                    units[selectedUnits[t]].damage));
                }
                // Hurt poses that already finished return to animation 0.
                for (int u = 0; u < unitCount; u++) {
                    if (units[u].anim == 5 && units[u].isAnimDone()) {
                        units[u].setAnim(0);
                    }
                }
                actionPhase = 3;
            }
            case 3 -> {
                for (int u = 0; u < unitCount; u++) {
                    if (units[u].anim == 5 && units[u].isAnimDone()) {
                        units[u].setAnim(0);
                    }
                }
                phaseTimer++;
                if (phaseTimer > 2) {
                    // After three frames the targets go back to their slots; fallen ones stop
                    // commanding and weak ones take pose 6.
                    for (int t = 0; t < targetCount; t++) {
                        units[selectedUnits[t]].x = allyPositions[selectedUnits[t]][0];
                    }
                    for (int t = 0; t < targetCount; t++) {
                        if (playerData.getHp(allyIds[selectedUnits[t]]) <= 0) {
                            units[selectedUnits[t]].setAnim(6);
                            allyCanCommand[selectedUnits[t]] = false;
                            continue;
                        }
                        if (playerData.getHp(allyIds[selectedUnits[t]]) <= playerData
                                .getMaxHp(allyIds[selectedUnits[t]]) * 3 / 10) {
                            units[selectedUnits[t]].setAnim(6);
                        }
                    }
                    phaseTimer = 0;
                    // Marks this enemy as having acted.
                    enemyCanAct[actingEnemy] = false;
                    actionPhase = 4;
                }
            }
            case 4 -> {
                boolean busy = false;
                for (int u = 0; u < unitCount; u++) {
                    if (units[u].anim != 5) {
                        continue;
                    }
                    if (units[u].isAnimDone()) {
                        units[u].setAnim(0);
                        continue;
                    }
                    busy = true;
                }

                // Control returns to phase 0 and the menu only after every hurt animation
                // has finished.
                if (!busy) {
                    enemyStep = 0;
                    mode = 0;
                    actionPhase = 0;
                }
            }
        }
    }

    /**
     * True when no active effect has this id and anim; effects of kind 2 and 5 never count. A
     * spark spawned with kind 5, id 23, anim 2 never blocks, while a kind 3 hit effect blocks
     * until it goes inactive.
     */
    private boolean isFree(int effectId, int anim) {
        for (int i = 0; i < effectCount; i++) {
            if (activeEffects[i].active && activeEffects[i].effectId == effectId
                    && activeEffects[i].anim == anim
                    && activeEffects[i].effectKind != 2 && activeEffects[i].effectKind != 5) {
                return false;
            }
        }

        return true;
    }

    /**
     * Decides what follows an action: victory when every enemy is at 0 HP, the next pending ally
     * when one remains (state unchanged), or the round's end, which ticks ally statuses, refreshes
     * the flags, clears the queue and starts the enemy turn.
     */
    private void advanceTurn() {
        boolean allDefeated = true;
        for (int i = 0; i < enemyStats.length; i++) {
            if (enemyStats[i].hp <= 0) {
                continue;
            }
            allDefeated = false;
            break;
        }

        // Every enemy is at 0 HP. Living allies play animation 7, and the state goes straight to
        // STATE_VICTORY without setState's resets.
        if (allDefeated) {
            menuIndex = 0;
            resultShown = false;
            bannerOffset = 0;
            bannerWaiting = false;
            rewardsPending = true;
            for (int j = 0; j < unitCount; j++) {
                if (playerData.getHp(allyIds[j]) > 0) {
                    units[j].setAnim(7);
                }
            }

            state = STATE_VICTORY;
            return;
        }
        actingAlly = 0;
        boolean found = false;
        for (int k = 0; k < allyPending.length; k++) {
            if (allyPending[k]) {
                actingAlly = k;
                found = true;
                break;
            }
        }

        if (found) {
            // A queued enemy target that has died moves to the next targetable enemy, wrapping:
            // queued 1 with targetable {0, 2} becomes 2.
            switch (commandQueue[actingAlly][0]) {
                case -1:
                    break;
                case 0:
                    commandQueue[actingAlly][1] = findNextReady(enemyTargetable, commandQueue[actingAlly][1],
                            enemyCount);
                    break;
                case 1:
                    // Only skills of kind 0 keep an enemy target in column 2. Other kinds
                    // keep their target as queued.
                    if (playerData.skills[allyIds[actingAlly]][commandQueue[actingAlly][1]].kind == KIND_ATTACK) {
                        commandQueue[actingAlly][2] = findNextReady(enemyTargetable, commandQueue[actingAlly][2],
                                enemyCount);
                    }
                    break;
                case 4:
                    commandQueue[actingAlly][1] = findNextReady(enemyTargetable, commandQueue[actingAlly][1],
                            enemyCount);
                    break;
                default:
                    break;
            }
        } else {
            // specialRequested lets update fire the special once the gauge is high enough.
            specialRequested = true;
            menuIndex = 0;
            selectedIndex = 0;
            // Count down status timers and drop the matching effects when they expire
            for (int u = 0; u < unitCount; u++) {
                // fireTimer, critTurns and hitTurns clear their bonus at 0 and drop an icon with
                // id 11 and anim 0.
                if (units[u].fireTimer > 0) {
                    units[u].fireTimer--;
                    if (units[u].fireTimer == 0) {
                        units[u].fireLevel = 0;
                        // findAllyEffectIndex returns only the first active state-4 ally effect
                        // for this unit. The icon is removed only when that first effect has the
                        // expected id and anim.
                        if (findAllyEffectIndex(u) >= 0
                                && activeEffects[findAllyEffectIndex(u)].effectKind == 4
                                && activeEffects[findAllyEffectIndex(u)].isAlly
                                && activeEffects[findAllyEffectIndex(u)].effectId == 11
                                && activeEffects[findAllyEffectIndex(u)].anim == 0) {
                            activeEffects[findAllyEffectIndex(u)].active = false;
                        }
                    }
                }
                if (units[u].critTurns > 0) {
                    units[u].critTurns--;
                    if (units[u].critTurns == 0) {
                        units[u].critBonus = 0;
                        if (findAllyEffectIndex(u) >= 0
                                && activeEffects[findAllyEffectIndex(u)].effectKind == 4
                                && activeEffects[findAllyEffectIndex(u)].isAlly
                                && activeEffects[findAllyEffectIndex(u)].effectId == 11
                                && activeEffects[findAllyEffectIndex(u)].anim == 0) {
                            activeEffects[findAllyEffectIndex(u)].active = false;
                        }
                    }
                }
                if (units[u].hitTurns > 0) {
                    units[u].hitTurns--;
                    if (units[u].hitTurns == 0) {
                        units[u].hitBonus = 0;
                        if (findAllyEffectIndex(u) >= 0
                                && activeEffects[findAllyEffectIndex(u)].effectKind == 4
                                && activeEffects[findAllyEffectIndex(u)].isAlly
                                && activeEffects[findAllyEffectIndex(u)].effectId == 11
                                && activeEffects[findAllyEffectIndex(u)].anim == 0) {
                            activeEffects[findAllyEffectIndex(u)].active = false;
                        }
                    }
                }
                if (units[u].paralyzeTurns > 0) {
                    units[u].paralyzeTurns--;
                    if (units[u].paralyzeTurns == 0) {
                        if (findAllyEffectIndex(u) >= 0
                                && activeEffects[findAllyEffectIndex(u)].effectKind == 4
                                && activeEffects[findAllyEffectIndex(u)].isAlly
                                && activeEffects[findAllyEffectIndex(u)].effectId == 24
                                && activeEffects[findAllyEffectIndex(u)].anim == 1) {
                            activeEffects[findAllyEffectIndex(u)].active = false;
                        }
                    }
                }
                if (units[u].poisonTurns > 0) {
                    units[u].poisonTurns--;
                    // Poison damage decays to two thirds each round with integer division, so 30 becomes
                    // 20, then 13, then 8. It is forced to 0 when the timer ends.
                    units[u].poisonDamage = (units[u].poisonDamage << 1) / 3;
                    if (units[u].poisonTurns == 0) {
                        units[u].poisonDamage = 0;
                        if (findAllyEffectIndex(u) >= 0
                                && activeEffects[findAllyEffectIndex(u)].effectKind == 4
                                && activeEffects[findAllyEffectIndex(u)].isAlly
                                && activeEffects[findAllyEffectIndex(u)].effectId == 24
                                && activeEffects[findAllyEffectIndex(u)].anim == 2) {
                            activeEffects[findAllyEffectIndex(u)].active = false;
                        }
                    }
                }
                if (units[u].confuseTurns > 0) {
                    units[u].confuseTurns--;
                    if (units[u].confuseTurns == 0
                            && findAllyEffectIndex(u) >= 0
                            && activeEffects[findAllyEffectIndex(u)].effectKind == 4
                            && activeEffects[findAllyEffectIndex(u)].isAlly
                            && activeEffects[findAllyEffectIndex(u)].effectId == 24
                            && activeEffects[findAllyEffectIndex(u)].anim == 0) {
                        activeEffects[findAllyEffectIndex(u)].active = false;
                    }
                }
                // Once no paralysis, poison or confusion remains, any leftover status icon goes.
                clearIdleEffects(u);
            }

            refreshActableUnits();
            refreshReadyFlags();
            // The queue is emptied for the next round.
            for (int row = 0; row < commandQueue.length; row++) {
                for (int col = 0; col < commandQueue[row].length; col++) {
                    commandQueue[row][col] = -1;
                }
            }

            enemyStep = 0;
            state = STATE_ENEMY_TURN;
        }
    }

    /**
     * Applies an item to one ally and stores the gain in damage for the popup. Effects 0 to 2
     * restore HP and MP, and 3 adds to the value read by getRage; effect 2 has no HP check, so it
     * also works on fallen allies.
     */
    private void applyItem(DrugData item, int unitIndex) {
        if (item.effect == 0 || item.effect == 1 || item.effect == 2) {
            if (item.effect == 2) {
                // amount and mpPercent both at 100 mean a full restore: HP and MP go to max and the
                // gauge to 100. damage records the HP actually gained.
                if (item.amount == 100 && item.mpPercent == 100) {
                    units[unitIndex].damage = clampMax(
                            playerData.getHp(allyIds[unitIndex]),
                            playerData.getMaxHp(allyIds[unitIndex]),
                            playerData.getMaxHp(allyIds[unitIndex]))
                            - playerData.getHp(allyIds[unitIndex]);
                    playerData.setHp(allyIds[unitIndex],
                            playerData.getMaxHp(allyIds[unitIndex]));
                    playerData.setMp(allyIds[unitIndex],
                            playerData.getMaxMp(allyIds[unitIndex]));
                    playerData.setRage(allyIds[unitIndex], 100);
                    units[unitIndex].setAnim(0);
                    return;
                }
                // damage records the HP actually gained after the cap. Max HP 200, amount 30,
                // flatHp 10 and HP 150 give min(150 + 70, 200) - 150 = 50.
                units[unitIndex].damage = clampMax(
                        playerData.getHp(allyIds[unitIndex]),
                        playerData.getMaxHp(allyIds[unitIndex]) * item.amount
                                / 100 + item.flatHp,
                        playerData.getMaxHp(allyIds[unitIndex]))
                        - playerData.getHp(allyIds[unitIndex]);
                playerData.setHp(allyIds[unitIndex],
                        clampMax(playerData.getHp(allyIds[unitIndex]),
                                playerData.getMaxHp(allyIds[unitIndex])
                                        * item.amount / 100
                                        + item.flatHp,
                                playerData.getMaxHp(allyIds[unitIndex])));
                playerData.setMp(allyIds[unitIndex],
                        clampMax(playerData.getMp(allyIds[unitIndex]),
                                playerData.getMaxMp(allyIds[unitIndex])
                                        * item.mpPercent / 100
                                        + item.flatMp,
                                playerData.getMaxMp(allyIds[unitIndex])));
                if (playerData.getHp(allyIds[unitIndex]) > playerData
                        .getMaxHp(allyIds[unitIndex]) * 3 / 10) {
                    units[unitIndex].setAnim(0);
                    return;
                }
                units[unitIndex].setAnim(6);
            } else if (playerData.getHp(allyIds[unitIndex]) > 0) {
                // A living ally is helped only by HP-only items (amount above 0, mpPercent 0) or
                // MP-only items (amount 0, mpPercent above 0). Other combinations change nothing.
                if (item.amount > 0 && item.mpPercent == 0) {
                    units[unitIndex].damage = clampMax(
                            playerData.getHp(allyIds[unitIndex]),
                            playerData.getMaxHp(allyIds[unitIndex])
                                    * item.amount / 100
                                    + item.flatHp,
                            playerData.getMaxHp(allyIds[unitIndex]))
                            - playerData.getHp(allyIds[unitIndex]);
                    playerData.setHp(allyIds[unitIndex],
                            clampMax(playerData.getHp(allyIds[unitIndex]),
                                    playerData.getMaxHp(allyIds[unitIndex])
                                            * item.amount / 100
                                            + item.flatHp,
                                    playerData.getMaxHp(allyIds[unitIndex])));
                    if (playerData.getHp(allyIds[unitIndex]) > playerData
                            .getMaxHp(allyIds[unitIndex]) * 3
                            / 10) {
                        units[unitIndex].setAnim(0);
                        return;
                    }
                    units[unitIndex].setAnim(6);
                } else if (item.amount == 0 && item.mpPercent > 0) {
                    units[unitIndex].damage = clampMax(
                            playerData.getMp(allyIds[unitIndex]),
                            playerData.getMaxMp(allyIds[unitIndex])
                                    * item.mpPercent / 100
                                    + item.flatMp,
                            playerData.getMaxMp(allyIds[unitIndex]))
                            - playerData.getMp(allyIds[unitIndex]);
                    playerData.setMp(allyIds[unitIndex],
                            clampMax(playerData.getMp(allyIds[unitIndex]),
                                    playerData.getMaxMp(allyIds[unitIndex])
                                            * item.mpPercent / 100
                                            + item.flatMp,
                                    playerData.getMaxMp(allyIds[unitIndex])));
                }
            }
        } else if (item.effect == 3) {
            // Effect 3 adds amount to the gauge, capped at 100; damage records the rage gained.
            units[unitIndex].damage = clampMax(playerData.getRage(allyIds[unitIndex]), item.amount, 100)
                    - playerData.getRage(allyIds[unitIndex]);
            playerData.setRage(allyIds[unitIndex],
                    clampMax(playerData.getRage(allyIds[unitIndex]), item.amount, 100));
        }
    }

    /**
     * Plays one melee attack of ally unit on enemy target in steps 0 to 4; state 8 uses it for
     * command 0 and state 13 for a confused ally hitting an enemy. Step 4 clears attackStep and
     * calls advanceTurn.
     */
    private void runUnitAction(int unit, int target) {
        switch (attackStep) {
            case 0 -> {
                // Step 0 moves the ally onto the enemy 2 px lower and starts attack pose 2.
                units[unit].x = enemies[target].x;
                units[unit].y = enemies[target].y + 2;
                units[unit].setAnim(2);
                attackStep = 1;
            }
            case 1 -> {
                if (units[unit].isAnimDone()) {
                    enemies[target].x = enemyPositions[target][0] - 5;
                    units[unit].setAnim(3);
                    hitResult = 0;
                    phaseTimer = 0;
                    // The miss chance is the enemy's evasion less the ally's accuracy and
                    // hitBonus. The doubling chance is the ally's critical plus its critBonus. Both
                    // are percentages.
                    hitResult = pickHitResult(
                            enemyStats[target].evasion - playerData.getAccuracy(allyIds[unit]) - units[unit].hitBonus,
                            playerData.getCritical(allyIds[unit]) + units[unit].critBonus);
                    attackStep = 2;
                }
            }
            case 2 -> {
                if (units[unit].isAnimDone()) {
                    hitDisplayActive = true;
                    comboTimer = 0;
                    comboCount++;
                    playerData.specialGauge++;
                    int baseDamage = ResourceReader.random(playerData.getMinAttack(allyIds[unit]),
                            playerData.getMaxAttack(allyIds[unit]));
                    // Damage is a roll between the ally's min and max attack raised by its attack
                    // bonus, minus the enemy's defense, floored at zero. A roll of 80 with bonus 25
                    // gives 100, and defense 30 leaves 70.
                    enemies[target].damage = clampMinZero(
                            baseDamage * (100 + units[unit].attackBonus) / 100,
                            enemyStats[target].defense);
                    if (hitResult == RESULT_MISS) {
                        enemies[target].damage = 0;
                    } else if (hitResult == RESULT_CRITICAL) {
                        flashEffect = true;
                        shakeEffect = true;
                        impactFlash = true;
                        flashTimer = 0;
                        enemies[target].damage += enemies[target].damage;
                    }
                    enemies[target].showNumber(
                            enemies[target].numberStyle, 0, hitResult, enemies[target].damage);
                    // Only a landed hit plays the hurt animation and spark.
                    if (hitResult != RESULT_MISS) {
                        if (enemyKinds[target][0] == 24) {
                            enemies[target].setAnim(18);
                        } else {
                            enemies[target].setAnim(2);
                        }
                        spawnEffect(target, EFFECT_SPARK, 23, 2, enemies[target].x, enemies[target].y, false);
                    }
                    enemyStats[target].hp = clampMinZero(
                            enemyStats[target].hp, enemies[target].damage);
                    if (playerData.getHp(allyIds[unit]) <= playerData
                            .getMaxHp(allyIds[unit]) * 3 / 10) {
                        units[unit].setAnim(6);
                    } else {
                        units[unit].setAnim(0);
                    }
                    units[unit].x = allyPositions[unit][0];
                    units[unit].y = allyPositions[unit][1];
                    attackStep = 3;
                }
                // phaseTimer is zeroed on every frame this step waits.
                phaseTimer = 0;
            }
            case 3 -> {
                // Step 3 waits for the enemy's animation, returns it to idle and removes it at 0
                // HP.
                if (enemies[target].isAnimDone()) {
                    if (enemyKinds[target][0] == 24) {
                        enemies[target].setAnim(16);
                    } else {
                        enemies[target].setAnim(0);
                    }
                    if (enemyStats[target].hp <= 0) {
                        clearEnemyStatus(target);
                        spawnEffect(target, 2, 20, 0, enemies[target].x, enemies[target].y, false);
                        enemies[target].active = false;
                        enemyCanAct[target] = false;
                        enemyTargetable[target] = false;
                    }
                    phaseTimer = 0;
                    attackStep = 4;
                }
            }
            case 4 -> {
                menuIndex = 0;
                attackStep = 0;
                confuseStep = 0;
                allyPending[unit] = false;
                advanceTurn();
            }
        }
    }

    /**
     * Once paralysis, poison and confusion have all run out, this resets the poison damage and deactivates the
     * unit's first state-4 ally effect, whatever its id.
     */
    private void clearIdleEffects(int i) {
        if (units[i].paralyzeTurns == 0 && units[i].poisonTurns == 0
                && units[i].confuseTurns == 0) {
            units[i].poisonDamage = 0;
            if (findAllyEffectIndex(i) >= 0
                    && activeEffects[findAllyEffectIndex(i)].effectKind == 4
                    && activeEffects[findAllyEffectIndex(i)].isAlly) {
                activeEffects[findAllyEffectIndex(i)].active = false;
            }
        }
    }

    /**
     * Returns the slot of the first active ally status effect (kind 4) owned by unitIndex, or -1.
     * Any exception while scanning is printed and also gives -1.
     */
    private int findAllyEffectIndex(int unitIndex) {
        try {
            for (int i = 0; i < effectCount; i++) {
                if (activeEffects[i].active && activeEffects[i].isAlly
                        && activeEffects[i].effectKind == 4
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

    /**
     * Same search for enemy-side status effects (isAlly false) owned by enemy i.
     */
    private int findEnemyEffectIndex(int i) {
        try {
            for (int j = 0; j < effectCount; j++) {
                if (activeEffects[j].active && !activeEffects[j].isAlly
                        && activeEffects[j].effectKind == 4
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
     * Clears paralysis, poison and confusion only. Fire, crit and hit bonuses and timers are left as they
     * are.
     */
    private void clearStatusCounters(int i) {
        units[i].paralyzeTurns = 0;
        units[i].poisonDamage = 0;
        units[i].poisonTurns = 0;
        units[i].confuseTurns = 0;
    }

    /**
     * Clears an enemy's statuses and switches off its first status icon; used before a new status
     * lands and when it is defeated.
     */
    private void clearEnemyStatus(int i) {
        enemies[i].paralyzeTurns = 0;
        enemies[i].poisonDamage = 0;
        enemies[i].poisonTurns = 0;
        enemies[i].confuseTurns = 0;
        int effectIndex;
        if ((effectIndex = findEnemyEffectIndex(i)) >= 0) {
            activeEffects[effectIndex].active = false;
        }
    }

    /**
     * Walks backward from index to the nearest true flag, wrapping to count - 1; index -1 starts
     * at the end. Flags {T, F, T} from 1 give 0, from -1 give 2. At least one flag must be true,
     * or the recursion does not end.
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
     * Walks forward to the nearest true flag, wrapping to 0; an index past the end starts at 0.
     * Flags {F, T, F} from 2 give 1. At least one flag must be true.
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
     * Checks the miss chance first, so a miss is never also a critical; both are percents passed
     * to chance(x, 100).
     */
    private static int pickHitResult(int missChance, int critChance) {
        if (ResourceReader.chance(missChance, 100)) {
            return RESULT_MISS;
        }
        if (ResourceReader.chance(critChance, 100)) {
            return RESULT_CRITICAL;
        }
        return 0;
    }

    /**
     * value minus amount, floored at 0: (80, 50) gives 30 and (50, 80) gives 0.
     */
    private static int clampMinZero(int value, int amount) {
        int i = 0;
        if (value - amount >= 0) {
            i = value - amount;
        }
        return i;
    }

    /**
     * value plus amount, capped at max: (90, 20, 100) gives 100 and (60, 20, 100) gives 80.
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
     * Allies with HP above 0 and no paralysis can act this round. commandOrder receives their
     * indices in order. For example, HP {10, 0, 5} with paralysis {0, 0, 2} gives {0}.
     */
    public final void refreshActableUnits() {
        int k = 0;
        for (int i = 0; i < allyCanCommand.length; i++) {
            if (playerData.getHp(allyIds[i]) > 0 && units[i].paralyzeTurns <= 0) {
                allyCanCommand[i] = true;
                // allyPending mirrors allyCanCommand here, so every able ally starts the round
                // pending.
                allyPending[i] = true;
                k++;
            } else {
                allyCanCommand[i] = false;
                allyPending[i] = false;
            }
        }

        commandOrder = new int[k];
        int l = 0;
        for (int j = 0; j < allyCanCommand.length; j++) {
            if (playerData.getHp(allyIds[j]) > 0 && units[j].paralyzeTurns <= 0) {
                commandOrder[l++] = j;
            }
        }

    }

    /**
     * Opens command entry for the first ally still needing a command; when none is left it clears
     * the combo display and switches to state 8 to play the queue.
     */
    private void startNextUnit() {
        boolean found = false;
        for (int i = 0; i < allyCanCommand.length; i++) {
            if (!allyCanCommand[i]) {
                continue;
            }
            selectedIndex = i;
            found = true;
            break;
        }

        if (found) {
            setState(0);
        } else {
            comboCount = 0;
            comboTimer = 0;
            hitDisplayActive = false;
            comboBanner.setAnim(0);
            setState(8);
        }
    }

    /**
     * enemyCanAct marks enemies that can act, so paralysis excludes them. enemyTargetable marks enemies that
     * can be targeted, which ignores paralysis.
     */
    public final void refreshReadyFlags() {
        for (int i = 0; i < enemyCanAct.length; i++) {
            if (!enemies[i].active || enemies[i].paralyzeTurns > 0) {
                enemyCanAct[i] = false;
            } else {
                enemyCanAct[i] = true;
            }
        }

        for (int j = 0; j < enemyTargetable.length; j++) {
            if (!enemies[j].active) {
                enemyTargetable[j] = false;
            } else {
                enemyTargetable[j] = true;
            }
        }

    }

    /**
     * Creates an effect unit at (x, y + 5) with the sprite for effectId and animation anim, owned
     * by ownerIndex on the side given by isAlly, and files it in activeEffects.
     */
    private void spawnEffect(int ownerIndex, int kind, int effectId, int anim, int x, int y,
            boolean isAlly) {
        BattleUnit actor;
        (actor = new BattleUnit(effectSprites[effectId - 1], ownerIndex, kind, x,
                y + 5)).effectId = effectId;
        actor.isAlly = isAlly;
        actor.setAnim(anim);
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

        if (!placed) {
            activeEffects[effectCount++] = actor;
        }
    }
}
