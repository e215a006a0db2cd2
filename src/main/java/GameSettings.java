/*
 * Holds static game data shared by the screens: colour tables loaded from a header and data
 * resource pair, letter glyphs copied out of one of those tables, localized strings, and option
 * values kept in a six-byte record. loadTables must run before findTable or the glyph methods,
 * because until then findTable returns null. initLanguage fills the strings that getString
 * returns. loadOptions and saveOptions share one record layout with the public option fields.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class GameSettings
{
   /**
    * Parallel arrays indexed by table number, filled by loadTables and searched by findTable;
    * count stays 0 until a load succeeds, so findTable then returns null for every name.
    */
   private static int count;
   private static String[] names;
   private static int[] sizes;
   private static short[][] tables;

   private GameSettings()
   {
   }

   /**
    * Localized strings indexed by the number given in the language file; a slot that no file line
    * fills stays null and getString returns null for it.
    */
   private static String[] strings = new String[68];
   /**
    * In-memory option values; loadOptions replaces them from the stored record, so these initial
    * values hold only while no record exists.
    */
   public static boolean soundEnabled = true;
   public static boolean musicEnabled = true;
   public static boolean vibrateEnabled = true;
   public static boolean lightsEnabled = true;
   public static boolean raceSaved;
   public static byte opponentCount = 3;
   public static byte lapCount = 1;

   public static final void fillScreen(Graphics g, int color)
   {
      // DirectGraphics takes the colour with an alpha byte, and the fill covers the fixed 96 by 65
      // area from the origin.
      DirectUtils.getDirectGraphics(g).setARGBColor(color);
      g.fillRect(0, 0, 96, 65);
   }

   private static int readNumber(InputStream in) throws Exception
   {
      // Bytes are read as decimal digits up to a carriage return, e.g. 1, 2, CR, LF gives 0*10+1 =
      // 1, then 1*10+2 = 12; every byte other than CR counts as a digit by subtracting 48.
      int number = 0;
      int c;

      do
      {
         c = in.read();
         if (c != 13)
         {
            number = number * 10 + c - 48;
         }
      }
      while (c != 13);

      // consume the 0A after 0D
      in.read();

      return number;
   }

   private static String readLine(InputStream in) throws Exception
   {
      String txt = "";
      int c;

      do
      {
         c = in.read();
         if (c != 13)
         {
            txt += (char) c;
         }
      }
      while (c != 13);

      // consume the 0A after 0D
      in.read();

      return txt;
   }

   public static void loadTables(String resFile, String binFile)
   {
      // `resFile' lists the names and sizes of the tables, `binFile' holds
      // each table as a colour palette followed by nibble-packed indexes.
      try
      {
         InputStream spriteHeadln = resFile.getClass().getResourceAsStream("/" + resFile);
         InputStream spriteDatain;
         // Header layout: the table count on its own line, then for each table a name line and a
         // byte-size line.
         count = readNumber(spriteHeadln);
         names = new String[count];
         sizes = new int[count];
         tables = new short[count][];

         for (int i = 0; i < count; i++)
         {
            names[i] = readLine(spriteHeadln);
            sizes[i] = readNumber(spriteHeadln);
            tables[i] = new short[sizes[i] >> 1];
         }
         spriteHeadln.close();

         // Read data area: sprites
         spriteDatain = resFile.getClass().getResourceAsStream("/" + binFile);

         for (int i = 0; i < count; i++)
         {
            System.gc();
            // Each table's data starts with one byte giving the palette size, then two bytes per
            // colour, low byte first.
            int cnt = spriteDatain.read();
            short[] colors = new short[cnt];
            for (int j = 0; j < cnt; j++)
            {
               colors[j] = (short) (spriteDatain.read() | (spriteDatain.read() << 8));
            }
            // each remaining byte holds two palette indexes, one per nibble
            cnt = ((sizes[i] - (1 + (cnt << 1))) << 1) >> 1;
            // For a 33-byte table with a 4-colour palette, 33 - (1 + 8) = 24 index bytes remain,
            // giving 48 shorts.
            tables[i] = new short[cnt << 1];
            for (int j = 0; j < (cnt << 1); j += 2)
            {
               int b = spriteDatain.read();
               // The low nibble fills the even slot and the high nibble the next, so byte 0x21
               // yields colors[1] then colors[2].
               tables[i][j] = colors[b & 0x0F];
               tables[i][j + 1] = colors[(b >> 4) & 0xf];
            }
         }
         spriteDatain.close();
      }
      catch (Exception e)
      {
      }
   }

   public static short[] findTable(String name)
   {
      // Returns the loaded table with the given name, or null.
      System.out.print(name);
      for (int i = 0; i < count; i++)
      {
         if (name.equals(names[i]))
         {
            return tables[i];
         }
      }
      System.out.println(" not found.");
      return null;
   }

   public static short[] getLetterGlyph(String letter, boolean small)
   {
      short[] glyph = null;
      byte[] c = (letter.toUpperCase()).getBytes();
      // Each glyph is 28 << 1 = 56 shorts stored back to back in the opt_letter.bin table, so
      // glyph n starts at n * 56, e.g. 'C' maps to 67 - 65 = 2 and starts at 112.
      glyph = new short[28 << 1];
      switch (c[0])
      {
         // The letter is upper-cased first, so these three byte values, the ISO-8859-1 bytes of
         // the upper-case umlauts, map to glyph slots 28, 27 and 26, after the slots used by A-Z.
         case -36:
            c[0] = 28;
            break;
         case -42:
            c[0] = 27;
            break;
         case -60:
            c[0] = 26;
            break;
         case 32:
            c[0] = 32;
            break;
         default:
            c[0] -= 65;        
      }
      // A space keeps the value 32 and skips the copy, so it returns the all-zero glyph.
      if (c[0] != 32)
      {
         System.arraycopy(findTable("opt_letter.bin"), c[0] * (28 << 1), glyph, 0, 28 << 1);
      }
      return glyph;
   }

   public static short[] getGlyphByIndex(int letter, boolean small)
   {
      short[] glyph = null;
      glyph = new short[28 << 1];
      // Index 29 returns the all-zero glyph without reading the table; any other index copies the
      // 56 shorts at letter * 56.
      if (letter != 29)
      {
         System.arraycopy(findTable("opt_letter.bin"), letter * (28 << 1), glyph, 0, 28 << 1);
      }
      return glyph;
   }

   public static boolean loadLanguage(String lang)
   {
      try
      {
         InputStream i = String.class.getResourceAsStream("/lang." + lang);
         if (i == null)
         {
            return false;
         }
         else
         {
            // Each line has the form index:text followed by CR LF, e.g. '12:Start' stores 'Start'
            // in strings[12]; the slot comes from the file, not from q, and the loop stops early
            // at end of stream.
            for (int q = 0; q <= 67; q++)
            {

               int cnt = 0;
               String s = "";
               int c;
               for (;;)
               {
                  c = i.read();
                  if (c == -1)
                  {
                     break;
                  }
                  if (c != ':')
                  {
                     cnt = cnt * 10 + c - 48;
                  }
                  if (c == ':')
                  {
                     break;
                  }
               }
               while ((c = i.read()) != -1)
               {
                  if (c != 13)
                  {
                     s = s + (char) c;
                  }
                  if (c == 13)
                  {
                     break;
                  }
               }
               if (c == -1)
               {
                  break;
               }
               i.read();
               strings[cnt] = s;
            }
            i.close();
         }
      }
      catch (Exception e)
      {         
      }
      System.gc();

      // Also reached after an exception while reading, so true means the resource was found, not
      // that all 68 strings were read.
      return true;
   }

   public static void initLanguage()
   {
      // The device locale becomes the resource suffix, e.g. 'de' opens /lang.de; when that
      // resource is absent the English file is loaded.
      if (!loadLanguage(System.getProperty("microedition.locale")))
      {
         loadLanguage("en");
      }
   }

   public static String getString(int index)
   {
      return strings[index];
   }

   /**
    * The record is six bytes: sound, music, vibrate, opponents, laps and saved race. For the flags, 1
    * means on. A missing store or short record makes this write the current values instead.
    */
   public static void loadOptions()
   {
      byte[] options = new byte[6];
      try
      {
         RecordStore rs = RecordStore.openRecordStore("opt_rms", false);

         if (null == rs)
         {
            return;
         }
         else
         {
            options = rs.getRecord(1); // there is only 1 record so the recordId will be = 1
            rs.closeRecordStore();
         }
         if (options[0] == 1)
         {
            soundEnabled = true;
         }
         else
         {
            soundEnabled = false;
         }

         if (options[1] == 1)
         {
            musicEnabled = true;
         }
         else
         {
            musicEnabled = false;
         }

         if (options[2] == 1)
         {
            vibrateEnabled = true;
         }
         else
         {
            vibrateEnabled = false;
         }
         opponentCount = options[3];
         lapCount = options[4];
         if (options[5] == 1)
         {
            raceSaved = true;
         }
         else
         {
            raceSaved = false;
         }
      }
      catch (Exception rse)
      {
         saveOptions();        
      }

      return;
   }

   public static void saveOptions()
   {
      // Open recordstore
      byte[] options = new byte[6];
      try
      {
         RecordStore rs = RecordStore.openRecordStore("opt_rms", true);

         if (null == rs)
         {
            return;
         }
         else
         {
            // Defaults are set to zero: 0
            if (soundEnabled)
            {
               options[0] = 1;
            }
            if (musicEnabled)
            {
               options[1] = 1;
            }
            if (vibrateEnabled)
            {
               options[2] = 1;
            }
            options[3] = opponentCount;
            options[4] = lapCount;
            if (raceSaved)
            {
               options[5] = 1;
            }

            // The store holds one record: in a new store addRecord creates it with id 1, and later
            // saves overwrite record 1.
            if (rs.getNumRecords() > 0)
            {
               rs.setRecord(1, options, 0, 6);
            }
            else
            {
               rs.addRecord(options, 0, 6);               
            }
            rs.closeRecordStore();
         }
      }
      catch (Exception rse)
      {
         // Errors are dropped, so on failure the values stay only in memory.
         return;
      }
   }

   public static byte[] hexToBytes(String str)
   {
      // Two hex digits make one byte, e.g. '0aFF' gives {10, -1} after the cast to byte.
      if (str.length() % 2 != 0)
      {
         throw new IllegalArgumentException("Must be an even number of hex digits");
      }
      byte[] bytes = new byte[str.length() >> 1];
      for (int i = 0; i < bytes.length; i++)
      {
         String s = str.substring(i + i, i + i + 2);
         // Integer.parseInt accepts a leading minus sign, so a pair like '-1' would otherwise
         // parse as -1 instead of being rejected.
         if (s.charAt(0) == '-')
         {
            throw new IllegalArgumentException("Invalid hex digit: -");
         }
         int n;
         try
         {
            n = Integer.parseInt(s, 16);
         }
         catch (NumberFormatException e)
         {
            throw new IllegalArgumentException("Invalid hex digits: " + s);
         }
         bytes[i] = (byte) n;
      }
      return bytes;
   }
}
