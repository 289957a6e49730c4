/*
 * Draws text or single characters in one font and colour. It can first stamp the outline colour
 * one pixel up, left, right and down to frame the glyphs. Width and height queries add the two
 * outline pixels, so layout matches what is drawn. Each draw restores the Graphics colour it
 * found.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text in one font and colour with an optional one-pixel outline. The anchor argument of the draw
 * methods is ignored; text is always anchored TOP|LEFT.
 */
public class TextStyle {
    Font font;
    int color;
    int outlineColor;
    boolean hasOutline;

    /**
     * Leaves font null, so a font must be set before any other method is used.
     */
    public TextStyle(){

    }
    public TextStyle(Font font, int color, int outlineColor) throws java.io.IOException {
        this.font = font;
        this.color = color;
        this.outlineColor = outlineColor;
        // An outline colour of -1 means no outline.
        hasOutline = outlineColor != -1;
    }

    public int textWidth(String text) {
        return font.stringWidth(text) + (hasOutline ? 2 : 0);
    }

    public int charWidth(char ch) {
        // Unlike textWidth, this adds no outline pixels.
        return font.charWidth(ch);
    }

    public int outlineWidth() {
        return hasOutline ? 2 : 0;
    }

    public int textHeight() {
        return font.getHeight() + (hasOutline ? 2 : 0);
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(font);
        int oldColor = g.getColor();
        if (hasOutline) {
            // Shifting by one keeps the outline inside the box that starts at x and y.
            x++;
            y++;
            g.setColor(outlineColor);
            g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        // This exact text is drawn in red instead of the style colour.
        if(text.equals("更多游戏")){
            g.setColor(0xff0000);
        }
        else{
            g.setColor(color);
        }
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(oldColor);
    }

    public void drawChar(Graphics g, char ch, int x, int y, int anchor) {
        g.setFont(font);
        int oldColor = g.getColor();
        if (hasOutline) {
            x++;
            y++;
            g.setColor(outlineColor);
            g.drawChar(ch, x, y - 1, Graphics.TOP | Graphics.LEFT);
            g.drawChar(ch, x - 1, y, Graphics.TOP | Graphics.LEFT);
            g.drawChar(ch, x + 1, y, Graphics.TOP | Graphics.LEFT);
            g.drawChar(ch, x, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(color);
        g.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(oldColor);
    }
}
