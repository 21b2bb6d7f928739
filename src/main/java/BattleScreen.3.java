import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle screen drawing for the result, shop, item, skill and command views. The "mode" field
 * picks the sub-view in each menu, and "menuIndex" picks the highlighted row or icon.
 */
public final class BattleScreen{

  private int state=-1;
  private int unitCount=0,enemyCount=0;
  private int selectedIndex=0,activeIndex=0;

  private int menuIndex=0,menuMode=0,currentGroup=0;

  private int animFrame=0,effectTimer=0;

  private int mode=0,animPhase=0;
  private int flagCounter = 0;

  private int quantity=0;
  private byte byteFlag=0;
  
  private int[][] dropList = null;
  private int dropCount=0;
  private DrugData currentItem = null;
  private int scrollX=0;
  private int[][] damageTable=null;

  private int introTimer=0;
  private int[] selectedUnits=null;//选中单位
  private boolean actionDone=false;
  private boolean counterAttack=false;
  private boolean blackFlash=false;
  private int animTimer=0;
  private int chainCount=0;
  private BattleState playerData = null;
  private GameConfig battleData = null;
  private BattleUnit[] units = null;
  private BattleUnit[] enemies = null;
  private Skill[] enemyBank = null;
  private BattleUnit cursorSprite = null;
  private Shop itemMenu = null;
  private String[] messages = null;
  private int lastAction=0;
  private int[][] allyPositions = null;
  private int[][] enemyPositions = null;
  private int[] allyIds = null;
  private Image[] attackIcons = null;
  private Image[] alternateIcons = null;
  private Image[] menuIcons = null;
  private Image[] backdropImage;
  private int slideOffset=0;
  private boolean isSelectingTarget=false;
  private boolean isDirty=false;

  
    /**
     * Draws the post-battle panel. menuIndex 0 lists the drops and 1 shows one level-up. The panel
     * slides in from the left as slideOffset grows from 0 (left starts at -200), but its text
     * stays centred at x 120.
     */
    private void drawResultPanel(Graphics graphics) {
        switch (menuIndex) {
        case 0:
            int left = -200 + slideOffset;
            // One 22px row per drop below a 52px header. For example, 3 drops give a 118px panel.
            int height = 52 + dropCount * 22;
            ResourceReader.drawPanel(graphics, backdropImage, 0xfde7c0, left, 80, 160, height);
            if (isSelectingTarget) {
                graphics.setColor(0x442828);
                // Anchor 17 is TOP|HCENTER, so x 120 centres text on the 240px screen.
                graphics.drawString("获得物品", 120, 85, 17);
                graphics.drawLine(left + 12, 107, left + 160 - 12, 107);
                // With no drops, a single placeholder row is drawn in place of the list.
                if (dropCount == 0) {
                    graphics.drawString("无", 120, 108, 17);
                } else {
                    for (int k = 0; k < dropCount; k++) {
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
            int scroll = scrollX;
            int width = 160;
            Graphics canvas = graphics;
            BattleScreen self = this;
            int slide = -200 + self.slideOffset;
            // Seven rows: title, level change and four stat lines. Hero id 0 with isDirty adds an
            // eighth row for the learned formation.
            int slot = 7;
            if (self.isDirty && self.allyIds[self.damageTable[scroll][0]] == 0) {
                        slot = 8;
            }
            // Height 8 + slot*22: 162px for 7 rows, 184px for 8.
            ResourceReader.drawPanel(canvas, self.backdropImage, 0xfde7c0, slide, 80, width, 8 + slot * 22);
                               if (self.isSelectingTarget) {
                                   canvas.setColor(0x442828);
                                   canvas.drawString(self.playerData.heroNames[self.allyIds[self.damageTable[scroll][0]]] + "升级",
                                           120, 85, 17);

                                   canvas.setColor(0x01c521);
                                   canvas.drawString(self.units[self.damageTable[scroll][0]].level + "级->"
                                           + self.playerData.getLevel(self.allyIds[self.damageTable[scroll][0]]) + "级", 120,
                                           106, 17);
                                  
                                   // Levels gained in this battle are the stored level minus the
                                   // level the unit entered with. Each stat line multiplies this
                                   // by a per-level growth column.
                                   int levelGain = self.playerData.getLevel(self.allyIds[self.damageTable[scroll][0]]) - self.units[self.damageTable[scroll][0]].level;
                                   // Growth columns: 13 attack, 15 life, 16 energy, 14 defence.
                                   // For example, a gain of 2 with 5 in column 13 shows "攻击+10".
                                   ResourceReader.drawOutlinedString(canvas,"攻击+"+ levelGain * self.playerData.stats[self.allyIds[self.damageTable[scroll][0]]][13], 120,128, 0x732712, 0xffffff, 17);
                                   ResourceReader.drawOutlinedString(canvas,"生命+"+ levelGain * self.playerData.stats[self.allyIds[self.damageTable[scroll][0]]][15], 120,150, 0x732712, 0xffffff, 17);
                                   ResourceReader.drawOutlinedString(canvas,"真气+"+ levelGain * self.playerData.stats[self.allyIds[self.damageTable[scroll][0]]][16], 120,172, 0x732712, 0xffffff, 17);
                                   ResourceReader.drawOutlinedString(canvas,"防御+"+ levelGain * self.playerData.stats[self.allyIds[self.damageTable[scroll][0]]][14], 120,194, 0x732712, 0xffffff, 17);

                                       // The level < 60 check keeps level/10 inside the six-entry
                                       // table below.
                                       if (self.isDirty && self.allyIds[self.damageTable[scroll][0]] == 0 && self.playerData.getLevel(self.allyIds[self.damageTable[scroll][0]]) < 60) {
                                           final String[] styleNames = {
                                                   "白马阵", "长蛇阵", "诛邪阵", "鹤翼阵", "背水阵", "冲方阵"
                                           };
                                           // One name per ten levels. For example, level 35 picks
                                           // index 3.
                                           ResourceReader.drawOutlinedString(canvas, "习得" + styleNames[self.playerData.getLevel(self.allyIds[self.damageTable[scroll][0]]) / 10], 120, 216, 0x732712, 0xffffff, 17);
                                       }
                                   
                               }
            }
        }
     
  /**
   * Draws the shop: mode 0 browses goods, 1 picks a quantity, 2 shows the purchase result from
   * byteFlag.
   */
  private void drawShop(Graphics graphics){
    int i;
    graphics.setColor(0);graphics.drawString("战斗商店",30,8,Graphics.TOP|Graphics.LEFT);    
    switch(mode){
    case 0:
      ResourceReader.drawBackground(graphics);

      graphics.setColor(0xfde7c0);graphics.fillRect(40,100,160,123);
      for(i=0;i<3;i++){
        // The list shows a three-row window. effectTimer is the index of the top row, and
        // menuIndex is the row within the window (0..2).
        graphics.setColor(0x5c402b);graphics.drawString(itemMenu.goods[0][i+effectTimer].displayName,120,110+i*30,17);
      }
      // Rows are 30px apart starting at y 110. The highlight bar starts 3px above the text.
      graphics.setColor(0xfde7c0);graphics.fillRect(40,110+30*menuIndex-3,160,25);
      graphics.setColor(0x01c521);graphics.drawString(itemMenu.goods[0][menuIndex+effectTimer].displayName,120,110+30*menuIndex,17);
      graphics.setColor(0xce854e);graphics.fillRect(40,197,160,25);
      // The duration field is shown as the unit price.
      graphics.setColor(0x0c0296);graphics.drawString(itemMenu.goods[0][menuIndex+effectTimer].duration+" 两",120,200,17);  
      // The clip keeps the description inside the bottom text box. It is reset to the full 240x320
      // screen afterwards.
      graphics.setClip(23, 270, 194, 50);
      // Descriptions wider than 180px scroll as a marquee. Shorter ones are drawn centred.
      if (ItemDescriber.describe(itemMenu.goods[0][menuIndex + effectTimer]).length()* GameConfig.charWidth > 180) {
          // Moves 2px per frame. chainCount is shared by the shop, item and skill menus, so
          // switching menus keeps the scroll position.
          chainCount += 2;
          if (chainCount
              > (ItemDescriber.describe(itemMenu.goods[0][menuIndex + effectTimer]). length()- 4)
              * GameConfig.charWidth) {
            // Once the text has run past its last few characters, -210 restarts it at x 230 (20 -
            // (-210)), just right of the visible box.
            chainCount = -210;
          }
          graphics.setColor(0);
      graphics.drawString(ItemDescriber.describe(itemMenu.goods[0][
          menuIndex + effectTimer]), 20 - chainCount, 290, 20);
        }
        else {
          graphics.setColor(0);
      graphics.drawString(ItemDescriber.describe(itemMenu.goods[0][
          menuIndex + effectTimer]), 120, 290, 17);
        }
        graphics.setClip(0,0,240,320);

      ResourceReader.drawFrame(graphics,backdropImage,40,100,160,123);//边框
      break;
    case 1:
      ResourceReader.drawBackground(graphics);

      graphics.setColor(0xfde7c0);graphics.fillRect(40,85,160,153);
      graphics.setColor(0x5c402b);graphics.drawString(itemMenu.goods[0][menuIndex+effectTimer].displayName,120,95,17);
      graphics.setColor(0xfde7c0);graphics.fillRect(40,122,160,25);
      graphics.setColor(0x442828);graphics.drawString(""+quantity+"个",120,125,17);
      // Total equals unit price times quantity. For example, 30 x 4 shows 120.
      graphics.setColor(0x5c402b);graphics.drawString("总价："+itemMenu.goods[0][menuIndex+effectTimer].duration*quantity+"两",120,155,17);
      graphics.setColor(0x5c402b);graphics.drawString("金钱："+playerData.money+"两",120,185,17);
      graphics.drawString("确定",55,215,20);graphics.drawString("取消",185,215,24);
      graphics.setColor(0);graphics.drawString(ItemDescriber.describe(itemMenu.goods[0][menuIndex+effectTimer]),120,290,17);            

      ResourceReader.drawFrame(graphics,backdropImage,40,85,160,153);//边框
      break;
    case 2:
      ResourceReader.drawBackground(graphics);

      ResourceReader.drawPanel(graphics, backdropImage, 0xfde7c0, 40, 145, 160, 35);
      graphics.setColor(0x442828);
      // byteFlag: 0 bought, 1 not enough money, 2 over the carry limit.
      if(byteFlag==0)graphics.drawString("购买成功",120,150,17);
      else if(byteFlag==1)graphics.drawString("金钱不够",120,150,17);
      else if(byteFlag==2)graphics.drawString("超过最大携带数量",120,150,17);
      break;
      }
    
    
    }
     
  /**
   * Draws the item view: mode 0 lists the bag, 1 picks targets, 4 shows a successful escape, 5
   * shows that the item cannot be used.
   */
  private void drawItemMenu(Graphics graphics){
  
    int i;
    
    ResourceReader.drawBackground(graphics);
    switch(mode){
    case 0:
      graphics.setColor(0);graphics.drawString("使用药品",30,8,Graphics.TOP|Graphics.LEFT);    
      // Declared in case 0 but in scope for the whole switch, so case 1 reuses it.
      int efps;
      ResourceReader.drawBackground(graphics);

      graphics.setColor(0xfde7c0);graphics.fillRect(40,100,160,123);
      // With a null bag, only the empty box and frame are drawn.
      if(playerData.bag.items!=null){
      if(playerData.bag.items.length<=3){
      // Short list: names come from index 0, so the highlight matches its row only while
      // effectTimer is 0.
      for(i=0;i<playerData.bag.items.length;i++){
        graphics.setColor(0x5c402b);graphics.drawString(playerData.bag.items[i].displayName,120,110+i*30,17);
      }
      graphics.setColor(0xfde7c0);graphics.fillRect(40,110+30*menuIndex-3,160,30);
      graphics.setColor(0x01c521);graphics.drawString(playerData.bag.items[menuIndex+effectTimer].displayName,120,110+30*menuIndex,17);
      graphics.setColor(0xce854e);graphics.fillRect(40,192,160,30);
      // For bag entries, level is shown as the count held.
      graphics.setColor(0x0c0296);graphics.drawString(playerData.bag.items[menuIndex+effectTimer].level+"个",120,195,17);
      
      graphics.setClip(23, 270, 194, 50);
      if (ItemDescriber.describe(playerData.bag.items[menuIndex + effectTimer]).
        length() * GameConfig.charWidth > 180) {
        chainCount += 2;
        if (chainCount > (ItemDescriber.describe(playerData.bag.items[
            menuIndex + effectTimer]). length() - 4) * GameConfig.charWidth) {
          chainCount = -210;
        }

        graphics.setColor(0);
        graphics.drawString(ItemDescriber.describe(playerData.bag.items[
            menuIndex + effectTimer]), 20 - chainCount, 290, 20);
      }
      else {
        graphics.setColor(0);
        graphics.drawString(ItemDescriber.describe(playerData.bag.items[
            menuIndex + effectTimer]), 120, 290, 17);
      }
      graphics.setClip(0,0,240,320);
      }
      else{
    // Longer list: three rows starting at effectTimer.
    for(i=0;i<3;i++){
        graphics.setColor(0x5c402b);graphics.drawString(playerData.bag.items[i+effectTimer].displayName,120,110+i*30,17);
      }
      graphics.setColor(0xfde7c0);graphics.fillRect(40,110+30*menuIndex-3,160,30);
      graphics.setColor(0x01c521);graphics.drawString(playerData.bag.items[menuIndex+effectTimer].displayName,120,110+30*menuIndex,17);
      graphics.setColor(0xce854e);graphics.fillRect(40,192,160,30);
      graphics.setColor(0x0c0296);graphics.drawString(playerData.bag.items[menuIndex+effectTimer].level+"个",120,195,17);
      
      graphics.setClip(23, 270, 194, 50);
      if (ItemDescriber.describe(playerData.bag.items[menuIndex + effectTimer]).
        length() * GameConfig.charWidth > 180) {
        chainCount += 2;
        if (chainCount > (ItemDescriber.describe(playerData.bag.items[
            menuIndex + effectTimer]). length() - 4) * GameConfig.charWidth) {
          chainCount = -210;
        }

        graphics.setColor(0);
        graphics.drawString(ItemDescriber.describe(playerData.bag.items[
            menuIndex + effectTimer]), 20 - chainCount, 290, 20);
      }
      else {
        graphics.setColor(0);
        graphics.drawString(ItemDescriber.describe(playerData.bag.items[
            menuIndex + effectTimer]), 120, 290, 17);
      }
      graphics.setClip(0,0,240,320);
      }
      }

      ResourceReader.drawFrame(graphics,backdropImage,40,100,160,123);//边框
      break;

    case 1:
      // Value 0 targets only the active ally. Any other value places a cursor on every ally and
      // shows the party status.
      if(playerData.bag.items[menuIndex+effectTimer].value==0){
        cursorSprite.setAnimation(0);//动画
        cursorSprite.paint(graphics,allyPositions[activeIndex][0],allyPositions[activeIndex][1]-units[activeIndex].sprite.getHeight());
        drawStatusPanel(graphics,activeIndex);
      }
      else{
      for(efps=0;efps<unitCount;efps++){
        cursorSprite.setAnimation(0);//动画
        cursorSprite.paint(graphics,allyPositions[efps][0],allyPositions[efps][1]-units[efps].sprite.getHeight());
      }
      drawPartyStatus(graphics);
      }
      break;
    case 4:
      ResourceReader.drawBackground(graphics);

      ResourceReader.drawPanel(graphics, backdropImage, 0xfde7c0, 40, 145, 160, 33);
      graphics.setColor(0x442828);
      graphics.drawString("逃跑成功",120,150,17);
      break;
    case 5:
      ResourceReader.drawBackground(graphics);

      ResourceReader.drawPanel(graphics, backdropImage, 0xfde7c0, 40, 145, 160, 35);
      graphics.setColor(0x442828);graphics.drawString("不能使用",120,150,17);
      break;     
      }
    
    
    }   
    
  /**
   * Draws the skill view for hero allyIds[selectedIndex]. mode 0 lists skills, 1 and 2 pick enemy
   * or ally targets, 3 to 5 show failure messages.
   */
  private void drawSkillMenu(Graphics graphics){
    int i;
    
    ResourceReader.drawBackground(graphics);
    switch(mode){
    case 0:
      graphics.setColor(0);graphics.drawString("使用技能",30,8,Graphics.TOP|Graphics.LEFT);    
      int efps;
      ResourceReader.drawBackground(graphics);

      graphics.setColor(0xfde7c0);graphics.fillRect(40,100,160,123);
      // introTimer is taken as the skill count. At 0, only the empty box and frame are drawn.
      if(introTimer!=0){
      if(introTimer<=3){
      // Up to three skills are drawn from index 0 without the effectTimer offset.
      for(i=0;i<introTimer;i++){
        graphics.setColor(0x5c402b);graphics.drawString(playerData.skills[allyIds[selectedIndex]][i].name,120,110+i*30,17);
      }
      graphics.setColor(0xfde7c0);graphics.fillRect(40,110+30*menuIndex-3,160,25);
      graphics.setColor(0x01c521);graphics.drawString(playerData.skills[allyIds[selectedIndex]][menuIndex+effectTimer].name,120,110+30*menuIndex,17);
      graphics.setColor(0xce854e);graphics.fillRect(40,197,160,25);
      graphics.setColor(0x0c0296);graphics.drawString(playerData.skills[allyIds[selectedIndex]][menuIndex+effectTimer].costText,120,200,17);  
     graphics.setClip(23, 270, 194, 50);
      if(ItemDescriber.describeSkill(playerData.skills[allyIds[selectedIndex]][menuIndex+effectTimer]).length()*GameConfig.charWidth>180){
      chainCount+=2;
      if(chainCount>(ItemDescriber.describeSkill(playerData.skills[allyIds[selectedIndex]][menuIndex+effectTimer]).length()-4)*GameConfig.charWidth){chainCount=-210;}

      graphics.setColor(0);graphics.drawString(ItemDescriber.describeSkill(playerData.skills[allyIds[selectedIndex]][menuIndex+effectTimer]),20-chainCount,290,20);
      }else{graphics.setColor(0);graphics.drawString(ItemDescriber.describeSkill(playerData.skills[allyIds[selectedIndex]][menuIndex+effectTimer]),120,290,17); 	}               
      graphics.setClip(0,0,240,320);
      }
      else{
    for(i=0;i<3;i++){
        graphics.setColor(0x5c402b);graphics.drawString(playerData.skills[allyIds[selectedIndex]][i+effectTimer].name,120,110+i*30,17);
      }
      graphics.setColor(0xfde7c0);graphics.fillRect(40,110+30*menuIndex-3,160,25);
      graphics.setColor(0x01c521);graphics.drawString(playerData.skills[allyIds[selectedIndex]][menuIndex+effectTimer].name,120,110+30*menuIndex,17);
      graphics.setColor(0xce854e);graphics.fillRect(40,197,160,25);
      graphics.setColor(0x0c0296);graphics.drawString(playerData.skills[allyIds[selectedIndex]][menuIndex+effectTimer].costText,120,200,17);   
     graphics.setClip(23, 270, 194, 50);
      if(ItemDescriber.describeSkill(playerData.skills[allyIds[selectedIndex]][menuIndex+effectTimer]).length()*GameConfig.charWidth>180){
      chainCount+=2;
      if(chainCount>(ItemDescriber.describeSkill(playerData.skills[allyIds[selectedIndex]][menuIndex+effectTimer]).length()-4)*GameConfig.charWidth){chainCount=-210;}

      graphics.setColor(0);graphics.drawString(ItemDescriber.describeSkill(playerData.skills[allyIds[selectedIndex]][menuIndex+effectTimer]),20-chainCount,290,20);
      }else{graphics.setColor(0);graphics.drawString(ItemDescriber.describeSkill(playerData.skills[allyIds[selectedIndex]][menuIndex+effectTimer]),120,290,17); 	}               
      graphics.setClip(0,0,240,320);
      }
      }

      ResourceReader.drawFrame(graphics,backdropImage,40,100,160,123);//边框
      break;
    case 1:
      // Only the first selected enemy gets a cursor, and only while animPhase is 0.
      if(animPhase==0){//选定敌人
      for(i=0;i<1;i++){
      cursorSprite.setAnimation(0);//动画
      cursorSprite.paint(graphics,enemyPositions[selectedUnits[i]][0],enemyPositions[selectedUnits[i]][1]-enemies[selectedUnits[i]].sprite.getHeight());
      }
      }
      // The panel follows selectedUnits[0] even after the cursor is hidden.
      drawHeroPanel(graphics,selectedUnits[0]);
      break;
    case 2:
      if(animPhase==0){//选定友方
      for(i=0;i<1;i++){
      cursorSprite.setAnimation(0);//动画
      cursorSprite.paint(graphics,allyPositions[selectedUnits[i]][0],allyPositions[selectedUnits[i]][1]-units[selectedUnits[i]].sprite.getHeight());
      }
      }
      drawPartyStatus(graphics);
      break;
    case 3:
      ResourceReader.drawBackground(graphics);

      ResourceReader.drawPanel(graphics, backdropImage, 0xfde7c0, 40, 145, 160, 35);
      graphics.setColor(0x442828);graphics.drawString("真气不足",120,150,17);
      break;    
    case 4:
      ResourceReader.drawBackground(graphics);

      ResourceReader.drawPanel(graphics, backdropImage, 0xfde7c0, 40, 145, 160, 35);
      graphics.setColor(0x442828);graphics.drawString("怒气不足",120,150,17);
      break; 
    case 5:
      ResourceReader.drawBackground(graphics);

      ResourceReader.drawPanel(graphics, backdropImage, 0xfde7c0, 40, 145, 160, 35);
      graphics.setColor(0x442828);graphics.drawString("当前主角阵亡",120,150,17);
      break;          
      }
    
    
    }      
  
  /**
   * Draws the command view: a cursor over the acting ally, five command icons, two log lines and
   * the chosen command's large icon.
   */
  private void drawBattle(Graphics graphics){
  
    ResourceReader.drawBackground(graphics);
  
    cursorSprite.setAnimation(0);//动画
    cursorSprite.paint(graphics,allyPositions[selectedIndex][0],allyPositions[selectedIndex][1]-units[selectedIndex].sprite.getHeight());
  
    drawStatusPanel(graphics,selectedIndex);
    
    //菜单
    ResourceReader.drawBackground(graphics);
    
    for(int i=0;i<5;i++){
      if(menuIndex==i){
        // Anchor 36 is BOTTOM|LEFT. The selected icon sits 20px higher than the others.
        graphics.drawImage(menuIcons[i],85+i*25,241,36);
        }
        else{
        
        graphics.drawImage(menuIcons[i],85+i*25,261,36);
        }
    }
    
    //文字框架
      GameConfig.alpha=150;
    GameConfig.fillAlphaRect(graphics,0,0,60,240,60);
    graphics.setColor(0x968a72);graphics.drawLine(0,60,240,60);graphics.drawLine(0,120,240,120);//文字框                                     
    for(int i=0;i<2;i++){
      // Shows two log lines starting at lastAction. The length check skips lines past the end when
      // fewer than two remain.
      if(i+lastAction<messages.length)
      ResourceReader.drawText(graphics,messages[i+lastAction],10,63+i*25,0x96ff72,0,0);
      }
    // The alternate icon shows for the first two frames only. animTimer is never reset here, so
    // afterwards the attack icon stays.
    if(animTimer<2){
    animTimer++;
    // Anchor 3 centres the image on (120,161).
    graphics.drawImage(alternateIcons[menuIndex],120,161,3);
    }
    else graphics.drawImage(attackIcons[menuIndex],120,161,3);
  }  

  



}
