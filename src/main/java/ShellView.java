/*
 * Implements the GameView callbacks for the shell screens: logo screens, menus, staged loading and
 * the hand-off to GameEngine in state 24. The caller drives it by state id: updateState runs
 * timers and input and returns a code, paintState and paintMenuState draw, onEnter runs on each
 * transition and picks the looping sound, and onKey routes input by state. Menus are filled
 * through onBuildMenu and the add*Item methods, which filter items with isAllowed and fill the
 * menu's per-item arrays. Resources load in numbered steps per group through loadStepCount and
 * loadStep and are dropped by unloadGroup. The sound flag persists as byte 3 of the "settings"
 * record, read in the constructor and written by saveSettings.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen callbacks keyed by numeric state ids and menu ids; the return codes of updateState are
 * consumed by the caller.
 */
public final class ShellView implements GameView {
    private Image background;
    /**
     * Milliseconds left on the logo screens: set to 5000 on entering state 17, counted down by
     * updateState in states 16 and 17, and zeroed by a confirm key so the screen ends on the next
     * update.
     */
    private int logoTimer = 0;
    /**
     * Tinted copy of the background built in loadStep group 4 step 0; paintState 16 re-tints it
     * with a new alpha each frame.
     */
    private ScaledImageBuffer fadeEffect;
    private Image logoImage;
    private MenuWidget currentMenu;
    /**
     * Set by onResume and consumed by the next updateState that is not skipped.
     */
    private boolean resumed;
    /**
     * Cleared whenever updateState runs in states 18, 19, 20, 25 or 28; onEnter reads it when
     * choosing the looping sound.
     */
    private boolean inMenu;
    private boolean menuLocked;
    private boolean soundOn;
    private int previousState;
    private static final int[] cheatCode;
    private boolean cheatUnlocked;
    /**
     * Ring buffer of the last cheatCode.length game actions, written at keyCount modulo that
     * length.
     */
    private int[] keyHistory;
    private int keyCount;
    private MenuWidget popup;
    /**
     * Milliseconds before the popup is disposed; counted down in updateState.
     */
    private int popupTimer;
    /**
     * True when app string 5 exists; menu 0 items 1 and 9 need it.
     */
    private static boolean hasExtra;
    /**
     * Set when the settings screen reports mode 4, both at construction and when its input ends
     * with result 4.
     */
    private static boolean isDemo;
    private Screen subMenu;
    private boolean gameEntered;
    /**
     * Result of subMenu.handleCommand(2) in load group 3 step 0; it decides whether forms are
     * built in step 1 and answers condition 33.
     */
    private boolean optionEnabled;
    /**
     * Set by skipNextUpdate so the next updateState returns 0 at once.
     */
    private boolean skipNextInput;
    private TextStyle textFont;
    /**
     * Set on entering menu 4 or 10; the settings are then saved on the next entry to state 0.
     */
    private boolean pendingSave;
    private static SplashScreen splash;

