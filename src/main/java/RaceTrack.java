import com.nokia.mid.ui.DirectGraphics;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Simulates and draws one course: the player's progress, the road curve, drift, opponent AI and
 * parallax backgrounds. Distance is counted in units, with 128 units per step and 24 steps per
 * segment.
 */
class RaceTrack {
    private Random random = new Random(); // RNG for opponent AI behavior
    /**
     * Moves toward -3200 on left turns and toward 3200 on right turns; >> 7 turns it into the
     * curve factor, which ranges from -25 to 25.
     */
    public int steerOffset; // Accumulated curve of the road
    public byte lapNumber; // Current lap (0-based)
    public byte carsAhead; // How many opponent cars are ahead of the player
    public int segmentCount; // Number of track segments in this course
    /**
     * This drift is built up from curve overspeed and never decays within the code shown;
     * curveOffset is this value >> 5.
     */
    public int drift; // Lateral drift of the player's car
    public int trackLength; // Total track length in distance units
    public int distance; // Total distance traveled by the player
    public int segmentIndex; // Current segment index on the track
    public int stepInSegment; // Current position within the segment (0-23)
    public int curveOffset; // Current horizontal offset for rendering
    public boolean onRoad = true; // Cleared when the car drifts on a curve
    public int[] opponentSpeeds; // Speed of each opponent car
    public int[] opponentPositions; // Distance traveled by each opponent
    public byte[] opponentLanes; // Lateral lane position of each opponent
    public byte[] opponentLaneDirs; // Lane change direction for each opponent
    /**
     * One byte per segment. Bits 0-1 give the turn: 1 is left, 2 is right, other values are
     * straight. Bits 2-3 give the decoration type and bits 4-5 select which decoration to hide.
     */
    private byte[] routeFlags; // Route data: bits 0-1 = turn direction, bits 2-5 = side decorations

    // Color palettes for 5 courses, each with 11 colors
    private static final int[][] palettes;
    private static byte[] stripeColorIndex;
    /**
     * Indexed by 24 - row ± curveFactor. The table has 53 entries, so after clamping to ±25 the
     * index always stays within 0-48.
     */
    private static final byte[] perspectiveOffsets;
    public SpriteLayer sceneLayer; // Main scene rendering layer
    public SpriteLayer signalLayer; // Traffic light rendering layer
    public boolean signalsVisible;
    private byte course; // Current course index (0-4)
    private byte opponentsActive; // Nonzero when opponents are simulated
    private byte car; // Affects drift on curves
    private byte opponentCount; // Number of opponent cars
    private int backgroundScroll; // Background parallax scroll position

    public PixelSprite racer; // Player's car sprite
    public PixelSprite finishLine; // Finish line sprite
    public PixelSprite directionArrow; // Turn direction indicator arrow
    public PixelSprite[] opponentSprites; // Sprite pool for opponent cars
    public PixelSprite[] trafficLights; // 5 traffic light sprites
    public PixelSprite[] sideSprites; // Roadside decoration sprites

    private PixelSprite mountainBackA; // Mountain background layer A
    private PixelSprite groundBackA; // Ground background layer A
    private PixelSprite mountainBackB; // Mountain background layer B
    private PixelSprite groundBackB; // Ground background layer B

    // Road geometry for the current frame: left and right edges per segment row
    // First 24 = left edges, next 24 = right edges
    private int[] roadEdgeX;

    // Stripe animation state for road rendering
    private int stripePhase;
    private boolean stripeState;
    private int previousStep; // Last rendered step position for delta calculation
    private int stepDelta; // Steps advanced this frame

