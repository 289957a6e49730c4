import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
// SKELETON: to be written (issue 5)
public class GameScreen2 {
    public static TextStyle fontMain, fontAlt, fontTitle;
    public static FrameAnimation animA, animB;
    public static int maxOriginA, maxOriginB;
    int style;
    int itemCount;
    int[] itemStates;
    int[] selection;
    int[] optionCount;
    String[][] optionLabels;
    Image[][] optionImages;
    public void configure(int columns, int itemCount, int style) { this.itemCount = itemCount; this.itemStates = new int[itemCount]; this.style = style; }
    public void addEntry(int item, int type, String label, Image[] images, int anchor) { }
    public void setTitle(String text, Image image, int anchor) { }
    public void setFonts(TextStyle title, TextStyle item, TextStyle selected) { }
    public void setAnchor(int anchor) { }
    public void setBounds(int x, int y, int w, int h) { }
    public void setSelectedIndex(int index) { }
    public void paint(Graphics g) { }
    public void dispose() { }
    // navigation for LoadingScreen (contract between issues 5 and 6)
    /** Moves the cursor by delta (-1 up, 1 down) over selectable items (added, itemStates != 1), wrapping. */
    public void moveCursor(int delta) { }
    /** Changes the choice (type 5) or slider (type 4) at the cursor by delta; true when it changed. */
    public boolean changeOption(int delta) { return false; }
    /** The item index under the cursor, or -1. */
    public int getSelectedItem() { return -1; }
}