    public ShellView(GameContext context) {
        // When the font cannot be created the exception is swallowed and textFont stays null,
        // which onBuildMenu then hands to menus 7 and 8.
        try {
            this.textFont = new TextStyle(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
        } catch (IOException e) {
        }

        hasExtra = GameScreen.getAppString(5) != null;
        this.subMenu = GameScreen.getSettings();
        isDemo = this.subMenu.getMode() == 4;
        // With no saved record soundOn keeps its default of false.
        byte[] record = GameScreen.readRecord("settings");
        if (record != null) {
            this.soundOn = record[3] == 1;
        }

        GameEngine.initGame();
    }

    /**
     * The flag lets the next updateState in state 24 return 8 at once while
     * GameEngine.containsExit is true.
     */
    public final void onResume() {
        this.resumed = true;
        GameEngine.loopingSound = 0;
    }

    /**
     * Returns 0 for a skipped frame, -1 to stay, -2 or -3 for the screen transitions below, and 8,
     * 9 or 11 from the game; the states that return early do not advance the popup timer.
     */
    public final int updateState(int state, int elapsed) {
        int result;
        // These skip requests run before the skipNextInput check, so they happen even on a frame
        // swallowed by skipNextUpdate().
        if (!GameEngine.containsExit() || state != 24) {
            GameMidlet.requestSkip();
        }

        if (!this.gameEntered) {
            GameMidlet.requestSkip();
        }

        if (this.skipNextInput) {
            this.skipNextInput = false;
            return 0;
        } else {
            // Consumed even when the state is not 24, so the resume check happens only on the
            // first update after onResume.
            if (this.resumed) {
                this.resumed = false;
                if (state == 24 && GameEngine.containsExit()) {
                    return 8;
                }
            }

            switch(state) {
                case 16:
                case 17:
                    // From 5000 the screen returns -2 on the first update that takes logoTimer
                    // below zero, and on every update after that.
                    this.logoTimer -= elapsed;
                    if (this.logoTimer < 0) {
                        return -2;
                    }
                    break;
                case 18:
                case 19:
                case 20:
                case 25:
                case 28:
                    this.inMenu = false;
                    return -3;
                case 21:
                case 22:
                case 23:
                case 26:
                case 27:
                    // A nonzero result from processInput ends the screen: result 4 marks demo
                    // mode, state 23 returns -3 and the others -2.
                    if ((result = this.subMenu.processInput(elapsed)) != 0) {
                        isDemo = result == 4;
                        if (state == 23) {
                            return -3;
                        }

                        return -2;
                    }
                    break;
                case 24:
                    // Engine result 1 maps to 8, 4 to 11 and 2 to 9; any other result falls
                    // through to the popup timer and -1.
                    result = GameEngine.update(elapsed);
                    if (result == 1) {
                        return 8;
                    }

                    if (result == 4) {
                        return 11;
                    }

                    if (result == 2) {
                        return 9;
                    }
            }

            if (this.popupTimer > 0) {
                this.popupTimer -= elapsed;
                // The popup is disposed once the timer reaches zero or below, and paintMenuState
                // stops drawing it.
                if (this.popupTimer <= 0) {
                    if (this.popup != null) {
                        this.popup.dispose();
                        this.popup = null;
                    }
                }
            }

            return -1;
        }
    }

    public final void paintState(int state, Graphics g) {
        switch(state) {
            case 16:
                g.setColor(16777215);
                g.fillRect(0, 0, GameScreen.screenWidth(), GameScreen.screenHeight());
                // logoTimer is counted down in state 16, so its negation grows with time spent
                // there.
                int elapsed = 0 - this.logoTimer;
                int alpha = 0;
                // Nothing is shown for the first 500 ms, then alpha ramps up over the next 500 ms:
                // elapsed 750 gives fadeIn 250 and alpha 127.
                if (elapsed > 500) {
                    int fadeIn;
                    if ((fadeIn = elapsed - 500) < 500) {
                        alpha = fadeIn * 255 / 500;
                    } else if (elapsed > -500) {
                        alpha = 255 - (elapsed - -500) * 255 / 500;
                    } else {
                        alpha = 255;
                    }

                    if (alpha < 0) {
                        alpha = 0;
                    } else if (alpha > 255) {
                        alpha = 255;
                    }
                }

                // The alpha goes in the top byte of the tint colour, over the same low 24 bits
                // used when the buffer was built.
                this.fadeEffect.applyTint(alpha << 24 | 8421504);
                this.fadeEffect.draw(g, GameScreen.screenWidth() >> 1, GameScreen.screenHeight() >> 1);
                break;
            case 17:
                g.setColor(4050431);
                g.fillRect(0, 0, GameScreen.screenWidth(), GameScreen.screenHeight());
                g.drawImage(this.logoImage, GameScreen.screenWidth() >> 1, GameScreen.screenHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER);
                break;
            case 18:
            case 19:
            case 20:
            case 25:
            case 28:
                drawBackground(g);
                break;
            case 21:
            case 22:
            case 23:
            case 26:
            case 27:
                drawBackground(g);
                this.subMenu.render(g);
                break;
            case 24:
                GameEngine.render(g);
        }

    }

    public final void onEnter(int fromState, int toState, MenuWidget menu) {
        boolean fromMenu = false;
        // Only leaving state 20 sets fromMenu and clears menuLocked.
        if (fromState == 20) {
            fromMenu = true;
            this.menuLocked = false;
        }

        switch(toState) {
            case 0:
                // The save requested on entering menu 4 or 10 is made here, once, on the next
                // return to state 0.
                if (this.pendingSave) {
                    this.saveSettings();
                    this.pendingSave = false;
                }

                this.gameEntered = false;
                if (fromMenu) {
                    // Returning from state 20 preselects item 1.
                    menu.setSelectedIndex(1);
                }
                break;
            case 4:
            case 10:
                this.pendingSave = true;
                break;
            case 17:
                this.logoTimer = 5000;
                break;
            case 24:
                this.gameEntered = true;
                // The engine is reset on every entry to state 24, after gameEntered is set.
                GameEngine.reset();
        }

        // Assigned before the test below, so previousState != 20 there is the same as fromState !=
        // 20.
        this.previousState = fromState;
        if (!this.inMenu || fromState != 20) {
            // Entering state 24 never changes the looping sound here.
            if ((!this.inMenu || toState != 20 && this.previousState != 20) && toState != 24) {
                int sound = 0;
                switch(toState) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                    case 14:
                    case 15:
                    case 17:
                        // Falls into default on purpose. Listed targets get sound 18, and every
                        // other target gets 0 (none) and releases the current player first.
                        sound = 18;
                    default:
                        if (sound == 0) {
                            GameScreen.releaseCurrentPlayer();
                        }

                        GameEngine.setLoopingSound(sound);
                }
            }

        }
        // runAction reads this menu's selection for commands 13 and 17.
        this.currentMenu = menu;
    }

