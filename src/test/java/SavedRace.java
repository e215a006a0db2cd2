/*
 * Builds an 83-byte cup-race record for tests and writes it as the only record of the store "pos".
 * The constructor fills the player fields and then one 10-byte slot for each opponent, and store()
 * writes the bytes out.
 */
import javax.microedition.rms.RecordStore;

/** Writes a cup race into the record store "pos" in the layout that GameState.saveGame writes. */
class SavedRace
{
   final byte[] data = new byte[83];

   SavedRace(int course, int lapIndex, int time, int points, int raceDistance, int[] opponentPositions)
   {
      data[0] = (byte) lapIndex;
      data[1] = (byte) opponentPositions.length;
      put(6, 250); // speed
      put(10, time);
      put(14, points);
      put(22, raceDistance);
      data[30] = (byte) lapIndex;
      data[31] = (byte) course;
      // Slots start at 34 and step by 10, so the fourth opponent (i = 3) ends at byte 82, the last
      // one in the array; a fifth would run past it.
      for (int i = 0; i < opponentPositions.length; i++)
      {
         put(34 + i * 10, 10); // speed
         put(38 + i * 10, opponentPositions[i]);
         data[42 + i * 10] = (byte) (i % 2 == 0 ? -35 : 35);
         data[43 + i * 10] = (byte) (i % 2 == 0 ? -1 : 1);
      }
   }

   private void put(int at, int value)
   {
      for (int i = 0; i < 4; i++)
      {
         // Writes big-endian, high byte first, so 250 is stored as 0, 0, 0, -6.
         data[at + i] = (byte) (value >>> (24 - 8 * i));
      }
   }

   void store() throws Exception
   {
      RecordStore store = RecordStore.openRecordStore("pos", true);
      // Replacing record 1 keeps the store at one record instead of adding a second.
      if (store.getNumRecords() > 0)
      {
         store.setRecord(1, data, 0, data.length);
      }
      else
      {
         store.addRecord(data, 0, data.length);
      }
      store.closeRecordStore();
   }
}
