import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen options menu for a 96x65 display; runScreen drives it until the exit state clears
 * running, then the caller is expected to call cleanup.
 */
class OptionsCanvas extends GameCanvasBase {

    // Input state flags (set by key handler, consumed by game loop)
    private boolean firePressed = false;
    /**
     * The key flags are set by keyPressed and cleared at the end of every updateFrame, so each
     * press is seen for exactly one frame.
     */
    private boolean leftPressed = false;
    private boolean rightPressed = false;
    private boolean upPressed = false;
    private boolean downPressed = false;
    private boolean exitRequested = false;

    // Menu labels, looked up by text id
    private static final String[] menuLabels = {
        GameSettings.getString(6),
        GameSettings.getString(7),
        GameSettings.getString(10),
        GameSettings.getString(9),
        GameSettings.getString(11),
        GameSettings.getString(60)
    };

    // Flag to control game loop from outside this class
    public boolean running;

    // Whether all sprites have been loaded and ready for rendering
    private boolean initialized;

    // Sprite references for menu UI elements
    private PixelSprite[] textSprites;
    private PixelSprite menuBackSprite;
    private PixelSprite titleSprite;
    private PixelSprite symbolBackSprite;
    private PixelSprite symbolSprite; // Option symbol for the selected toggle
    private PixelSprite bigNumberSprite; // Large number display for selected value
    private PixelSprite statSprite;
    private PixelSprite lapsSprite;
    private PixelSprite playSprite;
    private PixelSprite lightSprite; // Shown when lights are on
    private PixelSprite soundSprite; // Shown when sound is on
    private PixelSprite vibraSprite; // Shown when vibration is on
    private PixelSprite levelDigitSprite; // Digit for the laps setting
    private PixelSprite optionDigitSprite; // Digit for the play mode setting
    private PixelSprite loadingSprite;
    private int lapIndex; // Encoded into the settings code
    private int textSpriteCount; // Number of text sprites created so far
    private int menuItemCount; // Number of sprites used by the menu labels

    // Animation / state fields
    private boolean transitionReady; // Set once all keys are released, so one press acts once
    /**
     * Sprites are painted in the order they are added, so load order sets the stacking: panels
     * first, then text, digits, symbols and icons.
     */
    private SpriteLayer spriteLayer; // Manages ordered rendering of all sprites
    /**
     * -50 is where the panel counts as fully hidden; slideOutMenu waits until the offset reaches
     * it before sliding back in.
     */
    private int slideOffset = -50; // X offset for slide-in/out animation (starts off-screen left)
    private int slideSpeed = 20; // Current slide speed (decelerates toward 1)
    /**
     * Only state 1 accepts navigation and value changes; states 0 and 2 only animate, and state 3
     * runs once and stops the loop.
     */
    private int state = 0; // 0=slide-in, 1=menu active, 2=slide-out, 3=exiting

    /**
     * Six items wrap in both directions: 5 goes to 0 on down, and 0 goes to 5 on up.
     */
    private int selectedItem; // Currently highlighted menu item index (0-5)
    private int keyHeld = 0; // Debounce: 1 when any key is held, 0 otherwise
    /**
     * Each field gets three bits of the code. For example laps 3, playMode 2 and lapIndex 0 give
     * 12 + 64 + 0 = 76.
     */
    int settingsCode; // Encoded settings: (laps << 2) + (playMode << 5) + (lapIndex << 8)

    public OptionsCanvas() {
        // Create sprite layer for ordered rendering
        spriteLayer = new SpriteLayer();
        // Load menu backgrounds, text and digits
        loadPanelSprites();
        // Load option symbols, labels and status icons
        loadOptionSprites();
        // Trigger garbage collection to free temporary resources
        System.gc();
        // Set initial digit displays for the laps and play mode settings
        levelDigitSprite.setFrame(GameSettings.lapCount);
        // Digit frames are indexed by the raw value (1-6 or 1-4), unlike bigNumberSprite, which
        // uses value - 1.
        optionDigitSprite.setFrame(GameSettings.opponentCount);
        // Initialize menu display for current selection
        updateMenuState();
        // Mark ready for rendering
        initialized = true;
    }