    public final void onKey(int state, int keyCode, int eventType) {
        int action = GameScreen.keyToGameAction(keyCode);
        // confirm is a press (eventType 0) whose game action equals Canvas.KEY_NUM5, or an
        // eventType 3 for a key with command priority 0.
        boolean confirm = eventType == 0 && action == Canvas.KEY_NUM5 || eventType == 3 && GameScreen.getCommandPriority(keyCode) == 0;
        switch(state) {
            case 0:
                // The sequence is checked only on presses in state 0, and only when app string 16
                // exists.
                if (eventType == 0 && GameScreen.getAppString(16) != null) {
                    if (this.keyHistory == null) {
                        this.keyHistory = new int[cheatCode.length];
                    }

                    // After writing at keyCount mod length, slot keyCount+i+1 walks the ring from
                    // oldest to newest; with length 10 and keyCount 12 it writes slot 2 and
                    // compares slots 3 to 9, then 0 to 2. Unwritten slots hold 0, which matches no
                    // cheatCode value, so a match needs at least ten presses.
                    this.keyHistory[this.keyCount % cheatCode.length] = action;
                    boolean mismatch = false;

                    for(int i = 0; i < cheatCode.length && !mismatch; ++i) {
                        if (this.keyHistory[(this.keyCount + i + 1) % cheatCode.length] != cheatCode[i]) {
                            mismatch = true;
                        }
                    }

                    if (!mismatch) {
                        this.cheatUnlocked = true;
                        GameEngine.setReady(true);
                        // The popup is three quarters of the screen, less one line of height, and
                        // centred: a width of 240 gives 180 wide at x 30.
                        int popupWidth = GameScreen.screenWidth() - (GameScreen.screenWidth() >> 2);
                        int popupHeight = GameScreen.screenHeight() - (GameScreen.screenHeight() >> 2) - GameScreen.getLineHeight();
                        int popupX = GameScreen.screenWidth() - popupWidth >> 1;
                        int popupY = GameScreen.screenHeight() - popupHeight >> 1;
                        // updateState disposes of the popup after 2000 ms. It is only painted over
                        // menu 0.
                        this.popupTimer = 2000;
                        this.popup = new MenuWidget();
                        this.popup.configure(1, 1, 3);
                        this.popup.addEntry(0, 1, GameScreen.readStringResource(22), null, -1);
                        this.popup.itemStates[0] = 1;
                        this.popup.setAnchor(Graphics.LEFT);
                        this.popup.setBounds(popupX, popupY, popupWidth, popupHeight);
                    }

                    // Counted after the check, so the next action goes to the following slot.
                    ++this.keyCount;
                }
                break;
            case 8:
            case 21:
            case 22:
            case 23:
            case 26:
            case 27:
                // Input on these states goes straight to subMenu and skips the rest of the method.
                this.subMenu.forwardPointer(keyCode, eventType);
                return;
            case 16:
            case 17:
                if (confirm) {
                    this.logoTimer = 0;
                    return;
                }
                break;
            case 18:
            case 19:
            case 20:
            case 25:
            case 28:
                return;
            case 24:
                GameEngine.onKey(keyCode, eventType);
        }

    }

