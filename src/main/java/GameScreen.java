/*
 * Full-screen MIDP canvas that serves as the program's shared display, input and resource hub,
 * with nearly all of its state held in static fields. Key presses are queued while held and passed
 * to the controller as pressed, released or repeated events, and the two soft keys are turned into
 * command events through a table filled by registerCommand and assigned by setSoftKey. paint draws
 * the controller's frame only inside repaintNow, then overlays the soft-key labels. Packed
 * resource ids are resolved through a one-archive cache into images, strings, data streams and
 * audio players, and small byte arrays are kept in one-record RMS stores. setController must run
 * before initialize, because initialize and most helpers reach the canvas through the shared
 * instance.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements PlayerListener {
    public static int screenId = 0;
    public static Image[] images = new Image[3];
    public static boolean isReady = false;

    private static GameMidlet controller;
    private static boolean appPaused;
    private static boolean resumePending;
    private static int leftCommand;
    private static String leftLabel;
    private static Image leftIcon;
    private static int leftPriority;
    private static int rightCommand;
    private static String rightLabel;
    private static Image rightIcon;
    private static int rightPriority;
    /**
     * Keys combine an attribute selector in the top byte with the command id: 0 for the label
     * resource id, 0x01000000 for the label text, 0x02000000 for the icon and 0x03000000 for the
     * priority.
     */
    private static Hashtable commandTable;
    private static Font font;
    private static boolean repainting;
    public static GameScreen instance;
    /**
     * Codes of the keys currently held, in press order; entries 0 to keyQueueTop are valid, and a
     * keyQueueTop of -1 means no key is held.
     */
    private static int[] keyQueue;
    private static int keyQueueTop;
    private static int lineHeight;
    /**
     * Only the first entry is passed to Manager.createPlayer, so every audio resource is opened as
     * MIDI.
     */
    private static final String[] mimeTypes = {"audio/midi", "audio/wav", "audio/amr", "audio/mpeg"};
    private static Player musicPlayer;
    private static Player sfxPlayer;
    /**
     * currentTrack and playLoops remember the last effect so resumeSound can rebuild a closed
     * player; currentTrack is -1 after a release.
     */
    private static int currentTrack;
    private static int musicEnabled;
    private static int soundEnabled;
    private static int playLoops;
    private static int stopTimer;
    private static boolean soundPending = false;
    private static boolean soundMuted = false;
    private static boolean soundLocked = false;
    private static String loadedResource;
    private static byte[] resourceData;
    private static String[] menuLabels;
    private static String[] appStrings;
    private static boolean recordLocked;
    private static Screen settings;

    public GameScreen() {
        super(false);
        setFullScreenMode(true);
        keyQueue = new int[5];
        keyQueueTop = -1;
    }

    /**
     * The packed id goes through loadResource, so the same file and entry split applies; -1 yields
     * null instead of an image.
     */
    public static Image loadImage(int resourcePackedId) {
        Image image = null;
        if (resourcePackedId != -1) {
            byte[] data;
            image = Image.createImage(data = loadResource(resourcePackedId), 0, data.length);
        }
        return image;
    }

    /**
     * Only the first occurrence is replaced; text without findText is returned unchanged.
     */
    private static String replaceFirst(String text, String findText, String replaceText) {
        final int index;
        if ((index = text.indexOf(findText)) >= 0) {
            text = new StringBuffer().append(text.substring(0, index)).append(replaceText).append(text.substring(index + findText.length())).toString();
        }
        return text;
    }

    public static void stopSound() {
        if (sfxPlayer != null) {
            try {
                sfxPlayer.stop();
            } catch (Exception e) {
            }
        }
    }

    public static void releaseHeldKeys(int index) {
        if (index == 0) {
            // Only index 0 acts: it reports a release (event type 1) for every key still held and
            // empties the queue. Any other value leaves the queue as it is.
            for (index = 0; index <= keyQueueTop; ++index) {
                controller.onKeyEvent(keyQueue[index], 1);
            }
            keyQueueTop = -1;
        }
    }

    // The high 16 bits select the resource file, the low 16 bits the entry inside it.
    public static byte[] loadResource(int resourcePackedId) {
        byte[] entryData = null;
        if (resourcePackedId != -1) {
            // For example 0x00020003 gives file number 2, so archive "r2" is loaded and entry 3 is
            // taken from it.
            final int fileNumber = resourcePackedId >>> 16;
            resourcePackedId &= '\uffff';
            // Only one archive stays cached, so alternating between archives reloads them each
            // time.
            loadResourceFile(new StringBuffer().append("r").append(fileNumber).toString());
            entryData = extractEntry(resourcePackedId);
        }
        return entryData;
    }

    /**
     * Closes the effect player and forgets its track, so a later resumeSound has nothing to
     * restart.
     */
    public static void releaseCurrentPlayer() {
        closePlayer(sfxPlayer);
        currentTrack = -1;
        sfxPlayer = null;
        stopTimer = 10;
    }

    protected final void hideNotify() {
        // While pausedFlag is set, paint shows the pause screen and keyPressed ignores keys.
        SplashScreen.currentScreen = 268435455;
        SplashScreen.pausedFlag = true;

        try {
            // pauseApp is skipped while appPaused is set; errors from the controller are
            // swallowed, so the system callback returns normally.
            if (!appPaused) {
                controller.pauseApp();
            }
        } catch (Throwable t) {
        }

    }

    public static void lockRecords(boolean locked) {
        recordLocked = locked;
    }

    private static void closePlayer(Player playerToClose) {
        if (playerToClose != null) {
            try {
                playerToClose.close();
            } catch (Exception e) {
            }

        }
    }

    public static byte[] readRecord(String recordName) {
        // Returns the first record of the named store, or null when the store or the record does
        // not exist; the store is never created here.
        GameMidlet.requestSkip();
        byte[] data = null;

        RecordStore recordStore = null;
        try {
            data = (recordStore = RecordStore.openRecordStore(recordName, false)).getRecord(1);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            // A store that opened is closed also when its record is missing.
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception e2) {
            }
        }

        return data;
    }

    public static void playSound(int soundId, int loops) {
        // Effects and music do not play together: starting an effect closes the music and the
        // previous effect first. Nothing happens while sound is disabled or the id is -1.
        if (soundEnabled != 0) {
            if (soundId != -1) {
                stopMusic();
                releaseCurrentPlayer();
                playLoops = loops;
                sfxPlayer = startPlayer(soundId, loops);
                currentTrack = soundId;
            }
        }
    }

    public static String replaceParams(String string, String[] params) {
        try {
            // With one parameter only the first "%U" is replaced; with several, the first "%0U",
            // "%1U" and so on are each replaced once. For example "Lap %0U of %1U" with {"2", "5"}
            // becomes "Lap 2 of 5". A null params array is caught and the text returned as given.
            if (params.length == 1) {
                string = replaceFirst(string, "%U", params[0]);
            } else {
                for (int i = 0; i < params.length; ++i) {
                    string = replaceFirst(string, new StringBuffer().append("%").append(i).append("U").toString(), params[i]);
                }
            }
        } catch (Exception e) {
        }
        return string;
    }

    public static void stopMusic() {
        closePlayer(musicPlayer);
        musicPlayer = null;
    }

    protected final void keyReleased(int keyCode) {
        int offset = 0;

        // Removes every queued copy of keyCode and shifts the others down, keeping press order.
        // For example a queue [a, b, a] released on a becomes [b], and keyQueueTop drops by 2.
        for (int i = 0; i <= keyQueueTop; ++i) {
            if (keyQueue[i] == keyCode) {
                ++offset;
            } else {
                keyQueue[i - offset] = keyQueue[i];
            }
        }

        keyQueueTop -= offset;
        // Soft keys (-6 and -7) send no release event, since their press was either sent as a
        // command or not sent at all.
        if (keyCode != -6 && keyCode != -6 && keyCode != -7 && keyCode != -7) {
            controller.onKeyEvent(keyCode, 1);
        }

    }

    /**
     * Both soft keys are cleared; their priorities are kept, but a side's priority is only
     * compared while that side's command is not -1.
     */
    public static void resetHud() {
        leftCommand = -1;
        leftIcon = null;
        leftLabel = null;
        rightCommand = -1;
        rightIcon = null;
        rightLabel = null;
    }

    public static void playMusic(int musicId, int loops) {
        // Any effect and the previous music are closed before starting; the track is started with
        // a loop count of 1.
        if (musicEnabled != 0) {
            if (musicId != -1) {
                releaseCurrentPlayer();
                stopMusic();
                musicPlayer = startPlayer(musicId, 1);
            }
        }
    }

    /**
     * Forces the next loadResource or readStringResource call to read its archive again.
     */
    public static void clearResourceCache() {
        loadedResource = null;
        resourceData = null;
    }

    public static int screenWidth() {
        return instance.getWidth();
    }

    public final void paint(Graphics graphics) {
        // The exit dialog takes precedence over the pause screen, and both replace the game frame.
        if (SplashScreen.exitDialogOpen) {
            DCLap.splashScreen.drawExitDialog(graphics);
            SplashScreen.currentScreen = 268435455;
        } else {
            if (SplashScreen.pausedFlag) {
                SplashScreen.drawPauseScreen(graphics);
                return;
            }

            // repainting is true only inside repaintNow, so repaints requested by the system draw
            // nothing past the dialogs above.
            if (GameScreen.repainting) {
                controller.render(graphics);
                // Taken together with the next check, soft keys are drawn only while the trial has
                // not expired and the screen is not 7.
                if (ScreenState.current != 7 && ScreenState.current != 6
                        || ScreenState.current == 6 && !SplashScreen.trialExpired) {
                    if (!SplashScreen.trialExpired) {
                        graphics.setClip(0, 0, GameScreen.instance.getWidth(), GameScreen.instance.getHeight());
                        int menuX = GameScreen.instance.getWidth();
                        final int menuYBottom = GameScreen.instance.getHeight() - 2;
                        graphics.setFont(GameScreen.font);
                        if (leftCommand != -1) {
                            if (leftIcon != null) {
                                // Icons are placed by their height and labels anchored at BOTTOM,
                                // so both sit on the bottom edge.
                                graphics.drawImage(leftIcon, 2, menuYBottom - leftIcon.getHeight(), Graphics.TOP | Graphics.LEFT);
                            } else {
                                final int y;
                                // Without an icon, the label is drawn four times in black, one
                                // pixel left, up, right and down of its spot, then in white on
                                // top, which gives it a black outline.
                                graphics.setColor(0);
                                graphics.drawString(leftLabel, 2, y = menuYBottom - 1, Graphics.BOTTOM | Graphics.LEFT);
                                graphics.drawString(leftLabel, 3, y - 1, Graphics.BOTTOM | Graphics.LEFT);
                                graphics.drawString(leftLabel, 4, y, Graphics.BOTTOM | Graphics.LEFT);
                                graphics.drawString(leftLabel, 3, y + 1, Graphics.BOTTOM | Graphics.LEFT);
                                graphics.setColor(16777215);
                                graphics.drawString(leftLabel, 3, y, Graphics.BOTTOM | Graphics.LEFT);
                            }
                        }

                        if (rightCommand != -1) {
                            if (rightIcon != null) {
                                graphics.drawImage(rightIcon, menuX - 2 - rightIcon.getWidth(), menuYBottom - rightIcon.getHeight(), Graphics.TOP | Graphics.LEFT);
                            } else {
                                // The right label is anchored by its right edge, two pixels in
                                // from the screen edge.
                                menuX -= 2;
                                final int y;
                                graphics.setColor(0);
                                graphics.drawString(rightLabel, menuX - 1, y = menuYBottom - 1, Graphics.BOTTOM | Graphics.RIGHT);
                                graphics.drawString(rightLabel, menuX, y - 1, Graphics.BOTTOM | Graphics.RIGHT);
                                graphics.drawString(rightLabel, menuX + 1, y, Graphics.BOTTOM | Graphics.RIGHT);
                                graphics.drawString(rightLabel, menuX, y + 1, Graphics.BOTTOM | Graphics.RIGHT);
                                graphics.setColor(16777215);
                                graphics.drawString(rightLabel, menuX, y, Graphics.BOTTOM | Graphics.RIGHT);
                            }
                        }
                    }
                } else if (!SplashScreen.demoScreenShown || ScreenState.current == 6) {
                    leftCommand = -1;
                    rightCommand = -1;
                }
            }

        }
    }

    public static void setController(GameMidlet controller) {
        // The shared canvas is created on the first call only; later calls just replace the
        // controller.
        if (instance == null) {
            instance = new GameScreen();
        }

        GameScreen.controller = controller;
    }

    public static void initialize() {
        GameMidlet.requestSkip();

        // Slots are 1-based through getAppString: resource "p" holds pairs of an index byte and a
        // UTF string, read until the end of the stream, so index 1 fills slot 0.
        appStrings = new String[24];

        try {
            InputStream inputStream;
            if ((inputStream = instance.getClass().getResourceAsStream("p")) != null) {
                DataInputStream dataInput = new DataInputStream(inputStream);

                try {
                    while (true) {
                        // An index outside 1 to 24 throws ArrayIndexOutOfBoundsException, which
                        // the outer handler catches, ending the load of the remaining pairs.
                        byte index = dataInput.readByte();
                        appStrings[index - 1] = dataInput.readUTF();
                    }
                } catch (EOFException e) {
                    dataInput.close();
                }
            }
        } catch (Exception e) {
        }

        // Application properties override the bundled strings.
        for (int i = 1; i <= 24; i++) {
            String string;
            // Properties are named DCHOC-1 to DCHOC-24, matching the slot numbers.
            if ((string = GameMidlet.getInstance().getAppProperty(new StringBuffer().append("DCHOC-").append(i).toString())) != null) {
                appStrings[i - 1] = string;
            }
        }

        (menuLabels = new String[1])[0] = readStringResource(1);
        commandTable = new Hashtable();
        leftCommand = -1;
        rightCommand = -1;
        // Monospace, bold, small font. Each line adds 6 pixels of spacing to the font height.
        lineHeight = (font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL)).getHeight() + 2 + 2 + 2;
    }

    protected final void keyRepeated(int keyCode) {
        // Each repeat of a held key reports event type 2; soft keys are left out, as in
        // keyReleased.
        if (keyCode != -6 && keyCode != -6 && keyCode != -7 && keyCode != -7) {
            controller.onKeyEvent(keyCode, 2);
        }

    }

    public static void setSoundEnabled(int enabled) {
        // Disabling closes the effect and clears its track. Enabling closes the current effect so
        // resumeSound rebuilds it from currentTrack and playLoops; after a disable sfxPlayer is
        // null, so nothing restarts.
        soundEnabled = enabled;
        if (enabled == 0) {
            releaseCurrentPlayer();
        } else {
            closePlayer(sfxPlayer);
            resumeSound();
        }

    }

    public static void repaintNow() {
        repainting = true;
        instance.repaint();
        // serviceRepaints blocks until paint has run, so the repainting flag covers exactly this
        // paint.
        instance.serviceRepaints();
        repainting = false;
    }

    public static void registerCommand(int commandId, int labelResourceId, Image icon, int priority) {
        // For commandId 5 the keys are 5 (label resource id), 0x01000005 (label text, read now),
        // 0x02000005 (icon, stored only when given) and 0x03000005 (priority). Registering again
        // replaces the entries, but an earlier icon stays when the new one is null.
        commandTable.put(new Integer(0x0 | commandId), new Integer(labelResourceId));
        commandTable.put(new Integer(16777216 | commandId), readStringResource(labelResourceId));
        if (icon != null) {
            commandTable.put(new Integer(33554432 | commandId), icon);
        }

        commandTable.put(new Integer(50331648 | commandId), new Integer(priority));
    }

    public static int getCommandPriority(int commandId) {
        // The command must have been registered; otherwise the lookup is null and the cast and
        // unboxing throw NullPointerException.
        return ((Integer) commandTable.get(new Integer(50331648 | commandId))).intValue();
    }

    private static int readBigEndianInt(int offset) {
        // Reads four bytes of the cached archive as a big-endian int from unsigned bytes; offset +
        // 3 must lie inside resourceData.
        return (resourceData[offset] & 255) << 24 | (resourceData[offset + 1] & 255) << 16 | (resourceData[offset + 2] & 255) << 8 | resourceData[offset + 3] & 255;
    }

    private static Player startPlayer(int resourceId, int loopCount) {
        Player player = null;

        try {
            // A player that is already PREFETCHED is not prefetched again.
            // If creation fails, the exception is swallowed and null is returned.
            if ((player = createPlayer(resourceId)).getState() != Player.PREFETCHED) {
                player.prefetch();
            }

            // setLoopCount comes before start, because a MIDP player rejects a loop count change
            // while started.
            player.setLoopCount(loopCount);
            player.start();
        } catch (Exception e) {
        }

        return player;
    }

    public static int isSoundEnabled() {
        return soundEnabled;
    }

    public static void setSoftKey(int commandId, int side) {
        final String label = (String) commandTable.get(new Integer(16777216 | commandId));
        final Image image = (Image) commandTable.get(new Integer(33554432 | commandId));
        final int priority = ((Integer) commandTable.get(new Integer(50331648 | commandId))).intValue();
        // leftSlot is 1 for the left and 0 for the right. Side 1 forces left, side 0 chooses by
        // priority, and any other side forces right.
        int leftSlot = 1;
        int swapCmd = -1;
        // Priority 0 or 1 prefers the left key: the command takes it if free, displaces a left
        // command with a higher priority value, or otherwise goes right. Other priorities prefer
        // the right key: the command takes it if free, displaces a right command with a lower
        // priority value, or otherwise goes left.
        if (side == 0) {
            if (priority != 0 && priority != 1) {
                if (GameScreen.rightCommand == -1) {
                    leftSlot = 0;
                } else if (priority > GameScreen.rightPriority) {
                    swapCmd = GameScreen.rightCommand;
                    leftSlot = 0;
                }
            } else if (GameScreen.leftCommand != -1) {
                if (priority < GameScreen.leftPriority) {
                    swapCmd = GameScreen.leftCommand;
                } else {
                    leftSlot = 0;
                }
            }
            // resetHud clears both keys, then the displaced command is placed on the opposite side
            // (3 forces right, 1 forces left), dropping any command that held that side. Example:
            // the left key holds command 4 with priority 1; placing command 7 with priority 0
            // moves 4 to the right and puts 7 on the left.
            if (swapCmd != -1) {
                resetHud();
                if (leftSlot != 0) {
                    setSoftKey(swapCmd, 3);
                } else {
                    setSoftKey(swapCmd, 1);
                }
            }
        } else if (side != 1) {
            leftSlot = 0;
        }

        if (leftSlot != 0) {
            GameScreen.leftCommand = commandId;
            GameScreen.leftIcon = image;
            GameScreen.leftLabel = label;
            GameScreen.leftPriority = priority;
        } else {
            GameScreen.rightCommand = commandId;
            GameScreen.rightIcon = image;
            GameScreen.rightLabel = label;
            GameScreen.rightPriority = priority;
        }
    }

    private static Player createPlayer(int resourceId) {
        try {
            Player createdPlayer;
            (createdPlayer = Manager.createPlayer(new ByteArrayInputStream(loadResource(resourceId)), GameScreen.mimeTypes[0])).addPlayerListener(GameScreen.instance);
            return createdPlayer;
        } catch (Exception e) {
            return null;
        }
    }

    public static int getLineHeight() {
        return lineHeight;
    }

    public static String getAppString(int index) {
        // The index is 1-based, matching the DCHOC-n properties; 0 or anything above 24 throws.
        return appStrings[index - 1];
    }

    public static String readStringResource(int resourcePackedId) {
        String string = null;
        // -1 stands for no string and yields null, while -2 yields an empty string without
        // touching any archive.
        if (resourcePackedId == -1) {
            return null;
        }
        if (resourcePackedId == -2) {
            return "";
        }
        try {
            final int fileNumber = resourcePackedId >>> 16;
            resourcePackedId &= '\uffff';
            DataInputStream stream = null;
            // Strings live in archives named "l0_" plus the file number; for example 0x00010002
            // reads entry 2 of "l0_1". Each entry begins with a string in the format written by
            // writeUTF.
            loadResourceFile(new StringBuffer().append("l").append(0).append("_").append(fileNumber).toString());
            byte[] entryData = extractEntry(resourcePackedId);

            string = (stream = new DataInputStream(new ByteArrayInputStream(entryData))).readUTF();
            stream.close();

            stream = null;
            return string;
        } catch (Exception e) {
        }

        // Any read failure ends here and returns null.
        return string;
    }

    public static void resumeSound() {
        // Nothing happens while sound is disabled or no effect player exists.
        if (soundEnabled != 0) {
            if (sfxPlayer != null) {
                try {
                    // A CLOSED player cannot restart, so a new one is built with the same track
                    // and loop count.
                    if (sfxPlayer.getState() == Player.CLOSED) {
                        sfxPlayer = startPlayer(currentTrack, playLoops);
                    } else {
                        sfxPlayer.start();
                    }

                } catch (Exception e) {
                }
            }
        }
    }

    public static void ignoreEvent(int value) {
    }

    public static void setMusicEnabled(int enabled) {
        if ((musicEnabled = enabled) == 0) {
            stopMusic();
        }

    }

    public static int screenHeight() {
        return instance.getHeight();
    }

    public static void markStarted(boolean flag) {
        // Setting resumePending makes the showNotify that follows setScreen skip its call to
        // startApp.
        appPaused = false;
        resumePending = true;
        GameMidlet.setScreen(instance);
    }

    public final void dispatchKeyPressed(int keyCode) {
        // Lets other code push a key through the same path as a real press.
        this.keyPressed(keyCode);
    }

    protected final void keyPressed(int keyCode) {
        SplashScreen.currentScreen = keyCode;
        // While the exit dialog or the pause screen is up, the key is stored in currentScreen but
        // not queued or dispatched.
        if (SplashScreen.exitDialogOpen) {
            return;
        }

        if (SplashScreen.pausedFlag) {
            return;
        }

        if (ScreenState.current != -1) {
            SplashScreen.currentScreen = keyCode;
        }

        // On screen 7 the select key or 5 acts as the left soft key.
        if (ScreenState.current == 7 && (keyCode == -5 || keyCode == KEY_NUM5)) {
            keyCode = -6;
        }

        // After the trial expires, either soft key makes the controller quit; the left one also
        // requests a web address first.
        if (SplashScreen.trialExpired
                && (SplashScreen.currentScreen == -7 || SplashScreen.currentScreen == -6)) {
            if (SplashScreen.currentScreen == -6) {
                DCLap.requestUrl("http://wap.portal.example/?from=game");
            }

            System.out.println(new StringBuffer().append("DColor.iKeyPress").append(SplashScreen.currentScreen).toString());
            GameScreen.controller.quitting = true;
        }

        if (ScreenState.current == 0 && SplashScreen.currentScreen == -6) {
            System.out.println("==");
        }

        releaseHeldKeys(3);
        // When the queue is full it grows by one slot, so any number of held keys fits.
        if (++keyQueueTop >= keyQueue.length) {
            int[] oldQueue;
            keyQueue = new int[(oldQueue = keyQueue).length + 1];
            System.arraycopy(oldQueue, 0, keyQueue, 0, oldQueue.length);
        }

        keyQueue[keyQueueTop] = keyCode;
        // A soft key with a bound command sends the command id as event type 3 instead of the key. With
        // nothing bound, it sends nothing but stays queued.
        if (keyCode != -6 && keyCode != -6) {
            if (keyCode != -7 && keyCode != -7) {
                controller.onKeyEvent(keyCode, 0);
            } else if (rightCommand != -1) {
                controller.onKeyEvent(rightCommand, 3);
                return;
            }
        } else if (leftCommand != -1) {
            controller.onKeyEvent(leftCommand, 3);
            return;
        }

    }

    /**
     * Keeps one archive cached by name: a request for the cached name returns at once, and any
     * other request discards the cache before loading. Returns false, with loadedResource left
     * null, when the resource is missing or reading fails.
     */
    private static boolean loadResourceFile(String resourceName) {
        boolean loaded = false;
        if (resourceName.equals(loadedResource)) {
            loaded = true;
        } else {
            GameMidlet.requestSkip();
            loadedResource = null;
            resourceData = null;

            try {
                resourceData = new byte[4];
                InputStream stream;
                if ((stream = instance.getClass().getResourceAsStream(resourceName)) != null) {
                    stream.read(resourceData, 0, 4);
                    // The stored length covers the whole file, these four bytes included, so
                    // reading resumes at offset 4 and file offsets equal array indexes.
                    final int length = readBigEndianInt(0);
                    int totalRead;
                    for (totalRead = 4, resourceData = new byte[length]; totalRead < length; totalRead += stream.read(resourceData, totalRead, length - totalRead)) {
                    }

                    stream.close();
                    stream = null;
                    loadedResource = resourceName;
                    loaded = true;
                }
            } catch (Exception e) {
            }
        }

        return loaded;
    }

    // Layout: total length at 0, entry count at 4, entry offsets from 8.
    private static byte[] extractEntry(int index) {
        final int length = resourceData.length;
        final int entryCount = readBigEndianInt(4);
        // Each entry runs from its own offset to the next entry's offset, and the last one to the
        // end of the data. For example with 3 entries, entry 1 spans from the offset stored at
        // byte 12 to the one at byte 16, and entry 2 from the offset at byte 16 to
        // resourceData.length.
        int startOffset = readBigEndianInt(8 + index * 4);

        int entryLength;
        if (index == entryCount - 1) {
            entryLength = length - startOffset;
        } else {
            entryLength = readBigEndianInt(8 + index * 4 + 4) - startOffset;
        }

        final byte[] entryData = new byte[entryLength];
        System.arraycopy(resourceData, startOffset, entryData, 0, entryLength);
        return entryData;
    }

    protected final void showNotify() {
        // The first showNotify after markStarted only clears resumePending; later ones call
        // startApp, swallowing any error.
        if (!resumePending) {
            try {
                controller.startApp();
            } catch (Throwable t) {
            }
        } else {
            resumePending = false;
        }

    }

    public static int keyToGameAction(int keyCode) {
        int mappedKey = 0;
        // Digits, star and pound pass through unchanged. Other keys go through getGameAction and
        // map to keypad digits: FIRE to 5, UP to 2, DOWN to 8, LEFT to 4 and RIGHT to 6; any other
        // action, or a failed lookup, gives 0.
        if ((keyCode < KEY_NUM0 || keyCode > KEY_NUM9) && keyCode != KEY_STAR && keyCode != KEY_POUND) {
            try {
                mappedKey = instance.getGameAction(keyCode);
            } catch (Exception e) {
            }

            if (mappedKey != 0) {
                if (mappedKey == FIRE) {
                    mappedKey = KEY_NUM5;
                } else if (mappedKey == UP) {
                    mappedKey = KEY_NUM2;
                } else if (mappedKey == DOWN) {
                    mappedKey = KEY_NUM8;
                } else if (mappedKey == LEFT) {
                    mappedKey = KEY_NUM4;
                } else if (mappedKey == RIGHT) {
                    mappedKey = KEY_NUM6;
                } else {
                    mappedKey = 0;
                }
            }
        } else {
            mappedKey = keyCode;
        }

        return mappedKey;
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
    }

    public static void saveRecord(String recordName, byte[] data, int overwrite) {
        GameMidlet.requestSkip();
        // While records are locked, only a call with overwrite 1 writes.
        if (recordLocked && overwrite != 1) {
            return;
        }

        try {
            // The store is deleted first so the new data becomes its only record, which readRecord
            // fetches as record 1; null data just deletes the store.
            RecordStore.deleteRecordStore(recordName);
        } catch (Exception e) {
        }

        if (data != null) {
            RecordStore recordStore = null;
            try {
                (recordStore = RecordStore.openRecordStore(recordName, true)).addRecord(data, 0, data.length);
                recordStore.closeRecordStore();
            } catch (Exception e) {
                // A failed add (store full) still closes the store, so the next save can delete
                // and write it again.
                try {
                    if (recordStore != null) {
                        recordStore.closeRecordStore();
                    }
                } catch (Exception e2) {
                }
            }

        }
    }

    public static DataInputStream openDataStream(int resourcePackedId) {
        DataInputStream dataInput = null;
        // The stream wraps the resource bytes; -1 gives null rather than a stream.
        if (resourcePackedId != -1) {
            dataInput = new DataInputStream(new ByteArrayInputStream(loadResource(resourcePackedId)));
        }

        return dataInput;
    }

    public static Screen getSettings() {
        // Created on the first request and shared afterwards.
        if (settings == null) {
            settings = new TrialScreen();
        }

        return settings;
    }
}
