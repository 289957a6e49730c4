import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
// SKELETON: to be written (issue 5)
public class DefaultMenuView implements MenuView {
    public void setCell(int columns, int itemCount, int style) { }
    public void setFlag(int width, int height) { }
    public void reset() { }
    public void setPosition(int action, int slot) { }
    public void addItem(String title, Image image, int anchor) { }
    public void addButton(int item, int type, String text, Image[] images, int anchor) { }
    public void paint(Graphics g, int x, int y) { }
    public int[] getRow(int dt) { return null; }
    public void setValue(int code, int type) { }
}
