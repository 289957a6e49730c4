import java.util.Vector;
import javax.microedition.lcdui.Graphics;
// SKELETON: to be written (issue 5)
public final class ImageStore {
    public static Vector images = new Vector();
    public static void init() { }
    public static short[][] loadFrames(int[] ids) { return null; }
    public static void retain(short[] sequence, int delta) { }
    public static void releaseAll() { }
    public static int size() { return 0; }
    public static void releaseFirst() { }
    public static int sin(int angle) { return 0; }
    public static int cos(int angle) { return 0; }
    public static void drawRectBox(Graphics g, int x, int y, int w, int h) { }
    public static void drawPath(Graphics g, int x, int y, short[] seq, int pos, int count) { }
}
