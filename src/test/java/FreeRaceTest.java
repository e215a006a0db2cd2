import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class FreeRaceTest
{
   @Test
   public void freeRaceOnTheChosenCourseLeadsToTheBestListWithTheBestLap() throws Exception
   {
      Phone.start();
      // Two laps: loadOptions writes these values while the options store is missing.
      GameSettings.lapCount = 2;
      Phone.menu();
      // These keys open the free race lobby.
      Phone.press(Canvas.DOWN, Canvas.FIRE, Canvas.DOWN, Canvas.FIRE);
      Phone.await(OptionsScreen.class, 10);
      Thread.sleep(1000);
      // course 1, car 2
      Phone.press(Canvas.DOWN, Canvas.RIGHT, Canvas.DOWN, Canvas.RIGHT, Canvas.RIGHT, Canvas.UP, Canvas.UP, Canvas.FIRE);
      GameState game = (GameState) Phone.await(GameState.class, 10);
      assertEquals(0, racer.track);
      assertEquals(1, racer.course);
      assertEquals(2, racer.car);
      // The test's route2.bin has four segments.
      assertEquals(4, game.race.segmentCount);
      Phone.hold(Canvas.UP);
      // Two laps get up to 60 s.
      Phone.await(HighScoreScreen.class, 60);
      // Result 1 is a finished single race.
      assertEquals(1, game.getResult());
      // The first lap, with the countdown in it, takes over 70 ticks; the second at full speed
      // about 41.
      assertTrue("best lap " + HighScoreScreen.currentScore, HighScoreScreen.currentScore > 30 && HighScoreScreen.currentScore < 60);
      // It ranks first: six fires name it AAAAAA, and one more closes the list.
      Phone.press(Canvas.FIRE, Canvas.FIRE, Canvas.FIRE, Canvas.FIRE, Canvas.FIRE, Canvas.FIRE, Canvas.FIRE);
      Phone.await(MenuScreen.class, 10);
      // Course 1's times are easyScores 5 to 9, five rows a course; the new name's row was named
      // by the fires above.
      assertEquals(HighScoreScreen.currentScore, HighScoreScreen.easyScores[5]);
   }
}
