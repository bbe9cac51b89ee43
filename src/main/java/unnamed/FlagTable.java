/*
 * Turns raw key presses into per-frame actions. setFlag records presses and releases in bit masks
 * indexed by key-table position. updateFlags folds those masks into the held set once per frame,
 * then walks the key maps and fires press, repeat, double-tap and release callbacks on HG.
 * remapTables must run once before this, because the maps start out holding key codes and are
 * rewritten to key-table positions. The masks are static, so every caller shares one input state,
 * and a handled callback latches every held key for release.
 */
package unnamed;

import game.HG;

public final class FlagTable {
   private static int heldMask = 0;
   private static int pressedMask = 0;
   private static int newlyPressedMask = 0;
   private static int pendingReleaseMask = 0;
   private static int activeMask = 0;
   private static int previousMask = 0;
   private static int pendingMask = 0;
   private static int lastMask = 0;
   private static int stickyMask = 0;
   private static int toggleMask = 0;
   private static int repeatMask = 0;
   private static int queuedMask = 0;
   public static int lastKey = 0;

   public FlagTable() {}

   /**
    * Rewrites each key map's entries from slot 3 onward, turning key codes into key-table
    * positions, and leaves slots 0 to 2 alone. Running it a second time would look up positions as
    * if they were codes.
    */
   public static void remapTables() {
      int mapIndex = GameConstants.keyMaps.length;

      while(true) {
         --mapIndex;
         if(mapIndex < 0) {
            return;
         }

         int[] keyMap = GameConstants.keyMaps[mapIndex];
         int keyIndex = keyMap.length;

         while(true) {
            --keyIndex;
            if(keyIndex < 3) {
               break;
            }

            keyMap[keyIndex] = findTableIndex(keyMap[keyIndex]);
         }
      }
   }

   public static void updateFlags() {
      previousMask = activeMask;
      activeMask = 0;
      // New presses join the held set before releases are applied. A key pressed and released
      // within one frame therefore still counts as held for this update, and its pending release
      // clears it on the next update, when newlyPressedMask is zero.
      heldMask |= newlyPressedMask;
      if(pendingReleaseMask != 0) {
         pendingReleaseMask &= heldMask;
         int cleared = pendingReleaseMask & ~newlyPressedMask;
         pendingReleaseMask &= ~cleared;
         heldMask &= ~cleared;
      }

      newlyPressedMask = 0;
      int held = heldMask;
      int i = GameConstants.keyMaps.length;

      // Maps are scanned from last to first. A handled callback ends the scan, so lower-numbered
      // maps are not processed and their activeMask bits stay unset this frame.
      while (--i >= 0) {
         boolean handled = false;
         boolean found = false;
         boolean wasActive = (previousMask & 1 << i) != 0 && (pendingReleaseMask & 1 << i) == 0;
         int[] keyMap = GameConstants.keyMaps[i];
         int mapFlags = keyMap[1];
         int keyIndex = keyMap.length;

         while (true) {
            --keyIndex;
            if(keyIndex < 3) {
               break;
            }

            if((held & 1 << keyMap[keyIndex]) != 0) {
               found = true;
               break;
            }
         }

         if(found) {
            activeMask |= 1 << i;
            int now;
            // Flag 2 repeats the press callback, with its third argument true, on every update
            // while a key of the map stays held.
            if(wasActive) {
   			     if((mapFlags & 2) != 0) {
                  handled = HG.handleKeyPress(keyMap[0], false, true);
               }
            } else {
               // Flag 4 makes a fresh press a double tap when it comes within 500 of the frame
               // stored in slot 2 by the previous press. For example, presses at frames 1000 and
               // 1400 are 400 apart, which gives a double tap. Flag 1 fires on every fresh press;
               // without it only double taps fire.
               boolean doubleTap = false;
               now = HG.frameCount;
               if((mapFlags & 4) != 0) {
               	  doubleTap = now - keyMap[2] <= 500;
                }
   			     keyMap[2] = now;
               if((mapFlags & 1) != 0 || doubleTap) {
   			        handled = HG.handleKeyPress(keyMap[0], doubleTap, false);
               }
            }
         } else if(wasActive) {
            handled = HG.handleKeyRelease(keyMap[0]);
         }

         // Latching marks every held key for release, so after a handled action the keys must be
         // pressed again to act.
         if(handled) {
            latchFlags();
            return;
         }
      }
   }

   /**
    * keyCodes holds pairs of key code and name string id, and only even positions are compared.
    * The result is the pair number, e.g. a match at position 6 gives 3, or -1 when the code is
    * absent.
    */
   public static int findTableIndex(int keyCode) {
      int index = GameConstants.keyCodes.length;

      do {
         index -= 2;
         if(index < 0) {
            return -1;
         }
      } while(GameConstants.keyCodes[index] != keyCode);

      return index >> 1;
   }

   /**
    * A press first latches all held keys for release, so after the next update only the newest key
    * stays held. For example, holding key 0 and pressing key 1 leaves bit 1 set and bit 0 cleared.
    * A release only marks the key; it leaves heldMask at the next updateFlags. An unknown code
    * gives index -1, and Java shifts by -1 as by 31.
    */
   public static void setFlag(int keyCode, boolean pressed) {
      int index = findTableIndex(keyCode);
      if(pressed) {
         latchFlags();
         newlyPressedMask |= 1 << index;
      } else {
         pendingReleaseMask |= 1 << index;
      }

   }

   public static void pointerEvent(int x, int y, int type) {}

   public static void latchFlags() {
      pendingReleaseMask |= heldMask | newlyPressedMask;
   }

   /**
    * Builds text such as "A, B:\nX / Y \n\n" from the names of the map's keys and the strings of
    * the group. The map needs at least one key, since the buffer is created only inside the first
    * loop.
    */
   public static String describeTable(int mapIndex, int groupIndex) {
      StringBuffer buffer = null;
      int[] keyMap = GameConstants.keyMaps[mapIndex];
      int[] group = GameConstants.keyGroups[groupIndex];

      for(int index = 3; index < keyMap.length; ++index) {
         if(buffer == null) {
            buffer = new StringBuffer();
         } else {
            buffer.append(',');
            buffer.append(' ');
         }

         buffer.append(Language.getString(GameConstants.keyCodes[keyMap[index] * 2 + 1]));
      }

      buffer.append(':');
      buffer.append('\n');
      int length = group.length;

      for(int index = 0; index < length; ++index) {
         buffer.append(Language.getString(group[index]));
         buffer.append(' ');
         if(index + 1 < length) {
            buffer.append('/');
            buffer.append(' ');
         }
      }

      buffer.append('\n');
      buffer.append('\n');
      return buffer.toString();
   }

   /**
    * Expects remapTables to have run, since slot 3 is used as a key-table position. Returns 0 when
    * the map lists no keys.
    */
   public static int getFirstKeyNameId(int mapIndex) {
      int[] keyMap = GameConstants.keyMaps[mapIndex];
      int first = 3;
      if(first < keyMap.length) {
         return GameConstants.keyCodes[keyMap[first] * 2 + 1];
      } else {
         return 0;
      }
   }

}
