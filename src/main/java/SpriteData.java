import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite: frames cut from one .png sheet, grouped into numbered animations by a
 * .sprite file.
 *
 * The .sprite file is plain text: whitespace-separated integers, '#' starts a comment that runs
 * to the end of the line.
 * <pre>
 * F                      number of frames, then F lines:
 * x y w h ox oy          the frame's rectangle on the sheet and its anchor inside it
 * A                      number of animations (numbered 0 .. A-1), then A lines:
 * loop n f0 f1 ... fn-1  loop 1 = repeats, 0 = plays once; n frame numbers, one per tick
 * </pre>
 * A frame is drawn with its anchor (ox, oy) on the given point, so an anchor at the bottom centre
 * (w/2, h) stands the sprite on that point.
 */
public final class SpriteData {
    private Image sheet;
    private int[][] frames;
    private int[][] anims;
    private boolean[] loops;
    int anim = 0;
    int frame = 0;
    /** True once a one-shot animation has played its last frame. */
    boolean finished = false;

    SpriteData(String spritePath, String pngPath) {
        sheet = ResourceLoader.loadImage(pngPath);
        try {
            // Any read or parse failure lands in the catch below; it is printed and leaves the
            // tables unset.
            InputStream is = getClass().getResourceAsStream(spritePath);
            StringBuffer sb = new StringBuffer();
            int c;
            while ((c = is.read()) != -1) {
                // Bytes are taken as chars one by one, which is enough for the digits, signs and
                // spaces the format uses.
                sb.append((char) c);
            }
            is.close();
            int[] v = parse(sb.toString());
            int p = 0;
            // Values are used in file order: the frame count, six per frame, the animation count,
            // then per animation the loop flag, length and frame numbers.
            frames = new int[v[p++]][6];
            for (int i = 0; i < frames.length; i++) {
                for (int j = 0; j < 6; j++) {
                    frames[i][j] = v[p++];
                }
            }
            anims = new int[v[p++]][];
            loops = new boolean[anims.length];
            for (int i = 0; i < anims.length; i++) {
                loops[i] = v[p++] == 1;
                anims[i] = new int[v[p++]];
                for (int j = 0; j < anims[i].length; j++) {
                    anims[i][j] = v[p++];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static int[] parse(String s) {
        // Each number takes at least one character, so s.length() bounds the count.
        int[] v = new int[s.length()];
        int n = 0;
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '#') {
                // Stops at the '\n', which the next pass skips as whitespace.
                while (i < s.length() && s.charAt(i) != '\n') {
                    i++;
                }
            } else if (c == '-' || (c >= '0' && c <= '9')) {
                int j = i + 1;
                while (j < s.length() && s.charAt(j) >= '0' && s.charAt(j) <= '9') {
                    j++;
                }
                v[n++] = Integer.parseInt(s.substring(i, j));
                i = j;
            } else {
                i++;
            }
        }
        return v;
    }

    /** Restarts at animation a. */
    void setAnim(int a) {
        anim = a;
        frame = 0;
        finished = false;
    }

    /** Advances this sprite's own animation one tick. */
    void tick() {
        // Set on the tick that starts on the last frame, so the last frame has been shown for one
        // tick.
        if (!loops[anim] && isLast(anim, frame)) {
            finished = true;
        }
        frame = next(anim, frame);
    }

    /** The frame index after f in animation a: wraps when it loops, stays on the last otherwise. */
    int next(int a, int f) {
        if (f < anims[a].length - 1) {
            return f + 1;
        }
        // A one-shot animation stays on its last frame.
        return loops[a] ? 0 : f;
    }

    /** True when f is the last frame of animation a. */
    boolean isLast(int a, int f) {
        return f >= anims[a].length - 1;
    }

    void draw(Graphics g, int x, int y) {
        drawFrame(g, anim, frame, x, y);
    }

    void drawFrame(Graphics g, int a, int f, int x, int y) {
        int[] r = frames[anims[a][f]];
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // The clip is narrowed to the frame's rectangle at its place on screen, then restored
        // after drawing.
        g.clipRect(x - r[4], y - r[5], r[2], r[3]);
        // The sheet is shifted so the frame lands under the clip. A frame at 40,0, size 20x30,
        // anchor 10,30, drawn at 100,200 clips 90,170 and places the sheet at 50,170.
        g.drawImage(sheet, x - r[4] - r[0], y - r[5] - r[1], 20);
        g.setClip(cx, cy, cw, ch);
    }

    /** Height of the current frame. */
    int getHeight() {
        return frames[anims[anim][frame]][3];
    }
}
