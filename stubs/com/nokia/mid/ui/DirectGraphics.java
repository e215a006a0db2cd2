// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: the calls the game makes.
package com.nokia.mid.ui;

/**
 * Unlike Nokia's interface, this declares no format or flip constants, so callers pass bare
 * numbers such as 4444.
 */
public interface DirectGraphics
{
   /**
    * Draws width x height pixels of the given format, read from offset with scanlength shorts a
    * row. The game always passes format 4444: 4 bits each of alpha, red, green and blue.
    */
   void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);

   void setARGBColor(int argbColor);
}
