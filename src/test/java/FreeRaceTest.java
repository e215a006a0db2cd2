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
      GameSettings.gameSpeed = 2;
      Phone.startGame();
      Phone.await(StartScreen.class, 10);
      Phone.press(Canvas.FIRE);
      Phone.await(MenuScreen.class, 15);
      Phone.press(Canvas.DOWN);
      Phone.press(Canvas.FIRE);
      Phone.press(Canvas.DOWN);
      Phone.press(Canvas.FIRE);
      Phone.await(OptionsScreen.class, 10);
      Thread.sleep(1000);
      // course 1, car 2
      Phone.press(Canvas.DOWN);
      Phone.press(Canvas.RIGHT);
      Phone.press(Canvas.DOWN);
      Phone.press(Canvas.RIGHT);
      Phone.press(Canvas.RIGHT);
      Phone.press(Canvas.UP);
      Phone.press(Canvas.UP);
      Phone.press(Canvas.FIRE);
      GameState game = (GameState) Phone.await(GameState.class, 10);
      assertEquals(0, racer.track);
      assertEquals(1, racer.course);
      assertEquals(2, racer.car);
      // The test's route2.bin has four segments.
      assertEquals(4, game.race.segmentCount);
      Phone.hold(Canvas.UP);
      Phone.await(HighScoreScreen.class, 60);
      assertEquals(1, game.getResult());
      // The first lap, with the countdown in it, takes over 70 ticks; the second at full speed
      // about 41.
      assertTrue("best lap " + HighScoreScreen.currentScore, HighScoreScreen.currentScore > 30 && HighScoreScreen.currentScore < 60);
   }
}
