/*
 * Reads item, key and category tables from a binary stream into static arrays and builds SaveState
 * item objects from them. load must run first, because every other method reads those arrays. Each
 * item becomes a 16-slot int row: slot 0 is the string id used as its label, slots 2 to 5 are
 * packed stat pairs, slot 9 is a category bit mask and slot 11 a group value. findKeyItem and
 * findItemByMask search the rows and pass the matching index to createItem.
 */
package unnamed;

import game.HG;

import java.io.DataInputStream;
import java.io.IOException;

public class ItemTable {

    /**
     * Five ints per category: a value built by AppUtil.packRgb from three bytes, then four signed
     * bytes, read back by getCategoryData at 5 * category + prop.
     */
    private static int[] categoryData = null;
    private static int[][] itemInfo = null;
    private static int[] itemKeys = null;
    private static short[] itemFlags = null;

    public static void load(DataInputStream input) throws IOException {
        int i = 0;
        
        short keysCount = input.readShort();
        itemKeys = new int[keysCount];
        itemFlags = new short[keysCount];
        
        while (i < keysCount) {
        	// The byte is shifted into bits 16 and up, and the short is masked to 16 bits so its
        	// sign does not spread. Byte 2 and short -1 give 0x2FFFF.
        	itemKeys[i] = input.readByte() << 16 | input.readShort() & 0xFFFF;
        	itemFlags[i] = input.readShort();
        	i++;
        }
        
        short categoryCount = input.readShort();
        categoryData = new int[categoryCount * 5];
        i = 0;
        // Each pass fills one category's five slots, so i steps by 5 up to categoryCount * 5. Java
        // evaluates the three packRgb arguments left to right, matching the stream order.
        while (i < categoryCount * 5) {
        	categoryData[i++] = AppUtil.packRgb(input.readByte(), input.readByte(), input.readByte());
            categoryData[i++] = input.readByte();
            categoryData[i++] = input.readByte();
            categoryData[i++] = input.readByte();
            categoryData[i++] = input.readByte();
        }

        // value not used
        input.readShort();
        short itemsCount = input.readShort();
        itemInfo = new int[itemsCount][];
        HG.logWarning("items: " + itemsCount);

        for (i = 0; i < itemsCount; ++i) {
            // Only slots 0 to 11 are filled; slots 12 to 15 stay 0.
            int[] itemArray = itemInfo[i] = new int[16];

        	itemArray[0] = input.readInt();
        	itemArray[1] = input.readInt(); 

        	short strLeft = input.readShort();
        	short strRight = input.readShort();
        	short intLeft = input.readShort();
        	short intRight = input.readShort();
        	short agiLeft = input.readShort();
        	short agiRight = input.readShort();
        	short mpLeft = input.readShort();
        	short mpRight = input.readShort();

			// A stat pair is packed into one int. The left short fills the low half and the right
			// short is shifted into the high half, or left out when it is -1. A left value of -1
			// makes the whole slot -1. Example: left 5 and right 3 give 5 | 3 << 16 = 196613.
			itemArray[2] = strLeft == -1 ? -1 : (
	    		(strLeft  << 0) | 
	    		(strRight == -1 ? 0 : (
	    		(strRight << 16)
	    		))
	    	);

	    	itemArray[3] = intLeft == -1 ? -1 : (
	    		(intLeft  << 0) | 
	    		(intRight == -1 ? 0 : (
	    		(intRight << 16)
	    		))
	    	);

	    	itemArray[4] = agiLeft == -1 ? -1 : (
	    		(agiLeft  << 0) | 
	    		(agiRight == -1 ? 0 : (
	    		(agiRight << 16)
	    		))
	    	);

	    	itemArray[5] = mpLeft == -1 ? -1 : (
	    		(mpLeft  << 0) | 
	    		(mpRight == -1 ? 0 : (
	    		(mpRight << 16)
	    		))
	    	);

	    	// Slot 8 selects special cases in the searches: 2 marks candidates for findKeyItem,
	    	// and 4 makes findItemByMask check SkillTables.
	    	itemArray[6] = input.readShort();
        	itemArray[7] = input.readByte();
        	itemArray[8] = input.readByte();

        	// A category of -1 gives mask 0, so findItemByMask never picks the item. Otherwise
        	// category n becomes bit n, so 3 gives 8.
        	byte category = input.readByte();
        	itemArray[9] = category == -1 ? 0 : (
        		(1 << category)
        	);

        	// Slot 11 is compared with findKeyItem's group argument and passed to SkillTables by
        	// findItemByMask.
        	itemArray[10] = input.readByte();
        	itemArray[11] = input.readShort();
        }
	}
	

