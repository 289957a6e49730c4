import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The main menu through the game: title, items, the animated cursor (the yellow arrows of r52#6-11)
 * on the selected item, up/down with wrapping, and the options' sound choice, which left and right
 * both change, wrapping.
 */
public class MenuWidgetTest {

    static final int CURSOR = 0xFFCC00;

    /** Bounding box {minX, minY, maxX, maxY} of the cursor colour, or null. */
    static int[] cursor(BufferedImage image) {
        int[] box = null;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if ((image.getRGB(x, y) & 0xFFFFFF) == CURSOR) {
                    if (box == null) {
                        box = new int[] {x, y, x, y};
                    }
                    box[0] = Math.min(box[0], x);
                    box[1] = Math.min(box[1], y);
                    box[2] = Math.max(box[2], x);
                    box[3] = Math.max(box[3], y);
                }
            }
        }
        return box;
    }

    static boolean hasWhite(BufferedImage image, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if ((image.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF) {
                    return true;
                }
            }
        }
        return false;
    }

    static int cursorY() throws Exception {
        Thread.sleep(150);
        return cursor(Emulator.screen())[1];
    }

    @Test
    public void cursorMovesAndAnimatesAndTheChoiceChanges() throws Exception {
        Emulator.start();
        Emulator.waitFor(() -> ScreenState.current == 17, 30000);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> ScreenState.current == 7, 8000);
        Thread.sleep(2500);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitFor(() -> ScreenState.current == 0, 10000);
        Thread.sleep(300);
        Emulator.shot("menu-main");
        BufferedImage main = Emulator.screen();
        assertTrue("title", hasWhite(main, 0, 0, 240, 30));
        // the buffer of translucent animation frames and of the logo's fade, at twice the size: its
        // scaled copy is made again after a rotation set back to 0, and after a re-tint drawn unscaled
        Emulator.onGame(() -> {
            ScaledImageBuffer b = new ScaledImageBuffer();
            b.setSize(4, 4, 0, 0, true);
            b.bufferGraphics.setColor(0x808080);
            b.bufferGraphics.fillRect(0, 0, 4, 4);
            b.applyTint(0xFF808080);
            b.scale = 2048;
            b.rotate(6434);
            drawn(b, 8, 8);
            b.rotate(0);
            assertEquals(0x808080, drawn(b, 8, 8));
            b.applyTint(0xFFFF8080);
            b.scale = 1024;
            drawn(b, 8, 8);
            b.scale = 2048;
            assertEquals(0xFF8080, drawn(b, 15, 15));
        });
        int top = cursor(main)[1];
        // the arrows step towards the item and back: their left edge changes, their row does not
        Set<Integer> lefts = new HashSet<Integer>();
        for (int i = 0; i < 8; i++) {
            int[] box = cursor(Emulator.screen());
            lefts.add(box[0]);
            assertEquals(top, box[1]);
            Thread.sleep(70);
        }
        assertTrue("animated", lefts.size() > 1);
        Emulator.key(Emulator.DOWN);
        int second = cursorY();
        assertTrue(second > top);
        assertTrue("the item under the cursor has its text", hasWhite(Emulator.screen(), 60, second, 180, second + 12));
        Emulator.key(Emulator.UP);
        assertEquals(top, cursorY());
        // up from the first item wraps to the last
        Emulator.key(Emulator.UP);
        int last = cursorY();
        assertTrue(last > second);
        Emulator.key(Emulator.DOWN);
        assertEquals(top, cursorY());

        // Options (the fifth item): the sound choice
        for (int i = 0; i < 4; i++) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> ScreenState.current == 10, 3000);
        Thread.sleep(200);
        int row = cursor(Emulator.screen())[1];
        BufferedImage before = Emulator.screen().getSubimage(0, row, 240, 14);
        int sound = GameScreen.isSoundEnabled();
        Emulator.key(Emulator.RIGHT);
        Emulator.waitFor(() -> GameScreen.isSoundEnabled() != sound, 3000);
        Thread.sleep(150);
        Emulator.shot("menu-options");
        assertNotEquals("the option text changes", rgb(before), rgb(Emulator.screen().getSubimage(0, row, 240, 14)));
        Emulator.key(Emulator.LEFT);
        Emulator.waitFor(() -> GameScreen.isSoundEnabled() == sound, 3000);
        // left again wraps round to the other option
        Emulator.key(Emulator.LEFT);
        Emulator.waitFor(() -> GameScreen.isSoundEnabled() != sound, 3000);
    }

    @Test
    public void anAnimationHasTheSizeOfItsSequenceAndPlaysOnceWithoutTheLoopFlag() {
        // as the cursor's sequence: anchor (10, 6), size 10x12; here two frames of 100 ticks
        short[] sequence = {10, 6, 10, 12, 2, 11, 100, 255, 11, 100, 255, 0, 0};
        FrameAnimation once = new FrameAnimation(new short[][] {sequence}, false);
        assertEquals(10, once.getWidth());
        assertEquals(12, once.getHeight());
        once.advance(150);
        assertFalse(once.isFinished());
        once.advance(100);
        assertTrue(once.isFinished());
        FrameAnimation looping = new FrameAnimation(new short[][] {sequence}, true);
        looping.advance(1000);
        assertFalse(looping.isFinished());
    }

    @Test
    public void aTableSpanIsAsTallAsTheRowsItSpans() {
        int[][] grid = Utils.createGrid(2, 3);
        Utils.setAllCells(grid, 1, 10);
        int[] out = new int[4];
        Utils.getSpanRect(grid, out, 0, 2, 1, 1);
        assertEquals(10, out[3]);
        Utils.getSpanRect(grid, out, 0, 0, 2, 3);
        assertEquals(30, out[3]);
    }

    /** Draws the buffer at (8, 8) into a white 24x24 image; the RGB of the pixel at (x, y). */
    static int drawn(ScaledImageBuffer buffer, int x, int y) {
        Image image = Image.createImage(24, 24);
        buffer.draw(image.getGraphics(), 8, 8);
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    static String rgb(BufferedImage image) {
        StringBuilder s = new StringBuilder();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x += 2) {
                s.append(image.getRGB(x, y) & 0xFFFFFF).append(',');
            }
        }
        return s.toString();
    }
}
