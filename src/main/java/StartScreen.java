/*
 * Runs a timed intro. The constructor loads every picture from one resource archive, may turn the
 * backlight up, starts a tone tune when sound is on, and splits the title picture into single-row
 * sprites. runScreen repeats endPass, a tick increment, updateAnimation, repaint and
 * serviceRepaints until phase 2 has lasted more than 30 ticks. keyPressed only records the
 * request, which phase 1 acts on, and getResult returns 1 if a key ended the title, else 0.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

/**
 * Title screen: reveals the title row by row, blinks the start button, then shows the scope image
 * briefly before runScreen returns.
 */
class StartScreen extends GameCanvasBase {

    public boolean running;
    private boolean visible;
    private PixelSprite[] titleFrames;
    private SpriteLayer spriteGroup;
    private Sound sound;
    private short[][] frameData;
    private int frameCount;
    /**
     * Length of one blink cycle of the start button, in ticks.
     */
    private int blinkPeriod;
    private int phase;
    /**
     * Passes since runScreen started; phase 1 times out after 500.
     */
    private int tick;
    private int phaseStart;
    private boolean exitRequested;
    /**
     * Row offset from the middle in phase 0, blink counter in phase 1.
     */
    private int counter;
    private PixelSprite startButton;
    private PixelSprite scopeSprite;
    int exitCode;

    public StartScreen() {
        frameData = new short[128][];
        blinkPeriod = 32;
        ResourceArchive archive = new ResourceArchive("start-res-head.bin", "start-res.bin");
        if (GameSettings.lightsEnabled) {
            // DeviceControl.setLights(0, 100) sets the display backlight to full.
            DeviceControl.setLights(0, 100);
        }
        // A tone-format tune (type 1), played once if sound is enabled.
        sound = new Sound(GameSettings.hexToBytes("024A3A688115B99DB1A5CDA081200400AD1ECAE930C36C34C30D37037035030C34C30C36C34C30D37037035030C2CC34C511624E30D354460460939034C30C30C36C34C30D37037035030C28C30C36C34C30D37037035030C34C30C36C34C30D37037035030C2CC34C511624E30D354460460939034C30C30C36C34C30D37037035030C37051180000"), 1);
        sound.setGain(1);
        if (GameSettings.soundEnabled) {
            sound.play(1);
        }
        spriteGroup = new SpriteLayer();
        titleFrames = new PixelSprite[65];
        short titlePixels[] = archive.findTable("title.bin");
        System.gc();
        // Split the title image into 65 rows of 96 pixels each
        for (int i = 0; i < 65; i++) {
            System.gc();
            // Each row gets its own 96-element copy taken from offset i * 96 and is placed at y =
            // i.
            frameData[frameCount] = new short[96];
            System.arraycopy(titlePixels, i * 96, frameData[frameCount], 0, 96);
            // 96x1 pixels, single frame
            titleFrames[i] = new PixelSprite(frameData[frameCount], 96, 1, 1);
            titleFrames[i].setPosition(0, i);
            titleFrames[i].visible = false;
            spriteGroup.add(titleFrames[i]);
            frameCount++;
        }
        startButton = new PixelSprite(archive.findTable("menu_buttton.bin"), 24, 8, 1);
        startButton.setPosition(70, 55);
        startButton.visible = false;
        spriteGroup.add(startButton);
        scopeSprite = new PixelSprite(archive.findTable("mobile_scope.bin"), 96, 65, 1);
        scopeSprite.setPosition(0,0);
        scopeSprite.visible = false;
        spriteGroup.add(scopeSprite);
        archive.release();
        System.gc();
        visible = true;
        System.out.println("Exit StartScreen()");
    }

    public void cleanup() {
        titleFrames = null;
        startButton = null;
        spriteGroup = null;
        System.gc();
    }

    private void updateAnimation() {
        switch(phase) {
            case 0:
                // Reveal title rows symmetrically about middle line
                titleFrames[32 - counter].visible = true;
                titleFrames[32 + counter].visible = true;
                // Counter 0 shows row 32 alone and counter 32 shows rows 0 and 64; after that the
                // title is complete, and the blink phase starts 33 passes in.
                counter++;
                if(counter > 32) {
                    phase = 1;
                }
                break;

            case 1:
                // Update and decide button
                counter++;
                // Flash the press key -button
                if(((counter % blinkPeriod) > 8)) {
                    // Shown while counter % 32 is 9 to 31, so the button is on for 23 of every 32
                    // ticks.
                    startButton.visible = true;
                } else {
                    startButton.visible = false;
                }

                // A key pressed during the reveal is kept in exitRequested and ends this phase on
                // its first pass.
                if(exitRequested || (tick > 500)) {
                    phase = 2;
                    counter = 0;
                    startButton.visible = false;
                    // Remove title
                    for (int i = 0; i < 65; i++) {
                        titleFrames[i].visible = false;
                    }
                    scopeSprite.visible = true;
                    phaseStart = tick;
                }
                break;

            case 2:
                // The scope picture stays for 31 ticks before runScreen returns.
                if((tick - phaseStart) > 30) {
                    running = false;
                }
                break;
        }
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, 96, 65);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        if(visible) {
            GameSettings.fillScreen(g, -1);
            spriteGroup.paintAll(dg);
        }
    }

    protected void keyPressed(int key) {
        // FIRE or raw codes -6 and -7 end the title, and getResult then reports exitCode 1.
        if(getGameAction(key) == FIRE || key == -6 || key == -7) {
            exitRequested = true;
            exitCode = 1;
        }
    }

    public int getResult() {
        return exitCode;
    }

    public void runScreen() {
        running = true;
        phase = 0;
        tick = 0;
        while(running) {
            // tick is incremented before updateAnimation, so the first pass already sees tick 1.
            endPass();
            tick++;
            updateAnimation();
            repaint();
            serviceRepaints();
        }
    }
}