    // Release all sprite references to free memory after use
    public void cleanup() {
        // Null out all sprite references so GC can reclaim them
        loadingSprite = null;
        levelDigitSprite = null;
        optionDigitSprite = null;
        menuBackSprite = null;
        titleSprite = null;
        textSprites = null;
        symbolBackSprite = null;
        symbolSprite = null;
        statSprite = null;
        lapsSprite = null;
        playSprite = null;
        lightSprite = null;
        soundSprite = null;
        vibraSprite = null;
        // After this call every sprite-using method would throw a NullPointerException, so it must
        // follow the end of runScreen. bigNumberSprite is not cleared here.
        spriteLayer = null;
        // Trigger GC to reclaim freed resources
        System.gc();
    }

    // Main menu state machine
    // State 0: Slide-in animation
    // State 1: Menu active (user can navigate options)
    // State 2: Slide-out animation
    // State 3: Exit (save settings and stop the loop)
    private void updateFrame() {
        // transitionReady becomes true only on a frame where no key is held, so holding a key
        // never repeats navigation or a value change.
        if (keyHeld == 0) {
            transitionReady = true;
        }

        switch (state) {
        // Pressing any key during the slide-in snaps the panel into place and enables the menu at
        // once.
        case 0:
            // Slide-in animation: decelerating approach to resting position
            if (keyHeld != 0) {
                slideOffset = 0;
                state = 1;
                slideSpeed = 20;
            }
            slideInMenu(selectedItem);
            break;

        case 1:
            // Menu active: handle navigation and selection input
            if (downPressed) { // Move to next menu item
                if (transitionReady) {
                    selectedItem++;
                    if (selectedItem > 5) {
                        selectedItem = 0;
                    }
                    transitionReady = false;
                    // Moving the selection does not change the panel right away; it first slides
                    // out, and updateMenuState shows the new item's panel when it slides back in.
                    state = 2;
                }
            }
            if (upPressed) { // Move to previous menu item
                if (transitionReady) {
                    selectedItem--;
                    if (selectedItem < 0) {
                        selectedItem = 5;
                    }
                    transitionReady = false;
                    state = 2;
                }
            }
            if (exitRequested) {
                // Exit takes effect on the next frame, when state 3 runs. The value-change block
                // below can still run on this frame.
                state = 3;
            }

            // Position the highlight bar on the selected menu item
            menuBackSprite.setPosition(45, 14 + (selectedItem << 3));

            // Handle value changes: fire/right = increment, left = decrement
            if (firePressed || leftPressed || rightPressed) {
                // One edit per press: the flag is cleared here and set again only after every key
                // is released.
                if (transitionReady) {
                    transitionReady = false;
                    switch (selectedItem) {
                    case 0: // Laps: cycle 1-6
                        if (firePressed || rightPressed) {
                            GameSettings.lapCount++;
                        }
                        if (leftPressed) {
                            GameSettings.lapCount--;
                        }
                        // The wrap checks run after both adjustments, so laps always stay within
                        // 1-6. Fire and right both add one.
                        if (GameSettings.lapCount < 1) {
                            GameSettings.lapCount = 6;
                        }
                        if (GameSettings.lapCount == 7) {
                            GameSettings.lapCount = 1;
                        }
                        // The laps digit is shown on the summary panel (item 5); the large number
                        // for item 0 is refreshed by updateMenuState below.
                        levelDigitSprite.setFrame(GameSettings.lapCount);
                        break;

                    case 1: // Play mode: cycle 1-4
                        if (firePressed || rightPressed) {
                            GameSettings.opponentCount++;
                        }
                        if (leftPressed) {
                            GameSettings.opponentCount--;
                        }
                        if (GameSettings.opponentCount < 1) {
                            GameSettings.opponentCount = 4;
                        }
                        if (GameSettings.opponentCount == 5) {
                            GameSettings.opponentCount = 1;
                        }
                        optionDigitSprite.setFrame(GameSettings.opponentCount);
                        break;

                    case 2: // Vibration toggle
                        GameSettings.vibrateEnabled = !GameSettings.vibrateEnabled;
                        break;

                    case 3: // Sound toggle
                        GameSettings.soundEnabled = !GameSettings.soundEnabled;
                        break;

                    case 4: // Light toggle
                        GameSettings.lightsEnabled = !GameSettings.lightsEnabled;
                        if (GameSettings.lightsEnabled) {
                            // Light 0 is the display backlight; 100 and 0 are full brightness and
                            // off.
                            DeviceControl.setLights(0, 100);
                        } else {
                            DeviceControl.setLights(0, 0);
                        }
                        break;

                    case 5: // Leave the menu
                        state = 3;
                        break;
                    }
                    // This redraws the selected item's panel so a toggle's symbol matches the new
                    // value on the same frame.
                    updateMenuState();
                }
            }
            break;

        case 2:
            // Slide-out animation: accelerating retreat off-screen
            if (keyHeld != 0) {
                if (transitionReady) {
                    slideOffset = -50;
                    transitionReady = false;
                    state = 0; // Back to slide-in
                    slideSpeed = 20;
                    updateMenuState();
                }
            }
            slideOutMenu(selectedItem);
            break;

        case 3:
            // Exit: hide the menu, show the loading sprite, save settings and stop the loop
            for (int i = 0; i < menuItemCount; i++) {
                // Only the menu label letters are hidden; the title header letters stored after
                // menuItemCount stay visible on the loading screen.
                textSprites[i].visible = false;
            }

            menuBackSprite.visible = false;
            symbolBackSprite.visible = false;
            symbolSprite.visible = false;
            bigNumberSprite.visible = false;
            statSprite.visible = false;
            lapsSprite.visible = false;
            playSprite.visible = false;
            lightSprite.visible = false;
            soundSprite.visible = false;
            vibraSprite.visible = false;
            levelDigitSprite.visible = false;
            optionDigitSprite.visible = false;
            loadingSprite.visible = true;

            // Save settings
            GameSettings.saveOptions();

            // Settings are saved before running is cleared, so the loop ends only after the save
            // returns.
            running = false;
            break;
        }

        // Reset all input flags after processing
        exitRequested = false;
        upPressed = false;
        downPressed = false;
        rightPressed = false;
        leftPressed = false;
        firePressed = false;

        // Set visible sprite positions to current slide offset
        symbolBackSprite.setPosition(slideOffset, 14);
        bigNumberSprite.setPosition(slideOffset + 14, 26);
        symbolSprite.setPosition(slideOffset + 2, 18);
        levelDigitSprite.setPosition(slideOffset + 6, 46);
        optionDigitSprite.setPosition(slideOffset + 6, 38);
        statSprite.setPosition(slideOffset + 8, 18);
        lapsSprite.setPosition(slideOffset + 14, 48);
        playSprite.setPosition(slideOffset + 14, 40);
        lightSprite.setPosition(slideOffset + 8, 24);
        soundSprite.setPosition(slideOffset + 18, 24);
        vibraSprite.setPosition(slideOffset + 28, 24);
    }

