/*
 * Contract for a menu widget that is configured with cells, items and buttons, painted at a
 * position, and queried for rows and values.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface MenuView
{

	void setCell(int columns, int itemCount, int style);

	void setFlag(int width, int height);

	void reset();

	void setPosition(int action, int slot);

	void addItem(String title, Image image, int anchor);

	void addButton(int item, int type, String text, Image[] images, int anchor);

	void paint(Graphics graphics, int x, int y);

	int[] getRow(int dt);

	void setValue(int code, int type);
}
