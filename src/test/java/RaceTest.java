/*
 * Builds GameState directly after setting racer's static track, course and car, runs it on its own
 * thread through Phone.run, and drives it with held keys. It checks the static speed, the race's
 * track fields and the points in HighScoreScreen.currentValue. Track 0 is the free race, 1 the
 * cup, 2 the random race and 3 a cup race restored from the "pos" record. The result is 0 after
 * leaving, 1 for a finished free or random race and 2 for a finished cup race. The settings are
 * shared statics, so @Before resets them for each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Races through the GameState that racer creates, with racer's fields set first. */
public class RaceTest
{
   @Before
   public void settings() throws Exception
   {
      Phone.start();
      // One lap keeps the free and random races short; tests that need time to drive set three.
      GameSettings.lapCount = 1;
      GameSettings.opponentCount = 3;
      GameSettings.raceSaved = false;
      HighScoreScreen.currentValue = 0;
      racer.course = 0;
      racer.car = 0;
   }

   private static GameState game(int track)
   {
      racer.track = (byte) track;
      return new GameState();
   }

   @Test
   public void cupRaceTalliesPointsAfterThreeLaps() throws Exception
   {
      GameState game = game(1);
      Thread thread = Phone.run(game);
      // The held throttle stays on until the race ends by itself.
      Phone.hold(Canvas.UP);
      Phone.end(thread, 120);
      assertEquals(2, game.getResult());
      // A finished cup race gives result 2 and puts racer.lap back to 0.
      assertEquals(0, racer.lap);
      // The place bonus, 1000 less 200 for each car ahead when it is counted, then the time left
      // of three budgets of 440 ticks.
      int placeBonus = HighScoreScreen.currentValue - Phone.field(game, "distance");
      // With three opponents the bonus is 1000, 800, 600 or 400; for example, two cars ahead when
      // it is counted give 1000 - 2 * 200 = 600.
      assertTrue("place bonus " + placeBonus, placeBonus % 200 == 0 && placeBonus >= 400 && placeBonus <= 1000);
      // More than one 440-tick budget is left, so the held throttle beats the clock.
      assertTrue(Phone.field(game, "distance") > 440);
   }

   @Test
   public void randomRaceScoresThePlacesGained() throws Exception
   {
      // Three opponents: the player starts in slot 1, 2 or 3.
      for (int i = 0; i < 30; i++)
      {
         // Each construction draws the grid slot again, and thirty draws sample its range.
         game(2);
         assertTrue("slot " + HighScoreScreen.gridSlot, HighScoreScreen.gridSlot >= 1 && HighScoreScreen.gridSlot <= 3);
      }
      // One opponent: the player starts behind it, in slot 1.
      GameSettings.opponentCount = 1;
      GameState game = game(2);
      assertEquals(1, HighScoreScreen.gridSlot);
      Thread thread = Phone.run(game);
      Phone.hold(Canvas.UP);
      // The test waits until the player is well down the track before it moves the opponent.
      while (game.race.distance < 6000)
      {
         Thread.sleep(50);
      }
      // The opponent falls back to the start line, so the player gains a place.
      game.race.opponentPositions[0] = 0;
      Phone.end(thread, 60);
      assertEquals(1, game.getResult());
      // Slot 1 and place 0 give (1 - 0 + 4) * 100 = 500, and difficulty 0 with course 0 gives 10,
      // so the points come to 950 less the race's distance field.
      assertEquals(0, game.race.carsAhead);
      // (slot - place + 4) * 100 + (difficulty + course + 1) * 10 + the time left of 440
      assertEquals((1 - 0 + 4) * 100 + 10 + 440 - Phone.field(game, "distance"), HighScoreScreen.currentValue);
   }

   @Test
   public void upSpeedsUpDownBrakesAndLeftAndRightSteer() throws Exception
   {
      GameSettings.lapCount = 3;
      GameState game = game(0);
      Thread thread = Phone.run(game);
      // The wait covers the start countdown before the throttle is held.
      Thread.sleep(2500);
      Phone.hold(Canvas.UP);
      Thread.sleep(2000);
      Phone.release(Canvas.UP);
      int speed = GameState.speed;
      assertTrue(speed > 50);
      Phone.hold(Canvas.DOWN);
      Thread.sleep(300);
      Phone.release(Canvas.DOWN);
      // A brake of 0.3 s must cut more than 30 from the speed read just after the throttle was
      // released.
      assertTrue(GameState.speed < speed - 30);
      Phone.hold(Canvas.LEFT);
      Thread.sleep(300);
      Phone.release(Canvas.LEFT);
      int drift = game.race.drift;
      // Left steering drives drift below zero; right steering then raises it again.
      assertTrue(drift < 0);
      Phone.hold(Canvas.RIGHT);
      Thread.sleep(300);
      Phone.release(Canvas.RIGHT);
      assertTrue(game.race.drift > drift);
      quit(thread);
   }

