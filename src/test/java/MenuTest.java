import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class MenuTest
{
   @Before
   public void start() throws Exception
   {
      Phone.start();
   }

   /**
    * One run of racer through the main menu's items, ending with quit, so that no racer thread is
    * left to take the display from the other tests.
    */
   @Test
   public void racerFollowsEachMainMenuItem() throws Exception
   {
      MenuScreen menu = Phone.menu();
      // A resume calls startApp again; the loop that runs goes on alone.
      Phone.midlet.startApp();
      Thread.sleep(500);
      // Exactly one racer.run is on any thread's stack.
      assertEquals(1, racerLoops());
      // Nearly 1000 idle passes, 100 s, have gone: the title comes back.
      menu.frameCount = 990;
      Phone.await(StartScreen.class, 5);
      // Result 2 is the return to the title after idling.
      assertEquals(2, menu.getResult());
      Phone.press(Canvas.FIRE);
      menu = (MenuScreen) Phone.await(MenuScreen.class, 15);
      // Any key skips the cars; right chooses the settings.
      Phone.press(Canvas.DOWN, Canvas.DOWN, Canvas.RIGHT);
      Phone.await(OptionsCanvas.class, 10);
      Thread.sleep(1000);
      Phone.press(Canvas.UP, Canvas.FIRE);
      menu = (MenuScreen) Phone.await(MenuScreen.class, 10);
      // Non-zero values, so that entering the cup is seen to reset them.
      racer.course = 3;
      racer.lap = 2;
      Phone.press(Canvas.DOWN, Canvas.FIRE, Canvas.DOWN, Canvas.DOWN, Canvas.FIRE);
      Phone.await(OptionsScreen.class, 10);
      Thread.sleep(1000);
      // Track 1 is the cup.
      assertEquals(1, racer.track);
      assertEquals(0, racer.course);
      assertEquals(0, racer.lap);
      // The lobby's last item leads back to the menu.
      Phone.press(Canvas.UP, Canvas.FIRE);
      menu = (MenuScreen) Phone.await(MenuScreen.class, 10);
      // Set just before quitting, so that saving the options on quit writes it as byte 4 of
      // opt_rms.
      GameSettings.lapCount = 5;
      // Up from the first item wraps to the last, quit.
      Phone.press(Canvas.DOWN, Canvas.UP, Canvas.FIRE);
      Thread.sleep(1000);
      // Result 1 is quit.
      assertEquals(1, menu.getResult());
      assertEquals(5, Phone.record("opt_rms")[4]);
   }

   /**
    * Counts frames of racer.run on every live thread; a thread with two such frames counts twice.
    */
   private static int racerLoops()
   {
      int loops = 0;
      for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
      {
         for (int i = 0; i < stack.length; i++)
         {
            if (stack[i].getClassName().equals("racer") && stack[i].getMethodName().equals("run"))
            {
               loops++;
            }
         }
      }
      return loops;
   }

   @Test
   public void infoPageReturnsToTheMenuOnAnyConfirmKey() throws Exception
   {
      MenuScreen menu = new MenuScreen();
      Thread thread = Phone.run(menu);
      Phone.press(Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.FIRE);
      // The info page shows until a confirm key; then the cars drive in again.
      Phone.pressKey(-6);
      // Time for the cars to drive in before the next keys.
      Thread.sleep(1500);
      Phone.press(Canvas.DOWN, Canvas.FIRE);
      Phone.end(thread, 2);
      assertEquals(1, menu.getResult());
   }

   @Test
   public void leftReturnsFromTheGameTypeMenuAndQuitsTheMainMenu() throws Exception
   {
      MenuScreen menu = new MenuScreen();
      Thread thread = Phone.run(menu);
      // Down and fire open the game type menu; down and left go back; down and left again quit.
      Phone.press(Canvas.DOWN, Canvas.FIRE, Canvas.DOWN, Canvas.LEFT, Canvas.DOWN, Canvas.LEFT);
      Phone.end(thread, 2);
      assertEquals(1, menu.getResult());
   }
}
