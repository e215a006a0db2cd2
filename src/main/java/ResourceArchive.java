import java.io.InputStream;

class ResourceArchive
{
   public int count;
   public String[] names;
   public int[] sizes;
   private short[][] tables;

   /** Constructor.
    * @param resfile resource header file
    * @param binfile resource binary file
    */
   public ResourceArchive(String resfile, String binfile)
   {
      System.out.println(resfile + " " + binfile);
      load(resfile, binfile);
   }

   /** Release resources */
   public void release()
   {
      for (int i = 0; i < count; i++)
      {
         // count is left unchanged while names is dropped, so findTable must not be called after
         // this.
         tables[i] = null;
      }
      tables = null;
      sizes = null;
      names = null;
      System.gc();
   }

   /**
    * Reads a CR LF terminated ASCII decimal number. The stream must contain a CR, because -1 never
    * ends the loop.
    */
   private int readNumber(InputStream in) throws Exception
   {
      int number = 0;
      int c;

      do
      {
         c = in.read();
         if (c != 13)
         {
            number = number * 10 + c - 48;
         }
      }
      while (c != 13);

      // consume the 0A after 0D
      in.read();

      return number;
   }

   /**
    * Reads one CR LF terminated line of single-byte characters.
    */
   private String readLine(InputStream in) throws Exception
   {
      String txt = "";
      int c;

      do
      {
         c = in.read();
         if (c != 13)
         {
            txt += (char) c;
         }
      }
      while (c != 13);

      // consume the 0A after 0D
      in.read();

      return txt;
   }

   /**
    * Loads data area `binfile' into memory.
    * @param resfile resource header file
    * @param binfile resource binary file
    */
   public void load(String resfile, String binfile)
   {
      // `resfile' lists the names and sizes of the tables, `binfile' holds
      // each table as a colour palette followed by nibble-packed indexes.
      try
      {
         InputStream spriteHeadln = resfile.getClass().getResourceAsStream("/" + resfile);
         InputStream spriteDatain;
         count = readNumber(spriteHeadln);
         names = new String[count];
         sizes = new int[count];
         // If reading stops early, the remaining entries stay null.
         tables = new short[count][];

         for (int i = 0; i < count; i++)
         {
            names[i] = readLine(spriteHeadln);
            sizes[i] = readNumber(spriteHeadln);
         }
         spriteHeadln.close();

         // Read data area: sprites
         spriteDatain = resfile.getClass().getResourceAsStream("/" + binfile);

         for (int i = 0; i < count; i++)
         {
            System.gc();
            int cnt = spriteDatain.read();
            short[] colors = new short[cnt];
            for (int j = 0; j < cnt; j++)
            {
               // Palette entries are stored low byte first.
               colors[j] = (short) (spriteDatain.read() | (spriteDatain.read() << 8));
            }
            // each remaining byte holds two palette indexes, one per nibble
            cnt = ((sizes[i] - (1 + (cnt << 1))) << 1) >> 1;
            tables[i] = new short[cnt << 1];
            for (int j = 0; j < (cnt << 1); j += 2)
            {
               int b = spriteDatain.read();
               // The low nibble is the first of each pair.
               tables[i][j] = colors[b & 0x0F];
               tables[i][j + 1] = colors[(b >> 4) & 0xf];
            }
         }
         spriteDatain.close();
      }
      catch (Exception e)
      {
      }
   }

   /**
    * Finds the table specified by `name'.
    * @param name name of the table
    * @return the table, or null if there is none with that name
    */
   public short[] findTable(String name)
   {
      System.out.print(name);
      for (int i = 0; i < count; i++)
      {
         if (name.equals(names[i]))
         {
            return tables[i];
         }
      }
      System.out.println(name + " not found.");
      return null;
   }
}
