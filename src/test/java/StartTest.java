/*
 * Checks the MIDlet's life cycle: the splash screen, a game loop that adds 83 ms per frame,
 * pausing when the canvas is hidden or the app is paused, resuming through soft key 0, and the key
 * bitmask. The hidden and shown checks sleep for real time, so they depend on the loop thread
 * running alongside the test.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashShowsTheLogoOnWhiteThenTheGame() throws Exception {
        Game.boot();
        assertNotNull(Game.splash);
        // The splash must stay between 1900 and 4000 ms.
        assertTrue(Game.splashMillis >= 1900 && Game.splashMillis < 4000);
        Image im = Image.createImage(176, 220);
        Game.splash.paint(im.getGraphics());
        int[] px = new int[2];
        im.getRGB(px, 0, 1, 0, 0, 1, 1);
        // Samples the corner pixel (0,0) and the centre pixel (88,110) of the 176×220 image.
        im.getRGB(px, 1, 1, 88, 110, 1, 1);
        assertEquals(0xFFFFFF, px[0] & 0xFFFFFF);
        assertTrue((px[1] & 0xFFFFFF) != 0xFFFFFF);
    }

    @Test
    public void loopRunsTwelveFramesASecondHoldsWhileHiddenAndStops() throws Exception {
        Game.racing();
        int t = GameUtils.raceTime;
        Thread.sleep(1000);
        // At 83 ms a frame, one second gives about 12 frames, and the check allows 9 to 13 for
        // timing jitter.
        int frames = (GameUtils.raceTime - t) / 83;
        assertTrue("frames " + frames, frames >= 9 && frames <= 13);

        GameCanvas.keyMask = 0x04;
        GameUtils.canvas.hideNotify();
        // Hiding the canvas clears held keys, so no key stays stuck after the canvas is shown
        // again.
        assertEquals(0, GameCanvas.keyMask);
        t = GameUtils.raceTime;
        Thread.sleep(300);
        assertEquals(t, GameUtils.raceTime);
        GameUtils.canvas.showNotify();
        Thread.sleep(300);
        // Being shown again leaves the game paused, and only soft key 0 starts the clock again.
        assertTrue(GameUtils.paused);
        assertEquals(t, GameUtils.raceTime);
        GameUtils.softKey(0);
        Thread.sleep(300);
        assertTrue(GameUtils.raceTime > t);

        // Shown again as a new loop starts, before it waits: the loop still runs
        synchronized (GameUtils.canvas) {
            GameUtils.canvas.hideNotify();
            GameUtils.canvas.start();
            java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("gameThread");
            f.setAccessible(true);
            while (((Thread) f.get(null)).getState() != Thread.State.BLOCKED) {
                Thread.sleep(5);
            }
            GameUtils.canvas.showNotify();
        }
        GameUtils.softKey(0);
        t = GameUtils.raceTime;
        Thread.sleep(300);
        assertTrue(GameUtils.raceTime > t);

        GameUtils.canvas.stop();
        // Waits for the stopped loop to end before the clock is sampled.
        Thread.sleep(200);
        t = GameUtils.raceTime;
        Thread.sleep(300);
        assertEquals(t, GameUtils.raceTime);
    }

    @Test
    public void resumedMidletComesBackToTheSameRace() throws Exception {
        Game.racing();
        Kart car = GameUtils.racers[0].car;
        GameUtils.midlet.pauseApp();
        int t = GameUtils.raceTime;
        // Resuming must bring back the same canvas and kart in a paused state, rather than a new
        // race.
        GameUtils.midlet.startApp();
        Thread.sleep(300);
        assertSame(GameUtils.canvas, Game.current());
        assertSame(car, GameUtils.racers[0].car);
        assertTrue(GameUtils.paused);
        assertEquals(t, GameUtils.raceTime);
        GameUtils.softKey(0);
        Thread.sleep(300);
        assertTrue(GameUtils.raceTime > t);
    }

    @Test
    public void keysSetBitsSoftKeysPauseAndFireGoesOn() throws Exception {
        Game.race();
        GameCanvas c = GameUtils.canvas;
        int[] codes = {-1, -2, -3, -4, -5};
        for (int i = 0; i < 5; i++) {
            c.keyPressed(codes[i]);
            // Codes -1 to -5 set bits 0 to 4 one at a time, and releasing a key clears its bit.
            assertEquals(1 << i, GameCanvas.keyMask & (1 << i));
            c.keyReleased(codes[i]);
            assertEquals(0, GameCanvas.keyMask);
        }
        c.keyPressed(-7);
        // Key -7 adds no bit; it pauses the game.
        assertEquals(0, GameCanvas.keyMask);
        assertTrue(GameUtils.paused);
        c.keyPressed(-5);
        // Key -5 ends the pause, while key -6 both pauses and unpauses.
        assertFalse(GameUtils.paused);
        c.keyReleased(-5);
        c.keyPressed(-6);
        assertEquals(0, GameCanvas.keyMask);
        assertTrue(GameUtils.paused);
        c.keyPressed(-6);
        assertFalse(GameUtils.paused);
    }
}
