/*
 * Gates play behind a trial: application strings give a link, a time limit in seconds and a launch
 * limit, and each construction bumps a persisted launch counter. A state index of 0, 1 or 2
 * selects one of three menu forms that buildForms creates lazily. processInput shows the form for
 * the current state and maps the chosen row to starting play (result 4), opening the link, or
 * leaving the application. tick accumulates play time and switches to state 1 once the limit
 * passes, and handleCommand lets commands 2 and 4 set the state.
 */
import javax.microedition.lcdui.Graphics;

public final class TrialScreen implements Runnable, Screen {

    /**
     * True while tick is counting play time.
     */
    private boolean timing;
    /**
     * Index into forms: 1 once a limit is exceeded, 2 after command 4, otherwise 0.
     */
    private int state = 0;
    /**
     * Accumulated dt; this class never resets it, so separate timing periods add up.
     */
    private int elapsed;
    private int timeLimit;
    private int launchCount;
    private int maxLaunches;
    private MenuView[] forms;
    /**
     * Form last shown; when it differs from forms[state], the next input only switches to the new
     * form.
     */
    private MenuView currentForm;
    private String link;
    /**
     * False only when the link string is exactly nolink, while enabled tracks whether any link
     * string exists.
     */
    private boolean linkEnabled;
    private boolean enabled;
    private boolean exited;

    public TrialScreen() {
        link = GameScreen.getAppString(10);
        enabled = (link != null);
        linkEnabled = !"nolink".equals(link);
        String limitText;
        if ((limitText = GameScreen.getAppString(11)) != null) {
            // Seconds scaled by 1000; a non-numeric value makes parseInt throw from the
            // constructor, and an absent or zero value turns off the limit in tick.
            timeLimit = Integer.parseInt(limitText) * 1000;
        }
        String maxText;
        if ((maxText = GameScreen.getAppString(12)) != null) {
            maxLaunches = Integer.parseInt(maxText);
            if (maxLaunches != 0) {
                // persisted launch counter
                byte[] record;
                if ((record = GameScreen.readRecord("pc")) != null) {
                    // The count is kept in one signed byte, so past 127 the cast wraps and a
                    // negative count is read back.
                    launchCount = record[0];
                } else {
                    record = new byte[1];
                }
                launchCount++;
                record[0] = (byte) launchCount;
                GameScreen.saveRecord("pc", record, 1);
                // Only a nonzero launch limit reads or writes the record, and exceeding it starts
                // in state 1.
                if (launchCount > maxLaunches) {
                    state = 1;
                }
            }
        }
    }

    /**
     * Returns true only for the two commands it handles while enabled: command 2 unlocks records
     * and picks form 1 or 0 by the launch count, and command 4 stops timing and selects form 2.
     */
    public final boolean handleCommand(int command) {
        if (!enabled) {
            return false;
        }
        if (command == 2) {
            GameScreen.lockRecords(false);
            if (launchCount > maxLaunches) {
                state = 1;
            } else {
                state = 0;
            }
            return true;
        }
        if (command == 4) {
            timing = false;
            state = 2;
            return true;
        }
        return false;
    }

    /**
     * Returns 2 when disabled, 4 when a play row is chosen, otherwise 0.
     */
    public final int processInput(int input) {
        if (!enabled) {
            return 2;
        }
        if (exited) {
            return 0;
        }
        int result = 0;
        if (forms == null) {
            buildForms();
        }
        // After a state change this call only shows the new form and ignores the input; the next
        // call reads a selected row.
        if (currentForm != null && currentForm == forms[state]) {
            int[] row;
            if ((row = currentForm.getRow(input)) != null) {
                // row[1] holds the first value given to setPosition in buildForms: 1 and 5 start
                // play, 24 opens the link and exits, 6 exits.
                if (row[1] == 1) {
                    timing = true;
                    result = 4;
                } else if (row[1] == 24) {
                    GameMidlet.openUrl(link);
                    exited = true;
                } else if (row[1] == 5) {
                    timing = true;
                    result = 4;
                } else if (row[1] == 6) {
                    exited = true;
                }
            }
        } else {
            currentForm = forms[state];
            currentForm.reset();
        }
        // Starting play resets to state 0 and drops the forms, so buildForms runs again on the
        // next input with a fresh launch count text.
        if (result != 0) {
            state = 0;
            GameScreen.resetHud();
            currentForm = null;
            forms = null;
        }
        if (exited) {
            // Any exception from destroyApp is swallowed, so the result is still returned.
            try {
                GameMidlet.getInstance().destroyApp(false);
            } catch (Exception ex) {
            }
        }
        return result;
    }

