/*
 * Runs the game as a state machine on its own thread: startApp starts run once, which loads the
 * language strings and menu tables, then shows one screen per pass through runScreen and picks the
 * next state from that screen's integer result. The static fields track, course, lap and car carry
 * the player's choices from one state to the next. The loop ends only when the menu returns 1,
 * after which options are saved and the MIDlet is destroyed.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Main midlet: runs the menu and game screens in turn.
 */
public class racer extends MIDlet implements CommandListener, Runnable
{
   public static MIDlet midlet;

   /**
    * run sets track to 0, 1, 2 or 3 from menu and lobby results, and lap counts up through
    * finished games.
    */
   public static byte track;
   public static byte course;
   public static byte lap;
   public static byte car;

   private Thread loop;

   public void commandAction(Command c, Displayable d)
   {
   }

   protected void destroyApp(boolean unconditional)
   {
      notifyDestroyed();
   }

   protected void pauseApp()
   {
   }

   public racer()
   {
      for (int i = 0; i < 5; i++)
      {
         System.out.println("Time " + i + " =  " + (440 + i * (5 + (i - 1) * 2) * 10));
      }
      midlet = this;
      System.out.println("\nTrack Racer\n(c) 2002,2003 Example Studio AG\nwritten by Jane Doe\nported to Nokia by John Roe\ncolourized by Alex Poe");
   }

   /**
    * Blocks in the screen's own runScreen until it is left, then clears the display, reads the
    * result before cleanup releases the screen, and runs the collector before the next screen is
    * built.
    */
   private int runScreen(GameCanvasBase sp)
   {
      Display.getDisplay(this).setCurrent(sp);
      sp.runScreen();
      System.out.println("After Handle:screen.run()");
      Display.getDisplay(this).setCurrent(null);
      int result = sp.getResult();
      sp.cleanup();
      System.gc();
      return result;
   }

   protected void startApp()
   {
      // The screen loop blocks, so it runs on its own thread to let startApp return. A resume
      // calls startApp again, and the loop that already runs goes on.
      if (loop == null)
      {
         loop = new Thread(this);
         loop.start();
      }
   }

   public void run()
   {
      // State codes for action; logo and finale show no screen and only pass on to the menu and
      // the best list.
      final int b_welcome = 0;
      final int g_track = 1;
      final int b_menue = 2; // choice menu first (car, track)
      final int o_menue = 3; // options menu, setting laps, opponents, sound and lights
      final int lobby = 4; // player, computer or virtualplayers
      final int logo = 5; // logo screen
      final int b_list = 6; // bestlist screen
      final int finale = 7; // endgame screen

      GameSettings.initLanguage();
      boolean exit = false;
      GameSettings.loadTables("menu-res-head.bin", "menu-res.bin");
      int action = b_welcome;
      int select = 0;
      while (!exit)
      {
         switch (action)
         {
            case lobby:
               select = runScreen(new OptionsScreen());
               // the low two bits select the next state
               action = select & 3;
               // E.g. select = 37: 37 & 3 = 1 starts a race, car = (37 & 12) >> 2 = 1 and course =
               // (37 & 112) >> 4 = 2; a low value of 2 returns to the menu.
               if (action == 3)
               {
                  action = b_list;
               }
               if (action == 0)
               {
                  action = g_track;
                  track = 3;
               }
               car = (byte) ((select & 12) >> 2);
               System.out.println("Car: " + car);
               course = (byte) ((select & 112) >> 4);
               System.out.println("Kurs: " + course);
               break;

            case b_list:
               select = runScreen(new HighScoreScreen(track, course));
               action = b_menue;
               break;

            case b_menue:           
               // Results 3, 4 and 6 pick track 0, 2 or 1 and go to the lobby, as any unlisted
               // result does; 0, 1, 2 and 5 lead to options, exit, welcome and logo.
               select = runScreen(new MenuScreen());
               action = lobby;
               if (select == 3)
               {
                  track = 0;
               }
               if (select == 4)
               {
                  track = 2;
               }
               if (select == 6)
               {
                  track = 1;
                  course = 0;
                  lap = 0;
               }
               if (select == 0)
               {
                  action = o_menue;
               }
               if (select == 1)
               {
                  exit = true;
               }
               if (select == 5)
               {
                  action = logo;
               }
               if (select == 2)
               {
                  action = b_welcome;
               }
               break;

            case b_welcome:
               // Stored options are reloaded each time the welcome screen is shown.
               GameSettings.loadOptions();
               runScreen(new StartScreen());
               System.out.println("After Handle(new StartScreen())");
               action = b_menue;
               break;

            case logo:
               action = b_menue;
               break;

            case g_track:
               select = runScreen(new GameState());
               if (track == 3)
               {
                  track = 1;
               }
               // Track 2 forces lap 4, so a result of 2 raises lap to 5 and goes to the finale,
               // which resets lap to 4; on track 1 a result of 2 adds one lap and returns to the
               // lobby.
               if (track == 2)
               {
                  lap = 4;
               }
               if (select == 2)
               {
                  action = lobby;
                  lap++;
               }
               if (select == 2 && lap == 5)
               {
                  action = finale;
                  lap = 4;
               }
               if (select == 1)
               {
                  action = b_list;
               }
               if (select == 0)
               {
                  action = b_menue;
               }
               break;

            case o_menue:
               runScreen(new OptionsCanvas());
               action = b_menue;
               break;

            case finale:
               action = b_list;
               break;

            default:
         }
         System.gc();
      }
      GameSettings.saveOptions();
      destroyApp(true);
   }
}
