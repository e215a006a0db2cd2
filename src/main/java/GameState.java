/*
 * Runs one race screen on a 96 by 65 canvas: the constructor builds a RaceTrack from the lobby
 * settings or rebuilds it from a saved byte record, then creates the HUD sprites and a three-item
 * pause menu. runScreen loops about every 100 ms and dispatches on state: 14 resets the grid, 11
 * runs the start lights, 13 is racing, 12 is the pause menu, 16 resumes a restored game, 15 saves
 * and leaves, and 17 shows the results. It repaints after each step. keyPressed and keyReleased
 * only set boolean flags; the update methods read them, act on a fire press once through
 * actionPending, and clear them each tick. Speed, distance, the lap counters and several
 * HighScoreScreen statics are shared by the race, the results tally and the save record, whose
 * byte layout saveGame and restoreGame must keep in step.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

class GameState extends GameCanvasBase {

    /**
     * Key flags are set by keyPressed, read by the update method of the current state, and cleared
     * at the end of that tick or on any key release.
     */
    private boolean fireKey = false;
    private boolean leftKey = false;
    private boolean rightKey = false;
    private boolean accelKey = false;
    private boolean brakeKey = false;
    private boolean tiltKey = false;
    /**
     * Loop condition of runScreen; cleared by state 15 and by the results screen when it is left.
     */
    private boolean running;
    private Random random = new Random();
    /**
     * mainLayer holds the tachometer, counters, timer digits and place number; menuLayer holds the
     * menu cursor and every letter glyph, and paint draws it only while the menu is shown or a
     * warning is blinking.
     */
    private SpriteLayer mainLayer;
    private SpriteLayer menuLayer;
    private boolean menuShown;
    private PixelSprite placeDisplay;
    private PixelSprite tachoGauge;
    /**
     * Ten digit sprites: 0 to 2 show the lap info placed by drawLapInfo, 3 and 4 keep fixed frames
     * 10 and 11, and 5 to 9 show a time from drawDistance or a score in the results.
     */
    private PixelSprite[] timerDigits;
    /**
     * Indices 0 to 2 show the hundreds, tens and units of speed; index 3 shows frame speed / 55 +
     * 1.
     */
    private PixelSprite[] counterDigits;
    /**
     * Starts at 14 so the first loop iteration lays out the grid; a restored game replaces it with
     * 16.
     */
    private int state = 14;
    /**
     * State that menu item 0 returns to; updateRace and state 16 store it before switching to 12.
     */
    private int savedState = 12;
    private boolean ready;
    /**
     * Edge trigger for fire and menu keys: it is set only on a tick when no key is held and
     * cleared once a press is handled, so a held key acts once.
     */
    private boolean actionPending;
    /**
     * 1 after keyPressed, 0 after keyReleased.
     */
    private int keyDown;
    /**
     * Pause menu labels; index 1 is swapped for another string in mode 1 and in restored games,
     * where that item saves and leaves instead of restarting.
     */
    private String[] menuItems = new String[]{
        GameSettings.getString(36),
        GameSettings.getString(37),
        GameSettings.getString(18)
    };
    private String message;
    /**
     * True while race.curveOffset lies outside -24..28; it cuts acceleration and top speed to a
     * third and doubles the coasting loss.
     */
    private boolean offRoad;
    private boolean scoreSaved;
    /**
     * When set, the racing ticks run the recovery block in updateRace until race.drift reaches
     * zero; it is set by leaving -42..42, by hitting a side sprite, or by key 7.
     */
    private boolean tiltLocked;
    private boolean throttling;
    /**
     * Set when the results phase starts after 32 ticks of state 17, or at once when the player
     * quits from the menu.
     */
    private boolean finished;
    /**
     * Value for getResult: 0 after quitting from the menu or if never set, 1 for a mode 0 finish
     * or a mode 2 result, 2 for a mode 1 finish or time-out.
     */
    private byte result;
    /**
     * Race type: 0, 1 and 2 select different lap timing and scoring; 3 restores a saved race and
     * is turned into 1 by restoreGame.
     */
    private byte mode;
    /**
     * Ticks left of the new-best blink, started at 50 when a lap beats bestDistance or
     * recordDistance; no further lap is handled while it runs.
     */
    private byte blinkTimer;
    /**
     * Ticks left of the lap warning message, started at 50 near the end of a lap.
     */
    private byte warnTimer;
    /**
     * Ticks the bonus digits blink before counting starts at each tally stage.
     */
    private byte pauseTimer = 32;
    /**
     * Index one past the last letter glyph of the current message.
     */
    private byte messageEnd;
    private byte lapCount;
    /**
     * Laps already handled; a lap crossing is detected when race.lapNumber exceeds it.
     */
    private byte lapIndex;
    private byte course;
    private byte opponentCount;
    private byte accel;
    private byte car;
    /**
     * Tally step in the results, 0 to 3, advanced each time bonusLeft has been counted down.
     */
    private byte resultStage;
    /**
     * Highlighted menu item, 0 to 2, wrapping in handleMenu.
     */
    private byte menuIndex = 1;
    private int maxSpeed;
    /**
     * Loop counter, incremented once per iteration and reset by several states; it drives the
     * blink phases, the start lights and the timeouts.
     */
    private int tick;
    /**
     * Value of tick when the menu opened, put back when an item is chosen.
     */
    private int savedTick;
    /**
     * Top row of the menu letters; the rows are 10 pixels apart.
     */
    private int menuY = 24;
    /**
     * After createMenu, the number of menu letter glyphs, and so the index of the first of the 13
     * message glyphs.
     */
    private int textStart;
    /**
     * Player speed, capped at maxSpeed when accelerating; it is public static, and it is written
     * to and read back from the save record.
     */
    public static int speed;
    /**
     * Race clock: in mode 1 it is a budget that counts down one per racing tick from trackLength,
     * otherwise it counts elapsed ticks up; it goes below zero only on a mode 1 time-out.
     */
    private int distance;
    /**
     * Per-course time budget; the constructor and restoreGame derive it from the course with the
     * same formula.
     */
    private int trackLength;
    private int steer = 2;
    /**
     * Scratch value for the number being shown or counted in the results; the digit loop divides
     * it down to zero.
     */
    private int score;
    /**
     * Amount of the current tally stage still to move into totalScore.
     */
    private int bonusLeft;
    private int totalScore;
    /**
     * Lap time kept on screen while blinkTimer runs.
     */
    private int lastDistance;
    /**
     * tick / 4, used as the start-light index.
     */
    private int frame;
    private int lastFrame;
    /**
     * Best lap time of this race, set on the first handled lap.
     */
    private int bestDistance;
    /**
     * Stored record for this course, lowered in place when beaten.
     */
    private int recordDistance;
    /**
     * Latest best or record time; it is shown and passed to HighScoreScreen in mode 0.
     */
    private int newRecord;
    /**
     * Menu letters come first, then 13 message glyphs starting at textStart, all in menuLayer.
     */
    private PixelSprite[] letters;
    private PixelSprite menuCursor;
    RaceTrack race;
    /**
     * Last record read by loadGame or built by saveGame, in the 83-byte layout that saveGame
     * writes.
     */
    private byte[] saveData;
    /**
     * Archive that the tacho, counter and timer tables are loaded from; it must be set before a
     * GameState is built.
     */
    public static ResourceArchive resources;

    /**
     * Copies course, lap count, opponent count, mode and car from the lobby, then either restores
     * a saved race or builds a fresh RaceTrack. It then derives the car limits and builds the
     * sprites. createSprites must run before drawTimer and drawLapInfo, which place timerDigits,
     * and race.advance(0) lays out the scene before the first paint.
     */
    public GameState() {
        this.course = racer.course;
        this.lapCount = GameSettings.lapCount;
        this.opponentCount = GameSettings.opponentCount;
        this.mode = racer.track;
        this.car = racer.car;
        System.out.println("GameScreen() Kurs = " + this.course);
        this.mainLayer = new SpriteLayer();
        this.menuLayer = new SpriteLayer();
        this.menuItems[1] = GameSettings.getString(37);
        // Mode 3 resumes the saved race, and GameSettings.raceSaved is cleared afterwards.
        if (this.mode == 3) {
            this.restoreGame();
            GameSettings.raceSaved = false;
        } else {
            this.race = new RaceTrack(this.course, this.mode, this.car, this.opponentCount);
            // Mode 1 always runs three laps, whatever the lobby set.
            if (this.mode == 1) {
                this.menuItems[1] = GameSettings.getString(17);
                this.lapCount = 3;
                // On course 0 the player takes slot opponentCount, which the grid loop in state 14
                // never matches, so the player starts at race distance 0, behind every opponent.
                if (this.course == 0) {
                    HighScoreScreen.gridSlot = this.opponentCount;
                }
            }
            byte courseByte = this.course;
            int courseIndex = this.course - 1;
            // Example: course 0 gives 440, course 1 gives 440 + 1*5*10 = 490, and course 2 gives
            // 440 + 2*7*10 = 580.
            this.trackLength = 440 + courseByte * (5 + (courseIndex + courseIndex)) * 10;
            if (this.mode == 2) {
                // Mode 2 picks a random grid slot from 1 to opponentCount.
                HighScoreScreen.gridSlot = (byte) (this.random.nextInt(this.opponentCount) + 1);
            }
            // The record time is read with a stride of five entries per course.
            this.recordDistance = HighScoreScreen.easyScores[this.course * 5];
        }
        racer.lap = this.course;
        // The car selects top speed and acceleration. Any value other than 0, 1 or 2 leaves
        // both at 0.
        if (this.car == 0) {
            this.maxSpeed = 300;
            this.accel = 5;
        }
        if (this.car == 1) {
            this.maxSpeed = 285;
            this.accel = 13;
        }
        if (this.car == 2) {
            this.maxSpeed = 320;
            this.accel = 7;
        }
        this.createSprites();
        this.createMenu();
        this.drawTimer(0, 0);
        this.drawLapInfo(0, 11, this.lapCount);
        this.race.advance(0);
        this.ready = true;
        System.gc();
    }

    /**
     * Reads the save record and rebuilds the race from it as a three-lap mode 1 race; the byte
     * offsets mirror saveGame.
     */
    private final void restoreGame() {
        this.loadGame();
        this.menuItems[1] = GameSettings.getString(17);
        // State 16 draws the restored scene and opens the pause menu, so play resumes from the
        // menu rather than from the start lights.
        this.state = 16;
        // The time budget belongs to the saved course, not to the one the lobby passed on.
        this.course = this.saveData[31];
        byte courseByte = this.course;
        int courseIndex = this.course - 1;
        this.trackLength = 440 + courseByte * (5 + (courseIndex + courseIndex)) * 10;
        this.lapCount = 3;
        this.mode = 1;
        this.lapIndex = this.saveData[0];
        this.opponentCount = this.saveData[1];
        // Each int takes four big-endian bytes, and unsigned keeps a negative byte from spreading
        // sign bits. Example: bytes 0, 0, 1, -12 give 256 + 244 = 500.
        this.tick = unsigned(this.saveData[2]) << 24;
        this.tick += unsigned(this.saveData[3]) << 16;
        this.tick += unsigned(this.saveData[4]) << 8;
        this.tick += unsigned(this.saveData[5]);
        speed = unsigned(this.saveData[6]) << 24;
        speed += unsigned(this.saveData[7]) << 16;
        speed += unsigned(this.saveData[8]) << 8;
        speed += unsigned(this.saveData[9]);
        this.distance = unsigned(this.saveData[10]) << 24;
        this.distance += unsigned(this.saveData[11]) << 16;
        this.distance += unsigned(this.saveData[12]) << 8;
        this.distance += unsigned(this.saveData[13]);
        HighScoreScreen.currentValue = unsigned(this.saveData[14]) << 24;
        HighScoreScreen.currentValue += unsigned(this.saveData[15]) << 16;
        HighScoreScreen.currentValue += unsigned(this.saveData[16]) << 8;
        HighScoreScreen.currentValue += unsigned(this.saveData[17]);
        this.car = this.saveData[32];
        // RaceTrack is built only after course and car have been read back from bytes 31
        // and 32, because it takes them as arguments. The fields restored below then overwrite its
        // starting values.
        this.race = new RaceTrack(this.course, this.mode, this.car, this.opponentCount);
        this.race.drift = unsigned(this.saveData[18]) << 24;
        this.race.drift += unsigned(this.saveData[19]) << 16;
        this.race.drift += unsigned(this.saveData[20]) << 8;
        this.race.drift += unsigned(this.saveData[21]);
        this.race.distance = unsigned(this.saveData[22]) << 24;
        this.race.distance += unsigned(this.saveData[23]) << 16;
        this.race.distance += unsigned(this.saveData[24]) << 8;
        this.race.distance += unsigned(this.saveData[25]);
        this.race.steerOffset = unsigned(this.saveData[26]) << 24;
        this.race.steerOffset += unsigned(this.saveData[27]) << 16;
        this.race.steerOffset += unsigned(this.saveData[28]) << 8;
        this.race.steerOffset += unsigned(this.saveData[29]);
        this.race.lapNumber = this.saveData[30];
        int opponent = 0;
        // Opponent i uses the ten bytes from 34 + 10*i; within the 83-byte record that leaves room
        // for opponents 0 to 3.
        while (opponent < this.opponentCount) {
            this.race.opponentSpeeds[opponent] = unsigned(this.saveData[34 + opponent * 10]) << 24;
            this.race.opponentSpeeds[opponent] += unsigned(this.saveData[35 + opponent * 10]) << 16;
            this.race.opponentSpeeds[opponent] += unsigned(this.saveData[36 + opponent * 10]) << 8;
            this.race.opponentSpeeds[opponent] += unsigned(this.saveData[37 + opponent * 10]);
            this.race.opponentPositions[opponent] = unsigned(this.saveData[38 + opponent * 10]) << 24;
            this.race.opponentPositions[opponent] += unsigned(this.saveData[39 + opponent * 10]) << 16;
            this.race.opponentPositions[opponent] += unsigned(this.saveData[40 + opponent * 10]) << 8;
            this.race.opponentPositions[opponent] += unsigned(this.saveData[41 + opponent * 10]);
            this.race.opponentLanes[opponent] = this.saveData[42 + opponent * 10];
            this.race.opponentLaneDirs[opponent] = this.saveData[43 + opponent * 10];
            ++opponent;
        }
    }

    /**
     * Drops every sprite and the race so they can be collected; the screen cannot be painted or
     * run after this.
     */
    public final void cleanup() {
        this.letters = null;
        this.menuCursor = null;
        this.counterDigits = null;
        this.placeDisplay = null;
        this.timerDigits = null;
        this.tachoGauge = null;
        this.race.release();
        this.race = null;
        this.menuItems = null;
        this.mainLayer = null;
        this.menuLayer = null;
        System.gc();
    }

    /**
     * Fills the 96 by 65 clip and paints the track scene, then the HUD layer, then the menu layer
     * when needed, and last the tachometer needle while the race is not finished.
     */
    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, 96, 65);
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        GameSettings.fillScreen(graphics, -7673096);
        this.race.paintScene(directGraphics, graphics);
        this.mainLayer.paintAll(directGraphics);
        // Warning messages use letter glyphs in menuLayer, so the layer is painted while warnTimer
        // runs even with the menu closed.
        if (this.menuShown || this.warnTimer != 0) {
            this.menuLayer.paintAll(directGraphics);
        }
        if (!this.finished) {
            // Tachometer needle, one step per 20 speed units
            int n = speed / 20;
            graphics.setColor(0);
            // Each case draws from the hub at (82, 12) and returns. Example: speed 150 gives 7, a
            // line to (81, 6). Any value outside 0 to 13, such as speed 280 and above, reaches the
            // level line to (89, 12).
            switch (n) {
                case 0: {
                    graphics.drawLine(82, 12, 78, 17);
                    return;
                }
                case 1: {
                    graphics.drawLine(82, 12, 78, 16);
                    return;
                }
                case 2: {
                    graphics.drawLine(82, 12, 77, 14);
                    return;
                }
                case 3: {
                    graphics.drawLine(82, 12, 77, 12);
                    return;
                }
                case 4: {
                    graphics.drawLine(82, 12, 77, 10);
                    return;
                }
                case 5: {
                    graphics.drawLine(82, 12, 78, 8);
                    return;
                }
                case 6: {
                    graphics.drawLine(82, 12, 80, 7);
                    return;
                }
                case 7: {
                    graphics.drawLine(82, 12, 81, 6);
                    return;
                }
                case 8: {
                    graphics.drawLine(82, 12, 83, 5);
                    return;
                }
                case 9: {
                    graphics.drawLine(82, 12, 85, 5);
                    return;
                }
                case 10: {
                    graphics.drawLine(82, 12, 86, 7);
                    return;
                }
                case 11: {
                    graphics.drawLine(82, 12, 87, 8);
                    return;
                }
                case 12: {
                    graphics.drawLine(82, 12, 88, 9);
                    return;
                }
                case 13: {
                    graphics.drawLine(82, 12, 89, 10);
                    return;
                }
            }
            graphics.drawLine(82, 12, 89, 12);
        }
    }

    public final int getResult() {
        return this.result;
    }

    /**
     * Runs while state is 12. It moves the cursor with accelerate and brake, and on a fresh fire
     * press it applies the highlighted item.
     */
    private final void handleMenu() {
        if (this.keyDown == 0) {
            this.actionPending = true;
        }
        if (this.fireKey && this.actionPending) {
            switch (this.menuIndex) {
                case 0: {
                    // Resume returns to the state saved when the menu opened.
                    this.state = this.savedState;
                    this.hideMenu();
                    break;
                }
                case 1: {
                    this.hideMenu();
                    // Outside mode 1 this item restarts through state 14; in mode 1 it goes to
                    // state 15, which saves and leaves.
                    if (this.mode != 1) {
                        this.state = 14;
                        break;
                    }
                    this.state = 15;
                    break;
                }
                case 2: {
                    // Quit jumps to the results with finished and scoreSaved already set, so
                    // updateResults skips the tally and only waits for fire or its timeout; the
                    // score statics are set to 100000 and 0.
                    this.state = 17;
                    this.race.directionArrow.visible = false;
                    HighScoreScreen.currentScore = 100000;
                    HighScoreScreen.currentValue = 0;
                    this.scoreSaved = true;
                    this.finished = true;
                    int n = 0;
                    while (n < 10) {
                        this.timerDigits[n].visible = false;
                        ++n;
                    }
                    this.hideMenu();
                    this.result = 0;
                }
            }
            this.actionPending = false;
            // Putting tick back keeps the time spent in the menu from advancing tick-based phases
            // such as the start lights.
            this.tick = this.savedTick;
        }
        if (this.brakeKey && this.actionPending) {
            // Brake moves down and accelerate moves up, each wrapping between 0 and 2.
            ++this.menuIndex;
            this.actionPending = false;
            if (this.menuIndex > 2) {
                this.menuIndex = 0;
            }
            // The cursor sits one pixel above its row: index 2 gives 24 - 1 + 20 = 43, with that
            // row's letters at 44.
            this.menuCursor.setPosition(15, this.menuY - 1 + this.menuIndex * 10);
        }
        if (this.accelKey && this.actionPending) {
            --this.menuIndex;
            this.actionPending = false;
            if (this.menuIndex < 0) {
                this.menuIndex = 2;
            }
            this.menuCursor.setPosition(15, this.menuY - 1 + this.menuIndex * 10);
        }
        // All flags are cleared, so a key held down does not act again in the next tick unless
        // keyPressed fires again.
        this.tiltKey = false;
        this.accelKey = false;
        this.brakeKey = false;
        this.rightKey = false;
        this.leftKey = false;
        this.fireKey = false;
    }

    /**
     * Runs in state 17. For 32 ticks the car coasts and the finish line blinks, and then the
     * scores are laid out. Only mode 1 then counts up the total in stages at eleven points a tick;
     * afterwards every mode waits for fire or 64 ticks before ending the loop.
     */
    private final void updateResults() {
        boolean blinkOn = true;
        if (this.keyDown == 0) {
            this.actionPending = true;
        }
        if (!this.finished) {
            // Blink phase: ticks 5, 6 and 7 of every 8 hide the line.
            if (this.tick % 8 > 4) {
                blinkOn = false;
            }
            if (this.distance >= 0) {
                this.race.finishLine.visible = blinkOn;
            }
            if (this.tick > 32) {
                this.tick = 0;
                this.finished = true;
                this.menuCursor.visible = true;
                this.menuCursor.setPosition(15, 9);
                this.placeDisplay.visible = false;
                // Mode 2 scores at once; mode 1 leaves score at 0 and starts the tally from stage
                // 0.
                if (this.mode != 0) {
                    this.resultStage = 0;
                    this.score = 0;
                    if (this.mode == 2) {
                        int n2;
                        this.result = 1;
                        // Example: gridSlot 3, carsAhead 1, car 0 and course 1 give
                        // (3-1+4)*100 + 2*10 = 620. Any distance still left before
                        // trackLength*lapCount is added on top.
                        this.score = (HighScoreScreen.gridSlot - this.race.carsAhead + 4) * 100 + (this.car + this.course + 1) * 10;
                        if ((n2 = this.trackLength * this.lapCount - this.distance) > 0) {
                            this.score += n2;
                        }
                        HighScoreScreen.currentValue = this.score;
                        this.scoreSaved = true;
                    }
                    // Writes score as five digits, right to left, into sprites 5 to 9 at x 59 down
                    // to 35; in mode 1, sprites 0 to 4 form a second row of zeros for the running
                    // total.
                    int n3 = 0;
                    while (n3 < 5) {
                        this.timerDigits[n3 + 5].setPosition(59 - n3 * 6, 22);
                        this.timerDigits[n3 + 5].setFrame(this.score % 10);
                        this.score /= 10;
                        this.timerDigits[n3 + 5].visible = true;
                        if (this.mode == 1) {
                            this.timerDigits[n3].setPosition(59 - n3 * 6, 34);
                            this.timerDigits[n3].setFrame(0);
                            this.timerDigits[n3].visible = true;
                        }
                        ++n3;
                    }
                } else {
                    // Mode 0 shows the best time in the timer digits, moved to x 32, and passes it
                    // to HighScoreScreen as the score.
                    this.message = GameSettings.getString(25);
                    this.drawDistance(this.newRecord);
                    this.drawTimer(32, 24);
                    HighScoreScreen.currentScore = this.newRecord;
                    this.scoreSaved = true;
                }
            } else if (this.mode == 1 && this.distance <= 0) {
                if (speed > 2) {
                    speed -= 2;
                }
                if (this.race.lapNumber > this.lapIndex) {
                    this.state = 13;
                    this.menuCursor.visible = false;
                    this.race.finishLine.visible = false;
                    this.distance = this.trackLength;
                    this.drawTimer(0, 0);
                    this.drawLapInfo(this.race.lapNumber, 11, this.lapCount);
                    this.placeDisplay.visible = true;
                    int n = 0;
                    while (n != 10) {
                        this.timerDigits[n].visible = true;
                        ++n;
                    }
                }
            }
            // The message glyphs are hidden and the message is drawn again each tick, since the
            // branch above may have changed it.
            for (int i = this.textStart; i < this.textStart + 13; ++i) {
                this.letters[i].visible = false;
            }
            this.showMessage(this.message);
        } else if (!this.scoreSaved) {
            if (this.bonusLeft <= 0) {
                // bonusLeft is zero or below here, so adding it takes back the overshoot of the
                // last 11-point step. Example: 5 left becomes -6 after one step while the total
                // gained 11, so the net gain is 5.
                this.totalScore += this.bonusLeft;
                this.tick = 0;
                this.pauseTimer = 32;
                switch (this.resultStage) {
                    case 0: {
                        this.message = GameSettings.getString(13);
                        this.score = HighScoreScreen.currentValue;
                        break;
                    }
                    case 1: {
                        this.message = GameSettings.getString(31);
                        if (this.distance > 0) {
                            // The place bonus is paid only for a finish with time left: 1000 minus
                            // 200 per car ahead, so second place gives 800.
                            this.score = 1000 - this.race.carsAhead * 200;
                            break;
                        }
                        this.score = 0;
                        break;
                    }
                    case 2: {
                        this.message = "Bonus";
                        if (this.distance > 0) {
                            // Time left is paid as points, one for one.
                            this.score = this.distance;
                            break;
                        }
                        this.score = 0;
                        break;
                    }
                    case 3: {
                        int n2 = 5;
                        while (n2 < 10) {
                            this.timerDigits[n2].visible = false;
                            ++n2;
                        }
                        HighScoreScreen.currentValue = this.totalScore;
                        this.scoreSaved = true;
                        this.message = GameSettings.getString(13);
                    }
                }
                this.bonusLeft = this.score;
                ++this.resultStage;
                int i = this.textStart;
                while (i < this.textStart + 13) {
                    this.letters[i].visible = false;
                    ++i;
                }
                this.showMessage(this.message);
            } else if (this.pauseTimer > 0) {
                --this.pauseTimer;
                if (this.tick % 4 > 2) {
                    blinkOn = false;
                }
                int i = 0;
                while (i < 5) {
                    this.timerDigits[i + 5].visible = blinkOn;
                    ++i;
                }
            } else {
                // Moves 11 points a tick from the bonus into the total.
                this.bonusLeft -= 11;
                this.totalScore += 11;
            }
            // The bonus goes to sprites 5 to 9 and the total to sprites 0 to 4, five decimal
            // digits each.
            int bonus = this.bonusLeft;
            int total = this.totalScore;
            int i = 0;
            while (i < 5) {
                this.timerDigits[i + 5].setFrame(bonus % 10);
                bonus /= 10;
                this.timerDigits[i].setFrame(total % 10);
                total /= 10;
                ++i;
            }
        } else if (this.fireKey && this.actionPending || this.tick > 64) {
            this.running = false;
        }
        // After the finish, race.drift moves 70 toward zero each tick. Steer frame 1 or 3 shows
        // the lean, and frame 2 returns once it settles.
        if (this.race.drift > 0) {
            this.race.drift -= 70;
            this.steer = 1;
            if (this.race.drift < 0) {
                this.race.drift = 0;
                this.steer = 2;
            }
        }
        if (this.race.drift < 0) {
            this.race.drift += 70;
            this.steer = 3;
            if (this.race.drift > 0) {
                this.race.drift = 0;
                this.steer = 2;
            }
        }
        // The scene keeps moving at the coasting speed.
        this.drawSpeed(speed);
        this.race.advance(speed);
        this.tiltKey = false;
        this.accelKey = false;
        this.brakeKey = false;
        this.rightKey = false;
        this.leftKey = false;
        this.fireKey = false;
    }

    /**
     * Runs in states 11 and 13. A fresh fire press opens the pause menu. In state 13 it applies
     * speed, steering, the off-road rule, collisions and the tiltLocked recovery. In both states
     * it then handles lap crossings, blinks and warnings, updates the HUD and detects the end of
     * the race.
     */
    private final void updateRace() {
        if (this.keyDown == 0) {
            this.actionPending = true;
        }
        if (this.fireKey && this.actionPending) {
            this.menuIndex = 0;
            this.actionPending = false;
            this.menuCursor.setPosition(15, this.menuY - 1 + this.menuIndex * 10);
            this.showMenu();
            // The driving block below is skipped for the rest of this tick, because state is now
            // 12.
            this.savedState = this.state;
            this.savedTick = this.tick;
            this.state = 12;
        }
        if (this.state == 13) {
            // While tiltLocked and race.drift is nonzero, input is ignored. The racer blinks,
            // speed is held at 50, and race.drift moves 50 toward zero. The lock is cleared only
            // when race.drift crosses zero here.
            if (this.tiltLocked && this.race.drift != 0) {
                boolean visible = true;
                if (this.tick % 4 > 1) {
                    visible = false;
                }
                this.race.racer.visible = visible;
                if (this.race.drift > 0) {
                    speed = 50;
                    this.race.drift -= 50;
                    this.steer = 1;
                    if (this.race.drift < 0) {
                        this.race.drift = 0;
                        this.steer = 2;
                        this.tiltLocked = false;
                        this.race.racer.visible = true;
                    }
                }
                if (this.race.drift < 0) {
                    speed = 50;
                    this.race.drift += 50;
                    this.steer = 3;
                    if (this.race.drift > 0) {
                        this.race.drift = 0;
                        this.steer = 2;
                        this.tiltLocked = false;
                        this.race.racer.visible = true;
                    }
                }
            } else {
                // Braking alone never stops the car; speed floors at 1.
                if (this.brakeKey) {
                    speed -= 20;
                    if (speed < 1) {
                        speed = 1;
                    }
                }
                // Example: car 1 gains 13 a tick up to 285 on the road, but off road it gains 13 /
                // 3 = 4 a tick up to 95.
                if (this.accelKey) {
                    this.throttling = true;
                    if (this.offRoad) {
                        speed += this.accel / 3;
                        if (speed > this.maxSpeed / 3) {
                            speed = this.maxSpeed / 3;
                        }
                    } else {
                        speed += this.accel;
                        if (speed > this.maxSpeed) {
                            speed = this.maxSpeed;
                        }
                    }
                } else {
                    // Without throttle, speed drops by 1 a tick, or by 2 off road, down to 0.
                    this.throttling = false;
                    if (this.offRoad) {
                        speed -= 2;
                    } else {
                        --speed;
                    }
                    if (speed < 0) {
                        speed = 0;
                    }
                }
                if (this.leftKey) {
                    // Steering pushes race.drift by a quarter of speed. For example, speed 200
                    // adds or removes 50 per tick.
                    this.race.drift -= speed >> 2;
                    // steer is the racer frame, 0 to 4 with 2 straight; each tick of steering
                    // moves it one step.
                    --this.steer;
                    if (this.steer < 0) {
                        this.steer = 0;
                    }
                }
                if (this.rightKey) {
                    this.race.drift += speed >> 2;
                    ++this.steer;
                    if (this.steer > 4) {
                        this.steer = 4;
                    }
                }
                // With no steering key, the frame steps one back toward 2 per tick; the check
                // reads the frame set at the end of the previous tick.
                if (!this.leftKey && !this.rightKey && this.race.racer.frameIndex != 2) {
                    if (this.steer > 2) {
                        --this.steer;
                    }
                    if (this.steer < 2) {
                        ++this.steer;
                    }
                }
            }
            int vibra = 0;
            // offRoad changes only on entering or leaving the -24..28 band, so the 50 ms buzz fires
            // once per transition.
            if (this.race.curveOffset < -24 || this.race.curveOffset > 28) {
                if (!this.offRoad) {
                    this.offRoad = true;
                    vibra = 50;
                }
            } else if (this.offRoad) {
                this.offRoad = false;
                vibra = 50;
            }
            // Past -42..42 the car enters the tiltLocked recovery on the next racing tick.
            if (this.race.curveOffset < -42 || this.race.curveOffset > 42) {
                this.tiltLocked = true;
            }
            // Hitting either roadside sprite stops the car and starts the recovery.
            if (this.race.racer.overlaps(this.race.sideSprites[0]) || this.race.racer.overlaps(this.race.sideSprites[1])) {
                vibra = 200;
                speed = 0;
                this.tiltLocked = true;
            }
            int i = 0;
            while (i < this.opponentCount) {
                if (this.race.racer.overlaps(this.race.opponentSprites[i])) {
                    // On collision the two cars swap speeds
                    if (speed < this.race.opponentSpeeds[i]) {
                        vibra = 100;
                        // Example: a player at 120 against an opponent at 200 ends at 210, and the
                        // opponent at 120; whichever car was slower takes the other's speed plus
                        // 10.
                        int previous = speed;
                        speed = this.race.opponentSpeeds[i] + 10;
                        this.race.opponentSpeeds[i] = previous;
                    } else {
                        int previous = this.race.opponentSpeeds[i];
                        this.race.opponentSpeeds[i] = speed + 10;
                        speed = previous;
                        vibra = 100;
                    }
                    // The opponent's lane direction is negated after every contact, in either
                    // branch.
                    this.race.opponentLaneDirs[i] *= -1;
                }
                ++i;
            }
            // An IllegalStateException from startVibra is ignored so that the frame still
            // completes.
            if (vibra != 0 && GameSettings.vibrateEnabled) {
                try {
                    DeviceControl.startVibra(1, vibra);
                }
                catch (IllegalStateException illegalStateException) {
                }
            }
            // One clock step per racing tick: down against the budget in mode 1, up otherwise.
            if (this.mode == 1) {
                --this.distance;
            } else {
                ++this.distance;
            }
            this.race.racer.setFrame(this.steer);
            this.race.advance(speed);
        }
        // A lap is handled once race.lapNumber passes lapIndex, but not while a new-best blink is
        // running; in that case it is handled when the blink ends.
        if (this.race.lapNumber > this.lapIndex && this.blinkTimer == 0) {
            // Mode 1 before the last lap: the budget grows by trackLength for the next lap.
            // Example: 120 left on course 1 becomes 610.
            if (this.mode == 1 && this.race.lapNumber < this.lapCount) {
                this.distance += this.trackLength;
            } else {
                // Otherwise distance is a lap time. The first lap sets both best and newRecord, a
                // faster later lap sets a new best, and any lap under recordDistance lowers the
                // record; the last two each start the 50-tick blink.
                this.lastDistance = this.distance;
                if (this.lapIndex == 0) {
                    this.bestDistance = this.newRecord = this.distance;
                }
                if (this.distance < this.bestDistance) {
                    this.newRecord = this.bestDistance = this.distance;
                    this.blinkTimer = 50;
                    this.message = GameSettings.getString(25);
                    this.messageEnd = (byte)(this.textStart + this.message.length());
                    this.showMessage(this.message);
                }
                if (this.distance < this.recordDistance) {
                    this.newRecord = this.recordDistance = this.distance;
                    this.blinkTimer = 50;
                    this.message = GameSettings.getString(24);
                    this.messageEnd = (byte)(this.textStart + this.message.length());
                    this.showMessage(this.message);
                }
                // Only mode 0 with laps left restarts the clock; in mode 2 and on the final lap it
                // keeps running.
                if (this.mode == 0 && this.race.lapNumber < this.lapCount) {
                    this.distance = 0;
                }
            }
            // Clearing warnTimer lets the next lap's warning start.
            this.warnTimer = 0;
            int i = this.textStart;
            while (i < this.textStart + 13) {
                this.letters[i].visible = false;
                ++i;
            }
            ++this.lapIndex;
        }
        if (this.blinkTimer != 0) {
            boolean visible = true;
            // Digits 3 to 9 and the message are shown when blinkTimer % 6 is 0 to 2, and hidden
            // when it is 3 to 5.
            if (this.blinkTimer % 6 > 2) {
                visible = false;
            }
            int i = 3;
            while (i != 10) {
                this.timerDigits[i].visible = visible;
                ++i;
            }
            i = this.textStart;
            while (i < this.messageEnd) {
                this.letters[i].visible = visible;
                ++i;
            }
            // The timer holds the lap time while blinking, and shows the live clock again
            // afterwards.
            this.drawDistance(this.lastDistance);
            --this.blinkTimer;
            if (this.blinkTimer == 0) {
                i = this.textStart;
                while (i < this.messageEnd) {
                    this.letters[i].visible = false;
                    ++i;
                }
            }
        } else {
            this.drawDistance(this.distance);
        }
        if (this.warnTimer != 0) {
            boolean visible = false;
            // Opposite phase to the blink above: shown for remainders 3 to 5.
            if (this.warnTimer % 6 > 2) {
                visible = true;
            }
            int i = this.textStart;
            while (i < this.messageEnd) {
                this.letters[i].visible = visible;
                ++i;
            }
            --this.warnTimer;
        }
        // The place number is the count of cars ahead, and the lap digit shows lapNumber + 1.
        this.placeDisplay.setFrame(this.race.carsAhead);
        this.timerDigits[1].setFrame(this.race.lapNumber + 1);
        this.drawSpeed(speed);
        // Two segments before the line a 50-tick warning starts, with one string for the final lap
        // and another otherwise.
        if (this.race.segmentIndex == this.race.segmentCount - 2 && this.warnTimer == 0) {
            this.warnTimer = 50;
            if (this.race.lapNumber == this.lapCount - 1) {
                this.message = GameSettings.getString(27);
            } else {
                this.message = GameSettings.getString(26);
            }
            this.messageEnd = (byte)(this.textStart + this.message.length());
            this.showMessage(this.message);
        }
        // The race ends when all laps are done or the mode 1 budget has run out. It switches to
        // the results state with tick reset, so the 32-tick coast there starts from zero.
        if (this.race.lapNumber == this.lapCount || this.distance < 0) {
            this.state = 17;
            this.race.directionArrow.visible = false;
            this.tick = 0;
            this.actionPending = false;
            this.steer = 2;
            this.race.racer.setFrame(this.steer);
            int n = this.textStart;
            while (n < this.textStart + 13) {
                this.letters[n].visible = false;
                ++n;
            }
            this.message = GameSettings.getString(40);
            this.menuShown = true;
            int i = 0;
            while (i != 3) {
                this.timerDigits[i].visible = false;
                ++i;
            }
            // Mode 0 only sets result 1.
            switch (this.mode) {
                case 0: {
                    this.result = 1;
                    break;
                }
                // No break: mode 1 continues into the mode 2 handling. A time-out places the
                // player last, with carsAhead set to opponentCount and the place display hidden.
                case 1: {
                    this.result = 2;
                    if (this.distance < 0) {
                        this.distance = 0;
                        this.message = GameSettings.getString(39);
                        this.menuShown = true;
                        this.placeDisplay.visible = false;
                        this.race.carsAhead = this.opponentCount;
                    }
                }
                case 2: {
                    i = 3;
                    while (i != 10) {
                        this.timerDigits[i].visible = false;
                        ++i;
                    }
                    // With distance above zero, the place number moves to (42, 32), and first
                    // place gets its own message.
                    if (this.distance > 0) {
                        this.message = GameSettings.getString(31);
                        this.placeDisplay.setPosition(42, 32);
                        if (this.race.carsAhead == 0) {
                            this.message = GameSettings.getString(30);
                        }
                        this.menuShown = true;
                    }
                }
            }
            this.showMessage(this.message);
            // The place becomes the grid slot of the next race. The random race's score still
            // needs the slot it started from.
            if (this.mode != 2) {
                HighScoreScreen.gridSlot = this.race.carsAhead;
            }
        }
    }

    /**
     * Shows n in sprites 9, 8, 7, 6 and 5 as mixed radix: n % 10, then (n / 10) % 60 as two
     * digits, then (n / 600) % 60 as two digits. Example: 1234 gives 4, then 123 % 60 = 3 as 0 and
     * 3, then 2 as 0 and 2.
     */
    private final void drawDistance(int n) {
        this.timerDigits[9].setFrame(n % 10);
        int n2 = n / 10;
        this.timerDigits[8].setFrame(n2 % 10);
        int n3 = n2 / 10;
        this.timerDigits[7].setFrame(n3 % 6);
        int n4 = n3 / 6;
        this.timerDigits[6].setFrame(n4 % 10);
        int n5 = n4 / 10;
        this.timerDigits[5].setFrame(n5 % 6);
    }

    /**
     * Places the lap sprites with 1 at x, 0 at x + 6 and 2 at x + 11, all at y; sets sprite 1 to
     * frame 1 and sprite 2 to the lap count n3.
     */
    private final void drawLapInfo(int n, int n2, int n3) {
        this.timerDigits[0].setPosition(n + 6, n2);
        this.timerDigits[1].setFrame(1);
        this.timerDigits[1].setPosition(n + 0, n2);
        this.timerDigits[2].setFrame(n3);
        this.timerDigits[2].setPosition(n + 11, n2);
    }

    /**
     * Example: speed 207 shows 2, 0 and 7, and frame 207 / 55 + 1 = 4.
     */
    private final void drawSpeed(int n) {
        int n2 = n;
        this.counterDigits[2].setFrame(n2 % 10);
        int n3 = n2 / 10;
        this.counterDigits[1].setFrame(n3 % 10);
        int n4 = n3 / 10;
        this.counterDigits[0].setFrame(n4 % 10);
        this.counterDigits[3].setFrame(n / 55 + 1);
    }

    /**
     * Lays out the seven time sprites from x in the order 5, 6, 3, 7, 8, 4, 9 at offsets 0, 6, 11,
     * 15, 21, 26, 30, so the fixed frames 10 and 11 sit between the digit pairs.
     */
    private final void drawTimer(int n, int n2) {
        this.timerDigits[3].setPosition(n + 11, n2);
        this.timerDigits[4].setPosition(n + 26, n2);
        this.timerDigits[5].setPosition(n + 0, n2);
        this.timerDigits[6].setPosition(n + 6, n2);
        this.timerDigits[7].setPosition(n + 15, n2);
        this.timerDigits[8].setPosition(n + 21, n2);
        this.timerDigits[9].setPosition(n + 30, n2);
    }

    /**
     * Creates the HUD in mainLayer: the tachometer at (63, 0), three speed digits at x 82, 86 and
     * 90, the extra counter at (66, 1), ten timer sprites and the place number. The tables come
     * from resources, except the place number's, which comes from GameSettings.
     */
    private final void createSprites() {
        this.tachoGauge = new PixelSprite(resources.findTable("tacho.bin"), 32, 24, 1);
        this.tachoGauge.setPosition(63, 0);
        this.mainLayer.add(this.tachoGauge);
        this.counterDigits = new PixelSprite[4];
        int i = 0;
        while (i < 3) {
            this.counterDigits[i] = new PixelSprite(resources.findTable("mini_counter.bin"), 8, 8, 10);
            this.counterDigits[i].setPosition(82 + (i << 2), 15);
            this.mainLayer.add(this.counterDigits[i]);
            ++i;
        }
        this.counterDigits[3] = new PixelSprite(resources.findTable("mini_counter.bin"), 8, 8, 10);
        this.counterDigits[3].setPosition(66, 1);
        this.mainLayer.add(this.counterDigits[3]);
        this.timerDigits = new PixelSprite[10];
        int i2 = 0;
        while (i2 < 3) {
            this.timerDigits[i2] = new PixelSprite(resources.findTable("lap_timer.bin"), 8, 10, 13);
            this.mainLayer.add(this.timerDigits[i2]);
            ++i2;
        }
        int i3 = 3;
        while (i3 < 10) {
            this.timerDigits[i3] = new PixelSprite(resources.findTable("lap_timer.bin"), 8, 10, 13);
            this.timerDigits[i3].visible = true;
            this.mainLayer.add(this.timerDigits[i3]);
            ++i3;
        }
        this.timerDigits[0].setFrame(12);
        this.timerDigits[3].setFrame(10);
        this.timerDigits[4].setFrame(11);
        this.placeDisplay = new PixelSprite(GameSettings.findTable("opt_big_number.bin"), 16, 16, 6);
        this.placeDisplay.setPosition(0, 22);
        this.placeDisplay.visible = false;
        // The place number shows only outside mode 0.
        if (this.mode != 0) {
            this.placeDisplay.visible = true;
        } else {
            this.placeDisplay.visible = false;
        }
        this.mainLayer.add(this.placeDisplay);
    }

    /**
     * Shows the menu letters, which are the first textStart glyphs, and the cursor.
     */
    private final void showMenu() {
        int i = 0;
        while (i < this.textStart) {
            this.letters[i].visible = true;
            ++i;
        }
        this.menuCursor.setPosition(15, this.menuY - 1 + this.menuIndex * 9);
        this.menuCursor.visible = true;
        this.menuShown = true;
    }

    /**
     * Hides only the menu letters; message glyphs after textStart keep their visibility.
     */
    private final void hideMenu() {
        int i = 0;
        while (i < this.textStart) {
            this.letters[i].visible = false;
            ++i;
        }
        this.menuCursor.visible = false;
        this.menuShown = false;
    }

    /**
     * Builds the menu in two passes: the first sums the label lengths to size letters, and the
     * second creates one glyph per character. Each label is centred on x 50 at 6 pixels per
     * letter, so a five-letter label starts at 50 - 15 = 35.
     */
    private final void createMenu() {
        int i;
        this.menuCursor = new PixelSprite(GameSettings.findTable("opt_menu_back.bin"), 72, 9, 1);
        this.menuCursor.visible = false;
        this.menuCursor.setPosition(15, this.menuY - 1 + this.menuIndex * 9);
        this.menuLayer.add(this.menuCursor);
        int n = 0;
        while (n < this.menuItems.length) {
            this.textStart += this.menuItems[n].length();
            ++n;
        }
        // Menu letters first, followed by 13 free glyphs for messages
        this.letters = new PixelSprite[this.textStart + 13];
        this.textStart = 0;
        n = 0;
        while (n < this.menuItems.length) {
            i = 0;
            while (i < this.menuItems[n].length()) {
                this.letters[this.textStart] = new PixelSprite(GameSettings.getLetterGlyph(this.menuItems[n].substring(i, i + 1), false), 8, 7, 1);
                this.letters[this.textStart].setPosition(50 - this.menuItems[n].length() * 3 + i * 6, this.menuY + n * 10);
                this.letters[this.textStart].visible = false;
                this.menuLayer.add(this.letters[this.textStart]);
                ++this.textStart;
                ++i;
            }
            ++n;
        }
        // The 13 message glyphs use a 29-frame letter table whose frame showMessage picks later,
        // so a message can hold at most 13 characters.
        int n2 = this.textStart;
        while (n2 < this.textStart + 13) {
            this.letters[n2] = new PixelSprite(GameSettings.findTable("opt_letter.bin"), 8, 7, 29);
            this.letters[n2].visible = false;
            this.menuLayer.add(this.letters[n2]);
            ++n2;
        }
    }

    /**
     * Draws an upper-cased message in the message glyphs, centred on x 50 at y 10; each byte minus
     * 65 picks the frame, so A is 0 and Z is 25. Glyphs past the message are not hidden here, so
     * callers hide all 13 first.
     */
    private final void showMessage(String string) {
        byte[] byArray = string.toUpperCase().getBytes();
        int i = 0;
        while (i < byArray.length) {
            this.letters[this.textStart + i].setPosition(i * 6 + 50 - byArray.length * 3, 10);
            this.letters[this.textStart + i].setFrame(byArray[i] - 65);
            // Umlaut bytes map to the extra glyphs after Z
            if (byArray[i] == -4) {
                this.letters[this.textStart + i].setFrame(28);
            }
            if (byArray[i] == -28) {
                this.letters[this.textStart + i].setFrame(26);
            }
            if (byArray[i] == -10) {
                this.letters[this.textStart + i].setFrame(27);
            }
            this.letters[this.textStart + i].visible = true;
            ++i;
        }
    }

    /**
     * Records which keys are down as flags for the next tick; nothing is acted on here.
     */
    protected final void keyPressed(int n) {
        this.keyDown = 1;
        // Codes -6 and -7 also count as fire.
        if (n == -6 || n == -7) {
            this.fireKey = true;
        }
        switch (this.getGameAction(n)) {
            // Keys with no game action: 1 steers left and 3 steers right, each also accelerating.
            case 0: {
                switch (n) {
                    case Canvas.KEY_NUM1: {
                        this.leftKey = true;
                        this.accelKey = true;
                        break;
                    }
                    case Canvas.KEY_NUM3: {
                        this.rightKey = true;
                        this.accelKey = true;
                    }
                }
                break;
            }
            case Canvas.UP:
            case Canvas.KEY_NUM2: {
                this.accelKey = true;
                break;
            }
            case Canvas.DOWN:
            case Canvas.KEY_NUM8: {
                this.brakeKey = true;
                break;
            }
            case Canvas.RIGHT:
            case Canvas.KEY_NUM6: {
                this.rightKey = true;
                break;
            }
            case Canvas.LEFT:
            case Canvas.KEY_NUM4: {
                this.leftKey = true;
                break;
            }
            // Key 7 starts the tiltLocked recovery by hand.
            case Canvas.KEY_NUM7: {
                if (this.tiltLocked) break;
                this.tiltLocked = true;
                break;
            }
            case Canvas.FIRE:
            case Canvas.KEY_NUM5: {
                this.fireKey = true;
                break;
            }
        }
    }

    /**
     * Any release clears every flag, so releasing one key also drops others still held.
     */
    protected final void keyReleased(int n) {
        this.keyDown = 0;
        this.tiltKey = false;
        this.accelKey = false;
        this.brakeKey = false;
        this.rightKey = false;
        this.leftKey = false;
        this.fireKey = false;
    }

    /**
     * Main loop: each iteration runs the current state's handler, advances tick, repaints
     * synchronously and sleeps out the rest of a 100 ms frame.
     */
    public final void runScreen() {
        this.running = true;
        this.tick = 0;
        while (this.running) {
            long l = System.currentTimeMillis();
            this.frame = this.tick >> 2;
            switch (this.state) {
                case 11: {
                    // One start light per 4 ticks turns to frame 1; at frame 5 all turn to frame 2
                    // and racing begins from speed 0.
                    if (this.frame < 5) {
                        this.race.trafficLights[this.frame].setFrame(1);
                    }
                    this.lastFrame = this.frame;
                    if (this.frame == 5) {
                        int n = 0;
                        while (n < 5) {
                            this.race.trafficLights[n].setFrame(2);
                            this.state = 13;
                            speed = 0;
                            ++n;
                        }
                    }
                    if (speed > 90) {
                        speed = 90;
                    }
                }
                // Case 11 falls through to here, so updateRace runs during the countdown; its
                // driving block needs state 13, so it starts on the tick the lights change.
                case 13: {
                    // The signals are hidden after frame 6, about 28 ticks after the grid reset.
                    if (this.frame > 6) {
                        this.race.signalsVisible = false;
                    }
                    this.updateRace();
                    break;
                }
                case 12: {
                    this.handleMenu();
                    break;
                }
                case 14: {
                    // Resets the clock, speed, laps and positions for a new start, then goes to
                    // the start lights.
                    this.tick = 0;
                    if (this.mode == 1) {
                        this.distance = this.trackLength;
                    } else {
                        this.distance = 0;
                    }
                    speed = 0;
                    this.steer = 2;
                    this.lapIndex = 0;
                    this.race.lapNumber = 0;
                    this.race.drift = 0;
                    this.race.distance = 0;
                    this.race.steerOffset = 0;
                    int n = 0;
                    int n2 = 0;
                    while (n2 < this.opponentCount) {
                        this.race.opponentSpeeds[n2] = 0;
                        // The player takes the grid slot numbered gridSlot, and every later
                        // opponent is moved back a further 1000. For example, with gridSlot 1
                        // and three opponents the positions are opp0 4000, player 3000, opp1 2000,
                        // opp2 1000. If gridSlot is not below opponentCount, race.distance
                        // stays 0.
                        if (n2 == HighScoreScreen.gridSlot) {
                            this.race.distance = 4000 - n2 * 1000;
                            n = 1000;
                        }
                        this.race.opponentPositions[n2] = 4000 - n2 * 1000 - n;
                        ++n2;
                    }
                    n2 = 0;
                    while (n2 < 5) {
                        this.race.trafficLights[n2].setFrame(0);
                        ++n2;
                    }
                    this.race.signalsVisible = true;
                    this.race.racer.setFrame(this.steer);
                    this.race.advance(speed);
                    this.placeDisplay.setFrame(this.race.carsAhead);
                    this.timerDigits[1].setFrame(this.race.lapNumber + 1);
                    this.drawSpeed(speed);
                    this.drawDistance(this.distance);
                    this.state = 11;
                    break;
                }
                case 15: {
                    // Leaves with a save: the timer digits are hidden, the record is written,
                    // GameSettings.raceSaved is set and the loop ends.
                    this.message = GameSettings.getString(40);
                    this.showMessage(this.message);
                    int n = 0;
                    while (n != 10) {
                        this.timerDigits[n].visible = false;
                        ++n;
                    }
                    this.saveGame();
                    GameSettings.raceSaved = true;
                    this.running = false;
                    break;
                }
                case 16: {
                    // Restored game: draws the scene once and opens the menu with savedState 13,
                    // so resuming skips the start lights.
                    this.steer = 2;
                    this.race.racer.setFrame(this.steer);
                    this.race.advance(speed);
                    this.placeDisplay.setFrame(this.race.carsAhead);
                    this.timerDigits[1].setFrame(this.race.lapNumber + 1);
                    this.drawSpeed(speed);
                    this.drawDistance(this.distance);
                    this.menuIndex = 0;
                    this.actionPending = false;
                    this.menuCursor.setPosition(15, this.menuY - 1 + this.menuIndex * 10);
                    this.showMenu();
                    this.savedTick = this.tick;
                    this.state = 12;
                    this.savedState = 13;
                    this.race.signalsVisible = false;
                    break;
                }
                case 17: {
                    this.updateResults();
                }
            }
            ++this.tick;
            this.repaint();
            this.serviceRepaints();
            // Sleeps for the rest of 100 ms; an iteration that took 100 ms or more starts the next
            // one at once. Example: 30 ms of work gives a 70 ms sleep.
            if ((l = System.currentTimeMillis() - l) >= 100L) continue;
            try {
                Thread.sleep(100L - l);
                continue;
            }
            catch (Exception exception) {
                continue;
            }
        }
        System.gc();
    }

    // Packs the race state big-endian into record 1 of the "pos" store
    public final void saveGame() {
        // Writes each int as four big-endian bytes; the offsets must match restoreGame.
        RecordStore recordStore = null;
        // Byte 33 and every byte after the last opponent stay 0.
        this.saveData = new byte[83];
        try {
            // The store is created if absent; a failure to open leaves recordStore null and
            // saveData all zero.
            recordStore = RecordStore.openRecordStore("pos", true);
        }
        catch (Exception exception) {
        }
        if (null != recordStore) {
            this.saveData[0] = this.lapIndex;
            this.saveData[1] = this.opponentCount;
            this.saveData[2] = (byte)(this.tick >>> 24);
            this.saveData[3] = (byte)(this.tick >>> 16);
            this.saveData[4] = (byte)(this.tick >>> 8);
            this.saveData[5] = (byte)this.tick;
            this.saveData[6] = (byte)(speed >>> 24);
            this.saveData[7] = (byte)(speed >>> 16);
            this.saveData[8] = (byte)(speed >>> 8);
            this.saveData[9] = (byte)speed;
            this.saveData[10] = (byte)(this.distance >>> 24);
            this.saveData[11] = (byte)(this.distance >>> 16);
            this.saveData[12] = (byte)(this.distance >>> 8);
            this.saveData[13] = (byte)this.distance;
            this.saveData[14] = (byte)(HighScoreScreen.currentValue >>> 24);
            this.saveData[15] = (byte)(HighScoreScreen.currentValue >>> 16);
            this.saveData[16] = (byte)(HighScoreScreen.currentValue >>> 8);
            this.saveData[17] = (byte)HighScoreScreen.currentValue;
            this.saveData[18] = (byte)(this.race.drift >>> 24);
            this.saveData[19] = (byte)(this.race.drift >>> 16);
            this.saveData[20] = (byte)(this.race.drift >>> 8);
            this.saveData[21] = (byte)this.race.drift;
            this.saveData[22] = (byte)(this.race.distance >>> 24);
            this.saveData[23] = (byte)(this.race.distance >>> 16);
            this.saveData[24] = (byte)(this.race.distance >>> 8);
            this.saveData[25] = (byte)this.race.distance;
            this.saveData[26] = (byte)(this.race.steerOffset >>> 24);
            this.saveData[27] = (byte)(this.race.steerOffset >>> 16);
            this.saveData[28] = (byte)(this.race.steerOffset >>> 8);
            this.saveData[29] = (byte)this.race.steerOffset;
            this.saveData[30] = this.race.lapNumber;
            this.saveData[31] = this.course;
            this.saveData[32] = this.car;
            int n2 = 0;
            while (n2 < this.opponentCount) {
                this.saveData[34 + n2 * 10] = (byte)(this.race.opponentSpeeds[n2] >>> 24);
                this.saveData[35 + n2 * 10] = (byte)(this.race.opponentSpeeds[n2] >>> 16);
                this.saveData[36 + n2 * 10] = (byte)(this.race.opponentSpeeds[n2] >>> 8);
                this.saveData[37 + n2 * 10] = (byte)this.race.opponentSpeeds[n2];
                this.saveData[38 + n2 * 10] = (byte)(this.race.opponentPositions[n2] >>> 24);
                this.saveData[39 + n2 * 10] = (byte)(this.race.opponentPositions[n2] >>> 16);
                this.saveData[40 + n2 * 10] = (byte)(this.race.opponentPositions[n2] >>> 8);
                this.saveData[41 + n2 * 10] = (byte)this.race.opponentPositions[n2];
                this.saveData[42 + n2 * 10] = this.race.opponentLanes[n2];
                this.saveData[43 + n2 * 10] = this.race.opponentLaneDirs[n2];
                ++n2;
            }
        }
        try {
            // Record 1 is overwritten when the store already has records; otherwise the first
            // addRecord creates it, since record ids start at 1.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, this.saveData, 0, this.saveData.length);
            } else {
                recordStore.addRecord(this.saveData, 0, this.saveData.length);
            }
            recordStore.closeRecordStore();
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * Reads record 1 of the store into saveData; if anything fails it calls saveGame, which leaves
     * saveData as an 83-byte record of the current fields.
     */
    public final void loadGame() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("pos", false);
            this.saveData = recordStore.getRecord(1);
            recordStore.closeRecordStore();
        }
        catch (Exception exception) {
            this.saveGame();
        }
    }

    /**
     * Turns a byte into 0 to 255, so -12 becomes 244.
     */
    public static int unsigned(byte by) {
        return by & 0xFF;
    }
}
