/*
 * Checks that the first frame after start is a 240 by 320 screen and saves it as a screenshot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class StartupTest {

    @Test
    public void startsAndDrawsTheStartupScreen() throws Exception {
        Emulator.start();
        BufferedImage image = Emulator.screen();
        assertEquals(240, image.getWidth());
        assertEquals(320, image.getHeight());
        // Alpha is masked off, so only the colour is compared.
        assertEquals(0xFFFFFF, image.getRGB(5, 5) & 0xFFFFFF);
        Emulator.shot("startup");
    }
}
