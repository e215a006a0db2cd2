/*
 * Checks that FIRE ends the title screen, that the menu follows, and what result the title gives.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest
{
   @Test
   public void titleEndsOnFireAndHandsOverToTheMenu() throws Exception
   {
      racer midlet = Phone.startGame();
      StartScreen title = (StartScreen) Phone.await(StartScreen.class, 10);
      Phone.press(Canvas.FIRE);
      // Untouched, the title would stay for 500 passes, 50 s.
      Phone.await(MenuScreen.class, 15);
      assertEquals(1, title.getResult());
   }
}
