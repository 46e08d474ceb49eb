/*
 * Loads the fixed table of 86 UI strings from a resource written as two modified-UTF strings,
 * cutting the first into pieces whose lengths are the chars of the second. Any count other than 86
 * throws IOException and leaves the table as it was.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StringTable {
   public static String[] strings = new String[86];
   private static final StringTable loader = new StringTable();

   // The resource holds all strings concatenated, followed by a string whose chars are the lengths.
   public static final void load(String path) throws IOException {
      InputStream in;
      if ((in = loader.getClass().getResourceAsStream(path)) == null) {
         throw new IOException(path + ": File not found");
      } else {
         DataInputStream data = new DataInputStream(in);
         String text;
         String lengths;
         try {
            text = data.readUTF();
            lengths = data.readUTF();
         } finally {
            data.close();
         }

         int stringCount = lengths.length();
         if (stringCount != 86) {
            throw new IOException("Wrong string count: " + stringCount);
         } else {
            int offset = 0;

            for(int i = 0; i < 86; ++i) {
               int length = lengths.charAt(i) & '\uffff';
               // For example, text "HiYou" with length chars 2 and 3 gives "Hi" and then "You".
               strings[i] = text.substring(offset, offset + length);
               offset += length;
            }

         }
      }
   }
}