    public final void render(Graphics graphics) {
        if (!enabled || exited) {
            return;
        }
        if (currentForm != null) {
            currentForm.paint(graphics, 0, 0);
        }
    }

    public final void forwardPointer(int x, int y) {
        if (!enabled || exited) {
            return;
        }
        if (currentForm != null) {
            currentForm.setValue(x, y);
        }
    }

    public final void run() {
    }

    /**
     * Builds the three forms indexed by state. Remaining launches are maxLaunches - launchCount +
     * 1, so with a limit of 5 the first launch shows 5 and the fifth shows 1.
     */
    public final void buildForms() {
        String message;
        message = GameScreen.readStringResource(65548);
        String status;
        if (maxLaunches > 0) {
            String remainingInfo = GameScreen.readStringResource(65549);
            String times = new StringBuffer().append("").append(maxLaunches - launchCount + 1).toString();
            // The separator appended is the two characters backslash and n, not a newline
            // character.
            message = new StringBuffer().append(message).append("\\n").append(GameScreen.replaceParams(remainingInfo, new String[] {times})).toString();
            // The status text depends on whether launches are spent; with no launch limit the
            // second variant is used.
            if (launchCount > maxLaunches) {
                status = GameScreen.readStringResource(65550);
            } else {
                status = GameScreen.readStringResource(65551);
            }
        } else {
            status = GameScreen.readStringResource(65551);
        }
        String bodyText;
        String exitText;
        // With a link, command 24 is registered and link text follows the status; without one, the
        // exit text is used as the body.
        if (linkEnabled) {
            GameScreen.registerCommand(24, 65552, null, 0);
            bodyText = new StringBuffer().append(status).append("\\n").append(GameScreen.readStringResource(65553)).toString();
            exitText = GameScreen.readStringResource(65554);
        } else {
            exitText = GameScreen.readStringResource(65555);
            bodyText = new StringBuffer().append(status).append("\\n").append(exitText).toString();
        }
        forms = new MenuView[3];
        String title = GameScreen.readStringResource(65556);
        forms[0] = GameMidlet.createScreen();
        forms[0].setCell(1, 2, 0);
        forms[0].addItem(title, null, 1);
        forms[0].addButton(1, 1, message, null, 0);
        forms[0].setPosition(1, 0);
        forms[0].setFlag(GameScreen.screenWidth(), GameScreen.screenHeight());
        forms[1] = GameMidlet.createScreen();
        forms[1].setCell(1, 2, 0);
        forms[1].addItem(title, null, 1);
        forms[1].addButton(1, 1, bodyText, null, 0);
        if (linkEnabled) {
            forms[1].setPosition(24, 0);
        }
        forms[1].setPosition(6, 1);
        forms[1].setFlag(GameScreen.screenWidth(), GameScreen.screenHeight());
        forms[2] = GameMidlet.createScreen();
        forms[2].setCell(1, 2, 0);
        forms[2].addItem(title, null, 1);
        forms[2].addButton(1, 1, exitText, null, 0);
        if (linkEnabled) {
            forms[2].setPosition(24, 0);
        }
        // Form 2 offers code 6, which exits, once launches are exhausted, otherwise code 5, which
        // starts play.
        if (launchCount > maxLaunches) {
            forms[2].setPosition(6, 1);
        } else {
            forms[2].setPosition(5, 1);
        }
        forms[2].setFlag(GameScreen.screenWidth(), GameScreen.screenHeight());
    }

    public final void tick(int dt) {
        // Counts only while timing and with a nonzero limit; passing the limit selects form 1,
        // stops timing and reports state change 5 once.
        if (timing && timeLimit != 0) {
            elapsed += dt;
            if (elapsed > timeLimit) {
                state = 1;
                timing = false;
                GameMidlet.getInstance().onStateChange(5);
            }
        }
    }

    public final String getLabel() {
        if (!enabled) {
            return null;
        }
        return GameScreen.readStringResource(44);
    }

    /**
     * Reports 4 while a link string exists, otherwise 2, the same value processInput returns when
     * disabled.
     */
    public final int getMode() {
        if (enabled) {
            return 4;
        }
        return 2;
    }
}
