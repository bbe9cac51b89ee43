/*
 * Holds static lookup tables for the game: empty byte rows, a bonus per difficulty level, key-code
 * tables for input mapping and key names, a character set, and the names and load modes of the
 * seven text groups. Language reads the two text group tables. The names build each group's
 * resource file name, and the modes decide when a group is loaded into memory or dropped. Each
 * table is indexed by position, so entries must keep their order.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Fields of an interface are implicitly public, static and final, so implementing classes can use
 * these tables without qualification.
 */
public interface GameConstants {
    // nine rows, only the first one is allocated
    static final byte[][] emptyByteRows = new byte[][]{
            new byte[0],
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null
    };

    /**
     * One bonus per difficulty level, indexed 0 to 2, rising in steps of 10.
     */
    static final int[] difficultyLevelBonus = new int[]{
            0,
            10,
            20
    };

    // pairs of device key code and the string id of the key's name
    static final int keyCodes[] = new int[]{
			-6,
			131092,
			-7,
			131093,
			-1,
			131091,
			-3,
			131089,
			-4,
			131090,
			-2,
			131088,
			-5,
			131086,
			Canvas.KEY_NUM0,
			1,
			Canvas.KEY_NUM1,
			2,
			Canvas.KEY_NUM2,
			3,
			Canvas.KEY_NUM3,
			4,
			Canvas.KEY_NUM4,
			5,
			Canvas.KEY_NUM5,
			6,
			Canvas.KEY_NUM6,
			7,
			Canvas.KEY_NUM7,
			8,
			Canvas.KEY_NUM8,
			9,
			Canvas.KEY_NUM9,
			10,
			Canvas.KEY_STAR,
			12,
			Canvas.KEY_POUND,
			11
    };


    /**
     * Each row begins with its own index, 0 to 22, equal to its position, then two further values,
     * then the key codes for that entry. The second value is 7 in rows 2 to 6 and 1 elsewhere, and
     * the third is always 0. Row 0 lists the negative codes -5 and -6 plus every numeric, star and
     * pound key. Rows 2 to 6 pair a negative code with KEY_NUM2, 4, 6, 8 or 5. Rows 9 and 10 hold
     * two keys each, and rows 11 to 22 each hold one key, from KEY_NUM0 through KEY_POUND.
     */
    static final int[][] keyMaps = new int[][]{
            new int[]{
                    0,
                    1,
                    0,
                    -5,
                    -6,
                    Canvas.KEY_NUM0,
                    Canvas.KEY_NUM1,
                    Canvas.KEY_NUM2,
                    Canvas.KEY_NUM3,
                    Canvas.KEY_NUM4,
                    Canvas.KEY_NUM5,
                    Canvas.KEY_NUM6,
                    Canvas.KEY_NUM7,
                    Canvas.KEY_NUM8,
                    Canvas.KEY_NUM9,
                    Canvas.KEY_STAR,
                    Canvas.KEY_POUND
            },
            new int[]{
                    1,
                    1,
                    0,
                    Canvas.KEY_NUM0
            },
            new int[]{
                    2,
                    7,
                    0,
                    -1,
                    Canvas.KEY_NUM2
            },
            new int[]{
                    3,
                    7,
                    0,
                    -3,
                    Canvas.KEY_NUM4
            },
            new int[]{
                    4,
                    7,
                    0,
                    -4,
                    Canvas.KEY_NUM6
            },
            new int[]{
                    5,
                    7,
                    0,
                    -2,
                    Canvas.KEY_NUM8
            },
            new int[]{
                    6,
                    7,
                    0,
                    -5,
                    Canvas.KEY_NUM5
            },
            new int[]{
                    7,
                    1,
                    0,
                    -6
            },
            new int[]{
                    8,
                    1,
                    0,
                    -7
            },
            new int[]{
                    9,
                    1,
                    0,
                    Canvas.KEY_NUM1,
                    Canvas.KEY_NUM3
            },
            new int[]{
                    10,
                    1,
                    0,
                    Canvas.KEY_NUM7,
                    Canvas.KEY_NUM9
            },
            new int[]{
                    11,
                    1,
                    0,
                    Canvas.KEY_NUM0
            },
            new int[]{
                    12,
                    1,
                    0,
                    Canvas.KEY_NUM1
            },
            new int[]{
                    13,
                    1,
                    0,
                    Canvas.KEY_NUM2
            },
            new int[]{
                    14,
                    1,
                    0,
                    Canvas.KEY_NUM3
            },
            new int[]{
                    15,
                    1,
                    0,
                    Canvas.KEY_NUM4
            },
            new int[]{
                    16,
                    1,
                    0,
                    Canvas.KEY_NUM5
            },
            new int[]{
                    17,
                    1,
                    0,
                    Canvas.KEY_NUM6
            },
            new int[]{
                    18,
                    1,
                    0,
                    Canvas.KEY_NUM7
            },
            new int[]{
                    19,
                    1,
                    0,
                    Canvas.KEY_NUM8
            },
            new int[]{
                    20,
                    1,
                    0,
                    Canvas.KEY_NUM9
            },
            new int[]{
                    21,
                    1,
                    0,
                    Canvas.KEY_STAR
            },
            new int[]{
                    22,
                    1,
                    0,
                    Canvas.KEY_POUND
            }
    };

    /**
     * Fourteen rows of differing length. Row 0 holds five large constants, and rows 1 to 10 hold
     * one each. Row 11 pairs KEY_NUM0 with a large constant, row 12 is empty and row 13 holds the
     * small values 14 and 15. Any loop over a row must therefore use that row's own length.
     */
    static final int[][] keyGroups = new int[][]{
            new int[]{
                    131099,
                    131102,
                    131109,
                    131108,
                    131106
            },
            new int[]{
                    131114
            },
            new int[]{
                    131111
            },
            new int[]{
                    131112
            },
            new int[]{
                    131113
            },
            new int[]{
                    131100
            },
            new int[]{
                    131110
            },
            new int[]{
                    131105
            },
            new int[]{
                    131115
            },
            new int[]{
                    131104
            },
            new int[]{
                    131103
            },
            new int[]{
                    Canvas.KEY_NUM0,
                    131101,
            },
            new int[0],
            new int[]{
                    14,
                    15,
            },
    };

    /**
     * Twenty-eight characters: the letters A to Z at indexes 0 to 25, then a space at 26 and a
     * hyphen at 27.
     */
    static final char[] charTable = new char[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', ' ', '-'};


    /**
     * Seven group names indexed like textGroupModes and Language's groups 0 to 6.
     * Language.loadGroup builds each resource as "/" + language code + "." + name + ".lng", so
     * group 1 with the default code EN reads /EN.GAME.lng.
     */
    static final String[] textGroupNames = new String[]{"MAIN", "GAME", "HELP", "POINTER", "SMALL", "STORY", "TUTORIAL"};


    /**
     * Load mode per text group, read by Language.loadAllGroups. Mode 1 groups (MAIN, GAME) are
     * loaded at init and never dropped. Mode 2 groups load only while setGroupLoaded has set their
     * bit and are dropped when it is cleared. Mode 0 (POINTER) is never loaded there.
     * Language.getString loads a missing group on demand only for mode 4, so with these values a
     * group not in memory reads as an empty string.
     */
    public static final int[] textGroupModes = new int[] {
    		1,
    		1,
    		2,
    		0,
    		2,
    		2,
    		2
    };
}