    public RaceTrack(byte course, byte opponentsActive, byte car, byte opponentCount) {
        this.course = course;
        this.opponentsActive = opponentsActive;
        this.opponentCount = opponentCount;
        this.car = car;
        this.opponentSpeeds = new int[opponentCount];
        this.opponentPositions = new int[opponentCount];
        this.opponentLanes = new byte[opponentCount];
        this.opponentLaneDirs = new byte[opponentCount];

        // Initialize opponent lanes: alternate between left (-35) and right (35)
        for (int i = 0; i < opponentCount; i++) {
            // Even-numbered opponents start at lane -35 and odd ones at 35, each moving toward the
            // other side.
            this.opponentLanes[i] = (byte) (70 * (i % 2) - 35);
            this.opponentLaneDirs[i] = (byte) (2 * (i % 2) - 1);
        }

        // Create render layers
        this.sceneLayer = new SpriteLayer();
        this.signalLayer = new SpriteLayer();

        ResourceArchive archive = null;

        // Load background images and track route for the selected course
        System.out.println("course = " + course);
        // A course outside 0-4 leaves archive and routeFlags null, which fails just below.
        switch(course)
        {
            case 0:
                archive = new ResourceArchive("ch1.bin", "c1.bin");
                this.routeFlags = readResource("/route1.bin");
                break;
            case 1:
                archive = new ResourceArchive("ch2.bin", "c2.bin");
                this.routeFlags = readResource("/route2.bin");
                break;
            case 2:
                archive = new ResourceArchive("ch3.bin", "c3.bin");
                this.routeFlags = readResource("/route3.bin");
                break;
            case 3:
                archive = new ResourceArchive("ch4.bin", "c4.bin");
                this.routeFlags = readResource("/route4.bin");
                break;
            case 4:
                archive = new ResourceArchive("ch5.bin", "c5.bin");
                this.routeFlags = readResource("/route5.bin");
                break;
        }

        // Calculate track metrics
        this.segmentCount = this.routeFlags.length;
        // For example a 40-segment route gives 122880 units per lap.
        this.trackLength = 3072 * this.segmentCount; // 24 steps * 128 units each

        // Create double-buffered background layers for seamless scrolling
        this.mountainBackA = new PixelSprite(archive.findTable("gmbcompl.bin"), 136, 24, 1);
        // Two copies of each background are placed side by side, so the wrapped scroll never shows
        // a gap.
        this.mountainBackB = new PixelSprite(archive.findTable("gmbcompl.bin"), 136, 24, 1);
        this.groundBackA = new PixelSprite(archive.findTable("gbcompl.bin"), 160, 16, 1);
        this.groundBackB = new PixelSprite(archive.findTable("gbcompl.bin"), 160, 16, 1);

        // Set background sprite vertical positions
        this.mountainBackA.posY = 16;
        this.groundBackA.posY = 25;
        this.mountainBackB.posY = 16;
        this.groundBackB.posY = 25;

        // B sprites start off-screen to the right, ready for scrolling
        this.mountainBackB.posX = 136;
        this.groundBackB.posX = 160;

        this.sceneLayer.add(this.mountainBackA);
        this.sceneLayer.add(this.mountainBackB);
        this.sceneLayer.add(this.groundBackA);
        this.sceneLayer.add(this.groundBackB);

        // Load main game resource archive
        GameState.resources = new ResourceArchive("game-res-head.bin", "game-res.bin");

        // Allocate road edge coordinate buffer: 48 entries (24 left + 24 right)
        this.roadEdgeX = new int[48];

        // Create 2 roadside decoration sprites, one for each side of the road
        this.sideSprites = new PixelSprite[2];
        for (int i = 0; i < 2; i++) {
            this.sideSprites[i] = new PixelSprite(archive.findTable("elm.bin"), 16, 14, 24);
            this.sideSprites[i].setMargins(3, 6, 10, 6);
            this.sideSprites[i].setPosition(104, 0);
            this.sideSprites[i].visible = true;
            this.sceneLayer.add(this.sideSprites[i]);
        }

        // elm.bin must be read before this release. The game archive is stored in a static field
        // and outlives this object.
        archive.release(); // Free background resource archive

        // Create turn direction arrow sprite
        this.directionArrow = new PixelSprite(GameState.resources.findTable("direction.bin"), 16, 16, 2);
        this.directionArrow.setPosition(42, 16);
        this.directionArrow.visible = false;
        this.sceneLayer.add(this.directionArrow);

        // Create opponent car sprite pool (24-width, 15-height, 8 frames)
        this.opponentSprites = new PixelSprite[opponentCount];
        for (int i = 0; i != opponentCount; i++) {
            this.opponentSprites[i] = new PixelSprite(GameState.resources.findTable("gegner.bin"), 24, 15, 8);
            this.opponentSprites[i].setMargins(2, 6, 20, 8);
            this.opponentSprites[i].setPosition(104, 0);
            this.opponentSprites[i].visible = true;
            this.sceneLayer.add(this.opponentSprites[i]);
        }

        // Create player's car sprite (32x16, 5 frames)
        this.racer = new PixelSprite(GameState.resources.findTable("racer_anim.bin"), 32, 16, 5);
        this.racer.setMargins(5, 5, 22, 8);
        this.racer.setPosition(34, 53);
        this.racer.setFrame(2); // Start in the middle frame
        this.sceneLayer.add(this.racer);

        // Create finish line sprite
        this.finishLine = new PixelSprite(GameSettings.findTable("ziel.bin"), 32, 24, 1);
        this.finishLine.visible = false;
        this.finishLine.setPosition(34, 26);
        this.sceneLayer.add(this.finishLine);

        // Create 5 traffic light sprites
        this.trafficLights = new PixelSprite[5];
        for (int j = 0; j < 5; j++) {
            this.trafficLights[j] = new PixelSprite(GameState.resources.findTable("ampel.bin"), 8, 16, 3);
            this.trafficLights[j].setPosition(29 + j * 9, 11);
            this.trafficLights[j].setFrame(0);
            this.trafficLights[j].visible = true;
            this.signalLayer.add(this.trafficLights[j]); // Signal layer renders on top
        }
    }

