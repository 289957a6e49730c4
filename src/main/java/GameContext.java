/**
 * The game context DCLap provides; GameScreen4 is built with it.
 */
public interface GameContext {
}
