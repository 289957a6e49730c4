// SKELETON: to be written (issue 7)
public final class SoundEffects {
    public static void playSound(int stage) { }
}
