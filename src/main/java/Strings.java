/**
 * Keeps the string table read through StreamUtil in a static array and serves its entries by
 * index. load replaces any earlier table, and getString returns "langfault" when nothing is loaded
 * or the index is past the end.
 */
public final class Strings extends BaseCanvas
{

  private static String[] strings;

  public static void load() throws Exception
  {
    if(strings != null)
      releaseStrings();
    strings = loadStrings();
  }

  private static void releaseStrings()
  {
    if(strings != null)
    {
      for(int i = 0; i < strings.length; i++)
        strings[i] = null;
      strings = null;
    }
  }

  public static boolean isLoaded() {
    if (strings != null) {
      return true;
    }

    return false;
  }

  public static String getString(int index)
  {
    if(strings == null || index >= strings.length)
      return "langfault";

    return strings[index];
  }

  private static String[] loadStrings() throws Exception
  {
    // The first read loads the string block, which sets the count.
    StreamUtil.readString(0);
    String[] newstrings = new String[StreamUtil.count];

    for(int i = 0; i < newstrings.length; i++) {
      newstrings[i] = StreamUtil.readString(i);
      // Progress is reported in 256ths: entry 50 of 200 reports 64.
      Progress.setProgress((i << 8) / newstrings.length);
    }

    Progress.finish();

    int index;

    // replace the %L and %R placeholders in string 22
    do
    {
      // Each pass replaces the first %L found after position 0 with string 136, or with 137 when
      // softkeysReversed is set, and the loop repeats until none is found.
      if((index = newstrings[22].indexOf("%L")) > 0)
        newstrings[22] = (newstrings[22].substring(0, index)) +
            newstrings[GameCanvas2.softkeysReversed ? 137 : 136] +
            (newstrings[22].substring(index + 2));
    } while(index > 0);

    do
    {
      // %R takes the other one of the two strings, by the same rule.
      if((index = newstrings[22].indexOf("%R")) > 0)
        newstrings[22] = (newstrings[22].substring(0, index)) +
            newstrings[GameCanvas2.softkeysReversed ? 136 : 137] +
            (newstrings[22].substring(index + 2));
    } while(index > 0);

    return newstrings;
  }
}
