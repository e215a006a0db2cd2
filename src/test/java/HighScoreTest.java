/*
 * Drives HighScoreScreen through its constructor. The constructor ranks currentScore, a time, or
 * currentValue, points, into the static easy, normal or hard table chosen by its first argument,
 * shifts the names in glyphIndices and writes the "highscore" record. Names take six letter bytes
 * per row, so the 25 time rows fill bytes 0 to 149 and the points rows follow from 150. The record
 * keeps 210 name bytes, then the scores as big-endian two-byte values, 280 bytes in all.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class HighScoreTest
{
   @Before
   public void start() throws Exception
   {
      Phone.start();
      // Each test sets only the result it ranks; the other one starts from these values.
      HighScoreScreen.currentScore = 100000;
      HighScoreScreen.currentValue = 0;
   }

   /**
    * Copies 30 name bytes, five rows of six letters, from the given offset of the live glyph
    * array.
    */
   private static byte[] names(int from)
   {
      byte[] names = new byte[30];
      System.arraycopy(glyphs(), from, names, 0, 30);
      return names;
   }

   private static byte[] glyphs()
   {
      try
      {
         // glyphIndices is private. Reflection returns the screen's own array, so writes through
         // it change the state that the screen saves.
         java.lang.reflect.Field field = HighScoreScreen.class.getDeclaredField("glyphIndices");
         field.setAccessible(true);
         return (byte[]) field.get(null);
      }
      catch (Exception e)
      {
         throw new AssertionError(e);
      }
   }

   @Test
   public void newTimeIsInsertedNamedAndSavedForTheNextStart() throws Exception
   {
      int[] times = new int[5];
      System.arraycopy(HighScoreScreen.easyScores, 0, times, 0, 5);
      // Lower times rank first, so one tick below row 1's time ranks second.
      HighScoreScreen.currentScore = times[1] - 1;
      HighScoreScreen list = new HighScoreScreen(0, 0);
      Thread thread = Phone.run(list);
      // C, then a blank from A downwards, then fire on to the sixth letter and past it
      Phone.press(Canvas.UP, Canvas.UP, Canvas.RIGHT, Canvas.DOWN);
      Phone.press(Canvas.FIRE, Canvas.FIRE, Canvas.FIRE, Canvas.FIRE, Canvas.FIRE);
      Phone.press(Canvas.FIRE);
      Phone.end(thread, 2);
      byte[] saved = Phone.record("highscore");
      // Row 1's name starts at byte 6. It holds letter 2 from the two ups, 29 for the blank
      // reached by pressing down from A, and four letters left at 0.
      assertArrayEquals(new byte[] {2, 29, 0, 0, 0, 0}, java.util.Arrays.copyOfRange(saved, 6, 12));
      int[] expected = {times[0], times[1] - 1, times[1], times[2], times[3]};
      for (int i = 0; i < 5; i++)
      {
         // The first course's times start at byte 210, two bytes each, high byte first; & 255
         // keeps a byte's sign out of the sum.
         assertEquals(expected[i], ((saved[210 + 2 * i] & 255) << 8) + (saved[211 + 2 * i] & 255));
      }

      // The static copies are spoiled and then a new screen is built, which shows that the
      // constructor reloads them from the record.
      HighScoreScreen.easyScores[1] = 1;
      glyphs()[6] = 5;
      new HighScoreScreen(0, 0);
      assertEquals(times[1] - 1, HighScoreScreen.easyScores[1]);
      assertEquals(2, glyphs()[6]);
   }

   @Test
   public void pointsRankHigherFirstAndTiesGoAbove() throws Exception
   {
      int[] points = (int[]) HighScoreScreen.normalScores.clone();
      byte[] names = names(150);
      // The result equals row 2's points. The new row goes above the old one, so the old rows 2
      // and 3 move down.
      HighScoreScreen.currentValue = points[2];
      new HighScoreScreen(1, 4);
      assertArrayEquals(new int[] {points[0], points[1], points[2], points[2], points[3]}, HighScoreScreen.normalScores);
      byte[] shifted = names(150);
      // The names of old rows 2 and 3, bytes 12 to 23, must now be rows 3 and 4, bytes 18 to 29.
      assertArrayEquals(java.util.Arrays.copyOfRange(names, 12, 24), java.util.Arrays.copyOfRange(shifted, 18, 30));
   }

   @Test
   public void timesRankLowerFirstInTheirCourseTable() throws Exception
   {
      int[] times = new int[5];
      System.arraycopy(HighScoreScreen.easyScores, 5, times, 0, 5);
      // A time equal to the course's best goes in at index 0 of that course's rows 5 to 9.
      HighScoreScreen.currentScore = times[0];
      new HighScoreScreen(0, 1);
      int[] now = new int[5];
      System.arraycopy(HighScoreScreen.easyScores, 5, now, 0, 5);
      assertArrayEquals(new int[] {times[0], times[0], times[1], times[2], times[3]}, now);
   }

   @Test
   public void aResultBelowTheFourthRowIsNotEntered() throws Exception
   {
      int[] points = (int[]) HighScoreScreen.hardScores.clone();
      // One point below row 3 keeps the result out, and the table must stay as it was.
      HighScoreScreen.currentValue = points[3] - 1;
      HighScoreScreen list = new HighScoreScreen(2, 0);
      assertArrayEquals(points, HighScoreScreen.hardScores);
      // Not editing: fire closes the list.
      Thread thread = Phone.run(list);
      Phone.press(Canvas.FIRE);
      Phone.end(thread, 2);
   }

   @Test
   public void theRecordKeepsNamesTimesAndPoints() throws Exception
   {
      Phone.delete("highscore");
      // A missing store gets the tables that the game holds.
      HighScoreScreen list = new HighScoreScreen(2, 0);
      byte[] written = Phone.record("highscore");
      assertEquals(HighScoreScreen.hardScores[0], ((written[262] & 255) << 8) + (written[263] & 255));
      HighScoreScreen.easyScores[24] = 60000;
      HighScoreScreen.normalScores[4] = 300;
      // 65535 is the largest value that two bytes hold, and 60000 exceeds a signed short, so the
      // round trip checks unsigned reading.
      HighScoreScreen.hardScores[0] = 65535;
      glyphs()[209] = 7;
      list.saveScores();
      HighScoreScreen.easyScores[24] = 0;
      HighScoreScreen.normalScores[4] = 0;
      HighScoreScreen.hardScores[0] = 0;
      glyphs()[209] = 0;
      // The statics were zeroed after the save, so these values can come back only from the
      // record.
      list.loadScores();
      assertEquals(60000, HighScoreScreen.easyScores[24]);
      assertEquals(300, HighScoreScreen.normalScores[4]);
      assertEquals(65535, HighScoreScreen.hardScores[0]);
      assertEquals(7, glyphs()[209]);
      // The record is still 280 bytes after a save.
      assertEquals(280, Phone.record("highscore").length);
   }
}