    /**
     * Only conditions 33, 34, 36 and 37 can hold.
     */
    public final boolean conditionHolds(int id) {
        switch(id) {
            case 32:
                return false;
            case 33:
                return this.optionEnabled;
            case 34:
                return true;
            case 35:
                return false;
            case 36:
                return this.subMenu.handleCommand(3);
            case 37:
                return this.subMenu.handleCommand(5);
            case 38:
                return false;
            case 39:
                return false;
            default:
                return false;
        }
    }

    public final void paintMenuState(int menuId, Graphics g, MenuWidget menu) {
        if (menuId != 7) {
            // Style 4 menus get a plain fill in place of the drawn background.
            boolean plain = menu.style == 4;
            if (plain) {
                g.setColor(16777215);
                g.fillRect(0, 0, GameScreen.screenWidth(), GameScreen.screenHeight());
            } else {
                drawBackground(g);
            }

            menu.paint(g);
            if (menuId == 0 && this.popup != null) {
                this.popup.paint(g);
            }
        } else if (SplashScreen.splashRunning) {
            splash.drawFrame(g);
            if (SplashScreen.demoScreenShown) {
                SplashScreen.splashRunning = false;
                System.out.println("SK_ID_YES");
                GameScreen.setSoftKey(2, 1);
                GameScreen.setSoftKey(7, 3);
                if (splash.soundAccepted == 1) {
                    GameScreen.instance.dispatchKeyPressed(-6);
                }

                if (splash.soundDeclined == 1) {
                    GameScreen.instance.dispatchKeyPressed(-7);
                }
            }
        }

    }

    /**
     * Binds Renderer to g and the screen size, then lets HudRenderer draw the background.
     */
    private static void drawBackground(Graphics g) {
        Renderer.setGraphics(g, GameScreen.screenWidth(), GameScreen.screenHeight());
        HudRenderer.drawBackground();
    }

    public final void runAction(int command) {
        switch(command) {
            case 2:
                // Command 2 sets the flag only; sound levels and the saved record are left as they
                // are.
                this.soundOn = true;
                break;
            case 3:
                GameEngine.setScreen(3);
                break;
            case 4:
                GameEngine.setScreen(4);
                break;
            case 5:
                GameEngine.setScreen(5);
                break;
            case 7:
            case 16:
            case 20:
            case 21:
            case 25:
                // Commands 7, 16, 20, 21 and 25 all set the midlet's quitting flag.
                GameMidlet.getInstance().quitting = true;
                break;
            case 12:
                GameEngine.setScreen(10);
                break;
            case 13:
            case 17:
                // Command 17 reads option 0 and command 13 reads option 1, matching where
                // onBuildMenu's phase 2 stores the sound flag for menus 4 and 10. The menu used is the
                // one from the last onEnter.
                int index = command == 17 ? 0 : 1;
                setSound(this.soundOn = this.currentMenu.selection[index] != 0);
                this.saveSettings();
                GameScreen.playSound(3407875, 1);
                break;
            case 14:
            case 15:
            case 18:
            case 19:
            case 22:
                GameEngine.resetProgress();
                break;
            case 23:
                // Commands 23 and 24 apply the levels without changing soundOn or saving it.
                setSound(true);
                break;
            case 24:
                setSound(false);
                break;
            case 44:
                // Sound is stopped before the site opens, and any failure to open it is swallowed.
                GameScreen.stopSound();

                try {
                    SplashScreen.openWebsite("http://wap.games.example/?from=game", false);
                } catch (Exception e) {
                }
                break;
            default:
                break;
        }

    }

