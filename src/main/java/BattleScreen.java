import javax.microedition.lcdui.Image;

// 战斗画面: 负责战斗单位, 精灵与图片的初始化, 加载与释放
public final class BattleScreen {
	private int state = -1;// 战斗屏幕所处的状态
	private int unitCount = 0;// 我方单位总数
	private int enemyCount = 0;// 敌方单位总数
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
	private int attackerIndex = 0;
	private int defenderIndex = 0;
	private int quantity = 0;
	private byte byteFlag = 0;
	private int[][] dropList = null;
	private int dropCount = 0;
	private int bonusTotal = 0;
	private Item currentItem = null;
	private int scrollX = 0;
	private int scrollY = 0;
	private int[][] damageTable = null;
	private int introTimer2 = 0;
	private int targetCount;
	private int[] selectedUnits = null;
	private boolean actionDone = false;
	private int actionTimer = 0;
	private int actingIndex = 0;
	private String actionName = "";
	private boolean counterAttack = false;
	private int flashTimer = 0;
	private Image flashImage = null;
	private Image[] buffIcons = null;// 增减益buff图标
	private boolean boostActive = false;
	private boolean canMove = false;
	private boolean blackFlash = false;
	private boolean isPaused = false;
	private boolean animating = false;
	private int selectedMenu = 0;
	private boolean actionPending = false;
	private int flashCounter = 0;
	private int animTimer = 0;
	private int actionSteps = 0;
	private int comboLimit = 0;
	private boolean critical = false;
	private SpriteData comboEffectSprite = null;
	private int attackTimer = 0;
	private boolean attackQueued = false;
	private int chainCount = 0;
	private PartyData playerData = null;// 存取单位数据
	private BattleData battleData = null;
	private EnemyInfo[] enemyPoints = null;
	private SpriteActor[] units = null;// 我方精灵
	private SpriteData[] allySprites = null;
	private SpriteActor[] enemies = null;// 敌方精灵
	private SpriteData[] enemyBank = null;
	private SpriteActor[] activeEffects = new SpriteActor[100];
	private int effectCount = 0;
	public SpriteData[] effectSprites = null;
	private SpriteData emoteSprite = null;
	private boolean isEmoting = false;
	private int lockedIndex = -1;
	private boolean isLocked = false;
	private SpriteActor cursorSprite = null;
	private SpriteData pointerSprite = null;
	private ItemMenu itemMenu = null;
	private SpriteData bossPanel = null;
	private Image[] tileImages = null;
	// 我方单位起始位置
	private static final int[][] allyBasePositions = { { 180, 160 }, { 170, 200 }, { 180, 240 } };
	// 敌方单位起始位置
	private static final int[][] enemyBasePositions = { { 60, 159 }, { 50, 189 }, { 40, 229 }, { 80, 174 },
			{ 60, 214 } };
	private static final int[][] dropTables = { { 0, 1, 3, 4, 5, 16, 17, 18, 19, 20, 35 },
			{ 6, 7, 8, 9, 10, 21, 22, 23, 24, 25, 26, 34 }, { 11, 12, 13, 27, 28, 29, 30, 31, 32, 33, 36 } };
	private static final int[][] hitPositions = { { 29, 160 }, { 29, 206 }, { 76, 122 }, { 76, 235 }, { 125, 160 },
			{ 125, 209 } };
	// 项目说明
	private final String[] descriptions = { "一般的攻击对敌人造成物理伤害，等级越高，装备越好，对敌人造成的伤害越高。每次普通攻击使本回合连击数+1。",
			"玩家使用特殊技能攻击敌人或者治疗，复活本方队员。所有攻击技能分多段伤害，每次伤害记为1连击。当我方角色连续以同一单位为攻击目标时，连击数可累计。连击数只在同一目标敌物身上累积。变更目标时，连击数清零。连击数达到规定值时，会触发阵法效果。连击数可积累为阵法值。每一次连击记为1点阵法值。如更换阵法，当前阵法积累的连击数清零。治疗技能和复活辅助技能没有连击数，同时技能可以对敌人造成包括混乱，中毒，冰冻等负面效果或者给自己队员提供提高战斗力的增益效果。",
			"商城提供的药品都是绝对超值而且效果倍增的药物，玩家购买以后可以在“物品”一栏查看并且使用，能够让你在战斗中反败为胜。",
			"玩家使用物品帮助战斗，物品分为恢复生命值，恢复法力值，复活以及解除混乱，中毒，冰冻等负面效果。",
			"使用擒拿可以让你瞬间降服敌人，同时获得一定数量的胆魄值，胆魄值是用来加工合成的重要材料，一般擒拿对血量不多的敌人使用成功几率会大大提高，对满血的敌人成功率很低，对boss无效。" };
	private String[] messages = null;
	private int lastAction = 0;
	private int[][] allyPositions = null;// 我方单位位置
	private int[][] enemyPositions = null;// 敌方单位位置
	private int[][] unitKinds = null;// 怪兽种类
	private int[] allyIds = null;// 我方单位编号
	private int[][] commandQueue = null;// 战斗指令队列, -1 = 无
	private boolean[] allyActive = null;
	private int[] actionDelays = null;
	private boolean[] allyAlive = null;// 我方每个单位是否存活
	private boolean[] enemyAlive = null;// 敌方每个单位是否存活
	private boolean[] enemyHit = null;
	private Image[] attackIcons = null;
	private Image[] alternateIcons = null;
	private Image[] menuIcons = null;
	private Image[] nameIcons = null;
	private Image[] hudIcons = null;
	private Image[] battleImages;
	private Image[] backdropImage;
	private Image[] dialogFrames;
	private Image[] headImages;
	private boolean confirmPending = false;
	private int idleTimer;
	private boolean isAutoMode = false;
	private boolean canSummon = false;
	private boolean autoMode = false;
	private int introTimer = 0;
	boolean battleOver = false;
	private boolean actorReady = false;
	private boolean isAttackPhase = false;
	private boolean isDefending = false;
	private int activeIndex = 0;
	private int cursorIndex = 0;
	private boolean isSelectingTarget = false;
	private boolean isSelectingSkill = false;
	private boolean isMoving = false;
	private boolean confirmed = false;
	private int animSpeed = 0;
	private boolean isDirty = false;

