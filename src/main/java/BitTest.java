/**
 * Reports whether value and mask share at least one set bit.
 */
public final class BitTest {
   public static final boolean hasBits(int value, int mask) {
      if((value & mask) != 0) {
         return true;
      }

      return false;
   }
}
