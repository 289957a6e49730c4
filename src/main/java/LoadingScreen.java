import javax.microedition.lcdui.Graphics;
// SKELETON: to be written (issue 6)
public class LoadingScreen {
    public LoadingScreen(int tableId, GameView view) { }
    public static int readInt(byte[] data, int offset) { return (data[offset] << 24) | ((data[offset + 1] & 0xff) << 16) | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff); }
    public void update(int dt) { }
    public int getProgress() { return -1; }
    public void render(Graphics g) { }
    public void onPointer(int code, int eventType) { }
    public void onSoftKeyLeft() { }
    public void onSelect() { }
}
