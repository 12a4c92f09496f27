/*
 * Loads byte data by numeric id, either from a record store or from a bundled per-language
 * resource, and tracks which of five languages is active. init skips a header in /resources.dat,
 * fills the fixed language and entry tables, then picks a language from application properties or
 * the device locale. setMidlet has to run first for that property lookup. load goes through
 * openSource, which prefers a record store for entries flagged as stored and otherwise opens the
 * language file of the current languageIndex.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class ResourceLoader {
   private static MIDlet midlet;
   private static int languageIndex;
   private static String[] languageFiles;
   private static String[] languageCodes;
   private static String[] languageNames;
   private static int entryCount;
   private static short[] entryIds;
   private static short[] entryFlags;
   private static String[] entryNames;

   public static void init() {
      // A missing resource yields a null stream, and the read failure that follows is swallowed by
      // the outer catch.
      DataInputStream input = new DataInputStream(openResource("/resources.dat"));

      try {
         try {
            // These three bytes and the short are read only to move past them, and their values
            // are not kept.
            input.readUnsignedByte();
            input.readUnsignedByte();
            input.readUnsignedByte();
            input.readUnsignedShort();
            languageFiles = new String[5];
            languageFiles[0] = "_0.lng";
            languageFiles[1] = "Small_" + "fr/_0.lng";
            languageFiles[2] = "Small_" + "it/_0.lng";
            languageFiles[3] = "Small_" + "de/_0.lng";
            languageFiles[4] = "Small_" + "es/_0.lng";
            StreamUtil.readData(input);
            input.readUnsignedShort();
            languageCodes = new String[5];
            languageNames = new String[5];

            for(int index = 0; index < languageCodes.length; ++index) {
               languageCodes[index] = "en";
               languageNames[index] = "English";
            }

            languageCodes[0] = "en";
            languageNames[0] = "Englisch";
            languageCodes[1] = "fr";
            languageNames[1] = "French";
            languageCodes[2] = "it";
            languageNames[2] = "Italy";
            languageCodes[3] = "de";
            languageNames[3] = "Deutsch";
            languageCodes[4] = "es";
            languageNames[4] = "Espane";
            // Any bytes left after the language block give a single entry with id 0 and no flags.
            // An exhausted stream gives no entries. Either way isStoredEntry returns false for
            // every id.
            if(input.available() > 0) {
               entryCount = 1;
               if(entryCount > 0) {
                  entryIds = new short[entryCount];
                  entryFlags = new short[entryCount];
                  entryNames = new String[entryCount];

                  for(int index = 0; index < entryCount; ++index) {
                     entryIds[index] = 0;
                     entryFlags[index] = 0;
                     if((entryFlags[index] & -32768) != 0) {
                        entryNames[index] = "";
                     }
                  }
               }
            } else {
               entryCount = 0;
            }
         } finally {
            close(input);
         }
      } catch (Exception e) {
         ;
      }

      // Runs even when reading failed, because the catch above does not return.
      setLanguage(detectLanguage());
   }

   /**
    * Linear search of entryIds, returning -1 when the id is absent.
    */
   private static int findEntry(int id) {
      for(int index = 0; index < entryCount; ++index) {
         if(entryIds[index] == id) {
            return index;
         }
      }

      return -1;
   }

   private static boolean isStoredEntry(int id) {
      int index = findEntry(id);
      if(index < 0) {
         return false;
      } else if((entryFlags[index] & 3) != 0) {
         return true;
      } else {
         return false;
      }
   }

   private static String detectLanguage() {
      try {
         String locale;
         try {
            // Each source is asked only if the previous one gave null. If midlet was never set,
            // the call throws, the catch clears locale and the device property is never consulted.
            locale = midlet.getAppProperty("Locale");
            if(locale == null) {
               locale = midlet.getAppProperty("Force-Locale");
            }

            if(locale == null) {
               locale = System.getProperty("microedition.locale");
            }
         } catch (Exception e) {
            locale = null;
         }

         if(locale == null) {
            // The placeholder matches no code, so it ends at index 0, "en".
            locale = "no locale";
         }

         int index = indexOfLanguage(locale);
         // fall back to the part before '-', e.g. "de" of "de-DE"
         if(index < 0 && locale.indexOf(45) >= 0) {
            String language = locale.substring(0, locale.indexOf(45));
            index = indexOfLanguage(language);
         }

         if(index < 0) {
            index = 0;
         }

         return languageCodes[index];
      } catch (ArrayIndexOutOfBoundsException e) {
         return "en";
      }
   }

   private static String currentLanguage() {
      return languageCodes[languageIndex];
   }

   /**
    * Accepts only one of the five codes; anything else leaves languageIndex unchanged and returns
    * false.
    */
   public static boolean setLanguage(String language) {
      int index = indexOfLanguage(language);
      if(index >= 0) {
         languageIndex = index;
         return true;
      } else {
         return false;
      }
   }

   public static final void close(InputStream stream) {
      try {
         stream.close();
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Tries the store named for the given language, or the current one when null, then the store
    * name with no language suffix.
    */
   private static Object openStore(int id, String language) {
      RecordStore store;
      if((store = openRecordStore(storeName(id, language == null ? currentLanguage() : language))) == null) {
         store = openRecordStore(storeName(id, null));
      }

      return store;
   }

   /**
    * The file is chosen by languageIndex alone, and the id plays no part.
    */
   private static Object openLanguageFile(int id) {
      return openResource(languageFiles[languageIndex]);
   }

   private static Object openSource(int id, String language) {
      Object source = null;
      if(isStoredEntry(id)) {
         source = openStore(id, language);
         if(source != null) {
            return source;
         }
      }

      // With a null language, a missing store falls back to the bundled language file. With a
      // language given, the result is the store or null.
      return language == null?openLanguageFile(id):source;
   }

   /**
    * Each reader consumes and closes its source. The result is null when nothing could be opened
    * or read.
    */
   public static byte[] load(int id) {
      Object source;
      return (source = openSource(id, null)) == null?null:(source instanceof InputStream?readAll((InputStream)source):(source instanceof RecordStore?readRecord((RecordStore)source):null));
   }

   // record store names are limited to 32 characters
   private static String storeName(int id, String language) {
      String name = languageFiles[id];
      String separator = "";
      if(language == null) {
         language = "";
      }

      // Example: id 1 with language "fr" gives a limit of 29, so "Small_fr/_0.lng" (15 characters)
      // stays whole and the name becomes "Small_fr/_0.lngfr".
      int maxLength = 31 - language.length() - separator.length();
      if(name.length() > maxLength) {
         name = name.substring(0, maxLength);
      }

      return name + separator + language;
   }

   private static RecordStore openRecordStore(String name) {
      try {
         return RecordStore.openRecordStore(name, false);
      } catch (Exception e) {
         return null;
      }
   }

   private static void closeStore(Object source) {
      try {
         if(source instanceof RecordStore) {
            ((RecordStore)source).closeRecordStore();
         }
      } catch (Exception e) {
         ;
      }

   }

   private static byte[] readRecord(RecordStore store) {
      byte[] data = null;

      try {
         // Record ids start at 1, so this fetches the first record. Any failure returns null, and
         // the store is closed either way.
         data = store.getRecord(1);
         return data;
      } catch (Exception e) {
         return data;
      } finally {
         closeStore(store);
      }
   }

   private static byte[] readAll(InputStream stream) {
      byte[] data = null;
      DataInputStream input = new DataInputStream(stream);
      // Example: a 2500-byte stream read as 1000, 1000 and 500 bytes grows data to 1000, 2000 and
      // 2500 bytes, copying the old contents each time.
      byte[] buffer = new byte[1000];

      try {
         try {
            // An empty stream makes the first read return -1, so the array size is negative and
            // the exception leaves data null.
            data = new byte[input.read(buffer)];
            System.arraycopy(buffer, 0, data, 0, data.length);

            int read;
            while((read = input.read(buffer)) != -1) {
               byte[] grown;
               System.arraycopy(data, 0, grown = new byte[data.length + read], 0, data.length);
               System.arraycopy(buffer, 0, grown, data.length, read);
               data = grown;
            }
         } finally {
            close(input);
         }
      } catch (Exception e) {
         data = null;
      }

      return data;
   }

   private static InputStream openResource(String path) {
      // getResourceAsStream returns null for a missing path, and load passes that on as a null
      // result.
      return Sushi.instance.getClass().getResourceAsStream(path);
   }

   private static int indexOfLanguage(String language) {
      for(int index = 0; index < languageCodes.length; ++index) {
         if(languageCodes[index].equals(language)) {
            return index;
         }
      }

      return -1;
   }

   /**
    * Must be set before init so detectLanguage can read the application properties.
    */
   public static void setMidlet(MIDlet midlet) {
      ResourceLoader.midlet = midlet;
   }
}
