import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ContinueTest
{
   @Test
   public void savedCupRaceContinuesFromThePauseMenuToTheFinale() throws Exception
   {
      Phone.start();
      // The last lap of the fifth course, 300 ticks left, the three opponents far behind.
      new SavedRace(4, 2, 300, 700, 2 * 9216 + 6000, new int[] {0, 0, 0}).store();
      GameSettings.raceSaved = true;
      Phone.menu();
      // These keys open the cup lobby from the main menu.
      Phone.press(Canvas.DOWN, Canvas.FIRE, Canvas.DOWN, Canvas.DOWN, Canvas.FIRE);
      Phone.await(OptionsScreen.class, 10);
      // Give the lobby a second before its keys are pressed.
      Thread.sleep(1000);
      // The course item reads "continue".
      Phone.press(Canvas.DOWN, Canvas.FIRE);
      GameState game = (GameState) Phone.await(GameState.class, 10);
      // Track 3 is the restored race; after the finale it reads 1 again.
      assertEquals(3, racer.track);
      assertFalse(GameSettings.raceSaved);
      // It opens on the pause menu: nothing moves.
      int distance = game.race.distance;
      Thread.sleep(1000);
      assertEquals(distance, game.race.distance);
      Phone.press(Canvas.FIRE);
      // Held until the race ends; the key is never released.
      Phone.hold(Canvas.UP);
      Phone.await(HighScoreScreen.class, 90);
      // Result 2 is a finished cup race.
      assertEquals(2, game.getResult());
      assertEquals(1, racer.track);
      // saved points, first place, then the time left
      assertEquals(700 + 1000 + Phone.field(game, "distance"), HighScoreScreen.currentValue);
   }
}
