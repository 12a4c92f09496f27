import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Polls key state once per frame; bit i of the masks corresponds to keyMap[i], so only the first
 * 32 entries can be reported.
 */
public final class KeyInput extends BaseCanvas implements CommandListener {
   public static int pressedKeys;
   public static int heldKeys;
   public static boolean repeatEnabled = true;
   // keys that auto-repeat while held
   private static final boolean[] REPEATABLE = new boolean[]{true, true, true, true, false, false, false, false, false, true, false, true, false, true, false, true, false, false, false, false};
   public static boolean[] keyDown = new boolean[keyMap.length];
   private static boolean[] current = new boolean[keyMap.length];
   private static boolean[] previous = new boolean[keyMap.length];
   private static int[] repeatTimers = new int[keyMap.length];
   public static int lastKeyCode;
   public static boolean digitCaptureEnabled;
   public static int[] digits = new int[8];
   public static int digitCount;
   public static long lastDigitTime;
   private static boolean enabled = true;

   private KeyInput() {
   }

   public static void setActive(boolean enabled) {
      KeyInput.enabled = enabled;
      if(!KeyInput.enabled) {
         reset();
      }

   }

   /**
    * Call once per frame; a key counts as pressed only in the frame where it goes from up to down.
    */
   public static void poll() {
      int index;
      if(!enabled) {
         return;
      } else {
         if(digitCaptureEnabled) {
            if(lastKeyCode != 0) {
               lastDigitTime = MainCanvas.lastTickTime;
               // key codes 0x30..0x3F carry a digit in the low nibble
               if((lastKeyCode & 240) == 48 && digitCount < digits.length) {
                  digits[digitCount++] = lastKeyCode & 15;
               }

               lastKeyCode = 0;
            } else if(MainCanvas.lastTickTime - lastDigitTime > 4000L) {
               digitCount = 0;
            }
         }

         pressedKeys = 0;
         heldKeys = 0;

         for(index = 0; index < keyDown.length; ++index) {
            previous[index] = current[index];
            current[index] = keyDown[index];
            if(current[index] && REPEATABLE[index] && repeatEnabled) {
               // MainCanvas.stateTimer, the time since the last tick, counts down the repeat delay;
               // a new key press starts at 240 and each repeat reloads 120.
               repeatTimers[index] = (int)(repeatTimers[index] - MainCanvas.stateTimer);
               if(repeatTimers[index] < 0) {
                  // report the held key as newly pressed again
                  previous[index] = false;
                  repeatTimers[index] = 120;
               }
            }

            if(current[index]) {
               heldKeys |= 1 << index;
            }

            if(current[index] && !previous[index]) {
               pressedKeys |= 1 << index;
            }
         }

         // Entries 5 and 6 come only from commands, which have no key-up event, so they are
         // cleared here and report one press per command.
         keyDown[5] = false;
         keyDown[6] = false;
         previous[5] = false;
         previous[6] = false;
      }
   }

   public static void reset() {
      for(int index = 0; index < keyDown.length; ++index) {
         previous[index] = false;
         current[index] = false;
         keyDown[index] = false;
      }

      for(int index = 0; index < digits.length; ++index) {
         digits[index] = 0;
      }

      digitCount = 0;
      lastKeyCode = 0;
      pressedKeys = 0;
      heldKeys = 0;
   }

   public static boolean isHeld(int mask) {
      if(!enabled) {
         return false;
      } else if((heldKeys & mask) != 0) {
         return true;
      } else {
         return false;
      }
   }

   public static boolean pressed(int mask) {
      if(!enabled) {
         return false;
      } else if((pressedKeys & mask) != 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Sets every entry whose code matches, so duplicate codes in keyMap all go down together.
    */
   public static void onKeyDown(int keyCode) {
      if(enabled) {
         lastKeyCode = keyCode;

         for(int index = 0; index < keyMap.length; ++index) {
            if(keyCode == keyMap[index]) {
               keyDown[index] = true;
               // First repeat fires after 240, later ones every 120 (see poll).
               repeatTimers[index] = 240;
            }
         }

      }
   }

   public static void release(int keyCode) {
      if(enabled) {
         for(int index = 0; index < keyMap.length; ++index) {
            if(keyCode == keyMap[index]) {
               keyDown[index] = false;
            }
         }

      }
   }

   /**
    * Maps command type 4 to entry 5 and type 2 to entry 6; other types are ignored.
    */
   public final void commandAction(Command command, Displayable displayable) {
      if(command.getCommandType() == 4) {
         onKeyDown(keyMap[5]);
      } else if(command.getCommandType() == 2) {
         onKeyDown(keyMap[6]);
      }

   }
}