   @Test
   public void theThirdCarRacesAboveTheFirstCarsTopSpeed() throws Exception
   {
      // The lobby's car 2 tops out at 320; car 0 at 300.
      racer.car = 2;
      GameSettings.lapCount = 3;
      GameState game = game(0);
      Thread thread = Phone.run(game);
      Phone.hold(Canvas.UP);
      // The loop polls for up to 10 s, 100 passes of 0.1 s, and stops as soon as the speed passes
      // 300.
      for (int i = 0; i < 100 && GameState.speed <= 300; i++)
      {
         Thread.sleep(100);
      }
      Phone.release(Canvas.UP);
      assertTrue("top speed " + GameState.speed, GameState.speed > 300);
      quit(thread);
   }

   /** Leaves the race through the pause menu's last item. */
   private static void quit(Thread race) throws Exception
   {
      // Fire opens the pause menu and two downs reach its last item before the fires that leave.
      Phone.press(Canvas.FIRE, Canvas.DOWN, Canvas.DOWN, Canvas.FIRE, Canvas.FIRE);
      Phone.end(race, 10);
   }

   @Test
   public void pauseMenuResumesRestartsAndQuits() throws Exception
   {
      GameSettings.lapCount = 3;
      GameState game = game(0);
      Thread thread = Phone.run(game);
      // Three seconds cover the countdown, then 1.5 s of throttle builds speed.
      Thread.sleep(3000);
      Phone.hold(Canvas.UP);
      Thread.sleep(1500);
      Phone.release(Canvas.UP);
      Phone.press(Canvas.FIRE);
      // The speed is sampled after fire has paused the race and must not change in the second that
      // follows.
      int speed = GameState.speed;
      Thread.sleep(1000);
      assertEquals("paused", speed, GameState.speed);
      Phone.press(Canvas.FIRE);
      // The throttle was released before the pause, so after resuming the car slows.
      assertTrue("resumed, coasting", GameState.speed < speed);
      int distance = game.race.distance;
      // In the free race the pause menu's second item puts the car back on the grid: less distance
      // and speed 0.
      Phone.press(Canvas.FIRE, Canvas.DOWN, Canvas.FIRE);
      assertTrue("back on the grid", game.race.distance < distance);
      assertEquals(0, GameState.speed);
      quit(thread);
      // Leaving through the pause menu gives result 0.
      assertEquals(0, game.getResult());
   }

   @Test
   public void cupPauseMenuSavesTheRaceAndLeaves() throws Exception
   {
      // Course 2 must show up in byte 31 of the 83-byte "pos" record.
      racer.course = 2;
      GameState game = game(1);
      Thread thread = Phone.run(game);
      Thread.sleep(3000);
      // In the cup, the pause menu's second item saves the race and ends the screen instead of
      // restarting it.
      Phone.press(Canvas.FIRE, Canvas.DOWN, Canvas.FIRE);
      Phone.end(thread, 5);
      assertEquals(0, game.getResult());
      assertTrue(GameSettings.raceSaved);
      byte[] saved = Phone.record("pos");
      assertEquals(83, saved.length);
      assertEquals(2, saved[31]);
      assertEquals(3, saved[1]);
   }

   @Test
   public void savedRaceIsRestoredAndSavedAgainUnchanged() throws Exception
   {
      SavedRace race = new SavedRace(4, 1, 300, 700, 9216 + 5000, new int[] {12000, 9000});
      race.store();
      GameSettings.raceSaved = true;
      // The cup lobby passes course 0 on; the saved course counts.
      GameState game = game(3);
      assertEquals(4, racer.lap);
      assertEquals(1, game.race.lapNumber);
      assertEquals(9216 + 5000, game.race.distance);
      assertEquals(700, HighScoreScreen.currentValue);
      // 440 + 4 * (5 + 3 + 3) * 10 = 440 + 440 = 880 for the restored course.
      assertEquals(440 + 4 * (5 + 3 + 3) * 10, Phone.field(game, "trackLength"));
      assertTrue(!GameSettings.raceSaved);
      game.saveGame();
      // The opponents have moved on by one advance since; the player's part is unchanged.
      byte[] saved = new byte[33];
      // Only the first 33 bytes are compared, because the opponents' part after them has moved on.
      System.arraycopy(Phone.record("pos"), 0, saved, 0, 33);
      byte[] restored = new byte[33];
      System.arraycopy(race.data, 0, restored, 0, 33);
      assertArrayEquals(restored, saved);
   }

   @Test
   public void timeOutPlacesTheCupRacerLast() throws Exception
   {
      // A race saved with 500 points and all three opponents at 0.
      new SavedRace(0, 0, 3, 500, 100, new int[] {0, 0, 0}).store();
      GameState game = game(3);
      Thread thread = Phone.run(game);
      Thread.sleep(500);
      // A restored race opens on the pause menu, and fire resumes it.
      Phone.press(Canvas.FIRE);
      // No key drives the car, so the race has to end by running out of time within 30 s.
      Phone.end(thread, 30);
      assertEquals(2, game.getResult());
      // All three opponents are ahead, so the player finishes last of four.
      assertEquals(3, game.race.carsAhead);
      // no place bonus and no time left: the points stay as saved
      assertEquals(500, HighScoreScreen.currentValue);
   }
}