    // Advances the race simulation by the given distance delta.
    // Handles track progression, curves, drift, AI, and segment scrolling.
    public final void advance(int distanceDelta) {
        // Update position
        this.distance += distanceDelta;
        // Dividing by the segment count before wrapping gives the completed lap count; lapNumber
        // is stored as a byte.
        this.stepInSegment = this.distance >> 7;     // 128 units per step
        this.segmentIndex = this.stepInSegment / 24; // 24 steps per segment
        this.lapNumber = (byte) (this.segmentIndex / this.segmentCount);
        this.segmentIndex %= this.segmentCount;      // Wrap within current lap
        this.stepInSegment %= 24;                    // Position within segment (0-23)

        // Calculate step delta for stripe animation
        this.stepDelta = this.stepInSegment - this.previousStep;
        // Crossing into the next segment wraps the step number, so 24 is added back. Advancing
        // more than one full segment per frame would be counted short.
        if (this.stepDelta < 0) {
            this.stepDelta += 24;
        }
        this.previousStep = this.stepInSegment;

        // Accumulate stripe phase for road marking animation
        this.stripePhase += this.stepDelta;
        // The edge stripe colour flips every 4 steps; paintScene starts from this phase so the
        // stripes appear to move.
        if (this.stripePhase >= 4) {
            this.stripePhase %= 4;
            this.stripeState = !this.stripeState;
        }

        // Read current segment's route data
        int turnFlags = this.routeFlags[this.segmentIndex];
        int turnLeft = 0;
        int turnRight = 0;
        this.directionArrow.visible = true;

        switch (turnFlags & 0x3) { // Low 2 bits: turn direction
            default:
                this.directionArrow.visible = false;
                break;
            case 1:
                turnLeft = 1;
                this.directionArrow.setFrame(0); // Left arrow frame
                break;
            case 2:
                turnRight = 1;
                this.directionArrow.setFrame(1); // Right arrow frame
                break;
        }

        // Curve accumulation, clamped to -3200..3200
        if (turnLeft != 0) {
            this.steerOffset -= distanceDelta;
            if (this.steerOffset < -3200) {
                this.steerOffset = -3200;
            }
        }

        if (turnRight != 0) {
            this.steerOffset += distanceDelta;
            if (this.steerOffset > 3200) {
                this.steerOffset = 3200;
            }
        }

        // Straighten out on straight segments
        if (turnLeft == 0 && turnRight == 0 && this.steerOffset != 0) {
            if (this.steerOffset < 0) {
                // Only the positive branch clamps to 0. If a negative offset passes zero here, the
                // positive branch immediately steps it back down toward zero.
                this.steerOffset += distanceDelta;
            }
            if (this.steerOffset > 0) {
                this.steerOffset -= distanceDelta;
                if (this.steerOffset < 0) {
                    this.steerOffset = 0;
                }
            }
        }

        // Curve strength
        int curveFactor = this.steerOffset >> 7;

        // Max safe speed decreases with sharper curves
        int maxCurveSpeed = 170 / (Math.abs(curveFactor) + 1) + 150;
        if (curveFactor == 0) {
            this.onRoad = true;
        }

        // If speeding on a curve, lose speed or drift sideways
        if (distanceDelta > maxCurveSpeed) {
            int curveSpeedExcess = distanceDelta - maxCurveSpeed;
            // The first time the safe speed is exceeded by more than 20, the player loses speed
            // instead; any later overspeed marks the car as off the road until the road is
            // straight again.
            if (this.onRoad && curveSpeedExcess > 20) {
                GameState.speed -= 5;
            } else {
                this.onRoad = false;
            }
            // The divisor is 27 + 3 × (2 - car), so a higher car number gives a smaller
            // divisor and more drift. Drift pushes against the direction of the curve.
            this.drift -= curveFactor * curveSpeedExcess / ((2 - this.car) * 3 + 27);
        }

        // Compute rendering offset from drift
        this.curveOffset = this.drift >> 5;

        // Update opponent AI and racing
        if (this.opponentsActive != 0) {
            this.carsAhead = 0;
            for (int i = 0; i != this.opponentCount; i++) {
                // Opponent top speed depends on its index and the course
                int maxOpponentSpeed = (this.opponentCount - i) * 10 + 260 + this.course * 5;
                int opponentSegment = (this.opponentPositions[i] >> 7) / 24 % this.segmentCount;
                int opponentTurnFlags = this.routeFlags[opponentSegment];

                // Straight segment: random speed variation; curve: slow down
                if ((opponentTurnFlags & 0x3) == 0) {
                    // On average this adds (0..15) - 3, about +4.5 per frame, so opponents speed
                    // up on straights until they reach the cap.
                    this.opponentSpeeds[i] += (this.random.nextInt() & 0xF) - 3;
                } else if (this.opponentSpeeds[i] > maxOpponentSpeed >> 1) {
                    this.opponentSpeeds[i] -= 1 + (this.random.nextInt() & 3);
                }
                if (this.opponentSpeeds[i] > maxOpponentSpeed) {
                    this.opponentSpeeds[i] = maxOpponentSpeed;
                }
                // A minimum speed of 10 keeps every opponent moving.
                if (this.opponentSpeeds[i] < 10) {
                    this.opponentSpeeds[i] = 10;
                }

                // Advance opponent position
                this.opponentPositions[i] += this.opponentSpeeds[i];

                // Opponent lane change logic
                if (this.opponentLanes[i] - curveFactor > 30) {
                    this.opponentLaneDirs[i] = -1;
                }
                if (this.opponentLanes[i] - curveFactor < -30) {
                    this.opponentLaneDirs[i] = 1;
                }
                this.opponentLanes[i] += this.opponentLaneDirs[i];

                // Count cars ahead of the player
                if (this.distance < this.opponentPositions[i]) {
                    this.carsAhead++;
                }

                // Render opponent car: position based on relative distance from player
                int opponentStep;
                // Only opponents within 24 steps ahead in the same lap position are drawn; the
                // rest are parked off screen at x = 104.
                if ((opponentStep = 23 - (this.opponentPositions[i] % this.trackLength - this.distance % this.trackLength >> 7)) > 0 && opponentStep < 24) {
                    int opponentLaneX = (this.curveOffset - this.opponentLanes[i] - curveFactor) * opponentStep / 25;
                    if (curveFactor < 0) {
                        this.opponentSprites[i].setPosition(38 - perspectiveOffsets[24 - opponentStep - curveFactor] - opponentLaneX, 29 + opponentStep);
                    } else {
                        this.opponentSprites[i].setPosition(38 + perspectiveOffsets[24 - opponentStep + curveFactor] - opponentLaneX, 29 + opponentStep);
                    }
                    // Nearer opponents use lower frames: step 23 gives frame 0 and step 1 gives
                    // frame 7.
                    this.opponentSprites[i].setFrame(7 - opponentStep / 3);
                } else {
                    this.opponentSprites[i].setPosition(104, 0);
                }
            }
        }

        // Update background parallax scrolling
        this.backgroundScroll += distanceDelta * curveFactor >> 10;
        // Mountains scroll at half the speed of the ground for parallax. The modulo keeps posX
        // within one image width.
        this.mountainBackA.posX = -((this.backgroundScroll + this.curveOffset >> 1) % 136);
        this.groundBackA.posX = -((this.backgroundScroll + this.curveOffset) % 160);

        // Double buffer: position B sprites adjacent to A
        if (this.mountainBackA.posX <= 0) {
            this.mountainBackB.posX = this.mountainBackA.posX + 136;
        } else {
            this.mountainBackB.posX = this.mountainBackA.posX - 136;
        }
        if (this.groundBackA.posX <= 0) {
            this.groundBackB.posX = this.groundBackA.posX + 160;
        } else {
            this.groundBackB.posX = this.groundBackA.posX - 160;
        }

        // Clamp curve factor for road edge rendering
        if (curveFactor > 25) {
            curveFactor = 25;
        }
        if (curveFactor < -25) {
            curveFactor = -25;
        }

        int decorationType = (turnFlags & 0xC) >> 2;   // Decoration type (0 = none)
        int hiddenSide = (turnFlags & 0x30) >> 4;  // Which decoration to hide (1 = left, 2 = right)
        // Each decoration animation uses 8 frames per type, so dx (0-7) steps through one third of
        // the 24-frame strip.
        int dx = this.stepInSegment / 3;             // Frame offset within the segment

        if (decorationType != 0) {
            // Set decoration sprite frame based on type and animation step
            switch (decorationType) {
                case 1:
                    this.sideSprites[0].setFrame(23 - dx);
                    this.sideSprites[1].setFrame(23 - dx);
                    break;
                case 2:
                    this.sideSprites[0].setFrame(15 - dx);
                    this.sideSprites[1].setFrame(15 - dx);
                    break;
                case 3:
                    this.sideSprites[0].setFrame(7 - dx);
                    this.sideSprites[1].setFrame(7 - dx);
                    break;
            }

            // Position decorations with perspective and curve offsets
            int roadWidthFactor = 70 * this.stepInSegment / 25;
            int curveAlignFactor = this.curveOffset * this.stepInSegment / 25;
            if (curveFactor < 0) {
                this.sideSprites[0].setPosition(-perspectiveOffsets[24 - this.stepInSegment - curveFactor] + 30 - roadWidthFactor - curveAlignFactor, 28 + this.stepInSegment);
                this.sideSprites[1].setPosition(-perspectiveOffsets[24 - this.stepInSegment - curveFactor] + 56 + roadWidthFactor - curveAlignFactor, 28 + this.stepInSegment);
            } else {
                this.sideSprites[0].setPosition(perspectiveOffsets[24 - this.stepInSegment + curveFactor] + 30 - roadWidthFactor - curveAlignFactor, 28 + this.stepInSegment);
                this.sideSprites[1].setPosition(perspectiveOffsets[24 - this.stepInSegment + curveFactor] + 56 + roadWidthFactor - curveAlignFactor, 28 + this.stepInSegment);
            }

            // Hide one decoration sprite per route data
            switch (hiddenSide) {
                case 1:
                    this.sideSprites[0].setPosition(104, 0);
                    break;
                case 2:
                    this.sideSprites[1].setPosition(104, 0);
                    break;
            }
        } else {
            // No side decorations this segment
            this.sideSprites[0].setPosition(104, 0);
            this.sideSprites[1].setPosition(104, 0);
        }

        // Calculate road edge X coordinates for each row
        for (int row = 0; row < 24; row++) {
            int curveShift = this.curveOffset * row / 25;
            int roadWidth = 60 * row / 25;
            if (curveFactor < 0) {
                this.roadEdgeX[row] = -perspectiveOffsets[24 - row - curveFactor] + 36 - roadWidth - curveShift;
                this.roadEdgeX[row + 24] = -perspectiveOffsets[24 - row - curveFactor] + 50 + roadWidth - curveShift;
            } else {
                this.roadEdgeX[row] = perspectiveOffsets[24 - row + curveFactor] + 36 - roadWidth - curveShift;
                this.roadEdgeX[row + 24] = perspectiveOffsets[24 - row + curveFactor] + 50 + roadWidth - curveShift;
            }
        }

        // Position player's car (left/right with drift)
        this.racer.setPosition(34 + this.curveOffset, 53);
    }

