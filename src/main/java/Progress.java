// SKELETON: to be written (issue 7)
public final class Progress {
    public static Object[] buffer = LevelCounts.createBuffer();
    public static void reset() { }
    public static void save() { }
    public static int getStage(int depth) { return -1; }
    public static int nextCommand(int depth) { return -1; }
    public static void setStage(int stage) { }
    public static void setState(int stage) { }
    public static void setScreen(int screen) { }
    public static void processKey(int kind, int key, int action) { }
    public static void processPointer(int kind, int x, int y) { }
    public static void tick() { }
    public static void paint() { }
    public static void drawLoading(int position, int total) { }
    public static void release() { }
    public static void onStageUnlocked() { }
}
