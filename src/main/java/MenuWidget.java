import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A vertical menu: an optional title at the top, then the added items in one column, centred in
 * the space above the soft keys. The selected item gets leftCursorAnim and rightCursorAnim beside it.
 * Anchors use the horizontal Graphics bits: 4 (LEFT) aligns left, 8 (RIGHT) right, anything else
 * centres; an item anchor of -1 takes the menu's anchor. The two characters backslash and n in a
 * label break the line, and a line too wide for the menu wraps.
 */
public class MenuWidget {
    public static TextStyle fontMain, fontSelected, fontTitle;
    public static FrameAnimation leftCursorAnim, rightCursorAnim;
    public static int leftCursorHeight, rightCursorHeight;
    /**
     * Time of the last paint that advanced the cursor animations.
     */
    private static long lastPaint;
    int style;
    int itemCount;
    int[] itemStates;
    int[] selection;
    int[] optionCount;
    String[][] optionLabels;
    Image[][] optionImages;
    /**
     * Type of each item; 0 means the item was not added.
     */
    private int[] types;
    private String[] labels;
    private Image[][] images;
    private int[] anchors;
    private String title;
    private Image titleImage;
    private int titleAnchor;
    private TextStyle titleFont = fontTitle;
    private TextStyle itemFont = fontMain;
    private TextStyle selectedFont = fontSelected;
    private int anchor = Graphics.HCENTER;
    private int x;
    private int y;
    private int width;
    private int height;
    private int cursor = -1;

    public void configure(int columns, int itemCount, int style) {
        this.itemCount = itemCount;
        this.itemStates = new int[itemCount];
        this.style = style;
        types = new int[itemCount];
        labels = new String[itemCount];
        images = new Image[itemCount][];
        anchors = new int[itemCount];
    }

    public void addEntry(int item, int type, String label, Image[] images, int anchor) {
        // A type of 0 would read as "not added", so it is kept as another button type.
        types[item] = type != 0 ? type : 2;
        labels[item] = label;
        this.images[item] = images;
        anchors[item] = anchor;
    }

    public void setTitle(String text, Image image, int anchor) {
        title = text;
        titleImage = image;
        titleAnchor = anchor;
    }

    public void setFonts(TextStyle title, TextStyle item, TextStyle selected) {
        if (title != null) {
            titleFont = title;
        }
        if (item != null) {
            itemFont = item;
        }
        if (selected != null) {
            selectedFont = selected;
        }
    }

    public void setAnchor(int anchor) {
        this.anchor = anchor;
    }

