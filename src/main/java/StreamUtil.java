import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class StreamUtil
{
   public static int count;
   private static String[] strings;
   private static int dataOffset;

   public static final String readString(int idx)
   {
      // Strings load on first use from the block at dataOffset and stay cached until
      // readData changes the offset.
      if (strings == null) strings = loadStrings(0);
      return strings[idx];
   }

   private static void clearCache()
   {
      strings = null;
   }

   private static String[] loadStrings(int base)
   {
      String[] result = null;
      DataInputStream is = null;
		ByteArrayInputStream bais = new ByteArrayInputStream(ResourceLoader.load(dataOffset + base)); 
       is = new DataInputStream(bais);
      String str = null;
      String lengthStr = null;
      try
      {
         try
         {
            str = is.readUTF();
            lengthStr = is.readUTF();
         }
         finally
         {
            ResourceLoader.close(is);
         }
      }
      catch (IOException ex){}
      // each char of lengthStr holds the length of one string packed into str
      count = lengthStr.length();
      result = new String[count];
      int i = 0;
      for (int b = 0; b < count; b++)
      {
          // Each char is one string's length; lengths 3 and 5 over "catmouse" give "cat" and
          // "mouse".
          int sl = lengthStr.charAt(b) & 0xFFFF;
          result[b] = str.substring(i, i + sl);
          i+=sl;
      }
      return result;
   }

   public static void readData(DataInputStream stream)
      throws IOException
   {
      // The offset is unsigned, 0..65535; dropping the cache makes the next readString reload from
      // it.
      dataOffset = stream.readUnsignedShort();
      clearCache();
   }
}
