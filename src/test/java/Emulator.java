import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: runs DCLap in MicroEmulator in this JVM, headless, on a 240x320 screen, with the
 * game classes on the system class path, so tests read the game's static state directly. It
 * keeps every frame the emulator paints, injects keys and records the platform's URL requests.
 * MicroEmulator keeps static state, so there is one start per JVM (surefire forks per class).
 */
public final class Emulator {

    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    public static final List<String> urls = new ArrayList<String>();
    private static BufferedImage frame;
    private static int frames;

    /** Starts the game; props are JAD lines such as "DCHOC-10: nolink". */
    public static void start(String... props) throws Exception {
        File dir = new File("target");
        dir.mkdirs();
        File jad = new File(dir, "test-" + ProcessHandle.current().pid() + ".jad");
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: DCLap,,DCLap\nMIDlet-Name: DCLap\nMIDlet-Vendor: DCLap\nMIDlet-Version: 1.0.0\n");
        for (String p : props) {
            w.write(p + "\n");
        }
        w.close();
        final NoUiDisplayComponent display = new NoUiDisplayComponent();
        display.addDisplayRepaintListener(image -> {
            java.awt.Image src = ((J2SEMutableImage) image).getImage();
            BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            copy.getGraphics().drawImage(src, 0, 0, null);
            synchronized (Emulator.class) {
                frame = copy;
                frames++;
            }
        });
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                synchronized (urls) {
                    urls.add(url);
                }
                return false;
            }
        };
        if (System.getProperty("dclap.home") == null) {
            // record stores live under user.home: a fresh folder per JVM unless a test names one
            File home = java.nio.file.Files.createTempDirectory("dclap").toFile();
            System.setProperty("dclap.home", home.getPath());
        }
        System.setProperty("user.home", System.getProperty("dclap.home"));
        Common emulator = new Common(context);
        List<String> args = new ArrayList<String>();
        for (String a : new String[] {"--rms", "file", "--appclassloader", "system", "--resizableDevice", "240", "320", "DCLap",
                "--propertiesjad", jad.getPath()}) {
            args.add(a);
        }
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        emulator.initMIDlet(true);
        waitFor(() -> frames > 0, 10000);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static void press(int code) {
        display().keyPressed(code);
    }

    public static void release(int code) {
        display().keyReleased(code);
    }

    /** Presses and releases a key, then lets the game run for a few frames. */
    public static void key(int code) throws Exception {
        press(code);
        Thread.sleep(60);
        release(code);
        Thread.sleep(140);
    }

    public static void hold(int code, long ms) throws Exception {
        press(code);
        Thread.sleep(ms);
        release(code);
    }

    /**
     * Waits until the condition holds, then a few frames more, as a person would before the next
     * key: a state is set before its soft keys are; fails the test when it does not hold in time.
     */
    public static void waitFor(Callable<Boolean> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                shot("timeout");
                throw new AssertionError("condition not reached in " + ms + " ms");
            }
            Thread.sleep(20);
        }
        Thread.sleep(100);
    }

    public interface Work {
        void run() throws Exception;
    }

    /** Runs game code on the display's serial thread, between two passes of the game loop. */
    public static void onGame(Work work) throws Exception {
        java.util.concurrent.CompletableFuture<Void> done = new java.util.concurrent.CompletableFuture<Void>();
        javax.microedition.lcdui.Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            try {
                work.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        done.get(120, java.util.concurrent.TimeUnit.SECONDS);
    }

    public static synchronized BufferedImage screen() {
        return frame;
    }

    public static synchronized int frameCount() {
        return frames;
    }

    /**
     * Starts the game again as a phone would after quitting: a new JVM, with the same record
     * stores, runs the JUnit class next (name it so surefire does not run it alone, e.g.
     * "...AfterRestart") and fails the calling test when that class fails.
     */
    public static void restart(Class<?> next) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "-Djava.awt.headless=true", "-Ddclap.home=" + System.getProperty("dclap.home"),
                "org.junit.runner.JUnitCore", next.getName());
        builder.redirectErrorStream(true);
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new AssertionError(next.getName() + " failed after restart:\n" + output);
        }
    }

    /** Writes the last frame to target/shots/NAME.png, for a person to look at. */
    public static void shot(String name) throws Exception {
        File dir = new File("target/shots");
        dir.mkdirs();
        BufferedImage image = screen();
        if (image != null) {
            ImageIO.write(image, "png", new File(dir, name + ".png"));
        }
    }
}
