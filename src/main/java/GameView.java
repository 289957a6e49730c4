import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Operations on an indexed collection of MenuWidget items, painted through the MIDP Graphics
 * class. Most calls address an entry by index, while the drawing calls take the item directly.
 */
public interface GameView {

    int indexAt(int x, int y);

    void setCell(int index, int row, MenuWidget item);

    void paintItem(int index, Graphics g);

    void paintItemIn(int index, Graphics g, MenuWidget item);

    void addItem(int index, MenuWidget item, int x);

    void setRange(int first, int last, int value);

    String labelAt(int index, int x, int y);

    boolean isEnabled(int index, int value);

    boolean isVisible(int index);

    void select(int index);

    int widthOf(int index);

    int heightOf(int index);

    void setLocked(boolean locked);

    void moveTo(int index, int x);

    void resize(int width, int height);

    void removeAt(int index);

    boolean isFocused(int index);

    void clearAll();

    void refresh();

    boolean isEmpty(int index);

    void drawFrame(MenuWidget item, int x, int y, int frame);

    void drawLabel(MenuWidget item, String text, Image icon, int flags);

    void drawAt(MenuWidget item, int x, int y);

    void setPosition(MenuWidget item, int x);

    void attach(MenuWidget item);

    void addMenu(int index, MenuWidget item, int x, int y, String text, Image[] images, int flags);

    void addDetailedMenu(int index, MenuWidget item, int x, String text, Image[] images, String[] labels, Image[] icons, int flags);

    void addStyledMenu(int index, MenuWidget item, int x, String text, Image[] images, int style, int width, int height);

    void paintAll(Graphics g, int x);
}
