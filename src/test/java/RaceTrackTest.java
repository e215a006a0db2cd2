/*
 * Drives RaceTrack on course 2 by calling advance directly. It checks how the distance splits into
 * segments, steps and laps, how curves set steerOffset and drift, and how carsAhead is counted.
 * The last test checks PixelSprite's box overlap.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The test's route3.bin, course 2: straight, left, left, straight, right, right, straight, straight. */
public class RaceTrackTest
{
   /**
    * 24 steps of 128 units give 3072 units per segment.
    */
   private static final int SEGMENT = 24 * 128;

   @Before
   public void start() throws Exception
   {
      Phone.start();
   }

   private static void advance(RaceTrack track, int steps, int delta)
   {
      for (int i = 0; i < steps; i++)
      {
         track.advance(delta);
      }
   }

   @Test
   public void advanceCountsStepsSegmentsAndLaps()
   {
      RaceTrack track = new RaceTrack((byte) 2, (byte) 0, (byte) 0, (byte) 0);
      // Eight segments of 3072 make a lap of 24576.
      assertEquals(8 * SEGMENT, track.trackLength);
      // 3 * 3072 + 640 + 10 lands in segment 3 at step 640 / 128 = 5; the 10 left over stays below
      // one step.
      track.advance(3 * SEGMENT + 5 * 128 + 10);
      assertEquals(3, track.segmentIndex);
      assertEquals(5, track.stepInSegment);
      assertEquals(0, track.lapNumber);
      // One more whole lap leaves the segment and step where they were and raises lapNumber.
      track.advance(track.trackLength);
      assertEquals(3, track.segmentIndex);
      assertEquals(5, track.stepInSegment);
      assertEquals(1, track.lapNumber);
   }

   @Test
   public void curvesBuildUpToTheirClampPushOutwardsAndStraightenOut()
   {
      RaceTrack track = new RaceTrack((byte) 2, (byte) 0, (byte) 0, (byte) 0);
      track.advance(SEGMENT);
      // After a jump into segment 1, the first left curve, forty advances of 100 build the offset
      // to its clamp of -3200.
      advance(track, 40, 100);
      assertEquals(-3200, track.steerOffset);
      // Too fast for a left curve: the car drifts to the right.
      track.advance(300);
      assertTrue(track.drift > 0);
      // On the straight the curve eases off by each advance, down to zero.
      track.advance(3 * SEGMENT - track.distance);
      int curve = track.steerOffset;
      assertTrue(curve < 0);
      advance(track, 5, 100);
      // On the straight each advance of 100 eases the offset by 100, so five give +500.
      assertEquals(curve + 500, track.steerOffset);
      advance(track, 10, 100);
      // Ten more advances bring the offset to zero.
      assertEquals(0, track.steerOffset);
      // Segment 4 is the first right curve, and its offset clamps at +3200.
      track.advance(4 * SEGMENT - track.distance);
      advance(track, 40, 100);
      assertEquals(3200, track.steerOffset);
   }

   @Test
   public void opponentsAheadAreCounted()
   {
      RaceTrack track = new RaceTrack((byte) 2, (byte) 1, (byte) 0, (byte) 2);
      // One opponent is ahead of the player's 1000 and one is behind it.
      track.opponentPositions[0] = 5000;
      track.opponentPositions[1] = 100;
      track.advance(1000);
      assertEquals(1, track.carsAhead);
   }

   @Test
   public void touchingEdgesDoNotOverlapAndInnerEdgesOrSpanningBoxesDo()
   {
      PixelSprite car = new PixelSprite(new short[100], 10, 10, 1);
      // Each box spans the whole 10 by 10 sprite.
      car.setMargins(0, 0, 10, 10);
      PixelSprite other = new PixelSprite(new short[100], 10, 10, 1);
      other.setMargins(0, 0, 10, 10);
      other.setPosition(10, 0);
      // Boxes that share only the edge at x = 10 do not overlap, and the same holds for y = 10
      // further down.
      assertFalse(car.overlaps(other));
      other.setPosition(5, 5);
      assertTrue(car.overlaps(other));
      other.setPosition(-5, -5);
      assertTrue(car.overlaps(other));
      other.setPosition(0, 10);
      assertFalse(car.overlaps(other));
      other.setMargins(0, 0, 30, 30);
      // A 30 by 30 box starting at -10 holds the car entirely, and the check holds in both
      // directions.
      other.setPosition(-10, -10);
      assertTrue(car.overlaps(other));
      assertTrue(other.overlaps(car));
   }
}
