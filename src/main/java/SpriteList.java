// SKELETON: to be written (issue 4)
public final class SpriteList {
    public static int count;
    public static TreeNode head = new TreeNode();
    public static TreeNode rowList = new TreeNode();
    public static TreeNode unitList = new TreeNode();
    public static TreeNode spawn(int type, int param) { return null; }
    public static TreeNode get(int index) { return null; }
    public static void remove(int index) { }
    public static void clear() { }
    public static void compact() { }
    public static TreeNode findSprite(int id) { return null; }
}