    // Update which UI elements are visible based on currently selected menu item
    private void updateMenuState() {
        // Hide all status indicator elements
        symbolSprite.visible = false;
        bigNumberSprite.visible = false;
        levelDigitSprite.visible = false;
        optionDigitSprite.visible = false;
        statSprite.visible = false;
        lapsSprite.visible = false;
        playSprite.visible = false;
        lightSprite.visible = false;
        soundSprite.visible = false;
        vibraSprite.visible = false;

        // Show appropriate elements for the selected menu item
        switch (selectedItem) {
        case 0: // Laps: show large number
            bigNumberSprite.visible = true;
            // bigNumberSprite has 6 frames, so frame = value - 1 covers laps 1-6 and playMode 1-4.
            bigNumberSprite.setFrame(GameSettings.lapCount - 1);
            break;

        case 1: // Play mode: show large number
            bigNumberSprite.visible = true;
            bigNumberSprite.setFrame(GameSettings.opponentCount - 1);
            break;

        case 2: // Vibration: show on/off symbol
            symbolSprite.visible = true;
            if (GameSettings.vibrateEnabled) {
                // Frames of the shared symbol sprite come in on/off pairs: 0/1 sound, 2/3 light,
                // 4/5 vibration.
                symbolSprite.setFrame(4);
            } else {
                symbolSprite.setFrame(5);
            }
            break;

        case 3: // Sound: show on/off symbol
            symbolSprite.visible = true;
            if (GameSettings.soundEnabled) {
                symbolSprite.setFrame(0);
            } else {
                symbolSprite.setFrame(1);
            }
            break;

        case 4: // Light: show on/off symbol
            symbolSprite.visible = true;
            if (GameSettings.lightsEnabled) {
                symbolSprite.setFrame(2);
            } else {
                symbolSprite.setFrame(3);
            }
            break;

        // Item 5 (leave the menu) shows a summary; the status icons appear only for options that
        // are on.
        default: // Last item: show all status indicators
            statSprite.visible = true;
            lapsSprite.visible = true;
            playSprite.visible = true;
            levelDigitSprite.visible = true;
            optionDigitSprite.visible = true;
            if (GameSettings.lightsEnabled) {
                lightSprite.visible = true;
            }
            if (GameSettings.soundEnabled) {
                soundSprite.visible = true;
            }
            if (GameSettings.vibrateEnabled) {
                vibraSprite.visible = true;
            }
            // Returning here instead of breaking has the same effect, because nothing follows the
            // switch.
            return;
        }
    }

