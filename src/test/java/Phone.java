import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** The phone without a window, built as MicroEmulator's Headless launcher builds it. */
class Phone
{
   /**
    * Set once per JVM: every test shares this MIDlet, its display and its record stores.
    */
   private static boolean started;
   static racer midlet;

   /**
    * Later calls return at once, so a test may call it as often as it likes.
    */
   static synchronized void start() throws Exception
   {
      if (started)
      {
         return;
      }
      EmulatorContext context = new EmulatorContext()
      {
         private final DisplayComponent displayComponent = new NoUiDisplayComponent();
         private final InputMethod inputMethod = new J2SEInputMethod();
         // Built in a field initializer, so "this" is the context being made.
         private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
         private final FontManager fontManager = new J2SEFontManager();

         public DisplayComponent getDisplayComponent()
         {
            return displayComponent;
         }

         public InputMethod getDeviceInputMethod()
         {
            return inputMethod;
         }

         public DeviceDisplay getDeviceDisplay()
         {
            return deviceDisplay;
         }

         public FontManager getDeviceFontManager()
         {
            return fontManager;
         }

         // Resources come from the test classpath, which holds the test's route and table files.
         public java.io.InputStream getResourceAsStream(String name)
         {
            return Phone.class.getResourceAsStream(name);
         }

         // Every platform request is refused.
         public boolean platformRequest(String url)
         {
            return false;
         }
      };
      // MicroEmulator answers this property with the language of the host's locale.
      System.setProperty("microedition.locale", java.util.Locale.getDefault().getLanguage());
      // The device and the bridge are set up before racer is constructed.
      DeviceFactory.setDevice(DeviceImpl.create(context, Phone.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
      Common common = new Common(context);
      // Record stores live only in memory, so they last for this JVM alone, across tests.
      common.setRecordStoreManager(new MemoryRecordStoreManager());
      MIDletBridge.setMicroEmulator(common);
      midlet = new racer();
      started = true;
      // As racer.run does before its first screen.
      GameSettings.initLanguage();
      GameSettings.loadTables("menu-res-head.bin", "menu-res.bin");
   }

   /** Starts the MIDlet as the phone does; its screens then run on racer's own thread. */
   static racer startGame() throws Exception
   {
      start();
      midlet.startApp();
      return midlet;
   }

   /** Shows a screen and runs it on a thread of its own, as racer does. */
   static Thread run(final GameCanvasBase screen) throws Exception
   {
      start();
      // The screen is shown before its thread starts, so await below can find it.
      Display.getDisplay(midlet).setCurrent(screen);
      Thread thread = new Thread()
      {
         public void run()
         {
            screen.runScreen();
         }
      };
      thread.start();
      await(screen.getClass(), 5);
      // A player sees the screen before pressing a key: let its loop take a few passes.
      Thread.sleep(300);
      return thread;
   }

   /** Waits up to the given seconds for a screen's thread to end. */
   static void end(Thread screen, int seconds) throws InterruptedException
   {
      // The thread is left running if it outlives the wait; only the assertion reports it.
      screen.join(seconds * 1000L);
      if (screen.isAlive())
      {
         throw new AssertionError("the screen still runs after " + seconds + " s");
      }
   }

   /** Waits up to the given seconds for the MIDlet to show a screen of the given class. */
   static Displayable await(Class<?> screen, int seconds) throws InterruptedException
   {
      // Polls every 50 ms, 20 times a second.
      for (int i = 0; i < seconds * 20; i++)
      {
         Displayable current = Display.getDisplay(midlet).getCurrent();
         if (screen.isInstance(current))
         {
            return current;
         }
         Thread.sleep(50);
      }
      throw new AssertionError("no " + screen.getName() + " after " + seconds + " s; showing "
            + Display.getDisplay(midlet).getCurrent());
   }

   /** Presses and releases the keys of game actions on the shown screen, as a player does. */
   static void press(int... gameActions) throws InterruptedException
   {
      for (int i = 0; i < gameActions.length; i++)
      {
         // Each key is looked up on the screen shown at that moment, so keys after a screen change
         // map through the new screen.
         pressKey(keyCode(gameActions[i]));
      }
   }

   /** Starts the game and goes on from the title to the main menu. */
   static MenuScreen menu() throws Exception
   {
      startGame();
      await(StartScreen.class, 10);
      press(Canvas.FIRE);
      return (MenuScreen) await(MenuScreen.class, 15);
   }

   /** The key of a game action on the shown screen. */
   private static int keyCode(int gameAction)
   {
      // Throws ClassCastException if the shown displayable is not a Canvas.
      return ((Canvas) Display.getDisplay(midlet).getCurrent()).getKeyCode(gameAction);
   }

   /** The phone's keypad: it hands each key to the shown screen. */
   private static DisplayAccess keys()
   {
      return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
   }

   /** Holds the key of a game action down on the shown screen until release. */
   static void hold(int gameAction)
   {
      // No release follows; the caller releases it or lets the screen end.
      keys().keyPressed(keyCode(gameAction));
   }

   static void release(int gameAction)
   {
      keys().keyReleased(keyCode(gameAction));
   }

   static void pressKey(int key) throws InterruptedException
   {
      DisplayAccess keys = keys();
      // Held for 200 ms; with the 900 ms after, each press takes about 1.1 s.
      keys.keyPressed(key);
      Thread.sleep(200);
      keys.keyReleased(key);
      // Long enough for a panel to slide out and in again.
      Thread.sleep(900);
   }

   /** Record 1 of a record store, as the game writes it. */
   static byte[] record(String name) throws Exception
   {
      // Opening with false throws if the store is missing; only record 1 is read.
      RecordStore store = RecordStore.openRecordStore(name, false);
      byte[] data = store.getRecord(1);
      store.closeRecordStore();
      return data;
   }

   /** Deletes a record store, if there is one, so that the game finds it missing. */
   static void delete(String name)
   {
      try
      {
         RecordStore.deleteRecordStore(name);
      }
      catch (Exception e)
      {
         // not there yet
      }
   }

   /** A private int field of the race, such as the time it keeps in "distance". */
   static int field(GameState game, String name) throws Exception
   {
      // Only fields declared in GameState itself, not in its superclasses.
      java.lang.reflect.Field field = GameState.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.getInt(game);
   }
}
