import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Static helpers shared by the screens.
public final class ResourceReader {

    static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    private ResourceReader() {
    }

    // Splits text into lines no wider than width pixels; '\n' starts a new line.
    static String[] wrapText(String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
            } else if (FONT.substringWidth(text, start, i + 1 - start) > width) {
                lines.addElement(text.substring(start, i));
                start = i;
            }
        }
        // The text after the last break becomes the last line. Text ending in '\n' adds no empty
        // line, and empty text gives an empty array.
        if (start < text.length()) {
            lines.addElement(text.substring(start));
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    static final Random RNG = new Random();
    // The glyph cells of a digit strip, left to right, all of one width.
    static final String DIGITS = "0123456789+-/";

    // A number from lo to hi, both included.
    static int random(int lo, int hi) {
        // Masking the sign bit keeps the value non-negative before %, so random(3, 5) is 3 plus
        // 0-2. hi must be at least lo, or the divisor is zero.
        return lo + (RNG.nextInt() & 0x7fffffff) % (hi - lo + 1);
    }

    // True with probability n in outOf.
    static boolean chance(int n, int outOf) {
        // The roll is 0 to outOf - 1, so chance(1, 6) is true only on 0.
        return random(0, outOf - 1) < n;
    }

    static void resetClip(Graphics g) {
        // Back to the full 240 x 320 screen.
        g.setClip(0, 0, 240, 320);
    }

    // Digits and + - / from a glyph strip, left edge at x.
    static void drawDigits(Graphics g, String text, Image font, int x, int y) {
        // One cell per DIGITS character: a 130-pixel strip gives 10-pixel cells.
        int w = font.getWidth() / DIGITS.length();
        for (int i = 0; i < text.length(); i++) {
            // Anchor 20 is TOP | LEFT.
            drawRegion(g, font, x + i * w, y, DIGITS.indexOf(text.charAt(i)) * w, 0, w, font.getHeight(), 20);
        }
    }

    // As drawDigits; anchor RIGHT (24) ends the text at x.
    static void drawDigitsAnchored(Graphics g, String text, Image font, int x, int y, int anchor) {
        if ((anchor & Graphics.RIGHT) != 0) {
            // Only the RIGHT bit is used: 3 characters of 10-pixel cells then start at x - 30.
            x -= text.length() * (font.getWidth() / DIGITS.length());
        }
        drawDigits(g, text, font, x, y);
    }

    // The w x h region at srcX, srcY of an image; an empty region draws nothing.
    static void drawRegion(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h, int anchor) {
        if (w > 0 && h > 0) {
            // Transform 0 draws the region unturned.
            g.drawRegion(img, srcX, srcY, w, h, 0, x, y, anchor);
        }
    }

    // A whole image turned by a Sprite.TRANS_* code, top-left at x, y.
    static void drawIcon(Graphics g, Image img, byte transform, int x, int y) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, 20);
    }

    // A box filled with color inside the frame of pieces (see GameConfig.drawBorder).
    static void drawPanel(Graphics g, Image[] pieces, int color, int x, int y, int w, int h) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
        GameConfig.drawBorder(g, pieces, x, y, w, h);
    }

    static void drawWindow(Graphics g, Image[] pieces, int x, int y, int w, int h, int color) {
        drawPanel(g, pieces, color, x, y, w, h);
    }

    static void drawOutlinedText(Graphics g, String s, int x, int y, int color, int outline, int anchor) {
        // The outline is four one-pixel offsets drawn first; the text is then drawn over them.
        g.setColor(outline);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    // Text with a shadow one pixel down and right.
    static void drawText(Graphics g, String s, int x, int y, int color, int shadow, int anchor) {
        g.setColor(shadow);
        g.drawString(s, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    // Digits from a strip of the ten glyphs 0-9, left edge at x.
    static void drawLabel(Graphics g, String digits, Image font, int x, int y) {
        int w = font.getWidth() / 10;
        for (int i = 0; i < digits.length(); i++) {
            // Only the characters 0-9 map to cells of this strip.
            drawRegion(g, font, x + i * w, y, (digits.charAt(i) - '0') * w, 0, w, font.getHeight(), 20);
        }
    }

    // A box filled with fill in an outer line, with a light inner line at the top and left and a
    // dark one at the bottom and right.
    static void drawBox(Graphics g, int x, int y, int w, int h, int fill, int outer, int light, int dark) {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.setColor(outer);
        // w - 1 and h - 1 make the outline cover exactly w by h pixels.
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(light);
        g.drawLine(x + 1, y + 1, x + w - 2, y + 1);
        g.drawLine(x + 1, y + 1, x + 1, y + h - 2);
        g.setColor(dark);
        g.drawLine(x + 1, y + h - 2, x + w - 2, y + h - 2);
        g.drawLine(x + w - 2, y + 1, x + w - 2, y + h - 2);
    }
}
