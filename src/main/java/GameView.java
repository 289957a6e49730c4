/*
 * Declares only abstract methods, so all behaviour comes from the implementing class. Every state,
 * menu, load group and action is identified by a plain int passed through each call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The work Shell hands on for each state id: the enter hook and its steps, load groups, keys,
 * updates and painting, action and condition ids, and the building of each state's menu.
 */
public interface GameView {

    int updateState(int state, int elapsed);

    void onEnter(int fromState, int toState, MenuWidget menu);

    void paintState(int state, Graphics g);

    void paintMenuState(int state, Graphics g, MenuWidget menu);

    void onBuildMenu(int menuId, MenuWidget menu, int phase);

    void onKey(int state, int keyCode, int eventType);

    String menuLabel(int menuId, int stringId, int item);

    boolean isEnabled(int menuId, int phase);

    boolean conditionHolds(int id);

    void runAction(int command);

    /**
     * Takes the same group id as loadStep and unloadGroup, so one int names a load group across
     * all three methods.
     */
    int loadStepCount(int group);

    /**
     * Takes the same state id as enterStep, which receives each step as a separate int.
     */
    int enterStepCount(int state);

    void setLoading(boolean loading);

    void loadStep(int group, int step);

    void enterStep(int state, int step);

    void unloadGroup(int group);

    boolean setsSoftKeys(int state);

    void onResume();

    void skipNextUpdate();

    boolean rebuildsMenu(int menuId);

    void configureMenu(MenuWidget menu, int columns, int itemCount, int style);

    void setMenuTitle(MenuWidget menu, String title, Image image, int anchor);

    void setItemState(MenuWidget menu, int itemState, int item);

    void setMenuAnchor(MenuWidget menu, int anchor);

    void setMenuBounds(MenuWidget menu);

    /**
     * The menu id comes first, ahead of the menu itself, as in addChoiceItem and addSliderItem,
     * and the pictures arrive as an Image array.
     */
    void addMenuItem(int menuId, MenuWidget menu, int item, int type, String label, Image[] images, int anchor);

    void addChoiceItem(int menuId, MenuWidget menu, int item, String label, Image[] images, String[] optionLabels, Image[] optionImages, int anchor);

    void addSliderItem(int menuId, MenuWidget menu, int item, String label, Image[] images, int initial, int maximum, int anchor);

    void paintLoading(Graphics g, int progress);
}
