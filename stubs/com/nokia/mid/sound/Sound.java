// Stand-in for the Nokia UI API's Sound, which no registry serves: the phone's speaker is a device
// part, so each call only prints a line.
package com.nokia.mid.sound;

public class Sound
{
   private final int length;

   public Sound(byte[] data, int type)
   {
      length = data.length;
      System.out.println("Sound(" + length + " bytes, type " + type + ")");
   }

   public void setGain(int gain)
   {
      System.out.println("Sound.setGain(" + gain + ")");
   }

   /**
    * This only prints, where the Nokia Sound plays the data on the speaker.
    */
   public void play(int loop)
   {
      System.out.println("Sound.play(" + loop + "): " + length + " bytes");
   }
}