    // Paints the full scene: background, road, side decorations,
    // player car, opponents, and traffic lights.
    public final void paintScene(DirectGraphics dg, Graphics g) {
        // Uses local copies so painting does not move the stored stripe phase; only advance
        // changes it.
        int stripePhase = this.stripePhase;
        boolean stripeState = this.stripeState;
        int roadMarkWidth = 15;

        // Clip to scene area
        g.setClip(0, 0, 101, 80);

        // Ground band behind the road
        g.setColor(palettes[this.course][10]);
        g.fillRect(0, 45, 96, 20);

        // Horizontal ground bands
        g.setColor(palettes[this.course][9]);
        g.fillRect(0, 41, 96, 4);
        g.fillRect(0, 47, 96, 2);
        g.fillRect(0, 51, 96, 1);

        // Render road rows from the bottom of the screen upward
        for (int row = 23; row >= 0; row--) {
            if ((row & 3) == 0) {
                // The edge stripe starts at 13 px at the bottom and loses 2 px every 4 rows,
                // ending at 3 px at the horizon.
                roadMarkWidth -= 2;
            }

            // Fill road surface between left and right edges
            g.setColor(palettes[this.course][stripeColorIndex[row]]);
            // The fill starts past the left stripe. Its width is the distance between the edges,
            // so it reaches into the right stripe's column, which is drawn next.
            g.fillRect(4 + this.roadEdgeX[row] + roadMarkWidth, 41 + row,
                    this.roadEdgeX[row + 24] - this.roadEdgeX[row], 1);

            // Draw edge stripes on both sides
            g.setColor(palettes[this.course][stripeColorIndex[row] + (stripeState ? 3 : 6)]);
            g.fillRect(4 + this.roadEdgeX[row], 41 + row, roadMarkWidth, 1);
            g.fillRect(4 + this.roadEdgeX[row + 24], 41 + row, roadMarkWidth, 1);

            if (++stripePhase >= 4) {
                stripePhase = 0;
                stripeState = !stripeState;
            }
        }

        // Paint all scene sprites (background, decorations, player, opponents)
        this.sceneLayer.paintAll(dg);

        // Paint traffic lights on top if visible
        if (this.signalsVisible) {
            // Traffic lights are drawn last, over the scene, and only while signalsVisible is set.
            this.signalLayer.paintAll(dg);
        }
    }

