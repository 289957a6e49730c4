/**
 * The id of the shell state on screen; Shell sets it on every state change.
 */
public final class ScreenState {

    public static int current = -1;
}
