/*
 * Drives whole races frame by frame through the Game helpers and checks the outcomes held in
 * GameUtils: the countdown, AI laps, the timer racer, collisions, hit items, standings, and the
 * finish followed by a restart. Tests that call Game.race() get a fresh race, while the AI test
 * continues the race left by the test before it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RaceTest {

    /**
     * Looks the kart up on every call, because a new race swaps in new Kart objects.
     */
    static Kart car(int i) {
        return GameUtils.racers[i].car;
    }

    // Runs the player's car through the sectors 1, 2, 3 and over the line
    static void lap(Kart car) {
        for (int i = 0; i < 4; i++) {
            // Each spot is placed and then updated before the next one, so the car passes the
            // sectors in order.
            Game.place(car, Game.sectorSpots[i][0], Game.sectorSpots[i][1], 0);
            car.update();
        }
    }

    @Test
    public void countdownThenEveryRacerStartsAndTheClockRuns() throws Exception {
        Game.hold();
        GameUtils.newRace();
        // 35 frames are still countdown: the clock, the AI racer's state and the player's speed
        // all stay 0.
        Game.frames(35);
        assertEquals(0, GameUtils.raceTime);
        assertEquals(0, GameUtils.racers[1].state);
        assertEquals(0, car(0).speed);
        Game.frames(1);
        for (int i = 0; i < 4; i++) {
            assertEquals(1, GameUtils.racers[i].state);
        }
        // The clock starts on frame 36 with a single 83 ms step, so 12 more frames give 13 × 83 =
        // 1079.
        assertEquals(83, GameUtils.raceTime);
        Game.frames(12);
        assertEquals(13 * 83, GameUtils.raceTime);
        assertTrue(car(0).speed > 0 && car(1).speed > 0);
    }

    @Test
    public void aiRacersDriveTheLoopAndLeadTheStandings() throws Exception {
        Game.race().driveMode = 0;
        // With state 0 the player's kart never starts, so in 480 frames only the AI karts drive
        // laps and the player must come last.
        GameUtils.racers[0].state = 0;
        Game.frames(480);
        assertTrue(car(1).lapCount >= 1 && car(2).lapCount >= 1);
        assertTrue(GameUtils.order[0].kind == 1 || GameUtils.order[0].kind == 2);
        assertTrue(GameUtils.order[1].kind == 1 || GameUtils.order[1].kind == 2);
        assertSame(car(0), GameUtils.order[3]);
    }

    @Test
    public void timerRacerPassesCheckpointsByTheClockAlone() throws Exception {
        Game.race();
        Kart timer = car(3);
        // 62000 ms over three steps: checkpoint 2 at 20668 ms, 3 at 41334 ms
        Game.frames(1);
        // Every frame before 20668 ms the timer must still be at checkpoint 1.
        while (GameUtils.raceTime < 20668) {
            assertEquals(1, timer.checkpointIdx);
            Game.frames(1);
        }
        Game.frames(1);
        assertEquals(2, timer.checkpointIdx);
        // The timer racer never moves: it advances by clock time alone.
        assertEquals(0, timer.posX);
        assertEquals(0, timer.speed);
    }

    @Test
    public void touchingKartsBounceApartAndSlow() throws Exception {
        Kart a = Game.race(), b = car(1);
        Game.place(a, 25, 4, 0);
        Game.place(b, 25, 5, 0);
        a.speed = a.topSpeed;
        b.speed = b.topSpeed;
        Game.frames(1);
        // One frame after the karts overlap, they must be pushed apart by more than 256 units.
        assertTrue(b.posY - a.posY > 176 + 80);
        // Integer math: at a topSpeed of 100 this expects 90.
        assertEquals(9 * a.topSpeed / 10, a.speed);
        assertEquals(9 * b.topSpeed / 10, b.speed);
    }

    @Test
    public void hitItemFliesOffAt45DegreesScoresAndLeavesAtTheWall() throws Exception {
        Kart car = Game.race();
        // The cone is the first item, box is the first item of kind 7, and flag is the last item
        // of kind 9.
        Kart box = null, flag = null, cone = (Kart) GameUtils.items.elementAt(0);
        for (int i = 0; i < GameUtils.items.size(); i++) {
            Kart it = (Kart) GameUtils.items.elementAt(i);
            box = box == null && it.kind == 7 ? it : box;
            flag = it.kind == 9 ? it : flag;
        }
        int coneX = cone.posX, step = flag.animStep;
        Game.place(car, 22, 6, 0);
        Game.frames(1);
        assertEquals(3000, GameUtils.score);
        assertFalse(box.hasFlag(2));
        int off = GameUtils.angleDiff(car.angle, GameUtils.angleTo(box.velX, box.velY));
        // The box's heading must differ from the car's by one of two offsets, within 256, which
        // allows either side.
        assertTrue(Math.abs(off - 11520) < 256 || Math.abs(off - 80640) < 256);
        Game.frames(1);
        // A second frame adds nothing, so a hit scores only once.
        assertEquals(3000, GameUtils.score);
        Game.frames(30);
        assertFalse(GameUtils.items.contains(box));
        assertEquals(coneX, cone.posX);
        assertTrue(flag.animStep != step);
    }

    @Test
    public void standingsGoByLapsThenCheckpointsThenWhoPassedFirst() throws Exception {
        Game.race();
        // The rows are lapCount, checkpointIdx and lapTime. Car 2 leads on laps. Cars 3 and 1 tie
        // at lap 1, checkpoint 2, and car 3 ranks higher with the smaller lapTime, 800 against
        // 900. Car 0 comes last at checkpoint 0.
        int[][] k = {{1, 0, 500}, {1, 2, 900}, {2, 0, 3000}, {1, 2, 800}};
        for (int i = 0; i < 4; i++) {
            car(i).lapCount = k[i][0];
            car(i).checkpointIdx = k[i][1];
            car(i).lapTime = k[i][2];
        }
        GameUtils.checkpointPassed();
        Kart[] want = {car(2), car(3), car(1), car(0)};
        assertArrayEquals(want, GameUtils.order);
    }

    @Test
    public void playerFinishEndsTheRaceTimerGetsItsTimeAndARaceAgainStartsClean() throws Exception {
        Kart car = Game.race();
        Game.frames(100);
        // One lap short of the total, so the lap below finishes the race and sets state to 2.
        car.lapCount = GameUtils.totalLaps - 1;
        lap(car);
        assertEquals(2, GameUtils.state);
        Kart timer = car(3);
        assertEquals(GameUtils.totalLaps, timer.lapCount);
        // When the player finishes, the timer racer is given a full set of laps and the time
        // 62000.
        assertEquals(62000, timer.lapTime);
        assertSame(car, GameUtils.order[0]);
        assertSame(timer, GameUtils.order[1]);
        int t = GameUtils.raceTime;
        Game.frames(5);
        // Once the race has ended, frames no longer move the clock.
        assertEquals(t, GameUtils.raceTime);

        // Adding score first means the restart has to reset it.
        GameUtils.addScore(100);
        GameUtils.softKey(0);
        assertEquals(0, GameUtils.state);
        // Soft key 0 starts a new race, with new karts at their start spots, 21 items again, and
        // the timer back at checkpoint 0.
        assertEquals(0, GameUtils.raceTime + GameUtils.score);
        assertNotSame(car, car(0));
        assertEquals(0, car(0).lapCount);
        assertEquals(GameUtils.startX(0), car(0).posX);
        assertEquals(21, GameUtils.items.size());
        assertEquals(0, car(3).checkpointIdx);
    }
}