    private void slideOutMenu(int selectedIndex) {
        // The speed grows by one per frame up to 20 while moving left, so the panel speeds up as
        // it leaves.
        if (slideOffset > -50) {
            slideOffset -= slideSpeed;
            if (slideSpeed < 20) {
                slideSpeed++;
            }
        } else {
            // Restarting from -10 instead of -50 shortens the slide back in. The selected item's
            // panel is refreshed first.
            slideOffset = -10;
            transitionReady = false;
            state = 0; // Slide in again
            slideSpeed = 20;
            updateMenuState();
        }
    }

    private void slideInMenu(int selectedIndex) {
        // The speed drops by one per frame down to 1, so the panel slows as it arrives. For
        // example from -50: -30, -11, 7, which is clamped to 0.
        if (slideOffset < 0) {
            slideOffset += slideSpeed;
            if (slideSpeed > 1) {
                slideSpeed--;
            }
            if (slideOffset > 0) {
                slideOffset = 0;
                // The clamp only sets the offset; the switch to state 1 happens on the next call,
                // when the offset is no longer below zero.
                return;
            }
        } else {
            slideOffset = 0;
            transitionReady = false;
            state = 1; // Begin menu selection
            slideSpeed = 20;
        }
    }

    private void loadOptionSprites() {
        ResourceArchive archive = new ResourceArchive("opt-res-head.bin", "opt-res.bin");
        // Option symbols (40x32, 6 frames)
        this.symbolSprite = new PixelSprite(archive.findTable("opt_symb.bin"), 40, 32, 6);
        this.symbolSprite.visible = false; // Initially hidden
        this.spriteLayer.add(this.symbolSprite);

        this.statSprite = new PixelSprite(archive.findTable("o-stat.bin"), 32, 4, 1);
        this.statSprite.visible = false;
        this.spriteLayer.add(this.statSprite);

        this.lapsSprite = new PixelSprite(archive.findTable("o-laps.bin"), 16, 4, 1);
        this.lapsSprite.visible = false;
        this.spriteLayer.add(this.lapsSprite);

        this.playSprite = new PixelSprite(archive.findTable("o-play.bin"), 24, 4, 1);
        this.playSprite.visible = false;
        this.spriteLayer.add(this.playSprite);

        this.lightSprite = new PixelSprite(archive.findTable("o-light.bin"), 8, 8, 1);
        this.lightSprite.visible = false;
        this.spriteLayer.add(this.lightSprite);

        this.soundSprite = new PixelSprite(archive.findTable("o-sound.bin"), 8, 8, 1);
        this.soundSprite.visible = false;
        this.spriteLayer.add(this.soundSprite);

        this.vibraSprite = new PixelSprite(archive.findTable("o-vibra.bin"), 8, 8, 1);
        this.vibraSprite.visible = false;
        this.spriteLayer.add(this.vibraSprite);

        // Every entry must be read before the archive is released.
        archive.release(); // Free resource archive memory
        System.gc();
    }