	/**
	 * The constructor only stores its arguments. Arrays and images are created by initBattle,
	 * loadSprites and loadImages.
	 */
	BattleScreen(BattleData battleData, int[] allyIds, int[][] unitKinds, boolean isAutoMode, boolean canSummon,
			boolean autoMode) {
		this.battleData = battleData;
		this.unitKinds = unitKinds;
		this.allyIds = allyIds;
		this.isAutoMode = isAutoMode;
		this.canSummon = canSummon;
		this.autoMode = autoMode;
		introTimer = 0;
		battleOver = false;
	}

	/**
	 * 初始化战斗状态/要素
	 */
	public final void initBattle(PartyData battleState, int unitTotal, int enemyTotal) {
		unitCount = unitTotal;
		enemyCount = enemyTotal;
		playerData = battleState;
		enemyPoints = new EnemyInfo[enemyTotal];
		allyPositions = new int[unitTotal][2];
		enemyPositions = new int[enemyTotal][2];
		allyAlive = new boolean[unitTotal];
		enemyAlive = new boolean[enemyTotal];
		enemyHit = new boolean[enemyTotal];
		allyActive = new boolean[unitTotal];
		idleTimer = 0;
		for (int i = 0; i < enemyPoints.length; i++) {
			// unitKinds needs at least enemyTotal rows. Column 0 is the kind, which also picks the
			// sprite in loadSprites, and column 1 is passed on to EnemyInfo.
			enemyPoints[i] = new EnemyInfo(unitKinds[i][0], unitKinds[i][1]);
		}
		// Only 1 to 3 allies get positions; any other count leaves every entry at (0, 0). With one
		// ally, base slot 1 (the middle) is used.
		switch (unitTotal) {
		case 1:
			allyPositions[0][0] = allyBasePositions[1][0];
			allyPositions[0][1] = allyBasePositions[1][1];
			break;
		case 2:
			for (int i = 0; i < allyPositions.length; i++) {
				// With two allies, i << 1 maps them to base slots 0 and 2, so they take the top
				// and bottom places and leave the middle one empty.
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
		// Enemies follow the same scheme: one uses slot 1, two use slots 0 and 2, and three or
		// more copy slots by index. enemyTotal must be at most 5, because enemyBasePositions has
		// only five rows.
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
		// Each ally has four command slots. All start at -1, meaning empty.
		commandQueue = new int[unitTotal][4];
		for (int i = 0; i < commandQueue.length; i++) {
			for (int index = 0; index < commandQueue[i].length; index++) {
				commandQueue[i][index] = -1;
			}
		}
		dialogFrames = new Image[3];
		for (int i = 0; i < dialogFrames.length; i++) {
			dialogFrames[i] = ResourceLoader.loadImage(new StringBuffer().append("/battle/hh").append(i).append(".png").toString());
		}
		headImages = new Image[4];
		for (int i = 0; i < headImages.length; i++) {
			headImages[i] = ResourceLoader.loadImage(new StringBuffer().append("/battle/head/tx").append(i).append(".png").toString());
		}// 头像
		flashImage = ResourceLoader.loadImage("/battle/s_eff/22.png");
		boostActive = false;
	}

	/**
	 * 加载我方与敌方的精灵
	 */
	public final void loadSprites() {
		// This relies on the arrays and positions allocated by initBattle, so initBattle must run
		// first.
		allySprites = new SpriteData[unitCount];
		enemyBank = new SpriteData[enemyCount];
		units = new SpriteActor[unitCount];
		for (int i = 0; i < unitCount; i++) {
			// Only ids 0 to 3 have paths. Any other id gets two empty strings.
			allySprites[i] = new SpriteData(getSpritePaths(allyIds[i])[0], getSpritePaths(allyIds[i])[1]);
			// Allies are created 80 pixels to the right of their slot. Enemies are placed exactly
			// on theirs.
			units[i] = new SpriteActor(allySprites[i], 0, allyPositions[i][0] + 80, allyPositions[i][1]);
			// 阵亡或血量不超过三成时使用动作6
			if (playerData.getHp(allyIds[i]) <= 0) {
				units[i].setAction(6);
				allyAlive[i] = false;
			} else if (playerData.getHp(allyIds[i]) <= (playerData.getMaxHp(allyIds[i]) * 3) / 10) {
				units[i].setAction(6);
			}
		}
		enemies = new SpriteActor[enemyCount];
		for (int i = 0; i < enemyCount; i++) {
			enemyBank[i] = new SpriteData(BattleData.getEnemySpritePaths(unitKinds[i][0])[0], BattleData.getEnemySpritePaths(unitKinds[i][0])[1]);
			enemies[i] = new SpriteActor(enemyBank[i], 1, enemyPositions[i][0], enemyPositions[i][1]);
			// Enemy kind 24 starts with action 16. Every other kind starts with action 0.
			if (unitKinds[i][0] == 24)
				enemies[i].setAction(16);
			else
				enemies[i].setAction(0);
		}
		pointerSprite = new SpriteData("/battle/shouzhi.sprite", "/battle/shouzhi.png");
		cursorSprite = new SpriteActor(pointerSprite, -1, 0, 0);
		// All 100 effect slots are cleared and the count reset, so effects from an earlier battle
		// are not carried over.
		for (int i = 0; i < activeEffects.length; i++) {
			activeEffects[i] = null;
		}
		effectCount = 0;
		// Every scene actor is switched to action 6 when the battle sprites are loaded.
		for (int i = 0; i < battleData.sceneActors.length; i++) {
			battleData.sceneActors[i].setAction(6);
		}
		emoteSprite = new SpriteData("/npc/biaoq.sprite", "/npc/biaoq.png");// 表情
		bossPanel = new SpriteData("/battle/zhenfa.sprite", "/battle/zhenfa.png");
		isEmoting = false;
		lockedIndex = -1;
		isLocked = false;
		comboEffectSprite = new SpriteData("/battle/lianji.sprite", "/battle/lianji.png");
	}

	/**
	 * Only the ally, enemy and pointer sprites are released. The emote, boss panel and combo
	 * sprites stay loaded.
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
		String[] ss = { "", "" };
		switch (spriteId) {
		case 0:
			ss[0] = "/spr/31.sprite";
			ss[1] = "/spr/31.png";
			break;
		case 1:
			ss[0] = "/spr/26.sprite";
			ss[1] = "/spr/26.png";
			break;
		case 2:
			ss[0] = "/spr/32.sprite";
			ss[1] = "/spr/32.png";
			break;
		case 3:
			ss[0] = "/spr/25.sprite";
			ss[1] = "/spr/25.png";
			break;
		default:
			break;
		}
		return ss;
	}

	/**
	 * 加载战斗所需图片, 参数为战斗背景编号
	 */
	public final void loadImages(int battleId) {
		// The backdrop is loaded only once. It survives later loadImages calls until unloadImages
		// clears it. Slots 0 to 2 come from dk0 to dk2, and slot 3 from bj0.
		if (backdropImage == null) {
			backdropImage = new Image[4];
			// The loop stops one short of the end because slot 3 is filled from a different file
			// below.
			for (int i = 0; i < backdropImage.length - 1; i++) {
				backdropImage[i] = ResourceLoader.loadImage(new StringBuffer().append("/ui/dk").append(i).append(".png").toString());
			}
			backdropImage[3] = ResourceLoader.loadImage("/ui/bj0.png");
		}
		// Unlike the backdrop, these images and all the icon arrays below are reloaded on every
		// call.
		tileImages = new Image[3];
		for (int i = 0; i < tileImages.length; i++) {
			tileImages[i] = ResourceLoader.loadImage(new StringBuffer().append("/ui/ts").append(i).append(".png").toString());
		}
		battleImages = null;
		// battleImages has 19 slots, but only 0, 5, 6, 10, 11, 15, 16 and 17 are filled here. The
		// rest stay null.
		battleImages = new Image[19];
		battleImages[0] = ResourceLoader.loadImage(new StringBuffer().append("/battle/b_bat/").append(battleId).append(".png").toString());
		battleImages[5] = ResourceLoader.loadImage("/battle/a_num.png");
		battleImages[6] = ResourceLoader.loadImage("/battle/b_num.png");
		battleImages[10] = ResourceLoader.loadImage("/battle/ahm_cao.png");
		battleImages[11] = ResourceLoader.loadImage("/battle/hm_cao.png");
		battleImages[15] = ResourceLoader.loadImage("/battle/h_num.png");
		battleImages[16] = ResourceLoader.loadImage("/battle/sanb.png");
		battleImages[17] = ResourceLoader.loadImage("/battle/bo_num.png");
		attackIcons = null;
		attackIcons = new Image[6];
		attackIcons[0] = ResourceLoader.loadImage("/battle/zi/gj2.png");
		attackIcons[1] = ResourceLoader.loadImage("/battle/zi/jn2.png");
		attackIcons[2] = ResourceLoader.loadImage("/battle/zi/sd2.png");
		attackIcons[3] = ResourceLoader.loadImage("/battle/zi/wp2.png");
		attackIcons[4] = ResourceLoader.loadImage("/battle/zi/fy2.png");
		attackIcons[5] = ResourceLoader.loadImage("/battle/zi/ms2.png");
		alternateIcons = null;
		alternateIcons = new Image[6];
		alternateIcons[0] = ResourceLoader.loadImage("/battle/zi/gj1.png");
		alternateIcons[1] = ResourceLoader.loadImage("/battle/zi/jn1.png");
		alternateIcons[2] = ResourceLoader.loadImage("/battle/zi/sd1.png");
		alternateIcons[3] = ResourceLoader.loadImage("/battle/zi/wp1.png");
		alternateIcons[4] = ResourceLoader.loadImage("/battle/zi/fy1.png");
		alternateIcons[5] = ResourceLoader.loadImage("/battle/zi/ms1.png");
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
		nameIcons = new Image[4];
		for (int i = 0; i < nameIcons.length; i++) {
			nameIcons[i] = ResourceLoader.loadImage(new StringBuffer().append("/battle/head/name").append(i).append(".png").toString());
		}
		hudIcons = new Image[7];
		for (int i = 0; i < hudIcons.length; i++) {
			hudIcons[i] = ResourceLoader.loadImage(new StringBuffer().append("/battle/puff/puff").append(i).append(".png").toString());
		}
	}

	/**
	 * Only the backdrop and battleImages are released. The icon and tile arrays stay referenced
	 * until the next loadImages replaces them.
	 */
	public final void unloadImages() {
		backdropImage = null;
		battleImages = null;
	}

}
