import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The extras (DCHOC-5): while the saved flag is off the main menu shows item 9, whose action 2
 * sets the flag; state 20 saves it and comes back on item 1, which shows instead from then on,
 * also after a restart; without DCHOC-5 neither shows.
 */
public class MiscExtrasTest {

    static Object field(Class<?> c, String name, Object o) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The shell's current menu. */
    static MenuWidget menu() throws Exception {
        return (MenuWidget) field(Shell.class, "menu", field(DCLap.class, "currentScreen", GameMidlet.getInstance()));
    }

    /** The items the main menu shows. */
    static Set<Integer> items() throws Exception {
        int[] types = (int[]) field(MenuWidget.class, "types", menu());
        Set<Integer> shown = new HashSet<Integer>();
        for (int i = 0; i < types.length; i++) {
            if (types[i] != 0) {
                shown.add(i);
            }
        }
        return shown;
    }

    @Test
    public void item9SetsTheFlagThenItem1Shows() throws Exception {
        Emulator.start("DCHOC-5: 1");
        ShellStartupTest.toMainMenu();
        assertTrue(items().contains(9));
        assertFalse(items().contains(1));
        for (int i = 0; i < 12 && menu().getSelectedItem() != 9; i++) {
            Emulator.key(Emulator.DOWN);
        }
        Thread.sleep(300);
        Emulator.shot("misc-extras-unlock");
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> ScreenState.current == 0 && items().contains(1), 3000);
        assertFalse(items().contains(9));
        assertEquals(1, menu().getSelectedItem());
        assertEquals(1, GameScreen.readRecord("settings")[3]);
        Thread.sleep(300);
        Emulator.shot("misc-extras");
        // Extras
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> ScreenState.current == 10, 3000);
        Emulator.restart(MiscExtrasAfterRestart.class);
    }
}