    // Load menu backgrounds, text, digits and loading sprite
    private void loadPanelSprites() {
        // Large symbol background (48x42, 1 frame)
        this.symbolBackSprite = new PixelSprite(GameSettings.findTable("opt_symb_back.bin"), 48, 42, 1);
        this.symbolBackSprite.visible = true;
        this.symbolBackSprite.setPosition(this.slideOffset, 14);
        this.spriteLayer.add(this.symbolBackSprite);

        // Large number display (16x16, 6 frames)
        this.bigNumberSprite = new PixelSprite(GameSettings.findTable("opt_big_number.bin"), 16, 16, 6);
        this.bigNumberSprite.visible = true;
        this.bigNumberSprite.setPosition(this.slideOffset + 14, 26);
        this.spriteLayer.add(this.bigNumberSprite);

        // Title bar background (88x11, 1 frame)
        this.titleSprite = new PixelSprite(GameSettings.findTable("opt_titel_back.bin"), 88, 11, 1);
        this.titleSprite.setPosition(0, 0);
        this.titleSprite.visible = true;
        this.spriteLayer.add(this.titleSprite);

        // Menu highlight bar (72x9, 1 frame)
        this.menuBackSprite = new PixelSprite(GameSettings.findTable("opt_menu_back.bin"), 72, 9, 1);
        this.menuBackSprite.setPosition(45, 14);
        this.menuBackSprite.visible = true;
        this.spriteLayer.add(this.menuBackSprite);

        // Load menu text sprites, one per character
        this.textSprites = new PixelSprite[70];
        for (int i = 0; i < menuLabels.length; i++) {
            for (int j = 0; j < menuLabels[i].length(); j++) {
                this.textSprites[this.textSpriteCount] = new PixelSprite(
                        GameSettings.getLetterGlyph(menuLabels[i].substring(j, j + 1), false), 8, 7, 1);
                // Each letter is 6 px apart and centred on x = 74. For example a 4-letter label
                // starts at 74 - 12 = 62. Rows are 8 px apart from y = 15.
                this.textSprites[this.textSpriteCount].setPosition(74 - menuLabels[i].length() * 3 + j * 6, 15 + (i << 3));
                this.textSprites[this.textSpriteCount].visible = true;
                this.spriteLayer.add(this.textSprites[this.textSpriteCount]);
                this.textSpriteCount++;
            }
        }
        // Marks where the menu letters end and the header letters begin, so state 3 can hide only
        // the menu letters.
        this.menuItemCount = this.textSpriteCount; // Record menu item sprite count

        // Load title header text
        String headerText = GameSettings.getString(5);
        for (int k = 0; k < headerText.length(); k++) {
            this.textSprites[this.textSpriteCount] = new PixelSprite(
                    GameSettings.getLetterGlyph(headerText.substring(k, k + 1), false), 8, 7, 1);
            this.textSprites[this.textSpriteCount].setPosition(6 + k * 6, 0);
            this.textSprites[this.textSpriteCount].visible = true;
            this.spriteLayer.add(this.textSprites[this.textSpriteCount]);
            this.textSpriteCount++;
        }

        // Laps digit display (8x7, 13 frames)
        this.levelDigitSprite = new PixelSprite(GameSettings.findTable("in_game_number.bin"), 8, 7, 13);
        // This starting position is replaced by the first updateFrame.
        this.levelDigitSprite.setPosition(6, 0);
        this.levelDigitSprite.visible = true;
        this.spriteLayer.add(this.levelDigitSprite);

        // Play mode digit display (8x7, 13 frames)
        this.optionDigitSprite = new PixelSprite(GameSettings.findTable("in_game_number.bin"), 8, 7, 13);
        this.optionDigitSprite.setPosition(6, 38);
        this.optionDigitSprite.visible = true;
        this.spriteLayer.add(this.optionDigitSprite);

        // Loading indicator (80x16, 1 frame)
        this.loadingSprite = new PixelSprite(GameSettings.findTable("loading.bin"), 80, 16, 1);
        this.loadingSprite.setPosition(10, 24);
        this.loadingSprite.visible = false; // Hidden until the menu is left
        this.spriteLayer.add(this.loadingSprite);

        System.gc();
    }