    /**
     * Returns null to hide a label: menu 0 items 5, 6 and 13, string -2 on menu 4 item 3 or menu
     * 10 item 4, and any empty resource. Menu 0 item 0 takes its text from subMenu, and menu 3
     * item 0 switches to string 21 in demo mode.
     */
    public final String menuLabel(int menuId, int stringId, int item) {
        if (menuId == 3) {
            if (item == 0 && isDemo) {
                stringId = 21;
            }
        } else if (menuId == 0) {
            if (item == 0) {
                return this.subMenu.getLabel();
            }

            if (item == 13) {
                return null;
            }

            if (item == 5) {
                return null;
            }

            if (item == 6) {
                return null;
            }
        } else if (stringId == -2 && (menuId == 4 && item == 3 || menuId == 10 && item == 4)) {
            return null;
        }

        String label;
        // An empty resource string becomes null; a null one stays null.
        return (label = GameScreen.readStringResource(stringId)) != null && label.length() == 0 ? null : label;
    }

    /**
     * Phase 0 does nothing, phase 1 sets the text fonts on menus 7 and 8, and phase 2 writes the
     * current sound state into a choice item.
     */
    public final void onBuildMenu(int menuId, MenuWidget menu, int phase) {
        if (phase != 0) {
            if (phase == 1) {
                switch(menuId) {
                    case 7:
                    case 8:
                        menu.setFonts(null, this.textFont, this.textFont);
                        break;
                    default:
                        break;
                }
            } else if (phase == 2) {
                int enabled;
                // Any nonzero sound level counts as enabled.
                if (GameScreen.isSoundEnabled() == 0) {
                    enabled = 0;
                } else {
                    enabled = 1;
                }

                switch(menuId) {
                    case 4:
                        menu.selection[0] = enabled;
                        break;
                    case 10:
                        menu.selection[1] = enabled;
                }
            }

        }
    }

