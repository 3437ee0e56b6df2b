/*
 * Checks the drawn frame pixel by pixel. After Game sets up a race and runs frames, each test
 * renders into an off-screen 176x208 image and looks for known colours at points measured from the
 * view's centre (88, 104), where the camera puts the player. A tile is 11 pixels, so two tiles is
 * 22 pixels. The tests share one booted game and its static state, and each starts a new race.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DrawTest {

    // Is the colour anywhere in the box from (x0, y0) to (x1, y1)
    static boolean has(int[] px, int colour, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if (px[y * 176 + x] == colour) {
                    return true;
                }
            }
        }
        return false;
    }

    static Kart item(int kind) {
        // Loops until it finds the kind; a missing kind ends in the Vector's
        // ArrayIndexOutOfBoundsException.
        for (int i = 0;; i++) {
            Kart it = (Kart) GameUtils.items.elementAt(i);
            if (it.kind == kind) {
                return it;
            }
        }
    }

    @Test
    public void trackAndCarsFollowThePlayer() throws Exception {
        Kart car = Game.race();
        int[] px = Game.screen();
        // The player's car colour at the view's centre.
        assertEquals(0xE02020, px[104 * 176 + 88]);
        // Its shadow on the road, and the grass verge three tiles up
        assertTrue(px[115 * 176 + 99] < 0x707070 && px[115 * 176 + 99] != 0);
        // 104 - 33 = 71, three tiles up.
        assertEquals(0x3C9A3C, px[71 * 176 + 40]);
        // The second car, two tiles right and three down
        assertEquals(0x2060E0, px[137 * 176 + 110]);
        Game.frames(10);
        px = Game.screen();
        assertEquals(0xE02020, px[104 * 176 + 88]);
        // Ten frames on, the camera has followed the car.
        assertEquals(car.posX, GameUtils.cameraX);
    }

    @Test
    public void skidsAndDustShowWhereTheKartSlidesAndAgeAway() throws Exception {
        Kart car = Game.race();
        Game.place(car, 20, 18, 0);
        car.speed = car.topSpeed;
        // Steering on grass at top speed for six frames leaves grass-coloured skids and grass
        // particles.
        GameCanvas.keyMask = 0x04;
        Game.frames(6);
        // Round the kart: AI karts pass at the top and bottom of the view
        int[] px = Game.screen();
        assertTrue(has(px, 0x2A6A2A, 30, 30, 146, 180));
        assertTrue(has(px, 0x70C060, 30, 30, 146, 180));
        // Stops the slide; 80 frames pass both the 72-frame skid age and the 8-frame particle
        // life.
        GameUtils.racers[0].state = 0;
        car.driveMode = 0;
        Game.frames(80);
        px = Game.screen();
        assertFalse(has(px, 0x2A6A2A, 30, 30, 146, 180));
        assertFalse(has(px, 0x70C060, 30, 30, 146, 180));
    }

    @Test
    public void itemsWithShadowsAndAnimatedOnesStep() throws Exception {
        Game.race();
        Kart cone = item(0), flag = item(9);
        GameUtils.cameraX = cone.posX;
        GameUtils.cameraY = cone.posY;
        int[] px = Game.screen();
        assertEquals(0xFF8000, px[104 * 176 + 88]);
        // The cone's shadow, below and to the right, is darker than the grass.
        assertTrue(px[106 * 176 + 95] < 0x3C9A3C);
        GameUtils.cameraX = flag.posX;
        GameUtils.cameraY = flag.posY;
        int c = Game.screen()[104 * 176 + 88];
        flag.step();
        // One step moves the animated flag to another frame.
        assertTrue(c != Game.screen()[104 * 176 + 88]);
    }

    @Test
    public void hudMessagesAndThePointsPopup() throws Exception {
        Kart car = Game.race();
        int[] px = Game.screen();
        // The HUD bar is black from the top-left corner.
        assertEquals(0, px[0]);
        assertTrue(has(px, 0xFFFFFF, 0, 0, 176, 13));
        // race() leaves GO! on screen, and 24 frames run its timer out.
        assertTrue(has(px, 0xFFFF00, 60, 60, 116, 80));
        Game.frames(24);
        assertFalse(has(Game.screen(), 0xFFFF00, 60, 60, 116, 80));
        GameUtils.showWarning(3);
        // WRONG WAY is wider than GO!, hence the wider box.
        assertTrue(has(Game.screen(), 0xFFFF00, 50, 60, 126, 80));
        Game.place(car, 22, 6, 0);
        Game.frames(1);
        // On tile (22, 6) the car raises a red popup below the centre, gone within 12 frames.
        assertTrue(has(Game.screen(), 0xFF0000, 60, 90, 116, 120));
        Game.frames(12);
        assertFalse(has(Game.screen(), 0xFF0000, 60, 90, 116, 120));
    }

    @Test
    public void countdownPauseAndResultsScreensWithTheirSoftKeys() throws Exception {
        Game.hold();
        GameUtils.newRace();
        int[] px = Game.screen();
        // Right after newRace the countdown digit shows in yellow, and only the right soft key is
        // labelled.
        assertTrue(has(px, 0xFFFF00, 78, 60, 98, 80));
        assertTrue(has(px, 0xFFFFFF, 130, 190, 176, 208));
        assertFalse(has(px, 0xFFFFFF, 0, 190, 40, 208));
        // In the countdown, key 1 pauses rather than quits.
        GameUtils.softKey(1);
        px = Game.screen();
        // (30, 90) lies inside the black pause box at (28, 84).
        assertEquals(0, px[90 * 176 + 30]);
        assertTrue(has(px, 0xFFFFFF, 60, 95, 116, 115));
        assertTrue(has(px, 0xFFFFFF, 0, 190, 40, 208));
        GameUtils.softKey(0);
        // 36 frames end the countdown before the finish.
        Game.frames(36);
        GameUtils.raceFinished(GameUtils.racers[0].car);
        px = Game.screen();
        assertEquals(0, px[200 * 176 + 88]);
        for (int i = 0; i < 4; i++) {
            // One row every 22 pixels from y = 40.
            assertTrue(has(px, 0xFFFFFF, 0, 40 + i * 22, 176, 54 + i * 22));
        }
        assertTrue(has(px, 0xFFFFFF, 0, 190, 40, 208));
    }
}
