import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** Run by MenuTrialFormTest: the second launch of one, without a link, offers only exit. */
public class MenuTrialFormAfterRestart {

    @Test
    public void expiredFormWithoutLinkOnlyExits() throws Exception {
        MenuTrialFormTest.toTrialForm(MenuTrialFormTest.TRIAL);
        Emulator.shot("menu-trial-expired");
        BufferedImage form = Emulator.screen();
        assertEquals("no left key", 0, MenuTrialFormTest.lines(form, 0, 300, 100, 320));
        assertTrue("right key", MenuTrialFormTest.lines(form, 140, 300, 240, 320) > 0);
        // nothing is bound on the left, so neither fire nor the left soft key acts
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.SOFT_LEFT);
        Thread.sleep(200);
        assertEquals(26, ScreenState.current);
        assertFalse(SplashScreen.trialExpired);
        // exit: the quit the game turns into its exit dialog
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitFor(() -> SplashScreen.trialExpired, 3000);
        assertTrue(Emulator.urls.isEmpty());
    }
}
