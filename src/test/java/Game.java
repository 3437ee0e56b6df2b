/*
 * Boots the MIDlet headless in MicroEmulator once per JVM and gives tests direct control. hold
 * stops the canvas loop so that frames advances the race only through GameUtils.update, and screen
 * renders one frame off-screen. GameUtils keeps everything static, so every test shares the booted
 * game and starts its own race through race or newRace.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

// Starts the game in MicroEmulator with no window, as a phone starts it, and lets a test run its
// frames
final class Game {

    static SplashScreen splash;
    static long splashMillis;

    // Starts the MIDlet once and waits for the game screen
    static void boot() throws Exception {
        if (GameUtils.midlet == null) {
            long t = System.currentTimeMillis();
            // Loading through the system class loader lets the tests read the same GameUtils
            // statics the emulator runs.
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "GameUtils"});
            while (splash == null) {
                Thread.sleep(5);
                // Waits first for the splash to become current, then below for the game canvas to
                // replace it.
                if (GameUtils.midlet != null && current() instanceof SplashScreen) {
                    splash = (SplashScreen) current();
                }
            }
            while (GameUtils.canvas == null || current() != GameUtils.canvas) {
                Thread.sleep(20);
            }
            splashMillis = System.currentTimeMillis() - t;
        }
    }

    // Boots and waits for the countdown to end
    static void racing() throws Exception {
        boot();
        while (GameUtils.state != 1) {
            Thread.sleep(20);
        }
    }

    static Displayable current() {
        return Display.getDisplay(GameUtils.midlet).getCurrent();
    }

    // Stops the loop, so that the test runs the frames
    static void hold() throws Exception {
        boot();
        GameUtils.canvas.stop();
        // Gives the loop time to finish any frame it was in.
        Thread.sleep(200);
    }

    // A new race with the countdown over
    static Kart race() throws Exception {
        hold();
        GameUtils.newRace();
        // Clears keys a previous test left held.
        GameCanvas.keyMask = 0;
        // 36 frames, the length of the countdown, leave state at 1.
        frames(36);
        return GameUtils.racers[0].car;
    }

    // A spot in each of the sectors 1, 2, 3 and then 0, in driving order
    static final int[][] sectorSpots = {{4, 18}, {24, 30}, {42, 20}, {25, 5}};

    static void frames(int n) {
        while (--n >= 0) {
            GameUtils.update();
        }
    }

    // Puts a car at the centre of a tile, heading at a degrees
    static void place(Kart k, int tx, int ty, int a) {
        k.posX = tx * 176 + 88;
        k.posY = ty * 176 + 88;
        // Both angle fields are set, so the smoothed heading doesn't lag behind.
        k.angle = k.angleSmooth = a * 256;
    }

    // The screen as the canvas paints it
    static int[] screen() {
        Image im = Image.createImage(176, 208);
        GameUtils.render(im.getGraphics());
        int[] px = new int[176 * 208];
        im.getRGB(px, 0, 176, 0, 0, 176, 208);
        for (int i = 0; i < px.length; i++) {
            // getRGB puts alpha in the top byte; masking leaves 0xRRGGBB to compare.
            px[i] &= 0xFFFFFF;
        }
        return px;
    }
}
