/*
 * Drives the player's car and the racers through GameUtils.update and Kart.update, then checks
 * speed, heading, wall bounces, lap counting and terrain caps. It also tests the angle and
 * geometry helpers directly. Game.place puts cars at tile centres with headings in whole degrees.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DriveTest {

    @Test
    public void playerSpeedsUpSteersLeftCounterClockwiseAndBrakesIntoReverse() throws Exception {
        Kart car = Game.race();
        int x = car.posX;
        Game.frames(20);
        // Twenty frames of throttle reach top speed; heading 0 moves left, so x falls.
        assertEquals(car.topSpeed, car.speed);
        assertTrue(car.posX < x);
        GameCanvas.keyMask = 0x04;
        Game.frames(3);
        // Heading left, a counter-clockwise turn goes down the screen
        assertTrue(car.angle > 0 && car.angle < 23040);
        assertTrue(car.velY > 0);
        GameCanvas.keyMask = 0x02;
        Game.frames(40);
        // Braking long enough passes zero into reverse.
        assertTrue(car.speed < 0);
    }

    @Test
    public void wallPushesBackKeepsSeventyPercentAndTwistsAway() throws Exception {
        Kart car = Game.race();
        // Up and to the left into the top wall, coasting
        Game.place(car, 20, 2, 290);
        car.driveMode = 0;
        car.speed = 60;
        int hits = 0;
        for (int i = 0; i < 6; i++) {
            // The test expects coasting to lose 5 a frame before the wall takes its share.
            int v = car.speed - 5, a = car.angle;
            car.update();
            // The car never ends a frame on wall terrain, 15.
            assertTrue(GameUtils.terrainAt(car.posX, car.posY) != 15);
            if (car.angle != a) {
                hits++;
                // On a bounce the speed drops to 70% and the heading turns 0xF00, 15 degrees: v =
                // 55 gives 38.
                assertEquals(7 * v / 10, car.speed);
                assertEquals(a + 0xF00, car.angle);
            }
        }
        assertTrue(hits > 0);
    }

    @Test
    public void sectorsInOrderCountALapAndWrongWayWarnsOnlyThePlayer() throws Exception {
        Kart car = Game.race();
        Kart ai = GameUtils.racers[1].car;
        car.speed = ai.speed = 0;
        car.driveMode = ai.driveMode = 0;
        for (int i = 0; i < 4; i++) {
            Game.place(car, Game.sectorSpots[i][0], Game.sectorSpots[i][1], 0);
            car.update();
            // Sectors 1, 2 and 3 move checkpointIdx to 1, 2 and 3; sector 0 wraps it to 0 and
            // counts the lap.
            assertEquals(i == 3 ? 0 : i + 1, car.checkpointIdx);
        }
        assertEquals(1, car.lapCount);
        // msg 1 is NEXT LAP.
        assertEquals(1, GameUtils.msg);
        GameUtils.msgTimer = 0;
        Game.place(ai, 42, 20, 0);
        ai.update();
        // An AI car going the wrong way raises no message.
        assertEquals(0, GameUtils.msgTimer);
        Game.place(car, 42, 20, 0);
        car.update();
        // msg 3 is WRONG WAY, and the lap count stays.
        assertEquals(3, GameUtils.msg);
        assertEquals(1, car.lapCount);
    }

    @Test
    public void terrainCapsSpeed() throws Exception {
        Kart car = Game.race();
        // Grass is terrain 6: at most 9/15 of top speed
        Game.place(car, 20, 18, 90);
        car.speed = car.topSpeed;
        car.update();
        // 9 * 256 / 0xF00 is 9/15 in 8.8: 589824 / 3840 = 153.
        assertEquals(GameUtils.mul(car.topSpeed, GameUtils.div(9 * 256, 0xF00)), car.speed);
    }

    @Test
    public void anglesHeadingsAndWrapping() {
        // At 0 a kart heads left, at 90 degrees down the screen
        assertEquals(256, GameUtils.cos(0));
        assertEquals(-256, GameUtils.sin(23040));
        assertEquals(0, GameUtils.angleTo(-5, 0));
        // 64 is a quarter-degree tolerance.
        assertEquals(23040, GameUtils.angleTo(0, 5), 64);
        assertEquals(57600, GameUtils.angleTo(7, -7), 64);
        assertEquals(15 * 256, GameUtils.angleDiff(355 * 256, 10 * 256));
        assertEquals(92160 - 256, GameUtils.limit(-256, 0, 92160));
        // hi itself wraps to lo.
        assertEquals(0, GameUtils.limit(4, 0, 4));
    }

    @Test
    public void segmentsCrossOnlyWhenTheyCross() {
        assertTrue(GameUtils.segmentsCross(0, 0, 10, 10, 0, 10, 10, 0));
        assertFalse(GameUtils.segmentsCross(0, 0, 10, 0, 0, 5, 10, 5));
        // The lines meet at (3, 3), on the first segment but short of the second.
        assertFalse(GameUtils.segmentsCross(0, 0, 4, 4, 6, 0, 10, -4));
        assertFalse(GameUtils.segmentsCross(0, 0, 10, 10, 20, 0, 11, 9));
    }
}
