/*
 * Runs a table-driven state machine whose table is loaded as big-endian ints and indexed once in
 * the constructor, so later lookups jump straight to a state's record. update drives everything:
 * the first call enters the initial state, then it drains queued keys, then it either advances one
 * load step or asks the view for an event. Events pick edges through fire, and run performs an
 * edge's action before enter switches state. enter unloads groups, builds or reuses the cached
 * menu, sets soft keys and starts loading. The fields edges, items and menu always describe the
 * current state and are replaced on each enter.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The shell: a state machine read from a table of big-endian ints (src/data/shell.txt describes
 * the layout). Each state names its load group, the groups it unloads, its soft keys, its edges
 * (event, condition, action, target) and optionally a menu; the view does the work of each id.
 */
public class Shell {
    private GameView view;
    private int[] table;
    /**
     * Position in table of each state's record, just after its id.
     */
    private int[] records = new int[32];
    /**
     * Built menus are cached by state id and reused on re-entry unless the view asks for a
     * rebuild.
     */
    private MenuWidget[] menus = new MenuWidget[32];
    private int state = -1;
    private MenuWidget menu;
    /**
     * Table position of the current state's edge count, and below it of its menu item count.
     */
    private int edges;
    private int items;
    private boolean loading;
    private boolean started;
    private int group;
    private int step;
    private int steps;
    /**
     * Key events as {code, type}, queued by onKeyEvent and handled in update.
     */
    private Vector input = new Vector();

    /**
     * State ids index records and menus, so every id in the table must lie in 0 to 31 or the
     * constructor throws.
     */
    public Shell(int tableId, GameView view) {
        this.view = view;
        byte[] data = GameScreen.loadResource(tableId);
        this.table = new int[data.length >> 2];
        for (int i = 0; i < this.table.length; ++i) {
            this.table[i] = readInt(data, i << 2);
        }

        // Two header ints (initial and expired state), then the records one after another.
        int p = 2;
        while (p < this.table.length) {
            // Each record starts with the id, and p + 1 is the load group, which the next step
            // skips along with the id.
            this.records[this.table[p]] = p + 1;
            p += 2;
            // Each count is followed by its entries: unload groups one int each, soft keys two,
            // edges four; then the menu flag, and a menu adds six header ints and its items.
            p += 1 + this.table[p];
            p += 1 + 2 * this.table[p];
            p += 1 + 4 * this.table[p];
            if (this.table[p++] != 0) {
                p += 6;
                for (int n = this.table[p++]; n > 0; --n) {
                    p = this.itemEnd(p);
                }
            }
        }
    }

