/*
 * Runs the title menu. Four items are uncovered by cars sliding in from the right; then up and
 * down move a wrapping highlight, and a confirm key acts on the selected item. The main list can
 * open an option list, whose first three items end the screen, or a text page drawn from its own
 * layer. Ending stores a code that getResult returns. runScreen repeats update and repaint until
 * running is cleared, and key handlers only set flags that update reads and clears once the reveal
 * has finished.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class MenuScreen extends GameCanvasBase {
   private static final String[] mainMenuItems;
   private static final String[] optionMenuItems;
   public boolean running;
   private boolean ready;
   private PixelSprite[] carSprites;
   /**
    * Entries 0–47 are four rows of twelve menu letters at row*12 + column and 48–59 the heading;
    * unused letters are parked at x 104, outside the 96-pixel clip.
    */
   private PixelSprite[] letterSprites;
   private PixelSprite menuBack;
   private PixelSprite titleSprite;
   private PixelSprite loadingSprite;
   private int selectedItem;
   /**
    * Set only while no key is held and cleared by each accepted action, so a held key acts once.
    */
   private boolean confirmPending;
   private SpriteLayer spriteGroup;
   private int[] carX;
   /**
    * Car start in eighths of a pixel; 1120 >> 3 = 140 puts the cars right of the screen.
    */
   private int carBaseX;
   /**
    * Reveal progress; the animation runs while it is below 56, and setting it to 0 replays it.
    */
   private int scrollOffset;
   private int keyHeld;
   private int nextScreen;
   /**
    * 0 is the main list, 2 the option list and 3 the text page.
    */
   private int menuState;
   public int frameCount;
   private boolean softKeyPressed;
   private boolean cancelPressed;
   private boolean selectPressed;
   private boolean upPressed;
   private boolean downPressed;
   private boolean backPressed;
   /**
    * Holds the text page while menuState is 3.
    */
   SpriteLayer subLayer = null;

   /**
    * Adds to the group, in order: highlight bar, heading strip, 60 hidden letters, four cars and
    * the hidden loading image; then fills in the main heading and items.
    */
   public MenuScreen() {
      this.carX = new int[4];
      this.keyHeld = 0;
      this.softKeyPressed = false;
      this.cancelPressed = false;
      this.selectPressed = false;
      this.upPressed = false;
      this.downPressed = false;
      this.backPressed = false;
      this.spriteGroup = new SpriteLayer();
      this.menuBack = new PixelSprite(GameSettings.findTable("opt_menu_back.bin"), 72, 9, 1);
      this.menuBack.visible = false;
      this.spriteGroup.add(this.menuBack);
      this.titleSprite = new PixelSprite(GameSettings.findTable("opt_titel_back.bin"), 88, 11, 1);
      this.titleSprite.setPosition(0, 0);
      this.titleSprite.visible = true;
      this.spriteGroup.add(this.titleSprite);
      this.letterSprites = new PixelSprite[60];

      for(int i = 0; i < 60; ++i) {
         if (i < 48) {
            this.letterSprites[i] = new PixelSprite(GameSettings.findTable("opt_letter.bin"), 8, 7, 29);
         } else {
            this.letterSprites[i] = new PixelSprite(GameSettings.findTable("opt_letter.bin"), 8, 7, 29);
         }

         this.letterSprites[i].visible = false;
         this.letterSprites[i].setPosition(104, 0);
         this.spriteGroup.add(this.letterSprites[i]);
      }

      this.carSprites = new PixelSprite[4];
      this.carBaseX = 1120;

      for(int i = 0; i < 4; ++i) {
         this.carSprites[i] = new PixelSprite(GameSettings.findTable("menu_car.bin"), 40, 10, 1);
         // Cars go on rows 10 pixels apart from y 17, matching the menu rows.
         this.carSprites[i].setPosition(this.carBaseX >> 3, 17 + i * 10);
         this.spriteGroup.add(this.carSprites[i]);
      }

      this.loadingSprite = new PixelSprite(GameSettings.findTable("loading.bin"), 80, 16, 1);
      this.loadingSprite.setPosition(10, 24);
      this.loadingSprite.visible = false;
      this.spriteGroup.add(this.loadingSprite);
      System.gc();
      this.ready = true;
      this.showTitle(GameSettings.getString(0));
      this.showMenuItems(mainMenuItems);
   }

   public void cleanup() {
      this.loadingSprite = null;
      this.carSprites = null;
      this.letterSprites = null;
      this.menuBack = null;
      this.spriteGroup = null;
      System.gc();
   }

   private void update() {
      ++this.frameCount;
      // cars drive in and reveal the menu text; any key skips the animation
      if (this.scrollOffset < 56) {
         // The offset advances 3 per frame, so the reveal lasts 19 frames, from 3 to 57.
         this.layoutCars(this.scrollOffset += 3);
         this.menuBack.visible = false;
         if (this.keyHeld != 0) {
            // Skipping shows every letter at once and clears confirmPending, so the key that
            // skipped does not also select.
            this.scrollOffset = 56;
            this.resetLetters();
            this.confirmPending = false;
         }
      } else {
         if (this.keyHeld == 0) {
            this.confirmPending = true;
         }

         this.menuBack.visible = true;
         if (this.downPressed && this.confirmPending) {
            ++this.selectedItem;
            this.confirmPending = false;
            if (this.selectedItem > 3) {
               this.selectedItem = 0;
            }
         }

         if (this.upPressed && this.confirmPending) {
            --this.selectedItem;
            this.confirmPending = false;
            if (this.selectedItem < 0) {
               this.selectedItem = 3;
            }
         }

         // Any of the four confirm-like flags acts here; on the main list item 2 opens the text
         // page, and left or back jumps to item 3 before acting.
         if ((this.softKeyPressed || this.selectPressed || this.cancelPressed || this.backPressed) && this.confirmPending) {
            this.confirmPending = false;
            switch(this.menuState) {
            case 0:
               if (this.selectedItem == 2) {
                  this.menuState = 3;
                  this.buildInfoPage();
               } else {
                  if (this.cancelPressed || this.backPressed) {
                     this.selectedItem = 3;
                  }

                  this.handleMenuAction();
               }
               break;
            case 2:
               // On the option list, left or back selects item 3, which handleOptionAction treats
               // as returning to the main list.
               if (this.cancelPressed || this.backPressed) {
                  this.selectedItem = 3;
               }

               this.handleOptionAction();
               break;
            case 3:
               // Any confirm on the text page returns to the main list and replays the reveal; the
               // letters keep their frames, so layoutCars can show them again.
               this.menuState = 0;
               this.scrollOffset = 0;
               this.keyHeld = 0;
               this.menuBack.visible = false;
               this.subLayer = null;

               for(int i = 0; i < 48; ++i) {
                  this.letterSprites[i].visible = false;
               }
            }
         }

         this.backPressed = false;
         this.upPressed = false;
         this.downPressed = false;
         this.selectPressed = false;
         this.cancelPressed = false;
         this.softKeyPressed = false;
         // The highlight sits one pixel above its row's letters, which showMenuItems places at y
         // 19 + row*10.
         this.menuBack.setPosition(14, 18 + this.selectedItem * 10);
         // Holding the count at zero keeps the text page from timing out.
         if (this.menuState == 3) {
            this.frameCount = 0;
         }

         if (this.frameCount > 1000) {
            this.running = false;
            this.nextScreen = 2;
         }

         // The loop repaints before it tests running again, so the loading image is drawn before
         // the screen ends.
         if (!this.running) {
            this.menuBack.visible = false;

            for(int i = 0; i < 48; ++i) {
               this.letterSprites[i].visible = false;
            }

            this.loadingSprite.visible = true;
         }
      }

   }

   /**
    * Items 0–2 show their own text as heading and end the screen with codes 3, 6 and 4; any other
    * item rebuilds the main list and replays its reveal.
    */
   private void handleOptionAction() {
      switch(this.selectedItem) {
      case 0:
         this.clearLetters();
         this.showTitle(GameSettings.getString(20));
         this.nextScreen = 3;
         this.running = false;
         break;
      case 1:
         this.clearLetters();
         this.showTitle(GameSettings.getString(21));
         this.nextScreen = 6;
         this.running = false;
         break;
      case 2:
         this.clearLetters();
         this.showTitle(GameSettings.getString(22));
         this.nextScreen = 4;
         this.running = false;
         break;
      default:
         this.clearLetters();
         this.showTitle(GameSettings.getString(0));
         this.showMenuItems(mainMenuItems);
         this.menuState = 0;
         this.selectedItem = 0;
         this.scrollOffset = 0;
         this.keyHeld = 0;
      }

   }

   /**
    * Item 0 switches to the option list in place and restarts the reveal; items 1, 2 and 3 end the
    * screen with codes 0, 5 and 1.
    */
   private void handleMenuAction() {
      switch(this.selectedItem) {
      case 0:
         this.clearLetters();
         this.menuState = 2;
         this.selectedItem = 0;
         this.scrollOffset = 0;
         this.keyHeld = 0;
         this.showTitle(GameSettings.getString(19));
         this.showMenuItems(optionMenuItems);
         break;
      case 1:
         this.clearLetters();
         this.showTitle(GameSettings.getString(5));
         this.nextScreen = 0;
         this.running = false;
         break;
      case 2:
         this.nextScreen = 5;
         this.running = false;
         break;
      default:
         this.nextScreen = 1;
         this.running = false;
      }

   }

   /**
    * Makes one sprite per character from (x, y) in 6-pixel steps: A–Z use letter frames 0–25,
    * digits use number frames 0–9, ':', '.' and '/' number frames 10–12, and three further byte
    * values letter frames 26–28. Any other character gets a hidden, unplaced sprite that still
    * takes up its column.
    */
   private PixelSprite[] createText(String text, int x, int y) {
      byte[] bytes = text.toUpperCase().getBytes();
      PixelSprite[] sprites = new PixelSprite[text.length()];

      for(int i = 0; i < sprites.length; ++i) {
         if (bytes[i] >= 65 && bytes[i] < 91) {
            sprites[i] = new PixelSprite(GameSettings.findTable("opt_letter.bin"), 8, 7, 29);
            sprites[i].setFrame(bytes[i] - 65);
         } else if (bytes[i] >= 48 && bytes[i] <= 57) {
            sprites[i] = new PixelSprite(GameSettings.findTable("in_game_number.bin"), 8, 7, 13);
            sprites[i].setFrame(bytes[i] - 48);
         } else if (bytes[i] == 58) {
            sprites[i] = new PixelSprite(GameSettings.findTable("in_game_number.bin"), 8, 7, 13);
            sprites[i].setFrame(10);
         } else if (bytes[i] == 46) {
            sprites[i] = new PixelSprite(GameSettings.findTable("in_game_number.bin"), 8, 7, 13);
            sprites[i].setFrame(11);
         } else if (bytes[i] == 47) {
            sprites[i] = new PixelSprite(GameSettings.findTable("in_game_number.bin"), 8, 7, 13);
            sprites[i].setFrame(12);
         } else if (bytes[i] == -28) {
            sprites[i] = new PixelSprite(GameSettings.findTable("opt_letter.bin"), 8, 7, 29);
            sprites[i].setFrame(26);
         } else if (bytes[i] == (byte)246) {
            sprites[i] = new PixelSprite(GameSettings.findTable("opt_letter.bin"), 8, 7, 29);
            sprites[i].setFrame(27);
         } else if (bytes[i] == (byte)252) {
            sprites[i] = new PixelSprite(GameSettings.findTable("opt_letter.bin"), 8, 7, 29);
            sprites[i].setFrame(28);
         } else {
            sprites[i] = new PixelSprite(GameSettings.findTable("in_game_number.bin"), 8, 7, 13);
            sprites[i].visible = false;
            continue;
         }

         sprites[i].posX = x + i * 6;
         sprites[i].posY = y;
         sprites[i].visible = true;
      }

      return sprites;
   }

   private void buildInfoPage() {
      this.subLayer = new SpriteLayer();
      this.subLayer.add(this.titleSprite);
      PixelSprite[] titleSprites = this.createText(GameSettings.getString(14), 6, 0);

      for(int i = 0; i < titleSprites.length; ++i) {
         this.subLayer.add(titleSprites[i]);
      }

      int lastLine = 5;

      for(int line = 0; line <= lastLine; ++line) {
         PixelSprite[] lineSprites = this.createText(GameSettings.getString(line + 62), 3, 17 + line * 7);

         for(int i = 0; i < lineSprites.length; ++i) {
            this.subLayer.add(lineSprites[i]);
         }
      }

   }

   /**
    * Each row's car moves at its own rate: 33, 27, 24 and 30 eighths of a pixel per unit of
    * offset, so row 0 at offset 3 is at (1120 - 99) >> 3 = 127. Letters are shown from the one
    * just left of the car to the end of the item and are never hidden again here.
    */
   private void layoutCars(int offset) {
      this.carX[0] = (this.carBaseX - 33 * offset) >> 3;
      this.carX[1] = (this.carBaseX - 27 * offset) >> 3;
      this.carX[2] = (this.carBaseX - 24 * offset) >> 3;
      this.carX[3] = (this.carBaseX - 30 * offset) >> 3;
      int step = this.letterSprites[0].width - 2;

      for(int i = 0; i < 4; ++i) {
         int letterX;
         int length;
         if (this.menuState == 0) {
            letterX = this.letterSprites[i * 12].posX;
            length = mainMenuItems[i].length();
         } else {
            letterX = this.letterSprites[i * 12].posX;
            length = optionMenuItems[i].length();
         }

         this.carSprites[i].setPosition(this.carX[i] - 16, 17 + i * 10);
         // letters behind the car become visible
         int firstVisible;
         // A negative index means the car has passed the first letter, so that letter is shown; an
         // index at or past the item length means the car has not reached the item yet.
         if ((firstVisible = (this.carX[i] + step - letterX) / step) >= 0 && firstVisible < length) {
            for(int j = firstVisible; j < length; ++j) {
               this.letterSprites[i * 12 + j].visible = true;
            }
         } else if (firstVisible < 0) {
            this.letterSprites[i * 12].visible = true;
         }
      }

   }

   /**
    * Hides all 60 letters and parks them at x 104.
    */
   private void clearLetters() {
      for(int i = 0; i < 60; ++i) {
         this.letterSprites[i].visible = false;
         this.letterSprites[i].setPosition(104, 0);
      }

   }

   /**
    * Ends the reveal at once: shows every letter whose frame is below the blank frame 29 and parks
    * the cars at x 104.
    */
   private void resetLetters() {
      for(int i = 0; i < 60; ++i) {
         if (this.letterSprites[i].frameIndex < 29) {
            this.letterSprites[i].visible = true;
         }
      }

      for(int i = 0; i < 4; ++i) {
         this.carSprites[i].setPosition(104, 0);
      }

   }

   /**
    * Writes the heading into letters 48 onward at x 6 + 6i. The frame is the byte minus 65; a
    * space becomes frame 29, and three further byte values become frames 26–28. Only frames below
    * 29 are shown.
    */
   private void showTitle(String title) {
      byte[] bytes = title.toUpperCase().getBytes();

      for(int i = 0; i < bytes.length; ++i) {
         this.letterSprites[48 + i].setPosition(6 + i * 6, 0);
         this.letterSprites[48 + i].setFrame(bytes[i] - 65);
         if (bytes[i] == 32) {
            this.letterSprites[48 + i].setFrame(29);
         }

         if (bytes[i] == (byte)252) {
            this.letterSprites[48 + i].setFrame(28);
         }

         if (bytes[i] == -28) {
            this.letterSprites[48 + i].setFrame(26);
         }

         if (bytes[i] == (byte)246) {
            this.letterSprites[48 + i].setFrame(27);
         }

         if (this.letterSprites[48 + i].frameIndex < 29) {
            this.letterSprites[48 + i].visible = true;
         } else {
            this.letterSprites[48 + i].visible = false;
         }
      }

   }

   /**
    * Centres each of the four items on x 50, so five letters run from 50 - 15 = 35 to 59. Only
    * positions and frames are set; layoutCars or resetLetters decides visibility.
    */
   private void showMenuItems(String[] items) {
      for(int row = 0; row < 4; ++row) {
         byte[] bytes = items[row].toUpperCase().getBytes();

         for(int i = 0; i < bytes.length; ++i) {
            this.letterSprites[row * 12 + i].setPosition(i * 6 + 50 - bytes.length * 3, 19 + row * 10);
            this.letterSprites[row * 12 + i].setFrame(bytes[i] - 65);
            if (bytes[i] == 32) {
               this.letterSprites[row * 12 + i].setFrame(29);
            }

            if (bytes[i] == (byte)252) {
               this.letterSprites[row * 12 + i].setFrame(28);
            }

            if (bytes[i] == -28) {
               this.letterSprites[row * 12 + i].setFrame(26);
            }

            if (bytes[i] == (byte)246) {
               this.letterSprites[row * 12 + i].setFrame(27);
            }
         }
      }

   }

   public void paint(Graphics g) {
      g.setClip(0, 0, 96, 65);
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
      if (this.ready) {
         directGraphics.drawPixels(GameSettings.findTable("opt_back.bin"), true, 0, 96, 0, 0, 96, 65, 0, 4444);
         // On the text page only subLayer is drawn over the backdrop.
         if (this.menuState == 3) {
            this.subLayer.paintAll(directGraphics);
            return;
         }

         this.spriteGroup.paintAll(directGraphics);
      }

   }

   public int getResult() {
      return this.nextScreen;
   }

   /**
    * Left counts as cancel and right as select; -6, -7, FIRE and 5 set softKeyPressed. Every press
    * restarts the idle count.
    */
   protected void keyPressed(int keyCode) {
      this.keyHeld = 1;
      if (keyCode == -6 || keyCode == -7) {
         this.softKeyPressed = true;
      }

      this.frameCount = 0;
      switch(this.getGameAction(keyCode)) {
      case Canvas.UP:
      case Canvas.KEY_NUM2:
         this.upPressed = true;
         return;
      case Canvas.LEFT:
      case Canvas.KEY_NUM4:
         this.cancelPressed = true;
         return;
      case Canvas.RIGHT:
      case Canvas.KEY_NUM6:
         this.selectPressed = true;
         return;
      case Canvas.DOWN:
      case Canvas.KEY_NUM8:
         this.downPressed = true;
         return;
      case Canvas.FIRE:
      case Canvas.KEY_NUM5:
         this.softKeyPressed = true;
      default:
      }
   }

   protected void keyReleased(int keyCode) {
      this.keyHeld = 0;
   }

   /**
    * update runs before the repaint, so each pass's changes, including the loading image on exit,
    * are drawn in that same pass.
    */
   public void runScreen() {
      this.running = true;

      while(this.running) {
         this.update();
         this.repaint();
         this.serviceRepaints();
         this.endPass();
      }

   }

   static {
      // Item order fixes the indices the handlers test: index 2 of the main list opens the text
      // page, and index 3 of both lists is where left and back jump.
      mainMenuItems = new String[]{GameSettings.getString(1), GameSettings.getString(2), GameSettings.getString(4), GameSettings.getString(3)};
      optionMenuItems = new String[]{GameSettings.getString(20), GameSettings.getString(21), GameSettings.getString(22), GameSettings.getString(60)};
   }
}
