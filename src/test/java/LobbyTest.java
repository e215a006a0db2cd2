/*
 * Runs OptionsScreen on its own thread with racer.track set, presses game-action keys and decodes
 * the packed result. @Before clears the saved-race flag and racer's course, car and lap, so each
 * lobby starts from course 0 and car 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The result packs the state in bits 0-1, the car in bits 2-3 and the course from bit 4. */
public class LobbyTest
{
   @Before
   public void start() throws Exception
   {
      Phone.start();
      GameSettings.raceSaved = false;
      racer.course = 0;
      racer.car = 0;
      racer.lap = 0;
   }

   private static int lobby(int track, int[] keys) throws Exception
   {
      racer.track = (byte) track;
      OptionsScreen lobby = new OptionsScreen();
      Thread thread = Phone.run(lobby);
      // The second lets the lobby appear before any key is sent.
      Thread.sleep(1000);
      Phone.press(keys);
      Phone.end(thread, 2);
      return lobby.getResult();
   }

   @Test
   public void freeRaceCourseAndCarWrapAndArePacked() throws Exception
   {
      // DOWN reaches the course item and LEFT wraps it from 0 to 4; the next DOWN and LEFT wrap
      // the car from 0 to 2. UP UP returns to the start item. Packed, this is 1 + 8 + 64 = 73.
      int result = lobby(0, new int[] {Canvas.DOWN, Canvas.LEFT, Canvas.DOWN, Canvas.LEFT, Canvas.UP, Canvas.UP, Canvas.FIRE});
      // race, car 2, course 4
      assertEquals(1 + (2 << 2) + (4 << 4), result);
   }

   @Test
   public void bestListAndBackItems() throws Exception
   {
      // Going up from the first item wraps round: one UP reaches back (state 2) and two reach the
      // best list (state 3).
      assertEquals(3, lobby(0, new int[] {Canvas.UP, Canvas.UP, Canvas.FIRE}) & 3);
      assertEquals(2, lobby(0, new int[] {Canvas.UP, Canvas.FIRE}) & 3);
   }

   @Test
   public void cupContinueRestoresOnlyASavedRace() throws Exception
   {
      // Without a saved race the continue item does nothing, and start races on course 0.
      assertEquals(1, lobby(1, new int[] {Canvas.DOWN, Canvas.FIRE, Canvas.UP, Canvas.FIRE}));
      GameSettings.raceSaved = true;
      // With a saved race, the continue item returns state 0.
      assertEquals(0, lobby(1, new int[] {Canvas.DOWN, Canvas.FIRE}) & 3);
   }

   @Test
   public void cupStartsTheNextCourseStraightAway() throws Exception
   {
      // In the cup, racer.lap 3 makes the lobby return at once with course 3: 1 + (3 << 4) = 49.
      racer.lap = 3;
      assertEquals(1 + (3 << 4), lobby(1, new int[0]));
   }

   @Test
   public void randomRaceDrawsCourseAndCarAndStartsStraightAway() throws Exception
   {
      // No keys: the random lobby returns by itself, with the car in 0 to 2 and the course in 0 to
      // 4.
      int result = lobby(2, new int[0]);
      assertEquals(1, result & 3);
      assertTrue(((result >> 2) & 3) < 3);
      assertTrue((result >> 4) < 5);
   }
}
