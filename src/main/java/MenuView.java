import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Contract for a menu component. paint draws it at the given x and y.
 */
public interface MenuView
{

	void setCell(int row, int column, int value);

	void setFlag(int index, int flag);

	void reset();

	void setPosition(int x, int y);

	void addItem(String label, Image icon, int id);

	void addButton(int width, int height, String label, Image[] frames, int id);

	void paint(Graphics graphics, int x, int y);

	int[] getRow(int index);

	void setValue(int row, int value);
}
