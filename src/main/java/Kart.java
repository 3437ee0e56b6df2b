import javax.microedition.lcdui.Graphics;

// Kart
public final class Kart {

    public int kind;
    public int state;
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int angle;
    public int angleSmooth;

    // Stats (6 per car)
    // Format: {topSpeed, accel, steerRate, grip, reverseSpeed, drag}
    public static final int[][] statTable = {
        {1318, 92, 32768, 135, -537, -64},
        {1356, 87, 32512, 138, -563, -71},
        {1280, 79, 33280, 153, -512, -71},
        {1280, 79, 33024, 161, -512, -64}
    };
    // Upgrade scale per stat: {topSpeed, accel, steerRate, grip}
    public static final int[] statScale = {0x26, 7, 256, 5};
    public static final int[] baseStats = {1024, 38, 29440, 102};
    // Display names of the four cars
    public static final String[] driverNames = {
        "\u5170\u535a\u57fa\u5c3c", "\u514b\u83b1\u65af\u52d2", "\u739b\u838e\u62c9\u8482", "\u52b3\u65af\u83b1\u65af"
    };
    /**
     * Half of 680 converted to world units. The square is done in long so 2*halfTrack squared
     * cannot overflow before the shift.
     */
    private static final int halfTrack = GameUtils.toWorld(680) / 2;
    // Collision threshold: (2*halfTrack)^2 >> 8
    private static final int collideDist = (int) ((long) (2 * halfTrack) * (2 * halfTrack) >> 8);
    public int speed;
    private int drag;
    public int frame;
    public int checkpoint;
    private int lastSector;
    public int checkpointIdx;
    public int lapCount;
    private int accel;
    private int reverseSpeed;
    public int topSpeed;
    private int rollLimit;
    public int lapTime;
    private int popupTimer;
    public int frameWidth;
    public int frameHeight;
    public int animId;
    public int animSeq;
    public int animStep;
    public int frameFlip;
    public int alpha;
    public static final int[] dirTable = {0, 6, 3, 5};
    public Kart car;
    private int steerRate;
    private int grip;
    public int flags;
    public int driveMode;
    public int steerInput;
    public int height;
    public Kart driver;
    private int[] cornerX;
    private int[] cornerY;
    private boolean[] onTrack;
    // AI fields
    private int stepRate;
    public int totalTime;
    private int stepResidual;
    private int routeIndex;
    private int targetX;
    private int targetY;

    private void setFrame(int frame) {
        this.frame = frame;
        frameFlip = 0;
        refreshFrameSize();
    }

    private void setAnim(int animId) {
        this.animId = animId;
        setAnimSeq(0);
    }

    private void setAnimSeq(int seq) {
        // The step resets only when the sequence actually changes.
        if (animSeq != seq) {
            animSeq = seq;
            animStep = 0;
        }
    }

    private void refreshFrameSize() {
        int idx = GameUtils.image(frame);
        // Pixel size times 16 gives world units; a 20 px frame is 320 wide.
        frameWidth = (GameUtils.imageFrameWidth(idx, frameFlip) << 8) / 16;
        frameHeight = (GameUtils.imageFrameHeight(idx, frameFlip) << 8) / 16;
    }

    private void advanceAnim() {
        animStep = (animStep + 1) % GameUtils.frameCount(GameUtils.animation(animId), animSeq);
    }

    private void setPos(int x, int y) {
        posX = x;
        posY = y;
    }

    private void move() {
        posX += velX;
        posY += velY;
    }

    private int screenX() {
        return GameUtils.toScreenX(posX - frameWidth / 2);
    }

    private int screenY() {
        return GameUtils.toScreenY(posY - frameHeight / 2);
    }

