import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The trial forms as DefaultMenuView draws them (DCHOC-10 nolink, one launch): title, body lines
 * and the one soft key; fire takes the left action. The next launch (MenuTrialFormAfterRestart)
 * shows the expired form, whose only key is exit.
 */
public class MenuTrialFormTest {

    static final String[] TRIAL = {"DCHOC-10: nolink", "DCHOC-12: 1"};

    /** Number of bands of rows holding white pixels in x0..x1, y0..y1. */
    static int lines(BufferedImage image, int x0, int y0, int x1, int y1) {
        int bands = 0;
        boolean inBand = false;
        for (int y = y0; y < y1; y++) {
            boolean white = false;
            for (int x = x0; x < x1 && !white; x++) {
                white = (image.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF;
            }
            if (white && !inBand) {
                bands++;
            }
            inBand = white;
        }
        return bands;
    }

    static void toTrialForm(String... jad) throws Exception {
        Emulator.start(jad);
        Emulator.waitFor(() -> ScreenState.current == 17, 30000);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> ScreenState.current == 26, 15000);
        Thread.sleep(300);
    }

    @Test
    public void infoFormShowsTitleLinesAndContinueKey() throws Exception {
        toTrialForm(TRIAL);
        Emulator.shot("menu-trial-info");
        BufferedImage form = Emulator.screen();
        assertEquals("title", 1, lines(form, 0, 0, 240, 30));
        assertTrue("body lines", lines(form, 0, 30, 240, 290) >= 2);
        assertTrue("left key", lines(form, 0, 300, 100, 320) > 0);
        assertEquals("no right key", 0, lines(form, 140, 300, 240, 320));

        // the body text breaks at each backslash-n pair
        DefaultMenuView view = new DefaultMenuView();
        view.setCell(1, 2, 0);
        view.addButton(1, 1, "one\\ntwo", null, 0);
        view.setFlag(240, 320);
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        view.paint(g, 0, 0);
        int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        BufferedImage painted = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        painted.setRGB(0, 0, 240, 320, pixels, 0, 240);
        assertEquals(2, lines(painted, 0, 0, 240, 320));

        // fire chooses the left action, continue
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> ScreenState.current == 0, 3000);
        Emulator.restart(MenuTrialFormAfterRestart.class);
    }
}
