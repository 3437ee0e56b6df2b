/*
 * Runs a top-down kart race on a MIDP phone. It parses a whitespace-separated track text into
 * tile, sector, grid, route and item tables, builds four racers and the track items, and advances
 * them one fixed frame at a time through update, which render then draws around a camera that
 * follows the player. All state is static and shared, so newRace needs the tables that initGame
 * fills. The canvas calls update and render, while the lifecycle methods, soft keys and race
 * callbacks only change the state, paused and message fields those two read. Positions are world
 * units, sixteen to a pixel, and numbers and angles are 8.8 fixed point.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// GameUtils
// The MIDlet: resources, the track, the race, its screens and the number helpers
public class GameUtils extends MIDlet {

    // The game screen, made by initGame
    public static GameCanvas canvas;
    /**
     * Set by the first startApp; softKey uses it to destroy and leave the MIDlet from static code.
     */
    static GameUtils midlet;
    /**
     * Non-null after the first startApp, which is how later calls know not to build another
     * splash.
     */
    private SplashScreen splash;

    // Resources by id: images 22..31, the animation 32 and the font 33
    private static final Object[] res = new Object[34];
    /**
     * Shared by waypointSlot and randomBoolean and left unseeded, so route choices differ from run
     * to run.
     */
    private static final Random rnd = new Random();

    // The track, read from /track.txt. A tile is 176 world units, 11 pixels.
    public static int totalLaps;
    /**
     * The highest sector index, sectors.length - 1; sectorAt searches indices 0 through it.
     */
    public static int lastCheckpoint;
    /**
     * Size of map in tiles; each map byte is a tile character, used as an index into terrain and
     * surface.
     */
    private static int mapW, mapH;
    private static byte[] map;
    /**
     * Indexed by tile character, so tile characters must be below 128.
     */
    private static final int[] terrain = new int[128];
    private static final int[] surface = new int[128];
    /**
     * sectors hold {x, y, w, h} in cells, grid {x, y, angle} per start slot, route the x, y pairs
     * of the slots at each route point, and itemData the four values passed to spawn, the middle
     * two as tile centres.
     */
    private static int[][] sectors, grid, route, itemData;
    /**
     * The whole track text and the read position of next() in it; initGame uses them only while it
     * parses.
     */
    private static String data;
    private static int pos;

    // By surface: asphalt, paint, grass, sand, wall, kerb, water, mud
    private static final int[] groundColors = {0x707070, 0xF0F0F0, 0x3C9A3C, 0xD8C078, 0x383838, 0xC03030, 0x3070D0, 0x6A4A2A};
    /**
     * Skid-mark colour by the same surface index as groundColors.
     */
    public static final int[] skidColors = {0x303030, 0x909090, 0x2A6A2A, 0xB09858, 0x202020, 0x802020, 0x2050A0, 0x4A3018};
    // Particle colour by surface; -1 raises none
    public static final int[] particles = {-1, -1, 0x70C060, 0xF0E0A0, -1, -1, 0xC0E0FF, 0x4A3018};

    // The race
    public static int raceTime;
    // Total race time of a timer racer by grid slot - 1, in ms
    public static final int[] raceTimes = {70000, 66000, 62000};
    /**
     * World point shown at the view's centre; update moves it to the player's car every frame.
     */
    public static int cameraX, cameraY;
    // Controller kinds by racer: the player, two AI racers and a timer racer
    private static final int[] kinds = {0, 1, 1, 2};
    // Upgrade levels: there is no upgrade screen
    private static final int[] levels = new int[4];
    /**
     * Each entry is a controller whose car field is the kart that drives; order, collisions and
     * the camera all use that car.
     */
    static final Kart[] racers = new Kart[4];
    // The cars in race order
    static final Kart[] order = new Kart[4];
    /**
     * Item karts built from itemData; removeItem can drop one while update walks the list.
     */
    static final Vector items = new Vector();
    // 0 countdown, 1 racing, 2 results
    static int state;
    /**
     * While set, update does nothing, so the clock, countdown and message timer all stand still.
     */
    static boolean paused;
    /**
     * count is frames left of the countdown; msg indexes messages and msgTimer counts its frames
     * down.
     */
    static int count, score, msg, msgTimer;
    /**
     * Indexed by the showWarning ids 0 to 3.
     */
    private static final String[] messages = {"GO!", "NEXT LAP", "FINAL LAP", "WRONG WAY"};
    // Skid marks {x1, y1, x2, y2, colour, age} and particles {x, y, dx, dy, colour, size, life}
    private static final int[][] skids = new int[48][];
    /**
     * Both arrays are rings: skidNext and partNext point at the slot the next entry overwrites, so
     * the oldest entry goes first.
     */
    private static final int[][] parts = new int[24][];
    private static int skidNext, partNext;

    // Starts the splash once; every later call goes back into the game
    public void startApp() {
        if (splash == null) {
            midlet = this;
            splash = new SplashScreen();
            splash.setGame(this);
            splash.start();
        }
        splash.onShow();
    }

    // Holds the race while the MIDlet is paused
    public void pauseApp() {
        onPause();
    }

    // Stops the game loop
    public void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stop();
        }
    }

    // Loads the track, the animation and the font, makes the game screen and sets up the race
    public void initGame() {
        try {
            // Each byte becomes one char, so the file is read as single-byte text; a missing
            // resource leaves in null, and the failing read ends in the RuntimeException below.
            InputStream in = getClass().getResourceAsStream("/track.txt");
            StringBuffer sb = new StringBuffer();
            int c;
            while ((c = in.read()) != -1) {
                sb.append((char) c);
            }
            in.close();
            data = sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        pos = 0;
        // The reads below fix the format's order: laps, tile kinds, map size and rows, sectors,
        // grid, route, then items, each list preceded by its count.
        totalLaps = num();
        // Each tile kind is a one-character word followed by its terrain and surface numbers.
        for (int n = num(); --n >= 0;) {
            int t = next().charAt(0);
            terrain[t] = num();
            surface[t] = num();
        }
        mapW = num();
        mapH = num();
        map = new byte[mapW * mapH];
        for (int y = 0; y < mapH; y++) {
            // Each row word needs at least mapW characters; only the first mapW are kept.
            System.arraycopy(next().getBytes(), 0, map, y * mapW, mapW);
        }
        sectors = new int[num()][];
        for (int i = 0; i < sectors.length; i++) {
            sectors[i] = new int[] {num(), num(), num(), num()};
        }
        lastCheckpoint = sectors.length - 1;
        grid = new int[num()][];
        for (int i = 0; i < grid.length; i++) {
            // The angle is given in whole degrees and shifted into 8.8, so 90 becomes 23040.
            grid[i] = new int[] {tile(), tile(), num() << 8};
        }
        route = new int[num()][];
        for (int i = 0; i < route.length; i++) {
            // The count is of slots, each an x and a y tile, so the array holds twice as many
            // ints.
            route[i] = new int[num() * 2];
            for (int j = 0; j < route[i].length; j++) {
                route[i][j] = tile();
            }
        }
        itemData = new int[num()][];
        for (int i = 0; i < itemData.length; i++) {
            itemData[i] = new int[] {num(), tile(), tile(), num()};
        }
        // One sequence of six frames that runs 0 to 3 and back.
        res[32] = new int[][] {{0, 1, 2, 3, 2, 1}};
        res[33] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        canvas = new GameCanvas();
        newRace();
    }

    // Next word of the track data; ';' starts a comment to the end of the line
    private static String next() {
        // Stops on the first char above space that is not ';'. A ';' moves pos to its line's
        // newline, which pos++ then steps past.
        while (data.charAt(pos) <= ' ' || data.charAt(pos) == ';') {
            if (data.charAt(pos) == ';') {
                pos = data.indexOf('\n', pos);
            }
            pos++;
        }
        int start = pos;
        // A word ends at the next whitespace or control char, so the text needs at least one such
        // char after its last word.
        while (data.charAt(pos) > ' ') {
            pos++;
        }
        return data.substring(start, pos);
    }

    private static int num() {
        return Integer.parseInt(next());
    }

    // A tile position in world units, at the tile's centre
    private static int tile() {
        // Tile 3, for example, gives 3 * 176 + 88 = 616.
        return num() * 176 + 88;
    }

    // Shows the game screen and runs its loop; a race under way goes on where it was
    public void enterGame() {
        // Nothing can be shown before initGame has made the canvas.
        if (canvas == null) {
            return;
        }
        Display d = Display.getDisplay(this);
        // Only when it is not current: made current again, the screen gets a hideNotify
        if (d.getCurrent() != canvas) {
            d.setCurrent(canvas);
        }
        canvas.start();
    }

    // Puts the racers on the grid and the items on the track, then counts down
    static void newRace() {
        // Clears the clock, score and message, and resets the heads of both effect rings.
        raceTime = score = msgTimer = skidNext = partNext = 0;
        for (int i = 0; i < 4; i++) {
            // Each racer is a controller Kart holding its own car Kart; initBody and start both
            // take the racer index i.
            Kart d = new Kart();
            d.initController(kinds[i]);
            d.car.initBody(i);
            d.car.loadStats(levels);
            d.attachCar(d.car);
            d.start(i);
            racers[i] = d;
            // Race order starts as racer order; checkpointPassed re-sorts it.
            order[i] = d.car;
        }
        // Items are rebuilt from itemData, so those taken off in the last race come back.
        items.removeAllElements();
        for (int i = 0; i < itemData.length; i++) {
            int[] t = itemData[i];
            Kart it = new Kart();
            it.spawn(t[0], t[1], t[2], t[3]);
            items.addElement(it);
        }
        for (int i = 0; i < skids.length; i++) {
            skids[i] = null;
        }
        for (int i = 0; i < parts.length; i++) {
            parts[i] = null;
        }
        state = 0;
        // 36 frames of 83 ms, about three seconds; render shows 3, 2 and 1 from it.
        count = 36;
        paused = false;
        cameraX = racers[0].car.posX;
        cameraY = racers[0].car.posY;
    }

    // One frame: controllers, cars, bumps, items, effects, camera and clock
    public static void update() {
        // On the pause and results screens no frame runs, so nothing moves and raceTime stops.
        if (paused || state == 2) {
            return;
        }
        if (msgTimer > 0) {
            msgTimer--;
        }
        // count reaches 0 only once per race, because state leaves 0 in the same step.
        if (state == 0 && --count == 0) {
            for (int i = 0; i < 4; i++) {
                racers[i].activate();
            }
            state = 1;
            showWarning(0);
        }
        for (int i = 0; i < 4; i++) {
            // Controllers think every frame, the countdown included.
            racers[i].think();
        }
        for (int i = 0; i < 4; i++) {
            if (onTrack(i)) {
                racers[i].car.update();
            }
        }
        for (int i = 0; i < 4; i++) {
            for (int j = i + 1; j < 4; j++) {
                Kart a = racers[i].car, b = racers[j].car;
                // Each pair is checked once, with j > i, and timer racers take no part.
                if (onTrack(i) && onTrack(j) && a.collidesWith(b)) {
                    // The direction from a to b; a bounces with true and b with false along that
                    // same line.
                    int dir = angleTo(b.posX - a.posX, b.posY - a.posY);
                    a.bounce(dir, true);
                    b.bounce(dir, false);
                }
            }
        }
        Kart car = racers[0].car;
        // Walks backwards, so that when hitTarget or step takes the current item out of the
        // Vector, the items still to visit keep their indices.
        for (int i = items.size(); --i >= 0;) {
            Kart it = (Kart) items.elementAt(i);
            // Only items with flag 2 can be hit, and only by the player's car.
            if (it.hasFlag(2) && car.isNear(it)) {
                car.hitTarget(it);
            }
            it.step();
        }
        for (int i = 0; i < skids.length; i++) {
            if (skids[i] != null) {
                // Age counts frames; render stops drawing a mark at 72, about six seconds.
                skids[i][5]++;
            }
        }
        for (int i = 0; i < parts.length; i++) {
            int[] p = parts[i];
            if (p != null) {
                // Each particle moves by its drift and loses a frame of life; at 0 render skips
                // it, and the slot stays until the ring reuses it.
                p[0] += p[2];
                p[1] += p[3];
                p[6]--;
            }
        }
        cameraX = car.posX;
        cameraY = car.posY;
        if (state == 1) {
            // 83 ms a frame, so twelve frames add 996 ms.
            raceTime += 83;
        }
    }

    // A timer racer's car is never on the track
    private static boolean onTrack(int i) {
        return racers[i].kind != 2;
    }

    // Race order: laps, then checkpoints, then who passed first
    public static void checkpointPassed() {
        // Insertion sort over order. k stays behind o when it has fewer laps, or the same laps and
        // a lower checkpoint index, or both equal and a lapTime no smaller; on a full tie the
        // earlier entry keeps its place.
        for (int i = 1; i < 4; i++) {
            Kart k = order[i];
            int j = i;
            for (; j > 0; j--) {
                Kart o = order[j - 1];
                if (k.lapCount != o.lapCount ? k.lapCount < o.lapCount
                        : k.checkpointIdx != o.checkpointIdx ? k.checkpointIdx < o.checkpointIdx
                        : k.lapTime >= o.lapTime) {
                    break;
                }
                order[j] = o;
            }
            order[j] = k;
        }
    }

    // The lap message, for the player's car
    public static void lapCompleted(Kart car) {
        if (car == racers[0].car) {
            // With totalLaps 3, lapCount 2 gives FINAL LAP and lapCount 1 gives NEXT LAP.
            showWarning(car.lapCount == totalLaps - 1 ? 2 : 1);
        }
    }

    // A car has run its last lap. The player's finish ends the race: timer racers still running
    // take their total time, and the results show.
    public static void raceFinished(Kart car) {
        // Finishes by the other cars change nothing here.
        if (car != racers[0].car) {
            return;
        }
        for (int i = 1; i < 4; i++) {
            // Only timer racers that have not finished are reset; AI racers keep their lap count
            // and show "--" in the results.
            if (racers[i].kind == 2 && racers[i].car.lapCount < totalLaps) {
                racers[i].resetLaps();
            }
        }
        // Sorts once more so the results list reflects the final laps.
        checkpointPassed();
        state = 2;
    }

    // Shows message id for two seconds
    public static void showWarning(int id) {
        msg = id;
        // 24 frames of 83 ms.
        msgTimer = 24;
    }

    public static void addScore(int n) {
        score += n;
    }

    // Takes a flown item off the track
    public static void removeItem(Kart item) {
        items.removeElement(item);
    }

    // Left (0) or right (1) soft key: in the race either pauses it; on the pause and results
    // screens the left one goes on or races again and the right one leaves the game
    public static void softKey(int key) {
        // In the countdown and the race either key only pauses; which key was pressed matters only
        // on the pause and results screens.
        if (state != 2 && !paused) {
            paused = true;
        } else if (key == 1) {
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        } else if (paused) {
            paused = false;
        } else {
            // The left key on the results screen.
            newRace();
        }
    }

    // Fire does what the left soft key does on the pause and results screens
    public static void keyDown(int key) {
        // All other keys, and every key during the race, are ignored here.
        if ((paused || state == 2) && GameCanvas.mapKey(key) == 0x10) {
            softKey(0);
        }
    }

    // The screen is hidden: the race holds, and the player comes back to it paused
    public static void onPause() {
        // On the results screen no frame runs anyway, so paused stays clear and the left key still
        // means AGAIN.
        if (state != 2) {
            paused = true;
        }
    }

    // The message of the moment is dropped; the pause screen takes its place
    public static void afterPause() {
        // update skips msgTimer-- while paused, so without this a message still counting would
        // come back when the pause ends.
        msgTimer = 0;
    }

    // Back on screen: shows the paused race at once
    public static void onResume() {
        canvas.repaint();
    }

    // Track

    private static int tileAt(int x, int y) {
        int tx = x / 176, ty = y / 176;
        // Java division truncates toward zero, so x = -100 gives tx = 0; the x < 0 and y < 0 tests
        // keep such points off the map, and every point off the map reads map[0], the top-left
        // tile.
        return x < 0 || y < 0 || tx >= mapW || ty >= mapH ? map[0] : map[ty * mapW + tx];
    }

    // 0 fastest .. 15 wall
    public static int terrainAt(int x, int y) {
        return terrain[tileAt(x, y)];
    }

    // Index into skidColors and particles
    public static int surfaceAt(int x, int y) {
        return surface[tileAt(x, y)];
    }

    // Checkpoint sector at (x, y), -1 where none; sectors are rectangles of cells of that size
    public static int sectorAt(int x, int y, int cell) {
        // The first sector in index order holding the point's cell wins. With cell 176 and x =
        // 700, the column is 3, which must lie in [s[0], s[0] + s[2]).
        for (int i = 0; i <= lastCheckpoint; i++) {
            int[] s = sectors[i];
            if (rectsOverlap(x / cell, y / cell, 1, 1, s[0], s[1], s[2], s[3])) {
                return i;
            }
        }
        return -1;
    }

    public static int startX(int slot) {
        return grid[slot][0];
    }

    public static int startY(int slot) {
        return grid[slot][1];
    }

    public static int startAngle(int slot) {
        return grid[slot][2];
    }

    // One of the slots across the road at route point i, picked anew on every visit
    public static int waypointSlot(int i) {
        // Half the row length, since each slot takes two ints; a route point with one slot always
        // gives 0.
        return rnd.nextInt(route[i].length / 2);
    }

    public static int waypointX(int i, int slot) {
        return route[i][slot * 2];
    }

    public static int waypointY(int i, int slot) {
        return route[i][slot * 2 + 1];
    }

    public static int nextWaypoint(int i) {
        // After the last route point comes 0 again.
        return (i + 1) % route.length;
    }

    // Numbers: 8.8 fixed point; angles are 8.8 fixed degrees in [0, 92160)

    public static int toWorld(int px) {
        // 11 pixels a tile times 16 makes the 176 world units of a tile.
        return px * 16;
    }

    public static int mul(int a, int b) {
        // The product goes through long so that large 8.8 values don't overflow before the shift:
        // mul(384, 512) is 1.5 * 2 = 768, 3.0.
        return (int) ((long) a * b >> 8);
    }

    public static int div(int a, int b) {
        // div(256, 512) is 1.0 / 2.0 = 128; b = 0 throws ArithmeticException.
        return (int) (((long) a << 8) / b);
    }

    public static int cos(int a) {
        // 1.0 comes back as 256; the cast truncates toward zero.
        return (int) (Math.cos(Math.toRadians(a / 256.0)) * 256);
    }

    // Negated, as screen y runs down: a kart heads along (-cos, -sin), so a rising angle turns
    // it counter-clockwise on screen, from left at 0 to down at 90 degrees
    public static int sin(int a) {
        return (int) (-Math.sin(Math.toRadians(a / 256.0)) * 256);
    }

    // The angle whose heading points along (dx, dy)
    public static int angleTo(int dx, int dy) {
        // That heading is (-dx, dy) in plain trigonometry. The arctangent of t in [0, 1] is
        // taken as 45t + 15.64t(1 - t) degrees, within a quarter of a degree.
        double x = Math.abs((double) dx), y = Math.abs((double) dy);
        // (0, 0) has no direction and counts as 0.
        if (x + y == 0) {
            return 0;
        }
        // For (7, -7): t = 1 and d = 45; dx > 0 turns it to 135 and dy < 0 to 225 degrees, 57600.
        double t = Math.min(x, y) / Math.max(x, y);
        double d = t * (45 + 15.64 * (1 - t));
        // Past 45 degrees the ratio is taken the other way round, so the angle is reflected.
        if (y > x) {
            d = 90 - d;
        }
        if (dx > 0) {
            d = 180 - d;
        }
        if (dy < 0) {
            d = 360 - d;
        }
        // Truncated to 8.8 and wrapped, so 360 becomes 0.
        return wrapAngle((int) (d * 256));
    }

    // b - a, wrapped into [0, 92160)
    public static int angleDiff(int a, int b) {
        // a = 355 and b = 10 degrees give -345, wrapped to 15.
        return wrapAngle(b - a);
    }

    public static int wrapAngle(int a) {
        return limit(a, 0, 92160);
    }

    public static boolean sameAngle(int a, int b) {
        // True when a and b differ by a whole number of turns.
        return wrapAngle(a - b) == 0;
    }

    // Wraps v into [lo, hi)
    public static int limit(int v, int lo, int hi) {
        // Java's % keeps the sign of v, so a negative remainder is lifted by one span: limit(-256,
        // 0, 92160) gives 91904, and hi itself maps to lo.
        v = (v - lo) % (hi - lo);
        return (v < 0 ? v + hi - lo : v) + lo;
    }

    public static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    public static int abs(int v) {
        return v < 0 ? -v : v;
    }

    public static int magnitude(int v) {
        return abs(v);
    }

    // Do the segments (x1, y1)-(x2, y2) and (x3, y3)-(x4, y4) cross
    public static boolean segmentsCross(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        // The XOR of two sides is negative when exactly one of them is negative, a zero side
        // counting with the positives. Each segment must have the other's ends on opposite sides,
        // so parallel segments and lines meeting outside one segment give false.
        return (side(x3, y3, x4, y4, x1, y1) ^ side(x3, y3, x4, y4, x2, y2)) < 0
                && (side(x1, y1, x2, y2, x3, y3) ^ side(x1, y1, x2, y2, x4, y4)) < 0;
    }

    // Which side of the line a-b the point p lies on, by sign
    private static long side(int ax, int ay, int bx, int by, int px, int py) {
        // The cross product of b - a and p - a, taken in long so that products of world
        // coordinates don't overflow.
        return (long) (bx - ax) * (py - ay) - (long) (by - ay) * (px - ax);
    }

    public static boolean rectsOverlap(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
        // Half-open rectangles: ones that only share an edge, like x = 0, w = 10 and x2 = 10,
        // don't overlap.
        return x < x2 + w2 && x2 < x + w && y < y2 + h2 && y2 < y + h;
    }

    public static boolean randomBoolean() {
        return rnd.nextInt(2) == 0;
    }

    public static int lookup(int[] table, int i) {
        return table[i];
    }

    // Camera and drawing: the camera point shows at the centre of the 176x208 view

    public static int toScreenX(int x) {
        // Subtraction binds tighter than the shift, and the arithmetic shift divides by 16
        // rounding down, so a point 1 unit left of the camera lands on pixel 87.
        return (x - cameraX >> 4) + 88;
    }

    public static int toScreenY(int y) {
        return (y - cameraY >> 4) + 104;
    }

    public static boolean isOnScreen(Kart k) {
        // A 32-pixel box centred on the kart, tested against the whole 176x208 view.
        return rectsOverlap(toScreenX(k.posX) - 16, toScreenY(k.posY) - 16, 32, 32, 0, 0, 176, 208);
    }

    // An image strip of square frames, loaded on first use from /<id>.png
    public static int image(int id) {
        if (res[id] == null) {
            try {
                res[id] = Image.createImage("/" + id + ".png");
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
        }
        // The id itself is the handle the other image methods take.
        return id;
    }

    // A frame's width: frames are square, so it is the strip's height
    public static int imageWidth(int img) {
        return ((Image) res[img]).getHeight();
    }

    public static int imageHeight(int img) {
        return ((Image) res[img]).getHeight();
    }

    // Frame size after a Sprite transform; transforms 4..7 turn it a quarter
    public static int imageFrameWidth(int img, int flip) {
        return flip < 4 ? imageWidth(img) : imageHeight(img);
    }

    public static int imageFrameHeight(int img, int flip) {
        return flip < 4 ? imageHeight(img) : imageWidth(img);
    }

    public static void drawFrame(int img, Graphics g, int frame, int x, int y) {
        drawFlipped(img, g, frame, x, y, 0);
    }

    public static void drawFlipped(int img, Graphics g, int frame, int x, int y, int flip) {
        int w = imageWidth(img);
        // Frame n starts n frame widths along the strip.
        g.drawRegion((Image) res[img], frame * w, 0, w, imageHeight(img), flip, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static int animation(int id) {
        return id;
    }

    public static int frameCount(int anim, int seq) {
        // Reads the int[][] at res[anim]; only id 32 holds one.
        return ((int[][]) res[anim])[seq].length;
    }

    public static int animFrame(int anim, int seq, int step) {
        return ((int[][]) res[anim])[seq][step];
    }

    public static int font(int id) {
        return id;
    }

    // drawString with VCENTER too, which centres the text on y
    public static void drawText(int font, Graphics g, String text, int x, int y, int anchor) {
        // drawString rejects VCENTER, so the centring is done by hand.
        Font f = (Font) res[font];
        g.setFont(f);
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= f.getHeight() / 2;
            // With VCENTER set and TOP clear, the XOR clears one and sets the other; callers must
            // not set both.
            anchor ^= Graphics.VCENTER | Graphics.TOP;
        }
        g.drawString(text, x, y, anchor);
    }

    public static String formatNumber(int n) {
        return String.valueOf(n);
    }

    // m:ss.t from ms
    private static String time(int ms) {
        int s = ms / 1000;
        // 65432 ms gives s = 65 and "1:05.4".
        return s / 60 + (s % 60 < 10 ? ":0" : ":") + s % 60 + "." + ms / 100 % 10;
    }

    // A skid mark, drawn until it is six seconds old
    public static void addSkid(int x1, int y1, int x2, int y2, int colour) {
        skids[skidNext] = new int[] {x1, y1, x2, y2, colour, 0};
        // The 49th mark overwrites the first.
        skidNext = (skidNext + 1) % skids.length;
    }

    // A particle living eight frames: flags 4/8 drift it right/left and 0x10/0x20 up/down a
    // pixel a frame, the low two bits add to its size
    public static void spawnParticle(int colour, int x, int y, int flags) {
        if (colour < 0) {
            return;
        }
        // Flags 0x15 set bits 0, 2 and 4: dx = +16, dy = -16 and size 2, so the particle drifts
        // one pixel right and one up a frame.
        parts[partNext] = new int[] {x, y, ((flags >> 2 & 1) - (flags >> 3 & 1)) * 16,
                ((flags >> 5 & 1) - (flags >> 4 & 1)) * 16, colour, 1 + (flags & 3), 8};
        partNext = (partNext + 1) % parts.length;
    }

    // The track round the camera, skids, items, particles, cars, the HUD and the screen of the
    // moment
    public static void render(Graphics g) {
        // World point shown at the view's top-left pixel, 88 and 104 pixels from the camera.
        int x0 = cameraX - 88 * 16, y0 = cameraY - 104 * 16;
        // Starts a tile early, since division truncates and a tile can straddle the edge, and
        // stops once a tile starts past the view; each tile is an 11-pixel square.
        for (int ty = y0 / 176 - 1; ty * 176 < y0 + 208 * 16; ty++) {
            for (int tx = x0 / 176 - 1; tx * 176 < x0 + 176 * 16; tx++) {
                g.setColor(groundColors[surfaceAt(tx * 176, ty * 176)]);
                g.fillRect(toScreenX(tx * 176), toScreenY(ty * 176), 11, 11);
            }
        }
        for (int i = 0; i < skids.length; i++) {
            int[] s = skids[i];
            if (s != null && s[5] < 72) {
                g.setColor(s[4]);
                g.drawLine(toScreenX(s[0]), toScreenY(s[1]), toScreenX(s[2]), toScreenY(s[3]));
            }
        }
        for (int i = 0; i < items.size(); i++) {
            ((Kart) items.elementAt(i)).draw(g);
        }
        for (int i = 0; i < parts.length; i++) {
            int[] p = parts[i];
            if (p != null && p[6] > 0) {
                g.setColor(p[4]);
                g.fillRect(toScreenX(p[0]), toScreenY(p[1]), p[5], p[5]);
            }
        }
        // The player's car last, on top
        for (int i = 4; --i >= 0;) {
            if (onTrack(i)) {
                racers[i].car.paint(g);
            }
        }
        Kart car = racers[0].car;
        int place = 1;
        // The player's car is always somewhere in order, because newRace puts every car there and
        // the sort only moves them.
        while (order[place - 1] != car) {
            place++;
        }
        g.setColor(0);
        g.fillRect(0, 0, 176, 13);
        g.setColor(0xFFFFFF);
        // The min keeps "LAP 3/3" after the last lap instead of 4/3.
        drawText(33, g, "LAP " + Math.min(car.lapCount + 1, totalLaps) + "/" + totalLaps, 2, 1, Graphics.TOP | Graphics.LEFT);
        drawText(33, g, time(raceTime), 88, 1, Graphics.TOP | Graphics.HCENTER);
        drawText(33, g, "POS " + place + "/4", 174, 1, Graphics.TOP | Graphics.RIGHT);
        drawText(33, g, formatNumber(score), 174, 14, Graphics.TOP | Graphics.RIGHT);
        g.setColor(0xFFFF00);
        if (msgTimer > 0) {
            drawText(33, g, messages[msg], 88, 70, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (state == 0) {
            // count 36..25 shows 3, 24..13 shows 2 and 12..1 shows 1.
            drawText(33, g, String.valueOf((count + 11) / 12), 88, 70, Graphics.HCENTER | Graphics.VCENTER);
        }
        // In the race both keys pause, so only the right one is labelled.
        String left = "", right = "PAUSE";
        if (paused) {
            g.setColor(0);
            g.fillRect(28, 84, 120, 40);
            g.setColor(0xFFFFFF);
            drawText(33, g, "PAUSED", 88, 104, Graphics.HCENTER | Graphics.VCENTER);
            left = "GO ON";
            right = "QUIT";
        } else if (state == 2) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(0xFFFFFF);
            drawText(33, g, "RESULTS", 88, 10, Graphics.TOP | Graphics.HCENTER);
            for (int i = 0; i < 4; i++) {
                Kart k = order[i];
                int y = 40 + i * 22;
                drawText(33, g, (i + 1) + ". " + Kart.driverNames[k.kind], 8, y, Graphics.TOP | Graphics.LEFT);
                // Cars that have not run all laps show "--" instead of a time.
                drawText(33, g, k.lapCount < totalLaps ? "--" : time(k.lapTime), 168, y, Graphics.TOP | Graphics.RIGHT);
            }
            drawText(33, g, "SCORE " + formatNumber(score), 88, 140, Graphics.TOP | Graphics.HCENTER);
            left = "AGAIN";
            right = "QUIT";
        }
        g.setColor(0xFFFFFF);
        drawText(33, g, left, 2, 206, Graphics.BOTTOM | Graphics.LEFT);
        drawText(33, g, right, 174, 206, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
