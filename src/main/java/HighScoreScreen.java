/*
 * Shows a high-score table for one of three modes. When the result just achieved beats a listed
 * entry, it inserts that entry and lets the player spell a six-glyph name for it. The constructor
 * loads the stored tables and builds the sprites; refreshScores then makes any insertion and lays
 * out the five visible rows. runScreen ticks update and repaints until a confirm clears running.
 * The score arrays and glyphIndices are static, so every instance shares them; saveScores and
 * loadScores move all of them together as one 280-byte record, and key handlers only set flags
 * that update consumes.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

class HighScoreScreen extends GameCanvasBase {
   /**
    * Six name glyphs per table row: entries 0–149 hold 5 slots × 5 rows for mode 0 at slot*30 +
    * row*6, 150–179 the five mode 1 rows and 180–209 the five mode 2 rows.
    */
   private static byte[] glyphIndices = new byte[]{12, 0, 2, 29, 29, 29, 12, 14, 1, 8, 11, 4, 18, 2, 14, 15, 4, 29, 17, 0, 11, 5, 29, 29, 0, 13, 13, 0, 29, 29, 19, 7, 14, 12, 0, 18, 12, 14, 1, 8, 11, 4, 18, 2, 14, 15, 4, 29, 11, 0, 17, 18, 29, 29, 18, 21, 4, 13, 29, 29, 12, 4, 11, 29, 29, 29, 18, 7, 0, 17, 10, 29, 12, 14, 1, 8, 11, 4, 18, 2, 14, 15, 4, 29, 2, 7, 17, 8, 18, 29, 19, 14, 17, 18, 19, 13, 12, 14, 1, 8, 11, 4, 18, 2, 14, 15, 4, 29, 18, 0, 12, 29, 29, 29, 15, 4, 19, 4, 17, 29, 18, 15, 8, 3, 4, 17, 18, 27, 17, 4, 13, 29, 12, 14, 1, 8, 11, 4, 18, 2, 14, 15, 4, 29, 9, 14, 13, 29, 29, 29, 12, 0, 2, 29, 29, 29, 12, 14, 1, 8, 11, 4, 18, 2, 14, 15, 4, 29, 17, 0, 11, 5, 29, 29, 0, 13, 13, 0, 29, 29, 12, 0, 2, 29, 29, 29, 12, 14, 1, 8, 11, 4, 18, 2, 14, 15, 4, 29, 17, 0, 11, 5, 29, 29, 0, 13, 13, 0, 29, 29};
   /**
    * Mode 0 values, five per slot at slot*5 + row; here a lower value ranks higher, and setDigits
    * shows them as times.
    */
   public static int[] easyScores = new int[]{550, 680, 700, 850, 900, 645, 770, 870, 907, 1000, 652, 767, 885, 942, 1051, 793, 801, 943, 1086, 1112, 794, 814, 923, 1065, 1154};
   /**
    * Mode 1 values, highest first; a new value enters at the first row it equals or exceeds.
    */
   public static int[] normalScores = new int[]{963, 876, 785, 621, 537};
   public static int[] hardScores = new int[]{863, 776, 685, 521, 437};
   private boolean selectPressed = false;
   private boolean leftPressed = false;
   private boolean rightPressed = false;
   private boolean digitUpPressed = false;
   private boolean digitDownPressed = false;
   private boolean pendingFlag = false;
   /**
    * Result compared against the mode 1 and mode 2 tables.
    */
   public static int currentValue;
   /**
    * Result compared against the mode 0 table.
    */
   public static int currentScore;
   public static int gridSlot;
   public boolean running;
   private boolean ready;
   private PixelSprite[] textSprites;
   private PixelSprite[] digitSprites;
   private PixelSprite titleSprite;
   private PixelSprite extraSprite;
   private PixelSprite loadingSprite;
   /**
    * True once no key is held; each accepted edit action clears it, so one press makes one change.
    */
   private boolean tickReady;
   private SpriteLayer spriteGroup;
   private boolean newEntry;
   private boolean editing;
   private int tickCount;
   private int shiftIndex;
   /**
    * spriteCount at the moment the new row was added, so textSpriteEnd + textStart + column
    * addresses that row's sprites with the same indexing addGlyphRow uses.
    */
   private int textStart;
   private int keyAction;
   private int keyHeld = 0;
   private int status;
   private int mode;
   /**
    * Column 0–5 of the new name being edited.
    */
   private int cursor;
   private int spriteCount;
   private int selectedRow;
   private int textSpriteEnd;
   private int slot;
   /**
    * Glyph indices typed for the new name; starts all zero and is copied into glyphIndices when
    * the name is committed.
    */
   private byte[] digits = new byte[6];

   /**
    * Tables must be loaded before refreshScores compares the current result against them, and the
    * sprite arrays must exist before refreshScores adds rows to them.
    */
   public HighScoreScreen(int mode, int slot) {
      this.mode = mode;
      this.slot = slot;
      this.newEntry = false;
      this.loadScores();
      this.spriteGroup = new SpriteLayer();
      this.createSprites();
      System.gc();
      this.refreshScores();
      // paint draws nothing until this is set.
      this.ready = true;
   }

   public void cleanup() {
      this.extraSprite = null;
      this.titleSprite = null;
      this.textSprites = null;
      this.digitSprites = null;
      this.loadingSprite = null;
      this.spriteGroup = null;
      System.gc();
   }

   private void update() {
      // tickReady can only re-arm while every key is released.
      if (this.keyHeld == 0) {
         this.tickReady = true;
      }

      int i;
      if (this.editing) {
         if (this.selectPressed && this.tickReady) {
            this.tickReady = false;
            ++this.cursor;
            // Confirming past the last column ends editing: the six digits overwrite this mode's
            // row in glyphIndices and the whole record is saved at once.
            if (this.cursor > 5) {
               this.cursor = 5;
               this.editing = false;

               for(i = 0; i < 6; ++i) {
                  switch(this.mode) {
                  case 0:
                     // Only mode 0 uses slot; modes 1 and 2 each have a single table.
                     glyphIndices[this.selectedRow * 6 + this.slot * 30 + i] = this.digits[i];
                     break;
                  case 1:
                     glyphIndices[this.selectedRow * 6 + 150 + i] = this.digits[i];
                     break;
                  case 2:
                     glyphIndices[this.selectedRow * 6 + 180 + i] = this.digits[i];
                  }
               }

               this.saveScores();
            }
         }

         if (this.leftPressed && this.tickReady) {
            this.tickReady = false;
            --this.cursor;
            if (this.cursor < 0) {
               this.cursor = 0;
            }
         }

         if (this.rightPressed && this.tickReady) {
            this.tickReady = false;
            ++this.cursor;
            if (this.cursor > 5) {
               this.cursor = 5;
            }
         }

         if (this.digitUpPressed && this.tickReady) {
            this.tickReady = false;
            // Cycles through 0–29 with wrap-around, so 29 up gives 0 and 0 down gives 29.
            ++this.digits[this.cursor];
            if (this.digits[this.cursor] > 29) {
               this.digits[this.cursor] = 0;
            }
         }

         if (this.digitDownPressed && this.tickReady) {
            this.tickReady = false;
            --this.digits[this.cursor];
            if (this.digits[this.cursor] < 0) {
               this.digits[this.cursor] = 29;
            }
         }

         // glyph 29 is the blank, so it hides the sprite
         if (!this.tickReady) {
            if (this.digits[this.cursor] == 29) {
               this.textSprites[this.textSpriteEnd + this.textStart + this.cursor].visible = false;
            } else {
               this.textSprites[this.textSpriteEnd + this.textStart + this.cursor].setFrame(this.digits[this.cursor]);
               this.textSprites[this.textSpriteEnd + this.textStart + this.cursor].visible = true;
            }
         }
      } else {
         // Every key press resets tickCount, so after more than 1000 idle ticks the screen acts as
         // if confirm was pressed.
         if (this.tickCount > 1000) {
            this.selectPressed = true;
         }

         if (this.selectPressed && this.tickReady) {
            this.running = false;
         }
      }

      // All flags are cleared each tick, so a press between ticks is acted on at most once.
      this.pendingFlag = false;
      this.digitDownPressed = false;
      this.digitUpPressed = false;
      this.rightPressed = false;
      this.leftPressed = false;
      this.selectPressed = false;
   }

   /**
    * Adds the heading strip, one sprite per character of string 23 from x 6 in 6-pixel steps, 35
    * digit sprites (seven for each of five rows) and a hidden loading image; name-row sprites are
    * added later by addGlyphRow.
    */
   private void createSprites() {
      this.titleSprite = new PixelSprite(GameSettings.findTable("opt_titel_back.bin"), 88, 11, 1);
      this.titleSprite.setPosition(0, 0);
      this.titleSprite.visible = true;
      this.spriteGroup.add(this.titleSprite);
      String title = GameSettings.getString(23);
      this.textSprites = new PixelSprite[50];
      this.spriteCount = 0;

      for(int i = 0; i < title.length(); ++i) {
         this.textSprites[this.spriteCount] = new PixelSprite(GameSettings.getLetterGlyph(title.substring(i, i + 1), false), 8, 7, 1);
         this.textSprites[this.spriteCount].setPosition(6 + i * 6, 0);
         this.textSprites[this.spriteCount].visible = true;
         this.spriteGroup.add(this.textSprites[this.spriteCount]);
         ++this.spriteCount;
      }

      // Name-row sprites are indexed after this many heading letters.
      this.textSpriteEnd = this.spriteCount;
      this.digitSprites = new PixelSprite[35];

      for(int i = 0; i < 35; ++i) {
         this.digitSprites[i] = new PixelSprite(GameSettings.findTable("in_game_number.bin"), 8, 7, 13);
         this.digitSprites[i].visible = false;
         this.spriteGroup.add(this.digitSprites[i]);
      }

      this.loadingSprite = new PixelSprite(GameSettings.findTable("loading.bin"), 80, 16, 1);
      this.loadingSprite.setPosition(10, 24);
      this.loadingSprite.visible = false;
      this.spriteGroup.add(this.loadingSprite);
      System.gc();
   }

   // Inserts the current result into the table if it qualifies and builds the rows
   private void refreshScores() {
      // Because newEntry is checked first, there is at most one insertion per screen, at the first
      // qualifying row; only rows 0–3 can take it, and row 4 only receives the entry pushed down.
      for(int row = 0; row < 5; ++row) {
         int slotBase = this.slot * 5;
         int index = row + slotBase;
         boolean isNew = false;
         switch(this.mode) {
         case 0:
            // Mode 0 qualifies when currentScore is not above the stored value; modes 1 and 2
            // qualify when currentValue is at least the stored value.
            if (!this.newEntry && row < 4 && currentScore <= easyScores[index]) {
               this.newEntry = true;
               this.shiftIndex = 3;

               // Copies rows from shiftIndex down to row one place lower, bottom first so nothing
               // is overwritten before it is moved; the old row 4 is dropped.
               while(this.shiftIndex >= row) {
                  System.arraycopy(glyphIndices, this.slot * 30 + this.shiftIndex * 6, glyphIndices, this.slot * 30 + this.shiftIndex * 6 + 6, 6);
                  easyScores[this.shiftIndex + 1 + slotBase] = easyScores[this.shiftIndex + slotBase];
                  --this.shiftIndex;
               }

               this.selectedRow = row;
               // This row's name glyphs are still the old ones after the shift; they are replaced
               // only when editing ends.
               easyScores[index] = currentScore;
               isNew = true;
               this.editing = true;
               this.textStart = this.spriteCount;
            }

            // Rows sit 10 pixels apart from y 15, with names at x 4 and values at x 55.
            this.addGlyphRow(this.slot * 30 + row * 6, 4, 15 + row * 10, isNew);
            this.setDigits(this.mode, row, easyScores[index], 55, 15 + row * 10);
            break;
         case 1:
            // Example: 800 against 963, 876, 785, 621, 537 qualifies at row 2; 621 moves to row 4,
            // 785 to row 3, and the table becomes 963, 876, 800, 785, 621.
            if (!this.newEntry && row < 4 && currentValue >= normalScores[row]) {
               this.newEntry = true;
               this.shiftIndex = 3;

               while(this.shiftIndex >= row) {
                  System.arraycopy(glyphIndices, 150 + this.shiftIndex * 6, glyphIndices, 156 + this.shiftIndex * 6, 6);
                  normalScores[this.shiftIndex + 1] = normalScores[this.shiftIndex];
                  --this.shiftIndex;
               }

               this.selectedRow = row;
               normalScores[row] = currentValue;
               isNew = true;
               this.editing = true;
               this.textStart = this.spriteCount;
            }

            this.addGlyphRow(150 + row * 6, 4, 15 + row * 10, isNew);
            this.setDigits(this.mode, row, normalScores[row], 55, 15 + row * 10);
            break;
         case 2:
            if (!this.newEntry && row < 4 && currentValue >= hardScores[row]) {
               this.newEntry = true;
               this.shiftIndex = 3;

               while(this.shiftIndex >= row) {
                  System.arraycopy(glyphIndices, 180 + this.shiftIndex * 6, glyphIndices, 186 + this.shiftIndex * 6, 6);
                  hardScores[this.shiftIndex + 1] = hardScores[this.shiftIndex];
                  --this.shiftIndex;
               }

               this.selectedRow = row;
               hardScores[row] = currentValue;
               isNew = true;
               this.editing = true;
               this.textStart = this.spriteCount;
            }

            this.addGlyphRow(180 + row * 6, 4, 15 + row * 10, isNew);
            this.setDigits(this.mode, row, hardScores[row], 55, 15 + row * 10);
         }
      }

   }

   /**
    * Adds six sprites for one name row at spriteCount and advances it. Stored rows get fixed glyph
    * images from glyphIndices. The row being edited gets letter sprites with 29 frames, only the
    * first shown, so the cursor starts on a visible letter.
    */
   private void addGlyphRow(int offset, int x, int y, boolean isNew) {
      for(int col = 0; col < 6; ++col) {
         if (!isNew) {
            this.textSprites[this.textSpriteEnd + this.spriteCount] = new PixelSprite(GameSettings.getGlyphByIndex(glyphIndices[offset + col], false), 8, 7, 1);
            this.textSprites[this.textSpriteEnd + this.spriteCount].visible = true;
         } else {
            this.textSprites[this.textSpriteEnd + this.spriteCount] = new PixelSprite(GameSettings.findTable("opt_letter.bin"), 8, 7, 29);
            if (col != 0) {
               this.textSprites[this.textSpriteEnd + this.spriteCount].visible = false;
            } else {
               this.textSprites[this.textSpriteEnd + this.spriteCount].visible = true;
            }
         }

         this.textSprites[this.textSpriteEnd + this.spriteCount].setPosition(x + col * 6, y);
         this.spriteGroup.add(this.textSprites[this.textSpriteEnd + this.spriteCount]);
         ++this.spriteCount;
      }

   }

   /**
    * Fills the seven digit sprites of one row, indices row*7 to row*7+6.
    */
   private void setDigits(int mode, int row, int value, int x, int y) {
      if (mode == 0) {
         // shown as a time: MM:SS.T
         this.digitSprites[row * 7 + 0].setPosition(x + 0, y);
         this.digitSprites[row * 7 + 1].setPosition(x + 6, y);
         // Frame 10 is the colon and frame 11 the point, as createText maps them on the same
         // image.
         this.digitSprites[row * 7 + 2].setFrame(10);
         this.digitSprites[row * 7 + 2].setPosition(x + 12, y);
         this.digitSprites[row * 7 + 3].setPosition(x + 15, y);
         this.digitSprites[row * 7 + 4].setPosition(x + 21, y);
         this.digitSprites[row * 7 + 5].setFrame(11);
         this.digitSprites[row * 7 + 5].setPosition(x + 27, y);
         this.digitSprites[row * 7 + 6].setPosition(x + 30, y);
         // Digits are taken from the least significant end: tenths, second units, second tens (mod
         // 6), minute units, minute tens (mod 6). For 907: 7, then 90 gives 0, 9 gives 3, 9/6 = 1
         // gives 1, then 0, shown as 01:30.7.
         this.digitSprites[row * 7 + 6].setFrame(value % 10);
         value /= 10;
         this.digitSprites[row * 7 + 4].setFrame(value % 10);
         value /= 10;
         this.digitSprites[row * 7 + 3].setFrame(value % 6);
         value /= 6;
         this.digitSprites[row * 7 + 1].setFrame(value % 10);
         value /= 10;
         this.digitSprites[row * 7 + 0].setFrame(value % 6);

         for(int i = 0; i != 7; ++i) {
            this.digitSprites[row * 7 + 0 + i].visible = true;
         }
      } else {
         // Five digits right-aligned ending at x+30, least significant first, with leading zeros,
         // so 963 shows as 00963; sprites 5 and 6 of the row are not made visible here.
         for(int i = 0; i < 5; ++i) {
            this.digitSprites[row * 7 + i].setPosition(x + 30 - (i * 6 + 0), y);
            this.digitSprites[row * 7 + i].setFrame(value % 10);
            value /= 10;
            this.digitSprites[row * 7 + i].visible = true;
         }
      }

   }

   /**
    * Draws the 96×65 backdrop, then the sprites, then, while a name is edited, the blinking
    * cursor.
    */
   public void paint(Graphics g) {
      g.setClip(0, 0, 96, 65);
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
      if (this.ready) {
         directGraphics.drawPixels(GameSettings.findTable("opt_back.bin"), true, 0, 96, 0, 0, 96, 65, 0, 4444);
         this.spriteGroup.paintAll(directGraphics);
         if (this.editing) {
            // blinking cursor around the edited letter
            int blink;
            // The cursor is hidden for four ticks and then drawn for four.
            if (this.tickCount % 8 < 4) {
               blink = 0;
            } else {
               blink = 1;
            }

            if (blink != 0) {
               g.setColor(16777215);
               // The frame sits two pixels left of and above the glyph that addGlyphRow placed at
               // 4 + column*6, 15 + row*10, with white outer and inner rectangles around a black
               // one.
               g.drawRect(2 + this.cursor * 6, 13 + this.selectedRow * 10, 10, 10);
               g.drawRect(4 + this.cursor * 6, 15 + this.selectedRow * 10, 6, 6);
               g.setColor(0);
               g.drawRect(3 + this.cursor * 6, 14 + this.selectedRow * 10, 8, 8);
            }
         }
      }

   }

   public int getResult() {
      return this.status;
   }

   /**
    * Turns the press into flags for update; key codes -6 and -7 also count as confirm. Resetting
    * tickCount postpones the idle timeout.
    */
   protected void keyPressed(int keyCode) {
      this.keyAction = this.getGameAction(keyCode);
      this.keyHeld = 1;
      if (keyCode == -6 || keyCode == -7) {
         this.selectPressed = true;
      }

      this.tickCount = 0;
      switch(this.keyAction) {
      case Canvas.UP:
      case Canvas.KEY_NUM2:
         this.digitUpPressed = true;
         return;
      case Canvas.LEFT:
      case Canvas.KEY_NUM4:
         this.leftPressed = true;
         return;
      case Canvas.RIGHT:
      case Canvas.KEY_NUM6:
         this.rightPressed = true;
         return;
      case Canvas.DOWN:
      case Canvas.KEY_NUM8:
         this.digitDownPressed = true;
         return;
      // FIRE and 5 fall through to an empty default after setting the flag.
      case Canvas.FIRE:
      case Canvas.KEY_NUM5:
         this.selectPressed = true;
      default:
      }
   }

   protected void keyReleased(int keyCode) {
      // Allows update to re-arm tickReady.
      this.keyHeld = 0;
   }

   /**
    * Loops until update clears running; serviceRepaints waits for the paint, so each tick is drawn
    * before the next one.
    */
   public void runScreen() {
      this.running = true;

      while(this.running) {
         this.endPass();
         ++this.tickCount;
         this.update();
         this.repaint();
         this.serviceRepaints();
      }

   }

   // Record layout: 210 name glyphs, 25 two-byte times, then 5 pairs of two-byte scores
   public void saveScores() {
      byte[] data = new byte[280];
      System.arraycopy(glyphIndices, 0, data, 0, 210);

      for(int i = 0; i < 25; ++i) {
         // Each value is stored big-endian in two bytes, keeping only its low 16 bits, so the
         // storable range is 0–65535.
         data[210 + (i + i)] = (byte)((easyScores[i] & 0xFF00) >> 8);
         data[211 + (i + i)] = (byte)(easyScores[i] & 255);
      }

      for(int i = 0; i < 5; ++i) {
         // Mode 1 and mode 2 values interleave: row i uses bytes 260 + 4i to 263 + 4i.
         data[260 + (i << 2)] = (byte)((normalScores[i] & 0xFF00) >> 8);
         data[261 + (i << 2)] = (byte)(normalScores[i] & 255);
         data[262 + (i << 2)] = (byte)((hardScores[i] & 0xFF00) >> 8);
         data[263 + (i << 2)] = (byte)(hardScores[i] & 255);
      }

      try {
         RecordStore store;
         // Opening with true creates the store if absent; an existing record 1 is overwritten,
         // otherwise the first added record receives id 1.
         if ((store = RecordStore.openRecordStore("highscore", true)).getNumRecords() != 0) {
            store.setRecord(1, data, 0, 280);
         } else {
            store.addRecord(data, 0, 280);
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }

   }

   /**
    * Reads the same 280-byte layout that saveScores writes.
    */
   public void loadScores() {
      byte[] data = new byte[280];

      RecordStore store;
      try {
         store = RecordStore.openRecordStore("highscore", false);
      } catch (Exception e) {
         this.saveScores();
         return;
      }

      try {
         // If the read fails, the tables are kept as they are.
         store.getRecord(1, data, 0);
         store.closeRecordStore();
      } catch (Exception e) {
         return;
      }

      System.arraycopy(data, 0, glyphIndices, 0, 210);

      for(int i = 0; i < 25; ++i) {
         // toUnsigned keeps bytes of 128 and above positive: a high byte of 3 and a low byte of
         // -121 give 3*256 + 135 = 903.
         easyScores[i] = toUnsigned(data[210 + (i + i)]) << 8;
         easyScores[i] += toUnsigned(data[211 + (i + i)]);
      }

      for(int i = 0; i < 5; ++i) {
         normalScores[i] = toUnsigned(data[260 + (i << 2)]) << 8;
         normalScores[i] += toUnsigned(data[261 + (i << 2)]);
         hardScores[i] = toUnsigned(data[262 + (i << 2)]) << 8;
         hardScores[i] += toUnsigned(data[263 + (i << 2)]);
      }

   }

   /**
    * Maps a byte to 0–255, so -1 gives 255.
    */
   public static int toUnsigned(byte value) {
      return value & 255;
   }
}