    /**
     * Shifts n right one bit at a time and returns the position of the first 1 bit, looking only
     * at the low 24 bits. n = 12 (binary 1100) returns 2, while 0 or a value with no bit below 24
     * returns -1. For categories 0 to 23 it reverses the 1 << category mask built in load.
     */
    public static int lowestSetBitIndex(int n) {
        for (int i = 0; i < 24; i++) {
            if ((n & 0x01) == 1) {
                return i;
            }
            n >>= 1;
        }
        return -1;
    }
        public static int getItemCount() {
            return itemInfo.length;
        }

        public static int getItemInfo(int itemID, int prop) {
            return itemInfo[itemID][prop];
        }

        public static int getCategoryData(int category, int prop) {
            return categoryData[5 * category + prop];
        }



        /**
         * Scans from the last item down and returns the highest-indexed item whose slot 8 is 2 and
         * slot 11 equals group, or null when none matches.
         */
        public static SaveState findKeyItem(int group) {
            for (int i = itemInfo.length; --i >= 0;) {
                int[] item = itemInfo[i];

                    if (item[8] == 2 && 
                    	item[11] == group) {
                    return createItem(i);
                }
            }

            return null;
        }


        /**
         * An item qualifies when its slot-9 mask shares a bit with categoryMask and, if its slot 8
         * is 4, SkillTables.count of slot 11 is below SkillTables.get(slot 11, 12). The first pass
         * counts the qualifying items, and that count becomes AppUtil.randomBelow(count) + 1. The
         * second pass scans in the same order and returns the match at which the counter reaches
         * zero. Example: three matches and a counter of 2 return the second match, counting down
         * from the highest index.
         */
        public static SaveState findItemByMask(int level, int tier, int categoryMask) {
            int itemCount = 0;
            int pass;
            int i;

            // first pass counts the matching items, second pass picks a random one of them
            for (pass = 0; pass < 2;) {
                for (i = itemInfo.length; --i >= 0;) {
                 int[] item = itemInfo[i];
                   if ((categoryMask & item[9]) != 0) {
                            if (item[8] != 4
                                   || SkillTables.count(item[11]) < SkillTables.get(item[11], 12)) {
                         switch (pass) {
                             case 0:
                            	   itemCount++;
                                 break;

                             case 1:
                                 if (--itemCount <= 0) {
                                     return createItem(toIndex(i));
                                 }

                                 break;
                         }
                       }
                   }
                }
                
                // pass++ yields its old value, so this block runs once, between the passes.
                // Breaking out when nothing matched skips the second pass and returns null.
                if (pass++ == 0) {
                	if (itemCount == 0) {
                		break;
                	}
                	itemCount = AppUtil.randomBelow(itemCount) + 1;
                }
            }

            return null;
        }

        public static int toIndex(int i) {
            return i;
        }



        /**
         * Reads an int item id and then a byte count. count is set here because createItem does
         * not set it.
         */
        public static SaveState readItem(DataInputStream input) throws IOException {
            SaveState item = createItem(input.readInt());

            item.count = input.readByte();
            return item;
        }

        /**
         * Only the low 16 bits of itemID index the table, but the full value is kept in itemId.
         * The SaveState holds the table row array itself, so changes to its values change the
         * table.
         */
        public static SaveState createItem(int itemID) {
            SaveState item = new SaveState();
            item.itemId = itemID;
            item.values = itemInfo[itemID & 0xffff];
            item.label = Language.getString(item.values[0]);
            return item;
        }
    }