    /**
     * Only the first byte is left signed, so FF FF FF FF gives -1 and 00 00 01 02 gives 258.
     */
    public static int readInt(byte[] data, int offset) {
        return (data[offset] << 24) | ((data[offset + 1] & 0xff) << 16) | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    /**
     * An item is: item, type, string, anchor, itemState, action, target, then for type 5 the
     * option count and its strings, for type 4 the initial value and the maximum.
     */
    private int itemEnd(int p) {
        // Type 4 adds two ints after the seven fixed ones; type 5 adds its count and that many
        // strings, so three options end at p + 11.
        switch(this.table[p + 1]) {
            case 4:
                return p + 9;
            case 5:
                return p + 8 + this.table[p + 7];
            default:
                return p + 7;
        }
    }

    /**
     * The position of the item's action in the current menu, or -1.
     */
    private int findItem(int item) {
        int p = this.items;
        for (int n = this.table[p++]; n > 0; --n) {
            if (this.table[p] == item) {
                // Offset 5 is the action and offset 6 the target, which is the pair run expects.
                return p + 5;
            }

            p = this.itemEnd(p);
        }

        return -1;
    }

    private void enter(int target) {
        int from = this.state;
        // The state is switched before any view callback, so onEnter and the build hooks already
        // see the new state and get the old one as from.
        ScreenState.current = this.state = target;
        int p = this.records[target];
        int loadGroup = this.table[p++];
        for (int n = this.table[p++]; n > 0; --n) {
            this.view.unloadGroup(this.table[p++]);
        }

        int keys = p;
        p += 1 + 2 * this.table[p];
        this.edges = p;
        p += 1 + 4 * this.table[p];
        MenuWidget built = null;
        if (this.table[p++] != 0) {
            this.items = p + 6;
            built = this.menus[target];
            // A cached menu is used as is, so its items and item states stay as the view last left
            // them.
            if (built == null || this.view.rebuildsMenu(target)) {
                built = new MenuWidget();
                this.view.onBuildMenu(target, built, 0);
                this.view.configureMenu(built, this.table[p], this.table[p + 1], this.table[p + 2]);
                this.view.setMenuTitle(built, this.view.menuLabel(target, this.table[p + 3], -1), null, this.table[p + 4]);
                this.view.onBuildMenu(target, built, 1);
                int q = this.items;
                for (int n = this.table[q++]; n > 0; --n) {
                    int item = this.table[q];
                    String label = this.view.menuLabel(target, this.table[q + 2], item);
                    int anchor = this.table[q + 3];
                    switch(this.table[q + 1]) {
                        case 4:
                            this.view.addSliderItem(target, built, item, label, null, this.table[q + 7], this.table[q + 8], anchor);
                            break;
                        case 5:
                            String[] options = new String[this.table[q + 7]];
                            for (int i = 0; i < options.length; ++i) {
                                options[i] = this.view.menuLabel(target, this.table[q + 8 + i], item);
                            }

                            this.view.addChoiceItem(target, built, item, label, null, options, null, anchor);
                            break;
                        default:
                            this.view.addMenuItem(target, built, item, this.table[q + 1], label, null, anchor);
                    }

                    this.view.setItemState(built, this.table[q + 4], item);
                    q = this.itemEnd(q);
                }

                this.view.onBuildMenu(target, built, 2);
                this.view.setMenuAnchor(built, this.table[p + 5]);
                this.view.setMenuBounds(built);
                this.menus[target] = built;
            }
        }

        this.menu = built;
        // Soft keys are reset and replaced only when the view says this state sets them; otherwise
        // the previous keys remain.
        if (this.view.setsSoftKeys(target)) {
            GameScreen.resetHud();
            for (int n = this.table[keys++]; n > 0; --n, keys += 2) {
                GameScreen.setSoftKey(this.table[keys], this.table[keys + 1]);
            }
        }

        this.view.onEnter(from, target, built);
        // A negative load group means no loading; the enter steps below still run at once, whether
        // or not a load has started.
        this.loading = loadGroup >= 0;
        if (this.loading) {
            this.group = loadGroup;
            this.step = 0;
            this.steps = this.view.loadStepCount(loadGroup);
            this.view.setLoading(true);
        }

        // Enter steps all run inside this call, one after another, before control returns to the
        // caller.
        for (int s = 0, n = this.view.enterStepCount(target); s < n; ++s) {
            this.view.enterStep(target, s);
        }
    }

    /**
     * Takes the first edge of the current state for the event whose condition holds.
     */
    private void fire(int event) {
        int p = this.edges;
        for (int n = this.table[p++]; n > 0; --n, p += 4) {
            // A condition of -1 always holds; if no edge matches, the event is dropped.
            if (this.table[p] == event && (this.table[p + 1] == -1 || this.view.conditionHolds(this.table[p + 1]))) {
                this.run(p + 2);
                return;
            }
        }
    }

    /**
     * Runs the action and enters the target stored at p and p + 1; -1 means none.
     */
    private void run(int p) {
        // The action runs before the target is entered, so it still sees the old state and menu.
        if (this.table[p] != -1) {
            this.view.runAction(this.table[p]);
        }

        if (this.table[p + 1] != -1) {
            this.enter(this.table[p + 1]);
        }
    }

    private void activate() {
        int p = this.findItem(this.menu.getSelectedItem());
        if (p != -1) {
            this.run(p);
        }
    }

    private void menuKey(int code, int type) {
        if (type == 3) {
            // For type 3 the code is used as an event: priority-0 codes activate the selected
            // item, and all others, or any code when nothing is selected, go to the edges.
            if (GameScreen.getCommandPriority(code) == 0 && this.menu.getSelectedItem() != -1) {
                this.activate();
            } else {
                this.fire(code);
            }
        } else if (type != 1) {
            // Type 1 is ignored; other types may move the cursor or change a choice, but only type
            // 0 activates with KEY_NUM5.
            int action = GameScreen.keyToGameAction(code);
            if (action == Canvas.KEY_NUM2 || action == Canvas.KEY_NUM8) {
                this.menu.moveCursor(action == Canvas.KEY_NUM2 ? -1 : 1);
            } else if (action == Canvas.KEY_NUM4 || action == Canvas.KEY_NUM6) {
                // A changed choice runs the item's action, but stays in the state.
                if (this.menu.changeOption(action == Canvas.KEY_NUM4 ? -1 : 1)) {
                    int p = this.findItem(this.menu.getSelectedItem());
                    if (this.table[p] != -1) {
                        this.view.runAction(this.table[p]);
                    }
                }
            } else if (action == Canvas.KEY_NUM5 && type == 0) {
                this.activate();
            }
        }
    }

    public void update(int dt) {
        // The initial state is entered lazily here, on the first update.
        if (this.state == -1) {
            this.enter(this.table[0]);
        }

        // Events are handled in arrival order, and an event that changes state makes later events
        // in the same pass use the new menu.
        while (!this.input.isEmpty()) {
            int[] event = (int[]) this.input.elementAt(0);
            this.input.removeElementAt(0);
            this.view.onKey(this.state, event[0], event[1]);
            if (this.menu != null) {
                this.menuKey(event[0], event[1]);
            }
        }

        if (this.loading) {
            // One load step per update; with three steps, updates one to three load them and the
            // fourth fires -2, and the view's updateState is not called until then.
            if (this.step < this.steps) {
                this.view.loadStep(this.group, this.step++);
            } else {
                // -2 also means "load finished".
                this.loading = false;
                this.view.setLoading(false);
                this.fire(-2);
            }
        } else {
            int event = this.view.updateState(this.state, dt);
            if (event != -1 && event != 0) {
                this.fire(event);
            }
        }
    }

    private int percent() {
        // Steps done over steps as a whole percent, so step 3 of 4 gives 75; zero steps give 0
        // instead of dividing by zero.
        return this.steps == 0 ? 0 : this.step * 100 / this.steps;
    }

    /**
     * The progress of the first load, then -1 for good.
     */
    public int getProgress() {
        if (this.loading && !this.started) {
            return this.percent();
        }

        // Once a call finds no first load running, started stays true, so even a call before the
        // first update latches -1.
        this.started = true;
        return -1;
    }

    public void render(Graphics g) {
        if (this.loading) {
            this.view.paintLoading(g, this.percent());
        } else if (this.menu != null) {
            this.view.paintMenuState(this.state, g, this.menu);
        } else {
            this.view.paintState(this.state, g);
        }
    }

    public void onKeyEvent(int code, int eventType) {
        this.input.addElement(new int[]{code, eventType});
    }

    public void onResume() {
        this.view.onResume();
    }

    public void onSelect() {
        // This enters the state directly, with no edge, so no action runs and the current state's
        // edges are skipped.
        this.enter(this.table[1]);
    }
}
