/**
 * The game context DCLap provides; ShellView is built with it.
 */
public interface GameContext {
}
