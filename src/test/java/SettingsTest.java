/*
 * Tests the options screen and GameSettings.loadOptions against the record store "opt_rms". Each
 * test starts the phone and resets the shared static GameSettings fields first, because one test's
 * changes would otherwise carry into the next. The tests drive OptionsCanvas with key presses,
 * read the stored bytes back and reload them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class SettingsTest
{
   @Before
   public void defaults() throws Exception
   {
      Phone.start();
      GameSettings.lapCount = 1;
      GameSettings.opponentCount = 3;
      GameSettings.soundEnabled = true;
      GameSettings.musicEnabled = true;
      GameSettings.vibrateEnabled = true;
      GameSettings.lightsEnabled = true;
      GameSettings.raceSaved = false;
   }

   @Test
   public void leavingSavesTheSettingsThatTheNextStartReadsBack() throws Exception
   {
      Thread settings = Phone.run(new OptionsCanvas());
      // Gives the canvas time to start before keys are sent.
      Thread.sleep(1000);
      // RIGHT raises laps from 1 to 2 and LEFT lowers opponents from 3 to 2. The three FIRE
      // presses turn sound, vibration and lights off and leave music on.
      Phone.press(Canvas.RIGHT, Canvas.DOWN, Canvas.LEFT, Canvas.DOWN, Canvas.FIRE, Canvas.DOWN, Canvas.FIRE, Canvas.DOWN, Canvas.FIRE);
      assertFalse(GameSettings.lightsEnabled);
      Phone.press(Canvas.DOWN, Canvas.FIRE);
      Phone.end(settings, 2);
      // sound, music, vibration, opponents, laps, saved cup race
      assertArrayEquals(new byte[] {0, 1, 0, 2, 2, 0}, Phone.record("opt_rms"));

      // These values are overwritten on purpose, so the asserts below can only pass if loadOptions
      // reads them back from the store.
      GameSettings.lapCount = 6;
      GameSettings.opponentCount = 4;
      GameSettings.soundEnabled = true;
      GameSettings.vibrateEnabled = true;
      GameSettings.loadOptions();
      assertEquals(2, GameSettings.lapCount);
      assertEquals(2, GameSettings.opponentCount);
      assertFalse(GameSettings.soundEnabled);
      assertTrue(GameSettings.musicEnabled);
      assertFalse(GameSettings.vibrateEnabled);
      assertFalse(GameSettings.raceSaved);
   }

   @Test
   public void lapsOpponentsAndItemsWrap() throws Exception
   {
      GameSettings.opponentCount = 4;
      Thread settings = Phone.run(new OptionsCanvas());
      Thread.sleep(1000);
      // LEFT wraps laps from 1 to 6 and RIGHT wraps opponents from 4 to 1. The second UP wraps the
      // selection from the first row to the last, where FIRE leaves.
      Phone.press(Canvas.LEFT, Canvas.DOWN, Canvas.RIGHT, Canvas.UP, Canvas.UP, Canvas.FIRE);
      Phone.end(settings, 2);
      assertEquals(6, GameSettings.lapCount);
      assertEquals(1, GameSettings.opponentCount);
   }

   @Test
   public void theSettingsCodeTellsLapsAndOpponentsApart() throws Exception
   {
      OptionsCanvas settings = new OptionsCanvas();
      GameSettings.lapCount = 5;
      GameSettings.opponentCount = 1;
      // 5 laps with 1 opponent and 1 lap with 2 opponents must give different codes, so the result
      // cannot be a plain sum of the two.
      int code = settings.getResult();
      GameSettings.lapCount = 1;
      GameSettings.opponentCount = 2;
      assertFalse(code == settings.getResult());
   }

   @Test
   public void aMissingOptionsStoreIsWrittenWithTheCurrentValues() throws Exception
   {
      Phone.delete("opt_rms");
      GameSettings.vibrateEnabled = false;
      GameSettings.raceSaved = true;
      GameSettings.loadOptions();
      // With no store, loadOptions writes the current values, including vibration 0 and saved race
      // 1, and leaves the fields as they were.
      assertArrayEquals(new byte[] {1, 1, 0, 3, 1, 1}, Phone.record("opt_rms"));
      assertFalse(GameSettings.vibrateEnabled);
   }
}
