/*
 * Checks GameSettings' static language, glyph, hex and table loaders against the test resources.
 * Loaded strings and tables are global state, so each test loads what it reads just before it
 * asserts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class GameSettingsTest
{
   @Test
   public void languageComesFromTheLocaleFileElseFromEnglish()
   {
      System.setProperty("microedition.locale", "de");
      GameSettings.initLanguage();
      assertEquals("Hauptmenu", GameSettings.getString(0));
      // A phone that tells no locale gets English too.
      System.clearProperty("microedition.locale");
      GameSettings.initLanguage();
      assertEquals("Track Racer", GameSettings.getString(0));
      // Loading German first and then an unknown locale shows that the English fallback replaces
      // strings already loaded, and does not just fill an empty table.
      System.setProperty("microedition.locale", "de");
      GameSettings.initLanguage();
      System.setProperty("microedition.locale", "xx");
      GameSettings.initLanguage();
      assertEquals("Track Racer", GameSettings.getString(0));
      assertEquals("Random race", GameSettings.getString(22));
      // loadLanguage reports a locale it cannot load by returning false.
      assertFalse(GameSettings.loadLanguage("xx"));
   }

   @Test
   public void umlautsOfEitherCaseHaveGlyphs()
   {
      // The glyph lookups below read the table that this call has just loaded.
      GameSettings.loadTables("menu-res-head.bin", "menu-res.bin");
      // A lowercase and an uppercase umlaut must both resolve to entries of that glyph table.
      assertArrayEquals(GameSettings.getGlyphByIndex(28, false), GameSettings.getLetterGlyph("\u00fc", false));
      assertArrayEquals(GameSettings.getGlyphByIndex(26, false), GameSettings.getLetterGlyph("\u00c4", false));
   }

   @Test
   public void hexToBytesTakesPairsOfHexDigits()
   {
      // Each pair of digits gives one byte: "0A" is 10, "FF" wraps to -1 as a signed byte, and
      // lowercase "7f" is 127.
      assertArrayEquals(new byte[] {10, -1, 0x7F}, GameSettings.hexToBytes("0AFF7f"));
      // An odd digit count, a sign and a non-hex digit must each throw IllegalArgumentException;
      // fail is reached only if the call returns.
      String[] wrong = {"0AF", "-1", "0G"};
      for (int i = 0; i < wrong.length; i++)
      {
         try
         {
            GameSettings.hexToBytes(wrong[i]);
            fail(wrong[i]);
         }
         catch (IllegalArgumentException e)
         {
            // expected
         }
      }
   }

   /** Table a: palette 1234, F00F, ABCD, then index bytes 10 21 02; table b: one colour. */
   private static final short[] A = {0x1234, (short) 0xF00F, (short) 0xF00F, (short) 0xABCD, (short) 0xABCD, 0x1234};
   private static final short[] B = {0x1122, 0x1122};

   @Test
   public void tablesDecodeThePaletteThenTheLowNibbleFirst()
   {
      GameSettings.loadTables("tables-head.bin", "tables.bin");
      // With the low nibble first, index byte 10 gives entries 0 then 1, which are 1234 then F00F;
      // 21 gives F00F and ABCD, and 02 gives ABCD and 1234. That is A.
      assertArrayEquals(A, GameSettings.findTable("a.bin"));
      assertArrayEquals(B, GameSettings.findTable("b.bin"));
      assertNull(GameSettings.findTable("c.bin"));

      // The archive instance reads the same pair of files and must decode the same tables,
      // including null for an absent name.
      ResourceArchive archive = new ResourceArchive("tables-head.bin", "tables.bin");
      assertArrayEquals(A, archive.findTable("a.bin"));
      assertArrayEquals(B, archive.findTable("b.bin"));
      assertNull(archive.findTable("c.bin"));
   }
}