    public final boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }

    private void setFlag(int bit, boolean on) {
        if (on) {
            flags |= bit;
        } else {
            flags &= ~bit;
        }
    }

    public final void initBody(int colorIndex) {
        alpha = 255;
        kind = colorIndex;
        cornerX = new int[6];
        cornerY = new int[6];
        onTrack = new boolean[4];
    }

    // Reset kart to starting position/angle
    private void reset(int startIdx) {
        setFrame(26 + kind);
        driveMode = 0;
        steerInput = 0;
        lastSector = -1;
        checkpointIdx = -1;
        velY = 0;
        velX = 0;
        speed = 0;
        lapCount = 0;
        checkpoint = 0;
        // MAX_VALUE until the first checkpoint sets a real time.
        lapTime = Integer.MAX_VALUE;
        popupTimer = 0;
        angle = angleSmooth = GameUtils.startAngle(startIdx);
        setPos(GameUtils.startX(startIdx), GameUtils.startY(startIdx));
        updateCorners();
    }

    // Render kart
    public final void paint(Graphics g) {
        // Drop shadow (frame 25 at +2 offset, same rotation)
        GameUtils.drawFlipped(GameUtils.image(25), g, computeFrame(), screenX() + 2, screenY() + 2, frameFlip);
        // Kart body frame with rotation
        GameUtils.drawFlipped(GameUtils.image(frame), g, computeFrame(), screenX(), screenY(), frameFlip);
        // Score popup (red floating text)
        if (popupTimer > 0) {
            int font = GameUtils.font(33);
            g.setColor(0xFF0000);
            GameUtils.drawText(font, g, "+" + GameUtils.formatNumber(3000),
                    GameUtils.toScreenX(posX), GameUtils.toScreenY(posY), Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    // Convert angle to a direction frame
    // Returns frame index (0-7), sets frameFlip for mirroring
    private final int computeFrame() {
        // 92160 is 360 degrees in 8.8 fixed point, so angle/256 is degrees and this splits the
        // circle into 32 slices. For example, 90 degrees (23040) gives idx 8: flip 6, frame 0.
        // paint passes computeFrame() before frameFlip, so Java's left-to-right argument order
        // makes it read the flip set here.
        int idx = (angle << 3) / 90 >> 8; // one of 32 directions
        frameFlip = dirTable[idx / 8];    // 0,6,3,5 -> mirror variant
        return idx % 8;                   // 0-7
    }

    // Per-frame kart update: physics + collisions + checkpoints
    public final void update() {
        applyPhysics();
        collideWithTrack();
        // Track gate checkpoints (only until all laps are done)
        if (lapCount < GameUtils.totalLaps) {
            checkCheckpoint(GameUtils.sectorAt(posX, posY, 176));
        }
        if (popupTimer > 0) {
            popupTimer--;
        }
    }

    // Kart physics - velocity, steering, corners
    private final void applyPhysics() {
        int d;
        // Smoothly rotate angleSmooth toward target angle (max rollLimit units/tick)
        if (!GameUtils.sameAngle(angleSmooth, angle)) {
            d = angle - angleSmooth;
            // 0xB400 is 180 degrees, so this picks the shorter way round. When the gap is under
            // rollLimit it snaps onto angle instead of overshooting.
            if (angle > angleSmooth && d <= 0xB400 || angle < angleSmooth && -d > 0xB400) {
                angleSmooth = GameUtils.wrapAngle(d) < rollLimit ? angle : GameUtils.wrapAngle(angleSmooth + rollLimit);
            } else {
                angleSmooth = GameUtils.wrapAngle(-d) < rollLimit ? angle : GameUtils.wrapAngle(angleSmooth - rollLimit);
            }
        }
        // Apply drive acceleration based on driveMode
        if (driveMode == 0) // Coasting: apply drag
        {
            // drag is negative in statTable, so coasting slows the kart. The floor of 0 also stops
            // a reversing kart at once.
            speed = Math.max(0, speed + drag);
        } else if (driveMode == 1) // Accelerating: add drive force
        {
            // accelerate clamps to [reverseSpeed, topSpeed]. reverseSpeed is negative, so mode 2
            // can carry on past zero into reverse down to reverseSpeed.
            accelerate(accel);
        } else if (driveMode == 2) // Braking: add drag
        {
            accelerate(drag);
        }
        // Steering: turn amount scales with speed
        int loss = GameUtils.mul(steerRate, GameUtils.div(speed, topSpeed));
        if (steerInput < 0) {
            turn(steerInput == -1 ? loss / 2 : loss);
        } else if (steerInput > 0) {
            turn(steerInput == 1 ? -loss / 2 : -loss);
        }
        // Remember previous rear corners 2-3 for skid marks
        cornerX[4] = cornerX[2];
        cornerY[4] = cornerY[2];
        cornerX[5] = cornerX[3];
        cornerY[5] = cornerY[3];
        // Compute velocity vector from speed + smoothed angle
        velX = -GameUtils.mul(speed, GameUtils.cos(angleSmooth));
        velY = -GameUtils.mul(speed, GameUtils.sin(angleSmooth));
        move();
        updateCorners();
        // Surface effects, only for karts on screen
        if (GameUtils.isOnScreen(this)) {
            int i0 = GameUtils.surfaceAt(cornerX[2], cornerY[2]);
            int i1 = GameUtils.surfaceAt(cornerX[3], cornerY[3]);
            // Smoke/skid trail when angle differs between smooth and target
            if ((d = GameUtils.angleDiff(angleSmooth, angle)) > 0xF00 && d < 0x15780) {
                GameUtils.addSkid(cornerX[2], cornerY[2], cornerX[4], cornerY[4], GameUtils.skidColors[i0]);
                GameUtils.addSkid(cornerX[3], cornerY[3], cornerX[5], cornerY[5], GameUtils.skidColors[i1]);
            }
            // Surface particles when moving fast
            if (speed >= topSpeed / 2) {
                int dot = cornerY[1] > cornerY[3] ? 0x20 : 0x10;
                int sx;
                if ((sx = GameUtils.surfaceAt(cornerX[0], cornerY[0])) == 7 || sx == 6) {
                    GameUtils.spawnParticle(GameUtils.particles[sx], cornerX[0], cornerY[0],
                            (cornerX[0] < cornerX[1] ? 8 : 4) | (sx == 7 ? 2 : dot));
                }
                if ((sx = GameUtils.surfaceAt(cornerX[1], cornerY[1])) == 7 || sx == 6) {
                    GameUtils.spawnParticle(GameUtils.particles[sx], cornerX[1], cornerY[1],
                            (cornerX[0] > cornerX[1] ? 8 : 4) | (sx == 7 ? 2 : dot));
                }
                if (i0 < 6) {
                    GameUtils.spawnParticle(GameUtils.particles[i0], cornerX[2], cornerY[2], 3);
                }
                if (i1 < 6) {
                    GameUtils.spawnParticle(GameUtils.particles[i1], cornerX[3], cornerY[3], 3);
                }
            }
        }
    }

    // Push kart away from walls (track boundary)
    private final void collideWithTrack() {
        int offX = 0,offY = 0,collCount = 0;
        int i,sx,sy;
        int maxTerrain = 0;
        int pt1x,sector;

         // Terrain value 15 is treated as wall. maxTerrain keeps the highest terrain value under
         // any corner off the wall.
         i = 4;
         while(--i >= 0){
             sx = cornerX[i];
             sy = cornerY[i];
            if( (sector = GameUtils.terrainAt(sx,sy)) > maxTerrain && sector != 15){
                maxTerrain = sector;
            }
            if(sector == 15){
                onTrack[i] = false;
                 pt1x = posX;
                 int pt1y = posY;
                int pt2x = sx;
                int pt2y = sy;
                // Eight halvings narrow the wall edge to 1/256 of the centre-to-corner distance.
                // This assumes the centre itself is not in the wall.
                int step = 8;
               // Bisect between centre and corner to find the wall edge
               while(--step >= 0){
                   int midx = (pt1x + pt2x) / 2;
                   int midy = (pt1y + pt2y) / 2;
                   if(GameUtils.terrainAt(midx,midy) == 15){
                       pt2x = midx;
                       pt2y = midy;
                       continue;
                   }
                   pt1x = midx;
                   pt1y = midy;
               }
                // Offsets from every walled corner are added together, so two corners in a wall
                // push the kart back twice as far.
                offX += sx - pt2x;
                offY += sy - pt2y;
                collCount++;
                // Only the leading corners (front when moving forward, rear when reversing) twist
                // the kart 15 degrees away from the wall. angleSmooth is snapped so the twist
                // shows at once.
                if(speed > 0 && i < 2 || speed < 0 && i > 1){
                    if(i == 0){
                        if(speed > 0)
                            turn(0xF00);

                    }else
                     if(i == 1){
                        if(speed > 0)
                            turn(-0xF00);

                    }else
                     if(i == 2){
                        if(speed < 0)
                            turn(0xF00);

                    }else
                     if(i == 3 && speed < 0)
                        turn(-0xF00);

                 angleSmooth = angle;
                }
            }
            else {
                onTrack[i] = true;
            }
         }
         if (collCount > 0){
             posX -= offX;
             posY -= offY;
             // A wall hit keeps 70% of speed, for example 1000 becomes 700.
             speed = 7 * speed / 10;
         }
        if ((sector = GameUtils.terrainAt(posX,posY)) <= maxTerrain)
            sector = maxTerrain;

         if(sector == 15){
             speed = 0;
             return;
         }
         // Caps speed by (15 - terrain)/15: terrain 0 allows full topSpeed and reverseSpeed, and higher
         // values lower both limits.
         int factor = GameUtils.div(15 * 256 - sector * 256, 0xf00);
         int limit = GameUtils.mul(topSpeed, factor);
         if(speed < 0){
             speed = GameUtils.clamp(speed, GameUtils.mul(reverseSpeed, factor), limit);
         }
         else{
             speed = GameUtils.clamp(speed, GameUtils.mul(reverseSpeed, factor), limit);
         }

    }

    // Check sector boundaries to count laps
    private void checkCheckpoint(int sector) {
        // -1 means no sector here. Staying in the same sector changes nothing.
        if (sector == -1 || sector == lastSector) {
            return;
        }
        if (sector == checkpointIdx + 1) {
            // Advanced to next sector
            checkpointIdx++;
            lapTime = GameUtils.raceTime;
            GameUtils.checkpointPassed();
        } else if (sector == 0 && checkpointIdx == GameUtils.lastCheckpoint
                && lastSector == GameUtils.lastCheckpoint) {
            // Complete lap: reset checkpoint
            checkpointIdx = 0;
            lapTime = GameUtils.raceTime;
            lapCount++;
            if (lapCount == GameUtils.totalLaps) {
                driver.finish();
            } else {
                GameUtils.lapCompleted(this);
            }
            GameUtils.checkpointPassed();
        } else if (sector != checkpointIdx
                && ((lastSector != GameUtils.lastCheckpoint && sector != lastSector + 1)
                || (lastSector == GameUtils.lastCheckpoint && sector != 0))
                && driver.isHuman()) {
            // Skipped or reversed sector: warn the player
            GameUtils.showWarning(3);
        }
        lastSector = sector;
    }

    // Compute 4 corner coordinates from position + angle
    private final void updateCorners() {
        // The body is a rectangle reaching 176 along the heading and 112 to each side. Corners run
        // front+, front-, rear-, rear+, so neighbouring indices (and 3 with 0) form the edges used
        // by collidesWith.
        int c = GameUtils.cos(angle);
        int s = GameUtils.sin(angle);
        int sx = GameUtils.mul(112, s);
        int sy = GameUtils.mul(112, c);
        int ox = GameUtils.mul(-176, c);
        int oy = GameUtils.mul(-176, s);
        cornerX[0] = posX + ox + sx;
        cornerY[0] = posY + oy - sy;
        cornerX[2] = posX - ox - sx;
        cornerY[2] = posY + sy - oy;
        cornerX[1] = posX + ox - sx;
        cornerY[1] = posY + oy + sy;
        cornerX[3] = posX + sx - ox;
        cornerY[3] = posY - oy - sy;
    }

    // Check if all 4 corners are off the wall
    private final boolean allCornersOnTrack() {
        if (onTrack[0] && onTrack[1] && onTrack[2] && onTrack[3]) {
            return true;
        }
        return false;
    }

    // Push kart along a direction and slow it, if all corners are on track
    public final void bounce(int dir, boolean reverse) {
        if (allCornersOnTrack()) {
            int pushX = -GameUtils.mul(GameUtils.cos(dir), 51);
            int pushY = -GameUtils.mul(GameUtils.sin(dir), 51);
            if (reverse) {
                pushX = -pushX;
                pushY = -pushY;
            }
            translate(pushX, pushY);
            speed = 9 * speed / 10;
        }
    }

    // Edge intersection test between this kart's and another kart's corners
    public final boolean collidesWith(Kart other) {
        // A cheap Manhattan-distance reject before the 16 edge-pair crossing tests.
        if (GameUtils.abs(posX - other.posX) + GameUtils.abs(posY - other.posY) < collideDist) {
            int edge = 4;
            while (--edge >= 0) {
                int prev = edge != 0 ? edge - 1 : 3;
                int otherEdge = 4;
                while (--otherEdge >= 0) {
                    int otherPrev = otherEdge != 0 ? otherEdge - 1 : 3;
                    if (GameUtils.segmentsCross(cornerX[edge], cornerY[edge], cornerX[prev], cornerY[prev],
                            other.cornerX[otherEdge], other.cornerY[otherEdge], other.cornerX[otherPrev], other.cornerY[otherPrev])) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // Check if another kart is within range
    public final boolean isNear(Kart other) {
        long dx = posX - other.posX;
        long dy = posY - other.posY;
        // Squares are taken in long so large gaps cannot overflow.
        if (dx * dx + dy * dy < 240L * 240L) {
            return true;
        }
        return false;
    }

    // Knock away an item of kind 7 and score points
    public final void hitTarget(Kart other) {
        if (other.kind == 7) {
            other.launch(angle);
            popupTimer = 12;
            GameUtils.addScore(3000);
        }
    }

    // Rotate by delta angle within [0, 0x16800]
    private void turn(int delta) {
        angle = GameUtils.limit(angle + delta, 0, 92160);
    }

    // Apply linear acceleration, clamp speed
    private void accelerate(int delta) {
        speed = GameUtils.clamp(speed + delta, reverseSpeed, topSpeed);
    }

    // Push kart by offset and refresh corners
    private final void translate(int dx, int dy) {
        posX += dx;
        posY += dy;
        updateCorners();
    }

    // Apply upgrade levels to derived stats
    public final void loadStats(int[] upgrades) {
        // Stats are scaled by 83/1000. For example, car 0 topSpeed is 83*1318/1000 = 109 at
        // upgrade 0 and 83*1356/1000 = 112 at upgrade 1. grip is not scaled. kind must be 0-3
        // here.
        topSpeed = 0x53 * (statTable[kind][0] + upgrades[0] * statScale[0]) / 1000;
        reverseSpeed = 0x53 * statTable[kind][4] / 1000;
        accel = 0x53 * (statTable[kind][1] + upgrades[1] * statScale[1]) / 1000;
        drag = 0x53 * statTable[kind][5] / 1000;
        steerRate = 0x53 * (statTable[kind][2] + upgrades[2] * statScale[2]) / 1000;
        grip = statTable[kind][3] + upgrades[3] * statScale[3];
        rollLimit = GameUtils.mul(steerRate, grip);
    }

    // Set controller kind and create the kart it drives
    public final void initController(int kind) {
        this.kind = kind;
        // The new kart has no driver until attachCar links it, and checkCheckpoint needs
        // one at the end of the race.
        car = new Kart();
    }

    // Link this controller to the kart it drives
    public final void attachCar(Kart car) {
        this.car = car;
        car.driver = this;
    }

    // Reset kart and controller for new race
    public final void start(int startIdx) {
        state = 0;
        if (kind == 1) {
            setTarget(0);
        } else if (kind == 2) {
            setSteps(GameUtils.lookup(GameUtils.raceTimes, startIdx - 1));
        }
        // A timer controller never moves its kart; it only feeds checkpoints through tick().
        if (kind != 2) {
            car.reset(startIdx);
        }
    }

    // Activate controller and set kart state
    public final void activate() {
        state = 1;
    }

    // Finish race: stop movement
    private void finish() {
        setDrive(0);
        state = 0;
        GameUtils.raceFinished(car);
    }

    // Mark the driven kart as having finished all laps
    public final void resetLaps() {
        car.lapCount = GameUtils.totalLaps;
        car.checkpointIdx = 0;
        // For a timer controller, totalTime is the total race time set by setSteps.
        car.lapTime = totalTime;
    }

    // Per-tick control by player, AI or timer
    public final void think() {
        if (state == 1) {
            if (kind == 0) {
                playerInput();
            } else if (kind == 1) {
                aiDrive();
            } else if (kind == 2) {
                tick();
            }
        }
    }

    // Compute timer-based progression for timer-mode races
    private void setSteps(int totalRaceTime) {
        totalTime = totalRaceTime;
        // For example, a total of 6001 with lastCheckpoint 4 gives a step of 1500 and a first
        // threshold of 1. lastCheckpoint must be non-zero.
        stepRate = totalRaceTime / GameUtils.lastCheckpoint;
        stepResidual = totalRaceTime - stepRate * GameUtils.lastCheckpoint;
    }

    // Timer tick: advance checkpoint based on elapsed time
    private void tick() {
        if (state != 0 && GameUtils.raceTime >= stepResidual) {
            car.checkCheckpoint(GameUtils.limit(
                    car.checkpointIdx + 1, 0, GameUtils.lastCheckpoint + 1));
            stepResidual += stepRate;
        }
    }

    // AI steering logic: compute angle to target and steer accordingly
    private void aiDrive() {
        int diff = GameUtils.angleDiff(car.angleSmooth,
                GameUtils.angleTo(targetX - car.posX, targetY - car.posY));
        // In 8.8 degrees: within 10 degrees either way goes straight ahead, and past 20 degrees
        // (or under 340) steers at full rate. The AI always accelerates.
        if (diff > 2560 && diff <= 46080) {
            setSteerInput(diff > 5120 ? -2 : -1);
        } else if (diff > 46080 && diff < 89600) {
            setSteerInput(diff < 87040 ? 2 : 1);
        } else {
            setSteerInput(0);
        }
        setDrive(1);
        if (isAiInRange()) {
            nextTarget();
        }
    }

    // Check if AI has reached current target
    private final boolean isAiInRange() {
        // The target counts as reached when the two 384-unit squares overlap, that is, within 384
        // on both axes.
        return GameUtils.rectsOverlap(targetX - 192, targetY - 192, 384, 384,
                car.posX - 192, car.posY - 192, 384, 384);
    }

    // Set target to route index with world coordinates
    private final void setTarget(int routeIdx) {
        routeIndex = routeIdx;
        int sector = GameUtils.waypointSlot(routeIdx);
        targetX = GameUtils.waypointX(routeIdx, sector);
        targetY = GameUtils.waypointY(routeIdx, sector);
    }

    // Advance to next AI target
    private final void nextTarget() {
        setTarget(GameUtils.nextWaypoint(routeIndex));
    }

    // Set kart drive mode
    private void setDrive(int mode) {
        car.driveMode = mode;
    }

    // Set kart steer input direction
    private void setSteerInput(int input) {
        car.steerInput = input;
    }

    // Check if this is the human player controller
    public final boolean isHuman() {
        return kind == 0;
    }

    // Translate player keyboard input to steering and mode
    private void playerInput() {
        // Left wins over right. Down or fire brakes; otherwise the player always accelerates.
        setSteerInput((GameCanvas.keyMask & 0x04) != 0 ? -2
                : (GameCanvas.keyMask & 0x08) != 0 ? 2 : 0);
        setDrive((GameCanvas.keyMask & 0x10) != 0 || (GameCanvas.keyMask & 0x02) != 0 ? 2 : 1);
    }

    public final void spawn(int type, int x, int y, int angle) {
        alpha = 240;
        setFlag(2, type == 7);
        if (type >= 9) {
            setFrame(30);
            setAnim(32);
            setAnimSeq(type - 9);
            frameFlip = angle >> 8;
            // This clears the parameter, not the field, so height is set to 0 for animated types.
            angle = 0;
        } else {
            setFrame(type == 8 ? 24 : 22);
        }
        kind = type;
        setPos(x, y);
        height = angle;
    }

    public final void draw(Graphics g) {
        int img = GameUtils.image(frame);
        if (kind == 8) {
            GameUtils.drawFrame(img, g, 0, GameUtils.toScreenX(posX), GameUtils.toScreenY(posY));
            return;
        }
        if (kind >= 9) {
            int hw = GameUtils.imageWidth(img) / 2;
            int sx = GameUtils.toScreenX(posX) - hw;
            int sy = GameUtils.toScreenY(posY) - hw;
            int seq = GameUtils.animFrame(GameUtils.animation(animId), animSeq, animStep);
            GameUtils.drawFlipped(GameUtils.image(31), g, seq, sx, sy, frameFlip);
            GameUtils.drawFlipped(img, g, seq, sx, sy, frameFlip);
            return;
        }
        // height lifts the image: it is shifted away from the camera by height/38400 of its
        // offset, while the shadow stays at posX/posY.
        int ix = posX + (posX - GameUtils.cameraX) * height / 38400;
        int iy = posY + (posY - GameUtils.cameraY) * height / 38400;
        if (kind <= 4) {
            int sx = GameUtils.toScreenX(posX) - GameUtils.imageWidth(img) / 4;
            int sy = GameUtils.toScreenY(posY) - GameUtils.imageHeight(img) / 4;
            // Nudges the shadow onto an even pixel on screen.
            sx -= GameUtils.magnitude(sx + g.getTranslateX()) % 2;
            sy -= GameUtils.magnitude(sy + g.getTranslateY()) % 2;
            GameUtils.drawFrame(img, g, kind <= 1 ? 2 : 5, sx, sy);
        }
        GameUtils.drawFrame(img, g,
                kind, GameUtils.toScreenX(ix) - GameUtils.imageWidth(img) / 2, GameUtils.toScreenY(iy) - GameUtils.imageHeight(img) / 2);
    }

    public final void step() {
        if (kind == 7) {
            move();
            // A launched item is removed once it reaches terrain 15.
            if (GameUtils.terrainAt(posX, posY) == 15) {
                GameUtils.removeItem(this);
            }
        } else if (kind >= 9) {
            advanceAnim();
        }
    }

    private void launch(int angle) {
        setFlag(2, false);
        // 11520 is 45 degrees, so the item flies off 45 degrees to either side of the hitter's
        // heading.
        int diff = angle + (GameUtils.randomBoolean() ? 11520 : -11520);
        velX = -GameUtils.mul(169, GameUtils.cos(diff));
        velY = -GameUtils.mul(169, GameUtils.sin(diff));
    }
}
