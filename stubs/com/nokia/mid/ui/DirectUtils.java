// Stand-in for the Nokia UI API's DirectUtils, which no registry serves: DirectGraphics that really
// draws on a MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
   public static DirectGraphics getDirectGraphics(final Graphics g)
   {
      return new DirectGraphics()
      {
         // Manipulation is ignored and every format is read as 4444, where Nokia's call flips or
         // rotates by manipulation and decodes the given format.
         public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
         {
            int[] argb = new int[width * height];
            for (int row = 0; row < height; row++)
            {
               for (int col = 0; col < width; col++)
               {
                  int p = pixels[offset + row * scanlength + col];
                  // Each nibble n widens to n * 17, so 0xF becomes 0xFF.
                  int a = transparency ? ((p >> 12) & 0xF) * 17 : 255;
                  argb[row * width + col] = (a << 24) | (((p >> 8) & 0xF) * 17 << 16) | (((p >> 4) & 0xF) * 17 << 8) | ((p & 0xF) * 17);
               }
            }
            // An image is clipped by the Graphics, so sprites partly or wholly off screen are fine.
            g.drawImage(Image.createRGBImage(argb, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT);
         }

         public void setARGBColor(int argbColor)
         {
            // Alpha is dropped, so colours paint opaque, unlike Nokia's, which keeps the alpha.
            g.setColor(argbColor & 0xFFFFFF);
         }
      };
   }
}
