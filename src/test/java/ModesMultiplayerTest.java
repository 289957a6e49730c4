import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Multiplayer on one phone from the main menu: the number of players (13), the track group (6) and
 * track (8), each player's driver (9), then each player in turn: the intro naming the driver (3),
 * the race (ended by the cheat), the times so far (11); the podium (12), back at the player count,
 * and Back from there to the main menu.
 */
public class ModesMultiplayerTest {

    @Test
    public void twoPlayersRaceInTurnToThePodium() throws Exception {
        Emulator.start();
        ShellStartupTest.toMainMenu();
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> ScreenState.current == 24 && Progress.getStage(0) == 13, 20000);
        assertEquals(5, GameState.phase);
        Thread.sleep(300);
        Emulator.shot("modes-players");
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> Progress.getStage(0) == 6, 2000);
        assertEquals(2, GameState.size);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> Progress.getStage(0) == 9, 2000);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> GameState.index == 1, 2000);
        Thread.sleep(300);
        Emulator.shot("modes-player-2-driver");
        // back to player 1's choice and forward again
        Emulator.key(Emulator.SOFT_RIGHT);
        assertEquals(0, GameState.index);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> Progress.getStage(0) == 3, 2000);
        assertArrayEquals(new byte[] {1, 3}, new byte[] {GameState.playerDrivers[0], GameState.playerDrivers[1]});
        assertEquals(1, GameState.trackId);
        GameEngine.setReady(true);

        for (int player = 0; player < 2; player++) {
            assertEquals(player, GameState.index);
            Thread.sleep(300);
            Emulator.shot("modes-player-intro-" + player);
            ModesCupTest.race(false);
            assertEquals(11, Progress.getStage(0));
            assertEquals(GameState.playerDrivers[player], GameState.kartDrivers[0]);
            assertTrue(GameState.results[player] > 0);
            Thread.sleep(300);
            Emulator.shot("modes-player-times-" + player);
            Emulator.key(Emulator.FIRE);
            Emulator.waitFor(() -> Progress.getStage(0) == (GameState.index < 2 ? 3 : 12), 3000);
        }
        Thread.sleep(300);
        Emulator.shot("modes-player-podium");
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> Progress.getStage(0) == 13, 2000);
        // Back from the mode's first menu leaves for the main menu
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitFor(() -> ScreenState.current == 0, 20000);
    }
}