    public void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        width = w;
        height = h;
    }

    public void setSelectedIndex(int index) {
        cursor = index;
    }

    public void paint(Graphics g) {
        if (style == 3) {
            g.setColor(0x202020);
            g.fillRect(x, y, width, height);
            g.setColor(0xffffff);
            g.drawRect(x, y, width - 1, height - 1);
        }
        int top = y + 6;
        if (titleImage != null) {
            g.drawImage(titleImage, alignX(titleAnchor, titleImage.getWidth()), top, Graphics.TOP | Graphics.LEFT);
            top += titleImage.getHeight() + 8;
        } else if (title != null) {
            Vector lines = wrap(title, titleFont, width - 8);
            for (int i = 0; i < lines.size(); i++) {
                String line = (String) lines.elementAt(i);
                titleFont.drawString(g, line, alignX(titleAnchor, titleFont.textWidth(line)), top, Graphics.TOP | Graphics.LEFT);
                top += titleFont.textHeight();
            }
            top += 8;
        }
        int selected = getSelectedItem();
        int cursorWidth = Math.max(leftCursorAnim.getWidth(), rightCursorAnim.getWidth()) + 4;
        int textWidth = width - 2 * cursorWidth - 8;
        int rowHeight = Math.max(Math.max(itemFont.textHeight(), selectedFont.textHeight()), Math.max(leftCursorHeight, rightCursorHeight)) + 2;
        // Each item's lines, worked out once per paint, so the column can be centred.
        Vector[] rows = new Vector[itemCount];
        int total = 0;
        int selectedBottom = 0;
        for (int i = 0; i < itemCount; i++) {
            if (types[i] != 0) {
                rows[i] = wrap(itemText(i), i == selected ? selectedFont : itemFont, textWidth);
                total += Math.max(1, rows[i].size()) * rowHeight;
                if (i == selected) {
                    selectedBottom = total;
                }
            }
        }
        int bottom = y + height - GameScreen.getLineHeight();
        int rowY = top + Math.max(0, (bottom - top - total) / 2);
        // A column taller than the space scrolls so that the selected item stays in view.
        if (rowY + selectedBottom > bottom) {
            rowY = bottom - selectedBottom;
        }
        long now = System.currentTimeMillis();
        int elapsed = (int) Math.min(now - lastPaint, 100);
        lastPaint = now;
        for (int i = 0; i < itemCount; i++) {
            if (rows[i] == null) {
                continue;
            }
            TextStyle font = i == selected ? selectedFont : itemFont;
            int itemAnchor = anchors[i] == -1 ? anchor : anchors[i];
            Image image = images[i] != null && images[i].length > 0 ? images[i][0] : null;
            Image option = null;
            if (types[i] == 5 && (optionLabels == null || optionLabels[i] == null) && optionImages[i] != null) {
                option = optionImages[i][selection[i]];
            }
            int lineCount = rows[i].size();
            int itemWidth = 0;
            for (int l = 0; l < lineCount; l++) {
                itemWidth = Math.max(itemWidth, font.textWidth((String) rows[i].elementAt(l)));
            }
            int extra = image != null ? image.getWidth() + 2 : 0;
            int after = option != null ? option.getWidth() + 4 : types[i] == 4 ? optionCount[i] * 8 + 4 : 0;
            int left = alignX(itemAnchor, extra + itemWidth + after);
            int centreY = rowY + rowHeight / 2;
            if (image != null) {
                g.drawImage(image, left, centreY, Graphics.LEFT | Graphics.VCENTER);
            }
            int textTop = rowY + (rowHeight - font.textHeight()) / 2;
            for (int l = 0; l < lineCount; l++) {
                String line = (String) rows[i].elementAt(l);
                int lineX = lineCount == 1 ? left + extra : alignX(itemAnchor, font.textWidth(line));
                font.drawString(g, line, lineX, textTop + l * rowHeight, Graphics.TOP | Graphics.LEFT);
            }
            int afterX = left + extra + itemWidth + 4;
            if (option != null) {
                g.drawImage(option, afterX, centreY, Graphics.LEFT | Graphics.VCENTER);
            } else if (types[i] == 4) {
                // One box per position; those up to the current one are filled.
                for (int p = 0; p < optionCount[i]; p++) {
                    g.setColor(0xffcc00);
                    if (p <= selection[i]) {
                        g.fillRect(afterX + p * 8, centreY - 4, 6, 9);
                    } else {
                        g.drawRect(afterX + p * 8, centreY - 4, 5, 8);
                    }
                }
            }
            if (i == selected) {
                leftCursorAnim.advance(elapsed);
                rightCursorAnim.advance(elapsed);
                leftCursorAnim.paint(g, left - 4, centreY);
                rightCursorAnim.paint(g, left + extra + itemWidth + after + 4, centreY);
            }
            rowY += Math.max(1, lineCount) * rowHeight;
        }
    }

    /**
     * The label, followed for a choice by its current option label.
     */
    private String itemText(int item) {
        String text = labels[item] != null ? labels[item] : "";
        if (types[item] == 5 && optionLabels != null && optionLabels[item] != null) {
            text = new StringBuffer().append(text).append(" < ").append(optionLabels[item][selection[item]]).append(" >").toString();
        }
        return text;
    }

    private int alignX(int anchor, int w) {
        if ((anchor & Graphics.LEFT) != 0) {
            return x + 4 + (style == 3 ? 0 : Math.max(leftCursorAnim.getWidth(), rightCursorAnim.getWidth()) + 4);
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return x + width - 4 - w - (style == 3 ? 0 : Math.max(leftCursorAnim.getWidth(), rightCursorAnim.getWidth()) + 4);
        }
        return x + (width - w) / 2;
    }

    /**
     * Splits text at each backslash-n pair, then wraps each piece to maxWidth, character by
     * character.
     */
    private static Vector wrap(String text, TextStyle font, int maxWidth) {
        Vector lines = new Vector();
        int start = 0;
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'n') {
                lines.addElement(text.substring(start, i));
                start = i + 2;
                lineWidth = 0;
                i++;
            } else {
                lineWidth += font.charWidth(text.charAt(i));
                if (lineWidth > maxWidth && i > start) {
                    // The line ends at its last space if it has one, else before this character.
                    int end = text.lastIndexOf(' ', i);
                    if (end <= start) {
                        end = i;
                    }
                    lines.addElement(text.substring(start, end));
                    start = end < i ? end + 1 : i;
                    lineWidth = 0;
                    for (int k = start; k <= i; k++) {
                        lineWidth += font.charWidth(text.charAt(k));
                    }
                }
            }
        }
        lines.addElement(text.substring(start));
        return lines;
    }

    public void dispose() {
        labels = null;
        images = null;
        titleImage = null;
        optionLabels = null;
        optionImages = null;
        types = new int[itemCount];
    }

    private boolean isSelectable(int item) {
        return item >= 0 && item < itemCount && types[item] != 0 && itemStates[item] != 1;
    }

    /**
     * Moves the cursor by delta (-1 up, 1 down) over selectable items (added, itemStates != 1),
     * wrapping.
     */
    public void moveCursor(int delta) {
        getSelectedItem();
        step(delta);
    }

    private void step(int delta) {
        int item = cursor;
        for (int n = itemCount; --n >= 0;) {
            item = (item + delta + itemCount) % itemCount;
            if (isSelectable(item)) {
                cursor = item;
                return;
            }
        }
    }

    /**
     * Changes the choice (type 5, wrapping) or slider (type 4, clamped) at the cursor by delta;
     * true when it changed.
     */
    public boolean changeOption(int delta) {
        int item = getSelectedItem();
        if (item < 0 || types[item] != 4 && types[item] != 5) {
            return false;
        }
        int count = optionCount[item];
        int value = selection[item] + delta;
        if (types[item] == 5) {
            value = (value % count + count) % count;
        } else if (value < 0 || value >= count) {
            return false;
        }
        boolean changed = value != selection[item];
        selection[item] = value;
        return changed;
    }

    /**
     * The item index under the cursor, or -1. A cursor left on an item that cannot be selected
     * moves on to the next one that can.
     */
    public int getSelectedItem() {
        if (!isSelectable(cursor)) {
            step(1);
        }
        return isSelectable(cursor) ? cursor : -1;
    }
}
