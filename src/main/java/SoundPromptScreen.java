/*
 * Draws one frame of an animated sound prompt per call on a black background, choosing what to
 * draw from the static frameCounter. Frames up to 20 show the banner, icon, prompt text and ground
 * image. Frames 21–29 show the window frame with three icons. Frames 30–59 alternate wave images
 * in the window, then settle on the sound on and sound off icons. From 60 on, text with two
 * choices is drawn in the bottom corners. The method advances frameCounter only while
 * soundPrompted is false, and the frame-20 branch sets that flag.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//是否开启声音
public final class SoundPromptScreen {
    
    //帧索引
    static int frameCounter = 19;

    //提示音效的标记
    static boolean soundPrompted;

    /**
     * Coordinates are fixed: x 120 serves as the center line, and the ground image is placed so
     * that its bottom edge sits at y 320.
     */
    public static void drawSoundPrompt(Graphics g, Image ground, Image icon, Image banner, Image windowFrame, Image leftIcon, Image rightIcon,
            Image waveLow, Image waveHigh, Image unused, Image soundOn, Image soundOff, int width, int height) {
        
        // From the starting value 19, the first call moves the counter to 20. The frame-20 branch
        // then sets soundPrompted, so later calls leave the counter at 20 unless it is changed
        // outside this method.
        if (!soundPrompted) {
            //未标记时推进帧计数
            frameCounter++;
        }
        
        // 背景
        g.setColor(0);
        // Color 0 is black. The 500 by 500 fill clears more than any coordinate drawn below.
        g.fillRect(0, 0, 500, 500);
        
        // setColor(-1) gives white. Anchor 17 is Graphics.TOP | HCENTER, so text and images are
        // centered on x 120.
        if (frameCounter < 20) {
            // 帧0-19  
            g.setColor(-1);
            //提示是否开启音效
            g.drawString("\u662f\u5426\u5f00\u542f\u97f3\u6548", 120, 160, 17);
            
            //横幅
            g.drawImage(banner, 120, 30, 17);
            //中间图标
            g.drawImage(icon, 120, 160, 17);
            //底部图片
            g.drawImage(ground, 0, 320 - ground.getHeight(), 0);
            return;
        }
        // Frame 20 draws the same parts as the earlier frames but moves the text from y 160 to y
        // 210, below the icon.
        if (frameCounter == (20)) {  // 帧 20
           
            soundPrompted = true;  //标记
            
            //横幅
            g.drawImage(banner, 120, 30, 17);
            
            //中间图标
            g.drawImage(icon, 120, 160, 17);
            //提示是否开启音效
            g.setColor(-1);
            g.drawString("\u662f\u5426\u5f00\u542f\u97f3\u6548", 120, 210, 17);
            g.drawImage(ground, 0, 320 - ground.getHeight(), 0);
            return;
        }
        if ((frameCounter > (20)) && (frameCounter < 30)) { // 帧21-29
            
            // Anchor 3 is HCENTER | VCENTER, which centers the frame on (120, 160). The three
            // images use anchor 0, top-left, at x 42, 94 and 146, which are 52 px apart.
            g.drawImage(windowFrame, 120, 160, 3);
          
            g.drawImage(icon, 42, 130, 0);
                  
            g.drawImage(leftIcon, 94, 130, 0);
                  
            g.drawImage(rightIcon, 146, 130, 0);
            return;
        }
        if ((frameCounter >= 30) && (frameCounter < 60)) { // 帧30-59
            
            g.drawImage(windowFrame, 120, 160, 3);
            
            // Frames 30–31 draw low-high-low. From 32 to 38 the pattern flips every frame: even
            // frames draw high-low-high and odd frames low-high-low.
            if (frameCounter < 32) { // 帧30-31
                g.drawImage(waveLow, 42, 120, 0);
              
                g.drawImage(waveHigh, 94, 120, 0);
                
                g.drawImage(waveLow, 146, 120, 0);
               
                return;
            }
            if ((frameCounter >= 32) && (frameCounter < 33)) { // 帧32
                g.drawImage(waveHigh, 42, 120, 0);
               
                g.drawImage(waveLow, 94, 120, 0);
               
                g.drawImage(waveHigh, 146, 120, 0);
                
                return;
            }
            if ((frameCounter >= 33) && (frameCounter < 34)) {// 帧33
                g.drawImage(waveLow, 42, 120, 0);
                
                g.drawImage(waveHigh, 94, 120, 0);
               
                g.drawImage(waveLow, 146, 120, 0);
               
                return;
            }
            if ((frameCounter >= 34) && (frameCounter < 35)) {// 帧34
                g.drawImage(waveHigh, 42, 120, 0);
              
                g.drawImage(waveLow, 94, 120, 0);
               
                g.drawImage(waveHigh, 146, 120, 0);
               
                return;
            }
            if ((frameCounter >= 35) && (frameCounter < 36)) {// 帧35
                g.drawImage(waveLow, 42, 120, 0);
               
                g.drawImage(waveHigh, 94, 120, 0);
              
                g.drawImage(waveLow, 146, 120, 0);
               
                return;
            }
            if ((frameCounter >= 36) && (frameCounter < 37)) {// 帧36
                g.drawImage(waveHigh, 42, 120, 0);
               
                g.drawImage(waveLow, 94, 120, 0);
                
                g.drawImage(waveHigh, 146, 120, 0);
               
                return;
            }
            if ((frameCounter >= 37) && (frameCounter < 38)) {// 帧37
                g.drawImage(waveLow, 42, 120, 0);
                
                g.drawImage(waveHigh, 94, 120, 0);
               
                g.drawImage(waveLow, 146, 120, 0);
                
                return;
            }
            if ((frameCounter >= 38) && (frameCounter < 39)) {// 帧38
                g.drawImage(waveHigh, 42, 120, 0);
              
                g.drawImage(waveLow, 94, 120, 0);
              
                g.drawImage(waveHigh, 146, 120, 0);
               
                return;
            }
            if ((frameCounter >= 39) && (frameCounter < 40)) {// 帧39
                
                // Garbage collection is requested at frame 39, just before the sound icons first
                // appear.
                System.gc();
                
                // Frames 39 and 40 shift the three icons 2 px off y 120 in opposite directions.
                // Frames 41–59 then draw all three at y 120.
                g.drawImage(soundOn, 42, 118, 0);
                
                g.drawImage(icon, 94, 122, 0);
              
                g.drawImage(soundOff, 146, 118, 0);
                return;
            }
            if ((frameCounter >= 40) && (frameCounter < 41)) {// 帧40
                
                g.drawImage(soundOn, 42, 122, 0);
                
                g.drawImage(icon, 94, 118, 0);
                
                g.drawImage(soundOff, 146, 122, 0);
              
                return;
            }
            //其他帧
            
            g.drawImage(soundOn, 42, 120, 0);
           
            g.drawImage(icon, 94, 120, 0);
           
            g.drawImage(soundOff, 146, 120, 0);
           
            return;
        }
        // From frame 60 on, only text is drawn: two white lines at y 40 and y 70, and two
        // one-character choices at x 1 and x 218, y 295.
        if (frameCounter >= 60) { // 帧60+
            g.setColor(-1);
            g.drawString("\u9700\u8981\u8054\u7f51\u624d\u80fd\u4f7f\u7528", 120, 40, 17);//需要联网才能使用
            g.drawString("\u4e92\u52a8\u529f\u80fd,\u662f\u5426\u8054\u7f51?", 120, 70, 17);//互动功能,是否联网?
            g.drawString("\u662f", 1, 295, 0);//是
            g.drawString("\u5426", 218, 295, 0);//否
        }   
    }
 
}