    public final boolean rebuildsMenu(int menuId) {
        // Every menu except 8 and 9 is rebuilt on each entry.
        if (menuId != 8 && menuId != 9) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only in phase 1 and only for menus 0 and 2.
     */
    public final boolean isEnabled(int menuId, int phase) {
        if (phase == 1) {
            if (menuId == 0 || menuId == 2) {
                return true;
            }

            return false;
        } else {
            return false;
        }
    }

    public final int loadStepCount(int group) {
        switch(group) {
            case 2:
                return ResourceTable.getTotal();
            case 3:
                // The table is selected before its total is read, so the count matches the steps
                // loadStep then advances.
                ResourceTable.select(1);
                // Six fixed steps, 0 to 5, precede the resource steps; loadStep advances
                // ResourceTable only from step 6.
                return 6 + ResourceTable.getTotal();
            case 4:
                // Group 4 takes 20 steps, but only steps 0 to 2 do any work.
                return 20;
            default:
                return 0;
        }
    }

    public final void loadStep(int group, int step) {
        switch(group) {
            case 2:
                ResourceTable.advance();
                break;
            case 3:
                if (step == 0) {
                    // Step 0 must come first, because step 1 and conditionHolds(33) read the flag
                    // it sets.
                    this.optionEnabled = this.subMenu.handleCommand(2);
                    return;
                }

                if (step == 1) {
                    if (this.optionEnabled) {
                        this.subMenu.buildForms();
                    }

                    return;
                }

                if (step == 2 || step == 3 || step == 4 || step == 5) {
                    return;
                }

                if (step >= 6) {
                    ResourceTable.advance();
                }
                break;
            case 4:
                if (step == 0) {
                    // The image is copied into the buffer, tinted and then released, so only
                    // fadeEffect keeps the pixels.
                    this.background = GameScreen.loadImage(524288);
                    this.fadeEffect = new ScaledImageBuffer();
                    int width = this.background.getWidth();
                    int height = this.background.getHeight();
                    this.fadeEffect.setSize(width, height, width >> 1, height >> 1, true);
                    this.fadeEffect.bufferGraphics.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
                    this.fadeEffect.applyTint(8421504);
                    this.background = null;
                } else if (step == 1) {
                    // Loaded once and kept across re-entries until unloadGroup(4) clears it.
                    if (this.logoImage == null) {
                        this.logoImage = GameScreen.loadImage(3211264);
                    }
                } else if (step == 2) {
                    return;
                }
            default:
        }
    }

    public final void unloadGroup(int group) {
        switch(group) {
            case 2:
                // Group 4 drops all three images; logoImage is then loaded again at the next step
                // 1.
                Progress.release();
                break;
            case 4:
                this.background = null;
                this.fadeEffect = null;
                this.logoImage = null;
            default:
        }
    }

    public final int enterStepCount(int state) {
        // States 18, 19, 20, 23 and 31 take 100 enter steps; every other state takes none.
        switch(state) {
            case 18:
            case 19:
            case 20:
            case 23:
            case 31:
                return 100;
            case 24:
                return 0;
            default:
                return 0;
        }
    }

    public final void setLoading(boolean loading) {
        // The resource cache is cleared both when loading starts and when it ends.
        GameScreen.clearResourceCache();
        if (loading) {
            // The looping sound is cleared when loading starts, and the frame timing is reset when
            // it ends.
            GameEngine.setLoopingSound(0);
        } else {
            GameMidlet.getInstance().initFrameTimes();
        }

    }

    public final void enterStep(int state, int step) {
        switch(state) {
            case 18:
            case 23:
                // Only step 1 does work for states 18 and 23, running command 4 before building
                // the forms.
                if (step == 1) {
                    this.subMenu.handleCommand(4);
                    this.subMenu.buildForms();
                }
                break;
            case 19:
            case 20:
                if (step == 1) {
                    return;
                } else if (step == 2) {
                    // States 19 and 20 save the settings at step 2.
                    this.saveSettings();
                }
        }

    }

    /**
     * On maps to level 3 and off to 0, for music and for effects alike; soundOn is not touched.
     */
    private static void setSound(boolean enabled) {
        int level;
        if (enabled) {
            level = 3;
        } else {
            level = 0;
        }

        GameScreen.setMusicEnabled(level);
        GameScreen.setSoundEnabled(level);
    }

    private void saveSettings() {
        // Only byte 3 carries data and bytes 0 to 2 stay 0; the constructor reads the same byte
        // back.
        byte[] record = new byte[4];
        record[3] = (byte)(this.soundOn ? 1 : 0);
        GameScreen.saveRecord("settings", record, 1);
    }

    /**
     * The swallowed update still makes its skip requests, but no timer, input or popup logic runs.
     */
    public final void skipNextUpdate() {
        this.skipNextInput = true;
    }

    /**
     * Decides which items the add*Item methods keep. On menu 0, items 1 and 9 need hasExtra and
     * depend on soundOn (1 when on, 9 when off), item 0 needs a subMenu label, and items 5, 6, 8,
     * 10 and 13 are hidden. Menus 4, 5 and 10 hide the items listed; any other menu or item is
     * allowed.
     */
    private boolean isAllowed(int menuId, int item) {
        boolean allowed = true;
        switch(menuId) {
            case 0:
                if (item == 10) {
                    allowed = false;
                } else if (item == 9) {
                    if (hasExtra && !this.soundOn) {
                        return true;
                    }

                    allowed = false;
                } else if (item == 1) {
                    if (hasExtra && this.soundOn) {
                        return true;
                    }

                    allowed = false;
                } else if (item == 5) {
                    allowed = false;
                } else if (item == 0) {
                    if (this.subMenu.getLabel() != null) {
                        return true;
                    }

                    allowed = false;
                } else if (item == 13) {
                    allowed = false;
                } else if (item == 6) {
                    allowed = false;
                } else if (item == 8) {
                    allowed = false;
                } else if (item == 3) {
                    allowed = true;
                } else if (item == 4) {
                    allowed = true;
                }
                break;
            case 2:
                allowed = true;
                break;
            case 4:
                if (item == 0) {
                    allowed = true;
                } else if (item == 1) {
                    allowed = false;
                } else if (item == 2) {
                    allowed = false;
                } else if (item == 4) {
                    allowed = false;
                } else if (item == 3) {
                    allowed = false;
                }
                break;
            case 5:
                if (item == 3) {
                    allowed = false;
                } else if (item == 2) {
                    allowed = false;
                }
                break;
            case 10:
                if (item == 1) {
                    allowed = true;
                } else if (item == 2) {
                    allowed = false;
                } else if (item == 3) {
                    allowed = false;
                } else if (item == 4) {
                    allowed = false;
                }
                break;
            default:
                allowed = true;
        }

        return allowed;
    }

    public final void configureMenu(MenuWidget menu, int columns, int itemCount, int style) {
        menu.configure(columns, itemCount, style);
    }

    /**
     * When an image is given the title text is dropped, so the image alone is shown.
     */
    public final void setMenuTitle(MenuWidget menu, String title, Image image, int anchor) {
        String text;
        if (image != null) {
            text = null;
        } else {
            text = title;
        }

        menu.setTitle(text, image, anchor);
    }

    public final void setItemState(MenuWidget menu, int itemState, int item) {
        menu.itemStates[item] = itemState;
    }

    public final void addMenuItem(int menuId, MenuWidget menu, int item, int type, String label, Image[] images, int anchor) {
        if (this.isAllowed(menuId, item)) {
            menu.addEntry(item, type, label, images, anchor);
        }

    }

    public final void addChoiceItem(int menuId, MenuWidget menu, int item, String label, Image[] images, String[] optionLabels, Image[] optionImages, int anchor) {
        if (this.isAllowed(menuId, item)) {
            menu.addEntry(item, 5, label, images, anchor);
            // Created lazily and sized by itemCount, and shared with addSliderItem. Item must
            // therefore be below itemCount.
            if (menu.selection == null) {
                menu.selection = new int[menu.itemCount];
                menu.optionCount = new int[menu.itemCount];
            }

            // Each choice starts on option 0.
            menu.selection[item] = 0;
            menu.optionCount[item] = optionLabels != null ? optionLabels.length : 0;
            if (menu.optionLabels == null) {
                menu.optionLabels = new String[menu.itemCount][];
            }

            menu.optionLabels[item] = optionLabels;
            // The option count is the larger of the label and image counts: three labels and no
            // images give 3.
            menu.optionCount[item] = Math.max(menu.optionCount[item], optionImages != null ? optionImages.length : 0);
            if (menu.optionImages == null) {
                menu.optionImages = new Image[menu.itemCount][];
            }

            menu.optionImages[item] = optionImages;
        }

    }

    public final void addSliderItem(int menuId, MenuWidget menu, int item, String label, Image[] images, int initial, int maximum, int anchor) {
        if (this.isAllowed(menuId, item)) {
            // Type 4 entry whose value runs from 0 to maximum, so maximum 10 gives an optionCount
            // of 11. Unlike addChoiceItem, no option label or image arrays are set up here.
            menu.addEntry(item, 4, label, images, anchor);
            if (menu.selection == null) {
                menu.selection = new int[menu.itemCount];
                menu.optionCount = new int[menu.itemCount];
            }

            menu.selection[item] = initial;
            menu.optionCount[item] = maximum + 1;
        }

    }

    public final void setMenuAnchor(MenuWidget menu, int anchor) {
        menu.setAnchor(anchor);
    }

    public final void setMenuBounds(MenuWidget menu) {
        // Every menu built through here covers the whole screen.
        menu.setBounds(0, 0, GameScreen.screenWidth(), GameScreen.screenHeight());
    }

    public final boolean setsSoftKeys(int state) {
        // States 7, 8, 16 and 17 leave the soft keys alone; all others set them.
        switch(state) {
            case 7:
            case 8:
            case 16:
            case 17:
                return false;
            default:
                return true;
        }
    }

    public final void paintLoading(Graphics g, int progress) {
        Renderer.setGraphics(g, GameScreen.screenWidth(), GameScreen.screenHeight());
        // Progress is drawn out of 100, matching the step counts that enterStepCount gives.
        GameControl.renderProgress(-1, progress, 100);
    }

    public static boolean isDemoMode() {
        return isDemo;
    }

    static {
        // Compared in order against the last ten game actions by onKey in state 0.
        cheatCode = new int[]{55, 56, 54, 51, 50, 50, 52, 51, 50, 56};
        isDemo = false;
        // Captured once at class load, so later changes to DCLap.splashScreen are not seen here.
        splash = DCLap.splashScreen;
    }
}
