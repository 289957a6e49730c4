/*
 * Routes all drawing through one current target, either the screen Graphics or an offscreen image,
 * and keeps that target's size and clip rectangle in fields that the getters read back. Image ids
 * below 1444 index tile images, which may have a sprite rectangle looked up in a table that init
 * builds. Ids from 1444 upward name offscreen images made by createImage. init must run first,
 * then setGraphics and setFont, before anything draws or measures text.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Renderer {
    private static Image[] tileImages;
    private static Image[] offscreenImages;
    private static Graphics[] offscreenGraphics;
    private static TextStyle[] fonts;
    public static Graphics screenGraphics;
    private static int viewWidth;
    private static int viewHeight;
    private static Graphics targetGraphics;
    private static int targetWidth;
    private static int targetHeight;
    /**
     * Hash table from tile image id to four values: x offset, y offset, width and height.
     */
    private static int[] spriteTable;
    /**
     * Shared scratch that each findSlot call overwrites, so its contents belong to the last
     * lookup.
     */
    private static int[] spriteRect;
    /**
     * Clip last applied to the target, as x, y, width and height.
     */
    private static int[] clipRect = new int[4];
    private static Image blankImage;

    public static void setTarget(int target) {
        if (target == 0) {
            targetGraphics = screenGraphics;
            targetWidth = viewWidth;
            targetHeight = viewHeight;
        } else {
            // Offscreen ids start at 1444, so id 1444 is slot 0 of both parallel arrays.
            Image image = offscreenImages[target - 1444];
            targetGraphics = offscreenGraphics[target - 1444];
            targetWidth = image.getWidth();
            targetHeight = image.getHeight();
        }
        // Switching target resets the clip to the whole new target and drops any clip set on the
        // previous one.
        clipRect[0] = 0;
        clipRect[1] = 0;
        clipRect[2] = targetWidth;
        clipRect[3] = targetHeight;
        applyClip();
    }

    public static int getTargetWidth() {
        return targetWidth;
    }

    public static int getTargetHeight() {
        return targetHeight;
    }

    public static void setColor(int color) {
        targetGraphics.setColor(color);
    }

    public static void fillRect(int x, int y, int width, int height) {
        targetGraphics.fillRect(x, y, width, height);
    }

    public static void drawRect(int x, int y, int width, int height) {
        // MIDP drawRect covers width + 1 by height + 1 pixels, so one is taken off each to make
        // the outline exactly width by height.
        targetGraphics.drawRect(x, y, width - 1, height - 1);
    }

    public static int getImageWidth(int imageId) {
        // A tile id with a sprite entry reports the stored width, not the image's own.
        if (imageId < 1444 && Utils.findSlot(spriteTable, imageId, spriteRect)) {
            return spriteRect[2];
        }
        return getImage(imageId).getWidth();
    }

    public static int getImageHeight(int imageId) {
        if (imageId < 1444 && Utils.findSlot(spriteTable, imageId, spriteRect)) {
            return spriteRect[3];
        }
        return getImage(imageId).getHeight();
    }

    public static void drawImage(int imageId, int dstX, int dstY) {
        // The stored x and y only shift the draw position; the whole image is still drawn, and
        // anchor 0 is treated by MIDP as top-left.
        if (imageId < 1444 && Utils.findSlot(spriteTable, imageId, spriteRect)) {
            dstX += spriteRect[0];
            dstY += spriteRect[1];
        }
        targetGraphics.drawImage(getImage(imageId), dstX, dstY, 0);
    }

    public static int createImage(int width, int height) {
        int i;
        // Takes the first empty slot, so slots freed by releaseImage are reused.
        for (i = 0; offscreenImages[i] != null; i++) {
        }
        offscreenImages[i] = Image.createImage(width, height);
        offscreenGraphics[i] = offscreenImages[i].getGraphics();
        return i + 1444;
    }

    public static void releaseImage(int imageId) {
        if (imageId >= 1444) {
            offscreenImages[imageId - 1444] = null;
            offscreenGraphics[imageId - 1444] = null;
        }
    }

    public static int getFontHeight(int fontId) {
        return fonts[fontId].textHeight();
    }

    public static int charWidth(int fontId, char c) {
        return fonts[fontId].charWidth(c);
    }

    public static int textWidth(int fontId, char[] chars, int start, int count) {
        int w = 0;
        TextStyle font = fonts[fontId];
        // Adds widths from the last character back to start; a count of 0 gives 0.
        for (int i = start + count; i-- > start;) {
            w += font.charWidth(chars[i]);
        }
        return w;
    }

    public static int stringWidth(int fontId, String str) {
        return fonts[fontId].textWidth(str);
    }

    public static void drawChar(int fontId, char c, int x, int y) {
        fonts[fontId].drawChar(targetGraphics, c, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawChars(int fontId, char[] chars, int start, int count, int x, int y) {
        TextStyle font = fonts[fontId];
        for (int i = 0; i < count; i++) {
            char c = chars[i + start];
            font.drawChar(targetGraphics, c, x, y, Graphics.TOP | Graphics.LEFT);
            // Each character moves x right by its own width.
            x += font.charWidth(c);
        }
    }

    public static void drawString(int fontId, String str, int x, int y) {
        fonts[fontId].drawString(targetGraphics, str, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static int getClipX() {
        return clipRect[0];
    }

    public static int getClipY() {
        return clipRect[1];
    }

    public static int getClipWidth() {
        return clipRect[2];
    }

    public static int getClipHeight() {
        return clipRect[3];
    }

    public static void setClip(int x, int y, int w, int h) {
        clipRect[0] = x;
        clipRect[1] = y;
        clipRect[2] = w;
        clipRect[3] = h;
        targetGraphics.setClip(x, y, w, h);
    }

    private static void applyClip() {
        targetGraphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
    }

    public static void intersectClip(int x, int y, int w, int h) {
        for (int i = 0; i < 2; i++) {
            int a = (i == 0) ? x : y;
            int b = (i == 0) ? w : h;
            int d;
            // On each axis the far edge is first pulled in to a + b, then the near edge is moved
            // up to a. Example: a clip of x 0, width 100 cut by x 20, width 50 gives width 70
            // after the first step, then x 20, width 50.
            d = clipRect[i] + clipRect[i + 2] - (a + b);
            if (d > 0) {
                clipRect[i + 2] -= d;
            }
            d = a - clipRect[i];
            if (d > 0) {
                clipRect[i] += d;
                clipRect[i + 2] -= d;
            }
        }
        applyClip();
    }

    private static Image getImage(int imageId) {
        return (imageId >= 1444)
                ? offscreenImages[imageId - 1444]
                : tileImages[imageId];
    }

    public static void init(int w, int h) {
        // A second call leaves every table unchanged.
        if (tileImages != null) {
            return;
        }
        tileImages = new Image[1445];
        // getTargetWidth and getTargetHeight return w and h until setGraphics or setTarget
        // replaces them.
        targetWidth = w;
        targetHeight = h;
        offscreenImages = new Image[1];
        offscreenGraphics = new Graphics[1];
        fonts = new TextStyle[7];
        spriteRect = new int[4];
        // Resource 0 holds records of five ints: an image id, then four rectangle values, each
        // narrowed to a signed 16-bit value.
        int[] data = ResourceTable.getInts(0);
        // Capacity is four per record: with 50 ints that is 10 records and a capacity of 40.
        spriteTable = Utils.createHashTable(4, data.length / 5 << 2);
        int i = 0, imageId;
        while (i < data.length) {
            imageId = data[i++];
            for (int j = 0; j < 4; j++) {
                spriteRect[j] = (short) data[i++];
            }
            Utils.insertSlot(spriteTable, imageId, spriteRect);
        }

        Graphics tg;

        // Small solid-colour image that setImage stores in place of a null image.
        blankImage = Image.createImage(4, 4);
        tg = blankImage.getGraphics();
        tg.setColor(0xFF00FF);
        tg.fillRect(0, 0, 4, 4);
    }

    public static void setImage(int imageId, Image image) {
        if (image == null) {
            image = blankImage;
        }
        tileImages[imageId] = image;
    }

    public static void clearImage(int imageId) {
        tileImages[imageId] = null;
    }

    public static void setFont(int id, TextStyle font) {
        fonts[id] = font;
    }

    public static void setGraphics(Graphics g, int width, int height) {
        screenGraphics = g;
        viewWidth = width;
        viewHeight = height;
        // Makes the screen the current target, which also resets the size and clip to the view.
        setTarget(0);
    }

    public static TextStyle getFont(int id) {
        return fonts[id];
    }
}