    // Releases all sprite references to free memory
    public final void release() {
        this.mountainBackA = null;
        this.groundBackA = null;
        this.mountainBackB = null;
        this.groundBackB =null;
        this.racer = null;
        this.finishLine = null;
        this.directionArrow = null;
        this.trafficLights = null;
        this.sideSprites = null;
        this.sceneLayer = null;
        // Opponent sprites and the route data are kept; further calls to advance or paintScene
        // would fail.
        this.signalLayer = null;
        System.gc();
    }

    // Reads a binary resource file into a byte array
    public static byte[] readResource(String path) {
        // Returns null if the resource is missing or cannot be read; the exception is swallowed,
        // so the caller fails later on .length.
        byte[] result = null;
        try {
            // path.getClass() is String, so resolution uses the system class path; the leading
            // slash makes the path absolute.
            InputStream inStream = path.getClass().getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int read = inStream.read(); read >= 0; read = inStream.read()) {
                out.write(read);
            }
            inStream.close();
            result = out.toByteArray();
        }
        catch (Exception e) {
        }
        return result;
    }

    static {
        palettes = new int[][] {
            {3355443, 5592405, 7829367, 10027008, 14483456, 16711680, 10066329, 14540253, 16777215, 7826723, 13154370},
            {3355443, 5592405, 7829367, 10027008, 14483456, 16711680, 10066329, 14540253, 16777215, 12824415, 15326888},
            {3355443, 5592405, 7829367, 10027008, 14483456, 16711680, 10066329, 14540253, 16777215, 13752291, 14214130},
            {3355443, 5592405, 7829367, 10027008, 14483456, 16711680, 10066329, 14540253, 16777215, 8736020, 11759930},
            {3355443, 5592405, 7829367, 10027008, 14483456, 16711680, 10066329, 14540253, 16777215, 1077520, 571400}
        };
        // One palette surface index per road row, 0 far to 2 near, mixed in the middle rows to
        // dither the shading.
        RaceTrack.stripeColorIndex = new byte[] {0, 0, 0, 1, 0, 0, 1, 1, 0, 1, 1,
                1, 1, 1, 2, 1, 1, 2, 2, 1, 2, 2, 2, 2};
        perspectiveOffsets = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 3,
                3, 4, 4, 5, 5, 6, 7, 8, 9, 10, 12, 14, 16, 21, 25, 30, 38,
                45, 55};
    }
}
