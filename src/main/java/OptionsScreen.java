/*
 * Runs the pre-race options menu, where the player picks a course and a car while a preview panel
 * slides in and out beside the menu, then reports the choice as one packed integer. runScreen
 * repeats updateState, repaint, serviceRepaints and endPass. keyPressed and keyReleased only set
 * flags, which updateState reads and then clears at the end of every pass. updateState works on
 * phase: 0 slides the panel in, 1 handles menu input, 2 slides the panel out so it can return with
 * the preview for the newly selected item, and 3 switches to the loading view. createSprites must
 * run before anything touches the sprites, and getResult is read after runScreen returns.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class OptionsScreen extends GameCanvasBase {

    /**
     * Gate that limits input to one action per press: it is set only on a pass where keyDown is 0
     * and cleared by each handled action, so a held key does not repeat.
     */
    private boolean keyReady;
    /**
     * Direction flags set by keyPressed and cleared at the end of every updateState, so a press
     * that arrives while a phase ignores it is dropped rather than queued.
     */
    private boolean eastPressed;
    private boolean westPressed;
    private boolean northPressed;
    private boolean southPressed;
    /**
     * Set by FIRE or by raw key codes -6 and -7; it confirms or steps forward the selected item.
     */
    private boolean exitPressed;
    private boolean quitRequested;
    /**
     * Static, so every instance shares it; createSprites overwrites entry 1 according to the game
     * mode before the entries become glyph sprites. There are five entries, so menuIndex runs from
     * 0 to 4.
     */
    private static final String menuItems[] = {
        GameSettings.getString(34),
        GameSettings.getString(32),
        GameSettings.getString(33),
        GameSettings.getString(23),
        GameSettings.getString(60)
    };
    public boolean running;
    /**
     * Cleared by cleanup so that paint draws nothing after the sprites are released.
     */
    private boolean visible;
    /**
     * Letter glyph sprites in order: menu text, then title text, then the course name added in
     * phase 3; all of them must fit in the 72 slots.
     */
    private PixelSprite sprites[];
    /**
     * Menu highlight bar; it is parked at x 145, outside the 96 pixel wide clip, until phase 1
     * moves it, and phase 3 reuses it as the name strip.
     */
    private PixelSprite scroller;
    private PixelSprite carImage;
    private PixelSprite goalSprite;
    private PixelSprite titleBackground;
    private PixelSprite backgroundFrame;
    /**
     * Six frames: frame 0 is shown with the car item, and frame courseNumber + 1 with each course
     * 0 to 4.
     */
    private PixelSprite symbolImage;
    private PixelSprite numberSprite;
    private PixelSprite loadIndicator;
    private Random randomGen;
    /**
     * Number of filled slots in sprites after createSprites, counting the menu glyphs plus the
     * title glyphs.
     */
    private int spriteCount;
    private SpriteLayer spriteGroup;
    /**
     * X of the preview panel's left edge; at -50 the 48 pixel wide panel lies fully left of the
     * screen, and at 0 it is fully shown.
     */
    private int slidePosition = -50;
    /**
     * Pixels moved per pass; reset to 20 at every phase change.
     */
    private int slideSpeed = 20;
    private int phase;
    private int menuIndex;
    /**
     * 1 while a key is held, 0 after release.
     */
    private int keyDown;
    /**
     * Low two bits of the result. It is 1 from item 0 or an automatic start, 0 from item 1 with a
     * saved race in mode 1, 3 from item 3, and 2 from item 4.
     */
    private int loadingstate;
    /**
     * Starts as the count of menu glyphs, which phase 3 hides in the plain loading view; phase 3
     * then uses it as the next free slot while it appends the course name.
     */
    private int startposition;
    int resultCode;
    private int courseNumber;
    private int gameTypeMode;
    private int carCode;
    private boolean raceSaved;
    /**
     * Offsets of the car and number sprites inside the sliding panel.
     */
    private int defaultCarXpos;
    private int defaultCarYpos;

    public OptionsScreen() {
        eastPressed = false;
        westPressed = false;
        northPressed = false;
        southPressed = false;
        exitPressed = false;
        quitRequested = false;
        randomGen = new Random();
        spriteCount = 0;
        phase = 0;
        keyDown = 0;
        loadingstate = 0;
        startposition = 0;
        resultCode = 0;
        carCode = 0;
        defaultCarXpos = 28;
        defaultCarYpos = 37;
        // Mode, course and car start from the values held in racer; the mode decides whether the
        // menu appears at all.
        gameTypeMode = racer.track;
        courseNumber = racer.course;
        carCode = racer.car;
        raceSaved = GameSettings.raceSaved;
        spriteGroup = new SpriteLayer();
        // Sprites must exist before refreshPreview runs, because it only toggles sprites and sets
        // their frames.
        createSprites();
        switch(gameTypeMode) {
            case 0:
                refreshPreview();
                break;
            case 1:
                // In mode 1 the course comes from racer.lap. A nonzero value skips the menu, so
                // only course 0 needs a preview.
                courseNumber = racer.lap;
                if(courseNumber == 0) {
                    refreshPreview();
                    HighScoreScreen.currentValue = 0;
                }
                break;
            // Mode 2 never shows the menu, so course and car are drawn at random and no preview is
            // set up.
            case 2:
                courseNumber = randomGen.nextInt() & 7; // Random course, any value 0...7
                // The % 5 folds 5, 6 and 7 onto 0, 1 and 2.
                courseNumber %= 5; // ...but selectible choices are 0...4
                HighScoreScreen.currentValue = 0;
                // nextInt() & 3 gives 0 to 3, and % 3 maps 3 to 0, so car 0 comes up for two of
                // the four values.
                carCode = randomGen.nextInt() & 3;
                carCode %= 3;
                break;
        }
        visible = true;
        System.gc();
    }

    /**
     * Drops the sprite references so their pixel data can be collected; visible = false keeps
     * paint away from the nulled spriteGroup.
     */
    public void cleanup() {
        visible = false;
        sprites = null;
        spriteGroup = null;
        symbolImage = null;
        titleBackground = null;
        carImage = null;
        backgroundFrame = null;
        loadIndicator = null;
        goalSprite = null;
        scroller = null;
        System.gc();
    }

    /**
     * Runs one pass of the phase machine, then clears every key flag, so each press is seen by at
     * most one pass.
     */
    private void updateState() {
        // keyReady rearms only on a pass where no key is held, which gives one menu action per
        // press.
        if(keyDown == 0) {
            keyReady = true;
        }
        switch(phase) {
            default:
                break;
            // PHASE_START:
            case 0:
                // A key held while the panel slides in snaps it to its rest position and moves
                // straight to the menu.
                if(keyDown != 0) {
                    slidePosition = 0;
                    phase = 1;
                    slideSpeed = 20;
                }
                // Skip slide-in menu if one or both are true 
                    // current game mode does not allow car or course selection
                    //  user has preselected a course
                if(gameTypeMode == 2 || (gameTypeMode == 1 && courseNumber != 0)) {
                    // Phase 3 with loadingstate 1 makes the next pass build the course card
                    // instead of the plain loading view.
                    phase = 3;
                    loadingstate = 1;
                    break;
                }
                // Runs on every phase 0 pass, including the one where a key has just set phase 1;
                // with slidePosition already 0, slideIn then only resets the speed and keyReady.
                slideIn(menuIndex);
                break;

            // PHASE_STAT
            case 1:
                // Move the arrow up and down
                if(southPressed && keyReady) {
                    // menuIndex wraps using menuItems.length: 4 plus 1 goes to 0, and 0 minus 1
                    // goes to 4.
                    menuIndex++;
                    if(menuIndex > menuItems.length - 1) {
                        menuIndex = 0;
                    }
                    keyReady = false;
                    // Moving the cursor starts the slide-out, so the panel comes back with the new
                    // item's preview.
                    phase = 2;
                }
                if(northPressed && keyReady) {
                    menuIndex--;
                    if(menuIndex < 0) {
                        menuIndex = menuItems.length - 1;
                    }
                    keyReady = false;
                    phase = 2;
                }
                if(quitRequested) {
                    phase = 3;
                    loadingstate = 2;
                }
                // The bar moves 8 pixels per item and sits one pixel above the glyph row at 15 +
                // (i << 3); for menuIndex 2 it lands at y 30.
                scroller.setPosition(45, 14 + (menuIndex << 3));
                // Fire, left and right all act on the current item, and keyReady makes a held key
                // act only once.
                if((exitPressed || westPressed || eastPressed) && keyReady) {
                    keyReady = false;
                    switch(menuIndex) {
                    case 0:
                        phase = 3;
                        loadingstate = 1;
                        break;
                    // Choose course
                    case 1:
                        // Course stepping works only in mode 0: right or fire adds one, left
                        // subtracts one, and the value wraps within 0 to 4, so 0 minus 1 becomes 4
                        // and 4 plus 1 becomes 5 % 5 = 0.
                        if(gameTypeMode == 0) {
                            if(exitPressed || eastPressed) {
                                courseNumber++;
                            }
                            if(westPressed) {
                                courseNumber--;
                            }
                            if(courseNumber < 0) {
                                courseNumber = 4;
                            }
                            courseNumber %= 5; // course values 0...4 available
                        }
                        // In mode 1 this item only leaves, with loadingstate 0, and only when a
                        // race is saved.
                        if(gameTypeMode == 1 && raceSaved) {
                            if(exitPressed || eastPressed) {
                                phase = 3;
                                loadingstate = 0;
                            }
                        }
                        break;
                    // Choose car
                    case 2:
                        // Car stepping wraps within 0 to 2 the same way: -1 becomes 2 and 3
                        // becomes 0.
                        if(exitPressed || eastPressed) {
                            carCode++;
                        }
                        if(westPressed) {
                            carCode--;
                        }
                        if(carCode < 0) {
                            carCode = 2;
                        }
                        carCode %= 3;
                        break;
                    // Start game
                    case 3:
                        // On this item, left and right still step the course in mode 0, but fire
                        // leaves with loadingstate 3 after setting the two HighScoreScreen values.
                        if(gameTypeMode == 0) {
                            if(eastPressed) {
                                courseNumber++;
                            }
                            if(westPressed) {
                                courseNumber--;
                            }
                            if(courseNumber < 0) {
                                courseNumber = 4;
                            }
                            courseNumber %= 5;
                        }
                        if(exitPressed) {
                            phase = 3;
                            HighScoreScreen.currentScore = 100000;
                            HighScoreScreen.currentValue = 0;
                            loadingstate = 3;
                        }
                        break;

                    // Item 4, the last entry, leaves with loadingstate 2.
                    default:
                        phase = 3;
                        loadingstate = 2;
                        break;
                    }
                    // Every handled action refreshes the preview so it matches the new course or
                    // car.
                    refreshPreview();
                }
                break;

            case 2:
                // A key pressed during the slide-out snaps the panel off screen and restarts the
                // slide-in at once with the fresh preview.
                if(keyDown != 0 && keyReady) {
                    slidePosition = -50;
                    keyReady = false;
                    phase = 0;
                    slideSpeed = 20;
                    refreshPreview();
                }
                slideOut(menuIndex);
                break;

            // PHASE_BACK
            case 3:
                // Reached exactly once: runScreen stops the loop on the pass that sees phase 3 but
                // still calls updateState on that pass, so the course-name glyphs below are
                // appended only one time.
                carImage.visible = false;
                // Loading states 2 and 0, and state 3 in mode 1, give the plain loading view. The
                // panel and the menu glyphs are hidden, the title glyphs after startposition stay,
                // and the indicator keeps its place at (10, 24).
                if((loadingstate == 2) || (loadingstate == 0) || ((loadingstate == 3) && (gameTypeMode == 1))) {
                    backgroundFrame.visible = false;
                    symbolImage.visible = false;
                    goalSprite.visible = false;
                    numberSprite.visible = false;
                    scroller.visible = false;
                    for(int i = 0; i < startposition; i++) {
                        sprites[i].visible = false;
                    }
                    loadIndicator.visible = true;
                    break;
                }
                // Every other case shows a course card: the panel at (28, 11) with the course
                // symbol, the bar moved to the top as a name strip, and all menu and title glyphs
                // hidden.
                backgroundFrame.visible = true;
                loadIndicator.setPosition(10, 48);
                loadIndicator.visible = true;
                goalSprite.visible = false;
                titleBackground.visible = false;
                for(int i = 0; i < spriteCount; i++) {
                    sprites[i].visible = false;
                }

                scroller.setPosition(14, 1);
                backgroundFrame.setPosition(28, 11);
                symbolImage.setFrame(courseNumber + 1);
                symbolImage.visible = true;
                symbolImage.setPosition(30, 13);
                // Course names are strings 51 to 55 for courseNumber 0 to 4.
                String courseName = GameSettings.getString(51 + courseNumber);
                // Name glyphs go after the slots already in use, 6 pixels apart from x = 50 -
                // length * 3; a 6-letter name starts at x 32, and its last glyph sits at x 62.
                startposition = spriteCount;
                for(int i = 0; i < courseName.length(); i++) {
                    sprites[startposition] = new PixelSprite(GameSettings.getLetterGlyph(courseName.substring(i, i + 1), false), 8, 7, 1);
                    sprites[startposition].setPosition(50 - (courseName.length() * 3) + (i * 6), 2);
                    sprites[startposition].visible = true;
                    spriteGroup.add(sprites[startposition]);
                    startposition++;
                }

                break;
            }
        quitRequested = false;
        northPressed = false;
        southPressed = false;
        eastPressed = false;
        westPressed = false;
        exitPressed = false;
    }

    /**
     * Decides which preview sprites show for menuIndex and which frame each one uses; positions
     * are left to slideIn and slideOut.
     */
    private void refreshPreview() {
        switch(menuIndex) {
            // Item 4, and any other index, hides the preview contents.
            default:
                backgroundFrame.visible = false;
                symbolImage.visible = false;
                goalSprite.visible = false;
                numberSprite.visible = false;
                break;
            case 0:
                backgroundFrame.visible = true;
                symbolImage.visible = false;
                // Item 0 shows the goal picture in the panel.
                goalSprite.visible = true;
                numberSprite.visible = false;
                break;
            case 1:
                // Mode 0 previews the course as number frame courseNumber and symbol frame
                // courseNumber + 1.
                if(gameTypeMode == 0) {
                    goalSprite.visible = false;
                    numberSprite.visible = true;
                    numberSprite.setFrame(courseNumber);
                    symbolImage.visible = true;
                    symbolImage.setFrame(courseNumber + 1);
                } else {
                    // Other modes show the goal picture only when a saved race exists; otherwise
                    // the panel is hidden.
                    if(raceSaved) {
                        goalSprite.visible = true;
                    } else {
                        backgroundFrame.visible = false;
                        goalSprite.visible = false;
                    }
                    numberSprite.visible = false;
                    symbolImage.visible = false;
                }
                carImage.visible = false;
                break;
            case 2:
                backgroundFrame.visible = true;
                symbolImage.visible = true;
                goalSprite.visible = false;
                // Item 2 previews car frame carCode with symbol frame 0 behind it.
                carImage.setFrame(carCode);
                carImage.visible = true;
                numberSprite.visible = false;
                symbolImage.setFrame(0);
                break;
            case 3:
                // Item 3 shows the course symbol and panel only in mode 0.
                if(gameTypeMode == 0) {
                    symbolImage.visible = true;
                    backgroundFrame.visible = true;
                } else {
                    symbolImage.visible = false;
                    backgroundFrame.visible = false;
                }
                symbolImage.setFrame(courseNumber + 1);
                goalSprite.visible = false;
                carImage.visible = false;
                numberSprite.visible = false;
                break;
        }
    }

    /**
     * Moves the panel left by 20 per pass, because slideSpeed starts at 20 and only grows while
     * below 20: 0, -20, -40, -60. The next pass snaps it to -50, returns to phase 0 and refreshes
     * the preview for the new menuIndex.
     */
    private void slideOut(int item) {
        if(slidePosition > -50) {
            slidePosition -= slideSpeed;
            if(slideSpeed < 20) {
                slideSpeed++;
            }
        } else {
            slidePosition = -50;
            keyReady = false;
            phase = 0;
            slideSpeed = 20;
            refreshPreview();
        }
        // Each preview sprite is placed relative to slidePosition, so the panel moves as one unit.
        backgroundFrame.setPosition(slidePosition, 14);
        carImage.setPosition(slidePosition + defaultCarXpos - 3, defaultCarYpos);
        numberSprite.setPosition(slidePosition + defaultCarXpos, defaultCarYpos);
        symbolImage.setPosition(slidePosition + 1 + 1, 15 + 1);
        goalSprite.setPosition(slidePosition + 5 + 1, 21 + 1);
    }

    /**
     * Eases the panel in, with the speed falling by one each pass: from -50 it goes to -30, then
     * -11, then 7, which is clamped to 0. The next pass sees 0, enters phase 1 and resets the
     * speed to 20.
     */
    private void slideIn(int item) {
        if(slidePosition < 0) {
            slidePosition += slideSpeed;
            if(slideSpeed > 1) {
                slideSpeed--;
            }
            if(slidePosition > 0) {
                slidePosition = 0;
            }
        } else {
            slidePosition = 0;
            // A key still held from before must be released before the menu reacts.
            keyReady = false;
            phase = 1;
            slideSpeed = 20;
        }
        backgroundFrame.setPosition(slidePosition, 14);
        carImage.setPosition(slidePosition + defaultCarXpos - 3, defaultCarYpos);
        numberSprite.setPosition(slidePosition + defaultCarXpos, defaultCarYpos);
        symbolImage.setPosition(slidePosition + 1 + 1, 15 + 1);
        goalSprite.setPosition(slidePosition + 5 + 1, 21 + 1);
    }

    /**
     * Clips to the 96x65 screen and, while visible, draws the full-screen background as opaque
     * pixels in the DirectGraphics 4444 ARGB format, then paints the sprite group on top.
     */
    public void paint(Graphics g) {
        g.setClip(0, 0, 96, 65);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        if(visible) {
            short backgroundPixels[] = GameSettings.findTable("opt_back.bin");
            dg.drawPixels(backgroundPixels, false, 0, 96, 0, 0, 96, 65, 0, 4444);
            spriteGroup.paintAll(dg);
        }
    }

    /**
     * Packs the choice into one value: loadingstate in bits 0-1, carCode in bits 2-3, and
     * courseNumber from bit 4 up. For car 2, course 3 and loadingstate 1 the result is 8 + 48 + 1
     * = 57.
     */
    public int getResult() {
        System.out.println("car = " + carCode + ", kurs = " + courseNumber);
        resultCode = (carCode << 2) + (courseNumber << 4) + loadingstate;
        return resultCode;
    }

    /**
     * Only records input for the next updateState pass: raw codes -6 and -7 count as confirm, and
     * game actions set the direction or fire flags.
     */
    protected void keyPressed(int key) {
        keyDown = 1;
        if(key == -6 || key == -7) {
            exitPressed = true;
        }
        switch(getGameAction(key)) {
        case Canvas.UP:
        case Canvas.KEY_NUM2:
            northPressed = true;
            break;

        case Canvas.LEFT:
        case Canvas.KEY_NUM4:
            westPressed = true;
            break;

        case Canvas.RIGHT:
        case Canvas.KEY_NUM6:
            eastPressed = true;
            break;

        case Canvas.DOWN:
        case Canvas.KEY_NUM8:
            southPressed = true;
            break;

        case Canvas.FIRE:
        case Canvas.KEY_NUM5:
            exitPressed = true;
            break;
        }
    }

    /**
     * Releasing any key clears keyDown, which lets updateState rearm keyReady.
     */
    protected void keyReleased(int key) {
        keyDown = 0;
    }

    /**
     * Blocks until the pass after phase becomes 3. That last pass still runs updateState and
     * paints once, so the loading view shows before getResult is read.
     */
    public void runScreen() {
        running = true;
        while(running) {
            if(phase == 3) {
                running = false;
            }
            updateState();
            repaint();
            serviceRepaints();
            endPass();
        }
    }

    private void createSprites() {
        backgroundFrame = new PixelSprite(GameSettings.findTable("opt_symb_back.bin"), 48, 42, 1);
        backgroundFrame.visible = true;
        backgroundFrame.setPosition(slidePosition, 14);
        spriteGroup.add(backgroundFrame);
        // The symbol and car pictures come from one archive, which is released once both tables
        // are taken.
        ResourceArchive archive = new ResourceArchive("symb-head.bin", "symb.bin");
        symbolImage = new PixelSprite(archive.findTable("init_game_symb.bin"), 40, 32, 6);
        symbolImage.visible = false;
        symbolImage.setPosition(slidePosition + 1 + 1, 15 + 3);
        spriteGroup.add(symbolImage);
        carImage = new PixelSprite(archive.findTable("init_car.bin"), 16, 16, 3);
        carImage.visible = false;
        carImage.setPosition(slidePosition + defaultCarXpos - 3, defaultCarYpos - 5);
        spriteGroup.add(carImage);
        archive.release();
        System.gc();
        numberSprite = new PixelSprite(GameSettings.findTable("opt_big_number.bin"), 16, 16, 6);
        numberSprite.visible = true;
        numberSprite.setPosition(slidePosition + defaultCarXpos, defaultCarYpos);
        spriteGroup.add(numberSprite);
        titleBackground = new PixelSprite(GameSettings.findTable("opt_titel_back.bin"), 88, 11, 1);
        titleBackground.setPosition(0, 0);
        titleBackground.visible = true;
        spriteGroup.add(titleBackground);
        scroller = new PixelSprite(GameSettings.findTable("opt_menu_back.bin"), 72, 9, 1);
        // Starts off screen to the right; phase 1 moves the bar onto the menu.
        scroller.setPosition(145, 14);
        scroller.visible = true;
        spriteGroup.add(scroller);
        sprites = new PixelSprite[72];
        // Menu text is built only when the menu will be shown: always in mode 0, and in mode 1
        // only for course 0. Entry 1 reads string 32 in mode 0 and string 36 in mode 1.
        if(gameTypeMode == 0 || gameTypeMode == 1 && courseNumber == 0) {
            menuItems[1] = GameSettings.getString(32);
            if(gameTypeMode == 1) {
                menuItems[1] = GameSettings.getString(36);
            }
            for(int i = 0; i < menuItems.length; i++) {
                for(int j = 0; j < menuItems[i].length(); j++) {
                    sprites[spriteCount] = new PixelSprite(GameSettings.getLetterGlyph(menuItems[i].substring(j, j + 1), false), 8, 7, 1);
                    // Each line is centered on x 71 at row y 15 + 8i; a 5-letter entry starts at x
                    // 56.
                    sprites[spriteCount].setPosition(71 - (menuItems[i].length() * 3) + (j * 6), 15 + (i << 3));
                    sprites[spriteCount].visible = true;
                    spriteGroup.add(sprites[spriteCount]);
                    spriteCount++;
                }

            }

        }
        startposition = spriteCount;
        // The title is string 20, 21 or 22 for mode 0, 1 or 2, laid out from x 6 on the top row.
        String title = GameSettings.getString(20 + gameTypeMode);
        for(int i = 0; i < title.length(); i++) {
            sprites[spriteCount] = new PixelSprite(GameSettings.getLetterGlyph(title.substring(i, i + 1), false), 8, 7, 1);
            sprites[spriteCount].setPosition(6 + (i * 6), 0);
            sprites[spriteCount].visible = true;
            spriteGroup.add(sprites[spriteCount]);
            spriteCount++;
        }

        goalSprite = new PixelSprite(GameSettings.findTable("ziel.bin"), 32, 24, 1);
        goalSprite.visible = false;
        goalSprite.setPosition(34, 26);
        spriteGroup.add(goalSprite);
        loadIndicator = new PixelSprite(GameSettings.findTable("loading.bin"), 80, 16, 1);
        loadIndicator.setPosition(10, 24);
        // Hidden until phase 3 shows it.
        loadIndicator.visible = false;
        spriteGroup.add(loadIndicator);
        System.gc();
    }
}
