import com.nokia.mid.ui.FullCanvas;

/**
 * Abstract class which all screen classes must inherit from.
 * This class is not related to the GameCanvas used from J2ME
 * midp2.0. This class is a simple wrapper around class FullCanvas
 */
abstract class GameCanvasBase extends FullCanvas
{
   /** Releases the resources of the screen. */
   public abstract void cleanup();
 
   /**
    * Runs the corresponding screen.
    * The program stops at the call of this method until the
    * corresponding screen is left.
    */
   public abstract void runScreen();

   /** Returns the result the screen finished with. */
   public abstract int getResult();

   private long passEnd;

   /**
    * Fills the loop pass to 100 ms, as GameState.runScreen does, so that a screen counting its
    * time in passes counts tenths of a second. The sleep also lets key events through.
    */
   protected void endPass()
   {
      long left = passEnd - System.currentTimeMillis();
      if (left > 0)
      {
         try
         {
            Thread.sleep(left);
         }
         catch (InterruptedException e)
         {
         }
      }
      passEnd = System.currentTimeMillis() + 100;
   }
}
