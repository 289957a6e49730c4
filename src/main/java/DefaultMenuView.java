import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A form on a MenuWidget: a title, static text items and up to two actions on the soft keys,
 * slot 0 on the left and slot 1 on the right.
 */
public class DefaultMenuView implements MenuView {
    private final MenuWidget menu = new MenuWidget();
    private final int[] actions = {-1, -1};
    /**
     * The {slot, action} chosen since the last getRow, or null.
     */
    private int[] chosen;

    public void setCell(int columns, int itemCount, int style) {
        menu.configure(columns, itemCount, style);
    }

    public void setFlag(int width, int height) {
        menu.setBounds(0, 0, width, height);
    }

    /**
     * Puts the bound actions on the soft keys, in place of whatever was there.
     */
    public void reset() {
        GameScreen.resetHud();
        if (actions[0] != -1) {
            GameScreen.setSoftKey(actions[0], 1);
        }
        if (actions[1] != -1) {
            GameScreen.setSoftKey(actions[1], 2);
        }
    }

    public void setPosition(int action, int slot) {
        actions[slot] = action;
    }

    public void addItem(String title, Image image, int anchor) {
        menu.setTitle(title, image, anchor);
    }

    /**
     * The item is static text: it never takes the cursor.
     */
    public void addButton(int item, int type, String text, Image[] images, int anchor) {
        menu.addEntry(item, type, text, images, anchor);
        menu.itemStates[item] = 1;
    }

    public void paint(Graphics g, int x, int y) {
        g.translate(x, y);
        menu.paint(g);
        g.translate(-x, -y);
    }

    public int[] getRow(int dt) {
        int[] row = chosen;
        chosen = null;
        return row;
    }

    /**
     * A soft key (type 3) chooses the action bound to it; fire or '5' (type 0) chooses the left
     * action.
     */
    public void setValue(int code, int type) {
        for (int slot = 0; slot < 2; slot++) {
            if (actions[slot] != -1 && (type == 3 && code == actions[slot] || slot == 0 && type == 0 && GameScreen.keyToGameAction(code) == Canvas.KEY_NUM5)) {
                chosen = new int[] {slot, actions[slot]};
                return;
            }
        }
    }
}