    public void paint(Graphics g) {
        // Clips to the 96x65 screen area used by this menu.
        g.setClip(0, 0, 96, 65);
        DirectGraphics canvas = DirectUtils.getDirectGraphics(g);

        if (initialized) {
            // The background is loaded again on every paint, before the sprites are drawn over it.
            canvas.drawPixels(GameSettings.findTable("opt_back.bin"), true, 0, 96, 0, 0, 96, 65, 0, 4444);
            this.spriteLayer.paintAll(canvas);
        }
    }

    // Encode current settings into a single integer.
    // Format: (laps << 2) + (playMode << 5) + (lapIndex << 8)
    public int getResult() {
        // laps is at most 6 and playMode at most 4, so each fits within its three bits.
        this.settingsCode = (GameSettings.lapCount << 2) + (GameSettings.opponentCount << 5 ) + (this.lapIndex << 8);
        return this.settingsCode;
    }

    // Handle key press: sets input flags and maps to game actions
    protected void keyPressed(int keyCode) {
        keyHeld = 1;

        // Both soft keys act as fire, in addition to any game-action mapping below.
        if (keyCode == -6 || keyCode == -7) // Left/Right softkey
        {
            firePressed = true;
        }
        switch (getGameAction(keyCode)) {
        case Canvas.FIRE:
        // getGameAction returns game actions, not key codes. These KEY_NUM cases only match if
        // their constant values happen to equal a game action.
        case Canvas.KEY_NUM5:
            firePressed = true;
            break;
        case Canvas.LEFT:
        case Canvas.KEY_NUM4:
            leftPressed = true;
            break;
        case Canvas.RIGHT:
        case Canvas.KEY_NUM6:
            rightPressed = true;
            break;
        case Canvas.UP:
        case Canvas.KEY_NUM2:
            upPressed = true;
            break;
        case Canvas.DOWN:
        case Canvas.KEY_NUM8:
            downPressed = true;
            break;
        }
    }

    // Handle key release: clear key-held debounce flag
    protected void keyReleased(int keyCode) {
        // Releasing any key clears the held flag, even if another key is still down.
        keyHeld = 0;
    }

    // Main menu loop: runs until running becomes false.
    public void runScreen() {
        running = true;
        while (running) {
            updateFrame(); // Process input and update animation
            repaint(); // Request screen update
            serviceRepaints(); // Process paint immediately
            endPass(); // Fill the frame to 100 ms
        }
    }
}
