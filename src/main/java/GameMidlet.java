/*
 * Base MIDlet that drives the game: startApp queues run on the display thread, and each pass
 * through run measures the time since the last pass, keeps an eight-frame average, calls the
 * subclass's update hook and asks for a repaint, then queues itself again. The lifecycle methods
 * only set the flags paused, resumePending and quitting, and run acts on those flags on its next
 * pass. Subclasses supply the update, render, key and state hooks, and onStateChange takes 2 on
 * first start, 1 on resume, 0 on pause and 3 on exit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable {

    // Frame timing
    private long lastTime;
    private int frameIndex;
    /**
     * Ring of the last eight raw frame deltas in milliseconds; it is allocated on the first run,
     * so initFrameTimes must not be called before then.
     */
    private int[] frameTimes;
    /**
     * Sum of the eight ring entries, each capped at 500, so the average is this value shifted
     * right by 3.
     */
    private int accumulator;
    
    // Lifecycle flags
    private boolean started;
    private boolean initialized;
    public boolean quitting;
    private boolean destroyed;
    private boolean paused;
    /**
     * Set by startApp when the app resumes and cleared by the next run, so resume handling happens
     * on the loop thread.
     */
    private boolean resumePending;
    
    // Running instance
    private static GameMidlet instance;
    
    protected GameMidlet() {
        instance = this;
        GameScreen.setController(this);
        
        // Preload splash logo images
        try {
            GameScreen.images[0] = Image.createImage("/logo0.png");
            GameScreen.images[1] = Image.createImage("/logo1.png");
            GameScreen.images[2] = Image.createImage("/logo2.png");
        } catch (Exception e) {}
    }

    public static GameMidlet getInstance() {
        return instance;
    }

    /** Reset frame timing. */
    protected final void initFrameTimes() {
        lastTime = System.currentTimeMillis();
        frameIndex = 0;
        for (int i = 0; i < 8; i++)
            frameTimes[i] = 40;
        // Eight entries of 40 give 320, so the average starts at 40 ms.
        accumulator = 320;
    }

    // --- Game callbacks -------------------------------------------------
    
    public abstract void update(int dt);

    public abstract void render(Graphics g);

    public abstract void onKeyEvent(int code, int eventType);

    public abstract void onStateChange(int state);

    // Main loop; reschedules itself via callSerially
    public void run() {
        try {
            if (!this.initialized) {
                this.frameTimes = new int[8];
                this.initFrameTimes();
                GameScreen.initialize();
                this.onStateChange(2);
                this.initialized = true;
            }

            if (this.resumePending) {
                this.onStateChange(1);
                GameScreen.releaseHeldKeys(1);
                this.paused = false;
                this.resumePending = false;
                GameScreen.repaintNow();
            }

            if (!this.paused && !this.quitting) {
                long now = System.currentTimeMillis();
                int elapsed = (int) (now - this.lastTime);
                this.lastTime = now;

                // Rolling average frame delta
                this.accumulator -= Math.min(this.frameTimes[this.frameIndex], 500);
                this.accumulator += Math.min(elapsed, 500);
                this.frameTimes[this.frameIndex] = elapsed;
                // Addition binds tighter than &, so this is (index + 1) & 7 and wraps from 7 to 0.
                this.frameIndex = this.frameIndex + 1 & 7;
                
                int avgFrame = this.accumulator >> 3;
                
                if (!skipFrame) {
                    Screen tracker = GameScreen.getSettings();
                    // This is the slot just written, so tick gets this frame's raw, uncapped
                    // delta.
                    int prevIdx = this.frameIndex - 1;
                    if (prevIdx < 0) prevIdx = 7;
                    tracker.tick(this.frameTimes[prevIdx]);
                }
                
                // Cleared on every active frame, so one requestSkip hides exactly one report.
                skipFrame = false;
                
                this.update(avgFrame);
                GameScreen.releaseHeldKeys(2);
                GameScreen.repaintNow();
            }

            Thread.sleep(3L);
        }
        catch (Exception e) {
            // swallow
        }
        finally {
            // This reschedules even after an exception has been swallowed. It stops while paused
            // or quitting, so startApp must queue run again on resume.
            if (!this.quitting && !this.paused) {
                Display.getDisplay(this).callSerially(this);
            }
        }
        // destroyed is true only after destroyApp(true), which already sent state 3, so this check
        // keeps state 3 from being sent twice.
        if (this.quitting && !this.destroyed) {
            GameScreen.stopMusic();
            GameScreen.releaseCurrentPlayer();
            this.onStateChange(3);
            this.notifyDestroyed();
        }
    }

    protected void destroyApp(boolean unconditional) {
        GameScreen.stopMusic();
        GameScreen.releaseCurrentPlayer();
        this.destroyed = unconditional;
        this.quitting = true;
        if (unconditional) {
            this.onStateChange(3);
            return;
        }
    }

    protected void pauseApp() {
        if (!this.paused) {
            GameScreen.stopSound();
            GameScreen.stopMusic();
            // The state callback and key release are skipped while this flag is set, but paused
            // is set either way.
            if (!SplashScreen.pausedFlag) {
                this.onStateChange(0);
                GameScreen.releaseHeldKeys(0);
            }
            this.paused = true;
        }
    }

    protected void startApp() {
        if (this.started && this.paused) {
            // Resetting lastTime keeps the paused time out of the first delta after resuming.
            this.lastTime = System.currentTimeMillis();
            this.resumePending = true;
            if (this.paused) {
                Display.getDisplay(this).callSerially(this);
            }
            return;
        }
        if (!this.started) {
            GameScreen.markStarted(true);
            Display.getDisplay(this).callSerially(this);
            this.started = true;
        }
    }

    public static MenuView createScreen() {
        return new DefaultMenuView();
    }

    // Display helpers
    public static void setScreen(Displayable screen) {
        Display.getDisplay(instance).setCurrent(screen);
    }

    public static boolean openUrl(String url) {
        try {
            // If platformRequest throws, destroyApp is skipped and false is returned. On success,
            // quitting is set, so the loop stops and exits on its next run.
            instance.platformRequest(url);
            instance.destroyApp(false);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }
    
    // When set, the next frame's time is not reported
    private static boolean skipFrame;

    public static void requestSkip() { skipFrame = true; }
}
