// Stand-in for the Nokia UI API's DeviceControl, which no registry serves: the phone's backlight and
// vibrator are device parts, so each call only prints a line.
package com.nokia.mid.ui;

public class DeviceControl
{
   /**
    * These only print, where Nokia's switch the backlight and run the vibrator.
    */
   public static void setLights(int num, int level)
   {
      System.out.println("DeviceControl.setLights(" + num + ", " + level + ")");
   }

   public static void startVibra(int freq, long duration)
   {
      System.out.println("DeviceControl.startVibra(" + freq + ", " + duration + ")");
   }
}
