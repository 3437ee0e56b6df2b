/*
 * Checks that key -7 pressed twice leaves the game: the first press pauses, and the second, on the
 * pause screen, makes the MIDlet stop being the current one and halts the clock even once
 * unpaused.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LeaveTest {

    @Test
    public void rightSoftKeyOnThePauseScreenLeavesTheGame() throws Exception {
        Game.boot();
        GameUtils.canvas.keyPressed(-7);
        assertTrue(GameUtils.paused);
        GameUtils.canvas.keyPressed(-7);
        Thread.sleep(300);
        // The 300 ms wait gives the exit time to finish before the current MIDlet is compared.
        assertNotSame(GameUtils.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
        int t = GameUtils.raceTime;
        // Clearing the pause flag directly shows the loop itself has stopped, not merely that it
        // is paused.
        GameUtils.paused = false;
        Thread.sleep(300);
        assertEquals(t, GameUtils.raceTime);
    }
}
